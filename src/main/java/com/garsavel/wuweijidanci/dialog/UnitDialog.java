/*
 * Shows a chapter-picking dialog whose list is a UnitAdapter inside a RecyclerView, with cancel
 * and set buttons, and reports the outcome through OnCheckCallBack. Picking uses two adapter
 * positions: tapping a row moves only mPendingPos, while set copies it into mCurPos and passes it
 * to onConfirm. Cancel restores mPendingPos from mCurPos, so a later reopen shows the last
 * confirmed row. The AlertDialog is built once in the constructor and reused by every show().
 */
package com.garsavel.wuweijidanci.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavel.wuweijidanci.R;
import com.garsavel.wuweijidanci.adapter.UnitAdapter;

import java.util.HashMap;
import java.util.List;

public class UnitDialog extends AlertDialog.Builder implements View.OnClickListener {
    OnCheckCallBack onCheckCallBack;

    public interface OnCheckCallBack {

        void onConfirm(int position);

        void onCancel();
    }

    UnitAdapter mUnitAdapter;

    RecyclerView mChapterRecyclerView;

    AlertDialog mDialog;

    /**
     * Type 2 hides the cancel button and its divider and makes the dialog non-cancelable, so set
     * is the only way to close it.
     */
    public UnitDialog(Context context, int type, OnCheckCallBack onCheckCallBack) {
        super(context, R.style.Theme_Transparent);
        this.onCheckCallBack = onCheckCallBack;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_study_word_select_chapter, null, false);
        mChapterRecyclerView = view.findViewById(R.id.recyclerView);
        Button cancel = view.findViewById(R.id.cancel);
        View centerLine = view.findViewById(R.id.center_line);
        cancel.setOnClickListener(this);
        view.findViewById(R.id.set).setOnClickListener(this);
        setView(view);
        // create() runs after setView so the built dialog holds the inflated layout.
        mDialog = create();
        if (type == 2) {
            mDialog.setCancelable(false);
            cancel.setVisibility(View.GONE);
            centerLine.setVisibility(View.GONE);
        }
        mUnitAdapter = new UnitAdapter(context, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row position is read from the view tag, so the adapter must tag each row
                // with an Integer; nothing is committed here.
                mUnitAdapter.mPendingPos = (int) view.getTag();
                mUnitAdapter.notifyDataSetChanged();
            }
        });
        mChapterRecyclerView.setAdapter(mUnitAdapter);
    }

    /**
     * Moves only the pending mark; mCurPos is unchanged, so a following cancel undoes it.
     */
    public void setChoose(int choose) {
        mUnitAdapter.mPendingPos = choose;
        mUnitAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                mUnitAdapter.mPendingPos = mUnitAdapter.mCurPos;
                mUnitAdapter.notifyDataSetChanged();
                mDialog.dismiss();
                onCheckCallBack.onCancel();
                break;
            case R.id.set:
                mDialog.dismiss();
                mUnitAdapter.mCurPos = mUnitAdapter.mPendingPos;
                mUnitAdapter.notifyDataSetChanged();
                onCheckCallBack.onConfirm(mUnitAdapter.mCurPos);
        }
    }

    /**
     * Shows the dialog built in the constructor instead of letting the builder create a new one.
     */
    public AlertDialog show() {
        mDialog.show();
        return mDialog;
    }

    public void updateData(List<HashMap<String, String>> data) {
        mUnitAdapter.updateData(data);
    }

    public void setType(int type) {
        mUnitAdapter.setType(type);
    }
}
