/*
 * Checks that the tracker config merges the server config's AND section over its common section,
 * and that a later server config replaces it. map builds a map from alternating keys and values.
 * The server config and the SDK context are set before getConfig and are cleared after each test,
 * so this static state does not carry into later tests.
 */
package com.inmobi.commons.tracker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.inmobi.commons.config.ConfigFetcher;
import com.inmobi.commons.internal.SdkUtils;

import net.valrivio.sail.AppTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class TrackerConfigManagerTest extends AppTestBase {

    @After
    public void stopSdk() {
        SdkUtils.setContext(null);
        ConfigFetcher.setServerConfig(null);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Expects an even count; an odd one throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void androidSectionOverridesCommonInTheTrackerConfig() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigFetcher.setServerConfig(map("AND", map("", 20, "os", "android"), "common", map("", 10, "url", "u")));
        SdkUtils.setContext(context);

        AdTrackerConfig config = TrackerConfigManager.getConfig();
        // Keys from both sections are kept, and AND wins on a clash: the empty key becomes 20, not
        // 10.
        assertEquals(map("", 20, "os", "android", "url", "u"), config.getParamsSettings());
        assertEquals("android", TrackerConfigManager.getConfigMap(context).get("os"));

        TrackerConfig tracker = new TrackerConfig();
        tracker.load(config.getParamsSettings());
        assertEquals(20, tracker.getLimit());
        // The empty-key value 20 is expected to give both the limit and an interval of 20 times
        // 1000 ms.
        assertEquals(20000, tracker.getIntervalMillis());

        // a config changed on the server is applied by the next refresh
        ConfigFetcher.setServerConfig(map("common", map("", 30)));
        // No new context is set, so getConfig alone is expected to read the new server config.
        // With no AND section, only the common one remains.
        assertEquals(map("", 30), TrackerConfigManager.getConfig().getParamsSettings());
    }
}
