/*
 * Exercises the app's broadcast receivers and its watchdog worker. Broadcasts go through
 * broadcast(), which scopes each intent to the app's package and idles the main looper so delivery
 * has finished before the assertions. launchedAfterBoot times the boot launches. The watchdog
 * starts through ProvisioningStarter.scheduleWatchdog, and the WorkManager under stubs runs that
 * work at once on the main looper and then once per period, so idling 15 minutes reaches the next
 * run. Preferences seeded before a broadcast select the branch under test.
 */
package com.bravavex.spot_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.admin.DeviceAdminInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import work.ProvisioningStarter;

@RunWith(RobolectricTestRunner.class)
public class ReceiversAndWorkerTest {
    private static final String[] BOOT_ACTIONS = {Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON", Intent.ACTION_REBOOT, Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "com.htc.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED};

    private static void broadcast(Intent intent) {
        Device.app().sendBroadcast(intent.setPackage(Device.app().getPackageName()));
        // Robolectric delivers the broadcast through the main looper, so without this idle the
        // receiver would not have run yet.
        shadowMainLooper().idle();
    }

    /** True when MainActivity is launched in a new task 3 s after the boot action, not before. */
    private static boolean launchedAfterBoot(String action) {
        Device.forgetStarts();
        broadcast(new Intent(action));
        // No start at 2999 ms and one start 1 ms later pin the launch delay to exactly 3000 ms
        // after the broadcast.
        shadowMainLooper().idleFor(Duration.ofMillis(2999));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        shadowMainLooper().idleFor(Duration.ofMillis(1));
        Intent started = shadowOf(Device.app()).getNextStartedActivity();
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver starts the activity from a
        // non-activity context.
        return started != null && MainActivity.class.getName().equals(started.getComponent().getClassName())
                && (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
    }

    @Test
    public void bootReceiverLaunchesTheAppAfterEachListedAction() {
        for (String action : BOOT_ACTIONS) {
            assertTrue(action, launchedAfterBoot(action));
        }
        // An action outside the list, passed straight to onReceive, starts nothing even after 5 s.
        new BootReceiver().onReceive(Device.app(), new Intent(Intent.ACTION_SCREEN_ON));
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void bootReceiverSkipsTheLaunchWhenProvisioningOrAutoStartIsOff() {
        Device.prefs().edit().putBoolean("auto_start_on_boot", false).commit();
        assertFalse(launchedAfterBoot(Intent.ACTION_BOOT_COMPLETED));
        // auto_start_on_boot is set back to true so that the second case fails on provisioning
        // alone.
        Device.prefs().edit().putBoolean("auto_start_on_boot", true).putBoolean("provisioning_mode_enabled", false).commit();
        assertFalse(launchedAfterBoot(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void watchdogWorkerRefrontsTheAppAndStartsKioskServiceEachPeriod() {
        // With background importance, the first run, which happens at once on idle, brings
        // MainActivity to the front; once the app is in the foreground, the run 15 minutes later
        // only starts the kiosk service.
        Device.setImportance(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        ProvisioningStarter.scheduleWatchdog(Device.app());
        shadowMainLooper().idle();
        assertTrue(Device.mainActivityRefronted());
        assertTrue(Device.kioskServiceStarted());
        Device.setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        shadowMainLooper().idleFor(Duration.ofMinutes(15));
        assertFalse(Device.mainActivityRefronted());
        assertTrue(Device.kioskServiceStarted());
    }

    @Test
    public void watchdogWorkerCancelsItsOwnWorkOnceKioskIsOff() {
        // With kiosk off, the first run starts nothing and cancels its own unique work, and the
        // stub WorkManager then does not repost it.
        Device.prefs().edit().putBoolean("kiosk_mode", false).commit();
        ProvisioningStarter.scheduleWatchdog(Device.app());
        shadowMainLooper().idle();
        assertFalse(Device.kioskServiceStarted());
        assertFalse(Device.watchdogScheduled());
    }

    @Test
    public void serverEnvironmentAcceptsOnlyAllowedUrls() {
        String action = "com.bravavex.spot_player.SET_SERVER_ENVIRONMENT";
        broadcast(new Intent(action).putExtra("server_url", "https://staging.player.example"));
        assertEquals("https://staging.player.example", Device.prefs().getString("server_url", null));
        // A trailing slash and a missing extra are both rejected, so the first URL stays stored.
        broadcast(new Intent(action).putExtra("server_url", "https://staging.player.example/"));
        broadcast(new Intent(action));
        assertEquals("https://staging.player.example", Device.prefs().getString("server_url", null));
    }

    @Test
    public void provisioningToggleSetsThreePrefsAndSwitchesServiceAndWatchdog() {
        String action = "com.bravavex.spot_player.SET_PROVISIONING_MODE";
        broadcast(new Intent(action).putExtra("enabled", true));
        assertTrue(Device.kioskServiceStarted());
        broadcast(new Intent(action).putExtra("enabled", false));
        for (String key : new String[] {"provisioning_mode_enabled", "kiosk_mode", "auto_start_on_boot"}) {
            assertFalse(key, Device.prefs().getBoolean(key, true));
        }
        assertTrue(Device.kioskServiceStopped());
        // A broadcast with no extra leaves kiosk off and the watchdog unscheduled, the same result
        // as enabled=false.
        broadcast(new Intent(action));
        assertFalse(Device.prefs().getBoolean("kiosk_mode", true));
        assertFalse(Device.watchdogScheduled());

        // Turning provisioning back on restores auto_start_on_boot and schedules the watchdog
        // again.
        broadcast(new Intent(action).putExtra("enabled", true));
        assertTrue(Device.prefs().getBoolean("auto_start_on_boot", false));
        assertTrue(Device.watchdogScheduled());
    }

    @Test
    public void installStatusReceiverLogsTheStatusOrItsAbsence() {
        Intent status = new Intent(Device.app(), ApkInstallStatusReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK");
        Device.app().sendBroadcast(status);
        Device.app().sendBroadcast(new Intent(Device.app(), ApkInstallStatusReceiver.class));
        shadowMainLooper().idle();
        // Logs come back in delivery order: STATUS_FAILURE is 1, and the broadcast with no extras
        // is logged with status -999 and message null.
        assertEquals("Install session status=1 message=INSTALL_FAILED_INVALID_APK",
                ShadowLog.getLogsForTag("SpotApkInstaller").get(0).msg);
        assertEquals("Install session status=-999 message=null", ShadowLog.getLogsForTag("SpotApkInstaller").get(1).msg);
    }

    @Test
    public void deviceAdminReceiverIsDeclaredWithItsPolicies() throws Exception {
        ComponentName admin = new ComponentName(Device.app(), SpotDeviceAdminReceiver.class);
        ResolveInfo resolved = new ResolveInfo();
        // GET_META_DATA loads the receiver's meta-data, which the DeviceAdminInfo constructor
        // parses; that constructor throws if the device-admin policies resource is missing or
        // malformed.
        resolved.activityInfo = Device.app().getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
        assertEquals("android.permission.BIND_DEVICE_ADMIN", resolved.activityInfo.permission);
        assertEquals(admin, new DeviceAdminInfo(Device.app(), resolved).getComponent());
    }
}
