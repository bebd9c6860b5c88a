// Stand-in for the TNK Factory ad SDK's interstitial listener (com.tnkfactory.ad.TnkAdListener).
package com.tnkfactory.ad;

public interface TnkAdListener {
    int FAIL_NO_AD = -1;

    void onClose(int type);

    void onFailure(int errCode);

    void onLoad();

    void onShow();
}
