// Stand-in for WorkManager's Data (WorkManager is not served); the program only uses the empty one.
package work;

public final class WorkData {
    public static final WorkData EMPTY = new WorkData();

    private WorkData() {}
}
