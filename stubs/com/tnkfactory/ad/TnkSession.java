// Stand-in for the TNK Factory ad SDK (com.tnkfactory.ad.TnkSession): there are no ads, so the offer
// wall opens nothing and every interstitial reports "no ad" to its listener on the main thread.
package com.tnkfactory.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TnkSession {
    public static void setUserName(Context context, String userName) {
    }

    public static void showAdList(Activity activity, String title) {
    }

    public static void prepareInterstitialAd(Activity activity, String logicName, TnkAdListener listener) {
        noAd(listener);
    }

    public static void showInterstitialAd(Activity activity, TnkAdListener listener) {
        noAd(listener);
    }

    private static void noAd(final TnkAdListener listener) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(TnkAdListener.FAIL_NO_AD));
    }
}
