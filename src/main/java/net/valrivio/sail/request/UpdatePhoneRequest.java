/*
 * Sends a phone number through func "update_phone".
 */
package net.valrivio.sail.request;

public class UpdatePhoneRequest extends ParamRequest {

    public UpdatePhoneRequest(String number) {
        putParam("func", "update_phone");
        putParam("phone", number);
    }
}
