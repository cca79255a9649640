/*
 * Holds one process-wide integer state and tells weakly referenced listeners, each on its own
 * executor, when it changes. The constructor queues start-up work on a background executor, and
 * getInstance creates the shared instance lazily. getState reads under the lock. setState prunes
 * collected listeners, updates the state under the lock and then posts one kind-0 TaskRunnable per
 * listener.
 */
package app.dispatch;

import android.content.Context;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public final class StateNotifier {
    public static StateNotifier instance;
    public final Executor executor;
    public final CopyOnWriteArrayList listeners;
    public final Object lock;
    public boolean notified;
    public int state;

    public StateNotifier(Context context) {
        this.executor = Platform.backgroundExecutor();
        this.listeners = new CopyOnWriteArrayList();
        this.lock = new Object();
        this.state = 0;
        this.executor.execute(new ContextTask(this, 1, context));
    }

    public static synchronized StateNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new StateNotifier(context);
        }
        return instance;
    }

    public final int getState() {
        int i;
        synchronized (this.lock) {
            i = this.state;
        }
        return i;
    }

    public final void setState(int i) {
        // Drop listeners whose referent has been collected.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ListenerRef ref = (ListenerRef) it.next();
            if (ref.listener.get() == null) {
                this.listeners.remove(ref);
            }
        }
        Iterator it2;
        synchronized (this.lock) {
            // The first call always notifies, even when the value equals the initial 0; after
            // that, a repeated value is dropped without notifying.
            if (this.notified && this.state == i) {
                return;
            }
            this.notified = true;
            this.state = i;
            it2 = this.listeners.iterator();
        }
        // Notification happens outside the lock, and the snapshot iterator is used, so listeners
        // added after the update are not told of this change.
        while (it2.hasNext()) {
            ListenerRef listenerRef = (ListenerRef) it2.next();
            listenerRef.executor.execute(new TaskRunnable(0, listenerRef));
        }
    }
}
