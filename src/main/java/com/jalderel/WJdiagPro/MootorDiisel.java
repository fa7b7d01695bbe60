/*
 * Runs one diagnostic job for a diesel motor over the BT link as a background thread. The
 * constructor's mode picks the first command, and run() then polls the link about every 20 ms,
 * moving through a state machine keyed on step until reset() clears running. Each command is built
 * by the native MootorFaultReadDiiselJNI from a command number and the shared pid, and the other
 * native methods decode the replies into results sent to the SaadaToast. Replies that are bad or
 * missing go to errorCheck, which resends and gives up after five in a row, and an idle counter
 * forces a retry when no write happens for over 300 passes. The mode, step, counters, last
 * command, pid and logging flag are static, so all instances share them and a new job overwrites
 * the previous one's state.
 */
package com.jalderel.WJdiagPro;

import android.os.SystemClock;

/**
 * Extends Thread so the constructor can call start(), and the polling loop in run() sleeps on its
 * own thread rather than the caller's.
 */
class MootorDiisel extends Thread {

    /**
     * Loop flag for run(). reset() clears it, and run() sets it again on entry because a finished
     * job leaves this shared flag false.
     */
    private static boolean running;
    /**
     * Job chosen by the constructor, 1 to 14; any other value ends the job before a thread starts.
     * reset() puts it back to 0.
     */
    private static int mode = 0;
    /**
     * step is the state run() dispatches on, and it usually equals the command last written, so
     * each case checks the reply to its own command. errorCount counts consecutive failures for
     * errorCheck; idleCount counts loop passes since the last write and drives the watchdog at the
     * end of each pass.
     */
    private static int step, idleCount, errorCount;
    private BT bluetooth = null;
    /**
     * vin, make, mileage and year are gathered at steps 10 to 12 and reported together at step 13;
     * data, data2 and data3 hold the latest raw replies, and all three are used at step 95.
     */
    private String vin = "", make = "", mileage = "", year = "", data = "", data2 = "", data3 = "";
    /**
     * Number of the last command written by a send helper; errorCheck(0) resends it, and it
     * appears in progress lines.
     */
    private static int lastCommand;
    /**
     * Cleared at step 100 and when an actuation step gives up.
     */
    private int retries = 0;
    /**
     * Passed to every MootorFaultReadDiiselJNI call along with the command number. It starts as
     * the constructor's standardPid, decoded replies replace it at steps 17, 54, 71, 76 and 91,
     * and step 100 branches on its text.
     */
    private static String pid = "";
    /**
     * Comes from the constructor's progress argument; when set, each write and each retry posts a
     * progress line through the toast.
     */
    private static boolean logEnabled;
    private SaadaToast toast = null;

    static {
        System.loadLibrary("native-lib");
        running = true;
        mode = 0;
        step = 0;
        idleCount = 0;
        errorCount = 0;
        lastCommand = 0;
        pid = "";
        logEnabled = false;
    }

    /**
     * Sets the shared state for a new job and writes the job's first command through sendCommand,
     * which also sets step to that command's number. Only then does it start the thread, so run()
     * always begins on a step whose command is already sent. Each path that calls reset() returns
     * before start(), so no thread runs for it.
     */
    MootorDiisel(int preLoadedMode, boolean progress, BT obdii, SaadaToast toastPopup, String standardPid) {
        mode = preLoadedMode;
        bluetooth = obdii;
        toast = toastPopup;
        pid = standardPid;
        logEnabled = progress;
        // These counters are static and may still hold a previous job's values, so they are
        // cleared before the first write.
        idleCount = 0;
        errorCount = 0;
        lastCommand = 0;
        vin = "";
        make = "";
        mileage = "";
        year = "";

        // Modes 1 to 4 start at once; modes 5 to 14 first need KasLubanJNI() to return 13, or the
        // job is cleared. For example, mode 12 writes command 90 and leaves step 90, whose case in
        // run() then sends 91.
        switch (mode) {
            case 1:
                // Mode 1 goes straight to step 7, the fault-list parser, with command 7 as the
                // request.
                sendCommand(7);
                break;
            case 2:
                // Mode 2 starts the detection chain 1, 2, 3, 4, 5, 6, 16, 17, 18, then jumps to 10
                // through 13, which ends with the car-info report.
                sendCommand(1);
                break;
            case 3:
                // Mode 3 reaches the same parser by a longer route: step 20 sends command 7 once
                // the reply to 20 arrives.
                sendCommand(20);
                break;
            case 4:
                // Mode 4 runs steps 30 and 31, which report the detail values of the fault named
                // by pid.
                sendCommand(30);
                break;
            case 5:
                // Mode 5 reads a single live-data reply at step 40.
                if (KasLubanJNI() == 13) {
                    sendCommand(40);
                } else {
                    reset();
                    return;
                }
                break;
            case 6:
                // Mode 6 checks engine speed at step 51, then runs the test chain up to step 55.
                if (KasLubanJNI() == 13) {
                    sendCommand(50);
                } else {
                    reset();
                    return;
                }
                break;
            case 7:
                if (KasLubanJNI() == 13) {
                    sendCommand(56);
                } else {
                    reset();
                    return;
                }
                break;
            case 8:
                if (KasLubanJNI() == 13) {
                    sendCommand(57);
                } else {
                    reset();
                    return;
                }
                break;
            case 9:
                if (KasLubanJNI() == 13) {
                    sendCommand(70);
                } else {
                    reset();
                    return;
                }
                break;
            case 10:
                if (KasLubanJNI() == 13) {
                    sendCommand(75);
                } else {
                    reset();
                    return;
                }
                break;
            case 11:
                if (KasLubanJNI() == 13) {
                    sendCommand(80);
                } else {
                    reset();
                    return;
                }
                break;
            case 12:
                if (KasLubanJNI() == 13) {
                    sendCommand(90);
                } else {
                    reset();
                    return;
                }
                break;
            case 13:
                // Mode 13 reads one reply at step 100, then jumps to the actuation step that
                // matches pid.
                if (KasLubanJNI() == 13) {
                    sendCommand(100);
                } else {
                    reset();
                    return;
                }
                break;
            case 14:
                // Mode 14 starts at step 110, which goes straight to actuate().
                if (KasLubanJNI() == 13) {
                    sendCommand(110);
                } else {
                    reset();
                    return;
                }
                break;
            default:
                reset();
                return;
        }

        start();

    }

    @Override
    public void run() {
        // Needed because a previous job's reset() leaves the shared flag false, and then this loop
        // would end at once.
        running = true;
        // Each pass handles the current step once, counts an idle pass and sleeps 20 ms. A case
        // that has no reply yet does nothing, and the step is polled again on the next pass.
        while (running) {
            switch (step) {
                // Motor detection
                case 1:
                    // Steps 1 to 6 and 16 only need a reply without an error prompt, and steps 2
                    // to 4 also need an OK, before the next command goes out. Otherwise errorCheck
                    // resends the command that is still pending.
                    sendAndWait(2, false, 0, 0, 200);
                    break;
                case 2:
                    sendAndWait(3, true, 0, 0, 200);
                    break;
                case 3:
                    sendAndWait(4, true, 0, 0, 200);
                    break;
                case 4:
                    sendAndWait(5, true, 0, 0, 200);
                    break;
                case 5:
                    sendAndWait(6, false, 0, 0, 200);
                    break;
                case 6:
                    // Step 6 jumps to 16, past the numbers that the fault and info steps use.
                    sendAndWait(16, false, 0, 0, 0);
                    break;
                case 16:
                    // The 200 ms afterSleep runs on every pass at this step, reply or not, so
                    // waiting here polls about every 220 ms.
                    sendAndWait(17, false, 0, 200, 0);
                    break;
                case 17:
                    // The reply to 17 must be longer than 10 characters. It becomes the pid for
                    // all later commands, and sendCommandDelayed(18) moves to step 17 + 1 = 18.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 10) {
                            errorCheck(0);
                        } else {
                            data = bluetooth.nextPromptLine();
                            pid = data;
                            sendCommandDelayed(18, 100, 500);
                        }
                    }
                    break;
                case 18:
                    if (bluetooth.isPromptReceived()) {
                        // Only a reply longer than 8 characters for which Kas7FJNI does not return
                        // 127 moves on, jumping back to step 10 to read vehicle info. Any other
                        // reply falls through to errorCheck(17).
                        if (!bluetooth.isErrorInPrompt() && bluetooth.getPromptCount() > 0 && bluetooth.nextPromptLength() > 8) {
                            data = bluetooth.nextPromptLine();
                            if (Kas7FJNI(data) != 127) {
                                sendCommandDelayedTo(10, 100, 100);
                                break;
                            }
                        }
                        // Resends command 17, not 18, while step stays 18, so the next reply meets
                        // this same test; each such retry counts toward the five-error limit.
                        errorCheck(17);
                    }
                    break;

                // Fault reading
                case 20:
                    // Sends command 7 as soon as the reply to 20 arrives, with no extra delay
                    // either side beyond the fixed 100 ms.
                    sendAndWait(7, false, 0, 0, 0);
                    break;
                case 7:
                    // Needs at least two prompt lines. A reply of four characters or fewer changes
                    // nothing here, so only the idle watchdog moves this step on.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 1) {
                            errorCheck(0);
                        } else {
                            String reply = bluetooth.nextPromptLine();
                            if (reply.length() > 4) {
                                // A reply split on single spaces gives the word list the loop
                                // indexes; more than four words means codes are present.
                                String[] parts = reply.split(" ");
                                toast.sendPwc();
                                if (parts.length > 4) {
                                    parse: {
                                        // Each fault code is built from two words, codes are three words apart
                                        for (int i = 2; i < 100; i = i + 3) {
                                            // Stops before a code whose pair would run past the
                                            // end. With 8 words, i=2 reads words 2 and 3 (5 <= 8),
                                            // i=5 reads words 5 and 6 (8 <= 8), and i=8 stops
                                            // since 11 > 8. The bound i < 100 allows at most 33
                                            // codes.
                                            if ((i + 3) > parts.length) {
                                                break parse;
                                            }
                                            // For example, the words "01" and "23" give "P0123",
                                            // and MootorFaultDiiselJNI turns that into the text
                                            // sent beside it.
                                            String full = "P" + parts[i] + parts[i + 1];
                                            String txt = MootorFaultDiiselJNI(full);
                                            toast.sendFault(full, txt, "");
                                        }
                                    }
                                } else {
                                    // A reply of four words or fewer is reported as having no
                                    // faults.
                                    toast.sendFault("No fault codes", "", "");
                                }
                                // The prompt is cleared and the job ends only after a reply longer
                                // than four characters has been handled.
                                bluetooth.resetPromptState();
                                SystemClock.sleep(20);
                                reset();
                            }
                        }
                    }
                    break;

                // A reply to 10 that is longer than 55 characters is decoded into a VIN, and a
                // shorter one leaves it empty. Either way command 11 follows, so missing info does
                // not stop detection.
                case 10:
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 1) {
                            // errorCheck(10) resends the same command 10.
                            errorCheck(10);
                        } else {
                            String reply = bluetooth.nextPromptLine();
                            if (reply.length() > 55) {
                                // The "Vin: " prefix is added only when the decoder returns more
                                // than one character, so an empty result stays empty in the
                                // report.
                                vin = VindekooderJNI(reply);
                                if (vin.length() > 1) {
                                    vin = "Vin: " + vin;
                                }
                            } else {
                                vin = "";
                            }
                            // Shorter 20 ms delays than the detection steps; step becomes 11.
                            sendCommandDelayed(11, 20, 20);
                        }
                    }
                    break;
                case 11:
                    // Make and year both come from the reply to 11 when it exceeds 40 characters.
                    // A shorter reply leaves year as a single space and make empty.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 1) {
                            errorCheck(0);
                        } else {
                            String reply = bluetooth.nextPromptLine();
                            if (reply.length() > 40) {
                                make = MarkJNI(reply);
                                year = AastaJNI(reply);
                                if (year.length() > 1) {
                                    year = year + " Year";
                                }
                            } else {
                                year = " ";
                                make = "";
                            }
                            sendCommandDelayed(12, 20, 20);
                        }
                    }
                    break;
                case 12:
                    // Mileage is decoded only from a reply longer than 1012 characters, and
                    // shorter replies leave it empty. " Km" is added only to results longer than
                    // one character.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 1) {
                            errorCheck(0);
                        } else {
                            String reply = bluetooth.nextPromptLine();
                            if (reply.length() > 1012) {
                                mileage = KmJNI(reply);
                                if (mileage.length() > 1) {
                                    mileage = mileage + " Km";
                                }
                            } else {
                                mileage = "";
                            }
                            sendCommandDelayed(13, 20, 20);
                        }
                    }
                    break;
                case 13:
                    // The reply to 13 decides the motor. An EcmJNI result starting with "5604"
                    // sends the detection and car-info messages with the values gathered at steps
                    // 10 to 12, and anything else reports a wrong motor. A reply of 20 characters
                    // or fewer does nothing and waits for the watchdog.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 1) {
                            errorCheck(0);
                        } else {
                            String reply = bluetooth.nextPromptLine();
                            if (reply.length() > 20) {
                                String ecm = EcmJNI(reply);
                                if (ecm.startsWith("5604")) {
                                    toast.sendPwc();
                                    toast.sendCarDetect("MootorDiisel");
                                    toast.sendCarInfo("Diesel Motor", mileage, make, year, vin, "Ecm: " + ecm);
                                } else {
                                    //Wrong motor
                                    toast.sendPwc();
                                    reportWrongMotor();
                                }
                                bluetooth.resetPromptState();
                                SystemClock.sleep(20);
                                reset();
                            }
                        }
                    }
                    break;

                case 30:
                    // Sends 31 once the reply to 30 arrives.
                    sendAndWait(31, false, 0, 0, 0);
                    break;
                case 31:
                    // Needs a reply longer than 70 characters. The stored pid, with spaces removed
                    // and P in front, names the fault; for example, pid "12 34" gives "P1234".
                    // Each FaultLisa decoder then pulls one labelled value out of the same reply.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 1) {
                            errorCheck(0);
                        } else {
                            String reply = bluetooth.nextPromptLine();
                            if (reply.length() > 70) {
                                toast.sendPwc();
                                toast.sendLowFaultCodes(" ", " ", " ");
                                String full = "P" + pid.replace(" ", "");
                                toast.sendLowFault(FaultSubJNI(full, reply), "");
                                toast.sendLowFault("", "");

                                String txt = FaultLisaDefectJNI(reply);
                                toast.sendLowFault("Defect", txt);

                                txt = FaultLisaFreqJNI(reply);
                                toast.sendLowFault("Freq", txt);

                                txt = FaultLisaRpmJNI(reply);
                                toast.sendLowFault("RPM", txt);

                                txt = FaultLisaQtyJNI(reply);
                                toast.sendLowFault("Qty", txt);

                                txt = FaultLisaEctJNI(reply);
                                toast.sendLowFault("ECT", txt);

                                txt = FaultLisaBatteryJNI(reply);
                                toast.sendLowFault("Battery", txt);

                                toast.sendLowFault(" ", " ");

                                bluetooth.resetPromptState();
                                SystemClock.sleep(20);
                                reset();
                            }
                        }
                    }
                    break;

                // Live Data
                case 40:
                    // Single-reply job: the job ends here whatever arrives. "?" is sent instead of
                    // data when the prompt shows an error or has one line or fewer.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 1) {
                            toast.sendLiveData("?");
                            reset();
                        } else {
                            toast.sendLiveData(bluetooth.nextPromptLine());
                        }
                        bluetooth.resetPromptState();
                        SystemClock.sleep(20);
                        reset();
                    }
                    break;

                case 50:
                    // The 100 ms afterSleep slows each pass while the reply to 50 is awaited.
                    sendAndWait(51, false, 0, 100, 0);
                    break;
                case 51:
                    // The reply must exceed 20 characters. If KasRpmJNI gives less than 256, the
                    // job stops with a not-running message; otherwise command 52 follows and step
                    // becomes 52. errorCheck(50) resends 50.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 20) {
                            errorCheck(50);
                        } else {
                            data = bluetooth.nextPromptLine();
                            if (KasRpmJNI(data)<256){
                                bluetooth.resetPromptState();
                                toast.sendPwc();
                                SystemClock.sleep(50);
                                toast.sendToastLine("Motor not running!");
                                reset();
                            }
                            else{
                                sendCommandDelayed(52, 100, 500);
                            }
                        }
                    }
                    break;
                case 52:
                    // Steps 52 and 53 pass on any reply without an error prompt, and each polls
                    // about every 220 ms.
                    sendAndWait(53, false, 0, 200, 0);
                    break;
                case 53:
                    sendAndWait(54, false, 0, 200, 0);
                    break;
                case 54:
                    // A reply longer than 10 characters that Kas7FJNI does not flag with 127
                    // replaces pid through PihustidEdasiJNI, then command 55 is written. A flagged
                    // or short reply resends 53 while step stays 54.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 10) {
                            errorCheck(53);
                        } else {
                            data = bluetooth.nextPromptLine();
                            if (Kas7FJNI(data) != 127) {
                                pid = PihustidEdasiJNI(data);
                                sendCommandDelayed(55, 100, 500);
                            }
                            else{
                                errorCheck(53);
                            }
                        }
                    }
                    // falls through to the check of step 55
                case 55:
                    // Step 55 finishes once any reply without an error prompt arrives: it clears
                    // the prompt and signals that the diesel tests are ready. An error prompt
                    // resends 55.
                    if (bluetooth.isPromptReceived()) {
                        if (!bluetooth.isErrorInPrompt() && bluetooth.getPromptCount() > 0) {
                            toast.sendPwc();
                            SystemClock.sleep(100);
                            bluetooth.resetPromptState();
                            SystemClock.sleep(50);
                            toast.sendDieselTests();
                            reset();
                        } else {
                            errorCheck(0);
                        }
                    }
                    break;

                case 56:
                    // Single exchange: a reply longer than 20 characters goes to
                    // sendDieselTestStulem after the prompt is cleared, then the job ends.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 20) {
                            errorCheck(0);
                            break;
                        }
                        else {
                            data = bluetooth.nextPromptLine();
                            SystemClock.sleep(100);
                            bluetooth.resetPromptState();
                            SystemClock.sleep(500);
                            toast.sendDieselTestStulem(data);
                            reset();
                        }
                    }
                    break;

                case 57:
                    sendAndWait(58, false, 0, 200, 0);
                    break;

                case 58:
                    // Any reply to 58 without an error prompt ends the job, and no result is sent.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0) {
                            errorCheck(0);
                            break;
                        }
                        else {
                            SystemClock.sleep(100);
                            bluetooth.resetPromptState();
                            SystemClock.sleep(50);
                            reset();
                        }
                    }
                    break;

                case 70:
                    sendAndWait(71, false, 0, 200, 0);
                    break;
                case 71:
                    // Steps 71 to 73 read a pid from the reply to 71, check the reply to 72 with
                    // Kas7FJNI, then pass the reply to 73 to sendDieselTestSil.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 10) {
                            errorCheck(0);
                        } else {
                            data = bluetooth.nextPromptLine();
                            pid = PihustidEdasiJNI(data);
                            sendCommandDelayed(72, 100, 500);
                        }
                    }
                    break;
                case 72:
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 8) {
                            // Resends 71 while step stays 72, so the retry reply meets the same
                            // test.
                            errorCheck(71);
                        } else {
                            data = bluetooth.nextPromptLine();
                            if (Kas7FJNI(data) != 127) {
                                sendCommandDelayed(73, 100, 500);
                            } else {
                                errorCheck(71);
                            }
                        }
                    }
                    break;
                case 73:
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 13) {
                            errorCheck(0);
                        } else {
                            data = bluetooth.nextPromptLine();
                            toast.sendPwc();
                            SystemClock.sleep(50);
                            toast.sendDieselTestSil(data);
                            SystemClock.sleep(50);
                            bluetooth.resetPromptState();
                            SystemClock.sleep(50);
                            reset();
                        }
                    }
                    break;
                case 75:
                    // Mode 10 adds one exchange before the same pattern: the reply to 75 only
                    // needs more than 13 characters, and the reply stored at step 76 overwrites
                    // it.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 13) {
                            errorCheck(0);
                        } else {
                            data = bluetooth.nextPromptLine();
                            sendCommandDelayed(76, 100, 500);
                        }
                    }
                    break;
                case 76:
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 10) {
                            errorCheck(0);
                        } else {
                            data = bluetooth.nextPromptLine();
                            pid = PihustidEdasiJNI(data);
                            sendCommandDelayed(77, 100, 500);
                        }
                    }
                    break;
                case 77:
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 8) {
                            errorCheck(76);
                        } else {
                            data = bluetooth.nextPromptLine();
                            if (Kas7FJNI(data) != 127) {
                                sendCommandDelayed(78, 100, 500);
                            } else {
                                errorCheck(76);
                            }
                        }
                    }
                    break;
                case 78:
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 13) {
                            errorCheck(0);
                        } else {
                            data = bluetooth.nextPromptLine();
                            toast.sendPwc();
                            SystemClock.sleep(50);
                            toast.sendDieselTestSil(data);
                            SystemClock.sleep(50);
                            bluetooth.resetPromptState();
                            SystemClock.sleep(50);
                            reset();
                        }
                    }
                    break;

                case 80:
                    sendAndWait(81, false, 0, 200, 0);
                    break;
                case 81:
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0) {
                            errorCheck(0);
                        } else {
                            toast.sendPwc();
                            SystemClock.sleep(50);
                            bluetooth.resetPromptState();
                            SystemClock.sleep(50);
                            reset();
                        }
                    }
                    break;

                // Max value
                case 90:
                    sendAndWait(91, false, 0, 200, 0);
                    break;
                case 91:
                    // The reply to 91 supplies the pid through PihustidEdasiJNI, and commands 92
                    // to 95 are built with it.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 10) {
                            errorCheck(0);
                        } else {
                            data = bluetooth.nextPromptLine();
                            pid = PihustidEdasiJNI(data);
                            sendCommandDelayed(92, 100, 500);
                        }
                    }
                    break;
                case 92:
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 8) {
                            errorCheck(91);
                        } else {
                            data = bluetooth.nextPromptLine();
                            if (Kas7FJNI(data) != 127) {
                                sendCommandDelayed(93, 100, 500);
                            } else {
                                errorCheck(91);
                            }
                        }
                    }
                    break;
                case 93:
                    // From here each reply must pass Kas7FJNI. data, data2 and data3 keep the
                    // replies to 93, 94 and 95, which go out together once the last one passes.
                    // The delay after clearing the prompt drops to 200 ms.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 8) {
                            errorCheck(0);
                        } else {
                            data = bluetooth.nextPromptLine();
                            if (Kas7FJNI(data) != 127) {
                                sendCommandDelayed(94, 100, 200);
                            } else {
                                errorCheck(0);
                            }
                        }
                    }
                    break;
                case 94:
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 8) {
                            errorCheck(0);
                        } else {
                            data2 = bluetooth.nextPromptLine();
                            if (Kas7FJNI(data2) != 127) {
                                sendCommandDelayed(95, 100, 200);
                            } else {
                                errorCheck(0);
                            }
                        }
                    }
                    break;
                case 95:
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 8) {
                            errorCheck(0);
                        } else {
                            data3 = bluetooth.nextPromptLine();
                            if (Kas7FJNI(data3) != 127) {
                                toast.sendPwc();
                                SystemClock.sleep(50);
                                toast.sendMaximumValues(data, data2, data3);
                                SystemClock.sleep(50);
                                bluetooth.resetPromptState();
                                SystemClock.sleep(50);
                                reset();
                            } else {
                                errorCheck(0);
                            }
                        }
                    }
                    break;

                case 100:
                    // The reply to 100 must pass Kas7FJNI. The pid text then picks the actuation
                    // step; for example, pid "105" jumps to step 105 and writes command 105. No
                    // earlier step of this mode replaces pid, so it is still the constructor's
                    // standardPid. Any other pid ends the job without a message.
                    if (bluetooth.isPromptReceived()) {
                        if (bluetooth.isErrorInPrompt() || bluetooth.getPromptCount() <= 0 || bluetooth.nextPromptLength() <= 7) {
                            errorCheck(0);
                        } else {
                            data3 = bluetooth.nextPromptLine();
                            if (Kas7FJNI(data3) != 127) {
                                retries = 0;
                                switch (pid) {
                                    case "101":
                                        sendCommandDelayedTo(101, 100, 200);
                                        break;
                                    case "102":
                                        sendCommandDelayedTo(102, 100, 200);
                                        break;
                                    case "103":
                                        sendCommandDelayedTo(103, 100, 200);
                                        break;
                                    case "104":
                                        sendCommandDelayedTo(104, 100, 200);
                                        break;
                                    case "105":
                                        sendCommandDelayedTo(105, 100, 200);
                                        break;
                                    case "106":
                                        sendCommandDelayedTo(106, 100, 200);
                                        break;
                                    case "107":
                                        sendCommandDelayedTo(107, 100, 200);
                                        break;
                                    case "108":
                                        sendCommandDelayedTo(108, 100, 200);
                                        break;
                                    case "109":
                                        sendCommandDelayedTo(109, 100, 200);
                                        break;
                                    default:
                                        reset();
                                }
                            } else {
                                errorCheck(0);
                            }
                        }
                    }
                    break;

                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                    // All actuation steps share one check. Mode 14 reaches step 110 directly,
                    // while steps 101 to 109 are reached only through step 100.
                    actuate();
                    break;

                // Unknown step ends the thread
                default:
                    reset();
                    break;
            }

            // Every successful write and every retry clears idleCount. Reaching 301 therefore
            // means about 300 passes without either, at least 6 s at 20 ms each. errorCheck(0)
            // then resends the last command and counts an error.
            idleCount++;
            if (idleCount > 300) {
                idleCount = 0;
                errorCheck(0);
            }
            SystemClock.sleep(20);
        }
    }

    /**
     * Handles a bad or missing reply. The fifth consecutive call ends the job with an ELM error
     * message. Earlier calls clear the prompt and resend, using next when it is positive and the
     * last command otherwise, without changing step. errorCount goes back to 0 only when a send
     * helper advances the job.
     */
    private void errorCheck(int next) {
        errorCount++;
        if (errorCount >= 5) {
            toast.sendPwc();
            toast.sendToastLine("No answer/error from ELM");
            // Steps 100 to 110 also report the actuation as failed.
            if (step >= 100 && step <= 110) {
                retries = 0;
                toast.sendAbsBleed("Error");
            }
            // Cleared so that step 54, which falls through to 55, takes no finish from this reply.
            bluetooth.resetPromptState();
            reset();
        } else {
            if (logEnabled) {
                // The progress line shows the last command, the idle count and the error count,
                // for example "17 0 2".
                toast.sendProgress(lastCommand + " " + idleCount + " " + errorCount);
            }
            bluetooth.resetPromptState();
            SystemClock.sleep(20);
            // For example, errorCheck(17) at step 18 writes command 17 but leaves lastCommand at
            // 18, so a later errorCheck(0) at that step resends 18.
            if (next > 0) {
                bluetooth.writeCommand(MootorFaultReadDiiselJNI(next, pid));
            } else {
                bluetooth.writeCommand(MootorFaultReadDiiselJNI(lastCommand, pid));
            }
            // Clearing idleCount gives the resent command a full watchdog period before the next
            // forced retry.
            idleCount = 0;
        }
    }

    /**
     * Steps 101 to 110 call this. A reply without an error, longer than 13 characters and not
     * flagged 127 by Kas7FJNI is reported as actuating and ends the job. Anything else retries
     * through errorCheck(0), which after five failures also reports Error, since step lies in 100
     * to 110. The && chain reads nextPromptLine only when the earlier tests pass.
     */
    private void actuate() {
        if (bluetooth.isPromptReceived()) {
            if (!bluetooth.isErrorInPrompt() && bluetooth.getPromptCount() > 0 && bluetooth.nextPromptLength() > 13 && Kas7FJNI(bluetooth.nextPromptLine()) != 127) {
                toast.sendAbsBleed("Actuating");
                bluetooth.resetPromptState();
                SystemClock.sleep(50);
                reset();
            } else {
                errorCheck(0);
            }
        }
    }

    /**
     * Only the constructor calls this. Unlike the other send helpers it does not clear errorCount
     * or idleCount, and relies on the constructor having done so. It sets step to the command
     * number so that run() begins on that command's case.
     */
    private void sendCommand(int number) {
        bluetooth.resetPromptState();
        if (logEnabled)
            toast.sendProgress(String.valueOf(number));
        SystemClock.sleep(20);
        lastCommand = number;
        bluetooth.writeCommand(MootorFaultReadDiiselJNI(number, pid));
        step = number;
    }

    /**
     * Waits before, then clears the prompt and waits after, before writing. step always advances
     * by one whatever command is, so callers pass command equal to step plus one, e.g. sending 18
     * from step 17 leaves step 18.
     */
    private void sendCommandDelayed(int command, int before, int after) {
        SystemClock.sleep(before);
        if (logEnabled)
            toast.sendProgress(String.valueOf(command));
        bluetooth.resetPromptState();
        SystemClock.sleep(after);
        step += 1;
        // Both counters are cleared because this write follows an accepted reply, so the error
        // limit and the watchdog start over for the new command.
        errorCount = 0;
        idleCount = 0;
        lastCommand = command;
        bluetooth.writeCommand(MootorFaultReadDiiselJNI(command, pid));
    }

    // Like sendCommandDelayed, but jumps to the given step instead of the next one
    private void sendCommandDelayedTo(int number, int before, int after) {
        SystemClock.sleep(before);
        if (logEnabled)
            toast.sendProgress(String.valueOf(number));
        bluetooth.resetPromptState();
        SystemClock.sleep(after);
        // Only steps 18 and 100 use this, for jumps that step + 1 cannot express: 18 back to 10,
        // and 100 to the pid-chosen 101 to 109.
        step = number;
        errorCount = 0;
        idleCount = 0;
        lastCommand = number;
        bluetooth.writeCommand(MootorFaultReadDiiselJNI(number, pid));
    }

    /**
     * Called on each pass of a waiting step. With no reply yet it only does the afterSleep. A good
     * reply clears the prompt, waits 100 ms plus beforeSleep, writes command and makes it both
     * step and lastCommand. For example, sendAndWait(2, false, 0, 0, 200) at step 1 waits 300 ms,
     * then writes 2 and moves to step 2. A positive length also rejects replies of that many
     * characters or fewer.
     */
    private void sendAndWait(int command, boolean requireOk, int length, int afterSleep, int beforeSleep){
         if (bluetooth.isPromptReceived()) {
            // OK is required only when requireOk is set. An error prompt always counts as a
            // failure.
            if ((!bluetooth.isOkInPrompt() && requireOk) || bluetooth.isErrorInPrompt() || (length > 0 && bluetooth.nextPromptLength() <= length)) {
                errorCheck(0);
            } else {
                bluetooth.resetPromptState();
                if(logEnabled) {
                    toast.sendProgress(String.valueOf(command));
                }
                SystemClock.sleep(100+beforeSleep);
                bluetooth.writeCommand(MootorFaultReadDiiselJNI(command, pid));
                lastCommand = command;
                step = command;
                errorCount = 0;
                idleCount = 0;
            }
        }
        // afterSleep runs on every call, with or without a reply, which slows polling for the
        // steps that pass a nonzero value.
        if(afterSleep>0) SystemClock.sleep(afterSleep);
    }

    /**
     * Posts the message, clears the prompt and ends the job through reset().
     */
    private void reportWrongMotor() {
        toast.sendToastLine("Wrong Motor");
        bluetooth.resetPromptState();
        SystemClock.sleep(20);
        reset();
    }

    /**
     * Ends the job. Clearing running stops run() after the current pass, and mode and step go back
     * to 0. Code after a reset() call in the same case still runs, as at steps 13 and 40.
     */
    private void reset() {
        mode = 0;
        step = 0;
        running = false;
        SystemClock.sleep(10);
    }

    public native String MootorFaultDiiselJNI(String faultCode);

    /**
     * Builds the text written to the link from a command number and pid. Every write in this class
     * goes through it, so a command number and the step that checks its reply share a number.
     */
    public native String MootorFaultReadDiiselJNI(int command, String pid);

    /**
     * Step 10 calls it only for replies longer than 55 characters.
     */
    public native String VindekooderJNI(String reply);

    public native String MarkJNI(String reply);

    public native String AastaJNI(String reply);

    public native String KmJNI(String reply);

    public native String FaultSubJNI(String faultCode, String reply);

    public native String FaultLisaDefectJNI(String reply);

    public native String FaultLisaFreqJNI(String reply);

    public native String FaultLisaRpmJNI(String reply);

    public native String FaultLisaQtyJNI(String reply);

    public native String FaultLisaEctJNI(String reply);

    public native String FaultLisaBatteryJNI(String reply);

    /**
     * Supplies the new pid from the replies at steps 54, 71, 76 and 91.
     */
    public native String PihustidEdasiJNI(String reply);

    /**
     * Each step that calls it treats a return of 127 as a failed reply.
     */
    public native int Kas7FJNI(String reply);

    /**
     * Step 13 accepts the motor only when the result starts with "5604".
     */
    public native String EcmJNI(String reply);

    /**
     * Modes 5 to 14 start only when it returns 13.
     */
    public native int KasLubanJNI();

    /**
     * Step 51 stops the job with "Motor not running!" when this returns less than 256.
     */
    public native int KasRpmJNI(String reply);

}
