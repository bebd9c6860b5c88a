package net.valrivio.sail.ad;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.DensityUtil;

/**
 * The bottom banner in a screen's ad frame. No ad network is linked: a plain 50dp placeholder
 * banner is put in the frame. Users who bought "no bottom ad" get no banner and the frame is
 * hidden.
 */
public class AdBannerView {
    private ViewGroup frame;
    private View banner;

    public AdBannerView(View adFrame) {
        frame = (ViewGroup) adFrame;
        if (UserPrefs.getInstance().isNoBottomAd()) {
            frame.setVisibility(View.GONE);
            return;
        }
        banner = new View(frame.getContext());
        banner.setBackgroundColor(Color.LTGRAY);
        frame.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(frame.getContext(), 50)));
        frame.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the banner out of the frame; called when the screen is destroyed.
     */
    public void removeAdView() {
        if (banner != null) {
            frame.removeView(banner);
        }
        banner = null;
    }
}
