/*
 * Tests WebDtbPublishParser, which reads a publish XML document and derives grade, subject and
 * publisher codes plus a JSON item for the book. The first test gets the XML the way the app does:
 * TestContainer packs it into a .jwfd file, JwfdEngine opens that file, and getPublishXml reads it
 * back. For id PEP3000301 the expected codes are publisher PEP, subject 3 and grade 301.
 * setContent returns false for input it cannot use, and the local path can be set before or after
 * parsing.
 */
package com.welsara.engine.jhtwebdtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsavel.engine.JwfdEngine;
import com.garsavel.engine.TestContainer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebDtbPublishParserTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void publishXmlOfJwfdGivesBookItemAndCodes() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><publish><id>PEP3000301</id>"
                + "<grade>三年级上册</grade><subject>英语</subject><publisher>人民教育出版社</publisher>"
                + "<title>英语三年级上册</title><pubinfo>新版</pubinfo><makedate>2020-06</makedate></publish>";
        JwfdEngine engine = new JwfdEngine();
        // open returns true on success; the container goes into a temporary file that the rule
        // deletes after the test.
        assertTrue(engine.open(new TestContainer().add("publish", xml).write(mTmp.newFile("b.jwfd")).getPath()));
        // Decoded as UTF-8 so the Chinese names survive the round trip through the engine.
        String publish = new String(engine.getPublishXml(), StandardCharsets.UTF_8);
        engine.close();

        WebDtbPublishParser parser = new WebDtbPublishParser();
        assertTrue(parser.setContent(publish));
        assertEquals("301", parser.getGradeCode());
        assertEquals("3", parser.getSubjectCode());
        assertEquals("PEP", parser.getPublishCode());
        // Compared as exact strings, so the key order (name, then code) and the unescaped Chinese
        // text both matter.
        assertEquals("{\"name\":\"三年级上册\",\"code\":\"301\"}", parser.getGradeNameCodeItemJSONStr());
        assertEquals("{\"name\":\"英语\",\"code\":\"3\"}", parser.getSubjectNameCodeItemJSONStr());
        assertEquals("{\"name\":\"人民教育出版社\",\"code\":\"PEP\"}", parser.getPublishNameCodeItemJSONStr());
        JSONObject item = new JSONObject(parser.getBookItemJSONStr());
        assertEquals("英语三年级上册", item.getString("book_name"));
        assertEquals("新版", item.getString("book_intro"));
        assertEquals("2020-06", item.getString("make_date"));
        // local_path appears only after setLocalPath is given a path, and setLocalPath(null)
        // removes it again.
        assertFalse(item.has("local_path"));

        assertTrue(parser.setLocalPath("/sdcard/jwfd/b.jwfd"));
        assertEquals("/sdcard/jwfd/b.jwfd", new JSONObject(parser.getBookItemJSONStr()).getString("local_path"));
        assertTrue(parser.setLocalPath(null));
        assertFalse(new JSONObject(parser.getBookItemJSONStr()).has("local_path"));
    }

    @Test
    public void setContentRejectsEmptyBadXmlOtherRootOrShortId() throws Exception {
        WebDtbPublishParser parser = new WebDtbPublishParser();
        parser.setLocalPath("/sdcard/a.jwfd");
        assertFalse(parser.setContent(null));
        assertFalse(parser.setContent(""));
        // The root element is never closed, so the XML is malformed.
        assertFalse(parser.setContent("<publish><id>PEP3000301</id>"));
        assertFalse(parser.setContent("<book><id>PEP3000301</id></book>"));
        // The id PEP300030 is one character shorter than PEP3000301.
        assertFalse(parser.setContent("<publish><id>PEP300030</id></publish>"));
        // 最短可用的 id 为 10 位；先设的本地路径在解析时带入
        assertTrue(parser.setContent("<publish><id>PEP3000301</id></publish>"));
        assertEquals("301", parser.getGradeCode());
        assertEquals("/sdcard/a.jwfd", new JSONObject(parser.getBookItemJSONStr()).getString("local_path"));
    }
}
