/*
 * Checks JwarCidianEngine.searchKeyWord against a dictionary of six g6wd entries built in memory
 * with ids from 500, written to a temp file and opened. The search returns an entry's position in
 * g6wd, not its id. It compares without regard to case and gives -1 for words that aren't there.
 */
package com.garsavel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JwarCidianEngineTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    // g6wd 按 nm 忽略大小写排序，去掉撇号后也仍有序
    private JwarCidianEngine openDictionary(String... words) throws Exception {
        // TestContainer writes entries in the order given, so callers have to pass words already
        // in the sorted order.
        TestContainer dict = new TestContainer();
        for (int i = 0; i < words.length; i++) {
            dict.add("g6wd", JwarEngineTest.entry(words[i], 500 + i));
        }
        JwarCidianEngine engine = new JwarCidianEngine();
        assertTrue(engine.open(dict.write(mTmp.newFile("cd.JWDIC")).getPath()));
        return engine;
    }

    @Test
    public void searchKeyWordGivesIndexInG6wd() throws Exception {
        JwarCidianEngine engine = openDictionary("a", "apple", "Book", "cat", "dog", "zoo");
        int total = engine.getItemTotal("g6wd");
        assertEquals(6, total);
        // total is passed as the search bound. "CAT" finds position 3, which the next line reads
        // back as "cat", showing the match ignores case.
        assertEquals(3, engine.searchKeyWord(total, "CAT"));
        assertEquals("cat", engine.getItemObject("g6wd", 3).getString("nm"));
        assertEquals(0, engine.searchKeyWord(total, "a"));
        assertEquals(2, engine.searchKeyWord(total, "book"));
        assertEquals(5, engine.searchKeyWord(total, "zoo"));
        assertEquals(-1, engine.searchKeyWord(total, "bus"));
        engine.close();
    }

    // 带撇号的词：词和词条都去掉撇号再比较
    @Test
    public void keyWithApostropheIsSearchedWithoutQuotes() throws Exception {
        JwarCidianEngine engine = openDictionary("can't", "cat", "Do", "don't", "I'm", "zoo");
        int total = engine.getItemTotal("g6wd");
        assertEquals(0, engine.searchKeyWord(total, "can't"));
        assertEquals(3, engine.searchKeyWord(total, "DON'T"));
        assertEquals(4, engine.searchKeyWord(total, "i'm"));
        // "do'nt" finds don't at 3 because apostrophes are removed from both sides, leaving "dont"
        // each time.
        assertEquals(3, engine.searchKeyWord(total, "do'nt"));
        assertEquals(-1, engine.searchKeyWord(total, "won't"));
        engine.close();
    }
}
