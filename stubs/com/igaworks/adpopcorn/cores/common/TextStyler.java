// Stand-in for the IGAWorks Adpopcorn SDK's text view styler (com.igaworks.adpopcorn.cores.common.TextStyler).
package com.igaworks.adpopcorn.cores.common;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

public class TextStyler {
    /**
     * size is in design pixels, scaled by scale; gravity 0 keeps the view's own; typeface null keeps
     * the default, with style applied (bold forces Typeface.BOLD).
     */
    public static void apply(TextView view, String text, int size, int gravity, int color, Typeface typeface, int style,
                             boolean singleLine, TextUtils.TruncateAt ellipsize, boolean bold, double scale) {
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (size * scale));
        if (gravity != 0) view.setGravity(gravity);
        view.setTextColor(color);
        view.setTypeface(typeface, bold ? Typeface.BOLD : style);
        view.setSingleLine(singleLine);
        if (singleLine) view.setEllipsize(ellipsize);
    }
}
