/*
 * Tests the hdmi and metrics event channels and the installer method channel, and calls
 * SpotMetricsMonitor directly. The HDMI test sends plug broadcasts and compares the collected
 * events. The metrics tests fake memory and storage figures, check the first reading's derived
 * values and its 30 s repeat, and check that CPU percent needs an earlier sample. The installer
 * tests commit a small file and read the status receiver's log, then check the error and
 * notImplemented replies.
 */
package com.bravavex.spot_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.ActivityManager;
import android.content.Intent;
import android.media.AudioManager;

import app.metrics.SpotMetricsMonitor;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class EventAndInstallerChannelsTest {
    private DartSide dart;

    @Before
    public void launch() {
        dart = new DartSide(Device.launch());
    }

    /**
     * A null state sends the broadcast without the extra, which the monitor reads as unplugged;
     * idling delivers the broadcast to the receiver.
     */
    private static void sendHdmiPlug(Integer state) {
        Intent plug = new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG);
        if (state != null) {
            plug.putExtra("state", state);
        }
        Device.app().sendBroadcast(plug);
        shadowMainLooper().idle();
    }

    @Test
    public void hdmiChannelStreamsPlugStateUntilCancelled() {
        DartSide.Events events = dart.listen("hdmi");
        sendHdmiPlug(1);
        sendHdmiPlug(0);
        sendHdmiPlug(null);
        assertEquals(List.of(Map.of("plugged", true, "reason", "hdmi_audio_plug"),
                Map.of("plugged", false, "reason", "hdmi_audio_plug"),
                Map.of("plugged", false, "reason", "hdmi_audio_plug")), events.received);
        // After cancel the receiver is unregistered, so a later plug adds no event.
        dart.cancel("hdmi");
        sendHdmiPlug(1);
        assertEquals(3, events.received.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void metricsChannelSendsAReadingAtOnceThenEvery30sUntilCancelled() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096 MB total with 1024 MB available leaves 3072 MB used, so memory_percent is 3072 /
        // 4096 = 75.
        memory.totalMem = 4096L * 1024 * 1024;
        memory.availMem = 1024L * 1024 * 1024;
        shadowOf(Device.app().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // 100 blocks with 75 free and 75 available leaves 25 used, so disk_used_percent is 25.
        ShadowStatFs.registerStats(Device.app().getExternalFilesDir(null), 100, 75, 75);

        DartSide.Events events = dart.listen("metrics");
        // The first reading is sent as soon as listening starts, with no delay.
        assertEquals(1, events.received.size());
        Map<String, Object> first = (Map<String, Object>) events.received.get(0);
        assertEquals(75.0, (Double) first.get("memory_percent"), 0.001);
        assertEquals(3072L, first.get("memory_used_mb"));
        assertEquals(4096L, first.get("memory_total_mb"));
        assertEquals(25.0, (Double) first.get("disk_used_percent"), 0.001);
        assertTrue(first.containsKey("uptime_seconds") && first.containsKey("timestamp_ms"));

        // At 29999 ms there is still one reading, and the second one comes at exactly 30 s.
        shadowMainLooper().idleFor(Duration.ofMillis(29999));
        assertEquals(1, events.received.size());
        shadowMainLooper().idleFor(Duration.ofMillis(1));
        assertEquals(2, events.received.size());
        dart.cancel("metrics");
        // Two more running minutes would add four readings, so a count still at 2 shows the timer
        // stopped with cancel.
        shadowMainLooper().idleFor(Duration.ofMinutes(2));
        assertEquals(2, events.received.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void metricsGiveCpuPercentOnlyAfterABaseline() throws Exception {
        // The monitor is built directly and its sink set by hand, so emitMetrics can be called
        // without the channel.
        SpotMetricsMonitor monitor = new SpotMetricsMonitor(Device.app());
        DartSide.Events events = new DartSide.Events();
        monitor.sink = events;
        monitor.emitMetrics();
        // The first reading only records the CPU baseline, so it has no cpu_percent.
        assertFalse(((Map<String, Object>) events.received.get(0)).containsKey("cpu_percent"));
        assertTrue(monitor.hasCpuBaseline);
        // Keep a CPU busy until /proc/stat's ticks move on from the baseline.
        long until = System.currentTimeMillis() + 5000;
        // If 5 s pass with no cpu_percent, the missing value unboxes to a NullPointerException and
        // the test fails.
        do {
            monitor.emitMetrics();
        } while (!((Map<String, Object>) events.received.get(events.received.size() - 1)).containsKey("cpu_percent")
                && System.currentTimeMillis() < until);
        double percent = (Double) ((Map<String, Object>) events.received.get(events.received.size() - 1)).get("cpu_percent");
        assertTrue(percent >= 0.0 && percent <= 100.0);
    }

    @Test
    public void metricsReadersReadThisMachinesProc() {
        // These read the real /proc of the machine running the tests; the sample's first value
        // must be at least its second.
        Pair<Long, Long> sample = SpotMetricsMonitor.readSystemCpuSample();
        assertNotNull(sample);
        assertTrue(sample.getFirst() >= sample.getSecond());
        assertNotNull(SpotMetricsMonitor.readAppCpuTime());
    }

    @Test
    public void installerCommitsTheApkAndTheStatusReceiverLogsTheResult() throws Exception {
        File apk = new File(Device.app().getCacheDir(), "update.apk");
        // The file only has to exist and be readable to pass the APK_NOT_FOUND check.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        DartSide.Reply reply = dart.call("installer", "installApk", Map.of("path", apk.getPath()));
        assertEquals(true, reply.value);
        // One session exists, so the handler created and committed it before replying true.
        assertEquals(1, Device.app().getPackageManager().getPackageInstaller().getAllSessions().size());
        shadowMainLooper().idle();
        // Robolectric's installer reports a committed session at once, with no status extras.
        assertEquals("Install session status=-999 message=null",
                ShadowLog.getLogsForTag("SpotApkInstaller").get(0).msg);
    }

    @Test
    public void installerAnswersAnErrorForAMissingFileAndNotImplementedOtherwise() {
        assertEquals("APK_NOT_FOUND", dart.call("installer", "installApk", Map.of("path", "/no/such.apk")).errorCode);
        // A null arguments map gives a null path and so the same APK_NOT_FOUND error.
        assertEquals("APK_NOT_FOUND", dart.call("installer", "installApk", null).errorCode);
        assertTrue(dart.call("installer", "uninstall", null).notImplemented);
    }
}
