/*
 * Drives MainActivity under Robolectric through the activity-list mode by clicking its real views,
 * and checks what the lists show and what the host has stored. Every click and dialog choice is
 * followed by idling the main looper, so pending fragment commits run before the next lookup. One
 * test takes procedures through entry, sorting, the watch toggle, editing and deletion. The other
 * covers deadlines, with filtering and the hand-off to the face editor.
 */
package com.selderen.emitandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selderen.emitandroid.ActivityListMode.Procedure.ProcedureEntry;
import com.selderen.emitandroid.ActivityListMode.Procedure.ProcedureSummary;
import com.selderen.emitandroid.ActivityListMode.ToDo.DeadlineEntry;
import com.selderen.emitandroid.ActivityListMode.ToDo.DeadlineSummary;
import com.selderen.emitandroid.PreviewMode.FaceEntry;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityListsTest {
    private MainActivity activity;

    @Before
    public void start() {
        // setup runs create, start and resume, so Home is on screen before the menu moves to the
        // activity list, which opens in to-do mode.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_activity_list);
        ShadowLooper.idleMainLooper();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private <T extends View> T view(int id) {
        // The result type is inferred at the call site; asking for the wrong view class fails with
        // a ClassCastException.
        return screen().getView().findViewById(id);
    }

    private void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        click(view(id));
    }

    /**
     * Looks the field up within one row, because every process row has views with the same ids.
     */
    private static void type(View row, int id, String text) {
        ((TextView) row.findViewById(id)).setText(text);
    }

    private void chooseInDialog(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the entry at the given position in the latest dialog's list; position and id are
        // the same number, and no row view is passed.
        dialog.getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    private void confirm() {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The texts of one view in each row of a list, from the top. */
    private ArrayList<String> rows(int list, int id) {
        // Reads only the list's direct children, one per row, and each of them must hold a
        // TextView with the given id.
        ArrayList<String> texts = new ArrayList<>();
        ViewGroup container = view(list);
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(((TextView) container.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void openRow(int list, int position) {
        click(((ViewGroup) view(list)).getChildAt(position).findViewById(R.id.btn_go_to_details));
    }

    /**
     * Adds processes of the given titles and durations in the open procedure entry. A duration is
     * the keys typed into the hour, minute and second fields, split by ":"; a field with no keys
     * is left untouched.
     */
    private void addProcesses(String... titlesAndDurations) {
        // Works in pairs. The first process fills the row the entry screen already has; each later
        // one presses add on the last row and then fetches the new last row.
        for (int i = 0; i < titlesAndDurations.length; i += 2) {
            ViewGroup processes = view(R.id.process_container);
            View row = processes.getChildAt(processes.getChildCount() - 1);
            if (i > 0) {
                click(row.findViewById(R.id.btn_add_remove));
                row = processes.getChildAt(processes.getChildCount() - 1);
            }
            type(row, R.id.et_processTitle, titlesAndDurations[i]);
            click(row.findViewById(R.id.btn_duration));
            // The limit of -1 keeps empty trailing parts: ":5:" splits into "", "5" and "", so
            // only 5 is typed, in the minute field, and the hour and second fields are left as
            // they are.
            String[] keys = titlesAndDurations[i + 1].split(":", -1);
            int[] fields = {R.id.et_hour, R.id.et_minute, R.id.et_second};
            for (int field = 0; field < 3; field++) {
                EditText shown = ShadowDialog.getLatestDialog().findViewById(fields[field]);
                // The field must be on screen before keys go in.
                assertTrue(shown.getGlobalVisibleRect(new Rect()));
                for (char key : keys[field].toCharArray()) {
                    shown.append(String.valueOf(key));
                }
            }
            confirm();
        }
    }

    @Test
    public void proceduresAreCreatedSortedAddedToTheWatchEditedAndDeleted() {
        click(R.id.btn_show_procedure);
        click(R.id.btn_add);
        assertTrue(screen() instanceof ProcedureEntry);
        click(R.id.btn_save);
        // With neither a title nor a process, the process error shows, so that check comes before
        // the title check.
        assertEquals(activity.getString(R.string.procedure_error_no_process), ShadowToast.getTextOfLatestToast());
        addProcesses("Warm up", ":5:", "Run", "0:20:30");
        click(R.id.btn_save);
        assertEquals(activity.getString(R.string.procedure_error_no_title), ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.et_procedureTitle)).setText("Morning");
        click(R.id.btn_save);

        assertEquals("[Morning]", rows(R.id.procedure_container, R.id.tv_procedureTitle).toString());
        assertEquals("[Processes: 2]", rows(R.id.procedure_container, R.id.tv_total_process).toString());
        // 5 min plus 20 min 30 s gives the total 00:25:30.
        assertEquals("[Total: 00:25:30]", rows(R.id.procedure_container, R.id.tv_duration).toString());

        click(R.id.btn_add);
        addProcesses("Stretch", "0:9:45");
        ((EditText) view(R.id.et_procedureTitle)).setText("Yoga");
        click(R.id.btn_save);
        assertEquals("[Morning, Yoga]", rows(R.id.procedure_container, R.id.tv_procedureTitle).toString());
        // The expected order after choosing each of the six sort entries in turn, starting from
        // the first.
        String[] orders = {"[Morning, Yoga]", "[Yoga, Morning]", "[Morning, Yoga]", "[Yoga, Morning]", "[Yoga, Morning]", "[Morning, Yoga]"};
        for (int order = 0; order < orders.length; order++) {
            click(R.id.btn_sort_order);
            chooseInDialog(order);
            assertEquals(orders[order], rows(R.id.procedure_container, R.id.tv_procedureTitle).toString());
        }

        openRow(R.id.procedure_container, 0);
        assertTrue(screen() instanceof ProcedureSummary);
        assertTrue(view(R.id.btn_add_to_watch).getGlobalVisibleRect(new Rect()));
        // The button toggles: the first click makes the procedure active and shows the checkmark,
        // and the second makes it inactive again.
        click(R.id.btn_add_to_watch);
        assertEquals("Morning", activity.loadActiveProcedures().get(0).getProcedureTitle());
        assertEquals(View.VISIBLE, ((ViewGroup) view(R.id.procedure_container)).getChildAt(0).findViewById(R.id.image_checkmark).getVisibility());
        openRow(R.id.procedure_container, 0);
        click(R.id.btn_add_to_watch);
        assertTrue(activity.loadActiveProcedures().isEmpty());

        openRow(R.id.procedure_container, 0);
        click(R.id.btn_edit);
        // The edit screen is filled from the stored procedure, with both processes.
        assertEquals(2, ((ViewGroup) view(R.id.process_container)).getChildCount());
        ((EditText) view(R.id.et_procedureTitle)).setText("Morning run");
        click(R.id.btn_save);
        assertEquals("[Morning run, Yoga]", rows(R.id.procedure_container, R.id.tv_procedureTitle).toString());

        openRow(R.id.procedure_container, 0);
        click(R.id.btn_delete);
        assertEquals(activity.getString(R.string.dialog_remove_procedure),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        assertEquals("[Yoga]", rows(R.id.procedure_container, R.id.tv_procedureTitle).toString());
    }

    /**
     * Types the end straight into the two buttons, in the patterns DeadlineEntry shows, instead of
     * going through the pickers.
     */
    private void addDeadline(String title, DateTime end) {
        click(R.id.btn_add);
        assertTrue(screen() instanceof DeadlineEntry);
        ((EditText) view(R.id.et_deadlineTitle)).setText(title);
        ((Button) view(R.id.btn_endDate)).setText(end.toString("EEE, dd MMM yyyy"));
        ((Button) view(R.id.btn_endTime)).setText(end.toString("HH:mm"));
        click(R.id.btn_save);
    }

    @Test
    public void deadlinesAreListedFilteredSortedAddedToTheWatchAndDeleted() {
        click(R.id.btn_add);
        click(R.id.btn_save);
        assertEquals(activity.getString(R.string.event_error_no_title), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof DeadlineEntry);

        click(R.id.btn_cancel);
        // Seconds and milliseconds are cleared because the time button keeps only hours and
        // minutes, so the compared ends match exactly.
        DateTime now = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0);
        addDeadline("Tax return", now.plusDays(2));
        addDeadline("Essay", now.plusDays(1));
        addDeadline("Old bill", now.minusDays(1));
        // By default only the two deadlines still ahead are listed, earliest end first; the one a
        // day past is not shown.
        assertEquals("[Essay, Tax return]", rows(R.id.deadline_container, R.id.tv_deadlineTitle).toString());
        click(R.id.btn_show_results);
        // The second entry of the results dialog adds the past deadline, still earliest first.
        chooseInDialog(1);
        assertEquals("[Old bill, Essay, Tax return]", rows(R.id.deadline_container, R.id.tv_deadlineTitle).toString());
        click(R.id.btn_sort_order);
        // The second sort entry turns the order round.
        chooseInDialog(1);
        assertEquals("[Tax return, Essay, Old bill]", rows(R.id.deadline_container, R.id.tv_deadlineTitle).toString());

        openRow(R.id.deadline_container, 0);
        assertTrue(screen() instanceof DeadlineSummary);
        click(R.id.btn_add_to_watch);
        assertTrue(screen() instanceof FaceEntry);
        assertEquals("Tax return", ((EditText) view(R.id.et_eventTitle)).getText().toString());
        assertEquals(now.plusDays(2).toString("EEE, dd MMM yyyy"), ((Button) view(R.id.btn_endDate)).getText().toString());
        // Two days ahead keeps the clock time, so the face's end time is now's hours and minutes.
        assertEquals(now.toString("HH:mm"), ((Button) view(R.id.btn_endTime)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_activity_list);
        ShadowLooper.idleMainLooper();
        // Coming back through the menu shows the default list again, [Essay, Tax return], so row 1
        // is Tax return, and deleting it leaves only Essay.
        openRow(R.id.deadline_container, 1);
        click(R.id.btn_delete);
        confirm();
        assertEquals("[Essay]", rows(R.id.deadline_container, R.id.tv_deadlineTitle).toString());
    }
}
