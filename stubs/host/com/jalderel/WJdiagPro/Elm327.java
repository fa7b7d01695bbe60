// Host part for running on this machine: a stand-in for the ELM327 Bluetooth adapter and the car
// behind it (a device). It answers each request line the app sends from a vehicle file:
//   REQUEST = REPLY LINE | REPLY LINE      (# comments; "[ATSH xx xx xx]" starts a section that
//                                           answers only while that header is set, "[ATSH]" ends it)
// AT commands are answered as an ELM327 does unless the file answers them; a request the file
// lacks gets NO DATA. Echo is on until ATE0; every answer ends with "\r\r>"; a reply line of hex
// bytes ends with a space, as an ELM327 prints it.
package com.jalderel.WJdiagPro;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class Elm327 extends Thread {
    private final Map<String, String> replies = new HashMap<>();
    private boolean echo = true;
    private String header = "";
    /** The time of the last byte read or written, for the host to tell when the app is quiet. */
    volatile long lastTraffic = 0;

    public Elm327(Path vehicleFile) throws IOException {
        String section = "";
        for (String line : Files.readAllLines(vehicleFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = key(line.substring(1, line.length() - 1).replaceFirst("(?i)^ATSH", "")).replace(" ", "");
                continue;
            }
            int eq = line.indexOf('=');
            if (eq > 0) replies.put(section + "|" + key(line.substring(0, eq)), line.substring(eq + 1).trim());
        }
        setDaemon(true);
    }

    private static String key(String request) {
        return request.trim().toUpperCase().replaceAll("\\s+", " ");
    }

    /** The reply lines for one request, the adapter's state changed as an ELM327 changes it. */
    String answer(String request) {
        String req = key(request);
        String reply = null;
        if (req.equals("ATZ")) {
            echo = true;
            header = "";
            reply = "ELM327 v1.5";
        } else if (req.startsWith("ATE")) {
            echo = !req.equals("ATE0");
        } else if (req.startsWith("ATSH")) {
            header = req.substring(4).replace(" ", "");
        }
        String fromFile = replies.getOrDefault(header + "|" + req, replies.get("|" + req));
        // An ELM327 follows each data byte with a space, the last one too.
        if (fromFile != null) return String.join("\r", fromFile.replaceAll("(?<=\\b[0-9A-Fa-f]{2})(?=$| \\| )", " ").split(" ?\\| "));
        if (reply != null) return reply;
        // An AT command that is handled neither above nor in the file gets OK, where an ELM327
        // answers "?" to a command it does not know.
        return req.startsWith("AT") ? "OK" : "NO DATA";
    }

    @Override
    public void run() {
        try {
            while (true) {
                BluetoothSocket socket = PairedDevice.sockets.take();
                serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            }
        } catch (InterruptedException | IOException e) {
            // the host has ended
        }
    }

    private void serve(InputStream fromApp, OutputStream toApp) throws IOException, InterruptedException {
        StringBuilder line = new StringBuilder();
        while (PairedDevice.sockets.isEmpty()) {
            if (fromApp.available() == 0) {
                Thread.sleep(2);
                continue;
            }
            int c = fromApp.read();
            lastTraffic = System.currentTimeMillis();
            if (c != '\r') {
                if (c >= ' ') line.append((char) c);
                continue;
            }
            String request = line.toString();
            line.setLength(0);
            String out = (echo ? request + "\r" : "") + answer(request) + "\r\r>";
            toApp.write(out.getBytes(StandardCharsets.ISO_8859_1));
            toApp.flush();
            lastTraffic = System.currentTimeMillis();
        }
    }
}
