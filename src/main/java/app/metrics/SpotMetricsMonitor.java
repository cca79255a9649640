/*
 * Acts as a Flutter EventChannel stream handler that gathers CPU, memory, temperature, disk and
 * uptime readings and pushes them to the Dart listener as one map per reading. onListen stores the
 * sink, records CPU baselines from /proc, emits one reading at once and posts pollTask on the main
 * looper after POLL_INTERVAL_MS. onCancel removes that posted task and drops the sink. Each
 * emitMetrics call turns the /proc counters into percentages by subtracting the last* fields left
 * by the previous call and then overwrites them, so those fields are state shared across calls.
 * The readers return null on any failure, so a missing source only drops its keys from the map.
 */
package app.metrics;

import app.kiosk.TaskRunnable;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import io.flutter.plugin.common.EventChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Streams CPU, memory, temperature, disk and uptime metrics to the Flutter side via an EventChannel.
 */
public final class SpotMetricsMonitor implements EventChannel.StreamHandler {

    private static final String LOG_TAG = "SpotMetrics";
    /**
     * Delay in milliseconds (30 seconds) before pollTask runs after onListen posts it.
     */
    public static final long POLL_INTERVAL_MS = 30_000L;

    public final Context context;
    /**
     * Bound to the main looper, so posted pollTask runs happen on the main thread, where Flutter
     * expects EventSink calls.
     */
    public final Handler mainHandler;
    /**
     * Null while no listener is attached; emitMetrics still reads the counters then but sends
     * nothing.
     */
    public EventChannel.EventSink sink;

    // Last known CPU counters for delta-based CPU% calculation
    public long lastTotalCpu;
    public long lastIdleCpu;
    public long lastAppCpu;
    /**
     * False until a /proc/stat read succeeds; without it the first delta would be measured against
     * zero counters.
     */
    public boolean hasCpuBaseline;
    public boolean hasAppCpuBaseline;

    /**
     * Created on first getValue; emitMetrics casts the value to ActivityManager, so the supplier
     * must yield one.
     */
    public final Lazy<Object> activityManager = LazyKt.lazy(new ActivityManagerSupplier(0, this));

    public final TaskRunnable pollTask = new TaskRunnable(2, this);

    public SpotMetricsMonitor(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Baselines are overwritten on every listen, so after a cancel and re-listen the first delta
     * does not span the idle gap.
     */
    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        sink = events;
        // Take initial CPU baseline immediately so first poll has a delta
        Pair<Long, Long> sample = readSystemCpuSample();
        // If the read fails, hasCpuBaseline keeps whatever value an earlier session left.
        if (sample != null) {
            lastTotalCpu = sample.getFirst();
            lastIdleCpu = sample.getSecond();
            hasCpuBaseline = true;
        }
        Long appCpu = readAppCpuTime();
        if (appCpu != null) {
            lastAppCpu = appCpu;
            hasAppCpuBaseline = true;
        }
        // Send first reading immediately
        emitMetrics();
        // Then schedule the poll task
        mainHandler.postDelayed(pollTask, POLL_INTERVAL_MS);
        Log.i(LOG_TAG, "metrics monitor started");
    }

    @Override
    public final void onCancel(Object arguments) {
        // Only the pending post is removed; baselines are kept until the next onListen replaces
        // them.
        mainHandler.removeCallbacks(pollTask);
        sink = null;
        Log.i(LOG_TAG, "metrics monitor stopped");
    }

    /**
     * Each key is added only when its source produced a value, except temperature_c, which is put
     * even when null.
     */
    public final void emitMetrics() {
        HashMap<String, Object> data = new HashMap<>();

        // --- CPU ---
        Pair<Long, Long> current = readSystemCpuSample();
        Long appCpuTime = readAppCpuTime();
        // Example: previous total 1000 and idle 800, now total 1200 and idle 900, gives deltaTotal
        // 200, deltaIdle 100 and cpu_percent 50.0.
        if (current != null && hasCpuBaseline) {
            long totalCpu = current.getFirst();
            long idleCpu = current.getSecond();
            long deltaTotal = totalCpu - lastTotalCpu;
            long deltaIdle = idleCpu - lastIdleCpu;
            // If the counters did not advance, no CPU keys are sent, but the baseline still moves
            // to the current sample.
            if (deltaTotal > 0) {
                double cpuPercent = ((double) (deltaTotal - deltaIdle) / (double) deltaTotal) * 100.0;
                data.put("cpu_percent", cpuPercent);

                // App CPU% relative to total CPU time
                if (appCpuTime != null && hasAppCpuBaseline && appCpuTime >= lastAppCpu) {
                    double appPercent = ((double) (appCpuTime - lastAppCpu) / (double) deltaTotal) * 100.0;
                    data.put("app_cpu_percent", appPercent);
                }
            }
            lastTotalCpu = totalCpu;
            lastIdleCpu = idleCpu;
        } else if (current != null) {
            lastTotalCpu = current.getFirst();
            lastIdleCpu = current.getSecond();
            hasCpuBaseline = true;
        }
        // Updated on every successful read, even when no percentage was produced, so the next
        // delta starts from the latest value.
        if (appCpuTime != null) {
            lastAppCpu = appCpuTime;
            hasAppCpuBaseline = true;
        }

        // --- Memory ---
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) activityManager.getValue()).getMemoryInfo(memInfo);
        long totalMem = memInfo.totalMem;
        long availMem = memInfo.availMem;
        long usedMem = totalMem - availMem;
        // Clamped so a reported availMem above totalMem cannot give negative usage.
        if (usedMem < 0L) usedMem = 0L;
        if (totalMem > 0L) {
            double memPercent = (double) usedMem / (double) totalMem * 100.0;
            data.put("memory_percent", memPercent);
            // Integer division truncates; 3,221,225,472 bytes gives 3072 MB.
            data.put("memory_used_mb", usedMem / (1024L * 1024L));
            data.put("memory_total_mb", totalMem / (1024L * 1024L));
        }

        // --- Temperature ---
        data.put("temperature_c", readTemperatureCelsius());

        // --- Disk ---
        Pair<Double, Double> disk = readDiskUsage();
        if (disk != null) {
            data.put("disk_used_percent", disk.getFirst());
            data.put("disk_free_gb", disk.getSecond());
        }

        // --- Uptime ---
        data.put("uptime_seconds", SystemClock.elapsedRealtime() / 1000L);

        // --- Timestamp ---
        data.put("timestamp_ms", System.currentTimeMillis());

        // The field is read once, so the null check and the call use the same sink.
        EventChannel.EventSink sink = this.sink;
        if (sink != null) {
            sink.success(data);
        }
    }

    // ---- System readers ----

    /** Read total and idle CPU ticks from /proc/stat. */
    public static Pair<Long, Long> readSystemCpuSample() {
        // Reads only the first line, the aggregate "cpu" row; total is the sum of every numeric
        // value, idle is the fourth value plus the fifth if present. Example: "cpu 100 0 50 800 20
        // 0 0" gives total 970 and idle 820. Any failure returns null.
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/stat")), Charsets.UTF_8), ConstantsKt.DEFAULT_BUFFER_SIZE);
        } catch (Throwable th) {
            return null;
        }
        String line;
        try {
            line = reader.readLine();
        } catch (Throwable th) {
            // Closes the reader on a failed read, keeping the original error.
            try { CloseableKt.closeFinally(reader, th); } catch (Throwable ignored) {}
            return null;
        }
        try {
            // Only one line is needed, so the reader is closed before parsing.
            reader.close();
            if (line == null) return null;
            String trimmed = StringsKt.trim(line).toString();
            // Split on runs of whitespace
            List<String> parts;
            Matcher matcher = Pattern.compile("\\s+").matcher(trimmed);
            if (!matcher.find()) {
                parts = CollectionsKt.listOf(trimmed);
            } else {
                ArrayList<String> pieces = new ArrayList<>(10);
                int start = 0;
                do {
                    pieces.add(trimmed.subSequence(start, matcher.start()).toString());
                    start = matcher.end();
                } while (matcher.find());
                pieces.add(trimmed.subSequence(start, trimmed.length()).toString());
                parts = pieces;
            }
            // Needs the label "cpu" followed by at least four tokens; anything else returns null.
            if (parts.size() < 5 || !"cpu".equals(parts.get(0))) return null;
            // Drop the leading "cpu" label
            Iterable<String> values;
            int remaining = parts.size() - 1;
            if (remaining <= 0) {
                values = CollectionsKt.emptyList();
            } else if (remaining == 1) {
                values = CollectionsKt.listOf(CollectionsKt.last(parts));
            } else {
                ArrayList<String> rest = new ArrayList<>(remaining);
                if (parts instanceof RandomAccess) {
                    int size = parts.size();
                    for (int index = 1; index < size; index++) {
                        rest.add(parts.get(index));
                    }
                } else {
                    Iterator<String> iterator = parts.listIterator(1);
                    while (iterator.hasNext()) {
                        rest.add(iterator.next());
                    }
                }
                values = rest;
            }
            ArrayList<Long> nums = new ArrayList<>();
            for (String v : values) {
                // Non-numeric tokens are skipped, so indexes 3 and 4 count only numeric values.
                Long n = StringsKt.toLongOrNull(v);
                if (n != null) nums.add(n);
            }
            if (nums.size() < 4) return null;
            long idleTicks = nums.get(3);
            if (nums.size() > 4) idleTicks += nums.get(4);
            long totalTicks = 0;
            for (long n : nums) totalTicks += n;
            return new Pair<>(totalTicks, idleTicks);
        } catch (Throwable th) {
            return null;
        }
    }

    /** Read CPU time for this app process from /proc/self/stat. */
    public static Long readAppCpuTime() {
        // Returns utime plus stime for this process, in clock ticks like the /proc/stat counters,
        // so emitMetrics can divide one by the other.
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/self/stat")), Charsets.UTF_8), ConstantsKt.DEFAULT_BUFFER_SIZE);
        } catch (Throwable th) {
            return null;
        }
        String line;
        try {
            line = reader.readLine();
        } catch (Throwable th) {
            try { CloseableKt.closeFinally(reader, th); } catch (Throwable ignored) {}
            return null;
        }
        try {
            reader.close();
            if (line == null) return null;
            // Format: pid (comm) state ... field14=utime field15=stime (1-based)
            // Skip past the ')' closing the comm field, which may contain spaces
            String afterComm = line.substring(line.lastIndexOf(')') + 1);
            String trimmed = StringsKt.trim(afterComm).toString();
            // Split on runs of whitespace
            List<String> parts;
            Matcher matcher = Pattern.compile("\\s+").matcher(trimmed);
            if (!matcher.find()) {
                parts = CollectionsKt.listOf(trimmed);
            } else {
                ArrayList<String> pieces = new ArrayList<>(10);
                int start = 0;
                do {
                    pieces.add(trimmed.subSequence(start, matcher.start()).toString());
                    start = matcher.end();
                } while (matcher.find());
                pieces.add(trimmed.subSequence(start, trimmed.length()).toString());
                parts = pieces;
            }
            // After comm: state(0), ppid(1), pgrp(2), session(3), tty(4), tpgid(5),
            //             flags(6), minflt(7), cminflt(8), majflt(9), cmajflt(10),
            //             utime(11), stime(12)
            if (parts.size() < 13) return null;
            Long utime = StringsKt.toLongOrNull(parts.get(11));
            if (utime == null) return null;
            Long stime = StringsKt.toLongOrNull(parts.get(12));
            if (stime == null) return null;
            return utime + stime;
        } catch (Throwable th) {
            return null;
        }
    }

    /** Read the hottest thermal zone temperature in °C from /sys/class/thermal, or null. */
    private static Double readTemperatureCelsius() {
        // Returns the highest plausible reading across matching zones, or null when none qualifies
        // or anything throws.
        try {
            File thermalDir = new File("/sys/class/thermal");
            if (!thermalDir.isDirectory()) return null;
            // listFiles yields null when the directory cannot be listed.
            File[] zones = thermalDir.listFiles(new ThermalZoneFilter());
            if (zones == null) return null;

            Double hottest = null;
            for (File zone : zones) {
                File tempFile = new File(zone, "temp");
                if (!tempFile.canRead()) continue;
                InputStreamReader reader = new InputStreamReader(new FileInputStream(tempFile), Charsets.UTF_8);
                String raw;
                try {
                    raw = TextStreamsKt.readText(reader);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(reader, th);
                    // A read error in one zone ends the whole scan with null rather than skipping
                    // that zone.
                    return null;
                }
                reader.close();
                Long millDegrees = StringsKt.toLongOrNull(StringsKt.trim(raw).toString());
                if (millDegrees == null) continue;

                double celsius;
                // The unit is guessed from magnitude: 45000 becomes 45.0 (milli), 45 stays 45.0,
                // and 450 becomes 45.0 (deci); exactly 1000 falls to the deci branch and gives
                // 100.0.
                if (millDegrees > 1000L) {
                    celsius = (double) millDegrees / 1000.0;   // millidegrees Celsius
                } else if (millDegrees <= 200L) {
                    celsius = millDegrees.doubleValue();         // already Celsius
                } else {
                    celsius = (double) millDegrees / 10.0;      // deciCelsius
                }
                // Readings outside -40 to 150 °C are ignored and never replace the current
                // maximum.
                if (celsius >= -40.0 && celsius <= 150.0) {
                    if (hottest == null || celsius > hottest) {
                        hottest = celsius;
                    }
                }
            }
            return hottest;
        } catch (Throwable th) {
            // Any failure while scanning the zones yields no temperature
            return null;
        }
    }

    /** Read disk usage for app data directory via StatFs. Returns (used_percent, free_gb). */
    private Pair<Double, Double> readDiskUsage() {
        // StatFs reports the filesystem holding the external files directory, or the internal
        // files directory when external storage is unavailable.
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) dir = context.getFilesDir();
            StatFs stat = new StatFs(dir.getAbsolutePath());
            long totalBytes = stat.getTotalBytes();
            long availBytes = stat.getAvailableBytes();
            // A non-positive total returns null, avoiding a division by zero.
            if (totalBytes <= 0) return null;
            long usedBytes = totalBytes - availBytes;
            double usedPercent = (double) usedBytes / (double) totalBytes * 100.0;
            // Free space is in binary gigabytes: 5,368,709,120 available bytes gives 5.0.
            double freeGb = (double) availBytes / (1024.0 * 1024.0 * 1024.0);
            return new Pair<>(usedPercent, freeGb);
        } catch (Throwable t) {
            // Any failure is logged as a warning and the disk keys are left out.
            Log.w(LOG_TAG, "disk stats failed", t);
            return null;
        }
    }
}
