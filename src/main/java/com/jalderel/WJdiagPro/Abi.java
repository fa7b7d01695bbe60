/*
 * Keeps the diagnostic session's shared state, writes live-data values into a spreadsheet, and
 * saves and uploads text logs. Status bits and per-module fault bit masks are static, so every Abi
 * instance reads and changes the same values; some status bits reach native code through
 * pushStatusFlags. A spreadsheet session runs createWorkbook, then any number of write calls, then
 * closeWorkbook, and every write is skipped unless createWorkbook succeeded. sendLog first writes
 * the log to a cache file and then starts a background thread that uploads that file over FTP
 * using connection details returned by native methods.
 */
package com.jalderel.WJdiagPro;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Holds session state, fault bookkeeping and spreadsheet output for one context, while status and
 * fault data stay shared across instances through static fields.
 */
class Abi {

    /**
     * Module ids used only inside setModuleFault, where a module name string is mapped to one of
     * these ids before the matching fault mask is chosen.
     */
    private final static int ABS_Module = 0;
    private final static int ABSII_Module = 1;
    private final static int ADJUSTABLE_PEDAL_MODULE = 2;
    private final static int ADJUSTABLE_PEDAL_MODULEII = 3;
    private final static int BODY_COMPUTER = 4;
    private final static int BODY_COMPUTERII = 5;
    private final static int DRIVER_DOOR = 6;
    private final static int DRIVER_DOORII = 7;
    private final static int PASSENGER_DOOR = 8;
    private final static int PASSENGER_DOORII = 9;
    private final static int HANDS_FREE_MODULE = 10;
    private final static int TRANSMISSION = 11;
    private final static int TRANSMISSIONII = 12;
    private final static int ENGINE = 13;
    private final static int ENGINEII = 14;
    private final static int OVERHEAD_CONSOLE = 15;
    private final static int OVERHEAD_CONSOLEII = 16;
    private final static int PARK_ASSIST_MODULE = 17;
    private final static int PARK_ASSIST_MODULEII = 18;
    private final static int SHIFTER_LEVERII = 19;
    private final static int SKIMII = 20;
    private final static int VTSS = 21;
    /**
     * Shared status bit set that starts with bit 1 set; bit 16 gates live-data recording in
     * isLiveDataEnabled and createWorkbook.
     */
    private static int statusFlags = 1;
    /**
     * Static, so the index set through one instance is the index every instance returns.
     */
    private static int currentIndex = 0;
    //Fault bit masks per module
    private static int absFaults = 0;
    private static int absIIFaults = 0;
    private static int pedalFaults = 0;
    private static int overheadConsoleFaults = 0;
    private static int overheadConsoleIIFaults = 0;
    private static int pedalIIFaults = 0;
    private static int bodyComputerFaults = 0;
    private static int bodyComputerIIFaults = 0;
    private static int driverDoorFaults = 0;
    private static int driverDoorIIFaults = 0;
    private static int passengerDoorFaults = 0;
    private static int passengerDoorIIFaults = 0;
    private static int handsFreeFaults = 0;
    private static int transmissionFaults = 0;
    private static int transmissionIIFaults = 0;
    private static int engineFaults = 0;
    /**
     * Second fault mask for the "Engine" name, used instead of engineFaults whenever nameState is
     * non-zero.
     */
    private static int engineAltFaults = 0;
    private static int engineIIFaults = 0;
    private static int parkAssistFaults = 0;
    private static int parkAssistIIFaults = 0;
    private static int shifterLeverIIFaults = 0;
    private static int skimIIFaults = 0;
    private static int vtssFaults = 0;
    /**
     * Created only in createWorkbook; writeBoldText and writeText rely on them, and that is safe
     * because both write only when fileOpen is true.
     */
    private WritableCellFormat boldFormat;
    private WritableCellFormat plainFormat;
    private SaadaToast toast = null;
    private Context context;
    int stepCount = 0;
    /**
     * Starts at 0x41, so startSession does nothing until resetSession has set this to 0.
     */
    private int sessionState = 0x41;
    boolean sessionStarted;
    int retryCount = 0;
    /**
     * True only between a successful createWorkbook and the next closeWorkbook; every write method
     * checks it before touching sheet.
     */
    private boolean fileOpen = false;
    private WritableSheet sheet = null;
    private WritableWorkbook workbook = null;
    boolean pendingFlag;
    boolean sendPending;

    /**
     * Stores the context used for cache and file paths and the toast object that every user
     * message goes through.
     */
    Abi(Context context, SaadaToast toast) {
        this.context = context;
        this.toast = toast;
    }

    /**
     * Native methods; the upload thread passes the last three to uploadLog as user name, password
     * and server.
     */
    public native String bTmJNI();

    public native String FkaJNI();

    public native String FpkaJNI();

    public native String FskaJNI();

    /**
     * Reads the static index, which is shared by all instances.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int currentIndex) {
        Abi.currentIndex = currentIndex;
    }

    /**
     * Writes a whole-number cell at column x, row y, building a fresh "#0" format on each call;
     * the value is rounded only for display, and a WriteException is printed and the cell is
     * dropped.
     */
    void writeNumber(int x, int y, double value) {
        if (fileOpen) {
            // A new format is built on every call rather than kept as a field, so each number cell
            // carries its own format object.
            NumberFormat zero_format = new NumberFormat("#0");
            WritableFont zero_font = new WritableFont(WritableFont.ARIAL, 10);
            WritableCellFormat zero_cell = new WritableCellFormat(zero_font, zero_format);
            Number number_zero = new Number(x, y, value, zero_cell);
            try {
                sheet.addCell(number_zero);
            } catch (WriteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Writes a label with the bold, wrapping format prepared in createWorkbook; does nothing while
     * no workbook is open.
     */
    void writeBoldText(int x, int y, String value) {
        if (fileOpen) {
            Label bold_cell = new Label(x, y, value, boldFormat);
            try {
                sheet.addCell(bold_cell);
            } catch (WriteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Moves the session from state 0 to state 1 and marks it started; from any other state,
     * including the initial 0x41, the call does nothing.
     */
    void startSession() {
        if (sessionState == 0x00) {
            sessionStarted = true;
            sessionState = 0x01;
        }
    }

    /**
     * Same as writeNumber, but the "#0.00" pattern shows two decimals, so 3.14159 appears as 3.14
     * while the full value stays stored.
     */
    void writeNumberTwoDecimals(int x, int y, double value) {
        if (fileOpen) {
            NumberFormat two_decimals_format = new NumberFormat("#0.00");
            WritableFont normal_font = new WritableFont(WritableFont.ARIAL, 10);
            WritableCellFormat two_decimals_cell = new WritableCellFormat(normal_font, two_decimals_format);
            Number two_decimals = new Number(x, y, value, two_decimals_cell);
            try {
                sheet.addCell(two_decimals);
            } catch (WriteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Sends the notice only when three things all hold: stepCount equals 0x100, the session is in
     * state 1 (set by startSession), and sendPending is true.
     */
    void notifyIfDone() {
        if (stepCount == 0x100 && sessionState == 0x01 && sendPending) {
            toast.sendNoticeB();
        }
    }

    /**
     * Shows three decimals through "#0.000", so 2.5 appears as 2.500.
     */
    void writeNumberThreeDecimals(int x, int y, double value) {
        if (fileOpen) {
            NumberFormat three_decimals_format = new NumberFormat("#0.000");
            WritableFont normal_font = new WritableFont(WritableFont.ARIAL, 10);
            WritableCellFormat three_decimals_cell = new WritableCellFormat(normal_font, three_decimals_format);
            Number three_decimals = new Number(x, y, value, three_decimals_cell);
            try {
                sheet.addCell(three_decimals);
            } catch (WriteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns the shared bit set that the set and clear helpers below change and that
     * pushStatusFlags hands to native code.
     */
    int getStatusFlags() {
        return statusFlags;
    }

    /**
     * Each setter ORs in one bit and leaves the others alone, so calling it twice has the same
     * effect as calling it once.
     */
    void setFlagTwo() {
        statusFlags |= 2;
    }

    void setFlagFour() {
        statusFlags |= 4;
    }

    void setFlagEight() {
        statusFlags |= 8;
    }

    void setFlagSixteen() {
        statusFlags |= 16;
    }

    /**
     * Each clear mask removes one bit; because the masks are 16-bit constants, any bits above bit
     * 15 are cleared as well.
     */
    void clearFlagTwo() {
        statusFlags &= 0xFFFD;
    }

    void clearFlagFour() {
        statusFlags &= 0xFFFB;
    }

    void clearFlagEight() {
        statusFlags &= 0xFFF7;
    }

    void clearFlagSixteen() {
        statusFlags &= 0xFFEF;
    }

    public native void SetParJNI(int stat);

    /**
     * Hands the current shared bits to native code; changes made through the set and clear helpers
     * reach native code only when this is called.
     */
    void pushStatusFlags() {
        SetParJNI(statusFlags);
    }

    //Native prefix followed by one digit per Build field length
    public String buildDeviceSignature() {
        // Concatenation works left to right from the native String, so each length % 10 is
        // appended as a single digit rather than summed; for example, a field of length 23 adds
        // "3". The result is the prefix followed by exactly 13 digits.
        return bTmJNI() +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
    }

    /**
     * Shows one decimal through "#0.0", so 7.25 is displayed with one decimal place while the
     * stored value stays 7.25.
     */
    void writeNumberOneDecimal(int x, int y, double value) {
        if (fileOpen) {
            NumberFormat one_decimal_format = new NumberFormat("#0.0");
            WritableFont normal_font = new WritableFont(WritableFont.ARIAL, 10);
            WritableCellFormat one_decimal_cell = new WritableCellFormat(normal_font, one_decimal_format);
            Number number_one_decimal = new Number(x, y, value, one_decimal_cell);
            try {
                sheet.addCell(number_one_decimal);
            } catch (WriteException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Writes a label with the plain Arial 10 format from createWorkbook; x is the column and y the
     * row, as in jxl's Label.
     */
    void writeText(int x, int y, String value) {
        if (fileOpen) {
            Label normal_cell = new Label(x, y, value, plainFormat);
            try {
                sheet.addCell(normal_cell);
            } catch (WriteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Only dataLog is written to the file that gets uploaded, while dataLog1 and ecuType only end
     * up in the remote file name. A save that returns false, or that throws, shows "Problem!" and
     * stops before any upload starts.
     */
    public void sendLog(String dataLog1, String dataLog, String ecuType) {
        try {
            if (!saveSdFile(dataLog)) {
                toast.sendToast("Problem!");
                return;
            }
            toast.sendToast("Ok!");
        } catch (IOException e1) {
            e1.printStackTrace();
            toast.sendToast("Problem!");
            return;
        }
        // Construction starts the thread at once, so this call returns while the upload runs in
        // the background.
        new LogSendThread(dataLog1, ecuType);
    }

    /**
     * Sets the bits of bitFilter in the named module's mask when status is true and clears them
     * when it is false; for example, with mask 0x02 and bitFilter 0x05, true gives 0x07 and false
     * leaves 0x02. nameState matters only for "Engine".
     */
    void setModuleFault(String moduleName, boolean status, int bitFilter, int nameState) {
        int moduleId;
        switch (moduleName) {
            case "ABS":
                moduleId = ABS_Module;
                break;
            case "ABSII":
                moduleId = ABSII_Module;
                break;
            case "AdjustablePedalModule":
                moduleId = ADJUSTABLE_PEDAL_MODULE;
                break;
            case "AdjustablePedalModuleII":
                moduleId = ADJUSTABLE_PEDAL_MODULEII;
                break;
            case "BodyComputer":
                moduleId = BODY_COMPUTER;
                break;
            case "BodyComputerII":
                moduleId = BODY_COMPUTERII;
                break;
            case "DriverDoor":
                moduleId = DRIVER_DOOR;
                break;
            case "DriverDoorII":
                moduleId = DRIVER_DOORII;
                break;
            case "PassengerDoor":
                moduleId = PASSENGER_DOOR;
                break;
            case "PassengerDoorII":
                moduleId = PASSENGER_DOORII;
                break;
            case "HandsFreeModule":
                moduleId = HANDS_FREE_MODULE;
                break;
            case "Transmission":
                moduleId = TRANSMISSION;
                break;
            case "TransmissionII":
                moduleId = TRANSMISSIONII;
                break;
            case "Engine":
                moduleId = ENGINE;
                break;
            case "EngineII":
                moduleId = ENGINEII;
                break;
            case "OverheadConsole":
                moduleId = OVERHEAD_CONSOLE;
                break;
            case "OverheadConsoleII":
                moduleId = OVERHEAD_CONSOLEII;
                break;
            case "ParkAssistModule":
                moduleId = PARK_ASSIST_MODULE;
                break;
            case "ParkAssistModuleII":
                moduleId = PARK_ASSIST_MODULEII;
                break;
            case "ShifterLeverII":
                moduleId = SHIFTER_LEVERII;
                break;
            case "SKIMII":
                moduleId = SKIMII;
                break;
            case "VTSS":
                moduleId = VTSS;
                break;
            default:
                // An unknown name maps to -1, which matches no case below, so no mask changes; a
                // null name throws before reaching this, because a switch on a null String does.
                moduleId = -1;

                break;
        }
        switch (moduleId) {
            case ABS_Module:
                absFaults = status ? absFaults | bitFilter : absFaults & ~bitFilter;
                break;
            case ABSII_Module:
                absIIFaults = status ? absIIFaults | bitFilter : absIIFaults & ~bitFilter;
                break;
            case ADJUSTABLE_PEDAL_MODULE:
                pedalFaults = status ? pedalFaults | bitFilter : pedalFaults & ~bitFilter;
                break;
            case ADJUSTABLE_PEDAL_MODULEII:
                pedalIIFaults = status ? pedalIIFaults | bitFilter : pedalIIFaults & ~bitFilter;
                break;
            case BODY_COMPUTER:
                bodyComputerFaults = status ? bodyComputerFaults | bitFilter : bodyComputerFaults & ~bitFilter;
                break;
            case BODY_COMPUTERII:
                bodyComputerIIFaults = status ? bodyComputerIIFaults | bitFilter : bodyComputerIIFaults & ~bitFilter;
                break;
            case DRIVER_DOOR:
                driverDoorFaults = status ? driverDoorFaults | bitFilter : driverDoorFaults & ~bitFilter;
                break;
            case DRIVER_DOORII:
                driverDoorIIFaults = status ? driverDoorIIFaults | bitFilter : driverDoorIIFaults & ~bitFilter;
                break;
            case PASSENGER_DOOR:
                passengerDoorFaults = status ? passengerDoorFaults | bitFilter : passengerDoorFaults & ~bitFilter;
                break;
            case PASSENGER_DOORII:
                passengerDoorIIFaults = status ? passengerDoorIIFaults | bitFilter : passengerDoorIIFaults & ~bitFilter;
                break;
            case HANDS_FREE_MODULE:
                handsFreeFaults = status ? handsFreeFaults | bitFilter : handsFreeFaults & ~bitFilter;
                break;
            case TRANSMISSION:
                transmissionFaults = status ? transmissionFaults | bitFilter : transmissionFaults & ~bitFilter;
                break;
            case TRANSMISSIONII:
                transmissionIIFaults = status ? transmissionIIFaults | bitFilter : transmissionIIFaults & ~bitFilter;
                break;
            case ENGINE:
                // nameState 0 chooses the main engine mask and any other value chooses the
                // alternate mask, matching the rule that hasModuleFault uses.
                if (nameState == 0) {
                    engineFaults = status ? engineFaults | bitFilter : engineFaults & ~bitFilter;
                } else {
                    engineAltFaults = status ? engineAltFaults | bitFilter : engineAltFaults & ~bitFilter;
                }
                break;
            case ENGINEII:
                engineIIFaults = status ? engineIIFaults | bitFilter : engineIIFaults & ~bitFilter;
                break;
            case OVERHEAD_CONSOLE:
                overheadConsoleFaults = status ? overheadConsoleFaults | bitFilter : overheadConsoleFaults & ~bitFilter;
                break;
            case OVERHEAD_CONSOLEII:
                overheadConsoleIIFaults = status ? overheadConsoleIIFaults | bitFilter : overheadConsoleIIFaults & ~bitFilter;
                break;
            case PARK_ASSIST_MODULE:
                parkAssistFaults = status ? parkAssistFaults | bitFilter : parkAssistFaults & ~bitFilter;
                break;
            case PARK_ASSIST_MODULEII:
                parkAssistIIFaults = status ? parkAssistIIFaults | bitFilter : parkAssistIIFaults & ~bitFilter;
                break;
            case SHIFTER_LEVERII:
                shifterLeverIIFaults = status ? shifterLeverIIFaults | bitFilter : shifterLeverIIFaults & ~bitFilter;
                break;
            case SKIMII:
                skimIIFaults = status ? skimIIFaults | bitFilter : skimIIFaults & ~bitFilter;
                break;
            case VTSS:
                vtssFaults = status ? vtssFaults | bitFilter : vtssFaults & ~bitFilter;
                break;
            default:
                break;
        }
    }

    /**
     * Overwrites sd.txt in the app cache directory, the same file that uploadLog later reads. If
     * the stream cannot be opened, the IOException goes to the caller; a failed write shows a
     * toast and returns false.
     */
    boolean saveSdFile(String dataLog) throws IOException {
        boolean saved = false;
        File file = new File(context.getCacheDir().toString(), "sd.txt");
        // This is opened outside the try, so an open failure skips the finally and goes straight
        // to sendLog's catch.
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            // getBytes uses the platform default charset, so the bytes in the file depend on that
            // setting.
            outputStream.write(dataLog.getBytes());
            saved = true;
        } catch (IOException e) {
            toast.sendToast("File save error");
        } finally {
            outputStream.close();
        }

        return saved;
    }

    /**
     * Returns true when any bit of bitFilter is set in the named module's mask, so a bitFilter of
     * 0 always gives false. An unknown name gives false, and a null name throws on equals.
     */
    boolean hasModuleFault(String moduleName, int bitFilter, int nameState) {
        boolean faultFlag = false;

        if (((moduleName.equals("ABS")) && (((absFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("ABSII")) && (((absIIFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("AdjustablePedalModule")) && (((pedalFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("AdjustablePedalModuleII")) && (((pedalIIFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("BodyComputer")) && (((bodyComputerFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("BodyComputerII")) && (((bodyComputerIIFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("DriverDoor")) && (((driverDoorFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("DriverDoorII")) && (((driverDoorIIFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("PassengerDoor")) && (((passengerDoorFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("PassengerDoorII")) && (((passengerDoorIIFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("HandsFreeModule")) && (((handsFreeFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("Transmission")) && (((transmissionFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("TransmissionII")) && (((transmissionIIFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("Engine")) && (((engineFaults & bitFilter) != 0x00)) && nameState == 0)) {
            faultFlag = true;
        } else if (((moduleName.equals("Engine")) && (((engineAltFaults & bitFilter) != 0x00)) && nameState != 0)) {
            faultFlag = true;
        } else if (((moduleName.equals("EngineII")) && (((engineIIFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("OverheadConsole")) && (((overheadConsoleFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("OverheadConsoleII")) && (((overheadConsoleIIFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("ParkAssistModule")) && (((parkAssistFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("ParkAssistModuleII")) && (((parkAssistIIFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("ShifterLeverII")) && (((shifterLeverIIFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("SKIMII")) && (((skimIIFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        } else if (((moduleName.equals("VTSS")) && (((vtssFaults & bitFilter) != 0x00)))) {
            faultFlag = true;
        }
        return faultFlag;
    }

    /**
     * The only way to reach state 0, which startSession needs before it can start a session.
     */
    void resetSession() {
        sessionState = 0;
    }

    /**
     * Reports live data as enabled only while bit 16 of the shared status bits is set, which
     * setFlagSixteen and clearFlagSixteen control.
     */
    public Boolean isLiveDataEnabled() {
        Boolean liveDataFlag = false;
        if ((statusFlags & 16) != 0) {
            liveDataFlag = true;
        }
        return liveDataFlag;
    }

    /**
     * Opens a new workbook with one sheet named after vCode and returns whether writes will now be
     * accepted. The file name joins vCode and the current time in the "yyyy_MM_dd kk.mm" pattern
     * and ends in ".xls".
     */
    boolean createWorkbook(String vCode) {

        // Reset first so that a failed or skipped open leaves every write method doing nothing,
        // even if an earlier workbook was never closed.
        fileOpen = false;
        // Both conditions must hold: live data must be enabled through bit 16, and external
        // storage must be mounted; otherwise the method returns false without creating anything.
        if (isLiveDataEnabled() && Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {

            File diagDir =
                    new File(Environment.getExternalStorageDirectory().toString() +
                            "/JeepDiagWJPro/LiveData/");
            // A directory that cannot be created ends the call with false before any file is made.
            if (!diagDir.exists()) {
                if (!diagDir.mkdirs()) {
                    return false;
                }
            }
            if (diagDir.exists()) {
                //Get name, date, time to include in the file name
                CharSequence datetime = DateFormat.format("yyyy_MM_dd kk.mm", new Date());
                // "kk" in Android's DateFormat gives hours 1 to 24, and '.' separates hour and
                // minute, so the name holds no ':' characters.
                String filename = vCode + "_" + datetime.toString() + ".xls";
                File file = new File(diagDir.getAbsolutePath() + File.separatorChar + filename);
                //Set new excel file
                try {
                    WorkbookSettings wbSettings = new WorkbookSettings();
                    // A fixed locale for the workbook settings makes the file independent of the
                    // device's language setting.
                    wbSettings.setLocale(new Locale("en", "EN"));
                    workbook = Workbook.createWorkbook(file, wbSettings);
                    workbook.createSheet(vCode + "_LiveData", 0);
                    sheet = workbook.getSheet(0);

                    //Set column widths for the first 30 columns
                    for (int x = 0; x < 30; x++) {
                        // Sets the first 30 columns to a width of 16 characters; columns beyond
                        // those keep the default width.
                        sheet.setColumnView(x, 16);
                    }

                    WritableFont normal_font = new WritableFont(WritableFont.ARIAL, 10);
                    plainFormat = new WritableCellFormat(normal_font);
                    WritableFont bold_font = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false);
                    // Wrapping is turned on only for bold cells, so long header text wraps inside
                    // the column width instead of running into the next cell.
                    boldFormat = new WritableCellFormat(bold_font);
                    boldFormat.setWrap(true);
                    // Set only after the sheet and both formats exist; a WriteException that comes
                    // earlier leaves this false.
                    fileOpen = true;
                } catch (IOException e) {
                    fileOpen = false;
                } catch (WriteException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileOpen;
    }

    /**
     * Writes the buffered cells to disk and then closes; without write() the file would hold none
     * of the added cells. Calling this when no workbook is open does nothing.
     */
    void closeWorkbook() {
        if (fileOpen) {
            try {
                workbook.write();
                workbook.close();
            } catch (IOException e1) {
                fileOpen = false;
            } catch (WriteException e) {
                e.printStackTrace();
            }
            // Cleared on every path, so later writes are skipped and a second close does nothing.
            fileOpen = false;
        }
    }

    /**
     * Upload logic wrapped in an AsyncTask; LogSendThread calls uploadLog directly on its own
     * thread.
     */
    private class LogUploadTask extends AsyncTask<String, Integer, Boolean> {

        //Arguments: server, user name, password, then the two parts of the remote file name
        protected Boolean uploadLog(String... url) {
            boolean transferState = false;
            Calendar now = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence the +1. No field is zero-padded, and the name
            // ends with url[4], then url[3], then ".txt".
            String date_time = String.valueOf(now.get(Calendar.YEAR)) + "-"
                    + String.valueOf(now.get(Calendar.MONTH) + 1) + "-"
                    + String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "-"
                    + String.valueOf(now.get(Calendar.HOUR_OF_DAY)) + "-"
                    + String.valueOf(now.get(Calendar.MINUTE)) + "-"
                    + url[4] + "-" + url[3] + ".txt";

            // Uploads whatever sd.txt holds at this moment, which is the text last written by
            // saveSdFile.
            File file = new File(context.getCacheDir().toString(), "sd.txt");

            String logServer = url[0];
            String logUserName = url[1];
            String logPassword = url[2];
            try {
                FTPClient ftpLog = new FTPClient();
                // Connects on FTP port 21, using the address found for the server name. Any
                // failure here, at login or during the store is caught below and gives false.
                ftpLog.connect(InetAddress.getByName(logServer), 21);
                ftpLog.login(logUserName, logPassword);
                // Binary mode sends the file's bytes unchanged, without any line-ending
                // conversion.
                ftpLog.setFileType(FTP.BINARY_FILE_TYPE, FTP.BINARY_FILE_TYPE);
                // The result is true only when storeFile reports success. A failed login does not
                // throw, so it surfaces as a false result from storeFile.
                transferState = ftpLog.storeFile(date_time, new FileInputStream(file));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return transferState;
        }

        /**
         * Passes the same positional arguments through to uploadLog.
         */
        @Override
        protected Boolean doInBackground(String... url) {
            return uploadLog(url);
        }
    }

    /**
     * Thread that uploads the cache log once and reports the result through the toast object.
     */
    private class LogSendThread extends Thread {
        LogUploadTask uploadTask = new LogUploadTask();
        /**
         * Field initializers run on the calling thread before the constructor body, so the native
         * calls and the creation of the task happen before start().
         */
        String ftpUsername = FkaJNI();
        String ftpPassword = FpkaJNI();
        String ftpURL = FskaJNI();
        boolean hasInterrupted = true;
        String dataLog1;
        String ecuType;

        /**
         * start() comes last, after both fields are assigned, so run() always sees the values
         * passed in.
         */
        LogSendThread(String dataLog1, String ecuType) {
            this.dataLog1 = dataLog1;
            this.ecuType = ecuType;
            start();
        }

        @Override
        public void run() {
            // The argument order fixes the remote name: ecuType goes in url[3] and dataLog1 in
            // url[4], so the name ends with dataLog1-ecuType.txt.
            boolean transferState = uploadTask.uploadLog(ftpURL, ftpUsername, ftpPassword, ecuType,
                    dataLog1);
            if (transferState) {
                toast.sendToastLine("Log sending ok!");
            } else {
                toast.sendToastLine("Problem, with sending log!");
            }
            // Pauses 10 ms after the result toast and before the onSent hook is called.
            SystemClock.sleep(10);
            onSent();
        }

        /**
         * Empty hook called once at the end of run(), after the upload result has been shown.
         */
        void onSent() {

        }
    }
}
