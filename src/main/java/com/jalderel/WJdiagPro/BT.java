package com.jalderel.WJdiagPro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.UUID;

public class BT extends Thread {
    private static boolean connected = false;
    private static boolean running = true;
    private static byte[] rawBuffer = new byte[1100];
    private static int rawWriteIndex = 0;
    private static int pendingReset = 0;
    private static String[] lineBuffer = new String[260];
    private static int lineWriteIndex = 0;
    private static int lineReadIndex = 0;
    private static StringBuilder lineBuilder = new StringBuilder();
    private static String[] promptLines = new String[16];
    private static boolean commandPending = false;
    private static boolean retryOnFail = false;
    private static int timeoutTicks = 0;
    private static int attempts = 0;
    private static String currentCommand = "";
    private static String lastResponse = " ";
    private static String defaultResponse = " ";
    private static int lineCount = 0;
    private static boolean responseReady = false;
    private static int resultCode = 0;
    private static int resultStatus = 0;
    private static int retryCount = 0;
    private static boolean retryPending = false;
    private static boolean stoppedFlag = false;
    private static boolean okReceived = false;
    private static boolean singleShot = false;
    private static boolean ignoreNegativeResponse = false;
    private static boolean busy = false;
    private static boolean checkRetry = false;
    private static int validResponseCount = 0;
    private SaadaToast toast = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private BluetoothSocket socket = null;
    private int promptCount = 0;
    private boolean promptReceived = false;
    private boolean okInPrompt = false;
    private boolean errorInPrompt = false;
    private static boolean sequenceMode;

    public BT(SaadaToast toast) {
        this.toast = toast;
        start();
    }

    private void sendCommand() {
        if (connected) {
            stoppedFlag = false;
            okReceived = false;
            responseReady = false;
            retryPending = false;
            lineCount = 0;
            BT.resultStatus = 11;
            validResponseCount = 0;
            timeoutTicks = 6000;
            lastResponse = " ";
            int commandLength = currentCommand.length();
            byte[] commandBuffer = new byte[commandLength + 20];
            byte[] commandBytes = currentCommand.getBytes(Charset.forName("UTF-8"));
            for (int i = 0; i < commandLength; i++) {
                commandBuffer[i] = commandBytes[i];
            }
            commandBuffer[commandLength] = 13;
            commandBuffer[commandLength + 1] = 10;
            commandBuffer[commandLength + 2] = 0;
            commandBuffer[commandLength + 3] = 0;
            LisaJNI("-> " + currentCommand + "\r\n");
            try {
                outputStream.write(commandBuffer, 0, commandLength + 3);
                SystemClock.sleep(10L);
            } catch (IOException e) {
                toast.sendToast("Communication error with ELM327");
            }
        }
    }

    public native void AlgJNI();

    public native int J1850crc(int[] values, int length);

    public native String KontrollkoodJNI();

    public native void LisaJNI(String text);

    public native String LoeJNI();

    void startCommand(String command, boolean seqMode, boolean retry, boolean single) {
        commandPending = true;
        while (busy) {
        }
        BT.attempts = 0;
        busy = true;
        BT.resultStatus = 11;
        BT.resultCode = 0;
        BT.retryCount = 0;
        validResponseCount = 0;
        sequenceMode = seqMode;
        retryOnFail = retry;
        currentCommand = command;
        singleShot = single;
        ignoreNegativeResponse = false;
        checkRetry = false;
        sendCommand();
    }

    boolean isResponseReady() {
        return responseReady;
    }

    boolean connect(String address) {
        Class[] methodParams = new Class[]{Integer.TYPE};
        Object[] invokeArgs = new Object[]{1};
        pendingReset = 0;
        rawWriteIndex = 0;
        lineWriteIndex = 0;
        lineReadIndex = 0;
        if (!connected) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            SystemClock.sleep(50L);
            // 0: insecure SPP socket, 1: fallback through the hidden createRfcommSocket(int)
            int connectMethod = 0;
            BluetoothSocket insecureSocket = null;
            try {
                insecureSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } catch (IOException e) {
                connectMethod = 1;
            }
            if (connectMethod == 0) {
                socket = insecureSocket;
                try {
                    socket.connect();
                } catch (IOException e) {
                    toast.sendToast("Socket failed!");
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                    }
                    return false;
                }
            }
            SystemClock.sleep(50L);
            if (connectMethod == 1) {
                BluetoothSocket reflectedSocket;
                try {
                    reflectedSocket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", methodParams).invoke(device, invokeArgs);
                } catch (NoSuchMethodException e) {
                    toast.sendToast("UUID failed 1");
                    return false;
                } catch (IllegalArgumentException e) {
                    toast.sendToast("UUID failed 2");
                    return false;
                } catch (IllegalAccessException e) {
                    toast.sendToast("UUID failed 3");
                    return false;
                } catch (InvocationTargetException e) {
                    toast.sendToast("UUID failed 4");
                    return false;
                }
                socket = reflectedSocket;
                try {
                    assert socket != null;
                    socket.connect();
                } catch (IOException e) {
                    toast.sendToast("Socket failed");
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                    }
                    return false;
                }
            }
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                toast.sendToast("Temp sockets not created");
                return false;
            }
            SystemClock.sleep(50L);
            String connType = connectMethod == 1 ? " / m2" : " / m1";
            SystemClock.sleep(50L);
            toast.sendToast("Connected to: " + device.getName() + connType);
            connected = true;
            AlgJNI();
        }
        return true;
    }

    int getResultCode() {
        return resultCode;
    }

    void sendCheckedCommand(String command) {
        commandPending = true;
        while (busy) {
        }
        BT.attempts = 0;
        busy = true;
        BT.resultStatus = 11;
        BT.resultCode = 0;
        BT.retryCount = 0;
        validResponseCount = 0;
        sequenceMode = false;
        retryOnFail = false;
        currentCommand = command;
        singleShot = false;
        ignoreNegativeResponse = false;
        checkRetry = true;
        sendCommand();
    }

    void sendRawCommand(String command) {
        commandPending = true;
        while (busy) {
        }
        BT.attempts = 0;
        busy = true;
        BT.resultStatus = 11;
        BT.resultCode = 0;
        BT.retryCount = 0;
        validResponseCount = 0;
        sequenceMode = false;
        retryOnFail = false;
        currentCommand = command;
        singleShot = false;
        ignoreNegativeResponse = true;
        checkRetry = false;
        sendCommand();
    }

    boolean isBusy() {
        return busy;
    }

    String getLastResponse() {
        return lastResponse;
    }

    void writeCommand(String command) {
        if (connected) {
            commandPending = false;
            LisaJNI("-> " + command + "\r\n");
            int commandLength = command.length();
            byte[] commandBuffer = new byte[commandLength + 20];
            byte[] commandBytes = command.getBytes(Charset.forName("UTF-8"));
            for (int i = 0; i < commandLength; i++) {
                commandBuffer[i] = commandBytes[i];
            }
            commandBuffer[commandLength] = 13;
            commandBuffer[commandLength + 1] = 10;
            commandBuffer[commandLength + 2] = 0;
            commandBuffer[commandLength + 3] = 0;
            try {
                outputStream.write(commandBuffer, 0, commandLength + 3);
                SystemClock.sleep(10L);
            } catch (IOException e) {
                toast.sendToast("Communication error with ELM327");
            }
        }
    }

    void disconnectAndStop() {
        try {
            connected = false;
            running = false;
            pendingReset = 0;
            rawWriteIndex = 0;
            lineWriteIndex = 0;
            lineReadIndex = 0;
            toast.sendToast("OBD Disconnected");
            SystemClock.sleep(200L);
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            SystemClock.sleep(50L);
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            SystemClock.sleep(50L);
            if (socket != null) {
                socket.close();
                socket = null;
            }
            SystemClock.sleep(200L);
        } catch (IOException e) {
            toast.sendToast("Close() of connected socket failed");
        }
    }

    void disconnect() {
        pendingReset = 0;
        rawWriteIndex = 0;
        lineWriteIndex = 0;
        lineReadIndex = 0;
        try {
            connected = false;
            toast.sendToast("OBD Disconnected");
            SystemClock.sleep(200L);
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            SystemClock.sleep(50L);
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            SystemClock.sleep(50L);
            if (socket != null) {
                socket.close();
                socket = null;
            }
            SystemClock.sleep(200L);
        } catch (IOException e) {
            toast.sendToast("Close() of connected socket failed");
        }
    }

    boolean isConnected() {
        return connected;
    }

    boolean hasLine() {
        return lineReadIndex != lineWriteIndex;
    }

    String nextLine() {
        int index = lineReadIndex;
        if (index != lineWriteIndex) {
            lineReadIndex = (index + 1) & 255;
            return lineBuffer[index];
        }
        return "";
    }

    boolean isPromptReceived() {
        return promptReceived;
    }

    boolean isOkInPrompt() {
        return okInPrompt;
    }

    boolean isErrorInPrompt() {
        return errorInPrompt;
    }

    void resetPromptState() {
        promptReceived = false;
        okInPrompt = false;
        errorInPrompt = false;
        promptCount = 0;
        commandPending = false;
    }

    int getPromptCount() {
        return promptCount;
    }

    String nextPromptLine() {
        int count = promptCount;
        return count > 0 ? promptLines[count - 1] : "";
    }

    int nextPromptLength() {
        int count = promptCount;
        return count > 0 ? promptLines[count - 1].length() : 0;
    }

    String readResponse() {
        return LoeJNI();
    }

    @Override
    public void run() {
        while (running) {
            SystemClock.sleep(1L);
            if (connected && inputStream != null) {
                int ticks = timeoutTicks;
                if (ticks != 0) {
                    ticks--;
                    timeoutTicks = ticks;
                    if (ticks == 0) {
                        attempts++;
                        resultStatus = 1;
                        if (attempts > 1) {
                            resultCode = 1;
                            responseReady = true;
                            busy = false;
                        } else {
                            retryPending = true;
                        }
                    }
                }
                if (!retryPending || !commandPending) {
                    try {
                        if (inputStream.available() != 0) {
                            int byteValue = inputStream.read();
                            if (byteValue >= 0) {
                                char charValue = (char) byteValue;
                                if (commandPending) {
                                    if (resultCode == 0 && !responseReady) {
                                        // '>' is the ELM327 prompt
                                        if (byteValue == 62) {
                                            timeoutTicks = 0;
                                            if (validResponseCount != 0) {
                                                if (!sequenceMode) {
                                                    if (resultStatus == 0) {
                                                        responseReady = true;
                                                        busy = false;
                                                    } else {
                                                        retryPending = true;
                                                    }
                                                } else if (!retryOnFail || okReceived) {
                                                    responseReady = true;
                                                    busy = false;
                                                    lastResponse = "TAVA";
                                                    resultStatus = 0;
                                                } else {
                                                    resultStatus = 5;
                                                    retryPending = true;
                                                }
                                            } else {
                                                if (resultStatus == 0) {
                                                    resultStatus = 11;
                                                }
                                                retryPending = true;
                                            }
                                            lineBuilder.delete(0, lineBuilder.length());
                                            lineCount = 0;
                                        } else if (byteValue != 63) {
                                            if (byteValue > 31) {
                                                lineBuilder.append(charValue);
                                            } else if (byteValue == 0 || byteValue == 10 || byteValue == 13) {
                                                if (lineBuilder.toString().length() > 0) {
                                                    lineCount++;
                                                    String line = lineBuilder.toString();
                                                    LisaJNI("<- " + line + "\r\n");
                                                    String trimmed = line.trim();
                                                    if (line.toUpperCase().contains("OK")) {
                                                        okReceived = true;
                                                        validResponseCount++;
                                                        resultStatus = 0;
                                                    }
                                                    if (line.toUpperCase().contains("ATZ")) {
                                                        validResponseCount++;
                                                        resultStatus = 0;
                                                    } else if (line.toUpperCase().contains("STOPPED")) {
                                                        stoppedFlag = true;
                                                        resultStatus = 3;
                                                    } else if (line.toUpperCase().contains("NO DATA")) {
                                                        resultStatus = 6;
                                                    } else if (!sequenceMode) {
                                                        if (trimmed.startsWith("24") && validResponseCount == 0) {
                                                            if (!trimmed.equals(currentCommand.trim())) {
                                                                resultStatus = 2;
                                                            }
                                                        } else if (trimmed.startsWith("26")) {
                                                            String[] parts = line.split(" ");
                                                            if (parts.length == 7 || parts.length == 8 || parts.length == 9) {
                                                                if (parts[2].equals("7F") && !ignoreNegativeResponse && (!checkRetry || retryCount < 5)) {
                                                                    resultStatus = 4;
                                                                } else {
                                                                    String expected = KontrollkoodJNI();
                                                                    if (parts[2].equals(expected) || parts[2].equals("7F")) {
                                                                        int[] values = new int[20];
                                                                        // A token that is not hex, such as the adapter's "<DATA ERROR"
                                                                        // mark, fails the line as a wrong CRC does.
                                                                        boolean hexLine = true;
                                                                        for (int i = 0; i < parts.length; i++) {
                                                                            try {
                                                                                values[i] = Integer.decode("0x00" + parts[i]);
                                                                            } catch (NumberFormatException e) {
                                                                                hexLine = false;
                                                                            }
                                                                        }
                                                                        if (hexLine && J1850crc(values, parts.length - 1) != 0) {
                                                                            lastResponse = line;
                                                                            resultStatus = 0;
                                                                            validResponseCount++;
                                                                        } else if (validResponseCount == 0) {
                                                                            resultStatus = 8;
                                                                        }
                                                                    } else if (validResponseCount == 0) {
                                                                        resultStatus = 12;
                                                                    }
                                                                }
                                                            } else if (validResponseCount == 0) {
                                                                resultStatus = 7;
                                                            }
                                                        } else if (validResponseCount == 0) {
                                                            resultStatus = 9;
                                                        }
                                                    }
                                                }
                                                lineBuilder.delete(0, lineBuilder.length());
                                            }
                                        } else {
                                            resultStatus = 10;
                                        }
                                    }
                                } else {
                                    if (byteValue > 31) {
                                        lineBuilder.append(charValue);
                                    }
                                    if (byteValue == 62) {
                                        promptReceived = true;
                                    } else if ((byteValue == 0 || byteValue == 10 || byteValue == 13) && lineBuilder.toString().length() > 0 && !promptReceived) {
                                        int index = promptCount;
                                        if (index < 16) {
                                            promptLines[index] = lineBuilder.toString();
                                            if (promptLines[promptCount].toUpperCase().contains("OK")) {
                                                okInPrompt = true;
                                            }
                                            if (promptLines[promptCount].contains("?")) {
                                                errorInPrompt = true;
                                            }
                                            if (promptLines[promptCount].toUpperCase().contains("NO")) {
                                                errorInPrompt = true;
                                            }
                                            if (promptLines[promptCount].toUpperCase().contains("ERROR")) {
                                                errorInPrompt = true;
                                            }
                                            promptCount++;
                                        }
                                    }
                                    if ((byteValue == 62 || byteValue == 0 || byteValue == 10 || byteValue == 13) && lineBuilder.toString().length() > 0) {
                                        lineBuffer[lineWriteIndex] = lineBuilder.toString();
                                        LisaJNI("<- " + lineBuffer[lineWriteIndex] + "\r\n");
                                        lineWriteIndex = (lineWriteIndex + 1) & 255;
                                        lineBuilder.delete(0, lineBuilder.length());
                                    }
                                }
                                rawBuffer[rawWriteIndex] = (byte) byteValue;
                                rawWriteIndex = (rawWriteIndex + 1) & 1023;
                            }
                        }
                    } catch (IOException e) {
                        toast.sendToast("Disconnected");
                        // The thread stays to read the next connection, and no command waits on
                        // the lost one.
                        connected = false;
                        busy = false;
                    }
                } else {
                    if (singleShot) {
                        lastResponse = " ";
                        resultCode = 0;
                        responseReady = true;
                        busy = false;
                    } else {
                        retryCount++;
                        if (retryCount >= 8 || resultStatus == 3) {
                            resultCode = resultStatus;
                            lastResponse = " ";
                            responseReady = true;
                            busy = false;
                        } else {
                            timeoutTicks = 6000;
                            SystemClock.sleep(400L);
                            sendCommand();
                        }
                    }
                    retryPending = false;
                }
            }
        }
    }
}
