/*
 * Performs one check of a display-mode switch that DisplayChannelHandler started. Until the mode
 * is active or ten checks have run, it re-posts itself on the activity's mode handler every 500
 * ms. The same instance is reused across posts, and the attempt count lives in a shared IntRef, so
 * counting continues from run to run. Removing the handler's callbacks stops the loop;
 * DisplayChannelHandler then answers the parked result itself. On finishing, the run clears
 * pendingResult and answers the caller, saving the mode on success or restoring the earlier
 * preference otherwise.
 */
package app.kiosk;

import android.util.Log;
import android.view.Display;

import com.bravavex.spot_player.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref.IntRef;

// Polls until the requested display mode is active, giving up after ten attempts.
public final class DisplayModeRetry implements Runnable {
    public final IntRef attempts;
    public final MainActivity activity;
    public final int modeId;
    public final Display.Mode mode;
    public final MethodChannel.Result result;
    public final int previousModeId;

    public DisplayModeRetry(IntRef attempts, MainActivity activity, int modeId, Display.Mode mode, MethodChannel.Result result, int previousModeId) {
        this.attempts = attempts;
        this.activity = activity;
        this.modeId = modeId;
        this.mode = mode;
        this.result = result;
        this.previousModeId = previousModeId;
    }

    @Override
    public final void run() {
        // The first run comes 500 ms after the request, so the tenth and final check falls about 5
        // seconds after it.
        attempts.element++;
        boolean active = false;
        try {
            Display currentDisplay = activity.getCurrentDisplay();
            if (currentDisplay != null) {
                Display.Mode currentMode = currentDisplay.getMode();
                active = currentMode != null && currentMode.getModeId() == modeId;
            }
        } catch (Exception unused) {
        }
        if (active || attempts.element >= 10) {
            activity.pendingResult = null;
            if (active) {
                activity.saveDisplayMode(mode);
                Log.i("SpotMainActivity", "HDMI mode " + mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight() + " active");
                result.success(MainActivity.buildResultMap(true, true, "switched", null));
                return;
            }
            Log.w("SpotMainActivity", "HDMI mode " + modeId + " was not honored; restoring previous preference");
            try {
                // Restores the preference captured before the request. A failure here is only
                // logged, and the caller still gets not_honored.
                activity.setPreferredDisplayMode(previousModeId);
            } catch (Exception e) {
                Log.w("SpotMainActivity", "Could not restore display mode preference: " + e.getMessage());
            }
            result.success(MainActivity.buildResultMap(true, false, "not_honored", null));
            return;
        }
        activity.modeHandler.postDelayed(this, 500L);
    }
}
