package net.valrivio.sail;

import android.content.Context;

/**
 * Screen and event tracking. There is no tracking service behind it: every hit is written to the
 * debug log.
 */
public class Analytics {
    private static Analytics instance;

    private Analytics() {
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void track(String category, String action, String label, int value) {
        Logger2.log("event: " + category + "/" + action + "/" + label + " = " + value);
    }

    public void trackPage(String path) {
        Logger2.log("screen: " + path);
    }
}
