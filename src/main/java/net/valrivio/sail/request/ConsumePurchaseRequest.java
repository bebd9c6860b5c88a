/*
 * Sends a billing purchase's original JSON and its signature as POST parameters to /inapp.
 */
package net.valrivio.sail.request;

public class ConsumePurchaseRequest extends PathRequest {
    public ConsumePurchaseRequest(com.android.vending.billing.util.Purchase purchase) {
        putParam("purchase", purchase.getOriginalJson());
        putParam("signature", purchase.getSignature());
    }

    @Override
    protected final String getPath() {
        return "/inapp";
    }
}
