// Host part for running on this machine: launches MainActivity under Robolectric with a paired
// adapter named OBDII served by the ELM327 stand-in, performs the steps a person would and reads
// the screen back. Start and the tests drive the app through it.
package com.jalderel.WJdiagPro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class Host {
    static MainActivity activity;
    private static ActivityController<MainActivity> controller;
    static Elm327 elm;
    private static int toastsSeen = 0;

    /** Pairs OBDII, serves it from the vehicle file and starts the app. */
    static MainActivity launch(String vehicleFile) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(device).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (controller != null) {
            // The app ends as a person leaves it; its statics start afresh as in a new process.
            controller.pause().stop().destroy();
            ReflectionHelpers.setStaticField(BT.class, "running", true);
        }
        if (elm != null) elm.interrupt();
        elm = new Elm327(Paths.get(vehicleFile));
        elm.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        toastsSeen = toasts().size();
        return activity;
    }

    /**
     * Starts the app on the sample vehicle with lines swapped (from, to, ...), written to
     * target/vehicle.txt, connects and opens the module list.
     */
    static void connect(String... swaps) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/vehicle/sample.txt")), StandardCharsets.UTF_8);
        for (int i = 0; i < swaps.length; i += 2) {
            if (!text.contains(swaps[i])) throw new AssertionError("not in the sample vehicle: " + swaps[i]);
            text = text.replace(swaps[i], swaps[i + 1]);
        }
        Path file = Paths.get("target", "vehicle.txt");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        launch(file.toString());
        step("Connect");
        step("OBDII");
        step("Modules");
    }

    /** Performs one step, waits until the app is quiet and gives the screen and new toasts. */
    static List<String> step(String step) throws Exception {
        if (step.equals("back")) back();
        else if (step.startsWith("type:")) find(EditText.class).setText(step.substring(5));
        else tap(step);
        waitQuiet();
        List<String> out = screen();
        List<Toast> toasts = toasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) out.add("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        return out;
    }

    /** Opens the module from the module list, identifies it and goes back to the list. */
    static List<String> identify(String module) throws Exception {
        step(module);
        List<String> shown = step("Identify");
        step("back");
        step("back");
        return shown;
    }

    static List<Toast> toasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static void back() {
        // cancel closes even a dialog that is set not cancelable, unlike the back key on Android,
        // which cancels only a cancelable dialog.
        if (dialog() != null) dialog().cancel();
        else activity.onBackPressed();
    }

    private static void tap(String text) {
        Dialog d = dialog();
        if (d instanceof AlertDialog) {
            ListView list = ((AlertDialog) d).getListView();
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    // The click passes no row view, so an item listener gets null as its view
                    // argument, unlike a real tap.
                    list.performItemClick(null, i, i);
                    return;
                }
            }
        }
        View root = d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View view = findText(root, text);
        if (view == null) throw new AssertionError("no visible \"" + text + "\" on the screen: " + screen());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) return view;
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(Class<T> type) {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        for (View v : all) if (type.isInstance(v)) return type.cast(v);
        throw new AssertionError("no " + type.getSimpleName() + " on the screen");
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Every visible text of the screen and of an open dialog, one per line. */
    static List<String> screen() {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        Dialog d = dialog();
        if (d != null) collect(d.getWindow().getDecorView(), views);
        List<String> out = new ArrayList<>();
        for (View v : views) {
            if (v instanceof ListView) {
                ListView list = (ListView) v;
                for (int i = 0; i < list.getCount(); i++) {
                    out.add((list.isItemChecked(i) ? "(x) " : "( ) ") + list.getAdapter().getItem(i));
                }
            } else if (v instanceof TextView) {
                String mark = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "";
                for (String line : ((TextView) v).getText().toString().split("\r?\n")) {
                    if (!line.trim().isEmpty()) out.add(mark + line.trim());
                }
            }
        }
        return out;
    }

    /** True while a worker of the app runs (its thread is inside the app's code). */
    private static boolean appBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.isAlive() || t == Thread.currentThread() || t instanceof BT || t instanceof Elm327 || t.getClass().getName().contains("PollThread")
                    || t.getClass().getName().contains("DialogThread")) continue;
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().startsWith("com.jalderel.WJdiagPro.")) return true;
            }
        }
        return false;
    }

    /** Runs the main looper until no worker runs, no byte has moved and nothing is posted for 0.8 s. */
    static void waitQuiet() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 180_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            long now = System.currentTimeMillis();
            if (appBusy() || now - elm.lastTraffic < 300) quietSince = now;
            else if (now - quietSince > 800) break;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
