/*
 * Robolectric tests that drive the dictation screen the way a user would. setUp writes a book with
 * TestContainer and records it in the "study" preferences, and open() reaches the screen from the
 * main menu. Each test then clicks, types and steps the main-looper clock, and asserts on texts,
 * word lists and the sounds played. Sounds are seen through the "artmp" files the screen writes to
 * its external cache directory. seenSounds makes newSounds report each file once, and every timing
 * check relies on idle moving the clock in 10 ms steps.
 */
package com.garsavel.wuweijidanci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsavel.engine.TestContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DictationActivityTest {
    /**
     * Granted in open() before the menu is built, and denied in asksForStoragePermission.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    Application app;
    File book;
    /**
     * Names of cache files already reported by newSounds. JUnit builds a fresh instance for each
     * test, so this starts empty per test.
     */
    final Set<String> seenSounds = new HashSet<>();

    /** 课本：单元 1 有被滤掉的词，单元 2 只有 unit 名、与单元 1 共用 cat，同名单元只取第一个，mp3 第 i 项是 "sound<i>" */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a duration of 1000 ms with no preparation delay, so each
        // played clip takes one simulated second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The book holds an empty first entry, then four units. Counting distinct words that
        // survive the filter gives the "/5" the tests expect: Unit 1 keeps cat and dog, Unit 2 has
        // bag and cat, Unit 3 keeps dont and China, which is 6 words with cat twice.
        TestContainer c = new TestContainer().add("word", "{}")
                .add("word", unit("Unit 1", "", w("cat", "猫", 0, 1), w("dog", "狗", 2, 3),
                        w("good morning", "早上好", 4, 5), w("pen…", "钢笔", 4, 5), w("ruler", "", 4, 5)))
                .add("word", unit("", "Unit 2", w("bag", "书包", 4, 5), w("cat", "猫", 0, 1)))
                .add("word", unit("Unit 1", "", w("apple", "苹果", 4, 5)))
                .add("word", unit("Unit 3", "", w("don't", "不要", 6, 7), w("China", "中国", 8, 9)));
        // Entry i has the text "sound" + i, so a yn or zn of 0 to 9 shows up in newSounds as a
        // readable name.
        for (int i = 0; i < 10; i++) {
            c.add("mp3 ", "sound" + i);
        }
        // The "_isbn123" part of the name lets the title check see that only "english3a" is shown.
        book = c.write(new File(Environment.getExternalStorageDirectory(), "jwar/english3a_isbn123.jwar"));
        // commit writes synchronously, so the menu built later in open() already sees this book.
        app.getSharedPreferences("study", 0).edit().putString("fileName", book.getName())
                .putString("filePath", book.getPath()).commit();
    }

    /** 外部存储在整个运行中不变：别让这本书留给别的测试的课本列表 */
    @After
    public void tearDown() {
        book.delete();
    }

    static JSONObject w(String yc, String zc, int yn, int zn) throws Exception {
        // One word entry with the four keys the screen reads. yn and zn index the mp3 entries
        // added in setUp.
        return new JSONObject().put("yc", yc).put("zc", zc).put("yn", yn).put("zn", zn);
    }

    static JSONObject unit(String mn, String unit, JSONObject... words) throws Exception {
        // Words go into "pc" in argument order, which is the book order the tests later expect
        // back.
        JSONArray pc = new JSONArray();
        for (JSONObject word : words) {
            pc.put(word);
        }
        return new JSONObject().put("mn", mn).put("unit", unit).put("pc", pc);
    }

    /** 像用户一样：主菜单点“听写单词” */
    DictationActivity open() {
        // Granting first keeps the menu and the dictation screen from stopping at a permission
        // prompt.
        shadowOf(app).grantPermissions(STORAGE);
        WrapMainActivity menu = Robolectric.buildActivity(WrapMainActivity.class).setup().get();
        menu.findViewById(R.id.ib_dictate_word).performClick();
        // Robolectric records the start request instead of launching it, so the menu's own intent,
        // with its extras, is used to build the dictation screen.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        DictationActivity a = Robolectric.buildActivity(DictationActivity.class, intent).setup().get();
        idle(0);
        // Marks any sound files written during startup as seen, so a test's first newSounds call
        // only returns sounds caused by that test.
        newSounds(a);
        return a;
    }

    /** 按 10 ms 走时钟：idleFor 先拨钟再执行，一大步会把一串延时消息各自推后 */
    static void idle(long ms) {
        // Runs whatever is already due without moving the clock. The loop then makes ceil(ms / 10)
        // steps: idle(1000) makes 100 steps and idle(5) makes one.
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** 从上次起播放过的语音（playVoice 写到外部缓存目录的临时文件） */
    List<String> newSounds(DictationActivity a) {
        List<String> sounds = new ArrayList<>();
        try {
            // Each file's bytes are the mp3 entry's text, so a play of entry 0 reads back as
            // "sound0".
            for (File f : a.getExternalCacheDir().listFiles()) {
                // Set.add is false for a name already recorded, so each file is returned at most
                // once per test.
                if (f.getName().startsWith("artmp") && seenSounds.add(f.getName())) {
                    sounds.add(new String(Files.readAllBytes(f.toPath())));
                }
            }
        } catch (Exception e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return sounds;
    }

    /**
     * Flattens a view tree depth-first, adding "|" after each non-empty TextView. A view that is
     * not VISIBLE stops the walk, so its children add nothing either. For example, a result head
     * with "检查列表" and "2" gives "检查列表|2|".
     */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            s.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    static String text(DictationActivity a, int id) {
        // Reads the text even when the view is hidden, unlike text(View).
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** 可见列表里文字为 label 的行 */
    static View row(ListView list, String label) {
        // Only rows currently laid out as children are searched. Matching on label + "|" keeps
        // "Unit 1" from matching a row that starts "Unit 10".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).startsWith(label + "|")) {
                return list.getChildAt(i);
            }
        }
        // The failure message carries the whole visible list text, to show which labels were
        // present.
        throw new AssertionError(label + " not in " + text(list));
    }

    /** 用按键在获得焦点的字母格里逐个输入 */
    static void type(DictationActivity a, String letters) {
        // For every letter, looks up the focused box again, relying on the screen to move focus
        // forward after each key. A box must already have focus before the first letter.
        ViewGroup line = a.findViewById(R.id.letter_line);
        for (char ch : letters.toCharArray()) {
            EditText box = null;
            for (int i = 0; i < line.getChildCount(); i++) {
                EditText e = line.getChildAt(i).findViewById(R.id.edit_letter);
                if (e.isFocused()) {
                    box = e;
                }
            }
            // Only letters map to codes here ("c" gives KEYCODE_C). That is why answers such as
            // "dont" are typed without the apostrophe.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(ch));
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    static void tick(DictationActivity a, String unit) {
        // Clicks the unit's check box rather than its row, then runs the tasks that the click
        // posts.
        row(a.findViewById(R.id.list_view), unit).findViewById(R.id.unit_check).performClick();
        idle(0);
    }

    static List<String> words(List<HashMap<String, String>> list) {
        List<String> words = new ArrayList<>();
        for (HashMap<String, String> map : list) {
            // Keeps list order, so assertions compare both the words and their sequence.
            words.add(map.get("yc"));
        }
        return words;
    }

    @Test
    public void dictationByBookAndByMachineFromMainMenu() throws Exception {
        DictationActivity a = open();
        assertEquals("english3a", text(a, R.id.tv_title));
        // Nothing is chosen at first, and both start buttons stay disabled until a word is chosen.
        assertEquals("已选0/5", text(a, R.id.tv_chosen));
        assertFalse(a.findViewById(R.id.b_book).isEnabled() || a.findViewById(R.id.b_machine).isEnabled());
        tick(a, "Unit 1");
        // Two of five after ticking Unit 1, since its other three words are filtered out.
        assertEquals("已选2/5", text(a, R.id.tv_chosen));
        assertTrue(a.findViewById(R.id.b_book).isEnabled() && a.findViewById(R.id.b_machine).isEnabled());

        // 报听写：倒计时 3-2-1，第一个词的 yn 语音播三遍，间隔 3 秒，然后下一个词
        a.findViewById(R.id.b_book).performClick();
        // Runs the tasks posted by the click so that the countdown shows "3".
        idle(0);
        assertEquals("3", text(a, R.id.tv_count_down));
        idle(1000);
        assertEquals("2", text(a, R.id.tv_count_down));
        // At 3.5 s in total, the countdown is gone and the first word has played once.
        idle(2500);
        assertFalse(a.findViewById(R.id.fl_count_down).isShown());
        assertEquals(List.of("sound0"), newSounds(a));
        // By 13 s in total the same word has played three times, and the index still shows the
        // first word.
        idle(9500);
        assertEquals(List.of("sound0", "sound0"), newSounds(a));
        assertEquals("1/2", text(a, R.id.tv_index_number));
        // By 15.25 s the screen has moved on to the second of two words, and the progress bar
        // value equals that index.
        idle(2250);
        assertEquals("2/2", text(a, R.id.tv_index_number));
        assertEquals(2, ((ProgressBar) a.findViewById(R.id.progressbar)).getProgress());
        assertEquals(List.of(), newSounds(a));
        // Moving past the last word opens the check list, which shows the word count and numbered
        // rows.
        a.findViewById(R.id.ib_right).performClick();
        ListView result = a.findViewById(R.id.list_view_result);
        idle(0);
        assertEquals("检查列表|2|", text(a.findViewById(R.id.ll_result_head)));
        assertEquals("1、|cat|2、|dog|", text(result));

        // 人机听写：对的词 1 秒后自动下一个，错的词显示错误图标和正确拼写
        a.findViewById(R.id.ib_back2).performClick();
        a.findViewById(R.id.b_machine).performClick();
        // One letter box per letter of "cat".
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.letter_line)).getChildCount());
        type(a, "cat");
        // The verdict shows as soon as the last box is filled. The move to the next word needs the
        // one second that follows.
        assertTrue(a.iv_result_correct.isShown());
        idle(1000);
        assertEquals("2/2", text(a, R.id.tv_index_number_fill));
        type(a, "dgo");
        assertTrue(a.iv_result_wrong.isShown());
        // After a wrong answer, letter_result shows the right spelling.
        assertEquals("dog", text(a, R.id.letter_result));
        a.findViewById(R.id.ib_right).performClick();
        idle(0);
        // The head reads total, correct, then the rest. The rows show each word and the typed
        // answer, and a wrong answer gets WRONG_COLOR.
        assertEquals("听写结果|2|1|1|", text(a.findViewById(R.id.ll_result_head)));
        assertEquals("1、|cat|cat|2、|dog|dgo|", text(result));
        assertEquals(DictationResultAdapter.WRONG_COLOR,
                ((TextView) row(result, "2、").findViewById(R.id.tv_yours_answer)).getCurrentTextColor());

        // 加入生词本
        row(result, "1、").findViewById(R.id.tv_add_book).performClick();
        // The insert finishes off the main thread, so this polls up to 100 times with 20 ms sleeps
        // (about 2 s), letting main-looper tasks run between tries.
        for (int i = 0; i < 100 && !text(a, R.id.tv_already_add).equals("已添加1/2"); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertEquals("已添加1/2", text(a, R.id.tv_already_add));
        // The word must also be readable through the content resolver, exactly once.
        try (Cursor cursor = app.getContentResolver().query(Constant.TABLE_EN, null, "word = ?", new String[]{"cat"}, null)) {
            assertEquals(1, cursor.getCount());
        }

        // 全选、取消一行、重新听写勾着的词
        a.findViewById(R.id.ll_select_all).performClick();
        // Select-all checks both rows; clicking a row then unchecks just that one.
        assertEquals("重新听写(2)", text(a, R.id.b_redictation));
        row(result, "1、").performClick();
        assertEquals("重新听写(1)", text(a, R.id.b_redictation));
        // Redictation restarts machine mode with only the checked word, dog.
        a.findViewById(R.id.b_redictation).performClick();
        assertEquals("1/1", text(a, R.id.tv_index_number_fill));
        assertEquals("dog", a.word_name);

        // 听写中返回：确认后回到选词页
        a.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the dialog's whole root, so the question and both button labels are checked in
        // order.
        assertEquals("是否退出听写？|退出听写|继续听写|", text(dialog.findViewById(R.id.text2).getRootView()));
        dialog.findViewById(R.id.cancel).performClick();
        // After the cancel-id button is pressed, the word-choosing page page_0 is shown again.
        assertTrue(a.findViewById(R.id.page_0).isShown());
    }

    @Test
    public void unitsAndWordFilter() {
        DictationActivity a = open();
        ExpandableListView list = a.findViewById(R.id.list_view);
        // Three groups come from four unit entries, because the second "Unit 1" is not kept. Unit
        // 2 takes its name from "unit" because its mn is empty.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        // Only the first group is expanded, so Unit 2 and Unit 3 show just their headers.
        assertEquals("Unit 1|cat  猫|dog  狗|Unit 2|Unit 3|", text(list));

        // 有空格、省略号或没有中文的词去掉；问号、撇号去掉，全角句点变半角
        ArrayList<HashMap<String, String>> words = a.get_word_by_str("[{\"yc\":\"a b\",\"zc\":\"x\"},{\"yc\":\"a…\",\"zc\":\"x\"},"
                + "{\"yc\":\"ab\",\"zc\":\"\"},{\"yc\":\"ab\"},{\"yc\":\"don't?\",\"zc\":\"不\",\"yn\":3},{\"yc\":\"U．S\",\"zc\":\"美国\",\"zn\":4}]");
        // Tracing the input: "a b" (space), "a…" (ellipsis), and both "ab" entries (empty or
        // missing zc) are dropped. "don't?" becomes "dont" and "U．S" becomes "U.S".
        assertEquals(List.of("dont", "U.S"), words(words));
        // Numbers come back as strings, and a missing yn or zn becomes "0".
        assertEquals("3", words.get(0).get("yn"));
        assertEquals("0", words.get(0).get("zn"));
        assertEquals("4", words.get(1).get("zn"));
        // Text that is not JSON gives an empty list rather than an exception.
        assertEquals(0, a.get_word_by_str("not json").size());
    }

    @Test
    public void checkedWordsKeepBookOrderOnce() {
        DictationActivity a = open();
        ExpandableListView list = a.findViewById(R.id.list_view);
        // Clicking the header expands Unit 2, so its words become rows that row() can find.
        list.performItemClick(row(list, "Unit 2"), list.indexOfChild(row(list, "Unit 2")), 0);
        idle(0);
        tick(a, "Unit 2");
        tick(a, "Unit 1");
        // Three of five: cat, dog and bag, with cat counted once although both ticked units hold
        // it.
        assertEquals("已选3/5", text(a, R.id.tv_chosen));
        // Book order holds, with Unit 1 words first, even though Unit 2 was ticked first.
        assertEquals(List.of("cat", "dog", "bag"), words(a.get_dictation_word_list()));
        // 勾掉单元 2 里的 cat（行）也勾掉单元 1 里的；再勾上（勾选框）
        View cat2 = list.getChildAt(list.indexOfChild(row(list, "Unit 2")) + 2);
        // Clicking the row unchecks cat in both units; clicking its check box brings cat back at
        // its book position.
        cat2.performClick();
        assertEquals("已选2/5", text(a, R.id.tv_chosen));
        assertEquals(List.of("dog", "bag"), words(a.get_dictation_word_list()));
        cat2.findViewById(R.id.word_check).performClick();
        assertEquals(List.of("cat", "dog", "bag"), words(a.get_dictation_word_list()));

        // 随机打乱，改回顺序恢复课本顺序
        a.findViewById(R.id.b_book).performClick();
        // Changing the order asks for confirmation first, and the "set" button accepts.
        a.findViewById(R.id.mode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("若更改听写顺序需要重新开始，确认更改吗？", ((TextView) dialog.findViewById(R.id.text2)).getText().toString());
        dialog.findViewById(R.id.set).performClick();
        assertEquals("随机", text(a, R.id.mode));
        // Shuffled order can't be predicted, so only the set of words is compared.
        assertEquals(new HashSet<>(List.of("cat", "dog", "bag")), new HashSet<>(words(a.dictation_word_list)));
        a.findViewById(R.id.mode).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.set).performClick();
        assertEquals("顺序", text(a, R.id.mode));
        assertEquals(List.of("cat", "dog", "bag"), words(a.dictation_word_list));

        // 重新听写：两个单元里都有的词只听写一次
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.ib_right).performClick();
        }
        a.findViewById(R.id.ll_select_all).performClick();
        a.findViewById(R.id.b_redictation).performClick();
        // Redictating all rows still yields cat once, in book order.
        assertEquals(List.of("cat", "dog", "bag"), words(a.dictation_word_list));
    }

    @Test
    public void resultCountsNormalizedAnswersIgnoringCase() {
        DictationActivity a = open();
        tick(a, "Unit 1");
        // Chosen words are then cat, dog, dont and China.
        tick(a, "Unit 3");
        a.findViewById(R.id.b_machine).performClick();
        type(a, "cat");
        idle(1000);
        // Skips dog unanswered. The next word, "dont", gets four boxes because its apostrophe was
        // removed.
        a.findViewById(R.id.ib_right).performClick();
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.letter_line)).getChildCount());
        type(a, "dont");
        idle(1000);
        // Lowercase "china" is judged correct for "China".
        type(a, "china");
        assertTrue(a.iv_result_correct.isShown());
        idle(1000);
        // After the last word the results open by themselves. Three of four are correct, so the
        // skipped dog falls into the last count.
        assertEquals("听写结果|4|3|1|", text(a.findViewById(R.id.ll_result_head)));
        ListView result = a.findViewById(R.id.list_view_result);
        idle(0);
        // The dog row has no answer part, since text() skips the empty answer view; the China row
        // shows in CORRECT_COLOR.
        assertEquals("1、|cat|cat|2、|dog|3、|dont|dont|4、|China|china|", text(result));
        assertEquals(DictationResultAdapter.CORRECT_COLOR,
                ((TextView) row(result, "4、").findViewById(R.id.tv_yours_answer)).getCurrentTextColor());
    }

    @Test
    public void intervalCycleChineseSoundsAndIndexString() {
        DictationActivity a = open();
        tick(a, "Unit 1");
        // Chinese mode plays each word's zn sound, so cat plays entry 1, "sound1".
        a.findViewById(R.id.b_chinese).performClick();
        a.findViewById(R.id.b_book).performClick();
        // Either interval button moves the same setting along the cycle 5S, 2S, 3S and back to 5S.
        // Both labels stay equal, and waitTime is the label in milliseconds.
        String[] labels = {"5S", "2S", "3S", "5S"};
        long[] waits = {5000, 2000, 3000, 5000};
        for (int i = 0; i < labels.length; i++) {
            a.findViewById(i % 2 == 0 ? R.id.interval : R.id.interval_machine).performClick();
            assertEquals(labels[i], text(a, R.id.interval));
            assertEquals(labels[i], text(a, R.id.interval_machine));
            assertEquals(waits[i], a.waitTime);
        }
        // 中文：播 zn；两遍之间隔 5 秒
        idle(3500);
        assertEquals(List.of("sound1"), newSounds(a));
        idle(5000);
        assertEquals(List.of(), newSounds(a));
        idle(1000);
        assertEquals(List.of("sound1"), newSounds(a));

        assertEquals("1/2", a.get_index_string(1, 2));
        assertEquals("10/10", a.get_index_string(10, 10));
        // The index is zero-padded to the width of the total: 7 of 120 gives "007", while 1 of 2
        // needs no padding.
        assertEquals("007/120", a.get_index_string(7, 120));
    }

    @Test
    public void asksForStoragePermission() {
        shadowOf(app).denyPermissions(STORAGE);
        // The screen is built straight from an intent carrying "path", without the menu.
        Intent intent = new Intent(app, DictationActivity.class).putExtra("path", book.getPath());
        DictationActivity a = Robolectric.buildActivity(DictationActivity.class, intent).setup().get();
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        // Clears any recorded start, so the next check sees only the settings screen.
        shadowOf(a).getNextStartedActivity();
        // -1 is PackageManager.PERMISSION_DENIED for both permissions, which brings up the
        // settings dialog.
        a.onRequestPermissionsResult(1, STORAGE, new int[]{-1, -1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本应用需要读写存储空间权限，是否去设置？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(STORAGE);
        // 0 is PERMISSION_GRANTED. Once granted, the screen loads the book and shows the chosen
        // count.
        a.onRequestPermissionsResult(1, STORAGE, new int[]{0, 0});
        assertEquals("已选0/5", text(a, R.id.tv_chosen));
    }
}
