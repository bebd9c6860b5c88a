/*
 * Holds the views of one store row, fills them from a StoreItem and marks selection with its radio
 * button.
 */
package net.valrivio.sail.adapter;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.TextView;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.ItemStoreActivity;
import net.valrivio.sail.ad.BaseViewHolder;

public class StoreItemViewHolder extends BaseViewHolder {

	TextView titleView;
	TextView pearlView;
	RadioButton radioButton;

	protected StoreItemViewHolder(Context context) {
		super(context, R.layout.item_store_popup_item);

		titleView = (TextView) findView(R.id.title);
		pearlView = (TextView) findView(R.id.pearl);
		radioButton = (RadioButton) findView(R.id.radio);
	}

	public void bind(StoreItem item) {
		titleView.setText(item.title);

		// The pearl count comes from ItemStoreActivity.itemDurations keyed by the item's name, not
		// from item.pearls; a name absent from that map shows N/A.
		Integer pearls = ItemStoreActivity.itemDurations.get(item.name);
		if (pearls == null) {
			pearlView.setText("N/A");
		} else {
			// pearls is passed twice: first to pick the plural form, then as the format argument.
			pearlView.setText(getContext().getResources().getQuantityString(
					R.plurals.need_pearl, pearls, pearls));
		}
	}

	void setSelected(boolean selected) {
		radioButton.setChecked(selected);
	}
}
