/*
 * Checks library rules in isolation: the hex framing and checksum of Bluetooth messages; how
 * calendar faces are dropped, moved to their weekly occurrence, ordered and capped; that a
 * Bluetooth controller built without a handler connects and stops without its thread crashing; and
 * the wording and minute counts of reminders.
 */
package com.selderen.emitlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.Reminder;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    /**
     * Builds a face whose duration is written in whole seconds; for example, a half-hour span
     * gives P1800S.
     */
    private static EmitEvent face(String title, int faceType, long start, long end, String rRule) {
        EmitEvent event = new EmitEvent();
        event.setTitle(title);
        event.setFaceType(faceType);
        event.setDtStart(start);
        event.setDtEnd(end);
        event.setDuration("P" + (end - start) / 1000 + "S");
        event.setRRule(rRule);
        return event;
    }

    @Test
    public void framingRoundTripsHighBytesAndEndsWithTheChecksumOfTheBody() {
        // Bytes 0, 127, 128 and 255 plus a letter show that each byte becomes two upper-case hex
        // digits, with 128 and 255 not sign-extended.
        byte[] raw = {0, 127, (byte) 128, (byte) 255, 'A'};
        byte[] encoded = ConnectionConstant.encodeMsg(raw);
        assertEquals("007F80FF41", new String(encoded));
        assertArrayEquals(raw, ConnectionConstant.decodeMsg(encoded));

        // appendCheckSum returns the hex encoding followed by the checksum of that encoding, not
        // of the raw bytes.
        byte[] framed = ConnectionConstant.appendCheckSum(raw);
        assertEquals(encoded.length + ConnectionConstant.CHECKSUM_LENGTH, framed.length);
        assertArrayEquals(encoded, Arrays.copyOf(framed, encoded.length));
        assertArrayEquals(ConnectionConstant.calculateCheckSum(encoded), Arrays.copyOfRange(framed, encoded.length, framed.length));
    }

    @Test
    public void sortEventsOrdersByKeyTimeExpandsWeeklyFacesAndDropsEndedOnes() {
        DateTime now = DateTime.now();
        long hour = 3600000;
        ArrayList<EmitEvent> faces = new ArrayList<>();
        faces.add(face("starts later", 1, now.plusHours(2).getMillis(), now.plusHours(3).getMillis(), null));
        faces.add(face("weekly", 2, now.minusWeeks(3).plusHours(1).getMillis(), now.minusWeeks(3).plusHours(1).getMillis() + hour / 2, "FREQ=WEEKLY"));
        faces.add(face("ended", 2, now.minusHours(1).getMillis(), now.minusSeconds(60).getMillis(), ""));
        faces.add(face("ends soon", 4, now.minusHours(1).getMillis(), now.plusMinutes(10).getMillis(), ""));

        // Expected: the ended face is dropped, the weekly face from three weeks ago moves to this
        // week's occurrence one hour from now, and the running face comes first but is reported as
        // type 2, ahead of the weekly face and the one two hours away.
        ArrayList<EmitEvent> sorted = CalendarLibrary.sortEvents(faces, 30);

        assertEquals(3, sorted.size());
        assertEquals("ends soon", sorted.get(0).getTitle());
        assertEquals(2, sorted.get(0).getFaceType());
        assertEquals("weekly", sorted.get(1).getTitle());
        assertEquals(now.plusHours(1).getMillis(), (long) sorted.get(1).getDtStart());
        assertEquals(now.plusHours(1).getMillis() + hour / 2, (long) sorted.get(1).getDtEnd());
        assertEquals("starts later", sorted.get(2).getTitle());

        // Twelve more running faces push the candidates past ten, and the result is capped at ten.
        for (int i = 0; i < 12; i++) {
            faces.add(face("more " + i, 2, now.getMillis(), now.plusDays(i + 1).getMillis(), null));
        }
        assertEquals(10, CalendarLibrary.sortEvents(faces, 30).size());
    }

    @Test
    public void aControllerWithoutAHandlerConnectsAndStopsLeavingBluetoothOnUnlessAsked() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] crash = new Throwable[1];
        // Catches any exception that escapes the controller's client thread so the test can assert
        // that none happened; the previous handler is restored in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            BluetoothAdapter.getDefaultAdapter().enable();
            BluetoothController controller = new BluetoothController(RuntimeEnvironment.getApplication());
            controller.setEmitWatch("00:11:22:AA:BB:CC");
            controller.restartClient();
            Field clientThread = BluetoothController.class.getDeclaredField("clientThread");
            clientThread.setAccessible(true);
            ((Thread) clientThread.get(controller)).join(5000);
            assertNull(crash[0]);

            // With false, the controller stops its threads but leaves the adapter enabled.
            controller.stopAllThread(false);
            assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void reminderDescriptionsNameTheUnitInSingularAndPlural() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Custom", new Reminder(context).getDescription());
        assertEquals(0, new Reminder(context).getMinutesInAdvance());
        assertEquals("1 minute in advance", new Reminder(context, 1, Reminder.UNIT_MINUTES).getDescription());
        assertEquals("2 hours in advance", new Reminder(context, 2, Reminder.UNIT_HOURS).getDescription());
        // A day counts as 1440 minutes; descriptions use the singular for 1 and the plural
        // otherwise, and a reminder with no amount reads Custom with 0 minutes.
        assertEquals(1440, new Reminder(context, 1, Reminder.UNIT_DAYS).getMinutesInAdvance());
        assertEquals("1 day in advance", new Reminder(context, 1, Reminder.UNIT_DAYS).getDescription());
        assertEquals("3 days in advance", new Reminder(context, 3, Reminder.UNIT_DAYS).getDescription());
    }
}
