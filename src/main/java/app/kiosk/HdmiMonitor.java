/*
 * Bridges the system HDMI audio plug broadcast to a Flutter event stream. onListen stores the sink
 * and registers a receiver; each matching broadcast updates hdmiPlugged, and onChange sends a map
 * of the state and the reason. onCancel unregisters the receiver and drops the sink, so plugs
 * after cancel produce no events.
 */
package app.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

/** Streams the HDMI plug state, from the HDMI audio plug broadcast, to the Flutter side. */
public final class HdmiMonitor implements EventChannel.StreamHandler {
    public final Context context;
    /**
     * Last known plug state. It is false until the first broadcast arrives and keeps its value
     * across listen cycles.
     */
    public boolean hdmiPlugged;
    public EventChannel.EventSink sink;
    public BroadcastReceiver receiver;

    public HdmiMonitor(Context context) {
        this.context = context;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        sink = events;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(intent.getAction())) {
                    // A missing state extra reads as 0 and counts as unplugged.
                    hdmiPlugged = intent.getIntExtra("state", 0) == 1;
                    onChange("hdmi_audio_plug");
                }
            }
        };
        // The broadcast comes from the system, so the receiver must be exported.
        ContextCompat.registerReceiver(context, receiver,
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public final void onCancel(Object arguments) {
        // The null check lets onCancel run twice, or before onListen, without unregistering a
        // receiver that was never registered.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        sink = null;
    }

    /** Sends the current plug state and what changed it to the listener, if any. */
    public final void onChange(String reason) {
        // One read of the field into a local means the null check and the send use the same sink,
        // even if onCancel clears the field in between.
        EventChannel.EventSink sink = this.sink;
        if (sink == null) {
            return;
        }
        // A new map per event, for example plugged=true and reason=hdmi_audio_plug for a broadcast
        // with state 1.
        Map<String, Object> event = new HashMap<>();
        event.put("plugged", hdmiPlugged);
        event.put("reason", reason);
        sink.success(event);
    }
}
