/*
 * Sets up what MyApp.onCreate relies on, so the order inside onCreate matters. Both service
 * registrations and the provider creation happen before super.onCreate, whose binds and Picasso
 * use would otherwise find nothing.
 */
package com.garsavel.wuweijidanci;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.welsara.engine.platsign.LoginServiceStandIn;
import com.welsara.engine.platsign.PlatformServiceStandIn;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * Robolectric 用的应用（名字 Test + 应用类名，Robolectric 自动使用）：在 MyApp.onCreate 绑定之前，
 * 把桌面的平台服务、登录服务换成 stubs/ 里的替身。平台服务替身永远拒绝校验。
 * 并像设备那样在启动时创建 Picasso 的 provider。
 */
public class TestMyApp extends MyApp {
    static final String LAUNCHER = "com.garsavel.launcher";

    @Override
    public void onCreate() {
        register("com.welsara.engine.platsign.PlatformService", new PlatformServiceStandIn());
        register("com.welsara.engine.platsign.LoginService", new LoginServiceStandIn());
        // 设备在应用启动时就创建清单里的 provider（Picasso.get() 要 PicassoProvider 先有 context），
        // Robolectric 却要等到第一次按 authority 访问才创建
        getContentResolver().acquireContentProviderClient(getPackageName() + ".com.squareup.picasso").close();
        super.onCreate();
    }

    private void register(String className, IBinder service) {
        ShadowApplication app = Shadows.shadowOf(this);
        // Only a bind whose Intent names this same package and class receives the registered
        // binder.
        Intent intent = new Intent().setClassName(LAUNCHER, className);
        app.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(LAUNCHER, className), service);
    }
}
