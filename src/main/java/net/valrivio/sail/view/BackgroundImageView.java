/*
 * Image view that scales its drawable to cover the whole view, anchored at the top-left, with any
 * overflow cut off at the right or bottom. The scale is recomputed on image change, size change
 * and changed layout. lockToFitXY clears the image and turns scaling off for good.
 */
package net.valrivio.sail.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BackgroundImageView extends ImageView {
	private boolean scaleLocked = false;
	
	public BackgroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScale();
	}
	
	private void initScale() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	/**
	 * The flag set here makes every later fitImageToView call return, even after a new image is
	 * set.
	 */
	public void lockToFitXY() {
		setScaleType(ImageView.ScaleType.FIT_XY);
		setImageBitmap(null);
		
		this.scaleLocked = true;
		
		setBackgroundColor(0xFF3A3A41);
	}
	
	/**
	 * Overrides the platform method so a new resource is scaled at once if the view already has a
	 * size.
	 */
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImageToView();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImageToView();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (changed) {
			fitImageToView();
		}
	}
	
	protected void fitImageToView() {
		Drawable drawable = getDrawable();
		// Before the first layout the size is zero, so fitting waits for onSizeChanged or
		// onLayout.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		
		if (scaleLocked) {
			return;
		}
		
		int dWidth = drawable.getIntrinsicWidth();
		int dHeight = drawable.getIntrinsicHeight();
		Matrix matrix = new Matrix();
		RectF drawableRect = new RectF(0, 0, dWidth, dHeight);
		RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
		
		float dx = viewRect.right / drawableRect.right;
		float dy = viewRect.bottom / drawableRect.bottom;
		
		// The larger ratio makes the image cover the view, e.g. view 1080x1920 and drawable
		// 540x1280 give dx 2 and dy 1.5, so scale 2 draws 1080x2560 and crops the bottom.
		float scale = Math.max(dx, dy);
		matrix.postScale(scale, scale);
				
		setImageMatrix(matrix);
	}
}
