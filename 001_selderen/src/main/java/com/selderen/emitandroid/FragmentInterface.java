/*
 * Declares everything a screen asks of its host: moving to another screen; loading and saving
 * faces, procedures, deadlines, chosen calendars and watch details; and a few screen helpers.
 * Screens keep no storage of their own. They read through the load methods and write through the
 * create and edit ones, and they take new ids from the id methods before creating an item.
 */
package com.selderen.emitandroid;

import android.os.CountDownTimer;
import android.widget.Button;

import com.selderen.emitlibrary.CustomObjects.CalendarEvent;
import com.selderen.emitlibrary.CustomObjects.Deadline;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.Procedure.Procedure;

import org.joda.time.DateTime;

import java.util.ArrayList;

/**
 * Callbacks the hosting activity provides to its fragments; every fragment refuses a host that
 * lacks them. The host owns navigation and all stored data.
 */
public interface FragmentInterface {
    /*======================================================
        NAVIGATION
    ======================================================*/
    void toHome();
    void toHome(int pageIndex);
    void toHomeNoBluetooth();
    void toAddFace();
    /**
     * Opens the face editor prefilled from an existing event, as the deadline summary does with
     * its countdown face.
     */
    void toAddFace(EmitEvent source);
    void toEditFace(EmitEvent event);
    void toSearchDevice();
    void toEventPicker();
    void toEventPicker(DateTime date);
    void toManageCalendars();
    void toEventCreate(DateTime selectedDay);
    void toEventSummary(CalendarEvent event);
    void toEventEdit(CalendarEvent event);
    /**
     * Replaces the whole screen with the activity-list root in the given mode. showToDoList and
     * showProcedure below only swap the list inside that root, so they need the root to be on
     * screen.
     */
    void toActivityList(int mode);
    void showToDoList();
    void showProcedure();
    void toAddProcedure();
    void toProcedureSummary(Procedure procedure);
    void toEditProcedure(Procedure procedure);
    void toAddDeadline();
    void toDeadlineSummary(Deadline deadline);

    /*======================================================
        FACES
    ======================================================*/
    EmitEvent loadDailyCycle();
    void updateDailyCycle(EmitEvent dailyCycle);
    ArrayList<EmitEvent> loadSortedFaceEntry();
    ArrayList<EmitEvent> loadConfirmedFaceEntry();
    /**
     * Each call hands out a new id and advances the stored counter, so call it once per new item.
     */
    long getLocalEmitEventID();
    void createFaceEntry(EmitEvent event);
    /**
     * The stored entry is found by the old item's id, and the new item takes its place.
     */
    void editFaceEntry(EmitEvent oldEvent, EmitEvent newEvent);

    /*======================================================
        ACTIVITY LISTS
    ======================================================*/
    ArrayList<Procedure> loadProcedures();
    ArrayList<Procedure> loadActiveProcedures();
    /**
     * Procedure ids are int, unlike the long face and deadline ids.
     */
    int getLocalProcedureID();
    void createProcedure(Procedure procedure);
    void editProcedure(Procedure oldProcedure, Procedure newProcedure);
    ArrayList<Deadline> loadDeadlines();
    long getLocalDeadlineID();
    void createDeadline(Deadline deadline);
    /**
     * Deleting a deadline also goes through here, with a copy whose status is removed.
     */
    void editDeadline(Deadline oldDeadline, Deadline newDeadline);

    /*======================================================
        CALENDAR
    ======================================================*/
    ArrayList<String> getCalendarAccountPreference();
    /**
     * Turns one calendar on or off by id; the chosen ids come back from
     * getCalendarAccountPreference as strings.
     */
    void updateCalendarAccountPreference(long calendarId, boolean isOn);

    /*======================================================
        WATCH
    ======================================================*/
    String getEmitMAC();
    void saveEmitMAC(String mac);
    String getEmitName();
    void setEmitName(String name);
    /**
     * In MainActivity this is zero until a sync has been recorded.
     */
    long getLastSync();
    void updateLastSync(long millis);

    /*======================================================
        SCREEN
    ======================================================*/
    float getPixelDensity();
    /**
     * collapsedHeight is in dp; a second call on the same button undoes the first.
     */
    void toggleTerm(Button button, int collapsedHeight);
    /**
     * MainActivity cancels every registered timer whenever the screen changes or the activity
     * pauses.
     */
    void registerCountDownTimer(CountDownTimer timer);
    void unregisterCountDownTimer(CountDownTimer timer);
}
