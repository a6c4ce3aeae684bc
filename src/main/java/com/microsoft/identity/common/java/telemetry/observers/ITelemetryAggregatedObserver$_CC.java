/*
 * Passes untyped telemetry data to an aggregated observer's onReceived, casting it to a Map first.
 */
package com.microsoft.identity.common.java.telemetry.observers;

import java.util.Map;

public final class ITelemetryAggregatedObserver$_CC {
    public static void $default$onReceived(ITelemetryAggregatedObserver observer, Object data) {
        observer.onReceived((Map) data);
    }
}
