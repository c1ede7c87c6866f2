/*
 * Tests PlatSignatureWrapper and LoginWrapper, which bind to services in the com.garsavel.launcher
 * package. start takes a callback that receives a Boolean when verification ends. release must
 * unbind whatever start bound, whether the connection came up, never came up, or was lost.
 * Robolectric delivers service connections on the main looper, so tests idle it before checking
 * results.
 */
package com.welsara.engine.platsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatSignatureWrapperTest {

    @Test
    public void verificationFailsWithoutASeriesOrAService() {
        Application app = RuntimeEnvironment.getApplication();
        // Collects every callback value, so the list shows both how many times the callback ran
        // and with what result.
        List<Boolean> results = new ArrayList<>();
        // 桌面的平台服务（替身）不给序列号：校验失败一次
        PlatSignatureWrapper wrapper = new PlatSignatureWrapper(app);
        wrapper.start(results::add);
        // The connection and the check that follows run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), results);
        assertNull(wrapper.getSeries());
        assertEquals(true, wrapper.getFullScreen());

        // 连不上服务：直接回调失败
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.garsavel.launcher", "com.welsara.engine.platsign.PlatformService"));
        results.clear();
        new PlatSignatureWrapper(app).start(results::add);
        assertEquals(List.of(false), results);
    }

    // 服务连上之前、或断开之后释放：也要解绑
    @Test
    public void releaseUnbindsBeforeConnectAndAfterDisconnect() {
        Application app = RuntimeEnvironment.getApplication();
        PlatSignatureWrapper early = new PlatSignatureWrapper(app);
        early.start(success -> {});
        // Released before the looper runs, so onServiceConnected has not happened yet.
        early.release();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        PlatSignatureWrapper late = new PlatSignatureWrapper(app);
        late.start(success -> {});
        shadowOf(Looper.getMainLooper()).idle();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // Simulates the service dropping by calling onServiceDisconnected on the most recently
        // bound connection.
        bound.get(bound.size() - 1).onServiceDisconnected(null);
        late.release();
        // The count includes the earlier release, because both wrappers share the same application
        // within this test.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void loginWrapperBindsAndReleasesTheLoginService() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears older records so the next started service is the one this LoginWrapper bound.
        shadowOf(app).clearStartedServices();
        LoginWrapper login = new LoginWrapper(app);
        login.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.welsara.engine.platsign.LoginService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(login.getToken());
        login.release();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
