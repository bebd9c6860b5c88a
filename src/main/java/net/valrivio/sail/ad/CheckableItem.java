package net.valrivio.sail.ad;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

/**
 * A settings row with a title and a check mark. A tap flips the mark and tells the listener; the
 * host adds checkedTextView to its own layout.
 */
public class CheckableItem {
    public final CheckedTextView checkedTextView;

    public interface OnToggleListener {
        void onToggled(CheckedTextView view, boolean checked);
    }

    public CheckableItem(Context context, int titleRes, boolean checked, final OnToggleListener listener) {
        checkedTextView = (CheckedTextView) View.inflate(context, android.R.layout.simple_list_item_multiple_choice, null);
        checkedTextView.setText(titleRes);
        checkedTextView.setChecked(checked);
        checkedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedTextView.toggle();
                listener.onToggled(checkedTextView, checkedTextView.isChecked());
            }
        });
    }
}
