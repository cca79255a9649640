// Stand-in for WorkManager's Worker (WorkManager is not served): startWork runs doWork through
// app.kiosk.TaskRunnable's worker branch, which completes mFuture with its result.
package androidx.work;

import android.content.Context;

import app.kiosk.TaskRunnable;

import com.google.common.util.concurrent.SettableFuture;

public abstract class Worker extends ListenableWorker {
    public final SettableFuture<Result> mFuture = SettableFuture.create();
    private final Context appContext;

    /**
     * params is dropped here; WorkManager's worker keeps it for getId, getInputData and similar
     * calls.
     */
    public Worker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
    }

    public final Context getApplicationContext() {
        return appContext.getApplicationContext();
    }

    public abstract Result doWork();

    /** Runs doWork on the calling thread; the future holds its result or its error. */
    public final SettableFuture<Result> startWork() {
        new TaskRunnable(6, this).run();
        return mFuture;
    }
}
