package com.selderen.emitlibrary;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.ical.compat.jodatime.LocalDateIterable;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.selderen.emitlibrary.CustomHelper.IndexSorter;
import com.selderen.emitlibrary.CustomObjects.CalendarEvent;
import com.selderen.emitlibrary.CustomObjects.CalendarList;
import com.selderen.emitlibrary.CustomObjects.EmitEvent.EmitEvent;
import com.selderen.emitlibrary.CustomObjects.TimezoneList;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CalendarLibrary {
    /*
     *CalendarEvent functions
     */
    //Add new event to calendar
    public static void addEvent(@NonNull Context context, @NonNull CalendarEvent calendarEvent) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CalendarContract.Events.CALENDAR_ID, calendarEvent.getCalendarID());
        contentValues.put(CalendarContract.Events.TITLE, calendarEvent.getTitle());
        contentValues.put(CalendarContract.Events.DTSTART, calendarEvent.getDtStart());
        // A duration is written together with the rule, and DTEND only when there is no duration.
        // A recurring event needs a duration rather than an end time.
        if (calendarEvent.getDuration() != null) {
            contentValues.put(CalendarContract.Events.DURATION, calendarEvent.getDuration());
            contentValues.put(CalendarContract.Events.RRULE, calendarEvent.getRRule());
        } else
            contentValues.put(CalendarContract.Events.DTEND, calendarEvent.getDtEnd());
        // ORIGINAL_ID is only set for exception rows, which point back to a recurring parent.
        if (calendarEvent.getOriginalEventID() != null)
            contentValues.put(CalendarContract.Events.ORIGINAL_ID, calendarEvent.getOriginalEventID());
        contentValues.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, calendarEvent.getOriginalInstance());
        contentValues.put(CalendarContract.Events.EVENT_TIMEZONE, calendarEvent.getEventTimeZone());
        contentValues.put(CalendarContract.Events.STATUS, calendarEvent.getEventStatus());
        resolver.insert(CalendarContract.Events.CONTENT_URI, contentValues);
    }

    //Edit existing event
    public static void editEvent(@NonNull Context context, @NonNull CalendarEvent calendarEvent) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CalendarContract.Events.CALENDAR_ID, calendarEvent.getCalendarID());
        contentValues.put(CalendarContract.Events.TITLE, calendarEvent.getTitle());
        contentValues.put(CalendarContract.Events.DTSTART, calendarEvent.getDtStart());
        // Same duration-or-end rule as addEvent. The field that is not written keeps whatever
        // value the row had.
        if (calendarEvent.getDuration() != null) {
            contentValues.put(CalendarContract.Events.DURATION, calendarEvent.getDuration());
            contentValues.put(CalendarContract.Events.RRULE, calendarEvent.getRRule());
        } else
            contentValues.put(CalendarContract.Events.DTEND, calendarEvent.getDtEnd());
        if (calendarEvent.getOriginalEventID() != null)
            contentValues.put(CalendarContract.Events.ORIGINAL_ID, calendarEvent.getOriginalEventID());
        contentValues.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, calendarEvent.getOriginalInstance());
        contentValues.put(CalendarContract.Events.EVENT_TIMEZONE, calendarEvent.getEventTimeZone());
        contentValues.put(CalendarContract.Events.STATUS, calendarEvent.getEventStatus());
        // The row is chosen by its event ID alone, so the update can also change which calendar it
        // belongs to.
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEvent.getEventID());
        resolver.update(uri, contentValues, null, null);
    }

    //Delete selected event
    public static void deleteEvent(@NonNull Context context, @NonNull long eventID) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
        resolver.delete(uri, null, null);
    }

    //Get a single event by ID from selected calendar
    public static CalendarEvent getEventByID(@NonNull Activity activity, @NonNull long calendarID, @NonNull long eventID) {
        Uri eventURI = CalendarContract.Events.CONTENT_URI;

        int COLUMN_CALENDAR_ID = 0;
        int COLUMN_EVENT_ID = 1;
        int COLUMN_EVENT_TITLE = 2;
        int COLUMN_EVENT_START = 3;
        int COLUMN_EVENT_END = 4;
        int COLUMN_DURATION = 5;
        int COLUMN_RRULE = 6;
        int COLUMN_EVENT_TIMEZONE = 7;
        int COLUMN_EVENT_STATUS = 8;
        int COLUMN_ORIGINAL_INSTANCE_TIME = 9;
        int COLUMN_ORIGINAL_ID = 10;
        int COLUMN_EVENT_COLOUR = 11;

        String EVENT_PROJECTION[] = new String[]{
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.DURATION,
                CalendarContract.Events.RRULE,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.STATUS,
                CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
                CalendarContract.Events.ORIGINAL_ID,
                CalendarContract.Events.DISPLAY_COLOR
        };

        String selection = "((" + CalendarContract.Events.CALENDAR_ID + " = ?) AND (" + CalendarContract.Events._ID + " = ? ))";
        String[] selectionArgs = new String[]{Long.toString(calendarID), Long.toString(eventID)};

        Cursor cursor = activity.getContentResolver().query(eventURI, EVENT_PROJECTION, selection, selectionArgs, null);
        // Both the calendar and the event ID must match. No row gives null.
        if (cursor.moveToNext()) {
            CalendarEvent calendarEvent = new CalendarEvent();
            calendarEvent.setCalendarID(cursor.getLong(COLUMN_CALENDAR_ID));
            calendarEvent.setEventID(cursor.getLong(COLUMN_EVENT_ID));
            calendarEvent.setTitle(cursor.getString(COLUMN_EVENT_TITLE));
            calendarEvent.setDtStart(cursor.getLong(COLUMN_EVENT_START));
            String rrule = cursor.getString(COLUMN_RRULE);
            // Which field is read depends on whether a rule is present. Recurring events get a
            // duration and no end, single events get an end and no duration.
            if (rrule != null) {
                calendarEvent.setRRule(rrule);
                calendarEvent.setDuration(cursor.getString(COLUMN_DURATION));
            } else
                calendarEvent.setDtEnd(cursor.getLong(COLUMN_EVENT_END));
            calendarEvent.setEventTimeZone(cursor.getString(COLUMN_EVENT_TIMEZONE));
            calendarEvent.setEventStatus(cursor.getInt(COLUMN_EVENT_STATUS));
            calendarEvent.setOriginalInstance(cursor.getLong(COLUMN_ORIGINAL_INSTANCE_TIME));
            calendarEvent.setOriginalEventID(cursor.getString(COLUMN_ORIGINAL_ID));
            //Offset raw colour value by 0x1000000
            calendarEvent.setEventColour(cursor.getInt(COLUMN_EVENT_COLOUR) - (int) 0x1000000);

            return calendarEvent;
        } else
            return null;
    }

    public static ArrayList<CalendarEvent> getRawConfirmedEvents(@NonNull Activity activity, @NonNull ArrayList<String> calendarPreference){
        ArrayList<CalendarEvent> calendarEvents = new ArrayList<>();

        // An empty preference list returns an empty list without querying. This avoids building a
        // bare "IN (".
        if (calendarPreference.size() > 0) {
            Uri eventURI = CalendarContract.Events.CONTENT_URI;

            int COLUMN_CALENDAR_ID = 0;
            int COLUMN_EVENT_ID = 1;
            int COLUMN_EVENT_TITLE = 2;
            int COLUMN_EVENT_START = 3;
            int COLUMN_EVENT_END = 4;
            int COLUMN_DURATION = 5;
            int COLUMN_RRULE = 6;
            int COLUMN_EVENT_TIMEZONE = 7;
            int COLUMN_EVENT_STATUS = 8;
            int COLUMN_ORIGINAL_INSTANCE_TIME = 9;
            int COLUMN_ORIGINAL_ID = 10;
            int COLUMN_EVENT_COLOUR = 11;

            String EVENT_PROJECTION[] = new String[]{
                    CalendarContract.Events.CALENDAR_ID,
                    CalendarContract.Events._ID,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND,
                    CalendarContract.Events.DURATION,
                    CalendarContract.Events.RRULE,
                    CalendarContract.Events.EVENT_TIMEZONE,
                    CalendarContract.Events.STATUS,
                    CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
                    CalendarContract.Events.ORIGINAL_ID,
                    CalendarContract.Events.DISPLAY_COLOR
            };

            // Only rows not flagged deleted are read. Status is not filtered, so cancelled
            // exception rows are also returned here. They are removed later by getAllEvents.
            String selection = CalendarContract.Events.DELETED + " = ? AND " + CalendarContract.Events.CALENDAR_ID + " IN (";
            String[] selectionArgs = new String[calendarPreference.size() + 1];
            selectionArgs[0] = "0";
            // Argument 0 is the deleted flag, so the calendar IDs take slots 1 to n. The ")" goes
            // after the last slot, when i equals size. Example: two calendars give "... IN (?,?)"
            // with args ["0", id1, id2].
            for (int i = 1; i < calendarPreference.size() + 1; i++) {
                selectionArgs[i] = calendarPreference.get(i - 1);

                selection += "?";
                if (i == calendarPreference.size())
                    selection += ")";
                else
                    selection += ",";
            }

            Cursor cursor = activity.getContentResolver().query(eventURI, EVENT_PROJECTION, selection, selectionArgs, null);
            // The same row mapping as getEventByID. The projection order and the column indexes
            // above must stay in step.
            while (cursor.moveToNext()) {
                CalendarEvent calendarEvent = new CalendarEvent();
                calendarEvent.setCalendarID(cursor.getLong(COLUMN_CALENDAR_ID));
                calendarEvent.setEventID(cursor.getLong(COLUMN_EVENT_ID));
                calendarEvent.setTitle(cursor.getString(COLUMN_EVENT_TITLE));
                calendarEvent.setDtStart(cursor.getLong(COLUMN_EVENT_START));
                String rrule = cursor.getString(COLUMN_RRULE);
                if (rrule != null) {
                    calendarEvent.setRRule(rrule);
                    calendarEvent.setDuration(cursor.getString(COLUMN_DURATION));
                } else
                    calendarEvent.setDtEnd(cursor.getLong(COLUMN_EVENT_END));
                calendarEvent.setEventTimeZone(cursor.getString(COLUMN_EVENT_TIMEZONE));
                calendarEvent.setEventStatus(cursor.getInt(COLUMN_EVENT_STATUS));
                calendarEvent.setOriginalInstance(cursor.getLong(COLUMN_ORIGINAL_INSTANCE_TIME));
                calendarEvent.setOriginalEventID(cursor.getString(COLUMN_ORIGINAL_ID));
                //Offset raw colour value by 0x1000000
                calendarEvent.setEventColour(cursor.getInt(COLUMN_EVENT_COLOUR) - (int) 0x1000000);
                calendarEvents.add(calendarEvent);
            }
        }

        return calendarEvents;
    }

    public static ArrayList<CalendarEvent> getRawCancelledEvents(@NonNull Activity activity, @NonNull ArrayList<String> calendarPreference){
        ArrayList<CalendarEvent> calendarEvents = new ArrayList<>();

        if (calendarPreference.size() > 0) {
            Uri eventURI = CalendarContract.Events.CONTENT_URI;

            int COLUMN_CALENDAR_ID = 0;
            int COLUMN_EVENT_ID = 1;
            int COLUMN_EVENT_TITLE = 2;
            int COLUMN_EVENT_START = 3;
            int COLUMN_EVENT_END = 4;
            int COLUMN_DURATION = 5;
            int COLUMN_RRULE = 6;
            int COLUMN_EVENT_TIMEZONE = 7;
            int COLUMN_EVENT_STATUS = 8;
            int COLUMN_ORIGINAL_INSTANCE_TIME = 9;
            int COLUMN_ORIGINAL_ID = 10;
            int COLUMN_EVENT_COLOUR = 11;

            String EVENT_PROJECTION[] = new String[]{
                    CalendarContract.Events.CALENDAR_ID,
                    CalendarContract.Events._ID,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND,
                    CalendarContract.Events.DURATION,
                    CalendarContract.Events.RRULE,
                    CalendarContract.Events.EVENT_TIMEZONE,
                    CalendarContract.Events.STATUS,
                    CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
                    CalendarContract.Events.ORIGINAL_ID,
                    CalendarContract.Events.DISPLAY_COLOR
            };

            // Only non-deleted rows whose status value is 2 are read, in the given calendars.
            String selection = CalendarContract.Events.DELETED + " = ? AND " + CalendarContract.Events.STATUS + " = ? AND " + CalendarContract.Events.CALENDAR_ID + " IN (";
            String[] selectionArgs = new String[calendarPreference.size() + 2];
            selectionArgs[0] = "0";
            selectionArgs[1] = "2";
            // The first two args are the flags, so the calendar IDs take slots 2 to n+1. The list
            // is closed when i equals size + 1.
            for (int i = 2; i < calendarPreference.size() + 2; i++) {
                selectionArgs[i] = calendarPreference.get(i - 2);

                selection += "?";
                if (i == calendarPreference.size() + 1)
                    selection += ")";
                else
                    selection += ",";
            }

            Cursor cursor = activity.getContentResolver().query(eventURI, EVENT_PROJECTION, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                CalendarEvent calendarEvent = new CalendarEvent();
                calendarEvent.setCalendarID(cursor.getLong(COLUMN_CALENDAR_ID));
                calendarEvent.setEventID(cursor.getLong(COLUMN_EVENT_ID));
                calendarEvent.setTitle(cursor.getString(COLUMN_EVENT_TITLE));
                calendarEvent.setDtStart(cursor.getLong(COLUMN_EVENT_START));
                String rrule = cursor.getString(COLUMN_RRULE);
                if (rrule != null) {
                    calendarEvent.setRRule(rrule);
                    calendarEvent.setDuration(cursor.getString(COLUMN_DURATION));
                } else
                    calendarEvent.setDtEnd(cursor.getLong(COLUMN_EVENT_END));
                calendarEvent.setEventTimeZone(cursor.getString(COLUMN_EVENT_TIMEZONE));
                calendarEvent.setEventStatus(cursor.getInt(COLUMN_EVENT_STATUS));
                calendarEvent.setOriginalInstance(cursor.getLong(COLUMN_ORIGINAL_INSTANCE_TIME));
                calendarEvent.setOriginalEventID(cursor.getString(COLUMN_ORIGINAL_ID));
                //Offset raw colour value by 0x1000000
                calendarEvent.setEventColour(cursor.getInt(COLUMN_EVENT_COLOUR) - (int) 0x1000000);
                calendarEvents.add(calendarEvent);
            }
        }

        return calendarEvents;
    }

    //Get all events from selected calendar
    public static ArrayList<CalendarEvent> getAllEvents(@NonNull Activity activity, @NonNull ArrayList<String> calendarPreference, @NonNull DateTime dateSelected) {
        ArrayList<CalendarEvent> rawConfirmedEvents = getRawConfirmedEvents(activity, calendarPreference);

        ArrayList<CalendarEvent> allEvents = new ArrayList<>();

        DateTime populateEndDate = new DateTime();
        // Example: dateSelected in 15 March gives 1 March 00:00, plus 2 months is 1 May, minus 1
        // ms is 30 April 23:59:59.999. This uses the default zone of the new DateTime.
        populateEndDate = populateEndDate.withYear(dateSelected.getYear())
                .withMonthOfYear(dateSelected.getMonthOfYear())
                .withDayOfMonth(1)
                .withHourOfDay(0)
                .withMinuteOfHour(0)
                .withSecondOfMinute(0)
                .withMillisOfSecond(0)
                .plusMonths(2)
                .minusMillis(1);

        //Add normal events
        for (CalendarEvent confirmedEvent : rawConfirmedEvents) {
            // A single event is kept if it starts by the cutoff. Its end time is not checked.
            if (confirmedEvent.getRRule() == null) { //Event is not a recurring event
                if (confirmedEvent.getDtStart() <= populateEndDate.getMillis())
                    allEvents.add(confirmedEvent);
            } else {
                DateTime dtStart = new DateTime(confirmedEvent.getDtStart());
                String rRule = "RRULE:" + confirmedEvent.getRRule();
                try {
                    // The iterator starts at the first occurrence on the event's start date and
                    // can be unbounded. The cutoff check below is what ends the loop for rules
                    // with no end.
                    Iterator<LocalDate> iterator = LocalDateIteratorFactory.createLocalDateIterable(rRule, dtStart.toLocalDate(), DateTimeZone.getDefault(), true).iterator();
                    while (iterator.hasNext()) {
                        LocalDate repeatingDate = iterator.next();

                        DateTime dateTime = new DateTime(repeatingDate.toDate());
                        // Only the hour and minute are copied from the original start. Seconds and
                        // millis stay at zero from midnight, so an occurrence only matches a
                        // cancelled instance's time if the original start had none.
                        dateTime = dateTime.withHourOfDay(dtStart.getHourOfDay()).withMinuteOfHour(dtStart.getMinuteOfHour());
                        if (dateTime.getMillis() > populateEndDate.getMillis())
                            break;

                        CalendarEvent repeatingEvent = new CalendarEvent();
                        repeatingEvent.setDtStart(dateTime.getMillis());
                        repeatingEvent.setCalendarID(confirmedEvent.getCalendarID());
                        repeatingEvent.setEventID(confirmedEvent.getEventID());
                        repeatingEvent.setTitle(confirmedEvent.getTitle());
                        // Each occurrence shares the parent's event ID and rule. Only DtStart
                        // tells occurrences apart, and DtEnd is left unset.
                        repeatingEvent.setRRule(confirmedEvent.getRRule());
                        repeatingEvent.setDuration(confirmedEvent.getDuration());
                        repeatingEvent.setEventTimeZone(confirmedEvent.getEventTimeZone());
                        repeatingEvent.setEventStatus(confirmedEvent.getEventStatus());
                        repeatingEvent.setOriginalInstance(confirmedEvent.getOriginalInstance());
                        repeatingEvent.setOriginalEventID(confirmedEvent.getOriginalEventID());
                        repeatingEvent.setEventColour(confirmedEvent.getEventColour());

                        allEvents.add(repeatingEvent);
                    }
                } catch (ParseException e) {
                }
            }
        }

        //Remove cancelled events
        ArrayList<CalendarEvent> rawCancelledEvents = getRawCancelledEvents(activity, calendarPreference);
        for (CalendarEvent rawCancelledEvent : rawCancelledEvents) {
            try {
                // A cancelled exception points to its parent by ORIGINAL_ID, stored as a string. A
                // null or non-numeric value throws and that row is skipped.
                long originalID = Long.parseLong(rawCancelledEvent.getOriginalEventID());
                long originalDtStart = rawCancelledEvent.getOriginalInstance();
                for (CalendarEvent calendarEvent : allEvents) {
                    // The match needs the parent ID and the exact millisecond of the occurrence.
                    // Only the first matching occurrence is removed. Breaking straight after the
                    // remove keeps the iteration valid.
                    if (originalID == calendarEvent.getEventID() && originalDtStart == calendarEvent.getDtStart()) {
                        allEvents.remove(calendarEvent);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return allEvents;
    }

    /*
     *CalendarList functions
     */
    //Get all calendar from the phone
    public static ArrayList<CalendarList> getCalendarObjects(@NonNull Context context) {
        ArrayList<CalendarList> calendarLists = new ArrayList<>();

        //The indices for the projection array below
        int PROJECTION_ID_INDEX = 0;
        int PROJECTION_DISPLAY_NAME_INDEX = 1;
        int PROJECTION_ACCOUNT_NAME_INDEX = 2;
        int PROJECTION_ACCOUNT_TYPE_INDEX = 3;
        int PROJECTION_COLOUR_INDEX = 4;

        //Projection array. Creating indices for this array instead of doing
        //dynamic lookups improves performance.
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.CALENDAR_COLOR
        };

        // Run query
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        while (cursor.moveToNext()) {
            CalendarList calendarList = new CalendarList();
            calendarList.setID(cursor.getLong(PROJECTION_ID_INDEX));
            calendarList.setDisplayName(cursor.getString(PROJECTION_DISPLAY_NAME_INDEX));
            calendarList.setAccountName(cursor.getString(PROJECTION_ACCOUNT_NAME_INDEX));
            calendarList.setAccountType(cursor.getString(PROJECTION_ACCOUNT_TYPE_INDEX));
            //Offset raw colour value by 0x1000000
            calendarList.setColour(cursor.getInt(PROJECTION_COLOUR_INDEX) - (int) 0x1000000);
            calendarLists.add(calendarList);
        }

        return calendarLists;
    }

    //Overload function: Get all calendar from the preference
    public static ArrayList<CalendarList> getCalendarObjects(@NonNull Context context, @NonNull ArrayList<String> calendarPreference) {
        ArrayList<CalendarList> calendarLists = new ArrayList<>();

        //The indices for the projection array below
        int PROJECTION_ID_INDEX = 0;
        int PROJECTION_DISPLAY_NAME_INDEX = 1;
        int PROJECTION_ACCOUNT_NAME_INDEX = 2;
        int PROJECTION_ACCOUNT_TYPE_INDEX = 3;
        int PROJECTION_COLOUR_INDEX = 4;

        //Projection array. Creating indices for this array instead of doing
        //dynamic lookups improves performance.
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.CALENDAR_COLOR
        };

        // Run query
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        // The parentheses are closed only inside the loop. An empty preference list leaves the
        // selection as "(_id IN (", which is not valid SQL.
        String selection = "(" + CalendarContract.Calendars._ID + " IN (";
        String[] selectionArgs = new String[calendarPreference.size()];
        for (int i = 0; i < calendarPreference.size(); i++) {
            selectionArgs[i] = calendarPreference.get(i);

            selection += "?";
            // The last id closes both the IN list and the outer group, so one id gives "(_id IN
            // (?))".
            if (i == calendarPreference.size() - 1)
                selection += "))";
            else
                selection += ",";
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        while (cursor.moveToNext()) {
            CalendarList calendarList = new CalendarList();
            calendarList.setID(cursor.getLong(PROJECTION_ID_INDEX));
            calendarList.setDisplayName(cursor.getString(PROJECTION_DISPLAY_NAME_INDEX));
            calendarList.setAccountName(cursor.getString(PROJECTION_ACCOUNT_NAME_INDEX));
            calendarList.setAccountType(cursor.getString(PROJECTION_ACCOUNT_TYPE_INDEX));
            //Offset raw colour value by 0x1000000
            calendarList.setColour(cursor.getInt(PROJECTION_COLOUR_INDEX) - (int) 0x1000000);
            calendarLists.add(calendarList);
        }

        return calendarLists;
    }

    //Get all account names from all calendar
    public static ArrayList<String> getCalendarAccountNames(@NonNull Context context) {
        //The indices for the projection array below
        int PROJECTION_ACCOUNT_NAME_INDEX = 0;

        //Projection array. Creating indices for this array instead of doing
        //dynamic lookups improves performance.
        String[] projection = new String[]{
                CalendarContract.Calendars.ACCOUNT_NAME
        };

        // Run query
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        ArrayList<String> accountNames = new ArrayList<>();
        while (cursor.moveToNext()) {
            //Label account name
            String accountName = cursor.getString(PROJECTION_ACCOUNT_NAME_INDEX);
            // Drops duplicates, since several calendars can share an account. The first-seen order
            // is kept.
            if (accountNames.indexOf(accountName) < 0)
                accountNames.add(accountName);
        }

        return accountNames;
    }

    /*
     *Date and time functions
     */
    //Show DatePicker Dialog
    public static void showDatePickerDialog(@NonNull Context context, @NonNull final Button btn) {
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy");

                DateTime dateTime = new DateTime();
                // The picker's month is 0-based and Joda's is 1-based. The time of day comes from
                // now but is not shown by the format.
                String selectedDate = dateTime.withDate(year, month + 1, day).toString(formatter);

                btn.setText(selectedDate);
            }
        };

        // Use the current date as the default date in the picker
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and show it
        new DatePickerDialog(context, R.style.DateTimePickerTheme, datePickerListener, year, month, day).show();
    }

    //Show DatePicker Dialog for start/end date buttons
    public static void showDatePickerDialog(@NonNull Context context, @NonNull final Button btn_startDate, @NonNull final Button btn_endDate, @NonNull final Button btn_startTime, @NonNull final Button btn_endTime, @NonNull final boolean isStartButton) {
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
                DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");
                DateTimeFormatter datetimeFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyyHH:mm");

                DateTime dateTime = new DateTime();
                dateTime = dateTime.withDate(year, month + 1, day);

                if (isStartButton) {
                    String btn_startDate_text = dateTime.toString(dateFormatter);
                    String btn_startTime_text = btn_startTime.getText().toString();
                    String btn_endDate_text = btn_endDate.getText().toString();
                    String btn_endTime_text = btn_endTime.getText().toString();
                    // The button texts must be in "EEE, dd MMM yyyy" and "HH:mm" form, because
                    // they are joined with no separator and parsed back. Text in any other form
                    // makes parseDateTime throw.
                    DateTime startDatetime = datetimeFormatter.parseDateTime(btn_startDate_text + btn_startTime_text);
                    DateTime endDatetime = datetimeFormatter.parseDateTime(btn_endDate_text + btn_endTime_text);
                    // A new start date later than the end pushes the end to one hour after the
                    // start. An equal start and end are left as they are here, unlike the time
                    // picker.
                    if (startDatetime.isAfter(endDatetime)) {
                        endDatetime = startDatetime.plusHours(1);
                    }

                    btn_startDate.setText(btn_startDate_text);
                    btn_startTime.setText(btn_startTime_text);
                    btn_endDate_text = endDatetime.toString(dateFormatter);
                    btn_endTime_text = endDatetime.toString(timeFormatter);
                    btn_endDate.setText(btn_endDate_text);
                    btn_endTime.setText(btn_endTime_text);
                } else {
                    String btn_startDate_text = btn_startDate.getText().toString();
                    String btn_startTime_text = btn_startTime.getText().toString();
                    String btn_endDate_text = dateTime.toString(dateFormatter);
                    String btn_endTime_text = btn_endTime.getText().toString();
                    DateTime startDatetime = datetimeFormatter.parseDateTime(btn_startDate_text + btn_startTime_text);
                    DateTime endDatetime = datetimeFormatter.parseDateTime(btn_endDate_text + btn_endTime_text);
                    // The end must be strictly after the start. Otherwise it becomes start plus
                    // one hour, which may also move the end date.
                    if (endDatetime.isBefore(startDatetime) || endDatetime.isEqual(startDatetime)) {
                        endDatetime = startDatetime.plusHours(1);
                    }
                    btn_endDate_text = endDatetime.toString(dateFormatter);
                    btn_endTime_text = endDatetime.toString(timeFormatter);

                    btn_startDate.setText(btn_startDate_text);
                    btn_startTime.setText(btn_startTime_text);
                    btn_endDate.setText(btn_endDate_text);
                    btn_endTime.setText(btn_endTime_text);
                }
            }
        };

        // Use the current date as the default date in the picker
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and show it
        new DatePickerDialog(context, R.style.DateTimePickerTheme, datePickerListener, year, month, day).show();
    }

    //Show DatePicker Dialog for the last day of recurrence selection
    public static void showDatePickerDialog(@NonNull Context context, @NonNull final Button btn_startDate, @NonNull final EditText et_recurrence_end_date) {
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy");

                DateTime dateTime = new DateTime();
                String selectedDate = dateTime.withDate(year, month + 1, day).toString(dateFormatter);
                et_recurrence_end_date.setText(selectedDate);
            }
        };

        //Initialise DateTimeFormatter and DateTime object
        String btn_startDate_text = btn_startDate.getText().toString();
        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
        // The start button text must be in "EEE, dd MMM yyyy" form. Its midnight becomes the
        // earliest date that can be picked.
        DateTime startDatetime = dateFormatter.parseDateTime(btn_startDate_text);

        // Use the start date as the default date in the last recurrence date picker
        int year = startDatetime.getYear();
        // Joda months run 1 to 12, while the picker uses 0 to 11.
        int month = startDatetime.getMonthOfYear() - 1;
        int day = startDatetime.getDayOfMonth();

        // Create a new instance of DatePickerDialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.DateTimePickerTheme, datePickerListener, year, month, day);

        //Set the minimum date that can be selected
        datePickerDialog.getDatePicker().setMinDate(startDatetime.getMillis());

        //Show DatePickerDialog
        datePickerDialog.show();
    }

    //Show TimePicker Dialog
    public static void showTimePickerDialog(@NonNull Context context, @NonNull final Button btn) {
        TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                String string = String.format(Locale.UK, "%02d:%02d", hourOfDay, minute);
                btn.setText(string);
            }
        };

        // Use the next quarter hour as the default time in the picker
        Calendar calendar = Calendar.getInstance();
        // Round up to the next quarter hour, always moving forward even on an exact quarter. At
        // 10:45 this gives (45/15+1)*15 = 60, which wraps to 0 below and adds an hour, so the
        // picker opens at 11:00.
        int minute = (calendar.get(Calendar.MINUTE) / 15 + 1) * 15;
        minute = minute % 60;
        int hourExtra = minute != 0 ? 0 : 1;
        // Wrap past midnight, so 23:50 becomes 00:00. The date is not advanced because the picker
        // only holds a time.
        int hourOfDay = (calendar.get(Calendar.HOUR_OF_DAY) + hourExtra) % 24;

        // Create a new instance of TimePickerDialog and show it
        new TimePickerDialog(context, R.style.DateTimePickerTheme, timePickerListener, hourOfDay, minute, true).show();
    }

    //Show TimePicker Dialog for start/end time buttons
    public static void showTimePickerDialog(@NonNull Context context, @NonNull final Button btn_startDate, @NonNull final Button btn_endDate, @NonNull final Button btn_startTime, @NonNull final Button btn_endTime, @NonNull final boolean isStartButton) {
        TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
                DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");
                DateTimeFormatter datetimeFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyyHH:mm");

                if (isStartButton) {
                    String btn_startDate_text = btn_startDate.getText().toString();
                    String btn_startTime_text = String.format(Locale.UK, "%02d:%02d", hourOfDay, minute);
                    String btn_endDate_text = btn_endDate.getText().toString();
                    String btn_endTime_text = btn_endTime.getText().toString();
                    DateTime startDatetime = datetimeFormatter.parseDateTime(btn_startDate_text + btn_startTime_text);
                    DateTime endDatetime = datetimeFormatter.parseDateTime(btn_endDate_text + btn_endTime_text);
                    // A start at or after the end pushes the end to start plus one hour. Example:
                    // start 23:30 with end 23:00 gives an end of 00:30 the next day.
                    if (startDatetime.isAfter(endDatetime) || startDatetime.isEqual(endDatetime)) {
                        endDatetime = startDatetime.plusHours(1);
                    }

                    btn_startDate.setText(btn_startDate_text);
                    btn_startTime.setText(btn_startTime_text);
                    btn_endDate_text = endDatetime.toString(dateFormatter);
                    btn_endTime_text = endDatetime.toString(timeFormatter);
                    btn_endDate.setText(btn_endDate_text);
                    btn_endTime.setText(btn_endTime_text);
                } else {
                    String btn_startDate_text = btn_startDate.getText().toString();
                    String btn_startTime_text = btn_startTime.getText().toString();
                    String btn_endDate_text = btn_endDate.getText().toString();
                    String btn_endTime_text = String.format(Locale.UK, "%02d:%02d", hourOfDay, minute);
                    DateTime startDatetime = datetimeFormatter.parseDateTime(btn_startDate_text + btn_startTime_text);
                    DateTime endDatetime = datetimeFormatter.parseDateTime(btn_endDate_text + btn_endTime_text);
                    // Here the start is moved back instead. An end before the start sets the start
                    // to end minus one hour, which can move the start date back a day. An equal
                    // start and end are left as they are.
                    if (endDatetime.isBefore(startDatetime)) {
                        startDatetime = endDatetime.minusHours(1);
                    }
                    btn_startDate_text = startDatetime.toString(dateFormatter);
                    btn_startTime_text = startDatetime.toString(timeFormatter);

                    btn_startDate.setText(btn_startDate_text);
                    btn_startTime.setText(btn_startTime_text);
                    btn_endDate.setText(btn_endDate_text);
                    btn_endTime.setText(btn_endTime_text);
                }
            }
        };

        // Use the next quarter hour as the default time in the picker
        Calendar calendar = Calendar.getInstance();
        // Same quarter-hour rounding as the single-button picker. At 14:07 this gives (7/15+1)*15
        // = 15, so the picker opens at 14:15 with no extra hour.
        int minute = (calendar.get(Calendar.MINUTE) / 15 + 1) * 15;
        minute = minute % 60;
        int hourExtra = minute != 0 ? 0 : 1;
        // Wrap past midnight, so 23:50 becomes 00:00. The date is left unchanged.
        int hourOfDay = (calendar.get(Calendar.HOUR_OF_DAY) + hourExtra) % 24;

        // Create a new instance of TimePickerDialog and show it
        new TimePickerDialog(context, R.style.DateTimePickerTheme, timePickerListener, hourOfDay, minute, true).show();
    }

    //Convert date and time in the event time zone to epoch millis
    public static long convertToDateTime(@NonNull TextView date, @NonNull TextView time, String eventTimezone) {
        //Initialise time zone and formatter
        DateTimeZone timezone = DateTimeZone.forID(eventTimezone);
        DateTimeFormatter datetimeFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyyHH:mm");

        //Get date and time and convert into LocalDateTime and DateTime
        String dateTimeString = date.getText().toString() + time.getText().toString();
        LocalDateTime localDateTime = LocalDateTime.parse(dateTimeString, datetimeFormatter);
        Log.i("DateTime", localDateTime.toString());
        DateTime dateTime = localDateTime.toDateTime(timezone);
        Log.i("DateTime", dateTime.toString());

        return dateTime.getMillis();
    }

    //Function to get time zone data
    public static TimezoneList getTimezoneObjects() {
        TimezoneList timezoneList = new TimezoneList();

        Set<String> timezoneIDs = DateTimeZone.getAvailableIDs();
        for (String timezoneID : timezoneIDs) {
            //Ignore timezone names with gmt
            if (!timezoneID.contains("GMT")) {
                TimeZone tz = TimeZone.getTimeZone(timezoneID);
                // The raw offset ignores daylight saving, so both the label and the sort order use
                // standard time.
                int rawOffset = tz.getRawOffset();
                // toHours truncates toward zero, so -16200000 ms (-4:30) gives -4 hours and -270 +
                // 240 = -30 minutes.
                long hourOffset = TimeUnit.MILLISECONDS.toHours(rawOffset);
                long minuteOffset = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(hourOffset);
                // The minutes are made positive so the sign appears only once, on the hours,
                // giving -4:30 rather than -4:-30. A zone between -1:00 and 0:00 would show a +
                // sign because its hour offset is 0.
                minuteOffset = Math.abs(minuteOffset); // avoid -4:-30 issue

                String areaName = timezoneID.substring(timezoneID.lastIndexOf("/") + 1).replace("_", " ");
                String displayName;
                if (hourOffset >= 0) {
                    displayName = String.format(Locale.UK, "(GMT+%d:%02d) %s", hourOffset, minuteOffset, areaName);
                } else {
                    displayName = String.format(Locale.UK, "(GMT%d:%02d) %s", hourOffset, minuteOffset, areaName);
                }
                // The five lists are appended in step. Each index must describe the same zone.
                timezoneList.addTimezoneID(timezoneID);
                timezoneList.addDisplayName(displayName);
                timezoneList.addRawOffset(rawOffset);
                timezoneList.addHourOffset(hourOffset);
                timezoneList.addMinuteOffset(minuteOffset);
            }
        }

        //Sort timezones based on ascending offset
        timezoneList.sortByOffset();

        return timezoneList;
    }

    /*
     *Emit Quantum functions
     */
    //Check for any overlapping repeat
    public static boolean isOverlapped(String rRule, long dtStart, long dtEnd) {
        long durationMillis = dtEnd - dtStart;

        LocalTime startTime = new LocalTime(dtStart);

        String s = "RRULE:" + rRule;

        ArrayList<DateTime> recurrenceDateTimes = new ArrayList<>();
        try {
            LocalDateIterable localDateIterator = LocalDateIteratorFactory.createLocalDateIterable(s, new LocalDate(dtStart), DateTimeZone.getDefault(), true);
            int j = 1;
            for (LocalDate repeatingDate : localDateIterator) {
                DateTime dateTime = repeatingDate.toDateTime(startTime);
                recurrenceDateTimes.add(dateTime);

                // Stops after seven dates, so at most six gaps are compared. Overlaps that only
                // appear later in the series are not detected.
                if (j > 6) break;
                j++;
            }
        } catch (ParseException e) {
        }

        if (recurrenceDateTimes.size() > 1) {
            for (int i = 1; i < recurrenceDateTimes.size(); i++) {
                long durationBetweenRepeats = recurrenceDateTimes.get(i).getMillis() - recurrenceDateTimes.get(i - 1).getMillis();
                // Strictly greater, so an event that ends exactly when the next one starts does
                // not count as overlapping. Example: a daily rule has gaps of 86,400,000 ms, so
                // only an event longer than 24 hours overlaps.
                if (durationMillis > durationBetweenRepeats)
                    return true;
            }
        }

        return false;
    }

    //Sort events
    public static ArrayList<EmitEvent> sortEvents(ArrayList<EmitEvent> events, int delaySeconds) {
        ArrayList<EmitEvent> sortedEvents = new ArrayList<>();

        ArrayList<Long> endMillis = new ArrayList<>();

        // Epoch millis do not depend on zone. UTC here only fixes the zone of the DateTime, not
        // the instant.
        long nowMillis = new DateTime(DateTimeZone.UTC).getMillis();
        ArrayList<EmitEvent> eventsToDisplay = new ArrayList<>();
        for (EmitEvent event : events) {
            // An empty rule string is treated the same as no rule, so the event is handled as a
            // single occurrence.
            if (event.getRRule() != null && !event.getRRule().equals("")) {
                if (event.getFaceType() == 0 || event.getFaceType() == 2) {
                    EmitEvent eventToDisplay = checkEventEndTime(event, nowMillis, delaySeconds);
                    if (eventToDisplay != null) {
                        endMillis.add(eventToDisplay.getDtEnd());
                        eventsToDisplay.add(eventToDisplay);
                    }
                } else if (event.getFaceType() == 1) {
                    EmitEvent eventToDisplay = checkEventStartTime(event, nowMillis, delaySeconds);
                    if (eventToDisplay != null) {
                        endMillis.add(eventToDisplay.getDtStart());
                        eventsToDisplay.add(eventToDisplay);
                    }
                } else if (event.getFaceType() == 4) {
                    EmitEvent eventToDisplay = checkEventTimes(event, nowMillis, delaySeconds);
                    if (eventToDisplay != null) {
                        // The copy from checkEventTimes still has face type 4. It is switched to 1
                        // or 2 here. If neither test holds, it is added without a sort key, so the
                        // two lists fall out of step.
                        if (eventToDisplay.getDtStart() + delaySeconds * 1000 >= nowMillis) {
                            eventToDisplay.setFaceType(1);
                            endMillis.add(eventToDisplay.getDtStart());
                        } else if (eventToDisplay.getDtEnd() + delaySeconds * 1000 >= nowMillis) {
                            eventToDisplay.setFaceType(2);
                            endMillis.add(eventToDisplay.getDtEnd());
                        }
                        eventsToDisplay.add(eventToDisplay);
                    }
                }
            } else {
                if (event.getFaceType() == 0 || event.getFaceType() == 2) {
                    if (event.getDtEnd() + delaySeconds * 1000 >= nowMillis) {
                        endMillis.add(event.getDtEnd());
                        eventsToDisplay.add(event);
                    }
                } else if (event.getFaceType() == 1) {
                    if (event.getDtStart() + delaySeconds * 1000 >= nowMillis) {
                        endMillis.add(event.getDtStart());
                        eventsToDisplay.add(event);
                    }
                } else if (event.getFaceType() == 4) {
                    // Start is checked before end, so an event whose start is still within the
                    // delay shows as a start even though its end is also due.
                    if (event.getDtStart() + delaySeconds * 1000 >= nowMillis) {
                        // This changes the caller's event object itself, not a copy.
                        event.setFaceType(1);
                        endMillis.add(event.getDtStart());
                        eventsToDisplay.add(event);
                    } else if (event.getDtEnd() + delaySeconds * 1000 >= nowMillis) {
                        event.setFaceType(2);
                        endMillis.add(event.getDtEnd());
                        eventsToDisplay.add(event);
                    }
                }
            }
        }

        // Each event gets one sort key: its start time if it shows a start, otherwise its end
        // time. Events are ordered by when that moment comes.
        Long[] endMillisArray = endMillis.toArray(new Long[endMillis.size()]);
        IndexSorter<Integer> indexSorter = new IndexSorter<>(endMillisArray);
        indexSorter.sort();
        Integer[] indexes = indexSorter.getIndexes();
        // The indexes come back in the order of endMillis, and endMillis was filled in step with
        // eventsToDisplay. Both lists must get the same number of entries in the same order, or
        // the index points at the wrong event.
        for (int i : indexes) {
            sortedEvents.add(eventsToDisplay.get(i));
            //Keep at most 10 events
            if (sortedEvents.size() == 10) break;
        }

        return sortedEvents;
    }

    /**
     * Returns the first occurrence whose start, plus the delay, is strictly after now. The result
     * copies the start only. Its end is not set and no duration is read.
     */
    private static EmitEvent checkEventStartTime(EmitEvent event, long nowMillis, int delaySeconds) {
        long dtStart = event.getDtStart();

        LocalTime startTime = new LocalTime(dtStart);

        String RRule = "RRULE:" + event.getRRule();

        try {
            // Occurrences are built from the date of dtStart in the device's default zone. Each
            // occurrence keeps the original local wall-clock time, so the instant moves across
            // daylight saving changes.
            LocalDateIterable localDateIterator = LocalDateIteratorFactory.createLocalDateIterable(RRule, new LocalDate(dtStart), DateTimeZone.getDefault(), true);
            for (LocalDate repeatingDate : localDateIterator) {
                // Each occurrence combines its date with the start time of day, in the default
                // zone.
                DateTime start = repeatingDate.toDateTime(startTime);

                // The strict comparison differs from the non-recurring branch in sortEvents, which
                // uses >=.
                if (start.getMillis() + delaySeconds * 1000 > nowMillis) {
                    EmitEvent eventToDisplay = new EmitEvent();
                    eventToDisplay.setLocalEventID(event.getLocalEventID());
                    eventToDisplay.setFaceType(event.getFaceType());
                    eventToDisplay.setTitle(event.getTitle());
                    eventToDisplay.setDtStart(start.getMillis());
                    eventToDisplay.setEventTimeZone(event.getEventTimeZone());
                    eventToDisplay.setCreatedAt(event.getCreatedAt());
                    return eventToDisplay;
                }
            }

            return null;
        } catch (ParseException e) {
            Log.i("Skipped event", event.getTitle());
            return null;
        }
    }

    /**
     * Finds the first occurrence whose end, plus the delay, is still after now. It returns a copy
     * carrying that occurrence's start and end, or null if there is none or the rule fails to
     * parse.
     */
    private static EmitEvent checkEventEndTime(EmitEvent event, long nowMillis, int delaySeconds) {
        // Duration is only accepted in the plain seconds form such as "P3600S", which gives 3600 *
        // 1000 = 3,600,000 ms. Any other form, such as one with hours or a T designator, makes
        // parseLong throw. That exception is not caught here. A null duration also throws.
        String duration = event.getDuration().replace("P", "").replace("S", "");
        long durationMillis = Long.parseLong(duration) * 1000;

        long dtStart = event.getDtStart();

        LocalTime startTime = new LocalTime(dtStart);

        String RRule = "RRULE:" + event.getRRule();

        try {
            LocalDateIterable localDateIterator = LocalDateIteratorFactory.createLocalDateIterable(RRule, new LocalDate(dtStart), DateTimeZone.getDefault(), true);

            for (LocalDate repeatingDate : localDateIterator) {
                DateTime start = repeatingDate.toDateTime(startTime);
                DateTime end = start.plus(durationMillis);

                if (end.getMillis() + delaySeconds * 1000 > nowMillis) {
                    EmitEvent eventToDisplay = new EmitEvent();
                    eventToDisplay.setLocalEventID(event.getLocalEventID());
                    eventToDisplay.setFaceType(event.getFaceType());
                    eventToDisplay.setTitle(event.getTitle());
                    eventToDisplay.setDtStart(start.getMillis());
                    eventToDisplay.setDtEnd(end.getMillis());
                    eventToDisplay.setEventTimeZone(event.getEventTimeZone());
                    eventToDisplay.setCreatedAt(event.getCreatedAt());
                    return eventToDisplay;
                }
            }

            return null;
        } catch (ParseException e) {
            Log.i("Skipped event", event.getTitle());
            return null;
        }
    }

    /**
     * Returns the first occurrence whose start or end, plus the delay, is still after now. An
     * occurrence that has started but not ended is therefore still returned.
     */
    private static EmitEvent checkEventTimes(EmitEvent event, long nowMillis, int delaySeconds) {
        // Same seconds-only duration format as checkEventEndTime: "P1800S" gives 1,800,000 ms.
        String duration = event.getDuration().replace("P", "").replace("S", "");
        long durationMillis = Long.parseLong(duration) * 1000;

        long dtStart = event.getDtStart();

        LocalTime startTime = new LocalTime(dtStart);

        String RRule = "RRULE:" + event.getRRule();

        try {
            LocalDateIterable localDateIterator = LocalDateIteratorFactory.createLocalDateIterable(RRule, new LocalDate(dtStart), DateTimeZone.getDefault(), true);

            for (LocalDate repeatingDate : localDateIterator) {
                DateTime start = repeatingDate.toDateTime(startTime);
                DateTime end = start.plus(durationMillis);

                if (start.getMillis() + delaySeconds * 1000 > nowMillis || end.getMillis() + delaySeconds * 1000 > nowMillis) {
                    EmitEvent eventToDisplay = new EmitEvent();
                    eventToDisplay.setLocalEventID(event.getLocalEventID());
                    eventToDisplay.setFaceType(event.getFaceType());
                    eventToDisplay.setTitle(event.getTitle());
                    eventToDisplay.setDtStart(start.getMillis());
                    eventToDisplay.setDtEnd(end.getMillis());
                    eventToDisplay.setEventTimeZone(event.getEventTimeZone());
                    eventToDisplay.setCreatedAt(event.getCreatedAt());
                    return eventToDisplay;
                }
            }

            return null;
        } catch (ParseException e) {
            Log.i("Skipped event", event.getTitle());
            return null;
        }
    }
}
