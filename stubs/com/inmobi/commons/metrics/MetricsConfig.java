// Stand-in for the InMobi SDK's metrics settings (com.inmobi.commons.metrics.MetricsConfig): no
// metrics are sent, so it keeps nothing.
package com.inmobi.commons.metrics;

import java.util.Map;

public class MetricsConfig {
    public MetricsConfig(int productId, String url) {
    }

    public void setConfig(Map<String, Object> config) {
    }
}
