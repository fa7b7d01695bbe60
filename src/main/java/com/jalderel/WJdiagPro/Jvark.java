/*
 * Runs a polling state machine that sends numbered commands over btLink, one command for each
 * state, reads each reply and turns the replies into identity data, fault lists, live values or
 * test results for display. The constructor picks a first command from the mode, checks native
 * results, sends that command through dispatchCommand and starts the thread only if a command went
 * out. run() then handles the current state once on each pass, about every 20 ms. Each pass calls
 * requestResponse, which returns "X" until a reply is ready and then sends the next command and
 * moves state forward. Replies are kept in raw string fields and decoded by native methods, and
 * the results are handed to display, mostly through reportResult. Mode, state, the counters and
 * the running flag are static, so every instance shares them, and resetState ends the loop by
 * clearing running.
 */
package com.jalderel.WJdiagPro;

import android.os.SystemClock;

// Runs the request/response state machine for one J1850 module on its own thread.
class Jvark extends Thread {
    static {
        // The native library must be loaded here, before the constructor calls SalvAkenJNI or
        // KasLubanJNI. If it is not loaded, every native method call fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
        // These are the class-load defaults. Because the fields are static, a later instance
        // starts from whatever the previous session left, except for the fields its own
        // constructor sets again.
        running = true;
        mode = 0;
        state = 0;
        retryCount = 0;
        idleCount = 0;
        lastCommand = 0;
        reserved = 0;
        delayMs = 0;
        vehicleCode = "";
        debugEnabled = false;
        faultIndex = 0;
    }

    private static int idleCount;
    /**
     * Holds the number of the most recent command sent by dispatchCommand, sendAndDeliver or the
     * fault loop. It goes back to 0 when a fault scan or the 400/410 routine ends.
     */
    private static int lastCommand;
    private static int reserved;
    /**
     * Extra milliseconds added to the pause before each send. With 0, dispatchCommand waits 100
     * ms. States 1 to 5 pass delayMs + 200, so sendAndDeliver then sleeps 300 ms.
     */
    private static int delayMs;
    /**
     * Passed to DDFaultReadJNI with every command number, so the same number can give a different
     * command string for each vehicle code.
     */
    private static String vehicleCode;
    /**
     * When true, each command number sent is also passed to display.sendProgress. In the fault
     * loop the index is added, for example "200 3".
     */
    private static boolean debugEnabled;
    /**
     * Loop condition for run(). resetState clears it, and the pass that is running finishes before
     * the loop exits.
     */
    private static boolean running;
    /**
     * Number of the command whose reply run() is waiting for. The value 0, and any number without
     * a case, falls to the default branch and ends the loop.
     */
    private static int state;
    private static int retryCount;
    /**
     * Read only by the constructor to choose the first command. resetState sets it to 0.
     */
    private static int mode;
    /**
     * Receives every result and message. It is set once in the constructor and is used without a
     * null check.
     */
    private SaadaToast display = null;
    private BT btLink = null;
    private String moduleName = "";
    private String partNumber = "";
    private String softwareVersion = "";
    private String modelYear = "";
    private String bodyStyle = "";
    /**
     * Raw replies to commands 10, 11 and 12. readParts decodes each one and joins the results into
     * partNumber, and state 125 decodes them again with PartSingleJNI.
     */
    private String partRawP = "";
    private String partRawQ = "";
    private String partRawR = "";
    /**
     * Reply to command 13. For CDChanger, Radio, SatelliteAudioReceiver and SKIM it is instead the
     * reply read in state 15.
     */
    private String softVerRaw = "";
    /**
     * Reply to command 14, or the reply read in state 15 for the Airbag group. OverheadConsole
     * also feeds it to LTOverheadTPMJNI.
     */
    private String bodyStyleRaw = "";
    /**
     * Filled by state 15 for modules in neither named group. HandsFreeModule reads it again in
     * state 111.
     */
    private String modelYearRaw = "";
    /**
     * Scratch slots that each module's extra chain fills in its own order. A value means only what
     * the chain that last wrote it stored there.
     */
    private String rawPartV = "";
    private String rawPartW = "";
    private String rawPartX = "";
    private String rawPartY = "";
    private String rawPartZ = "";
    /**
     * Usually the final reply of a chain. It is tested for length > 7 before anything is decoded.
     */
    private String responseBuffer = "";
    /**
     * Starts as " " and is set by state 180 to one token or to "". States 181 and 184 parse it as
     * a hex number.
     */
    private String ecuVariant = " ";
    /**
     * detailText and extraText are the last two values passed to sendCarInfo. A chain that does
     * not set them leaves the value from earlier, which is "" for a new instance.
     */
    private String detailText = "";
    private String extraText = "";
    /**
     * Position in the fault scan. It is passed to DDFaultReadJNI to build each request and to
     * DDFaultReadVigaJNI to decode each reply.
     */
    private static int faultIndex;
    private String[] faultCodes;
    private String[] splitParts;
    /**
     * Decoded fault text from every index, joined end to end. When the scan ends it is split on
     * ";" and then cleared.
     */
    private String faultAccumulator = "";

    /**
     * Stores the link, display and parameters, then sends the first command for modeParam. Mode 2
     * starts without a check, and the other listed modes need KasLubanJNI() to return 13. Any
     * other mode, or a failed check, calls resetState and does not start the thread.
     */
    Jvark(int modeParam, boolean debugParam, BT btParam, SaadaToast toastParam, String vehicleParam, String moduleParam) {
        mode = modeParam;
        btLink = btParam;
        display = toastParam;
        vehicleCode = vehicleParam;
        debugEnabled = debugParam;
        retryCount = 0;
        idleCount = 0;
        lastCommand = 0;
        partNumber = "";
        softwareVersion = "";
        moduleName = moduleParam;
        // If this returns 0, the constructor returns with nothing sent, the thread not started and
        // resetState not called, so the static fields keep their values from before.
        int adapterType = SalvAkenJNI(moduleParam);
        if (adapterType != 0) {
            boolean started = false;
            switch (mode) {
                case 1:
                    // Mode 1 goes straight to the fault scan at command 200. It first clears the
                    // index and the accumulator so results from an earlier scan are not carried
                    // over.
                    if (KasLubanJNI() == 13) {
                        faultIndex = 0;
                        faultAccumulator = "";
                        dispatchCommand(200, false, false, false);
                        started = true;
                    }
                    break;
                case 2:
                    // Mode 2 runs the identity chain 1 to 6. That chain sends with sequenceMode
                    // and retryOnFail set and adds 200 ms to each pause.
                    dispatchCommand(1, true, false, false);
                    started = true;
                    break;
                case 3:
                    if (KasLubanJNI() == 13) {
                        // Both start chains, 500 onward for ABS and 300 onward otherwise, end by
                        // sending command 200 and entering the fault scan, which starts at index 0
                        // even after a scan that an adapter error ended.
                        faultIndex = 0;
                        dispatchCommand(this.moduleName.equals("ABS") ? 500 : 300, true, true, false);
                        started = true;
                    }
                    break;
                case 5:
                    if (KasLubanJNI() == 13) {
                        // Mode 5 sends command 40 and then waits in state 40 for one live value.
                        dispatchCommand(40, false, false, false);
                        started = true;
                    }
                    break;
                case 6:
                    if (KasLubanJNI() == 13) {
                        // Mode 6 enters the 400 chain at 402, so commands 400 and 401 are not
                        // sent, and then runs through to 408.
                        dispatchCommand(402, true, true, false);
                        started = true;
                    }
                    break;
                case 7:
                    if (KasLubanJNI() == 13) {
                        // Mode 7 enters the 410 chain at 412. That chain runs to 419, jumps to 402
                        // and finishes through 408 like mode 6.
                        dispatchCommand(412, true, true, false);
                        started = true;
                    }
                    break;
                case 100:
                    if (KasLubanJNI() == 13) {
                        // Modes 100 and 101 send one command, 1000 or 1001, and the next reply
                        // ends the session.
                        dispatchCommand(1000, false, false, false);
                        started = true;
                    }
                    break;
                case 101:
                    if (KasLubanJNI() == 13) {
                        dispatchCommand(1001, true, true, false);
                        started = true;
                    }
                    break;
            }

            // start() is called only after the first command has been sent and state set, so the
            // first pass of run() waits for that command's reply.
            if (started) {
                start();
            } else {
                resetState();
            }
        }
    }

    private String readParts() {
        // Each of the three replies to commands 10 to 12 goes through its own decoder, and the
        // results are joined in that order.
        return Part1JNI(partRawP) + Part2JNI(partRawQ) + Part3JNI(partRawR);
    }

    /**
     * Polls once and does not block. It returns "X" until btLink reports a reply, and sends
     * nextCommand as soon as the reply arrives. Any result code other than 0 or 4 ends the session
     * at once. Callers therefore wait by comparing the return with "X" or by testing for more than
     * 7 characters.
     */
    private String requestResponse(int nextState, int nextCommand, boolean sequenceMode, boolean retryOnFail, boolean singleShot, int delay) {
        // "X" means no reply yet. Its length of 1 fails every length > 7 test in run(), so those
        // states simply poll again.
        String resp = "X";
        int resultCode = btLink.getResultCode();
        if (resultCode == 0 || resultCode == 4) {
            if (btLink.isResponseReady()) {
                resp = btLink.getLastResponse();
                // The next command goes out in the same pass that reads the reply, so the
                // following pass already waits for its answer. With nextCommand 0 nothing is sent
                // and state stays the same.
                sendAndDeliver(nextState, nextCommand, sequenceMode, retryOnFail, singleShot, delay);
            }
        } else {
            // Clears retryCount so the silence timeout does not report a second time for the same
            // failure.
            retryCount = 0;
            display.sendPwc();
            // A failure while waiting for the reply to command 6 gets its own message. Every other
            // state reports the result code and the state number.
            if (state == 6) {
                display.sendToastLine("ATRA command is not supported by your ELM device, " + resultCode);
            } else {
                display.sendToastLine("No answer/error from ELM, V:" + resultCode + " K:" + state);
            }

            resetState();
        }

        return resp;
    }

    /**
     * Sends the opening command of a session. It is called only from the constructor, before
     * start(), so writing state at the end cannot race with run().
     */
    private void dispatchCommand(int command, boolean sequenceMode, boolean retryOnFail, boolean singleShot) {
        if (debugEnabled) {
            display.sendProgress(String.valueOf(command));
        }

        lastCommand = command;
        // Waits delayMs + 100 ms before sending, for example 100 ms when delayMs is 0.
        SystemClock.sleep(delayMs + 100);
        // A Radio fault request goes through sendCheckedCommand without the three flags. The fault
        // loop in state 200 makes the same choice for every later index.
        if (command == 200 && moduleName.equals("Radio")) {
            btLink.sendCheckedCommand(DDFaultReadJNI(command, vehicleCode, faultIndex));
        } else {
            btLink.startCommand(DDFaultReadJNI(command, vehicleCode, faultIndex), sequenceMode, retryOnFail, singleShot);
        }

        state = command;
    }

    private void readIdentity() {
        // Decodes whatever the raw fields hold at the moment of the call. Fields that no state has
        // written yet still hold "", as set when the instance was created.
        partNumber = readParts();
        softwareVersion = SoftVerJNI(softVerRaw);
        bodyStyle = BodyStyleJNI(bodyStyleRaw);
        modelYear = ModelYearJNI(modelYearRaw);
    }

    /**
     * nextState becomes the new state and nextCommand is the command actually sent. They differ
     * only where a state is skipped while its command still goes out. A nextCommand of 0 sends
     * nothing and leaves state, idleCount and retryCount as they were, so the flag arguments then
     * have no effect.
     */
    private void sendAndDeliver(int nextState, int nextCommand, boolean sequenceMode, boolean retryOnFail, boolean singleShot, int delay) {
        if (nextCommand > 0) {
            lastCommand = nextCommand;
            state = nextState;
            // Clearing retryCount on each send starts the silence timeout again from this command.
            idleCount = 0;
            retryCount = 0;
            if (debugEnabled) {
                display.sendProgress(String.valueOf(nextCommand));
            }
            // Unlike dispatchCommand, this sleeps delay + 100 using the delay the caller passes.
            // States 1 to 5 pass delayMs + 200 and the rest pass delayMs.
            SystemClock.sleep(delay + 100);
            btLink.startCommand(DDFaultReadJNI(nextCommand, vehicleCode, faultIndex), sequenceMode, retryOnFail, singleShot);
        }
    }

    private void reportResult() {
        // sendPwc comes first, then the "J1850" detection, then six values: part number, model
        // year, labelled software version, body style, detailText and extraText.
        display.sendPwc();
        display.sendCarDetect("J1850");
        display.sendCarInfo(partNumber, modelYear, "Software Version: " + softwareVersion, bodyStyle, detailText, extraText);
        finishAndPause();
    }

    private void finishAndPause() {
        // Resets the prompt state on btLink, waits 20 ms and then ends the loop through
        // resetState.
        btLink.resetPromptState();
        SystemClock.sleep(20L);
        resetState();
    }

    /**
     * Clearing running does not stop the current pass. The timeout check and the 20 ms sleep in
     * run() still run once before the while test exits.
     */
    private void resetState() {
        mode = 0;
        state = 0;
        running = false;
        SystemClock.sleep(10L);
    }

    @Override
    public void run() {
        // Sets running again because an earlier session's resetState may have cleared the shared
        // flag before this thread started.
        running = true;
        while (running) {
            // Each pass handles only the current state. States that pass 0 as the next command
            // send nothing, so they keep polling until their own check passes or the timeout
            // fires.
            switch (state) {
                case 1:
                    // States 1 to 5 each send the next number with sequenceMode and retryOnFail
                    // set. With delayMs 0 each send waits 300 ms.
                    requestResponse(2, 2, true, true, false, delayMs + 200);
                    break;
                case 2:
                    requestResponse(3, 3, true, true, false, delayMs + 200);
                    break;
                case 3:
                    requestResponse(4, 4, true, true, false, delayMs + 200);
                    break;
                case 4:
                    requestResponse(5, 5, true, true, false, delayMs + 200);
                    break;
                case 5:
                    requestResponse(6, 6, true, true, false, delayMs + 200);
                    break;
                case 6:
                    // After the reply to command 6 the module decides the branch.
                    // AutomaticTempControl jumps to 13 and skips 10 to 12, so its partRaw fields
                    // stay as they were. ElectroMechCluster goes to the 180 chain, and every other
                    // module goes to 10.
                    if (moduleName.equals("AutomaticTempControl")) {
                        requestResponse(13, 13, false, false, false, delayMs);
                    } else if (moduleName.equals("ElectroMechCluster")) {
                        requestResponse(180, 180, false, false, false, delayMs);
                    } else {
                        requestResponse(10, 10, false, false, false, delayMs);
                    }
                    break;
                case 10:
                    // In state 10 the reply that comes back answers command 10. It is stored while
                    // command 11 goes out, so each raw field holds the answer to its own state's
                    // number.
                    partRawP = requestResponse(11, 11, false, false, false, delayMs);
                    break;
                case 11:
                    partRawQ = requestResponse(12, 12, false, false, false, delayMs);
                    break;
                case 12:
                    switch (moduleName) {
                        case "CDChanger":
                        case "Radio":
                        case "SatelliteAudioReceiver":
                        case "SKIM":
                            // command 13 is sent, but the next state is 15
                            partRawR = requestResponse(15, 13, false, false, false, delayMs);
                            break;
                        default:
                            partRawR = requestResponse(13, 13, false, false, false, delayMs);
                            break;
                    }
                    break;
                case 13: {
                    int nextState;
                    int nextCommand;
                    boolean sequenceMode;
                    boolean retryOnFail;
                    // nextState is the state entered and nextCommand the command sent. For the Airbag
                    // group, state 15 is entered while command 14 goes out, so state 14 is skipped
                    // and the reply to 14 is read in state 15. AutomaticTempControl moves on to
                    // the 170 chain.
                    switch (moduleName) {
                        case "ABS":
                        case "VTSS":
                        case "NavigationSystem":
                        case "ElectroMechCluster":
                        case "RainSensorModule":
                        case "HandsFreeModule":
                            nextState = 15;
                            nextCommand = 15;
                            sequenceMode = false;
                            retryOnFail = false;
                            break;
                        case "AutomaticTempControl":
                            nextState = 170;
                            nextCommand = 170;
                            sequenceMode = true;
                            retryOnFail = true;
                            break;
                        case "Airbag":
                        case "AdjustablePedalModule":
                        case "BodyComputer":
                        case "DriverDoor":
                        case "PassengerDoor":
                        case "OverheadConsole":
                            nextState = 15;
                            nextCommand = 14;
                            sequenceMode = false;
                            retryOnFail = false;
                            break;
                        default:
                            nextState = 14;
                            nextCommand = 14;
                            sequenceMode = false;
                            retryOnFail = false;
                            break;
                    }

                    // Whatever branch is chosen, the returned reply answers command 13 and is kept
                    // as softVerRaw.
                    softVerRaw = requestResponse(nextState, nextCommand, sequenceMode, retryOnFail, false, delayMs);
                    break;
                }
                case 14:
                    // The reply to command 14 is kept as bodyStyleRaw while command 15 goes out.
                    bodyStyleRaw = requestResponse(15, 15, false, false, false, delayMs);
                    break;
                case 15: {
                    // Sends nothing and waits for a reply longer than 7 characters. An "X" or a
                    // short reply makes the state poll again on the next pass.
                    String result = requestResponse(0, 0, false, false, false, delayMs);
                    if (result.length() > 7) {
                        // The chain that led here decides which command this reply answers. For
                        // the four audio and SKIM modules it answers 13, for the Airbag group it
                        // answers 14, and for the rest it answers 15. The reply is stored in the
                        // field for that command.
                        switch (moduleName) {
                            case "CDChanger":
                            case "Radio":
                            case "SatelliteAudioReceiver":
                            case "SKIM":
                                softVerRaw = result;
                                break;
                            case "Airbag":
                            case "AutomaticTempControl":
                            case "AdjustablePedalModule":
                            case "BodyComputer":
                            case "DriverDoor":
                            case "PassengerDoor":
                            case "OverheadConsole":
                                bodyStyleRaw = result;
                                break;
                            default:
                                modelYearRaw = result;
                                break;
                        }

                        // readIdentity runs after the last reply is stored, so all four decoders
                        // see the complete set.
                        readIdentity();
                        int nextState;
                        switch (moduleName) {
                            case "ABS":
                                nextState = 50;
                                break;
                            case "AdjustablePedalModule":
                                nextState = 60;
                                break;
                            case "Airbag":
                                nextState = 70;
                                break;
                            case "BodyComputer":
                                nextState = 80;
                                break;
                            case "CDChanger":
                                nextState = 90;
                                break;
                            case "ElectroMechCluster":
                                nextState = 100;
                                break;
                            case "HandsFreeModule":
                                nextState = 110;
                                break;
                            case "OverheadConsole":
                                // Replaces modelYear with the decoded bodyStyleRaw. States 124 and
                                // 125 compare the result with "TPM Equipped".
                                modelYear = LTOverheadTPMJNI(bodyStyleRaw);
                                nextState = 120;
                                break;
                            case "ParkAssistModule":
                                nextState = 130;
                                break;
                            case "Radio":
                                nextState = 140;
                                break;
                            case "SatelliteAudioReceiver":
                                nextState = 150;
                                break;
                            default:
                                nextState = -1;
                                break;
                        }

                        // The state number is also the command sent. The value -1 marks a module
                        // without an extra chain.
                        if (nextState > 0) {
                            sendAndDeliver(nextState, nextState, false, false, false, delayMs);
                        } else {
                            // modules without extra requests report right away
                            reportResult();
                        }
                    }
                    break;
                }
                case 40: {
                    // Waits in single-shot mode. A reply of 16 characters or fewer, other than
                    // "X", is shown as "?". For example, a 10-character reply gives "?" and a
                    // 20-character reply is shown unchanged.
                    String liveValue = requestResponse(0, 0, false, false, true, delayMs);
                    if (liveValue.length() <= 16) {
                        if (liveValue.equals("X")) {
                            break;
                        }
                        liveValue = "?";
                    }

                    display.sendLiveData(liveValue);
                    finishAndPause();
                    break;
                }
                case 50:
                    // The ABS chain stores the reply to 50 in rawPartV and sends 51. State 51 then
                    // waits for the final reply.
                    rawPartV = requestResponse(51, 51, false, false, false, delayMs);
                    break;
                case 51:
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (responseBuffer.length() > 7) {
                        detailText = BodyStyleABS2JNI(rawPartV);
                        extraText = BodyStyleABS1JNI(responseBuffer);
                        // Decodes softVerRaw again here so the ABS result carries its software
                        // version together with the two ABS-specific fields.
                        softwareVersion = SoftVerJNI(softVerRaw);
                        reportResult();
                    }
                    break;
                case 60:
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (responseBuffer.length() > 7) {
                        detailText = "Hardvare Version: " + SoftVerJNI(responseBuffer);
                        reportResult();
                    }
                    break;
                case 70:
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (responseBuffer.length() > 7) {
                        extraText = LTAirbagJNI(responseBuffer);
                        reportResult();
                    }
                    break;
                case 80:
                    // BodyComputer stores the replies to 80 and 81 and decodes them together with
                    // the reply to 82 into year, country and detail text.
                    rawPartV = requestResponse(81, 81, false, false, false, delayMs);
                    break;
                case 81:
                    rawPartW = requestResponse(82, 82, false, false, false, delayMs);
                    break;
                case 82:
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (responseBuffer.length() > 7) {
                        modelYear = LTBodyYearJNI(rawPartV);
                        detailText = LTBodyCountryJNI(rawPartW);
                        extraText = LTBodyBCMJNI(responseBuffer);
                        reportResult();
                    }
                    break;
                case 90:
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (responseBuffer.length() > 7) {
                        detailText = LTRadioSalesCodeJNI(responseBuffer);
                        reportResult();
                    }
                    break;
                case 100:
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (rawPartV.length() > 7) {
                        detailText = EmcRegionJNI(rawPartV);
                        reportResult();
                    }
                    break;
                case 110:
                    // HandsFreeModule combines the reply to 110, the reply to 111 and modelYearRaw
                    // from state 15.
                    rawPartV = requestResponse(111, 111, false, false, false, delayMs);
                    break;
                case 111:
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (responseBuffer.length() > 7) {
                        bodyStyle = LtHfmSystemJNI(rawPartV);
                        modelYear = LtHfmCountryJNI(responseBuffer);
                        detailText = LtHfmCodeJNI(modelYearRaw);
                        reportResult();
                    }
                    break;
                case 120:
                    // OverheadConsole fills rawPartV to rawPartY from the replies to 120 to 123.
                    rawPartV = requestResponse(121, 121, false, false, false, delayMs);
                    break;
                case 121:
                    rawPartW = requestResponse(122, 122, false, false, false, delayMs);
                    break;
                case 122:
                    rawPartX = requestResponse(123, 123, false, false, false, delayMs);
                    break;
                case 123:
                    rawPartY = requestResponse(124, 124, false, false, false, delayMs);
                    break;
                case 124:
                    // With TPM, command 125 is sent and its reply is decoded in state 125. Without
                    // it, nothing is sent, and once the reply to 124 is longer than 7 characters,
                    // state is set straight to 125 without clearing retryCount.
                    if (modelYear.equals("TPM Equipped")) {
                        rawPartZ = requestResponse(125, 125, false, false, false, delayMs);
                    } else {
                        rawPartZ = requestResponse(0, 0, false, false, false, delayMs);
                        if (rawPartZ.length() > 7) {
                            state = 125;
                        }
                    }
                    break;
                case 125:
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (responseBuffer.length() > 7) {
                        // The part number joins six decoded pieces. P, Q and R come from states 10
                        // to 12 and use PartSingleJNI, V comes from 120 and uses PartSingleJNI,
                        // and W and X come from 121 and 122 and use PartSingleAscii1JNI.
                        partNumber = PartSingleJNI(partRawP);
                        partNumber = partNumber + PartSingleJNI(partRawQ);
                        partNumber = partNumber + PartSingleJNI(partRawR);
                        partNumber = partNumber + PartSingleJNI(rawPartV);
                        partNumber = partNumber + PartSingleAscii1JNI(rawPartW);
                        partNumber = partNumber + PartSingleAscii1JNI(rawPartX);
                        detailText = LTOverheadRJNI(rawPartY);
                        bodyStyle = BodyStyleJNI(rawPartZ);
                        // extraText is set only for TPM modules. Otherwise it keeps its earlier
                        // value, which is "" for a new instance.
                        if (modelYear.equals("TPM Equipped")) {
                            extraText = LTOverheadTPM1JNI(responseBuffer);
                        }

                        // The module-id message goes to display before the identity message.
                        display.sendLubaModuleId();
                        reportResult();
                    }
                    break;
                case 130:
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (responseBuffer.length() > 7) {
                        detailText = LtPAMJNI(responseBuffer);
                        reportResult();
                    }
                    break;
                case 140:
                    // Radio stores the replies to 140 and 141, then decodes all three replies in
                    // state 142.
                    rawPartV = requestResponse(141, 141, false, false, false, delayMs);
                    break;
                case 141:
                    rawPartW = requestResponse(142, 142, false, false, false, delayMs);
                    break;
                case 142:
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (responseBuffer.length() > 7) {
                        softwareVersion = SoftVerJNI(rawPartW);
                        bodyStyle = LTRadioSalesCodeJNI(rawPartV);
                        modelYear = LtHfmCountryJNI(responseBuffer);
                        reportResult();
                    }
                    break;
                case 150:
                    // SatelliteAudioReceiver stores the replies to 150 to 153 in rawPartV to
                    // rawPartY. State 154 reads the last reply and shares its decoding with state
                    // 161.
                    rawPartV = requestResponse(151, 151, false, false, false, delayMs);
                    break;
                case 151:
                    rawPartW = requestResponse(152, 152, false, false, false, delayMs);
                    break;
                case 152:
                    rawPartX = requestResponse(153, 153, false, false, false, delayMs);
                    break;
                case 153:
                    rawPartY = requestResponse(154, 154, false, false, false, delayMs);
                    break;
                case 160:
                    rawPartV = requestResponse(161, 161, false, false, false, delayMs);
                    break;
                case 154:
                case 161:
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (responseBuffer.length() > 7) {
                        // Decodes the four stored replies plus the final reply. LtSAR1JNI takes
                        // two of them together.
                        bodyStyle = LTRadioSalesCodeJNI(rawPartV);
                        modelYear = LtHfmCountryJNI(rawPartW);
                        detailText = LtSARJNI(rawPartX);
                        extraText = LtSAR1JNI(rawPartY, responseBuffer);
                        reportResult();
                    }
                    break;
                case 170:
                    // readIdentity runs on every pass of this state, including passes that are
                    // still waiting for the reply to 170.
                    readIdentity();
                    requestResponse(171, 171, true, true, false, delayMs);
                    break;
                case 171:
                    requestResponse(172, 172, false, false, false, delayMs);
                    break;
                case 172:
                    // Sends 173 as soon as the reply to 172 arrives. Only a reply longer than 7
                    // characters sets detailText, so a shorter one still moves on but leaves
                    // detailText unchanged.
                    responseBuffer = requestResponse(173, 173, true, true, false, delayMs);
                    if (responseBuffer.length() > 7) {
                        detailText = "Module: " + ModuleATCJNI(responseBuffer);
                    }
                    break;
                case 173:
                    requestResponse(174, 174, true, true, false, delayMs);
                    break;
                case 174:
                    rawPartX = requestResponse(0, 0, false, false, false, delayMs);
                    // The only reply that keeps this state waiting is "X". Any other reply, "TAVA"
                    // or not, goes on to reportResult.
                    if (!rawPartX.equals("TAVA") && rawPartX.equals("X")) {
                        break;
                    }

                    reportResult();
                    break;
                case 180:
                    // ElectroMechCluster stores the reply to 180, with command 181 already sent,
                    // then cuts it down to one token.
                    ecuVariant = requestResponse(181, 181, false, false, false, delayMs);
                    if (ecuVariant.length() > 7) {
                        // Takes the fourth space-separated token as the variant, but only when the
                        // reply has more than five tokens; otherwise, and for a short reply, the
                        // variant becomes empty.
                        splitParts = ecuVariant.split(" ");
                        // For example, "AA BB CC 1F DD EE" has six tokens and gives "1F", while a
                        // five-token reply gives "".
                        ecuVariant = splitParts.length > 5 ? splitParts[3] : "";
                    } else {
                        ecuVariant = "";
                    }
                    break;
                case 181:
                    softwareVersion = requestResponse(182, 182, false, false, false, delayMs);
                    if (softwareVersion.length() > 7) {
                        // A variant shorter than two characters leaves the software version as "
                        // ", without calling either decoder.
                        if (ecuVariant.length() > 1) {
                            // The token is read as hex after "0x00". For example, "1F" gives 31
                            // and uses EMCSoftVer2JNI with display enabled, while "20" gives 32
                            // and uses EMCSoftVer1JNI with display disabled.
                            int variant = Integer.decode("0x00" + ecuVariant);
                            if (variant > 31) {
                                softwareVersion = EMCSoftVer1JNI(softwareVersion);
                                display.setEnabled(false);
                            } else {
                                softwareVersion = EMCSoftVer2JNI(softwareVersion);
                                display.setEnabled(true);
                            }
                        } else {
                            softwareVersion = " ";
                        }
                    }
                    break;
                case 182:
                    rawPartV = requestResponse(183, 183, false, false, false, delayMs);
                    break;
                case 183:
                    rawPartW = requestResponse(184, 184, false, false, false, delayMs);
                    break;
                case 184:
                    // The same threshold chooses the rest of the chain. Above 31, command 185 is
                    // sent and one more reply is read. Otherwise commands 186 to 188 are sent. An
                    // empty variant gives "0x00", which is 0, so it takes the 186 path.
                    int variant = Integer.decode("0x00" + ecuVariant);
                    if (variant > 31) {
                        rawPartX = requestResponse(185, 185, false, false, false, delayMs);
                    } else {
                        rawPartX = requestResponse(186, 186, false, false, false, delayMs);
                    }
                    break;
                case 185:
                    rawPartY = requestResponse(0, 0, false, false, false, delayMs);
                    if (rawPartY.length() > 7) {
                        // The part number stays " " unless all three earlier replies are longer
                        // than 7 characters. The model line is set only in that case.
                        partNumber = " ";
                        if (rawPartV.length() > 7 && rawPartW.length() > 7 && rawPartX.length() > 7) {
                            partNumber = "Part: " + Part1JNI(rawPartV) + Part1JNI(rawPartW) + Part3JNI(rawPartX);
                            modelYear = "Model: " + Part1JNI(rawPartY);
                        }

                        reportResult();
                    }
                    break;
                case 186:
                    rawPartY = requestResponse(187, 187, false, false, false, delayMs);
                    break;
                case 187:
                    rawPartZ = requestResponse(188, 188, false, false, false, delayMs);
                    break;
                case 188:
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (responseBuffer.length() > 7) {
                        // The 186 path needs five stored replies plus the final one, each longer
                        // than 7 characters, before it builds the part number.
                        partNumber = " ";
                        if (rawPartV.length() > 7
                                && rawPartW.length() > 7
                                && rawPartX.length() > 7
                                && rawPartY.length() > 7
                                && rawPartZ.length() > 7) {
                            partNumber = "Part: " + PartSingleJNI(rawPartV)
                                    + PartSingleJNI(rawPartW)
                                    + PartSingleJNI(rawPartX)
                                    + PartSingleJNI(rawPartY)
                                    + PartSingleAsciiJNI(rawPartZ)
                                    + PartSingleAsciiJNI(responseBuffer);
                        }

                        reportResult();
                    }
                    break;
                case 200:
                    // Each index waits until its reply is longer than 7 characters or the result
                    // code is nonzero. Codes other than 0 and 4 have already ended the session
                    // inside requestResponse.
                    responseBuffer = requestResponse(0, 0, false, false, false, delayMs);
                    if (responseBuffer.length() > 7 || btLink.getResultCode() != 0) {
                        if (responseBuffer.length() > 7) {
                            // The decoded text is appended with no separator added here. The split
                            // on ";" at the end depends on what DDFaultReadVigaJNI returns.
                            faultAccumulator = faultAccumulator + DDFaultReadVigaJNI(responseBuffer, faultIndex);
                        }

                        if (btLink.getResultCode() != 0) {
                            display.sendToastLine("Control unit response error");
                        }

                        // Waits 100 ms before each next fault request, with no delayMs added.
                        SystemClock.sleep(100L);
                        // The index moves on even after an error, so one failing request does not
                        // stop the scan. At most 60 requests go out, for indices 0 to 59. After
                        // index 59, faultIndex becomes 60 and fails the test.
                        ++faultIndex;
                        String faultCmd = DDFaultReadJNI(200, vehicleCode, faultIndex);
                        if (faultCmd.length() > 7 && faultIndex < 60) {
                            lastCommand = 200;
                            state = 200;
                            if (debugEnabled) {
                                display.sendProgress("200 " + faultIndex);
                            }

                            // Radio sends with sendCheckedCommand, as dispatchCommand does for the
                            // first fault request.
                            if (moduleName.equals("Radio")) {
                                btLink.sendCheckedCommand(faultCmd);
                            } else {
                                btLink.startCommand(faultCmd, false, false, false);
                            }
                        } else {
                            // Setting state to 0 ends the scan without calling resetState. The
                            // next pass falls to the default branch, which stops the loop.
                            faultIndex = 0;
                            lastCommand = 0;
                            state = 0;
                            display.sendPwc();
                            // String.split drops trailing empty strings, so an accumulator ending
                            // in ";" gives no empty last entry.
                            faultCodes = faultAccumulator.split(";");
                            if (faultAccumulator.length() > 0) {
                                for (String faultLine : faultCodes) {
                                    display.sendFault(faultLine, "", "");
                                }
                            } else {
                                display.sendFault("No fault codes", "", "");
                            }

                            faultAccumulator = "";
                        }
                    }
                    break;
                case 300:
                    // The 300 chain runs from 300 to 304, switching the send flags on some steps,
                    // then sends 200 and enters the fault scan at the current faultIndex.
                    requestResponse(301, 301, true, true, false, delayMs);
                    break;
                case 301:
                    requestResponse(302, 302, false, false, false, delayMs);
                    break;
                case 302:
                    requestResponse(303, 303, true, true, false, delayMs);
                    break;
                case 303:
                    requestResponse(304, 304, true, true, false, delayMs);
                    break;
                case 304:
                    requestResponse(200, 200, false, false, false, delayMs);
                    break;
                case 500:
                    // The ABS start chain runs from 500 to 506 and also ends by sending 200.
                    requestResponse(501, 501, false, false, false, delayMs);
                    break;
                case 501:
                    requestResponse(502, 502, true, true, false, delayMs);
                    break;
                case 502:
                    requestResponse(503, 503, false, false, false, delayMs);
                    break;
                case 503:
                    requestResponse(504, 504, true, true, false, delayMs);
                    break;
                case 504:
                    requestResponse(505, 505, false, false, false, delayMs);
                    break;
                case 505:
                    requestResponse(506, 506, true, true, false, delayMs);
                    break;
                case 506:
                    requestResponse(200, 200, false, false, false, delayMs);
                    break;
                case 400:
                    // This chain runs from 400 to 408. The reply to 405 is kept in rawPartW for
                    // state 408.
                    requestResponse(401, 401, false, false, false, delayMs);
                    break;
                case 401:
                    requestResponse(402, 402, true, true, false, delayMs);
                    break;
                case 402:
                    requestResponse(403, 403, false, false, false, delayMs);
                    break;
                case 403:
                    requestResponse(404, 404, true, true, false, delayMs);
                    break;
                case 404:
                    requestResponse(405, 405, false, false, false, delayMs);
                    break;
                case 405:
                    rawPartW = requestResponse(406, 406, true, true, false, delayMs);
                    break;
                case 406:
                    requestResponse(407, 407, false, false, false, delayMs);
                    break;
                case 407:
                    requestResponse(408, 408, true, true, false, delayMs);
                    break;
                case 408:
                    rawPartX = requestResponse(0, 0, false, false, false, delayMs);
                    // Only a "TAVA" reply passes the value stored in state 405 to sendAbsPf.
                    // "X" keeps waiting, and any other reply ends without it.
                    if (rawPartX.equals("TAVA")) {
                        display.sendPwc();
                        display.sendAbsPf(rawPartW);
                    } else if (rawPartX.equals("X")) {
                        break;
                    } else {
                        display.sendPwc();
                    }

                    // Clears state and lastCommand here. finishAndPause then ends the loop through
                    // resetState.
                    state = 0;
                    lastCommand = 0;
                    finishAndPause();
                    break;
                case 410:
                    // The 410 chain runs to 419 and then sends 402, so it finishes through the
                    // shared 402 to 408 steps.
                    requestResponse(411, 411, false, false, false, delayMs);
                    break;
                case 411:
                    requestResponse(412, 412, true, true, false, delayMs);
                    break;
                case 412:
                    requestResponse(413, 413, false, false, false, delayMs);
                    break;
                case 413:
                    requestResponse(414, 414, true, true, false, delayMs);
                    break;
                case 414:
                    requestResponse(415, 415, false, false, false, delayMs);
                    break;
                case 415:
                    requestResponse(416, 416, false, false, false, delayMs);
                    break;
                case 416:
                    requestResponse(417, 417, true, true, false, delayMs);
                    break;
                case 417:
                    requestResponse(418, 418, false, false, false, delayMs);
                    break;
                case 418:
                    requestResponse(419, 419, true, true, false, delayMs);
                    break;
                case 419:
                    requestResponse(402, 402, true, true, false, delayMs);
                    break;
                // No next command is sent. Any reply other than "X" goes to sendTestMiscEdasi
                // and ends the session.
                case 1000:
                case 1001:
                    rawPartV = requestResponse(0, 0, false, false, false, delayMs);
                    if (!rawPartV.equals("X")) {
                        display.sendTestMiscEdasi(rawPartV);
                        finishAndPause();
                    }
                    break;
                default:
                    // Handles state 0, which is reached after a fault scan, and any number without
                    // a case. Both end the loop.
                    resetState();
                    break;
            }

            // give up when the adapter stays silent for too long
            retryCount++;
            // The timeout is 2000 passes, and each pass sleeps at least 20 ms, so at least 40 s
            // pass without a send. Waiting states that send nothing keep counting. Only sends and
            // requestResponse errors clear the counter.
            if (retryCount > 2000) {
                retryCount = 0;
                display.sendPwc();
                display.sendToastLine("No answer/error from ELM");
                resetState();
            }
            // Sets the polling interval between passes.
            SystemClock.sleep(20L);
        }
    }

    /**
     * Its result is compared with 13 before the first command in every mode except 2.
     */
    public native int KasLubanJNI();

    /**
     * Takes the module name. A return of 0 stops the constructor before anything is sent.
     */
    public native int SalvAkenJNI(String module);

    /**
     * Builds the command string for a command number, vehicle code and fault index. In the fault
     * loop, a result of 7 characters or fewer ends the scan.
     */
    public native String DDFaultReadJNI(int command, String vehicle, int index);

    /**
     * Decodes one fault reply for its index. Each result is appended to faultAccumulator.
     */
    public native String DDFaultReadVigaJNI(String response, int index);

    /**
     * Each one-argument decoder takes one stored reply and returns the text that run() puts into
     * an identity field.
     */
    public native String BodyStyleABS1JNI(String data);

    public native String SoftVerJNI(String data);

    public native String BodyStyleJNI(String data);

    public native String ModelYearJNI(String data);

    public native String PartSingleJNI(String data);

    public native String PartSingleAsciiJNI(String data);

    public native String PartSingleAscii1JNI(String data);

    public native String BodyStyleABS2JNI(String data);

    public native String LTRadioSalesCodeJNI(String data);

    public native String EmcRegionJNI(String data);

    public native String LtHfmCodeJNI(String data);

    public native String LTOverheadRJNI(String data);

    public native String LTOverheadTPM1JNI(String data);

    public native String LTOverheadTPMJNI(String data);

    public native String LTAirbagJNI(String data);

    public native String LTBodyBCMJNI(String data);

    public native String LTBodyYearJNI(String data);

    public native String LTBodyCountryJNI(String data);

    public native String LtHfmCountryJNI(String data);

    public native String LtHfmSystemJNI(String data);

    public native String LtPAMJNI(String data);

    public native String LtSARJNI(String data);

    /**
     * Takes two replies, rawPartY and the final reply of the satellite chain, and returns
     * extraText.
     */
    public native String LtSAR1JNI(String first, String second);

    public native String Part1JNI(String data);

    public native String Part2JNI(String data);

    public native String Part3JNI(String data);

    public native String ModuleATCJNI(String data);

    public native String EMCSoftVer1JNI(String data);

    public native String EMCSoftVer2JNI(String data);
}
