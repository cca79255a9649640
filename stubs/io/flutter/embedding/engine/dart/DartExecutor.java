// Stand-in for Flutter's DartExecutor (a host program, not rebuilt here): no Dart runs; the
// messenger's caller acts as the Dart side from the moment the engine exists.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    /**
     * Always true; Flutter's reports whether an entrypoint has run.
     */
    public boolean isExecutingDart() {
        return true;
    }
}
