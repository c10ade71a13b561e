/*
 * Manages the default Bluetooth adapter and a single RFCOMM link to a watch, opened either by
 * listening as a server or by connecting as a client to the device set by setEmitWatch. It holds
 * at most one server, one client and one read/write thread, and each restart cancels the previous
 * thread by closing its socket, which unblocks its waiting accept, connect or read. Whichever side
 * connects hands its socket to startReadWrite, which posts STATE_CONNECTED to the handler;
 * incoming bytes arrive as MESSAGE_READ, and a failed or closed link arrives as
 * STATE_DISCONNECTED. Outgoing data is framed by sendData with a type byte in front and an end
 * byte behind, and it needs a live read/write thread.
 */
package com.selderen.emitlibrary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.selderen.emitlibrary.CustomObjects.BTDataPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothController {
    /**
     * Service name and UUID under which the server listens and the client looks up the service
     * record; both ends must use the same UUID.
     */
    private final String EMIT_SERVER_NAME = "emitwatch";
    private final UUID EMIT_UUID = UUID.fromString("015344DE-E963-4625-86FF-B90C55C18106");

    private BluetoothAdapter bluetoothAdapter;
    private ServerAcceptThread serverThread;
    private ClientConnectThread clientThread;
    private ReadWriteThread readWriteThread;
    private Handler handler;
    private BluetoothDevice emitWatch;
    private Context context;
    public static final int REQUEST_LOCATION_PERMISSION = 0;

    public BluetoothController(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public BluetoothController(Context context) {
        this.context = context;
        // A handler of its own that drops the state messages, which no caller of this form reads.
        this.handler = new Handler(Looper.getMainLooper());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothSupported() {
        return (bluetoothAdapter != null);
    }

    public boolean isLocationPermissionGranted() {
        if (!isBluetoothSupported()) return false;
        // Runtime permissions exist from API 23 (M); below that, permissions are granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else return true;
    }


    public boolean isBluetoothEnabled() {
        // Unlike the other adapter calls this has no null check, so call it only when
        // isBluetoothSupported is true.
        return bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                try {
                    // enable() only starts turning the adapter on and does not wait for it; any
                    // exception is printed and ignored.
                    bluetoothAdapter.enable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void disableBluetooth() {
        if (bluetoothAdapter != null) {
            if (isBluetoothEnabled()) {
                try {
                    bluetoothAdapter.disable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("PrivateApi")
    public void setDiscoverable() {
        try {
            // setScanMode is not public API, so it is found by reflection on the adapter's runtime
            // class and invoked with connectable-discoverable mode and 0 as the second argument;
            // any failure to find or invoke it is only logged.
            final Method method = bluetoothAdapter.getClass().getMethod("setScanMode",
                    new Class[]{int.class, int.class});
            method.invoke(bluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, 0);
            Log.i("Bluetooth", "Workaround method has invoked; Requesting to be discoverable.");
        } catch (Exception e) {
            Log.i("Bluetooth", "Workaround method cannot be invoked; Device cannot be discovered");
        }
    }

    @SuppressLint("PrivateApi")
    public void stopDiscoverable() {
        try {
            // The single-int form of setScanMode is looked up here and called with the plain
            // connectable mode; a failure is logged as an error.
            final Method method = BluetoothAdapter.class.getMethod("setScanMode",
                    new Class[]{int.class});
            method.invoke(bluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        } catch (Exception e) {
            Log.e("Bluetooth", "Failed to turn off bluetooth device discoverability.", e);
        }
    }

    public void restartDiscovery() {
        if (bluetoothAdapter != null) {
            // Cancelling first makes a scan that is already in progress start over.
            bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter.startDiscovery();
        }
    }

    public void stopDiscovery() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    public void setEmitWatch(String device) {
        // The argument is a hardware address, and getRemoteDevice throws IllegalArgumentException
        // for an invalid one; ClientConnectThread reads emitWatch, so this must run before
        // restartClient.
        emitWatch = bluetoothAdapter.getRemoteDevice(device);
    }

    private void connectionFailed() {
        // A failed connect tears down every thread before reporting, whereas connectionLost only
        // posts the message and leaves the thread references in place.
        stopAllThread();
        handler.obtainMessage(ConnectionConstant.STATE_DISCONNECTED).sendToTarget();
    }

    private void connectionLost() {
        handler.obtainMessage(ConnectionConstant.STATE_DISCONNECTED).sendToTarget();
    }

    public void stopAllThread() {
        // Each cancel closes a socket, which ends that thread's blocking call; the fields are
        // nulled so the restart methods create fresh threads.
        if (serverThread != null) {
            serverThread.cancel();
            serverThread = null;
        }
        if (clientThread != null) {
            clientThread.cancel();
            clientThread = null;
        }
        if (readWriteThread != null) {
            readWriteThread.cancel();
            readWriteThread = null;
        }
    }

    public void stopAllThread(boolean disableBluetooth) {
        stopAllThread();
        if (disableBluetooth) disableBluetooth();
    }

    public void restartServer() {
        if (serverThread != null) {
            serverThread.cancel();
            serverThread = null;
        }

        if (readWriteThread != null) {
            readWriteThread.cancel();
            readWriteThread = null;
        }

        // The adapter's visible name is set before listening begins.
        bluetoothAdapter.setName("emit");
        // The constructor opens the listening socket on the calling thread; the blocking accept
        // then runs on the new thread.
        serverThread = new ServerAcceptThread();
        serverThread.start();
        Log.i("Bluetooth", "Server restarting");
    }

    public void restartClient() {
        if (clientThread != null) {
            clientThread.cancel();
            clientThread = null;
        }

        if (readWriteThread != null) {
            readWriteThread.cancel();
            readWriteThread = null;
        }

        // The constructor creates the socket to emitWatch on the calling thread; the blocking
        // connect runs on the new thread.
        clientThread = new ClientConnectThread();
        clientThread.start();
        Log.i("Bluetooth", "Client restarting");
    }

    private void startReadWrite(BluetoothSocket socket) {
        // Runs on the accept or connect thread; the listening socket is closed so only one peer is
        // served, and any earlier link is replaced.
        if (serverThread != null) {
            serverThread.cancel();
            serverThread = null;
        }

        if (readWriteThread != null) {
            readWriteThread.cancel();
            readWriteThread = null;
        }

        readWriteThread = new ReadWriteThread(socket);
        readWriteThread.start();
        handler.obtainMessage(ConnectionConstant.STATE_CONNECTED).sendToTarget();
    }

    public void sendFaceData(BTDataPacket btDataPacket) {
        // The JSON is hex-encoded and followed by its hex checksum, so the payload holds only the
        // characters 0-9 and A-F, none of which equals a frame marker byte from 1 to 8.
        sendData(ConnectionConstant.FACE_DATA, ConnectionConstant.appendCheckSum(new Gson().toJson(btDataPacket)));
    }

    public void sendTimeData(ArrayList<String> timeList) {
        sendData(ConnectionConstant.TIME_DATA, ConnectionConstant.appendCheckSum(new Gson().toJson(timeList)));
    }

    public void basicWrite(byte[] bytes) {
        // Writes the bytes as they are, with no framing; like sendData, it requires a connection
        // to exist.
        readWriteThread.write(bytes);
    }

    private void sendData(int key, byte[] data) {
        // Frame layout is one type byte, then the payload, then byteEndStream; a 2-byte payload
        // "AB" becomes [type, 'A', 'B', 3], 4 bytes long.
        byte[] b = new byte[data.length + 2];
        System.arraycopy(data, 0, b, 1, data.length);

        b[b.length - 1] = ConnectionConstant.byteEndStream;
        if (key == ConnectionConstant.TIME_PULSE) {
            b[0] = ConnectionConstant.byteTimePulse;
        } else if (key == ConnectionConstant.TIME_DATA) {
            b[0] = ConnectionConstant.byteTimeData;
        } else if (key == ConnectionConstant.FACE_DATA) {
            b[0] = ConnectionConstant.byteFaceData;
        } else if (key == ConnectionConstant.LAUNCHER_APK) {
            b[0] = ConnectionConstant.byteLauncherAPK;
        } else if (key == ConnectionConstant.TRANSMISSION_START) {
            b[0] = ConnectionConstant.byteStartTransmission;
        } else {
            // Any other key, TRANSMISSION_END included, is sent as byteEndTransmission.
            b[0] = ConnectionConstant.byteEndTransmission;
        }
        // The write happens on the calling thread.
        readWriteThread.write(b);
    }

    private void sendData(int key, String message) {
        sendData(key, message.getBytes());
    }

    public void sendEmptyPacket(int key) {
        // An empty payload gives a two-byte frame holding just the type and end bytes.
        sendData(key, "");
    }

    private class ServerAcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;

        private ServerAcceptThread() {
            BluetoothServerSocket bluetoothServerSocket = null;
            try {
                // The insecure variant does not require an authenticated, encrypted link, so the
                // peer needs no pairing.
                bluetoothServerSocket = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(EMIT_SERVER_NAME, EMIT_UUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = bluetoothServerSocket;
        }

        @Override
        public void run() {
            setName("ServerAcceptThread");
            BluetoothSocket socket = null;

            // If listening failed, serverSocket is null and accept throws, which the catch treats
            // like a cancel and ends the loop.
            while (true) {
                try {
                    // accept blocks until a peer connects or cancel closes the socket.
                    socket = serverSocket.accept();
                } catch (Exception e) {
                    Log.i("Bluetooth", "Socket's accept() is timeout or thread has been cancelled.");
                    break;
                }
                if (socket != null) {
                    // startReadWrite also cancels this thread, closing the listening socket, so
                    // the close below may throw and is only printed.
                    startReadWrite(socket);
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        public void cancel() {
            // serverSocket is null if listening failed; that is caught too.
            try {
                serverSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class ClientConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        private ClientConnectThread() {
            setName("ClientConnectThread");

            // emitWatch must already be set through setEmitWatch; with a null device this
            // constructor throws, since only IOException is caught.
            device = emitWatch;
            BluetoothSocket tmp = null;
            try {
                tmp = device.createInsecureRfcommSocketToServiceRecord(EMIT_UUID);
            } catch (IOException e) {
                Log.e("Bluetooth", "Socket's create() method failed", e);
            }
            socket = tmp;
        }

        @Override
        public void run() {

            stopDiscovery();

            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                socket.connect();
            } catch (Exception connectException) {
                // Unable to connect, or no socket could be made; close the socket and return.
                try {
                    socket.close();
                } catch (Exception closeException) {
                    Log.e("Bluetooth", "Could not close the client socket", closeException);
                }
                // Reports the failure and cancels all threads, this one included; the second close
                // of this socket is caught in cancel.
                connectionFailed();
                return;
            }

            startReadWrite(socket);
        }

        // Close the client socket, if one could be made
        public void cancel() {
            try {
                socket.close();
            } catch (Exception e) {
                Log.e("Bluetooth", "Could not close the client socket", e);
            }
        }
    }

    public class ReadWriteThread extends Thread {
        private final BluetoothSocket bluetoothSocket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        private ReadWriteThread(BluetoothSocket bluetoothSocket) {
            this.bluetoothSocket = bluetoothSocket;
            InputStream inStream = null;
            OutputStream outStream = null;
            try {
                inStream = bluetoothSocket.getInputStream();
                outStream = bluetoothSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream = inStream;
            outputStream = outStream;
        }

        @Override
        public void run() {
            // Each read returns at most 8192 bytes, and read boundaries need not match frame
            // boundaries, so one message may carry part of a frame or several frames.
            byte[] buffer = new byte[8192];
            int bytes;

            while (true) {
                try {
                    bytes = inputStream.read(buffer);
                    // -1 is the end of the stream: the peer closed the link.
                    if (bytes < 0) {
                        connectionLost();
                        break;
                    }
                    byte[] bytesNew = new byte[bytes];
                    // The buffer is reused on the next read, so each message gets its own copy of
                    // exactly the bytes read, with the count also passed as arg1.
                    System.arraycopy(buffer, 0, bytesNew, 0, bytes);
                    handler.obtainMessage(ConnectionConstant.MESSAGE_READ, bytes, -1, bytesNew).sendToTarget();
                } catch (IOException e) {
                    connectionLost();
                    break;
                }
            }
        }

        private void write(byte[] byteArr) {
            try {
                outputStream.write(byteArr);
                // MESSAGE_WRITE is posted only after the write succeeds; on an IOException the
                // error is printed and nothing is posted.
                handler.obtainMessage(ConnectionConstant.MESSAGE_WRITE).sendToTarget();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void cancel() {
            try {
                // Closing the socket ends the blocked read with an IOException, so run posts
                // STATE_DISCONNECTED and exits.
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
