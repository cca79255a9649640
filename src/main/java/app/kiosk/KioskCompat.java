/*
 * Holds the id and settings of KioskService's notification channel: minimum importance, a
 * description and no badge. The lookup lets a caller reuse an existing channel, and
 * KioskServiceTest checks that creating the service twice leaves one channel.
 */
package app.kiosk;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The notification channel of KioskService's foreground notification. */
public final class KioskCompat {
    /** The channel id that KioskService's NotificationCompat.Builder uses. */
    public static final String CHANNEL_ID = "spot_player_kiosk";

    private KioskCompat() {}

    public static NotificationChannel findKioskChannel(NotificationManager notificationManager) {
        // Returns null while no channel with this id exists.
        return notificationManager.getNotificationChannel(CHANNEL_ID);
    }

    /** Nothing has to be set up before the channel is created on this platform. */
    public static void prepareKioskChannel() {
    }

    public static NotificationChannel createKioskChannel() {
        // KioskServiceTest reads this IMPORTANCE_MIN level back from the registered channel.
        return new NotificationChannel(CHANNEL_ID, "Spot Player kiosk", NotificationManager.IMPORTANCE_MIN);
    }

    public static void describeChannel(NotificationChannel channel) {
        channel.setDescription("Keeps Spot Player running as a kiosk");
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
