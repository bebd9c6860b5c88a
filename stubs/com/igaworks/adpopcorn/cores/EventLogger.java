// Stand-in for the IGAWorks Adpopcorn SDK's event tracker (com.igaworks.adpopcorn.cores.EventLogger):
// logs locally, reports nothing.
package com.igaworks.adpopcorn.cores;

import android.content.Context;
import android.util.Log;

public class EventLogger {
    private static final EventLogger instance = new EventLogger();

    public static EventLogger getInstance(Context context) {
        return instance;
    }

    public void logEvent(String event, String value) {
        Log.d("EventLogger", event + " " + value);
    }

    public void reportRewardGiven(String rtid) {
        Log.d("EventLogger", "reward given " + rtid);
    }
}
