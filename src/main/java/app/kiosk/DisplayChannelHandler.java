/*
 * Answers Flutter method-channel calls from the Dart side, with one class serving two channels:
 * the id given at construction selects the call set. Id 0 handles provisioning and kiosk settings.
 * It reads and writes the activity's private shared preferences, opens system settings screens,
 * reports display capabilities and schedules a self restart. Any other id handles orientation and
 * display-mode changes. Work that touches the window is handed to the UI thread as a
 * MainActivityAction or IntRunnable. A display-mode switch that does not take effect at once is
 * finished later by a DisplayModeRetry posted on the activity's mode handler, which shares the
 * activity's pendingResult slot with this class.
 */
package app.kiosk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.bravavex.spot_player.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref.IntRef;

import launch.KioskStarter;

import ui.IntRunnable;

import work.ProvisioningStarter;

/**
 * Each instance answers one channel's calls. A method outside that instance's call set, or a call
 * with a null method name, gets notImplemented.
 */
public final class DisplayChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * Selects the call set: 0 for the settings calls, any other value for the display calls.
     */
    public final int id;
    public final MainActivity mainActivity;

    public DisplayChannelHandler(MainActivity mainActivity, int id) {
        this.id = id;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (this.id) {
            case 0: {
                String method = methodCall.method;
                if (method != null) {
                    switch (method) {
                        case "getProvisionedServerUrl":
                            // Yields null when no server_url key has been stored.
                            result.success(mainActivity.getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE).getString("server_url", null));
                            return;
                        case "getAndroidId": {
                            String androidId = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                            // Substitutes an empty string for a null ANDROID_ID, so the reply is
                            // always a String.
                            if (androidId == null) {
                                androidId = "";
                            }
                            result.success(androidId);
                            return;
                        }
                        case "openHomeLauncherSettings":
                            try {
                                // FLAG_ACTIVITY_NEW_TASK is set on the intent before starting it.
                                // If no activity handles ACTION_HOME_SETTINGS, startActivity
                                // throws and the call fails with NO_HOME_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainActivity.startActivity(intent);
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception e) {
                                result.error("NO_HOME_SETTINGS", e.getMessage(), null);
                                return;
                            }
                        case "setAutoStartOnBoot": {
                            Boolean enabled = methodCall.argument("enabled");
                            // A missing or null enabled argument counts as true, which matches the
                            // read default in getAutoStartOnBoot. apply() writes to disk
                            // asynchronously, but the in-memory value is visible to the next read
                            // at once.
                            mainActivity.getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE).edit().putBoolean("auto_start_on_boot", enabled != null ? enabled.booleanValue() : true).apply();
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "getAutoStartOnBoot":
                            result.success(Boolean.valueOf(mainActivity.getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE).getBoolean("auto_start_on_boot", true)));
                            return;
                        case "requestOverlayPermission":
                            try {
                                // The settings screen is opened only when the permission is
                                // missing. The reply is TRUE either way, so it means the request
                                // was handled, not that permission is granted;
                                // hasOverlayPermission reports the actual state.
                                if (!Settings.canDrawOverlays(mainActivity)) {
                                    Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mainActivity.getPackageName()));
                                    overlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mainActivity.startActivity(overlayIntent);
                                }
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception e) {
                                result.error("NO_OVERLAY_SETTINGS", e.getMessage(), null);
                                return;
                            }
                        case "hasOverlayPermission":
                            result.success(Boolean.valueOf(Settings.canDrawOverlays(mainActivity)));
                            return;
                        case "getKioskMode":
                            // Kiosk mode defaults to on when it was never set.
                            result.success(Boolean.valueOf(mainActivity.getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE).getBoolean("kiosk_mode", true)));
                            return;
                        case "setKioskMode": {
                            Boolean enabled = methodCall.argument("enabled");
                            boolean kioskMode = enabled != null ? enabled.booleanValue() : true;
                            // commit() writes synchronously, unlike the apply() calls elsewhere,
                            // so the flag is stored before the services below are started or
                            // stopped.
                            mainActivity.getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE).edit().putBoolean("kiosk_mode", kioskMode).commit();
                            // Both starters run only when kiosk mode is on and
                            // provisioning_mode_enabled (default true) is set; otherwise both are
                            // stopped. Example: enabled=true with provisioning_mode_enabled=false
                            // takes the stop branch.
                            if (kioskMode && mainActivity.getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE).getBoolean("provisioning_mode_enabled", true)) {
                                KioskStarter.start(mainActivity);
                                ProvisioningStarter.start(mainActivity);
                            } else {
                                KioskStarter.stop(mainActivity);
                                ProvisioningStarter.stop(mainActivity);
                            }
                            // Action id 4 falls to the default branch of MainActivityAction, which
                            // reapplies the kiosk UI on the UI thread after the change.
                            mainActivity.runOnUiThread(new MainActivityAction(mainActivity, 4));
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "getDisplayCapabilities":
                            try {
                                Display display;
                                // Activity.getDisplay exists from API 30 (R). Older versions use
                                // the window manager's default display.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    display = mainActivity.getDisplay();
                                } else {
                                    display = mainActivity.getWindowManager().getDefaultDisplay();
                                }
                                if (display == null) {
                                    // Without a display, the reply has an empty mode list, null
                                    // resolutions and rotation 0, and it omits currentModeId and
                                    // currentRefreshRate.
                                    result.success(MapsKt.mapOf(new Pair[] {new Pair("supportedModes", CollectionsKt.emptyList()), new Pair("maxResolution", null), new Pair("currentResolution", null), new Pair("rotation", 0)}));
                                    return;
                                }
                                ArrayList<Object> modeList = new ArrayList<>();
                                Display.Mode[] supportedModes = display.getSupportedModes();
                                int maxWidth = 0;
                                int maxHeight = 0;
                                for (Display.Mode mode : supportedModes) {
                                    int physicalWidth = mode.getPhysicalWidth();
                                    int physicalHeight = mode.getPhysicalHeight();
                                    float refreshRate = mode.getRefreshRate();
                                    modeList.add(MapsKt.mapOf(new Pair[] {new Pair("id", Integer.valueOf(mode.getModeId())), new Pair("width", Integer.valueOf(physicalWidth)), new Pair("height", Integer.valueOf(physicalHeight)), new Pair("refresh_rate", Float.valueOf(refreshRate))}));
                                    // Keeps the mode with the largest pixel area, and the strict >
                                    // keeps the first of equal-area modes. Example: 1920x1080
                                    // (2,073,600) followed by 3840x2160 (8,294,400) leaves the max
                                    // at 3840x2160. With no modes, the max stays 0x0.
                                    if (physicalWidth * physicalHeight > maxWidth * maxHeight) {
                                        maxWidth = physicalWidth;
                                        maxHeight = physicalHeight;
                                    }
                                }
                                Display.Mode currentMode = display.getMode();
                                // When the display reports no current mode, the current resolution
                                // falls back to the largest mode found.
                                int currentWidth = currentMode != null ? currentMode.getPhysicalWidth() : maxWidth;
                                int currentHeight = currentMode != null ? currentMode.getPhysicalHeight() : maxHeight;
                                Pair supportedModesPair = new Pair("supportedModes", modeList);
                                Pair maxResolutionPair = new Pair("maxResolution", MapsKt.mapOf(new Pair[] {new Pair("width", Integer.valueOf(maxWidth)), new Pair("height", Integer.valueOf(maxHeight))}));
                                Pair currentResolutionPair = new Pair("currentResolution", MapsKt.mapOf(new Pair[] {new Pair("width", Integer.valueOf(currentWidth)), new Pair("height", Integer.valueOf(currentHeight))}));
                                // The rotation is the display's Surface.ROTATION_* index, 0..3.
                                Pair rotationPair = new Pair("rotation", Integer.valueOf(display.getRotation()));
                                Pair currentModeIdPair = new Pair("currentModeId", currentMode != null ? Integer.valueOf(currentMode.getModeId()) : null);
                                Pair currentRefreshRatePair = new Pair("currentRefreshRate", currentMode != null ? Float.valueOf(currentMode.getRefreshRate()) : null);
                                result.success(MapsKt.mapOf(new Pair[] {supportedModesPair, maxResolutionPair, currentResolutionPair, rotationPair, currentModeIdPair, currentRefreshRatePair}));
                                return;
                            } catch (Exception e) {
                                result.error("DISPLAY_CAPABILITIES_FAILED", e.getMessage(), null);
                                return;
                            }
                        case "restartApp": {
                            // delayMs defaults to 600 and reason to unspecified. TRUE is replied
                            // once the restart is scheduled, not after it happens.
                            Integer delayArgument = methodCall.argument("delayMs");
                            int delayMs;
                            if (delayArgument != null) {
                                delayMs = delayArgument.intValue();
                            } else {
                                delayMs = 600;
                            }
                            String reason = methodCall.argument("reason");
                            if (reason == null) {
                                reason = "unspecified";
                            }
                            Log.e("SpotMainActivity", "restartApp requested (reason=" + reason + ") — scheduling relaunch in " + delayMs + "ms then killing process to clear wedged native state");
                            mainActivity.scheduleSelfRestart(delayMs);
                            result.success(Boolean.TRUE);
                            return;
                        }
                        default:
                            result.notImplemented();
                            return;
                    }
                }
                result.notImplemented();
                return;
            }
            default: {
                String method = methodCall.method;
                if (method != null) {
                    switch (method) {
                        // Writes USER_ROTATION 0 and then turns accelerometer rotation back on.
                        // Without permission to write system settings, the first putInt throws
                        // SecurityException and the second is skipped. The call still continues,
                        // reporting accelerometer_reenabled false.
                        case "resetDisplay": {
                            boolean accelerometerReenabled = true;
                            try {
                                Settings.System.putInt(mainActivity.getContentResolver(), Settings.System.USER_ROTATION, 0);
                                Settings.System.putInt(mainActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                            } catch (SecurityException unused) {
                                accelerometerReenabled = false;
                            }
                            try {
                                // Removes the two keys that applyRotation writes, then resets the
                                // display mode and posts action id 1, which restores orientation
                                // on the UI thread. Any failure here becomes RESET_FAILED.
                                mainActivity.getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE).edit().remove("display_rotation").remove("orientation_requests_ignored").apply();
                                mainActivity.resetDisplayMode();
                                mainActivity.runOnUiThread(new MainActivityAction(mainActivity, 1));
                                result.success(MapsKt.mapOf(new Pair[] {new Pair("applied", Boolean.TRUE), new Pair("method", "reset_orientation"), new Pair("accelerometer_reenabled", Boolean.valueOf(accelerometerReenabled))}));
                                return;
                            } catch (Exception e) {
                                result.error("RESET_FAILED", e.getMessage(), null);
                                return;
                            }
                        }
                        case "applyRotation": {
                            Integer rotationArgument = methodCall.argument("rotation");
                            // Only 0..3 are accepted, matching the four Surface.ROTATION_* values.
                            // A null or out-of-range value fails with INVALID_ROTATION before
                            // anything changes.
                            if (rotationArgument == null || rotationArgument.intValue() < 0 || rotationArgument.intValue() >= 4) {
                                result.error("INVALID_ROTATION", "rotation must be 0..3", null);
                                return;
                            }
                            int rotation = rotationArgument.intValue();
                            // The orientation request is posted to the UI thread before the
                            // preference and setting writes. Examples: 0 gives portrait, 1
                            // landscape, 2 reverse portrait and 3 reverse landscape.
                            try {
                                // Maps the rotation index to a requested screen orientation
                                mainActivity.runOnUiThread(new IntRunnable(
                                        rotation != Surface.ROTATION_0
                                                ? rotation != Surface.ROTATION_90
                                                        ? rotation != Surface.ROTATION_180
                                                                ? rotation != Surface.ROTATION_270
                                                                        ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                                                                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                                                                : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                                                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                                        2, mainActivity));
                                // Stores the rotation index and clears
                                // orientation_requests_ignored. These are the same keys that
                                // resetDisplay removes.
                                mainActivity.getSharedPreferences("spot_player_prefs", Context.MODE_PRIVATE).edit().putInt("display_rotation", rotationArgument.intValue()).remove("orientation_requests_ignored").apply();
                                boolean settingWritten = false;
                                try {
                                    // Accelerometer rotation is switched off before USER_ROTATION
                                    // is written. If either write throws SecurityException, the
                                    // call still succeeds and reports method
                                    // setRequestedOrientation_only with system_setting_written
                                    // false.
                                    Settings.System.putInt(mainActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                                    Settings.System.putInt(mainActivity.getContentResolver(), Settings.System.USER_ROTATION, rotationArgument.intValue());
                                    settingWritten = true;
                                } catch (SecurityException unused) {
                                }
                                result.success(MapsKt.mapOf(new Pair[] {new Pair("applied", Boolean.TRUE), new Pair("method", settingWritten ? "system_user_rotation" : "setRequestedOrientation_only"), new Pair("system_setting_written", Boolean.valueOf(settingWritten)), new Pair("rotation", rotationArgument)}));
                                return;
                            } catch (Exception e) {
                                result.error("ROTATION_FAILED", e.getMessage(), null);
                                return;
                            }
                        }
                        case "applyDisplayMode": {
                            Integer modeIdArgument = methodCall.argument("modeId");
                            // Every outcome of applyDisplayMode, failures included, is sent
                            // through success as a buildResultMap map with a reason string, here
                            // invalid_mode.
                            if (modeIdArgument == null) {
                                result.success(MainActivity.buildResultMap(false, false, "invalid_mode", null));
                                return;
                            }
                            int modeId = modeIdArgument.intValue();
                            Handler handler = mainActivity.modeHandler;
                            // Cancels any DisplayModeRetry still polling for an earlier request on
                            // this handler. That request's parked result is answered with
                            // superseded, so its caller still gets a reply.
                            handler.removeCallbacksAndMessages(null);
                            MethodChannel.Result previousResult = mainActivity.pendingResult;
                            if (previousResult != null) {
                                previousResult.success(MainActivity.buildResultMap(true, false, "superseded", null));
                            }
                            mainActivity.pendingResult = null;
                            try {
                                Display currentDisplay = mainActivity.getCurrentDisplay();
                                Display.Mode targetMode = null;
                                if (currentDisplay != null) {
                                    Display.Mode[] supportedModes = currentDisplay.getSupportedModes();
                                    if (supportedModes != null) {
                                        // Linear search for the requested id among the modes the
                                        // current display supports. An unknown id, a null display
                                        // or a null mode list ends in mode_not_supported.
                                        for (Display.Mode candidate : supportedModes) {
                                            if (candidate.getModeId() == modeId) {
                                                targetMode = candidate;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (currentDisplay != null && targetMode != null) {
                                    // Captures the window's preferred mode from before this call,
                                    // so DisplayModeRetry can restore it if the new mode never
                                    // becomes active.
                                    int previousModeId = mainActivity.getWindow().getAttributes().preferredDisplayModeId;
                                    mainActivity.setPreferredDisplayMode(modeId);
                                    // If the display already runs the requested mode, the mode is
                                    // saved and the reply already_active is sent at once, with no
                                    // polling.
                                    if (currentDisplay.getMode().getModeId() == modeId) {
                                        mainActivity.saveDisplayMode(targetMode);
                                        result.success(MainActivity.buildResultMap(true, true, "already_active", null));
                                        return;
                                    }
                                    // The result is parked in pendingResult so that a newer
                                    // request can answer it as superseded. A fresh attempt counter
                                    // starts the retry, whose first check runs after 500 ms.
                                    mainActivity.pendingResult = result;
                                    IntRef attempts = new IntRef();
                                    handler.postDelayed(new DisplayModeRetry(attempts, mainActivity, modeId, targetMode, result, previousModeId), 500L);
                                    return;
                                }
                                result.success(MainActivity.buildResultMap(false, false, "mode_not_supported", null));
                                return;
                            } catch (Exception e) {
                                // Clears the parked result so a later request does not answer it
                                // again. The exception message is reported inside the success map.
                                mainActivity.pendingResult = null;
                                Log.w("SpotMainActivity", "Display mode request failed: " + e.getMessage());
                                result.success(MainActivity.buildResultMap(false, false, "exception", e.getMessage()));
                                return;
                            }
                        }
                        case "clearDisplayMode":
                            // Replies TRUE as soon as resetDisplayMode returns; unlike
                            // applyDisplayMode, it does not wait for the display to change.
                            mainActivity.resetDisplayMode();
                            result.success(Boolean.TRUE);
                            return;
                        case "currentRotation": {
                            Display display;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                display = mainActivity.getDisplay();
                            } else {
                                display = mainActivity.getWindowManager().getDefaultDisplay();
                            }
                            // Reports rotation 0 when no display is available.
                            result.success(Integer.valueOf(display != null ? display.getRotation() : 0));
                            return;
                        }
                        default:
                            result.notImplemented();
                            return;
                    }
                }
                result.notImplemented();
                return;
            }
        }
    }
}
