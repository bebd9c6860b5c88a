/*
 * Lists the possible goal tracking outcomes as metrics event types, each with a fixed integer code
 * that getValue returns.
 */
package com.inmobi.commons.tracker;

import com.inmobi.commons.metrics.MetricsEventType;

public enum GoalStatus implements MetricsEventType {

    GOAL_SUCCESS(0),

    GOAL_FAILURE(1),

    GOAL_DUMPED(2);

    private int value;

    GoalStatus(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

}
