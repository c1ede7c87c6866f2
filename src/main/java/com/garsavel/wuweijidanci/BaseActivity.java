/*
 * Verifies the current machine with the platform service as each activity is created. onCreate
 * first runs the parent setup, then starts a PlatSignatureWrapper whose callback copies the custom
 * ISBN and series into the static fields inherited from BaseNoRegistActivity only on success, so
 * on failure they keep their earlier values. setFullScreen does nothing until onCreate has created
 * the wrapper.
 */
package com.garsavel.wuweijidanci;

import android.os.Bundle;
import android.view.View;

import com.welsara.engine.platsign.PlatSignatureWrapper;

/**
 * 需要平台校验的界面的基类：创建时连接平台服务校验当前机器
 */
public class BaseActivity extends BaseNoRegistActivity {

    protected PlatSignatureWrapper mPlatformSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPlatformSignature = new PlatSignatureWrapper(this);
        mPlatformSignature.start(new PlatSignatureWrapper.OnVerify() {
            @Override
            public void onError(boolean success) {
                // 只有校验成功才保存平台信息
                if (success) {
                    // These fields are static, so values written here are seen by every activity,
                    // including those that skip verification.
                    customIsbn = mPlatformSignature.getCustomIsbn();
                    seris = mPlatformSignature.getSeries();
                }
            }
        });
    }

    /**
     * 机器需要全屏时，隐藏通知栏和导航栏
     */
    public void setFullScreen() {
        if (mPlatformSignature != null && mPlatformSignature.getFullScreen()) {
            // IMMERSIVE_STICKY lets swiped-in bars hide again by themselves, and the LAYOUT flags
            // let content extend beneath the bars.
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
