/*
 * Shows a cancelable sheet, anchored at the bottom of the screen, of options for a new message's
 * recipients: gender, age and, for one locale, area. onCreate restores the gender and age choices
 * from UserPrefs. onShow sets up and restores the area group, and it hides the gender group when
 * GlobalApplication.muted is set. onClick keeps one checked item within each group, and onDismiss
 * writes the checked items back to UserPrefs, so the choices are saved when the dialog closes.
 */
package net.valrivio.sail.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ScrollView;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.User;

public class WriteSettingDialog extends Dialog implements DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener, View.OnClickListener {

    private ScrollView scrollView;
    private View genderWrapper;
    private CheckedTextView genderRandom;
    private CheckedTextView genderMan;
    private CheckedTextView genderWoman;
    private CheckedTextView ageRandom;
    private CheckedTextView agePeer;
    private View areaWrapper;
    private CheckedTextView areaRandom;
    private CheckedTextView areaText;

    /**
     * Window height in pixels that onCreate applies; it stays 0 unless setHeight runs first.
     */
    private int height;

    public WriteSettingDialog(Context context) {
        super(context, R.style.TransparentTheme);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Stores the height for onCreate. When a window already exists, the height is applied to it at
     * once.
     */
    public void setHeight(int height) {
        this.height = height;
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = this.height;
                window.setAttributes(params);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.write_new_setting);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        genderWrapper = findViewById(R.id.gender_wrapper);
        genderRandom = (CheckedTextView) genderWrapper .findViewById(R.id.gender_to_random);
        genderMan = (CheckedTextView) genderWrapper .findViewById(R.id.gender_to_man);
        genderWoman = (CheckedTextView) genderWrapper.findViewById(R.id.gender_to_woman);
        
        genderRandom.setOnClickListener(this);
        genderMan.setOnClickListener(this);
        genderWoman.setOnClickListener(this);
        
        // 0 = man, 1 = woman, otherwise random
        int toMan = UserPrefs.getInstance().getWriteNewToMan();
        if (toMan == 0) {
            genderMan.setChecked(true);
        } else if (toMan == 1) {
            genderWoman.setChecked(true);
        } else {
            // Any other stored value, such as the 2 that onDismiss writes for random, checks the
            // random item.
            genderRandom.setChecked(true);
        }
        
        ageRandom = (CheckedTextView) findViewById(R.id.age_to_random);
        agePeer = (CheckedTextView) findViewById(R.id.age_to_peer);
        
        ageRandom.setOnClickListener(this);
        agePeer.setOnClickListener(this);
        
        // Only 1 selects peer; any other value, including the 0 that onDismiss writes, checks
        // random.
        if (UserPrefs.getInstance().getWriteNewToPeer() == 1) {
            agePeer.setChecked(true);
        } else {
            ageRandom.setChecked(true);
        }
        
        
        // The area items are checked in onShow rather than here, because they depend on the
        // current user's locale and area.
        areaWrapper = findViewById(R.id.area_wrapper);
        areaRandom = (CheckedTextView) areaWrapper .findViewById(R.id.area_to_random);
        areaText = (CheckedTextView) areaWrapper.findViewById(R.id.area_text);
        
        areaRandom.setOnClickListener(this);
        areaText.setOnClickListener(this);

        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.6f;
        params.windowAnimations = R.style.Animations_PopUpMenu_Up;
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = height;

        window.setAttributes(params);

        setOnShowListener(this);
        setOnDismissListener(this);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        
        // The area option is only offered for the Korean locale
        User user = UserPrefs.getInstance().getUser();
        if ("ko".equals(user.locale)) {
            areaWrapper.setVisibility(View.VISIBLE);
            
            // Without a stored area, the area item is replaced by the area_no view.
            if (user.area == null) {
                areaText.setVisibility(View.GONE);
                findViewById(R.id.area_no).setVisibility(View.VISIBLE);
            } else {
                areaText.setText(user.area);
                areaText.setVisibility(View.VISIBLE);
                findViewById(R.id.area_no).setVisibility(View.GONE);
            }
            
            // Same-area is restored only when the user has an area; otherwise random is checked,
            // so the hidden area item is not left checked.
            if (UserPrefs.getInstance().getWriteNewToSameArea() == 1 && UserPrefs.getInstance().getUser().area != null) {
                areaText.setChecked(true);
            } else {
                areaRandom.setChecked(true);                
            }
            
        } else {
            areaWrapper.setVisibility(View.GONE);
        }
        
        // When muted, the gender group is hidden, but the state that onCreate checked is still
        // saved on dismiss.
        if (GlobalApplication.muted) {
            genderWrapper.setVisibility(View.GONE);
        } else {
            genderWrapper.setVisibility(View.VISIBLE);            
        }

        // Scrolls back to the top once per show, after layout, so the sheet does not reopen at an
        // earlier scroll position. Returning false skips that one frame.
        scrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                scrollView.smoothScrollTo(0, 0);
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each group behaves like a radio group
        ((CheckedTextView)v).setChecked(true);
        // Clearing every other item of the tapped group leaves exactly the tapped one checked;
        // tapping a checked item keeps it checked.
        switch(v.getId()) {
        case R.id.gender_to_random:
        case R.id.gender_to_man:
        case R.id.gender_to_woman:
            if (genderRandom != v) {
                genderRandom.setChecked(false);
            }
            if (genderMan != v) {
                genderMan.setChecked(false);                
            }
            if (genderWoman != v) {
                genderWoman.setChecked(false);                
            }
            break;
            
        case R.id.age_to_random:
        case R.id.age_to_peer:
            if (ageRandom != v) {
                ageRandom.setChecked(false);
            }
            if (agePeer != v) {
                agePeer.setChecked(false);
            }
            break;
            
        case R.id.area_to_random:
        case R.id.area_text:
            if (areaRandom != v) {
                areaRandom.setChecked(false);
            }
            if (areaText != v) {
                areaText.setChecked(false);
            }
            break;
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // A group is written only when one of its items is checked. Gender maps to 2, 0 or 1, age
        // to 0 or 1 and area to 0 or 1. For a locale other than ko no area item gets checked, so
        // the stored area value stays unchanged.
        UserPrefs prefs= UserPrefs.getInstance();
        
        if (genderRandom.isChecked()) {
            prefs.setWriteNewToMan(2);
        } else if (genderMan.isChecked()) {
            prefs.setWriteNewToMan(0);
        } else if (genderWoman.isChecked()) {
            prefs.setWriteNewToMan(1);
        }
        
        if (ageRandom.isChecked()) {
            prefs.setWriteNewToPeer(0);
        } else if (agePeer.isChecked()) {
            prefs.setWriteNewToPeer(1);
        }
        
        if (areaRandom.isChecked()) {
            prefs.setWriteNewToSameArea(0);
        } else if (areaText.isChecked()) {
            prefs.setWriteNewToSameArea(1);
        }
    }

}
