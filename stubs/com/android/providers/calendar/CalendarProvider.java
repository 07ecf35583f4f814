// Stand-in for the device's calendar provider (CalendarContract.AUTHORITY), which these machines don't have (see README).
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

/**
 * Keeps calendars (the device's own calendar 1 to begin with), events and reminders in SQLite, a
 * table each, named by the URI's first segment. A table URI (.../events, .../reminders) takes the
 * caller's selection; .../events/<id> picks one row.
 */
public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = getContext().openOrCreateDatabase("calendar.db", 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
                + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.ALL_DAY + " INTEGER, "
                + Events.EVENT_TIMEZONE + " TEXT, " + Events.EVENT_LOCATION + " TEXT, " + Events.HAS_ALARM + " INTEGER, "
                + Events.CUSTOM_APP_PACKAGE + " TEXT, " + Events.CUSTOM_APP_URI + " TEXT, " + Events.RRULE + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" + Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, " + Reminders.METHOD + " INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Calendars.CALENDAR_DISPLAY_NAME + " TEXT)");
        db.execSQL("INSERT OR IGNORE INTO calendars VALUES (1, 'Phone')");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String selection(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ? "_id = ?" : selection;
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() > 1 ? new String[]{uri.getLastPathSegment()} : selectionArgs;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores whatever columns are given, without the checks Android's calendar provider makes,
        // so an event lacking a start time or calendar id is accepted here instead of refused.
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection(uri, selection), selectionArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, unlike Android's calendar provider, which returns
        // a MIME type for its event and reminder URIs.
        return null;
    }
}
