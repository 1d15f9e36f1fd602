/*
 * Stores favorite performances in one SQLite table and exposes add, presence check, listing, count
 * and delete by performanceKey. The table is created by onCreate the first time the database is
 * opened through getReadableDatabase or getWritableDatabase. add reports a failed insert by
 * returning false and keeping the exception message in errorMsg, which getError returns
 * afterwards. list turns every row into a map of column name to text, newest id first.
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

public class FavoriteDB extends SQLiteOpenHelper {

    /**
     * Kept so onCreate can read a string resource and show a Toast when table creation fails.
     */
    private final Context context;

    //variable db
    private static String dbname  = "com.downloader.ofsmule_favorite.db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on a database file
     * that already exists.
     */
    private static int dbversion  = 1;
    private        String tablename = "favorite";

    /**
     * Message of the last SQLException caught in add; null until the first failure, and a later
     * successful add does not clear it.
     */
    private String errorMsg;

    public FavoriteDB(Context context) {
        super(context, dbname, null, dbversion);
        this.context = context;
    }

    /**
     * Runs once, when the database file has no schema yet. A failure is shown as a long Toast and
     * not rethrown, so the caller that opened the database gets no exception.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "CREATE TABLE " + this.tablename +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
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
            Toast.makeText(context, context.getResources().getString(R.string.general_error, "Create Database Favorite failed\n" + e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when the file's stored version is lower than dbversion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop old table if needed
        db.execSQL("DROP TABLE IF EXISTS " + this.tablename);
    }

    /**
     * Returns false and saves the message for getError when insertOrThrow raises SQLException. The
     * schema has no unique constraint on performanceKey, so adding the same key twice stores two
     * rows. dataCreatedAt goes into an INTEGER column.
     */
    public boolean add(String performanceKey, String dataTitle, String dataArtis, String dataCoverUrl, String dataMessage, Long dataCreatedAt, Integer dataVideo) {
        boolean result = true;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            ContentValues contentValues = new ContentValues();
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
     * True when any row has the key; LIMIT 1 stops at the first match. String.valueOf turns a null
     * key into the text "null", which is matched literally.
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
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getError() {
        return errorMsg;
    }

    /**
     * Rows come back by descending id, so ids 1, 2, 3 are returned as 3, 2, 1. getString returns
     * INTEGER columns as decimal text, so a dataVideo of 1 becomes "1". The id column is not put
     * in the maps. An empty table gives an empty list.
     */
    public ArrayList<HashMap<String, String>> list() {
        String selectQuery = "SELECT * FROM " + this.tablename +
                " ORDER BY id DESC";
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap<String, String>> favoriteListItems = new ArrayList<>();
        try
        {
            cursor = db.rawQuery(selectQuery, null);
            if(cursor != null)
            {
                if (cursor.moveToFirst()) {
                    while(!cursor.isAfterLast())
                    {
                        HashMap<String, String> favoriteListMap = new HashMap<>();
                        favoriteListMap.put("performanceKey", cursor.getString(cursor.getColumnIndex("performanceKey")));
                        favoriteListMap.put("dataTitle", cursor.getString(cursor.getColumnIndex("dataTitle")));
                        favoriteListMap.put("dataArtis", cursor.getString(cursor.getColumnIndex("dataArtis")));
                        favoriteListMap.put("dataCoverUrl", cursor.getString(cursor.getColumnIndex("dataCoverUrl")));
                        favoriteListMap.put("dataMessage", cursor.getString(cursor.getColumnIndex("dataMessage")));
                        favoriteListMap.put("dataCreatedAt", cursor.getString(cursor.getColumnIndex("dataCreatedAt")));
                        favoriteListMap.put("dataVideo", cursor.getString(cursor.getColumnIndex("dataVideo")));
                        favoriteListItems.add(favoriteListMap);
                        // Advancing the cursor is what lets isAfterLast end the loop.
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return favoriteListItems;
    }

    public int count() {
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(db, this.tablename);
    }

    /**
     * Deletes every row with this key; a key with no rows changes nothing and raises no error.
     */
    public void delete(String performanceKey) {
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + this.tablename +
                " WHERE performanceKey = ?";
        db.execSQL(deleteQuery, new Object[]{String.valueOf(performanceKey)});
    }
}
