package com.welsara.engine.platsign;

/**
 * 桌面（launcher）平台服务的替身：这里没有桌面，也没有可校验的机器。
 * 它是授权校验的对端，所以永远拒绝：不给序列号，校验不会通过。
 */
public class PlatformServiceStandIn extends IPlatformService.Stub {
    @Override
    public String getCertification() {
        return null;
    }

    @Override
    public String getCustomIsbn() {
        return null;
    }

    @Override
    public String getFlashID() {
        return null;
    }

    @Override
    public String getSeries() {
        return null;
    }

    @Override
    public boolean getFullScreen() {
        return true;
    }
}
