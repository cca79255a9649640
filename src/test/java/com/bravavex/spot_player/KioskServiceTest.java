/*
 * Tests KioskService as started through KioskStarter. Each test takes the start intent
 * KioskStarter sent, creates the service from it and delivers one start command with id 1. They
 * check the foreground notification and its channel, the Wi-Fi lock held until destroy, the
 * watchdog tick that brings MainActivity back unless the process is foreground, and the self-stops
 * once kiosk or provisioning is turned off in the prefs.
 */
package com.bravavex.spot_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.time.Duration;

import launch.KioskStarter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class KioskServiceTest {
    private ServiceController<KioskService> controller;
    private ShadowService service;

    /** Starts KioskService as KioskStarter asks Android to. */
    @Before
    public void start() {
        KioskStarter.start(Device.app());
        // Building the service from the recorded intent makes it receive exactly what KioskStarter
        // sent.
        Intent started = shadowOf(Device.app()).getNextStartedService();
        controller = Robolectric.buildService(KioskService.class, started).create().startCommand(0, 1);
        service = shadowOf(controller.get());
    }

    @Test
    public void runsInForegroundOnItsChannelHoldingAWifiLock() {
        assertEquals(4711, service.getLastForegroundNotificationId());
        assertEquals("spot_player_kiosk", service.getLastForegroundNotification().getChannelId());
        NotificationManager notifications = Device.app().getSystemService(NotificationManager.class);
        NotificationChannel channel = notifications.getNotificationChannel("spot_player_kiosk");
        assertEquals(NotificationManager.IMPORTANCE_MIN, channel.getImportance());
        assertFalse(channel.canShowBadge());

        WifiManager wifi = Device.app().getSystemService(WifiManager.class);
        // One active lock while running and none after destroy show that destroying the service
        // releases the lock.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        controller.destroy();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        // Creating a second service instance must reuse the existing channel, so only one channel
        // remains.
        Robolectric.buildService(KioskService.class).create();
        assertEquals(1, notifications.getNotificationChannels().size());
    }

    @Test
    public void watchdogTickRefrontsMainActivityUnlessTheProcessIsForeground() {
        Device.setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Each 2 s idle is expected to contain at least one watchdog tick.
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertFalse(Device.mainActivityRefronted());
        // A process held up only by this service is not foreground.
        Device.setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE);
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertTrue(Device.mainActivityRefronted());
        // The importance has not changed, so the next tick refronts again, and the service keeps
        // running throughout.
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertTrue(Device.mainActivityRefronted());
        assertFalse(service.isStoppedBySelf());
    }

    @Test
    public void watchdogTickStopsTheServiceOnceKioskIsOff() {
        // With kiosk_mode off, the next tick stops the service and does not refront MainActivity.
        Device.prefs().edit().putBoolean("kiosk_mode", false).commit();
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertTrue(service.isStoppedBySelf());
        assertFalse(Device.mainActivityRefronted());
    }

    @Test
    public void startCommandStopsTheServiceWhileProvisioningIsOff() {
        // Before the pref changes, the command returns START_STICKY; once
        // provisioning_mode_enabled is false, it returns START_NOT_STICKY and stops itself.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 2));
        Device.prefs().edit().putBoolean("provisioning_mode_enabled", false).commit();
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 3));
        assertTrue(service.isStoppedBySelf());
    }
}
