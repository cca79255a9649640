// Stand-in for androidx.lifecycle.LiveData (not served as a jar): the pending value that a posted
// update leaves for app.kiosk.TaskRunnable type 5, and the current value it sets.
package androidx.lifecycle;

public class LiveData<T> {
    public static final Object NOT_SET = new Object();

    public final Object mDataLock = new Object();
    public volatile Object mPendingData = NOT_SET;
    private volatile Object mData = NOT_SET;

    /**
     * Only stores the value; androidx LiveData also asserts the main thread and dispatches to
     * active observers.
     */
    public void setValue(T value) {
        mData = value;
    }
}
