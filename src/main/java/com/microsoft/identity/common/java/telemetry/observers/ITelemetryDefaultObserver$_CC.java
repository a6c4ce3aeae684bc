/*
 * Passes untyped telemetry data to a default observer's onReceived, casting it to a List first.
 */
package com.microsoft.identity.common.java.telemetry.observers;

import java.util.List;

public final class ITelemetryDefaultObserver$_CC {
    public static void $default$onReceived(ITelemetryDefaultObserver observer, Object data) {
        observer.onReceived((List) data);
    }
}
