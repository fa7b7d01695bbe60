package com.jalderel.WJdiagPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The transmission's identification, fault codes, details and adaptives. */
@RunWith(RobolectricTestRunner.class)
public class TransmissionTest {

    /**
     * Reply used for the details of P0740; one test also uses it cut after FE.
     */
    private static final String FREEZE_FRAME = "57 01 07 40 E0 03 12 05 03 00 03 04 03 07 3A 06 FE 8A 5C 00 00 00 00 00 00 00 00 00";

    /** Runs a worker the licence check left unstarted from the given step on a reply made here. */
    private static KaiguKastDiisel runOn(int step, String type, String reply) throws Exception {
        BT bt = ReflectionHelpers.getField(Host.activity, "bluetooth");
        KaiguKastDiisel worker = new KaiguKastDiisel(0, false, bt, ReflectionHelpers.getField(Host.activity, "toast"), type);
        // The step goes into stap, fout is set to 4, and BT's prompt fields are set with the reply
        // at index 1 of promptLines, so run works on that reply without the adapter.
        ReflectionHelpers.setStaticField(KaiguKastDiisel.class, "stap", step);
        ReflectionHelpers.setStaticField(KaiguKastDiisel.class, "fout", 4);
        ReflectionHelpers.setField(bt, "promptReceived", true);
        ReflectionHelpers.setField(bt, "promptCount", 2);
        ((String[]) ReflectionHelpers.getStaticField(BT.class, "promptLines"))[1] = reply;
        // Calling run rather than start makes the step finish on this thread before waitQuiet
        // brings the screen up to date.
        worker.run();
        Host.waitQuiet();
        return worker;
    }

    @Test
    public void identifiesReadsFaultsAndDecodesTheDetailsBehindTheLicence() throws Exception {
        Host.connect();
        Host.step("Transmission");
        List<String> shown = Host.step("Identify");
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("KaiguKastDiisel", "Part: 52108 327AC",
                "Sw: 2003 Year", "Hw: 2002 Year", "VIN: 1J8GWE8G52Y512345")));
        Host.step("back");
        shown = Host.step("Read fault codes");
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("P0740", "Torque Converter Clutch Circuit Malfunction",
                "P0715", "Input/Turbine Speed Sensor Circuit Malfunction")));
        // Tapping a code sends nothing past the licence check, so runOn performs detail step 31
        // for 07 40 itself.
        long traffic = Host.elm.lastTraffic;
        Host.step("P0740");
        assertEquals(traffic, Host.elm.lastTraffic);
        KaiguKastDiisel worker = runOn(31, "07 40 ", FREEZE_FRAME);
        shown = Host.screen();
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Error counter: 3", "Warm Cycle: 18", "SLP", "D",
                "Park Interlock Solenoid", "Off", "Target Gear", "4", "1850 rpm", "1790 rpm", "13.8 V")));
        assertEquals("17 07 40", worker.GearBoxFaultReadDiiselJNI(31, "07 40 "));
        // Cut after FE, the reply still gives every value except the battery, which comes out
        // blank where the full reply showed 13.8 V.
        String shortReply = "57 01 07 40 E0 03 12 05 03 00 03 04 03 07 3A 06 FE";
        assertEquals("3 18 5 D Off 3 4 3 1850 rpm 1790 rpm  ", String.join(" ", worker.ErrorCountJNI(shortReply), worker.WcJNI(shortReply),
                worker.DcJNI(shortReply), worker.FaultLisaSLPJNI(shortReply), worker.FaultLisaPISJNI(shortReply),
                worker.FaultLisaAGJNI(shortReply), worker.FaultLisaTGJNI(shortReply), worker.FaultLisaCGJNI(shortReply),
                worker.FaultLisaRpmJNI(shortReply), worker.FaultLisaRpmTurbJNI(shortReply), worker.FaultLisaBatteryJNI(shortReply)));
    }

    @Test
    public void anEmptyFaultListAndASilentModule() throws Exception {
        Host.connect("= 58 02 07 40 E0 07 15 60", "= 58 00", "1A 87 = 5A 87 35 32", "# 1A 87");
        Host.step("Transmission");
        assertTrue(Host.step("Read fault codes").contains("No fault codes"));
        Host.step("back");
        List<String> shown = Host.step("Identify");
        assertTrue(shown.toString(), shown.contains("toast: No answer/error from ELM") && !shown.contains("KaiguKastDiisel"));
    }

    @Test
    public void adaptivesStopAtTheLicenceAndEachReplyIsReported() throws Exception {
        Host.connect();
        Host.step("Transmission");
        Host.step("Adaptives");
        long traffic = Host.elm.lastTraffic;
        Host.step("Reset Adaptives");
        // Reset Adaptives sends nothing, so each outcome is driven through runOn with its step
        // number, its reply and the text that must appear.
        assertEquals(traffic, Host.elm.lastTraffic);
        String[][] outcomes = {{"101", "71 31", "Completed"}, {"102", "71 31", "Error!"},
                {"103", "71 33", "Switching solenoids, after that read Fault Codes."}, {"105", "70 10 07 01", "Switch Off"},
                {"106", "70 10 07 00", "Switch On"}, {"112", "5A 90 31 4A 38 47 57 45 38 47 35 32 59 35 31 32 33 34 35", "1J8GWE8G52Y512345"}};
        for (String[] outcome : outcomes) {
            runOn(Integer.parseInt(outcome[0]), outcome[0], outcome[1]);
            assertTrue(outcome[2] + " " + Host.screen(), Host.screen().contains(outcome[2]));
        }
        // A reply of 7F 31 22 to step 101 ends in the no-answer toast instead of a result.
        runOn(101, "101", "7F 31 22");
        assertEquals("No answer/error from ELM", ShadowToast.getTextOfLatestToast());
    }
}
