package net.valrivio.sail.request;

/**
 * Sends the purchase's two values under the purchase and signature keys to /inapp.
 */
public class ConsumePurchaseRequest extends ThreadRequest {
    public ConsumePurchaseRequest(com.a.a.a.a.g purchase) {
        putParam("purchase", purchase.e());
        putParam("signature", purchase.f());
    }

    @Override
    protected final String getPath() {
        return "/inapp";
    }
}
