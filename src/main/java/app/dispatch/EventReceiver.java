/*
 * Routes Android broadcasts to one of several owners, chosen by the kind code given at
 * construction, with target cast to the type that kind implies. Kind 0 queues work on a
 * StateNotifier's executor. Kind 1 rebuilds an audio capability set for a CapabilitiesWatcher.
 * Kind 2 tracks HDMI audio plug state. Any other kind forwards to a BroadcastTracker, whose own
 * kind selects charging, battery level or storage handling. Each tracker branch maps two or four
 * actions to TRUE or FALSE and passes that to setState, and all other actions are ignored.
 */
package app.dispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.audio.AudioCapabilitySet;
import app.audio.CapabilitiesWatcher;
import app.constraints.BatteryLevelTracker;
import app.constraints.BroadcastTracker;
import app.constraints.ChargingTracker;
import app.constraints.StorageTracker;
import app.kiosk.HdmiMonitor;
import app.work.WorkLogger;

public final class EventReceiver extends BroadcastReceiver {
    /**
     * Selects the branch in onReceive and is not checked by the constructor, so any value other
     * than 0, 1 or 2 reaches the BroadcastTracker branch.
     */
    public final int kind;
    /**
     * Cast in onReceive to the type that kind implies; a mismatched pair throws ClassCastException
     * on the first broadcast.
     */
    public final Object target;

    public EventReceiver(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                ((StateNotifier) this.target).executor.execute(new ContextTask(this, 2, context));
                return;
            case 1:
                // Skips the sticky value replayed when the receiver is registered, so only later
                // broadcasts reach the watcher.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                CapabilitiesWatcher watcher = (CapabilitiesWatcher) this.target;
                // The capability set is built from the intent together with the watcher's stored
                // attributes and device, then handed back to that same watcher.
                watcher.onCapabilitiesChanged(AudioCapabilitySet.fromIntent(context, intent, watcher.attributes, watcher.device));
                return;
            case 2:
                HdmiMonitor monitor = (HdmiMonitor) this.target;
                if ("android.media.action.HDMI_AUDIO_PLUG".equals(intent.getAction())) {
                    // A state extra of 1 means plugged; a missing extra defaults to 0, so such an
                    // intent counts as unplugged.
                    monitor.hdmiPlugged = intent.getIntExtra("state", 0) == 1;
                    monitor.onChange("hdmi_audio_plug");
                    return;
                }
                return;
            default:
                BroadcastTracker tracker = (BroadcastTracker) this.target;
                // The tracker's own kind, not this receiver's, decides which actions are
                // understood: 0 for charging, 1 for battery level, anything else for storage.
                switch (tracker.kind) {
                    case 0:
                        String action = intent.getAction();
                        if (action == null) {
                            return;
                        }
                        // Every non-null action is logged, including ones the switch below
                        // ignores.
                        WorkLogger.get().debug(ChargingTracker.TAG, "Received ".concat(action));
                        switch (action) {
                            // Power disconnected and discharging both give FALSE, power connected
                            // and charging both give TRUE, so either family of broadcasts updates
                            // the same state.
                            case "android.intent.action.ACTION_POWER_DISCONNECTED":
                                tracker.setState(Boolean.FALSE);
                                return;
                            case "android.os.action.DISCHARGING":
                                tracker.setState(Boolean.FALSE);
                                return;
                            case "android.os.action.CHARGING":
                                tracker.setState(Boolean.TRUE);
                                return;
                            case "android.intent.action.ACTION_POWER_CONNECTED":
                                tracker.setState(Boolean.TRUE);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        if (intent.getAction() == null) {
                            return;
                        }
                        WorkLogger.get().debug(BatteryLevelTracker.TAG, "Received " + intent.getAction());
                        String action2 = intent.getAction();
                        if (action2 == null) {
                            return;
                        }
                        // The hash switch picks a candidate action and the equals check rejects
                        // any other string with the same hash; BATTERY_OKAY gives TRUE and
                        // BATTERY_LOW gives FALSE.
                        switch (action2.hashCode()) {
                            case -1980154005:
                                if (!action2.equals("android.intent.action.BATTERY_OKAY")) {
                                    return;
                                }
                                tracker.setState(Boolean.TRUE);
                                return;
                            case 490310653:
                                if (!action2.equals("android.intent.action.BATTERY_LOW")) {
                                    return;
                                }
                                tracker.setState(Boolean.FALSE);
                                return;
                            default:
                                return;
                        }
                    default:
                        if (intent.getAction() == null) {
                            return;
                        }
                        WorkLogger.get().debug(StorageTracker.TAG, "Received " + intent.getAction());
                        String action3 = intent.getAction();
                        if (action3 == null) {
                            return;
                        }
                        // Same hash-then-equals check: storage low gives FALSE and storage OK
                        // gives TRUE.
                        switch (action3.hashCode()) {
                            case -1181163412:
                                if (!action3.equals("android.intent.action.DEVICE_STORAGE_LOW")) {
                                    return;
                                }
                                tracker.setState(Boolean.FALSE);
                                return;
                            case -730838620:
                                if (!action3.equals("android.intent.action.DEVICE_STORAGE_OK")) {
                                    return;
                                }
                                tracker.setState(Boolean.TRUE);
                                return;
                            default:
                                return;
                        }
                }
        }
    }
}
