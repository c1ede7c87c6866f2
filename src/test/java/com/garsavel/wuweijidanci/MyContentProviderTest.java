/*
 * Tests the new-word content provider as another app would, through ContentResolver with a literal
 * authority, path and column names. Each test starts by deleting every row. The helpers build rows
 * with a fixed source and render a query as "word=mean/source;" entries in ascending _id order.
 */
package com.garsavel.wuweijidanci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 别的应用只知道地址和列名：这里不用本应用的常量 */
@RunWith(RobolectricTestRunner.class)
public class MyContentProviderTest {
    private static final String AUTHORITY = "com.garsavel.wuweijidanci.MyUriMatcher5";
    /**
     * The table's only valid path; paths that do not match throw.
     */
    private static final Uri NEW_WORD = Uri.parse("content://" + AUTHORITY + "/newWord");
    private ContentResolver resolver;

    @Before
    public void clearBook() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A null selection deletes every row, so tests never see each other's words.
        resolver.delete(NEW_WORD, null, null);
    }

    private static ContentValues word(String word, String mean) {
        ContentValues values = new ContentValues();
        values.put("word", word);
        values.put("wordMean", mean);
        values.put("source", "学王词典");
        return values;
    }

    private String words(String selection, String[] args) {
        StringBuilder sb = new StringBuilder();
        // Sorted by _id ascending, so the string follows insertion order.
        try (Cursor c = resolver.query(NEW_WORD, new String[]{"_id", "word", "wordMean", "source"}, selection, args, "_id")) {
            while (c.moveToNext()) {
                sb.append(c.getString(c.getColumnIndex("word"))).append('=').append(c.getString(c.getColumnIndex("wordMean")))
                        .append('/').append(c.getString(c.getColumnIndex("source"))).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void anotherAppInsertsQueriesAndDeletesNewWords() {
        ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(AUTHORITY, 0);
        // Must be exported for other apps to reach it.
        assertTrue(info.exported);

        resolver.insert(NEW_WORD, word("apple", "n. 苹果"));
        resolver.insert(NEW_WORD, word("it_s", "它是"));
        assertEquals("apple=n. 苹果/学王词典;it_s=它是/学王词典;", words(null, null));
        assertEquals("it_s=它是/学王词典;", words("word = ?", new String[]{"it_s"}));

        // delete returns the number of rows removed: 1, and then 0 once apple is gone.
        assertEquals(1, resolver.delete(NEW_WORD, "word = ?", new String[]{"apple"}));
        assertEquals(0, resolver.delete(NEW_WORD, "word = ?", new String[]{"apple"}));
        assertEquals("it_s=它是/学王词典;", words(null, null));
    }

    @Test
    public void rowsGetRisingIdsAndANullSelectionDeletesAll() {
        // 生词本按 _id 从新到旧排：后存的 id 更大，删掉再存也不会复用旧 id
        resolver.insert(NEW_WORD, word("a", "一"));
        // If a is id n, then b is n+1 and is deleted, so c must get n+2.
        resolver.insert(NEW_WORD, word("b", "二"));
        resolver.delete(NEW_WORD, "word = ?", new String[]{"b"});
        resolver.insert(NEW_WORD, word("c", "三"));
        try (Cursor c = resolver.query(NEW_WORD, null, null, null, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            int first = c.getInt(c.getColumnIndex("_id"));
            c.moveToNext();
            assertEquals(first + 2, c.getInt(c.getColumnIndex("_id")));
        }
        // Two rows remain and both go.
        assertEquals(2, resolver.delete(NEW_WORD, null, null));
        assertEquals("", words(null, null));
    }

    @Test
    public void aCursorStaysReadableWhileAnotherCallerWrites() {
        resolver.insert(NEW_WORD, word("a", "一"));
        try (Cursor c = resolver.query(NEW_WORD, null, null, null, "_id")) {
            // Writing through the resolver while the cursor is open does not change the count it
            // already reports.
            resolver.insert(NEW_WORD, word("b", "二"));
            resolver.delete(NEW_WORD, "word = ?", new String[]{"b"});
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void unknownPathThrows() {
        // Wrong path segment; an id appended to the valid path throws as well.
        Uri other = Uri.parse("content://" + AUTHORITY + "/oldWord");
        assertThrows(RuntimeException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(RuntimeException.class, () -> resolver.insert(other, word("x", "y")));
        assertThrows(RuntimeException.class, () -> resolver.delete(other, null, null));
        assertThrows(RuntimeException.class, () -> resolver.query(Uri.parse("content://" + AUTHORITY + "/newWord/3"), null, null, null, null));
    }
}
