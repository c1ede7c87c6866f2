/*
 * Builds a book container with cover, publish and menu entries, plus one page under each of eight
 * syn/ and cr/ prefixes, then checks that each JwfdEngine getter returns its matching entry. Pages
 * are asked for by the name after the prefix, here "u1/p1". After close, getters return null, and
 * opening a missing file fails.
 */
package com.garsavel.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class JwfdEngineTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void jwfdGivesStoredPartsUntilClosed() throws Exception {
        TestContainer book = new TestContainer().add("cover", new byte[]{1, 2})
                .add("publish", "<publish/>").add("menu", "<menu/>");
        String[] parts = {"syn/xml/", "syn/jpg/", "syn/png/", "syn/mp3/", "cr/xml/", "cr/jpg/", "cr/png/", "cr/mp3/"};
        for (int i = 0; i < parts.length; i++) {
            // Each page's single byte is its prefix index, so a getter reading the wrong folder
            // fails on content.
            book.add(parts[i] + "u1/p1", new byte[]{(byte) i});
        }
        JwfdEngine engine = new JwfdEngine();
        assertTrue(engine.open(book.write(mTmp.newFile("book.jwfd")).getPath()));
        assertTrue(engine.isOpen());
        assertArrayEquals(new byte[]{1, 2}, engine.getCoverImg());
        assertArrayEquals(bytes("<publish/>"), engine.getPublishXml());
        assertArrayEquals(bytes("<menu/>"), engine.getMenuXml());
        byte[][] got = {engine.getSynXml("u1/p1"), engine.getSynJpg("u1/p1"), engine.getSynPng("u1/p1"),
                engine.getSynMp3("u1/p1"), engine.getCRXml("u1/p1"), engine.getCRJpg("u1/p1"),
                engine.getCRPng("u1/p1"), engine.getCRMp3("u1/p1")};
        for (int i = 0; i < parts.length; i++) {
            assertArrayEquals(parts[i], new byte[]{(byte) i}, got[i]);
        }
        // A page name that was never added gives null rather than an exception.
        assertNull(engine.getSynXml("u1/p2"));

        engine.close();
        assertFalse(engine.isOpen());
        assertNull(engine.getCoverImg());
        // Opening a missing file after close fails and leaves the engine closed.
        assertFalse(engine.open(new File(mTmp.getRoot(), "none.jwfd").getPath()));
        assertFalse(engine.isOpen());
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
