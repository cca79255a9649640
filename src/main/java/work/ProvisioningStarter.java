/*
 * Wraps WorkManager calls for the kiosk watchdog under one unique work name, with start and stop
 * forwarding to schedule and cancel. Because both calls use the same name, stop cancels whatever
 * start scheduled; Device.watchdogScheduled in the tests checks that the work fires within one
 * period.
 */
package work;

import android.content.Context;

import androidx.work.WorkManager;

import com.bravavex.spot_player.KioskWatchdogWorker;

/** Schedules and cancels KioskWatchdogWorker as one unique periodic work. */
public final class ProvisioningStarter {
    /**
     * Scheduling and cancelling share this name, so renaming it would leave work already queued
     * under the old name beyond the reach of cancelWatchdog.
     */
    public static final String WATCHDOG_WORK_NAME = "spot_kiosk_watchdog";
    // WorkManager's minimum period for periodic work.
    private static final long WATCHDOG_PERIOD_MS = 15L * 60L * 1000L;

    private ProvisioningStarter() {}

    public static void start(Context context) {
        scheduleWatchdog(context);
    }

    public static void stop(Context context) {
        cancelWatchdog(context);
    }

    /** Work already scheduled under the name is kept, so repeated calls run one watchdog. */
    public static void scheduleWatchdog(Context context) {
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WATCHDOG_WORK_NAME, KioskWatchdogWorker.class, WATCHDOG_PERIOD_MS);
    }

    public static void cancelWatchdog(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WATCHDOG_WORK_NAME);
    }
}
