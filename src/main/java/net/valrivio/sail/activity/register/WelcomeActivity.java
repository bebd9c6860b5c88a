/*
 * Runs a three-page onboarding pager whose last page shows a ticking user counter and, for Korean
 * locales, a terms-agreement line, then routes the user onward. The next button advances pages. On
 * the last page it marks the welcome as seen and sends an existing user to MainActivity, offers a
 * temporary chat entry when preferences report a fatal error, or else checks the phone-state
 * permission before opening a registration screen. onCreate fetches the server's user count into
 * totalUserCount, and startCountAnimation counts up to it when page 2 is first selected. handler
 * is shared by the button slide-in and the counter ticks.
 */
package net.valrivio.sail.activity.register;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.android.volley.Response;
import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

import net.valrivio.sail.Analytics;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.activity.BaseActivity;
import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.onechat.activity.IntroActivity;
import net.valrivio.sail.request.FuncRequest;
import net.valrivio.sail.ui.NetworkUtil;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
    private ViewPager viewPager;
    private Handler handler;
    private TextView counterView;
    private TextView nextButton;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 13;
    /**
     * Starting value used until the count request answers; the response can only raise it.
     */
    private int totalUserCount = 4824909;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);

        // The error listener is null, so a failed request leaves the starting value in place.
        new FuncRequest("total_user_count").execute(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject object = (JSONObject) response;
                // 숫자가 작아지는 것을 방지하기 위해서
                totalUserCount = Math.max(totalUserCount, object.optInt("result"));
            }
        }, null);


        handler = new Handler();

        WelcomePagerAdapter pagerAdapter = new WelcomePagerAdapter();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps all three pages created, so counterView is set once page 2 is
        // instantiated and survives swiping back.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageSelected(int arg0) {
                // The counter starts only once: displayedCount stays 0 until startCountAnimation
                // sets it, and counterView must already be inflated.
                if (arg0 == 2 && displayedCount == 0 && counterView != null) {
                    startCountAnimation();
                }
                if (arg0 == 2) {
                    Configuration config = getResources().getConfiguration();
                    Locale current = config.locale;
                    // Locale.KOREA is ko_KR and Locale.KOREAN is plain ko. Both get the Korean
                    // agree-and-start label at a smaller 20sp; other locales get the start string
                    // at 24sp.
                    if (current.equals(Locale.KOREA) || current.equals(Locale.KOREAN)) {
                        nextButton.setText("동의하고 시작합니다");
                        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    } else {
                        nextButton.setText(R.string.start);
                        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    }
                } else {
                    nextButton.setText(R.string.next);
                }
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
        nextButton = (TextView) findViewById(R.id.button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int pageIndex = viewPager.getCurrentItem();
                // Pages 0 and 1 advance with a smooth scroll; page 2 runs the exit logic.
                if (pageIndex < 2) {
                    viewPager.setCurrentItem(pageIndex + 1, true);
                } else {
                    // exit decides whether this screen finishes. It turns false when a permission
                    // request is pending, so onRequestPermissionsResult can still run here.
                    boolean exit = true;
                    // 마지막
                    UserPrefs.getInstance().markSeenWelcome();
                    if (!UserPrefs.getInstance().getUser().isExist) {

                        // The fatal-error dialog returns without finishing; only its enter button
                        // starts IntroActivity's entry intent and finishes.
                        if (UserPrefs.getInstance().isFatalError()) {
                            Toaster.showDialog(WelcomeActivity.this, null, "현재 돛단배 정식 서버는 점검중입니다. 점검이 끝날때까지 임시 서버에서 실시간 랜덤 채팅을 즐겨보세요.",
                                    "입장하기", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(IntroActivity.getEntryIntent());
                                            finish();
                                        }
                                    },
                                    "닫기", null);
                            return;
                        }

                        exit = ensurePhonePermission();

                    } else {
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and
                        // removes activities above it.
                        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    if (exit) {
                        finish();
                    }
                }
            }
        });
        animateButtonIn();

        IgawAdbrix.firstTimeExperience("welcome_page");

        Analytics.getInstance(this).trackPage("/welcome");
    }

    /**
     * Returns true after starting the next screen when READ_PHONE_STATE is already granted.
     * Otherwise it shows the rationale and returns false, so the caller keeps this activity open.
     */
    private boolean ensurePhonePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            startNextScreen();
            return true;
        } else {
            showPermissionRationale();
            return false;
        }
    }

    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("가입 인증을 위한 관리 권한을 요청합니다.");
        // The only button requests the permission; the dialog has no negative button.
        builder.setPositiveButton("다음", (di, which) -> requestPhonePermission(di, which));
        // Failures while showing the dialog are logged rather than thrown.
        try {
            builder.create().show();
        } catch (Throwable ex) {
            Logger2.logError(ex);
        }
    }

    private void requestPhonePermission(DialogInterface di, int which) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                permissionRequestCode);
    }

    private void startNextScreen() {
        // Without network, FacebookActivity opens instead of RegisterActivity.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            startActivity(new Intent(this, FacebookActivity.class));
        } else {
            startActivity(new Intent(this, RegisterActivity.class));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void animateButtonIn() {
        final ViewTreeObserver vto = nextButton.getViewTreeObserver();
        // On the first pre-draw the listener removes itself so it runs once, places the button one
        // height below its spot, and after one second slides it back over 300 ms. Returning false
        // cancels that frame, so the button never flashes in its final place first.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                nextButton.getViewTreeObserver().removeOnPreDrawListener(this);
                nextButton.setTranslationY(nextButton.getHeight());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextButton.animate().setDuration(300).translationY(0);
                    }
                }, 1000);
                return false;
            }
        });
    }


    /**
     * 0 means the counter has not started yet; onPageSelected relies on this.
     */
    private int displayedCount = 0;

    private void startCountAnimation() {
        // Starts 120 below the total and adds 1 per tick at random 100–599 ms intervals
        // (nextInt(500) is 0–499). It reaches the total after 120 ticks, about 42 seconds on
        // average. Locale.US formatting groups digits with commas, so 1234567 shows as 1,234,567.
        displayedCount = totalUserCount - 120;
        final Random random = new Random();

        counterView.setText(NumberFormat.getNumberInstance(Locale.US).format(displayedCount));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ++displayedCount;
                counterView.setText(NumberFormat.getNumberInstance(Locale.US).format(displayedCount));
                // Stops rescheduling once the activity is finishing. The total is reread on each
                // tick, so a later, larger count extends the run.
                if (isFinishing()) {
                    return;
                }
                if (displayedCount < totalUserCount) {
                    handler.postDelayed(this, 100 + random.nextInt(500));
                }
            }
        }, 100 + random.nextInt(500));
    }

    /**
     * Builds the three pages. Only page 2 sets counterView and, for Korean locales, shows the
     * linked terms text.
     */
    private class WelcomePagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = null;
            if (position == 0) {
                v = View.inflate(WelcomeActivity.this, R.layout.welcome1, null);
            } else if (position == 1) {
                v = View.inflate(WelcomeActivity.this, R.layout.welcome2, null);
            } else {
                v = View.inflate(WelcomeActivity.this, R.layout.welcome3, null);
                counterView = (TextView) v.findViewById(R.id.text);

                Configuration config = getResources().getConfiguration();
                Locale current = config.locale;
                if (current.equals(Locale.KOREA) || current.equals(Locale.KOREAN)) {
                    TextView textView = (TextView) v.findViewById(R.id.agree_text);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(Html.fromHtml("가입을 통해 본인은 서비스의 <a href='http://cafe.example/terms/381390'>이용약관</a> 및<br/><a href='http://i.example/sail/privacy.html'>개인정보수집이용</a>에 동의합니다."));
                    // LinkMovementMethod makes the HTML anchors tappable.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

            // Appends when position is past the current children, otherwise inserts at position.
            if (position >= container.getChildCount()) {
                container.addView(v);
            } else {
                container.addView(v, position);
            }
            return v;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the child at the page's position, mirroring the index used by
            // instantiateItem.
            container.removeViewAt(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself, so an identity comparison matches each page
            // to its view.
            return arg0 == arg1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session on resume; onPause ends it, keeping the calls paired.
        IgawCommon.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IgawCommon.endSession();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only this screen's request code is handled. A denial or an empty result leaves the user
        // on the last page.
        if (permissionRequestCode == requestCode) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startNextScreen();
            }
        }
    }

    @Override
    protected String getScreenPath() {
        return "/welcome";
    }
}
