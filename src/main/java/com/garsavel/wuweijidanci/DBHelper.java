/*
 * Opens, and on first use creates, the local SQLite database holding the newWord table, whose
 * column names come from NewWordHelper.
 */
package com.garsavel.wuweijidanci;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context) {
        super(context, "Word.db", null, 1);
    }

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Creates an autoincrement _id key plus word, source and wordMean text columns; POI is
        // named in NewWordHelper but gets no column.
        String sql = "create table newWord("
                + NewWordHelper.ID + " integer primary key autoincrement,"
                + NewWordHelper.WORD + "  varchar(50)," + NewWordHelper.SOURCE + "  varchar(50),"
                + NewWordHelper.WORDMEAN + "  varchar(100)" + ")";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public static final class NewWordHelper {

        public static final String ID = "_id";
        public static final String WORD = "word";
        public static final String POI = "poi";
        public static final String WORDMEAN = "wordMean";
        public static final String SOURCE = "source";
    }
}
