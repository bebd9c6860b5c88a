/*
 * Tells whether today, or a given millisecond instant, falls on a month's first Saturday, meaning
 * a Saturday dated 1 to 7 in the default time zone.
 */
package net.valrivio.sail.ui;

import java.util.Calendar;

public class EventUtil {
    public static boolean isTodayFirstSaturday(){
        Calendar cal = Calendar.getInstance();
        return Calendar.SATURDAY == cal.get(Calendar.DAY_OF_WEEK) && cal.get(Calendar.DATE) <= 7;
    }

    public static boolean isFirstSaturday(long dateTime){

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTime);

        return Calendar.SATURDAY == cal.get(Calendar.DAY_OF_WEEK) && cal.get(Calendar.DATE) <= 7;
    }
}
