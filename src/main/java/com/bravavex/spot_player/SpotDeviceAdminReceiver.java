package com.bravavex.spot_player;

import android.app.admin.DeviceAdminReceiver;

/** Device admin receiver with the default behaviour. */
public final class SpotDeviceAdminReceiver extends DeviceAdminReceiver {
}
