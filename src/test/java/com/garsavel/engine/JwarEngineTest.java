/*
 * Exercises JwarEngine through containers written by TestContainer: a book whose word entries are
 * each followed by a sound entry, a dictionary with gall and ins tables, and broken or missing
 * files. The first test checks counts, JSON fields and the page attribute. It also checks that
 * playVoice writes the chosen sound's bytes to one new file in the external cache and passes one
 * source to MediaPlayer. Engines are closed in finally blocks so a failed assertion doesn't leave
 * the file open.
 */
package com.garsavel.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JwarEngineTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void bookGivesWordsPageAttrAndPlaysWordSound() throws Exception {
        // Entry names are matched by exact string, so "mp3 " keeps its trailing space; yn 1
        // selects the second "mp3 " entry, as the byte check below confirms.
        File book = new TestContainer()
                .add("word", "{\"yc\":\"apple\",\"zc\":\"苹果\",\"yn\":0}")
                .add("mp3 ", new byte[]{1, 2})
                .add("word", "{\"yc\":\"cat\",\"zc\":\"猫\",\"yn\":1}")
                .add("mp3 ", new byte[]{3, 4, 5})
                .add("attr:g4wd", "26")
                .write(mTmp.newFile("book.jwar"));
        Context context = RuntimeEnvironment.getApplication();
        List<DataSource> played = new ArrayList<>();
        // Every MediaPlayer data source is recorded and reported as 1000 ms long, so plays can be
        // counted without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        File cache = context.getExternalCacheDir();
        // Listing the cache before playing lets the later scan pick out only the file playVoice
        // wrote.
        List<String> before = Arrays.asList(cache.list());
        JwarEngine engine = JwarEngine.getInstance();
        try {
            assertTrue(engine.open(book.getPath()));
            assertEquals(2, engine.getItemTotal("word"));
            assertEquals("苹果", engine.getItemObject("word", 0).getString("zc"));
            assertEquals("cat", engine.getItemObject("word", 1).getString("yc"));
            assertEquals(0x0A, engine.getPageOddEvenAttr());

            engine.playVoice(context, "mp3 ", engine.getItemObject("word", 1).getInt("yn"));
            // Playback work is posted to the main looper; idling runs it before played is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, played.size());
            List<byte[]> written = new ArrayList<>();
            for (File f : cache.listFiles()) {
                if (!before.contains(f.getName())) {
                    written.add(Files.readAllBytes(f.toPath()));
                }
            }
            assertEquals(1, written.size());
            assertArrayEquals(new byte[]{3, 4, 5}, written.get(0));
        } finally {
            engine.close();
        }
    }

    // 先查 gall 表，找不到再查 ins 表；两表都按 nm 忽略大小写排序，返回词条的 id
    @Test
    public void searchKeyWordFindsIdInGallThenIns() throws Exception {
        // gall ids run from 100 to 104 and ins ids from 200 to 202, so the returned number shows
        // which table matched.
        TestContainer dict = new TestContainer();
        String[] gall = {"apple", "Banana", "cat", "Dog", "egg"};
        for (int i = 0; i < gall.length; i++) {
            dict.add("gall", entry(gall[i], 100 + i));
        }
        dict.add("ins ", entry("cat", 200)).add("ins ", entry("fish", 201)).add("ins ", entry("Go", 202));
        JwarEngine engine = JwarEngine.getInstance2();
        try {
            assertTrue(engine.open(dict.write(mTmp.newFile("dict.JWDIC")).getPath()));
            assertEquals(100, engine.searchKeyWord("APPLE"));
            assertEquals(101, engine.searchKeyWord("banana"));
            // cat is in both tables; getting 102 shows gall is searched first.
            assertEquals(102, engine.searchKeyWord("cat"));
            assertEquals(104, engine.searchKeyWord("egg"));
            // fish is only in ins, so it is found there as 201 after the gall search misses.
            assertEquals(201, engine.searchKeyWord("fish"));
            assertEquals(202, engine.searchKeyWord("go"));
            assertEquals(-1, engine.searchKeyWord("ant"));
            assertEquals(-1, engine.searchKeyWord("zoo"));
        } finally {
            engine.close();
        }
    }

    @Test
    public void brokenMissingOrClosedContainerReadsNothing() throws Exception {
        JwarEngine engine = new JwarEngine();
        File broken = mTmp.newFile("broken.jwar");
        // The header declares 10 bytes while only 3 follow, so the container can't be read and
        // open returns false.
        Files.write(broken.toPath(), "word\t10\n{}\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(engine.open(broken.getPath()));
        assertFalse(engine.open(new File(mTmp.getRoot(), "none.jwar").getPath()));
        // After a failed open, reads give 0 and null instead of throwing.
        assertEquals(0, engine.getItemTotal("word"));
        assertNull(engine.getItemObject("word", 0));

        File book = new TestContainer().add("word", "{}").add("word", "not json")
                .write(mTmp.newFile("book.jwar"));
        assertTrue(engine.open(book.getPath()));
        // Index 1 holds text that isn't JSON and index 2 is past the end; both give null.
        assertNull(engine.getItemObject("word", 1));
        assertNull(engine.getItemObject("word", 2));
        // A table name that isn't in the file counts as 0 items.
        assertEquals(0, engine.getItemTotal("kwld"));
        engine.close();
        // After close, counts and raw data are gone as well.
        assertEquals(0, engine.getItemTotal("word"));
        assertNull(engine.getItemData("word", 0));
    }

    /**
     * The entry is built by plain concatenation without escaping, so nm must not contain double
     * quotes or backslashes; apostrophes are fine.
     */
    static String entry(String nm, int id) {
        return "{\"nm\":\"" + nm + "\",\"id\":" + id + "}";
    }
}
