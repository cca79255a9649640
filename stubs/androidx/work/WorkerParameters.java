// Stand-in for WorkManager's WorkerParameters (WorkManager is not served): the stand-in passes no
// parameters to its workers.
package androidx.work;

public final class WorkerParameters {
}
