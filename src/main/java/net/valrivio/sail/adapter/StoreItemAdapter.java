/*
 * Lists StoreItem rows, each drawn through a StoreItemViewHolder, and tracks one selected position
 * that shows as a checked radio button. The resource id 0 passed to ArrayAdapter goes unused
 * because getView builds every row itself.
 */
package net.valrivio.sail.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class StoreItemAdapter extends ArrayAdapter<StoreItem> {

	int selectedPosition = -1;

	public StoreItemAdapter(Context context) {
		super(context, 0);
	}

	public StoreItem getSelectedItem() {
		// Returns null when nothing is selected (-1) or the position is past the end, e.g.
		// position 3 with 2 items.
		if (selectedPosition >= 0 && selectedPosition < getCount()) {
			return getItem(selectedPosition);
		} else {
			return null;
		}
	}

	public void setSelectedPosition(int position) {
		// This only records the index; the radio buttons change when the rows are next rebound,
		// e.g. after notifyDataSetChanged.
		selectedPosition = position;
	}

	public void addItem(String name, int durationMinute, String title) {
		StoreItem storeItem = new StoreItem();
		storeItem.title = title;
		// The durationMinute argument is stored in the pearls field.
		storeItem.pearls = durationMinute;
		storeItem.name = name;
		add(storeItem);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StoreItemViewHolder holder;

		if (convertView == null) {
			holder = new StoreItemViewHolder(getContext());
			convertView = holder.getView();
			convertView.setTag(holder);
		} else {
			holder = (StoreItemViewHolder) convertView.getTag();
		}

		StoreItem item = getItem(position);
		holder.bind(item);
		holder.setSelected(selectedPosition == position);

		return convertView;
	}
}
