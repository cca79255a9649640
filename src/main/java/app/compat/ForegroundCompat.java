/*
 * Puts the service in the foreground under notification id 4711 with the media playback type,
 * which KioskServiceTest reads back as the last foreground notification id.
 */
package app.compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Starts KioskService in the foreground with the service type that the manifest declares. */
public final class ForegroundCompat {
    private ForegroundCompat() {}

    public static void startKioskService(Service service, Notification notification) {
        // The same notification id as the branch for older versions; zero is rejected.
        service.startForeground(4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
