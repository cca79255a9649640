// Stand-in for WorkManager's successful Result (WorkManager is not served), with its output data.
package work;

public final class WorkResult {
    public final WorkData outputData;

    public WorkResult(WorkData outputData) {
        this.outputData = outputData;
    }
}
