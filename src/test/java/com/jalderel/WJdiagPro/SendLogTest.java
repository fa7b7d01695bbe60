/*
 * Checks that Send log uploads the communication log to the FTP server that LogServer runs, and
 * that clearing the server settings makes the upload fail with a toast.
 */
package com.jalderel.WJdiagPro;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The communication log goes to the log server the settings name. */
@RunWith(RobolectricTestRunner.class)
public class SendLogTest {

    @Test
    public void uploadsTheLogToTheLogServer() throws Exception {
        LogServer.start();
        Host.connect();
        Host.identify("Radio");
        // identify already returns to the module list; this back leaves the list for the screen
        // that offers Send log.
        Host.step("back");
        List<String> shown = Host.step("Send log");
        assertTrue(shown.toString(), shown.contains("toast: Ok!") && shown.contains("toast: Log sending ok!"));
        // Saving the log opens no workbook, so a live data value that comes later writes no cell.
        Abi abi = ReflectionHelpers.getField(Host.activity, "abi");
        abi.writeNumberTwoDecimals(0, 1, 1.5);
        boolean arrived = false;
        // Any uploaded file holding the adapter's first request, "-> ATZ", is enough; the file
        // name is not checked.
        for (File f : LogServer.FOLDER.listFiles()) {
            arrived |= new String(Files.readAllBytes(f.toPath())).contains("-> ATZ");
        }
        assertTrue(arrived);
    }

    @Test
    public void withoutServerSettingsTheSendingFails() throws Exception {
        LogServer.start();
        Host.launch("stubs/vehicle/sample.txt");
        // clearProperty hands back the old values so that the finally block can restore them for
        // later tests; LogServer keeps the account it made at its first start.
        String server = System.clearProperty("wjdiag.log.server");
        String user = System.clearProperty("wjdiag.log.user");
        try {
            assertTrue(Host.step("Send log").contains("toast: Problem, with sending log!"));
        } finally {
            System.setProperty("wjdiag.log.server", server);
            System.setProperty("wjdiag.log.user", user);
        }
    }
}
