/*
 * Drives StudyWordActivity under Robolectric against a book file and a dictionary file at
 * StudyWordActivity.cidian_path, both written by TestContainer in setUp. It checks the screen
 * text, which sound each button plays, the vocabulary table, the unit picker and the section tabs.
 * Book words point through yn at the "mp3 " entries BOOK0 to BOOK4. Dictionary "word" entries
 * carry sn fields that select entries of peng, pusa, pind and exmp, so the content of each sound
 * file shows which table it came from. played reads and deletes every file in the external cache
 * dir, so each call sees only the sounds written since the previous call.
 */
package com.garsavel.wuweijidanci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavel.engine.TestContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StudyWordActivityTest {
    /** 1x1 红色 gif */
    static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, -1, 0, 0, 0, 0, 0, 33, -7, 4, 0, 0, 0, 0, 0,
            44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};
    /**
     * The default book. Tests that need other books write them next to it in the same directory.
     */
    File mBook;
    Context mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Every source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Unit 1 Hello holds seven words, but the tests expect only apple, bookworm and good
        // morning in the list. Unit 2 is named with "unit" instead of "mn", and its words are red
        // and don't.
        mBook = new TestContainer().add("word", "{}")
                .add("word", "{\"mn\":\"Unit 1 Hello\",\"pc\":[" + w("apple", "苹果", 0) + "," + w("Mr.", "先生", 1) + ","
                        + w("a/an", "一个", 1) + "," + w("kite", "", 1) + "," + w("e-book", "电子书", 1) + ","
                        + w("bookworm", "书虫", 2) + "," + w("good morning", "早上好", 3) + "]}")
                .add("word", "{\"unit\":\"Unit 2\",\"pc\":[" + w("red", "红色", 1) + "," + w("don't", "不要", 4) + "]}")
                .add("mp3 ", "BOOK0").add("mp3 ", "BOOK1").add("mp3 ", "BOOK2").add("mp3 ", "BOOK3").add("mp3 ", "BOOK4")
                .write(new File(Environment.getExternalStorageDirectory(), "jwar/english3a_isbn123.jwar"));
        // gall、ins 按 nm 排序（不分大小写），id 是词条 word 的序号
        new TestContainer()
                .add("gall", "{\"nm\":\"Apple\",\"id\":0}").add("gall", "{\"nm\":\"don't\",\"id\":3}")
                .add("gall", "{\"nm\":\"red\",\"id\":1}").add("ins ", "{\"nm\":\"glad\",\"id\":2}")
                .add("word", "{\"nm\":\"Apple\",\"eps\":[{\"tx\":\"n.苹果；苹果树\"},{\"tx\":\"无词性\"}],"
                        + "\"pe\":{\"tx\":\"[ˈæpl]\",\"sn\":1},\"pa\":{\"tx\":\"[ˈæpəl]\",\"sn\":1},\"pd\":{\"sn\":1},"
                        + "\"gif\":{\"sn\":0},\"exs\":[{\"tx\":\"I eat an apple.\\n我吃一个苹果。\",\"sn\":1}],"
                        + "\"phs\":[{\"tx\":\"apple pie\"}],\"ins\":[{\"tx\":\"复数：apples\"},{\"tx\":\"比较级：more\"}],"
                        + "\"des\":[{\"tx\":\"appley\"}],\"sys\":[{\"tx\":\"glad\"},{\"tx\":\"nothing\"}],\"ans\":[{\"tx\":\"pear\"}]}")
                .add("word", "{\"nm\":\"red\",\"eps\":[{\"tx\":\"adj.红色的\"}],\"pe\":{\"tx\":\"[red]\",\"sn\":0},"
                        + "\"ins\":[{\"tx\":\"复数：reds\"}]}")
                .add("word", "{\"nm\":\"glad\",\"eps\":[{\"tx\":\"adj.高兴的\"}],\"pe\":{\"tx\":\"[glæd]\",\"sn\":0}}")
                .add("word", "{\"nm\":\"don't\",\"eps\":[{\"tx\":\"v.不要\"}],\"pe\":{\"tx\":\"[dəʊnt]\",\"sn\":0},"
                        + "\"sys\":[{\"tx\":\"glad\"}]}")
                .add("peng", "PENG0").add("peng", "PENG1").add("pusa", "PUSA0").add("pusa", "PUSA1")
                .add("pind", "PIND0").add("pind", "PIND1").add("exmp", "EXMP0").add("exmp", "EXMP1").add("gif ", GIF)
                .write(new File(StudyWordActivity.cidian_path));
        // Deletes any cache files left from earlier, so the first played() in a test sees only new
        // sounds.
        played(mApp);
    }

    @Test
    public void studyWordsFromMainMenu() throws Exception {
        mApp.getSharedPreferences("study", Context.MODE_PRIVATE).edit().putString("fileName", mBook.getName())
                .putString("filePath", mBook.getPath()).commit();
        Activity menu = Robolectric.buildActivity(WrapMainActivity.class).setup().get();
        menu.findViewById(R.id.ib_study_word).performClick();
        StudyWordActivity a = Robolectric.buildActivity(StudyWordActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        // screen() joins every visible non-empty TextView in view order. The dictionary entry
        // "Apple" is shown for the book word "apple", so the lookup ignores case.
        assertEquals("english3a|Unit 1 Hello|apple|bookworm|good morning|Apple|英|[ˈæpl]|美|[ˈæpəl]|自然拼读|加入生词本|口语评测"
                + "|释义|例句|短语|同义词|反义词|衍生词|时态|n.|苹果；苹果树|无词性|", screen(a));
        // Opening plays the British pronunciation: pe has sn 1, which selects PENG1.
        assertEquals("PENG1", played(a));
        a.findViewById(R.id.voicem_btn).performClick();
        assertEquals("PUSA1", played(a));
        a.findViewById(R.id.voicezr_btn).performClick();
        assertEquals("PIND1", played(a));
        ((ViewGroup) a.findViewById(R.id.juzi_content)).getChildAt(0).findViewById(R.id.liju_eng).performClick();
        assertEquals("EXMP1", played(a));
        // The GIF view is laid out at 8x10 and drawn into a bitmap, and its centre pixel must be
        // opaque red.
        Bitmap gif = Bitmap.createBitmap(8, 10, Bitmap.Config.ARGB_8888);
        View gifView = a.findViewById(R.id.wordGif);
        gifView.layout(0, 0, 8, 10);
        gifView.draw(new Canvas(gif));
        assertEquals(0xffff0000, gif.getPixel(4, 4));

        a.findViewById(R.id.fl_vocab).performClick();
        assertEquals("移出生词本", text(a, R.id.tv_vocab));
        // The row stores the book's lower-case spelling with the dictionary meaning and a source
        // label.
        assertEquals("apple|苹果；苹果树|五维记单词|", vocab());

        a.findViewById(R.id.kypc_btn).performClick();
        Intent kypc = shadowOf(a).getNextStartedActivity();
        assertEquals("com.garsavel.singsound.ui.OneWordActivity", kypc.getComponent().getClassName());
        // For a dictionary word the test expects snsound 1 and a null filePath.
        assertEquals("Apple|苹果；苹果树|1|null", kypc.getCharSequenceExtra("enword") + "|" + kypc.getStringExtra("cnword")
                + "|" + kypc.getIntExtra("snsound", -1) + "|" + kypc.getStringExtra("filePath"));

        // good morning is not in the dictionary, so it shows the book's Chinese, plays BOOK3 (its
        // yn) and sends the book path to speaking practice.
        tap(a, 2);
        assertEquals("good morning|早上好", text(a, R.id.word_name) + "|" + text(a, R.id.word_fanyi));
        assertEquals("BOOK3", played(a));
        a.findViewById(R.id.kypc_btn).performClick();
        kypc = shadowOf(a).getNextStartedActivity();
        assertEquals("3|" + mBook.getPath(), kypc.getIntExtra("snsound", -1) + "|" + kypc.getStringExtra("filePath"));
    }

    @Test
    public void unitsAndPicker() throws Exception {
        StudyWordActivity a = open(mBook);
        // 单元切换：取消保留原单元，确定换成新单元的第一个词
        pickUnit(a, 1, R.id.cancel);
        assertEquals("Unit 1 Hello|Apple", text(a, R.id.tv_unit) + "|" + text(a, R.id.word_name));
        // Taps bookworm, a book-only word, so the word shown before the unit switch comes from the
        // book.
        tap(a, 1);
        // Clears the sound the tap played, so the next played() holds only the new unit's first
        // word.
        played(a);
        pickUnit(a, 1, R.id.set);
        assertEquals("Unit 2|red|adj.|红色的", text(a, R.id.tv_unit) + "|" + text(a, R.id.word_name) + "|"
                + text(a, R.id.word_type_name) + "|" + text(a, R.id.word_fanyi));
        // 上一个词来自课本，新单元的第一个词来自词典：播放词典的英音
        assertEquals("PENG0", played(a));

        // 在选书页换了课本：读新课本，不再读打开时带的路径
        File two = new TestContainer().add("word", "{}")
                .add("word", "{\"mn\":\"Unit 1\",\"pc\":[" + w("apple", "苹果", 0) + "]}")
                .add("word", "{\"mn\":\"Unit 2\",\"pc\":[" + w("cat", "猫", 0) + "]}")
                .write(new File(mBook.getParentFile(), "two_isbn1.jwar"));
        mApp.getSharedPreferences("study", Context.MODE_PRIVATE).edit().putString("fileName", two.getName())
                .putString("filePath", two.getPath()).commit();
        // Simulates a return from another screen after the preferences were changed. The test
        // expects the book named there to be read.
        a.onActivityResult(272, Activity.RESULT_OK, null);
        idle();
        // The title is the file name part before "_isbn1.jwar".
        assertEquals("two|Unit 1|Apple", text(a, R.id.tv_title) + "|" + text(a, R.id.tv_unit) + "|" + text(a, R.id.word_name));

        // 换单元回到释义：新单元的第一个词来自课本时，下面不留上一个词的例句
        a = open(two);
        // Opens the example tab first, so the test can check that switching units returns to the
        // meaning tab.
        a.findViewById(R.id.rb_liju).performClick();
        pickUnit(a, 1, R.id.set);
        assertEquals("cat|猫", text(a, R.id.word_name) + "|" + text(a, R.id.word_fanyi));
        assertTrue(((RadioButton) a.findViewById(R.id.rb_shiyi)).isChecked());
        // The examples container is the parent of juzi_content, and it must be hidden.
        assertEquals(View.INVISIBLE, ((View) a.findViewById(R.id.juzi_content).getParent()).getVisibility());

        // 有一个单元没有可用的单词：不列出，打开时也不提示
        File one = new TestContainer().add("word", "{}")
                .add("word", "{\"mn\":\"Unit A\",\"pc\":[" + w("a.b", "x", 0) + "]}")
                .add("word", "{\"mn\":\"Unit B\",\"pc\":[" + w("cat", "猫", 0) + "]}")
                .write(new File(mBook.getParentFile(), "one_isbn1.jwar"));
        // "a.b" is the only word of Unit A and is not usable, so the book opens on Unit B.
        a = open(one);
        assertEquals("Unit B|cat", text(a, R.id.tv_unit) + "|" + text(a, R.id.word_name));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // 按课文页整理的单元没有可用的单词：提示后弹出不可取消的单元选择
        a = open(new TestContainer().add("word", "{}").add("word", "{\"pc\":[" + w("a.b", "x", 0) + "]}")
                .add("kwld", "{}").add("kwld", "{\"pc\":[{\"unit\":\"Unit A\"}]}")
                .write(new File(mBook.getParentFile(), "pages_isbn1.jwar")));
        assertEquals("Unit A", text(a, R.id.tv_unit));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该单元没有单词信息，请更换其他单元或者课本！", shadowOf(alert).getMessage().toString());
        // Confirming the alert opens the unit picker after the looper runs.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // The picker's cancel button is hidden, so the user must choose a unit.
        assertEquals(View.GONE, picker.findViewById(R.id.cancel).getVisibility());

        // 没有单元的课本：提示后关闭
        File none = new TestContainer().add("word", "{}").add("word", "{\"pc\":[]}")
                .write(new File(mBook.getParentFile(), "none_isbn1.jwar"));
        a = open(none);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未找到单元信息，请更换课本！", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the "no units" alert finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void dictionaryThenBook() throws Exception {
        StudyWordActivity a = open(mBook);
        // Clears the sound from opening the activity.
        played(a);
        // 词典没有的词：课本的中文，三个发音键都放课本的 "mp3 " 第 yn 项
        tap(a, 1);
        assertEquals("bookworm|书虫", text(a, R.id.word_name) + "|" + text(a, R.id.word_fanyi));
        // A word missing from the dictionary has no examples, so its example tab is gone.
        assertEquals(View.GONE, a.findViewById(R.id.rb_liju).getVisibility());
        assertEquals("BOOK2", played(a));
        a.findViewById(R.id.voicey_btn).performClick();
        assertEquals("BOOK2", played(a));

        // 没有词典：提示，课本的词照常
        assertTrue(new File(StudyWordActivity.cidian_path).delete());
        try {
            a = open(mBook);
            assertEquals("没有找到词典！", ShadowToast.getTextOfLatestToast());
            assertEquals("apple|苹果", text(a, R.id.word_name) + "|" + text(a, R.id.word_fanyi));
            played(a);
            a.findViewById(R.id.voicey_btn).performClick();
            assertEquals("BOOK0", played(a));
        } finally {
            // Rewrites both files even if an assertion failed, so the deleted dictionary is
            // restored.
            setUp();
        }
    }

    @Test
    public void vocabularyAddAndRemove() throws Exception {
        StudyWordActivity a = open(mBook);
        a.findViewById(R.id.fl_vocab).performClick();
        // A second click removes the word again, leaving the table empty.
        a.findViewById(R.id.fl_vocab).performClick();
        assertEquals("加入生词本", text(a, R.id.tv_vocab));
        assertEquals("", vocab());

        // Switches to Unit 2, where list position 1 is don't.
        pickUnit(a, 1, R.id.set);
        tap(a, 1);
        a.findViewById(R.id.fl_vocab).performClick();
        // The apostrophe in "don't" is stored as an underscore.
        assertEquals("don_t|不要|五维记单词|", vocab());
        // 查同义词后加入的是同义词
        tyic(a, 0);
        assertEquals("glad|加入生词本", text(a, R.id.word_name) + "|" + text(a, R.id.tv_vocab));
        a.findViewById(R.id.fl_vocab).performClick();
        // Tapping another word and then don't again reloads it, which checks that the button still
        // reads "移出生词本".
        tap(a, 0);
        tap(a, 1);
        assertEquals("don't|移出生词本", text(a, R.id.word_name) + "|" + text(a, R.id.tv_vocab));
        // Rows come back in insertion order, so don't comes before glad.
        assertEquals("don_t|不要|五维记单词|glad|高兴的|五维记单词|", vocab());
    }

    @Test
    public void sectionTabs() throws Exception {
        StudyWordActivity a = open(mBook);
        int[] tabs = {R.id.rb_liju, R.id.rb_duanyudapei, R.id.rb_shitai, R.id.rb_yanshegnci, R.id.rb_tongyici, R.id.rb_fanyici};
        for (int tab : tabs) {
            assertEquals(View.VISIBLE, a.findViewById(tab).getVisibility());
        }
        // type shows the label of the non-plural ins entry "比较级：more".
        assertEquals("比较级", text(a, R.id.type));
        ((TextView) a.findViewById(R.id.rb_liju)).performClick();
        assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.juzi_content).getParent()).getVisibility());
        // 同义词在 ins 表里也能查到；查不到时提示点的那个词。glad 没有同义词、反义词：第一次查就回到释义
        a.findViewById(R.id.rb_tongyici).performClick();
        tyic(a, 0);
        assertEquals("glad|adj.|高兴的", text(a, R.id.word_name) + "|" + text(a, R.id.word_type_name) + "|"
                + text(a, R.id.word_fanyi));
        assertTrue(((RadioButton) a.findViewById(R.id.rb_shiyi)).isChecked());
        tap(a, 0);
        // "nothing" is in neither gall nor ins, so an alert names it.
        tyic(a, 1);
        assertEquals("没有搜索到nothing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // 只有复数的时态不显示
        pickUnit(a, 1, R.id.set);
        // red's only ins entry is a plural, so every section tab is hidden.
        for (int tab : tabs) {
            assertEquals(View.GONE, a.findViewById(tab).getVisibility());
        }
    }

    static String w(String yc, String zc, int yn) {
        // Builds one book word as JSON text, with zn fixed at 0.
        return "{\"yc\":\"" + yc + "\",\"zc\":\"" + zc + "\",\"yn\":" + yn + ",\"zn\":0}";
    }

    StudyWordActivity open(File book) {
        // The book is passed through the "path" extra.
        Intent intent = new Intent(mApp, StudyWordActivity.class).putExtra("path", book.getPath());
        StudyWordActivity a = Robolectric.buildActivity(StudyWordActivity.class, intent).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a list position without a view, then idles so the word loads.
     */
    static void tap(StudyWordActivity a, int pos) {
        ((ListView) a.findViewById(R.id.list_view_study)).performItemClick(null, pos, 0);
        idle();
    }

    static void tyic(StudyWordActivity a, int pos) {
        // Synonyms sit as children of the first row inside tyic_content.
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tyic_content)).getChildAt(0);
        row.getChildAt(pos).performClick();
        idle();
    }

    static void pickUnit(StudyWordActivity a, int pos, int button) {
        a.findViewById(R.id.ll_unit).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView units = dialog.findViewById(R.id.recyclerView);
        // Measuring and laying out the RecyclerView makes it create child views, so
        // getChildAt(pos) returns a row.
        units.measure(0, 0);
        units.layout(0, 0, 400, 800);
        units.getChildAt(pos).performClick();
        dialog.findViewById(button).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** 媒体播放器拿到的声音：playVoice 写到 externalCacheDir 的临时文件，读后删掉 */
    static String played(Context context) throws Exception {
        // Runs pending work first, so any sound that is still queued writes its file before the
        // directory is read.
        idle();
        StringBuilder sb = new StringBuilder();
        // With several files the contents are joined in listing order, and each file is deleted so
        // that later calls see only new sounds.
        for (File f : context.getExternalCacheDir().listFiles()) {
            sb.append(new String(Files.readAllBytes(f.toPath())));
            f.delete();
        }
        return sb.toString();
    }

    String vocab() {
        StringBuilder sb = new StringBuilder();
        // Sorting by _id returns rows in insertion order.
        try (Cursor c = mApp.getContentResolver().query(Constant.TABLE_EN, new String[]{"word", "wordMean", "source"},
                null, null, "_id")) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2)).append('|');
            }
        }
        return sb.toString();
    }

    static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void collect(View view, StringBuilder sb) {
        // A hidden view is skipped along with all of its children, so text on hidden pages never
        // reaches screen().
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with non-empty text add a segment, and each segment ends with "|".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
