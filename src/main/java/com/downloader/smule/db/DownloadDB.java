/*
 * Stores download records in SQLite and answers the lookups around them: add inserts a row, the
 * update methods change state, msg or size for a fileid, the getters read single rows through
 * getRow, and playlist builds JSON lists of finished files. Every reader and writer selects by
 * fileid. add does not reject a duplicate fileid; in that case getRow reads only the first match,
 * while update and removeDownload touch every match. Failures in add are kept as text for getError
 * instead of being thrown.
 */
package com.downloader.smule.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.downloader.smule.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads live in their own database file, one row per fileid (the performance key for a video,
 * the key + "audio" for an audio). state is the text DownloadThread writes: DOWNLOADING, PAUSE,
 * MOVING, FINISHED or FAILED.
 */
public class DownloadDB extends SQLiteOpenHelper {

    /**
     * Used only to show a toast when table creation fails.
     */
    private final Context context;

    //variable db
    private static String dbname  = "com.downloader.ofsmule_download.db";
    private static int dbversion  = 1;
    private        String tablename = "download";

    private String errorMsg;

    public DownloadDB(Context context) {
        super(context, dbname, null, dbversion);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // size is INTEGER; SQLite's type affinity stores the numeric text passed by add as an
        // integer.
        String query = "CREATE TABLE " + this.tablename +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "fileid TEXT," +
                "url TEXT," +
                "filename TEXT," +
                "size INTEGER," +
                "path TEXT," +
                "filetype TEXT," +
                "title TEXT," +
                "thumb TEXT," +
                "fileinfo TEXT," +
                "msg TEXT," +
                "state TEXT)";

        try
        {
            db.execSQL(query);
        }
        catch (SQLException e)
        {
            // The error is shown as a long toast and is not rethrown.
            Toast.makeText(context, context.getResources().getString(R.string.general_error, "Create Database Download failed\n" + e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop old table if needed
        db.execSQL("DROP TABLE IF EXISTS " + this.tablename);
    }

    /**
     * A new row starts as DOWNLOADING with an empty msg. Returns false only when an SQLException
     * reaches this method, and keeps its message for getError.
     */
    public boolean add(String fileid, String url, String filename, String size, String path, String filetype, String title, String thumb, String fileinfo) {
        boolean result = true;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("fileid", fileid);
            contentValues.put("url", url);
            contentValues.put("filename", filename);
            contentValues.put("size", size);
            contentValues.put("path", path);
            contentValues.put("filetype", filetype);
            contentValues.put("title", title);
            contentValues.put("thumb", thumb);
            contentValues.put("fileinfo", fileinfo);
            contentValues.put("msg", "");
            contentValues.put("state", "DOWNLOADING");
            // insertOrThrow turns an insert failure into an SQLException, which the catch below
            // records; errorMsg keeps the last failure and a later success does not clear it.
            db.insertOrThrow(this.tablename, null, contentValues);
        }catch(SQLException e){
            this.errorMsg = e.getMessage();
            result = false;
        }
        return result;
    }

    public String getError() {
        return errorMsg;
    }

    public boolean check(String fileid) {
        // Asks getRow for the id column only; the map is empty exactly when no row has this
        // fileid.
        return getRow(fileid, "id").size() != 0;
    }

    public int getCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts every row, whatever its state.
        return (int) DatabaseUtils.queryNumEntries(db, this.tablename);
    }

    /**
     * Newest first; every value as text.
     */
    public ArrayList<HashMap<String, String>> getDownloadList() {
        // These names pick which values go into each map; state, url and id are left out.
        String[] columns = {"fileid", "filename", "title", "fileinfo", "thumb", "size", "path", "msg", "filetype"};
        ArrayList<HashMap<String, String>> downloadListItems = new ArrayList<>();
        Cursor cursor = null;
        try {
            // id autoincrements, so id DESC puts the latest insert first.
            cursor = this.getReadableDatabase().rawQuery("SELECT * FROM " + this.tablename + " ORDER BY id DESC", null);
            while (cursor.moveToNext()) {
                HashMap<String, String> downloadListMap = new HashMap<>();
                for (String column : columns)
                    downloadListMap.put(column, cursor.getString(cursor.getColumnIndex(column)));
                downloadListItems.add(downloadListMap);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadListItems;
    }

    /**
     * The given columns of the first row with this fileid, or an empty map when there is none.
     */
    private HashMap<String, String> getRow(String fileid, String... columns) {
        String selectQuery = "SELECT * FROM " + this.tablename +
                " WHERE fileid = ?" +
                " LIMIT 1";
        HashMap<String, String> data = new HashMap<>();
        Cursor cursor = null;
        try {
            // Bound as a parameter, so any fileid text is matched literally; String.valueOf turns
            // a null fileid into the text "null".
            cursor = this.getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(fileid)});
            if (cursor.moveToFirst()) {
                for (String column : columns)
                    data.put(column, cursor.getString(cursor.getColumnIndex(column)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * This getter and the two below differ only in which columns they copy; each returns an empty
     * map for an unknown fileid.
     */
    public HashMap<String, String> getDataDownload(String fileid) {
        return getRow(fileid, "url", "filename", "size", "path", "filetype");
    }

    public HashMap<String, String> getFilePathSize(String fileid) {
        return getRow(fileid, "filename", "path", "size", "state");
    }

    public HashMap<String, String> getDataPlay(String fileid) {
        return getRow(fileid, "filename", "thumb", "path", "title", "filetype");
    }

    /**
     * null when the fileid is unknown.
     */
    public String getState(String fileid) {
        return getRow(fileid, "state").get("state");
    }

    public String getMsg(String fileid) {
        // Like getState, gives null when the fileid is unknown.
        return getRow(fileid, "msg").get("msg");
    }

    private void update(String fileid, String column, Object value) {
        // column is concatenated into the SQL text, so it must be one of the fixed column names
        // passed by the methods below; only the value and the fileid are bound.
        String updateQuery = "UPDATE " + this.tablename +
                " SET " + column + " = ?" +
                " WHERE fileid = ?";
        this.getWritableDatabase().execSQL(updateQuery, new Object[]{value, String.valueOf(fileid)});
    }

    public void updateState(String fileid, String state) {
        update(fileid, "state", state);
    }

    public void updateMsg(String fileid, String msg) {
        update(fileid, "msg", msg);
    }

    public void updateSize(String fileid, Long size) {
        // The Long binds as an integer, matching the INTEGER column.
        update(fileid, "size", size);
    }

    public void removeDownload(String fileid) {
        String deleteQuery = "DELETE FROM " + this.tablename +
                " WHERE fileid = ?";
        // Deletes every row with this fileid; no match is not an error.
        this.getWritableDatabase().execSQL(deleteQuery, new Object[]{String.valueOf(fileid)});
    }

    /**
     * {"list":[{"<name>Url","<name>Thumb","<name>Title"}]} over FINISHED rows of the given types,
     * the full file path as url; null when no row matches.
     */
    private JSONObject playlist(String name, String types, String order, String... args) {
        // types supplies the placeholders for the IN list, and args binds state first and then one
        // value per placeholder, so the count of ? in types must equal args.length - 1. order goes
        // into the SQL as plain text.
        String selectQuery = "SELECT * FROM " + this.tablename +
                " WHERE state = ? AND filetype IN (" + types + ")" +
                " ORDER BY " + order;
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(selectQuery, args);
            JSONArray list = new JSONArray();
            while (cursor.moveToNext()) {
                JSONObject data = new JSONObject();
                // The url joins path and filename with a slash, e.g. path /sdcard/Music and
                // filename a.mp3 give /sdcard/Music/a.mp3.
                data.put(name + "Url", cursor.getString(cursor.getColumnIndex("path")) + "/" + cursor.getString(cursor.getColumnIndex("filename")));
                data.put(name + "Thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                data.put(name + "Title", cursor.getString(cursor.getColumnIndex("title")));
                list.put(data);
            }
            // An empty result gives null rather than an empty list; a JSONException also gives
            // null.
            return list.length() == 0 ? null : new JSONObject().put("list", list);
        } catch (JSONException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public JSONObject playlist_video() {
        // Binds FINISHED as the state and video to the single placeholder, newest first.
        return playlist("video", "?", "id DESC", "FINISHED", "video");
    }

    public JSONObject playlist_video_random() {
        // Same rows as playlist_video, in RANDOM() order, reshuffled on every call.
        return playlist("video", "?", "RANDOM()", "FINISHED", "video");
    }

    public JSONObject playlist_audio() {
        // Three placeholders for the three audio filetype values audio, mp3 and m4a, bound after
        // FINISHED.
        return playlist("audio", "?, ?, ?", "id DESC", "FINISHED", "audio", "mp3", "m4a");
    }

    public JSONObject playlist_audio_random() {
        // Same rows as playlist_audio, but shuffled.
        return playlist("audio", "?, ?, ?", "RANDOM()", "FINISHED", "audio", "mp3", "m4a");
    }
}
