/*
 * Reads this app's versionCode from PackageManager; if the package can't be found, it prints the
 * stack trace and returns 0.
 */
package com.garsavel.wuweijidanci.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class MachineInfoUtil {

    /**
     * 获取本应用的版本号，取不到时返回0
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
