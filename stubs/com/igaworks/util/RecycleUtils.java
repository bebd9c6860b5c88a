// Stand-in for the IGAWorks SDK's view cleanup helper (com.igaworks.util.RecycleUtils): drops the
// drawables of a view tree so their bitmaps can be collected.
package com.igaworks.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RecycleUtils {
    public static void recursiveRecycle(View root) {
        if (root == null) return;
        root.setBackground(null);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) recursiveRecycle(group.getChildAt(i));
        } else if (root instanceof ImageView) {
            ((ImageView) root).setImageDrawable(null);
        }
    }
}
