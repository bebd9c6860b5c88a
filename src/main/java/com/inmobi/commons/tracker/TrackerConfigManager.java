/*
 * Keeps one process-wide ad tracker configuration in static fields and refreshes it through
 * ConfigFetcher. getConfig triggers a refresh when an SDK context and instance exist. refresh runs
 * init once per process, then fetches again with a listener that passes received data to
 * applyConfig. applyConfig merges the Android and common sections into a new AdTrackerConfig and
 * swaps it in only if loading succeeds.
 */
package com.inmobi.commons.tracker;

import android.content.Context;

import com.inmobi.commons.SdkInstance;
import com.inmobi.commons.config.ConfigFetcher;
import com.inmobi.commons.internal.Logger;
import com.inmobi.commons.internal.SdkUtils;
import com.inmobi.commons.metrics.MetricsConfig;
import com.inmobi.commons.params.ParamsProvider;

import java.util.Map;

public class TrackerConfigManager {

    private static AdTrackerConfig config = new AdTrackerConfig();

    private static MetricsConfig baseConfig = new MetricsConfig(2, "");

    private static Map<String, String> configMap;

    private static Context appContext;

    private static ConfigFetcher.Listener filterCallback = new ConfigFetcher.Listener() {
        @Override
        public boolean onConfigReceived(Map<String, Object> allMap) {

            return applyConfig(allMap);

        }
    };

    public static AdTrackerConfig getConfig() {
        if(SdkUtils.getContext()!=null && SdkInstance.get()!=null) {
            refresh(SdkUtils.getContext());
        }
        // This runs after any refresh, so baseConfig mirrors the metrics settings of whichever
        // config is current.
        baseConfig.setConfig(config.getMetricsSettings());
        return config;
    }

    public static MetricsConfig getBaseConfig() {
        return baseConfig;
    }

    private static void init(Context context) {
        if(context!=null && appContext == null){
                // This is assigned before the getConfig call on the next line, whose nested
                // refresh re-enters init; because appContext is already set, that inner call skips
                // this block.
                appContext = context.getApplicationContext();
                configMap = ParamsProvider.getInstance().getParams(getConfig().getParamsSettings());
                try {
                    Map<String, Object> allMap = ConfigFetcher.fetch("", context, configMap, filterCallback).getConfigData();
                    // The fetched data is applied directly here; a failure is only logged, and the
                    // current config stays in place.
                    applyConfig(allMap);
                } catch (Exception e) {
                    Logger.debug("[AcmeAds]-[AdTracker]-4.5.3", "Exception while retreiving configs.");
                }
        }else if(appContext == null && context == null){
            // Both contexts are missing: this dereferences null and throws
            appContext.getApplicationContext();
        }
    }

    private static void refresh(Context context) {
        init(context);
        try {
            // The returned data is ignored; new values reach the manager only through
            // filterCallback.
            ConfigFetcher.fetch("", context, configMap, filterCallback);
        } catch (Exception ex) {
        }
    }

    public static Map<String, String> getConfigMap(Context context) {
        return ParamsProvider.getInstance().getParams(getConfig().getParamsSettings());
    }

    private static boolean applyConfig(Map<String, Object> allMap) {
        configMap = getConfigMap(appContext);
        final Map<String, Object> android = (Map<String, Object>) allMap.get("AND");
        final Map<String, Object> commons = (Map<String, Object>) allMap.get("common");
        // Combine the Android-specific and the common sections
        Map<String, Object> configMap = SdkUtils.mergeMaps(android,commons,true);
        try {
            AdTrackerConfig sdkConfig = new AdTrackerConfig();
            sdkConfig.load(configMap);
            // This is assigned only after load succeeds, so a bad map leaves the previous config
            // in place and the listener gets false.
            TrackerConfigManager.config = sdkConfig;
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
