package net.valrivio.sail.reports;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;

import net.valrivio.sail.AppTestBase;
import net.valrivio.sail.R;
import net.valrivio.sail.request.ThreadDeleter;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

/**
 * Reports made the app's way: A (a man) sends a ship, B (a woman) polls it in, so B holds a
 * thread with A; B's ThreadDeleter reports it to /report.
 */
abstract class ReportTestBase extends AppTestBase {

    /** B reports the thread with the given reason, as ReportActivity's confirm does. */
    static void reportByB(int type) {
        long threadId = receivedThread("want to meet?").thread_id;
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        new ThreadDeleter(threadId, type).deleteThread(new ThreadDeleter.ThreadActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onResult(JSONObject result) {
                answer.set(result);
            }
        });
        waitFor(() -> answer.get() != null);
    }

    /** The report list fragment of the given tab (0 reported_list, 1 reporting_list). */
    static <T> T tab(FragmentActivity activity, int index) {
        return (T) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.body_frame + ":" + index);
    }

    /** The latest dialog once its message contains the text. */
    static AlertDialog dialogWith(String text) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String gunzip(byte[] data) throws Exception {
        return new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes(), StandardCharsets.UTF_8);
    }
}
