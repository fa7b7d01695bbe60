/*
 * Drives MainActivity through Host, which taps entries by their text and returns the lines then
 * shown, with toasts prefixed "toast: ", against the stubbed vehicle replies. The cases are
 * connecting from the device list, the log that records each sent and received line, a failed
 * socket, an adapter that stops answering, and modules opened before any connection.
 */
package com.jalderel.WJdiagPro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Connect from the device list; the communication log; a socket that fails; an adapter that stops answering; a module or its live data used before connecting. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectsToTheAdapterAndLogsEveryLine() throws Exception {
        Host.launch("stubs/vehicle/sample.txt");
        Host.step("Connect");
        // Tapping the device returns to the menu at once, so the connection report is read from
        // what the tap shows.
        assertTrue(Host.step("OBDII").contains("toast: Connected to: OBDII / m1"));
        Host.step("Modules");
        Host.identify("Radio");
        Host.step("back");
        List<String> log = Host.step("Communication log");
        // Lines sent carry "-> " and replies "<- ", so the log proves both directions.
        assertTrue(log.toString(), log.contains("-> ATZ") && log.contains("<- ELM327 v1.5"));
    }

    @Test
    public void aSocketThatFailsToConnectIsReported() throws Exception {
        Host.launch("stubs/vehicle/sample.txt");
        // Only the next connect fails, and the failure must come back as a toast.
        PairedDevice.failNextConnect = true;
        Host.step("Connect");
        List<String> shown = Host.step("OBDII");
        assertTrue(shown.toString(), shown.contains("toast: Socket failed!"));
    }

    @Test
    public void anAdapterThatStopsAnsweringLeavesTheLinkFree() throws Exception {
        Host.connect();
        Host.identify("Radio");
        // Interrupting and joining Host.elm leaves later requests unanswered.
        Host.elm.interrupt();
        Host.elm.join();
        Host.step("Radio");
        List<String> shown = Host.step("Identify");
        assertTrue(shown.toString(), shown.contains("toast: No answer/error from ELM, V:1 K:1"));
        BT bluetooth = ReflectionHelpers.getField(Host.activity, "bluetooth");
        // After the failed Identify, BT must not stay busy, or no later command could start.
        assertFalse(bluetooth.isBusy());
    }

    @Test
    public void aModuleUsedBeforeConnectingWorksOnceConnected() throws Exception {
        Host.launch("stubs/vehicle/sample.txt");
        Host.step("Modules");
        Host.step("Radio");
        List<String> shown = Host.step("Identify");
        assertTrue(shown.toString(), shown.contains("toast: Connect to the ELM327 first"));
        Host.step("back");
        Host.step("ABS");
        shown = Host.step("Live data");
        // The refused Live data tap must leave the ABS module screen showing, with Pinion factor
        // still listed.
        assertTrue(shown.toString(), shown.contains("toast: Connect to the ELM327 first") && shown.contains("Pinion factor"));
        Host.step("back");
        // Back from the module screen rebuilds the module list, and back again reaches the main
        // menu where Connect is.
        Host.step("back");
        Host.step("Connect");
        Host.step("OBDII");
        Host.step("Modules");
        shown = Host.identify("Radio");
        assertTrue(shown.toString(), shown.stream().anyMatch(line -> line.contains("J1850")));
    }
}
