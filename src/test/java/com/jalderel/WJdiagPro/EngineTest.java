/*
 * Opens the Engine module after Host.connect, which takes optional swaps in the form "request =
 * reply" that change the stubbed replies. One case checks identify, the fault rows, one fault's
 * freeze-frame detail and a second read. The other covers a wrong engine, an empty fault list and
 * a fault request that keeps failing.
 */
package com.jalderel.WJdiagPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Identify the diesel engine, read its fault codes and a fault's freeze frame. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * A request and reply pair, passed as a swap in the second test.
     */
    private static final String FAULTS = "18 02 FF 00 = 58 03 04 01 E2 02 01 24 03 80 68";

    private static void openEngine(String... swaps) throws Exception {
        Host.connect(swaps);
        Host.step("Engine");
    }

    @Test
    public void identifiesTheEngineAndShowsItsFaultsAndAFreezeFrame() throws Exception {
        openEngine();
        List<String> info = Host.step("Identify");
        assertTrue(info.toString(), info.containsAll(Arrays.asList("Diesel Motor", "186420 Km", "BOSCH", "2002 Year", "Vin: 1J8GWE8G52Y512345", "Ecm: 56044567AB")));
        // Back from child 3 returns to the module screen, where Read fault codes is tapped.
        Host.step("back");
        String rows = "P0401|EGR flow insufficient|P0201|Injector circuit - cylinder 1|P0380|Glow plug circuit";
        String shown = String.join("|", Host.step("Read fault codes"));
        assertTrue(shown, shown.contains(rows));
        shown = String.join("|", Host.step("P0401"));
        assertTrue(shown, shown.contains("P0401 Present|Defect|Below minimum threshold|Freq|3|RPM|750 rpm|Qty|7.45 mg/stroke|ECT|86 °C|Battery|13.9 V"));
        Host.step("back");
        // Two backs leave the detail and the fault screen for the module screen; Read again must
        // then give the same three rows.
        Host.step("back");
        shown = String.join("|", Host.step("Read again"));
        assertTrue(shown, shown.contains(rows));
    }

    @Test
    public void reportsAWrongEngineNoFaultsAndFiveBadReplies() throws Exception {
        openEngine("1A 87 = 5A 87 35 36 30 34", "1A 87 = 5A 87 35 36 30 33", FAULTS, "18 02 FF 00 = 58 00");
        List<String> shown = Host.step("Identify");
        assertTrue(shown.toString(), shown.contains("toast: Wrong Motor") && !shown.contains("Diesel Motor"));
        Host.step("back");
        assertTrue(Host.step("Read fault codes").contains("No fault codes"));
        // A fresh connection with a BUS ERROR reply to the fault request.
        openEngine(FAULTS, "18 02 FF 00 = BUS ERROR");
        shown = Host.step("Read fault codes");
        assertTrue(shown.toString(), shown.contains("toast: No answer/error from ELM") && !shown.contains("No fault codes"));
        String log = ((BT) ReflectionHelpers.getField(Host.activity, "bluetooth")).readResponse();
        // The read must send the fault request exactly five times. Splitting on the sent line
        // gives one more piece than it has matches, so 6 pieces means 5 sends.
        assertEquals(log, 5, log.split("-> 18 02 FF 00").length - 1);
    }
}
