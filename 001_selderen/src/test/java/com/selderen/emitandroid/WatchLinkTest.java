/*
 * Exercises the phone's Bluetooth link to a watch end to end in Robolectric: discovery and
 * choosing a watch, a full sync in which the test plays the watch over the shadow socket, the sync
 * switch, the watch dropping the link, a late location-permission grant, and a phone without
 * Bluetooth. Helpers click views or menu items and then idle the main looper so posted work runs,
 * read private controller fields by reflection, and poll with short sleeps while background
 * threads work. Every test calls startWithLocationPermission, directly or through
 * homeLinkedToTheWatch, before any helper that reads the activity.
 */
package com.selderen.emitandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selderen.emitandroid.BluetoothMode.SearchDevice;
import com.selderen.emitandroid.PreviewMode.Home;
import com.selderen.emitlibrary.ConnectionConstant;
import com.selderen.emitlibrary.CustomObjects.BTDataPacket;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;
import com.selderen.emitlibrary.CustomObjects.Procedure.Process;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {
    private static final String WATCH_MAC = "00:11:22:AA:BB:CC";
    /**
     * Set anew in each test by startWithLocationPermission; the screen, view, menu and permission
     * helpers all read it.
     */
    private MainActivity activity;

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Looks the id up inside whichever fragment is in the container now, so it returns null when
     * the current screen lacks that view; the generic return type lets callers assign the result
     * without a cast.
     */
    private <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    /**
     * Idles the main looper after the click, so handlers and transactions the click posted have
     * run before the next assertion.
     */
    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    /** The adapter's state change, as the device broadcasts it. */
    private static void broadcastState(int state) {
        // Tests send this after the adapter's flag changes, so the app's receivers see the new
        // state; the looper is idled so those receivers have run before the method returns.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads a private field declared directly on the owner's runtime class; getDeclaredField does
     * not search superclasses, so an inherited field throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private void startWithLocationPermission(boolean granted) {
        // The grant comes before the activity is built, so any permission check made during setup
        // already sees it; with false nothing is granted and the app has to ask.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
    }

    private void grantLocationPermission() {
        grantLocationPermission(shadowOf(activity).getLastRequestedPermission());
    }

    private void grantLocationPermission(ShadowActivity.PermissionsRequest request) {
        // Only the first requested permission is checked, and it must be coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // Granting on the application shadow makes later permission checks pass; the activity's
        // result callback is then called by hand with one granted result, as the system would
        // after the user agrees.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
    }

    /** Which of Home's Bluetooth status buttons shows. */
    private int shownStatus() {
        // The buttons are checked in this order and the first visible one wins; 0 means none
        // shows, as on a phone without Bluetooth.
        for (int id : new int[]{R.id.btn_no_emit_record, R.id.btn_bluetooth_on, R.id.btn_bluetooth_off, R.id.btn_bluetooth_connected, R.id.btn_bluetooth_no_permission}) {
            if (view(id).getVisibility() == View.VISIBLE) {
                return id;
            }
        }
        return 0;
    }

    /** The watch's end of the phone's client socket: what the phone writes, and what it is sent. */
    private static class Watch {
        /**
         * Bytes written here become what the phone reads from its socket.
         */
        private final OutputStream toPhone;
        /**
         * Holds everything the phone has written, appended by the drain thread; count is the
         * filled length and read is where the next frame starts, and the Watch instance's lock
         * guards all three.
         */
        private final byte[] received = new byte[1 << 20];
        private int count = 0;
        private int read = 0;

        Watch(BluetoothSocket socket) {
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            toPhone = shadow.getInputStreamFeeder();
            final InputStream fromPhone = shadow.getOutputStreamSink();
            // Copies the phone's output off the socket sink in the background, so the test can
            // look for frames while the phone keeps writing; inside the lambda, this is the Watch
            // instance, the same lock nextFrame takes.
            Thread drain = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = fromPhone.read(buffer)) != -1; ) {
                        synchronized (this) {
                            System.arraycopy(buffer, 0, received, count, n);
                            count += n;
                        }
                    }
                } catch (Exception closed) {
                    // the phone closed the socket
                }
            });
            // As a daemon, the thread does not keep the JVM alive if the socket stays open after
            // the test.
            drain.setDaemon(true);
            drain.start();
        }

        void send(byte... bytes) throws Exception {
            toPhone.write(bytes);
            toPhone.flush();
        }

        /** The phone's next frame, up to and with its end-of-stream byte. */
        byte[] nextFrame() throws Exception {
            // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper
            // each round so the phone's posted replies get written.
            for (int wait = 0; wait < 500; wait++) {
                ShadowLooper.idleMainLooper();
                synchronized (this) {
                    for (int i = read; i < count; i++) {
                        // Scans only bytes not yet returned; for example, with read at 0 and the
                        // end byte at index 1, the frame is bytes 0 and 1 and read moves to 2.
                        if (received[i] == ConnectionConstant.byteEndStream) {
                            byte[] frame = Arrays.copyOfRange(received, read, i + 1);
                            read = i + 1;
                            return frame;
                        }
                    }
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no frame from the phone");
        }
    }

    /** The phone's client socket, once Home's controller has connected it. */
    private BluetoothSocket connectedSocket() throws Exception {
        // Waits up to about five seconds for Home to show the connected button, since the
        // connection is made on the controller's client thread.
        for (int wait = 0; wait < 500 && shownStatus() != R.id.btn_bluetooth_connected; wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(R.id.btn_bluetooth_connected, shownStatus());
        // Follows Home's private bluetoothController, then its clientThread, then that thread's
        // socket by reflection, so renaming any of these fields breaks the tests.
        return (BluetoothSocket) field(field(field(screen(), "bluetoothController"), "clientThread"), "socket");
    }

    /** The JSON a frame carries, once its checksum is found to match its body. */
    private static String body(byte[] frame, byte header) {
        // A frame is one header byte, the hex body, the checksum and one end byte; dropping the
        // first and last bytes turns a 20-byte frame into 18 characters, whose last
        // CHECKSUM_LENGTH are the checksum.
        assertEquals(header, frame[0]);
        String content = new String(frame, 1, frame.length - 2);
        String hex = content.substring(0, content.length() - ConnectionConstant.CHECKSUM_LENGTH);
        String checksum = content.substring(content.length() - ConnectionConstant.CHECKSUM_LENGTH);
        // The checksum is computed over the hex text, not over the decoded bytes.
        assertEquals(new String(ConnectionConstant.calculateCheckSum(hex.getBytes())), checksum);
        return ConnectionConstant.decodeMsg(hex);
    }

    @Test
    public void discoveryListsAFoundWatchAndChoosingItSavesItsMac() {
        // Without the permission, the search screen first shows its Bluetooth-off layout and a
        // request button.
        startWithLocationPermission(false);
        menu(R.id.menu_search_watch);
        assertTrue(screen() instanceof SearchDevice);
        assertEquals(View.VISIBLE, view(R.id.layout_bluetooth_off).getVisibility());
        click(R.id.btn_request_permission);
        grantLocationPermission();
        // After the grant, the app has switched the adapter on; the broadcast then makes the
        // screen show its on layout and start discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        broadcastState(BluetoothAdapter.STATE_ON);
        assertEquals(View.VISIBLE, view(R.id.layout_bluetooth_on).getVisibility());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice watch = ShadowBluetoothDevice.newInstance(WATCH_MAC);
        shadowOf(watch).setName("emit");
        // Plays the system announcing a found device; the list then gets one row showing the
        // device name and its MAC.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
        ShadowLooper.idleMainLooper();
        ListView devices = view(R.id.availableDeviceList);
        assertEquals(1, devices.getAdapter().getCount());
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("emit", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals("MAC: " + WATCH_MAC, ((TextView) row.findViewById(R.id.tv_device_mac)).getText().toString());

        // Choosing the row stores the MAC in the activity and returns to Home.
        devices.performItemClick(row, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(WATCH_MAC, activity.getEmitMAC());
        assertTrue(screen() instanceof Home);
    }

    @Test
    public void aWholeSyncAnswersEachRequestOfTheWatchWithDataThatDecodes() throws Exception {
        // Sets up everything the sync should carry: a watch name, one confirmed face spanning a
        // day, and two procedures of which only one is flagged as added to the watch.
        startWithLocationPermission(true);
        menu(R.id.menu_watch_name);
        ((EditText) view(R.id.et_name)).setText("Kitchen watch");
        EmitEvent face = new EmitEvent();
        face.setLocalEventID(activity.getLocalEmitEventID());
        face.setTitle("Exam");
        face.setFaceType(2);
        face.setDtStart(new DateTime().getMillis());
        face.setDtEnd(new DateTime().plusDays(1).getMillis());
        face.setEventStatus(EmitEvent.STATUS_CONFIRMED);
        activity.createFaceEntry(face);
        for (String title : new String[]{"On the watch", "Not on the watch"}) {
            Procedure procedure = new Procedure();
            procedure.setProcedureID(activity.getLocalProcedureID());
            procedure.setProcedureTitle(title);
            procedure.setProcesses(new ArrayList<>(Arrays.asList(new Process("Step", "00:01:00"))));
            procedure.setAddedToWatch(title.startsWith("On"));
            activity.createProcedure(procedure);
        }
        // With a stored MAC and the permission granted, showing Home and turning Bluetooth on
        // makes Home connect to the watch.
        activity.saveEmitMAC(WATCH_MAC);
        menu(R.id.menu_faces);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        broadcastState(BluetoothAdapter.STATE_ON);

        Watch watch = new Watch(connectedSocket());
        // The protocol as the watch sees it: the phone opens with a start-transmission frame,
        // echoes a time pulse, and answers each data request byte with a framed body under the
        // same header.
        assertArrayEquals(new byte[]{ConnectionConstant.byteStartTransmission, ConnectionConstant.byteEndStream}, watch.nextFrame());
        watch.send(ConnectionConstant.byteTimePulse, ConnectionConstant.byteEndStream);
        assertArrayEquals(new byte[]{ConnectionConstant.byteTimePulse, ConnectionConstant.byteEndStream}, watch.nextFrame());
        watch.send(ConnectionConstant.byteTimeData, ConnectionConstant.byteEndStream);
        // The time reply holds three strings: two instants, the first not after the second
        // (plusMillis(1) lets them be equal), and the default time zone id.
        ArrayList<String> times = new Gson().fromJson(body(watch.nextFrame(), ConnectionConstant.byteTimeData), new TypeToken<ArrayList<String>>(){}.getType());
        assertEquals(3, times.size());
        assertTrue(DateTime.parse(times.get(0)).isBefore(DateTime.parse(times.get(1)).plusMillis(1)));
        assertEquals(org.joda.time.DateTimeZone.getDefault().getID(), times.get(2));
        watch.send(ConnectionConstant.byteFaceData, ConnectionConstant.byteEndStream);
        BTDataPacket packet = new Gson().fromJson(body(watch.nextFrame(), ConnectionConstant.byteFaceData), BTDataPacket.class);
        assertEquals("Kitchen watch", packet.getEmitName());
        // The daily cycle carries local event id 0, and only the confirmed face and the procedure
        // flagged for the watch are sent.
        assertEquals(0L, (long) packet.getDailyCycle().getLocalEventID());
        assertEquals("Exam", packet.getEvents().get(0).getTitle());
        assertEquals(1, packet.getEvents().size());
        assertEquals("On the watch", packet.getProcedures().get(0).getProcedureTitle());
        assertEquals(1, packet.getProcedures().size());

        assertEquals(0, activity.getLastSync());
        // End of transmission is a single byte with no end-of-stream marker; after it, the phone
        // records a nonzero last-sync time and switches the adapter off.
        watch.send(ConnectionConstant.byteEndTransmission);
        for (int wait = 0; wait < 500 && activity.getLastSync() == 0; wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.getLastSync() > 0);
        assertTrue(!BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /** Home with the stored watch and Bluetooth on, once the watch has answered. */
    private BluetoothSocket homeLinkedToTheWatch() throws Exception {
        // Shared setup for tests that need a live link; it returns the phone's connected client
        // socket.
        startWithLocationPermission(true);
        activity.saveEmitMAC(WATCH_MAC);
        menu(R.id.menu_faces);
        broadcastState(BluetoothAdapter.STATE_ON);
        return connectedSocket();
    }

    @Test
    public void theSyncSwitchTurnsTheAdapterOffAndOnAndTheStatusFollows() throws Exception {
        homeLinkedToTheWatch();

        // Tapping the connected button turns the adapter off; the OFF broadcast then swaps in the
        // off button, whose text shows that no sync has happened yet.
        click(R.id.btn_bluetooth_connected);
        assertTrue(!BluetoothAdapter.getDefaultAdapter().isEnabled());
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertEquals(R.id.btn_bluetooth_off, shownStatus());
        assertEquals("Sync is off. Last sync: never", ((TextView) view(R.id.btn_bluetooth_off)).getText().toString());

        // Tapping the off button turns the adapter back on.
        click(R.id.btn_bluetooth_off);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        broadcastState(BluetoothAdapter.STATE_ON);
        // on, and connected as soon as the watch answers
        assertTrue(shownStatus() == R.id.btn_bluetooth_on || shownStatus() == R.id.btn_bluetooth_connected);
    }

    @Test
    public void aWatchThatClosesTheLinkIsSeenAsGone() throws Exception {
        ShadowBluetoothSocket socket = Shadow.extract(homeLinkedToTheWatch());
        // Closing the feeder ends the stream the phone reads, which the phone treats as the watch
        // leaving and answers by switching the adapter off.
        socket.getInputStreamFeeder().close();
        for (int wait = 0; wait < 500 && BluetoothAdapter.getDefaultAdapter().isEnabled(); wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(!BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void grantingTheLocationPermissionFromHomeStartsTheLinkToTheStoredWatch() throws Exception {
        startWithLocationPermission(false);
        activity.saveEmitMAC(WATCH_MAC);
        menu(R.id.menu_faces);
        // With a stored watch but no permission, Home shows the no-permission button; the adapter
        // is then enabled directly on the shadow, with no broadcast, before the permission flow
        // starts.
        assertEquals(R.id.btn_bluetooth_no_permission, shownStatus());
        adapter().setEnabled(true);
        click(R.id.btn_bluetooth_no_permission);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_request_permission).performClick();
        // The first request is held, so the grant below answers it and not any later one.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // a second tap while the request is open is answered at once with no results
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_request_permission).performClick();
        assertEquals(R.id.btn_bluetooth_no_permission, shownStatus());
        grantLocationPermission(request);
        // Granting alone must lead to a connected link; connectedSocket fails if none appears
        // within about five seconds.
        connectedSocket();
    }

    @Test
    public void aPhoneWithoutBluetoothSaysSo() {
        // Marks the shadow adapter as unsupported before the activity starts.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        startWithLocationPermission(true);
        assertEquals(View.VISIBLE, view(R.id.tv_bluetooth_not_supported).getVisibility());
        assertEquals(0, shownStatus());
        menu(R.id.menu_search_watch);
        // The search menu leaves Home in place and shows a toast instead of opening the search
        // screen.
        assertTrue(screen() instanceof Home);
        assertEquals(activity.getString(R.string.bluetooth_no_support), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
