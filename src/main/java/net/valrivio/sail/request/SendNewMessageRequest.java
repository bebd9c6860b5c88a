/*
 * Starts a conversation by sending text to a user id through func "send_new_message", with
 * use_perl set to "true".
 */
package net.valrivio.sail.request;

public class SendNewMessageRequest extends ParamRequest {

    public SendNewMessageRequest(String message, long to_user_id) {
        putParam("func", "send_new_message");
        putParam("m", message);
        putParam("to_user_id", to_user_id);
        putParam("use_perl", "true");
    }

}
