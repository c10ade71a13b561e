/*
 * STAND-IN: the device's calendar provider (authority com.android.calendar), which Robolectric
 * does not provide. It keeps the Calendars and Events columns that the phone app reads and writes
 * in SQLite and answers query, insert, update and delete on calendars, events and events/<id>,
 * with the selection and its arguments applied as given. An event's display colour is its
 * calendar's colour. Register it with Robolectric.setupContentProvider(CalendarProvider.class,
 * CalendarContract.AUTHORITY).
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int EVENT_ID = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("com.android.calendar", "calendars", CALENDARS);
        MATCHER.addURI("com.android.calendar", "events", EVENTS);
        MATCHER.addURI("com.android.calendar", "events/#", EVENT_ID);
    }

    private SQLiteOpenHelper helper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // A null name makes SQLiteOpenHelper keep the database in memory, so calendars and
            // events last only as long as this provider instance, while the device's provider
            // keeps them on disk.
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.ACCOUNT_NAME + " TEXT, "
                    + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.CALENDAR_COLOR + " INTEGER)");
            db.execSQL("CREATE TABLE EventRows (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DTSTART + " INTEGER, "
                    + Events.DTEND + " INTEGER, " + Events.DURATION + " TEXT, " + Events.RRULE + " TEXT, "
                    + Events.EVENT_TIMEZONE + " TEXT, " + Events.STATUS + " INTEGER, "
                    + Events.ORIGINAL_INSTANCE_TIME + " INTEGER, " + Events.ORIGINAL_ID + " TEXT, "
                    + Events.DELETED + " INTEGER NOT NULL DEFAULT 0)");
            // In this stub the view gives every event its calendar's colour; on a device, an
            // event's own colour is shown when one is set.
            db.execSQL("CREATE VIEW Events AS SELECT EventRows.*, Calendars." + Calendars.CALENDAR_COLOR + " AS "
                    + Events.DISPLAY_COLOR + " FROM EventRows JOIN Calendars ON EventRows." + Events.CALENDAR_ID
                    + " = Calendars." + Calendars._ID);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    /** On events/<id>, the selection is narrowed to that row: its id comes first among the arguments. */
    private static String where(Uri uri, String selection) {
        if (MATCHER.match(uri) != EVENT_ID) {
            return selection;
        }
        return Events._ID + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != EVENT_ID) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    /** The table written to; events are read through the Events view, which adds the colour. */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                return "Calendars";
            case EVENTS:
            case EVENT_ID:
                return "EventRows";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String from = table(uri).equals("Calendars") ? "Calendars" : "Events";
        return helper.getReadableDatabase().query(from, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // This stub returns null for every URI, while the device's provider returns a MIME type
        // for events.
        return null;
    }
}
