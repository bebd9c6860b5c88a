/*
 * Sends func "buy_item" with the requested item_type.
 */
package net.valrivio.sail.request;

public class BuyItemRequest extends ParamRequest {
    public BuyItemRequest(String item_type) {
        putParam("func", "buy_item");
        putParam("item_type", item_type);
    }
}
