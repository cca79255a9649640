/*
 * Logs the status code and message from package installer session callbacks; when the intent is
 * null or carries no status extra, -999 is logged as the status.
 */
package com.bravavex.spot_player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/** Logs package installer session status callbacks. */
public final class ApkInstallStatusReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    int status = intent == null ? -999 : intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
    // The message stays null when the intent is null or has no message extra, and is logged as
    // null.
    String message = intent == null ? null : intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    Log.i("SpotApkInstaller", "Install session status=" + status + " message=" + message);
  }
}
