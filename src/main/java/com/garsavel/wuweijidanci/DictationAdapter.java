/*
 * Feeds an ExpandableListView with units as groups and each unit's words as children, and tracks
 * which units and words the user has ticked. Each unit_bean supplies a name and a list of maps
 * whose "yc" entry is the word and "zc" entry its meaning. Group ticks are kept by position in
 * mCheckedSet_group and word ticks by the "yc" text in mCheckedSet_child, and every toggle also
 * calls the OnItemCheckListener given to the constructor. Since the adapter keeps no registered
 * observers, visible rows are redrawn by collapsing and re-expanding groups, which needs
 * setListView to have been called first.
 */
package com.garsavel.wuweijidanci;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DictationAdapter extends BaseExpandableListAdapter {
    private ArrayList<DictationActivity.unit_bean> dataList;
    private LayoutInflater inflater;
    Context mContext;
    boolean showDeleteButton = false;
    WordCall mWordCall;
    List<Integer> checkState;
    private OnItemCheckListener mOnItemCheckListener;
    /**
     * Keyed by group position, so if dataList is reordered the ticks stay on positions rather than
     * following the units.
     */
    public Set<Integer> mCheckedSet_group = new HashSet<Integer>();
    /**
     * Keyed by the word text, so the same word listed in two units shares one tick state.
     */
    public Set<String> mCheckedSet_child = new HashSet<String>();
    public Set<HashMap<String, String>> mCheckedSet_child_progress = new HashSet<HashMap<String, String>>();
    public ExpandableListView listView;

    public ExpandableListView getListView() {
        return listView;
    }

    public void setListView(ExpandableListView listView) {
        this.listView = listView;
    }

    /**
     * Posts notifyDataSetChanged to the main thread, where it runs after the current message
     * rather than at once.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();

            super.handleMessage(msg);
        }
    };

    public void refresh(ExpandableListView listView, int pos) {
        // The notify is queued while the expand and collapse below run at once, so the group
        // always ends up collapsed, whatever its state before.
        mHandler.sendMessage(new Message());
        //展开再收起，强制刷新该组
        listView.expandGroup(pos);
        listView.collapseGroup(pos);
    }

    public void refresh(ExpandableListView listView) {
        mHandler.sendMessage(new Message());
        //每组切换两次，保持原展开状态并强制刷新
        for (int i = 0; i < dataList.size(); i++) {
            if (listView.isGroupExpanded(i)){
                listView.collapseGroup(i);
                listView.expandGroup(i);
            }else{
                listView.expandGroup(i);
                listView.collapseGroup(i);
            }

        }
    }

    public void setShowDeleteButton(boolean showDeleteButton) {
        this.showDeleteButton = showDeleteButton;
    }

    public boolean getShowDeleteButton() {
        return this.showDeleteButton;
    }

    /**
     * The listener is called without a null check on every tick, so it must be given. dataList is
     * kept by reference, so later changes to it show on the next bind.
     */
    public DictationAdapter(Context context, OnItemCheckListener onItemCheckListener, ArrayList<DictationActivity.unit_bean> dataList) {
        this.mContext = context;
        this.dataList = dataList;
        inflater = LayoutInflater.from(context);
        checkState = new ArrayList<>();
        this.mOnItemCheckListener = onItemCheckListener;
    }

    @Override
    public int getGroupCount() {
        if (dataList != null) {
            return dataList.size();
        }
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Assumes the group exists and has a non-null word list; only an empty or null dataList is
        // guarded.
        if (dataList != null && dataList.size() != 0) {
            return dataList.get(groupPosition).unit_word_list.size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dataList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return dataList.get(groupPosition).unit_word_list.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int position, final boolean isExpanded, View convertView, ViewGroup viewGroup) {
        // Reuses convertView when the list hands one back; the holder kept in its tag saves
        // repeated findViewById calls, though the arrow is still looked up on each bind.
        GroupViewHolder groupViewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_dictation_group, null);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.view = convertView;
            groupViewHolder.unit_check = convertView.findViewById(R.id.unit_check);
            groupViewHolder.unit_name = convertView.findViewById(R.id.unit_name);
            groupViewHolder.studied = convertView.findViewById(R.id.studied);

            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        groupViewHolder.unit_name.setText(dataList.get(position).unit_name);

        ImageView arrowView = convertView.findViewById(R.id.arrow);
        if (isExpanded) {
            arrowView.setBackgroundResource(R.drawable.arrow_up);
        } else {
            arrowView.setBackgroundResource(R.drawable.arrow_down);
        }
        // Set from the set on every bind because a recycled view still carries the previous
        // group's check state.
        groupViewHolder.unit_check.setChecked(mCheckedSet_group.contains(position));
        // position and isExpanded are captured at bind time, so the listener acts on the group
        // this view showed when it was bound.
        groupViewHolder.unit_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCheckedSet_group.contains(position)) {
                    // Set.remove takes an Object, so the int is boxed and removed as a value, not
                    // used as an index.
                    mCheckedSet_group.remove(position);
                    for (int i=0;i<dataList.get(position).unit_word_list.size();i++){
                        // Removes each of the unit's words from the child set, so a word that is
                        // also listed in another unit is unticked there too.
                        mCheckedSet_child.remove(dataList.get(position).unit_word_list.get(i).get("yc"));
                        Log.e("gz_check5", "remove mCheckedSet_child:" + mCheckedSet_child.size() + " = " + dataList.get(position).unit_word_list.get(i).get("yc"));
                    }

                    mOnItemCheckListener.onGroupItemCheckClick(position, false);
                } else {
                    mCheckedSet_group.add(position);
                    // Ticking a unit ticks all its words, but ticking every word one by one never
                    // adds the unit to mCheckedSet_group.
                    for (int i=0;i<dataList.get(position).unit_word_list.size();i++){
                        mCheckedSet_child.add(dataList.get(position).unit_word_list.get(i).get("yc"));
                        Log.e("gz_check6", "remove mCheckedSet_child:" + mCheckedSet_child.size() + " = " + dataList.get(position).unit_word_list.get(i).get("yc"));
                    }

                    mOnItemCheckListener.onGroupItemCheckClick(position, true);
                }
                notifyDataSetChanged();
                // listView must have been set through setListView beforehand, or this throws a
                // NullPointerException for an expanded group; collapsing and re-expanding makes
                // the list rebind the children with the new ticks.
                if (isExpanded) {//此条目以前是展开的
                    listView.collapseGroup(position);//收起一次
                    listView.expandGroup(position);//再展开以刷新子项
                }
            }
        });

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        ChildViewHolder childViewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_dictation_child, null);
            childViewHolder = new ChildViewHolder();
            childViewHolder.word_check = convertView.findViewById(R.id.word_check);
            childViewHolder.word_name = convertView.findViewById(R.id.word_name);
            childViewHolder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        // With a single child, position 0 is also the last, so that row gets bg_dialog_b0; the
        // first-row and middle backgrounds only apply once a unit has two or more children.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            convertView.setBackgroundResource(R.drawable.bg_dialog_b0);
        } else if (childPosition == 0) {
            convertView.setBackgroundResource(R.drawable.bg_dialog_b2);
        } else {
            convertView.setBackgroundResource(R.drawable.bg_dialog_b1);
        }
        childViewHolder.divider.setVisibility(childPosition == getChildrenCount(groupPosition) - 1 ? View.GONE : View.VISIBLE);

        // stringEnglish is the key for the tick state and the callbacks; only the displayed text
        // goes through changeString.
        final String stringEnglish=dataList.get(groupPosition).unit_word_list.get(childPosition).get("yc");
        final String stringChinese=dataList.get(groupPosition).unit_word_list.get(childPosition).get("zc");
        Log.e("gz_dir_1", stringEnglish);

        String stringEnglish2=changeString(stringEnglish);
        Log.e("gz_dir", stringEnglish2);
        childViewHolder.word_name.setText(stringEnglish2+"  "+stringChinese);
        childViewHolder.word_check.setChecked(mCheckedSet_child.contains(stringEnglish));
        // The CheckBox flips its own checked state when clicked, so this listener only updates the
        // set and calls back.
        childViewHolder.word_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCheckedSet_child.contains(stringEnglish)) {
                    mCheckedSet_child.remove(stringEnglish);
                    Log.e("gz_check1", "remove mCheckedSet_child:" + mCheckedSet_child.size() + " = " + stringEnglish);
                    mOnItemCheckListener.onChildItemCheckClick(stringEnglish, false);
                } else {
                    mCheckedSet_child.add(stringEnglish);
                    Log.e("gz_check2", "add mCheckedSet_child:" + mCheckedSet_child.size() + " = " + stringEnglish);
                    mOnItemCheckListener.onChildItemCheckClick(stringEnglish, true);
                }
            }
        });
        final ChildViewHolder memoryChildViewHolder = childViewHolder;
        // A tap elsewhere on the row does not flip the box, so after updating the set this copies
        // the new state onto the box held in memoryChildViewHolder.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCheckedSet_child.contains(stringEnglish)) {
                    mCheckedSet_child.remove(stringEnglish);
                    Log.e("gz_check3", "remove mCheckedSet_child:" + mCheckedSet_child.size() + " = " + stringEnglish);
                    mOnItemCheckListener.onChildItemCheckClick(stringEnglish, false);
                } else {
                    mCheckedSet_child.add(stringEnglish);
                    Log.e("gz_check4", "add mCheckedSet_child:" + mCheckedSet_child.size() + " = " + stringEnglish);
                    mOnItemCheckListener.onChildItemCheckClick(stringEnglish, true);
                }
                memoryChildViewHolder.word_check.setChecked(mCheckedSet_child.contains(stringEnglish));
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    class ViewHolder {
        TextView word;
        TextView delete;
        TextView number;
        TextView wordMean;
    }

    class GroupViewHolder {
        TextView unit_name;
        TextView studied;
        CheckBox unit_check;
        View view;
    }

    class ChildViewHolder {
        View divider;
        CheckBox word_check;
        TextView word_name;
        View view;
    }

    interface WordCall {
        void delete(WordEntity wordEntity);
    }

    public void setCallBack(WordCall callBack) {
        mWordCall = callBack;
    }

    public interface OnItemCheckListener {
        void onGroupItemCheckClick(int pos, boolean isChecked);

        void onChildItemCheckClick(String word_id, boolean isChecked);
    }


    /**
     * Observers passed in are discarded, so notifyDataSetChanged reaches no list view through
     * them; rows redraw only when groups are expanded or collapsed or when views are rebound.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    /**
     * Reports non-empty even when dataList is null or holds no groups.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    public void  setList() {


    }
    /**
     * Removes every "?" and apostrophe from the display text, so "don't?" becomes "dont"; a null
     * word throws a NullPointerException.
     */
    public String changeString(String word){
        return word.replaceAll("\\?","").replaceAll("'","");
    }



    /**
     * Every child and group gets combined id 0, whatever the ids passed in.
     */
    @Override
    public long getCombinedChildId(long l, long l1) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long l) {
        return 0;
    }


}
