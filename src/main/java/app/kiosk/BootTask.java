/*
 * Builds an explicit intent for MainActivity and starts it from the stored context; run never
 * reads type or owner.
 */
package app.kiosk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bravavex.spot_player.MainActivity;

/** Launches MainActivity in a new task; BootReceiver posts it (type 0) after boot or an update. */
public final class BootTask implements Runnable {
    public final Context context;
    public final int type;
    public final Object owner;

    public BootTask(Context context, int type, Object owner) {
        this.context = context;
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(this.context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.context.startActivity(intent);
        } catch (Exception e) {
            Log.e("SpotBootReceiver", "Failed to launch MainActivity: " + e.getMessage(), e);
        }
    }
}
