package com.bravavex.spot_player;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android launches it, then, as the Dart side, calls a few
 * channel methods and listens once to the metrics channel, printing each reply. Run it with
 * `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static List<String> launchAndCall() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        DartSide dart = new DartSide(activity);
        List<String> lines = new ArrayList<>();
        lines.add("settings.getKioskMode -> " + dart.call("settings", "getKioskMode", null));
        lines.add("settings.getDisplayCapabilities -> " + dart.call("settings", "getDisplayCapabilities", null));
        lines.add("display.currentRotation -> " + dart.call("display", "currentRotation", null));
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
