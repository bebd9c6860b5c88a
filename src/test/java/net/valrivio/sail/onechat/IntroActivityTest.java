/*
 * Robolectric tests for the intro screen, where matching starts. They cover phone verification on
 * a mobile network, the error state with its retry, the partner-gender choice, a blocked user, and
 * entering the room from the waiting screen, including through a push notification. `oneChat` and
 * `onWifi` are package-level helpers; `ChatRoomActivityTest` imports them too. `oneChat` posts a
 * form body (`func` plus key/value pairs) to `sail.server` + `/onechat`, with the calling user's
 * key in the `OC` header, and returns the parsed JSON. Teardown idles the looper, closes
 * `ChatClient`, resets both sign-in kits' phone numbers and clears `ChatNotifier`'s static `nm`.
 */
package net.valrivio.sail.onechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import net.valrivio.sail.AppTestBase;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.onechat.activity.ChatRoomActivity;
import net.valrivio.sail.onechat.activity.IntroActivity;
import net.valrivio.sail.server.SailServer;
import net.valrivio.sail.ui.FcmRegistration;

import com.facebook.accountkit.AccountKit;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * `startIntro` opens the intro screen the same way the app's entry intent does, and each test then
 * waits for a status view to appear.
 */
public class IntroActivityTest extends AppTestBase {

    @After
    public void closeChannel() {
        // Lets ButterKnife's click debouncing (a static flag) re-enable clicks for the next test.
        shadowOf(Looper.getMainLooper()).idle();
        // Closes any live channel a test opened, so it does not carry into the next test.
        ChatClient.close();
        // Resets the phone number each sign-in kit hands out, so a later test does not sign in
        // with it.
        AccountKit.setSignInPhoneNumber(null);
        FirebaseAuth.setSignInPhoneNumber(null);
        ReflectionHelpers.setStaticField(ChatNotifier.class, "nm", null);
    }

    private IntroActivity startIntro() {
        // Built from `getEntryIntent()`, as the app opens the screen.
        return (IntroActivity) Robolectric.buildActivity(IntroActivity.class, IntroActivity.getEntryIntent()).setup().get();
    }

    /** Runs the phone sign-in screen the intro started, as the system would, and hands its result back. */
    private static String runPhoneLogin(IntroActivity intro) throws Exception {
        // The intent the intro last started for a result, here the phone sign-in screen.
        Intent login = shadowOf(intro).getNextStartedActivityForResult().intent;
        // Resolved through the package manager, so whichever sign-in screen the intent points to
        // is the one that runs.
        String cls = intro.getPackageManager().resolveActivity(login, 0).activityInfo.name;
        // The screen gets a copy of the intent, as a newly started activity would.
        Activity screen = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), new Intent(login)).setup().get();
        // The sign-in screen finishes during setup, so its result is ready at once.
        assertTrue(screen.isFinishing());
        // Hands that screen's result code and data back to the intro.
        shadowOf(intro).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The class name tells the caller which sign-in screen ran.
        return cls;
    }

    static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) GlobalApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, the kind on which matching goes ahead without phone
        // verification.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A call to the one chat server as the user with this OC key (the app's own key, or a partner's). */
    static JSONObject oneChat(String oc, String func, String... kv) {
        try {
            // For example, `oneChat(key, "chat", "m", "hi")` sends the body `func=chat&m=hi`.
            StringBuilder body = new StringBuilder("func=" + func);
            // `k + 1 < kv.length` pairs keys with values; with an odd count, the last key has no
            // value and is dropped.
            for (int k = 0; k + 1 < kv.length; k += 2) {
                // Only the values are URL-encoded; keys are expected to be plain.
                body.append('&').append(kv[k]).append('=').append(URLEncoder.encode(kv[k + 1], "UTF-8"));
            }
            // The server address is read from the `sail.server` system property on each call, so a
            // change to it takes effect at once.
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("sail.server") + "/onechat").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // The `OC` header says which user is calling: the app's own key or a test key such as
            // "partner".
            c.setRequestProperty("OC", oc);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                // The whole body is read and parsed as one JSON object.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any failure fails the test, including an error status, because `getInputStream`
            // throws on HTTP error codes.
            throw new AssertionError(e);
        }
    }

    @Test
    public void phoneVerificationGatesMatchingOnMobileNetwork() throws Exception {
        // A registered user; the matching here needs a verified phone number.
        registerUser("phone@example.com", true);
        // The verified number is kept bound to the device id (ANDROID_ID here).
        Settings.Secure.putString(GlobalApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        IntroActivity intro = startIntro();
        // The "none" status means the intro is idle and matching can be started.
        waitFor(() -> intro.findViewById(R.id.v_none_status).getVisibility() == View.VISIBLE);
        Set<String> screens = new HashSet<>();
        // The first sign-in is cancelled (no number); the second, on the other sign-in kit, verifies.
        for (String phone : new String[]{null, "+821012345678"}) {
            // Both kits get the same number, so either sign-in screen gives the same result.
            AccountKit.setSignInPhoneNumber(phone);
            FirebaseAuth.setSignInPhoneNumber(phone);
            intro.findViewById(R.id.button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screens.add(runPhoneLogin(intro));
        }
        // Two distinct screen classes ran, one for each kit.
        assertEquals(2, screens.size());
        assertEquals("인증되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(UserPrefs.getInstance().isPhoneVerified());
        // The verified number reaches the server for this user.
        waitFor(() -> "+821012345678".equals(server.phoneOf("phone@example.com")));
        // Verified: matching starts and, with nobody waiting, the user waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // With no partner waiting, the server leaves the user waiting.
        waitFor(() -> "waiting".equals(oneChat(UserPrefs.getInstance().getEncUuidForOc(), "get_status").optString("status")));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.v_waiting_status).getVisibility());
    }

    @Test
    public void statusShowsErrorThenWaitingAndAsksAgainUntilARoomIsFound() throws Exception {
        // `SailServer.pushSink` is null for this test and restored in `finally`, so later tests
        // get it back.
        SailServer.PushSink pushes = SailServer.pushSink;
        SailServer.pushSink = null;
        try {
            // The server is unreachable while the intro first loads.
            serverGone();
            IntroActivity intro = startIntro();
            // A failed status load leaves the refresh button visible.
            waitFor(() -> intro.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
            assertEquals("서버와 통신하지 못했습니다. 다시 시도해주세요.", ShadowToast.getTextOfLatestToast());

            // Sets `sail.server` to the test server's URL, so the following calls reach it.
            System.setProperty("sail.server", server.url());
            // The user is already waiting on the server, so the refresh finds the waiting state.
            oneChat(UserPrefs.getInstance().getEncUuidForOc(), "find_room");
            intro.findViewById(R.id.refresh).performClick();
            waitFor(() -> intro.findViewById(R.id.v_waiting_status).getVisibility() == View.VISIBLE);
            // A successful load hides the refresh button again.
            assertEquals(View.GONE, intro.findViewById(R.id.refresh).getVisibility());
            // The partner's `find_room` makes the room while the intro is waiting.
            oneChat("partner", "find_room");
            // The waiting screen asks again after 3 s and finds the room.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            waitFor(intro::isFinishing);
            assertEquals(ChatRoomActivity.class, next(intro).getClass());
        } finally {
            SailServer.pushSink = pushes;
        }
    }

    @Test
    public void chooseGenderThenStartMatchingEntersTheRoomWithAWaitingPartner() {
        onWifi();
        IntroActivity intro = startIntro();
        waitFor(() -> intro.findViewById(R.id.v_none_status).getVisibility() == View.VISIBLE);
        TextView gender = intro.findViewById(R.id.tv_gender);
        // The gender label starts at its default value.
        assertEquals("상대방 성별: 랜덤", gender.getText().toString());
        gender.performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks list item 0 in the gender dialog.
        choice.getListView().performItemClick(null, 0, 0);
        assertEquals("상대방 성별: 여성", gender.getText().toString());
        // Item 0 is stored as the value 0.
        assertEquals(0, UserPrefs.getInstance().getOcFavorGender());
        shadowOf(Looper.getMainLooper()).idle();

        // The partner waits first, so the user's start makes a room at once.
        oneChat("partner", "find_room");
        intro.findViewById(R.id.button).performClick();
        // The waiting view appears as soon as the button is tapped, before any server call.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.v_waiting_status).getVisibility());
        // Moves the clock 2 s, past the delay before the match request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(intro::isFinishing);
        assertEquals(ChatRoomActivity.class, next(intro).getClass());
        assertTrue(UserPrefs.getInstance().hasOcRoom());
        // The partner is in the room as well.
        assertEquals("room", oneChat("partner", "get_status").optString("status"));
    }

    @Test
    public void refusedMatchingShowsTheServerMessage() {
        registerUser("blocked@example.com", false);
        // Blocked for 86400000 ms, 24 hours from now.
        server.block("blocked@example.com", System.currentTimeMillis() + 86400000L);
        onWifi();
        IntroActivity intro = startIntro();
        waitFor(() -> intro.findViewById(R.id.v_none_status).getVisibility() == View.VISIBLE);
        intro.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog shows the server's refusal text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You are blocked until"));
        // After the refusal, the screen goes back to idle and matching can be started again.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.v_none_status).getVisibility());
        assertTrue(intro.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void chatPushShowsTheNotificationAndTheWaitingScreenEntersTheRoom() {
        // The push token is registered before the screen asks for its status, so the screen starts
        // no token fetch (and status refresh) of its own while the partner joins.
        registerUser("push@example.com", true);
        // Starts push registration for the app.
        FcmRegistration.ensureRegistered(GlobalApplication.appContext);
        // Registration is done once `registration_id` is stored in the `sail_gcm` prefs.
        waitFor(() -> GlobalApplication.appContext.getSharedPreferences("sail_gcm", Context.MODE_PRIVATE).contains("registration_id"));
        // The user is already waiting on the server before the screen opens.
        oneChat(UserPrefs.getInstance().getEncUuidForOc(), "find_room");
        IntroActivity intro = startIntro();
        // Waits until the waiting view shows and loading has stopped, so no request of its own is
        // still running.
        waitFor(() -> intro.findViewById(R.id.v_waiting_status).getVisibility() == View.VISIBLE
                && intro.findViewById(R.id.loading).getVisibility() == View.GONE);

        // The clock is not moved here, so the 3 s re-ask does not come due; the screen enters the
        // room on the push that follows this match.
        oneChat("partner", "find_room");
        waitFor(intro::isFinishing);
        NotificationManager nm = GlobalApplication.appContext.getSystemService(NotificationManager.class);
        // The push is shown as notification 3434.
        waitFor(() -> shadowOf(nm).getNotification(3434) != null);
        Notification n = shadowOf(nm).getNotification(3434);
        assertEquals("돛단배 실시간 채팅 (beta)", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A chat partner was found.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens the intro screen.
        assertEquals(IntroActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The open room clears it.
        assertEquals(ChatRoomActivity.class, next(intro).getClass());
        // No notifications remain once the room is open.
        assertEquals(0, shadowOf(nm).size());
    }
}
