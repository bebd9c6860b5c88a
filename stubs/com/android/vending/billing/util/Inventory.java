// Stand-in for Inventory of the Google Play in-app billing helper (IAB v3 sample).
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    public Purchase getPurchase(String sku) { return purchases.get(sku); }

    void addPurchase(Purchase p) { purchases.put(p.getSku(), p); }
}
