// Stand-in for WorkManager (not served): unique periodic work, run for real on the main looper.
// A new worker runs at once and then every period until the work is cancelled; enqueueing a name
// that is already enqueued keeps the existing work.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> uniqueWork = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // WorkManager keeps one instance per process; this stub makes a fresh one, with no work,
        // for each new application context.
        if (instance == null || instance.context != appContext) {
            instance = new WorkManager(appContext);
        }
        return instance;
    }

    public void enqueueUniquePeriodicWork(
            final String uniqueWorkName, final Class<? extends Worker> workerClass, final long repeatIntervalMillis) {
        if (uniqueWork.containsKey(uniqueWorkName)) {
            return;
        }
        Runnable periodicRun = new Runnable() {
            @Override
            public void run() {
                try {
                    workerClass.getConstructor(Context.class, WorkerParameters.class)
                            .newInstance(context, new WorkerParameters())
                            .startWork();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + workerClass.getName(), e);
                }
                // The worker may have cancelled its own work while it ran.
                if (uniqueWork.get(uniqueWorkName) == this) {
                    handler.postDelayed(this, repeatIntervalMillis);
                }
            }
        };
        uniqueWork.put(uniqueWorkName, periodicRun);
        handler.post(periodicRun);
    }

    public void cancelUniqueWork(String uniqueWorkName) {
        Runnable periodicRun = uniqueWork.remove(uniqueWorkName);
        if (periodicRun != null) {
            handler.removeCallbacks(periodicRun);
        }
    }
}
