/*
 * A Weex module that lets JavaScript insert, update, delete and look up events in the Android
 * calendar provider, and replace or delete an event's reminders. Each JS method wraps its work in
 * a PermissionBack stored in one shared field. The work runs at once if the needed calendar
 * permission is granted; otherwise the permission is requested and onRequestPermissionsResult runs
 * whichever PermissionBack was stored last. insert and dateTimeString read their options from the
 * shared dataOpt field, so insertCalendar and updateCalendar set it first. Most results go back to
 * JS as JSON with code 0 for success and 1 for failure.
 */
package com.quanovex.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

// 日历模块
public class CalebdarPlug extends WXModule {
    /**
     * Request code for WRITE_CALENDAR prompts; onRequestPermissionsResult accepts it and
     * READ_PERMISSION_REQUEST_CODE alike.
     */
    private int PERMISSION_REQUEST_CODE = 10010;
    private int READ_PERMISSION_REQUEST_CODE = 10020;

    /**
     * The single pending action; every JS call overwrites it, so if two calls both wait on a
     * permission prompt, only the later one runs after the grant.
     */
    private PermissionBack permissionBack;
    /**
     * Callback for insert only; it answers through invokeAndKeepAlive, which leaves the JS
     * callback usable after it fires.
     */
    private JSCallback calendarCallback;
    /**
     * Options read by insert and dateTimeString; updateCalendar also replaces it, so parsing uses
     * the time zone of whichever call set it last.
     */
    private JSONObject dataOpt;

    // 插入日历事件
    @JSMethod(uiThread = false)
    public void insertCalendar(JSONObject option, JSCallback callback) {
        // Kept in fields because insert() takes no arguments and may run later, from the
        // permission result.
        calendarCallback = callback;
        dataOpt = option;

        // 默认日历
        if (option.getInteger("calendatId") == null) {
            // getInteger gives null when the key is absent, so a missing "calendatId" becomes
            // calendar 1 before insert reads it with getIntValue.
            dataOpt.put("calendatId", 1);
        }

        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                insert();
            }
        };

        // When WRITE_CALENDAR is already granted the insert runs now on this thread; otherwise
        // insertPermission starts a prompt and returns false, and the insert waits for
        // onRequestPermissionsResult.
        if (insertPermission()) {
            permissionBack.Authorized();
        }
    }

    // yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss 格式转时间戳
    private long dateTimeString(String datetime) {
        SimpleDateFormat dateFormat;
        // Any colon selects the date-time pattern, so "2024-03-05" parses as midnight and
        // "2024-03-05 09:30:00" keeps the time; both use the given time zone, else the device's.
        if (datetime.indexOf(":") < 0) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        // The time zone comes from dataOpt, not from the argument, so dataOpt must be set before
        // this runs; with timeZone "UTC", "2024-03-05" parses to 1709596800000.
        if (!TextUtils.isEmpty(dataOpt.getString("timeZone"))) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(dataOpt.getString("timeZone")));
        }

        Date date = null;
        try {
            // A string that matches neither pattern turns into an unchecked exception, which the
            // insert and update paths answer as a failure.
            date = dateFormat.parse(datetime);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // getTime gives epoch milliseconds, the unit DTSTART and DTEND take.
        return date.getTime();
    }

    // 插入日程事件
    private void insert() {
        // 获取日历事件的ContentResolver
        ContentResolver contentResolver = mWXSDKInstance.getContext().getContentResolver();

        // 创建一个ContentValues对象，用于存储新的日程数据
        ContentValues values = new ContentValues();

        // A missing "startTime" or "endTime" makes indexOf throw a NullPointerException inside
        // dateTimeString, which this catch also reports as a failed insert.
        try {
            values.put(CalendarContract.Events.DTSTART, dateTimeString(dataOpt.getString("startTime")));
            values.put(CalendarContract.Events.DTEND, dateTimeString(dataOpt.getString("endTime")));
        } catch (RuntimeException e) {
            JSONObject json = new JSONObject();
            json.put("code", 1);
            json.put("msg", "插入日程失败");
            calendarCallback.invokeAndKeepAlive(json);
            return;
        }
        values.put(CalendarContract.Events.TITLE, dataOpt.getString("title"));//title
        values.put(CalendarContract.Events.DESCRIPTION, dataOpt.getString("description"));//description
        // Reads the id that insertCalendar defaulted to 1 when the option did not supply one.
        values.put(CalendarContract.Events.CALENDAR_ID, dataOpt.getIntValue("calendatId"));

        // ALL_DAY is only written when the flag is true; otherwise the provider's default applies.
        if (dataOpt.getBooleanValue("allday")) {values.put(CalendarContract.Events.ALL_DAY, 1);}
        // An event time zone is always written, falling back to the device's zone ID, because the
        // calendar provider requires EVENT_TIMEZONE on insert.
        if (!TextUtils.isEmpty(dataOpt.getString("timeZone"))) {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, dataOpt.getString("timeZone"));
        } else {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        }
        if (!TextUtils.isEmpty(dataOpt.getString("location"))) {
            values.put(CalendarContract.Events.EVENT_LOCATION, dataOpt.getString("location"));
        }

        // Turning on alarms also tags the event with this app's package name and a content URI
        // built from it.
        if (dataOpt.getBooleanValue("hasAlarm")) {
            values.put(CalendarContract.Events.HAS_ALARM, 1);
            values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, mWXSDKInstance.getContext().getPackageName());
            values.put(CalendarContract.Events.CUSTOM_APP_URI, "content://" + mWXSDKInstance.getContext().getPackageName() + "/");
        }

        // 重复规则
        JSONObject repeat = dataOpt.getJSONObject("repeat");
        if (repeat != null) {
            // For example {"freq":"WEEKLY","count":4} gives "FREQ=WEEKLY;COUNT=4"; a missing count
            // becomes COUNT=0, because getIntValue returns 0.
            values.put(CalendarContract.Events.RRULE, "FREQ=" + repeat.getString("freq") + ";COUNT=" + repeat.getIntValue("count"));
        }

        // 将日历事件插入到ContentProvider中
        Uri eventUri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
        // The provider returns the new row's URI, and its last path segment is the event id; -1
        // marks that nothing was inserted.
        long eventId = eventUri != null ? Long.parseLong(eventUri.getLastPathSegment()) : -1;

        // 提醒
        JSONArray minutesList =dataOpt.getJSONArray("minutes");
        JSONArray reminderIds = new JSONArray();
        // Reminders are only added to an inserted event; each minutes entry becomes one alert
        // reminder, and a reminder whose insert returns null is skipped.
        if (eventUri != null && minutesList!= null) {
            for (int i = 0; i < minutesList.size(); i++) {
                ContentValues reminderValues = new ContentValues();
                reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
                reminderValues.put(CalendarContract.Reminders.MINUTES, minutesList.getIntValue(i));
                reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                Uri reminderUri = contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
                if (reminderUri != null) {
                    reminderIds.add(Long.parseLong(reminderUri.getLastPathSegment()));
                }
            }
        }

        if (eventUri != null) {
            if (calendarCallback != null) {
                JSONObject json = new JSONObject();
                json.put("code", 0);
                json.put("msg", "插入日程成功");
                // The event id goes back under the key "calendatId", the same key the delete,
                // query and update methods read to find the event.
                json.put("calendatId",Long.parseLong(eventUri.getLastPathSegment()));
                calendarCallback.invokeAndKeepAlive(json);
            }
        } else {
            // Reached when the provider returned no URI for the event; no reminders were written
            // in that case.
            JSONObject json = new JSONObject();
            json.put("code", 1);
            json.put("msg", "插入日程失败");
            calendarCallback.invokeAndKeepAlive(json);
        }
    }


    // 获取日历ID
    @JSMethod(uiThread = false)
    public void getCalendarId(JSCallback callback) {
        // Answers with the _ID of the first calendar row in provider order, as a bare number
        // rather than a JSON object; with no calendars, or a null cursor, the callback is never
        // invoked.
        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                Cursor cursor = mWXSDKInstance.getContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
                }, null, null, null);

                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        long calendarId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                        cursor.close();
                        callback.invoke(calendarId);
                    } else {
                        cursor.close();
                    }
                }
            }
        };

        // Reading calendars needs READ_CALENDAR, so this path prompts with
        // READ_PERMISSION_REQUEST_CODE.
        if (readPermission()) {
            permissionBack.Authorized();
        }
    }

    // 删除日程
    @JSMethod(uiThread = false)
    public void deleteCalendar(JSONObject option, JSCallback callback) {
        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                // getLongValue gives 0 when "calendatId" is missing, so the delete then targets
                // event id 0.
                long eventId = option.getLongValue("calendatId");
                // 获取 ContentResolver 对象
                ContentResolver contentResolver = mWXSDKInstance.getContext().getContentResolver();

                // 创建 Uri，指定要删除的日历事件的 ID
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

                // 删除日历事件
                int deletedRows = contentResolver.delete(uri, null, null);
                JSONObject json = new JSONObject();
                // A delete by the event's own URI removes at most that row, so any positive count
                // means success; an id already gone returns 0.
                if (deletedRows > 0) {
                    json.put("code", 0);
                    json.put("msg", "删除日历成功");
                    callback.invoke(json);
                } else {
                    json.put("code", 1);
                    json.put("msg", "删除日历失败");
                    callback.invoke(json);
                }
            }
        };

        // Deletion needs WRITE_CALENDAR, the same permission check used for insert.
        if (insertPermission()) {
            permissionBack.Authorized();
        }
    }

    // 查询日程
    @JSMethod(uiThread = false)
    public void queryCalendar(JSONObject option, JSCallback callback) {
        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                // 要查询的事件ID
                long eventId = option.getLongValue("calendatId");

                // 构造查询URI
                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

                // 要检索的列
                String[] projection = {
                        CalendarContract.Events._ID, // 事件ID
                        CalendarContract.Events.TITLE, // 标题
                };

                // 查询结果的排序
                String sortOrder = null; // 不使用排序
                // 执行查询操作
                Cursor cursor = mWXSDKInstance.getContext().getContentResolver().query(eventUri, projection, null, null, sortOrder);

                // Existence is decided from the row count before any column is read, and the later
                // reads only supply the title.
                boolean eventExists = cursor != null && cursor.getCount() > 0;
                String title= "";
                try {
                    // 检查查询到的事件是否存在
                    if (cursor != null) {
                        // On an empty cursor moveToFirst fails and getString throws, so a missing
                        // event is answered by the catch below rather than by the eventExists
                        // check.
                        cursor.moveToFirst();
                        title =cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                        cursor.close();
                    }

                } catch (Exception e) {
                    cursor.close();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", 1);
                    jsonObject.put("msg", "未找到对象。它可能已被删除");
                    // 处理异常
                    callback.invoke(jsonObject);
                    return;
                }

                JSONObject json = new JSONObject();
                // Reached only when the cursor held at least one row and the title read did not
                // throw.
                if (eventExists) {
                    json.put("code", 0);
                    json.put("msg", "当前日程存在");
                    json.put("title", title);
                    callback.invoke(json);
                } else {
                    json.put("code", 1);
                    json.put("msg", "未找到对象。它可能已被删除");
                    callback.invoke(json);
                }
            }
        };

        if (readPermission()) {
            permissionBack.Authorized();
        }
    }

    //  提醒时间修改后，原来提醒的id已被删除。
    // 删除某个日历事件对应的所有提醒事件
    @JSMethod(uiThread = false)
    public void deleteReminder(JSONObject option, JSCallback callback) {
        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                // Reminders are matched by their EVENT_ID column, not by their own ids, so every
                // reminder of the event is removed together.
                long eventId = option.getLongValue("calendatId");
                // 获取 ContentResolver 对象
                ContentResolver contentResolver = mWXSDKInstance.getContext().getContentResolver();

                // 根据 eventId 删除对应的提醒事件
                String where = CalendarContract.Reminders.EVENT_ID + " = ?";
                // The event id is passed as a bound selection argument in place of the "?".
                String[] selectionArgs = new String[] {String.valueOf(eventId)};
                int deletedRows = contentResolver.delete(CalendarContract.Reminders.CONTENT_URI, where, selectionArgs);

                JSONObject json = new JSONObject();
                // Zero rows, including an event that simply had no reminders, is answered as a
                // failure.
                if (deletedRows > 0) {
                    json.put("code", 0);
                    json.put("msg", "删除提醒成功");
                    callback.invoke(json);
                } else {
                    json.put("code", 1);
                    json.put("msg", "删除提醒失败");
                    callback.invoke(json);
                }
            }
        };

        if (insertPermission()) {
            permissionBack.Authorized();
        }
    }

    // 修改日历事件对应的所有提醒事件
    @JSMethod(uiThread = false)
    public void updateReminder(JSONObject option, JSCallback callback) {
        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                // Missing "calendatId" reads as 0, so reminders would be attached to event id 0.
                long eventId = option.getLongValue("calendatId");
                // 提醒事件列表
                JSONArray minutesList = option.getJSONArray("minutes");

                // 获取 ContentResolver 对象
                ContentResolver contentResolver = mWXSDKInstance.getContext().getContentResolver();

                // 根据 eventId 删除对应的提醒事件
                String where = CalendarContract.Reminders.EVENT_ID + " = ?";
                String[] selectionArgs = new String[] {String.valueOf(eventId)};
                // Old reminders are removed first so the new list replaces them instead of adding
                // to them; the delete result is ignored. With no new minutes they are kept.
                if (minutesList != null && !minutesList.isEmpty()) {
                    contentResolver.delete(CalendarContract.Reminders.CONTENT_URI, where, selectionArgs);
                }

                // 添加新的提醒事件
                try {
                    Uri reminderUri = null;
                    // A missing "minutes" array throws here and is reported through the catch,
                    // with the old reminders kept.
                    for (int i = 0; i < minutesList.size(); i++) {
                        ContentValues values = new ContentValues();
                        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
                        // Each value is the number of minutes before the event start at which the
                        // alert fires.
                        values.put(CalendarContract.Reminders.MINUTES, minutesList.getIntValue(i));
                        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                        reminderUri = contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, values);
                    }

                    JSONObject json = new JSONObject();
                    // Only the last insert's result is checked; an empty list leaves this null and
                    // reports failure, with the old reminders kept.
                    if (reminderUri != null) {
                        json.put("code", 0);
                        json.put("msg", "更新提醒成功");
                        callback.invoke(json);
                    } else {
                        json.put("code", 1);
                        json.put("msg", "更新提醒失败");
                        callback.invoke(json);
                    }

                } catch (Exception e) {
                    // Any exception from the loop, including a provider error partway through, is
                    // reported here; reminders already inserted before it stay in place.
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("msg", "更新提醒失败");
                    json.put("error", "未找到对象。它可能已被删除");
                    // 处理异常
                    callback.invoke(json);
                    return;
                }

            }
        };

        if (insertPermission()) {
            permissionBack.Authorized();
        }
    }

    // 修改日历事件
    @JSMethod(uiThread = false)
    public void updateCalendar(JSONObject option, JSCallback callback) {
        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                long eventId = option.getLongValue("calendatId");
                // dataOpt is replaced before dateTimeString runs so that the time zone comes from
                // this option, not from an earlier insert.
                dataOpt = option;
                ContentResolver contentResolver = mWXSDKInstance.getContext().getContentResolver();
                ContentValues values = new ContentValues();

                // Only the times that are given are parsed; an unparsable one stops the update
                // before any column is written.
                try {
                    if (!TextUtils.isEmpty(dataOpt.getString("startTime"))) {
                        values.put(CalendarContract.Events.DTSTART, dateTimeString(dataOpt.getString("startTime")));
                    }

                    if (!TextUtils.isEmpty(dataOpt.getString("endTime"))) {
                        values.put(CalendarContract.Events.DTEND, dateTimeString(dataOpt.getString("endTime")));
                    }
                } catch (RuntimeException e) {
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("msg", "更新日程失败");
                    callback.invoke(json);
                    return;
                }

                // Only non-empty fields are put, so the update changes just those columns and
                // leaves the rest of the event as stored.
                if (!TextUtils.isEmpty(dataOpt.getString("title"))) {
                    values.put(CalendarContract.Events.TITLE, dataOpt.getString("title"));//title
                }

                if (!TextUtils.isEmpty(dataOpt.getString("description"))) {
                    values.put(CalendarContract.Events.DESCRIPTION, dataOpt.getString("description"));//description
                }

                // A false or missing allday or hasAlarm flag writes nothing, leaving the stored
                // value as it was.
                if (dataOpt.getBooleanValue("allday")) {values.put(CalendarContract.Events.ALL_DAY, 1);}

                // Unlike insert, no device time zone is filled in; without the option the event
                // keeps its stored zone.
                if (!TextUtils.isEmpty(dataOpt.getString("timeZone"))) {
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, dataOpt.getString("timeZone"));
                }

                if (!TextUtils.isEmpty(dataOpt.getString("location"))) {
                    values.put(CalendarContract.Events.EVENT_LOCATION, dataOpt.getString("location"));
                }

                if (dataOpt.getBooleanValue("hasAlarm")) {
                    values.put(CalendarContract.Events.HAS_ALARM, 1);
                    values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, mWXSDKInstance.getContext().getPackageName());
                    values.put(CalendarContract.Events.CUSTOM_APP_URI, "content://" + mWXSDKInstance.getContext().getPackageName() + "/");
                }

                // 重复规则
                JSONObject repeat = dataOpt.getJSONObject("repeat");
                if (repeat != null) {
                    values.put(CalendarContract.Events.RRULE, "FREQ=" + repeat.getString("freq") + ";COUNT=" + repeat.getIntValue("count"));
                }

                // 更新指定的日历事件
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                // 更新日历事件
                int updatedRows = contentResolver.update(uri, values, null, null);
                if (updatedRows > 0) {
                    JSONObject json = new JSONObject();
                    json.put("code", 0);
                    json.put("msg", "更新日程成功");
                    callback.invoke(json);
                } else {
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("msg", "更新日程失败");
                    callback.invoke(json);
                }
            }
        };

        if (insertPermission()) {
            permissionBack.Authorized();
        }
    }

    /**
     * Logs every reminder row in the provider, across all events, reading the columns by position
     * in the projection's order.
     */
    private void readRemindersData() {
        ContentResolver contentResolver =mWXSDKInstance.getContext().getContentResolver();
        String[] projection = new String[]{
                CalendarContract.Reminders._ID,
                CalendarContract.Reminders.EVENT_ID,
                CalendarContract.Reminders.MINUTES,
                CalendarContract.Reminders.METHOD
        };

        Cursor cursor = contentResolver.query(CalendarContract.Reminders.CONTENT_URI, projection, null, null, null);

        // An empty result or a null cursor both go to the error log branch.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long reminderId = cursor.getLong(0);
                long eventId = cursor.getLong(1);
                int minutes = cursor.getInt(2);
                int method = cursor.getInt(3);

                // 在这里处理每个提醒事件的数据
                Log.i("Reminder","Reminder ID: " + reminderId + ",Event ID: " + eventId + ",Minutes: " + minutes + ",Method: " + method);

            } while (cursor.moveToNext());

            cursor.close();
        } else {
            Log.e("MainActivity", "No reminder data found");
        }
    }

    // 查询权限获取
    private boolean readPermission() {
        // Returns true only when READ_CALENDAR is already granted; otherwise it casts the instance
        // context to Activity to start a prompt, and returns false so the caller leaves the work
        // for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // 请求权限
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.READ_CALENDAR}, READ_PERMISSION_REQUEST_CODE);
            return false;
        } else {
            // 已经有权限，执行逻辑
            return true;
        }
    }

    // 日历权限获取
    private boolean insertPermission() {
        // Same pattern as readPermission but for WRITE_CALENDAR, which insert, update and both
        // delete paths use.
        if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // 请求权限
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.WRITE_CALENDAR}, PERMISSION_REQUEST_CODE);
            return false;
        } else {
            //已经有权限，执行逻辑
            return true;
        }
    }

    /**
     * Both request codes run the same stored permissionBack, and only the first grant result is
     * checked; on denial nothing runs and the JS callback is never invoked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE || requestCode == READ_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予，执行逻辑
                if (permissionBack != null) {
                    permissionBack.Authorized();
                }
            }
        }
    }

    /**
     * One deferred action, run either at once or after the permission grant.
     */
    private interface PermissionBack {
        void Authorized();
    }

}
