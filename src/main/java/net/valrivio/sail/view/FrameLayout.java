/*
 * Platform frame layout that passes each size change to one optional listener, after the
 * superclass has handled it.
 */
package net.valrivio.sail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FrameLayout extends android.widget.FrameLayout {
	private OnSizeChangedListener sizeChangedListener;
	
	public FrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only one listener is kept; setting another replaces it, and null removes it.
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		sizeChangedListener = listener;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The field is read once, so the null check and the call use the same listener.
		OnSizeChangedListener listener = sizeChangedListener;
		if (listener != null) {
			listener.onSizeChanged(this, w, h, oldw, oldh);
		}
	}
	
	public interface OnSizeChangedListener {
		public void onSizeChanged(View view, int w, int h, int oldw, int oldh);
	}
}
