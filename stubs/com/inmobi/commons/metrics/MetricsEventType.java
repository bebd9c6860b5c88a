// Stand-in for the InMobi SDK's metrics event type (com.inmobi.commons.metrics.MetricsEventType).
package com.inmobi.commons.metrics;

public interface MetricsEventType {
    int getValue();
}
