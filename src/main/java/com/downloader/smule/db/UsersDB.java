/*
 * Keeps known user accounts in one SQLite table with accountId, picture URL and handle. Callers
 * can add a row, check an account by accountId, read its picUrl, update picture and handle, list,
 * count and delete. updateData calls getPicUrl first and writes only when the picture URL has
 * changed. The table is created by onCreate on first open, and list returns rows in insertion
 * order.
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

import org.apache.commons.lang3.StringUtils;

public class UsersDB extends SQLiteOpenHelper {

    /**
     * Used by onCreate for the resource string and the failure Toast.
     */
    private final Context context;

    //variable db
    private static String dbname  = "com.downloader.ofsmule_users.db";
    private static int dbversion  = 1;
    private        String tablename = "users";

    /**
     * Set only by the catch block in add.
     */
    private String errorMsg;

    public UsersDB(Context context) {
        super(context, dbname, null, dbversion);
        this.context = context;
    }

    /**
     * Runs once, on first open of a database file without schema. A SQLException is shown in a
     * Toast and not rethrown.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "CREATE TABLE " + this.tablename +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "accountId TEXT," +
                "picUrl TEXT," +
                "handle TEXT)";

        try
        {
            db.execSQL(query);
        }
        catch (SQLException e)
        {
            Toast.makeText(context, context.getResources().getString(R.string.general_error, "Create Database Favorite failed\n" + e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop old table if needed
        db.execSQL("DROP TABLE IF EXISTS " + this.tablename);
    }

    /**
     * Uses insert, which reports a failed insert by returning -1 instead of throwing, and that
     * return value is not read. So true means only that no SQLException reached this method. A
     * repeated accountId adds another row, since the column is not unique.
     */
    public boolean add(String accountId, String picUrl, String handle) {
        boolean result = true;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("accountId", accountId);
            contentValues.put("picUrl", picUrl);
            contentValues.put("handle", handle);
            db.insert(this.tablename, null, contentValues);
        }catch(SQLException e){
            this.errorMsg = e.getMessage();
            result = false;
        }
        return result;
    }

    /**
     * LIMIT 1 stops at the first row with this accountId; null becomes the text "null".
     */
    public boolean isExists(String accountId) {
        String selectQuery = "SELECT id FROM " + this.tablename +
                " WHERE accountId = ?" +
                " LIMIT 1";

        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(accountId)});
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

    // Only writes when the stored picture URL differs
    public void updateData(String accountId, String picUrl, String handleName) {
        // StringUtils.equals treats two nulls as equal. If only the handle changed, for example
        // stored "a" and new "a", nothing is written. For an unknown accountId getPicUrl returns
        // null, so a non-null picUrl runs an UPDATE that matches no rows.
        if (!StringUtils.equals(this.getPicUrl(accountId), picUrl)) {
            String updateQuery = "UPDATE " + this.tablename +
                    " SET picUrl = ?" +
                    ", handle = ?" +
                    " WHERE accountId = ?";
            SQLiteDatabase db = this.getWritableDatabase();
            // picUrl is bound as given, while handle and accountId go through String.valueOf,
            // which turns null into "null".
            db.execSQL(updateQuery, new Object[]{picUrl, String.valueOf(handleName), String.valueOf(accountId)});
        }
    }

    /**
     * Returns null both when no row has the accountId and when the stored picUrl is NULL. With
     * duplicate rows, LIMIT 1 returns the first one SQLite finds.
     */
    public String getPicUrl(String accountId) {
        String selectQuery = "SELECT picUrl FROM " + this.tablename +
                " WHERE accountId = ?" +
                " LIMIT 1";
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(accountId)});
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndex("picUrl"));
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
     * Ascending id gives the order rows were inserted, oldest first. The id column is not put in
     * the maps, and an empty table gives an empty list.
     */
    public ArrayList<HashMap<String, String>> list() {
        String selectQuery = "SELECT * FROM " + this.tablename +
                " ORDER BY id ASC";
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap<String, String>> userListItems = new ArrayList<>();
        try
        {
            cursor = db.rawQuery(selectQuery, null);
            if(cursor != null)
            {
                if (cursor.moveToFirst()) {
                    while(!cursor.isAfterLast())
                    {
                        HashMap<String, String> userListMap = new HashMap<>();
                        userListMap.put("accountId", cursor.getString(cursor.getColumnIndex("accountId")));
                        userListMap.put("picUrl", cursor.getString(cursor.getColumnIndex("picUrl")));
                        userListMap.put("handle", cursor.getString(cursor.getColumnIndex("handle")));
                        userListItems.add(userListMap);
                        // Moves to the next row so that isAfterLast eventually ends the loop.
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userListItems;
    }

    public int count() {
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries counts all rows, duplicates included, and returns a long that is cast to
        // int.
        return (int) DatabaseUtils.queryNumEntries(db, this.tablename);
    }

    /**
     * Removes every row with this accountId; an unknown id deletes nothing and does not throw.
     */
    public void delete(String accountId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + this.tablename +
                " WHERE accountId = ?";
        db.execSQL(deleteQuery, new Object[]{String.valueOf(accountId)});
    }
}
