// Stand-in for a deferred library task that app.kiosk.TaskRunnable type 4 executes.
package tasks;

public interface DeferredTask {
    void execute();
}
