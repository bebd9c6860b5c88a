/*
 * Sends func "my_info" with an item type through ParamRequest.
 */
package net.valrivio.sail.request;

public class MyInfoRequest extends ParamRequest {

    public MyInfoRequest(String item_type) {
        putParam("func", "my_info");
        putParam("item_type", item_type);
    }

}
