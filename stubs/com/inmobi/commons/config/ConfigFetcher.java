// Stand-in for the InMobi SDK's remote config fetcher (com.inmobi.commons.config.ConfigFetcher): there
// is no InMobi server, so the config is empty unless a test supplies the server's answer. A fetch
// that brings a config other than the one last handed to a listener hands it to its listener.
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

    private static Map<String, Object> received;

    public static synchronized ConfigFetcher fetch(String url, Context context, Map<String, String> params, Listener listener) {
        ConfigFetcher fetcher = new ConfigFetcher();
        if (!fetcher.configData.equals(received)) {
            received = fetcher.configData;
            listener.onConfigReceived(fetcher.configData);
        }
        return fetcher;
    }

    public Map<String, Object> getConfigData() {
        return configData;
    }
}
