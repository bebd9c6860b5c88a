// Stand-in for the InMobi SDK's logger (com.inmobi.commons.internal.Logger).
package com.inmobi.commons.internal;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
