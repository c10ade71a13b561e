/*
 * Runs the whole phone app from one activity. Each navigation call swaps one fragment into the
 * container, and the options menu picks the mode. Every stored item (faces, procedures, deadlines,
 * chosen calendars and watch details) lives in one private SharedPreferences file. Each list is
 * stored as Gson JSON under its own key, loaded whole, changed in memory and written back whole.
 * Ids come from per-kind counters in the same file. Countdown timers that pages register are
 * cancelled together before each screen change and on pause.
 */
package com.selderen.emitandroid;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selderen.emitandroid.ActivityListMode.ActivityListRoot;
import com.selderen.emitandroid.ActivityListMode.Procedure.ProcedureEntry;
import com.selderen.emitandroid.ActivityListMode.Procedure.ProcedureList;
import com.selderen.emitandroid.ActivityListMode.Procedure.ProcedureSummary;
import com.selderen.emitandroid.ActivityListMode.ToDo.DeadlineEntry;
import com.selderen.emitandroid.ActivityListMode.ToDo.DeadlineSummary;
import com.selderen.emitandroid.ActivityListMode.ToDo.ToDoList;
import com.selderen.emitandroid.BluetoothMode.SearchDevice;
import com.selderen.emitandroid.BluetoothMode.WatchSettings;
import com.selderen.emitandroid.CalendarMode.CalendarAccounts;
import com.selderen.emitandroid.CalendarMode.CalenderTerms;
import com.selderen.emitandroid.CalendarMode.EventEntry;
import com.selderen.emitandroid.CalendarMode.EventPicker;
import com.selderen.emitandroid.CalendarMode.EventSummary;
import com.selderen.emitandroid.PreviewMode.EditDailyCycle;
import com.selderen.emitandroid.PreviewMode.FaceEntry;
import com.selderen.emitandroid.PreviewMode.Home;
import com.selderen.emitlibrary.CalendarLibrary;
import com.selderen.emitlibrary.CustomObjects.CalendarEvent;
import com.selderen.emitlibrary.CustomObjects.Deadline;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The phone app's only activity: hosts one screen at a time in its fragment container, moves
 * between the modes from the options menu, and keeps all of the app's data in SharedPreferences
 * as Gson JSON.
 */
public class MainActivity extends AppCompatActivity implements FragmentInterface {
    /**
     * Seconds a face stays on the pager after its key time has passed, as on the watch.
     */
    private static final int FACE_STAY_AFTER_END = 30;

    /**
     * Opened in onCreate; every load and save below reads or writes this one file.
     */
    private SharedPreferences pref;
    private final Gson gson = new Gson();
    /**
     * Timers registered by the current screen; the list is emptied each time they are cancelled.
     */
    private final ArrayList<CountDownTimer> countDownTimers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pref = getSharedPreferences("emit", MODE_PRIVATE);

        // Only on a fresh start. After recreation the fragment manager restores the screen that
        // was showing, and showing Home here would replace it.
        if (savedInstanceState == null) {
            toHome();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling also empties the list, so a timer that runs on after the pause has to be
        // registered again to be cancelled later.
        cancelCountDownTimers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_faces:
                toHome();
                return true;
            case R.id.menu_calendar:
                toEventPicker();
                return true;
            case R.id.menu_activity_list:
                toActivityList(ActivityListRoot.MODE_TODO);
                return true;
            case R.id.menu_search_watch:
                toSearchDevice();
                return true;
            case R.id.menu_watch_name:
                // The watch-name screen has no navigation method of its own, so the menu shows it
                // directly.
                showFragment(WatchSettings.newInstance());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the screen. Pages of Home count down with timers that would otherwise outlive it.
     */
    private void showFragment(Fragment fragment) {
        // Timers go first, so none of them fires against the screen that is leaving. The replace
        // is committed later on the main thread, which is why the test idles the looper after each
        // click.
        cancelCountDownTimers();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /*======================================================
        NAVIGATION
    ======================================================*/
    @Override
    public void toHome() {
        showFragment(Home.newInstance());
    }

    @Override
    public void toHome(int pageIndex) {
        showFragment(Home.newInstance(pageIndex));
    }

    @Override
    public void toHomeNoBluetooth() {
        showFragment(Home.noBTInstance());
    }

    @Override
    public void toAddFace() {
        showFragment(FaceEntry.createFace());
    }

    @Override
    public void toAddFace(EmitEvent source) {
        showFragment(FaceEntry.createFace(source));
    }

    /**
     * The pager holds sorted copies, so the stored face of the same id is the one edited. The
     * daily cycle is the only face with id 0.
     */
    @Override
    public void toEditFace(EmitEvent event) {
        // Faces are then matched by their boxed ids with equals; when no stored face matches, the
        // screen does not change.
        if (event.getLocalEventID() == 0) {
            showFragment(EditDailyCycle.newInstance());
            return;
        }
        for (EmitEvent face : loadFaces()) {
            if (face.getLocalEventID().equals(event.getLocalEventID())) {
                showFragment(FaceEntry.editFace(face));
                return;
            }
        }
    }

    @Override
    public void toSearchDevice() {
        showFragment(SearchDevice.newInstance());
    }

    @Override
    public void toEventPicker() {
        // Checked in order: both calendar permissions, then at least one chosen calendar, and only
        // then the picker. The dated variant below skips both checks.
        if (!isCalendarPermissionGranted()) {
            showFragment(CalenderTerms.newInstance());
        } else if (getCalendarAccountPreference().isEmpty()) {
            showFragment(CalendarAccounts.newInstance());
        } else {
            showFragment(EventPicker.newInstance());
        }
    }

    @Override
    public void toEventPicker(DateTime date) {
        showFragment(EventPicker.newInstance(date));
    }

    @Override
    public void toManageCalendars() {
        showFragment(CalendarAccounts.newInstance());
    }

    @Override
    public void toEventCreate(DateTime selectedDay) {
        showFragment(EventEntry.createNewEvent(selectedDay));
    }

    @Override
    public void toEventSummary(CalendarEvent event) {
        showFragment(EventSummary.newInstance(event));
    }

    @Override
    public void toEventEdit(CalendarEvent event) {
        showFragment(EventEntry.editEvent(event));
    }

    @Override
    public void toActivityList(int mode) {
        showFragment(ActivityListRoot.newInstance(mode));
    }

    @Override
    public void showToDoList() {
        showInActivityList(ToDoList.newInstance());
    }

    @Override
    public void showProcedure() {
        showInActivityList(ProcedureList.newInstance());
    }

    /**
     * The lists live inside ActivityListRoot's own container, below its two mode buttons.
     */
    private void showInActivityList(Fragment list) {
        // The current screen must be the ActivityListRoot, since list_container belongs to its
        // view. The list is replaced through its child manager, which leaves the root and its mode
        // buttons in place.
        Fragment root = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        root.getChildFragmentManager().beginTransaction().replace(R.id.list_container, list).commit();
    }

    @Override
    public void toAddProcedure() {
        showFragment(ProcedureEntry.createProcedure());
    }

    @Override
    public void toProcedureSummary(Procedure procedure) {
        showFragment(ProcedureSummary.newInstance(procedure));
    }

    @Override
    public void toEditProcedure(Procedure procedure) {
        showFragment(ProcedureEntry.editProcedure(procedure));
    }

    @Override
    public void toAddDeadline() {
        showFragment(DeadlineEntry.newInstance());
    }

    @Override
    public void toDeadlineSummary(Deadline deadline) {
        showFragment(DeadlineSummary.newInstance(deadline));
    }

    /*======================================================
        FACES
    ======================================================*/

    /**
     * Without a stored one, the day runs from 08:15 for 18 h 35 min, as on the watch.
     */
    @Override
    public EmitEvent loadDailyCycle() {
        // A stored cycle wins. The default is built anew on each call and is not saved until
        // updateDailyCycle is called.
        String json = pref.getString("dailyCycle", "");
        if (!json.isEmpty()) {
            return gson.fromJson(json, EmitEvent.class);
        }
        EmitEvent dailyCycle = new EmitEvent();
        dailyCycle.setLocalEventID(0L);
        dailyCycle.setFaceType(EmitEvent.FACETYPE_CYCLE);
        dailyCycle.setTitle(getString(R.string.recurrence_daily_cycle));
        dailyCycle.setEventTimeZone(DateTimeZone.getDefault().getID());
        // The start is 08:15 today in the default zone, with the seconds and milliseconds kept
        // from now.
        dailyCycle.setDtStart(new DateTime().withHourOfDay(8).withMinuteOfHour(15).getMillis());
        dailyCycle.setDtEnd(0L);
        // 18 h 35 min is 64800 + 2100 = 66900 s, stored as the period P66900S; from 08:15 the day
        // ends at 02:50 the next morning.
        dailyCycle.setDuration("P" + (18 * 60 * 60 + 35 * 60) + "S");
        dailyCycle.setRRule("FREQ=DAILY;INTERVAL=1");
        dailyCycle.setEventStatus(EmitEvent.STATUS_DEFAULT);
        return dailyCycle;
    }

    @Override
    public void updateDailyCycle(EmitEvent dailyCycle) {
        saveJson("dailyCycle", dailyCycle);
    }

    /**
     * sortEvents rewrites the faces it is given, so it works on copies of the stored ones.
     */
    @Override
    public ArrayList<EmitEvent> loadSortedFaceEntry() {
        // Each call decodes new objects from JSON, so the copies that sortEvents changes are never
        // the stored ones; the 30 s stay is passed along with them.
        return CalendarLibrary.sortEvents(loadConfirmedFaceEntry(), FACE_STAY_AFTER_END);
    }

    @Override
    public ArrayList<EmitEvent> loadConfirmedFaceEntry() {
        // Only confirmed faces reach the pager; faces with any other status are left out here but
        // stay stored.
        ArrayList<EmitEvent> confirmed = new ArrayList<>();
        for (EmitEvent face : loadFaces()) {
            if (face.getEventStatus() == EmitEvent.STATUS_CONFIRMED) {
                confirmed.add(face);
            }
        }
        return confirmed;
    }

    private ArrayList<EmitEvent> loadFaces() {
        // The anonymous TypeToken keeps the element type, so Gson builds EmitEvent objects and not
        // maps.
        return loadList("faces", new TypeToken<ArrayList<EmitEvent>>(){}.getType());
    }

    @Override
    public long getLocalEmitEventID() {
        return nextID("faceID");
    }

    @Override
    public void createFaceEntry(EmitEvent event) {
        // The whole list is read, extended and written back. No id is assigned here, so the caller
        // sets it first.
        ArrayList<EmitEvent> faces = loadFaces();
        faces.add(event);
        saveJson("faces", faces);
    }

    @Override
    public void editFaceEntry(EmitEvent oldEvent, EmitEvent newEvent) {
        // The new face takes the old id, so later lookups by id keep finding it; every stored face
        // with that id is replaced.
        newEvent.setLocalEventID(oldEvent.getLocalEventID());
        ArrayList<EmitEvent> faces = loadFaces();
        for (int i = 0; i < faces.size(); i++) {
            if (faces.get(i).getLocalEventID().equals(oldEvent.getLocalEventID())) {
                faces.set(i, newEvent);
            }
        }
        saveJson("faces", faces);
    }

    /*======================================================
        ACTIVITY LISTS
    ======================================================*/
    @Override
    public ArrayList<Procedure> loadProcedures() {
        return loadList("procedures", new TypeToken<ArrayList<Procedure>>(){}.getType());
    }

    @Override
    public ArrayList<Procedure> loadActiveProcedures() {
        ArrayList<Procedure> active = new ArrayList<>();
        for (Procedure procedure : loadProcedures()) {
            // Active means confirmed and also added to the watch; a confirmed procedure that was
            // never added is left out.
            if (procedure.getStatus() == Procedure.STATUS_CONFIRMED && procedure.isAddedToWatch()) {
                active.add(procedure);
            }
        }
        return active;
    }

    @Override
    public int getLocalProcedureID() {
        // The counter is stored as a long and narrowed to int here.
        return (int) nextID("procedureID");
    }

    @Override
    public void createProcedure(Procedure procedure) {
        ArrayList<Procedure> procedures = loadProcedures();
        procedures.add(procedure);
        saveJson("procedures", procedures);
    }

    @Override
    public void editProcedure(Procedure oldProcedure, Procedure newProcedure) {
        // Unlike faces, the new procedure's id is not copied from the old one, so the caller keeps
        // it.
        ArrayList<Procedure> procedures = loadProcedures();
        for (int i = 0; i < procedures.size(); i++) {
            if (procedures.get(i).getProcedureID().equals(oldProcedure.getProcedureID())) {
                procedures.set(i, newProcedure);
            }
        }
        saveJson("procedures", procedures);
    }

    @Override
    public ArrayList<Deadline> loadDeadlines() {
        return loadList("deadlines", new TypeToken<ArrayList<Deadline>>(){}.getType());
    }

    @Override
    public long getLocalDeadlineID() {
        return nextID("deadlineID");
    }

    @Override
    public void createDeadline(Deadline deadline) {
        ArrayList<Deadline> deadlines = loadDeadlines();
        deadlines.add(deadline);
        saveJson("deadlines", deadlines);
    }

    @Override
    public void editDeadline(Deadline oldDeadline, Deadline newDeadline) {
        // Also used for deletion: the summary passes a copy marked removed, which takes the stored
        // entry's place.
        ArrayList<Deadline> deadlines = loadDeadlines();
        for (int i = 0; i < deadlines.size(); i++) {
            if (deadlines.get(i).getDeadlineID().equals(oldDeadline.getDeadlineID())) {
                deadlines.set(i, newDeadline);
            }
        }
        saveJson("deadlines", deadlines);
    }

    /**
     * An absent or empty key gives a new empty list, so callers can add to the result and save it
     * on first use.
     */
    private <T> ArrayList<T> loadList(String key, Type type) {
        String json = pref.getString(key, "");
        if (json.isEmpty()) {
            return new ArrayList<>();
        }
        return gson.fromJson(json, type);
    }

    private void saveJson(String key, Object value) {
        // apply writes to disk in the background, but the in-memory values change at once, so the
        // next load already sees this value.
        pref.edit().putString(key, gson.toJson(value)).apply();
    }

    /**
     * Ids count up from 1 and are never reused.
     */
    private long nextID(String key) {
        // Each key counts on its own: a first call returns 1 and stores 2, and the next call
        // returns 2 and stores 3.
        long id = pref.getLong(key, 1);
        pref.edit().putLong(key, id + 1).apply();
        return id;
    }

    /*======================================================
        CALENDAR
    ======================================================*/
    private boolean isCalendarPermissionGranted() {
        // Both read and write access are needed; with only one of them, the calendar terms screen
        // is shown.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The ids of the chosen calendars, as decimal strings.
     */
    @Override
    public ArrayList<String> getCalendarAccountPreference() {
        return loadList("calendars", new TypeToken<ArrayList<String>>(){}.getType());
    }

    @Override
    public void updateCalendarAccountPreference(long calendarId, boolean isOn) {
        // Removing first keeps an id from being listed twice. With [3, 7], turning 3 on gives [7,
        // 3], and turning 3 off gives [7].
        ArrayList<String> calendars = getCalendarAccountPreference();
        String id = Long.toString(calendarId);
        calendars.remove(id);
        if (isOn) {
            calendars.add(id);
        }
        saveJson("calendars", calendars);
    }

    /*======================================================
        WATCH
    ======================================================*/
    @Override
    public String getEmitMAC() {
        // An empty string means no watch has been saved.
        return pref.getString("emitMAC", "");
    }

    @Override
    public void saveEmitMAC(String mac) {
        pref.edit().putString("emitMAC", mac).apply();
    }

    @Override
    public String getEmitName() {
        // The fallback name is used until the user sets one.
        return pref.getString("emitName", "my emit");
    }

    @Override
    public void setEmitName(String name) {
        pref.edit().putString("emitName", name).apply();
    }

    @Override
    public long getLastSync() {
        return pref.getLong("lastSync", 0);
    }

    @Override
    public void updateLastSync(long millis) {
        pref.edit().putLong("lastSync", millis).apply();
    }

    /*======================================================
        SCREEN
    ======================================================*/
    @Override
    public float getPixelDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Folds a term's text to the given height in dp, or unfolds it, as CalendarAccounts does
     * with its blocks.
     */
    @Override
    public void toggleTerm(Button button, int collapsedHeight) {
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        // Full height marks an open term. Closing sets dp times density, so 48 dp at density 2.0
        // gives 96 px, and swaps the arrow; any other height counts as closed and opens.
        if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.height = Math.round(getPixelDensity() * collapsedHeight);
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_circle_white, 0);
        } else {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up_circle_white, 0);
        }
        // Setting the params back makes the button lay out again at its new height.
        button.setLayoutParams(lp);
    }

    @Override
    public void registerCountDownTimer(CountDownTimer timer) {
        countDownTimers.add(timer);
    }

    @Override
    public void unregisterCountDownTimer(CountDownTimer timer) {
        countDownTimers.remove(timer);
    }

    private void cancelCountDownTimers() {
        // Each timer is cancelled, then all are forgotten; timers registered after this start a
        // new list.
        for (CountDownTimer timer : countDownTimers) {
            timer.cancel();
        }
        countDownTimers.clear();
    }
}
