package com.welsara.engine.platsign;

/**
 * 桌面（launcher）登录服务的替身：这里没有登录服务，没有用户，也就没有 token。
 */
public class LoginServiceStandIn extends ILoginService.Stub {
    @Override
    public String getToken() {
        return null;
    }

    @Override
    public void reLogin() {
    }
}
