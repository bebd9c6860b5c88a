package net.valrivio.sail.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the image fitted to the view, and lets the user pinch to zoom (up to 4 times the fitted
 * size) and drag the zoomed image.
 */
public class ZoomImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final float[] values = new float[9];
	/**
	 * Scale of the fitted image; zooming never goes below it.
	 */
	private float minScale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				matrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor may set a drawable before the fields are ready.
		if (values != null) {
			fitImage();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * Scales the image to fit the view and centres it.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || viewWidth == 0 || viewHeight == 0) {
			return;
		}

		float scale = Math.min(viewWidth / (float) d.getIntrinsicWidth(), viewHeight / (float) d.getIntrinsicHeight());
		minScale = scale;
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - d.getIntrinsicWidth() * scale) / 2f, (viewHeight - d.getIntrinsicHeight() * scale) / 2f);
		setImageMatrix(matrix);
	}

	private float getScale() {
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomTo(float targetScale, float focusX, float focusY) {
		if (getDrawable() == null) return;
		float scale = Math.max(minScale, Math.min(targetScale, minScale * MAX_ZOOM));
		float factor = scale / getScale();
		matrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	/**
	 * Keeps the image on screen: a side smaller than the view is centred, a larger one may not
	 * leave a gap at either edge.
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) return;

		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		float dx = 0, dy = 0;
		int viewWidth = getWidth();
		int viewHeight = getHeight();

		if (rect.width() <= viewWidth) {
			dx = (viewWidth - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < viewWidth) {
			dx = viewWidth - rect.right;
		}

		if (rect.height() <= viewHeight) {
			dy = (viewHeight - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < viewHeight) {
			dy = viewHeight - rect.bottom;
		}

		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
