/*
 * Drives the watch-face side of MainActivity through Robolectric. Faces are added and edited on
 * the FaceEntry form, shown as pages of Home's ViewPager, and read back through
 * loadConfirmedFaceEntry to check what was stored. page() moves the pager and returns the fragment
 * on show, and face() decodes the event a page was built with. storedFace and the daily-cycle
 * calls write straight through the activity without the form. Tests that fix the Joda clock or
 * change default zones set them back in finally, because this class has no @After.
 */
package com.selderen.emitandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.selderen.emitandroid.PreviewMode.Countdown;
import com.selderen.emitandroid.PreviewMode.DailyCycle;
import com.selderen.emitandroid.PreviewMode.EditDailyCycle;
import com.selderen.emitandroid.PreviewMode.FaceEntry;
import com.selderen.emitandroid.PreviewMode.Home;
import com.selderen.emitandroid.PreviewMode.Progress;
import com.selderen.emitlibrary.CalendarLibrary;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FacesTest {
    /**
     * Kept so a test can pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The page fragment Home shows at the given pager position. */
    private Fragment page(int position) {
        ViewPager pager = view(R.id.vpPreview);
        // The visible page is the child fragment whose view sits in the pager and whose
        // user-visible hint is set. Fragments for neighbouring positions may also be attached,
        // which is why the hint is checked.
        pager.setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        for (Fragment page : screen().getChildFragmentManager().getFragments()) {
            if (page.getView() != null && page.getView().getParent() == pager && page.getUserVisibleHint()) {
                return page;
            }
        }
        // Fails the test when no attached fragment matches.
        throw new AssertionError("no page at " + position);
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static EmitEvent face(Fragment page) {
        // The page's "event" argument holds its face as JSON. Decoding it shows which occurrence
        // the page counts to, which can differ from what is stored.
        return new Gson().fromJson(page.getArguments().getString("event"), EmitEvent.class);
    }

    /**
     * type is a spinner position, not a stored face type: position 3 is stored as type 2 in the
     * first test.
     */
    private void fillFace(String title, int type) {
        ((EditText) view(R.id.et_eventTitle)).setText(title);
        ((Spinner) view(R.id.spinner_face_type)).setSelection(type);
        // Lets the spinner's posted selection callback run before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aFaceIsCreatedShownEditedAndDeletedFromHome() {
        click(R.id.btn_add_face);
        assertTrue(screen() instanceof FaceEntry);
        fillFace("Exam", 3);
        click(R.id.btn_add_reminder);
        click(R.id.btn_save);

        assertTrue(screen() instanceof Home);
        assertEquals(3, ((ViewPager) view(R.id.vpPreview)).getAdapter().getCount());
        Fragment page = page(1);
        assertTrue(page instanceof Countdown);
        assertEquals("Exam", text(page, R.id.topTextView));
        // The count is shown as HH:mm:ss and is under two hours.
        assertTrue(text(page, R.id.middleTextView).matches("0[01]:\\d\\d:\\d\\d"));
        EmitEvent stored = activity.loadConfirmedFaceEntry().get(0);
        assertEquals(2, stored.getFaceType());
        // The one added reminder is stored as 5.
        assertEquals(Arrays.asList(5), stored.getExtraReminders());

        // Brings the face page back to the front before its edit button is used.
        page(1);
        click(R.id.btn_edit_face);
        assertTrue(screen() instanceof FaceEntry);
        assertEquals("Exam", ((EditText) view(R.id.et_eventTitle)).getText().toString());
        ((EditText) view(R.id.et_eventTitle)).setText("Final exam");
        click(R.id.btn_save);
        assertEquals("Final exam", text(page(1), R.id.topTextView));
        // Editing replaces the stored face instead of adding a second one.
        assertEquals(1, activity.loadConfirmedFaceEntry().size());

        page(1);
        click(R.id.btn_delete_face);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.loadConfirmedFaceEntry().isEmpty());
        assertEquals(2, ((ViewPager) view(R.id.vpPreview)).getAdapter().getCount());
    }

    @Test
    public void aWeeklyFaceShowsItsNextOccurrence() {
        click(R.id.btn_add_face);
        fillFace("Swimming", 2);
        // Two hours ahead with minutes and seconds zeroed, then three weeks back. At 10:40 this
        // gives 12:00 three weeks ago, so today's 12:00 occurrence is still at least an hour away,
        // and the next occurrence is exactly three weeks after the stored start.
        DateTime start = new DateTime().plusHours(2).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).minusWeeks(3);
        ((Button) view(R.id.btn_startDate)).setText(start.toString("EEE, dd MMM yyyy"));
        ((Button) view(R.id.btn_startTime)).setText(start.toString("HH:mm"));
        ((Button) view(R.id.btn_endDate)).setText(start.plusHours(1).toString("EEE, dd MMM yyyy"));
        ((Button) view(R.id.btn_endTime)).setText(start.plusHours(1).toString("HH:mm"));
        ((Switch) view(R.id.switch_recurrence)).setChecked(true);
        // Monday-first, indexed by Joda's day of week minus one.
        int[] days = {R.id.btn_monday, R.id.btn_tuesday, R.id.btn_wednesday, R.id.btn_thursday, R.id.btn_friday, R.id.btn_saturday, R.id.btn_sunday};
        ((ToggleButton) view(days[start.getDayOfWeek() - 1])).setChecked(true);
        click(R.id.btn_save);

        EmitEvent stored = activity.loadConfirmedFaceEntry().get(0);
        // Only the prefix is checked, because the BYDAY value depends on today's weekday.
        assertTrue(stored.getRRule().startsWith("FREQ=WEEKLY;BYDAY="));
        assertEquals(start.getMillis(), (long) stored.getDtStart());
        Fragment page = page(1);
        assertEquals("Swimming", text(page, R.id.topTextView));
        assertEquals(start.plusWeeks(3).getMillis(), (long) face(page).getDtStart());
    }

    @Test
    public void aWeeklyFaceInAnotherZoneKeepsItsTimesAndEndDateWhenEdited() {
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        try {
            // Fixed again so noon is read in New York, the new default zone.
            DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(12, 0, 0, 0).getMillis());
            click(R.id.btn_add_face);
            fillFace("Call", 2);
            ((Button) view(R.id.btn_timezone)).setText(CalendarLibrary.getTimezoneObjects().getDisplayName("America/Los_Angeles"));
            ((Switch) view(R.id.switch_recurrence)).setChecked(true);
            int[] days = {R.id.btn_monday, R.id.btn_tuesday, R.id.btn_wednesday, R.id.btn_thursday, R.id.btn_friday, R.id.btn_saturday, R.id.btn_sunday};
            ((ToggleButton) view(days[new DateTime().getDayOfWeek() - 1])).setChecked(true);
            ((RadioButton) view(R.id.radio_recurrence_end_date)).setChecked(true);
            DateTime last = new DateTime(DateTimeZone.forID("America/Los_Angeles")).withTime(13, 15, 0, 0).plusWeeks(3);
            ((EditText) view(R.id.et_recurrence_end_date)).setText(last.toString("EEE, dd MMM yyyy"));
            // Choosing the zone leaves the form's wall times as they were.
            assertEquals("13:15", ((Button) view(R.id.btn_endTime)).getText().toString());
            click(R.id.btn_save);
            // the last end, read in the face's zone, is stored in UTC
            assertTrue(activity.loadConfirmedFaceEntry().get(0).getRRule().contains(
                    "UNTIL=" + last.withZone(DateTimeZone.UTC).toString("yyyyMMdd'T'HHmmss'Z'")));

            page(1);
            click(R.id.btn_edit_face);
            // Reopened, the form shows the start as entered in the face's zone, not converted to
            // New York time.
            assertEquals("12:15", ((Button) view(R.id.btn_startTime)).getText().toString());
            assertEquals(last.toString("EEE, dd MMM yyyy"), ((EditText) view(R.id.et_recurrence_end_date)).getText().toString());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
            TimeZone.setDefault(device);
            DateTimeZone.setDefault(DateTimeZone.forTimeZone(device));
        }
    }

    @Test
    public void theSavedDailyCycleIsWhatHomeCountsTo() {
        // Page 0 is the daily cycle; making it current lets its edit button open EditDailyCycle.
        page(0);
        click(R.id.btn_edit_face);
        assertTrue(screen() instanceof EditDailyCycle);
        // The clock is not fixed in this test, so real time is used.
        DateTime now = new DateTime();
        ((Button) view(R.id.btn_day_start)).setText(now.minusHours(1).toString("HH:mm"));
        ((Button) view(R.id.btn_day_end)).setText(now.plusHours(2).toString("HH:mm"));
        click(R.id.btn_save);

        Fragment page = page(0);
        assertTrue(page instanceof DailyCycle);
        assertEquals("Daily cycle ends in", text(page, R.id.topTextView));
        // The end text drops seconds. At 10:40:30 the end reads 12:40, which is 1:59:30 away, so
        // the count shows 01:59:xx, or 02:00:xx when now falls on a whole minute.
        assertTrue(text(page, R.id.middleTextView).matches("0(1:59|2:00):\\d\\d"));
    }

    /**
     * Saves a confirmed face directly through the activity with a fresh local id, skipping the
     * form's checks. The title is built from the type.
     */
    private EmitEvent storedFace(int type, DateTime start, DateTime end) {
        EmitEvent face = new EmitEvent();
        face.setLocalEventID(activity.getLocalEmitEventID());
        face.setFaceType(type);
        face.setTitle("Face " + type);
        face.setDtStart(start.getMillis());
        face.setDtEnd(end.getMillis());
        face.setEventStatus(EmitEvent.STATUS_CONFIRMED);
        activity.createFaceEntry(face);
        return face;
    }

    @Test
    public void thePagesCountOnWhenThePhoneComesBackToThem() {
        DateTime now = new DateTime().withTime(12, 0, 0, 0);
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        try {
            EmitEvent cycle = activity.loadDailyCycle();
            cycle.setDtStart(now.minusHours(1).getMillis());
            // The cycle starts at 11:00 and lasts the ISO-8601 duration P10800S (three hours), so
            // it ends at 14:00, two hours after the fixed noon.
            cycle.setDuration("P" + 3 * 3600 + "S");
            activity.updateDailyCycle(cycle);
            // The type 0 face ends one minute after noon; the type 2 face runs from 11:00 to
            // 14:00.
            storedFace(0, now.minusHours(1), now.plusMinutes(1));
            storedFace(2, now.minusHours(1), now.plusHours(2));
            activity.toHome();
            ShadowLooper.idleMainLooper();
            assertTrue(page(1) instanceof Progress);
            // Captured before the pause so the same page instances are checked after the resume.
            Fragment[] pages = screen().getChildFragmentManager().getFragments().toArray(new Fragment[0]);
            assertEquals(3, pages.length);

            // the screen goes off and on: each page counts on from the time left
            controller.pause().resume();
            // The Joda clock stays fixed at noon, so the pages can only reach 01:58:5x by counting
            // 61 one-second ticks down from the two hours left at resume: 2:00:00 minus 61 s is
            // 1:58:59.
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
            for (Fragment page : pages) {
                if (page instanceof Progress) {
                    // A Progress page shows a one- or two-digit number at the bottom instead of a
                    // countdown.
                    assertTrue(text(page, R.id.bottomTextView).matches("\\d\\d?"));
                } else {
                    assertTrue(text(page, R.id.middleTextView).startsWith("01:58:5"));
                }
            }
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void saveRefusesAnEmptyTitleAndAWeeklyFaceWithNoDay() {
        click(R.id.btn_add_face);
        click(R.id.btn_save);
        // An empty title is refused before any other check.
        assertEquals(activity.getString(R.string.event_error_no_title), ShadowToast.getTextOfLatestToast());

        fillFace("Gym", 0);
        ((Switch) view(R.id.switch_recurrence)).setChecked(true);
        click(R.id.btn_save);
        // A weekly face with no weekday toggled is refused with its own message.
        assertEquals(activity.getString(R.string.event_error_recurrence_weekly_none), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof FaceEntry);
        // Neither refused save stored anything.
        assertEquals(new ArrayList<EmitEvent>(), activity.loadConfirmedFaceEntry());
    }

    @Test
    public void theDefaultTimesJustBeforeMidnightRollOverToTheNextDay() {
        DateTime lateEvening = new DateTime().withTime(23, 50, 0, 0);
        DateTimeUtils.setCurrentMillisFixed(lateEvening.getMillis());
        try {
            click(R.id.btn_add_face);
            // The next quarter hour after 23:50 is midnight of the next day, and the default end
            // is one hour later, at 01:00.
            DateTime midnight = lateEvening.plusDays(1).withTimeAtStartOfDay();
            assertEquals(midnight.toString("EEE, dd MMM yyyy"), ((Button) view(R.id.btn_startDate)).getText().toString());
            assertEquals("00:00", ((Button) view(R.id.btn_startTime)).getText().toString());
            assertEquals("01:00", ((Button) view(R.id.btn_endTime)).getText().toString());

            fillFace("New year", 1);
            click(R.id.btn_save);
            // The rollover is stored and not only shown: the saved start is that midnight.
            assertEquals(midnight.getMillis(), (long) activity.loadConfirmedFaceEntry().get(0).getDtStart());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
