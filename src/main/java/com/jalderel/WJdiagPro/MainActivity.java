/*
 * Runs the app's one window, a ViewFlipper whose children are the main menu (0), a list shared by
 * paired devices and modules (1), the chosen module's actions (2), car info with fault rows (3),
 * the communication log (4) and a screen rebuilt for live data, engine tests or settings (5). Menu
 * taps either switch children or start a worker for the current module. Workers talk to the
 * adapter through BT and report back only through SaadaToast, whose Handler runs onMessage on the
 * main thread. onMessage turns each message code into a toast, rows or a screen update. For code
 * 28 it holds a country code or transmitter command until a yes answer or code 31 runs it.
 */
package com.jalderel.WJdiagPro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

/**
 * The start. Builds the workers and the screens in onCreate, offers the menus and routes every
 * Handler message the workers send through SaadaToast to the screen that shows it. WidgetFactory
 * and MootorDiiselTests extend this class and are built with new, so nothing happens before
 * onCreate.
 */
public class MainActivity extends Activity {

    static {
        // Runs once, when the class is first loaded, so the library is in place before onCreate
        // and before the WidgetFactory and MootorDiiselTests instances are built.
        System.loadLibrary("native-lib");
    }

    /**
     * This order is the order of the module list. A name ending in II gets no Identify or fault
     * entries in showModule and matches none of its special cases. Engine and Transmission get
     * their own worker classes, and every other name goes to Jvark as it is.
     */
    private static final String[] MODULES = {"ABS", "Airbag", "AdjustablePedalModule", "AutomaticTempControl",
            "BodyComputer", "CDChanger", "DriverDoor", "ElectroMechCluster", "HandsFreeModule", "NavigationSystem",
            "OverheadConsole", "ParkAssistModule", "PassengerDoor", "Radio", "RainSensorModule",
            "SatelliteAudioReceiver", "SKIM", "ShifterLever", "VTSS", "Engine", "Transmission", "ABSII",
            "AdjustablePedalModuleII", "BodyComputerII", "DriverDoorII", "PassengerDoorII", "EngineII",
            "OverheadConsoleII", "ParkAssistModuleII", "ShifterLeverII", "SKIMII", "TransmissionII"};

    /**
     * Shared by every worker and screen object below; its Handler is the only path by which their
     * results reach onMessage.
     */
    private SaadaToast toast;
    private BT bluetooth;
    private Abi abi;
    private WidgetFactory widgets;
    private ShowFaultCodes faultCodes;
    private LiveData liveData;
    private MootorDiiselTests dieselTests;
    private ViewFlipper flipper;
    private LinearLayout menuLayout, listLayout, moduleLayout, infoLayout, dynamicLayout;
    private TextView waitText, logText;
    /**
     * Set when a module screen opens and read later by startWorker and runPending, so a command
     * confirmed from a dialog goes to the last module opened; empty until then.
     */
    private String module = "";
    /**
     * Starts as ELM and is replaced by each code-11 message; Send log passes whatever it holds at
     * the moment of the tap.
     */
    private String carDetected = "ELM";
    /**
     * Names what child 5 holds (live, tests or settings), because onBackPressed leaves each one
     * differently.
     */
    private String dynamicScreen = "";
    /**
     * 0 means nothing waits; code 28 sets 100 or 101 together with pendingValue, and runPending
     * always puts it back to 0.
     */
    private int pendingMode = 0;
    private String pendingValue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        flipper = findViewById(R.id.flipper);
        menuLayout = findViewById(R.id.menuLayout);
        listLayout = findViewById(R.id.listLayout);
        moduleLayout = findViewById(R.id.moduleLayout);
        infoLayout = findViewById(R.id.infoLayout);
        dynamicLayout = findViewById(R.id.dynamicLayout);
        waitText = findViewById(R.id.waitText);
        logText = findViewById(R.id.logText);

        // The Handler is bound to the main looper, so messages posted from worker threads run
        // onMessage on the UI thread, where views may be changed. SaadaToast is built first
        // because every object below takes it.
        toast = new SaadaToast(this, new Handler(Looper.getMainLooper(), this::onMessage));
        bluetooth = new BT(toast);
        abi = new Abi(this, toast);
        widgets = new WidgetFactory(this);
        faultCodes = new ShowFaultCodes(this, findViewById(R.id.fcLayout),
                findViewById(R.id.detailLayout), flipper, toast);
        liveData = new LiveData(this, bluetooth, toast, dynamicLayout, abi, widgets);
        dieselTests = new MootorDiiselTests(this, bluetooth, toast, dynamicLayout, abi, widgets);
        showMainMenu();
    }

    @Override
    protected void onDestroy() {
        bluetooth.disconnectAndStop();
        super.onDestroy();
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Each entry is followed by a divider, so a layout filled this way holds two children per
     * entry.
     */
    private TextView addEntry(LinearLayout layout, String text, View.OnClickListener listener) {
        TextView entry = widgets.createTextView(text, "#FFFFFF", Gravity.CENTER, 10, 10);
        entry.setOnClickListener(listener);
        layout.addView(entry);
        layout.addView(widgets.createDivider(5));
        return entry;
    }

    private void showMainMenu() {
        // The lambdas read the log and carDetected when tapped, not when the menu is built, so the
        // log screen and Send log show the state at that moment.
        menuLayout.removeAllViews();
        addEntry(menuLayout, "Connect", v -> showDeviceList());
        addEntry(menuLayout, "Disconnect", v -> bluetooth.disconnect());
        addEntry(menuLayout, "Modules", v -> showModuleList());
        addEntry(menuLayout, "Communication log", v -> {
            logText.setText(bluetooth.readResponse());
            flipper.setDisplayedChild(4);
        });
        addEntry(menuLayout, "Send log", v -> abi.sendLog(abi.buildDeviceSignature(), bluetooth.readResponse(), carDetected));
        addEntry(menuLayout, "Settings", v -> showSettings());
        addEntry(menuLayout, "Exit", v -> finish());
        flipper.setDisplayedChild(0);
    }

    private void showDeviceList() {
        listLayout.removeAllViews();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            addEntry(listLayout, device.getName(), v -> {
                // connect runs on its own thread so the UI thread never waits on the socket; the
                // menu returns at once, and success or failure arrives later as a toast through
                // onMessage.
                new Thread(() -> bluetooth.connect(device.getAddress())).start();
                showMainMenu();
            });
        }
        flipper.setDisplayedChild(1);
    }

    private void showModuleList() {
        listLayout.removeAllViews();
        for (String name : MODULES) {
            addEntry(listLayout, name, v -> showModule(name));
        }
        flipper.setDisplayedChild(1);
    }

    private void showModule(String name) {
        module = name;
        moduleLayout.removeAllViews();
        moduleLayout.addView(widgets.createTextView(name, "#f38e18", Gravity.CENTER, 10, 10));
        // Modules named …II get no Read again, Identify or fault entries, which are modes 1, 2 and
        // 3 of startWorker.
        if (!name.endsWith("II")) {
            addEntry(moduleLayout, "Identify", v -> startWorker(2, ""));
            addEntry(moduleLayout, "Read fault codes", v -> startWorker(3, ""));
            addEntry(moduleLayout, "Read again", v -> startWorker(1, ""));
        }
        // Live data is offered only when LiveData.PaljuJNI gives a positive count for this name;
        // its tap checks the connection, shows child 5 as live and then hands the module to
        // liveData.
        if (LiveData.PaljuJNI(name) > 0) {
            addEntry(moduleLayout, "Live data", v -> {
                if (!checkConnected()) return;
                showDynamic("live");
                liveData.setModule(name, false);
            });
        }
        // Exact names only: EngineII or ABSII match no case here.
        switch (name) {
            case "Engine":
                addEntry(moduleLayout, "Engine tests", v -> {
                    showDynamic("tests");
                    dieselTests.showTestMenu();
                });
                addEntry(moduleLayout, "Cylinder live data", v -> {
                    showDynamic("tests");
                    dieselTests.showTestMenu();
                    dieselTests.startLiveData();
                });
                break;
            case "Transmission":
                addEntry(moduleLayout, "Adaptives", v -> {
                    showDynamic("tests");
                    dieselTests.showAdaptiveMenu();
                });
                break;
            case "ABS":
                addEntry(moduleLayout, "Pinion factor", v -> startWorker(6, ""));
                break;
            case "BodyComputer":
                // Country code and Program transmitter only open dialogs; commands 100 and 101
                // start later, from onMessage, once an answer arrives.
                addEntry(moduleLayout, "Country code", v -> toast.showDialog("Country code", 2, 1));
                break;
            case "DriverDoor":
            case "PassengerDoor":
                addEntry(moduleLayout, "Program transmitter", v -> toast.showDialog("Program transmitter", 3, 1));
                break;
        }
        flipper.setDisplayedChild(2);
    }

    /**
     * Starts the module's worker in the given mode. Identify and the fault reads show the car
     * info and fault rows screen first, cleared.
     */
    private void startWorker(int mode, String value) {
        if (!checkConnected()) return;
        // Modes 1 to 3 clear the info and fault rows and switch to child 3 before the worker
        // starts, so its first rows land on an empty screen; mode 6 leaves the module screen as it
        // is.
        if (mode <= 3) {
            infoLayout.removeAllViews();
            faultCodes.clearFaultRows();
            faultCodes.setCategory(module);
            flipper.setDisplayedChild(3);
        }
        // No reference to the worker is kept; whatever it finds reaches this activity only as
        // messages through toast.
        switch (module) {
            case "Engine":
                new MootorDiisel(mode, false, bluetooth, toast, value);
                break;
            case "Transmission":
                new KaiguKastDiisel(mode, false, bluetooth, toast, value);
                break;
            default:
                new Jvark(mode, false, bluetooth, toast, value, module);
                break;
        }
    }

    /**
     * A worker only starts on a connected adapter: BT.startCommand stays busy for good on a command
     * that nothing sent.
     */
    private boolean checkConnected() {
        if (bluetooth.isConnected()) return true;
        Toast.makeText(this, "Connect to the ELM327 first", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void showDynamic(String screen) {
        dynamicScreen = screen;
        dynamicLayout.removeAllViews();
        flipper.setDisplayedChild(5);
    }

    private void showSettings() {
        showDynamic("settings");
        CheckBox save = widgets.createCheckBox("Save live data", abi.isLiveDataEnabled());
        // Each toggle changes the flag and pushes the flags at once, so there is no separate save
        // step.
        save.setOnCheckedChangeListener((box, checked) -> {
            if (checked) abi.setFlagSixteen();
            else abi.clearFlagSixteen();
            abi.pushStatusFlags();
        });
        dynamicLayout.addView(save);
        dynamicLayout.addView(widgets.createDivider(5));
        dynamicLayout.addView(widgets.createTextView("Device signature: " + abi.buildDeviceSignature(), "#FFFFFF", Gravity.CENTER, 10, 10));
    }

    @Override
    public void onBackPressed() {
        // Child 6 goes back to 3; child 5 asks liveData or dieselTests first; 3 goes to 2; 2 goes
        // to a rebuilt module list; 1 and 4 go to a rebuilt main menu; 0 closes the activity.
        switch (flipper.getDisplayedChild()) {
            case 6:
                flipper.setDisplayedChild(3);
                break;
            case 5:
                // A false from handlePause or goBack means that screen used the press itself, so
                // nothing else happens. For example, on live data with handlePause true,
                // liveData.reset runs and child 2, the module screen, returns; settings instead
                // rebuild the main menu.
                if (dynamicScreen.equals("live") && !liveData.handlePause()) break;
                if (dynamicScreen.equals("tests") && !dieselTests.goBack()) break;
                if (dynamicScreen.equals("live")) liveData.reset();
                if (dynamicScreen.equals("settings")) showMainMenu();
                else flipper.setDisplayedChild(2);
                break;
            case 3:
                flipper.setDisplayedChild(2);
                break;
            case 2:
                showModuleList();
                break;
            case 1:
            case 4:
                showMainMenu();
                break;
            default:
                finish();
        }
    }

    private void addInfo(String text) {
        // Null or blank lines are dropped, so a code-6 message carrying only some of car1 to car6
        // adds just those.
        if (text != null && !text.trim().isEmpty()) {
            infoLayout.addView(widgets.createTextView(text, "#FFFFFF", Gravity.START, 10, 1));
        }
    }

    /**
     * Runs the command a dialog answer asked for: mode 100 writes the body computer's country
     * code, mode 101 programs a door transmitter.
     */
    private void runPending() {
        // pendingMode is cleared even when nothing runs, so an answer that arrives later cannot
        // fire an old command; pendingValue stays, but it is replaced before its next use.
        if (pendingMode != 0 && checkConnected()) {
            new Jvark(pendingMode, false, bluetooth, toast, pendingValue, module);
        }
        pendingMode = 0;
    }

    private boolean onMessage(Message msg) {
        Bundle data = msg.getData();
        // Each code reads its own Bundle keys; a code with no case here is ignored.
        switch (msg.what) {
            case 1:
                Toast.makeText(this, data.getString("toasts"), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(this, data.getString("toastl"), Toast.LENGTH_SHORT).show();
                break;
            case 5:
                faultCodes.addFaultRow(data.getString("fault1"), data.getString("fault2"), data.getString("fault3"));
                break;
            case 6:
                for (int i = 1; i <= 6; i++) addInfo(data.getString("car" + i));
                break;
            case 7:
                waitText.setVisibility(View.GONE);
                break;
            case 8:
                // Code 8 resets the text as well as showing it, because code 10 may have replaced
                // it with progress text.
                waitText.setText(R.string.wait);
                waitText.setVisibility(View.VISIBLE);
                break;
            case 10:
                waitText.setText(data.getString("progresstxt"));
                break;
            case 11:
                carDetected = data.getString("cardetect");
                addInfo(carDetected);
                break;
            case 12:
                faultCodes.showDetail(data.getString("lfault1"), data.getString("lfault2"), data.getString("lfault3"));
                break;
            case 13:
                faultCodes.clearDetailRows();
                if (!checkConnected()) break;
                String start = data.getString("startlfault1");
                // Code 13 starts a mode-4 read with the first string; the second picks
                // MootorDiisel only when it equals that exact name, and any other value uses
                // KaiguKastDiisel.
                if (data.getString("startlfault2").equals("MootorDiisel")) new MootorDiisel(4, false, bluetooth, toast, start);
                else new KaiguKastDiisel(4, false, bluetooth, toast, start);
                break;
            case 14:
                faultCodes.addSimpleRow(data.getString("lfaultl1"), data.getString("lfaultl2"));
                break;
            case 15:
                // The arrival time is taken here, on the UI thread, not when the worker read the
                // reply.
                liveData.updateValues(data.getString("livedata"), System.currentTimeMillis());
                break;
            case 17:
                Toast.makeText(this, "Test finished", Toast.LENGTH_SHORT).show();
                break;
            case 18:
                dieselTests.updateLiveData(data.getString("mootordieselteststulem"));
                break;
            case 19:
                dieselTests.showInjectorScreen(data.getString("mootordieseltestsil"));
                break;
            case 20:
                dieselTests.showMaxValuesScreen(data.getString("maximumvalues"), data.getString("maximumvalues2"), data.getString("maximumvalues3"));
                break;
            case 21:
                // Code 21 first clears child 5 as tests, so the ABS screen is built into an empty
                // layout that back treats as a tests screen.
                showDynamic("tests");
                dieselTests.showAbsScreen(data.getString("abspf"));
                break;
            case 27:
                Toast.makeText(this, data.getString("testmiscedasi"), Toast.LENGTH_SHORT).show();
                break;
            case 28:
                String answer = data.getString("testmiscmessage");
                // Each prefix is cut off by its length, space included: an answer of KysiMisBCC 12
                // leaves pendingValue 12 with pendingMode 100, and PDTransmitter plus its space is
                // 14 characters.
                if (answer.startsWith("KysiMisBCC ")) {
                    pendingMode = 100;
                    pendingValue = answer.substring(11);
                    toast.showDialog("Change the country code?", 1, 1);
                } else if (answer.startsWith("PDTransmitter ")) {
                    pendingMode = 101;
                    pendingValue = answer.substring(14);
                    toast.showDialog("Press a button of the transmitter, then Ok", 4, 0);
                } else if (answer.equals("KysiMisYes")) {
                    runPending();
                } else {
                    pendingMode = 0;
                }
                break;
            case 31:
                runPending();
                break;
            case 34:
                dieselTests.setMessage(data.getString("absbleed1"));
                break;
        }
        // Always true, so the Handler treats every message as handled.
        return true;
    }
}
