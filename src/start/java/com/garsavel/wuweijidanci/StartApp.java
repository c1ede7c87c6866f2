/*
 * Drives the launch path as one sequence where each step needs the previous one. The cover server
 * must be proxying and the books copied before MainActivity starts. Each next activity is built
 * from the Intent the previous one recorded as started, and the server stops only after the last
 * screenshot. show and collect are static helpers that print a screen's visible text depth-first
 * and render its decor view to a PNG.
 */
package com.garsavel.wuweijidanci;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavel.stubs.BookCoverServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * 启动：像设备从桌面图标打开一样，在 Robolectric 里运行 MyApp、欢迎页 MainActivity，
 * 等它的 2 秒后进入主菜单；打印每屏的文字，截图存到 target/。
 * 书的封面由 stubs/ 的封面服务替身提供，目录由 -Dcovers 给出（默认 covers/）。
 * -Dbooks 给出的目录（默认 books/）里的 .jwar 课本先复制到 <存储>/jwar，主菜单之后打开课本列表（target/books.png）。
 * 屏幕是学习机那样的横屏平板。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        BookCoverServer server = BookCoverServer.start(new File(System.getProperty("covers", "covers")));
        server.useAsHttpProxy();
        // listFiles returns null when the directory is missing, and the loop below treats that as
        // no books.
        File[] books = new File(System.getProperty("books", "books")).listFiles((dir, name) -> name.endsWith(".jwar"));
        File jwar = new File(Environment.getExternalStorageDirectory(), "jwar");
        jwar.mkdirs();
        for (File book : books == null ? new File[0] : books) {
            // REPLACE_EXISTING lets reruns overwrite earlier copies instead of failing.
            Files.copy(book.toPath(), new File(jwar, book.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.garsavel.wuweijidanci", MainActivity.class.getName());
        Activity splash = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        show("splash", splash);
        // Advances the paused main looper by 2 seconds so the splash's delayed start runs;
        // getNextStartedActivity then returns its Intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity menu = Robolectric.buildActivity(WrapMainActivity.class, next).setup().get();
        // Runs work posted during menu setup before the screen is captured.
        shadowOf(Looper.getMainLooper()).idle();
        show("main", menu);
        menu.findViewById(R.id.ib_set_word).performClick();
        // The click is expected to start the list activity, and the Intent it recorded is taken
        // here.
        Activity list = Robolectric.buildActivity(FileListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // 封面在后台线程下载，Picasso 的分批投递要时钟前进：等 3 秒
        for (int i = 0; i < 30; i++) {
            // The real sleep gives background threads wall-clock time while idleFor moves the
            // looper clock; 30 rounds of 100 ms make the 3 seconds.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        show("books", list);
        server.stop();
    }

    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ") ==\n" + text);
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so target/ must already exist
        // or FileOutputStream throws.
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is invisible or gone skips its whole subtree, matching what the screen
        // shows.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
