/*
 * Drives the engine test screens in two ways: by taps through Host, and by calling SaadaToast's
 * senders directly, as a worker would, so that MainActivity's Handler routes each message into
 * MootorDiiselTests. Only the first test connects. There the adapter's lastTraffic must not move
 * while every test entry is tapped, since none of them passes the licence check. The others use a
 * launch without a connection.
 */
package com.jalderel.WJdiagPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The engine tests stop at the licence check; their screens, fed through MainActivity's Handler. */
@RunWith(RobolectricTestRunner.class)
public class EngineTestsScreenTest {

    /**
     * Waits for pending messages and UI work to settle before reading the screen.
     */
    private static void assertShows(String rows) throws Exception {
        Host.waitQuiet();
        String shown = String.join("|", Host.screen());
        assertTrue(shown, shown.contains(rows));
    }

    @Test
    public void withoutALicenceNoEngineTestReachesTheAdapter() throws Exception {
        Host.connect();
        for (String step : new String[] {"Engine", "Engine tests"}) Host.step(step);
        // Traffic time after opening the menu; any test that reached the adapter would change it.
        long lastTraffic = Host.elm.lastTraffic;
        for (String step : new String[] {"Fuel Correction Test", "Injector Learn", "Maximum values", "EGR Solenoid", "back"}) Host.step(step);
        assertEquals(lastTraffic, Host.elm.lastTraffic);
    }

    @Test
    public void anActuatorTestOpenedWhileLiveDataClosesKeepsItsBack() throws Exception {
        Host.launch("stubs/vehicle/sample.txt");
        for (String step : new String[] {"Modules", "Engine", "Cylinder live data"}) Host.step(step);
        // Back, and the actuator test opened before the live data close timer ends.
        Host.activity.onBackPressed();
        Host.step("EGR Solenoid");
        assertTrue(Host.step("back").contains("Fuel Correction Test"));
    }

    @Test
    public void handlerMessagesFillTheTestScreens() throws Exception {
        Host.launch("stubs/vehicle/sample.txt");
        for (String step : new String[] {"Modules", "Engine", "Cylinder live data"}) Host.step(step);
        // Fetched by reflection so the test can post messages as a worker would and read the
        // screen's fields.
        SaadaToast toast = ReflectionHelpers.getField(Host.activity, "toast");
        MootorDiiselTests tests = ReflectionHelpers.getField(Host.activity, "dieselTests");
        toast.sendDieselTestStulem("61 41 02 F8 02 F6 02 FA 02 F3 02 FD 02 F8 00 23 FF EC 00 0A FF D3 00 14");
        assertShows("Average rpm|760|Cyl 1 rpm|758|Cyl 2 rpm|762|Cyl 3 rpm|755|Cyl 4 rpm|765|Cyl 5 rpm|760|"
                + "Cyl 1 fuel|0.35 mg|Cyl 2 fuel|-0.20 mg|Cyl 3 fuel|0.10 mg|Cyl 4 fuel|-0.45 mg|Cyl 5 fuel|0.20 mg");
        Host.step("back");
        ((Thread) ReflectionHelpers.getField(tests, "pollThread")).join();
        toast.sendDieselTestSil("61 50 00");
        assertShows("Injector 1|-|+|2|Injector 2|-|+|X|Injector 3|-|+|X|Injector 4|-|+|X|Injector 5|-|+|X");
        // States 0 1 2 0 0; each row's "-" steps up and "+" down, wrapping within 0..2.
        toast.sendDieselTestSil("61 50 00 01 02 00 00");
        Host.waitQuiet();
        LinearLayout screen = ReflectionHelpers.getField(tests, "container");
        String[] taps = {"-", "++", "-", "+", "--"};
        for (int row = 0; row < 5; row++) {
            // Rows sit at every second child from index 2; in each row child 1 is "-" and child 2
            // is "+". From states 0 1 2 0 0, the taps give 1, then 1→0→2, then 2→0, then 0→2, then
            // 0→1→2.
            for (char tap : taps[row].toCharArray()) ((LinearLayout) screen.getChildAt(2 + 2 * row)).getChildAt(tap == '-' ? 1 : 2).performClick();
        }
        assertShows("Injector 1|-|+|1|Injector 2|-|+|3|Injector 3|-|+|2|Injector 4|-|+|3|Injector 5|-|+|3");
        screen.getChildAt(0).performClick();
        // Tapping the first child stores the five states as two-digit values, 1 2 0 2 2 from the
        // trace above.
        assertEquals("01 02 00 02 02", ReflectionHelpers.getStaticField(MootorDiisel.class, "pid"));
        toast.sendMaximumValues("61 60 0E 8B", "61 61 11 F8", "61 62 00 B9");
        assertShows("Max Coolant Temp|99.2 °C|Max engine RPM|4600 rpm|Max Vechicle speed|185 km/h");
        Host.step("back");
        Host.step("EGR Solenoid");
        toast.sendAbsBleed("Actuating");
        assertShows("EGR Solenoid|Actuating|Back");
        // Code 17 shows the fixed "Test finished" toast.
        toast.sendDieselTests();
        Host.waitQuiet();
        assertEquals("Test finished", ShadowToast.getTextOfLatestToast());
    }
}
