/*
 * Sets up and inspects the Robolectric device for the channel and service tests. The helpers read
 * the app's spot_player_prefs, launch MainActivity through its launcher intent, rewrite the
 * default display's modes, fake this process's importance and drain the records of started
 * components. Each started-component check consumes the next record, so tests call forgetStarts
 * first when earlier starts would get in the way.
 */
package com.bravavex.spot_player;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayInfo;

import java.time.Duration;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The Android side of the tests: the app, its prefs, the display and what was started. */
final class Device {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE);
    }

    /** Launches MainActivity as Android does, through the package's launch intent. */
    static MainActivity launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Gives the default display these modes, the one with currentModeId being active. */
    static void setModes(int currentModeId, Display.Mode... modes) {
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        // Both mode lists get the same array, so the modes offered to apps match the ones the
        // display supports.
        info.supportedModes = modes;
        info.appsSupportedModes = modes;
        info.modeId = currentModeId;
        // changeDisplay is called by reflection on the shadow to publish the edited info as a
        // display change, and idling the main looper then runs any callbacks it posted.
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));
        shadowMainLooper().idle();
    }

    /** Reports this process to ActivityManager with the given importance. */
    static void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // This process's own pid makes the entry describe the app itself, so a lookup of its own
        // importance finds this value.
        info.pid = android.os.Process.myPid();
        info.importance = importance;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    /** Drops the record of started activities and services. */
    static void forgetStarts() {
        // Each get removes one record, so the loops run until both queues are empty.
        while (shadowOf(app()).getNextStartedActivity() != null) {}
        while (shadowOf(app()).getNextStartedService() != null) {}
    }

    /** True when the next started activity brings MainActivity back to the front. */
    static boolean mainActivityRefronted() {
        Intent started = shadowOf(app()).getNextStartedActivity();
        // Only a start carrying FLAG_ACTIVITY_REORDER_TO_FRONT counts, so a plain launch of
        // MainActivity returns false.
        return started != null && MainActivity.class.getName().equals(started.getComponent().getClassName())
                && (started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
    }

    static boolean kioskServiceStarted() {
        Intent started = shadowOf(app()).getNextStartedService();
        return started != null && KioskService.class.getName().equals(started.getComponent().getClassName());
    }

    static boolean kioskServiceStopped() {
        Intent stopped = shadowOf(app()).getNextStoppedService();
        return stopped != null && KioskService.class.getName().equals(stopped.getComponent().getClassName());
    }

    /**
     * True when the watchdog work is still scheduled: with kiosk and provisioning turned on, it
     * runs within its 15-minute period and starts KioskService.
     */
    static boolean watchdogScheduled() {
        // commit writes synchronously, so both flags are in place before the looper is advanced.
        prefs().edit().putBoolean("kiosk_mode", true).putBoolean("provisioning_mode_enabled", true).commit();
        forgetStarts();
        // Fifteen minutes is one watchdog period, so scheduled work runs once and starts
        // KioskService, while cancelled work starts nothing and the check returns false.
        shadowMainLooper().idleFor(Duration.ofMinutes(15));
        return kioskServiceStarted();
    }
}
