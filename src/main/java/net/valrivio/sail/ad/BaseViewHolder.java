package net.valrivio.sail.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Inflates its layout in the constructor, so subclasses can look up child views in their field
 * initialisers.
 */
public class BaseViewHolder {
    private final Context context;
    private final View view;

    protected BaseViewHolder(Context context, int layoutRes) {
        this.context = context;
        this.view = LayoutInflater.from(context).inflate(layoutRes, null, false);
    }

    public View findView(int id) {
        return view.findViewById(id);
    }

    public View getView() {
        return view;
    }

    public Context getContext() {
        return context;
    }
}
