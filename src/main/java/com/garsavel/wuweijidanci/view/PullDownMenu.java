/*
 * Shows a title and an arrow that act as a drop-down menu. Each tap first asks Click.onClick()
 * whether opening is allowed, then builds a new PopupWindow holding a ListView of the "item"
 * strings from hashMaps. Picking a row updates the title, the TextView tag, topTitle and checkPoi,
 * closes the popup, and calls Click.onClick(pos) and, if enabled, Search.search(). isUp and
 * iv_arrow track whether the arrow points up. setData must supply rows before opening, because the
 * list starts empty.
 */
package com.garsavel.wuweijidanci.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garsavel.wuweijidanci.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PullDownMenu extends LinearLayout {
    /**
     * Returned by the overridden getTag(); set by setTitle, setData and each row pick.
     */
    private String topTitle;
    private TextView tvPullDown;
    private ImageView iv_arrow;
    private Click mClick;
    private Search mSearch;
    /**
     * Each map's "item" value is a row label; a row pick reads this field by position.
     */
    private List<HashMap<String, String>> hashMaps;
    private  SimpleAdapter2 simpleAdapter;
    /**
     * True while the arrow points down, meaning the next tap shows arrow_up and tries to open.
     */
    private boolean isUp;
    private  View viewList;
    private PopupWindow popupWindow;
    private ListView listView;
    private boolean needSearch ;
     /**
      * Index of the row drawn with the theme color and check icon; setData resets it to 0, so row
      * 0 is marked until a pick.
      */
     private int checkPoi;
    public PullDownMenu(Context context) {
        super(context);
        init();
    }

    public PullDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullDownMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Width wraps the content and height is fixed to the y100 dimension.
        LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelOffset(R.dimen.y100));
        addView(LayoutInflater.from(getContext()).inflate(R.layout.pull_down_menu_layout, null), layoutParam);
        tvPullDown = findViewById(R.id.tvPullDown);
        iv_arrow = findViewById(R.id.iv_arrow);

        // Copies this layout's focus neighbours, as they stand when init runs, onto the TextView
        // so D-pad left/right can leave the menu.
        tvPullDown.setNextFocusLeftId(getNextFocusLeftId());
        tvPullDown.setNextFocusRightId(getNextFocusRightId());
        isUp = true;
        hashMaps = new ArrayList<>();
        tvPullDown.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The arrow toggles on every tap; a refused open and the dismiss listener reset it
                // to down.
                if (isUp) {
                    iv_arrow.setImageResource(R.drawable.arrow_up);
                    isUp = false;
                } else {
                    iv_arrow.setImageResource(R.drawable.arrow_down);
                    isUp = true;
                }
                click();
            }
        });

    }
    public  void  setDrawNull(){
        tvPullDown.setCompoundDrawables(null,null,null,null);
    }
    /**
     * Does nothing without a Click; onClick() is called on every tap, but its answer matters only
     * when the popup is closed.
     */
    private void click() {
        if (mClick != null) {
            boolean canOpen = mClick.onClick();
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                // Click.onClick() returning false vetoes opening; the arrow goes back down.
                if (canOpen == false) {
                    iv_arrow.setImageResource(R.drawable.arrow_down);
                    isUp = true;
                    return;
                }

                // Rebuilt on each open, so the adapter wraps the list and checkPoi as they are at
                // that moment.
                viewList = LayoutInflater.from(getContext()).inflate(R.layout.pop_menulist, null);
                listView = viewList.findViewById(R.id.menulist);
                simpleAdapter = new SimpleAdapter2(getContext(), hashMaps, R.layout.pop_menuitem, new String[]{"item"},
                        new int[]{R.id.menuitem});
                listView.setAdapter(simpleAdapter);
                listView.setFocusable(true);
                listView.setItemsCanFocus(true);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        HashMap<String, String> hashMap = hashMaps.get(position);
                        String item = hashMap.get("item");
                        tvPullDown.setText(item);
                        tvPullDown.setTag(hashMap);
                        topTitle = item;
                        checkPoi = position;
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        if (mClick != null) {
                            mClick.onClick(position);
                        }
                        // Runs only if a Search listener is set and the last setData passed
                        // needSearch as true.
                        if (mSearch != null &&needSearch) {
                            mSearch.search();
                        }
                        iv_arrow.setImageResource(R.drawable.arrow_down);
                        isUp = true;
                    }
                });
                listView.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                    }
                });
                listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Paints the focused row with bg_subject_focused and resets it to white on
                        // focus loss, for D-pad navigation.
                        view.setOnFocusChangeListener(new OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    v.setBackgroundColor(getResources().getColor(R.color.bg_subject_focused));
                                } else {
                                    v.setBackgroundColor(getResources().getColor(R.color.white));
                                }
                            }
                        });
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                viewList.setNextFocusLeftId(getNextFocusLeftId());
                viewList.setNextFocusRightId(getNextFocusRightId());
                listView.setNextFocusLeftId(getNextFocusLeftId());
                listView.setNextFocusRightId(getNextFocusRightId());
                // Width matches this view's current width, which stays 0 until the view has been
                // laid out.
                popupWindow = new PopupWindow(viewList, getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                // A background drawable, here fully transparent, lets touches outside the popup
                // dismiss it.
                ColorDrawable cd = new ColorDrawable(0x00);
                popupWindow.setBackgroundDrawable(cd);
                popupWindow.update();
                popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.showAsDropDown(PullDownMenu.this, 0, 0);
                // Any dismissal, whether an outside touch, a row pick or a second tap, turns the
                // arrow back down.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        iv_arrow.setImageResource(R.drawable.arrow_down);
                        isUp = true;
                    }
                });
            }

        }
    }

    public TextView getPullDown() {
        return tvPullDown;
    }

    public void setSearchListen(Search search) {
        this.mSearch = search;
    }

    /**
     * Returns the title string, not a view tag; the picked HashMap sits on the TextView and is
     * reached through getPullDown().getTag().
     */
    @Override
    public String getTag() {
        return topTitle;
    }
    /**
     * Binds each row's "item" into menuitem and marks the row at checkPoi.
     */
    public class  SimpleAdapter2 extends  SimpleAdapter{

        public SimpleAdapter2(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Set on every call because recycled rows may come back with another background.
            view.setBackgroundResource(R.drawable.list_item_selector);
            TextView  menuItem=view.findViewById(R.id.menuitem);
            ImageView  imageView=view.findViewById(R.id.checked);
            // With checkPoi 2, row 2 gets the theme color and a visible check, while rows 0, 1 and
            // 3 stay black with the icon hidden.
            if (position==checkPoi){
                menuItem.setTextColor(getResources().getColor(R.color.color_theme_main));
                imageView.setVisibility(VISIBLE);
            }else{
                menuItem.setTextColor(getResources().getColor(R.color.black));
                imageView.setVisibility(INVISIBLE);
            }
            return view;
        }
    }
    public void setTitle(String title) {
        topTitle=title;
        tvPullDown.setText(title);
    }

    /**
     * Replaces the list reference and sets the title without opening anything; the new rows appear
     * on the next open.
     */
    public void setData(String title, List<HashMap<String, String>> hashMaps,boolean needSearch) {
        this.hashMaps = hashMaps;
        checkPoi = 0;
        topTitle=title;
        this.needSearch=needSearch;
        tvPullDown.setText(title);
    }
/**
 * Has an effect only after the first open, because simpleAdapter stays null until then.
 */
public void  notifyAdapter(){
    if (simpleAdapter!=null){
        simpleAdapter.notifyDataSetChanged();
    }
}
    public  void setEms(int ems){
        tvPullDown.setEms(ems);
    }
    public void setClick(Click click) {
        this.mClick = click;
    }
    /**
     * onClick() decides whether a tap may open the popup; onClick(pos) reports the picked row.
     */
    public interface Click {
        void onClick(int pos);

        boolean onClick();
    }
    public interface Search {
        void search();
    }
}
