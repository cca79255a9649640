/*
 * Casts its target to MainActivity and calls applyOrientation with the stored value; run never
 * reads type, and a target of any other class throws ClassCastException.
 */
package ui;

import com.bravavex.spot_player.MainActivity;

/** Applies a requested screen orientation on the activity; type 2 is applyRotation's call. */
public final class IntRunnable implements Runnable {
    public final int value;
    public final int type;
    public final Object target;

    public IntRunnable(int value, int type, Object target) {
        this.value = value;
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        ((MainActivity) this.target).applyOrientation(this.value);
    }
}
