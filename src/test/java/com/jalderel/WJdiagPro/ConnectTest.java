package com.jalderel.WJdiagPro;

import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: connect from the device list; the communication log; a socket that fails. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectsToTheAdapterAndLogsEveryLine() throws Exception {
        Host.launch("stubs/vehicle/sample.txt");
        Host.step("Connect");
        assertTrue(Host.step("OBDII").contains("toast: Connected to: OBDII / m1"));
        Host.step("Modules");
        Host.identify("Radio");
        Host.step("back");
        List<String> log = Host.step("Communication log");
        assertTrue(log.toString(), log.contains("-> ATZ") && log.contains("<- ELM327 v1.5"));
    }

    @Test
    public void aSocketThatFailsToConnectIsReported() throws Exception {
        Host.launch("stubs/vehicle/sample.txt");
        PairedDevice.failNextConnect = true;
        Host.step("Connect");
        List<String> shown = Host.step("OBDII");
        assertTrue(shown.toString(), shown.contains("toast: Socket failed!"));
    }
}
