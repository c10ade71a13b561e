/*
 * Wraps the Android calendar provider and date/time picker dialogs for the app's event screens.
 * The add, edit and delete methods write CalendarEvent values to CalendarContract.Events. The read
 * methods turn query rows back into CalendarEvent objects. getAllEvents expands each RRULE series
 * into single occurrences up to a month-based horizon, then drops occurrences that cancelled rows
 * mark as removed. The picker dialogs write "EEE, dd MMM yyyy" dates and "HH:mm" times into
 * buttons, and convertToDateTime later parses them back. sortEvents and its three check helpers
 * pick the upcoming EmitEvents and order them by the time each one counts towards.
 */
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
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Has no fields, so every method works only from its arguments, the content resolver and the
 * current clock.
 */
public class CalendarLibrary {

    /**
     * Builds one Events row from the event and inserts it; the provider's result URI is not read,
     * so the caller does not learn the new row id here.
     */
    public static void addEvent(@NonNull Context ctx, @NonNull CalendarEvent calendarEvent) {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarEvent.getCalendarID());
        values.put(CalendarContract.Events.TITLE, calendarEvent.getTitle());
        values.put(CalendarContract.Events.DTSTART, calendarEvent.getDtStart());

        // A non-null duration marks a recurring event: DURATION and RRULE are written and DTEND is
        // left out; otherwise only DTEND is written. getEventByID and the raw queries read rows
        // back by the same split, keyed on RRULE.
        if (calendarEvent.getDuration() != null) {
            values.put(CalendarContract.Events.DURATION, calendarEvent.getDuration());
            values.put(CalendarContract.Events.RRULE, calendarEvent.getRRule());
        }
        else {
            values.put(CalendarContract.Events.DTEND, calendarEvent.getDtEnd());
        }

        // ORIGINAL_ID is only set when the event is an exception to a series; plain events leave
        // the column untouched.
        if (calendarEvent.getOriginalEventID() != null) {
            values.put(CalendarContract.Events.ORIGINAL_ID, calendarEvent.getOriginalEventID());
        }

        values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, calendarEvent.getOriginalInstance());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, calendarEvent.getEventTimeZone());
        values.put(CalendarContract.Events.STATUS, calendarEvent.getEventStatus());
        cr.insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /**
     * Writes the same column set as addEvent, including CALENDAR_ID, but targets the existing row
     * whose id is getEventID() instead of inserting a new one.
     */
    public static void editEvent(@NonNull Context ctx, @NonNull CalendarEvent calendarEvent) {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarEvent.getCalendarID());
        values.put(CalendarContract.Events.TITLE, calendarEvent.getTitle());
        values.put(CalendarContract.Events.DTSTART, calendarEvent.getDtStart());

        if (calendarEvent.getDuration() != null) {
            values.put(CalendarContract.Events.DURATION, calendarEvent.getDuration());
            values.put(CalendarContract.Events.RRULE, calendarEvent.getRRule());
        }
        else {
            values.put(CalendarContract.Events.DTEND, calendarEvent.getDtEnd());
        }

        if (calendarEvent.getOriginalEventID() != null) {
            values.put(CalendarContract.Events.ORIGINAL_ID, calendarEvent.getOriginalEventID());
        }

        values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, calendarEvent.getOriginalInstance());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, calendarEvent.getEventTimeZone());
        values.put(CalendarContract.Events.STATUS, calendarEvent.getEventStatus());
        // The row id is appended to the Events URI, so the null selection and arguments still
        // update only that one row.
        Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEvent.getEventID());
        cr.update(updateUri, values, null, null);
    }

    /**
     * Deletes by row id alone, with no calendar check; the provider's count of deleted rows is
     * ignored.
     */
    public static void deleteEvent(@NonNull Context ctx, @NonNull long EventID) {
        ContentResolver cr = ctx.getContentResolver();
        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, EventID);
        cr.delete(deleteUri, null, null);
    }

    /**
     * Looks up one event by calendar id and event id together and maps it with the same column
     * layout as the raw list queries. It returns null when no row matches.
     */
    public static CalendarEvent getEventByID(@NonNull Activity activity, @NonNull long CalendarID, @NonNull long EventID) {
        Uri uri = CalendarContract.Events.CONTENT_URI;
        // Column order here fixes the cursor indexes used below: 0 calendar id, 1 id, 2 title, 3
        // start, 4 end, 5 duration, 6 rrule, 7 time zone, 8 status, 9 original instance time, 10
        // original id, 11 display colour.
        String[] projection =   new String[]{CalendarContract.Events.CALENDAR_ID, CalendarContract.Events._ID,
                                             CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                                             CalendarContract.Events.DTEND, CalendarContract.Events.DURATION,
                                             CalendarContract.Events.RRULE, CalendarContract.Events.EVENT_TIMEZONE,
                                             CalendarContract.Events.STATUS, CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
                                             CalendarContract.Events.ORIGINAL_ID, CalendarContract.Events.DISPLAY_COLOR};
        String[] whereArgs =    new String[]{Long.toString(CalendarID), Long.toString(EventID)};
        Cursor cursor = activity.getContentResolver().query(uri, projection, "((" + CalendarContract.Events.CALENDAR_ID + " = ?) AND " +
                "(" + CalendarContract.Events._ID + " = ? ))", whereArgs, null);

        // Only the first row is mapped; the cursor is closed before the early return so it is
        // closed on both exit paths.
        while (cursor.moveToNext()) {
            CalendarEvent eventObject = new CalendarEvent();
            eventObject.setCalendarID(cursor.getLong(0));
            eventObject.setEventID(cursor.getLong(1));
            eventObject.setTitle(cursor.getString(2));
            eventObject.setDtStart(cursor.getLong(3));
            // A row with an RRULE gets its duration and no end time, and a row without one gets an
            // end time and no duration, mirroring how addEvent writes them.
            String rrule = cursor.getString(6);
            if (rrule != null) {
                eventObject.setRRule(rrule);
                eventObject.setDuration(cursor.getString(5));
            }
            else {
                eventObject.setDtEnd(cursor.getLong(4));
            }
            eventObject.setEventTimeZone(cursor.getString(7));
            eventObject.setEventStatus(cursor.getInt(8));
            eventObject.setOriginalInstance(cursor.getLong(9));
            eventObject.setOriginalEventID(cursor.getString(10));
            eventObject.setEventColour(cursor.getInt(11) - 16777216); //Subtracts 0x01000000 from the stored colour value.

            cursor.close();
            return eventObject;
        }

        cursor.close();
        return null;
    }

    /**
     * Returns every non-deleted event row in the given calendars. There is no STATUS filter, so
     * cancelled exception rows come back too; getAllEvents skips those itself. An empty calendar
     * list returns an empty list without querying.
     */
    public static ArrayList<CalendarEvent> getRawConfirmedEvents(@NonNull Activity activity, @NonNull ArrayList<String> selectedCalendarObjects) {
        ArrayList<CalendarEvent> eventObjects = new ArrayList<>();

        // With no calendar ids the IN list would have no placeholders, so the query is skipped
        // entirely.
        if (selectedCalendarObjects.size() > 0) {
            Uri uri = CalendarContract.Events.CONTENT_URI;
            String[] projection =   new String[]{CalendarContract.Events.CALENDAR_ID, CalendarContract.Events._ID,
                                                 CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                                                 CalendarContract.Events.DTEND, CalendarContract.Events.DURATION,
                                                 CalendarContract.Events.RRULE, CalendarContract.Events.EVENT_TIMEZONE,
                                                 CalendarContract.Events.STATUS, CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
                                                 CalendarContract.Events.ORIGINAL_ID, CalendarContract.Events.DISPLAY_COLOR};

            // Slot 0 holds the DELETED value and slots 1..n the calendar ids. For ids ["3","7"]
            // the arguments are ["0","3","7"] and the selection ends "IN (?,?)": the last id
            // closes the bracket and the others add "?,".
            String[] whereArgs = new String[selectedCalendarObjects.size() + 1];
            whereArgs[0] = "0";
            String text = CalendarContract.Events.DELETED + " = ? AND " + CalendarContract.Events.CALENDAR_ID + " IN (";
            for (int i = 1; i < selectedCalendarObjects.size() + 1; i++) {
                whereArgs[i] = selectedCalendarObjects.get(i - 1);
                if (i == selectedCalendarObjects.size()) {
                    text += "?)";
                }
                else {
                    text += "?,";
                }
            }

            Cursor cursor = activity.getContentResolver().query(uri, projection, text, whereArgs, null);

            // Each row becomes its own CalendarEvent; unlike getEventByID the loop keeps going and
            // the cursor is closed once after it.
            while (cursor.moveToNext()) {
                CalendarEvent eventObject = new CalendarEvent();
                eventObject.setCalendarID(cursor.getLong(0));
                eventObject.setEventID(cursor.getLong(1));
                eventObject.setTitle(cursor.getString(2));
                eventObject.setDtStart(cursor.getLong(3));
                String rrule = cursor.getString(6);
                if (rrule != null) {
                    eventObject.setRRule(rrule);
                    eventObject.setDuration(cursor.getString(5));
                }
                else {
                    eventObject.setDtEnd(cursor.getLong(4));
                }
                eventObject.setEventTimeZone(cursor.getString(7));
                eventObject.setEventStatus(cursor.getInt(8));
                eventObject.setOriginalInstance(cursor.getLong(9));
                eventObject.setOriginalEventID(cursor.getString(10));
                eventObject.setEventColour(cursor.getInt(11) - 16777216); //Subtracts 0x01000000 from the stored colour value.

                eventObjects.add(eventObject);
            }
            cursor.close();
        }

        return eventObjects;
    }

    /**
     * Returns non-deleted rows whose STATUS equals 2, the value of
     * CalendarContract.Events.STATUS_CANCELED, within the given calendars. getAllEvents uses these
     * rows to remove single occurrences from expanded series.
     */
    public static ArrayList<CalendarEvent> getRawCancelledEvents(@NonNull Activity activity, @NonNull ArrayList<String> selectedCalendarObjects) {
        ArrayList<CalendarEvent> eventObjects = new ArrayList<>();

        if (selectedCalendarObjects.size() > 0) {
            Uri uri = CalendarContract.Events.CONTENT_URI;
            String[] projection =   new String[]{CalendarContract.Events.CALENDAR_ID, CalendarContract.Events._ID,
                                                 CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                                                 CalendarContract.Events.DTEND, CalendarContract.Events.DURATION,
                                                 CalendarContract.Events.RRULE, CalendarContract.Events.EVENT_TIMEZONE,
                                                 CalendarContract.Events.STATUS, CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
                                                 CalendarContract.Events.ORIGINAL_ID, CalendarContract.Events.DISPLAY_COLOR};

            // Two fixed arguments come first, so calendar ids fill slots 2..n+1. For three ids the
            // array has five slots, and i runs 2, 3, 4, closing the bracket at i = 4, which equals
            // size + 1.
            String[] whereArgs = new String[selectedCalendarObjects.size() + 2];
            whereArgs[0] = "0";
            whereArgs[1] = "2";
            String text = CalendarContract.Events.DELETED + " = ? AND " + CalendarContract.Events.STATUS + " = ? AND " + CalendarContract.Events.CALENDAR_ID + " IN (";
            for (int i = 2; i < selectedCalendarObjects.size() + 2; i++) {
                whereArgs[i] = selectedCalendarObjects.get(i - 2);
                if (i == selectedCalendarObjects.size() + 1) {
                    text += "?)";
                }
                else {
                    text += "?,";
                }
            }

            Cursor cursor = activity.getContentResolver().query(uri, projection, text, whereArgs, null);

            while (cursor.moveToNext()) {
                CalendarEvent eventObject = new CalendarEvent();
                eventObject.setCalendarID(cursor.getLong(0));
                eventObject.setEventID(cursor.getLong(1));
                eventObject.setTitle(cursor.getString(2));
                eventObject.setDtStart(cursor.getLong(3));
                String rrule = cursor.getString(6);
                if (rrule != null) {
                    eventObject.setRRule(rrule);
                    eventObject.setDuration(cursor.getString(5));
                }
                else {
                    eventObject.setDtEnd(cursor.getLong(4));
                }
                eventObject.setEventTimeZone(cursor.getString(7));
                eventObject.setEventStatus(cursor.getInt(8));
                eventObject.setOriginalInstance(cursor.getLong(9));
                eventObject.setOriginalEventID(cursor.getString(10));
                eventObject.setEventColour(cursor.getInt(11) - 16777216); //Subtracts 0x01000000 from the stored colour value.

                eventObjects.add(eventObject);
            }
            cursor.close();
        }

        return eventObjects;
    }

    /**
     * Returns the events to show up to the end of the month after the one holding date. Single
     * events pass through as they are. Each recurring series becomes one CalendarEvent per
     * occurrence, and occurrences that a cancelled exception row points at are then removed.
     */
    public static ArrayList<CalendarEvent> getAllEvents(@NonNull Activity activity, @NonNull ArrayList<String> selectedCalendarObjects, @NonNull DateTime date) {
        ArrayList<CalendarEvent> rawEvents = getRawConfirmedEvents(activity, selectedCalendarObjects);
        ArrayList<CalendarEvent> mergedEvents = new ArrayList<>();

        // Sets the horizon to the first millisecond of date's month, moves forward two months and
        // steps back one millisecond. Any day in March gives 23:59:59.999 on the last day of
        // April, in the default zone.
        DateTime dateMax = new DateTime().withYear(date.getYear()).withMonthOfYear(date.getMonthOfYear()).withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).plusMonths(2).minusMillis(1);

        //Loop through all events
        for (CalendarEvent event : rawEvents) {
            // A cancelled row only marks an occurrence removed from its series (matched below),
            // so it is not an event of its own.
            if (event.getEventStatus() == CalendarContract.Events.STATUS_CANCELED) {
                continue;
            }
            // Non-recurring events have no lower bound, so past single events are kept; only
            // events starting after the horizon are dropped.
            if (event.getRRule() == null) {
                if (event.getDtStart() <= dateMax.getMillis()) {
                    mergedEvents.add(event);
                }
            }

            else {
                DateTime eventStartTime = new DateTime(event.getDtStart());
                // The iterator factory parses RFC 2445 content lines, so the stored rule text
                // needs the "RRULE:" name in front of it.
                String rRULE = "RRULE:" + event.getRRule();

                try {
                    //Get a date iterator to see when the event happens.
                    LocalDateIterable ldi = LocalDateIteratorFactory.createLocalDateIterable(rRULE, eventStartTime.toLocalDate(), DateTimeZone.getDefault(), true);

                    for (LocalDate occurrence : ldi) {
                        // The iterator yields dates only, so each occurrence gets the series
                        // start's hour and minute. Seconds and milliseconds come out as zero
                        // because toDate gives the start of that day.
                        DateTime occurrenceDateTime = new DateTime(occurrence.toDate()).withHourOfDay(eventStartTime.getHourOfDay()).withMinuteOfHour(eventStartTime.getMinuteOfHour());

                        // Occurrences come in date order, so the first one past the horizon ends
                        // the series. This also stops rules with no COUNT or UNTIL from looping
                        // forever.
                        if (occurrenceDateTime.getMillis() > dateMax.getMillis()) {
                            break;
                        }
                        else {
                            // Each copy keeps the series' event id, so a cancelled row's
                            // ORIGINAL_ID can find it below, together with its start time.
                            CalendarEvent e = new CalendarEvent();
                            e.setDtStart(occurrenceDateTime.getMillis());
                            // Each occurrence lasts as long as the series' duration.
                            e.setDtEnd(occurrenceDateTime.getMillis() + event.getDurationMillis());
                            e.setCalendarID(event.getCalendarID());
                            e.setEventID(event.getEventID());
                            e.setTitle(event.getTitle());
                            e.setRRule(event.getRRule());
                            e.setDuration(event.getDuration());
                            e.setEventTimeZone(event.getEventTimeZone());
                            e.setEventStatus(event.getEventStatus());
                            e.setOriginalInstance(event.getOriginalInstance());
                            e.setOriginalEventID(event.getOriginalEventID());
                            e.setEventColour(event.getEventColour());

                            mergedEvents.add(e);
                        }
                    }
                }
                catch (ParseException err) {
                    Log.i("Skipped event", event.getTitle());
                }
            }
        }

        // Cancelled rows are only read after the whole list has been expanded, because they match
        // against the occurrences built above.
        ArrayList<CalendarEvent> cancelledEvents = getRawCancelledEvents(activity, selectedCalendarObjects);

        for (CalendarEvent cancelledEvent : cancelledEvents) {
            try {
                // A cancelled row with a null or non-numeric ORIGINAL_ID throws here; the catch
                // prints it and moves on to the next cancelled row.
                long cancelledID = Long.parseLong(cancelledEvent.getOriginalEventID());
                long originalTime = cancelledEvent.getOriginalInstance();

                for (CalendarEvent e : mergedEvents) {
                    // An occurrence is removed only when both the series id and the exact start
                    // millis match ORIGINAL_INSTANCE_TIME. An occurrence built at a different time
                    // of day or second from the original instance will not match.
                    if (cancelledID == e.getEventID() && originalTime == e.getDtStart()) {
                       mergedEvents.remove(e);
                       // Breaking right after the remove means the for-each iterator is never
                       // advanced over the changed list, which would otherwise throw
                       // ConcurrentModificationException. At most one occurrence goes per
                       // cancelled row.
                       break;
                    }
                }
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }

        return mergedEvents;
    }

    /**
     * Lists every calendar the provider returns, with no selection, mapping id, display name,
     * account name and type, and colour.
     */
    public static ArrayList<CalendarList> getCalendarObjects(@NonNull Context ctx) {
        ArrayList<CalendarList> CalendarObjects = new ArrayList<>();

        String[] projection =   new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                                             CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE,
                                             CalendarContract.Calendars.CALENDAR_COLOR};
        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = cr.query(uri, projection, null, null, null);

        while (cursor.moveToNext()) {
            CalendarList calObj = new CalendarList();
            calObj.setID(cursor.getLong(0));
            calObj.setDisplayName(cursor.getString(1));
            calObj.setAccountName(cursor.getString(2));
            calObj.setAccountType(cursor.getString(3));
            calObj.setColour(cursor.getInt(4) - 16777216); //Subtracts 0x01000000 from the stored colour value.

            CalendarObjects.add(calObj);
        }
        cursor.close();

        return CalendarObjects;
    }

    /**
     * Same mapping as the overload above, but only for calendars whose _ID is one of the given
     * strings.
     */
    public static ArrayList<CalendarList> getCalendarObjects(@NonNull Context ctx, @NonNull ArrayList<String> accountNames) {
        ArrayList<CalendarList> CalendarObjects = new ArrayList<>();

        String[] projection =   new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                                             CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE,
                                             CalendarContract.Calendars.CALENDAR_COLOR};
        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        // For two values the selection reads "(_id IN (?,?))": the last value adds "?))" and
        // closes both brackets, the others add "?,".
        String text = "(" + CalendarContract.Calendars._ID + " IN (";

        String[] whereArgs = new String[accountNames.size()];
        for (int j = 0; j < accountNames.size(); j++) {
            whereArgs[j] = accountNames.get(j);
            if (j == accountNames.size() - 1) {
                text += "?))";
            }
            else {
                text += "?,";
            }
        }

        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = cr.query(uri, projection, text, whereArgs, null);

        while (cursor.moveToNext()) {
            CalendarList calObj = new CalendarList();
            calObj.setID(cursor.getLong(0));
            calObj.setDisplayName(cursor.getString(1));
            calObj.setAccountName(cursor.getString(2));
            calObj.setAccountType(cursor.getString(3));
            calObj.setColour(cursor.getInt(4) - 16777216); //Subtracts 0x01000000 from the stored colour value.

            CalendarObjects.add(calObj);
        }
        cursor.close();

        return CalendarObjects;
    }

    /**
     * Collects each distinct ACCOUNT_NAME across all calendars, keeping the order in which names
     * first appear.
     */
    public static ArrayList<String> getCalendarAccountNames(@NonNull Context ctx) {
        String[] projection =   new String[]{CalendarContract.Calendars.ACCOUNT_NAME};
        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = cr.query(uri, projection, null, null, null);

        ArrayList<String> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            // indexOf makes this a linear scan per row, so duplicate names from several calendars
            // of one account are added only once.
            if (list.indexOf(name) < 0) {
                list.add(name);
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Opens a date picker on today and writes the chosen date into the button as "EEE, dd MMM
     * yyyy".
     */
    public static void showDatePickerDialog(@NonNull Context ctx, @NonNull Button btn) {
        final Button button = btn;

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
            {
                DateTimeFormatter dateFormat = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
                // DatePicker months run 0-11 and Joda months run 1-12, hence the +1. The current
                // time of day is carried along but is not formatted.
                DateTime dt = new DateTime().withDate(year, month + 1, dayOfMonth);
                String formattedDate = dt.toString(dateFormat);
                button.setText(formattedDate);
            }
        };

        // Calendar.MONTH is already 0-based, matching what DatePickerDialog expects, so no
        // adjustment is needed here.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datepickerdialog = new DatePickerDialog(ctx, R.style.DateTimePickerTheme, listener, year, month, day);
        datepickerdialog.show();
    }

    /**
     * Picks a new start or end date for a start/end pair of date and time buttons and keeps end
     * after start by moving the end. All four buttons must already hold text in the "EEE, dd MMM
     * yyyy" and "HH:mm" formats, or parsing throws.
     */
    public static void showDatePickerDialog(@NonNull Context ctx, @NonNull Button btn_startDate, @NonNull Button btn_endDate, @NonNull Button btn_startTime, @NonNull Button btn_endTime ,@NonNull boolean isStartButton) {
        final Button button_startDate = btn_startDate;
        final Button button_endDate = btn_endDate;
        final Button button_startTime = btn_startTime;
        final Button button_endTime = btn_endTime;
        final boolean isStart = isStartButton;

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
            {
                DateTimeFormatter date_formatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
                DateTimeFormatter time_formatter = DateTimeFormat.forPattern("HH:mm");
                // Date and time are parsed as one string with no separator, so date text and time
                // text are joined directly, e.g. "Tue, 12 Mar 2024" + "10:00".
                DateTimeFormatter datetime_formatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy" + "HH:mm");

                DateTime selectedDate = new DateTime().withDate(year, month + 1, dayOfMonth);

                if (isStart) {
                    String startDate = selectedDate.toString(date_formatter);
                    String startTime = button_startTime.getText().toString();
                    String endDate = button_endDate.getText().toString();
                    String endTime = button_endTime.getText().toString();

                    DateTime start = datetime_formatter.parseDateTime(startDate + startTime);
                    DateTime end = datetime_formatter.parseDateTime(endDate + endTime);

                    // When the new start is after the end, the end moves to one hour after the
                    // start. For a start of 12 Mar 10:00 against an end of 11 Mar 09:00, the end
                    // becomes 12 Mar 11:00. A start equal to the end is left as it is.
                    if (start.isAfter(end)) {
                        end = start.plusHours(1);
                    }

                    // All four buttons are rewritten; only the start date and, if moved, the end
                    // actually change.
                    button_startDate.setText(startDate);
                    button_startTime.setText(startTime);
                    button_endDate.setText(end.toString(date_formatter));
                    button_endTime.setText(end.toString(time_formatter));
                }
                else {
                    String startDate = button_startDate.getText().toString();
                    String startTime = button_startTime.getText().toString();
                    String endDate = selectedDate.toString(date_formatter);
                    String endTime = button_endTime.getText().toString();

                    DateTime start = datetime_formatter.parseDateTime(startDate + startTime);
                    DateTime end = datetime_formatter.parseDateTime(endDate + endTime);

                    // On the end side, an end before or equal to the start is pushed to start plus
                    // one hour, so this branch never leaves a zero-length event.
                    if (end.isBefore(start) || end.isEqual(start)) {
                        end = start.plusHours(1);
                    }

                    String newEndDate = end.toString(date_formatter);
                    String newEndTime = end.toString(time_formatter);

                    button_startDate.setText(startDate);
                    button_startTime.setText(startTime);
                    button_endDate.setText(newEndDate);
                    button_endTime.setText(newEndTime);
                }
            }
        };

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datepickerdialog = new DatePickerDialog(ctx, R.style.DateTimePickerTheme, listener, year, month, day);
        datepickerdialog.show();
    }

    /**
     * Opens a date picker for the recurrence end, starting on the date shown in btn and writing
     * the choice into the text field rather than the button.
     */
    public static void showDatePickerDialog(@NonNull Context ctx, @NonNull Button btn, @NonNull EditText et_recurrence_end_date) {
        final Button button = btn;
        final EditText et_end_date = et_recurrence_end_date;

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
            {
                DateTimeFormatter dateFormat = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
                DateTime dt = new DateTime().withDate(year, month + 1, dayOfMonth);
                String formattedDate = dt.toString(dateFormat);
                et_end_date.setText(formattedDate);
            }
        };

        String text = button.getText().toString();
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
        // The button text must be in "EEE, dd MMM yyyy" format. With no time fields the parsed
        // value is midnight of that day in the default zone.
        DateTime date = formatter.parseDateTime(text);

        int year = date.getYear();
        // Converts Joda's 1-12 month back to the picker's 0-11.
        int month = date.getMonthOfYear() - 1;
        int day = date.getDayOfMonth();

        DatePickerDialog datepickerdialog = new DatePickerDialog(ctx, R.style.DateTimePickerTheme, listener, year, month, day);
        // Days before the button's date cannot be chosen, so the recurrence end cannot fall before
        // that date.
        datepickerdialog.getDatePicker().setMinDate(date.getMillis());
        datepickerdialog.show();
    }

    /**
     * Opens a 24-hour time picker on the next quarter hour from now and writes the chosen time
     * into the button as "HH:mm".
     */
    public static void showTimePickerDialog(@NonNull Context ctx, @NonNull Button btn) {
        final Button btn_time = btn;

        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                String time = String.format(Locale.UK, "%02d:%02d", hourOfDay, minute); //Makes sure the string is in 24 hour format no matter what.
                btn_time.setText(time);
            }
        };

        Calendar c = Calendar.getInstance();
        // Rounds up to the next quarter hour, moving forward even when already on one. At 14:37,
        // 37/15 = 2, then (2+1)*15 = 45 gives 14:45. At 14:50, (3+1)*15 = 60 becomes 0, so the
        // hour is bumped below and gives 15:00.
        int minutes = (((c.get(Calendar.MINUTE) / 15) + 1) * 15) % 60;
        int hours;
        if (minutes == 0) {
            hours = c.get(Calendar.HOUR_OF_DAY) + 1;
        }
        else {
            hours = c.get(Calendar.HOUR_OF_DAY);
        }
        // Wraps 24 to 0, so 23:50 opens at 00:00. Only hour and minute go to the dialog, so no
        // date changes here.
        hours = hours % 24;

        TimePickerDialog tpd = new TimePickerDialog(ctx, R.style.DateTimePickerTheme, listener, hours, minutes, true);
        tpd.show();
    }

    /**
     * Picks a new start or end time for a start/end pair. It opens on the next quarter hour as
     * above and keeps the pair ordered by moving whichever side was not picked.
     */
    public static void showTimePickerDialog(@NonNull Context ctx, @NonNull Button btn_startDate, @NonNull Button btn_endDate, @NonNull Button btn_startTime, @NonNull Button btn_endTime, @NonNull boolean isStartButton) {
        final Button button_startDate = btn_startDate;
        final Button button_endDate = btn_endDate;
        final Button button_startTime = btn_startTime;
        final Button button_endTime = btn_endTime;
        final boolean isStart = isStartButton;

        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                DateTimeFormatter date_formatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
                DateTimeFormatter time_formatter = DateTimeFormat.forPattern("HH:mm");
                DateTimeFormatter datetime_formatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy" + "HH:mm");

                if (isStart) {
                    String startDate = button_startDate.getText().toString();
                    String startTime = String.format(Locale.UK, "%02d:%02d", hourOfDay, minute); //Makes sure the string is in 24 hour format no matter what.
                    String endDate = button_endDate.getText().toString();
                    String endTime = button_endTime.getText().toString();

                    DateTime start = datetime_formatter.parseDateTime(startDate + startTime);
                    DateTime end = datetime_formatter.parseDateTime(endDate + endTime);

                    // A start time on or after the end pushes the end to one hour after the new
                    // start, which may roll the end date over midnight.
                    if (start.isAfter(end) || start.isEqual(end)) {
                        end = start.plusHours(1);
                    }

                    String newEndDate = end.toString(date_formatter);
                    String newEndTime = end.toString(time_formatter);

                    button_startDate.setText(startDate);
                    button_startTime.setText(startTime);
                    button_endDate.setText(newEndDate);
                    button_endTime.setText(newEndTime);
                }
                else {
                    String startDate = button_startDate.getText().toString();
                    String startTime = button_startTime.getText().toString();
                    String endDate = button_endDate.getText().toString();
                    String endTime = String.format(Locale.UK, "%02d:%02d", hourOfDay, minute); //Makes sure the string is in 24 hour format no matter what.

                    DateTime start = datetime_formatter.parseDateTime(startDate + startTime);
                    DateTime end = datetime_formatter.parseDateTime(endDate + endTime);

                    // An end time before the start pulls the start back to one hour before the
                    // end. For a start of 10:00 and a new end of 09:30 on the same day, the start
                    // becomes 08:30. An end equal to the start is kept.
                    if (end.isBefore(start)) {
                        start = end.minusHours(1);
                    }

                    String newStartDate = start.toString(date_formatter);
                    String newStartTime = start.toString(time_formatter);

                    button_startDate.setText(newStartDate);
                    button_startTime.setText(newStartTime);
                    button_endDate.setText(endDate);
                    button_endTime.setText(endTime);
                }
            }
        };

        Calendar c = Calendar.getInstance();
        int minutes = (((c.get(Calendar.MINUTE) / 15) + 1) * 15) % 60;
        int hours;
        if (minutes == 0) {
            hours = c.get(Calendar.HOUR_OF_DAY) + 1;
        }
        else {
            hours = c.get(Calendar.HOUR_OF_DAY);
        }
        hours = hours % 24;

        TimePickerDialog tpd = new TimePickerDialog(ctx, R.style.DateTimePickerTheme, listener, hours, minutes, true);
        tpd.show();
    }

    /**
     * Turns the date and time text written by the pickers into epoch millis, reading the
     * wall-clock time in the given zone. An unknown zone id makes forID throw.
     */
    public static long convertToDateTime(@NonNull TextView date, @NonNull TextView time, String timeZone) { //Returns the millis.
        DateTimeZone tz = DateTimeZone.forID(timeZone);
        DateTimeFormatter dtf_timezone = DateTimeFormat.forPattern("EEE, dd MMM yyyy" + "HH:mm");

        String dateString = date.getText().toString();
        String timeString = time.getText().toString();
        // Parsing into a LocalDateTime keeps the text zone-free, so the device zone does not shift
        // the time before the event's own zone is applied.
        LocalDateTime localDateTime = LocalDateTime.parse(dateString + timeString, dtf_timezone);
        Log.i("DateTime", localDateTime.toString());
        // The same wall time gives different millis per zone. 09:30 read in a zone at UTC+1
        // returns the instant of 08:30 UTC.
        DateTime dateTime = localDateTime.toDateTime(tz);
        Log.i("DateTime", dateTime.toString());

        return dateTime.getMillis();
    }

    /**
     * Builds a display list of Joda's time zone ids with their standard offsets and a city label.
     * It fills the parallel lists of TimezoneList, then calls sortByOffset once all entries are
     * in.
     */
    public static TimezoneList getTimezoneObjects() {
        TimezoneList list = new TimezoneList();

        for (String id : DateTimeZone.getAvailableIDs()) {
            // Ids containing "GMT" are left out, so the list only holds named region zones.
            if (!id.contains("GMT")) {
                TimeZone tz = TimeZone.getTimeZone(id);
                // getRawOffset gives the standard offset and ignores daylight saving, so the label
                // shows the same offset all year.
                int rawOffset = tz.getRawOffset();
                // toHours truncates toward zero and the minutes part is taken as an absolute
                // value. For a -03:30 zone the offset is -12600000 ms, hours is -3 and minutes is
                // |-210 - (-180)| = 30, giving "(GMT-3:30)".
                long hours = TimeUnit.MILLISECONDS.toHours(rawOffset);
                long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) -
                        TimeUnit.HOURS.toMinutes(hours));
                // Takes the text after the last slash with underscores turned into spaces, so
                // "America/St_Johns" becomes "St Johns". An id with no slash is used whole.
                String city = id.substring(id.lastIndexOf("/") + 1).replace("_", " ");

                String displayName;
                if (hours >= 0) {
                    // Negative hours already carry their minus sign, so only the non-negative
                    // branch adds "+".
                    displayName = String.format(Locale.UK, "(GMT+%d:%02d) %s", hours, minutes, city);
                }
                else {
                    displayName = String.format(Locale.UK, "(GMT%d:%02d) %s", hours, minutes, city);
                }

                // The five add calls run together for each zone, so index i in every list refers
                // to the same zone.
                list.addTimezoneID(id);
                list.addDisplayName(displayName);
                list.addRawOffset(rawOffset);
                list.addHourOffset(hours);
                list.addMinuteOffset(minutes);
            }
        }

        list.sortByOffset();

        return list;
    }

    /**
     * Reports whether one occurrence of a recurring event would still be running when the next
     * starts. It checks the first seven occurrences against the single-event length end minus
     * start. A rule that fails to parse, or yields fewer than two occurrences, returns false.
     */
    public static boolean isOverlapped(String rRule, long startTime, long endTime) {
        long duration = endTime - startTime;
        // Every occurrence starts at this time of day in the default zone, on its own date.
        LocalTime start = new LocalTime(startTime);
        String rRULE = "RRULE:" + rRule;

        ArrayList<DateTime> startDates = new ArrayList<>();
        try {
            //Get a date iterator to see when the event happens.
            LocalDateIterable ldi = LocalDateIteratorFactory.createLocalDateIterable(rRULE, new LocalDate(startTime), DateTimeZone.getDefault(), true);

            // count is 1 for the first occurrence added and the loop breaks after the one added at
            // count 7, so at most seven start times are collected.
            int count = 1;
            for (LocalDate occurrence : ldi) {
                startDates.add(occurrence.toDateTime(start));
                if (count > 6) {
                    break;
                }
                count++;
            }
        }
        catch (ParseException err) {

        }

        // Each gap between neighbouring occurrences is compared with the duration. A daily rule
        // gives gaps of about 24 hours, so a 25-hour event returns true and a 23-hour event
        // returns false.
        if (startDates.size() > 1) {
            for (int i = 1; i < startDates.size(); i++) {
                DateTime date_1 = startDates.get(i);
                DateTime date_2 = startDates.get(i - 1);

                long millisDiff = date_1.getMillis() - date_2.getMillis();
                if (duration > millisDiff) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Picks upcoming events and orders them by the time each one's face counts towards: the end
     * for progress and end countdowns, the start for start countdowns. margin is in seconds and
     * keeps events that passed no more than that long ago. Cycle events are turned into start or
     * end countdowns here, and at most ten events are returned.
     */
    public static ArrayList<EmitEvent> sortEvents(ArrayList<EmitEvent> events, int margin) {
        ArrayList<EmitEvent> results = new ArrayList<>();
        // startTimes and eventQueue are appended together, so index i in one always belongs to
        // index i in the other; the index sort below relies on this.
        ArrayList<Long> startTimes = new ArrayList<>();

        // Event times are epoch millis, so the zone given here does not change the comparisons; it
        // only fixes how "now" is constructed.
        long utcNow = new DateTime(DateTimeZone.UTC).getMillis();
        ArrayList<EmitEvent> eventQueue = new ArrayList<>();

        for (EmitEvent event : events) {
            if (event.getRRule() == null || event.getRRule().equals("")) {
                if (event.getFaceType() == EmitEvent.FACETYPE_PROGRESS || event.getFaceType() == EmitEvent.FACETYPE_COUNTDOWN_END) {
                    // With margin 300, an event ending at 11:57 is still kept at 12:00, because
                    // 11:57 plus five minutes is later than now.
                    if (event.getDtEnd() + (margin * 1000) >= utcNow) {
                        startTimes.add(event.getDtEnd());
                        eventQueue.add(event);
                    }
                }

                else if (event.getFaceType() == EmitEvent.FACETYPE_COUNTDOWN_START) {
                    if (event.getDtStart() + (margin * 1000) >= utcNow) {
                        startTimes.add(event.getDtStart());
                        eventQueue.add(event);
                    }
                }

                else if (event.getFaceType() == EmitEvent.FACETYPE_CYCLE) {
                    // A cycle event counts to its start until the start passes, then counts to its
                    // end. Once both have passed it is dropped. setFaceType changes the caller's
                    // object, not a copy.
                    long deviation = margin * 1000;
                    if (event.getDtStart() + deviation >= utcNow) {
                        event.setFaceType(EmitEvent.FACETYPE_COUNTDOWN_START);
                        startTimes.add(event.getDtStart());
                        eventQueue.add(event);
                    }
                    else if (event.getDtEnd() + deviation >= utcNow) {
                        event.setFaceType(EmitEvent.FACETYPE_COUNTDOWN_END);
                        startTimes.add(event.getDtEnd());
                        eventQueue.add(event);
                    }
                }
            }

            else {
                // Recurring events are replaced by a new EmitEvent for their next relevant
                // occurrence; a null from a helper means none was found and the event is skipped.
                if (event.getFaceType() == EmitEvent.FACETYPE_PROGRESS || event.getFaceType() == EmitEvent.FACETYPE_COUNTDOWN_END) {
                    EmitEvent result = checkEventEndTime(event, utcNow, margin);
                    if (result != null) {
                        startTimes.add(result.getDtEnd());
                        eventQueue.add(result);
                    }
                }

                else if (event.getFaceType() == EmitEvent.FACETYPE_COUNTDOWN_START) {
                    EmitEvent result = checkEventStartTime(event, utcNow, margin);
                    if (result != null) {
                        startTimes.add(result.getDtStart());
                        eventQueue.add(result);
                    }
                }

                else if (event.getFaceType() == EmitEvent.FACETYPE_CYCLE) {
                    // checkEventTimes only returns an occurrence whose start or end plus margin is
                    // after now, so one of the two branches below always matches and the two lists
                    // stay the same length.
                    EmitEvent result = checkEventTimes(event, utcNow, margin);
                    if (result != null) {
                        long deviation = margin * 1000;
                        if (result.getDtStart() + deviation >= utcNow) {
                            result.setFaceType(EmitEvent.FACETYPE_COUNTDOWN_START);
                            startTimes.add(result.getDtStart());
                        }
                        else if (result.getDtEnd() + deviation >= utcNow) {
                            result.setFaceType(EmitEvent.FACETYPE_COUNTDOWN_END);
                            startTimes.add(result.getDtEnd());
                        }
                        eventQueue.add(result);
                    }
                }
            }
        }

        // IndexSorter works on the key times, and its index order then picks from eventQueue; the
        // queue itself is never reordered.
        Long[] startTimesArray = startTimes.toArray(new Long[startTimes.size()]);
        IndexSorter<Long> indexSorter = new IndexSorter<>(startTimesArray);
        indexSorter.sort();
        Integer[] order = indexSorter.getIndexes();

        for (int i : order) {
            results.add(eventQueue.get(i));
            // Stops at ten results, so any further events in the order are left out.
            if (results.size() == 10) {
                break;
            }
        }

        return results;
    }

    /**
     * Finds the first occurrence of a recurring event whose start plus margin is after now. It
     * returns a new EmitEvent with that start and with the id, face type, title, zone, creation
     * time and extra reminders copied over. It returns null if the rule fails to parse or runs out
     * before now.
     */
    private static EmitEvent checkEventStartTime(EmitEvent event, long utcNow, int margin) {
        EmitEvent result = null;

        long rawDateTime = event.getDtStart();
        // The series start's time of day in the default zone is reused for every occurrence date
        // below.
        LocalTime localTime = new LocalTime(rawDateTime);

        String rRULE = "RRULE:" + event.getRRule();
        try {
            //Get a list of each instance the event happens on.
            LocalDateIterable ldi = LocalDateIteratorFactory.createLocalDateIterable(rRULE, new LocalDate(rawDateTime), DateTimeZone.getDefault(), true);

            for (LocalDate occurrence : ldi) {
                DateTime startDateTime = occurrence.toDateTime(localTime);
                long start = startDateTime.getMillis();

                // The comparison is strict, so an occurrence whose start plus margin equals now
                // exactly is passed over.
                if (start + (margin * 1000) > utcNow) {
                    result = new EmitEvent();
                    result.setLocalEventID(event.getLocalEventID());
                    result.setFaceType(event.getFaceType());
                    result.setTitle(event.getTitle());
                    result.setDtStart(startDateTime.getMillis());
                    result.setEventTimeZone(event.getEventTimeZone());
                    result.setCreatedAt(event.getCreatedAt());
                    result.setExtraReminders(event.getExtraReminders());

                    // Occurrences come in date order, so the first match is the next relevant one
                    // and the search stops there.
                    break;
                }
            }
        }
        catch (ParseException err) {
            Log.i("Skipped event", event.getTitle());
        }

        return result;
    }

    /**
     * Like checkEventStartTime, but tests the end of each occurrence, start plus the stored
     * duration, against now, and sets both start and end on the result.
     */
    private static EmitEvent checkEventEndTime(EmitEvent event, long utcNow, int margin) {
        EmitEvent result = null;

        // Expects the duration in the form "P<seconds>S". "P3600S" strips to 3600 and becomes
        // 3,600,000 ms; any other letters left in the text would make parseLong throw.
        long duration = Long.parseLong(event.getDuration().replace("P", "").replace("S", "")) * 1000;

        long rawDateTime = event.getDtStart();
        LocalTime localTime = new LocalTime(rawDateTime);

        String rRULE = "RRULE:" + event.getRRule();
        try {
            //Get a list of each instance the event happens on.
            LocalDateIterable ldi = LocalDateIteratorFactory.createLocalDateIterable(rRULE, new LocalDate(rawDateTime), DateTimeZone.getDefault(), true);

            for (LocalDate occurrence : ldi) {
                DateTime startDateTime = occurrence.toDateTime(localTime);
                // Adding fixed millis keeps the occurrence exactly that long even across a
                // daylight-saving change.
                DateTime endDateTime = startDateTime.plus(duration);
                long end = endDateTime.getMillis();

                if (end + (margin * 1000) > utcNow) {
                    result = new EmitEvent();
                    result.setLocalEventID(event.getLocalEventID());
                    result.setFaceType(event.getFaceType());
                    result.setTitle(event.getTitle());
                    result.setDtStart(startDateTime.getMillis());
                    result.setDtEnd(endDateTime.getMillis());
                    result.setEventTimeZone(event.getEventTimeZone());
                    result.setCreatedAt(event.getCreatedAt());
                    result.setExtraReminders(event.getExtraReminders());

                    break;
                }
            }
        }
        catch (ParseException err) {
            Log.i("Skipped event", event.getTitle());
        }

        return result;
    }

    /**
     * Returns the first occurrence whose start or end, each plus margin, is after now, so an
     * occurrence still in progress is chosen before the next one. The duration must have the same
     * "P<seconds>S" form as in checkEventEndTime.
     */
    private static EmitEvent checkEventTimes(EmitEvent event, long utcNow, int margin) {
        EmitEvent result = null;

        long duration = Long.parseLong(event.getDuration().replace("P", "").replace("S", "")) * 1000;

        long rawDateTime = event.getDtStart();
        LocalTime localTime = new LocalTime(rawDateTime);

        String rRULE = "RRULE:" + event.getRRule();
        try {
            //Get a list of each instance the event happens on.
            LocalDateIterable ldi = LocalDateIteratorFactory.createLocalDateIterable(rRULE, new LocalDate(rawDateTime), DateTimeZone.getDefault(), true);

            for (LocalDate occurrence : ldi) {
                DateTime startDateTime = occurrence.toDateTime(localTime);
                DateTime endDateTime = startDateTime.plus(duration);

                long start = startDateTime.getMillis();
                long end = endDateTime.getMillis();

                // Checking the end as well as the start lets sortEvents still switch this
                // occurrence to an end countdown after its start has passed.
                if (start + (margin * 1000) > utcNow || end + (margin * 1000) > utcNow) {
                    result = new EmitEvent();
                    result.setLocalEventID(event.getLocalEventID());
                    result.setFaceType(event.getFaceType());
                    result.setTitle(event.getTitle());
                    result.setDtStart(startDateTime.getMillis());
                    result.setDtEnd(endDateTime.getMillis());
                    result.setEventTimeZone(event.getEventTimeZone());
                    result.setCreatedAt(event.getCreatedAt());
                    result.setExtraReminders(event.getExtraReminders());

                    break;
                }
            }
        }
        catch (ParseException err) {
            Log.i("Skipped event", event.getTitle());
        }

        return result;
    }
}
