// Host part for running on this machine: the launcher. Runs the app under Robolectric on the
// vehicle file -Dvehicle with the log server started, performs each step of -Dtaps (';' between
// steps: the visible text to tap, "back", or "type:TEXT") and prints "== STEP", the screen's texts
// and "toast: ..." lines after each.
package com.jalderel.WJdiagPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        LogServer.start();
        Host.launch(System.getProperty("vehicle"));
        Host.waitQuiet();
        System.out.println("== start");
        Host.screen().forEach(System.out::println);
        for (String step : System.getProperty("taps", "").split(";")) {
            if (step.trim().isEmpty()) continue;
            System.out.println("== " + step.trim());
            try {
                Host.step(step.trim()).forEach(System.out::println);
            } catch (AssertionError notShown) {
                System.out.println(notShown.getMessage());
                return;
            }
        }
    }
}
