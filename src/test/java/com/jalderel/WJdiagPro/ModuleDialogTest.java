/*
 * Drives the app through Host and checks the ABS pinion-factor screen and the change dialogs of
 * three modules. Each confirmed change is compared against Host.elm.lastTraffic to show that it
 * sends nothing. The request it would have sent is therefore rebuilt by a Jvark made in the test
 * and matched against fixed hex text.
 */
package com.jalderel.WJdiagPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** ABS pinion factor and the module dialogs (behind the licence check): the screens, the answers, the refusal. */
@RunWith(RobolectricTestRunner.class)
public class ModuleDialogTest {

    @Test
    public void absScreenShowsThePinionFactorAndWrapsItsSteps() throws Exception {
        Host.launch("stubs/vehicle/sample.txt");
        Host.step("Modules");
        Host.step("ABS");
        // Replies are fed to the activity's toast field, read by reflection, so the screen can be
        // checked on chosen values without going through the adapter.
        SaadaToast toast = ReflectionHelpers.getField(Host.activity, "toast");
        toast.sendAbsPf("26 28 62 01 40 03 20 B0");
        Host.waitQuiet();
        // A reply that is not shown as a value gives "?", and the next +1 then starts from 512.
        assertTrue(Host.screen().toString(), Host.screen().containsAll(List.of("Pinion Factor rpm/mile", "?")));
        assertTrue(Host.step("+1").contains("512"));
        toast.sendAbsPf("");
        Host.waitQuiet();
        assertTrue(Host.screen().contains("?"));
        toast.sendAbsPf("26 28 62 01 40 02 00 7B");
        Host.waitQuiet();
        assertTrue(Host.screen().contains("512"));
        // Steps wrap at both ends: from 512, -1 gives 767 and +1 comes back to 512; -10 gives 752,
        // then +10 gives 762, and another +10 goes round to 522.
        assertTrue(Host.step("-1").contains("767"));
        assertTrue(Host.step("+1").contains("512"));
        assertTrue(Host.step("-10").contains("752"));
        assertTrue(Host.step("+10").contains("762"));
        assertTrue(Host.step("+10").contains("522"));
        MootorDiiselTests tests = ReflectionHelpers.getField(Host.activity, "dieselTests");
        // This Jvark is never started; once SalvAkenJNI picks the module, DDFaultReadJNI with code
        // 415 and the result of AbsPfSaveJNI(522) gives the request that saving 522 would send.
        Jvark worker = new Jvark(0, false, null, null, "", "no such module");
        worker.SalvAkenJNI("ABS");
        assertEquals("24 28 3B 01 40 02 0A", worker.DDFaultReadJNI(415, tests.AbsPfSaveJNI(522), 0));
        assertTrue(Host.step("back").contains("Identify"));
    }

    // Each answer through code 28/31 to the command it asks for; the command stops at the licence check.
    @Test
    public void dialogAnswersGoOnToTheirCommands() throws Exception {
        Host.connect("26 40 62 02 31 06 F1", "26 40 62 02 31 0B 70");
        Host.step("ABS");
        // Opening the dialog must leave the traffic time as it was, so no request goes out just to
        // show it.
        long traffic = Host.elm.lastTraffic;
        assertTrue(Host.step("Pinion factor").contains("Pinion factor"));
        assertEquals(traffic, Host.elm.lastTraffic);
        Host.step("back");
        Host.step("BodyComputer");
        Host.step("Identify");
        Host.step("back");
        // Host.screen marks the checked list item with "(x)", so UK is the choice shown when the
        // dialog opens.
        assertTrue(Host.step("Country code").contains("(x) UK"));
        assertTrue(Host.step("Cancel").contains("Country code"));
        assertEquals(0, (int) ReflectionHelpers.getField(Host.activity, "pendingMode"));
        Host.step("Country code");
        Host.step("Canada");
        assertTrue(Host.step("Change").contains("Change the country code?"));
        // Confirming Canada only stores the change in pendingMode and pendingValue; code 1000
        // rebuilds its request below.
        assertEquals(100, (int) ReflectionHelpers.getField(Host.activity, "pendingMode"));
        Jvark worker = new Jvark(0, false, null, null, "", "no such module");
        worker.SalvAkenJNI("BodyComputer");
        assertEquals("24 40 3B 02 31 0D", worker.DDFaultReadJNI(1000, ReflectionHelpers.getField(Host.activity, "pendingValue"), 0));
        Host.step("Cancel");
        assertEquals(0, (int) ReflectionHelpers.getField(Host.activity, "pendingMode"));
        // Back on the question answers as Cancel does.
        Host.step("Country code");
        Host.step("Canada");
        Host.step("Change");
        Host.step("back");
        assertEquals(0, (int) ReflectionHelpers.getField(Host.activity, "pendingMode"));
        Host.step("Country code");
        Host.step("Change");
        assertEquals("b", ReflectionHelpers.getField(Host.activity, "pendingValue"));
        traffic = Host.elm.lastTraffic;
        // Yes closes the question and clears pendingMode, yet the traffic time is unchanged, so
        // the change stops before any request is sent.
        assertFalse(Host.step("Yes").contains("Yes"));
        assertEquals(0, (int) ReflectionHelpers.getField(Host.activity, "pendingMode"));
        assertEquals(traffic, Host.elm.lastTraffic);
        Host.step("back");
        Host.step("DriverDoor");
        Host.step("Program transmitter");
        assertTrue(Host.step("Cancel").contains("Program transmitter"));
        assertEquals(0, (int) ReflectionHelpers.getField(Host.activity, "pendingMode"));
        Host.step("Program transmitter");
        Host.step("Transmitter 2");
        assertTrue(Host.step("Change").contains("Press a button of the transmitter, then Ok"));
        worker.SalvAkenJNI("DriverDoor");
        assertEquals("24 A0 31 21 02 00", worker.DDFaultReadJNI(1001, ReflectionHelpers.getField(Host.activity, "pendingValue"), 0));
        assertFalse(Host.step("Ok").contains("Ok"));
        assertEquals(0, (int) ReflectionHelpers.getField(Host.activity, "pendingMode"));
        // traffic was taken before Yes, so moving to DriverDoor and confirming Ok sent nothing
        // either.
        assertEquals(traffic, Host.elm.lastTraffic);
        assertTrue(Host.step("back").contains("DriverDoor"));
    }
}
