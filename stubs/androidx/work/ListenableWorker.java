// Stand-in for WorkManager's ListenableWorker (WorkManager is not served): the base of Worker, and
// the Result that a worker hands back; the program only hands back success.
package androidx.work;

public abstract class ListenableWorker {
    public abstract static class Result {
        public static final class Success extends Result {
            public final Data outputData;

            public Success(Data outputData) {
                this.outputData = outputData;
            }
        }
    }
}
