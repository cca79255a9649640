/*
 * Reacts to boot, quick-boot, reboot and own-package-replaced broadcasts by posting a launch task
 * to the main looper after three seconds. Two shared preferences gate it, provisioning mode and
 * auto-start, and both read as true when never written, so a fresh install launches by default.
 * Any other action is only logged.
 */
package com.bravavex.spot_player;

import app.kiosk.BootTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/** Schedules a delayed launch task after device boot or app update. */
public final class BootReceiver extends BroadcastReceiver {
  private static final String TAG = "SpotBootReceiver";
  private static final long LAUNCH_DELAY_MS = 3000L;  // 3 second delay

  @Override
  public void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");

    String action = intent.getAction();
    Log.d(TAG, "Received broadcast: " + action);

    // Check if provisioning mode is enabled
    SharedPreferences prefs = context.getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE);
    // ProvisioningModeReceiver writes this flag together with auto_start_on_boot, so both normally
    // hold the same value.
    boolean isProvisioningMode = prefs.getBoolean("provisioning_mode_enabled", true);

    if (!isProvisioningMode) {
      Log.d(TAG, "Provisioning mode is disabled, skipping launch");
      return;
    }

    // Check if auto-start is enabled in settings
    boolean shouldAutoStart = prefs.getBoolean("auto_start_on_boot", true);
    if (!shouldAutoStart) {
      Log.d(TAG, "Auto-start is disabled in settings, skipping launch");
      return;
    }

    // Only launch for specific actions
    boolean shouldLaunch = CollectionsKt.contains(CollectionsKt.listOf(new String[]{
        Intent.ACTION_BOOT_COMPLETED,
        "android.intent.action.QUICKBOOT_POWERON",
        Intent.ACTION_REBOOT,
        Intent.ACTION_LOCKED_BOOT_COMPLETED,
        "com.htc.intent.action.QUICKBOOT_POWERON",
        Intent.ACTION_MY_PACKAGE_REPLACED}), action);

    if (shouldLaunch) {
      Log.d(TAG, "Boot action detected, scheduling app launch in " + LAUNCH_DELAY_MS + "ms");
      // The task gets the receiver's context and this receiver; posting it with a delay lets
      // onReceive return at once instead of blocking for three seconds.
      new Handler(Looper.getMainLooper()).postDelayed(new BootTask(context, 0, this), LAUNCH_DELAY_MS);
    }
  }
}
