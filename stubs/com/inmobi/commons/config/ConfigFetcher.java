// Stand-in for the InMobi SDK's remote config fetcher (com.inmobi.commons.config.ConfigFetcher): there
// is no InMobi server, so the config is always empty.
package com.inmobi.commons.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ConfigFetcher {
    public interface Listener {
        boolean onConfigReceived(Map<String, Object> config);
    }

    private final Map<String, Object> configData = new HashMap<>();

    public static ConfigFetcher fetch(String url, Context context, Map<String, String> params, Listener listener) {
        return new ConfigFetcher();
    }

    public Map<String, Object> getConfigData() {
        return configData;
    }
}
