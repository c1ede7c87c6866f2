/*
 * Backs the dictation result list, one row per word. Each row shows the correct word, the answer
 * typed for that position, and a colour for whether they match. The add button saves a word
 * through the ContentResolver, and calcAlreadAddNum then recounts saved words in the background
 * for tv_already_add. Checking a row, by its checkbox or by tapping the row, toggles the word in
 * the shared set mCheck. After each toggle the retry button and the select-all image are refreshed
 * from that set's size.
 */
package com.garsavel.wuweijidanci;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DictationResultAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Each row map holds the correct word under "yc" and its Chinese meaning under "zc". The list
     * is kept by reference, not copied.
     */
    public List<HashMap<String, String>> dataList;
    Context mContext;

    List<Integer> checkState;
    /**
     * Answers are keyed by row position, not by word. A position with no entry shows null and is
     * coloured as wrong.
     */
    HashMap<Integer, String> list_result;


    static final int CORRECT_COLOR = Color.parseColor("#34C79B");
    static final int WRONG_COLOR = Color.parseColor("#FE4040");

    //表示是否是人机对话
    boolean is_machine;

    /**
     * Retry button whose enabled state and label follow the number of words in mCheck. It is set
     * only by updateReLisWriteBtn.
     */
    Button mButton;
    ImageView iv_select_all;
    WordCall mWordCall;
    interface WordCall {
    }
    /**
     * Read by getView only for showAddButton. showDeleteButton is just stored and returned here.
     */
    boolean showDeleteButton = false;
    boolean showAddButton = true;

    /**
     * mCheck starts empty and nothing here calls updateReLisWriteBtn, so the button keeps whatever
     * state the caller gave it until the first toggle.
     */
    public DictationResultAdapter(Context context, List<HashMap<String, String>> data,
                                  HashMap<Integer, String> list_result, boolean is_machine,
                                  Button btnReListenWrite, ImageView iv_select_all, TextView tv_already_add) {
        this.mContext = context;
        this.dataList = data;
        this.inflater = LayoutInflater.from(context);
        checkState = new ArrayList<>();
        this.list_result = list_result;
        this.is_machine = is_machine;
        this.mButton = btnReListenWrite;
        this.iv_select_all = iv_select_all;
        this.tv_already_add = tv_already_add;
    }

    public void setShowDeleteButton(boolean showDeleteButton) {
        this.showDeleteButton = showDeleteButton;
    }

    public boolean getShowDeleteButton(){
        return showDeleteButton;
    }

    public void setShowAddButton(boolean showAddButton) {
        this.showAddButton = showAddButton;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of throwing.
        if (dataList == null)
            return 0;
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever the list is replaced.
        return position;
    }

    // View缓存类，用于缓存ListView中Item里面的View，实现View重用，提高ListView效率
    class ViewHolder {
        //checkbox显示选中状态，correct_answer表示正确答案，your_answer表示你输入的答案
        CheckBox checkbox;
        TextView number;
        TextView tv_correct_answer;
        TextView tv_yours_answer;
        LinearLayout ll_yours;
        ImageButton tv_add_book;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //从设置的dataList中获取的数据
        final HashMap<String, String> item = dataList.get(position);
        // Final so the click listeners created below can capture this row's holder.
        final ViewHolder vh;
        //convertView第一次加载显示为null
        if (convertView == null) {
            //获取ViewHolder对象
            vh = new ViewHolder();
            //加载item的布局
            convertView = inflater.inflate(R.layout.listview_result_item, null);
            vh.checkbox = convertView.findViewById(R.id.checkbox);
            vh.number = convertView.findViewById(R.id.number);
            vh.tv_correct_answer = convertView.findViewById(R.id.tv_correct_answer);
            vh.tv_yours_answer = convertView.findViewById(R.id.tv_yours_answer);
            vh.ll_yours = convertView.findViewById(R.id.ll_yours);
            vh.tv_add_book = convertView.findViewById(R.id.tv_add_book);

            // The holder travels with the view, so recycled rows skip the findViewById lookups.
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }


        //显示编号最小为1，所以+1
        vh.number.setText((position + 1) + "、");

        //正确的词语
        final String wordName = item.get("yc");
        //正确词语的中文意思
        final String wordCn = item.get("zc");

        //正确答案
        vh.tv_correct_answer.setText(wordName);

        //输入的答案
        final String yourAnswer= list_result.get(position);
        vh.tv_yours_answer.setText(yourAnswer);

        //输入的答案
        final String yourAnswerCheck = yourAnswer == null ? "" : yourAnswer;
        // The match ignores case: "Apple" against "apple" turns green. A null or empty answer is
        // always red.
        if(TextUtils.isEmpty(yourAnswerCheck) || !yourAnswerCheck.toLowerCase().equals(wordName.toLowerCase())){
            vh.tv_yours_answer.setTextColor(WRONG_COLOR);
        }else{
            vh.tv_yours_answer.setTextColor(CORRECT_COLOR);
        }
        //非人机对话时隐藏输入的答案
        if(!is_machine){
            // Hides the row's answer area when not in machine dialogue mode.
            vh.ll_yours.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind so it captures the word of the row now shown, not
        // of the row this view showed before.
        vh.tv_add_book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-checks the provider before inserting so a word is not stored twice. It is
                // stored lowercased, the same form word_has_save queries for.
                if (!word_has_save(wordName)) {
                    ContentValues values = new ContentValues();
                    values.put("word", wordName.toLowerCase());
                    values.put("wordMean", wordCn);
                    values.put("source", mContext.getString(R.string.app_name));
                    try {
                        mContext.getContentResolver().insert(Constant.TABLE_EN, values);
                        ToastUtil.showTextToast(mContext, mContext.getString(R.string.addword));
                        calcAlreadAddNum();

                    } catch (Exception e) {
                        ToastUtil.showTextToast(mContext, "添加失败，请安装生词本应用后再尝试！");
                    }
                }
                // Rebinding runs word_has_save again, which disables the add button of a word just
                // saved.
                notifyDataSetChanged();
            }
        });

        vh.tv_add_book.setVisibility(showAddButton?View.VISIBLE:View.GONE);
        //是否加入生词本
        if(!word_has_save(wordName)){
            vh.tv_add_book.setEnabled(true);
        }else{
            vh.tv_add_book.setEnabled(false);
        }

        //是否被选中
        vh.checkbox.setChecked(mCheck.contains(wordName));
        vh.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already flipped its own tick, so only the set is toggled to
                // match it.
                if(mCheck.contains(wordName)){
                    mCheck.remove(wordName);
                }else{
                    mCheck.add(wordName);
                }
                updateReLisWriteBtn();
                updateSelectAllImage();
            }
        });

        // A tap on the row body toggles the same set, then sets the checkbox by hand because the
        // box itself was not clicked.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //切换选中状态
                if(mCheck.contains(wordName)){
                    mCheck.remove(wordName);
                }else{
                    mCheck.add(wordName);
                }
                updateReLisWriteBtn();
                vh.checkbox.setChecked(mCheck.contains(wordName));
                updateSelectAllImage();
            }
        });
        return convertView;
    }

    /**更新听写按钮状态*/
    public void updateReLisWriteBtn(){
        // With 0 words checked the button is disabled with the retry_disable text. With 3 checked
        // it is enabled and retry_count is formatted with 3.
        if(mCheck.size() == 0){
            mButton.setEnabled(false);
            mButton.setText(R.string.retry_disable);
        }else{
            mButton.setEnabled(true);
            mButton.setText(mContext.getString(R.string.retry_count,mCheck.size()));
        }
    }

    //更新全选图片
    private void updateSelectAllImage(){
        // The all-selected image shows only when the number of checked words equals the number of
        // rows.
        if(mCheck.size() == dataList.size()){
            iv_select_all.setImageResource(R.drawable.icon_child_checked);
        }else{
            iv_select_all.setImageResource(R.drawable.icon_select_1);
        }
    }

    /**
     * Replacing the list leaves mCheck untouched, so words checked earlier stay checked if they
     * appear again.
     */
    public void setList(List<HashMap<String, String>> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public void setCallBack(WordCall wordCall) {
        this.mWordCall = wordCall;
    }



    /**
     * Words, not positions, that are checked for a new dictation round. Both the checkbox and the
     * row click toggle entries here.
     */
    public HashSet<String> mCheck = new HashSet<>();
    int alreadyAddNum = 0;
    TextView tv_already_add;

    /**
     * Counts in the background how many rows' words are already saved, then shows the result on
     * the UI thread. For example, 5 rows with 2 saved shows "已添加2/5".
     */
    public void calcAlreadAddNum() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Reset first so repeated runs count from zero instead of adding on to the last
                // total.
                alreadyAddNum = 0;
                for (HashMap<String, String> hashMap : dataList) {
                    String word = hashMap.get("yc");
                    if (word_has_save(word))
                        alreadyAddNum++;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                tv_already_add.setText(String.format("%1$s%2$s", "已添加" + alreadyAddNum, "/" + dataList.size()));
            }
        }.execute();
    }

    /**
     * 生词本中是否已保存过这个单词
     */
    public boolean word_has_save(String word) {
        int countWord = 0;
        // Looks up the lowercased word, so "Cat" is found when "cat" was saved. A null cursor
        // counts as not saved.
        Cursor cursor = mContext.getContentResolver().query(Constant.TABLE_EN, new String[]{"word"}, "word = ?", new String[]{word.toLowerCase()}, "word");
        if (cursor != null) {
            countWord = cursor.getCount();
            cursor.close();
        }
        return (countWord > 0);
    }

    /**
     * Lowercases only ASCII A–Z by adding 32, so "HeLLo" becomes "hello" and other characters pass
     * unchanged. Null or empty input returns "".
     */
    private String upperCaseToLowerCase(String str) {
        if ("".equals(str) || str == null) {
            return "";
        }
        char[] ch = str.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ch.length; i++) {
            if ('A' <= ch[i] && ch[i] <= 'Z') {
                ch[i] = (char) (ch[i] + 32);
            }
            sb.append(ch[i]);
        }
        return sb.toString();
    }


}
