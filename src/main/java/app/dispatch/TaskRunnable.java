/*
 * Bundles many unrelated small jobs into one Runnable type: kind picks a branch in run and target
 * is cast to the type that branch expects. Kind 0 is the listener task posted by
 * StateNotifier.setState and applies a new network type to a bandwidth estimator. Other kinds
 * cover audio session setup, player events, message delivery, codec flush counting, frame pacing,
 * lifecycle dispatch and calls into library helpers. The two PlayerCore constructors fix kind at 2
 * and 3.
 */
package app.dispatch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.CoroutineWorker;

import app.analytics.EventCollector;
import app.analytics.ListenerEvent;
import app.audio.AudioRenderer;
import app.audio.AudioTrackOutput;
import app.bandwidth.BandwidthEstimator;
import app.bandwidth.MeterListener;
import app.bandwidth.SampleWindow;
import app.codec.CodecCallback;
import app.connectivity.NetworkStreamHandler;
import app.display.FrameDriver;
import app.display.FramePacer;
import app.display.VsyncWaiter;
import app.futures.CancelledState;
import app.media.AudioServices;
import app.network.NetworkWatcher;
import app.player.AudioSetup;
import app.player.CollectorEvent;
import app.player.PlaybackFailure;
import app.player.PlayerCore;
import app.player.TargetMessage;
import app.queue.TaskQueue;
import app.session.SessionController;
import app.tasks.QueuedTask;
import app.text.Strings;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugins.webviewflutter.InstanceManager;
import io.sentry.android.core.anr.AnrProfilingIntegration;
import io.sentry.android.core.internal.modules.AssetsModulesLoader;
import io.sentry.android.ndk.NdkScopeObserver;
import io.sentry.android.replay.ReplayIntegration;
import io.sentry.android.replay.RootViewsSpy;
import io.sentry.android.replay.screenshot.PixelCopyStrategy;
import io.sentry.logger.LoggerBatchProcessor;
import io.sentry.metrics.MetricsBatchProcessor;

import java.util.ArrayList;
import java.util.Locale;

/** Runs one of several small tasks, selected by {@code kind}, against {@code target}. */
public final class TaskRunnable implements Runnable {
    /**
     * Set at construction; values above 28 fall to the default branch, which expects a
     * CoroutineWorker.
     */
    public final int kind;
    public final Object target;

    public TaskRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ListenerRef listenerRef = (ListenerRef) this.target;
                // The listener is held weakly; if it has been collected, the task does nothing.
                MeterListener meterListener = (MeterListener) listenerRef.listener.get();
                if (meterListener != null) {
                    // Reads the notifier's state when the task runs, not the value given to
                    // setState, so a newer value that has already landed is the one applied.
                    int networkType = listenerRef.notifier.getState();
                    BandwidthEstimator estimator = meterListener.meter;
                    synchronized (estimator) {
                        int currentType = estimator.networkType;
                        // Applies only when the estimator has no type yet or resets on changes,
                        // and only when the type differs or the country is still unknown. Example:
                        // stored type 0, new type 2, country null, so every condition passes.
                        if ((currentType == 0 || estimator.resetOnNetworkChange) && (currentType != networkType || estimator.countryCode == null)) {
                            estimator.networkType = networkType;
                            // Types 0, 1 and 8 only record the new type and leave the estimate and
                            // samples untouched.
                            if (networkType != 1 && networkType != 0 && networkType != 8) {
                                if (estimator.countryCode == null) {
                                    String deviceInfo = DeviceInfo.description;
                                    String networkCountryIso = null;
                                    Context context = estimator.context;
                                    if (context != null) {
                                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                                        if (telephonyManager != null) {
                                            networkCountryIso = telephonyManager.getNetworkCountryIso();
                                        }
                                    }
                                    // Fall back to the locale's country when the network reports none.
                                    if (TextUtils.isEmpty(networkCountryIso)) {
                                        networkCountryIso = Locale.getDefault().getCountry();
                                    }
                                    // The country is resolved once and then cached, since this
                                    // block runs only while countryCode is null.
                                    estimator.countryCode = Strings.toUpperInvariant(networkCountryIso);
                                }
                                // Resets the estimate to the starting value for this network type,
                                // then reports it with the time since the current sample began and
                                // the bytes seen so far.
                                estimator.bitrateEstimate = estimator.initialEstimate(networkType);
                                estimator.clock.getClass();
                                long now = SystemClock.elapsedRealtime();
                                // Elapsed time counts only while a stream is active. Example:
                                // sampleStartMs 1000 and now 4500 give 3500; with no active stream
                                // it is 0.
                                int elapsed = estimator.activeStreams > 0 ? (int) (now - estimator.sampleStartMs) : 0;
                                long bytes = estimator.sampleBytes;
                                long bitrate = estimator.bitrateEstimate;
                                estimator.reportEstimate(elapsed, bytes, bitrate);
                                // Starts a fresh sample at now and clears the byte and time
                                // totals, so traffic from the old network does not bias the new
                                // estimate.
                                estimator.sampleStartMs = now;
                                estimator.totalBytes = 0L;
                                estimator.totalElapsedMs = 0L;
                                estimator.sampleBytes = 0L;
                                SampleWindow samples = estimator.samples;
                                // Empties the sample window and resets its order, index and
                                // weight.
                                samples.entries.clear();
                                samples.sortOrder = -1;
                                samples.nextIndex = 0;
                                samples.totalWeight = 0;
                            }
                        }
                    }
                    return;
                }
                return;
            case 1:
                AudioSetup setup = (AudioSetup) this.target;
                ObservableValue sessionValue = setup.sessionState;
                Context appContext = setup.context;
                String deviceSummary = DeviceInfo.description;
                // generateAudioSessionId returns -1 on failure, and that is stored as 0.
                int sessionId = AudioServices.audioManager(appContext).generateAudioSessionId();
                if (sessionId == -1) {
                    sessionId = 0;
                }
                Integer sessionIdValue = sessionId;
                // The value is set here on the calling thread; the change notice is posted to the
                // value's handler only while its looper thread is alive, and is otherwise dropped.
                sessionValue.value = sessionIdValue;
                ValueChange change = new ValueChange(sessionValue, sessionIdValue, 0);
                LoopHandler loopHandler = (LoopHandler) sessionValue.handler;
                if (loopHandler.handler.getLooper().getThread().isAlive()) {
                    loopHandler.post(change);
                    return;
                }
                return;
            case 2:
                EventCollector collector = ((PlayerCore) this.target).collector;
                collector.sendEvent(collector.currentTime(), 1034, new CollectorEvent(17));
                return;
            case 3:
                TargetMessage message = (TargetMessage) this.target;
                try {
                    // Keeps the checked catch clause below valid.
                    if (false) {
                        throw (PlaybackFailure) null;
                    }
                    synchronized (message) {}
                    try {
                        // markProcessed(true) runs in finally, so the message is marked even when
                        // the handler throws.
                        message.target.handleMessage(message.type, message.payload);
                    } finally {
                        message.markProcessed(true);
                    }
                    return;
                } catch (PlaybackFailure failure) {
                    // A PlaybackFailure is logged and rethrown unchecked, so it still ends this
                    // run.
                    Platform.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", failure);
                    throw new RuntimeException(failure);
                }
            case 4:
                EventCollector eventCollector = (EventCollector) this.target;
                eventCollector.sendEvent(eventCollector.currentTime(), 1028, new CollectorEvent(26));
                // The event is sent before the listeners are released.
                eventCollector.listeners.release();
                return;
            case 5:
                ListenerList listenerList = (ListenerList) this.target;
                listenerList.sendEvent(-1, new ListenerEvent(22));
                return;
            case 6:
                AudioTrackOutput output = (AudioTrackOutput) this.target;
                long duration = output.idleDuration;
                // Once idleDuration reaches 300000, the renderer is flagged for reset and the
                // count restarts at 0; below that nothing changes.
                if (duration >= 300000) {
                    ((AudioRenderer) output.listener.owner).pendingReset = true;
                    output.idleDuration = 0L;
                    return;
                }
                return;
            case 7:
                TaskQueue taskQueue = (TaskQueue) this.target;
                ArrayList pending = taskQueue.pending;
                // Runs queued actions in order while nothing is current, rechecking each pass, so
                // if an action leaves current non-null the loop stops with the rest still pending.
                // The head is removed only after its action returns, so one that throws stays at
                // the front.
                while (true) {
                    boolean empty = pending.isEmpty();
                    if (!empty && (taskQueue.current == null)) {
                        ((QueuedTask) pending.get(0)).action.run();
                        pending.remove(0);
                    } else {
                        return;
                    }
                }
            case 8:
                ((NetworkWatcher) this.target).refresh();
                return;
            case 9:
                NetworkStreamHandler streamHandler = (NetworkStreamHandler) this.target;
                EventChannel.EventSink eventSink = streamHandler.sink;
                ConnectivityManager connectivityManager = (ConnectivityManager) streamHandler.owner.connectivityManager;
                // Sends the capabilities of the currently active network, turned into a type list,
                // to the event sink.
                eventSink.success(NetworkWatcher.toTypeList(connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork())));
                return;
            case 10:
                CodecCallback callback = (CodecCallback) this.target;
                // Each run consumes one pending flush, and flushNow runs only when the count
                // reaches exactly 0. Example: 2 becomes 1 and nothing happens; the next run takes
                // 1 to 0 and flushes. Below 0, an IllegalStateException is stored as pending
                // rather than thrown. After shutdown nothing changes.
                synchronized (callback.lock) {
                    if (!callback.shutDown) {
                        long remaining = callback.pendingFlushCount - 1;
                        callback.pendingFlushCount = remaining;
                        if (remaining <= 0) {
                            if (remaining < 0) {
                                IllegalStateException illegalStateException = new IllegalStateException();
                                synchronized (callback.lock) {
                                    callback.pendingException = illegalStateException;
                                }
                            } else {
                                callback.flushNow();
                            }
                        }
                    }
                }
                return;
            case 11:
                ((HandlerThread) this.target).quit();
                return;
            case 12:
                ((SessionController) this.target).update();
                return;
            case 13:
                ((FrameDriver) this.target).scheduler.schedule();
                return;
            case 14:
                ((FramePacer) this.target).pendingFrames--;
                return;
            case 15:
                VsyncWaiter waiter = (VsyncWaiter) this.target;
                // Registers the waiter itself as the callback for the next vsync.
                waiter.choreographer.postVsyncCallback(waiter);
                return;
            case 16:
                ((androidx.fragment.app.I_2) this.target).invalidateMenu();
                return;
            case 17:
                androidx.activity.m_2 drawnReporter = (androidx.activity.m_2) this.target;
                // The stored runnable runs once and is then cleared, so running this task again
                // does nothing.
                Runnable runnable = drawnReporter.i;
                if (runnable != null) {
                    runnable.run();
                    drawnReporter.i = null;
                    return;
                }
                return;
            case 18:
                ProcessLifecycleOwner processLifecycleOwner = (ProcessLifecycleOwner) this.target;
                androidx.lifecycle.v_2 registry = processLifecycleOwner.m;
                int resumed = processLifecycleOwner.i;
                ProcessLifecycleOwner sharedOwner = ProcessLifecycleOwner.p;
                // When the counter in i is 0, j is set and ON_PAUSE is dispatched; then, if h_2 is
                // also 0 and j is set, ON_STOP is dispatched and k is set.
                if (resumed == 0) {
                    processLifecycleOwner.j = true;
                    registry.e(androidx.lifecycle.m_2.ON_PAUSE);
                }
                if (processLifecycleOwner.h_2 == 0 && processLifecycleOwner.j) {
                    registry.e(androidx.lifecycle.m_2.ON_STOP);
                    processLifecycleOwner.k = true;
                    return;
                }
                return;
            case 19:
                // Kinds 19 to 28 only forward target to a helper on its class.
                PlatformViewsController.b((PlatformViewsController) this.target);
                return;
            case 20:
                InstanceManager.a((InstanceManager) this.target);
                return;
            case 21:
                AnrProfilingIntegration.a((AnrProfilingIntegration) this.target);
                return;
            case 22:
                AssetsModulesLoader.a((AssetsModulesLoader) this.target);
                return;
            case 23:
                NdkScopeObserver.a((NdkScopeObserver) this.target);
                return;
            case 24:
                ReplayIntegration.b((ReplayIntegration) this.target);
                return;
            case 25:
                ((RootViewsSpy.Companion) null).a((RootViewsSpy) this.target);
                return;
            case 26:
                PixelCopyStrategy.d((PixelCopyStrategy) this.target);
                return;
            case 27:
                LoggerBatchProcessor.a((LoggerBatchProcessor) this.target);
                return;
            case 28:
                MetricsBatchProcessor.a((MetricsBatchProcessor) this.target);
                return;
            default:
                CoroutineWorker coroutineWorker = (CoroutineWorker) this.target;
                // When the result held by m is a CancelledState, l is cancelled with no cause;
                // otherwise nothing happens.
                if (coroutineWorker.m.result instanceof CancelledState) {
                    coroutineWorker.l.cancel(null);
                    return;
                }
                return;
        }
    }

    /**
     * Fixes kind 2 for a player event; the int argument is not stored.
     */
    public TaskRunnable(PlayerCore player, int ignored) {
        this.kind = 2;
        this.target = player;
    }

    /**
     * Only the message is kept as target; the player argument is not stored.
     */
    public TaskRunnable(PlayerCore player, TargetMessage message) {
        this.kind = 3;
        this.target = message;
    }
}
