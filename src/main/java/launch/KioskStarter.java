/*
 * Both methods send an explicit intent for KioskService; start goes through ContextCompat so the
 * service is started as a foreground service where the platform requires it.
 */
package launch;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.bravavex.spot_player.KioskService;

/** Starts KioskService as a foreground service, and stops it. */
public final class KioskStarter {
    private KioskStarter() {}

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, KioskService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, KioskService.class));
    }
}
