// Stand-in for the IGAWorks Adpopcorn SDK's screen scale (com.igaworks.adpopcorn.cores.common.ScreenMetrics):
// the screen size against the SDK's 720x1280 design size.
package com.igaworks.adpopcorn.cores.common;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenMetrics {
    public static double getWidthScale() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels) / 720.0;
    }

    public static double getHeightScale() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels) / 1280.0;
    }
}
