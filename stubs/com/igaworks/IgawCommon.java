// Stand-in for the IGAWorks SDK's common entry point (com.igaworks.IgawCommon): tracks nothing.
package com.igaworks;

import android.app.Activity;
import android.content.Context;

public class IgawCommon {
    public static void setUserId(String userId) {
    }

    public static void setUserId(Context context, String userId) {
    }

    public static void startSession(Activity activity) {
    }

    public static void endSession() {
    }
}
