/*
 * Sends the explicit broadcast to VvidMatchedReceiver and waits for UserPrefs to mark the campaign
 * as matched. Each test then checks that the user has exactly 1 pearl, including when
 * VvidRewardRequest had already rewarded the campaign, so the broadcast credits nothing a second
 * time.
 */
package net.valrivio.sail.stores;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.request.VvidRewardRequest;
import net.valrivio.sail.service.VvidMatchedReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VvidRewardTest extends StoreTestBase {

    /** The partner app's broadcast, by component name. */
    private static void matched() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is addressed to the component, so it reaches the receiver without any action
        // or filter.
        context.sendBroadcast(new Intent().setComponent(new ComponentName(context, VvidMatchedReceiver.class)));
        waitFor(() -> UserPrefs.getInstance().isVrMatched());
    }

    @Test
    public void matchedBroadcastEarnsTheRewardAndMarksTheCampaign() {
        registerUser("vvid@example.com", true);
        matched();
        assertEquals(1, pearls());
    }

    @Test
    public void anAlreadyRewardedCampaignIsMarkedToo() {
        registerUser("again@example.com", true);
        // The reward is claimed directly first; the pearl count checked afterwards stays at 1.
        assertEquals("ok", call((ok, err) -> new VvidRewardRequest(1).execute(ok, err)).optString("result"));
        matched();
        assertEquals(1, pearls());
    }
}
