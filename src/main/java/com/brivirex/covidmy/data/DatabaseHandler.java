/*
 * Stores app notifications and key/value settings in a local SQLite database with two tables,
 * which the helper creates the first time the database is opened. Write methods open the writable
 * database, fill ContentValues from a Notification or Settings model, run one insert, update or
 * delete, and close the connection. Read methods run a SELECT, walk the cursor and copy columns by
 * position into a new model object. Along the way they parse integers and "yyyy-MM-dd HH:mm:ss"
 * timestamps, and print a stack trace when parsing fails. The column order in each SELECT must
 * match the cursor indexes 0 to 10 used when a row is read back.
 */
package com.brivirex.covidmy.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brivirex.covidmy.model.Notification;
import com.brivirex.covidmy.model.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * As a SQLiteOpenHelper, the framework calls onCreate when the database file does not exist yet.
 * It calls onUpgrade when DATABASE_VERSION is higher than the version stored in the file.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes existing installs go through onUpgrade, which currently leaves the
     * schema as it is, so any column change needs migration code there.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "CovidMY";


    private static final String TABLE_NOTIFICATION = "notification";
    private static final String KEY_ID_N   = "id";
    /**
     * Separate from the autoincrement row id: addNotification stores it as given, while
     * updateNotification, getNotificationByNotification_id and isNotificationNotExist match rows
     * on it.
     */
    private static final String TAG_NOTIFICATION_ID = "notification_id";
    private static final String TAG_FROM_N  = "n_from";
    private static final String TAG_TITLE_N = "title";
    private static final String TAG_ALERT_N = "alert";
    private static final String TAG_PICTURE_N = "picture";
    private static final String TAG_URI_N = "uri";
    private static final String TAG_POST_IMAGE_N = "post_image";
    private static final String TAG_IS_IMPORTANT_N = "is_important";
    private static final String TAG_STATUS_N = "status";
    private static final String TAG_CREATEDATE_TIME_N = "create_datetime";

    private static final String TABLE_SETTINGS = "settings";
    private static final String KEY_ID_S = "id";
    private static final String TAG_OPTION_S = "option";
    private static final String TAG_VALUE_S = "value";
    private static final String TAG_CREATEDATETIME_S = "create_datetime";


    /**
     * create_datetime is declared DATE, but it receives the formatted text string, so ORDER BY
     * compares text. The "yyyy-MM-dd HH:mm:ss" pattern makes text order equal time order, e.g.
     * "2021-03-09 08:00:00" sorts before "2021-10-01 07:00:00".
     */
    private static String CREATE_NOTIFICATION_TABLE = "CREATE TABLE " + TABLE_NOTIFICATION + "("
            + KEY_ID_N + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + TAG_NOTIFICATION_ID + " INTEGER, "
            + TAG_FROM_N + " TEXT, "
            + TAG_TITLE_N + " TEXT,"
            + TAG_ALERT_N + " TEXT, "
            + TAG_PICTURE_N + " TEXT, "
            + TAG_URI_N + " TEXT, "
            + TAG_POST_IMAGE_N + " TEXT, "
            + TAG_IS_IMPORTANT_N + " INTEGER,"
            + TAG_STATUS_N + " TEXT, "
            + TAG_CREATEDATE_TIME_N + " DATE) ";
    /**
     * option is not declared UNIQUE, so several rows can share one option; getSettings returns the
     * first row the query yields.
     */
    private static String CREATE_SETTINGS_TABLE = "CREATE TABLE "+TABLE_SETTINGS+"("
            +KEY_ID_S + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            +TAG_OPTION_S + " TEXT,"
            +TAG_VALUE_S + " TEXT,"
            +TAG_CREATEDATETIME_S + " DATE)";

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Used both for writing and for parsing dates, so stored strings round-trip; changing the
     * pattern would make existing rows fail to parse and would break the date ordering in
     * getAllNotification.
     */
    private final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    Cursor cursor;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME,null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each CREATE runs in its own try, so a failure on the notification table still lets the
        // settings table be created. Errors are only logged, so onCreate returns normally either
        // way.
        try {
            db.execSQL(CREATE_NOTIFICATION_TABLE);
        } catch (SQLException e){
            Log.e("Notification table",CREATE_NOTIFICATION_TABLE);
            Log.e(e.getMessage(),"CREATE_NOTIFICATION_TABLE ERROR ");
        }
        try {
            db.execSQL(CREATE_SETTINGS_TABLE);
        } catch (SQLException e){
            Log.e(e.getMessage(),"CREATE_SETTINGS_TABLE ERROR ");
        }


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Inserts a new row; SQLite assigns the id column, so the notification's own id is not
     * written. Nothing here checks for an existing notification_id; isNotificationNotExist can be
     * called first for that.
     */
    public void addNotification(Notification notification){
        SQLiteDatabase db  = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TAG_TITLE_N,notification.getTitle());
        values.put(TAG_NOTIFICATION_ID,notification.getNotification_id());
        values.put(TAG_FROM_N,notification.getFrom());
        values.put(TAG_ALERT_N,notification.getAlert());
        values.put(TAG_PICTURE_N,notification.getIcon_url());
        values.put(TAG_URI_N,notification.getUri());
        values.put(TAG_POST_IMAGE_N,notification.getPost_image_url());
        values.put(TAG_IS_IMPORTANT_N, notification.isImportant());
        values.put(TAG_STATUS_N, notification.getStatus());
        // The date is turned into text with datetimeFormat, the form that getAllNotification sorts
        // on and that the read methods parse back.
        values.put(TAG_CREATEDATE_TIME_N,datetimeFormat.format(notification.getCreate_datetime()));


        db.insert(TABLE_NOTIFICATION,null,values);
        db.close();
    }

    /**
     * Rewrites every column of the rows whose notification_id matches, not the row with this id.
     * If several rows share that notification_id, all of them are overwritten; if none match,
     * nothing changes.
     */
    public void updateNotification(Notification notification){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TAG_TITLE_N,notification.getTitle());
        values.put(TAG_NOTIFICATION_ID,notification.getNotification_id());
        values.put(TAG_FROM_N,notification.getFrom());
        values.put(TAG_ALERT_N,notification.getAlert());
        values.put(TAG_PICTURE_N,notification.getIcon_url());
        values.put(TAG_URI_N,notification.getUri());
        values.put(TAG_POST_IMAGE_N,notification.getPost_image_url());
        values.put(TAG_IS_IMPORTANT_N,notification.isImportant());
        values.put(TAG_STATUS_N,notification.getStatus());
        values.put(TAG_CREATEDATE_TIME_N,datetimeFormat.format(notification.getCreate_datetime()));

        db.update(TABLE_NOTIFICATION,values,TAG_NOTIFICATION_ID + " = ?", new String[]{String.valueOf(notification.getNotification_id())});
        db.close();
    }

    // Getting all notifications, newest first
    public ArrayList<Notification> getAllNotification() {
        ArrayList<Notification> notifications = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT "
                +KEY_ID_N+","
                +TAG_NOTIFICATION_ID+","
                +TAG_FROM_N+","
                +TAG_TITLE_N+","
                +TAG_ALERT_N+","
                +TAG_PICTURE_N+","
                +TAG_URI_N+","
                +TAG_POST_IMAGE_N+","
                +TAG_IS_IMPORTANT_N+","
                +TAG_STATUS_N+","
                +TAG_CREATEDATE_TIME_N
                +" FROM " + TABLE_NOTIFICATION+
                " ORDER BY "+TAG_CREATEDATE_TIME_N+" DESC";


        // The notification table has eleven selected columns, read below as indexes 0 to 10 in the
        // order listed in selectQuery.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        Notification notification;
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                notification = new Notification();
                try {
                    // getString gives the integer column as text. A NULL value makes parseInt
                    // throw NumberFormatException, which is caught, so the field keeps its default
                    // and the row is still added.
                    notification.setId(Integer.parseInt(cursor.getString(0)));
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }

                try {
                    notification.setNotification_id(Integer.parseInt(cursor.getString(1)));
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }
                notification.setFrom(cursor.getString(2));
                notification.setTitle(cursor.getString(3));
                notification.setAlert(cursor.getString(4));
                notification.setIcon_url(cursor.getString(5));
                notification.setUri(cursor.getString(6));
                notification.setPost_image_url(cursor.getString(7));
                try {
                    notification.setImportant(Integer.parseInt(cursor.getString(8)));
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }

                notification.setStatus(cursor.getString(9));
                try {
                    // parse reverses the format written by addNotification; a ParseException
                    // leaves the creation date unset on this object.
                    notification.setCreate_datetime(datetimeFormat.parse(cursor.getString(10)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Adding notification to list
                notifications.add(notification);

                // Each row's notification_id, sender and title are written to the log at error
                // level.
                Log.e("Notification", "ID:" + cursor.getString(1));
                Log.e("Notification ", "FROM:" + cursor.getString(2));
                Log.e("Notification ", "TITLE:" + cursor.getString(3));

            } while (cursor.moveToNext());
        }
        cursor.close();

        // countUnreadNotification runs its own query after this cursor is closed; its result is
        // only logged, and the list is what is returned.
        int count = countUnreadNotification();
        Log.e("Notification Count", "Number:" + count);
        // return notification list
        return notifications;
    }

    // Getting a single notification by its row id
    public Notification getNotificationById(int id) {

        // Always returns a non-null Notification. When no row matches, it is the blank new
        // Notification, so callers must inspect its fields rather than test for null.
        Notification notification;

        String selectQuery = "SELECT "
                +KEY_ID_N+","
                +TAG_NOTIFICATION_ID+","
                +TAG_FROM_N+","
                +TAG_TITLE_N+","
                +TAG_ALERT_N+","
                +TAG_PICTURE_N+","
                +TAG_URI_N+","
                +TAG_POST_IMAGE_N+","
                +TAG_IS_IMPORTANT_N+","
                +TAG_STATUS_N+","
                +TAG_CREATEDATE_TIME_N
                +" FROM " + TABLE_NOTIFICATION
                + " WHERE " + KEY_ID_N +" ='"+id+"'";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);
        notification = new Notification();
        if (cursor.moveToFirst()) {
            // Every matching row is copied into the same object, so the last row wins. id is the
            // primary key, so at most one row matches here.
            do {
                try {
                    notification.setId(Integer.parseInt(cursor.getString(0)));
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }
                try {
                    notification.setNotification_id(Integer.parseInt(cursor.getString(1)));
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }
                notification.setFrom(cursor.getString(2));
                notification.setTitle(cursor.getString(3));
                notification.setAlert(cursor.getString(4));
                notification.setIcon_url(cursor.getString(5));
                notification.setUri(cursor.getString(6));
                notification.setPost_image_url(cursor.getString(7));
                try {
                    notification.setImportant(Integer.parseInt(cursor.getString(8)));
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }

                notification.setStatus(cursor.getString(9));
                try {
                    notification.setCreate_datetime(datetimeFormat.parse(cursor.getString(10)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
       return notification;
    }

    /**
     * Same row mapping as getNotificationById, but it filters on notification_id, which is not
     * unique. If several rows match, the last one the cursor yields wins, and the query has no
     * ORDER BY. With no match the blank Notification is returned.
     */
    public Notification getNotificationByNotification_id(int notification_id) {

        Notification notification;

        String selectQuery = "SELECT "
                +KEY_ID_N+","
                +TAG_NOTIFICATION_ID+","
                +TAG_FROM_N+","
                +TAG_TITLE_N+","
                +TAG_ALERT_N+","
                +TAG_PICTURE_N+","
                +TAG_URI_N+","
                +TAG_POST_IMAGE_N+","
                +TAG_IS_IMPORTANT_N+","
                +TAG_STATUS_N+","
                +TAG_CREATEDATE_TIME_N
                +" FROM " + TABLE_NOTIFICATION
                + " WHERE " + TAG_NOTIFICATION_ID +" ='"+notification_id+"'";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);
        notification = new Notification();
        if (cursor.moveToFirst()) {
            do {
                try {
                    notification.setId(Integer.parseInt(cursor.getString(0)));
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }
                try {
                    notification.setNotification_id(Integer.parseInt(cursor.getString(1)));
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }
                notification.setFrom(cursor.getString(2));
                notification.setTitle(cursor.getString(3));
                notification.setAlert(cursor.getString(4));
                notification.setIcon_url(cursor.getString(5));
                notification.setUri(cursor.getString(6));
                notification.setPost_image_url(cursor.getString(7));
                try {
                    notification.setImportant(Integer.parseInt(cursor.getString(8)));
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }

                notification.setStatus(cursor.getString(9));
                try {
                    notification.setCreate_datetime(datetimeFormat.parse(cursor.getString(10)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        return notification;
    }
    // Counting unread notifications


    private int countUnreadNotification() {
        SQLiteDatabase db = this.getReadableDatabase();
        String countQuery = "SELECT  * FROM " + TABLE_NOTIFICATION  +" WHERE "+ TAG_STATUS_N +"='unread'";
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        // return count
        return count;
    }

    /**
     * Returns true when no row carries this notification_id: a count of 0 gives true, and a count
     * of 1 or more gives false.
     */
    public boolean isNotificationNotExist(int notification_id) {
        String selectQuery = "SELECT  "+KEY_ID_N+
                " FROM "+TABLE_NOTIFICATION+
                " WHERE "+TAG_NOTIFICATION_ID+"='"+notification_id+"'";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        // return count
        return (count <= 0);
    }

    /**
     * Changes only the status column and matches on the row id from getId. The object must
     * therefore come from one of the read methods, which set id; a fresh Notification updates
     * nothing unless its id happens to match.
     */
    public void updateNotificationStatus(Notification notification) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(TAG_STATUS_N, notification.getStatus());
        // updating row
        db.update(TABLE_NOTIFICATION, values, KEY_ID_N + " = ?",
                new String[] { String.valueOf(notification.getId()) });
        db.close();
    }

    /**
     * Returns the number of rows changed: 0 when no row has that id, and 1 otherwise, since id is
     * the primary key.
     */
    public int updateNotificationImportant(Notification notification) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(TAG_IS_IMPORTANT_N, notification.isImportant());
        // updating row
        int updatedCount = db.update(TABLE_NOTIFICATION, values, KEY_ID_N + " = ?",
                new String[]{String.valueOf(notification.getId())});
        db.close();
        return updatedCount;
    }

    // Deleting single notification
    public void deleteNotification(Notification notification) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NOTIFICATION, KEY_ID_N + " = ?",
                new String[] { String.valueOf(notification.getId()) });
        db.close();
    }


    /**
     * insertOrThrow raises SQLException instead of returning -1, so the catch turns a failed
     * insert into false. No check for an existing option is made; hasSettings can be called first
     * to avoid duplicate rows.
     */
    public boolean addSettings(Settings settings) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TAG_OPTION_S, settings.getOption());
        values.put(TAG_VALUE_S, settings.getValue());
        values.put(TAG_CREATEDATETIME_S, datetimeFormat.format(settings.getCreateDateTime()));
        try {
            db.insertOrThrow(TABLE_SETTINGS, null, values);
            db.close();
            return true;
        } catch (SQLException e) {
            Log.e("Adding settings failed ", Objects.requireNonNull(e.getMessage()));
            db.close();
            return false;
        }

    }


    /**
     * Writes only the value column, matched by the row id from getId, so option and
     * create_datetime keep their stored values. Returns true when at least one row changed.
     */
    public boolean updateSettings(Settings settings) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(TAG_VALUE_S, settings.getValue());
        // updating row
        int i = db.update(TABLE_SETTINGS, values, KEY_ID_S + " = ?",
                new String[]{String.valueOf(settings.getId())});
        db.close();
        return i > 0;
    }

    public Settings getSettings(String option) {
        // SELECT * relies on the column order of CREATE_SETTINGS_TABLE (id, option, value,
        // create_datetime), which gives the indexes 0 to 3 read below.
        String selectQuery = "SELECT  * FROM " + TABLE_SETTINGS  +" WHERE "+TAG_OPTION_S+"=?";
        SQLiteDatabase db = this.getReadableDatabase();
        // option is bound as a parameter. String.valueOf turns a null option into the text "null",
        // so a null argument looks up rows whose option is literally "null".
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(option)});

        Settings settings;
        if (cursor.moveToFirst()) {
            settings = new Settings();
            try {
                // Any exception while reading the id, including a NULL or non-numeric value, is
                // caught and leaves the id at its default.
                settings.setId(Integer.parseInt(cursor.getString(0)));
            }catch (Exception e){
                e.printStackTrace();
            }

            settings.setOption(cursor.getString(1));
            settings.setValue(cursor.getString(2));
            try {
                settings.setCreateDateTime(datetimeFormat.parse(cursor.getString(3)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            cursor.close();
            db.close();

            return settings;
        }

        cursor.close();
        db.close();

        // null signals that no row has this option, unlike the notification lookups, which return
        // a blank object.
        return null;
    }

    // Checking whether a setting exists in local DB
    public boolean hasSettings(String option) {
        String selectQuery = "SELECT  * FROM " + TABLE_SETTINGS  +" WHERE "+TAG_OPTION_S+"=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(option)});
        int count = cursor.getCount();
        db.close();
        cursor.close();
        return count > 0;
    }

    // Deleting single setting
    public boolean deleteSettings(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        int i = db.delete(TABLE_SETTINGS, KEY_ID_S + " = ?",
                new String[]{String.valueOf(id)});
        if (i > 0) {
            db.close();
            return true;
        }
        db.close();
        return false;
    }
}
