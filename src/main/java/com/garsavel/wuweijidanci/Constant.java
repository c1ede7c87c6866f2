/*
 * Holds shared constants: service hosts, request paths, query fragments, key names, a page size
 * and the content URI of the newWord word list, all implicitly public, static and final because
 * they are declared in an interface.
 */
package com.garsavel.wuweijidanci;

import android.net.Uri;

public interface Constant {
    /**
     * Targets the same table name that DBHelper creates; the authority in this URI decides which
     * content provider the system routes it to.
     */
    public static final Uri TABLE_EN = Uri.parse("content://com.garsavel.wuweijidanci.MyUriMatcher5/newWord");
    public static final String IMAGE_URL_KEY = "imageUrl";
    public static final String FILE_TYPE_NEW = "fileType";
    /**
     * Paths like this start with "/" and carry no host, so they are appended to a host constant;
     * DOMAIN3 has no trailing slash, giving a single slash when joined.
     */
    public static final String DOWN = "/api/jxwdownload/url?resSource=filelist2";
    public static final String DOWN1 = "/api/jxwdownload/url";

    public static final String CATCHE_URL = "https://api2.wordservice.example/oss/cacheDowloading";
    /**
     * These URLs already end in "?a=1", so further parameters are added with "&", the way LIMIT is
     * written.
     */
    public static final String FILE_SEARCH_URL1  = "http://api4.wordservice.example/api/jxwdownload/search2?a=1";
    public static final String FILE_SEARCH_URL  = "http://api4.wordservice.example/api/jxwdownload/filelist2?a=1";
    public static final String FILE_SEARCHBOOK_URL  = "http://api4.wordservice.example/api/jxwdownload/filebook2?a=1";

    public static final String FILE_TYPE_URL = "http://api4.wordservice.example/api/jxwdownload/type/list";
    public static final String FILE_GRADE_URL = "http://api4.wordservice.example/api/jxwdownload/grade/list";
    public static final String FILE_SUBJECT_URL = "http://api4.wordservice.example/api/jxwdownload/subject/list";
    public static final String FILE_PUBLISH_URL = "http://api4.wordservice.example/api/jxwdownload/publisher/list";
    public static final String FILE_DOWN_KEY = "ossUrl";
    public static final String FILE_TOTAL_KEY = "total";
    public static final String FILE_SIZE_KEY = "fileSize";
    public static final String FILE_GRADE_KEY = "gradeAnStr";
    public static final String FILE_SUBJECT_KEY = "subjectStr";
    public static final String FILE_PUBLISH_KEY = "publishStr";
    public static final String FILE_TYPE_KEY = "typeStr";
    public static final String FILE_BOOKID_KEY = "bookId";
    /**
     * FINISH_URL ends with this same key name followed by "=", so an id is appended straight onto
     * it.
     */
    public static final String FILE_ID_KEY = "ida2a2";
    public static final String FILE_NAME_KEY = "fileName";
    public static final String FILE_PATH_KEY = "filePath";

    public static final String FILE_GRADE = "fileGrade";
    public static final String FILE_PUBLISH = "publishingCompany";
    public static final String FILE_TYPE = "fileType";
    public static final String FILE_SUBJECT = "fileSubject";
    public static final String FILE_SOURCE = "source=oss";
    public static final String FILE_SEARCH = "searchInput";
    /**
     * The 12 here has to be kept equal to PAGESIZE by hand, since one is a query fragment and the
     * other a number and nothing links them.
     */
    public static final String LIMIT = "&limit=12";
    public static final String LOGIN = "/api/jxwuser/login";
    public static final String CHECKTOKEN = "/api/jxwuser/checktoken";
    public static final String SHARE_FILE ="study";
    public static final String REPORT ="/api/jxwdownload/report";
    public static final String STARTDOWN ="/api/jxwdownload/start";
    public static final String FINISH ="/api/jxwdownload/finish";

        public static final String DOMAIN3 = "http://api4.wordservice.example";
    /**
     * Unlike DOMAIN3, this host ends with "/".
     */
    public static final String DOMAIN = "https://api2.wordservice.example/";


    public static final String  TYPE_DEFAULT = "default";
    public static final String  ALL = "全部";
    public static final String  TMP_FILE = ".temp";
    public static final String FINISH_URL = "https://api2.wordservice.example/oss/finishDowload?ida2a2=";
    public static final int TYPE_ID_JWFD = 5;
    public static final int TYPE_ID_JWLB = 6;
    public static final String SERIS = "seris";
    public static final String TYPEID =  "typeId";
    public static final String APKISBN =  "apkIsbn";
    public static final String CUSTOMISBN =  "customIsbn";
    /**
     * WORD, WORDMEAN and SOURCE hold the same strings as the matching column names in
     * DBHelper.NewWordHelper.
     */
    public static final String WORD =  "word";
    public static final String START =  "page";
    public static final String WORDMEAN  =  "wordMean";
    public static final String SOURCE  =  "source";
    public static final int PAGESIZE  = 12;
}
