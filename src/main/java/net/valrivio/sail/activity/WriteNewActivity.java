/*
 * Screen for composing and sending a new message, with an optional image, a ship icon and delivery
 * settings. The send menu item runs a cooldown check, then trySend (phone verification or input
 * checks), an optional my_info request, the showSendConfirm dialog, doSend, and the SendRequest
 * result callbacks. The static lastSendTime and lastText outlive single instances and drive the
 * cooldowns and the duplicate-text check. Phone verification returns through onActivityResult and
 * retries trySend. For male users an interstitial ad is prepared in onCreate and shown from
 * finish.
 */
package net.valrivio.sail.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.igaworks.adbrix.IgawAdbrix;
import com.tnkfactory.ad.TnkAdListener;
import com.tnkfactory.ad.TnkSession;

import java.io.File;
import java.util.Collections;
import java.util.Random;

import net.valrivio.sail.AdNetworks;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.activity.gallery.ImagePickerLauncher;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.Message;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.data.User;
import net.valrivio.sail.data.WriteSetting;
import net.valrivio.sail.events.ThreadListChangedEvent;
import net.valrivio.sail.request.ApiRequest;
import net.valrivio.sail.request.FuncRequest;
import net.valrivio.sail.request.SendRequest;
import net.valrivio.sail.request.UpdatePhoneRequest;
import net.valrivio.sail.ui.DensityUtil;

import org.json.JSONObject;

public class WriteNewActivity extends ToolbarActivity implements Response.ErrorListener, Response.Listener {
    /**
     * Set only when a send result is "ok". Zero means nothing has been sent in this process. It
     * drives the 30-second countdown and cooldown and the 60-second "too soon" notice.
     */
    private static long lastSendTime = 0l;
    /**
     * Last text-only message handed to doSend. trySend refuses an identical trimmed text. It is
     * recorded before the server answers, so a failed send still blocks the same text.
     */
    private static String lastText = null;


    private EditText editText;
    private ImageView shipImage;
    private View imageWrapper;
    private ImageView image;
    private ImagePickerLauncher galleryPicker;
    /**
     * A null value means no attachment. The picker sets it, the close button clears it, and doSend
     * passes it to SendRequest.
     */
    private File imageFile;
    private TextView settingButton;

    private ProgressDialog progressDialog;
    /**
     * doSend captures these so handleSendResult can build the local message copy from what was
     * actually sent, even if the editor changed meanwhile.
     */
    private String pendingText;
    private WriteSetting pendingSetting;
    private ShipSelectDialog shipPicker;
    private WriteSettingDialog settingSheet;
    private AttachChooser attachChooser;

    /**
     * onCreate copies the "text" extra into the editor.
     */
    public static Intent createIntent(String text) {
        return new Intent(GlobalApplication.appContext, WriteNewActivity.class)
                .putExtra("text", text)
                ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.write_new_activity);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        this.editText = ((EditText) findViewById(R.id.edit_text));
        this.shipImage = (ImageView) findViewById(R.id.ship_image);
        this.imageWrapper = findViewById(R.id.image_wrapper);
        this.image = (ImageView) findViewById(R.id.image);
        this.settingButton = (TextView) findViewById(R.id.setting_btn);

        this.settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingSheet();
            }
        });

        shipPicker = new ShipSelectDialog(this);

        settingSheet = new WriteSettingDialog(this);
        this.attachChooser = new AttachChooser(this);
        this.galleryPicker = new ImagePickerLauncher(this);
        this.galleryPicker.setListener(new ImagePickerLauncher.PickListener() {
            @Override
            public void onPicked(String path) {
                WriteNewActivity.this.imageFile = new File(path);

                // Cancels any earlier load still bound to this view, so a slower previous load
                // cannot overwrite the newly picked image.
                ImageLoader.getInstance().cancelDisplayTask(image);
                ImageLoader.getInstance().displayImage("file://" + path, image);
                WriteNewActivity.this.imageWrapper.setVisibility(View.VISIBLE);
            }
        });

        // A timestamp in milliseconds, compared with System.currentTimeMillis below.
        long jury = UserPrefs.getInstance().getJury();
        // -100 means no ship type has been stored yet. A random index into SHIP_ICONS is chosen
        // and saved, so later opens keep the same ship.
        int shipType = UserPrefs.getInstance().getWriteNewShipType(-100);
        if (shipType == -100) {
            shipType = new Random().nextInt(AdNetworks.SHIP_ICONS.length);
            UserPrefs.getInstance().setWriteNewShipType(shipType);
        }

        int res;
        // -1 shows the jury icon only while the jury time is still in the future. Once it has
        // passed, a random ship is picked and saved in place of -1. Any other stored value is used
        // directly as an index, so it must stay within SHIP_ICONS.
        if (shipType == -1 && jury > System.currentTimeMillis()) {
            res = R.drawable.icon_sail_jury;
        } else if (shipType == -1) {
            shipType = new Random().nextInt(AdNetworks.SHIP_ICONS.length);
            UserPrefs.getInstance().setWriteNewShipType(shipType);

            res = AdNetworks.SHIP_ICONS[shipType];
        } else {
            res = AdNetworks.SHIP_ICONS[shipType];
        }
        shipImage.setImageResource(res);

        shipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shipPicker.showFromView(shipImage);
            }
        });

        // Hidden until the picker delivers an image.
        imageWrapper.setVisibility(View.GONE);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    // Fades out over 300 ms. On the end callback the alpha is reset to 1 so the
                    // wrapper is visible the next time it is shown. Listeners are removed because
                    // the view's animator is reused and would fire this again on later animations.
                    imageWrapper.animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            imageWrapper.setAlpha(1);
                            imageWrapper.setVisibility(View.GONE);
                            image.setImageBitmap(null);

                            animation.removeAllListeners();
                        }
                    });
                } else {
                    imageWrapper.setVisibility(View.GONE);
                    image.setImageBitmap(null);
                }


                // Cleared at once, not after the fade, so a send during the animation already goes
                // without the image.
                imageFile = null;
            }
        });

        findViewById(R.id.attach_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With photos enabled the gallery opens directly; otherwise the AttachChooser is
                // launched.
                if (UserPrefs.getInstance().isPhotoEnabled()) {
                    galleryPicker.launch();
                } else {
                    attachChooser.launch();
                }
            }
        });

        // Resumes the countdown for male users when the last send was under 30 s ago. Example:
        // sent 12 s ago, the button shows "18s".
        if (UserPrefs.getInstance().getUser().is_man) {
            if (lastSendTime > System.currentTimeMillis() - 30000) {
                updateCountdown();
            }
        }

        Intent intent = getIntent();
        if (intent.hasExtra("text")) {
            editText.setText(intent.getStringExtra("text"));
        }

        setTitle(R.string.write);

        // First visit only: records an analytics event, saves the flag, then opens the ship
        // picker. The picker waits for the pre-draw pass so that shipImage is laid out and can
        // anchor it. The listener removes itself, and returning false skips this one frame.
        if (!UserPrefs.getInstance().isWriteNewSelectDialogShown()) {
            IgawAdbrix.retention("write_new_page");
            UserPrefs.getInstance().markWriteNewSelectDialogShown();


            shipImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    shipImage.getViewTreeObserver().removeOnPreDrawListener(this);

                    shipPicker.showFromView(shipImage);
                    return false;
                }
            });


        }

        if (UserPrefs.getInstance().getUser().is_man) {
            // onLoad sets interstitialLoaded, which finish() consumes to decide whether to show
            // the ad.
            TnkSession.prepareInterstitialAd(this, "__tnk_cpc__", new TnkAdListener() {
                @Override
                public void onShow() {
                    Logger2.log("TNK InterstitialAd onShow");
                }

                @Override
                public void onLoad() {
                    interstitialLoaded = true;
                    Logger2.log("TNK InterstitialAd onLoad");

                }

                @Override
                public void onFailure(int i) {
                    Logger2.log("TNK InterstitialAd onFailure " + i);

                }

                @Override
                public void onClose(int i) {
                    Logger2.log("TNK InterstitialAd onClose " + i);
                }
            });
        }

    }

    /**
     * Remaining seconds are (lastSendTime + 30000 − now) / 1000, truncated. For example, 12 500 ms
     * left shows "12s". It reposts itself every second and stops when the activity is finishing or
     * the count reaches zero, at which point the button goes back to the send label.
     */
    private void updateCountdown() {
        if (isFinishing()) {
            return;
        }

        long seconds = (lastSendTime - System.currentTimeMillis() + 30000) / 1000;
        if (seconds > 0) {
            settingButton.setText(seconds + "s");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCountdown();
                }
            }, 1000);
        } else {
            settingButton.setText(R.string.send);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Korean male users who sent within the last 30 s get a waiting dialog instead of a send.
        // Everyone else goes to trySend.
        MenuItem menuItem = menu.add(R.string.send);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                User user = UserPrefs.getInstance().getUser();
                boolean isKoreanMan = user.isKorean() && user.is_man;
                if (isKoreanMan && lastSendTime > System.currentTimeMillis() - 30 * 1000) {
                    Toaster.showDialog(null, "새로운 돛단배는 1분에 하나씩만 띄울 수 있습니다. 잠시만 기다려주세요~", null);

                } else {
                    trySend();
                }

                return true;
            }
        });
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    /**
     * The sheet fills from the top of R.id.line down to the bottom of the display, but is never
     * shorter than 250 dp. Example: a 1920 px display with the line at y = 700 gives 1220 px; with
     * the line at y = 1800 the 120 px result is raised to 250 dp.
     */
    private void showSettingSheet() {
        int[] outLocation = new int[2];
        findViewById(R.id.line).getLocationInWindow(outLocation);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int displayHeight = display.getHeight();
        int minHeight = DensityUtil.dpToPx(this, 250);

        settingSheet.setHeight(Math.max(displayHeight - outLocation[1], minHeight));

        settingSheet.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            // Only the menu key's down event is consumed to open the sheet. Its up event and every
            // other key go to the default handling.
            case KeyEvent.KEYCODE_MENU:
                if (action == KeyEvent.ACTION_DOWN) {
                    showSettingSheet();

                    return true;
                }
        }
        return super.dispatchKeyEvent(event);
    }

    private void trySend() {
        hideKeyboard();

        // When verification is required nothing is sent now. After a successful verification,
        // onPhoneVerified calls trySend again.
        if (UserPrefs.getInstance().shouldShowVerification()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("폰번호 인증하기");
            builder.setMessage("여성에게 메시지를 보내기 위해서는 폰번호 인증이 필요합니다.");
            builder.setPositiveButton("인증하기", (di, i) -> onVerifyClicked(di, i));
            builder.show();
        } else {
            String text = editText.getText().toString().trim();
            // An identical repeat is cleared from the editor and answered with a spam warning
            // instead of being sent.
            if (WriteNewActivity.lastText != null && WriteNewActivity.lastText.equals(text)) {
                editText.setText("");
                Toaster.showDialog(getString(R.string.send), getString(R.string.spam_warning), null);
                return;
            }
            // both reads must agree before sending
            String deviceId = ApiRequest.deviceId();
            String deviceIdAgain = ApiRequest.deviceId();
            if (deviceId != null && !deviceId.equals(deviceIdAgain)) {
                return;
            }
            // Text under 3 characters after trimming is refused only when there is no image. With
            // an image attached, even empty text passes.
            if (text.length() < 3 && imageFile == null) {
                Toast toast = Toast.makeText(GlobalApplication.appContext, R.string.too_short, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                toast.show();
                return;
            }

            // Users without an area always count as setting 0, and only setting 1 means "same
            // area".
            int areaSetting = UserPrefs.getInstance().getUser().area == null ? 0 : UserPrefs.getInstance().getWriteNewToSameArea();
            boolean sameArea = areaSetting == 1;

            // The same-area path first fetches my_info to learn the remaining daily quota. The
            // cancelable progress dialog is dismissed by both callbacks.
            if (sameArea) {
                final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.loading), true, true);
                final boolean useArea = areaSetting == 1;
                new FuncRequest("my_info").execute(new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        onMyInfo((JSONObject) response);
                    }

                    public void onMyInfo(JSONObject response) {
                        dismissDialog(dialog);
                        showSendConfirm(useArea, response);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissDialog(dialog);
                        Toaster.show("서버와 연결할 수 없습니다. 인터넷이 안정적인지 확인해주세요.", Toast.LENGTH_SHORT);
                    }
                });
            } else {
                showSendConfirm(sameArea, null);
            }
        }
    }

    private void onVerifyClicked(DialogInterface di, int i) {
        startPhoneVerification();
    }
    /**
     * Starts at a random value from 0 to 9. startPhoneVerification increments it, so the providers
     * alternate and the first one used varies per process.
     */
    private static int verifyCounter = (int) (Math.random() * 10);

    /**
     * Can be reached from a network callback after the activity has started finishing, hence the
     * early return. The "has first message" and "too soon" prefixes exclude each other: the first
     * needs my_info, and the second is checked only when my_info is absent.
     */
    private void showSendConfirm(final boolean sameArea, JSONObject myInfo) {
        if (this.isFinishing()) {
            return;
        }

        User user = UserPrefs.getInstance().getUser();
        String msg = getString(R.string.send_confirm);
        if (myInfo != null && myInfo.optBoolean("has_first_message", false)) {
            msg = getString(R.string.has_first_message) + "\n\n" + msg;
        } else if (myInfo == null && System.currentTimeMillis() - 60000 < WriteNewActivity.lastSendTime) {
            msg = getString(R.string.send_too_soon) + "\n\n" + msg;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.send).setCancelable(true);
        // For blocked Korean-locale users, this rewrites the saved recipient settings (man setting
        // 2, peer 0). doSend reads those preferences, so the change already applies to this send.
        if (myInfo != null && "ko".equals(user.locale) && myInfo.optBoolean("is_blocked", false)) {
            msg = getString(R.string.to_pirate_msg) + "\n\n" + msg;

            UserPrefs.getInstance().setWriteNewToMan(2);
            UserPrefs.getInstance().setWriteNewToPeer(0);
        }
        if (sameArea && "ko".equals(user.locale) && myInfo != null) {
            int remainCount = myInfo.optInt("remain_same_area_count", 0);
            // When the quota is zero, the same-area preference is reset to 0, so doSend sends this
            // message without the area restriction.
            if (remainCount == 0) {
                builder.setMessage("오늘 사용 가능한 '같은 지역으로 보내기' 기능이 모두 소진되어 지역과 상관없이 보내집니다.\n\n" + msg);

                UserPrefs.getInstance().setWriteNewToSameArea(0);
            } else {
                builder.setMessage("오늘 사용 가능한 '같은 지역으로 보내기' 기능이 " + remainCount + "번 남았습니다." + "\n\n" + msg);

            }
        } else {
            builder.setMessage(msg);
        }

        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doSend();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Re-reads the editor, because it may have changed while the dialog was open. An empty text
     * with no image returns silently.
     */
    private void doSend() {
        String text = editText.getText().toString().trim();
        if (text.length() == 0 && imageFile == null) {
            return;
        }
        if (text.length() > 0 && imageFile == null) {
            WriteNewActivity.lastText = text;
        }

        int manSetting = UserPrefs.getInstance().getWriteNewToMan();
        // Setting 0 sends to men and 1 sends to non-men. Any other value, such as 2 written for
        // blocked users, picks one of the two at random.
        boolean toMan = manSetting == 0 ? true : (manSetting == 1 ? false : Math.random() > 0.5);
        boolean toPeer = UserPrefs.getInstance().getWriteNewToPeer() == 1;

        int areaSetting = UserPrefs.getInstance().getUser().area == null ? 0 : UserPrefs.getInstance().getWriteNewToSameArea();
        boolean sameArea = areaSetting == 1;

        // Read with default 0. A stored -1 for the jury icon is passed through unchanged.
        int shipType = UserPrefs.getInstance().getWriteNewShipType(0);
        WriteSetting setting = new WriteSetting();

        setting.ship_type = shipType;
        setting.to_man = toMan;
        setting.to_peer = toPeer;
        setting.to_same_area = sameArea;

        try {
            IgawAdbrix.retention("write_new_try");
            // The progress dialog and pending fields must be set before the request, because this
            // activity is both its success and error listener.
            this.progressDialog = ProgressDialog.show(this, null, getString(R.string.send_try));
            this.pendingText = text;
            this.pendingSetting = setting;

            new SendRequest(text, setting, imageFile).execute(this, this);
        } catch (Throwable t) {
            Logger2.logException(t);
        }
    }

    /**
     * Only "ok", "toast" and "quota exceeded" are handled. Any other result just dismisses the
     * progress dialog and leaves the screen open.
     */
    public void handleSendResult(JSONObject object) {
        dismissDialog(progressDialog);

        String result = object.optString("result");
        if ("ok".equals(result)) {
            IgawAdbrix.retention("write_new_complete");
            WriteNewActivity.lastSendTime = System.currentTimeMillis();

            long threadId = object.optLong("thread_id");
            long time = object.optLong("creation_time");
            int isToBits = object.optInt("is_to_bits", 0);
            // A local copy is stored only when the server returns a positive thread id.
            if (threadId > 0) {
                Message message = new Message();

                String messageString = this.pendingText;
                // When a "url" comes back, the stored message becomes JSON holding that url and
                // the text. If building the JSON throws, the plain text is kept.
                if (object.has("url")) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("url", object.optString("url"));
                        json.put("message", pendingText);

                        messageString = json.toString();
                    } catch (Exception e) {
                    }
                }

                message.message = messageString;
                message.thread_id = threadId;
                message.writer_id = -1l;
                message.creation_time = time;
                message.is_man = pendingSetting.to_man;
                message.is_read = true;
                message.ship_type = pendingSetting.ship_type;
                message.is_to_bits = isToBits;

                MessageDatabase.addMessage(message);
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_SENT_TO_RANDOM);
            }

            Toaster.showToast(R.string.send_good, Toast.LENGTH_SHORT);

            // Goes through the overridden finish, which may show the interstitial first.
            finish();
        } else if ("toast".equals(result)) {
            String toast = object.optString("toast_message");
            if (toast != null) {
                Toaster.showDialog(null, toast, null);
            }
        } else if ("quota exceeded".equals(result)) {
            Toaster.showDialog(null, "오늘은 너무 많은 배를 띄웠습니다. 내일 다시 띄워주세요~!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WriteNewActivity.this.finish();
                }
            });
        }
    }

    /**
     * Set by the ad's onLoad callback and reset when the ad is shown, so one load produces at most
     * one display.
     */
    private boolean interstitialLoaded = false;

    @Override
    public void onResponse(Object response) {
        handleSendResult((JSONObject) response);
    }

    @Override
    public void finish() {
        hideKeyboard();

        if (!UserPrefs.getInstance().getUser().is_man) {
            super.finish();
        }

        // Hides the content and toolbar while the ad is up. The ad's failure or close callback
        // completes the close through finishWithoutAd, which skips this override so the ad logic
        // cannot run again.
        if (this.interstitialLoaded) {
            this.interstitialLoaded = false;

            findViewById(R.id.main_content).setVisibility(View.INVISIBLE);
            findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);

            TnkSession.showInterstitialAd(this, new TnkAdListener() {
                @Override
                public void onShow() {
                }

                @Override
                public void onLoad() {
                }

                @Override
                public void onFailure(int i) {
                    finishWithoutAd();
                }

                @Override
                public void onClose(int i) {
                    finishWithoutAd();
                }
            });
        } else {
            super.finish();
        }
    }

    /**
     * Calls the superclass finish directly, bypassing the ad handling above.
     */
    private void finishWithoutAd() {
        super.finish();
    }

    /**
     * SendRequest failed at the network level. The dialog is dismissed and a
     * ThreadListChangedEvent is posted so listeners refresh their thread list.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        dismissDialog(progressDialog);
        Logger2.logError("send failed");

        Toaster.showDialog(null, getString(R.string.fail_1), null);

        GlobalApplication.postEvent(new ThreadListChangedEvent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The gallery picker gets the first chance at every result. Request code 2 is the Firebase
        // UI phone sign-in and 3 is Account Kit, matching startPhoneVerification.
        if (galleryPicker.handleResult(requestCode, resultCode, data)) {
            return;
        }


        if (requestCode == 2) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            // Without a signed-in user or phone number this falls through to the superclass
            // without retrying the send.
            if (user != null) {
                String phoneNumber = user.getPhoneNumber();
                if (phoneNumber != null) {
                    onPhoneVerified(phoneNumber);
                    return;
                }
            }
        } else if (requestCode == 3) { // confirm that this response matches your request
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            // An error or a missing token shows a dialog, and a cancellation returns quietly. Only
            // a valid token leads to the asynchronous account lookup that supplies the phone
            // number.
            if (loginResult.getError() != null) {
                Toaster.showDialog("Error", loginResult.getError().getErrorType().getMessage(), null);
                return;
            } else if (loginResult.wasCancelled()) {
                return;
            } else if (loginResult.getAccessToken() == null) {
                Toaster.showDialog("Error", "인증하지 못했습니다.", null);
                return;
            } else {
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        onAccount(account);
                    }

                    public void onAccount(Account account) {
                        PhoneNumber phoneNumber = account.getPhoneNumber();
                        if (phoneNumber != null) {
                            String phoneNumberString = phoneNumber.toString();
                            onPhoneVerified(phoneNumberString);
                        }
                    }

                    @Override
                    public void onError(AccountKitError accountKitError) {
                        Toaster.showDialog("Error", accountKitError.getUserFacingMessage(), null);
                    }
                });
                return;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startPhoneVerification() {
        verifyCounter++;
        // An even count opens Account Kit (request 3) and an odd count opens the Firebase UI phone
        // provider (request 2).
        if (verifyCounter % 2 == 0) {
            final Intent intent = new Intent(this, AccountKitActivity.class);
            AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                    new AccountKitConfiguration.AccountKitConfigurationBuilder(
                            LoginType.PHONE,
                            AccountKitActivity.ResponseType.TOKEN);
            intent.putExtra(
                    AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                    configurationBuilder.build());
            startActivityForResult(intent, 3);
        } else {
            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setAvailableProviders(Collections.singletonList(new AuthUI.IdpConfig.Builder("phone").build()))
                            .build(),
                    2);
        }
    }


    private void onPhoneVerified(String phone) {
        // The server update is sent with no listeners, so its outcome is ignored. The phone is
        // saved locally before trySend runs again and re-checks shouldShowVerification.
        new UpdatePhoneRequest(phone).execute(null, null);
        UserPrefs.getInstance().setVerifiedPhone(phone);
        trySend();

        Toaster.show("인증되었습니다.");
    }

    @Override
    protected String getScreenPath() {
        return "/write/new";
    }
}
