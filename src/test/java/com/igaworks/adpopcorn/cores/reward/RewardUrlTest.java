/*
 * Checks how the pending and complete reward URLs are built and signed, and that giving a reward
 * item is logged. query asserts that a URL starts with the service address, the method name and
 * ?q=, then Base64-decodes the rest into the plain query string. Both queries are expected to
 * carry media key, user, cv, a sign from HmacSigner.sign with the secret over media key, user and
 * cv joined, the SDK version and the advertising id.
 */
package com.igaworks.adpopcorn.cores.reward;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Base64;

import com.igaworks.adpopcorn.cores.common.APUpdateLog;
import com.igaworks.adpopcorn.cores.common.HmacSigner;
import com.igaworks.adpopcorn.cores.completion.CompleteRewardRequest;
import com.igaworks.adpopcorn.cores.model.RewardState;

import net.valrivio.sail.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class RewardUrlTest extends AppTestBase {
    private static final String SERVICE = "https://rpi.adpopcorn.com/ap/v3/sdk/media/mediaservice.svc/";

    private static String query(String url, String method) {
        assertTrue(url, url.startsWith(SERVICE + method + "?q="));
        // The offset of 3 skips ?q= itself. Everything after it is decoded, so the query must be
        // the last part of the URL.
        return new String(Base64.decode(url.substring(url.indexOf("?q=") + 3), Base64.DEFAULT));
    }

    @Test
    public void pendingAndCompleteUrlsAreSignedAndAGivenItemIsReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PendingRewardFetcher pending = new PendingRewardFetcher();
        // Before configure, no URL is returned.
        assertNull(pending.fetchPendingRewards("gaid"));

        pending.configure("media", "user7", "secret", context);
        String url = pending.fetchPendingRewards("gaid");
        // cv is read after the fetch, so the expected string uses the value current at that point.
        String cv = RewardState.pendingCv;
        assertEquals("media_key=media&usn=user7&cv=" + cv + "&sign=" + HmacSigner.sign("secret", "mediauser7" + cv)
                + "&version=" + APUpdateLog.SDK_VERSION + "&google_ad_id=gaid", query(url, "GetPendingClientReward"));

        CompleteRewardRequest complete = new CompleteRewardRequest();
        // This request is configured without a user. The second buildUrl argument, rt1, does not
        // appear in the expected query, while rk is appended to the signed text and sent as rkey.
        complete.configure("media", "secret", context);
        assertEquals("media_key=media&usn=user7&cv=" + cv + "&sign=" + HmacSigner.sign("secret", "mediauser7" + cv + "rk")
                        + "&rkey=rk&version=" + APUpdateLog.SDK_VERSION + "&google_ad_id=gaid",
                query(complete.buildUrl("user7", "rt1", cv, "rk", "gaid"), "CompletePendingClientReward"));

        new RewardItem(context, "camp", "Campaign", "Pearl", "rt1", cv, 3).didGiveRewardItem();
        // ShadowLog keeps the app's log lines, so the test looks for the EventLogger entry that
        // names rt1.
        assertTrue(ShadowLog.getLogsForTag("EventLogger").stream().anyMatch(l -> l.msg.equals("reward given rt1")));
    }
}
