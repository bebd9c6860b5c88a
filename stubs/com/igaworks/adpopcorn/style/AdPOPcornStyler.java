// Stand-in for the IGAWorks Adpopcorn SDK's theme settings (com.igaworks.adpopcorn.style.AdPOPcornStyler).
package com.igaworks.adpopcorn.style;

public class AdPOPcornStyler {
    public static class themeStyle {
        public static final int DEFAULT_THEME = 0;
        public static final int DEFAULT_REWARD_THEME = 0;
        public static final int DEFAULT_TEXT_THEME = 0;

        public static int themeColor = DEFAULT_THEME;
        public static int rewardThemeColor = DEFAULT_REWARD_THEME;
        public static int textThemeColor = DEFAULT_TEXT_THEME;
    }
}
