/*
 * Image view that sizes itself to the width it is given and keeps the image's aspect ratio, capped
 * at a height limit. When no drawable is set yet, a "WxH" size string lets it reserve the same
 * space. The scale matrix and the exact size specs are both set in onMeasure.
 */
package net.valrivio.sail.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.valrivio.sail.ui.DensityUtil;

public class PostImageView extends ImageView {
	/**
	 * Integer.MAX_VALUE means there is no cap until setLimitHeightDp is called.
	 */
	private int limitHeight = Integer.MAX_VALUE;
	
	private int imageWidth;
	private int imageHeight;
	
	public PostImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMatrixScale();
	}
	
	private void initMatrixScale() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	public void setLimitHeightDp(float limitHeightDp) {
		limitHeight = DensityUtil.dpToPx(getContext(), limitHeightDp);
	}
	
	// 너비에 맞춰 비율대로 높이를 정하되, limitHeight를 넘으면 높이 기준으로 축소
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		Drawable d = getDrawable();
		
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			int dWidth = d.getIntrinsicWidth();
			int dHeight = d.getIntrinsicHeight();
			
			if (getScaleType() != ScaleType.MATRIX) {
				setScaleType(ScaleType.MATRIX);
			}
			
			// Example: width 1000, drawable 500x2000, limit 1200 gives scale 2 and height 4000, so
			// the cap gives scale 0.6 and a size of 300x1200.
			float scale = maxWidth / (float) dWidth;
			int scaledWidth = maxWidth;
			int scaledHeight = (int) (dHeight * scale);
			
			if (scaledHeight > limitHeight) {
				scale = limitHeight / (float) dHeight;
				
				//height is limited to
				scaledWidth = (int) (dWidth * scale);
				scaledHeight = limitHeight;
				
				// The width is narrowed to match so the capped image keeps its ratio.
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);
			}
			
			// The view's own matrix is reused; reset clears the previous scale before the new one
			// is applied.
			Matrix matrix = getImageMatrix();
			if (matrix != null) {
				matrix.reset();
				matrix.postScale(scale, scale);
				
				setImageMatrix(matrix);
			}
			
			
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);
		}
		else {
			// Without a drawable, the stored size only reserves space; no matrix is set until a
			// drawable arrives.
			if (imageWidth > 0 && imageHeight > 0) {
				float scale = maxWidth / (float) imageWidth;
				int scaledWidth = maxWidth;
				int scaledHeight = (int) (imageHeight * scale);
				
				if (scaledHeight > limitHeight) {
					//height is limited to
					scaledWidth = (int) (imageWidth * (limitHeight / (float) imageHeight));
					scaledHeight = limitHeight;
					
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);
				}
				
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setImageSizeString(String size) {
		// A string with two parts separated by "x" sets the size; any other shape resets both to
		// zero, which turns the reservation off. A part that is not a number makes parseInt throw.
		String[] xs = size.split("x");
		if (xs.length == 2) {
			imageWidth = Integer.parseInt(xs[0]);
			imageHeight = Integer.parseInt(xs[1]);
		}
		else {
			imageWidth = 0;
			imageHeight = 0;
		}
	}
}
