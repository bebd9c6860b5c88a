package net.valrivio.sail;

import android.content.Context;

/**
 * Fixed tables shared by several screens: area and language choices, ship and notification
 * icons, report reasons, and the ad rotation order that ConfigRequest may replace.
 */
public class AdNetworks {

    /**
     * Ad networks in rotation order, as last sent by the config server.
     */
    public static String[] rotateAd = new String[0];

    /**
     * Index 0 is the "unset" entry; it is never stored as an area.
     */
    public static final String[] areas = {
            "미설정", "서울", "부산", "대구", "인천", "광주", "대전", "울산", "세종", "경기",
            "강원", "충북", "충남", "전북", "전남", "경북", "경남", "제주", "해외"
    };

    /**
     * Same order as languageCodes.
     */
    public static final String[] languageNames = {"한국어", "English", "日本語"};

    /**
     * Stored as User.locale.
     */
    public static final String[] languageCodes = {"ko", "en", "ja"};

    /**
     * Large ship images, indexed by ship_type. The jury, notice and pirate ships are separate
     * drawables.
     */
    public static final int[] SHIP_ICONS = {
            R.drawable.icon_sail_0, R.drawable.icon_sail_1, R.drawable.icon_sail_2,
            R.drawable.icon_sail_3, R.drawable.icon_sail_4, R.drawable.icon_sail_5
    };

    /**
     * Small ship images in the same order as SHIP_ICONS.
     */
    public static final int[] miniIcons = {
            R.drawable.icon_minisail_0, R.drawable.icon_minisail_1, R.drawable.icon_minisail_2,
            R.drawable.icon_minisail_3, R.drawable.icon_minisail_4, R.drawable.icon_minisail_5
    };

    /**
     * Status-bar icons the user can choose from, indexed by UserPrefs.getIconNotiIndex().
     */
    public static final int[] NOTI_ICONS = {
            R.drawable.icon_noti_0, R.drawable.icon_noti_1, R.drawable.icon_noti_2,
            R.drawable.icon_noti_3
    };

    /**
     * Extra icons offered for the home-screen shortcut.
     */
    public static final int[] shortcutIcons = {
            R.drawable.icon_shortcut_0, R.drawable.icon_shortcut_1, R.drawable.icon_shortcut_2
    };

    /**
     * The order is fixed: the report dialog maps index 0 to type 3 (sexual), 1 to type 2
     * (swearing), 2 to type 1 (meeting) and any other to type 0 (spam).
     */
    public static String[] getReportReasons(Context context) {
        return new String[]{
                context.getString(R.string.report_type_sexual),
                context.getString(R.string.report_type_swearing),
                context.getString(R.string.report_type_meeting),
                context.getString(R.string.report_type_spam)
        };
    }
}
