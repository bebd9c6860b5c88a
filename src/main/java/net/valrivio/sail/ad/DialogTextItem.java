package net.valrivio.sail.ad;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A settings row with a title only; a tap runs the given listener, which usually opens a dialog or
 * another screen. The host adds textView to its own layout.
 */
public class DialogTextItem {
    public final TextView textView;

    public DialogTextItem(Context context, int titleRes, View.OnClickListener listener) {
        textView = (TextView) View.inflate(context, android.R.layout.simple_list_item_1, null);
        textView.setText(titleRes);
        textView.setOnClickListener(listener);
    }
}
