/*
 * Looks up ACTIVITY_SERVICE on the monitor's context each time it is invoked, returning it as
 * Object for the caller to cast; invoke never reads type.
 */
package app.metrics;

import android.content.Context;

import kotlin.jvm.functions.Function0;

/** Supplies the context's ActivityManager to SpotMetricsMonitor's lazy value. */
public final class ActivityManagerSupplier implements Function0<Object> {
    public final int type;
    public final SpotMetricsMonitor monitor;

    public ActivityManagerSupplier(int type, SpotMetricsMonitor monitor) {
        this.type = type;
        this.monitor = monitor;
    }

    @Override
    public final Object invoke() {
        return this.monitor.context.getSystemService(Context.ACTIVITY_SERVICE);
    }
}
