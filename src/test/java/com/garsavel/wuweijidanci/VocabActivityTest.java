/*
 * Drives the vocabulary-book screen under Robolectric against the real word table. Each test
 * empties Constant.TABLE_EN, inserts rows the way save() stores them, and reaches VocabActivity
 * through the main menu's new-word button. It then reads back the list rows, the total and the
 * empty-state text. When the table changes, the tests pause and resume the controller and expect
 * the screen to match the table afterwards.
 */
package com.garsavel.wuweijidanci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VocabActivityTest {
    /**
     * Set before every test; save(), the direct queries and the checks on started activities all
     * go through this one application.
     */
    private Application app;

    @Before
    public void clearBook() {
        app = RuntimeEnvironment.getApplication();
        // A null selection and null arguments delete every row, so counts such as (0) and (3)
        // depend only on what the test itself saves.
        app.getContentResolver().delete(Constant.TABLE_EN, null, null);
    }

    /** 像学习页一样存词：撇号存成下划线，小写，来源为应用名 */
    private void save(String word, String mean) {
        ContentValues values = new ContentValues();
        // For example "don't" is stored as "don_t"; the test still expects the list to show
        // "don't", so the screen must map the stored form back.
        values.put("word", word.replace("'", "_").toLowerCase());
        values.put("wordMean", mean);
        values.put("source", app.getString(R.string.app_name));
        app.getContentResolver().insert(Constant.TABLE_EN, values);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** 列表第 position 行（已排版）的序号、单词、释义、删除按钮是否可见 */
    private static String row(ListView list, int position) {
        // ListView creates its child rows only during layout, so it is measured exactly at 800 by
        // 2000 pixels and laid out before getChildAt; position is a child index and only works for
        // rows that fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        View v = list.getChildAt(position);
        // Joins number, word and meaning with "|" and appends "|删除" only when the delete view is
        // visible, e.g. "2|don't|不要|删除" in manage mode.
        return ((TextView) v.findViewById(R.id.number)).getText() + "|" + ((TextView) v.findViewById(R.id.word)).getText()
                + "|" + ((TextView) v.findViewById(R.id.wordMean)).getText()
                + (v.findViewById(R.id.delete_view).getVisibility() == View.VISIBLE ? "|删除" : "");
    }

    private ActivityController<VocabActivity> openFromMenu() {
        // setup() runs create, start and resume, so the menu's click listeners are in place before
        // the click.
        Activity menu = Robolectric.buildActivity(WrapMainActivity.class).setup().get();
        menu.findViewById(R.id.ib_new_word).performClick();
        // Robolectric only records the started intent, so the test builds VocabActivity from that
        // same intent, which carries whatever the menu put in it.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(VocabActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<VocabActivity> vocab = Robolectric.buildActivity(VocabActivity.class, next).setup();
        // Runs any tasks queued on the main looper during setup before the test reads views.
        shadowOf(Looper.getMainLooper()).idle();
        return vocab;
    }

    @Test
    public void vocabularyBookListsManagesAndHandsWordsOn() {
        ActivityController<VocabActivity> controller = openFromMenu();
        VocabActivity vocab = controller.get();
        assertEquals("暂无生词", text(vocab, R.id.tv_null_data));
        assertEquals("(0)", text(vocab, R.id.total));

        // Saved as apple, don't, book, and the expected rows below run in the reverse of that
        // order.
        save("apple", "n. 苹果");
        save("don't", "不要");
        save("book", "n. 书");
        controller.pause().resume();
        ListView list = vocab.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, vocab.findViewById(R.id.tv_null_data).getVisibility());
        assertEquals("(3)", text(vocab, R.id.total));
        // Position 0 is the header row, so the first word sits at position 1 with number 1.
        assertEquals("序号|单词|释义", row(list, 0));
        assertEquals("1|book|n. 书", row(list, 1));
        assertEquals("2|don't|不要", row(list, 2));
        assertEquals("3|apple|n. 苹果", row(list, 3));

        vocab.findViewById(R.id.manage).performClick();
        assertEquals("完成", text(vocab, R.id.manage));
        assertEquals("序号|单词|释义", row(list, 0));
        assertEquals("2|don't|不要|删除", row(list, 2));
        // Deleting don't at position 2 moves apple up to position 2, renumbers it 2 and drops the
        // total from (3) to (2).
        list.getChildAt(2).findViewById(R.id.delete_view).performClick();
        assertEquals("(2)", text(vocab, R.id.total));
        assertEquals("2|apple|n. 苹果|删除", row(list, 2));
        // Queries the provider directly, so the delete is checked in storage and not only in the
        // adapter.
        Cursor c = app.getContentResolver().query(Constant.TABLE_EN, new String[]{"word"}, null, null, "word");
        assertEquals(2, c.getCount());
        c.close();

        // Clicking book at position 1 is expected to open SearchActivity in com.garsavel.zncd by
        // explicit component, with extras word=book and subject=英语.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals("com.garsavel.zncd", search.getComponent().getPackageName());
        assertEquals("com.garsavel.zncd.SearchActivity", search.getComponent().getClassName());
        assertEquals("book", search.getStringExtra("word"));
        assertEquals("英语", search.getStringExtra("subject"));
    }

    @Test
    public void headerRowIsNeitherClickableNorDeletableNorCounted() {
        // Saved before the screen opens, so the first load must show it without a pause and
        // resume.
        save("cat", "n. 猫");
        VocabActivity vocab = openFromMenu().get();
        ListView list = vocab.findViewById(R.id.listView);
        assertEquals("(1)", text(vocab, R.id.total));
        vocab.findViewById(R.id.manage).performClick();
        assertEquals("序号|单词|释义", row(list, 0));
        TextView header = list.getChildAt(0).findViewById(R.id.word);
        // The header's word cell is expected in bold, which sets it apart from the data rows.
        assertEquals(Typeface.BOLD, header.getTypeface().getStyle());
        assertEquals("1|cat|n. 猫|删除", row(list, 1));

        // Drains intents recorded earlier, such as the menu starting VocabActivity, so the null
        // check below sees only what the header click starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        // 再点一次“完成”回到“管理”，删除按钮收起
        vocab.findViewById(R.id.manage).performClick();
        assertEquals("管理", text(vocab, R.id.manage));
        assertEquals("1|cat|n. 猫", row(list, 1));
    }

    @Test
    public void wordsRemovedElsewhereLeaveAnEmptyBookOnReturn() {
        save("cat", "n. 猫");
        save("dog", "n. 狗");
        ActivityController<VocabActivity> controller = openFromMenu();
        VocabActivity vocab = controller.get();
        assertEquals("(2)", text(vocab, R.id.total));

        // 在学习页移出了所有生词后回到生词本：显示“暂无生词”和 (0)，不留旧的条数
        controller.pause();
        // Deletes while paused and matches the stored word column; for cat and dog, save() leaves
        // the text unchanged.
        app.getContentResolver().delete(Constant.TABLE_EN, "word = ?", new String[]{"cat"});
        app.getContentResolver().delete(Constant.TABLE_EN, "word = ?", new String[]{"dog"});
        controller.resume();
        assertEquals(View.GONE, vocab.findViewById(R.id.listView).getVisibility());
        assertEquals("暂无生词", text(vocab, R.id.tv_null_data));
        assertEquals("(0)", text(vocab, R.id.total));

        // 之后再存的词照常出现
        controller.pause();
        save("egg", "n. 蛋");
        controller.resume();
        assertEquals(View.VISIBLE, vocab.findViewById(R.id.listView).getVisibility());
        assertEquals("(1)", text(vocab, R.id.total));
        // Once words exist again, numbering restarts at 1 on position 1 after the header.
        assertEquals("1|egg|n. 蛋", row(vocab.findViewById(R.id.listView), 1));
    }
}
