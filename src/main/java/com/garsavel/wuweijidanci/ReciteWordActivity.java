/*
 * Runs a four-mode vocabulary quiz over word lists read from a book file through JwarEngine.
 * onCreate takes the book path from the intent extra "path" or from the "study" preferences, then
 * builds the views and the unit dialog. openJwar scans the book into unitList, where each unit has
 * a name and a JSON word list. getUnitWordList turns one unit's list into the shared wordList.
 * restart shuffles wordList, generate_question builds one four-option question per word, and
 * show_question renders question_index for the mode in btn_type. An answer, from onOptionClick or
 * the spelling boxes, goes to RecordResult, which plays a sound. The end of that sound moves on to
 * the next question or to the result dialog.
 */
package com.garsavel.wuweijidanci;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsara.engine.platsign.PlatSignatureWrapper;
import com.garsavel.engine.JwarEngine;
import com.garsavel.wuweijidanci.db.WordSudiedDatabase;
import com.garsavel.wuweijidanci.dialog.UnitDialog;
import com.garsavel.wuweijidanci.view.PullDownMenu;
import com.garsavel.wuweijidanci.view.WarpLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All handlers share the quiz state held in instance fields: wordList for the current unit's
 * words, list_question for the questions built from it in the same order, list_result for the
 * answers given so far, and question_index for the question on screen.
 */
public class ReciteWordActivity extends BaseActivity {
	/**记单词*/
	TextView tv_word_name,tv_word_name2,tv_word_name3;
	/**字母view*/
	WarpLinearLayout letter_line;
	/**显示选择的正确还是错误*/
	ImageView iv_result;
	
	/**
	 * Inflated content of the result dialog, filled by show_float_result; alertDialog is kept so
	 * that onBackPressed can see whether it is showing and dismiss it.
	 */
	View float_view;
	Dialog alertDialog = null;
	/**4个radioButton*/
	RadioButton option_1,option_2,option_3,option_4;
	/**答题模式按钮*/
	int[] btn_res = new int[]{ R.id.btn_recite_1,R.id.btn_recite_2,R.id.btn_recite_3,R.id.btn_recite_4};
	/**记单词模式 0=看英文选中文  1=看中文选英文  2=听音选单词  3=听写拼写 */
	int btn_type = 0;
	/**4个选项*/
	int[] option_res = new int[]{R.id.option_1,R.id.option_2,R.id.option_3,R.id.option_4};
	/**
	 * Names of raw sound resources; playSound is given a random entry, so with one name per array
	 * the same sound plays every time.
	 */
	String[] sound_correct = new String[]{"correct"};
	String[] sound_wrong = new String[]{"wrong"};
	/** 题目总数 */
	static int COUNT_QUESTION = 10;
	private Context mContext;
	/**
	 * At most one effect player exists at a time; its completion callback is what advances the
	 * quiz, so a new answer sound replaces the previous player.
	 */
	private MediaPlayer player;
	ProgressBar progressbar ;
	/**答对的题数*/
	TextView tv_correct;
	/**答错的题数*/
	TextView tv_wrong;
	/**模拟下拉框控件*/
	PullDownMenu pop_unit ;
	/**
	 * Forwards a click on the pull-down control to its inner tvPullDown child.
	 */
	View.OnClickListener pop_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.findViewById(R.id.tvPullDown).callOnClick();
		}
	};
	
	//应出题数
	final static int SHOULD_COUNT_QUESTION = 10;
	
	/**
	 * One question: bean1 is always the word being asked (the word at the question's own index),
	 * and bean2 to bean4 are words from other indices used as wrong options.
	 */
	class Candicate{
		Bean bean1;
		Bean bean2;
		Bean bean3;
		Bean bean4;
	};
	
	/**
	 * A copy of one wordList entry: yc gives word_name, yn gives voice, zc gives translate and zn
	 * gives voice_ch.
	 */
	class Bean{
		/**单词*/
		String word_name;
		/**单词对应的声音id*/
		int voice;
		/**单词中文*/
		String translate;
		/**单词中文对应的id*/
		int voice_ch;
		int index_in_Total;
	};
	/**
	 * Entry i is built from wordList entry i after restart's shuffle, so question_index indexes
	 * both lists.
	 */
	ArrayList<Candicate> list_question = new ArrayList<Candicate>();
	/** 用来记录每道题的结果 */
	ArrayList<HashMap<Integer, String>> list_result = new ArrayList<HashMap<Integer,String>>();
	 /**
	  * Set to 0 by restart and incremented only in the sound completion callback in playSound.
	  */
	 int question_index = 0;
	 int correct_count = 0;
	int wrong_count = 0;
	//每道题可选答案的数目
	int COUNT_ANSWER = 4;
	/**
	 * Kept in a field so that onDestroy can release it; onResume and setBook make their own
	 * short-lived wrappers.
	 */
	PlatSignatureWrapper platformSignature;
	String studying_book;
	String filePath;
	String fileName;
	UnitDialog mUnitDialog;
	TextView tv_title,tv_unit;
	ImageView iv_arrow_new;
	View ll_unit;
	/**
	 * Filled only by openJwar's fallback scan, where its last entry is the unit compared against
	 * the next page's unit.
	 */
	List<ZhangJie> mList;
	/**
	 * Each map has "item", the unit name shown to the user, and "word", the unit's word list as
	 * JSON text for getUnitWordList.
	 */
	ArrayList<HashMap<String, String>> unitList ;
	LinearLayout ll_voice_3;
	ImageButton ib_word_speak;
	RadioGroup radioGroup;
	SharedPreferences sp;

	/**
	 * The extra value "true" makes the set-book button visible; any other value, or none, hides
	 * it.
	 */
	private String StartArgs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recite_word);
		mContext = this;
		sp = getSharedPreferences("study", MODE_PRIVATE);
		// An explicit path in the launching intent takes priority over the last book saved in
		// preferences.
		String path = getIntent().getStringExtra("path");
		if(!TextUtils.isEmpty(path))
			filePath = path;
		else filePath = sp.getString("filePath",null);

		platformSignature = new PlatSignatureWrapper(this);
		// When the check reports an error, the back button is enlarged and, for one specific
		// custom ISBN value, the question counter is moved down to the x66 dimension.
		platformSignature.start(new PlatSignatureWrapper.OnVerify() {
			@Override
			public void onError(boolean isError) {
				if(isError){
					if("zngbjmv5".equals(platformSignature.getCustomIsbn())) {
						TextView tv_question_count = findViewById(R.id.tv_question_count);
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv_question_count.getLayoutParams();
						Log.d("dz", "tv_question_count topMargin=" + layoutParams.topMargin);
						layoutParams.topMargin = (int) mContext.getResources().getDimension(R.dimen.x66);
						tv_question_count.setLayoutParams(layoutParams);
					}
					Utils.enLargeButton(findViewById(R.id.ib_back));
				}
			}
		});
		// init_view must come first because init_data and openJwar write to tv_title, tv_unit and
		// pop_unit; initUnitDialog must come before init_data because openJwar hands unitList to
		// mUnitDialog.
		init_view();//调用初始化控件的方法
		initUnitDialog();
		init_data();
	}
    @Override
    protected void onResume() {
		super.onResume();
		new PlatSignatureWrapper(this).start(new PlatSignatureWrapper.OnVerify() {
			@Override
			public void onError(boolean isError) {
				// Only warns; it does not open the book chooser, which init_data and the default
				// branch of onBtnClick do.
				if(isError && (TextUtils.isEmpty(filePath)||!new File(filePath).exists())){
					tv_title.setText(String.format("当前课本：%1$s", "您还没有设置课本！"));
					ToastUtil.showTextToast(mContext,"请先设置课本！");
				}
			}
		});
    }
    @Override
    protected void onDestroy() {
		super.onDestroy();
		if(platformSignature!=null) {
			platformSignature.release();
			platformSignature =null;
		}
		// 放掉最后一个音效的播放器：它的完成回调不再在关掉的界面上出题或弹结果
		if(player != null){
			player.release();
			player = null;
		}
    }

	/**
	 * onConfirm receives an index into unitList, loads that unit's words, restarts the quiz only
	 * when at least one word parsed, and reapplies full screen once the dialog closes.
	 */
	void initUnitDialog(){
		mUnitDialog = new UnitDialog(this,1, new UnitDialog.OnCheckCallBack() {
			@Override
			public void onConfirm(int index) {
				iv_arrow_new.setImageResource(R.drawable.arrow_down);
				tv_unit.setText(unitList.get(index).get("item"));
				getUnitWordList(unitList.get(index).get("word"));
				if(wordList.size()>0)
                    restart();
				setFullScreen();

			}

			@Override
			public void onCancel() {
				iv_arrow_new.setImageResource(R.drawable.arrow_down);
				setFullScreen();
			}
		});

	}
	/***
	 * 初始化布局
	 */
	void init_view(){
		tv_word_name = findViewById(R.id.tv_word_name);
		tv_word_name2 = findViewById(R.id.tv_word_name2);
		tv_word_name3 = findViewById(R.id.tv_word_name3);

		tv_zh = findViewById(R.id.tv_zh);
		//控制播放的控件
		ib_word_speak = findViewById(R.id.ib_word_speak);
		ll_voice_3 = findViewById(R.id.ll_voice_3);
		radioGroup = findViewById(R.id.radioGroup);
		//4个选项
		option_1 = findViewById(R.id.option_1);
		option_2 = findViewById(R.id.option_2);
		option_3 = findViewById(R.id.option_3);
		option_4 = findViewById(R.id.option_4);
		//答对的题数
		tv_correct = findViewById(R.id.tv_correct);
		//答错的题数
		tv_wrong = findViewById(R.id.tv_wrong);
		//进度条
		progressbar = findViewById(R.id.progressbar);
		pop_unit = findViewById(R.id.pop_unit);
		letter_line = findViewById(R.id.letter_line);
		iv_result = findViewById(R.id.iv_result);
		tv_unit = findViewById(R.id.tv_unit);
		iv_arrow_new = findViewById(R.id.iv_arrow_new);
		tv_title = findViewById(R.id.tv_title);
		ll_unit = findViewById(R.id.ll_unit);
		// Read here because the set-book button's visibility depends on it before any data is
		// loaded.
		StartArgs = getIntent().getStringExtra("StartArgs");
		findViewById(R.id.ib_set_word).setVisibility("true".equals(StartArgs)?View.VISIBLE:View.GONE);
	}
	void init_data(){
		// Resolves the path again because updateBookName calls this method after removing the
		// "path" extra, so the book just saved to preferences is the one that loads.
		String path = getIntent().getStringExtra("path");
		if(!TextUtils.isEmpty(path))
			filePath = path;
		else filePath = sp.getString("filePath",null);
		// Without an existing book file the chooser is opened and nothing is read from the engine.
		if(TextUtils.isEmpty(filePath) || !new File(filePath).exists()){
			setBook();
			return;
		}
        // The title is the last path segment, lowercased and cut before "_isbn":
        // "/sdcard/Book_ISBN01.jwar" becomes "book". A path with no "/" leaves the title empty.
        String name = "";
        if(filePath.contains("/")) {
            String[] parts = filePath.split("/");
            name = parts[parts.length - 1].toLowerCase();
            if(name.contains("_isbn")){
                name = name.substring(0,name.indexOf("_isbn"));
            }
        }
		tv_title.setText(name);
		// Fresh lists on each call, so units from a previously opened book are not mixed with the
		// new ones.
		mList  =   new ArrayList<ZhangJie>();
		unitList  = new ArrayList<HashMap<String, String>>();
		openJwar();
	}
	

	
	/***
	 * 点击事件触发的方法
	 * @param view
	 */
	public void onBtnClick(final View view){
		// One handler for the layout's clickable views; any id not listed is taken as one of the
		// four mode buttons in btn_res.
		switch (view.getId()) {
		case R.id.ib_back://返回
			finish();
			break;
		case R.id.rl_back://返回
			finish();
			break;
		case R.id.tv_title:
			break;
		case R.id.ll_unit:
			mUnitDialog.show();
			break;
		case R.id.ib_word_speak:
		case R.id.ll_voice_3:
			// The voice number is the Integer tag that show_question puts on the speaker view for
			// the current word.
			JwarEngine.getInstance().playVoice(mContext,"mp3 ",((Integer) view.getTag()).intValue());
			break;
		case R.id.ib_set_word:
			setBook();
			break;
		default:
			 if(TextUtils.isEmpty(filePath) || !new File(filePath).exists()){
				ToastUtil.showTextToast(mContext,"请先设置课本！");
				setBook();
			}
			else {
				// Records the chosen mode and marks only its button as selected, then restarts the
				// quiz in that mode. The quiz needs four usable words: with no unit offered,
				// wordList only holds what the scan left, and no quiz starts.
				for(int i=0;i<btn_res.length;i++){
					if(view.getId() == btn_res[i]){
						btn_type = i;
						view.setSelected(true);
					}
					else
						findViewById(btn_res[i]).setSelected(false);
				}
				if(wordList.size()>=COUNT_ANSWER)
					restart();
			}
		break;
		}
	}
	
	/***
	 * 选项被点击
	 * @param v
	 */
	public void onOptionClick(View v){
		// The expected text depends on the mode: mode 0 expects the Chinese translation, and modes
		// 1 and 2 expect the English word. It is recomputed on every pass of the loop, but the
		// value is the same each time.
		String correct = null;
		for(int j=0;j<option_res.length;j++){
			switch (btn_type) {
			case 0:
				//英文
				correct = list_question.get(question_index).bean1.translate;
				break;
			case 1:
				//中文
				correct = list_question.get(question_index).bean1.word_name;
				break;
			case 2:
				//听音选词
				correct = list_question.get(question_index).bean1.word_name;
				break;
			}
			if(v.getId() == option_res[j]){
				String result = ((TextView)v).getText().toString();
				// Option labels have the form "  X： text"; skipping two characters past the
				// full-width colon drops the colon and the space, so "  B： apple" gives "apple".
				String user = result.substring(result.indexOf("：")+2);

				if (correct.equals(user)) {
					((RadioButton)findViewById(option_res[j])).setButtonDrawable(getResources().getDrawable(R.drawable.radiobutton_selector));
				} else {
					((RadioButton)findViewById(option_res[j])).setButtonDrawable(getResources().getDrawable(R.drawable.radiobutton_selector_mis));
				}

				// The option index is stored with the result; the spelling mode passes -1 instead.
				RecordResult(correct,user,j);
				break;
			}
		}
	}
	
	/***
	 * 记录结果
	 * @param correct
	 * @param user
	 */
	void RecordResult(String correct,String user,int optionIndex){
		// Disables the options and mode buttons until show_question enables them again, so each
		// question takes one answer and the mode cannot change while the sound plays.
		setButtonEnable(false);
		// Key 0 holds the prompt text shown for this mode, 1 the expected answer, 2 the user's
		// answer and 3 the option index. The counts below are derived from these keys.
		HashMap<Integer, String> item = new HashMap<Integer, String>();
		switch (btn_type) {
		case 0:
			//英文
			item.put(0, tv_word_name.getText().toString());
			break;
		case 1:
			//中文
			item.put(0, tv_word_name2.getText().toString());
			break;
		case 2:
			//听音选词
			item.put(0, tv_word_name3.getText().toString());
			break;
		}
		item.put(1, correct);
		item.put(2, user);
		item.put(3, String.valueOf(optionIndex));
		list_result.add(item);
		// These locals hide the fields with the same names. The counts are rebuilt from every
		// recorded result rather than kept as running totals.
		int correct_count = 0;
		int wrong_count = 0;
		for (int i = 0; i < list_result.size(); i++) {
			if (list_result.get(i).get(1).equals(list_result.get(i).get(2)))
				correct_count++;
			else
				wrong_count++;
		}
		// The progress shows the number of the question that comes next: after three answers it is
		// 4, out of wordList.size().
		progressbar.setProgress(correct_count+1+wrong_count);
		progressbar.setMax(wordList.size());
		tv_correct.setText(String.valueOf(correct_count));
		tv_wrong.setText(String.valueOf(wrong_count));

		if(correct.equals(user)){
			playSound(sound_correct[(int) (sound_correct.length * Math.random())]);
		}else{
			playSound(sound_wrong[(int) (sound_wrong.length * Math.random())]);
		}
	}	
	
	/***
	 * 播放音效
	 * @param name
	 */
	void playSound(String name){
		// Looks the sound up by name among the raw resources of this package.
		int id = getResources().getIdentifier(name, "raw",
				mContext.getPackageName());
		if(player != null){
			player.stop();
			player.release();
			player = null;
		}
		try{
			// Advancing depends on this callback. MediaPlayer.create returns null when the sound
			// cannot be prepared; the resulting exception is printed and caught, and
			// question_index stays where it is.
			player = MediaPlayer.create(mContext, id);
			player.setLooping(false);
			player.start();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// After the last word, question_index equals wordList.size() and the result
					// dialog opens; otherwise the next question is posted to the main thread.
					question_index++;
					if(question_index<wordList.size()){
						option_1.postDelayed(new Runnable() {
							@Override
							public void run() {
								show_question();
							}
						}, 0);
					}
					else{
						show_result();
					}
				}
			});
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/***
	 * 显示结果
	 */
	void show_result(){
		show_float_result();
	}
	
	TextView tv_zh;
	/***
	 * 浮出显示结果
	 */
	void show_float_result(){
			// The dialog cannot be closed by touching outside it; the back key dismisses it and
			// restarts the quiz with the same words.
			alertDialog = new AlertDialog.Builder(this, R.style.dialogNoBg).create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
			float_view = LayoutInflater.from(mContext).inflate(
					R.layout.dialog_result, null);
			alertDialog.setContentView(float_view);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
						//按下返回键时关闭并重新开始
						alertDialog.dismiss();
						restart();
					}
					return false;
				}
			});
			// The totals are read back from the counter TextViews that RecordResult last wrote.
			int correct = Integer.parseInt(tv_correct.getText().toString());
			int wrong = Integer.parseInt(tv_wrong.getText().toString());
			// A rate of 0.8 or more earns three stars (8 of 10), below 0.6 earns one star (5 of
			// 10), and anything between earns two (7 of 10).
			float rate = 1f * correct/(correct+wrong);
			if(rate>=0.8f){
				float_view.findViewById(R.id.start_1).setBackgroundResource(R.drawable.star_checked);
				float_view.findViewById(R.id.start_2).setBackgroundResource(R.drawable.star_checked);
				float_view.findViewById(R.id.start_3).setBackgroundResource(R.drawable.star_checked);
				((TextView) float_view.findViewById(R.id.tv_result)).setText("优秀极啦！");
			}else if(rate < 0.6f) {
				float_view.findViewById(R.id.start_1).setBackgroundResource(R.drawable.star_checked);
				float_view.findViewById(R.id.start_2).setBackgroundResource(R.drawable.star_bg);
				float_view.findViewById(R.id.start_3).setBackgroundResource(R.drawable.star_bg);
				((TextView) float_view.findViewById(R.id.tv_result)).setText("加油哦！");
			}else{
				float_view.findViewById(R.id.start_1).setBackgroundResource(R.drawable.star_checked);
				float_view.findViewById(R.id.start_2).setBackgroundResource(R.drawable.star_checked);
				float_view.findViewById(R.id.start_3).setBackgroundResource(R.drawable.star_bg);
				((TextView) float_view.findViewById(R.id.tv_result)).setText("棒棒哒！");
			}
            ((TextView) float_view.findViewById(R.id.tv_result_correct)).setText(tv_correct.getText());
            ((TextView) float_view.findViewById(R.id.tv_result_wrong)).setText(tv_wrong.getText());
            // Restarting reshuffles the same wordList and begins again at question 1.
            float_view.findViewById(R.id.btn_restart).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						BackgroudAlpha(1f);
						alertDialog.dismiss();					
						restart();
					}
				});
		    // When Utils.isH7() is true, the second button is relabelled 退出 and only finishes the
		    // activity, and the close button is hidden.
		    if(Utils.isH7()){
				((Button) float_view.findViewById(R.id.btn_study_word)).setText("退出");
				float_view.findViewById(R.id.close).setVisibility(View.GONE);
			}
			float_view.findViewById(R.id.btn_study_word).setSelected(true);
				// Otherwise this button leaves the quiz and opens StudyWordActivity.
				float_view.findViewById(R.id.btn_study_word).setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						if(Utils.isH7()){
							finish();
						}else {
							BackgroudAlpha(1f);
							alertDialog.dismiss();
							finish();
							startActivity(new Intent(mContext, StudyWordActivity.class));
						}
					}
				});
				// For one specific custom ISBN value the close button is hidden.
				if("qsnzdxtos".equals(MyApp.getInstance().customIsbn)){
					float_view.findViewById(R.id.close).setVisibility(View.GONE);
				}
				float_view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						BackgroudAlpha(1f);
						alertDialog.dismiss();
						finish();
					}
				});
		}
	
	/**
	 * 设置屏幕透明度
	 * 
	 * @param bgAlpha
	 */
	private void BackgroudAlpha(float bgAlpha) {
		// Sets the activity window's alpha; the dialog buttons reset it to fully opaque.
		WindowManager.LayoutParams lp=getWindow().getAttributes();
		lp.alpha=bgAlpha;
		getWindow().setAttributes(lp);
	}
	/**
	 * Opens the book, builds unitList from it, and selects the first unit on the UI thread. It
	 * also wires the pull-down control, whether or not the book opened.
	 */
	private void openJwar() {
	    JwarEngine jwarEngine = JwarEngine.getInstance();
	    Log.e("zzj","path="+filePath);
	    if(jwarEngine.open(filePath)){
		    int size = jwarEngine.getItemTotal("kwld");
			int wordsize = jwarEngine.getItemTotal("word");
			// jj is only logged.
			int jj = jwarEngine.getItemTotal("jjie")+1;
			jwarEngine.getItemTotal("mp3 ");
			// Items are read from index 1 up to the larger of the "kwld" and "word" counts.
			int total = Math.max(size,wordsize);
			Log.e("zzj","size="+size+",wordsize="+wordsize+",jj="+jj+",odd="+jwarEngine.getPageOddEvenAttr());
			unitList.clear();
			HashMap<String, String> item = null;
			// First pass: a "word" item becomes a unit when it has a name (mn, or else unit) and a
			// non-empty pc word list.
			for(int i=1;i<total;i++){
				JSONObject object = jwarEngine.getItemObject("word",i);
				if(object != null) {
					String mn = object.optString("mn");
					String unit = object.optString("unit");
					String wordJson = object.optString("pc");
					if((!TextUtils.isEmpty(mn) || !TextUtils.isEmpty(unit)) && !TextUtils.isEmpty(wordJson)){
						// Fills wordList as a side effect; the size checks below rely on it to
						// test this unit's usable words.
						getUnitWordList(wordJson);
						if(wordList.size()==0) {

						}else{
							item = new HashMap<String, String>();
							// The mn name takes precedence; unit is used only when mn is empty.
							item.put("item", TextUtils.isEmpty(mn)?unit:mn);
							item.put("word", wordJson);
							boolean word_valid;
							try {
								JSONArray array = new JSONArray(object.optString("pc"));
								// A unit needs at least four usable words (wordList, filled just
								// above) so that each question can show four different options. A
								// list that does not parse as an array is still accepted.
								if(array!=null && wordList.size()>=COUNT_ANSWER){
									word_valid = true;
								}else
									word_valid = false;
							} catch (Exception e) {
								e.printStackTrace();
								word_valid = true;
							}
							// A map equal to one already in the list (same name and same JSON) is
							// not added twice.
							if(word_valid && !unitList.contains(item))
								unitList.add(item);
						}
					}

				}
			}
			// Fallback when no "word" item carried a name: unit names come from "kwld" page items,
			// and the word list comes from the "word" item at the same index.
			if(unitList.size() == 0) {
				for (int i = 1; i < total; i++) {
					JSONObject kwldObject = jwarEngine.getItemObject("kwld", i);
					JSONObject wordObject = jwarEngine.getItemObject("word", i);
					if (kwldObject != null) {
						ZhangJie pre = new ZhangJie();
						if (mList.size() > 0)
							pre = mList.get(mList.size() - 1);
						ZhangJie zhangJie = new ZhangJie();
						JSONArray pcArray = kwldObject.optJSONArray("pc");
						// The first non-empty "unit" value in the page's pc array names the page;
						// if none is found, the last value read stays.
						for (int num = 0; num < pcArray.length(); num++) {
							zhangJie.setUnit(pcArray.optJSONObject(num).optString("unit"));
							if (!TextUtils.isEmpty(zhangJie.getUnit()))
								break;
						}
						// A new unit starts only when the name differs from the last collected
						// entry, so pages named U1, U1, U2 yield units at the first U1 page and at
						// the U2 page.
						if (!zhangJie.getUnit().equals(pre.getUnit())) {
							zhangJie.setJuzi(true);
							zhangJie.setPage(kwldObject.optInt("pn"));
							zhangJie.setPhyPage(i);
							if (wordObject != null) {
								zhangJie.setWord(true);
								if(!TextUtils.isEmpty(zhangJie.getUnit())) {
									mList.add(zhangJie);
									if(zhangJie.hasWord()){
										item = new HashMap<String, String>();
										item.put("item", zhangJie.getUnit());
										item.put("word", wordObject.optString("pc"));
										boolean word_valid;
										try {
											JSONArray array = new JSONArray(wordObject.optString("pc"));
											// 与上面一样：要有四个可用的词（getUnitWordList 填的 wordList）
											getUnitWordList(wordObject.optString("pc"));
											if(array!=null && wordList.size()>=COUNT_ANSWER){
												word_valid = true;
											}else
												word_valid = false;
										} catch (Exception e) {
											e.printStackTrace();
											word_valid = true;
										}
										// Unlike the first pass, this pass does not check for
										// duplicate maps before adding.
										if(word_valid) {
											unitList.add(item);
										}
									}
								}
							}
						}

					}
				}
			}
			// Both scans overwrote wordList with whichever unit was parsed last, so the first
			// unit's words are parsed again before the quiz starts.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(unitList.size()>0){
						tv_unit.setText(unitList.get(0).get("item"));
						mUnitDialog.updateData(unitList);
						getUnitWordList(unitList.get(0).get("word"));
						if(wordList.size()>0)
							restart();
					}
				}
			});

		}else
			ToastUtil.showTextToast(mContext,"打开书籍失败！");
		// The pull-down loads the chosen unit and restarts when it has at least one word.
		pop_unit.setOnClickListener(pop_click_listener);
		pop_unit.setClick(new PullDownMenu.Click() {
			@Override
			public boolean onClick() {

				return true;
			}
			@Override
			public void onClick(int position) {
				unitList.get(position);
				getUnitWordList(unitList.get(position).get("word"));
				if(wordList.size()>0)
					restart();
			}
		});
	}
	/***
	 * 设置按钮是否可以点击
	 * @param enable
	 */
	void setButtonEnable(boolean enable){
		// Enabling also clears the selected state of every option, so no answer appears chosen on
		// a new question.
		for(int i=0;i<option_res.length;i++){
			findViewById(option_res[i]).setEnabled(enable);
		}
		for(int i=0;i<btn_res.length;i++){
			findViewById(btn_res[i]).setEnabled(enable);
		}
		if(enable){
			//此时没有选择答案
			for(int i=0;i<option_res.length;i++){
				findViewById(option_res[i]).setSelected(false);
			}
		}
	}
	/***
	 * 重新开始
	 */
	void restart(){
		// Resets the counters and results, keeps the current mode button highlighted, shuffles
		// wordList in place, builds the questions in that new order and shows the first one.
		question_index = 0;
		list_question.clear();
		list_result.clear();
		tv_correct.setText(String.valueOf(0));
		tv_wrong.setText(String.valueOf(0));
		for(int i=0;i<btn_res.length;i++){
			if(btn_type == i)
				findViewById(btn_res[i]).setSelected(true);
			else
				findViewById(btn_res[i]).setSelected(false);
		}
		Collections.shuffle(wordList);
		generate_question();
		show_question();
		// Starts at 1 so the bar shows the question in progress, the same convention RecordResult
		// uses.
		progressbar.setProgress(1);
		progressbar.setMax(wordList.size());
	}
	
	/**填写答案*/
	final ArrayList<View> letter_edits = new ArrayList<View>();
	/**
	 * A one-element array so the anonymous TextWatchers can change it. It goes up by one when a
	 * letter box's text is non-empty after a change, and down by one when the box becomes empty.
	 */
	final int has_input [] = new int[]{0};
	/***
	 * 显示下一题
	 */
	void show_question(){
		//清除上一题的选择
		radioGroup.clearCheck();
		// Options page visible and spelling page hidden by default; mode 3 swaps them below.
		setButtonEnable(true);
		findViewById(R.id.page_0).setVisibility(View.VISIBLE);
		findViewById(R.id.page_1).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.tv_question_count)).setText((question_index+1)+"/"+wordList.size());
		((TextView)findViewById(R.id.tv_question_count2)).setText((question_index+1)+"/"+wordList.size());
		switch (btn_type) {
		case 0:
			//英文
			tv_word_name.setVisibility(View.VISIBLE);
			tv_word_name2.setVisibility(View.GONE);
			tv_word_name3.setVisibility(View.GONE);

			tv_word_name.setText(list_question.get(question_index).bean1.word_name);
			ib_word_speak.setVisibility(View.VISIBLE);
			ib_word_speak.setTag(list_question.get(question_index).bean1.voice);
			// r chooses where the correct answer goes by swapping bean1 with the bean in slot r+1:
			// for r = 2, A is bean3, B bean2, C bean1 and D bean4, so the answer is under C.
			final int r = (int) (COUNT_ANSWER * Math.random());
			if(r==0){
				option_1.setText("  A： " + list_question.get(question_index).bean1.translate);
				option_2.setText("  B： " + list_question.get(question_index).bean2.translate);
				option_3.setText("  C： " + list_question.get(question_index).bean3.translate);
				option_4.setText("  D： " + list_question.get(question_index).bean4.translate);
			}else if(r==1){
				option_1.setText("  A： " + list_question.get(question_index).bean2.translate);
				option_2.setText("  B： " + list_question.get(question_index).bean1.translate);
				option_3.setText("  C： " + list_question.get(question_index).bean3.translate);
				option_4.setText("  D： " + list_question.get(question_index).bean4.translate);
			}else if(r==2){
				option_1.setText("  A： " + list_question.get(question_index).bean3.translate);
				option_2.setText("  B： " + list_question.get(question_index).bean2.translate);
				option_3.setText("  C： " + list_question.get(question_index).bean1.translate);
				option_4.setText("  D： " + list_question.get(question_index).bean4.translate);
			}else{
				option_1.setText("  A： " + list_question.get(question_index).bean4.translate);
				option_2.setText("  B： " + list_question.get(question_index).bean2.translate);
				option_3.setText("  C： " + list_question.get(question_index).bean3.translate);
				option_4.setText("  D： " + list_question.get(question_index).bean1.translate);
			}

			break;
		case 1:
			//中文
			tv_word_name.setVisibility(View.GONE);
			tv_word_name2.setVisibility(View.VISIBLE);
			tv_word_name3.setVisibility(View.GONE);

			tv_word_name2.setText(list_question.get(question_index).bean1.translate);
			// ib_word_speak is tagged but not made visible in this mode, and the automatic
			// pronunciation below is skipped.
			ib_word_speak.setTag(list_question.get(question_index).bean1.voice);
			final int r1 = (int) (COUNT_ANSWER * Math.random());
			if(r1 == 0){
				option_1.setText("  A： " + list_question.get(question_index).bean1.word_name);
				option_2.setText("  B： " + list_question.get(question_index).bean2.word_name);
				option_3.setText("  C： " + list_question.get(question_index).bean3.word_name);
				option_4.setText("  D： " + list_question.get(question_index).bean4.word_name);
			}else if(r1 == 1){
				option_1.setText("  A： " + list_question.get(question_index).bean2.word_name);
				option_2.setText("  B： " + list_question.get(question_index).bean1.word_name);
				option_3.setText("  C： " + list_question.get(question_index).bean3.word_name);
				option_4.setText("  D： " + list_question.get(question_index).bean4.word_name);
			}else if(r1 == 2){
				option_1.setText("  A： " + list_question.get(question_index).bean3.word_name);
				option_2.setText("  B： " + list_question.get(question_index).bean2.word_name);
				option_3.setText("  C： " + list_question.get(question_index).bean1.word_name);
				option_4.setText("  D： " + list_question.get(question_index).bean4.word_name);
			}else{
				option_1.setText("  A： " + list_question.get(question_index).bean4.word_name);
				option_2.setText("  B： " + list_question.get(question_index).bean2.word_name);
				option_3.setText("  C： " + list_question.get(question_index).bean3.word_name);
				option_4.setText("  D： " + list_question.get(question_index).bean1.word_name);
			}
			break;
		case 2:
			//听音选单词
			tv_word_name.setVisibility(View.GONE);
			tv_word_name2.setVisibility(View.GONE);
			tv_word_name3.setVisibility(View.VISIBLE);

			// Only an instruction is shown; the word itself is heard through the automatic play at
			// the end of this method.
			tv_word_name3.setText("请根据发音选择正确的单词");
			ib_word_speak.setVisibility(View.VISIBLE);
					ib_word_speak.setTag(list_question.get(question_index).bean1.voice);
						final int r2 = (int) (COUNT_ANSWER * Math.random());
						if(r2 == 0 ){
							option_1.setText("  A： " + list_question.get(question_index).bean1.word_name);
							option_2.setText("  B： " + list_question.get(question_index).bean2.word_name);
							option_3.setText("  C： " + list_question.get(question_index).bean3.word_name);
							option_4.setText("  D： " + list_question.get(question_index).bean4.word_name);
						}else if(r2 == 1){
							option_1.setText("  A： " + list_question.get(question_index).bean2.word_name);
							option_2.setText("  B： " + list_question.get(question_index).bean1.word_name);
							option_3.setText("  C： " + list_question.get(question_index).bean3.word_name);
							option_4.setText("  D： " + list_question.get(question_index).bean4.word_name);
						}else if(r2 == 2){
							option_1.setText("  A： " + list_question.get(question_index).bean3.word_name);
							option_2.setText("  B： " + list_question.get(question_index).bean2.word_name);
							option_3.setText("  C： " + list_question.get(question_index).bean1.word_name);
							option_4.setText("  D： " + list_question.get(question_index).bean4.word_name);
						}else{
							option_1.setText("  A： " + list_question.get(question_index).bean4.word_name);
							option_2.setText("  B： " + list_question.get(question_index).bean2.word_name);
							option_3.setText("  C： " + list_question.get(question_index).bean3.word_name);
							option_4.setText("  D： " + list_question.get(question_index).bean1.word_name);
						}
			break;
		// Spelling mode shows the translation and one single-letter box per character of the
		// English word, on page_1.
		case 3:
			//听写拼写
			findViewById(R.id.line_your_answer).setVisibility(View.INVISIBLE);
			iv_result.setVisibility(View.INVISIBLE);
			tv_word_name.setVisibility(View.GONE);
			tv_word_name2.setVisibility(View.GONE);
			tv_word_name3.setVisibility(View.VISIBLE);

			tv_word_name3.setText(list_question.get(question_index).bean1.translate);
			tv_zh.setText(list_question.get(question_index).bean1.translate);
			ib_word_speak.setVisibility(View.VISIBLE);
			ib_word_speak.setTag(list_question.get(question_index).bean1.voice);
			ll_voice_3.setTag(list_question.get(question_index).bean1.voice);
			
			findViewById(R.id.page_0).setVisibility(View.INVISIBLE);
			findViewById(R.id.page_1).setVisibility(View.VISIBLE);
			String name = list_question.get(question_index).bean1.word_name;

			letter_edits.clear();
			letter_line.removeAllViews();
			has_input[0] = 0;
			for(int i=0;i < name.length();i++){
				final View viewEdit = LayoutInflater.from(this).inflate(R.layout.letter_edit, null);
				final EditText edit = viewEdit.findViewById(R.id.edit_letter);
				// On devices that use physical keys, the soft keyboard is hidden on every key
				// press, focus change and touch. A touch hides it again 10 ms later, after the
				// touch's own focus handling has run.
				if(Utils.isUsePhysicalKey()) {
					edit.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							Log.d("dz", "onKey");
							hideSoftKeyboard((Activity) mContext);
							return false;
						}
					});
					edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							Log.d("dz", "onFocusChange");
							hideSoftKeyboard((Activity) mContext);
						}
					});
					edit.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							Log.d("dz", "onTouch");
							new Handler().postDelayed(()->{
								hideSoftKeyboard((Activity) mContext);
							},10);
							hideSoftKeyboard((Activity) mContext);
							return false;
						}
					});
				}

				// The box's position, used to look for the next empty box from here.
				final int finalI = i;
				edit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if(s.length() != 0)
							has_input[0]++;
						else
							has_input[0]--;
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Once the count of filled boxes reaches the word length, the letters are
						// joined and compared without regard to case ("Apple" typed as "apple"
						// counts as correct). The correct spelling is then shown, and the result
						// is recorded with option index -1.
						if(has_input[0] == name.length()){
							hideSoftKeyboard((Activity) mContext);
							String right = name.toLowerCase();
							StringBuilder build = new StringBuilder();
							for(int i=0;i<letter_edits.size();i++){
								build.append(((EditText)letter_edits.get(i)).getText());
							}
							String userinput = build.toString().toLowerCase();
							//判断正确错误
							if(right.equals(userinput)){
								iv_result.setImageResource(R.drawable.correct);

							}else{
								iv_result.setImageResource(R.drawable.wrong);
							}
							((TextView)findViewById(R.id.letter_result)).setText(right);
							findViewById(R.id.line_your_answer).setVisibility(View.VISIBLE);
							iv_result.setVisibility(View.VISIBLE);
							RecordResult(right,userinput,-1);
						}else if(finalI>=0 && finalI<name.length()-1){
							for(int i=finalI ; i < letter_edits.size();i++){
								if(((EditText)letter_edits.get(i)).getText().toString().length() == 0){
									letter_edits.get(i).requestFocus();
									return;
								}
							}
							for(int i=0 ; i < letter_edits.size();i++){
								if(((EditText)letter_edits.get(i)).getText().toString().length() == 0){
									letter_edits.get(i).requestFocus();
									return;
								}
							}
						}else{
							for(int i=0 ; i < letter_edits.size();i++){
								if(((EditText)letter_edits.get(i)).getText().toString().length() == 0){
									letter_edits.get(i).requestFocus();
									return;
								}
							}
						}
					}
				});
				letter_line.addView(viewEdit);
				letter_edits.add(edit);
			}
			// Focus starts on the first letter box.
			if(letter_edits.size()>0)
            	letter_edits.get(0).requestFocus();
			break;
		default:
			break;
		}
		// The word is pronounced automatically in every mode except 1, where hearing it would give
		// away the English answer. It is posted so that it runs after the view's tag has been set.
		if(btn_type != 1){
			ib_word_speak.post(new Runnable() {
				@Override
				public void run() {
					ib_word_speak.callOnClick();
				}
			});
		}
	}
	/**
	 * Saves the current question's word under this book's path and the unit name shown in tv_unit;
	 * the three boolean flags are passed as they stand.
	 */
	private void addSudiedWord() {
		WordSudiedDatabase wordSudiedDatabase  = WordSudiedDatabase.getInstance(mContext);
					wordSudiedDatabase.addWord(mContext,filePath,tv_unit.getText().toString(),list_question.get(question_index).bean1.word_name,false,true,false);
	}

	/***
	 * 出题目
	 */
	void generate_question(){
		// One question per word, in wordList's current order, so question i asks word i.
		list_question.clear();
		for(int i=0;i < wordList.size();i++){
			list_question.add(getCandicate(i));
		}
	}

	private Candicate getCandicate(int index) {
		Candicate candidate = new Candicate();
		candidate.bean1 = getBean(index);
			// Three distinct indices other than this word's own. If fewer than three come back,
			// the exception is caught and the remaining beans stay null.
			ArrayList<Integer> candidate_index = getRandomSlot(wordList.size(), COUNT_ANSWER-1,index);
			try {
					candidate.bean2 = getBean(candidate_index.get(0));
					candidate.bean3 = getBean(candidate_index.get(1));
					candidate.bean4 = getBean(candidate_index.get(2));


			} catch (Exception e) {
				e.printStackTrace();
			}
		return candidate;
	}

	/**
	 抽取第index词条的数据
	 */
	Bean getBean(int index){
		JwarEngine engine = JwarEngine.getInstance();
		Bean bean = new Bean();
		bean.word_name = wordList.get(index).get("yc");
		bean.voice = Integer.parseInt(wordList.get(index).get("yn"));
		bean.translate = wordList.get(index).get("zc");
		bean.voice_ch = Integer.parseInt(wordList.get(index).get("zn"));
		return bean;
	}

	/**从[0,size)随机选取num个数  去掉exceptIndex*/
	ArrayList<Integer> getRandomSlot(int size,int num,int exceptIndex){
		HashSet<Integer> slots = new HashSet<Integer>();
		if(size <= num){
			for(int i=0;i < size;i++){
				slots.add(i);
			}
		}else{
			do{
				int slot = (int) (size * Math.random());
				if(slot<0 || slot>size || slot == exceptIndex)continue;
				slots.add(slot);
			}while(slots.size()!=num);
		}
		ArrayList<Integer> slot_arr = new ArrayList<Integer>();
		for(Integer i:slots){
			slot_arr.add(i);
		}
		return slot_arr;
	}
	
	/**从[0,size)随机选取num个数*/
	ArrayList<Integer> getRandomSlot(int size,int num){
		HashSet<Integer> slots = new HashSet<Integer>();
		if(size <= num){
			for(int i=0;i < size;i++){
				slots.add(i);
			}
		}else{
			do{
				int slot = (int) (size * Math.random());
				if(slot<0||slot>size)continue;
				slots.add(slot);
			}while(slots.size()!=num);
		}
		ArrayList<Integer> slot_arr = new ArrayList<Integer>();
		for(Integer i:slots){
			slot_arr.add(i);
		}
		return slot_arr;
	}
	/**
	 * Replaced by each getUnitWordList call, including calls made during openJwar's scan, and
	 * shuffled in place by restart.
	 */
	ArrayList<HashMap<String, String>> wordList = new ArrayList<HashMap<String, String>>();
	/**
	 * The array is parsed before wordList is cleared, so text that is not a JSON array leaves the
	 * previous words in place. An element that is not an object stops the loop, and the words
	 * already added are kept.
	 */
	void getUnitWordList(String wordJson){
		try {
			JSONArray array = new JSONArray(wordJson);
			wordList.clear();
			HashMap<String, String> item;
			for(int i=0;i<array.length();i++){
				item = new HashMap<String, String>();
				JSONObject o = array.getJSONObject(i);
				item.put("yn", String.valueOf(o.optInt("yn")));
				item.put("yc", changeStringAll(o.optString("yc")));
				item.put("zn", String.valueOf(o.optInt("zn")));
				item.put("zc", o.optString("zc"));
				String yc = changeStringAll(o.optString("yc"));
				// An entry is skipped when its English contains "…" or its Chinese is empty, since
				// && binds tighter than ||. So "a… of" is dropped, and so is any word with an
				// empty zc.
				if(!TextUtils.isEmpty(yc) && yc.contains("…") || TextUtils.isEmpty(o.optString("zc"))){

				}else
                    wordList.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//把全角句点转为半角，并去掉问号
	private static String changeStringAll(String input){
		// Turns the full-width period into "." and removes every "?": "Mr．Li?" becomes "Mr.Li". In
		// the replacement string, "\\." stands for a literal period.
		String output = input.replaceAll("．","\\.");
		output = output.replaceAll("\\?","");
		return output;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Delete clears and focuses the box at position has_input-1, which treats the filled boxes
		// as a prefix: with three filled it clears the third box. Errors, for example when there
		// are no boxes, are caught and printed.
		if(keyCode == KeyEvent.KEYCODE_DEL){
			try {
				if(has_input[0] -1 >=0){
					letter_edits.get(has_input[0]-1).requestFocus();
					((EditText)letter_edits.get(has_input[0]-1)).setText("");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// When Utils.isH7() is true, Home replays the voice of whichever speaker view is visible,
		// and the key is consumed.
		if(Utils.isH7() && keyCode == KeyEvent.KEYCODE_HOME){
			View view = findViewById(R.id.ib_word_speak);
			if(!view.isShown()){
				view = findViewById(R.id.ll_voice_3);
			}
			if(view.isShown())
				JwarEngine.getInstance().playVoice(mContext,"mp3 ",((Integer) view.getTag()).intValue());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 隐藏软键盘
	 * @param activity
	 */
	public void hideSoftKeyboard(Activity activity) {
		// Uses the focused view's window token; with nothing focused there is no token to pass, so
		// nothing is hidden.
		View currentFocus = activity.getCurrentFocus();
		//有view获取焦点时才隐藏
		if (currentFocus != null) {
			//拿到InputMethodManager
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 272 is the request code setBook uses for the book chooser. Any other outcome while no
		// book is saved ends the activity, since no quiz can run.
		if(requestCode == 272 && resultCode == RESULT_OK) {
			updateBookName();
		}else if(TextUtils.isEmpty(sp.getString("filePath",null))){
			ToastUtil.showTextToast(mContext,"请先设置课本！");
			finish();
		}
	}
	void setBook() {
		// Ignores rapid repeat taps; the chooser opens only when the check reports true.
		if (ClickTimeUtil.isFastClick()) return;
		PlatSignatureWrapper platformSignature = new PlatSignatureWrapper(this);
		platformSignature.start(new PlatSignatureWrapper.OnVerify() {
			@Override
			public void onError(boolean offline) {
				if(offline){
					Intent intent = new Intent(mContext, FileListActivity.class);
					startActivityForResult(intent,272);
				}
			}
		});
	}
	private void updateBookName() {
		// Rereads the book saved by the chooser. When the file exists, the intent's "path" extra
		// is dropped so that init_data loads this book; init_data then replaces the title with the
		// name derived from the path.
		sp = getSharedPreferences("study", MODE_PRIVATE);
		studying_book = sp.getString("fileName", null);
		String path = sp.getString("filePath",null);
		if(path != null) {
			File file = new File(path);
			if (TextUtils.isEmpty(studying_book))
				tv_title.setText(String.format("当前课本：%1$s", "您还没有设置课本！"));
			else {
				String fileName = studying_book.toLowerCase();
				if (fileName.contains("_isbn")) {
					fileName = fileName.substring(0, fileName.indexOf("_isbn"));
				}
				if (file.exists()) {
					tv_title.setText(String.format("当前课本：%1$s", fileName));
					// 新选的课本为准，不再用打开时带的路径
					getIntent().removeExtra("path");
					init_data();
				} else
					tv_title.setText(String.format("当前课本：%1$s", "您还没有设置课本！"));
			}
		}else
			tv_title.setText(String.format("当前课本：%1$s", "您还没有设置课本！"));
	}
	@Override
	public void onBackPressed() {
		// While the result dialog is open, back starts a new round instead of leaving the
		// activity.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			restart();
		} else {
			super.onBackPressed();
		}
	}
}
