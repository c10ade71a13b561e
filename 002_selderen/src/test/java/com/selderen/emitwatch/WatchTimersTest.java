/*
 * Robolectric tests that drive the watch's timer mode through its screens and check what the app
 * hands to AlarmManager. Each test builds the activity through helpers it inherits (start, click,
 * row, middlePage, middlePager, text, plus packet, store, face and storePacket for stored data).
 * It presses buttons, then reads the pages of the middle row's pager. Alarms are read from
 * Robolectric's shadow AlarmManager and sorted by the Mode extra of their intent. Countdowns are
 * moved on by idling the main looper for a span of virtual time.
 */
package com.selderen.emitwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.selderen.emitlibrary.CustomObjects.BTDataPacket;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;
import com.selderen.emitlibrary.CustomObjects.Procedure.Process;
import com.selderen.emitwatch.MiddleRow.MiddleContainer;
import com.selderen.emitwatch.MiddleRow.TimerList;
import com.selderen.emitwatch.MiddleRow.TimerPage;
import com.selderen.emitwatch.TopRow.TopContainer;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Under Robolectric the activity, its fragments, AlarmManager and the main looper are simulated in
 * the JVM, so idling the looper for 81 seconds costs no real time.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTimersTest extends WatchTestBase {

    /**
     * The alarm manager is looked up on each call, so every alarm the app has set through it so
     * far is listed by getScheduledAlarms.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static Intent alarmIntent(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The extras the app put into an alarm's PendingIntent are read back from Robolectric's
        // saved intent; the tests read Mode, Title, AlarmID and MinutesInAdvance from it.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** The alarms set for timers (Mode 2) or faces (Mode 0). */
    private static ArrayList<ShadowAlarmManager.ScheduledAlarm> alarmsOf(int mode) {
        ArrayList<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // An alarm without a Mode extra gives -1 here and so is counted in neither list.
            if (alarmIntent(alarm).getIntExtra("Mode", -1) == mode) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** The alarm rings as the device rings it: its intent goes to AlarmReceiver. */
    private static void ring(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        // Idling the main looper after the alarm fires lets the broadcast and the UI work it posts
        // run before the test reads the screen.
        ShadowLooper.idleMainLooper();
    }

    private void timerMode() {
        // The first child fragment of the top row is taken as the panel that holds the mode
        // buttons, so the test depends on that fragment order.
        Fragment systemInfo = row(TopContainer.class).getChildFragmentManager().getFragments().get(0);
        click(systemInfo, R.id.btn_timer);
        assertTrue(middlePage() instanceof TimerList);
    }

    /**
     * NumberPicker.setValue does not call the picker's change listener; the test relies on the
     * page reading the pickers when Run is pressed, as the 00:01:30 that follows shows.
     */
    private void setTimer(int hours, int minutes, int seconds) {
        ((NumberPicker) middlePage().getView().findViewById(R.id.npHours)).setValue(hours);
        ((NumberPicker) middlePage().getView().findViewById(R.id.npMinutes)).setValue(minutes);
        ((NumberPicker) middlePage().getView().findViewById(R.id.npSeconds)).setValue(seconds);
    }

    private String shownTime() {
        View page = middlePage().getView();
        // While the picker container is visible, the time is rebuilt from the pickers, so 0, 1 and
        // 30 give 00:01:30; otherwise the countdown text is read as shown, which can also be
        // "Time's up".
        if (page.findViewById(R.id.np_container).getVisibility() == View.VISIBLE) {
            return String.format("%02d:%02d:%02d", ((NumberPicker) page.findViewById(R.id.npHours)).getValue(),
                    ((NumberPicker) page.findViewById(R.id.npMinutes)).getValue(), ((NumberPicker) page.findViewById(R.id.npSeconds)).getValue());
        }
        return text(middlePage(), R.id.tv_active_countdown);
    }

    private void goTo(int page) {
        // Passing false skips the page animation, and idling lets the pager create or restore the
        // page before middlePage is read.
        middlePager().setCurrentItem(page, false);
        ShadowLooper.idleMainLooper();
    }

    private boolean hasRunningTimer() {
        return row(MiddleContainer.class).hasRunningTimer();
    }

    @Test
    public void aTimerIsSetStartedPausedResetAndRemoved() {
        start();
        timerMode();
        // Adding a timer opens its page at index 1, just after the list page.
        click(middlePage(), R.id.btn_addTimer);
        assertEquals(1, middlePager().getCurrentItem());
        assertEquals("Timer 1", text(middlePage(), R.id.tv_title));
        setTimer(0, 1, 30);
        // Taken just before Run, so the alarm must be due 90000 ms (1 min 30 s) later, give or
        // take a second.
        long started = new DateTime().getMillis();
        click(middlePage(), R.id.btn_run);
        assertEquals("00:01:30", shownTime());
        assertEquals("Pause", text(middlePage(), R.id.btn_run));
        assertTrue(hasRunningTimer());
        ShadowAlarmManager.ScheduledAlarm alarm = alarmsOf(BaseActivity.MODE_TIMER).get(0);
        assertEquals(started + 90000, alarm.triggerAtTime, 1000);
        assertEquals("Timer 1", alarmIntent(alarm).getStringExtra("Title"));

        // Ten virtual seconds take the countdown from 1:30 to 1:20.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("00:01:20", shownTime());
        // Pausing keeps the time left and cancels the timer's alarm.
        click(middlePage(), R.id.btn_run);
        assertEquals("00:01:20", shownTime());
        assertEquals("Start", text(middlePage(), R.id.btn_run));
        assertFalse(hasRunningTimer());
        assertTrue(alarmsOf(BaseActivity.MODE_TIMER).isEmpty());

        click(middlePage(), R.id.btn_run);
        // With 80 seconds left, 81 seconds go one past the end, and the page then shows Time's up
        // with a Reset button.
        ShadowLooper.idleMainLooper(81, TimeUnit.SECONDS);
        assertEquals("Time's up", shownTime());
        assertEquals("Reset", text(middlePage(), R.id.btn_run));
        assertFalse(hasRunningTimer());
        // Reset brings back the time that was set, 1:30, not what was left, and that time holds
        // after the page is left and shown again.
        click(middlePage(), R.id.btn_run);
        assertEquals("00:01:30", shownTime());
        goTo(0);
        goTo(1);
        assertEquals("00:01:30", shownTime());

        // Removing the only timer leaves just the list page.
        click(middlePage(), R.id.btn_removeTimer);
        assertEquals(1, middlePager().getAdapter().getCount());
        assertTrue(middlePage() instanceof TimerList);
    }

    @Test
    public void tappingAProcedureLoadsItsProcessesAsTimersAndRemovingOneLeavesTheOthersAsTheyWere() {
        Procedure procedure = new Procedure();
        procedure.setProcedureTitle("Morning");
        procedure.setProcesses(new ArrayList<>(Arrays.asList(new Process("Warm up", "00:05:00"),
                new Process("Run", "00:20:00"), new Process("Cool down", "00:10:00"))));
        BTDataPacket packet = packet();
        packet.setProcedures(new ArrayList<>(Arrays.asList(procedure)));
        store(packet);
        start();
        timerMode();
        ListView procedures = middlePage().getView().findViewById(R.id.procedureList);
        assertEquals("Morning", ((TextView) procedures.getAdapter().getView(0, null, procedures).findViewById(R.id.procedureTitle)).getText().toString());
        // Clicking position 0 with a null view loads the first procedure shown in the list.
        procedures.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        // Three processes give three timer pages after the list page, so there are 4 pages in all.
        assertEquals(4, middlePager().getAdapter().getCount());
        assertEquals("Warm up", text(middlePage(), R.id.tv_title));
        assertEquals("00:05:00", shownTime());
        // a paused timer keeps its time left while its page goes and comes back, twice
        click(middlePage(), R.id.btn_run);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        click(middlePage(), R.id.btn_run);
        for (int twice = 0; twice < 2; twice++) {
            goTo(3);
            goTo(1);
        }
        // 5:00 less the 10 seconds that ran is 4:50.
        assertEquals("00:04:50", shownTime());
        goTo(2);
        assertEquals("Run", text(middlePage(), R.id.tv_title));
        assertEquals("00:20:00", shownTime());
        click(middlePage(), R.id.btn_run);

        // the running timer moves up a page and stays the one that runs
        goTo(1);
        // Removing Warm up at page 1 moves Run to page 1 and Cool down to page 2, and the count
        // drops from 4 to 3.
        click(middlePage(), R.id.btn_removeTimer);
        assertEquals(3, middlePager().getAdapter().getCount());
        goTo(2);
        assertEquals("Cool down", text(middlePage(), R.id.tv_title));
        assertEquals("00:10:00", shownTime());
        goTo(1);
        assertEquals("Run", text(middlePage(), R.id.tv_title));
        assertEquals("Pause", text(middlePage(), R.id.btn_run));

        // loading the procedure again starts it afresh
        goTo(0);
        procedures = middlePage().getView().findViewById(R.id.procedureList);
        // Loading the procedure again brings back Run at page 2 with its full 20:00, not the time
        // it had counted down.
        procedures.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        goTo(2);
        assertEquals("Run", text(middlePage(), R.id.tv_title));
        assertEquals("00:20:00", shownTime());
    }

    @Test
    public void timerAlarmsListTheirTimersAndMoveToTheirPageAndTheModeButtonsStillWork() {
        start();
        timerMode();
        click(middlePage(), R.id.btn_addTimer);
        // Two timers of 5 and 9 seconds are both started before the mode is changed.
        setTimer(0, 0, 5);
        click(middlePage(), R.id.btn_run);
        click(middlePage(), R.id.btn_addTimer);
        setTimer(0, 0, 9);
        click(middlePage(), R.id.btn_run);
        Fragment systemInfo = row(TopContainer.class).getChildFragmentManager().getFragments().get(0);
        // The hourglass button leaves the timer page, so the next assertions show that a ringing
        // alarm brings it back.
        click(systemInfo, R.id.btn_hourglass);
        assertFalse(middlePage() instanceof TimerPage);

        ArrayList<ShadowAlarmManager.ScheduledAlarm> timers = alarmsOf(BaseActivity.MODE_TIMER);
        // The first timer alarm listed belongs to Timer 1; ringing it switches the middle row to
        // that timer's page, even from another mode.
        ring(timers.get(0));
        assertTrue(middlePage() instanceof TimerPage);
        assertEquals("Timer 1", text(middlePage(), R.id.tv_title));
        ring(timers.get(1));
        assertEquals("Timer 2", text(middlePage(), R.id.tv_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificationOverlay).getVisibility());
        RecyclerView notifications = activity.findViewById(R.id.notificationRecycleView);
        // Two rings give two entries in the overlay, with the first alarm rung in position 0.
        assertEquals(2, notifications.getAdapter().getItemCount());
        View first = notifications.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Timer 1", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The status text begins with a space, so that it can follow the title.
        assertEquals(" ended", ((TextView) first.findViewById(R.id.status)).getText().toString());
        activity.findViewById(R.id.btn_closeNotificationOverlay).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.notificationOverlay).getVisibility());

        // The mode button still works after an alarm has moved the page.
        click(systemInfo, R.id.btn_hourglass);
        assertFalse(middlePage() instanceof TimerPage);
    }

    @Test
    public void aFacesReminderRingsItsMinutesBeforeTheEndForARecurringFaceToo() {
        DateTime now = new DateTime();
        // The exam ends an hour from now, so its 10-minute reminder must be due 50 minutes from
        // now.
        EmitEvent exam = face(1, "Exam", 2, now.minusHours(1), now.plusHours(1));
        exam.setExtraReminders(new ArrayList<>(Arrays.asList(10)));
        // The swim first took place a week ago, two hours later in the day; repeated weekly, its
        // next time starts two hours from now. Thirty minutes of duration and a 15-minute reminder
        // put the reminder at now plus 2 h 15 min.
        DateTime swimStart = now.plusHours(2).minusWeeks(1);
        EmitEvent swim = face(2, "Swimming", 2, swimStart, new DateTime(0));
        swim.setDuration("P1800S");
        swim.setRRule("FREQ=WEEKLY");
        swim.setExtraReminders(new ArrayList<>(Arrays.asList(15)));
        storePacket(exam, swim);
        start();

        ShadowAlarmManager.ScheduledAlarm examReminder = null, swimReminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmsOf(BaseActivity.MODE_FACE)) {
            Intent intent = alarmIntent(alarm);
            // A face can have several alarms, so each reminder is picked out by its AlarmID
            // together with its MinutesInAdvance.
            if (intent.getLongExtra("AlarmID", -1) == 1 && intent.getIntExtra("MinutesInAdvance", 0) == 10) examReminder = alarm;
            if (intent.getLongExtra("AlarmID", -1) == 2 && intent.getIntExtra("MinutesInAdvance", 0) == 15) swimReminder = alarm;
        }
        assertEquals(now.plusHours(1).minusMinutes(10).getMillis(), examReminder.triggerAtTime, 1000);
        assertEquals(swimStart.plusWeeks(1).plusMinutes(30).minusMinutes(15).getMillis(), swimReminder.triggerAtTime, 1000);

        ring(examReminder);
        ring(swimReminder);
        RecyclerView notifications = activity.findViewById(R.id.notificationRecycleView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificationOverlay).getVisibility());
        View second = notifications.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Swimming", ((TextView) second.findViewById(R.id.title)).getText().toString());
        // A reminder's status counts the minutes left before the end, here 15.
        assertEquals(" ends in 15 minutes", ((TextView) second.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void removingAllTimersLeavesNoAlarmSet() {
        start();
        timerMode();
        click(middlePage(), R.id.btn_addTimer);
        // Two timers of 5 and 9 minutes both run, so two timer alarms are set.
        setTimer(0, 5, 0);
        click(middlePage(), R.id.btn_run);
        click(middlePage(), R.id.btn_addTimer);
        setTimer(0, 9, 0);
        click(middlePage(), R.id.btn_run);
        assertEquals(2, alarmsOf(BaseActivity.MODE_TIMER).size());

        goTo(0);
        // Remove all is on the list page; it leaves only that page and cancels every timer alarm.
        click(middlePage(), R.id.btn_removeAllTimer);
        assertEquals(1, middlePager().getAdapter().getCount());
        assertTrue(alarmsOf(BaseActivity.MODE_TIMER).isEmpty());
    }
}
