/*
 * Builds a full-screen promotion detail dialog entirely in code. onCreate applies theme colors and
 * scaled drawables, copies promotion and text data into fields, and sets the share-target order,
 * then builds a header, a scrollable detail body and a bottom point bar. The first time a
 * promotion key is opened, an agreement popup appears; its confirm button stores a flag in
 * SharedPreferences, and its cancel button closes the detail dialog as well. In the body, the
 * install, copy and share buttons start intents using the editable message text and log each click
 * through EventLogger. With social mode on, two header tabs switch between the participant counts
 * and a preview image, and replies for request code 14 become a result popup or an error toast.
 */
package com.igaworks.adpopcorn.activity.social;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.igaworks.adpopcorn.cores.BitmapResolver;
import com.igaworks.adpopcorn.cores.EventLogger;
import com.igaworks.adpopcorn.cores.network.NetRequester;
import com.igaworks.adpopcorn.cores.common.CommonCallback;
import com.igaworks.adpopcorn.cores.common.ImageLoader;
import com.igaworks.adpopcorn.cores.common.Logger2;
import com.igaworks.adpopcorn.cores.common.ScreenMetrics;
import com.igaworks.adpopcorn.cores.common.TextStyler;
import com.igaworks.adpopcorn.cores.data.DialogTexts;
import com.igaworks.adpopcorn.cores.model.NetResponse;
import com.igaworks.adpopcorn.cores.data.PromotionInfo;
import com.igaworks.adpopcorn.style.AdPOPcornStyler;
import com.igaworks.util.RecycleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implementing NetRequester.ResponseListener lets network replies arrive through
 * onNetResponseListener. Every visible label comes from the CommonCallback passed in, and every
 * size is a design value multiplied by the ScreenMetrics scale factors read in applyTheme.
 */
public class SocialDetailDialog extends Dialog implements NetRequester.ResponseListener {

    // ── Promotion 데이터 ──
    private String title = "";
    /**
     * Loaded once by ImageLoader into the 128-unit square icon of the item header.
     */
    private String imageUrl = "";
    private String detailText = "";
    private String subtitle = "";
    /**
     * Wrapped in an HTML font tag by the reward label, so it is shown in textColorHex inside the
     * rewardColorHex line.
     */
    private String rewardName = "";
    private String headline = "";
    /**
     * Shown inside the bordered description box next to the join button, in rewardColorHex text.
     */
    private String description = "";
    /**
     * Shown in the dark install bar, where its character count picks the font size, and also the
     * text the copy button puts on the clipboard.
     */
    private String installNotice = "";
    /**
     * Prefills the editable message box; share buttons read the box at click time, so the user's
     * edits are what gets sent, not this original value.
     */
    private String shareMessage = "";
    /**
     * Only loaded when socialEnabled is true, into the full-size preview layer under the count
     * panel.
     */
    private String previewImageUrl = "";
    /**
     * Inserted inside a colored font tag in the point notice line, between bonusPrefix and
     * pointUnit.
     */
    private String bonusPoints = "";
    private String pointUnit = "";
    /**
     * Parsed with Uri.parse and opened with ACTION_VIEW when the install button is pressed.
     */
    private String installUrl = "";
    /**
     * Serves as both the agreement flag suffix in SharedPreferences and the value logged with
     * install and copy clicks.
     */
    private String promotionKey = "";

    /**
     * Together with maxParticipants this builds the count line; for example 12 and 50 give prefix
     * + "12 " + suffix + "(12/50)".
     */
    private int participantCount;
    /**
     * A value below 1 drops the "(count/max)" part and selects the larger font sizes in the count
     * row.
     */
    private int maxParticipants;
    /**
     * A negative value makes the count row a single full-width text with no reward label; zero or
     * more adds a formatted reward label beside it.
     */
    private int rewardAmount;
    /**
     * Selects the status line under the reward label and the action word in the invite text: 1, 2
     * and 3 have their own strings, while 0 and any other value use the default ones.
     */
    private int statusCode;
    /**
     * Only 1 and 2 set the reward label and invite text; any other value leaves those two views
     * without text.
     */
    private int promotionType;
    /**
     * When false, no tab row or preview layer is created, the join button is GONE, and selectTab
     * returns at once.
     */
    private boolean socialEnabled;

    // ── 색상 ──
    private String themeColorHex;
    /**
     * Used as the description box border, the description text and the status text color, so it
     * must be a string Color.parseColor accepts.
     */
    private String rewardColorHex;
    /**
     * Placed as a font color attribute inside the reward label HTML, not passed to
     * Color.parseColor.
     */
    private String textColorHex;
    private String linkColorHex;
    /**
     * The int form fills the inactive tab backgrounds; the hex form is what the header, lines and
     * active tab text parse.
     */
    private int themeColor;

    // ── 레이아웃 참조 ──
    private LinearLayout bottomLayout;
    /**
     * Exists only when socialEnabled is true; selectTab toggles it against bottomLayout.
     */
    private LinearLayout previewLayout;
    private LinearLayout contentLayout;
    private ScrollView scrollView;
    private TextView leftTab;
    private TextView rightTab;
    private TextView joinButton;
    /**
     * The single source of the text for the SMS, chooser and per-package share buttons, read when
     * each is clicked.
     */
    private EditText messageInput;

    // ── 로딩 ──
    private DialogHelper.ProgressDialog2 loadingDialog;

    // ── 드로어블 ──
    private GradientDrawable themeGradient;
    private GradientDrawable themeGradientPressed;
    private GradientDrawable greenGradient;
    private GradientDrawable greenGradientPressed;
    /**
     * Shared by no other view; the install and copy buttons use their own state lists built on the
     * theme pair.
     */
    private StateListDrawable joinButtonBg;
    private StateListDrawable installButtonBg;
    private StateListDrawable copyButtonBg;
    private GradientDrawable leftTabActiveBg;
    private GradientDrawable leftTabInactiveBg;
    private GradientDrawable rightTabActiveBg;
    private GradientDrawable rightTabInactiveBg;
    private GradientDrawable pointNoticeBg;
    private GradientDrawable descriptionBg;
    private GradientDrawable inputBg;

    // ── 스케일 ──
    private double widthScale;
    /**
     * Multiplies every vertical design size and every text size passed to TextStyler; for example,
     * with 1.5 a 96-unit header becomes 144 px.
     */
    private double heightScale;
    /**
     * Language code of the default locale, for example "ko". It is matched with contains for "ko",
     * "ja", "zh" and "en" to pick font sizes and the argument order of the invite text.
     */
    private String language = "";
    private Locale locale;

    // ── 탭 상수 ──
    private final int TAB_LEFT = 0;
    /**
     * Passed to selectTab by the right tab and never by onCreate, which always starts on the left
     * tab.
     */
    private final int TAB_RIGHT = 1;

    private String logTag = "APSocialDetailDialog";

    // ── SharedPreferences key ──
    private final String PREFS_NAME = "ap_promoting";
    /**
     * The flag key is this prefix plus the promotion key, so key "abc" is stored as
     * "agreement_key_abc" in the "ap_promoting" file.
     */
    private final String AGREEMENT_KEY_PREFIX = "agreement_key_";

    // ── 디자인 참고용 ──
    private static final String COLOR_TEXT_BLACK = "#262626";
    private static final String COLOR_TEXT_GRAY = "#5e656f";
    private static final String COLOR_LINK_DEFAULT = "#7bb833";

    /**
     * Its fields are read directly by the view builders and listeners, so a non-null callback is a
     * precondition of onCreate.
     */
    private CommonCallback themeCallback;
    private PromotionInfo promotion;
    private DialogTexts detailInfo;
    private Context context;
    private DialogHelper.MessageDialog agreementDialog;
    private DialogHelper.MessageDialog resultDialog;
    /**
     * Raw list of Integer target ids whose order is the priority for filling the share row.
     */
    private List shareTargets;

    /**
     * Only stores references; no view is built and no data is copied until onCreate runs.
     */
    public SocialDetailDialog(Context ctx, int theme, PromotionInfo promotion, DialogTexts detailInfo, CommonCallback callback) {
        super(ctx, theme);

        this.context = ctx;
        this.promotion = promotion;
        this.detailInfo = detailInfo;
        this.themeCallback = callback;
    }

    private void onConfirm() {
        // 참여하기 버튼 클릭 시 별도 처리 없음
    }

    // ================================================================
    // Lifecycle
    // ================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of the calls below matters: applyTheme sets scales, colors and drawables, and
        // loadPromotionData sets the text fields that buildContentView reads, while
        // initShareTargets must fill the list before the share row loop walks it.
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window attributes, leaving only FLAG_DIM_BEHIND with
        // the background dimmed to half.
        WindowManager.LayoutParams wlmp = new WindowManager.LayoutParams();
        wlmp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlmp.dimAmount = 0.5f;
        getWindow().setAttributes(wlmp);

        applyTheme();
        loadPromotionData();
        initShareTargets();

        View contentView = buildContentView();
        setContentView(contentView);

        // Runs after setContentView because it touches the tab views and panels created while the
        // content view was built.
        selectTab(TAB_LEFT);

        // Posting to the scroll view defers the popup until after onCreate returns and the content
        // is attached, so it opens above the finished detail dialog.
        if (!hasAgreed(promotionKey)) {
            scrollView.post(new Runnable() {
                public void run() {
                    showAgreementDialog();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        // When the dialog stops, the whole view tree under the decor view is passed to
        // RecycleUtils.recursiveRecycle.
        super.onStop();
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
    }

    // ================================================================
    // 동의 팝업 / 테마 적용
    // ================================================================

    private void showAgreementDialog() {
        // These strings are read before the try block, so only the dialog creation and show are
        // guarded by the catch.
        String headerTitle = themeCallback.agreementTitle;
        String message = themeCallback.agreementMessage;
        String cancelBtnText = themeCallback.cancelButtonText;
        String confirmBtnText = themeCallback.agreeButtonText;

        try {
            agreementDialog = new DialogHelper.MessageDialog(context, DialogHelper.getTheme(context),
                    headerTitle,
                    message,
                    0.4f,
                    cancelBtnText,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Cancelling the agreement closes the popup first and then the detail
                            // dialog itself, so the user cannot see the details without agreeing.
                            if (agreementDialog != null && agreementDialog.isShowing()) {
                                agreementDialog.dismiss();
                            }
                            dismiss();
                        }
                    },
                    confirmBtnText,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // 동의 버튼을 눌렀을 경우 동의 여부 저장
                            saveAgreement(promotionKey);

                            // Confirming saves the flag and closes only the popup, leaving the
                            // detail dialog open; the next onCreate for this key then skips the
                            // popup.
                            if (agreementDialog != null && agreementDialog.isShowing()) {
                                agreementDialog.dismiss();
                            }
                        }
                    },
                    false,
                    null);

            // Not cancelable, so the back key cannot dismiss the popup without choosing one of the
            // two buttons.
            agreementDialog.setCancelable(false);
            agreementDialog.show();

        } catch (Exception e) {
        }
    }

    /**
     * Fills the color strings, scale factors, every shared drawable and the language code that the
     * view builders read, so it must run before buildContentView.
     */
    private void applyTheme() {
        if (AdPOPcornStyler.themeStyle.themeColor != AdPOPcornStyler.themeStyle.DEFAULT_THEME) {
            // Integer.toHexString of an opaque color such as 0xFF3366CC gives "ff3366cc", so the
            // string becomes "#ff3366cc", an ARGB form Color.parseColor accepts.
            themeColorHex = "#" + Integer.toHexString(AdPOPcornStyler.themeStyle.themeColor);
            themeColor = AdPOPcornStyler.themeStyle.themeColor;
        } else {
            themeColorHex = "#ff59c079";
            themeColor = Color.parseColor("#ff59c079");
        }

        // As with the theme color, only a non-default reward color is converted to hex; otherwise
        // a fixed default is used.
        if (AdPOPcornStyler.themeStyle.rewardThemeColor != AdPOPcornStyler.themeStyle.DEFAULT_REWARD_THEME) {
            rewardColorHex = "#" + Integer.toHexString(AdPOPcornStyler.themeStyle.rewardThemeColor);
        } else {
            rewardColorHex = "#ff6766";
        }

        if (AdPOPcornStyler.themeStyle.textThemeColor != AdPOPcornStyler.themeStyle.DEFAULT_TEXT_THEME) {
            textColorHex = "#" + Integer.toHexString(AdPOPcornStyler.themeStyle.textThemeColor);
            linkColorHex = "#" + Integer.toHexString(AdPOPcornStyler.themeStyle.textThemeColor);
            // An opaque custom color such as 0xFF123456 first becomes "#ff123456" and then
            // "#00123456", since only the leading "#ff" is replaced.
            if (textColorHex.contains("#ff")) textColorHex = textColorHex.replace("#ff", "#00");
            if (linkColorHex.contains("#ff")) linkColorHex = linkColorHex.replace("#ff", "#00");
        } else {
            textColorHex = COLOR_TEXT_BLACK;
            linkColorHex = COLOR_LINK_DEFAULT;
        }

        // Scales are read here once, so every size computed later uses the values current at
        // onCreate time.
        widthScale = ScreenMetrics.getWidthScale();
        heightScale = ScreenMetrics.getHeightScale();

        // Corner radius follows the width scale; for example, with 1.5 the radius is 12 px on
        // every rounded rectangle below.
        int radius = (int) (8 * widthScale);

        // 테마 그라디언트
        themeGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF00A681, 0xFF00A681});
        // Both stops of each gradient have the same color, so these drawables render as solid
        // rounded rectangles with a one-pixel border.
        themeGradient.setShape(GradientDrawable.RECTANGLE);
        themeGradient.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        themeGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        themeGradient.setStroke(1, Color.parseColor("#00a681"));

        themeGradientPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF008D6E, 0xFF008D6E});
        themeGradientPressed.setShape(GradientDrawable.RECTANGLE);
        themeGradientPressed.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        themeGradientPressed.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        themeGradientPressed.setStroke(1, Color.parseColor("#008d6e"));

        greenGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF00A681, 0xFF00A681});
        greenGradient.setShape(GradientDrawable.RECTANGLE);
        greenGradient.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        greenGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        greenGradient.setStroke(1, Color.parseColor("#00a681"));

        greenGradientPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF008D6E, 0xFF008D6E});
        greenGradientPressed.setShape(GradientDrawable.RECTANGLE);
        greenGradientPressed.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        greenGradientPressed.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        greenGradientPressed.setStroke(1, Color.parseColor("#008d6e"));

        // 참여하기 버튼 (pressed → 기본)
        joinButtonBg = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the pressed entry must be added
        // before WILD_CARD, which matches every state.
        joinButtonBg.addState(new int[]{android.R.attr.state_pressed}, greenGradientPressed);
        joinButtonBg.addState(StateSet.WILD_CARD, greenGradient);

        // 앱 설치 버튼 (pressed → 기본)
        installButtonBg = new StateListDrawable();
        // The install and copy buttons get separate state lists built on the same two theme
        // gradient instances.
        installButtonBg.addState(new int[]{android.R.attr.state_pressed}, themeGradientPressed);
        installButtonBg.addState(StateSet.WILD_CARD, themeGradient);

        // 복사 버튼
        copyButtonBg = new StateListDrawable();
        copyButtonBg.addState(new int[]{android.R.attr.state_pressed}, themeGradientPressed);
        copyButtonBg.addState(StateSet.WILD_CARD, themeGradient);

        // 포인트 안내 배경
        pointNoticeBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF4B4D52, 0xFF4B4D52});
        // Dark rounded background of the point notice line in the count panel, with no stroke.
        pointNoticeBg.setShape(GradientDrawable.RECTANGLE);
        pointNoticeBg.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        pointNoticeBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        // 탭 Active
        leftTabActiveBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFFFFF, 0xFFFFFFFF});
        leftTabActiveBg.setShape(GradientDrawable.RECTANGLE);
        // Radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left, so the left
        // tab rounds only its outer left corners.
        leftTabActiveBg.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});
        leftTabActiveBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        leftTabActiveBg.setStroke(2, Color.parseColor("#ffffff"));

        rightTabActiveBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFFFFF, 0xFFFFFFFF});
        rightTabActiveBg.setShape(GradientDrawable.RECTANGLE);
        // The mirror of the left tab: only the top-right and bottom-right corners are rounded, so
        // the two tabs join as one pill.
        rightTabActiveBg.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
        rightTabActiveBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        rightTabActiveBg.setStroke(2, Color.parseColor("#ffffff"));

        // 탭 Inactive
        leftTabInactiveBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{themeColor, themeColor});
        // Inactive tabs take the theme fill with a white border, while active ones are white, so
        // the selected tab stands out against the themed header.
        leftTabInactiveBg.setShape(GradientDrawable.RECTANGLE);
        leftTabInactiveBg.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});
        leftTabInactiveBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        leftTabInactiveBg.setStroke(2, Color.parseColor("#ffffff"));

        rightTabInactiveBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{themeColor, themeColor});
        rightTabInactiveBg.setShape(GradientDrawable.RECTANGLE);
        rightTabInactiveBg.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
        rightTabInactiveBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        rightTabInactiveBg.setStroke(2, Color.parseColor("#ffffff"));

        // 설명 배경
        int linkRadius = (int) (10 * widthScale);
        // A radius based on 10 units instead of 8; with widthScale 1.5 it is 15 px for the
        // description and message box backgrounds.
        descriptionBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFFFFF, 0xFFFFFFFF});
        descriptionBg.setShape(GradientDrawable.RECTANGLE);
        descriptionBg.setCornerRadii(new float[]{linkRadius, linkRadius, linkRadius, linkRadius, linkRadius, linkRadius, linkRadius, linkRadius});
        descriptionBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // Reward color as border ties the description box to its own text color.
        descriptionBg.setStroke(2, Color.parseColor(rewardColorHex));

        // 입력 배경
        inputBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFFFFF, 0xFFFFFFFF});
        inputBg.setShape(GradientDrawable.RECTANGLE);
        inputBg.setCornerRadii(new float[]{linkRadius, linkRadius, linkRadius, linkRadius, linkRadius, linkRadius, linkRadius, linkRadius});
        inputBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        inputBg.setStroke(2, Color.parseColor("#4b79cd"));

        // 언어
        locale = Locale.getDefault();
        // Only the language part of the locale is kept; the country is ignored by every check in
        // this class.
        language = locale.getLanguage();

        // The callback is notified only after colors, scales, drawables and language are all set.
        if (themeCallback != null) {
            themeCallback.onThemeApplied();
        }
    }

    // ================================================================
    // 동의 상태 저장/조회
    // ================================================================

    private void saveAgreement(String key) {
        try {
            // Private preferences file shared by every promotion, one boolean per key.
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            Editor editor = prefs.edit();
            editor.putBoolean(AGREEMENT_KEY_PREFIX + key, true);
            // commit writes synchronously, so the flag is stored before the popup closes and a
            // quick reopen already sees it.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasAgreed(String key) {
        // Starts false, so a missing key or any exception while reading makes the agreement popup
        // show again.
        boolean hasAgreed = false;

        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            hasAgreed = prefs.getBoolean(AGREEMENT_KEY_PREFIX + key, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasAgreed;
    }

    // ================================================================
    // Promotion 데이터 로드
    // ================================================================

    private void loadPromotionData() {
        // Values are copied once; later changes to the promotion or detailInfo objects do not
        // reach the built views.
        title = promotion.getTitle();
        imageUrl = promotion.getImageUrl();
        detailText = promotion.getDetailText();
        subtitle = promotion.getSubtitle();
        rewardName = promotion.getRewardName();
        promotionKey = promotion.getPromotionKey();
        statusCode = promotion.getStatusCode();

        // The second group comes from the DialogTexts object passed to the constructor, not from
        // the promotion.
        headline = detailInfo.getHeadline();
        description = detailInfo.getDescription();
        participantCount = detailInfo.getParticipantCount();
        maxParticipants = detailInfo.getMaxParticipants();
        bonusPoints = detailInfo.getBonusPoints();
        pointUnit = detailInfo.getPointUnit();
        installNotice = detailInfo.getInstallNotice();
        shareMessage = detailInfo.getShareMessage();
        promotionType = detailInfo.getPromotionType();
        socialEnabled = detailInfo.isSocialEnabled();
        previewImageUrl = detailInfo.getPreviewImageUrl();
        installUrl = detailInfo.getInstallUrl();
        rewardAmount = detailInfo.getRewardAmount();
    }

    // ================================================================
    // 클립보드 복사
    // ================================================================

    private void copyToClipboard(String shareMessage) {
        try {
            // Before Honeycomb only android.text.ClipboardManager exists; later versions get
            // android.content.ClipboardManager from the same service name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(shareMessage);
                }
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(shareMessage);
                }
            }
            // The success toast and click log run only if the clipboard call did not throw; any
            // exception skips both silently.
            Toast.makeText(context, themeCallback.copySuccessMessage, Toast.LENGTH_LONG).show();
            EventLogger.getInstance(context).logEvent("click_copy_btn", promotionKey);
        } catch (Exception e) {
        }
    }

    // ================================================================
    // SNS 타겟 초기화 / Promote 응답 처리
    // ================================================================

    private void initShareTargets() {

        // Reuses the list on a repeat call, so the ids are never added twice.
        if (shareTargets == null) {
            shareTargets = new ArrayList();
        } else {
            shareTargets.clear();
        }

        // Insertion order is the priority: the share row adds the first four ids whose packages
        // are installed, so 6 is checked before 5 and 7 comes last.
        shareTargets.add(Integer.valueOf(1));
        shareTargets.add(Integer.valueOf(2));
        shareTargets.add(Integer.valueOf(3));
        shareTargets.add(Integer.valueOf(4));
        shareTargets.add(Integer.valueOf(6));
        shareTargets.add(Integer.valueOf(5));
        shareTargets.add(Integer.valueOf(7));

    }

    private void handleResponse(NetResponse response) {
        // Dismissed first so the loading dialog closes on every path, success or error.
        dismissLoading();

        // A null response, a failed one, or an empty body all end in the same error toast.
        if (response != null && response.isSuccess() && response.getBody().length() > 0) {

            try {
                Logger2.log(context, logTag, "return string = " + response.getBody(), 3);

                // The body must be a JSON object with a string "ResultMsg" and a boolean "Result";
                // if either is missing, getString or getBoolean throws and the catch shows the
                // error toast.
                JSONObject json = new JSONObject(response.getBody());
                String resultMessage = json.getString("ResultMsg");
                boolean result = json.getBoolean("Result");

                if (result) {
                    // Any earlier result popup is closed before a new one replaces the reference,
                    // so only one is on screen.
                    if (resultDialog != null) {
                        resultDialog.dismiss();
                    }

                    String headerTitle = themeCallback.resultTitle;
                    String btnText = themeCallback.okButtonText;

                    // The server message becomes the popup body under the callback's result title.
                    resultDialog = new DialogHelper.MessageDialog(context, DialogHelper.getTheme(context),
                            headerTitle,
                            resultMessage,
                            0.4f,
                            btnText,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    if (resultDialog != null) {
                                        resultDialog.dismiss();
                                    }
                                }
                            },
                            false,
                            null);

                    // Back can close the result popup, but a touch outside it cannot.
                    resultDialog.setCancelable(true);
                    resultDialog.setCanceledOnTouchOutside(false);

                    resultDialog.show();
                } else {
                    // A false "Result" shows the callback's generic error text, not the server's
                    // message.
                    Toast.makeText(context, themeCallback.errorMessage, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                Toast.makeText(context, themeCallback.errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, themeCallback.errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which is
            // the only way false is returned.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    // ================================================================
    // 공유 버튼 추가
    // ================================================================

    private boolean addShareTarget(LinearLayout parent, int targetId) {
        // Returns true when the target is usable: ids 1 to 7 need their package installed, 8 and 9
        // always pass, and any other id fails. A button is added to parent only when true.
        boolean result = true;
        String packageName = "";

        try {

            // Each case from 1 to 7 sets a package name that becomes both the install check and
            // the target of the share intent.
            switch (targetId) {
                case 1:
                    // 카카오톡
                    packageName = "com.kakao.talk";

                    if (!isPackageInstalled(context, packageName)) {
                        result = false;
                    }

                    break;

                case 2:
                    // 카카오스토리
                    packageName = "com.kakao.story";

                    if (!isPackageInstalled(context, packageName)) {
                        result = false;
                    }

                    break;

                case 3:
                    // 페이스북
                    packageName = "com.facebook.katana";

                    if (!isPackageInstalled(context, packageName)) {
                        result = false;
                    }

                    break;

                case 4:
                    // 트위터
                    packageName = "com.twitter.android";

                    if (!isPackageInstalled(context, packageName)) {
                        result = false;
                    }

                    break;

                case 5:
                    // 밴드
                    packageName = "com.nhn.android.band";

                    if (!isPackageInstalled(context, packageName)) {
                        result = false;
                    }

                    break;

                case 6:
                    // 라인
                    packageName = "jp.naver.line.android";

                    if (!isPackageInstalled(context, packageName)) {
                        result = false;
                    }

                    break;

                case 7:
                    // 구글
                    packageName = "com.google.android.apps.plus";

                    if (!isPackageInstalled(context, packageName)) {
                        result = false;
                    }

                    break;

                // No package check for 8 and 9; their buttons use bundled icons and generic
                // intents.
                case 8:
                    // message
                    break;

                case 9:
                    // more
                    break;

                default:
                    // Unknown ids are rejected so no empty button is added.
                    result = false;
                    break;
            }
        } catch (Exception e) {
            // A failure during the install check counts as unavailable and returns before any view
            // is built.
            result = false;
            e.printStackTrace();
            return result;
        }

        // Unavailable targets return here, so the row never shows a button for a missing app.
        if (!result) return result;

        try {
            ImageView target = new ImageView(context);
            target.setScaleType(ScaleType.FIT_XY);

            // Package buttons are 82 units square with a 20-unit gap; with widthScale 1.5 that is
            // 123 px with a 30 px right margin.
            LayoutParams lp = new LayoutParams((int) (82 * widthScale), (int) (82 * widthScale));
            lp.rightMargin = (int) (20 * widthScale);

            target.setLayoutParams(lp);

            View.OnClickListener listener = null;

            // The message and more buttons are slightly smaller, at 78 units, and use icons loaded
            // from assets instead of package icons.
            if (targetId == 8) {
                // message

                lp.width = (int) (78 * widthScale);
                lp.height = (int) (78 * widthScale);

                // Reapplied so the view takes the changed width and height on the same params
                // object.
                target.setLayoutParams(lp);

                Bitmap targetBmp = BitmapResolver.loadAsset(context,
                        "com/igaworks/adpopcorn/res/ic_message.png");

                if (targetBmp != null) {
                    target.setImageBitmap(targetBmp);
                }

                listener = new View.OnClickListener() {

                    public void onClick(View v) {
                        try {
                            // ACTION_VIEW with this MIME type and the "sms_body" extra opens a
                            // messaging app prefilled with the current message text.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.putExtra("sms_body", messageInput.getText().toString());
                            intent.setType("vnd.android-dir/mms-sms");

                            context.startActivity(intent);

                            // The log value is the fixed label "SMS" rather than a package name.
                            EventLogger.getInstance(context).logEvent("click_share_btn", "SMS");
                        } catch (Exception e2) {
                            Toast.makeText(context, themeCallback.shareErrorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                };
            } else if (targetId == 9) {
                // more

                lp.width = (int) (78 * widthScale);
                lp.height = (int) (78 * widthScale);
                // The more button is always added last, so its right margin is removed to end the
                // row flush.
                lp.rightMargin = 0;

                target.setLayoutParams(lp);

                Bitmap targetBmp = BitmapResolver.loadAsset(context,
                        "com/igaworks/adpopcorn/res/ic_share.png");

                if (targetBmp != null) {
                    target.setImageBitmap(targetBmp);
                }

                listener = new View.OnClickListener() {

                    public void onClick(View v) {
                        try {
                            // A plain-text ACTION_SEND through a chooser lets the user pick any
                            // app that accepts text.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageInput.getText().toString());
                            context.startActivity(
                                    Intent.createChooser(intent, themeCallback.shareChooserTitle));

                            // The message is also put on the clipboard, which shows the copy toast
                            // and logs a copy click as well as the share click.
                            copyToClipboard(messageInput.getText().toString());

                            EventLogger.getInstance(context).logEvent("click_share_btn", "ETC");
                        } catch (Exception err) {
                            Toast.makeText(context, themeCallback.shareErrorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                };
            } else {
                // SNS 앱
                target.setTag(packageName);
                // The target id is stored as the view id so the shared click listener can pick the
                // special case for target 3.
                target.setId(targetId);

                try {
                    // Uses the installed app's own icon; if the package vanished since the check,
                    // the stack trace is printed and the image stays empty.
                    target.setImageDrawable(context.getPackageManager()
                            .getApplicationIcon(packageName));
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }

                listener = new View.OnClickListener() {

                    public void onClick(View v) {
                        try {
                            // The package comes from the view tag at click time, so each button's
                            // listener sends to its own app.
                            String packageName = v.getTag().toString();

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            String shareText = "";

                            // Target 3 gets the message on the clipboard and an intent text of two
                            // spaces instead of the message; every other target receives the
                            // message text directly.
                            if (v.getId() == 3) {
                                // 페이스북 이면 복사

                                copyToClipboard(messageInput.getText().toString());

                                shareText = "  ";
                            } else {
                                shareText = messageInput.getText().toString();
                            }

                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            // setPackage restricts the intent to that one app, so no chooser
                            // appears.
                            intent.setPackage(packageName);
                            // FLAG_ACTIVITY_NEW_TASK is needed when the context used to start an
                            // activity is not itself an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(intent);

                            EventLogger.getInstance(context).logEvent("click_share_btn", v.getTag().toString());
                        } catch (Exception err) {
                            // Any failure, such as no matching activity in that package, shows the
                            // share error toast.
                            Toast.makeText(context, themeCallback.shareErrorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                };
            }

            // A null listener is never set here, since all three branches assign one.
            target.setOnClickListener(listener);

            parent.addView(target);

        } catch (Exception e) {
            // 뷰 생성 중 오류가 나도 설치 여부 결과는 그대로 반환
            e.printStackTrace();
        }

        return result;
    }

    // ================================================================
    // 콘텐츠뷰 구성
    // ================================================================

    private View buildContentView() {
        // Root
        LinearLayout root = new LinearLayout(context);
        // Vertical root: header, scrollable body, then the fixed point bar at the bottom.
        root.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        // ScrollView + 콘텐츠
        scrollView = new ScrollView(context);
        // Zero height with weight 1 lets the scroll view take all the space left between the
        // header and the point bar.
        LayoutParams scrollParams = new LayoutParams(MATCH_PARENT, 0, 1);
        scrollView.setLayoutParams(scrollParams);
        // fillViewport stretches short content to the full scroll view height, so the white
        // background fills the area.
        scrollView.setFillViewport(true);

        contentLayout = new LinearLayout(context);
        // ScrollView is a FrameLayout, so its only child gets FrameLayout params.
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        contentLayout.setLayoutParams(contentParams);
        scrollView.addView(contentLayout);

        // The header is built and added before the body, and the point bar goes last, matching
        // top-to-bottom order.
        root.addView(buildHeader());
        root.addView(scrollView);

        // Fills contentLayout, which must already exist inside the scroll view; it returns nothing
        // because it adds its views directly.
        buildDetailSection();

        root.addView(buildPointBar());

        return root;
    }

    // ================================================================
    // 헤더 / 상세 영역 / 탭 선택
    // ================================================================

    private View buildHeader() {
        // 타이틀
        RelativeLayout header = new RelativeLayout(context);
        // Header height follows heightScale, while the back icon size and margin follow
        // widthScale.
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(MATCH_PARENT, (int) (96 * heightScale));
        header.setLayoutParams(headerParams);
        // themeColorHex must be a valid color string here or parseColor throws while the dialog is
        // being built.
        header.setBackgroundColor(Color.parseColor(themeColorHex));

        // 뒤로가기
        ImageView backIcon = new ImageView(context);
        Bitmap backBmp = BitmapResolver.loadAsset(context, "com/igaworks/adpopcorn/res/ic_back.png");
        if (backBmp != null) {
            backIcon.setImageBitmap(backBmp);
        }

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams((int) (56 * widthScale),
                (int) (56 * widthScale));
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backParams.leftMargin = (int) (26 * widthScale);
        backIcon.setLayoutParams(backParams);
        backIcon.setScaleType(ScaleType.FIT_XY);
        backIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView headerTitle = new TextView(context);
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tvParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
        headerTitle.setLayoutParams(tvParams);
        // Size is in pixels; with heightScale 1.5 the title is 66 px.
        headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (44.0f * heightScale));
        headerTitle.setPaintFlags(headerTitle.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        headerTitle.setTextColor(Color.WHITE);
        headerTitle.setText(themeCallback.headerTitle);
        header.addView(headerTitle);

        // Added after the title so, where they overlap, the back icon is drawn on top and receives
        // the touch.
        header.addView(backIcon);

        // In social mode the title bar is wrapped with a tab row beneath it, and that wrapper is
        // returned instead of the bare header.
        if (socialEnabled) {
            LinearLayout headerLayout = new LinearLayout(context);
            LayoutParams headerLayoutParam = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);

            headerLayout.setLayoutParams(headerLayoutParam);
            headerLayout.setOrientation(LinearLayout.VERTICAL);
            headerLayout.setBackgroundColor(Color.parseColor(themeColorHex));

            LinearLayout boardType = new LinearLayout(context);
            LayoutParams boardTypeParams = new LayoutParams(MATCH_PARENT, (int) (96 * heightScale));
            boardTypeParams.leftMargin = (int) (26 * widthScale);
            boardTypeParams.rightMargin = (int) (26 * widthScale);

            boardType.setLayoutParams(boardTypeParams);
            boardType.setOrientation(LinearLayout.HORIZONTAL);
            boardType.setGravity(Gravity.CENTER);

            leftTab = new TextView(context);
            // Zero width with weight 1 on both tabs splits the row into two equal halves.
            LayoutParams leftTabParams = new LayoutParams(0, (int) (58 * heightScale), 1);
            leftTab.setLayoutParams(leftTabParams);
            leftTab.setText(themeCallback.leftTabText);
            leftTab.setGravity(Gravity.CENTER);
            leftTab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tab clicks only switch styling and panel visibility; nothing is reloaded.
                    selectTab(TAB_LEFT);
                }
            });

            rightTab = new TextView(context);
            LayoutParams rightTabParams = new LayoutParams(0, (int) (58 * heightScale), 1);
            rightTab.setLayoutParams(rightTabParams);
            rightTab.setText(themeCallback.rightTabText);
            rightTab.setGravity(Gravity.CENTER);
            rightTab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectTab(TAB_RIGHT);
                }
            });

            boardType.addView(leftTab);
            boardType.addView(rightTab);

            // The bare header becomes the first child of the wrapper, so the caller gets one view
            // either way.
            headerLayout.addView(header);
            headerLayout.addView(boardType);

            return headerLayout;
        }

        return header;
    }

    private void buildDetailSection() {
        // Looks up child views by the fixed ids assigned in buildItemHeader; the two methods must
        // keep the same id numbers for these casts to work.
        View aItemInfo = buildItemHeader();

        LinearLayout linearTabTitle = (LinearLayout) aItemInfo.findViewById(0);
        ImageView imageTabTitle = (ImageView) aItemInfo.findViewById(1);
        TextView titleTextView = (TextView) aItemInfo.findViewById(4);
        TextView descTextView = (TextView) aItemInfo.findViewById(5);
        TextView rewardTextView = (TextView) aItemInfo.findViewById(6);
        TextView tagTextView = (TextView) aItemInfo.findViewById(8);
        TextView detailTextView = (TextView) aItemInfo.findViewById(9);

        // Making the row focusable in touch mode lets it take initial focus instead of the message
        // box further down.
        linearTabTitle.setBackgroundColor(Color.parseColor("#ffffff"));
        linearTabTitle.setFocusable(true);
        linearTabTitle.setFocusableInTouchMode(true);

        // The tag label is styled but hidden, so it takes no space in the title row.
        tagTextView.setVisibility(View.GONE);
        TextStyler.apply(tagTextView, themeCallback.tagText, 18, 0, Color.parseColor("#444848"), null, 0, false,
                TextUtils.TruncateAt.END, true, heightScale);
        tagTextView.setTextColor(Color.WHITE);

        TextStyler.apply(titleTextView, title, 32, 0, Color.parseColor(COLOR_TEXT_BLACK), null, 0, true,
                TextUtils.TruncateAt.END, true, heightScale);

        TextStyler.apply(descTextView, subtitle, 24, 0, Color.parseColor(COLOR_TEXT_GRAY), null, 0, true,
                TextUtils.TruncateAt.END, false, heightScale);

        // The reward label is filled only for promotion types 1 and 2, each with its own prefix
        // string.
        if (promotionType == 1) {
            TextStyler.apply(rewardTextView, "", 24, 0, Color.parseColor(rewardColorHex), null, 0, true,
                    TextUtils.TruncateAt.END, false, heightScale);
            // Built as HTML, for example prefix + " <font color=#262626>Coupon</font>", so only
            // the reward name takes textColorHex.
            rewardTextView
                    .setText(Html.fromHtml(themeCallback.rewardPrefixOne + " " + "<font color=" + textColorHex + ">" + rewardName + "</font>"));
        } else if (promotionType == 2) {
            TextStyler.apply(rewardTextView, "", 24, 0, Color.parseColor(rewardColorHex), null, 0, true,
                    TextUtils.TruncateAt.END, false, heightScale);
            rewardTextView
                    .setText(Html.fromHtml(themeCallback.rewardPrefixTwo + " " + "<font color=" + textColorHex + ">" + rewardName + "</font>"));
        }

        TextStyler.apply(detailTextView, "", 24, 0, Color.parseColor(rewardColorHex),
                null, 0, false, TextUtils.TruncateAt.END, true, heightScale);
        String detailString = "";
        // Status 1, 2 and 3 pick their own status line; 0 and every other value fall back to the
        // default line, each followed by a newline and detailText.
        if (statusCode == 0) {
            detailString = themeCallback.statusTextDefault + "\n" + detailText;
        } else {
            if (statusCode == 1) detailString = themeCallback.statusText1 + "\n" + detailText;
            else if (statusCode == 2) detailString = themeCallback.statusText2 + "\n" + detailText;
            else if (statusCode == 3) detailString = themeCallback.statusText3 + "\n" + detailText;
            else detailString = themeCallback.statusTextDefault + "\n" + detailText;
        }
        detailTextView.setText(detailString);

        // The requested size matches the 128-unit square the icon view gets in buildItemHeader.
        ImageLoader.load(context, imageUrl, imageTabTitle, (int) (128 * widthScale),
                (int) (128 * widthScale), null);

        // The item header is the first child of the scrollable body; the sections below are
        // appended in display order.
        contentLayout.addView(aItemInfo);

        // ── Desc + Join 영역 ──
        LinearLayout joinLayout = new LinearLayout(context);
        LinearLayout.LayoutParams joinParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // A minimum height keeps the row at least 130 units tall even when headline and
        // description are short.
        joinLayout.setMinimumHeight((int) (130 * heightScale));
        joinParams.leftMargin = (int) (26 * widthScale);
        joinParams.rightMargin = (int) (26 * widthScale);
        joinLayout.setLayoutParams(joinParams);
        joinLayout.setGravity(Gravity.CENTER_VERTICAL);

        TextView textTitle = new TextView(context);
        LinearLayout.LayoutParams textTitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        textTitleParams.topMargin = (int) (10 * heightScale);
        textTitleParams.bottomMargin = (int) (10 * heightScale);
        textTitle.setLayoutParams(textTitleParams);

        TextStyler.apply(textTitle, headline, 28, 0, Color.parseColor(COLOR_TEXT_BLACK), null, 0, true,
                TextUtils.TruncateAt.END, true, heightScale);

        TextView textDesc = new TextView(context);
        LinearLayout.LayoutParams textDescParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        textDescParams.bottomMargin = (int) (10 * heightScale);
        textDesc.setLayoutParams(textDescParams);
        TextStyler.apply(textDesc, description, 24, 0, Color.parseColor(rewardColorHex), null, 0, false,
                TextUtils.TruncateAt.END, false, heightScale);
        textDesc.setBackgroundDrawable(descriptionBg);
        textDesc.setPadding((int) (22 * widthScale), (int) (5 * heightScale), (int) (22 * widthScale),
                (int) (5 * heightScale));

        joinLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout textSubscribe = new LinearLayout(context);
        // Weight 1 on the text column pushes the fixed-size join button to the right edge.
        LinearLayout.LayoutParams textSubscribeParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        textSubscribe.setLayoutParams(textSubscribeParams);
        textSubscribe.setOrientation(LinearLayout.VERTICAL);
        textSubscribe.addView(textTitle);
        textSubscribe.addView(textDesc);

        joinButton = new TextView(context);
        LinearLayout.LayoutParams joinBtnParams = new LinearLayout.LayoutParams(
                (int) (142 * widthScale), (int) (54 * heightScale));
        joinBtnParams.leftMargin = (int) (10 * widthScale);
        joinButton.setLayoutParams(joinBtnParams);
        joinButton.setGravity(Gravity.CENTER);
        joinButton.setBackgroundDrawable(joinButtonBg);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The join button only calls onConfirm.
                onConfirm();
            }
        });

        TextStyler.apply(joinButton, themeCallback.resultTitle, 26, 0, Color.parseColor("#ffffff"),
                null, 0, false, TextUtils.TruncateAt.END, false, heightScale);

        joinLayout.addView(textSubscribe);
        joinLayout.addView(joinButton);

        // In social mode it starts visible, but selectTab(TAB_LEFT) in onCreate then makes it
        // invisible until the right tab is chosen.
        joinButton.setVisibility(socialEnabled ? View.VISIBLE : View.GONE);

        contentLayout.addView(joinLayout);

        ImageView boardLine = new ImageView(context);
        // A two-pixel themed line separates the join row from the count panel.
        LayoutParams boardLineParam = new LinearLayout.LayoutParams(MATCH_PARENT, 2);
        boardLine.setLayoutParams(boardLineParam);
        boardLine.setBackgroundColor(Color.parseColor(themeColorHex));
        contentLayout.addView(boardLine);

        // ── 참여 카운트 영역 ──
        bottomLayout = new LinearLayout(context);
        // Created in both modes and shown in the content area either directly or on top of the
        // preview layer.
        bottomLayout.setBackgroundColor(Color.parseColor("#e5e5e5"));
        bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout joinCountLayout = new LinearLayout(context);
        joinCountLayout.setBackgroundColor(Color.parseColor("#e5e5e5"));
        joinCountLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams joinCountLayoutParam = new LinearLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT);
        joinCountLayoutParam.bottomMargin = (int) (10 * heightScale);
        joinCountLayout.setLayoutParams(joinCountLayoutParam);
        joinCountLayout.setOrientation(LinearLayout.HORIZONTAL);

        // A negative reward amount means no reward label, so the count text takes the full row
        // width.
        if (rewardAmount < 0) {
            TextView textJoinCount = new TextView(context);
            LinearLayout.LayoutParams textJoinCountParams = new LinearLayout.LayoutParams(MATCH_PARENT,
                    WRAP_CONTENT);
            textJoinCount.setLayoutParams(textJoinCountParams);
            String participantStr;
            // Without a positive maximum only the plain count is shown; otherwise "(count/max)" is
            // appended.
            if (maxParticipants < 1) {
                participantStr = themeCallback.participantsPrefix + participantCount + " "
                        + themeCallback.participantsSuffix;
            } else {
                participantStr = themeCallback.participantsPrefix + participantCount + " "
                        + themeCallback.participantsSuffix + "(" + participantCount + "/" + maxParticipants + ")";
            }
            TextStyler.apply(textJoinCount, participantStr, 32, 0,
                    Color.parseColor("#444848"), null, 0, true, TextUtils.TruncateAt.END, true, heightScale);
            joinCountLayout.addView(textJoinCount);
        } else {
            TextView textJoinCount = new TextView(context);
            LinearLayout.LayoutParams textJoinCountParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            textJoinCount.setLayoutParams(textJoinCountParams);

            String participantStr;
            int sizeForParticipant;
            // True for any language other than Korean, Japanese or Chinese codes, for example
            // "fr", which selects the smaller font sizes below.
            boolean isLocaleEn = language.contains("ko") || language.contains("ja") || language.contains("zh") ? false : true;

            // Font sizes: no maximum gives 32 for ko/ja/zh and 28 otherwise; with a maximum the
            // longer text drops to 28 and 24.
            if (maxParticipants < 1) {
                if (!isLocaleEn) {
                    participantStr = themeCallback.participantsPrefix + participantCount + " " + themeCallback.participantsSuffix;
                    sizeForParticipant = 32;
                } else {
                    participantStr = themeCallback.participantsPrefix + participantCount + " " + themeCallback.participantsSuffix;
                    sizeForParticipant = 28;
                }
            } else {
                if (!isLocaleEn) {
                    participantStr = themeCallback.participantsPrefix + participantCount + " " + themeCallback.participantsSuffix + "(" + participantCount + "/" + maxParticipants + ")";
                    sizeForParticipant = 28;
                } else {
                    participantStr = themeCallback.participantsPrefix + participantCount + " " + themeCallback.participantsSuffix + "(" + participantCount + "/" + maxParticipants + ")";
                    sizeForParticipant = 24;
                }
            }

            TextStyler.apply(textJoinCount, participantStr, sizeForParticipant, 0,
                    Color.parseColor("#444848"), null, 0, true, TextUtils.TruncateAt.END, true, heightScale);

            TextView textRewardCount = new TextView(context);
            LinearLayout.LayoutParams textRewardCountParams = new LinearLayout.LayoutParams(WRAP_CONTENT,
                    WRAP_CONTENT);
            textRewardCountParams.leftMargin = (int) (5 * widthScale);
            textRewardCount.setLayoutParams(textRewardCountParams);
            // rewardFormat must be a format string whose placeholder accepts an int, such as %d,
            // or String.format throws while building the view.
            String rewardAmountStr = String.format(themeCallback.rewardFormat, rewardAmount);

            int sizeForReward;
            // The reward label uses the same size table as the count text, so both parts of the
            // row stay the same size.
            if (maxParticipants < 1) {
                if (!isLocaleEn) {
                    sizeForReward = 32;
                } else {
                    sizeForReward = 28;
                }
            } else {
                if (!isLocaleEn) {
                    sizeForReward = 28;
                } else {
                    sizeForReward = 24;
                }
            }

            TextStyler.apply(textRewardCount, rewardAmountStr, sizeForReward, 0,
                    Color.parseColor("#4b79cd"), null, 0, true, TextUtils.TruncateAt.END, true, heightScale);

            joinCountLayout.addView(textJoinCount);
            joinCountLayout.addView(textRewardCount);
        }

        TextView textPoint = new TextView(context);
        textPoint.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, (int) (90 * heightScale)));
        textPoint.setBackgroundDrawable(pointNoticeBg);
        textPoint.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        TextStyler.apply(textPoint, "", 32, 0, Color.parseColor("#ffffff"),
                null, 0, false, TextUtils.TruncateAt.END, true, heightScale);
        // The bonus points value alone is colored through an HTML font tag; prefix, unit and
        // suffix keep the white text color.
        textPoint.setText(Html.fromHtml(
                themeCallback.bonusPrefix + " " +
                        "<font color=#8cd0f5>" + bonusPoints + "</font>" + " " +
                        pointUnit + " " +
                        themeCallback.bonusSuffix));
        // Right padding offsets the right-aligned text from the rounded edge.
        textPoint.setPadding(0, 0, (int) (16 * widthScale), 0);

        // In social mode a FrameLayout stacks the preview layer under the count panel so the tabs
        // can switch between them by visibility.
        if (socialEnabled) {
            FrameLayout framePreview = new FrameLayout(context);
            framePreview.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, (int) (176 * heightScale)));
            framePreview.setBackgroundColor(Color.parseColor("#e5e5e5"));
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(MATCH_PARENT, (int) (176 * heightScale));

            bottomLayout.setPadding((int) (26 * widthScale), 0, (int) (26 * widthScale), 0);
            // bottomLayout sits in a FrameLayout here, so it gets FrameLayout params; the other
            // branch gives it LinearLayout params for contentLayout.
            bottomLayout.setLayoutParams(frameParams);
            bottomLayout.addView(joinCountLayout);
            bottomLayout.addView(textPoint);

            previewLayout = new LinearLayout(context);
            previewLayout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            previewLayout.setBackgroundColor(Color.BLACK);

            ImageView previewImage = new ImageView(context);
            previewImage.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            previewImage.setScaleType(ScaleType.FIT_XY);

            // Zero sizes are passed for the preview image, which the view then stretches with
            // FIT_XY.
            ImageLoader.load(context, previewImageUrl, previewImage, 0, 0, null);

            previewLayout.addView(previewImage);

            // The preview is added first and the count panel second, so the count panel is drawn
            // on top when both are visible.
            framePreview.addView(previewLayout);
            framePreview.addView(bottomLayout);

            contentLayout.addView(framePreview);
        } else {
            // Without social mode the count panel goes straight into the body with the same
            // 176-unit height.
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(MATCH_PARENT, (int) (176 * heightScale));
            bottomLayout.setLayoutParams(linearParams);
            bottomLayout.setPadding((int) (26 * widthScale), 0, (int) (26 * widthScale), 0);
            bottomLayout.addView(joinCountLayout);
            bottomLayout.addView(textPoint);

            contentLayout.addView(bottomLayout);
        }

        // ── 앱 설치 영역 ──
        LinearLayout textBox = new LinearLayout(context);
        // Dark install bar holding the install notice text, the install button and the copy button
        // in one row.
        LinearLayout.LayoutParams textBoxParams = new LinearLayout.LayoutParams(MATCH_PARENT,
                (int) (80 * heightScale));
        textBox.setLayoutParams(textBoxParams);
        textBox.setOrientation(LinearLayout.HORIZONTAL);
        textBox.setGravity(Gravity.CENTER_VERTICAL);
        textBox.setPadding((int) (26 * widthScale), 0, (int) (26 * widthScale), 0);
        textBox.setBackgroundColor(Color.parseColor("#444848"));

        TextView installNoticeTV = new TextView(context);
        LinearLayout.LayoutParams installNoticeTVParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        installNoticeTV.setLayoutParams(installNoticeTVParams);
        int installNoticeTextSize = 32;

        // The font shrinks as the notice grows: up to 24 chars gives 32, up to 30 gives 28, up to
        // 34 gives 24, and longer gives 22; for example, 28 characters gives 28.
        if (installNotice.length() <= 24) {
            // 24
            installNoticeTextSize = 32;
        } else if (installNotice.length() <= 30) {
            // 30
            installNoticeTextSize = 28;
        } else if (installNotice.length() <= 34) {
            // 34
            installNoticeTextSize = 24;
        } else {
            // over
            installNoticeTextSize = 22;
        }

        TextStyler.apply(installNoticeTV, installNotice, installNoticeTextSize, 0,
                Color.parseColor("#ffffff"), null, 0, true, TextUtils.TruncateAt.END, true, heightScale);
        textBox.addView(installNoticeTV);

        TextView buttonInstall = new TextView(context);
        LinearLayout.LayoutParams buttonInstallParams = new LinearLayout.LayoutParams(
                (int) (104 * widthScale), (int) (54 * heightScale));
        buttonInstall.setLayoutParams(buttonInstallParams);
        buttonInstall.setGravity(Gravity.CENTER);
        buttonInstall.setBackgroundDrawable(installButtonBg);

        // Japanese gets a 16-unit install label instead of 26.
        if (language.contains("ja")) {
            TextStyler.apply(buttonInstall, themeCallback.installButtonText, 16, 0,
                    Color.parseColor("#ffffff"), null, 0, true, TextUtils.TruncateAt.END, true, heightScale);
        } else {
            TextStyler.apply(buttonInstall, themeCallback.installButtonText, 26, 0,
                    Color.parseColor("#ffffff"), null, 0, true, TextUtils.TruncateAt.END, true, heightScale);
        }
        textBox.addView(buttonInstall);

        buttonInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens installUrl and, if the activity started, logs the click and shows a toast.
                openInstallLink();
            }
        });

        TextView buttonCopy = new TextView(context);
        LinearLayout.LayoutParams buttonCopyParams = new LinearLayout.LayoutParams(
                (int) (104 * widthScale), (int) (54 * heightScale));
        buttonCopyParams.leftMargin = (int) (10 * widthScale);
        buttonCopy.setLayoutParams(buttonCopyParams);
        buttonCopy.setGravity(Gravity.CENTER);
        buttonCopy.setBackgroundDrawable(copyButtonBg);
        TextStyler.apply(buttonCopy, themeCallback.copyButtonText, 26, 0,
                Color.parseColor("#ffffff"), null, 0, true, TextUtils.TruncateAt.END, true, heightScale);
        textBox.addView(buttonCopy);

        buttonCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy button copies the install notice, not the share message in the edit
                // box.
                copyToClipboard(installNotice);
            }
        });

        contentLayout.addView(textBox);

        LinearLayout shareViewLayout = new LinearLayout(context);
        LinearLayout.LayoutParams shareViewLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT);
        shareViewLayoutParams.topMargin = (int) (20 * heightScale);
        shareViewLayoutParams.leftMargin = (int) (26 * widthScale);
        shareViewLayoutParams.rightMargin = (int) (26 * widthScale);
        shareViewLayout.setLayoutParams(shareViewLayoutParams);
        shareViewLayout.setOrientation(LinearLayout.VERTICAL);

        TextView shareTitle = new TextView(context);
        TextStyler.apply(shareTitle, themeCallback.shareHeader, 24, 0,
                Color.parseColor("#4b79cd"), null, 0, true, null, true, heightScale);

        TextView shareDesc = new TextView(context);
        // shareLabelFormat takes the promotion title as its only argument.
        TextStyler.apply(shareDesc, String.format(themeCallback.shareLabelFormat, title), 24, 0,
                Color.parseColor("#444848"), null, 0, false, null, false, heightScale);

        messageInput = new EditText(context);
        LinearLayout.LayoutParams messageInputParams = new LinearLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT);
        messageInputParams.topMargin = (int) (20 * heightScale);
        messageInput.setLayoutParams(messageInputParams);
        messageInput.setMinimumHeight((int) (154 * heightScale));
        messageInput.setPadding((int) (22 * widthScale), (int) (10 * heightScale),
                (int) (22 * widthScale), (int) (10 * heightScale));
        // The edit box starts with shareMessage; every share listener reads its current text, not
        // this initial value.
        TextStyler.apply(messageInput, shareMessage,
                24, 0, Color.parseColor("#4b79cd"), null, 0, false, TextUtils.TruncateAt.END, false, heightScale);
        messageInput.setGravity(Gravity.CENTER_VERTICAL);
        messageInput.setBackgroundDrawable(inputBg);

        shareViewLayout.addView(shareTitle);
        shareViewLayout.addView(shareDesc);
        shareViewLayout.addView(messageInput);

        LinearLayout shareButtonLayout = new LinearLayout(context);
        LinearLayout.LayoutParams shareButtonLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT,
                (int) (80 * heightScale));
        shareButtonLayoutParams.topMargin = (int) (12 * heightScale);
        shareButtonLayout.setLayoutParams(shareButtonLayoutParams);
        shareButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        shareButtonLayout.setGravity(Gravity.CENTER);
        shareButtonLayout.setBackgroundColor(Color.parseColor("#ffffff"));

        // Counts only targets that were actually added, so up to four installed apps appear in
        // list order, skipping missing ones.
        int shareCount = 0;
        boolean checkAdd = false;

        for (int i = 0; i < shareTargets.size(); i++) {
            // Once four buttons are in, the loop stops even if more installed targets remain.
            if (shareCount < 4) {
                checkAdd = addShareTarget(shareButtonLayout, ((Integer) shareTargets.get(i)).intValue());
                if (checkAdd) shareCount++;
            } else {
                break;
            }
        }

        // The message and more buttons are always appended after the app buttons, so the row holds
        // at most six buttons.
        checkAdd = addShareTarget(shareButtonLayout, 8);
        checkAdd = addShareTarget(shareButtonLayout, 9);

        shareViewLayout.addView(shareButtonLayout);

        LinearLayout descLayout = new LinearLayout(context);
        LinearLayout.LayoutParams descLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT);
        descLayout.setMinimumHeight((int) (80 * heightScale));
        descLayoutParams.topMargin = (int) (10 * heightScale);
        descLayoutParams.bottomMargin = (int) (10 * heightScale);
        descLayout.setLayoutParams(descLayoutParams);
        descLayout.setOrientation(LinearLayout.VERTICAL);

        TextView descCustomViewText = new TextView(context);

        String actionText = "";
        // The same status mapping as the status line: 1, 2 and 3 have their own action text, and 0
        // or any other value uses the default.
        if (statusCode == 0) actionText = themeCallback.actionTextDefault;
        else if (statusCode == 1) actionText = themeCallback.actionText1;
        else if (statusCode == 2) actionText = themeCallback.actionText2;
        else if (statusCode == 3) actionText = themeCallback.actionText3;
        else actionText = themeCallback.actionTextDefault;

        String showText = "";
        // For languages containing "en" the action text is the first argument and the title the
        // second; otherwise the order is reversed, so the format strings must place their
        // placeholders to match.
        if (promotionType == 1) {
            if (language.contains("en")) {
                showText = String.format(themeCallback.inviteFormat, actionText, title);
            } else {
                showText = String.format(themeCallback.inviteFormat, title, actionText);
            }

            TextStyler.apply(descCustomViewText, "", 24, 0,
                    Color.parseColor("#444848"), null, 0, false, null, false, heightScale);
            // The formatted string is rendered as HTML, so tags in the format or in the title take
            // effect.
            descCustomViewText.setText(Html.fromHtml(showText));

        } else if (promotionType == 2) {
            if (language.contains("en")) {
                showText = String.format(themeCallback.inviteFormatAlt, actionText, title);
            } else {
                showText = String.format(themeCallback.inviteFormatAlt, title, actionText);
            }

            TextStyler.apply(descCustomViewText, "", 24, 0,
                    Color.parseColor("#444848"), null, 0, false, null, false, heightScale);
            descCustomViewText.setText(Html.fromHtml(showText));
        }
        descLayout.addView(descCustomViewText);
        shareViewLayout.addView(descLayout);

        contentLayout.addView(shareViewLayout);
    }

    /**
     * Swaps the active and inactive styles between the two tabs and, in social mode, toggles which
     * bottom panel is visible.
     */
    private void selectTab(int tab) {
        // Tabs and the preview layer are only created in social mode, so without it the method
        // must return before touching them.
        if (!socialEnabled) return;

        if (tab == TAB_LEFT) {
            leftTab.setTextColor(Color.parseColor(themeColorHex));
            // The left tab shows the count panel and hides the preview and join button; INVISIBLE
            // keeps their space so the layout does not shift.
            leftTab.setBackgroundDrawable(leftTabActiveBg);
            rightTab.setTextColor(Color.WHITE);
            rightTab.setBackgroundDrawable(rightTabInactiveBg);

            if (socialEnabled) {
                bottomLayout.setVisibility(View.VISIBLE);
                joinButton.setVisibility(View.INVISIBLE);
                previewLayout.setVisibility(View.INVISIBLE);
            }
        } else if (tab == TAB_RIGHT) {
            // The right tab does the reverse: preview and join button visible, count panel hidden.
            leftTab.setTextColor(Color.WHITE);
            leftTab.setBackgroundDrawable(leftTabInactiveBg);
            rightTab.setTextColor(Color.parseColor(themeColorHex));
            rightTab.setBackgroundDrawable(rightTabActiveBg);

            if (socialEnabled) {
                bottomLayout.setVisibility(View.INVISIBLE);
                joinButton.setVisibility(View.VISIBLE);
                previewLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fixed bar below the scroll view with a point icon and the callback's point bar text.
     */
    private View buildPointBar() {
        // 미션 바 버튼
        LinearLayout missionButtonBox = new LinearLayout(context);
        LinearLayout.LayoutParams missionButtonBoxLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT,
                (int) (86 * heightScale));
        missionButtonBox.setBackgroundColor(Color.parseColor("#414141"));
        missionButtonBox.setLayoutParams(missionButtonBoxLayoutParams);
        missionButtonBox.setOrientation(LinearLayout.HORIZONTAL);
        missionButtonBox.setGravity(Gravity.CENTER_VERTICAL);
        // The same 26-unit side padding as the other sections keeps the icon aligned with the
        // content above.
        missionButtonBox.setPadding((int) (26 * widthScale), 0, (int) (26 * widthScale), 0);

        ImageView imageMissionIcon = new ImageView(context);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams((int) (54 * widthScale),
                (int) (46 * heightScale));
        imageMissionIcon.setLayoutParams(iconParams);

        Bitmap iconBmp = BitmapResolver.loadAsset(context,
                "com/igaworks/adpopcorn/res/ic_point.png");
        if (iconBmp != null) {
            imageMissionIcon.setImageBitmap(iconBmp);
        }

        TextView textMissionButton = new TextView(context);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        textParams.leftMargin = (int) (20 * widthScale);
        textMissionButton.setLayoutParams(textParams);

        // Japanese text gets 20 units instead of 24 to fit the bar.
        if (language.contains("ja")) {
            TextStyler.apply(textMissionButton, themeCallback.pointBarText, 20, 0,
                    Color.parseColor("#ffffff"), null, 0, false, TextUtils.TruncateAt.END, false, heightScale);
        } else {
            TextStyler.apply(textMissionButton, themeCallback.pointBarText, 24, 0,
                    Color.parseColor("#ffffff"), null, 0, false, TextUtils.TruncateAt.END, false, heightScale);
        }

        textMissionButton.setGravity(Gravity.CENTER_VERTICAL);

        missionButtonBox.addView(imageMissionIcon);
        missionButtonBox.addView(textMissionButton);

        return missionButtonBox;
    }

    /**
     * Any failure, including no activity for the URL, is swallowed, so nothing is logged and no
     * toast appears in that case.
     */
    private void openInstallLink() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(installUrl));
            context.startActivity(intent);
            EventLogger.getInstance(context).logEvent("click_install_btn", promotionKey);
            // The toast reuses the point bar text shown at the bottom of the dialog.
            Toast.makeText(context, themeCallback.pointBarText, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the icon, title and info row and tags its children with small fixed ids that
     * buildDetailSection looks up immediately afterwards.
     */
    private View buildItemHeader() {
        LinearLayout itemHeader = new LinearLayout(context);
        // The 160-unit block holds the 158-unit row plus the themed and white lines below it.
        LinearLayout.LayoutParams itemHeaderParams = new LinearLayout.LayoutParams(MATCH_PARENT,
                (int) (160 * heightScale));
        itemHeader.setLayoutParams(itemHeaderParams);
        itemHeader.setOrientation(LinearLayout.VERTICAL);

        LinearLayout parentListBox = new LinearLayout(context);
        LinearLayout.LayoutParams parentListBoxLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT,
                (int) (158 * heightScale));
        parentListBox.setLayoutParams(parentListBoxLayoutParams);
        parentListBox.setOrientation(LinearLayout.HORIZONTAL);
        parentListBox.setGravity(Gravity.CENTER_VERTICAL);
        // Id 0 marks the row that buildDetailSection paints white and makes focusable.
        parentListBox.setId(0);
        parentListBox.setPadding((int) (26 * widthScale), 0, (int) (26 * widthScale), 0);

        ImageView imageIcon = new ImageView(context);
        LinearLayout.LayoutParams imageIconLayoutParams = new LinearLayout.LayoutParams(
                (int) (128 * widthScale), (int) (128 * widthScale));
        imageIconLayoutParams.rightMargin = (int) (12 * widthScale);
        imageIcon.setLayoutParams(imageIconLayoutParams);
        // Id 1 is the icon view that ImageLoader fills with imageUrl.
        imageIcon.setId(1);

        LinearLayout layoutIn = new LinearLayout(context);
        layoutIn.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        layoutIn.setOrientation(LinearLayout.VERTICAL);
        layoutIn.setGravity(Gravity.CENTER_VERTICAL);
        layoutIn.setId(3);

        LinearLayout textBoxTitle = new LinearLayout(context);
        textBoxTitle.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        textBoxTitle.setOrientation(LinearLayout.HORIZONTAL);
        textBoxTitle.setGravity(Gravity.CENTER_VERTICAL);

        TextView titleText = new TextView(context);
        LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        titleText.setLayoutParams(titleTextParams);
        titleText.setId(4);
        // A text scale of 0.9 narrows the glyphs by ten percent so longer titles fit on a single
        // line.
        titleText.setTextScaleX(0.9f);
        titleText.setSingleLine();

        TextView textPoint = new TextView(context);
        LinearLayout.LayoutParams textPointParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        textPoint.setLayoutParams(textPointParams);
        // Id 8 is the tag label, which buildDetailSection styles and then hides.
        textPoint.setId(8);
        textPoint.setPadding((int) (8 * widthScale), (int) (4 * heightScale),
                (int) (8 * widthScale), (int) (4 * heightScale));
        textPoint.setGravity(Gravity.RIGHT);

        textBoxTitle.addView(titleText);
        textBoxTitle.addView(textPoint);

        LinearLayout textBox = new LinearLayout(context);
        textBox.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        textBox.setOrientation(LinearLayout.HORIZONTAL);
        textBox.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout textBoxInfo = new LinearLayout(context);
        textBoxInfo.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        textBoxInfo.setOrientation(LinearLayout.VERTICAL);
        textBoxInfo.setGravity(Gravity.CENTER_VERTICAL);

        TextView textSubCategory = new TextView(context);
        textSubCategory.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Id 5 receives the subtitle and id 6 the reward label.
        textSubCategory.setId(5);
        textSubCategory.setSingleLine();
        textSubCategory.setTextScaleX(0.9f);

        TextView textSubTitle = new TextView(context);
        textSubTitle.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        textSubTitle.setId(6);
        textSubTitle.setSingleLine();

        textBoxInfo.addView(textSubCategory);
        textBoxInfo.addView(textSubTitle);

        LinearLayout textBoxInfoButton = new LinearLayout(context);
        LinearLayout.LayoutParams textBoxInfoButtonLayoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT,
                WRAP_CONTENT);
        textBoxInfoButtonLayoutParams.leftMargin = (int) (12 * widthScale);
        textBoxInfoButton.setLayoutParams(textBoxInfoButtonLayoutParams);
        textBoxInfoButton.setOrientation(LinearLayout.VERTICAL);
        textBoxInfoButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        textBoxInfoButton.setId(7);

        TextView textViewCustom = new TextView(context);
        textViewCustom.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, (int) (64 * heightScale)));
        // Id 9 receives the status line, which can span two lines because of the inserted newline.
        textViewCustom.setId(9);
        textViewCustom.setGravity(Gravity.RIGHT);

        textBoxInfoButton.addView(textViewCustom);

        textBox.addView(textBoxInfo);
        textBox.addView(textBoxInfoButton);

        layoutIn.addView(textBoxTitle);
        layoutIn.addView(textBox);

        parentListBox.addView(imageIcon);
        parentListBox.addView(layoutIn);

        itemHeader.addView(parentListBox);

        ImageView middleBar = new ImageView(context);
        // Two-pixel themed line under the row, followed by a two-pixel white line.
        LinearLayout.LayoutParams middleBarLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, 2);
        middleBar.setLayoutParams(middleBarLayoutParams);
        middleBar.setBackgroundColor(Color.parseColor(themeColorHex));
        itemHeader.addView(middleBar);

        ImageView borderWhiteBar = new ImageView(context);
        LinearLayout.LayoutParams borderWhiteBarLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, 2);
        borderWhiteBar.setLayoutParams(borderWhiteBarLayoutParams);
        borderWhiteBar.setBackgroundColor(Color.parseColor("#ffffff"));
        itemHeader.addView(borderWhiteBar);

        return itemHeader;
    }

    private void dismissLoading() {
        try {
            // Null-checked and reset to null so repeated calls do nothing, and any exception from
            // dismiss is swallowed.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onNetResponseListener(int requestCode, NetResponse response) {
        // Only request code 14 is handled; replies for any other code are ignored.
        if (requestCode == 14) {
            handleResponse(response);
        }
    }

}
