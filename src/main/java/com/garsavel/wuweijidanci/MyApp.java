/*
 * Starts the platform signature check when the application is created and, on success, keeps the
 * returned custom ISBN and sets up crash reporting with it. The singleton is stored before the
 * check starts, so the callback and static helpers such as getVersionCode can reach the
 * application object.
 */
package com.garsavel.wuweijidanci;

import android.app.Application;
import android.util.Log;

import com.welsara.engine.platsign.PlatSignatureWrapper;
import com.garsavel.wuweijidanci.utils.MachineInfoUtil;
import com.tencent.bugly.crashreport.CrashReport;

public class MyApp extends Application {

    /**
     * Set in onCreate, so it is null until the application object has been created.
     */
    private static MyApp sInstance;
    private PlatSignatureWrapper mPlatSignatureWrapper;
    /**
     * Stays null until verification reports success; Utils reads it to choose device-specific
     * behaviour.
     */
    public String customIsbn;
    private String TAG = "MyApp";

    public static MyApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        if(mPlatSignatureWrapper == null){
            mPlatSignatureWrapper = new PlatSignatureWrapper(this);
        }
        // The callback's flag is the verification result, and only true leads to any setup.
        mPlatSignatureWrapper.start(new PlatSignatureWrapper.OnVerify() {
            @Override
            public void onError(boolean success) {
                if(success){
                    customIsbn = mPlatSignatureWrapper.getCustomIsbn();
                    String series = mPlatSignatureWrapper.getSeries();
                    // The channel is the ISBN with a fixed suffix, e.g. "abc" is reported as
                    // "abc_wwjdc".
                    CrashReport.setAppChannel(sInstance, customIsbn+"_wwjdc");//渠道的信息
                    CrashReport.setAppVersion(sInstance,getVersionCode()+""); //app的版本信息
                    CrashReport.setAppPackage(sInstance, sInstance.getPackageName());//app的包名
                    CrashReport.setUserId(sInstance, series);//自定义用户信息
                    CrashReport.putUserData(sInstance,"userkey",series); //设置用户信息
                    // Channel, version, package and user data are all set before the crash
                    // reporter is initialised.
                    CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

                    Log.i(TAG, "init，test===" + customIsbn + "," + series);

                }

            }
        });

    }



    public static int getVersionCode() {

        return MachineInfoUtil.getVersionCode(sInstance);

    }
}
