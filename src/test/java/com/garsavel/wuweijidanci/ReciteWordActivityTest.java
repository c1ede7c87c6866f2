/*
 * Drives ReciteWordActivity under Robolectric against a word book that setUp writes with
 * TestContainer, checking question text, counters, sounds, the result dialog, spelling mode and
 * the unit picker. setUp points the "study" preferences at the book and records the shadow of
 * every MediaPlayer, so lastSound reads the newest one. played reads the single word-sound temp
 * file in the external cache dir, so clearPlayed has to run before any action whose word sound is
 * checked. Helpers find the current word from the speak button's tag and pick options by their
 * text. next idles the main looper one second, which matches the 1000 ms duration the media info
 * provider reports.
 */
package com.garsavel.wuweijidanci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavel.engine.TestContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 记单词：从主菜单进入，四种模式答题，音效、计数、结果星级、单元选择。
 * 课本：Unit 1 有 5 个可用词（另有带"…"的词和没有中文的词，都被去掉），Unit 2 有 4 个，
 * Unit 3 只有 3 个、Unit 4 有 4 个词但只有 2 个可用：这两个单元不出现。
 * 每个词的 yn 是它在 EN/ZH 里的下标，也是它的 "mp3 " 条目。
 */
@RunWith(RobolectricTestRunner.class)
public class ReciteWordActivityTest {
    /**
     * EN and ZH are parallel arrays, and index i is also the word's yn and its "mp3 " entry, so
     * both must keep the same length and order; index 5 and 17 end in "…", and 6 and 15 have no
     * Chinese.
     */
    static final String[] EN = {"Elephant", "classroom", "blackboard", "computer", "hamburger", "look at…", "fish",
            "red", "blue", "green", "black", "one", "two", "three", "sun", "moon", "star", "sky…"};
    static final String[] ZH = {"大象", "教室", "黑板", "电脑", "汉堡包", "看", "",
            "红色", "蓝色", "绿色", "黑色", "一", "二", "三", "太阳", "", "星星", "天"};
    /**
     * The create listener in setUp appends one shadow per MediaPlayer the activity makes, so the
     * last entry belongs to the most recent sound.
     */
    final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Every source reports a 1000 ms duration and no preparation delay, so a one-second idle
        // in next() lets a sound finish.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
        File book = new File(Environment.getExternalStorageDirectory(), "jwar/English7A_ISBN123.jwar");
        // The first "word" entry is an empty object. Unit 2 is named with "unit" rather than "mn",
        // and the tests still expect it listed as "Unit 2". words(0, 7) covers indices 0 to 6.
        TestContainer container = new TestContainer().add("word", "{}")
                .add("word", new JSONObject().put("mn", "Unit 1").put("pc", words(0, 7)))
                .add("word", new JSONObject().put("unit", "Unit 2").put("pc", words(7, 11)))
                .add("word", new JSONObject().put("mn", "Unit 3").put("pc", words(11, 14)))
                .add("word", new JSONObject().put("mn", "Unit 4").put("pc", words(14, 18)));
        // The content "mp3-" + i lets played() tell which word's sound was written out, e.g.
        // "mp3-3" for "computer".
        for (int i = 0; i < EN.length; i++) {
            container.add("mp3 ", "mp3-" + i);
        }
        container.write(book);
        // commit writes synchronously, so the path is stored before any activity in the test reads
        // it.
        mApp.getSharedPreferences("study", 0).edit().putString("fileName", book.getName())
                .putString("filePath", book.getPath()).commit();
        // Removes temp files left by earlier work, so the first played() call sees only the
        // opening word's sound.
        clearPlayed();
    }

    /**
     * Half-open range: words(11, 14) yields indices 11, 12 and 13, each with yn equal to its index
     * and zn fixed at 0.
     */
    static JSONArray words(int from, int to) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = from; i < to; i++) {
            array.put(new JSONObject().put("yc", EN[i]).put("zc", ZH[i]).put("yn", i).put("zn", 0));
        }
        return array;
    }

    @Test
    public void recitesFirstUnitFromMainMenu() throws Exception {
        Activity menu = Robolectric.buildActivity(WrapMainActivity.class).setup().get();
        menu.findViewById(R.id.ib_recite_word).performClick();
        // The intent the menu started is reused, so the activity opens exactly as it would from
        // the menu.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        ReciteWordActivity activity = Robolectric.buildActivity(ReciteWordActivity.class, intent).setup().get();
        // The expected title is the lower-cased part of "English7A_ISBN123.jwar" before "_ISBN".
        assertEquals("english7a", text(activity, R.id.tv_title));
        assertEquals("Unit 1", text(activity, R.id.tv_unit));
        // Unit 1 holds indices 0 to 6, but 5 ends in "…" and 6 has no Chinese, which leaves five
        // questions.
        assertEquals("1/5", text(activity, R.id.tv_question_count));
        int word = current(activity);
        assertTrue(word < 5);
        assertEquals(EN[word], text(activity, R.id.tv_word_name));
        // Exactly one of the options carries the word's Chinese, so the right answer is neither
        // missing nor duplicated.
        assertEquals(1, optionsWith(activity, ZH[word]));
        // Opening a question plays the word's sound, which leaves its "mp3 " entry in one temp
        // file.
        assertEquals("mp3-" + word, played());

        answer(activity, true);
        assertEquals("1", text(activity, R.id.tv_correct));
        assertEquals("0", text(activity, R.id.tv_wrong));
        // The answer sound is a raw resource on a new player, separate from the word sound file.
        assertEquals(R.raw.correct, lastSound());
        next();
        assertEquals("2/5", text(activity, R.id.tv_question_count));
        // Four wrong answers finish the five-question round, so after the last next() the result
        // dialog is the latest dialog.
        for (int i = 0; i < 4; i++) {
            answer(activity, false);
            assertEquals(R.raw.wrong, lastSound());
            next();
        }
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals("1", text(result, R.id.tv_result_correct));
        assertEquals("4", text(result, R.id.tv_result_wrong));
        // The study button closes the dialog, finishes this activity and starts StudyWordActivity.
        result.findViewById(R.id.btn_study_word).performClick();
        assertFalse(result.isShowing());
        assertTrue(activity.isFinishing());
        assertEquals(StudyWordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choiceModesHoldTheAnswerOnceAndCountIt() throws Exception {
        ReciteWordActivity activity = open();
        int[] modes = {R.id.btn_recite_1, R.id.btn_recite_2, R.id.btn_recite_3};
        for (int mode = 0; mode < modes.length; mode++) {
            // Each pass selects the next mode button. The restart at the end of the previous pass
            // reset the round, so every mode starts at 1/5.
            activity.findViewById(modes[mode]).performClick();
            assertTrue(activity.findViewById(modes[mode]).isSelected());
            for (int q = 1; q <= 5; q++) {
                assertEquals(q + "/5", text(activity, R.id.tv_question_count));
                int word = current(activity);
                // Mode 0 shows the English word, mode 1 the Chinese, and mode 2 only a fixed
                // prompt, each in its own TextView. The options are Chinese only in mode 0.
                String question = mode == 0 ? EN[word] : mode == 1 ? ZH[word] : "请根据发音选择正确的单词";
                int shown = mode == 0 ? R.id.tv_word_name : mode == 1 ? R.id.tv_word_name2 : R.id.tv_word_name3;
                assertEquals(question, text(activity, shown));
                assertEquals(1, optionsWith(activity, mode == 0 ? ZH[word] : EN[word]));
                HashSet<String> options = new HashSet<>();
                for (int id : activity.option_res) {
                    options.add(text(activity, id));
                }
                // A set of the option texts has size four only if all four options differ.
                assertEquals(4, options.size());
                answer(activity, true);
                assertEquals(String.valueOf(q), text(activity, R.id.tv_correct));
                next();
            }
            Dialog result = ShadowDialog.getLatestDialog();
            assertEquals("5", text(result, R.id.tv_result_correct));
            assertEquals("0", text(result, R.id.tv_result_wrong));
            // Restart closes the result and clears the counters, checked here through tv_correct
            // going back to "0".
            result.findViewById(R.id.btn_restart).performClick();
            assertEquals("0", text(activity, R.id.tv_correct));
        }
    }

    @Test
    public void starsFollowTheShareOfRightAnswers() throws Exception {
        ReciteWordActivity activity = open();
        // 4/5 = 0.8：三星；返回键重新开始
        Dialog result = round(activity, 4);
        assertEquals("优秀极啦！", text(result, R.id.tv_result));
        assertEquals(3, stars(result));
        // The back key is sent as a full down and up pair. The test expects this to close the
        // dialog and restart at 1/5 with zero wrong answers.
        result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(result.isShowing());
        assertEquals("1/5", text(activity, R.id.tv_question_count));
        assertEquals("0", text(activity, R.id.tv_wrong));
        // 3/5 = 0.6：两星；“重新开始”
        result = round(activity, 3);
        assertEquals("棒棒哒！", text(result, R.id.tv_result));
        assertEquals(2, stars(result));
        result.findViewById(R.id.btn_restart).performClick();
        assertEquals("1/5", text(activity, R.id.tv_question_count));
        // 2/5：一星；关闭则退出
        result = round(activity, 2);
        assertEquals("加油哦！", text(result, R.id.tv_result));
        assertEquals(1, stars(result));
        assertEquals("2", text(result, R.id.tv_result_correct));
        assertEquals("3", text(result, R.id.tv_result_wrong));
        result.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void spellingChecksTheFilledBoxesIgnoringCase() throws Exception {
        ReciteWordActivity activity = open();
        activity.findViewById(R.id.btn_recite_4).performClick();
        // Switching to spelling mode needs the looper run for a short time before page_1 is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_1).getVisibility());
        int word = current(activity);
        assertEquals(ZH[word], text(activity, R.id.tv_zh));
        ViewGroup line = activity.findViewById(R.id.letter_line);
        // One letter box per character, e.g. nine boxes for "classroom".
        assertEquals(EN[word].length(), line.getChildCount());
        // 每个词都有 8 个以上字母，一行放不下：第 8 格换到第二行行首
        assertTrue(line.getChildAt(7).getTop() > line.getChildAt(0).getTop());
        assertEquals(line.getChildAt(0).getLeft(), line.getChildAt(7).getLeft());
        // Upper-case input still counts as correct, and letter_result shows the word in lower
        // case.
        spell(line, EN[word].toUpperCase());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_result).getVisibility());
        assertTrue(same(((ImageView) activity.findViewById(R.id.iv_result)).getDrawable(), R.drawable.correct));
        assertEquals(EN[word].toLowerCase(), text(activity, R.id.letter_result));
        assertEquals("1", text(activity, R.id.tv_correct));
        assertEquals(R.raw.correct, lastSound());

        next();
        // The spelling page has its own counter, tv_question_count2, rather than
        // tv_question_count.
        assertEquals("2/5", text(activity, R.id.tv_question_count2));
        // The result icon is hidden again once the next question appears.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_result).getVisibility());
        word = current(activity);
        assertEquals(EN[word].length(), line.getChildCount());
        // Dropping the first letter and adding "x" keeps the count equal to the box count but
        // makes the word wrong, e.g. "classroom" becomes "lassroomx".
        spell(line, EN[word].substring(1) + "x");
        assertTrue(same(((ImageView) activity.findViewById(R.id.iv_result)).getDrawable(), R.drawable.wrong));
        assertEquals(EN[word].toLowerCase(), text(activity, R.id.letter_result));
        assertEquals("1", text(activity, R.id.tv_wrong));
        assertEquals(R.raw.wrong, lastSound());
    }

    @Test
    public void unitPickerOffersUnitsWithFourUsableWords() throws Exception {
        ReciteWordActivity activity = open();
        // A wrong answer first makes tv_wrong non-zero, so the later "0" shows that switching
        // units resets the counters.
        answer(activity, false);
        next();
        activity.findViewById(R.id.ll_unit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView units = picker.findViewById(R.id.recyclerView);
        // Unit 1 (five usable words) and Unit 2 (four) are listed. Unit 3 has only three words,
        // and Unit 4 loses 15 (no Chinese) and 17 ("…"), which leaves two.
        assertEquals(2, units.getChildCount());
        assertEquals("Unit 1", ((TextView) units.getChildAt(0)).getText().toString());
        assertEquals("Unit 2", ((TextView) units.getChildAt(1)).getText().toString());
        // Tapping a row only selects it. The "set" button applies the choice, and the looper is
        // then idled so the new unit loads.
        units.getChildAt(1).performClick();
        picker.findViewById(R.id.set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        assertEquals("Unit 2", text(activity, R.id.tv_unit));
        assertEquals("1/4", text(activity, R.id.tv_question_count));
        assertEquals("0", text(activity, R.id.tv_wrong));
        int word = current(activity);
        // Unit 2 was built from words(7, 11), so its words have indices 7 to 10.
        assertTrue(word >= 7 && word < 11);
        assertEquals(EN[word], text(activity, R.id.tv_word_name));

        // Clears the temp file from the new question's automatic playback, so played() sees only
        // the file written by the speak button.
        clearPlayed();
        activity.findViewById(R.id.ib_word_speak).performClick();
        assertEquals("mp3-" + word, played());
    }

    @Test
    public void pageUnitNeedsFourUsableWordsToo() throws Exception {
        // 按课文页整理的单元：Unit 5 有 4 个词，只有 3 个可用（另一个带"…"）：不出现，选模式也不出题
        File book = new TestContainer().add("word", "{}")
                .add("word", new JSONObject().put("mn", "Unit 5").put("pc", words(2, 6)))
                .add("kwld", "{}").add("kwld", "{\"pc\":[{\"unit\":\"Unit 5\"}]}")
                .write(new File(Environment.getExternalStorageDirectory(), "jwar/Pages_ISBN1.jwar"));
        // Only filePath changes. fileName keeps the value from setUp, and the test expects the
        // book to be read from the new path.
        mApp.getSharedPreferences("study", 0).edit().putString("filePath", book.getPath()).commit();
        ReciteWordActivity activity = open();
        // No unit qualifies, so the unit label stays empty, and a mode button then leaves the
        // question count empty.
        assertEquals("", text(activity, R.id.tv_unit));
        activity.findViewById(R.id.btn_recite_1).performClick();
        assertEquals("", text(activity, R.id.tv_question_count));
    }

    @Test
    public void leavingReleasesTheSoundPlayer() {
        // The controller is kept so the test can drive the lifecycle to destroy while a sound is
        // still pending.
        ActivityController<ReciteWordActivity> controller = Robolectric.buildActivity(ReciteWordActivity.class,
                new Intent(mApp, ReciteWordActivity.class)).setup();
        ReciteWordActivity activity = controller.get();
        for (int q = 0; q < 4; q++) {
            answer(activity, true);
            next();
        }
        // 答完最后一题就离开：音效放完也不在关掉的界面上弹结果
        answer(activity, true);
        // The activity is destroyed before next() lets the answer sound finish.
        controller.pause().stop().destroy();
        next();
        // The last player, which plays the final answer sound, ends in the END state, i.e. it was
        // released.
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(mPlayers.size() - 1).getState());
        // No result dialog was created after the activity went away.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    ReciteWordActivity open() {
        Intent intent = new Intent(mApp, ReciteWordActivity.class);
        return Robolectric.buildActivity(ReciteWordActivity.class, intent).setup().get();
    }

    /** 答完一轮：前 right 题答对，其余答错，返回结果对话框 */
    Dialog round(ReciteWordActivity activity, int right) {
        // Five questions per round. With right = 3, questions 1 to 3 are answered correctly and 4
        // and 5 wrongly.
        for (int q = 0; q < 5; q++) {
            answer(activity, q < right);
            next();
        }
        return ShadowDialog.getLatestDialog();
    }

    /** 当前题的词：播放键上的声音 id 就是它的下标 */
    static int current(Activity activity) {
        return (Integer) activity.findViewById(R.id.ib_word_speak).getTag();
    }

    void answer(ReciteWordActivity activity, boolean right) {
        int word = current(activity);
        // btn_type 0 is the mode with Chinese options, so the correct text is Chinese there and
        // English in every other mode.
        String correct = activity.btn_type == 0 ? ZH[word] : EN[word];
        for (int id : activity.option_res) {
            // Options read like "  A： 大象". The loop clicks the first option whose correctness
            // equals right, so right = false clicks the first wrong option.
            if (text(activity, id).endsWith("： " + correct) == right) {
                activity.findViewById(id).performClick();
                return;
            }
        }
        // Reached only when no option has the wanted correctness.
        throw new AssertionError("no option to click");
    }

    static int optionsWith(ReciteWordActivity activity, String value) {
        int count = 0;
        for (int id : activity.option_res) {
            // Counts options of exactly this form: two spaces, a letter A to D, a full-width
            // colon, a space, then the value.
            if (text(activity, id).matches("  [A-D]： " + value)) {
                count++;
            }
        }
        return count;
    }

    static void spell(ViewGroup line, String letters) {
        // Writes one letter into each box. letters needs at least as many characters as there are
        // boxes.
        for (int i = 0; i < line.getChildCount(); i++) {
            ((EditText) line.getChildAt(i).findViewById(R.id.edit_letter)).setText(letters.substring(i, i + 1));
        }
    }

    /** 音效放完后出下一题（或结果） */
    static void next() {
        // One second covers the 1000 ms sound duration set in setUp, so the completion step that
        // shows the next question or the result runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    int lastSound() {
        return mPlayers.get(mPlayers.size() - 1).getSourceResId();
    }

    int stars(Dialog dialog) {
        int count = 0;
        // Stars are counted by background, so a star whose drawable is star_checked counts as
        // filled.
        for (int id : new int[]{R.id.start_1, R.id.start_2, R.id.start_3}) {
            count += same(dialog.findViewById(id).getBackground(), R.drawable.star_checked) ? 1 : 0;
        }
        return count;
    }

    boolean same(Drawable drawable, int res) {
        // Drawables loaded from the same resource share a constant state, so comparing states
        // identifies the resource.
        return drawable.getConstantState() == mApp.getDrawable(res).getConstantState();
    }

    void clearPlayed() {
        // Word sounds are written as temp files whose names begin with "artmp".
        File[] files = mApp.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("artmp"));
        for (File file : files) {
            file.delete();
        }
    }

    /** 本题播放的单词声音：JwarEngine.playVoice 写出的临时文件 */
    String played() throws Exception {
        File[] files = mApp.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("artmp"));
        // Exactly one temp file is expected, so a leftover or a missing playback fails here.
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
