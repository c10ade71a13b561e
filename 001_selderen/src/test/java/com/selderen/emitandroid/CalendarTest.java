/*
 * Drives the calendar side of the app through Robolectric. Each test opens MainActivity, goes
 * through the terms, permission and account screens into the event picker, then creates, edits and
 * deletes events with the on-screen forms. It checks both what the picker lists and what the
 * CalendarContract events provider holds. The helpers share one activity built in start, read
 * views from whichever fragment fills the container at that moment, and idle the main looper after
 * every click so the next screen or list is in place before the next assertion. The Joda clock is
 * fixed at noon before each test and set back to the system clock after it.
 */
package com.selderen.emitandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.selderen.emitandroid.CalendarMode.CalendarAccounts;
import com.selderen.emitandroid.CalendarMode.CalenderTerms;
import com.selderen.emitandroid.CalendarMode.EventEntry;
import com.selderen.emitandroid.CalendarMode.EventPicker;
import com.selderen.emitandroid.CalendarMode.EventSummary;
import com.selderen.emitandroid.PreviewMode.FaceEntry;
import com.selderen.emitandroid.PreviewMode.Home;
import com.selderen.emitlibrary.CalendarLibrary;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * Text form of the date buttons and the recurrence end-date field: short weekday, two-digit
     * day, short month and year, as the assertions compare against.
     */
    private static final String DAY = "EEE, dd MMM yyyy";
    /**
     * Weekday toggles in Monday-first order, so Joda's getDayOfWeek() (Monday 1 to Sunday 7) minus
     * one indexes this array.
     */
    private static final int[] DAYS = {R.id.btn_monday, R.id.btn_tuesday, R.id.btn_wednesday, R.id.btn_thursday, R.id.btn_friday, R.id.btn_saturday, R.id.btn_sunday};
    private MainActivity activity;

    @Before
    public void start() {
        // Noon today, so that a new event's default start, the next quarter hour, stays on its day.
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(12, 0, 0, 0).getMillis());
        // Called before the activity is built; openCalendarChoosing later expects the account
        // screen to show one account with two calendars.
        PhoneStart.installDeviceCalendars();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup so the first screen is in place before any helper looks it
        // up.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void systemClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Looked up on every call because each navigation replaces the fragment in the container.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    private void click(View view) {
        // Idling afterwards runs posted fragment transactions and list updates; without it,
        // screen() could still return the screen the click left.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        click(view(id));
    }

    /**
     * A negative checkedItem leaves the list untouched. In the delete dialog, row 0 removes the
     * whole series and row 1 only the opened occurrence, as the weekly test shows.
     */
    private void clickDialog(int checkedItem, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (checkedItem >= 0) {
            dialog.getListView().setItemChecked(checkedItem, true);
        }
        click(dialog.getButton(button));
    }

    /** Accepts the terms and grants both calendar permissions, then turns on the named calendars. */
    private void openCalendarChoosing(String... calendars) {
        shadowOf(activity).clickMenuItem(R.id.menu_calendar);
        ShadowLooper.idleMainLooper();
        assertTrue(screen() instanceof CalenderTerms);
        click(R.id.btn_agree);
        // Captured after the first tap so the request can be answered once the second tap has been
        // checked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // a second tap while the request is open is answered at once with no results
        click(R.id.btn_agree);
        assertTrue(screen() instanceof CalenderTerms);
        // Robolectric shows no system dialog, so the grant is made on the shadow application and
        // the result is delivered by calling onRequestPermissionsResult directly, with one GRANTED
        // entry per requested permission.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(screen() instanceof CalendarAccounts);

        LinearLayout accounts = view(R.id.account_container);
        assertEquals(1, accounts.getChildCount());
        assertEquals("sam+emit@example.com\nGoogle", ((Button) accounts.findViewById(R.id.btn_account)).getText().toString());
        LinearLayout rows = accounts.findViewById(R.id.calendar_container);
        assertEquals(2, rows.getChildCount());
        // A name with no matching row is skipped without error. Rows that are not named keep their
        // current switch state.
        for (String calendar : calendars) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (((TextView) rows.getChildAt(i).findViewById(R.id.tv_display_name)).getText().equals(calendar)) {
                    ((Switch) rows.getChildAt(i).findViewById(R.id.switch_calendar_state)).setChecked(true);
                }
            }
        }
        click(R.id.btn_ok);
        assertTrue(screen() instanceof EventPicker);
    }

    /** Taps a day of the month on show; the grid has a row of day names above the weeks. */
    private void tapDay(DateTime day) {
        CompactCalendarView calendar = view(R.id.calendarView);
        // The grid's columns start on Sunday: Joda numbers days Monday 1 to Sunday 7, so % 7 turns
        // Sunday into 0. Example: in a month whose 1st is a Wednesday (3), day 10 gives index 3 +
        // 9 = 12, which is column 5 in week row 1.
        int index = day.withDayOfMonth(1).getDayOfWeek() % 7 + day.getDayOfMonth() - 1;
        // Aims at the middle of the column. For index 12 that is width / 7 * 5.5.
        float x = calendar.getWidth() / 7f * (index % 7 + 0.5f);
        // The height is split into seven equal bands, and week row r is aimed at the middle of
        // band r + 2. Index 12 gives height / 7 * 3.5.
        float y = calendar.getHeight() / 7f * (index / 7 + 2.5f);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, so the view reads a tap on that day.
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The titles of the events EventPicker lists for the day on show. */
    private ArrayList<String> listedEvents() {
        ArrayList<String> titles = new ArrayList<>();
        ViewGroup list = view(R.id.event_brief_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_eventTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * Reads one column of the first Events row with that title, so each test gives its saved
     * events distinct titles. The cursor is closed by try-with-resources.
     */
    private String stored(String title, String column) {
        try (Cursor cursor = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{column}, CalendarContract.Events.TITLE + " = ?", new String[]{title}, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private long calendarOf(String title) {
        // The column is read with getString and parsed, so it can be compared with a numeric
        // calendar id.
        return Long.parseLong(stored(title, CalendarContract.Events.CALENDAR_ID));
    }

    /** A day of this month other than today, with two more weeks after it in the month. */
    private static DateTime pickedDay() {
        DateTime today = new DateTime();
        // The 1st of the month, or the 2nd when today is the 1st, so tapping it always changes the
        // selection. Adding three weeks gives the 22nd or 23rd, which every month still contains,
        // so the weekly tests can tap later occurrences without leaving the month.
        return today.withDayOfMonth(today.getDayOfMonth() == 1 ? 2 : 1);
    }

    @Test
    public void anEventCreatedOnAPickedDayShowsThereAndKeepsItsCalendarWhenEdited() {
        openCalendarChoosing("Personal", "Work");
        DateTime day = pickedDay();
        tapDay(day);
        click(R.id.btn_add);
        assertTrue(screen() instanceof EventEntry);
        // The new event's start date comes from the tapped day, not from today.
        assertEquals(day.toString(DAY), ((Button) view(R.id.btn_startDate)).getText().toString());

        click(R.id.btn_save);
        // A save with an empty title only shows this toast and leaves the form open.
        assertEquals(activity.getString(R.string.event_error_no_title), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof EventEntry);

        ((EditText) view(R.id.et_eventTitle)).setText("Dentist");
        ((Spinner) view(R.id.spinner_calendar_accounts)).setSelection(1);
        click(R.id.btn_save);
        assertTrue(screen() instanceof EventPicker);
        assertEquals("[Dentist]", listedEvents().toString());
        assertEquals(2, calendarOf("Dentist"));

        click(((ViewGroup) view(R.id.event_brief_container)).getChildAt(0).findViewById(R.id.btn_go_to_details));
        assertTrue(screen() instanceof EventSummary);
        click(R.id.btn_edit);
        // The edit form comes back with the saved calendar selected, which is why the id stays 2
        // after the second save.
        assertEquals(1, ((Spinner) view(R.id.spinner_calendar_accounts)).getSelectedItemPosition());
        ((EditText) view(R.id.et_eventTitle)).setText("Dentist at 9");
        click(R.id.btn_save);
        assertEquals("[Dentist at 9]", listedEvents().toString());
        assertEquals(2, calendarOf("Dentist at 9"));

        // a day picked from the header in another month is the one listed and added to
        DateTime later = day.plusMonths(1);
        click(R.id.btn_calendar_header);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0 and Joda from 1, hence the minus one.
        picker.updateDate(later.getYear(), later.getMonthOfYear() - 1, later.getDayOfMonth());
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // Nothing was saved on that day, so the list is empty.
        assertEquals("[]", listedEvents().toString());
        click(R.id.btn_add);
        assertEquals(later.toString(DAY), ((Button) view(R.id.btn_startDate)).getText().toString());
    }

    @Test
    public void aWeeklyEventInAnotherZoneKeepsItsTimesAndEndDateWhenEditedAndSaved() {
        TimeZone device = TimeZone.getDefault();
        // java.util and Joda keep separate default zones, so both are set here and both are put
        // back in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        try {
            // Fixed again after the zone change so that noon is noon in New York; start had fixed
            // noon in the previous default zone.
            DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(12, 0, 0, 0).getMillis());
            openCalendarChoosing("Personal");
            DateTime day = pickedDay();
            tapDay(day);
            click(R.id.btn_add);
            ((EditText) view(R.id.et_eventTitle)).setText("Call");
            ((Button) view(R.id.btn_timezone)).setText(CalendarLibrary.getTimezoneObjects().getDisplayName("America/Los_Angeles"));
            ((Switch) view(R.id.switch_recurrence)).setChecked(true);
            ((ToggleButton) view(DAYS[day.getDayOfWeek() - 1])).setChecked(true);
            ((RadioButton) view(R.id.radio_recurrence_end_date)).setChecked(true);
            // Three weeks after the picked day, which is still inside the month.
            String until = day.plusWeeks(3).toString(DAY);
            ((EditText) view(R.id.et_recurrence_end_date)).setText(until);
            // The default times are read after the event zone is chosen. They are used to check
            // the edit form and to work out UNTIL.
            String start = ((Button) view(R.id.btn_startTime)).getText().toString();
            String end = ((Button) view(R.id.btn_endTime)).getText().toString();
            click(R.id.btn_save);
            // the last occurrence's end, read in the event's zone, is stored in UTC
            DateTime last = DateTimeFormat.forPattern(DAY + "HH:mm").withZone(DateTimeZone.forID("America/Los_Angeles")).parseDateTime(until + end);
            String rule = stored("Call", CalendarContract.Events.RRULE);
            // The rule is passed as the message so a failing check shows what was stored.
            assertTrue(rule, rule.contains("UNTIL=" + last.withZone(DateTimeZone.UTC).toString("yyyyMMdd'T'HHmmss'Z'")));
            // Kept to compare after the unchanged re-save.
            String dtStart = stored("Call", CalendarContract.Events.DTSTART);

            // edited and saved as it is, the event keeps its times and its end date
            click(((ViewGroup) view(R.id.event_brief_container)).getChildAt(0));
            click(R.id.btn_edit);
            assertEquals(start, ((Button) view(R.id.btn_startTime)).getText().toString());
            assertEquals(until, ((EditText) view(R.id.et_recurrence_end_date)).getText().toString());
            click(R.id.btn_save);
            // Equal values show that loading the event into the form and saving it again moved
            // neither the start nor the UNTIL through a zone conversion.
            assertEquals(dtStart, stored("Call", CalendarContract.Events.DTSTART));
            assertEquals(rule, stored("Call", CalendarContract.Events.RRULE));
        } finally {
            // Runs even when an assertion fails, so later tests see the device zones again.
            TimeZone.setDefault(device);
            DateTimeZone.setDefault(DateTimeZone.forTimeZone(device));
        }
    }

    @Test
    public void aWeeklyEventShowsItsOccurrencesWhichAreDeletedOneByOneOrAsASeries() {
        openCalendarChoosing("Personal");
        DateTime day = pickedDay();
        tapDay(day);
        click(R.id.btn_add);
        ((EditText) view(R.id.et_eventTitle)).setText("Choir");
        ((Switch) view(R.id.switch_recurrence)).setChecked(true);
        ((ToggleButton) view(DAYS[day.getDayOfWeek() - 1])).setChecked(true);
        // Kept to compare with the times the face form is given for a later occurrence.
        String start = ((Button) view(R.id.btn_startTime)).getText().toString();
        String end = ((Button) view(R.id.btn_endTime)).getText().toString();
        click(R.id.btn_save);
        assertEquals("[Choir]", listedEvents().toString());

        // "add to watch" on the second occurrence makes a face of that occurrence
        tapDay(day.plusWeeks(1));
        // The weekly series also covers the tapped day one week on, so it is listed there too.
        assertEquals("[Choir]", listedEvents().toString());
        click(((ViewGroup) view(R.id.event_brief_container)).getChildAt(0));
        click(R.id.btn_add_to_watch);
        assertTrue(screen() instanceof FaceEntry);
        assertEquals("Choir", ((EditText) view(R.id.et_eventTitle)).getText().toString());
        // The face form takes the opened occurrence's date rather than the series' first date,
        // with the same start and end times.
        assertEquals(day.plusWeeks(1).toString(DAY), ((Button) view(R.id.btn_startDate)).getText().toString());
        assertEquals(start, ((Button) view(R.id.btn_startTime)).getText().toString());
        assertEquals(end, ((Button) view(R.id.btn_endTime)).getText().toString());

        // delete the second occurrence only
        activity.toEventPicker();
        ShadowLooper.idleMainLooper();
        tapDay(day.plusWeeks(1));
        click(((ViewGroup) view(R.id.event_brief_container)).getChildAt(0));
        click(R.id.btn_delete);
        // Row 1 deletes only this occurrence, leaving the weeks before and after it.
        clickDialog(1, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen() instanceof EventPicker);
        assertEquals("[]", listedEvents().toString());
        tapDay(day);
        assertEquals("[Choir]", listedEvents().toString());
        tapDay(day.plusWeeks(2));
        assertEquals("[Choir]", listedEvents().toString());

        // then the whole series
        click(((ViewGroup) view(R.id.event_brief_container)).getChildAt(0));
        click(R.id.btn_delete);
        // Row 0 deletes the whole series, here opened from the third occurrence. The first day is
        // then empty as well.
        clickDialog(0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[]", listedEvents().toString());
        tapDay(day);
        assertEquals("[]", listedEvents().toString());

        // a month scrolled just before leaving loads nothing once the screen is gone
        click(R.id.btn_next_month);
        activity.toHome();
        // Gives delayed work from the month scroll 300 ms of looper time to run after the picker
        // has been replaced.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(screen() instanceof Home);
    }
}
