/*
 * Chooses and applies a home-screen background drawable from the hour of day, or a fixed pirate
 * image whenever GlobalApplication.muted is set. getTimeSlot maps the current hour to a slot.
 * loadBackground turns the slot into a drawable resource. setBackground attaches that drawable
 * either as an ImageView's image or as a plain View background. refreshBackground reads UserPrefs
 * first and applies an image only when the background option is on.
 */
package net.valrivio.sail.ui;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.view.BackgroundImageView;

public class BackgroundHelper {

    /**
     * @return background image timeslot. day=0, early night=1, night=2, pirate=3
     */
    public static int getTimeSlot() {
        // The muted flag overrides the clock, and loadBackground checks the same flag, so a muted
        // app gets the pirate image even when a caller passes another slot.
        if(GlobalApplication.muted) {
            return 3;
        }

        Calendar cal = GregorianCalendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        int slot = 0;

        // Hours 4 to 7 and 17 to 20 give slot 1, hours 8 to 16 give slot 0, and hours 21 to 23
        // plus 0 to 3 fall to slot 2; for example, 18:30 gives slot 1 and 02:00 gives slot 2.
        if ((17 <= hour && hour < 21) || (4 <= hour && hour < 8)) {
            slot = 1;
        } else if (8 <= hour && hour < 17) {
            slot = 0;
        } else {
            slot = 2;
        }

        return slot;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackground(View view, Drawable drawable) {
        // An ImageView receives the drawable as its content rather than as its background.
        if(view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            // View.setBackground exists only from API 16, so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }
    }

    private static Drawable loadBackground(int slot){
        int resId = 0;
        if(GlobalApplication.muted) {
            resId = R.drawable.home_pirate;
        } else {
            // Any slot other than 0 or 1, including 3, maps to the night image.
            resId = (slot == 0) ? R.drawable.home_day : (slot == 1) ? R.drawable.home_early_night : R.drawable.home_night;
        }
        return GlobalApplication.appContext.getResources().getDrawable(resId);
    }

    public static void applyBackgroundHidden(View view, boolean fill) {
        try {
            Drawable drawable = loadBackground(BackgroundHelper.getTimeSlot()).mutate();
            // The drawable is attached fully transparent; mutate() keeps that off other views
            // showing the same resource.
            drawable.setAlpha(0);
            setBackground(view, drawable);
        } catch (Throwable e) {
            if(Logger2.DEBUG) {
                Logger2.logError(e);
            }
        }
    }


    public static void applyBackgroundForSlot(View view, int slot) {
        try {
            Drawable drawable = loadBackground(slot);
            setBackground(view, drawable);
        } catch (Throwable e) {
            if(Logger2.DEBUG) {
                Logger2.logError(e);
            }
        }
    }

    /**
     * Look up current time slot and apply corresponding background
     */
    public static void applyCurrentBackground(View view) {
        int slot = getTimeSlot();
        applyBackgroundForSlot(view, slot);
    }

    public static void refreshBackground(BackgroundImageView view){
        if(!UserPrefs.getInstance().isBackground()){
            // With the background option off, lockToFitXY is called and no drawable is loaded.
            view.lockToFitXY();
        }else{
            BackgroundHelper.applyCurrentBackground(view);
        }
    }
}
