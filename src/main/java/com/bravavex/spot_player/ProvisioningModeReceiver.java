/*
 * Handles two broadcast actions. The server action stores the server_url extra only when it is one
 * of the entries in ALLOWED_SERVER_URLS. The toggle action copies its enabled extra into the
 * provisioning, kiosk and auto-start preferences, then either starts the kiosk and schedules the
 * watchdog, or stops both. These are the same keys that BootReceiver and KioskWatchdogWorker read.
 */
package com.bravavex.spot_player;

import launch.KioskStarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import work.ProvisioningStarter;

import java.util.LinkedHashSet;

/** Lets provisioning broadcasts set the server URL and toggle provisioning and kiosk mode. */
public final class ProvisioningModeReceiver extends BroadcastReceiver {
  private static final String SET_SERVER_ACTION =
      "com.bravavex.spot_player.SET_SERVER_ENVIRONMENT";
  private static final String TOGGLE_ACTION =
      "com.bravavex.spot_player.SET_PROVISIONING_MODE";
  /**
   * Insertion-ordered set of accepted server URLs, filled once in the static block; mapCapacity
   * sizes it for its two entries.
   */
  public static final LinkedHashSet<String> ALLOWED_SERVER_URLS;

  static {
    String[] urls = {
        "https://player.example",
        "https://staging.player.example"
    };
    LinkedHashSet<String> set = new LinkedHashSet<>(MapsKt.mapCapacity(2));
    for (int i = 0; i < 2; i++) {
      set.add(urls[i]);
    }
    ALLOWED_SERVER_URLS = set;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    if (Intrinsics.areEqual(intent.getAction(), SET_SERVER_ACTION)) {
      String serverUrl = intent.getStringExtra("server_url");
      // A missing extra gives null, which is not in the set, so it is rejected like any unknown
      // URL.
      if (!CollectionsKt.contains(ALLOWED_SERVER_URLS, serverUrl)) {
        Log.e("SpotProvisioningMode", "Rejected unsupported server URL: " + serverUrl);
        return;
      }
      // commit writes synchronously and returns whether it succeeded, so a failed write is logged
      // and never reported as provisioned.
      boolean ok = context
          .getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
          .edit()
          .putString("server_url", serverUrl)
          .commit();
      if (!ok) {
        Log.e("SpotProvisioningMode", "Failed to persist server URL");
        return;
      }
      Log.i("SpotProvisioningMode", "Provisioned server URL: " + serverUrl);
      return;
    }

    // A toggle without the enabled extra is ignored rather than read as false.
    if (!Intrinsics.areEqual(intent.getAction(), TOGGLE_ACTION) || !intent.hasExtra("enabled")) {
      return;
    }

    boolean enabled = intent.getBooleanExtra("enabled", false);
    boolean provisioningSaved = context
        .getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("provisioning_mode_enabled", enabled)
        .commit();
    // This is a second, separate commit: if the first one succeeded and this one fails,
    // provisioning mode is already stored but the start or stop step below is skipped.
    boolean kioskSaved = context
        .getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("kiosk_mode", enabled)
        .putBoolean("auto_start_on_boot", enabled)
        .commit();
    if (!provisioningSaved || !kioskSaved) {
      Log.e("SpotProvisioningMode", "Failed to persist provisioning mode");
      return;
    }
    // Start and stop run only after both writes succeed, so the watchdog, which rereads these
    // flags, sees the new values.
    if (enabled) {
      KioskStarter.start(context);
      ProvisioningStarter.scheduleWatchdog(context);
    } else {
      KioskStarter.stop(context);
      ProvisioningStarter.cancelWatchdog(context);
    }
    Log.i("SpotProvisioningMode", "Provisioning mode enabled=" + enabled);
  }

}
