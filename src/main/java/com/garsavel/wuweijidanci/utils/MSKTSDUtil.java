/*
 * Looks up a storage root path from a content provider and returns it as a string. The query
 * targets the "store_path" path under the fixed authority and reads the "path_root" column of the
 * first row. A null cursor, an empty result or any exception yields an empty string, so callers
 * get "" rather than null on failure. The cursor is closed in every case through the finally
 * block.
 */
package com.garsavel.wuweijidanci.utils;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.garsavel.wuweijidanci.MyApp;

import java.io.Closeable;
import java.io.IOException;

public class MSKTSDUtil {
    private static final String TAG = "MSKTSDUtil";

    private static final String SCHEME = "content";
    public static final String AUTHORITY = "com.garsavel.mskt.video.DB.lastrecord.provider";
    public static final Uri API_QUERY_REGIST_DATA = getUri("store_path");

    private static Uri getUri(String tableName) {
        return new Uri.Builder()
                .authority(AUTHORITY)
                .path(tableName)
                .scheme(SCHEME)
                .build();
    }

    public static String querySDPath() {
        Log.i(TAG, "querySDPath");
        Cursor cursor = null;
        String sdPath;
        try {
            cursor = MyApp.getInstance().getContentResolver().query(API_QUERY_REGIST_DATA, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return "";
            }
            // getColumnIndex returns -1 for an absent column; any exception from reading it then
            // lands in the catch and yields "".
            int path_root = cursor.getColumnIndex("path_root");
            sdPath = cursor.getString(path_root);
            Log.i(TAG, String.format("token:%s", sdPath));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "queryToken: err=" + e.getMessage());
            return "";
        } finally {
            close(cursor);
        }
        return sdPath;
    }

    /**
     * Null-safe and swallows IOException, so calling it from finally never throws.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "close: err=" + e.getMessage());
            }
        }
    }
}
