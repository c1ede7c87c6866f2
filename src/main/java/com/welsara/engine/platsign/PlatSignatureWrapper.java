/*
 * Binds to a platform service in another package, checks the device once connected and exposes
 * platform information read through IPlatformService. start reports through OnVerify: false at
 * once if binding fails; otherwise, on each connection, true when the service returns a non-empty
 * product series and false otherwise. The information getters return empty text, or true for full
 * screen, while unbound or when the remote call fails. showDialog shows a non-cancellable alert on
 * the UI thread whose button opens another package's activity and then runs the caller's action.
 */
package com.welsara.engine.platsign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * 绑定平台服务，校验当前机器并读取平台信息
 */
public class PlatSignatureWrapper {
    private static final String TAG = "PlatSignatureWrapper";

    private ServiceConnection mJhtServiceConnection = null; // 平台服务
    private Context mContext = null;
    private IPlatformService mPlatformService = null;

    public PlatSignatureWrapper(Context context) {
        mContext = context;
    }

    public void start(OnVerify callBack) {
        mJhtServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) { // 服务连接成功时调用该函数
                synchronized (this) {
                    mPlatformService = IPlatformService.Stub.asInterface(service);
                }
                // Runs on every connection, including a reconnect after the service restarts, so
                // the callback can fire more than once.
                verify(callBack); // 校验当前机器
            }

            @Override
            public void onServiceDisconnected(ComponentName name) { // 服务连接断开时调用该函数
                synchronized (this) {
                    mPlatformService = null;
                }
            }
        };
        Intent intent = new Intent();
        intent.setClassName("com.garsavel.launcher", "com.welsara.engine.platsign.PlatformService");
        // With BIND_AUTO_CREATE the service is started if needed; a false return means the system
        // could not bind at all.
        boolean bIntent = mContext.bindService(intent, mJhtServiceConnection, Context.BIND_AUTO_CREATE); // 绑定平台服务连接
        // 如果连接不上服务，则直接回调——程序不可用
        if (!bIntent) {
            callBack.onError(false);
        }
    }

    public void release() {
        synchronized (this) {
            if (mJhtServiceConnection != null) {
                try {
                    mContext.unbindService(mJhtServiceConnection);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Clearing the connection makes a second release do nothing.
                mJhtServiceConnection = null;
                mPlatformService = null;
            }
        }
    }

    /**
     * 弹出提示窗口，来提示用户进行验证
     *
     * @param context         当前Acitivty
     * @param title           提示标题
     * @param text            提示正文
     * @param positiveText    确定按钮
     * @param runCustomAction 确定按钮点击后的行为，该回调会在ui上调用
     */
    private static void showDialog(final Context context, String title, String text, String positiveText,
            final Runnable runCustomAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(text);
        builder.setTitle(title);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.garsavel.launcher", "com.garsavel.engine.platsign.MainActivity");
                    // A failing startActivity, such as when the target activity is absent, is only
                    // printed, and the custom action still runs.
                    context.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                runCustomAction.run();
            }
        });
        AlertDialog alert = builder.create();
        // Back press and outside taps cannot close the dialog, so only the button dismisses it.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * 弹出提示窗口，来提示用户进行验证，此函数可以在任意线成中调用
     *
     * @param activity        当前Acitivty
     * @param title           提示标题
     * @param text            提示正文
     * @param positiveText    确定按钮
     * @param runCustomAction 确定按钮点击后的行为，该回调会在ui上调用
     */
    public static void showDialog(final Activity activity, final String title, final String text, final String positiveText,
            final Runnable runCustomAction) {
        final Context context = activity;
        // runOnUiThread runs the work at once when already on the UI thread and otherwise posts it
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(context, title, text, positiveText, runCustomAction);
            }
        });
    }

    /**
     * 判断当前的机器是否被签名过
     */
    private void verify(OnVerify callBack) {
        // A null callback skips verification entirely.
        if (callBack == null) {
            return;
        } else {
            try {
                // Only a non-empty series counts as verified; null, empty text or a remote failure
                // all report false.
                String string = mPlatformService.getSeries(); // 获取产品序列号
                if (TextUtils.isEmpty(string)) {
                    callBack.onError(false);
                } else {
                    callBack.onError(true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                callBack.onError(false);
            }
        }
    }

    /**
     * Despite its name, onError is called for success too, with true.
     */
    public interface OnVerify {
        /**
         * 验证结果回调
         *
         * @param success true 验证成功
         *                false 验证失败
         */
        public void onError(boolean success);
    }

    /**
     * 获取CustomIsbn的信息
     *
     * @return CustomIsbn的信息
     */
    public String getCustomIsbn() {
        try {
            // Returns "" while unbound, but whatever the service returns otherwise, which may be
            // null.
            return mPlatformService != null ? mPlatformService.getCustomIsbn() : "";
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取产品序列号
     *
     * @return 产品序列号
     */
    public String getSeries() {
        try {
            return mPlatformService != null ? mPlatformService.getSeries() : "";
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取签名信息
     *
     * @return 签名信息
     */
    public String getExtra() {
        try {
            return mPlatformService != null ? mPlatformService.getCertification() : "";
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 判断当前的机器是否有黑边
     * @return 是否需要全屏返回true, 有黑边返回false
     */
    public boolean getFullScreen() {
        try {
            // Defaults to true, meaning full screen, while unbound or when the remote call fails.
            return mPlatformService != null ? mPlatformService.getFullScreen() : true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return true;
    }
}
