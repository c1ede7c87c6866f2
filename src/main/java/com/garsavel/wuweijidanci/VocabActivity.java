/*
 * Lists the saved words from the word table, newest first below a fixed header row, and lets the
 * user open a word in an external dictionary app or delete it. The list is reloaded in onResume,
 * so words changed elsewhere show up when the screen returns; a deletion goes through the content
 * resolver and then redraws from the in-memory list. A signature check started in onCreate fills
 * customIsbn and seris, which decide an extra for the dictionary intent and a device-specific
 * bottom margin.
 */
package com.garsavel.wuweijidanci;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsara.engine.platsign.PlatSignatureWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VocabActivity extends BaseActivity {
    /**
     * When rows were found, index 0 holds the "单词"/"释义" header row; the whole list is replaced on
     * every getData call.
     */
    private List<WordEntity> dataList;
    private WordAdapter adapter;
    ListView listView;
    TextView tv_null_data, total;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocab);
        mContext = this;
        listView = findViewById(R.id.listView);
        tv_null_data = findViewById(R.id.tv_null_data);
        total = findViewById(R.id.total);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String word = dataList.get(position).word.toString();
                // Only the header row at position 0 is skipped; every other row opens the
                // dictionary.
                if(position == 0 && word.equals("单词")){

                }else{

                    Intent requestIntent = new Intent();
                    requestIntent.setClassName("com.garsavel.zncd" ,
                            "com.garsavel.zncd.SearchActivity");
                    requestIntent.putExtra("word", word);
                    // The start goes through the application context, which needs NEW_TASK;
                    // CLEAR_TASK also resets any existing task of the dictionary app.
                    requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    Log.d("zzj","word = " +word+" customIsbn = "+customIsbn);

                    String subjectName = "英语";
                    requestIntent.putExtra("subject", subjectName);
                    if(!TextUtils.isEmpty(customIsbn) && customIsbn.contains("wyjdpxt")){
                        requestIntent.putExtra("is_collection", 1);
                    }
                    try {
                        getApplicationContext().startActivity(requestIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

        });
        // dataList is still null at this point; it is filled in onResume, which runs after
        // onCreate.
        adapter = new WordAdapter(this,dataList);
        listView.setAdapter(adapter);
        adapter.setCallBack(new WordAdapter.WordCall() {
            @Override
            public void delete(WordEntity wordEntity) {

                String word = wordEntity.word;
                // Apostrophes are matched as underscores, e.g. "don't" is deleted with word =
                // "don_t".
                if(word.contains("'")){
                    word = wordEntity.word.replace("'", "_");
                }
                Log.e("ttttt","tempName:" + word);
                // The word is bound as a selection argument rather than written into the SQL.
                getContentResolver().delete(Constant.TABLE_EN, "word = ?", new String[]{word});

                // The in-memory list is changed directly instead of being queried again, so the
                // header stays at index 0.
                dataList.remove(wordEntity);
                setAdapter(dataList);

            }
        });

        final Button manage = findViewById(R.id.manage);
        findViewById(R.id.manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the delete buttons and relabels this button: "完成" while deleting, "管理"
                // otherwise.
                adapter.setShowDeleteButton(!adapter.getShowDeleteButton());
                adapter.notifyDataSetChanged();
                manage.setText(adapter.getShowDeleteButton() ? "完成" : "管理");

            }
        });


        final PlatSignatureWrapper mPlatformSignature = new PlatSignatureWrapper(this);
        mPlatformSignature.start(new PlatSignatureWrapper.OnVerify() {
            @Override
            public void onError(boolean status) {
                if(status){

                    customIsbn = mPlatformSignature.getCustomIsbn();
                    seris= mPlatformSignature.getSeries();
                if ("znwcxespszdv5".equals(customIsbn)) {
                    //让list底部留出边距
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView
                            .getLayoutParams();
                    // getDimension converts x40 to pixels, and the cast truncates any fraction.
                    int dimension = (int) mContext.getResources().getDimension(R.dimen.x40);
                    lp.bottomMargin=dimension;

                    listView.setLayoutParams(lp);
                }
                }
            }});

    }
    @Override
    protected void onResume() {
        super.onResume();
        restoreTransparentBars();
        getData();
        setAdapter(dataList);
    }

    /**
     * Hides the status bar and lays the content out behind the system bars; with sticky immersive
     * mode the bars reappear only briefly after a swipe.
     */
    private void restoreTransparentBars() {
        // 设置全屏标志, 会隐藏通知栏
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // Make sure the content will slide internal to system nav bar and notification window.
        // 保证内容放到系统的内部导航栏和通知栏
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public void restoreTranslucentBarsDelayed() {
        restoreTransparentBars();
        // The flags are applied now and again 500 ms later, through a handler on the thread that
        // created the activity.
        mRestoreImmersiveModeHandler.postDelayed(restoreImmersiveModeRunnable, 500);
    }

    private Handler mRestoreImmersiveModeHandler = new Handler();
    private Runnable restoreImmersiveModeRunnable = new Runnable() {
        @Override
        public void run() {
            restoreTransparentBars();
        }
    };

    public void getData(){
        // Rows come back ordered by word but are re-sorted by id below.
        Cursor query = this.getContentResolver().query(Constant.TABLE_EN, null, null, null, "word");
        dataList = new ArrayList();
        // With no rows, dataList stays empty, with no header, and the empty message shows a total
        // of 0.
        if(query == null || query.getCount() == 0){
            if(query != null) query.close();
            listView.setVisibility(View.GONE);
            tv_null_data.setVisibility(View.VISIBLE);
            tv_null_data.setText(getResources().getString(R.string.datanull));
            total.setText("(0)");
            return;
        }

        tv_null_data.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        while (query.moveToNext()){
            // Columns _id, word and wordMean must exist in the result; their indexes are looked up
            // again for every row.
            int id = query.getInt(query.getColumnIndex("_id"));
            String word = query.getString(query.getColumnIndex("word"));
            String wordMean = query.getString(query.getColumnIndex("wordMean"));


            WordEntity wordEntity = new WordEntity();
            wordEntity.id = id;
            wordEntity.word = word;
            wordEntity.wordMean = wordMean;
            dataList.add(wordEntity);
        }

        listSorting(dataList);

        // The header is inserted after sorting, so the comparator never moves it.
        WordEntity wordEntity = new WordEntity();
        wordEntity.word = "单词";
        wordEntity.wordMean = "释义";
        dataList.add(0, wordEntity);

        query.close();
    }

    public static List<WordEntity> listSorting(List<WordEntity> list) {
        //自定义比较器
        Collections.sort(list, new Comparator<WordEntity>() {
            @Override
            public int compare(WordEntity a, WordEntity b) {
                // Larger ids come first, e.g. ids 3, 7, 5 sort to 7, 5, 3.
                return a.id < b.id ? 1 : -1; //大的在前
            }
        });
        return list;
    }

    public void setAdapter(List<WordEntity> dataList){
        if(dataList!=null){
            adapter.setList(dataList);
            adapter.notifyDataSetChanged();
            // An empty list from getData takes the empty branch; otherwise the total leaves out
            // one entry for the header, so a header plus three words shows "(3)".
            if(adapter.getCount()==0){
                listView.setVisibility(View.GONE);
                tv_null_data.setVisibility(View.VISIBLE);
                tv_null_data.setText(getResources().getString(R.string.datanull));
                total.setText("(0)");
            } else {
                total.setText("(" + (adapter.getCount() - 1) + ")");
            }
        }
    }
}
