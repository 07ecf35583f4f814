/*
 * Exercises CalebdarPlug's calendar JS methods under Robolectric against a CalendarProvider
 * registered at CalendarContract.AUTHORITY. Events and Reminders rows are then read back through
 * the content resolver to check what was written. Answers use code 0 for success and 1 for a bad
 * time, a missing event or nothing to delete. The key calendatId holds the event's id in answers
 * and in update, query and delete options, but the calendar's id in insert options. Permissions
 * start ungranted: grant() gives both, and without it the module asks first and runs the call only
 * from onRequestPermissionsResult.
 */
package com.quanovex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.providers.calendar.CalendarProvider;
import com.taobao.weex.WXSDKInstance;

import example.Answers;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CalebdarPlugTest {
    private final CalebdarPlug module = new CalebdarPlug();
    private Activity activity;

    @Before
    public void setUp() {
        // Registered before the Activity is built, so the module's resolver calls reach this
        // provider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mWXSDKInstance = new WXSDKInstance(activity);
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Checks that the insert succeeded and returns the event id taken from the answer's
     * calendatId.
     */
    private long insert(String option) {
        Answers answers = new Answers();
        module.insertCalendar(JSON.parseObject(option), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        return answers.last().getLongValue("calendatId");
    }

    private JSONObject query(long id) {
        Answers answers = new Answers();
        module.queryCalendar(JSON.parseObject("{\"calendatId\": " + id + "}"), answers);
        return answers.last();
    }

    /**
     * Copies the whole Events row of that id into ContentValues; moveToFirst must come first,
     * since cursorRowToContentValues reads the current row.
     */
    private ContentValues event(long id) {
        ContentValues row = new ContentValues();
        try (Cursor cursor = activity.getContentResolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null, null, null)) {
            cursor.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
        }
        return row;
    }

    /**
     * Counts the Reminders rows of one event with one minutes value; selection arguments are
     * passed as strings.
     */
    private int reminders(long id, int minutes) {
        try (Cursor cursor = activity.getContentResolver().query(Reminders.CONTENT_URI, null,
                Reminders.EVENT_ID + " = ? AND " + Reminders.MINUTES + " = ?", new String[]{"" + id, "" + minutes}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void insertWritesTheEventItsRepeatAndOneReminderAMinuteValue() throws Exception {
        grant();
        // startTime carries a time while endTime is a bare date; both forms are accepted.
        long id = insert("{\"title\": \"Standup\", \"description\": \"Daily\", \"startTime\": \"2024-03-05 09:30:00\","
                + " \"endTime\": \"2024-03-06\", \"location\": \"Room 1\", \"hasAlarm\": true,"
                + " \"repeat\": {\"freq\": \"WEEKLY\", \"count\": 4}, \"minutes\": [10, 30]}");

        ContentValues event = event(id);
        assertEquals("Standup", event.getAsString(Events.TITLE));
        // With no timeZone the times are read in the default zone, so DTSTART equals a
        // SimpleDateFormat parse of the same text.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 09:30:00").getTime(), event.getAsLong(Events.DTSTART).longValue());
        // A bare date gives midnight of that day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-06").getTime(), event.getAsLong(Events.DTEND).longValue());
        // With no calendatId in the options, the event goes to calendar 1.
        assertEquals("1", event.getAsString(Events.CALENDAR_ID));
        assertEquals(TimeZone.getDefault().getID(), event.getAsString(Events.EVENT_TIMEZONE));
        // The repeat object becomes a recurrence rule, freq and count joined as
        // FREQ=WEEKLY;COUNT=4.
        assertEquals("FREQ=WEEKLY;COUNT=4", event.getAsString(Events.RRULE));
        // Each entry of minutes gets its own Reminders row, so 10 and 30 give two.
        assertEquals(1, reminders(id, 10));
        assertEquals(1, reminders(id, 30));

        // query reads the same event back by its id.
        assertEquals("Standup", query(id).getString("title"));
    }

    @Test
    public void insertKeepsAGivenCalendarAndReadsTheTimesInTheZone() throws Exception {
        grant();
        // Here calendatId 3 picks the calendar, and timeZone sets the zone the times are read in.
        long id = insert("{\"title\": \"Trip\", \"startTime\": \"2024-03-05\", \"endTime\": \"2024-03-07\","
                + " \"calendatId\": 3, \"timeZone\": \"Asia/Shanghai\"}");
        ContentValues event = event(id);
        SimpleDateFormat shanghai = new SimpleDateFormat("yyyy-MM-dd");
        shanghai.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // 2024-03-05 means midnight in Shanghai, not in the default zone.
        assertEquals(shanghai.parse("2024-03-05").getTime(), event.getAsLong(Events.DTSTART).longValue());
        assertEquals("3", event.getAsString(Events.CALENDAR_ID));
        assertEquals("Asia/Shanghai", event.getAsString(Events.EVENT_TIMEZONE));
        // Without repeat, no RRULE is written.
        assertNull(event.getAsString(Events.RRULE));
    }

    @Test
    public void aBadOrMissingTimeAnswersCode1() {
        grant();
        Answers answers = new Answers();
        module.insertCalendar(JSON.parseObject("{\"title\": \"Standup\", \"startTime\": \"tomorrow\", \"endTime\": \"2024-03-05\"}"), answers);
        // Free text such as tomorrow is not a time, so the answer is code 1; the next call lacks
        // endTime and also answers 1.
        assertEquals(1, answers.last().getIntValue("code"));
        module.insertCalendar(JSON.parseObject("{\"title\": \"Standup\", \"startTime\": \"2024-03-05\"}"), answers);
        assertEquals(1, answers.last().getIntValue("code"));

        long id = insert("{\"title\": \"Standup\", \"startTime\": \"2024-03-05\", \"endTime\": \"2024-03-05\"}");
        // Update parses times the same way: 05/03/2024 fits neither accepted form and answers 1.
        module.updateCalendar(JSON.parseObject("{\"calendatId\": " + id + ", \"startTime\": \"05/03/2024\"}"), answers);
        assertEquals(1, answers.last().getIntValue("code"));
    }

    @Test
    public void queryOfAMissingEventAnswersCode1() {
        grant();
        // No event has id 404, so query answers 1.
        assertEquals(1, query(404).getIntValue("code"));
    }

    @Test
    public void updateWritesOnlyTheFieldsGiven() {
        grant();
        long id = insert("{\"title\": \"Standup\", \"description\": \"Daily\", \"startTime\": \"2024-03-05\", \"endTime\": \"2024-03-05\"}");
        Answers answers = new Answers();
        module.updateCalendar(JSON.parseObject("{\"calendatId\": " + id + ", \"title\": \"Retro\"}"), answers);
        assertEquals(0, answers.last().getIntValue("code"));

        ContentValues event = event(id);
        assertEquals("Retro", event.getAsString(Events.TITLE));
        // Fields absent from the update options keep their values, as description does here.
        assertEquals("Daily", event.getAsString(Events.DESCRIPTION));
    }

    @Test
    public void deleteRemovesTheEvent() {
        grant();
        long id = insert("{\"title\": \"Standup\", \"startTime\": \"2024-03-05\", \"endTime\": \"2024-03-05\"}");
        Answers answers = new Answers();
        module.deleteCalendar(JSON.parseObject("{\"calendatId\": " + id + "}"), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        // The deleted event can no longer be queried, and a second delete finds nothing and
        // answers 1.
        assertEquals(1, query(id).getIntValue("code"));

        module.deleteCalendar(JSON.parseObject("{\"calendatId\": " + id + "}"), answers);
        assertEquals(1, answers.last().getIntValue("code"));
    }

    @Test
    public void updateReminderReplacesAndDeleteReminderRemovesTheReminders() {
        grant();
        long id = insert("{\"title\": \"Standup\", \"startTime\": \"2024-03-05\", \"endTime\": \"2024-03-05\", \"minutes\": [10]}");
        Answers answers = new Answers();
        module.updateReminder(JSON.parseObject("{\"calendatId\": " + id + ", \"minutes\": [5, 60]}"), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        // updateReminder drops the old 10-minute reminder before adding 5 and 60.
        assertEquals(0, reminders(id, 10));
        assertEquals(1, reminders(id, 5));
        assertEquals(1, reminders(id, 60));

        module.deleteReminder(JSON.parseObject("{\"calendatId\": " + id + "}"), answers);
        assertEquals(0, answers.last().getIntValue("code"));
        assertEquals(0, reminders(id, 5));

        module.deleteReminder(JSON.parseObject("{\"calendatId\": " + id + "}"), answers);
        // With no reminders left, deleteReminder answers 1.
        assertEquals(1, answers.last().getIntValue("code"));
    }

    @Test
    public void withoutPermissionTheActionWaitsForAGrantedResult() {
        Answers answers = new Answers();
        module.insertCalendar(JSON.parseObject("{\"title\": \"Standup\", \"startTime\": \"2024-03-05\", \"endTime\": \"2024-03-05\"}"), answers);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CALENDAR, request.requestedPermissions[0]);
        // Without a grant, insert asks for WRITE_CALENDAR and answers nothing yet.
        assertTrue(answers.all.isEmpty());

        // Granting first means the permission holds when the module resumes the call.
        grant();
        // The result is built from the recorded request's code and permissions; the held insert
        // then runs and answers 0.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, answers.last().getIntValue("code"));
    }

    @Test
    public void queryAsksForReadPermissionAndADenialRunsNothing() {
        Answers answers = new Answers();
        module.queryCalendar(JSON.parseObject("{\"calendatId\": 1}"), answers);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);

        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial neither runs the query nor answers its callback, not even with an error code.
        assertTrue(answers.all.isEmpty());
    }
}
