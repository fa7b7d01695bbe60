/*
 * Shows live values for the signals of one diagnostic module and logs them to a workbook.
 * setModule fills the static signal table from the native calls and lists one checkbox per signal.
 * showSelected keeps the checked signals, groups them by their KoodJNI key, writes header cells
 * and starts a PollThread. That thread sends one request per group in turn and waits until
 * updateValues reports a response; updateValues parses each signal of that group natively, shows
 * it and writes it to the current row (cycle). handlePause stops the thread, closes the workbook
 * and returns to the checkbox list.
 */
package com.jalderel.WJdiagPro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Most state is static, so it is shared by every instance, and each constructor call replaces the
 * Signal objects in signals[].
 */
public class LiveData extends Activity {

    private BT bluetooth = null;
    private Abi valueLogger = null;
    private SaadaToast toast = null;
    private LinearLayout parentLayout;
    private PollThread pollThread = null;
    private Context context;
    private WidgetFactory viewFactory = null;
    private CheckBox[] checkBoxes = new CheckBox[100];
    private LinearLayout container;
    private static int[] bitMasks;
    private static Signal[] signals;  // indexed by PID list order
    private static Signal[] selectedSignals;
    private static int selectedCount;
    private static int columnWidth;
    private static String[] groupNames;
    private static int groupCount;
    /**
     * Spreadsheet row for the current pass; it grows by one each time every group has been polled
     * once and stops at 65000.
     */
    private static int cycle;
    private long startTime = 0;
    static private String moduleName;
    /**
     * Cleared by the poll loop before each request and set by updateValues; volatile because the
     * two run on different threads.
     */
    private static volatile boolean responseReceived;
    /**
     * False only from a showSelected that selected something until the next setModule.
     */
    private static boolean isIdle;

    static {
        System.loadLibrary("native-lib");

        moduleName = "";
        isIdle = true;
        columnWidth = (Resources.getSystem().getDisplayMetrics().widthPixels) * 2 / 3;
        cycle=1;  // row 0 is the header, row 1 is the first data row
        // bitMasks[k] is 1 << k for k from 0 to 31, so a signal number maps to one bit within one
        // of two mask words.
        bitMasks = new int[] {0x01,0x02,0x04,0x08,0x10,0x20,0x40,0x80,0x100,0x200,0x400,0x800,0x1000,0x2000,0x4000,0x8000,0x010000,0x020000,0x040000,0x080000,0x100000,0x200000,0x400000,0x800000,0x1000000,0x2000000,0x4000000,0x8000000,0x10000000,0x20000000,0x40000000,0x80000000};
        signals = new Signal[100];
        selectedSignals = new Signal[100];
        selectedCount = 0;
        groupNames = new String[100];
        groupCount=0;
        responseReceived = false;
    }

    private class Signal {
        String name = " ";
        String groupKey = " ";   // mirrors groupNames[] content (KoodJNI result)
        int index = 0;           // position in the PID list
        int bitMask = 0;         // hex mask (bit within 32-bit word)
        int bitIndex = 0;        // mask word: 0 = signals 0-31, 1 = signals 32-63
        Boolean checked = false;
        TextView valueView;
        public String label=" ";

    }

    /**
     * The index must equal the signal's position, because showSelected pairs checkBoxes[i] with
     * signals[i].
     */
    private void addCheckBox(String label,Boolean isChecked,int index) {
        CheckBox box = viewFactory.createCheckBox(label,isChecked);
        checkBoxes[index] = box;
        container.addView(box);
        container.addView(viewFactory.createDivider(5));
    }
    /**
     * Stores the value view in selectedSignals[signalIndex], where updateValues later writes
     * parsed values, so selectedSignals must already be filled for that index.
     */
    private void addValueRow(String label, String initialValue, int signalIndex) {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(viewFactory.createTextView(label, "#FFFFFF", Gravity.START, 10, 1));
        selectedSignals[signalIndex].valueView = viewFactory.createTextView(initialValue, "#f38e18", Gravity.END, 10, 1);
        row.addView(selectedSignals[signalIndex].valueView);
        container.addView(row);
        container.addView(viewFactory.createDivider(5));
    }

    /**
     * Starts itself from its constructor and polls the groups in groupNames[0..groupCount-1] in
     * order, one request per loop pass.
     */
    private class PollThread extends Thread {
        private boolean running = true;
        private boolean waiting = true;
        private volatile boolean cancelled = false;
        private int waitTicks = 0;
        private int index = 0;

        private KaiguKastDiisel kastDiisel = null;
        private MootorDiisel mootorDiisel = null;
        private Jvark jvark = null;

        PollThread() {
            start();
        }

        void stopLoop() { waiting = false; running = false; }
        void cancel() { cancelled = true; }
        /**
         * With groupCount 3, index goes 0, 1, 2, then wraps to 0 while cycle goes from 1 to 2, so
         * each pass over all groups fills one row.
         */
        void advanceCycle() { index++; if (index >= groupCount) { index = 0; if (cycle < 65000) cycle++; } waiting = false; }

        int getIndex() { return index; }

        @Override
        public void run() {
            while (running) {
                responseReceived = false;
                // The module name picks the request class, which is built for the current group's
                // name; each "II" variant uses the same target as its plain form. An unknown or
                // empty name (as after reset) hits default and ends the loop after this pass.
                switch (moduleName) {
                    case "SKIMII":               jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "SKIM"); break;
                    case "ShifterLeverII":  jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "ShifterLever"); break;
                    case "VTSS":                jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "VTSS"); break;
                    case "PassengerDoorII":     jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "PassengerDoor"); break;
                    case "PassengerDoor":       jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "PassengerDoor"); break;
                    case "ParkAssistModuleII":  jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "ParkAssistModule"); break;
                    case "ParkAssistModule":    jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "ParkAssistModule"); break;
                    case "OverheadConsoleII":   jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "OverheadConsole"); break;
                    case "OverheadConsole":     jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "OverheadConsole"); break;
                    case "HandsFreeModule":     jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "HandsFreeModule"); break;
                    case "BodyComputerII":      jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "BodyComputer"); break;
                    case "BodyComputer":        jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "BodyComputer"); break;
                    case "AdjustablePedalModuleII": jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "AdjustablePedalModule"); break;
                    case "AdjustablePedalModule": jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "AdjustablePedalModule"); break;
                    case "ABSII":               jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "ABS"); break;
                    case "ABS":                 jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "ABS"); break;
                    case "DriverDoorII":        jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "DriverDoor"); break;
                    case "DriverDoor":          jvark = new Jvark(5, false, bluetooth, toast, groupNames[index], "DriverDoor"); break;
                    case "EngineII":            mootorDiisel = new MootorDiisel(5, false, bluetooth, toast, groupNames[index]); break;
                    case "Engine":              mootorDiisel = new MootorDiisel(5, false, bluetooth, toast, groupNames[index]); break;
                    case "TransmissionII":      kastDiisel = new KaiguKastDiisel(5, false, bluetooth, toast, groupNames[index]); break;
                    case "Transmission":        kastDiisel = new KaiguKastDiisel(5, false, bluetooth, toast, groupNames[index]); break;
                    default:
                        running = false;
                        break;
                }
                waitTicks = 0;
                waiting = true;
                // Waits in 10 ms steps for at most about 3 s (300 ticks) or until updateValues
                // sets responseReceived.
                while (waiting) {
                    SystemClock.sleep(10);
                    if (++waitTicks > 300) break;
                    if (responseReceived) break;
                }
                // The cancel flag is read only here, so a stop takes effect after the current
                // wait, and advanceCycle and the pause still run once more.
                if (cancelled) stopLoop();
                advanceCycle();
                // The pause before the next request is 40 ms plus whatever getCurrentIndex
                // returns.
                SystemClock.sleep(valueLogger.getCurrentIndex()+40);
            }
            SystemClock.sleep(5);
            stopLoop();
        }
    }
    private View.OnClickListener showClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { showSelected(); }
    };
    private int showSelected() {
        selectedCount = 0;
        // Bounded both by the 100-slot arrays and by the native signal count; PaljuJNI is
        // evaluated again on every iteration.
        for (int i = 0; i < 100 && i<PaljuJNI(moduleName); i++) {
            if (checkBoxes[i] != null) {
                signals[i].checked = checkBoxes[i].isChecked();
                // Each signal's choice is saved through setModuleFault by its mask word and bit;
                // setModule reads it back with hasModuleFault, so the selection survives a return
                // to the list.
                valueLogger.setModuleFault(moduleName, signals[i].checked, signals[i].bitMask, signals[i].bitIndex);
                if (signals[i].checked) {
                    selectedSignals[selectedCount] = signals[i];
                    selectedCount++;
                }
            } else
                signals[i].checked = false;
        }

        // With nothing checked, no workbook or thread is created, the checkbox list stays visible,
        // and the method returns 0.
        if (selectedCount > 0) {
            isIdle = false;
            valueLogger.createWorkbook(moduleName);
            cycle = 1;

            // The checkbox container is hidden and a fresh container is built for the value rows.
            container.setVisibility(View.GONE);

            container = new LinearLayout(context);
            container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            container.setOrientation(LinearLayout.VERTICAL);

            // Cleared so that collectGroupNames rebuilds the group list from the current selection
            // only.
            for (int i=0;i<100;i++) groupNames[i] = "";
            // Row 0 holds the headers: column 0 is elapsed time and column i + 1 is selected
            // signal i, matching the columns that updateValues writes.
            valueLogger.writeBoldText(0, 0, "Time sec.");

            for (int i = 0; i < 100 && i < selectedCount; i++) {
                addValueRow(selectedSignals[i].name, "", i);
                // TagasiYhikJNI takes no arguments, so the unit appended to the header relies on
                // the native state left by this TagasiJNI call for the same signal.
                TagasiJNI(moduleName, "                                                           ", selectedSignals[i].index);
                valueLogger.writeBoldText(i + 1, 0, selectedSignals[i].name + TagasiYhikJNI());
            }

            parentLayout.addView(container);
            // Must run before the thread starts, because the thread reads groupNames[index] and
            // groupCount on its first pass.
            collectGroupNames();

            // Base time for the elapsed seconds that updateValues writes in column 0.
            startTime = System.currentTimeMillis();
            pollThread = new PollThread();
        }
        return selectedCount;
    }

    void reset() {
        container.setVisibility(View.GONE);
        // With an empty name, a running PollThread falls to its default case and ends its loop.
        moduleName = "";
    }


    /**
     * Lists each distinct groupKey of the selected signals once, in order of first appearance:
     * keys A, B, A, C give groupNames A, B, C and groupCount 3. The duplicate check compares
     * against at most the first 30 stored names.
     */
    private void collectGroupNames() {
        groupCount = 0;
        for (int i = 0; i < 100 && i<(selectedCount); i++) {
            boolean groupFound = false;
            for (int j = 0; j < 30 && j<groupCount; j++)
                if (selectedSignals[i].groupKey.equals(groupNames[j])) { groupFound = true; break; }
            if (!groupFound) { groupNames[groupCount] = selectedSignals[i].groupKey; groupCount++; }
        }
    }

    // Constructor
    LiveData(Context c, BT bt, SaadaToast toast, LinearLayout root, Abi logger, com.jalderel.WJdiagPro.WidgetFactory vf) {
        context = c;
        bluetooth = bt;
        this.toast = toast;
        parentLayout = root;
        valueLogger = logger;
        viewFactory = vf;

        for (int i = 0; i < 100; i++) {
            signals[i] = new Signal();
            groupNames[i] = "";
            checkBoxes[i] = null;
        }
    }

    /**
     * TagasiYhikJNI, TagasiLFJNI and TagasiMisJNI take no arguments, so this class uses them only
     * directly after a TagasiJNI call for the signal concerned.
     */
    public static native String KoodJNI(String module, int index); //             Pidi kood
    public static native String NamesJNI(String module, int index); //        Pidi Nimetus
    public static native int PaljuJNI(String module); //                     Pidide kogus moodulas
    public static native String TagasiJNI(String module, String response, int index); //   tagastab parsitud väärtuse stringina
    public static native String TagasiYhikJNI(); //                       Pidi Yhik saata UI
    public static native double TagasiLFJNI(); //                        Pidi Linei fakt saata UI
    public static native int TagasiMisJNI(); //                          Pidi Mis saata UI


    /**
     * Relies on pollThread having been created by showSelected, since it reads
     * pollThread.getIndex() to know which group the response belongs to. Elapsed time goes to
     * column 0 of the current row, for example 12345 ms after start gives 12.345 written with two
     * decimals.
     */
    public void updateValues(String response, long time) {     // handles a received data response
        valueLogger.writeNumberTwoDecimals(0, cycle, (time - startTime) / 1000.0);
        for (int i = 0; i < 100 && i<(selectedCount); i++) {
            // Only signals in the group being polled are parsed; a null response skips parsing but
            // still releases the waiting thread below.
            if (selectedSignals[i].groupKey.equals(groupNames[pollThread.getIndex()]) && (response != null)) {
                String value = TagasiJNI(moduleName, response, selectedSignals[i].index);
                // A response of 7 characters or fewer, or a parsed value of a single space, is
                // neither shown nor logged.
                if ((response.length() > 7) && !(value.equals(" "))) {
                    selectedSignals[i].valueView.setText(value);
                    if (cycle < 65000) {
                        double lf = TagasiLFJNI();
                        // The native format code picks how the number is written: 0 as a plain
                        // number, 1 to 3 with that many decimals, and any other code writes the
                        // text value instead.
                        switch (TagasiMisJNI()) {
                            case 0:
                                valueLogger.writeNumber(i + 1, cycle, lf);
                                break;
                            case 1:
                                valueLogger.writeNumberOneDecimal(i + 1, cycle, lf);
                                break;
                            case 2:
                                valueLogger.writeNumberTwoDecimals(i+1,cycle,lf);
                                break;
                            case 3:
                                valueLogger.writeNumberThreeDecimals(i + 1, cycle, lf);
                                break;
                            default:
                                valueLogger.writeText(i+1,cycle,value);
                        }
                    }
                }
            }
        }

        // Ends the poll thread's wait so it moves on to the next group without waiting out the
        // full 3 s.
        responseReceived = true;
    }


    /**
     * With menuActivate false, the signal table is rebuilt for the given module; with true, the
     * current table and checked flags are kept, which is how handlePause returns to the list with
     * the last selection. Either way a new checkbox screen is built and isIdle is set.
     */
    public void setModule(String module, boolean menuActivate) {
        isIdle = true;
        if (!menuActivate) {
            moduleName = module;
            for (int i=0;i<100;i++) {
                checkBoxes[i] = null;
                if (i < PaljuJNI(moduleName)) {
                    signals[i].name = NamesJNI(module,i);
                    signals[i].groupKey = KoodJNI(module,i);   // groupKey = KoodJNI result (groupNames are derived from this)
                    signals[i].index = i;
                    // Signals 0 to 31 use mask word 0; from 32 on, word 1 is used with the mask
                    // shifted down by 32, so signal 35 gets mask 0x08 in word 1.
                    if (i < 32) { signals[i].bitMask = bitMasks[i]; signals[i].bitIndex=0; }
                    else { signals[i].bitMask = bitMasks[i-32]; signals[i].bitIndex=1; }
                    // The checked state is restored from what showSelected saved with
                    // setModuleFault.
                    signals[i].checked   = valueLogger.hasModuleFault(moduleName,signals[i].bitMask,signals[i].bitIndex);
                    signals[i].label    = " ";
                }
                else { signals[i].name = " "; signals[i].groupKey = " "; signals[i].index = i; signals[i].bitMask = 0; signals[i].bitIndex = 0; signals[i].checked = false; signals[i].label = " "; }
            }
        }
        container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TextView showButton = new TextView(context);
        showButton.setLayoutParams(lp);
        showButton.setGravity(Gravity.CENTER);
        showButton.setPadding(20, 20, 20, 20);
        // The one-argument setTextAppearance exists only from API 23 (M); older systems need the
        // form that takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            showButton.setTextAppearance(android.R.style.TextAppearance_Large);
        else {
            showButton.setTextAppearance(context, android.R.style.TextAppearance_Large);
        }
        showButton.setTextColor(Color.parseColor("#FFFFFF"));
        showButton.setText("Show selected");
        showButton.setOnClickListener(showClickListener);
        container.addView(showButton);
        container.addView(viewFactory.createDivider(20));
        for (int i=0;i<100 && i<PaljuJNI(moduleName);i++) {
            addCheckBox(signals[i].name, signals[i].checked, i);
        }

        parentLayout.addView(container);

    }

    /**
     * Only an active live view has anything to stop; cancel lets the thread finish its current
     * wait before it exits.
     */
    public boolean handlePause() {
        if(!isIdle) {
            if(pollThread != null) {
                if(pollThread.isAlive()) {
                    pollThread.cancel();
                }
            }

            container.setVisibility(View.GONE);

            // Rebuilds the checkbox list from the kept signal table, which also sets isIdle back
            // to true.
            setModule(moduleName, true);
            valueLogger.closeWorkbook();
        }
        // Returns true in both branches, since the active branch sets isIdle through setModule.
        return isIdle;
    }
}
