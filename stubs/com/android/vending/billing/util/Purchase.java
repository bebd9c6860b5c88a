// Stand-in for Purchase of the Google Play in-app billing helper (IAB v3 sample).
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final String developerPayload;
    private final String originalJson;
    private final String signature;

    /** jsonPurchaseInfo as Google Play sends it: productId, developerPayload, purchaseToken, ... */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        // A missing productId gives null in this stub, while the sample's Purchase reads it with
        // optString("productId") and gets an empty string.
        this.sku = o.optString("productId", null);
        this.developerPayload = o.optString("developerPayload");
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getSku() { return sku; }

    public String getDeveloperPayload() { return developerPayload; }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + itemType + "):" + originalJson; }
}
