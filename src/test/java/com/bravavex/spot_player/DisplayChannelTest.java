/*
 * Tests the display method channel, driven through DartSide against a launched MainActivity. Every
 * test starts with the default display offering an active 1280x720 mode with id 1 and a 1920x1080
 * mode with id 2, both at 60 Hz. They cover resetting rotation and the saved mode, mapping
 * rotations 0 to 3 to orientations, and the delayed applyDisplayMode reply, which can come at
 * once, after the display changes, after a timeout or as superseded. Results are checked in the
 * reply, the prefs, Settings.System and the window's preferred mode id.
 */
package com.bravavex.spot_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayChannelTest {
    private static final Display.Mode HD = new Display.Mode(1, 1280, 720, 60f);
    private static final Display.Mode FULL_HD = new Display.Mode(2, 1920, 1080, 60f);

    private MainActivity activity;
    private DartSide dart;

    @Before
    public void launch() {
        // The modes are set before launch, so the activity starts on the HD mode.
        Device.setModes(1, HD, FULL_HD);
        activity = Device.launch();
        dart = new DartSide(activity);
    }

    /**
     * A null key sends an empty arguments map for methods that take none, while a real key with a
     * null value sends that argument as null.
     */
    private DartSide.Reply call(String method, String key, Object value) {
        Map<String, Object> arguments = new HashMap<>();
        if (key != null) {
            arguments.put(key, value);
        }
        return dart.call("display", method, arguments);
    }

    /**
     * Builds the map applyDisplayMode replies with; error is null in every expected answer, so a
     * reply carrying an error would fail the comparison.
     */
    private static Map<String, Object> answer(boolean requested, boolean honored, String reason) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("requested", requested);
        answer.put("honored", honored);
        answer.put("reason", reason);
        answer.put("error", null);
        return answer;
    }

    /**
     * 0 means the window asks for no particular mode, as after a failed or cleared request.
     */
    private int preferredModeId() {
        return activity.getWindow().getAttributes().preferredDisplayModeId;
    }

    @Test
    public void resetDisplayClearsRotationAndModeAndRestoresOrientation() throws Exception {
        Device.prefs().edit().putInt("display_rotation", 1).putBoolean("orientation_requests_ignored", true)
                .putInt("hdmi_mode_width", 1920).putInt("hdmi_mode_height", 1080).commit();
        // The reply comes at once, but the pref removals and the orientation are checked only
        // after the main looper has idled.
        Map<String, Object> reply = (Map<String, Object>) call("resetDisplay", null, null).value;
        assertEquals(Map.of("applied", true, "method", "reset_orientation", "accelerometer_reenabled", true), reply);
        shadowMainLooper().idle();
        assertFalse(Device.prefs().contains("display_rotation"));
        assertFalse(Device.prefs().contains("orientation_requests_ignored"));
        assertFalse(Device.prefs().contains("hdmi_mode_width"));
        ContentResolver resolver = activity.getContentResolver();
        // user_rotation is back at 0 and accelerometer_rotation at 1, so rotation follows the
        // sensor again.
        assertEquals(0, Settings.System.getInt(resolver, "user_rotation"));
        assertEquals(1, Settings.System.getInt(resolver, "accelerometer_rotation"));
        // The 1280x720 mode is landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void applyRotationMapsEachRotationToAnOrientationAndStoresIt() throws Exception {
        // expected[r] is the orientation for rotation r, so rotation 3, for example, must give
        // reverse landscape.
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE};
        for (int rotation = 0; rotation < 4; rotation++) {
            Object reply = call("applyRotation", "rotation", rotation).value;
            assertEquals(Map.of("applied", true, "method", "system_user_rotation", "system_setting_written", true,
                    "rotation", rotation), reply);
            // The orientation is applied by a posted runnable, so the looper must idle before it
            // can be read.
            shadowMainLooper().idle();
            assertEquals(expected[rotation], activity.getRequestedOrientation());
            assertEquals(rotation, Device.prefs().getInt("display_rotation", -1));
            assertEquals(rotation, Settings.System.getInt(activity.getContentResolver(), "user_rotation"));
            // accelerometer_rotation 0 turns auto-rotation off, so the written user_rotation
            // holds.
            assertEquals(0, Settings.System.getInt(activity.getContentResolver(), "accelerometer_rotation"));
        }
    }

    @Test
    public void applyRotationRejectsValuesOutside0To3() {
        // null stands for a missing argument; all three values are refused before any pref is
        // written.
        for (Object rotation : new Object[] {4, -1, null}) {
            assertEquals("INVALID_ROTATION", call("applyRotation", "rotation", rotation).errorCode);
        }
        assertFalse(Device.prefs().contains("display_rotation"));
    }

    @Test
    public void applyDisplayModeAnswersAlreadyActiveAtOnce() {
        // Asking for mode 1, which is already active, replies at once and saves its 1280 width.
        assertEquals(answer(true, true, "already_active"), call("applyDisplayMode", "modeId", 1).value);
        assertEquals(1280, Device.prefs().getInt("hdmi_mode_width", 0));
    }

    @Test
    public void applyDisplayModeAnswersSwitchedOnceTheDisplayChanges() {
        DartSide.Reply reply = call("applyDisplayMode", "modeId", 2);
        // count 0 shows the reply is held back, while the window's preferred mode id already asks
        // for 2.
        assertEquals(0, reply.count);
        assertEquals(2, preferredModeId());
        // Making mode 2 current and idling 500 ms lets the pending request see the change; the
        // saved mode then holds 1920 and the 60 Hz refresh.
        Device.setModes(2, HD, FULL_HD);
        shadowMainLooper().idleFor(Duration.ofMillis(500));
        assertEquals(answer(true, true, "switched"), reply.value);
        assertEquals(1920, Device.prefs().getInt("hdmi_mode_width", 0));
        assertEquals(60f, Device.prefs().getFloat("hdmi_mode_refresh", 0f), 0f);
    }

    @Test
    public void applyDisplayModeAnswersNotHonoredAfterTenPollsAndRestoresPreference() {
        DartSide.Reply reply = call("applyDisplayMode", "modeId", 2);
        // No reply at 4999 ms but a not_honored answer at 5000 ms, ten 500 ms intervals after the
        // call; the preferred mode then returns to 0 and no mode is saved.
        shadowMainLooper().idleFor(Duration.ofMillis(4999));
        assertEquals(0, reply.count);
        shadowMainLooper().idleFor(Duration.ofMillis(1));
        assertEquals(answer(true, false, "not_honored"), reply.value);
        assertEquals(0, preferredModeId());
        assertFalse(Device.prefs().contains("hdmi_mode_width"));
    }

    @Test
    public void applyDisplayModeSupersedesThePendingRequest() {
        DartSide.Reply first = call("applyDisplayMode", "modeId", 2);
        // The second request answers the first at once as superseded, and idling 10 s shows the
        // first request's old timeout never sends it a second answer.
        DartSide.Reply second = call("applyDisplayMode", "modeId", 1);
        assertEquals(answer(true, false, "superseded"), first.value);
        assertEquals(answer(true, true, "already_active"), second.value);
        shadowMainLooper().idleFor(Duration.ofSeconds(10));
        assertEquals(1, first.count);
    }

    @Test
    public void applyDisplayModeRejectsUnlistedAndMissingModes() {
        assertEquals(answer(false, false, "mode_not_supported"), call("applyDisplayMode", "modeId", 99).value);
        assertEquals(answer(false, false, "invalid_mode"), call("applyDisplayMode", null, null).value);
    }

    @Test
    public void clearDisplayModeDropsSavedModeAndAnswersPendingRequest() {
        // Mode 1 is saved, and the request for mode 2 stays pending until clearDisplayMode answers
        // it as superseded, resets the preferred mode and removes the saved mode.
        call("applyDisplayMode", "modeId", 1);
        DartSide.Reply pending = call("applyDisplayMode", "modeId", 2);
        assertEquals(true, call("clearDisplayMode", null, null).value);
        assertEquals(answer(true, false, "superseded"), pending.value);
        assertEquals(0, preferredModeId());
        shadowMainLooper().idle();
        assertFalse(Device.prefs().contains("hdmi_mode_width"));
    }

    @Test
    public void currentRotationRepliesTheDisplayRotation() {
        // currentRotation returns this shadow display rotation as it is.
        shadowOf(activity.getDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(Surface.ROTATION_270, call("currentRotation", null, null).value);
    }
}
