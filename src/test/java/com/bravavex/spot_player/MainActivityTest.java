/*
 * Drives MainActivity under Robolectric through Device.launch, seeding shared-preference keys
 * first where a test needs a non-default state. Each test then checks the window the launch set
 * up: keep-screen-on, immersive system UI, requested orientation and display mode, and whether the
 * kiosk service and watchdog started. With nothing seeded, launch takes the kiosk path, so kiosk
 * and provisioning are on by default. Delayed main-looper work, the 5 s orientation check and the
 * 30 s resume watchdog, is reached with idleFor in exact steps.
 */
package com.bravavex.spot_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.pm.ActivityInfo;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests AND the visibility with this mask and compare the result to the mask, so all three
     * flags must be set while any extra flag the activity adds does not matter.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void startKeepsScreenOnHidesBarsAndStartsKioskServiceAndWatchdog() {
        MainActivity activity = Device.launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);
        // The default display is 320x470, so with no saved rotation the shape gives portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(Device.kioskServiceStarted());
        assertTrue(Device.watchdogScheduled());
    }

    @Test
    public void startOutsideKioskShowsBarsAndStartsNothing() {
        // With provisioning off the bars stay visible: the whole visibility must be exactly 0, not
        // merely lack the immersive flags.
        Device.prefs().edit().putBoolean("provisioning_mode_enabled", false).commit();
        MainActivity activity = Device.launch();
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertFalse(Device.kioskServiceStarted());
        assertFalse(Device.watchdogScheduled());
    }

    @Test
    public void startRestoresOrientationFromSavedRotationShapeOrIgnoredFlag() {
        // Indexed by the saved rotation, so rotation 1 must give landscape and rotation 3 reverse
        // landscape.
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE};
        for (int rotation = 0; rotation < 4; rotation++) {
            Device.prefs().edit().putInt("display_rotation", rotation).commit();
            assertEquals(expected[rotation], Device.launch().getRequestedOrientation());
        }
        // With no saved rotation the active mode's shape decides: the first setModes argument is
        // the active mode id, 1920x1080 is wider than tall and gives landscape, and a square
        // 1080x1080 gives unspecified.
        Device.prefs().edit().remove("display_rotation").commit();
        Device.setModes(1, new Display.Mode(1, 1920, 1080, 60f));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Device.launch().getRequestedOrientation());
        Device.setModes(2, new Display.Mode(2, 1080, 1080, 60f));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, Device.launch().getRequestedOrientation());
        // The ignored flag wins over the saved landscape rotation.
        Device.prefs().edit().putInt("display_rotation", 1).putBoolean("orientation_requests_ignored", true).commit();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, Device.launch().getRequestedOrientation());
    }

    @Test
    public void orientationIgnoredTwiceByTheDisplayStopsFurtherRequests() {
        Device.prefs().edit().putInt("display_rotation", 0).commit();
        MainActivity activity = Device.launch();
        // Waits out the 5 s check on the first portrait request; the portrait display honours it,
        // so no ignored flag is written.
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(Device.prefs().contains("orientation_requests_ignored"));
        // The 320x470 display stays portrait, so a landscape request is not honoured.
        activity.applyOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Waiting 4999 ms and then 1 ms pins the fallback to exactly 5000 ms after the landscape
        // request.
        shadowMainLooper().idleFor(Duration.ofMillis(4999));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        shadowMainLooper().idleFor(Duration.ofMillis(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(Device.prefs().getBoolean("orientation_requests_ignored", false));
    }

    @Test
    public void startReappliesSavedHdmiModeOnlyOnExactSizeAndRefresh() {
        // Mode 2 has the right size but 59.94 Hz, so only mode 3 matches 1920x1080 at 60 Hz; at 50
        // Hz nothing matches and preferredDisplayModeId keeps 0, meaning no preference.
        Device.setModes(1, new Display.Mode(1, 1280, 720, 60f), new Display.Mode(2, 1920, 1080, 59.94f),
                new Display.Mode(3, 1920, 1080, 60f));
        Device.prefs().edit().putInt("hdmi_mode_width", 1920).putInt("hdmi_mode_height", 1080)
                .putFloat("hdmi_mode_refresh", 60f).commit();
        assertEquals(3, Device.launch().getWindow().getAttributes().preferredDisplayModeId);
        Device.prefs().edit().putFloat("hdmi_mode_refresh", 50f).commit();
        assertEquals(0, Device.launch().getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void backKeyIsSwallowedOnlyInKioskMode() {
        MainActivity activity = Device.launch();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The same activity then finishes, so kiosk_mode is read at each back press, not only at
        // launch.
        Device.prefs().edit().putBoolean("kiosk_mode", false).commit();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void focusAndResumeReapplyKioskUi() {
        MainActivity activity = Device.launch();
        View decor = activity.getWindow().getDecorView();
        // Visibility is cleared before each event so the assertion shows that the event itself
        // re-applied the immersive flags.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        decor.setSystemUiVisibility(0);
        activity.onPause();
        activity.onResume();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }

    @Test
    public void resumeWatchdogChecksAfter30sThenEverySecondUntilPause() {
        MainActivity activity = Device.launch();
        // At 29 s the runnable is still pending because its first check is due at 30 s;
        // resumeHandler and getResumeRunnable must stay reachable from this package.
        shadowMainLooper().idleFor(Duration.ofSeconds(29));
        assertTrue(activity.resumeHandler.hasCallbacks(activity.getResumeRunnable()));
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        // Still pending after its first run: it polls every second while the activity is resumed.
        assertTrue(activity.resumeHandler.hasCallbacks(activity.getResumeRunnable()));
        // onPause must remove the runnable; otherwise the one-second polling would go on while
        // paused.
        activity.onPause();
        assertFalse(activity.resumeHandler.hasCallbacks(activity.getResumeRunnable()));
    }
}
