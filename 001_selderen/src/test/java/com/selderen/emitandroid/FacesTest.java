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
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacesTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
        pager.setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        for (Fragment page : screen().getChildFragmentManager().getFragments()) {
            if (page.getView() != null && page.getView().getParent() == pager && page.getUserVisibleHint()) {
                return page;
            }
        }
        throw new AssertionError("no page at " + position);
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static EmitEvent face(Fragment page) {
        return new Gson().fromJson(page.getArguments().getString("event"), EmitEvent.class);
    }

    private void fillFace(String title, int type) {
        ((EditText) view(R.id.et_eventTitle)).setText(title);
        ((Spinner) view(R.id.spinner_face_type)).setSelection(type);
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
        assertTrue(text(page, R.id.middleTextView).matches("0[01]:\\d\\d:\\d\\d"));
        EmitEvent stored = activity.loadConfirmedFaceEntry().get(0);
        assertEquals(2, stored.getFaceType());
        assertEquals(Arrays.asList(5), stored.getExtraReminders());

        page(1);
        click(R.id.btn_edit_face);
        assertTrue(screen() instanceof FaceEntry);
        assertEquals("Exam", ((EditText) view(R.id.et_eventTitle)).getText().toString());
        ((EditText) view(R.id.et_eventTitle)).setText("Final exam");
        click(R.id.btn_save);
        assertEquals("Final exam", text(page(1), R.id.topTextView));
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
        DateTime start = new DateTime().plusHours(2).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).minusWeeks(3);
        ((Button) view(R.id.btn_startDate)).setText(start.toString("EEE, dd MMM yyyy"));
        ((Button) view(R.id.btn_startTime)).setText(start.toString("HH:mm"));
        ((Button) view(R.id.btn_endDate)).setText(start.plusHours(1).toString("EEE, dd MMM yyyy"));
        ((Button) view(R.id.btn_endTime)).setText(start.plusHours(1).toString("HH:mm"));
        ((Switch) view(R.id.switch_recurrence)).setChecked(true);
        int[] days = {R.id.btn_monday, R.id.btn_tuesday, R.id.btn_wednesday, R.id.btn_thursday, R.id.btn_friday, R.id.btn_saturday, R.id.btn_sunday};
        ((ToggleButton) view(days[start.getDayOfWeek() - 1])).setChecked(true);
        click(R.id.btn_save);

        EmitEvent stored = activity.loadConfirmedFaceEntry().get(0);
        assertTrue(stored.getRRule().startsWith("FREQ=WEEKLY;BYDAY="));
        assertEquals(start.getMillis(), (long) stored.getDtStart());
        Fragment page = page(1);
        assertEquals("Swimming", text(page, R.id.topTextView));
        assertEquals(start.plusWeeks(3).getMillis(), (long) face(page).getDtStart());
    }

    @Test
    public void theSavedDailyCycleIsWhatHomeCountsTo() {
        page(0);
        click(R.id.btn_edit_face);
        assertTrue(screen() instanceof EditDailyCycle);
        DateTime now = new DateTime();
        ((Button) view(R.id.btn_day_start)).setText(now.minusHours(1).toString("HH:mm"));
        ((Button) view(R.id.btn_day_end)).setText(now.plusHours(2).toString("HH:mm"));
        click(R.id.btn_save);

        Fragment page = page(0);
        assertTrue(page instanceof DailyCycle);
        assertEquals("Daily cycle ends in", text(page, R.id.topTextView));
        assertTrue(text(page, R.id.middleTextView).matches("0(1:59|2:00):\\d\\d"));
    }

    @Test
    public void saveRefusesAnEmptyTitleAndAWeeklyFaceWithNoDay() {
        click(R.id.btn_add_face);
        click(R.id.btn_save);
        assertEquals(activity.getString(R.string.event_error_no_title), ShadowToast.getTextOfLatestToast());

        fillFace("Gym", 0);
        ((Switch) view(R.id.switch_recurrence)).setChecked(true);
        click(R.id.btn_save);
        assertEquals(activity.getString(R.string.event_error_recurrence_weekly_none), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof FaceEntry);
        assertEquals(new ArrayList<EmitEvent>(), activity.loadConfirmedFaceEntry());
    }

    @Test
    public void theDefaultTimesJustBeforeMidnightRollOverToTheNextDay() {
        DateTime lateEvening = new DateTime().withTime(23, 50, 0, 0);
        DateTimeUtils.setCurrentMillisFixed(lateEvening.getMillis());
        try {
            click(R.id.btn_add_face);
            DateTime midnight = lateEvening.plusDays(1).withTimeAtStartOfDay();
            assertEquals(midnight.toString("EEE, dd MMM yyyy"), ((Button) view(R.id.btn_startDate)).getText().toString());
            assertEquals("00:00", ((Button) view(R.id.btn_startTime)).getText().toString());
            assertEquals("01:00", ((Button) view(R.id.btn_endTime)).getText().toString());

            fillFace("New year", 1);
            click(R.id.btn_save);
            assertEquals(midnight.getMillis(), (long) activity.loadConfirmedFaceEntry().get(0).getDtStart());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
