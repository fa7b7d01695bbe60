/*
 * Runs one diagnostic exchange over the link held in bluetooth, as a state machine driven by the
 * static stap. The constructor picks a first request from the mode, writes it and starts the
 * thread. run then polls every 20 ms and, for the current step, waits for a reply. It decodes
 * replies with the native methods, reports through toast, and then writes the next step's request
 * or calls reset to end. Failed or missing replies go through onNoAnswer, which resends the
 * request for lastStep and gives up after five failures.
 */
package com.jalderel.WJdiagPro;

import android.os.SystemClock;

/**
 * Worker thread that runs one request/reply sequence as a state machine on stap, and stops when
 * reset clears loop. Every field except bluetooth, toast, vin and laatsteAntwoord is static. A
 * second instance therefore overwrites the mode and step of one still running, and a reset in
 * either instance stops both loops.
 */
class KaiguKastDiisel extends Thread {

    /**
     * Every request is written through this link and every reply is read back from it.
     */
    private final BT bluetooth;
    /**
     * When true, sendProgress receives step numbers and, on retries, the step, wait count and
     * failure count.
     */
    private static boolean verbose = false;
    /**
     * Set only by the constructor and cleared by reset. Only the constructor's switch reads it.
     */
    private static int modus = 0;
    /**
     * The step whose request onNoAnswer resends. It is set just before every write.
     */
    private static int lastStep = 0;
    /**
     * Current state of run's switch. Zero or any value without a case falls to default, which
     * calls reset.
     */
    private static int stap = 0;
    /**
     * Counts loop iterations since the last progress. At 301 it triggers onNoAnswer. With the 20
     * ms sleep per iteration, that is at least about six seconds.
     */
    private static int wacht = 0;
    /**
     * Failed attempts for the current step. A successful advance clears it, and the fifth failure
     * ends the run.
     */
    private static int fout = 0;
    private SaadaToast toast;
    /**
     * run sets this true when it starts and stops once reset clears it.
     */
    private static boolean loop = true;
    private static String request = "";
    /**
     * Filled at step 10 and shown at step 11. For type "112" it is filled in handleResponse.
     */
    private String vin = "";
    private String laatsteAntwoord = "";
    /**
     * Passed with every step number to GearBoxFaultReadDiiselJNI. It also chooses the branches in
     * the constructor's mode 13, step 100 and handleResponse.
     */
    private static String type = "";

    static {
        // Loads the native library when the class is initialised, before any native method can be
        // called.
        System.loadLibrary("native-lib");
    }

    /**
     * Each of the FaultLisa methods takes the step 31 reply and returns a display string, which is
     * sent under its own label.
     */
    public native String FaultLisaAGJNI(String kastCode);

    public native String FaultLisaTGJNI(String kastCode);

    public native String FaultLisaCGJNI(String kastCode);

    public native String FaultLisaRpmJNI(String kastCode);

    public native String FaultLisaRpmTurbJNI(String kastCode);

    public native String FaultLisaBatteryJNI(String kastCode);

    public native String FaultLisaPISJNI(String kastCode);

    public native String FaultLisaSLPJNI(String kastCode);

    /**
     * These three give the counter values that step 31 sends through sendLowFaultCodes.
     */
    public native String ErrorCountJNI(String kastCode);

    public native String DcJNI(String kastCode);

    public native String WcJNI(String kastCode);

    /**
     * A result of 127 counts the reply as failed and leads to onNoAnswer.
     */
    public native int Kas7FJNI(String antwoord);

    public native String VindekooderJNI(String antwoord);

    /**
     * Part, hardware and software strings read from the step 11 reply.
     */
    public native String PartJNI(String antwoord);

    public native String HwJNI(String antwoord);

    public native String SwJNI(String antwoord);

    /**
     * Modes 4, 5, 13 and 14 go on only when this returns 13. Otherwise they call reset without
     * starting the thread.
     */
    public native int KasLubanJNI();

    /**
     * Builds the request text for a step number and type. Every write in the class uses it.
     */
    public native String GearBoxFaultReadDiiselJNI(int stap, String type);

    public native String GearBoxFaultDiiselJNI(String faultCode);

    /**
     * The first request is written before start, so run's first pass already finds stap set. The
     * resets of wacht, fout and lastStep matter because they are static and may hold values from
     * an earlier run.
     */
    KaiguKastDiisel(int mode, boolean verbose, BT bluetooth, SaadaToast toast, String type) {
        modus = mode;
        KaiguKastDiisel.verbose = verbose;
        this.bluetooth = bluetooth;
        this.toast = toast;
        KaiguKastDiisel.type = type;
        wacht = 0;
        fout = 0;
        lastStep = 0;
        vin = "";
        // Mode 1 starts at step 7 and mode 2 at step 1, which chains through 6 to 10 and 11. Mode
        // 3 starts at 20, which leads to 7. Mode 4 starts at 30, then 31. Mode 5 starts at 40,
        // mode 13 at 104–107 or 100, and mode 14 at 111.
        switch (modus) {
            case 1:
                sendRequest(7);
                start();
                break;
            case 2:
                sendRequest(1);
                start();
                break;
            case 3:
                sendRequest(20);
                start();
                break;
            case 4:
                if (KasLubanJNI() == 13) {
                    sendRequest(30);
                    start();
                } else
                    reset();
                break;
            case 5:
                if (KasLubanJNI() == 13) {
                    sendRequest(40);
                    start();
                } else
                    reset();
                break;
            case 13:
                if (KasLubanJNI() == 13) {
                    int stapInt = -1;
                    // Types "104" to "107" are sent directly as the same-numbered step. Any other
                    // type, for example "101", first sends step 100, whose reply then picks the
                    // follow-up step.
                    switch (type) {
                        case "104":
                            stapInt = 0;
                            break;
                        case "105":
                            stapInt = 1;
                            break;
                        case "106":
                            stapInt = 2;
                            break;
                        case "107":
                            stapInt = 3;

                    }

                    switch (stapInt) {
                        case 0:
                            sendRequest(104);
                            break;
                        case 1:
                            sendRequest(105);
                            break;
                        case 2:
                            sendRequest(106);
                            break;
                        case 3:
                            sendRequest(107);
                            break;
                        default:
                            sendRequest(100);
                            break;
                    }
                    start();
                } else {
                    reset();
                }
                break;
            case 14:
                if (KasLubanJNI() == 13) {
                    sendRequest(111);
                    start();
                } else {
                    reset();
                }
                break;

            default:
                reset();
                break;
        }

    }

    /**
     * The loop ends only after the current iteration finishes its tail, the wacht check and the 20
     * ms sleep. Because the fields are static, this also stops any other running instance.
     */
    private void reset() {
        modus = 0;
        stap = 0;
        loop = false;
        SystemClock.sleep(10);
    }

    public void run() {
        loop = true;
        while (loop) {
            switch (stap) {
                // Steps 1 to 6 chain one request after another. Steps 2–4 need OK in the prompt
                // and wait 300 ms. Steps 1 and 5 accept any prompt without an error, and step 6
                // moves straight to step 10.
                case 1:
                    advanceTo(2, false, 300);
                    break;
                case 2:
                    advanceTo(3, true, 300);
                    break;
                case 3:
                    advanceTo(4, true, 300);
                    break;
                case 4:
                    advanceTo(5, true, 300);
                    break;
                case 5:
                    advanceTo(6, false, 300);
                    break;
                case 6:
                    advanceTo(10, false, 0);
                    break;
                case 7:
                    // A reply of four characters or fewer is left waiting here until the wacht
                    // timeout resends the request.
                    if (bluetooth.isPromptReceived()) {
                        if (!bluetooth.isErrorInPrompt() && bluetooth.getPromptCount() > 1) {
                            String bericht = bluetooth.nextPromptLine();
                            if (bericht.length() > 4) {
                                String[] lijst = bericht.split(" ");
                                toast.sendPwc();
                                if (lijst.length > 4) {
                                    // each fault code is two bytes followed by a status byte
                                    for (int teller = 2; teller < 100; teller += 3) {
                                        if ((teller + 3) > lijst.length) break;
                                        String fault = "P" + lijst[teller] + lijst[teller + 1];
                                        String message = GearBoxFaultDiiselJNI(fault);
                                        toast.sendFault(fault, message, "");
                                    }
                                } else {
                                    // A reply with four or fewer space-separated tokens is
                                    // reported as having no codes.
                                    toast.sendFault("No fault codes", "", "");
                                }
                                bluetooth.resetPromptState();
                                SystemClock.sleep(20);
                                reset();
                            }
                        } else onNoAnswer();
                    }
                    break;
                case 10:
                    if (bluetooth.isPromptReceived()) {
                        if (!bluetooth.isErrorInPrompt() && bluetooth.getPromptCount() > 1) {
                            String bericht = bluetooth.nextPromptLine();
                            // The VIN is kept in vin for step 11. stap++ relies on this case being
                            // 10, and the request for 11 is written here rather than through
                            // advanceTo.
                            if (bericht.length() > 20) {
                                vin = VindekooderJNI(bericht);
                                bluetooth.resetPromptState();
                                SystemClock.sleep(20);
                                stap++;
                                fout = 0;
                                wacht = 0;
                                lastStep = 11;
                                bluetooth.writeCommand(GearBoxFaultReadDiiselJNI(lastStep, type));
                            }
                        } else onNoAnswer();
                    }
                    break;
                case 11:
                    if (bluetooth.isPromptReceived()) {
                        if (!bluetooth.isErrorInPrompt() && bluetooth.getPromptCount() > 1) {
                            String bericht = bluetooth.nextPromptLine();
                            // The reply must be longer than 20 characters. Part, hardware and
                            // software are all decoded from the same line.
                            if (bericht.length() > 20) {
                                String part = PartJNI(bericht);
                                String hw = HwJNI(bericht);
                                String sw = SwJNI(bericht);
                                toast.sendPwc();
                                toast.sendCarDetect("KaiguKastDiisel");
                                toast.sendCarInfo("", "Part: " + part, "Sw: 200" + sw + " Year", "Hw: 200" + hw + " Year", "VIN: " + vin, "");
                                bluetooth.resetPromptState();
                                SystemClock.sleep(20);
                                reset();
                            }
                        } else onNoAnswer();
                    }
                    break;
                case 20:
                    // Step 20 moves to step 7 on any prompt without an error.
                    advanceTo(7, false, 0);
                    break;
                case 30:
                    // Step 30 moves to step 31 on any prompt without an error.
                    advanceTo(31, false, 0);
                    break;
                case 31:
                    if (bluetooth.isPromptReceived()) {
                        if (!bluetooth.isErrorInPrompt() && bluetooth.getPromptCount() > 1) {
                            String bericht = bluetooth.nextPromptLine();
                            // Only replies longer than 80 characters are decoded. Every decoder
                            // below reads the same line.
                            if (bericht.length() > 80) {
                                toast.sendLowFault(" ", " ");
                                String error = ErrorCountJNI(bericht);
                                String wc = WcJNI(bericht);
                                String dc = DcJNI(bericht);
                                toast.sendPwc();
                                toast.sendLowFaultCodes("Error counter: " + error, "Warm Cycle: " + wc, "Drive Cycle: " + dc);
                                String slp = FaultLisaSLPJNI(bericht);
                                toast.sendLowFault("SLP", slp);
                                String PIS = FaultLisaPISJNI(bericht);
                                toast.sendLowFault("Park Interlock Solenoid", PIS);
                                String AG = FaultLisaAGJNI(bericht);
                                toast.sendLowFault("Actual Gear", AG);
                                String TG = FaultLisaTGJNI(bericht);
                                toast.sendLowFault("Target Gear", TG);
                                String CG = FaultLisaCGJNI(bericht);
                                toast.sendLowFault("Calculated Gear", CG);
                                String RPM = FaultLisaRpmJNI(bericht);
                                toast.sendLowFault("RPM", RPM);
                                String TURB = FaultLisaRpmTurbJNI(bericht);
                                toast.sendLowFault("Turbine  RPM", TURB);
                                String BAT = FaultLisaBatteryJNI(bericht);
                                toast.sendLowFault("Battery", BAT);
                                toast.sendLowFault(" ", " ");
                                bluetooth.resetPromptState();
                                SystemClock.sleep(20);
                                reset();
                            }
                        } else onNoAnswer();
                    }
                    break;
                case 40:
                    // Step 40 always ends after the first prompt. A good reply is forwarded
                    // unchanged, and an error or too few lines sends "?". Either way there is no
                    // retry.
                    if (bluetooth.isPromptReceived()) {
                        if (!bluetooth.isErrorInPrompt() && bluetooth.getPromptCount() > 1) {
                            String bericht = bluetooth.nextPromptLine();
                            toast.sendLiveData(bericht);
                        } else {
                            toast.sendLiveData("?");
                            reset();
                        }
                        bluetooth.resetPromptState();
                        SystemClock.sleep(20);
                        reset();
                    }
                    break;
                // Handled exactly like step 40.
                case 50:
                    if (bluetooth.isPromptReceived()) {
                        if (!bluetooth.isErrorInPrompt() && bluetooth.getPromptCount() > 1) {
                            String bericht = bluetooth.nextPromptLine();
                            toast.sendLiveData(bericht);
                        } else {
                            toast.sendLiveData("?");
                            reset();
                        }
                        bluetooth.resetPromptState();
                        SystemClock.sleep(20);
                        reset();
                    }
                    break;
                case 100:
                    if (bluetooth.isPromptReceived()) {
                        // Unlike the other steps, this needs only one prompt line, which must be
                        // longer than 7 characters.
                        if (!bluetooth.isErrorInPrompt() && bluetooth.getPromptCount() > 0 && bluetooth.nextPromptLength() > 7) {
                            laatsteAntwoord = bluetooth.nextPromptLine();
                            if (Kas7FJNI(laatsteAntwoord) != 127) {
                                int stapInt = -1;
                                // Types "101", "102", "103" and "112" each move to the
                                // same-numbered step after 100 ms plus 200 ms. Any other type ends
                                // the run.
                                switch (type) {
                                    case "101":
                                        stapInt = 0;
                                        break;
                                    case "102":
                                        stapInt = 1;
                                        break;
                                    case "103":
                                        stapInt = 2;
                                        break;
                                    case "112":
                                        stapInt = 3;
                                        break;
                                }

                                switch (stapInt) {
                                    case 0:
                                        sendRequestAfterDelay(101, 100, 200);
                                        break;
                                    case 1:
                                        sendRequestAfterDelay(102, 100, 200);
                                        break;
                                    case 2:
                                        sendRequestAfterDelay(103, 100, 200);
                                        break;
                                    case 3:
                                        sendRequestAfterDelay(112, 100, 200);
                                        break;
                                    default:
                                        reset();
                                        break;
                                }
                            } else onNoAnswer();
                        } else onNoAnswer();
                    }
                    break;
                // These steps share one handler. What it reports depends on type, not on the step
                // number.
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 111:
                case 112:
                    handleResponse();
                    break;
                default:
                    reset();
                    break;
            }
            // This runs on every iteration, including the one in which reset was called. So a step
            // that keeps getting short replies is still retried when the count passes 300.
            wacht++;
            if (wacht > 300) {
                wacht = 0;
                onNoAnswer();
            }
            SystemClock.sleep(20);
        }
    }

    private void handleResponse() {
        if (bluetooth.isPromptReceived()) {
            // Needs a next prompt line longer than 4 characters. Otherwise the prompt counts as a
            // failure.
            if (!bluetooth.isErrorInPrompt() && bluetooth.isPromptReceived() && bluetooth.nextPromptLength() > 4) {
                String bericht = bluetooth.nextPromptLine();
                if (Kas7FJNI(bericht) != 127) {
                    // With type "111", an accepted reply leads to request 112, and type becomes
                    // "112" so that its reply is reported as the VIN.
                    if (type.equals("111")) {
                        bluetooth.resetPromptState();
                        SystemClock.sleep(200);
                        request = GearBoxFaultReadDiiselJNI(112, type);
                        bluetooth.writeCommand(request);
                        type = "112";
                        lastStep = 112;
                        stap = 112;
                        fout = 0;
                        wacht = 0;
                    } else {
                        // Since && binds tighter than ||, this reads as (type "101" with "71 31")
                        // or (type "102" with "71 32"). A "101" reply with another prefix matches
                        // no later test and reports "Error!".
                        if (type.equals("101") && bericht.startsWith("71 31") || type.equals("102") && bericht.startsWith("71 32")) {
                            toast.sendAbsBleed("Completed");
                        } else {
                            if (type.equals("103")) {
                                toast.sendAbsBleed("Switching solenoids, after that read Fault Codes.");
                            } else {
                                // Types "104" and "107" send no message but still end the run
                                // below.
                                if (type.equals("104")) {
                                } else {
                                    if (type.equals("105")) {
                                        toast.sendAbsBleed("Switch Off");
                                    } else {
                                        if (type.equals("106")) {
                                            toast.sendAbsBleed("Switch On");
                                        } else {
                                            if (type.equals("107")) {
                                            } else {
                                                if (type.equals("112")) {
                                                    vin = VindekooderJNI(bericht);
                                                    toast.sendAbsBleed(vin);
                                                } else {
                                                    toast.sendAbsBleed("Error!");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Every accepted reply for a type other than "111" ends the run here.
                        bluetooth.resetPromptState();
                        SystemClock.sleep(50);
                        reset();
                    }
                } else onNoAnswer();
            } else onNoAnswer();
        }
    }

    /**
     * Writes at once without waiting for a prompt and leaves fout and wacht unchanged. Only the
     * constructor uses it, so the static counters must already be cleared there.
     */
    private void sendRequest(int newStap) {
        bluetooth.resetPromptState();
        if (verbose) toast.sendProgress(String.valueOf(newStap));
        SystemClock.sleep(20);
        lastStep = newStap;
        String verzoek = GearBoxFaultReadDiiselJNI(lastStep, type);
        bluetooth.writeCommand(verzoek);
        stap = newStap;
    }

    /**
     * Waits delayMs, clears the prompt state, and waits afterDelayMs more before writing. Step 100
     * calls it with 300 ms in total. Here stap is set before the write, the reverse of
     * sendRequest.
     */
    private void sendRequestAfterDelay(int newStap, int delayMs, int afterDelayMs) {
        SystemClock.sleep(delayMs);
        if (verbose) toast.sendProgress(String.valueOf(newStap));
        bluetooth.resetPromptState();
        SystemClock.sleep(afterDelayMs);
        stap = newStap;
        fout = 0;
        wacht = 0;
        lastStep = newStap;
        bluetooth.writeCommand(GearBoxFaultReadDiiselJNI(newStap, type));
    }

    /**
     * Order matters here. lastStep moves to nextStap before the request is looked up, so this
     * write and any later retry from onNoAnswer both use nextStap. The write comes after a sleep
     * of delayMs + 20 ms.
     */
    private void advanceTo(int nextStap, boolean requireOk, int delayMs) {
        // With no prompt yet nothing happens, and only the wacht count in run moves on.
        if (bluetooth.isPromptReceived()) {
            // An error always fails. When requireOk is true, OK must also be present. For example,
            // at step 2 a prompt without OK calls onNoAnswer, which resends request 2 because
            // lastStep is still 2.
            if ((bluetooth.isOkInPrompt() || !requireOk) && !bluetooth.isErrorInPrompt()) {
                bluetooth.resetPromptState();
                if (verbose) toast.sendProgress(String.valueOf(nextStap));
                SystemClock.sleep(delayMs + 20);
                lastStep = nextStap;
                request = GearBoxFaultReadDiiselJNI(lastStep, type);
                bluetooth.writeCommand(request);
                stap = nextStap;
                fout = 0;
                wacht = 0;
            } else onNoAnswer();
        }
    }

    /**
     * fout is not cleared on a resend, so failures add up across retries of one step. The first
     * four resend the request for lastStep, and the fifth reports and ends the run.
     */
    private void onNoAnswer(){
        fout++;
        if (fout >= 5) {
            toast.sendPwc();
            toast.sendToastLine("No answer/error from ELM");
            reset();
        } else {
            if (verbose) toast.sendProgress(lastStep + " " + wacht + " " + fout);
            bluetooth.resetPromptState();
            SystemClock.sleep(20);
            // Only wacht is cleared, which gives the resent request a fresh timeout window.
            bluetooth.writeCommand(GearBoxFaultReadDiiselJNI(lastStep, type));
            wacht = 0;
        }
    }
}
