// Stand-in for the InMobi SDK's remote config fetcher (com.inmobi.commons.config.ConfigFetcher): there
// is no InMobi server, so the config is empty unless a test supplies the server's answer.
package com.inmobi.commons.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ConfigFetcher {
    public interface Listener {
        boolean onConfigReceived(Map<String, Object> config);
    }

    private static Map<String, Object> serverConfig = new HashMap<>();

    private final Map<String, Object> configData = new HashMap<>(serverConfig);

    /** Test only: what the config server answers from now on (null: empty again). */
    public static void setServerConfig(Map<String, Object> config) {
        serverConfig = config == null ? new HashMap<String, Object>() : config;
    }

    public static ConfigFetcher fetch(String url, Context context, Map<String, String> params, Listener listener) {
        return new ConfigFetcher();
    }

    public Map<String, Object> getConfigData() {
        return configData;
    }
}
