/*
 * Runs the splash with no book set. It checks that the author line starts with the dash pair and
 * has more after it, and that verification left customIsbn null. It then checks that 2 seconds of
 * looper time start WrapMainActivity and that the menu shows the no-book message.
 */
package com.garsavel.wuweijidanci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensMainMenuWithoutBook() {
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        String author = ((TextView) splash.findViewById(R.id.tv_author)).getText().toString();
        assertEquals(true, author.startsWith("——") && author.length() > 2);
        // 校验不会通过：替身平台服务不给序列号
        assertNull(MyApp.getInstance().customIsbn);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WrapMainActivity.class.getName(), next.getComponent().getClassName());
        Activity menu = Robolectric.buildActivity(WrapMainActivity.class, next).setup().get();
        assertEquals("当前课本：您还没有设置课本！", ((TextView) menu.findViewById(R.id.tv_cur_book)).getText().toString());
        // Idling runs pending main-thread work, so any late verification result has arrived before
        // the static is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BaseNoRegistActivity.customIsbn);
    }
}
