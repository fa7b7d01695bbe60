// Host part for running on this machine (Robolectric shadow): the paired Bluetooth device hands
// each socket the app opens to the ELM327 stand-in, through a queue.
package com.jalderel.WJdiagPro;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BluetoothDevice.class)
public class PairedDevice extends ShadowBluetoothDevice {
    static final BlockingQueue<BluetoothSocket> sockets = new LinkedBlockingQueue<>();
    /** When set, the next socket fails to connect (a device that does not answer). */
    static boolean failNextConnect = false;

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = reflector(DeviceReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid);
        if (failNextConnect) {
            socket.close();
            failNextConnect = false;
        } else {
            sockets.add(socket);
        }
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
