package com.selderen.emitwatch;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selderen.emitlibrary.ConnectionConstant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Manages the hotspot and a single-client TCP server. Status is reported through the handler's
 * what codes: 0/1 is the hotspot's final state, 10 means a client connected, 20 means the socket
 * closed, and 30 means data arrived.
 */
public class WifiController {
    private final String TAG = "WifiController";
    private WifiManager wifiManager;
    private Handler handler;
    private WifiConfiguration wifiCon;
    private ServerAcceptThread serverThread;
    private ReadWriteThread readWriteThread;
    /**
     * This port is reopened each time restartServer runs.
     */
    private int serverPort = 49110;

    public WifiController(WifiManager wifiManager, Handler handler) {
        this.wifiManager = wifiManager;
        this.handler = handler;
        String netName = "emit-iOS";
        String password = "YOUR_HOTSPOT_PASSWORD";
        this.wifiCon = new WifiConfiguration();
        wifiCon.SSID = netName;
        wifiCon.preSharedKey = password;
        // The SSID and key are fixed here and passed to every setWifiApEnabled call.
        wifiCon.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        wifiCon.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiCon.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
    }

    // Turns on hotspots
    public void turnOnHotspot() {
        changeHotspotState(true);
    }

    // Turns off hotspots
    public void turnOffHotspot() {
        changeHotspotState(false);
    }

    // Handles changing hotspot states
    private void changeHotspotState(boolean requestState) {
        // Requests that match the current state return early, so no monitor task is started for
        // them.
        if (isHotspotEnabled() == requestState) {
            return;
        }

        // The monitor starts before the state change is requested, so it is already polling when
        // the transition begins.
        try {
            // Monitor when the hotspot transition is complete
            new MonitorHotspotTransitionTask(this).execute(requestState);

            // setWifiApEnabled is looked up by reflection because it is not part of WifiManager's
            // public API. Any failure, from lookup or invoke, is only logged.
            Method setWifiApMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            setWifiApMethod.invoke(wifiManager, wifiCon, requestState);
        } catch (Exception e) {
            Log.e(TAG, "Cannot change hotspot state", e);
        }
    }


    // Checks if the hotspot is enabled or not
    public boolean isHotspotEnabled() {
        // isWifiApEnabled is also reached by reflection; any failure reads as false, meaning "not
        // enabled".
        try {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        } catch (Throwable ignored) {}
        return false;
    }

    // Monitors the process of transition of hotspot state
    private static class MonitorHotspotTransitionTask extends AsyncTask<Boolean, Integer, Boolean> {
        private WeakReference<WifiController> controllerReference;

        /**
         * A weak reference lets the task outlive the controller without keeping it reachable.
         */
        private MonitorHotspotTransitionTask(WifiController context) {
            controllerReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Boolean ... targetStates) {
            WifiController controller = controllerReference.get();
            // Only the first argument is read; execute is always called with one Boolean.
            boolean targetState = targetStates[0];

            // This polls every 100 ms, for at most 30 s, until the reported state matches the target;
            // the state is then reported as it is. An exception while reading the state ends the
            // wait with false.
            try {
                // Would check if the target state is equal to the current state, if not just keep waiting
                for (int wait = 0; wait < 300 && targetState != controller.isHotspotEnabled(); wait++) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // System is not ready, can't read WIFI state
                Log.i("WifiController", "System is not ready yet");
                return false;
            }
            return controller.isHotspotEnabled();
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {

        }

        @Override
        protected void onPostExecute(Boolean finalState) {
            try {
                WifiController controller = controllerReference.get();
                // The result is sent as what code 1 for enabled and 0 for disabled.
                int state = finalState ? ConnectionConstant.STATE_ON : ConnectionConstant.STATE_OFF;
                controller.handler.obtainMessage(state).sendToTarget();
            }
            catch (Exception e) {
                Log.i("WifiController", "Did not complete task");
            }
        }
    }

    // Sends data to the client
    private void sendData(int msgType, byte[] msg) {
        // Frame layout is one type byte, then the payload, then a 0x03 terminator. For example, a
        // 3-byte payload becomes 5 bytes, with the payload at indices 1 to 3.
        byte[] bytesToSend = new byte[msg.length + 2];
        System.arraycopy(msg, 0, bytesToSend, 1, msg.length);
        bytesToSend[bytesToSend.length - 1] = ConnectionConstant.byteEndStream;     // End of data

        // The first byte marks the packet type
        if (msgType == ConnectionConstant.TIME_PULSE)
            bytesToSend[0] = ConnectionConstant.byteTimePulse;
        else if (msgType == ConnectionConstant.TIME_DATA)
            bytesToSend[0] = ConnectionConstant.byteTimeData;
        else if (msgType == ConnectionConstant.FACE_DATA)
            bytesToSend[0] = ConnectionConstant.byteFaceData;
        else if (msgType == ConnectionConstant.LAUNCHER_APK)
            bytesToSend[0] = ConnectionConstant.byteLauncherAPK;
        else if (msgType == ConnectionConstant.TRANSMISSION_START)
            bytesToSend[0] = ConnectionConstant.byteStartTransmission;
        else
            bytesToSend[0] = ConnectionConstant.byteEndTransmission;

        // This requires a connected client; readWriteThread is null until startReadWrite has run.
        readWriteThread.write(bytesToSend);
    }

    private void sendData(int msgType, String msg) {
        // The string is encoded with the platform default charset.
        byte[] msgBytes = msg.getBytes();
        sendData(msgType, msgBytes);
    }

    public void sendEmptyPacket(int msgType) {
        // An empty payload still yields a 2-byte frame: the type byte followed by 0x03.
        sendData(msgType, "");
    }


    // Accepts a connection; after accepting, it starts a new Thread to Read and Write
    private class ServerAcceptThread extends Thread {
        private final ServerSocket serverSocket;

        private ServerAcceptThread(ServerSocket masterServerSocket) {
            Log.i(TAG, "ServerAcceptThread is called");
            this.serverSocket = masterServerSocket;
        }

        @Override
        public void run() {
            setName("ServerAcceptThread");

            Socket socket = null;
            Log.i(TAG, "Waiting connection");

            // A failed accept closes the listening socket and ends the thread, whether the failure
            // came from cancel or an error.
            while (socket == null) {
                try {
                    socket = serverSocket.accept();
                }
                catch (Exception e) {
                    Log.i(TAG, "Socket's accept() is timeout or thread has been cancelled.");
                    try {
                        // Will call this when server is reset without client
                        serverSocket.close();
                        return;
                    }
                    catch (Exception x) {
                        Log.e(TAG, "Cannot close socket in accept thread", x);
                        return;
                    }
                }


                // After the first client is handed off, the listening socket is closed, so no
                // second client can connect until restartServer runs.
                if (socket != null) {
                    startReadWrite(socket);

                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;  // Only accept one connection
                }
            }
        }

        private void cancel() {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    // Executes the Read Write Thread
    // First it will close both Accept and Read Write thread, then start a new Read Write thread
    private void startReadWrite(Socket socket) {
        // The accept thread is cancelled here too; its socket is closed twice, and closing an
        // already-closed ServerSocket has no effect.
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
        // Message 10 is sent after the reader starts, signalling that a client is connected.
        handler.obtainMessage(ConnectionConstant.STATE_CONNECTED).sendToTarget();
    }


    public class ReadWriteThread extends Thread {
        private final Socket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        // Set by cancel, whose caller decides what listens next
        private volatile boolean isCancelled = false;

        private ReadWriteThread(Socket socket) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            Log.i(TAG, "Read Write Thread called");

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If the stream lookup failed, these fields stay null.
            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        @Override
        public void run() {
            // Each read delivers up to 8192 bytes. Reads follow TCP chunking, not the frame
            // boundaries used by sendData.
            byte[] buffer = new byte[8192];
            int byteReceived;
            byte[] data;
            while (true) {
                try {
                    byteReceived = inputStream.read(buffer);
                    // A read of -1 means the client closed the connection, and the server goes
                    // back to waiting for a new client.
                    if (byteReceived < 0) {
                        restartServer();
                        break;
                    }

                    // Copy buffer to data
                    data = new byte[byteReceived];
                    System.arraycopy(buffer, 0, data, 0, byteReceived);

                    // Send to the handler, handler will receive it
                    Message readMsg = handler.obtainMessage(ConnectionConstant.MESSAGE_READ, byteReceived, -1, data);
                    readMsg.sendToTarget();

                } catch (IOException e) {
                    // A read that fails because cancel closed the socket leaves the server as its
                    // caller set it.
                    if (!isCancelled) restartServer();
                    break;
                }
            }
        }

        private void write(byte[] buffer) {
            try {
                outputStream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void cancel() {
            isCancelled = true;
            try {
                socket.close();
                // Message 20 is sent only if close succeeds.
                handler.obtainMessage(ConnectionConstant.STATE_DISCONNECTED).sendToTarget();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    // Server will be restarted when the read write thread ends or fails
    public void restartServer() {
        // The existing accept and read/write threads are torn down before the port is rebound, so
        // that only one listener exists at a time.
        if (serverThread != null) {
            serverThread.cancel();
            serverThread = null;

        }

        if (readWriteThread != null) {
            readWriteThread.cancel();
            readWriteThread = null;
        }

        try {
            ServerSocket serverSocket = new ServerSocket(serverPort);
            serverThread = new ServerAcceptThread(serverSocket);
            serverThread.start();
            Log.i(TAG, "Server restarting");
        } catch (Exception e) {
            // If the port cannot be opened, the hotspot is turned off, since no client could
            // connect anyway.
            Log.i(TAG, "Cannot open socket with port " + serverPort);
            turnOffHotspot();
        }
    }

    // Stop all the thread which is running
    public void stopAllThread() {
        // This performs the same teardown as restartServer but does not reopen the listener
        // afterwards.
        if (serverThread != null) {
            serverThread.cancel();
            serverThread = null;
        }

        if (readWriteThread != null) {
            readWriteThread.cancel();
            readWriteThread = null;
        }
    }

}
