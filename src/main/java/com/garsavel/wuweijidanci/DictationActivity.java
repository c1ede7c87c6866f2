/*
 * Runs a word dictation on three pages: page_0 lists a book's units and words for ticking, page_1
 * plays each chosen word's audio, and page_2 shows the results. In machine mode page_1 also takes
 * a typed answer letter by letter. Once storage permission is granted, initDatas opens the book
 * file through JwarEngine and openJwar builds unitList and baseunitList. DictationAdapter keeps
 * the ticked "yc" strings, and get_dictation_word_list turns them into dictation_word_list.
 * show_index_ui moves to word_index, and the handler's messages and the player's completion
 * listener chain the playback: a word plays up to three times, waitTime apart, before the screen
 * advances. list_result keeps typed answers by position, so each change to the session list clears
 * it.
 */
package com.garsavel.wuweijidanci;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welsara.engine.platsign.PlatSignatureWrapper;
import com.garsavel.engine.JwarEngine;
import com.garsavel.wuweijidanci.db.WordSudiedDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as DictationAdapter's check listener; both callbacks only recount, since the adapter
 * keeps the ticked set itself and refresh_count reads it from there.
 */
public class DictationActivity extends BaseActivity implements DictationAdapter.OnItemCheckListener{

    ExpandableListView listView;
    /**
     * Units in their current dictation order. The random mode shuffles this list and each unit's
     * unit_word_list, and the unit_bean objects in it are the same ones baseunitList holds.
     */
    ArrayList<unit_bean> unitList = new ArrayList<>();
    /**
     * Units in load order, and the list DictationAdapter displays, so shuffling unitList never
     * reorders the selection page. Going back to sequential order rebuilds unitList from this
     * list.
     */
    private ArrayList<unit_bean> baseunitList;
    DictationAdapter adapter;
    TextView tv_chosen;
    RelativeLayout page_0,page_1,page_2;
    Button b_english, b_chinese;
    ProgressBar progressBar;
    /**
     * Words of the running dictation in playback order. word_index indexes it and list_result keys
     * are positions in it, so replacing or reordering it goes together with clearing list_result.
     */
    ArrayList<HashMap<String,String>> dictation_word_list;
    TextView tv_index_number,tv_index_number_fill;
    ImageButton ib_play,ib_left,ib_right;
    Handler handler;
    LinearLayout letter_line;
    TextView interval,interval_machine;
    TextView  mode,mode_machine;
    /**
     * Milliseconds between the repeats of a word, and also before the automatic move to the next
     * word or to the result page.
     */
    long waitTime = 3000;
    ImageView iv_result_correct,iv_result_wrong;
    /**
     * Typed answers keyed by word position, stored in lower case once every box of a word is
     * filled. Only machine mode writes it, so in book mode show_result finds no correct word.
     */
    HashMap<Integer,String> list_result = new HashMap<>();
    Context mContext;
    /**
     * True when the activity is opened with the isFromMain extra; it hides the set-book button and
     * is passed to the result adapter's setShowAddButton.
     */
    boolean isFromMain = false;
    private PlatSignatureWrapper mPlatSignatureWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dictation_word);
        mContext = this;
        // The soft keyboard stays hidden on entry. In machine mode focus later moves into the
        // letter boxes, and on devices with physical keys the keyboard is hidden again there.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        isFromMain = getIntent().getBooleanExtra("isFromMain",false);
        if (isFromMain){
            findViewById(R.id.ib_set_word).setVisibility(View.GONE);
        }
        interval = findViewById(R.id.interval);
        interval_machine = findViewById(R.id.interval_machine);
        mode = findViewById(R.id.mode);
        mode_machine = findViewById(R.id.mode_machine);
        ll_text_interval_sequence = findViewById(R.id.ll_text_interval_sequence);
        ll_machine_interval_sequence = findViewById(R.id.ll_machine_interval_sequence);
        ib_play = findViewById(R.id.ib_play);
        listView = findViewById(R.id.list_view);
        listView.setGroupIndicator(null);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                int groupCount = listView.getExpandableListAdapter().getGroupCount();
                for (int i = 0; i < groupCount; i++) {
                }
            }
        });
        // Groups are expanded and collapsed here by hand; returning true keeps the list from
        // toggling the same group a second time on one tap.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition);
                }

                return true; // 拦截点击事件
            }
        });
        tv_chosen = findViewById(R.id.tv_chosen);
        page_0 = findViewById(R.id.page_0);
        page_1 = findViewById(R.id.page_1);
        page_2 = findViewById(R.id.page_2);
        // Only page_0, the selection page, shows at start; the session page and the result page
        // wait for b_book or b_machine.
        page_0.setVisibility(View.VISIBLE);
        page_1.setVisibility(View.INVISIBLE);
        page_2.setVisibility(View.INVISIBLE);
        page_number = findViewById(R.id.page_number);
        page_fill = findViewById(R.id.page_fill);
        // page_number belongs to book mode and page_fill to machine mode; show_index_ui shows one
        // of them for each word.
        page_number.setVisibility(View.INVISIBLE);
        page_fill.setVisibility(View.INVISIBLE);

        b_english = findViewById(R.id.b_english);
        b_chinese = findViewById(R.id.b_chinese);
        // English starts selected, matching the initial is_english. b_book and b_machine read
        // is_english back from this selected state.
        b_english.setSelected(true);
        progressBar = findViewById(R.id.progressbar);

        tv_index_number = findViewById(R.id.tv_index_number);
        tv_index_number_fill = findViewById(R.id.tv_index_number_fill);

        ib_left = findViewById(R.id.ib_left);
        ib_right = findViewById(R.id.ib_right);

        letter_line = findViewById(R.id.letter_line);

        iv_result_correct = findViewById(R.id.iv_result_correct);
        iv_result_wrong = findViewById(R.id.iv_result_wrong);

        ll_select_all = findViewById(R.id.ll_select_all);
        button_top = findViewById(R.id.button_top);
        iv_select_all = findViewById(R.id.iv_select_all);
        tv_already_add = findViewById(R.id.tv_already_add);
        fl_count_down = findViewById(R.id.fl_count_down);
        tv_count_down = findViewById(R.id.tv_count_down);

        // One player serves the whole activity. playVoice resets it for each clip and calls
        // prepareAsync, so playback starts in this prepared callback, not in playVoice.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        //播放语音控制
        handler = new Handler(getMainLooper()) {
            // Runs on the main looper, so the cases can change views directly. The play cases read
            // the current word from dictation_word_list at word_index and take its yn index for
            // English or its zn index for Chinese.
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int index = 0;
                switch (msg.what) {
                    case MSG_REPEAT_PLAY:
                        // A repeat plays the word again without touching count_play, so the
                        // completion listener keeps counting toward COUNT_PLAY.
                        index = Integer.parseInt(dictation_word_list.get(word_index).get(is_english ? "yn" : "zn"));
                        playVoice(mContext, "mp3 ", index);
                        break;
                    case MSG_START_PLAY:
                        index = Integer.parseInt(dictation_word_list.get(word_index).get(is_english ? "yn" : "zn"));
                        // count_play ends at 1 for the first play. The completion listener then
                        // counts through 1, 2 and 3, which gives three plays before the automatic
                        // advance.
                        count_play = 0;
                        count_play++;
                        handler.removeMessages(MSG_REPEAT_PLAY);
                        // A start message that arrives while audio is playing stops it instead;
                        // ib_play uses the same toggle.
                        if (mMediaPlayer != null&&isPlaying) {
                            stopVoice();
                        } else {
                            playVoice(mContext, "mp3 ", index);
                        }
                        break;
                    case MSG_COUNT_DOWN:
                        // Countdown trace with COUNT_DOWN_TOTAL_SECOND 3: show_index_ui sets the
                        // second to 0, so the overlay shows 3, 2 and 1 one second apart. The
                        // fourth message, at second 3, hides the overlay and starts the first
                        // play.
                        if (count_down_cur_second >= COUNT_DOWN_TOTAL_SECOND){
                            //倒计时结束
                            fl_count_down.setVisibility(View.GONE);
                            handler.sendEmptyMessageDelayed(MSG_START_PLAY,0);
                        }else{
                            //倒计时中
                            tv_count_down.setText(""+(COUNT_DOWN_TOTAL_SECOND - count_down_cur_second));
                            count_down_cur_second++;
                            handler.sendEmptyMessageDelayed(MSG_COUNT_DOWN,1000);
                            fl_count_down.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            }

        };
        b_redictation = findViewById(R.id.b_redictation);
        // Called after every view and the handler are set up, because a granted permission leads
        // straight into initDatas, which fills the list and updates tv_chosen and the two start
        // buttons.
        requestPermission();

        mPlatSignatureWrapper = new PlatSignatureWrapper(mContext);
        // The callback's flag decides everything. On success the three back buttons are enlarged,
        // and one specific getCustomIsbn value also raises the bottom margin of ll_menu. On
        // failure nothing changes.
        mPlatSignatureWrapper.start(new PlatSignatureWrapper.OnVerify() {
            @Override
            public void onError(boolean success) {
                if (success) {
                    String custom = mPlatSignatureWrapper.getCustomIsbn();
                    if ("znzxpv5".equals(custom)) {
                        LinearLayout buttonLayout = findViewById(R.id.ll_menu);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)buttonLayout.getLayoutParams();
                        params.bottomMargin = (int)(mContext.getResources().getDimension(R.dimen.x30));
                        buttonLayout.setLayoutParams(params);
                    }
                    Utils.enLargeButton(findViewById(R.id.ib_back));
                    Utils.enLargeButton(findViewById(R.id.ib_back1));
                    Utils.enLargeButton(findViewById(R.id.ib_back2));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared player is released here, when the activity ends; no other method releases it.
        release();
        if (mPlatSignatureWrapper != null) {
            mPlatSignatureWrapper.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the audio and, through stopVoice, drops every pending repeat,
        // countdown step and automatic advance.
        stopVoice();
    }

    void initDatas() {
        SharedPreferences study_settings = getSharedPreferences("study", MODE_PRIVATE);
        // A path passed in the intent wins over the saved filePath preference. onActivityResult
        // removes that extra after a new book is chosen, so a reload falls back to the preference.
        String path = getIntent().getStringExtra("path");
        if (!TextUtils.isEmpty(path)){
            filePath = path;
        }else{
            filePath = study_settings.getString("filePath", null);
        }
        // With no usable book the picker opens and loading stops here; onActivityResult calls
        // initDatas again when the picker returns RESULT_OK.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            ToastUtil.showTextToast(mContext,"请先设置课本！");
            setBook();
            return;
        }
        String book_name = "";
        // The title is the file name in lower case, cut before "_isbn":
        // "/books/Grade3_ISBN001.jwar" gives "grade3". A path without a slash leaves the title
        // empty.
        if(filePath.contains("/")){
            String[] names = filePath.split("/");
            book_name = names[names.length - 1].toLowerCase();
            if (book_name.contains("_isbn")){
                book_name = book_name.substring(0, book_name.indexOf("_isbn"));
            }
        }
        ((TextView) findViewById(R.id.tv_title)).setText(book_name);
        // openJwar fills unitList and baseunitList before the adapter is built, because the
        // adapter takes baseunitList right after.
        openJwar();
        adapter = new DictationAdapter(mContext,this,baseunitList);
        adapter.setListView(listView);
        listView.setAdapter(adapter);
        // The first group opens on load; the other groups stay collapsed until they are tapped.
        listView.expandGroup(0);
        refresh_count();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-applied on each focus gain, for example after a dialog is dismissed, so the
            // screen goes back to sticky full screen with navigation hidden.
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unit records used only by the fallback path in openJwar; the last entry's unit is compared
     * with each new page's unit to skip repeats.
     */
    List<ZhangJie> mList = new ArrayList<>();
    String filePath;
    private void openJwar() {
        JwarEngine jwarEngine = JwarEngine.getInstance();
        Log.e("zzj","path="+filePath);
        // Everything below runs only when the engine opens the file; if opening fails, the lists
        // keep what they held before.
        if (jwarEngine.open(filePath)) {
            JSONObject jsonObject;
            if(mList != null){
                mList.clear();
            }
            if(baseunitList != null) {
                baseunitList.clear();
            }
            if(unitList != null) {
                unitList.clear();
            }
            ZhangJie zhangJie;


            int size = jwarEngine.getItemTotal("kwld");
            int wordsize = jwarEngine.getItemTotal("word");//word数量
            int jj = jwarEngine.getItemTotal("jjie")+1;
            jwarEngine.getItemTotal("mp3 ");
            // size becomes the larger of the kwld and word item counts, and one bound serves both
            // loops below. jj and isodd are only logged.
            size = size > wordsize ? size : wordsize;
            int isodd = jwarEngine.getPageOddEvenAttr();//获取页的奇偶属性。奇数页和偶数页
            Log.e("zzj", "size=" + size+",wordsize="+wordsize+",jj="+jj + ",odd=" + isodd);
            unitList.clear();
            // Indices run from 1 up to size - 1; an index with no item is skipped.
            for (int i = 1; i < size; i++) {
                jsonObject = jwarEngine.getItemObject("word", i);
                if (jsonObject != null) {
                    unit_bean left_unit = new unit_bean();
                    String left_unit_name = jsonObject.optString("mn");
                    String unit = jsonObject.optString("unit");
                    // The unit name comes from mn, and falls back to unit when mn is empty.
                    if (TextUtils.isEmpty(left_unit_name)) {
                        left_unit_name = unit;
                    }
                    left_unit.unit_name = left_unit_name;
                    left_unit.unit_word_list = get_word_by_str(jsonObject.optString("pc"));
                    // base_unit_word_list is a separate copy, so later shuffles of unit_word_list
                    // leave it in load order for the sequential mode.
                    left_unit.base_unit_word_list = new ArrayList<>(left_unit.unit_word_list);
                    // Units stay unique by name. A later item whose name is already listed is
                    // dropped with its words, so the first item with a name supplies that unit's
                    // words.
                    boolean nameExists = false;
                    for (unit_bean t : unitList) {
                        if (t.unit_name.equals(left_unit.unit_name)) {
                            nameExists = true;
                            break;
                        }
                    }
                    if (!nameExists) {
                        unitList.add(left_unit);
                    }


                }
            }
            // A shallow copy: the two lists have separate orders but share the unit_bean objects.
            baseunitList = new ArrayList<>(unitList);
            // Fallback for when no word item produced a unit. The kwld items are walked page by
            // page, and a unit is built from the word item at the same index, one for each run of
            // pages with the same unit name.
            if(unitList.size() == 0){
                for (int i = 1; i < size; i++) {
                    jsonObject = jwarEngine.getItemObject("kwld", i);
                    JSONObject jsonObject2 = jwarEngine.getItemObject("word", i);
                    if (jsonObject != null) {
                        zhangJie = new ZhangJie();
                        if(mList.size()>0){
                            // zhangJie is the last unit added to mList, or an empty record while
                            // mList is still empty.
                            zhangJie = mList.get(mList.size()-1);
                        }
                        ZhangJie temp=new ZhangJie();

                        JSONArray items = jsonObject.optJSONArray("pc");
                        // The page's unit name is the first non-empty unit value in its pc array.
                        for (int j = 0; j < items.length(); j++) {
                            temp.setUnit(items.optJSONObject(j).optString("unit"));
                            if(!TextUtils.isEmpty(temp.getUnit())){
                                break;
                            }
                        }
                        // A page with the same unit as the last recorded one is skipped, so a unit
                        // spread over several pages is recorded once, from its first page that has
                        // a word item.
                        if(temp.getUnit().equals(zhangJie.getUnit())){
                            continue;
                        }else{
                            temp.setJuzi(true);
                            temp.setPage(jsonObject.optInt("pn"));
                            temp.setPhyPage(i);
                            if(jsonObject2!= null){
                                temp.setWord(true);
                                if(!TextUtils.isEmpty(temp.getUnit())){
                                    mList.add(temp);
                                    if(temp.hasWord()){
                                        unit_bean left_unit = new unit_bean();
                                        left_unit.unit_name = temp.getUnit();
                                        left_unit.unit_word_list = get_word_by_str(jsonObject2.optString("pc"));
                                        left_unit.base_unit_word_list = new ArrayList<>(left_unit.unit_word_list);
                                        // The unit is listed only when get_word_by_str kept at
                                        // least one word, although it goes into mList either way.
                                        if (left_unit.unit_word_list.size()>0){
                                            unitList.add(left_unit);
                                        }
                                    }

                                }
                            }

                        }


                    }
                }
                baseunitList = new ArrayList<>(unitList);

            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * One unit: its name, its word list in the current order, and base_unit_word_list with the
     * same words in load order. Each word is a map with the keys yn, yc, zn and zc.
     */
    class unit_bean {
        String unit_name;
        ArrayList<HashMap<String, String>> unit_word_list,base_unit_word_list;
    }

    /**
     * Parses a JSON array of word objects into maps. yn and zn are stored as strings of the
     * objects' int values, yc passes through changeStringAll, and zc is kept as it is.
     */
    ArrayList<HashMap<String, String>> get_word_by_str(String string) {
        JSONArray jsonArray;
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        try {
            jsonArray = new JSONArray(string);
            list.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject o = jsonArray.getJSONObject(i);
                Log.e(TAG, o.toString());
                map.put("yn", String.valueOf(o.optInt("yn")));
                String yc = o.optString("yc");
                // Entries whose yc contains a space or an ellipsis character are dropped and never
                // reach a unit's word list.
                if(yc.contains(" ") || yc.contains("…")){
                    continue;
                }
                if(TextUtils.isEmpty(o.optString("zc"))){ // 有一些 中文字段是空的，听写模式的中文听写不需要这些空语音数据，直接屏蔽。
                    continue;
                }
                map.put("yc", changeStringAll(yc));
                map.put("zn", String.valueOf(o.optInt("zn")));
                map.put("zc", o.optString("zc"));
                list.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    TextView tv_already_add;

    /**
     * Counts distinct yc values over all units, so a word that appears in two units counts once.
     * Example: units [cat, dog] and [dog, pen] with cat and pen ticked show 已选2/3.
     */
    void refresh_count() {
        Set<String> distinctWords = new HashSet<>();
        for (int i = 0; i < unitList.size(); i++) {
            unit_bean left_unit =unitList.get(i);
            for (int j = 0; j < left_unit.unit_word_list.size(); j++) {
                distinctWords.add(left_unit.unit_word_list.get(j).get("yc"));
            }
        }
        tv_chosen.setText("已选" + adapter.mCheckedSet_child.size() + "/" + distinctWords.size());

        // Both start buttons are enabled only while at least one word is ticked.
        if (adapter.mCheckedSet_child.size() > 0) {
            findViewById(R.id.b_machine).setEnabled(true);
            findViewById(R.id.b_book).setEnabled(true);
        } else {
            findViewById(R.id.b_machine).setEnabled(false);
            findViewById(R.id.b_book).setEnabled(false);
        }
    }

    //大组件回调
    @Override
    public void onGroupItemCheckClick(int group_position, boolean check) {
        refresh_count();
    }

    //每一个列表的item的回调
    @Override
    public void onChildItemCheckClick(String word, boolean check) {
        refresh_count();
    }


    /**
     * Opens FileListActivity to pick a book, and ignores a fast repeated tap. The result comes
     * back in onActivityResult under REQUEST_CODE_SET_BOOK.
     */
    void setBook() {
        if (ClickTimeUtil.isFastClick()){//防快速点击
            return;
        }
        startActivityForResult(new Intent(mContext, FileListActivity.class), REQUEST_CODE_SET_BOOK);
    }

    LinearLayout button_top,ll_select_all;
    View ll_machine_interval_sequence,ll_text_interval_sequence;
    RelativeLayout page_number, page_fill;

    /**
     * Builds the session list from the ticked spellings. It walks unitList in its current order
     * and takes each ticked yc once, from the first unit that has it. Example: units [cat, dog]
     * and [dog, pen] with dog and pen ticked give [dog, pen], the dog map coming from the first
     * unit. Without an adapter the list is empty.
     */
    ArrayList<HashMap<String, String>> get_dictation_word_list() {
        ArrayList<HashMap<String, String>> checked_list = new ArrayList<>();
        if(adapter != null) {
            // Entries are removed from a copy, which leaves the adapter's own set intact.
            Set<String> set_clone = new HashSet<>(adapter.mCheckedSet_child);
            for (int i = 0; i < unitList.size(); i++) {
                for (int j = 0; j < unitList.get(i).unit_word_list.size(); j++) {
                    HashMap<String, String> map = unitList.get(i).unit_word_list.get(j);
                    String yc = map.get("yc");
                    if (set_clone.contains(yc)) {
                        checked_list.add(map);
                        set_clone.remove(yc);
                    }
                }
            }
        }

        return checked_list;
    }
    String word_name;
    /**
     * Position of the current word in dictation_word_list; every start, reorder and redictation
     * resets it to 0.
     */
    int word_index = 0;
    /**
     * is_machine picks typed answers in letter boxes (machine mode) over the numbered listening
     * page with a countdown (book mode).
     */
    boolean is_english = true, is_machine = false;
    /**
     * Book mode runs the 3-second countdown only for the first word of a session. b_book and
     * b_redictation set this flag to true, and ib_left, ib_right and the automatic advance set it
     * to false.
     */
    boolean mCanCountDown;
    ImageView iv_select_all;
    DictationResultAdapter dictationResultAdapter;
    Button b_redictation;
    public static final int REQUEST_CODE_SET_BOOK = 0x110;

    /**
     * show_index_ui waits MSG_REPEAT_PAUSE_TIME / 6, which is 500 ms, before the first play of a
     * word.
     */
    private final int MSG_REPEAT_PAUSE_TIME = 3000;
    private final int MSG_REPEAT_PLAY = 100;
    private final int MSG_START_PLAY = 101;
    private final int MSG_COUNT_DOWN = 102;

    private final int COUNT_DOWN_TOTAL_SECOND = 3;
    private int count_down_cur_second = 0;
    FrameLayout fl_count_down;
    TextView tv_count_down;

    /**
     * count_play counts the plays of the current word; onCompletion compares it with COUNT_PLAY to
     * choose between another repeat and the advance.
     */
    private final int COUNT_PLAY = 3;//播放次数
    private int count_play = 0;

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_set_word: {
                setBook();
                break;
            }
            case R.id.ib_back:
            case R.id.rl_back:{
                finish();
                break;
            }
            case R.id.ib_back1:
            case R.id.rl_back1:{
                showExitDialog(R.id.ib_back1);
                break;
            }
            case R.id.ll_select_all:{
                // Select all works as a toggle. When every result row is ticked it clears them
                // all; otherwise it ticks each row's yc. The re-dictate button is then updated
                // from the new set.
                if(dictationResultAdapter.dataList != null){
                    if(dictationResultAdapter.mCheck.size() == dictationResultAdapter.dataList.size()){
                        dictationResultAdapter.mCheck.clear();
                        dictationResultAdapter.notifyDataSetChanged();
                        iv_select_all.setImageResource(R.drawable.icon_select_1);
                    }else{
                        for (HashMap<String, String> itemData : dictationResultAdapter.dataList){
                            String key = itemData.get("yc");
                            if(!dictationResultAdapter.mCheck.contains(key)){
                                dictationResultAdapter.mCheck.add(key);
                            }
                        }
                        dictationResultAdapter.notifyDataSetChanged();
                        iv_select_all.setImageResource(R.drawable.icon_child_checked);
                    }
                    dictationResultAdapter.updateReLisWriteBtn();
                }
                break;
            }
            case R.id.b_redictation:{

                // Words to repeat are collected from unitList, in its current order, where their
                // spelling is ticked in the result list; a word listed in two units is taken once.
                ArrayList<HashMap<String, String>> redictation_list = new ArrayList<>();
                list_result.clear();
                for (int i = 0; i < unitList.size(); i++) {
                    for (int j = 0; j < unitList.get(i).unit_word_list.size(); j++) {
                        if (dictationResultAdapter.mCheck.remove(unitList.get(i).unit_word_list.get(j).get("yc"))){
                            redictation_list.add(unitList.get(i).unit_word_list.get(j));
                        }
                    }
                }
                // With nothing ticked the session stays on the result page; either way the ticks
                // are cleared below.
                if (redictation_list.size() > 0) {
                    // The new session keeps the current is_machine and is_english, so a
                    // redictation repeats the same mode on fewer words.
                    dictation_word_list = redictation_list;
                    page_0.setVisibility(View.GONE);
                    page_1.setVisibility(View.VISIBLE);
                    page_2.setVisibility(View.GONE);
                    page_number.setVisibility(View.GONE);
                    word_index = 0;
                    mCanCountDown = true;
                    show_index_ui();
                }
                //返回重新选择内容解决方案
                dictationResultAdapter.mCheck.clear();
                dictationResultAdapter.updateReLisWriteBtn();
                break;
            }
            case R.id.ib_back2:
            case R.id.rl_back2:
            {
                // Leaving the result page goes straight back to selection, and the ticks on page_0
                // stay as they were.
                page_0.setVisibility(View.VISIBLE);
                page_1.setVisibility(View.GONE);
                page_2.setVisibility(View.GONE);
                break;
            }
            case R.id.b_book: {
                // Book mode is listening only, on the numbered page, with the countdown before the
                // first word.
                if ((dictation_word_list = get_dictation_word_list()).size() == 0) {
                    ToastUtil.showTextToast(mContext,"请先选择需要听写的单词！");
                    return;
                }
                is_machine = false;
                // The language comes from the button state, which b_english and b_chinese keep in
                // step with is_english.
                is_english = b_english.isSelected();
                page_0.setVisibility(View.GONE);
                page_1.setVisibility(View.VISIBLE);
                page_2.setVisibility(View.GONE);
                page_number.setVisibility(View.VISIBLE);
                page_fill.setVisibility(View.GONE);

                ll_machine_interval_sequence.setVisibility(View.GONE);
                ll_text_interval_sequence.setVisibility(View.VISIBLE);
                word_index = 0;
                mCanCountDown = true;
                show_index_ui();
                break;
            }
            case R.id.b_english: {
                is_english = true;
                b_english.setSelected(true);
                b_chinese.setSelected(false);
                break;
            }
            case R.id.b_chinese: {
                is_english = false;
                b_english.setSelected(false);
                b_chinese.setSelected(true);
                break;
            }
            // Machine mode has each word typed into letter boxes and checked. Earlier answers are
            // cleared first, because list_result is keyed by position.
            case R.id.b_machine: {
                list_result.clear();
                if ((dictation_word_list = get_dictation_word_list()).size() == 0) {
                    ToastUtil.showTextToast(mContext,"请先选择需要听写的单词！");
                    return;
                }
                is_machine = true;
                is_english = b_english.isSelected();
                page_0.setVisibility(View.GONE);
                page_1.setVisibility(View.VISIBLE);
                page_2.setVisibility(View.GONE);
                page_number.setVisibility(View.GONE);
                page_fill.setVisibility(View.VISIBLE);

                ll_machine_interval_sequence.setVisibility(View.VISIBLE);
                ll_text_interval_sequence.setVisibility(View.GONE);
                word_index = 0;
                show_index_ui();
                refresh_count();
                break;
            }
            case R.id.ib_left: {
                // No lower bound is checked here; show_index_ui hides and disables ib_left at
                // index 0, so the button can't be pressed there.
                word_index = word_index - 1;
                handler.removeMessages(MSG_REPEAT_PLAY);
                mCanCountDown = false;
                show_index_ui();
                break;
            }
            case R.id.ib_right: {
                // On the last word the right button opens the result page instead of advancing.
                // The title calls that page a dictation result in machine mode and a check list in
                // book mode.
                if (word_index == dictation_word_list.size() - 1) {
                    page_2.setVisibility(View.VISIBLE);
                    page_1.setVisibility(View.INVISIBLE);
                    if(is_machine){
                        ((TextView) findViewById(R.id.tv_title2)).setText("听写结果");
                    }else{
                        ((TextView) findViewById(R.id.tv_title2)).setText("检查列表");
                    }
                    show_result();
                } else {
                    word_index = word_index + 1;
                    Log.i("DictationActivity","word位置发生变化"+word_index);
                    handler.removeMessages(MSG_REPEAT_PLAY);
                    mCanCountDown = false;
                    show_index_ui();
                }
                break;
            }
            case R.id.ib_play: {
                // A manual play sets count_play to 1, so the full round of three plays and the
                // automatic advance follow, as after the first play. A tap while audio is playing
                // only stops it.
                int index = Integer.parseInt(dictation_word_list.get(word_index).get(is_english ? "yn" : "zn"));
                count_play = 0;
                count_play++;
                handler.removeMessages(MSG_REPEAT_PLAY);
                if (mMediaPlayer != null &&isPlaying) {
                    stopVoice();
                } else {
                    playVoice(mContext,"mp3 ", index);
                }
                break;
            }
            case R.id.interval:
            case R.id.interval_machine:{
                String intervalStr = interval.getText().toString();
                // Cycles 3S, 5S, 2S and back to 3S. Only the interval label's text is read, and
                // both labels are written so the two pages show the same value.
                if("3S".equals(intervalStr)){
                    interval.setText("5S");
                    interval_machine.setText("5S");
                    waitTime = 5000l;
                } else if("5S".equals(intervalStr)){
                    interval.setText("2S");
                    interval_machine.setText("2S");
                    waitTime = 2000l;
                } else if("2S".equals(intervalStr)){
                    interval.setText("3S");
                    interval_machine.setText("3S");
                    waitTime = 3000l;
                }
                break;
            }
            case R.id.mode:
            case R.id.mode_machine:{
                // The mode label's current text decides the direction of the change; confirming
                // restarts the session at the first word.
                showModeDialog(mode.getText().toString());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Records each entry of the adapter's mCheckedSet_child_progress in WordSudiedDatabase under
     * this book's path, with its unitName and wordName, then refreshes the selection list on the
     * UI thread.
     */
    private void markCheckedWordsStudied() {
        for (HashMap<String, String> map : adapter.mCheckedSet_child_progress) {
            WordSudiedDatabase.getInstance(mContext);
            WordSudiedDatabase.addWord(
                    mContext,
                    filePath,
                    map.get("unitName"),
                    map.get("wordName"),
                    false,
                    false,
                    true
            );
        }
        runOnUiThread(() -> adapter.refresh(listView));
    }

    /**
     * Writes the same records and does the same refresh as markCheckedWordsStudied.
     */
    private void markCheckedWordsStudiedAgain() {
        for (HashMap<String, String> map : adapter.mCheckedSet_child_progress) {
            WordSudiedDatabase.getInstance(mContext);
            WordSudiedDatabase.addWord(
                    mContext,
                    filePath,
                    map.get("unitName"),
                    map.get("wordName"),
                    false,
                    false,
                    true
            );
        }
        runOnUiThread(() -> adapter.refresh(listView));
    }

    /**
     * Zero-pads index to the digit count of count. get_index_string(3, 12) uses %02d and gives
     * "03/12", while get_index_string(3, 5) gives "3/5".
     */
    String get_index_string(int index, int count) {
        return String.format("%0" + String.valueOf(count).length() + "d", index) + "/" + count;
    }

    /**
     * Confirms a change of playback order; text is the mode label at the moment the dialog opens.
     * Cancel leaves everything unchanged.
     */
    private void showModeDialog(String text){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Transparent);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_replay, null);
        ((TextView) view.findViewById(R.id.text2)).setText("若更改听写顺序需要重新开始，确认更改吗？");
        dialog.setView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        ((TextView) view.findViewById(R.id.set)).setText("重新开始");
        view.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                word_index = 0;
                // Switching to random shuffles the unit order and the words inside each unit.
                // baseunitList and each base_unit_word_list keep the load order for switching
                // back.
                if(text.equals("顺序")){
                    mode.setText("随机");
                    mode_machine.setText("随机");
                    //使用 Collections.shuffle() 随机排序 unitList
                    Collections.shuffle(unitList);
                    //再次使用 Collections.shuffle() 随机排序每个unit内的单词
                    for (int i = 0; i < unitList.size(); i++) {
                        Collections.shuffle(unitList.get(i).unit_word_list);
                    }
                }else{
                    mode.setText("顺序");
                    mode_machine.setText("顺序");
                    // Switching back to sequential copies the load order from baseunitList and
                    // gives each unit a fresh copy of base_unit_word_list, so a later shuffle
                    // again leaves the base lists untouched.
                    unitList.clear();
                    unitList = null;
                    unitList = new ArrayList<>(baseunitList);
                    for (int i = 0; i < unitList.size(); i++) {
                        unitList.get(i).unit_word_list = new ArrayList<>(unitList.get(i).base_unit_word_list);
                    }
                }

                // The session list is rebuilt from the new order, keeping only this session's
                // spellings (a redictation keeps its subset), and restarts at index 0. The answers
                // kept by index are cleared with it.
                list_result.clear();
                Set<String> session = new HashSet<>();
                for (HashMap<String, String> map : dictation_word_list) {
                    session.add(map.get("yc"));
                }
                dictation_word_list = get_dictation_word_list();
                for (int i = dictation_word_list.size() - 1; i >= 0; i--) {
                    if (!session.contains(dictation_word_list.get(i).get("yc"))) {
                        dictation_word_list.remove(i);
                    }
                }
                show_index_ui();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The search key is swallowed while the dialog is open; other keys keep their
                // default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        // The dialog is shown only while the activity still exists.
        if(!isDestroyed()){
            dialog.show();
        }
    }


    /**
     * Prepares the page for word_index: the navigation buttons, progress, answer marks and the
     * mode's page, then it schedules the first play. Call it after any change to word_index or
     * dictation_word_list; it expects word_index to lie inside the list.
     */
    void show_index_ui() {
        ib_left.setEnabled(true);
        ib_right.setEnabled(true);
        ib_right.setBackgroundResource(R.drawable.switch_right_selector);
        // On the last word the right button takes the finish look, matching onClick, where that
        // press opens the results.
        if (word_index == dictation_word_list.size() - 1) {
            ib_right.setBackgroundResource(R.drawable.switch_button_finish_selector);
        }
        // Example: on word 1 of 1 both conditions hold, so only the finish button shows.
        if (word_index == 0 || dictation_word_list.size() == 1) {
            ib_left.setEnabled(false);
            ib_left.setVisibility(View.INVISIBLE);
        } else {
            ib_left.setEnabled(true);
            ib_left.setVisibility(View.VISIBLE);
        }
        // stopVoice drops every pending handler message and callback, so repeats, the countdown or
        // an automatic advance left over from the previous word can't act on this one.
        stopVoice();
        isPlaying = false;
        handler.removeMessages(MSG_START_PLAY);
        // Progress is 1-based: word_index 0 of 12 shows a bar at 1 of 12 and the label "01/12".
        progressBar.setMax(dictation_word_list.size());
        progressBar.setProgress(word_index + 1);
        tv_index_number.setText(get_index_string(word_index + 1, dictation_word_list.size()));
        tv_index_number_fill.setText(get_index_string(word_index + 1, dictation_word_list.size()));
        findViewById(R.id.line_your_answer).setVisibility(View.INVISIBLE);
        iv_result_wrong.setVisibility(View.GONE);
        iv_result_correct.setVisibility(View.GONE);
        // Machine mode rebuilds the letter boxes for the word's yc and plays after 500 ms, with no
        // countdown.
        if (is_machine) {
            word_name = dictation_word_list.get(word_index).get("yc");
            ll_machine_interval_sequence.setVisibility(View.VISIBLE);
            ll_text_interval_sequence.setVisibility(View.GONE);
            page_fill.setVisibility(View.VISIBLE);
            page_number.setVisibility(View.GONE);
            show_word_line();
            handler.sendEmptyMessageDelayed(MSG_START_PLAY,MSG_REPEAT_PAUSE_TIME/6);
        } else {
            page_fill.setVisibility(View.GONE);
            page_number.setVisibility(View.VISIBLE);
            ll_machine_interval_sequence.setVisibility(View.GONE);
            ll_text_interval_sequence.setVisibility(View.VISIBLE);

            count_down_cur_second = 0;
            // Book mode counts down only for a session's first word; later words start after 500
            // ms.
            if(mCanCountDown){
                handler.sendEmptyMessage(MSG_COUNT_DOWN);
            } else{
                handler.sendEmptyMessageDelayed(MSG_START_PLAY, MSG_REPEAT_PAUSE_TIME/6);
            }



        }
    }



    private MediaPlayer mMediaPlayer = null;
    boolean isPlaying;
    /**
     * Plays item index of class itemClass from the open book. The engine's bytes go into a temp
     * file in the external cache, the player reads its descriptor and starts when prepared, and
     * the completion listener drives repeats and the automatic advance. With no data there is no
     * sound and no change of state.
     */
    public void playVoice(Context context, String itemClass, int index) {
        Log.e("zzj", "type=" + itemClass + "，index=" + index);
        byte[] data = JwarEngine.getInstance().getItemData(itemClass, index);
        if (data == null){
            return;
        }
        try {
            // Each call writes a new temp file, and deleteOnExit removes it only when the VM exits
            // normally.
            File tempFile = File.createTempFile("artmp", "mp3", context.getExternalCacheDir());
            tempFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(data);
            fos.close();

            FileInputStream fis = new FileInputStream(tempFile);
            try {
                mMediaPlayer.reset();
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Post-increment trace from a first play with count_play at 1: completions
                        // that see 1 and 2 schedule MSG_REPEAT_PLAY after waitTime, and one that
                        // sees 3 fails the test and leaves count_play at 4. If isPlaying is false,
                        // the round also ends here.
                        if ((count_play++) < COUNT_PLAY && isPlaying) {
                            Message message = Message.obtain();
                            message.what = MSG_REPEAT_PLAY;
                            handler.sendMessageDelayed(message, waitTime);

                        } else {
                            // After the last word's final play, the result page opens once
                            // waitTime has passed.
                            if (word_index == dictation_word_list.size() - 1) {
                                handler.postDelayed(() -> {
                                    isPlaying = false;
                                    ib_play.setBackgroundResource(R.drawable.ib_play);
                                    page_2.setVisibility(View.VISIBLE);
                                    page_1.setVisibility(View.INVISIBLE);
                                    if (is_machine) {
                                        ((TextView) findViewById(R.id.tv_title2)).setText("听写结果");
                                    } else {
                                        ((TextView) findViewById(R.id.tv_title2)).setText("检查列表");
                                    }
                                    show_result();
                                }, waitTime);

                            } else {

                                // The count check makes this delayed advance do nothing if
                                // count_play was reset in the meantime. A correct typed answer
                                // sets it to 0, and that answer's own 1-second advance moves on
                                // instead.
                                handler.postDelayed(() -> {
                                    //自动播放完成之后点击下一个
                                    if (count_play > COUNT_PLAY) {
                                        Log.i("DictationActivity", "1 word_index:" + word_index + " count_play:" + count_play);
                                        handler.removeMessages(MSG_REPEAT_PLAY);
                                        mCanCountDown = false;
                                        onClick(ib_right);
                                    }
                                }, waitTime);
                            }

                        }
                    }
                });
                mMediaPlayer.setDataSource(fis.getFD());
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // setDataSource 之后播放器自有描述符，关掉这个流
            fis.close();
            // Set right after the asynchronous prepare is requested, so a tap on ib_play during
            // preparation already counts as a stop.
            isPlaying = true;
            ib_play.setBackgroundResource(R.drawable.pause);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A one-off play of a clip through the same temp-file path; it sets no completion listener, no
     * isPlaying and no icon. onKeyDown uses it to replay the current word.
     */
    public void playVoice2(Context context, String itemClass, int index) {
        Log.e("zzj", "type=" + itemClass + "，index=" + index);
        byte[] data = JwarEngine.getInstance().getItemData(itemClass, index);
        if (data == null){
            return;
        }
        try {
            File tempFile = File.createTempFile("artmp", "mp3", context.getExternalCacheDir());
            tempFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(data);
            fos.close();

            FileInputStream fis = new FileInputStream(tempFile);
            try {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(fis.getFD());
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // setDataSource 之后播放器自有描述符，关掉这个流
            fis.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses the player rather than stopping it; playVoice resets it before the next clip in any
     * case.
     */
    public void stopVoice(){
        try {
            if (mMediaPlayer != null) {
                if(mMediaPlayer.isPlaying()){
                    mMediaPlayer.pause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.removeMessages(MSG_START_PLAY);
        handler.removeMessages(MSG_REPEAT_PLAY);
        isPlaying = false;
        ib_play.setBackgroundResource(R.drawable.ib_play);
        // removeCallbacksAndMessages(null) empties the whole handler queue, which includes the
        // posted advance runnables and MSG_COUNT_DOWN as well as the two message types removed
        // just above.
        handler.removeCallbacksAndMessages(null);
        fl_count_down.setVisibility(View.GONE);
    }

    public void release(){
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }

    public String getStringData(int resId){
        return getResources().getString(resId);
    }

    /**
     * Letter boxes of the current word in left-to-right order; the answer is read by joining their
     * texts.
     */
    final ArrayList<View> letter_edits = new ArrayList<View>();
    /**
     * Number of non-empty boxes for the current word, kept as a one-element array. Each box's
     * TextWatcher updates it, backspace in onKeyDown reads it, and show_word_line resets it to 0.
     */
    final int has_input[] = {0};

    /**
     * Builds one EditText for each character of the word in machine mode. Each box's watcher keeps
     * has_input up to date and moves focus to the next empty box. When every box is filled it
     * checks the answer, records it in list_result and, if the answer is correct, advances after
     * one second.
     */
    void show_word_line() {

        letter_edits.clear();

        letter_line.removeAllViews();
        has_input[0] = 0;
        // The boxes follow the word after changeStringAll, so the question marks and apostrophes
        // it removes get no box.
        final String word = changeStringAll(word_name);
        for (int i = 0; i < word.length(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.letter_edit_tingxie, null);
            EditText edit_letter = view.findViewById(R.id.edit_letter);
            // On devices with physical keys, every key press, focus change and touch hides the
            // soft keyboard; a touch hides it once more after 10 ms.
            if(Utils.isUsePhysicalKey()){
                edit_letter.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        Log.d("dz", "onKey");
                        hideSoftKeyboard(DictationActivity.this);
                        return false;
                    }
                });
                edit_letter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        Log.d("dz", "onFocusChange");
                        hideSoftKeyboard(DictationActivity.this);
                    }
                });
                edit_letter.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log.d("dz", "onTouch");
                        new Handler().postDelayed(() -> {
                            hideSoftKeyboard(DictationActivity.this);
                        }, 10);
                        hideSoftKeyboard(DictationActivity.this);
                        return false;
                    }
                });
            }
            // Only characters found in the wordAndNum string resource are accepted.
            edit_letter.setKeyListener(new DigitsKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    return getStringData(R.string.wordAndNum).toCharArray();
                }

                @Override
                public int getInputType() {
                    return InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
            });
            final int finalI = i;
            edit_letter.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A box counts up when its text turns non-empty and down when it is cleared.
                    // Example for "cat": after typing c and a, has_input is 2; clearing a brings
                    // it back to 1.
                    if (s.length() != 0) {
                        has_input[0]++;
                    } else {
                        has_input[0]--;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Completion is judged by the count, not by reading the boxes. The check
                    // compares the joined box texts with the word, both in lower case.
                    if (has_input[0] == word.length()) {
                        //隐藏键盘
                        hideSoftKeyboard(DictationActivity.this);
                        //显示全屏
                        setFullScreen();

                        String word_data = word.toLowerCase();
                        StringBuilder answer_builder = new StringBuilder();
                        for (int j = 0; j < letter_edits.size(); j++) {
                            answer_builder.append(((EditText)letter_edits.get(j)).getText());
                        }
                        String your_data = answer_builder.toString().toLowerCase();
                        // The answer is stored even when it is wrong, so show_result can list it;
                        // refilling the word overwrites it.
                        list_result.put(word_index,your_data);
                        ((TextView) findViewById(R.id.letter_result)).setText(word_data);
                        findViewById(R.id.line_your_answer).setVisibility(View.VISIBLE);
                        // Only a correct answer cancels pending repeats and moves on; a wrong one
                        // shows the mark and leaves the boxes for correction.
                        if(word_data.equals(your_data)){
                            handler.removeMessages(MSG_REPEAT_PLAY);
                            count_play = 0;
                            iv_result_correct.setVisibility(View.VISIBLE);
                            iv_result_wrong.setVisibility(View.GONE);
                            //拼写正确时，停顿 1000ms
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onClick(ib_right);
                                }
                            },1000);
                        }else{
                            iv_result_wrong.setVisibility(View.VISIBLE);
                            iv_result_correct.setVisibility(View.GONE);
                        }
                    } else {
                        // Focus goes to the first empty box from this one onward, or failing that
                        // to the first empty box from the start. Example for "cat" with box 1
                        // empty: filling the last box skips the forward search and goes back to
                        // box 1.
                        if (finalI >= 0 && finalI < word.length() - 1) {
                            for (int i = finalI; i < letter_edits.size(); i++) {
                                if(((EditText)letter_edits.get(i)).getText().toString().length() == 0){
                                    letter_edits.get(i).requestFocus();
                                    return;
                                }
                            }
                        }
                        for (int i = 0; i < letter_edits.size(); i++) {
                            if(((EditText)letter_edits.get(i)).getText().toString().length() == 0){
                                letter_edits.get(i).requestFocus();
                                return;
                            }
                        }
                    }
                }
            });
            letter_line.addView(view);
            letter_edits.add(edit_letter);
        }
        // The first box takes focus so typing can start at once.
        if (letter_edits.size() > 0) {
            letter_edits.get(0).requestFocus();
        }
    }

    /**
     * Hides the keyboard through the focused view's window token; with no focused view it does
     * nothing.
     */
    public void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the pages: from the results straight to selection, from the session through
        // the exit dialog, and from selection out of the activity.
        if(page_2.isShown()){
            findViewById(R.id.ib_back2).callOnClick();
        }else if(page_1.isShown()){
            findViewById(R.id.ib_back1).callOnClick();
        }else{
            super.onBackPressed();
        }

    }

    ListView listView_result;
    /**
     * Fills the result page from dictation_word_list and list_result. The adapter lists the words
     * with their answers, and the totals count a word as correct when its yc, after
     * changeStringAll, equals the stored answer ignoring case.
     */
    void show_result(){
        stopVoice();
        listView_result = findViewById(R.id.list_view_result);
        // A new adapter is made for each result page; the select-all and re-dictate handlers in
        // onClick act on this instance.
        dictationResultAdapter = new DictationResultAdapter(mContext,dictation_word_list,list_result,is_machine,b_redictation, iv_select_all, tv_already_add);
        dictationResultAdapter.setShowAddButton(isFromMain);
        dictationResultAdapter.calcAlreadAddNum();
        listView_result.setAdapter(dictationResultAdapter);
        dictationResultAdapter.notifyDataSetChanged();

        ((TextView) findViewById(R.id.tv_result)).setText("");
        int correct_count = 0;
        for (int j = 0; j < dictation_word_list.size(); j++) {
            // Example: 5 words whose answers match at positions 0, 2 and 4 show 5 in total, 3
            // correct and 2 wrong. A missing answer, as in book mode, never matches.
            if (changeStringAll(dictation_word_list.get(j).get("yc")).equalsIgnoreCase(list_result.get(j))){
                correct_count++;
            }
        }

        //初始设置为非全选的状态
        iv_select_all.setImageResource(R.drawable.icon_select_1);

        ((TextView) findViewById(R.id.tv_result)).setText(String.valueOf(dictation_word_list.size()));
        ((TextView) findViewById(R.id.tv_result_correct)).setText(String.valueOf(correct_count));

        ((TextView) findViewById(R.id.tv_result_wrong)).setText(String.valueOf(dictation_word_list.size() - correct_count));
        // The correct and wrong breakdown is shown only in machine mode.
        if(is_machine){
            findViewById(R.id.ll_result_sub).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.ll_result_sub).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("dz", "onKeyDown keyCode=" + keyCode);

        if (keyCode == KeyEvent.KEYCODE_DEL) {//backspace
            try {
                // Backspace clears the box at has_input - 1. That is the last filled one only when
                // boxes were filled left to right. The try block absorbs an index outside
                // letter_edits.
                if (has_input[0] - 1 >= 0) {
                    letter_edits.get(has_input[0] - 1).requestFocus();
                    ((EditText)letter_edits.get(has_input[0] - 1)).setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("dz","onKeyDown");
        // On this device type the home key replays the current word once, but only while the
        // selection page is visible and a dictation has started.
        if(Utils.isH7() && keyCode == KeyEvent.KEYCODE_HOME && b_english.isShown() && dictation_word_list != null){
            int index = Integer.parseInt(dictation_word_list.get(word_index).get(is_english ? "yn" : "zn"));
            playVoice2(mContext, "mp3 ", index);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("dz","onKeyUp");
        return super.onKeyUp(keyCode,event);
    }

    /**
     * Asks before leaving a running session; id names the back control that opened the dialog. The
     * cancel button is relabelled as the exit: it stops the audio and resets the pages by id. The
     * set button only closes the dialog.
     */
    private void showExitDialog(int id){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Transparent);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_replay, null);
        ((TextView) view.findViewById(R.id.text2)).setText("是否退出听写？");
        dialog.setView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        ((TextView) view.findViewById(R.id.cancel)).setText("退出听写");
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                stopVoice();
                handler.removeCallbacksAndMessages(null);
                //退出听写则需要重置状态
                switch (id){
                    case R.id.ib_back1:
                    case R.id.rl_back1:{
                        // Exiting from the session returns to selection with English selected
                        // again.
                        page_0.setVisibility(View.VISIBLE);
                        page_1.setVisibility(View.GONE);
                        page_2.setVisibility(View.GONE);
                        is_english = true;
                        b_english.setSelected(true);
                        b_chinese.setSelected(false);
                        break;
                    }
                    case R.id.ib_back2:
                    // For the result-page ids the session page comes back and the count is
                    // refreshed.
                    case R.id.rl_back2:{
                        page_0.setVisibility(View.GONE);
                        page_1.setVisibility(View.VISIBLE);
                        page_2.setVisibility(View.GONE);
                        refresh_count();
                        break;
                    }
                    default:
                        break;
                }



            }
        });
        ((TextView) view.findViewById(R.id.set)).setText("继续听写");
        view.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        if(!isDestroyed()){
            dialog.show();
        }
    }

    /**
     * Normalises a spelling for typing and comparison: the full-width period becomes ".", and "?"
     * and "'" are removed. Example: "What's up?" becomes "Whats up". A null string throws.
     */
    public static String changeStringAll(String str) {
        return str.replaceAll("．", "\\.")
                .replaceAll("\\?", "")
                .replaceAll("'","");
    }

    private static final int PERMISSIONS_CODE = 1;
    private static final int RESULT_PERMISSIONS_CODE = 100;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String TAG = "DictationActivity";

    /**
     * Loads the book at once when both storage permissions are held. Otherwise, on API 23 and
     * above, it asks for them and onRequestPermissionsResult carries on from there.
     */
    private void requestPermission() {
        // check permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSIONS_CODE);
            }
        } else {
            initDatas();
        }
    }
    /**
     * Opens the overlay permission screen on API 23 and above when the app can't draw overlays,
     * and ignores a failure to start it. Its result arrives in onActivityResult under request code
     * 0.
     */
    private void requestOverlaysPermission() {
        //Build.VERSION_CODES.M   --- 23
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(!Settings.canDrawOverlays(getApplicationContext())){
                try {
                    Intent api = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(api, 0);
                } catch (Exception e) {
                }
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code PERMISSIONS_CODE with a result for both storage permissions
        // counts. One denial shows the settings dialog and stops there. initDatas() runs only when
        // every entry is granted.
        if (requestCode == PERMISSIONS_CODE && grantResults.length == PERMISSIONS.length) {
            for (int result : grantResults) {
                Log.e("dz", "result=" + result);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    showDialog();
                    Toast.makeText(this, "请求权限被拒绝", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            initDatas();
        }
    }

    /**
     * Offers the app settings after a denial; yes goes there, and onActivityResult checks the
     * permissions again on return.
     */
    private void showDialog() {
        new AlertDialog.Builder(mContext).setMessage("本应用需要读写存储空间权限，是否去设置？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToAppSetting();
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 权限被永久拒绝时系统不再弹框、立即回报拒绝，这时不再申请，免得对话框反复弹出
                if (ActivityCompat.shouldShowRequestPermissionRationale(DictationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(DictationActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermission();
                }
            }
        }).setCancelable(false).show();
    }

    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, RESULT_PERMISSIONS_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from app settings the permission check runs again and loads the book if permission
        // is granted.
        if (requestCode == RESULT_PERMISSIONS_CODE) {
            requestPermission();
        } else if (requestCode == REQUEST_CODE_SET_BOOK && resultCode == RESULT_OK) {
            // 新选的课本为准，不再用打开时带的路径
            getIntent().removeExtra("path");
            initDatas();
        } else {
            // Any other result, such as a cancelled book picker, closes the activity only when the
            // filePath preference is empty; with a saved path the screen stays as it was.
            SharedPreferences preferences = getSharedPreferences("study", MODE_PRIVATE);
            String filePath = preferences.getString("filePath", null);
            if (TextUtils.isEmpty(filePath)) {
                ToastUtil.showTextToast(mContext,"请先设置课本！");
                finish();
            }
        }
    }
}
