/*
 * Runs one of five fixed actions on a MainActivity, chosen by the id given at construction, as a
 * Runnable that callers post with runOnUiThread.
 */
package app.kiosk;

import android.os.Process;

import com.bravavex.spot_player.MainActivity;

public final class MainActivityAction implements Runnable {
    /**
     * 0 and 2 verify orientation with false and true, 1 restores orientation, 3 ends the task and
     * the process, and any other value reapplies the kiosk UI.
     */
    public final int id;
    public final MainActivity activity;

    public MainActivityAction(MainActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0: {
                this.activity.verifyOrientation(false);
                return;
            }
            case 1: {
                this.activity.restoreOrientation();
                return;
            }
            case 2: {
                this.activity.verifyOrientation(true);
                return;
            }
            case 3: {
                // A failure to finish the task is ignored, so the process is still killed
                // afterwards.
                try {
                    this.activity.finishAndRemoveTask();
                } catch (Exception unused) {
                }
                Process.killProcess(Process.myPid());
                return;
            }
            default: {
                this.activity.applyKioskUi();
                return;
            }
        }
    }
}
