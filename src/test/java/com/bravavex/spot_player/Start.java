/*
 * Launches the app and collects the replies to a fixed sequence of channel calls, one line each.
 * StartTest asserts these lines by index, so their order and prefixes must stay as they are.
 */
package com.bravavex.spot_player;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android launches it, then, as the Dart side, calls a few
 * channel methods and listens once to the metrics channel, printing each reply. Run it with
 * `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static List<String> launchAndCall() {
        DartSide dart = new DartSide(Device.launch());
        List<String> lines = new ArrayList<>();
        lines.add("settings.getKioskMode -> " + dart.call("settings", "getKioskMode", null));
        lines.add("settings.getDisplayCapabilities -> " + dart.call("settings", "getDisplayCapabilities", null));
        lines.add("display.currentRotation -> " + dart.call("display", "currentRotation", null));
        // No looper time passes between listen and cancel, so an event is recorded only if the
        // metrics stream sends it during those calls; StartTest expects that event to carry
        // timestamp_ms.
        DartSide.Events metrics = dart.listen("metrics");
        dart.cancel("metrics");
        lines.add("metrics event -> " + metrics.received);
        return lines;
    }

    @Test
    public void start() {
        for (String line : launchAndCall()) {
            System.out.println(line);
        }
    }
}
