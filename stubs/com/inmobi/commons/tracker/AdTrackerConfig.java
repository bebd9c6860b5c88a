// Stand-in for the InMobi SDK's ad tracker settings (com.inmobi.commons.tracker.AdTrackerConfig).
package com.inmobi.commons.tracker;

import java.util.HashMap;
import java.util.Map;

public class AdTrackerConfig {
    private Map<String, Object> settings = new HashMap<>();

    public void load(Map<String, Object> config) {
        settings = new HashMap<>(config);
    }

    public Map<String, Object> getMetricsSettings() {
        return settings;
    }

    public Map<String, Object> getParamsSettings() {
        return settings;
    }
}
