/*
 * Tests that act as the phone in a full sync, once over Bluetooth through Robolectric's shadow
 * sockets and once over a real TCP socket, as when the launcher runs on iOS with its hotspot up.
 * Phone frames each message as a header byte, a body and the end-of-stream byte, and reads the
 * watch's two-byte answers. sync() walks the handshake in the order the watch expects: start, time
 * pulse, time data, then face data, answering each bad face checksum with a repeat request.
 * assertSynced() checks the stored zone, the name, the pages, an alarm and the procedures that
 * follow. Private controller fields are read by reflection to find the servers and to see them
 * stop.
 */
package com.selderen.emitwatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.google.gson.Gson;
import com.selderen.emitlibrary.ConnectionConstant;
import com.selderen.emitlibrary.CustomObjects.BTDataPacket;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;
import com.selderen.emitlibrary.CustomObjects.Procedure.Process;
import com.selderen.emitwatch.MiddleRow.TimerList;
import com.selderen.emitwatch.TopRow.TopContainer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest extends WatchTestBase {

    /**
     * The phone's end of the link: it frames what it sends as the phone's Home does. It writes
     * from a thread of its own, whose end is the phone dropping the link.
     */
    private static class Phone {
        /**
         * The stream the watch reads from.
         */
        private final OutputStream toWatch;
        /**
         * A single thread sends the frames one at a time in the order send() is called, apart from
         * the test thread that idles the looper.
         */
        private final ExecutorService writer = Executors.newSingleThreadExecutor();
        /**
         * Every byte read from the watch; the drain thread writes it and the test thread reads it,
         * both synchronized on it.
         */
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * How many received bytes reply() has already handed out; only the test thread uses it.
         */
        private int read = 0;

        Phone(final InputStream fromWatch, OutputStream toWatch) {
            this.toWatch = toWatch;
            // The drain thread copies the watch's bytes until read() returns -1 or throws.
            Thread drain = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = fromWatch.read(buffer)) != -1; ) {
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    }
                } catch (Exception closed) {
                    // the link is down
                }
            });
            // As a daemon, a thread blocked in read() does not keep the JVM running.
            drain.setDaemon(true);
            drain.start();
        }

        /**
         * Builds the whole frame first so it goes out in a single write.
         */
        void send(int header, byte[] body) throws Exception {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(header);
            frame.write(body);
            frame.write(ConnectionConstant.byteEndStream);
            // get() waits until the frame is written and flushed, and rethrows any write error
            // wrapped in an ExecutionException.
            writer.submit(() -> {
                toWatch.write(frame.toByteArray());
                toWatch.flush();
                return null;
            }).get();
        }

        /** The phone turns its Bluetooth off after the sync. */
        void hangUp() {
            // No more writes are accepted after shutdown, and the writer thread ends once its
            // queue is empty.
            writer.shutdown();
        }

        /** The watch's next reply: a header and the end-of-stream byte. */
        byte[] reply() throws Exception {
            // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds in
            // all; idling lets the watch's main-thread work run so it can answer.
            for (int wait = 0; wait < 500; wait++) {
                ShadowLooper.idleMainLooper();
                synchronized (received) {
                    // Each reply is exactly two bytes, so the cursor moves by two: after two
                    // replies read is 4, and the third reply needs six bytes and returns bytes 4
                    // and 5.
                    if (received.size() >= read + 2) {
                        byte[] all = received.toByteArray();
                        read += 2;
                        return Arrays.copyOfRange(all, read - 2, read);
                    }
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no reply from the watch");
        }
    }

    private static byte[] frame(byte header) {
        // The reply the watch is expected to send for a header.
        return new byte[]{header, ConnectionConstant.byteEndStream};
    }

    private static BTDataPacket phonePacket() {
        DateTime now = new DateTime();
        Procedure procedure = new Procedure();
        procedure.setProcedureTitle("Morning");
        procedure.setProcesses(new ArrayList<>(Arrays.asList(new Process("Run", "00:20:00"))));
        // a long id with a reminder a week ahead
        EmitEvent exam = face(123, "Exam", 2, now.minusHours(1), now.plusHours(3));
        // 7 * 24 * 60 = 10080, a week in minutes.
        exam.setExtraReminders(new ArrayList<>(Arrays.asList(7 * 24 * 60)));
        // Holiday runs from three days to nine days ahead, a second face next to Exam.
        BTDataPacket packet = packet(exam, face(2, "Holiday", 1, now.plusDays(3), now.plusDays(9)));
        packet.setProcedures(new ArrayList<>(Arrays.asList(procedure)));
        packet.setEmitName("Kitchen watch");
        packet.setLatestLauncherVersion(11);
        return packet;
    }

    /**
     * getDeclaredField finds only fields declared on the owner's own runtime class, not inherited
     * ones, and throws NoSuchFieldException otherwise.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private SharedPreferences settings() {
        // The same settings file and keys that the launcher reads and the tests check.
        return activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /** The phone connects to the watch's listening Bluetooth server. */
    private BluetoothSocket connectOverBluetooth() throws Exception {
        BluetoothServerSocket server = null;
        // Polls up to 500 times, 10 ms apart, because the server thread and its socket exist only
        // once the launcher's Bluetooth server has started.
        for (int wait = 0; wait < 500 && server == null; wait++) {
            Object thread = field(activity.bluetoothController, "serverThread");
            server = thread == null ? null : (BluetoothServerSocket) field(thread, "serverSocket");
            Thread.sleep(10);
        }
        ShadowBluetoothServerSocket shadow = Shadow.extract(server);
        // The shadow stands in for an incoming connection and returns the socket that links the
        // watch to the test.
        return shadow.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
    }

    /** The phone's side of one whole sync, up to the watch's end frame. */
    private void sync(Phone phone, BTDataPacket packet, int badFaceChecksums) throws Exception {
        // A start frame has an empty body.
        phone.send(ConnectionConstant.byteStartTransmission, new byte[0]);
        assertArrayEquals(frame(ConnectionConstant.byteTimePulse), phone.reply());
        // The watch must hold its wake lock once a sync has begun.
        assertTrue(activity.wakeLock.isHeld());
        phone.send(ConnectionConstant.byteTimePulse, new byte[0]);
        assertArrayEquals(frame(ConnectionConstant.byteTimeData), phone.reply());
        // Two timestamps and a zone id, sent as JSON with a checksum; the zone is the one
        // assertSynced() expects.
        ArrayList<String> times = new ArrayList<>(Arrays.asList(new DateTime().toString(), new DateTime().toString(), "Asia/Tokyo"));
        phone.send(ConnectionConstant.byteTimeData, ConnectionConstant.appendCheckSum(new Gson().toJson(times)));
        assertArrayEquals(frame(ConnectionConstant.byteFaceData), phone.reply());
        byte[] faceData = ConnectionConstant.appendCheckSum(new Gson().toJson(packet));
        byte[] corrupt = faceData.clone();
        // The last byte becomes 'A', or 'B' if it already was 'A', so the corrupt copy always
        // differs from the good one.
        corrupt[corrupt.length - 1] = (byte) (corrupt[corrupt.length - 1] == 'A' ? 'B' : 'A');
        for (int bad = 1; bad <= badFaceChecksums; bad++) {
            phone.send(ConnectionConstant.byteFaceData, corrupt);
            assertArrayEquals(frame(ConnectionConstant.byteFaceData), phone.reply());
            // A rejected packet must leave nothing stored.
            assertEquals("", settings().getString("DataPacket", ""));
        }
        // after the third the watch gives up and listens again
        if (badFaceChecksums > 2) {
            // With three bad checksums no good packet is sent and no end frame is expected.
            return;
        }
        phone.send(ConnectionConstant.byteFaceData, faceData);
        // The end-of-transmission frame closes a good sync.
        assertArrayEquals(frame(ConnectionConstant.byteEndTransmission), phone.reply());
    }

    /** What the watch shows and keeps after a sync. */
    private void assertSynced() {
        // The zone is set both as Joda's default and in the settings.
        assertEquals("Asia/Tokyo", DateTimeZone.getDefault().getID());
        assertEquals("Asia/Tokyo", settings().getString("Timezone", ""));
        assertEquals("Kitchen watch", activity.getEmitName());
        // Three pages: the daily cycle, Exam and Holiday.
        assertEquals(3, middlePager().getAdapter().getCount());
        boolean examAlarm = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // An alarm for Exam is expected among those scheduled, found by the Title extra of its
            // saved intent.
            examAlarm |= "Exam".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("Title"));
        }
        assertTrue(examAlarm);
        middlePager().setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Exam", text(middlePage(), R.id.topTextView));
        // The timer button in the top row's first child fragment turns the middle row to the timer
        // list.
        click(row(TopContainer.class).getChildFragmentManager().getFragments().get(0), R.id.btn_timer);
        assertTrue(middlePage() instanceof TimerList);
        ListView procedures = middlePage().getView().findViewById(R.id.procedureList);
        // getView with a null view builds a new item view for position 0, whose title is the
        // procedure's name.
        assertEquals("Morning", ((android.widget.TextView) procedures.getAdapter().getView(0, null, procedures).findViewById(R.id.procedureTitle)).getText().toString());
    }

    @Test
    public void aSyncOverBluetoothSetsTheZoneAndShowsTheFacesAndProcedures() throws Exception {
        // Bluetooth must be on before start() so the launcher opens its Bluetooth server.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();
        ShadowBluetoothSocket link = Shadow.extract(connectOverBluetooth());
        // The sink carries what the watch writes to the phone and the feeder what the phone writes
        // to the watch; this sync fails after three bad checksums.
        sync(new Phone(link.getOutputStreamSink(), link.getInputStreamFeeder()), phonePacket(), 3);
        // the next sync starts with a clean count
        link = Shadow.extract(connectOverBluetooth());
        Phone phone = new Phone(link.getOutputStreamSink(), link.getInputStreamFeeder());
        // One bad checksum, then the good packet, so this sync completes.
        sync(phone, phonePacket(), 1);

        assertSynced();
        phone.hangUp();
        // After hangUp the wake lock is expected to be released, polled up to 1000 times 10 ms
        // apart.
        for (int wait = 0; wait < 1000 && activity.wakeLock.isHeld(); wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(activity.wakeLock.isHeld());
    }

    @Test
    public void aSyncFromAnIPhoneOverTheHotspotsTcpServer() throws Exception {
        // commit() writes the choice before start(), so the launcher starts on iOS.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putBoolean("isPlatformAndroid", false).commit();
        start();
        // the hotspot comes up as the device brings it up
        Hotspot.on = true;
        Socket socket = null;
        // Tries up to 500 times; a ConnectException means the server on port 49110 is not
        // listening yet, and the looper is idled before each try.
        for (int wait = 0; wait < 500 && socket == null; wait++) {
            ShadowLooper.idleMainLooper();
            try {
                socket = new Socket("localhost", 49110);
            } catch (java.net.ConnectException notYet) {
                Thread.sleep(10);
            }
        }
        try {
            Phone phone = new Phone(socket.getInputStream(), socket.getOutputStream());
            sync(phone, phonePacket(), 0);
            assertSynced();
            // stopped while the phone is still linked, the server stays down
            activity.wifiController.stopAllThread();
            // Gives the server thread time to end before its field is read.
            Thread.sleep(200);
            assertEquals(null, field(activity.wifiController, "serverThread"));
        } finally {
            // The socket is closed and the threads stopped even when an assertion above fails.
            socket.close();
            activity.wifiController.stopAllThread();
        }
    }
}
