/*
 * Draws a fish that leaps in an arc: start() picks one of three pre-scaled bitmaps at random, a
 * random x across the screen width, a fixed y of 200dp and a starting angle of 45. Each onDraw
 * then rotates the bitmap about a pivot 80dp below its top-left corner, lowers the angle by 4 and
 * calls invalidate() to request the next frame. The fish stops once the angle falls below -45.
 * density and screenWidth are static, so each new instance overwrites them for all instances.
 */
package net.valrivio.sail.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import net.valrivio.sail.R;

public class FishView extends View {

	private static float density;
	private static int screenWidth;

	private float angle = 45;
	private int fishX, fishY;
	private Bitmap[] bitmaps;
	private boolean swimming = false;
	private Matrix matrix = new Matrix();
	private int fishType;

	public FishView(Activity activity) {
		super(activity);
		density = activity.getResources().getDisplayMetrics().density;
		screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

		bitmaps = new Bitmap[3];
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fish1);
		// Adding 0.5f before the int cast rounds the dp size to the nearest pixel, e.g. 40dp at
		// density 1.5 gives 60.5, which becomes 60.
		bitmaps[0] = Bitmap.createScaledBitmap(bitmap, (int) (40 * density + 0.5f), (int) (40 * density + 0.5f), true);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fish2);
		bitmaps[1] = Bitmap.createScaledBitmap(bitmap, (int) (38 * density + 0.5f), (int) (38 * density + 0.5f), true);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fish3);
		bitmaps[2] = Bitmap.createScaledBitmap(bitmap, (int) (35 * density + 0.5f), (int) (35 * density + 0.5f), true);
	}

	public void start() {
		// A second call during a leap is ignored, so the arc in progress is not restarted.
		if (swimming) {
			return;
		}

		fishX = (int) (screenWidth * Math.random());
		fishY = (int) (200 * density);
		angle = 45;

		swimming = true;
		// (int) (random * 9) yields 0 to 8, and % 3 folds that to 0, 1 or 2, each from three of
		// the nine values.
		fishType = ((int) (Math.random() * 9) % 3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The check runs before drawing, so frames are drawn at angles 45, 41, ... down to -43,
		// which is 23 frames. After that the angle is -47 and the next draw ends the leap.
		if (angle < -45) {
			swimming = false;
		}

		if (swimming) {
			matrix.reset();
			matrix.setTranslate(fishX, fishY);
			matrix.postRotate(angle, fishX + bitmaps[fishType].getWidth() / 2, fishY + (int) (80 * density));
			angle -= 4;

			canvas.drawBitmap(bitmaps[fishType], matrix, null);
			invalidate();
		}
	}

}
