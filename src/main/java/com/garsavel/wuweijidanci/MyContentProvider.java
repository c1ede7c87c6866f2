/*
 * Exposes one SQLite table, "newWord", through a content URI so other components can query it,
 * insert into it and delete from it. Each of query, insert and delete first maps the URI through
 * the static UriMatcher to the table name and throws for any other URI. Update changes nothing and
 * returns 0, and getType returns null.
 */
package com.garsavel.wuweijidanci;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MyContentProvider extends ContentProvider {
    public static final String AUTHORITIES = "com.garsavel.wuweijidanci.MyUriMatcher5";
    public static final Uri TABLE_EN = Uri.parse("content://" + AUTHORITIES+"/"
            + MyContentProvider.TABLE_NAME_EN);
    public static final String TABLE_NAME_EN = "newWord";
    public static final int CODE_EN = 2;


    /**
     * Matches only the exact path "newWord" under this authority, which yields CODE_EN; any other
     * URI yields NO_MATCH and so reaches the exception in each method.
     */
    public static UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITIES, TABLE_NAME_EN, CODE_EN);
    }

    private DBHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Query, insert and delete all get their database handle from this helper.
        dbHelper = new DBHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String tableName="";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)){
            case CODE_EN:
                tableName = TABLE_NAME_EN;
                break;
            default:
                // Callers must use the TABLE_EN URI; any other URI ends the call with this
                // exception.
                throw new RuntimeException("unknow uri " + uri);
        }
        // Selection arguments are passed through to SQLite, so their values are bound rather than
        // spliced into the SQL; no grouping or having clause is applied.
        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        String tableName="";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)){
            case CODE_EN:
                tableName = TABLE_NAME_EN;
                break;
            default:
                throw new RuntimeException("unknow uri " + uri);
        }
        // The insert goes through the handle from getReadableDatabase, which here is the same
        // object the helper would give for writing.
        // The database is not closed here: it is shared with queries on other threads and with
        // the cursors they have returned.
        db.insert(tableName, null, values);
        // Returns null instead of the new row's URI, and the row id from insert is discarded.
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String tableName="";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)){
            case CODE_EN:
                tableName = TABLE_NAME_EN;
                break;
            default:
                throw new RuntimeException("unknow uri " + uri);
        }
        // Returns the number of rows removed, 0 when nothing matched the selection.
        return db.delete(tableName, selection, selectionArgs);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No row is changed here, whatever the URI or values.
        return 0;
    }
}
