// Stand-in for WorkManager's Data (WorkManager is not served); the program only uses the empty one.
package androidx.work;

public final class Data {
    public static final Data EMPTY = new Data();

    private Data() {}
}
