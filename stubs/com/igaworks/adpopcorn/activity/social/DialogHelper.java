// Stand-in for the IGAWorks Adpopcorn SDK's dialog helpers (com.igaworks.adpopcorn.activity.social.DialogHelper):
// a plain message dialog with one or two buttons, and the progress dialog type.
package com.igaworks.adpopcorn.activity.social;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogHelper {
    public static int getTheme(Context context) {
        return android.R.style.Theme_DeviceDefault_Light_Dialog;
    }

    public static class MessageDialog extends Dialog {
        private final LinearLayout buttons;

        /** dimAmount dims what is behind; messageIsHtml renders the message as HTML. */
        public MessageDialog(Context context, int theme, String title, String message, float dimAmount,
                             String leftButton, View.OnClickListener leftListener,
                             String rightButton, View.OnClickListener rightListener,
                             boolean messageIsHtml, DialogInterface.OnDismissListener onDismiss) {
            super(context, theme);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            root.setPadding(pad, pad, pad, pad);
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            root.addView(titleView);
            TextView messageView = new TextView(context);
            messageView.setText(messageIsHtml && message != null ? Html.fromHtml(message) : message);
            messageView.setPadding(0, pad, 0, pad);
            root.addView(messageView);
            buttons = new LinearLayout(context);
            root.addView(buttons);
            addButton(leftButton, leftListener);
            if (rightButton != null) addButton(rightButton, rightListener);
            setContentView(root);
            getWindow().setDimAmount(dimAmount);
            setOnDismissListener(onDismiss);
        }

        public MessageDialog(Context context, int theme, String title, String message, float dimAmount,
                             String button, View.OnClickListener listener,
                             boolean messageIsHtml, DialogInterface.OnDismissListener onDismiss) {
            this(context, theme, title, message, dimAmount, button, listener, null, null, messageIsHtml, onDismiss);
        }

        private void addButton(String text, View.OnClickListener listener) {
            Button b = new Button(getContext());
            b.setText(text);
            b.setOnClickListener(listener);
            buttons.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** Only declared as a field type by the app; never built. */
    public static class ProgressDialog2 extends Dialog {
        private ProgressDialog2(Context context) {
            super(context);
        }
    }
}
