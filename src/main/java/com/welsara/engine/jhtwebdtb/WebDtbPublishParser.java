/*
 * Parses one publish XML document into a JSON book item and cuts grade, subject and publish codes
 * out of fixed character ranges of its id. setContent must run first: it fills the book item JSON
 * and the three codes, which the getters return. The name/code getters combine those codes with
 * fields of the item into small JSON objects, built on first call and cached, so a later
 * setContent does not rebuild them. setLocalPath may run before setContent, when xmlToJson copies
 * the path into the new item, or after it, when it edits the item in place.
 */
package com.welsara.engine.jhtwebdtb;

import android.text.TextUtils;
import android.util.Log;

import java.io.StringReader;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class WebDtbPublishParser {
    private static final String TAG = "WebDtbPublishParser";
    // id中各段的位置
    private static final int GRADE_START = 7;
    private static final int GRADE_END = 10;
    private static final int SUBJECT_START = 3;
    private static final int SUBJECT_END = 4;
    private static final int PUBLISH_START = 0;
    private static final int PUBLISH_END = 3;
    // 图书条目的json。
    private JSONObject mBookItemJSONObj = null;
    // 年级的json。
    private JSONObject mGradeJSONObj = null;
    // 科目的json。
    private JSONObject mSubjectJSONObj = null;
    // 出版信息的json。
    private JSONObject mPublishJSONObj = null;

    /**
     * These codes change only when setContent reaches its substring step, so they stay null before
     * that and keep earlier values when a later setContent fails.
     */
    private String mGradeCode = null;
    private String mSubjectCode = null;
    private String mPublishCode = null;
    // 本地路径
    private String mLocalPath = null;

    /**
     * Parses one publish XML document into the book item JSON and splits its id into grade,
     * subject and publish codes. Returns false on empty input, a parse error, a root other than
     * "publish", or a missing id or one shorter than 10 characters.
     */
    public boolean setContent(String xmlStr) {
        if (TextUtils.isEmpty(xmlStr)) {
            Log.i(TAG, "content is empty");
            return false;
        }
        SAXReader xmlReader = new SAXReader();
        // 不解析外部实体
        try {
            // If any setFeature throws, the setFeature calls after it in this block are skipped,
            // and parsing still goes ahead.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        Document doc = null;
        try {
            // Malformed XML throws DocumentException here and the method returns false, leaving
            // the item and codes from any earlier call untouched.
            doc = xmlReader.read(new StringReader(xmlStr));
        } catch (DocumentException e) {
            e.printStackTrace();
            return false;
        }
        Element rootElm = doc.getRootElement();
        if (null == rootElm) {
            Log.i(TAG, "setContent(): null == rootElm");
            return false;
        }
        // xmlToJson returns null when the root element is not "publish", which ends the call with
        // false.
        mBookItemJSONObj = xmlToJson(rootElm);
        if (null == mBookItemJSONObj) {
            return false;
        }

        try {
            // With no id element, getString throws and the method returns false.
            String id = mBookItemJSONObj.getString("id");
            // An id shorter than 10 characters would make substring(7, 10) throw, so it returns
            // false instead; by then mBookItemJSONObj already holds the new item while the codes
            // keep their old values.
            if(id.length() < GRADE_END)
                return false;
            mGradeCode = id.substring(GRADE_START, GRADE_END);
            mSubjectCode = id.substring(SUBJECT_START, SUBJECT_END);
            mPublishCode = id.substring(PUBLISH_START, PUBLISH_END);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stores the path for later xmlToJson calls and, when an item exists, writes it to local_path,
     * or removes that key when the path is null or empty. Returns false only if the JSON write
     * throws.
     */
    public boolean setLocalPath(String localPath) {
        mLocalPath = localPath;
        if (null != mBookItemJSONObj) {
            try {
                if (TextUtils.isEmpty(mLocalPath)) {
                    if (mBookItemJSONObj.has("local_path")) {
                        mBookItemJSONObj.remove("local_path");
                    }
                } else {
                    mBookItemJSONObj.put("local_path", mLocalPath);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null until xmlToJson has produced an item; an item can exist even when setContent
     * returned false because of a short id.
     */
    public String getBookItemJSONStr() {
        if (null == mBookItemJSONObj) {
            Log.i(TAG, "getBookItemJSONStr(): null == mBookItemJSONObj");
            return null;
        }
        return mBookItemJSONObj.toString();
    }

    public String getGradeCode() {
        return mGradeCode;
    }

    /**
     * Builds {"name": grade_term, "code": grade code} on the first call and caches it, so later
     * calls return the same text.
     */
    public String getGradeNameCodeItemJSONStr() {
        if (null == mGradeJSONObj) {
            if (null == mBookItemJSONObj) {
                Log.i(TAG, "getGradeNameCodeItemJSONStr(): null == mBookItemJSONObj");
                return null;
            }
            mGradeJSONObj = new JSONObject();
            try {
                // get throws when the grade element was absent; the half-built object is dropped
                // so later calls also return null.
                mGradeJSONObj.put("name", mBookItemJSONObj.get("grade_term"));
                mGradeJSONObj.put("code", mGradeCode);
            } catch (JSONException e) {
                e.printStackTrace();
                mGradeJSONObj = null;
                return null;
            }
        }
        return mGradeJSONObj.toString();
    }

    public String getSubjectCode() {
        return mSubjectCode;
    }

    /**
     * A missing subject key makes get throw before anything is put; the exception is only printed
     * and the empty object stays cached, so this and later calls return "{}" rather than null.
     */
    public String getSubjectNameCodeItemJSONStr() {
        if (null == mSubjectJSONObj) {
            if (null == mBookItemJSONObj) {
                Log.i(TAG, "getSubjectNameCodeItemJSONStr(): null == mBookItemJSONObj");
                return null;
            }
            mSubjectJSONObj = new JSONObject();
            try {
                mSubjectJSONObj.put("name", mBookItemJSONObj.get("subject"));
                mSubjectJSONObj.put("code", mSubjectCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mSubjectJSONObj.toString();
    }

    public String getPublishCode() {
        return mPublishCode;
    }

    /**
     * Works like the subject version, reading the publishing key; a missing key also leaves "{}"
     * cached and returned.
     */
    public String getPublishNameCodeItemJSONStr() {
        if (null == mPublishJSONObj) {
            if (null == mBookItemJSONObj) {
                Log.i(TAG, "getPublishNameCodeItemJSONStr(): null == mBookItemJSONObj");
                return null;
            }
            mPublishJSONObj = new JSONObject();
            try {
                mPublishJSONObj.put("name", mBookItemJSONObj.get("publishing"));
                mPublishJSONObj.put("code", mPublishCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mPublishJSONObj.toString();
    }

    // 把xml转换成json对象
    private JSONObject xmlToJson(Element rootElm) {
        if (!rootElm.getName().equals("publish")) {
            Log.i(TAG, "xmlToJson(): rootElm name is not publish");
            return null;
        }
        JSONObject jbookObj = new JSONObject();
        try {
            for (Iterator it = rootElm.elementIterator(); it.hasNext(); ) {
                Element elmTmp = (Element) it.next();
                if (elmTmp.getName().equals("id")) {
                    jbookObj.put("id", elmTmp.getText());
                } else if (elmTmp.getName().equals("grade")) {
                    jbookObj.put("grade_term", elmTmp.getText());
                } else if (elmTmp.getName().equals("subject")) {
                    jbookObj.put("subject", elmTmp.getText());
                } else if (elmTmp.getName().equals("publisher")) {
                    jbookObj.put("publishing", elmTmp.getText());
                } else if (elmTmp.getName().equals("title")) {
                    jbookObj.put("book_name", elmTmp.getText());
                } else if (elmTmp.getName().equals("pubinfo")) {
                    jbookObj.put("book_intro", elmTmp.getText());
                } else if (elmTmp.getName().equals("makedate")) {
                    jbookObj.put("make_date", elmTmp.getText());
                }
            }
            jbookObj.put("icon_checksum", "");
            jbookObj.put("res_path", "");
            if (!TextUtils.isEmpty(mLocalPath)) {
                jbookObj.put("local_path", mLocalPath);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jbookObj;
    }

}
