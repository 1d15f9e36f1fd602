/*
 * Keeps a history of performances in one SQLite table. Each row carries a date column holding the
 * Unix time in seconds when it was added. udateDate resets that time for an existing key, and list
 * orders rows by it, newest first. isExists, count and deleteOld let a caller check whether a key
 * is present, see how large the table is and drop the entry with the smallest date. Failed inserts
 * are reported the same way as elsewhere: add returns false and getError returns the saved
 * message.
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

public class HistoryDB extends SQLiteOpenHelper {

    /**
     * Used only by onCreate to reach resources and show a Toast on failure.
     */
    private final Context context;

    //variable db
    private static String dbname  = "com.downloader.ofsmule_history.db";
    /**
     * A higher value than the one stored in an existing file triggers onUpgrade instead of
     * onCreate.
     */
    private static int dbversion  = 1;
    private        String tablename = "history";

    /**
     * Last message caught in add; it stays set after later successful inserts.
     */
    private String errorMsg;

    public HistoryDB(Context context) {
        super(context, dbname, null, dbversion);
        this.context = context;
    }

    /**
     * Creation errors are caught and shown as a Toast, so a failed CREATE does not surface to the
     * code that opened the database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "CREATE TABLE " + this.tablename +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "date TEXT," +
                "performanceKey TEXT," +
                "dataTitle TEXT," +
                "dataArtis TEXT," +
                "dataCoverUrl TEXT, " +
                "dataMessage TEXT, " +
                "dataCreatedAt INTEGER," +
                "dataVideo INTEGER)";

        try
        {
            db.execSQL(query);
        }
        catch (SQLException e)
        {
            Toast.makeText(context, context.getResources().getString(R.string.general_error, "Create Database History failed\n" + e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop old table if needed
        db.execSQL("DROP TABLE IF EXISTS " + this.tablename);
    }

    /**
     * Unlike FavoriteDB.add, dataCreatedAt arrives here as a String. Each call inserts a new row
     * even when the key is already stored, because no column is unique. On SQLException it returns
     * false and saves the message for getError.
     */
    public boolean add(String performanceKey, String dataTitle, String dataArtis, String dataCoverUrl, String dataMessage, String dataCreatedAt, Integer dataVideo) {
        boolean result = true;
        try{
            // Whole seconds: 12,345,678 ms divided by 1000L gives 12,345, with the remainder
            // dropped by integer division.
            long unixTime = System.currentTimeMillis() / 1000L;
            SQLiteDatabase db = this.getReadableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("date", unixTime);
            contentValues.put("performanceKey", performanceKey);
            contentValues.put("dataTitle", dataTitle);
            contentValues.put("dataArtis", dataArtis);
            contentValues.put("dataCoverUrl", dataCoverUrl);
            contentValues.put("dataMessage", dataMessage);
            contentValues.put("dataCreatedAt", dataCreatedAt);
            contentValues.put("dataVideo", dataVideo);
            db.insertOrThrow(this.tablename, null, contentValues);
        }catch(SQLException e){
            this.errorMsg = e.getMessage();
            result = false;
        }
        return result;
    }

    /**
     * LIMIT 1 ends the search at the first matching row. A null key is sent as the text "null".
     */
    public boolean isExists(String performanceKey) {
        String selectQuery = "SELECT id FROM " + this.tablename +
                " WHERE performanceKey = ?" +
                " LIMIT 1";

        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(performanceKey)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return true;
                }
            }
            return false;
        } finally {
            // Runs on both the true and the false return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getError() {
        return errorMsg;
    }

    /**
     * Sorted by date, so the row added or refreshed most recently comes first. The date and id
     * columns are read for ordering only and are not copied into the maps. Numeric columns come
     * back as text.
     */
    public ArrayList<HashMap<String, String>> list() {
        String selectQuery = "SELECT * FROM " + this.tablename +
                " ORDER BY date DESC";
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap<String, String>> historyListItems = new ArrayList<>();
        try
        {
            cursor = db.rawQuery(selectQuery, null);
            if(cursor != null)
            {
                if (cursor.moveToFirst()) {
                    while(!cursor.isAfterLast())
                    {
                        HashMap<String, String> historyListMap = new HashMap<>();
                        historyListMap.put("performanceKey", cursor.getString(cursor.getColumnIndex("performanceKey")));
                        historyListMap.put("dataTitle", cursor.getString(cursor.getColumnIndex("dataTitle")));
                        historyListMap.put("dataArtis", cursor.getString(cursor.getColumnIndex("dataArtis")));
                        historyListMap.put("dataCoverUrl", cursor.getString(cursor.getColumnIndex("dataCoverUrl")));
                        historyListMap.put("dataMessage", cursor.getString(cursor.getColumnIndex("dataMessage")));
                        historyListMap.put("dataCreatedAt", cursor.getString(cursor.getColumnIndex("dataCreatedAt")));
                        historyListMap.put("dataVideo", cursor.getString(cursor.getColumnIndex("dataVideo")));
                        historyListItems.add(historyListMap);
                        // Without this step isAfterLast would never turn true.
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return historyListItems;
    }

    /**
     * Sets the date of every row with this key to the current second. For a key already stored,
     * this moves the entry to the front of list() without adding a row.
     */
    public void udateDate(String performanceKey) {
        long unixTime = System.currentTimeMillis() / 1000L;
        String updateQuery = "UPDATE " + this.tablename +
                " SET date = ?" +
                " WHERE performanceKey = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        // Both values are bound as strings through String.valueOf.
        db.execSQL(updateQuery, new Object[]{String.valueOf(unixTime), String.valueOf(performanceKey)});
    }

    public int count() {
        SQLiteDatabase db = this.getReadableDatabase();
        // The long count is cast to int.
        return (int) DatabaseUtils.queryNumEntries(db, this.tablename);
    }

    // Removes the single oldest entry by date
    public void deleteOld() {
        // The subquery picks one id, the row with the smallest date. When several rows share that
        // date, LIMIT 1 keeps only one of them in the IN set. On an empty table the subquery is
        // empty and nothing is deleted.
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + this.tablename +
                " WHERE id IN (SELECT id FROM " + this.tablename +
                " ORDER BY date ASC LIMIT 1)";
        db.execSQL(deleteQuery);
    }
}
