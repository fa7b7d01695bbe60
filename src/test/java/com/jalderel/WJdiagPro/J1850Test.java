/*
 * Identifies J1850 modules through Host against the stubbed replies, with swaps in Host.connect
 * changing chosen replies. It checks the decoded car info per module, including the module chains
 * that differ. A bad reply or a module the vehicle lacks must end in an error toast. A Jvark built
 * without BT or SaadaToast decodes fault slots through direct calls. Read fault codes must send
 * nothing past the licence check.
 */
package com.jalderel.WJdiagPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Identify the J1850 modules; fault codes behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class J1850Test {

    @Test
    public void identifiesAModuleAndShowsItsCarInfo() throws Exception {
        Host.connect();
        List<String> shown = Host.identify("ABS");
        assertTrue(shown.toString(), shown.containsAll(List.of("J1850", "56041573AB", "Year: 2002",
                "Software Version: 05.12", "Drive: 4WD full time", "Body: Sport utility 4-door")));
    }

    // The chains that differ: BodyComputer 80-82, OverheadConsole with and without TPM, the climate
    // control's 170-174, both cluster variants (a request the chain must not send is left unanswered)
    // and a cluster that refuses the variant request.
    @Test
    public void eachModuleChainDecodesItsOwnReplies() throws Exception {
        Host.connect();
        assertTrue(Host.identify("BodyComputer").containsAll(List.of("56042135AG", "Year: 2002", "Country: Europe", "BCM: High-line")));
        List<String> console = Host.identify("OverheadConsole");
        assertTrue(console.toString(), console.containsAll(List.of("56042051AB", "TPM Equipped", "Region: Europe",
                "Body: Sport utility 4-door", "TPM sensors: 4, placard 35 psi")));
        assertTrue(Host.identify("AutomaticTempControl").containsAll(List.of("Software Version: 02.07", "Module: Automatic temperature control, dual zone")));
        assertTrue(Host.identify("ElectroMechCluster").containsAll(List.of("Part: 56042718AE", "Model: 2002", "Software Version: 04.02")));

        // A second connection whose swaps give the console without TPM and the other cluster
        // variant.
        Host.connect("26 62 62 01 04 01 9B", "26 62 62 01 04 02 BC", "24 62 22 02 75", "#",
                "26 60 5A 2A 01 00 70", "26 60 5A 1F 01 00 D1", "24 60 22 02 C5", "#");
        console = Host.identify("OverheadConsole");
        assertTrue(console.toString(), console.containsAll(List.of("56042051AB", "No TPM", "Body: Sport utility 4-door")));
        // Without TPM the sensor line must be absent, not just left empty.
        assertFalse(console.toString(), console.toString().contains("TPM sensors"));
        List<String> cluster = Host.identify("ElectroMechCluster");
        assertTrue(cluster.toString(), cluster.containsAll(List.of("Part: 56274118AE", "Software Version: 0.4")));

        // The cluster refuses the variant request here, yet identify must still show the J1850
        // line and the part.
        Host.connect("26 60 5A 2A 01 00 70", "26 60 7F 1A 00 12 10");
        cluster = Host.identify("ElectroMechCluster");
        assertTrue(cluster.toString(), cluster.containsAll(List.of("J1850", "Part: 56274118AE")));
    }

    @Test
    public void aWrongCrcOrAModuleTheVehicleLacksEndsWithAnError() throws Exception {
        Host.connect("26 28 62 01 00 56 04 1C", "26 28 62 01 00 56 04 1D", "\n24 A8", "\n#");
        List<String> shown = Host.identify("ABS");
        assertTrue(shown.toString(), shown.contains("toast: No answer/error from ELM, V:8 K:10"));
        assertFalse(shown.contains("J1850"));
        shown = Host.identify("RainSensorModule");
        // A module the stub never answers fails with its own V and K values.
        assertTrue(shown.toString(), shown.contains("toast: No answer/error from ELM, V:6 K:10"));
        // A reply that the adapter marks as a data error fails as a wrong CRC does.
        Host.connect("26 58 62 01 04 01 17", "26 58 62 01 04 01 17 <DATA ERROR");
        shown = Host.identify("Airbag");
        assertTrue(shown.toString(), shown.contains("toast: No answer/error from ELM, V:8 K:15"));
    }

    @Test
    public void faultSlotsAndTheirRepliesAreDecoded() throws Exception {
        // Mode 0 with null BT and toast, and a module name matching no case; only the methods
        // called below are used.
        Jvark worker = new Jvark(0, false, null, null, "", "no such module");
        // Selects the module whose request and reply tables the calls below use.
        worker.SalvAkenJNI("ABS");
        assertEquals("24 28 22 03 00 00", worker.DDFaultReadJNI(200, "", 0));
        // A result longer than seven characters is a request: ABS gives one for slot 5 but not for
        // slot 6, and Airbag for slot 3 but not for slot 4.
        assertTrue(worker.DDFaultReadJNI(200, "", 5).length() > 7);
        assertTrue(worker.DDFaultReadJNI(200, "", 6).length() <= 7);
        assertEquals("C0035 Left front wheel speed sensor circuit;", worker.DDFaultReadVigaJNI("26 28 62 03 00 40 35 20 A9", 0));
        assertEquals("U0121 Lost communication with ABS control module;", worker.DDFaultReadVigaJNI("26 28 62 03 01 C1 21 20 00", 1));
        // A slot reply with no code, or an empty reply, decodes to an empty string.
        assertEquals("", worker.DDFaultReadVigaJNI("26 28 62 03 02 00 00 00 C9", 2));
        assertEquals("", worker.DDFaultReadVigaJNI("", 3));
        worker.SalvAkenJNI("Airbag");
        assertTrue(worker.DDFaultReadJNI(200, "", 3).length() > 7);
        assertTrue(worker.DDFaultReadJNI(200, "", 4).length() <= 7);
        // Under Airbag the same kind of reply gives C0035 with the text Unknown.
        assertEquals("C0035 Unknown;", worker.DDFaultReadVigaJNI("26 58 62 03 00 40 35 20 00", 0));
    }

    @Test
    public void readFaultCodesStopsAtTheLicenceCheck() throws Exception {
        Host.connect();
        Host.step("ABS");
        long traffic = Host.elm.lastTraffic;
        List<String> shown = Host.step("Read fault codes");
        // The unchanged traffic time shows that the read sent nothing; back from child 3 must
        // reach the module screen.
        assertEquals(traffic, Host.elm.lastTraffic);
        assertFalse(shown.toString(), shown.contains("No fault codes"));
        assertTrue(Host.step("back").contains("Read fault codes"));
    }
}
