/*
 * Feeds a list widget with word rows, drawing the first data element as a header row that shows a
 * fixed label instead of a number, bold text and no delete control. getView reuses recycled views
 * through a ViewHolder kept as the view tag, then fills the number, word and meaning. Taps on a
 * row's delete control are forwarded to the WordCall set by setCallBack. setList swaps the list
 * and triggers a redraw.
 */
package com.garsavel.wuweijidanci;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WordAdapter extends BaseAdapter{
    Context mContext;
    private List<WordEntity> dataList;
    private LayoutInflater inflater;
    boolean showDeleteButton = false;
    WordCall mWordCall;
    List<Integer> checkState;

    /**
     * Only stores the flag; rows pick it up when they are next bound, so visible rows change only
     * after a redraw such as notifyDataSetChanged.
     */
    public void setShowDeleteButton(boolean status){
        showDeleteButton = status;
    }

    public boolean getShowDeleteButton(){
        return showDeleteButton;
    }
    @Override
    public int getCount() {
        // A null list reports zero rows, so the widget draws nothing instead of failing in
        // getView.
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list contents change.
        return position;
    }


    /**
     * Receives the entity whose delete control was tapped; the adapter itself never removes
     * anything from its list.
     */
    interface WordCall{
        void delete(WordEntity wordEntity);
    }

    public WordAdapter(Context context,List<WordEntity> dataList) {
        super();
        this.mContext = context;
        this.dataList = dataList;
        inflater = LayoutInflater.from(context);
        checkState = new ArrayList<>();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        final WordEntity wordEntity = dataList.get(position);
        if (view == null) {
            view = inflater.inflate(R.layout.listview_item, null);
            holder = new ViewHolder();
            holder.number = view.findViewById(R.id.number);
            holder.word = view.findViewById(R.id.word);
            holder.wordMean = view.findViewById(R.id.wordMean);
            holder.delete = view.findViewById(R.id.delete_view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Positions double as row numbers, so position 1 shows "1" and the header at position 0
        // gets a text label instead.
        if(position == 0){
            holder.number.setText("序号");
        }else {
            holder.number.setText(String.valueOf(position));
        }
        String word = wordEntity.word;
        // Every underscore becomes an apostrophe for display only, e.g. "don_t" shows as "don't";
        // the entity keeps the underscore.
        if(wordEntity.word.contains("_")){
            word = wordEntity.word.replace("_","'");
        }

        holder.word.setText(word);
        holder.wordMean.setText(wordEntity.wordMean);


        // A fresh listener is set on each bind because recycled views would otherwise keep the
        // entity of an earlier row.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mWordCall != null){
                    mWordCall.delete(wordEntity);
                }
            }
        });

        // Odd positions get item_even_bg and even positions stay transparent; this is set every
        // time so a recycled view loses its old stripe.
        view.setBackgroundColor(mContext.getResources().getColor(position % 2 == 1 ? R.color.item_even_bg : R.color.color_transparent));
        holder.delete.setVisibility(showDeleteButton ? View.VISIBLE : View.INVISIBLE);
        // Typefaces are reset on every bind so a view recycled from the header row does not stay
        // bold.
        holder.number.setTypeface(Typeface.defaultFromStyle(position == 0 ? Typeface.BOLD : Typeface.NORMAL));
        holder.word.setTypeface(Typeface.defaultFromStyle(position == 0 ? Typeface.BOLD : Typeface.NORMAL));
        holder.wordMean.setTypeface(Typeface.defaultFromStyle(position == 0 ? Typeface.BOLD : Typeface.NORMAL));

        // Overrides the visibility set above, so the header never shows a delete control even
        // while delete mode is on.
        if(position == 0){
            holder.delete.setVisibility(View.INVISIBLE);
        }



        return view;
    }

    class ViewHolder{
        TextView number;
        TextView word;
        TextView wordMean;
        TextView delete;
    }


    public void setList(List<WordEntity> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public void setCallBack(WordCall call){
        mWordCall = call;
    }
}
