/*
 * Bundles several unrelated jobs in one Runnable, with type choosing the job and target holding
 * the object it works on. Types 0, 1 and 2 are periodic: each run re-posts the same instance on
 * the target's handler. The kiosk watchdog repeats every 2 s, the engine health check every 15 s
 * while the activity stays resumed, and metrics every poll interval. Type 3 refreshes a database
 * invalidation tracker through queryInvalidatedTableIds and notifies its observers. Types 4, 5 and
 * the default run a deferred task, deliver a posted LiveData value and complete a Worker's future.
 */
package app.kiosk;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.work.Worker;

import com.bravavex.spot_player.KioskService;
import com.bravavex.spot_player.MainActivity;

import app.metrics.SpotMetricsMonitor;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import kotlin.collections.SetsKt;
import kotlin.collections.builders.SetBuilder;
import kotlin.io.CloseableKt;

import query.SqlQuery;

import room.InvalidationTracker;
import room.ObserverWrapper;

import sqlite.SqliteDatabase;
import sqlite.SqliteStatement;

import tasks.DeferredTask;

public final class TaskRunnable implements Runnable {

    /**
     * Selects the branch of run. target must be of the class that branch casts to, or the cast
     * throws ClassCastException.
     */
    public final int type;
    public final Object target;

    public TaskRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    // Reads the ids of invalidated tables and clears their flags afterwards.
    public Set<Integer> queryInvalidatedTableIds() {
        // Called only from type 3, inside the transaction it opens. Column 0 of each invalidated
        // row is taken as a table id.
        InvalidationTracker tracker = (InvalidationTracker) this.target;
        SetBuilder<Integer> tableIds = new SetBuilder<>();
        Cursor cursor = tracker.database.query(
                new SqlQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;", 2));
        try {
            while (cursor.moveToNext()) {
                tableIds.add(cursor.getInt(0));
            }
        } catch (Throwable e) {
            CloseableKt.closeFinally(cursor, e);
            throw e;
        }
        cursor.close();
        Set<Integer> invalidatedTableIds = SetsKt.build(tableIds);
        // The cleanup statement runs only when some table was invalidated, so a refresh with no
        // changes issues no write. A missing statement throws IllegalStateException, which type 3
        // catches and logs.
        if (!invalidatedTableIds.isEmpty()) {
            if (tracker.cleanupStatement == null) {
                throw new IllegalStateException("Required value was null.");
            }
            SqliteStatement statement = tracker.cleanupStatement;
            if (statement == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            statement.executeUpdateDelete();
        }
        return invalidatedTableIds;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                // Watchdog tick of the kiosk service
                KioskService kioskService = (KioskService) this.target;
                try {
                    KioskService.ensureForeground(kioskService);
                } catch (Exception e) {
                    Log.e("SpotKioskService", "Watchdog tick failed: " + e.getMessage(), e);
                }
                // Re-posts even after a failed tick, so the watchdog keeps running every 2000 ms
                // until its callbacks are removed.
                kioskService.handler.postDelayed(this, 2000L);
                return;
            }
            case 1: {
                // Health check of the Flutter engine while the activity is resumed
                final MainActivity mainActivity = (MainActivity) this.target;
                final Handler handler = mainActivity.resumeHandler;
                // Once the activity is paused, finishing or destroyed, the check returns without
                // re-posting, which ends the loop.
                if (mainActivity.resumed && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    FlutterEngine flutterEngine = mainActivity.flutterEngine;
                    DartExecutor dartExecutor = flutterEngine != null ? flutterEngine.getDartExecutor() : null;
                    if (dartExecutor == null || !dartExecutor.isExecutingDart()) {
                        // Counts consecutive checks that find no running Dart executor, and a
                        // healthy check resets the count. Example: detached at one check (1/2) and
                        // still detached 15 s later (2/2) stops the loop and schedules a restart
                        // in 600 ms.
                        mainActivity.retryCount++;
                        Log.e("SpotMainActivity", "Flutter engine is detached while MainActivity is resumed (" + mainActivity.retryCount + "/2)");
                        if (mainActivity.retryCount >= 2) {
                            // resumed is cleared and this callback is removed, so no further check
                            // runs before the restart.
                            mainActivity.resumed = false;
                            handler.removeCallbacks(this);
                            mainActivity.scheduleSelfRestart(600L);
                            return;
                        }
                    } else {
                        mainActivity.retryCount = 0;
                    }
                    handler.postDelayed(this, 15000L);
                    return;
                }
                return;
            }
            case 2: {
                SpotMetricsMonitor sampler = (SpotMetricsMonitor) this.target;
                try {
                    sampler.emitMetrics();
                } catch (Throwable th) {
                    Log.w("SpotMetrics", "metric sample failed", th);
                }
                // The next sample is posted one poll interval later even if this one threw.
                sampler.mainHandler.postDelayed(this, SpotMetricsMonitor.POLL_INTERVAL_MS);
                return;
            }
            case 3: {
                // Refresh of the invalidation tracker, notifying observers of changed tables
                InvalidationTracker tracker = (InvalidationTracker) this.target;
                // The read lock covers only the query and is released in finally, so observers are
                // notified outside it.
                final Lock readLock = tracker.database.readWriteLock.readLock();
                readLock.lock();
                Set invalidatedTableIds;
                try {
                    // compareAndSet consumes the pending flag, so only one of several queued
                    // refreshes does the work. The refresh is also skipped when initialization
                    // fails or the writable database is already in a transaction.
                    if (!tracker.ensureInitialization() || !tracker.pendingRefresh.compareAndSet(true, false)
                            || tracker.database.getOpenHelper().getWritableDatabase().inTransaction()) {
                        return;
                    }
                    final SqliteDatabase database = tracker.database.getOpenHelper().getWritableDatabase();
                    database.beginTransactionNonExclusive();
                    try {
                        invalidatedTableIds = queryInvalidatedTableIds();
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                } catch (IllegalStateException | SQLiteException e2) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e2);
                    invalidatedTableIds = SetsKt.emptySet();
                } finally {
                    readLock.unlock();
                }
                if (!invalidatedTableIds.isEmpty()) {
                    // Each observer receives the full set of invalidated ids while the observer
                    // map is locked.
                    synchronized (tracker.observerMap) {
                        Iterator<Map.Entry<Object, ObserverWrapper>> it = tracker.observerMap.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                return;
                            }
                            it.next().getValue().notifyTables(invalidatedTableIds);
                        }
                    }
                }
                return;
            }
            case 4:
                ((DeferredTask) this.target).execute();
                return;
            case 5: {
                // Delivers the pending value of a posted LiveData update
                LiveData liveData = (LiveData) this.target;
                Object newValue;
                synchronized (liveData.mDataLock) {
                    newValue = liveData.mPendingData;
                    // Resetting to NOT_SET marks that no value is pending. setValue is called only
                    // after the lock is released.
                    liveData.mPendingData = LiveData.NOT_SET;
                }
                liveData.setValue(newValue);
                return;
            }
            default: {
                Worker worker = (Worker) this.target;
                try {
                    // The value returned by doWork, or the throwable it raises, completes the
                    // worker's future.
                    worker.mFuture.set(worker.doWork());
                } catch (Throwable th) {
                    worker.mFuture.setException(th);
                }
                return;
            }
        }
    }
}
