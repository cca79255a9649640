// Stand-in for Flutter's LifecycleChannel (a host program, not rebuilt here): with no Dart side
// running, there is nobody to tell of the lifecycle state.
package io.flutter.embedding.engine.systemchannels;

public class LifecycleChannel {
    public void appIsResumed() {
    }
}
