/*
 * Binds to a login service in another package and forwards token and relogin calls to it through
 * ILoginService. start only begins the bind, so getToken returns null and reLogin does nothing
 * until onServiceConnected stores the proxy, and again after a disconnect or release. release
 * unbinds and clears both fields. A RemoteException in either call is printed, and getToken then
 * returns null.
 */
package com.welsara.engine.platsign;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public class LoginWrapper {
    private static final String TAG = "";
    private Context mContext = null;
    private ILoginService mLoginService = null;
    private ServiceConnection mJhtServiceConnection = null; // 登录服务

    public LoginWrapper(Context context) {
        mContext = context;
    }

    // 开始时绑定登录服务
    public void start() {
        // Each start call creates a new connection and overwrites the field, so release unbinds
        // only the most recent one.
        mJhtServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (this) {
                    mLoginService = ILoginService.Stub.asInterface(service); // 更新登录服务
                    return;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (this) {
                    mLoginService = null;
                }
            }
        };
        Intent intent = new Intent();
        intent.setClassName("com.garsavel.launcher", "com.welsara.engine.platsign.LoginService");
        // If binding fails, no callback arrives and mLoginService stays null, so the calls below
        // return null or do nothing.
        mContext.bindService(intent, mJhtServiceConnection, Context.BIND_AUTO_CREATE); // 绑定登录服务连接（重点代码）
    }

    // 停止时解绑登录服务
    public void release() {
        // Unbinds whenever start has bound, connected or not. The fields are cleared so later
        // calls act as not connected.
        synchronized (this) {
            if (mJhtServiceConnection != null) {
                try {
                    // Unbinding a connection the system does not know throws
                    // IllegalArgumentException, which is only printed.
                    mContext.unbindService(mJhtServiceConnection);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                mJhtServiceConnection = null;
                mLoginService = null;
            }
        }
    }

    // 获取token
    public String getToken() {
        // Null while not connected, in which case no remote call is made.
        if(mLoginService != null) {
            try {
                return mLoginService.getToken();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    // 重新登录
    public void reLogin() {
        if(mLoginService != null) {
            try {
                mLoginService.reLogin();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
