/*
 * Holds a tracker limit and a reporting interval, which default to 1000 and 900 seconds until load
 * replaces both from a config map.
 */
package com.inmobi.commons.tracker;

import com.inmobi.commons.internal.SdkUtils;

import java.util.Map;

public class TrackerConfig {

    private int limit = 1000;

    private int intervalSeconds = 900;

    public TrackerConfig() {

    }

    public int getIntervalMillis() {
        // Converts the stored seconds to milliseconds, so the default 900 gives 900000.
        return (intervalSeconds * 1000);
    }

    public int getLimit() {
        return limit;
    }

    public void load(Map<String, Object> configMap) {
        // SdkUtils reads both values with bounds from 0 to Integer.MAX_VALUE.
        limit = SdkUtils.getIntFromMap(configMap, "", 0, Integer.MAX_VALUE);
        intervalSeconds = SdkUtils.getIntFromMap(configMap, "", 0, Integer.MAX_VALUE);
    }
}
