// Stand-in for the Google Play in-app billing helper (IabHelper of the IAB v3 sample): no store here,
// so every purchase flow answers "not paid" unless a test has set a purchase with setTestPurchase.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // purchase handed to the next purchase flow; only a test sets it
    private static Purchase testPurchase;
    // purchases made in this process and not consumed yet, by SKU
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private boolean disposed;
    private int asyncCount;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    public IabHelper(Context ctx) {
    }

    /** Test only: the next purchase flow succeeds with this purchase (null: flows fail again). */
    public static synchronized void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public boolean isAsyncInProgress() {
        return asyncCount > 0;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        synchronized (IabHelper.class) {
            for (Purchase p : owned.values()) inv.addPurchase(p);
        }
        post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        final Purchase purchase;
        synchronized (IabHelper.class) {
            purchase = testPurchase;
            testPurchase = null;
            if (purchase != null) owned.put(purchase.getSku(), purchase);
        }
        if (debug) Log.d("IabHelper", "purchase flow " + sku + (purchase == null ? ": not paid" : ": test purchase"));
        if (purchase == null) {
            post(() -> listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null));
        } else {
            post(() -> listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase));
        }
    }

    /** No purchase activity is ever started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        boolean had;
        synchronized (IabHelper.class) {
            had = purchase != null && owned.remove(purchase.getSku()) != null;
        }
        final IabResult result = had ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming purchase.");
        post(() -> listener.onConsumeFinished(purchase, result));
    }

    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable r) {
        asyncCount++;
        handler.post(() -> {
            asyncCount--;
            if (!disposed) r.run();
        });
    }
}
