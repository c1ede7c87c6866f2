/*
 * Splash screen that shows a random quote with its author, then opens WrapMainActivity after about
 * two seconds and closes itself. A Handler re-posts itself once a second and decrements
 * COUNT_DOWN_SECOND until it reaches zero. Back presses are ignored while it runs.
 */
package com.garsavel.wuweijidanci;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

public class MainActivity extends BaseNoRegistActivity {

    private TextView tv_sentence;
    private TextView tv_author;

    /**
     * Ticks left. The first message runs at once with 2, then at 1s with 1, then at 2s with 0,
     * which opens the main screen.
     */
    int COUNT_DOWN_SECOND = 2;

    /**
     * Created with the activity on the main thread, so every tick runs on the UI thread.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            //结束计时，进入主界面
            if (COUNT_DOWN_SECOND == 0) {
                Intent intent = new Intent(MainActivity.this, WrapMainActivity.class);
                startActivity(intent);
                finish();
            } else {
                //继续计时
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
            //计数器递减
            COUNT_DOWN_SECOND--;
            return true;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        tv_sentence = findViewById(R.id.tv_sententce);
        tv_author = findViewById(R.id.tv_author);
        String[] sentenceList = getResources().getStringArray(R.array.welcome_sententce);
        // Math.random() is below 1, so the index runs from 0 to length − 1.
        String sentenceAndAuthor = sentenceList[(int)(Math.random()*sentenceList.length)];
        String[] split = sentenceAndAuthor.split("——");
        // A quote without "——" leaves both views showing their layout text.
        if(split != null && split.length > 1){
            tv_sentence.setText(split[0]);
            tv_author.setText("——"+split[1]);
        }
        // Sends the first tick immediately. Later ticks are delayed from inside handleMessage.
        mHandler.obtainMessage().sendToTarget();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 页面销毁（如旋转重建）时停止计时，免得旧页面再打开一次主界面
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        //屏蔽系统的后退键
    }
}
