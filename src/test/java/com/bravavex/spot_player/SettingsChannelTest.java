/*
 * Calls the app's "settings" method channel as the Dart side would, through DartSide over the
 * launched MainActivity. Each call's reply is checked together with its side effects: stored
 * preferences, started activities, the kiosk service and watchdog, window UI and alarms. The
 * @Before method gives each test a fresh activity and calls Device.forgetStarts after the launch
 * and before any channel call.
 */
package com.bravavex.spot_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsChannelTest {
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void launch() {
        activity = Device.launch();
        dart = new DartSide(activity);
        Device.forgetStarts();
    }

    private Object call(String method, Map<String, Object> arguments) {
        // Returns only the reply's value; tests that check for notImplemented call dart.call
        // directly.
        return dart.call("settings", method, arguments).value;
    }

    @Test
    public void getProvisionedServerUrlRepliesTheStoredUrlOrNull() {
        // With no server_url stored, the reply value is null.
        assertNull(call("getProvisionedServerUrl", null));
        Device.prefs().edit().putString("server_url", "https://player.example").commit();
        assertEquals("https://player.example", call("getProvisionedServerUrl", null));
    }

    @Test
    public void getAndroidIdRepliesTheSecureSetting() {
        // The id is read from Settings.Secure through the activity's content resolver.
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1b2c3");
        assertEquals("a1b2c3", call("getAndroidId", null));
    }

    @Test
    public void openHomeLauncherSettingsOpensHomeSettings() {
        assertEquals(true, call("openHomeLauncherSettings", null));
        assertEquals("android.settings.HOME_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void autoStartOnBootIsStoredAndDefaultsToTrue() {
        assertEquals(true, call("getAutoStartOnBoot", null));
        assertEquals(true, call("setAutoStartOnBoot", Map.of("enabled", false)));
        assertEquals(false, call("getAutoStartOnBoot", null));
        // Null arguments carry no enabled value, and the stored setting goes back to true.
        call("setAutoStartOnBoot", null);
        assertEquals(true, call("getAutoStartOnBoot", null));
    }

    @Test
    public void overlayPermissionIsReportedAndRequestedOnlyWhenMissing() {
        // While the permission is missing, the request opens the overlay settings for this
        // package; once the permission is granted the request still replies true but starts
        // nothing.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, call("hasOverlayPermission", null));
        assertEquals(true, call("requestOverlayPermission", null));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:com.bravavex.spot_player", request.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("hasOverlayPermission", null));
        assertEquals(true, call("requestOverlayPermission", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void kioskModeIsReportedAndSwitchesServiceWatchdogAndUi() {
        assertEquals(true, call("getKioskMode", null));
        // Turning kiosk off stops the service, cancels the watchdog and clears every system UI
        // flag; turning it on restarts both and hides the bars again.
        assertEquals(true, call("setKioskMode", Map.of("enabled", false)));
        assertEquals(false, call("getKioskMode", null));
        assertTrue(Device.kioskServiceStopped());
        assertFalse(Device.watchdogScheduled());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());

        call("setKioskMode", Map.of("enabled", true));
        assertTrue(Device.kioskServiceStarted());
        assertTrue(Device.watchdogScheduled());
        assertTrue(activity.getWindow().getDecorView().getSystemUiVisibility() != 0);
    }

    @Test
    public void setKioskModeOnStopsEverythingWhileProvisioningIsOff() {
        Device.prefs().edit().putBoolean("provisioning_mode_enabled", false).commit();
        // The value is still stored, but with provisioning off the service is stopped and no
        // watchdog is scheduled.
        call("setKioskMode", Map.of("enabled", true));
        assertEquals(true, Device.prefs().getBoolean("kiosk_mode", false));
        assertTrue(Device.kioskServiceStopped());
        assertFalse(Device.watchdogScheduled());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getDisplayCapabilitiesListsModesAndTheLargestByArea() {
        // Mode 2 is active, so the current values come from 1920x1080 at 50 Hz. The areas are
        // 921600 for 1280x720 and 2073600 for both 1920x1080 and 1080x1920.
        Device.setModes(2, new Display.Mode(1, 1280, 720, 60f), new Display.Mode(2, 1920, 1080, 50f),
                new Display.Mode(3, 1080, 1920, 60f));
        Map<String, Object> caps = (Map<String, Object>) call("getDisplayCapabilities", null);
        assertEquals(3, ((List<?>) caps.get("supportedModes")).size());
        // Map equality compares boxed types, so the reply must carry ids and sizes as Integer and
        // the refresh rate as Float.
        assertEquals(Map.of("id", 1, "width", 1280, "height", 720, "refresh_rate", 60f),
                ((List<?>) caps.get("supportedModes")).get(0));
        // 1080x1920 has the same area as 1920x1080, and a tie keeps the earlier mode.
        assertEquals(Map.of("width", 1920, "height", 1080), caps.get("maxResolution"));
        assertEquals(Map.of("width", 1920, "height", 1080), caps.get("currentResolution"));
        assertEquals(2, caps.get("currentModeId"));
        assertEquals(50f, caps.get("currentRefreshRate"));
        assertEquals(0, caps.get("rotation"));
    }

    @Test
    public void restartAppArmsRelaunchAlarmThenFinishes() {
        // Taken before the call; the Robolectric clock does not move until the looper is idled, so
        // the alarm must be due at exactly now + 1500.
        long now = SystemClock.elapsedRealtime();
        assertEquals(true, call("restartApp", Map.of("delayMs", 1500, "reason", "test")));
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // ELAPSED_REALTIME, not RTC, so a wall-clock change cannot move the relaunch.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(now + 1500, alarm.getTriggerAtMs());
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Intent.ACTION_MAIN, relaunch.getAction());
        // Finishing is posted with a delay: the activity is not finishing when the reply arrives,
        // and it is finishing within 300 ms.
        assertFalse(activity.isFinishing());
        shadowMainLooper().idleFor(Duration.ofMillis(300));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertTrue(dart.call("settings", "noSuchMethod", null).notImplemented);
    }
}
