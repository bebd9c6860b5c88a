// Stand-in for the IGAWorks Adpopcorn SDK's logger (com.igaworks.adpopcorn.cores.common.Logger2).
package com.igaworks.adpopcorn.cores.common;

import android.content.Context;
import android.util.Log;

public class Logger2 {
    /** level as android.util.Log priorities (3 = DEBUG). */
    public static void log(Context context, String tag, String message, int level) {
        Log.println(Math.max(Log.VERBOSE, Math.min(level, Log.ASSERT)), tag, String.valueOf(message));
    }
}
