/*
 * Feeds a RecyclerView with unit rows, each showing the "item" value of its map. updateData
 * replaces the rows and rebinds them all. Binding highlights only the row at mPendingPos and
 * stores the row position as the view's tag, so the one click listener passed to the constructor
 * can tell which row was tapped. Callers keep mPendingPos and mCurPos themselves through the
 * public fields.
 */
package com.garsavel.wuweijidanci.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavel.wuweijidanci.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 单元选择列表，每项显示单元map中的"item"
 */
public class UnitAdapter extends RecyclerView.Adapter<UnitAdapter.ViewHolder> {
    private Context mContext;
    private List<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    private View.OnClickListener mOnClickListener;
    private int mType;
    /** 暂时选中的单元（高亮），确定后才成为mCurPos */
    public int mPendingPos;
    /** 已确定的单元 */
    public int mCurPos;

    public UnitAdapter(Context context, View.OnClickListener onClickListener) {
        mContext = context;
        mOnClickListener = onClickListener;
    }

    /**
     * The adapter keeps its own list, so changes to the caller's list don't show until this is
     * called again, though the maps are shared; null just empties it.
     */
    public void updateData(List<HashMap<String, String>> data) {
        mList.clear();
        if (data != null) {
            mList.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void setType(int type) {
        mType = type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_unit, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.unit_name.setText(mList.get(position).get("item"));
        // Selection and theme color both follow mPendingPos. With mPendingPos 2, only the third
        // row is highlighted; after changing it, callers must notify the adapter so the old and
        // new rows rebind.
        boolean checked = position == mPendingPos;
        holder.unit_name.setSelected(checked);
        holder.unit_name.setTextColor(mContext.getResources().getColor(checked ? R.color.color_theme_main : R.color.black));
        // 点击时由监听者通过tag取得位置
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(mOnClickListener);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView unit_name;

        ViewHolder(View itemView) {
            super(itemView);
            unit_name = itemView.findViewById(R.id.unit_name);
        }
    }
}
