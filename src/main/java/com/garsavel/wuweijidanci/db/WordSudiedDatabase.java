/*
 * Records, in SQLite, which words were met in each book and unit and in which of three modes.
 * addWord goes book, then unit, then word: book and unit rows are looked up by name and created on
 * first use through findOrInsert. The word row is then inserted with its three flags, or, if it
 * already exists, only has this call's true flags set, so flags are never cleared. One helper is
 * shared through getInstance, and BookDao removes a book's word, unit and book rows in that order.
 */
package com.garsavel.wuweijidanci.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garsavel.wuweijidanci.db.entity.Word;

/**
 * 记录每本课本、每个单元中学过的单词，以及是在学单词、记单词还是听写中学过的
 */
public class WordSudiedDatabase extends SQLiteOpenHelper {
    private static WordSudiedDatabase sInstance;
    private Context mContext;

    private WordSudiedDatabase(Context context) {
        super(context, "WordStudied.db", null, 1);
        mContext = context;
    }

    public static synchronized WordSudiedDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // 应用重新创建后换用新的Context
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new WordSudiedDatabase(appContext);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are linked only through the integer columns bookId and unitId, with no foreign
        // keys, so deletions have to cascade by hand as deleteByName does.
        db.execSQL("create table book(_id integer primary key autoincrement, name varchar(200))");
        db.execSQL("create table unit(_id integer primary key autoincrement, bookId integer, name varchar(100))");
        db.execSQL("create table word(_id integer primary key autoincrement, unitId integer, wordName varchar(50),"
                + " typeStudy integer default 0, typeRecite integer default 0, typeDictation integer default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 记录一个学过的单词，已有记录时只补上新的学习方式
     */
    public static synchronized void addWord(Context context, String bookPath, String unitName, String word,
                                            boolean study, boolean recite, boolean dictation) {
        // Being static and synchronized, concurrent calls run one at a time on the class lock, so
        // the look-up-then-insert steps of two calls can't interleave.
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        ContentValues book = new ContentValues();
        book.put("name", bookPath);
        long bookId = findOrInsert(db, "book", "name = ?", new String[]{bookPath}, book);
        ContentValues unit = new ContentValues();
        unit.put("bookId", bookId);
        unit.put("name", unitName);
        long unitId = findOrInsert(db, "unit", "bookId = ? and name = ?",
                new String[]{String.valueOf(bookId), unitName}, unit);

        Word entity = new Word((int) unitId, word, study, recite, dictation);
        String[] args = new String[]{String.valueOf(entity.getUnitId()), entity.getWordName()};
        Cursor cursor = db.query("word", new String[]{"_id"}, "unitId = ? and wordName = ?", args, null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        ContentValues values = new ContentValues();
        // Only true flags are written, so a word first studied and later recited ends up with both
        // typeStudy and typeRecite set; if all three flags are false, no update runs.
        if (exists) {
            if (entity.isTypeStudy()) values.put("typeStudy", true);
            if (entity.isTypeRecite()) values.put("typeRecite", true);
            if (entity.isTypeDictation()) values.put("typeDictation", true);
            if (values.size() > 0) {
                db.update("word", values, "unitId = ? and wordName = ?", args);
            }
        } else {
            values.put("unitId", entity.getUnitId());
            values.put("wordName", entity.getWordName());
            values.put("typeStudy", entity.isTypeStudy());
            values.put("typeRecite", entity.isTypeRecite());
            values.put("typeDictation", entity.isTypeDictation());
            db.insert("word", null, values);
        }
    }

    /**
     * Returns the _id of the first row matching selection, or else inserts values and returns the
     * new row id; SQLiteDatabase.insert gives -1 when the insert fails.
     */
    private static long findOrInsert(SQLiteDatabase db, String table, String selection, String[] args,
                                     ContentValues values) {
        Cursor cursor = db.query(table, new String[]{"_id"}, selection, args, null, null, null);
        // finally closes the cursor both on the early return and before falling through to the
        // insert.
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return db.insert(table, null, values);
    }

    public BookDao getBookDao() {
        return new BookDao();
    }

    public class BookDao {

        /**
         * 删除一本课本及其单元和单词记录
         */
        public void deleteByName(String name) {
            SQLiteDatabase db = getWritableDatabase();
            String[] args = new String[]{name};
            // Order matters: word rows are found through subqueries on unit and book, so they have
            // to go before the unit and book rows those subqueries read.
            db.delete("word", "unitId in (select _id from unit where bookId in (select _id from book where name = ?))", args);
            db.delete("unit", "bookId in (select _id from book where name = ?)", args);
            db.delete("book", "name = ?", args);
        }
    }
}
