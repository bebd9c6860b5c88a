/*
 * Tests the push self-test screen, which checks the server for a registered device token, then
 * sends a test push and waits for it. The first test registers a token through the button and then
 * sees the push arrive. The second swaps SailServer.pushSink for a no-op, so the push is lost and
 * a ten-second countdown runs out; it then checks the failure text when the server cannot be
 * reached.
 */
package net.valrivio.sail.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.AlarmTestActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.server.SailServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class AlarmTestActivityTest extends SettingsTestBase {

    @Test
    public void noTokenIsRegisteredThenTheTestPushArrives() {
        registerUser("push@example.com", true);
        Activity a = Robolectric.buildActivity(AlarmTestActivity.class).setup().get();
        // The screen queries the server asynchronously, so the test waits for the text shown when
        // no token is registered.
        waitFor(() -> text(a, R.id.description).startsWith("서버쪽에"));

        a.findViewById(R.id.button).performClick();
        waitFor(() -> text(a, R.id.description).startsWith("서버에"));
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, UserPrefs.getInstance().getFcm());
        // The button stores the FCM token locally first and uploads it asynchronously as the
        // server's devregid.
        waitFor(() -> token.equals(serverUser("devregid")));

        Activity again = Robolectric.buildActivity(AlarmTestActivity.class).setup().get();
        String received = "푸시 응답을 받았습니다. 알람이 정상 동작합니다.";
        waitFor(() -> text(again, R.id.description).equals(received));
        // Idling 11 seconds, past the 10-second countdown seen in the next test, proves that a
        // received push is not later overwritten by a timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(received, text(again, R.id.description));
    }

    @Test
    public void aLostPushTimesOutAndAServerErrorFails() throws Exception {
        registerUser("lost@example.com", true);
        SailServer.PushSink sink = SailServer.pushSink;
        // The no-op sink means the server accepts the push but never delivers it. The original
        // sink is restored in finally because the field is static and shared with other tests.
        SailServer.pushSink = (token, data) -> { };
        try {
            // Logging in with a different fcm value gives the server a registered device id, so
            // the new screen goes straight to sending a push.
            UserPrefs.getInstance().getUser().fcm = "other-device";
            new net.valrivio.sail.request.ApiRequest().withLogin().execute(null, null);
            waitFor(() -> "other-device".equals(serverUser("devregid")));
            Activity a = Robolectric.buildActivity(AlarmTestActivity.class).setup().get();
            waitFor(() -> text(a, R.id.description).startsWith("푸시 요청 성공"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            // After 9 of the 10 seconds the countdown suffix shows 1 second left; one more second
            // ends in the timeout text with the retry button visible again.
            assertTrue(text(a, R.id.description).endsWith("[1초 남음]"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(text(a, R.id.description).startsWith("타임아웃!"));
            assertEquals(View.VISIBLE, a.findViewById(R.id.button).getVisibility());
        } finally {
            SailServer.pushSink = sink;
        }

        serverGone();
        Activity failed = Robolectric.buildActivity(AlarmTestActivity.class).setup().get();
        // With the server unreachable, the failure reason is appended to the description.
        waitFor(() -> text(failed, R.id.description).contains("[돛단배 서버 요청 실패]"));
    }
}
