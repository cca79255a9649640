/*
 * Runs Start.launchAndCall and checks each line by position: kiosk on by default, the 320x470
 * Robolectric display as the current resolution, rotation 0, and a metrics event with a timestamp.
 */
package com.bravavex.spot_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startPrintsTheRepliesOfTheLaunchedApp() {
        List<String> lines = Start.launchAndCall();
        assertEquals("settings.getKioskMode -> true", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).contains("currentResolution={width=320, height=470}"));
        assertEquals("display.currentRotation -> 0", lines.get(2));
        assertTrue(lines.get(3), lines.get(3).contains("timestamp_ms="));
    }
}
