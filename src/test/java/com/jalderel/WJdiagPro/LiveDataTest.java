/*
 * Sets Abi's static state, connects and turns on Save live data in settings, then picks five
 * EngineII signals. It feeds LiveData two replies directly and checks the values shown. It then
 * reads back the newest workbook written when back leaves live data. A last tap checks that the
 * selection is kept when live data is opened again.
 */
package com.jalderel.WJdiagPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jxl.Sheet;
import jxl.Workbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Live data signals, their values and the workbook they are logged to. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    private static final List<String> SIGNALS = Arrays.asList("Rail pressure", "Injected quantity",
            "Pressure regulator current", "Fuel pump relay", "Fuel temperature");

    @Test
    public void showsTheSelectedSignalsAndLogsThemToTheWorkbook() throws Exception {
        // Static fields set before Host.connect, so the run starts from these values whatever an
        // earlier test left.
        ReflectionHelpers.setStaticField(Abi.class, "statusFlags", 1);
        ReflectionHelpers.setStaticField(Abi.class, "engineIIFaults", 0);
        Host.connect();
        // Back from the module list reaches the main menu, where Settings is; back from settings
        // rebuilds that menu.
        Host.step("back");
        Host.step("Settings");
        Host.step("Save live data");
        Host.step("back");
        Host.step("Modules");
        Host.step("EngineII");
        Host.step("Live data");
        for (String signal : SIGNALS) Host.step(signal);
        List<String> shown = Host.step("Show selected");
        assertTrue(shown.toString(), shown.equals(SIGNALS));
        LiveData liveData = ReflectionHelpers.getField(Host.activity, "liveData");
        liveData.updateValues("61 22 0F A2 01 2C 04 D2 01 5A", System.currentTimeMillis());
        // A reply with no data after the first one must leave the shown values as they were.
        liveData.updateValues("61 22", System.currentTimeMillis());
        List<String> values = Arrays.asList("Rail pressure", "400.2 bar", "Injected quantity", "3.00 mg/stroke",
                "Pressure regulator current", "1.234 A", "Fuel pump relay", "On", "Fuel temperature", "50 \u00b0C");
        assertEquals(values, Host.screen());
        // Leaving live data writes the workbook; the newest file by modification time is read
        // first.
        Host.step("back");
        File[] logs = new File(Environment.getExternalStorageDirectory(), "JeepDiagWJPro/LiveData").listFiles((dir, name) -> name.startsWith("EngineII_"));
        Arrays.sort(logs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        Sheet sheet = Workbook.getWorkbook(logs[0]).getSheet(0);
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < sheet.getRows(); row++) {
            StringBuilder cells = new StringBuilder();
            // Column 0 holds the time; columns 1 to 5 are the five signals in order of selection.
            for (int column = 1; column <= 5; column++) cells.append(sheet.getCell(column, row).getContents()).append(';');
            rows.add(cells.toString());
        }
        assertEquals("Time sec.", sheet.getCell(0, 0).getContents());
        // Headers carry the unit in brackets, while value rows hold the bare numbers.
        assertEquals("Rail pressure (bar);Injected quantity (mg/stroke);Pressure regulator current (A);Fuel pump relay;Fuel temperature (\u00b0C);", rows.get(0));
        assertTrue(rows.toString(), rows.contains("400.2;3.00;1.234;On;50;"));
        shown = Host.step("Live data");
        // Reopening keeps the earlier choice ticked and leaves other signals unticked.
        assertTrue(shown.toString(), shown.contains("[x] Fuel temperature") && shown.contains("[ ] Vehicle speed"));
    }
}
