/*
 * WorkManager job that runs while both provisioning mode and kiosk mode are on. It brings
 * MainActivity to the front when this app's process is not in the foreground, then starts the
 * kiosk through KioskStarter. If either flag is off, it cancels the watchdog through
 * ProvisioningStarter instead. ProvisioningModeReceiver schedules and cancels the same work, and
 * all three classes read the flags from the spot_player_prefs preferences.
 */
package com.bravavex.spot_player;

import launch.KioskStarter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import kotlin.jvm.internal.Intrinsics;

import work.ProvisioningStarter;

import java.util.List;

/**
 * WorkManager watchdog that, while provisioning and kiosk mode are enabled, brings Spot back
 * to the front and makes sure KioskService is running.
 */
public final class KioskWatchdogWorker extends Worker {

    public KioskWatchdogWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        Intrinsics.checkNotNullParameter(params, "params");
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            SharedPreferences prefs = context.getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE);
            // Each flag reads as true when unset, as in BootReceiver; turning either one off
            // cancels the watchdog and skips both re-fronting and the kiosk start.
            if (!prefs.getBoolean("provisioning_mode_enabled", true) || !prefs.getBoolean("kiosk_mode", true)) {
                Log.d("SpotKioskWatchdog", "Kiosk disabled — cancelling watchdog work");
                ProvisioningStarter.cancelWatchdog(context);
                return new Result.Success(Data.EMPTY);
            }

            // Check if we're in foreground
            ActivityManager am;
            // getSystemService may return null or another type; a null manager leaves isForeground
            // false, which leads to re-fronting.
            Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);
            if (systemService instanceof ActivityManager) {
                am = (ActivityManager) systemService;
            } else {
                am = null;
            }
            boolean isForeground = false;
            if (am != null) {
                int myPid = android.os.Process.myPid();
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null) {
                    ActivityManager.RunningAppProcessInfo proc = null;
                    // Finds this app's own process by pid. If the list is null, the pid is not in
                    // it, or its importance is anything other than IMPORTANCE_FOREGROUND, the app
                    // counts as not in the foreground.
                    for (ActivityManager.RunningAppProcessInfo element : processes) {
                        if (element.pid == myPid) {
                            proc = element;
                            break;
                        }
                    }
                    isForeground = proc != null && proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }

            if (!isForeground) {
                // Bring MainActivity back to the front
                Log.e("SpotKioskWatchdog", "Spot not in foreground — re-fronting MainActivity");
                Intent intent = new Intent(context, MainActivity.class);
                // NEW_TASK is required to start an activity from a non-activity context.
                // REORDER_TO_FRONT moves an existing MainActivity up instead of stacking a new
                // one, and SINGLE_TOP avoids a duplicate when it is already on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Start failures are caught here so that the kiosk start below still runs.
                try {
                    context.startActivity(intent);
                } catch (Exception ex) {
                    Log.e("SpotKioskWatchdog", "Failed to re-front MainActivity: " + ex.getMessage(), ex);
                }
            }

            // Always ensure KioskService is running
            try {
                KioskStarter.start(context);
            } catch (Exception ex) {
                Log.e("SpotKioskWatchdog", "Failed to (re)start KioskService: " + ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            Log.e("SpotKioskWatchdog", "Watchdog work failed: " + ex.getMessage(), ex);
        }
        // Failures are only logged. Every path returns the same empty success Result.
        return new Result.Success(Data.EMPTY);
    }
}
