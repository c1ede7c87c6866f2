/*
 * Robolectric tests for the book grid and how its choices reach the main menu. Each test starts
 * with an empty "jwar" folder on external storage and a cover server serving one-colour PNGs named
 * after books. Books are empty files created in that folder. The tests click grid items, dialogs
 * and broadcasts, then read state back from the grid's laid-out children, the "study" preferences
 * and the files on disk.
 */
package com.garsavel.wuweijidanci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavel.stubs.BookCoverServer;
import com.garsavel.wuweijidanci.utils.MSKTSDUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

    private BookCoverServer server;

    /** 封面服务替身：每个测试都经由它，请求不出本机 */
    @Before
    public void startCoverServer() throws Exception {
        // Covers are named after book names: english3a is red and english4b is blue, the two
        // colours coverColor waits for.
        File covers = Files.createTempDirectory("covers").toFile();
        cover(new File(covers, "english3a.png"), Color.RED);
        cover(new File(covers, "english4b.png"), Color.BLUE);
        server = BookCoverServer.start(covers).useAsHttpProxy();
        // External storage stays the same through the whole run, so books left by other tests are
        // removed before each test.
        RecyclerGridViewAdapter.deleteFolder(new File(Environment.getExternalStorageDirectory(), "jwar"));
    }

    @After
    public void stopCoverServer() {
        server.stop();
    }

    @Test
    public void bookChosenInTheListBecomesTheMenusBook() throws Exception {
        book("english3a_isbn123.jwar");
        // Covers the cases for listing: a book in a subfolder is listed, while "数学1.jwar" and the
        // non-.jwar file are not.
        book("sub/english4b.jwar");
        book("数学1.jwar");
        book("notes.txt");
        ActivityController<WrapMainActivity> controller = Robolectric.buildActivity(WrapMainActivity.class).setup();
        WrapMainActivity menu = controller.get();
        menu.findViewById(R.id.ib_study_word).performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class, open).setup().get();
        RecyclerView grid = list.findViewById(R.id.mRecyclerView);
        // The add tile comes first. A name with "_isbn…" is cut to its first part, and other names
        // keep ".jwar".
        assertEquals(Arrays.asList("添加课本", "english3a", "english4b.jwar"), names(grid));
        assertEquals(Color.RED, coverColor(grid, 1));
        assertEquals(Color.BLUE, coverColor(grid, 2));

        // Clicking a cover sets the book, shows a toast and finishes the list with RESULT_OK.
        grid.getChildAt(1).findViewById(R.id.file_image).performClick();
        assertEquals("设置课本成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Robolectric does not pass the result back by itself, so it is handed to the menu, which
        // then shows the chosen book.
        shadowOf(menu).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals("当前课本：english3a", ((TextView) menu.findViewById(R.id.tv_cur_book)).getText().toString());
    }

    @Test
    public void editModeDeletesBooksAndClearsTheCurrentOne() throws Exception {
        File current = book("english3a_isbn123.jwar");
        File other = book("english4b.jwar");
        SharedPreferences study = setBook(current);
        ActivityController<FileListActivity> controller = Robolectric.buildActivity(FileListActivity.class).setup();
        FileListActivity list = controller.get();
        RecyclerView grid = list.findViewById(R.id.mRecyclerView);
        TextView edit = list.findViewById(R.id.tv_edit);
        // Only the current book, at position 1, shows the studying mark, and the add tile at 0
        // never shows it.
        assertEquals(Arrays.asList(false, true, false), shown(grid, R.id.studying));

        edit.performClick();
        idle();
        assertEquals("完成", edit.getText().toString());
        // In edit mode every book tile shows a delete icon; the add tile does not.
        assertEquals(Arrays.asList(false, true, true), shown(grid, R.id.delete_img));
        Dialog confirm = delete(grid, 2);
        assertEquals("确定要删除本地课本吗？", ((TextView) confirm.findViewById(R.id.dialog_Msg)).getText().toString());
        // Cancelling leaves the file in place, and the confirm dialog is opened again for the real
        // delete.
        confirm.findViewById(R.id.msg_cancel).performClick();
        assertTrue(other.exists());
        delete(grid, 2).findViewById(R.id.msg_sure).performClick();
        idle();
        assertFalse(other.exists());
        assertEquals(Arrays.asList("添加课本", "english3a"), names(grid));
        // Deleting a book other than the current one leaves the stored path untouched.
        assertEquals(current.getPath(), study.getString("filePath", null));

        // Deleting the current book clears both keys. With no books left, the edit button is
        // disabled and goes back to "编辑".
        delete(grid, 1).findViewById(R.id.msg_sure).performClick();
        idle();
        assertFalse(current.exists());
        assertNull(study.getString("fileName", null));
        assertNull(study.getString("filePath", null));
        assertFalse(edit.isEnabled());
        assertEquals("编辑", edit.getText().toString());
        // 删过课本后关掉列表：回收池里的项随窗口一起释放
        controller.pause().stop().destroy();
        // A new menu reads the cleared preferences and reports that no book is set.
        WrapMainActivity menu = Robolectric.buildActivity(WrapMainActivity.class).setup().get();
        assertEquals("当前课本：您还没有设置课本！", ((TextView) menu.findViewById(R.id.tv_cur_book)).getText().toString());
    }

    @Test
    public void addBookOpensTheVideoAppAndBroadcastsUpdateTheList() throws Exception {
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.mRecyclerView);
        // With no books, editing starts disabled.
        assertFalse(list.findViewById(R.id.tv_edit).isEnabled());
        // The add tile starts another app's activity with these three extras.
        grid.getChildAt(0).findViewById(R.id.add_book).performClick();
        Intent video = shadowOf(list).getNextStartedActivity();
        assertEquals(new ComponentName("com.garsavel.mskt.video", "com.garsavel.mskt.video.MainActivity"), video.getComponent());
        assertEquals("智能同步", video.getStringExtra("category"));
        assertEquals("五维记单词", video.getStringExtra("showTitle"));
        assertEquals("英语", video.getStringExtra("subject"));

        // The file appears after the list is built; only the broadcast makes the list reload.
        File downloaded = book("english5a.jwar");
        list.sendBroadcast(new Intent("FILE_DOWNLOAD_FINISHED"));
        idle();
        assertEquals(Arrays.asList("添加课本", "english5a.jwar"), names(grid));
        assertTrue(list.findViewById(R.id.tv_edit).isEnabled());
        // The set-book broadcast stores the path and moves the studying mark to that book.
        list.sendBroadcast(new Intent("WWJDC_SET_BOOK").putExtra("bookName", downloaded.getName())
                .putExtra("path", downloaded.getPath()));
        idle();
        assertEquals(downloaded.getPath(), list.getSharedPreferences("study", 0).getString("filePath", null));
        assertEquals(Arrays.asList(false, true), shown(grid, R.id.studying));
        // 课本目录外的文件不会被设成课本
        File outside = new File(Environment.getExternalStorageDirectory(), "Download/english6a.jwar");
        list.sendBroadcast(new Intent("WWJDC_SET_BOOK").putExtra("bookName", outside.getName())
                .putExtra("path", outside.getPath()));
        idle();
        assertEquals(downloaded.getPath(), list.getSharedPreferences("study", 0).getString("filePath", null));
        // 视频应用把下载好的课本作为结果交回（API 31 起经由列表的 launcher）
        File returned = book("english6a.jwar");
        // Replies to the same intent that was started, with the book name and path as extras.
        shadowOf(list).receiveResult(video, Activity.RESULT_OK, new Intent().putExtra("bookName", returned.getName())
                .putExtra("path", returned.getPath()));
        assertEquals(returned.getPath(), list.getSharedPreferences("study", 0).getString("filePath", null));
    }

    @Test
    public void decliningTheSettingsDialogAsksAgainOnlyWhileTheSystemStillAsks() {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class).setup().get();
        // Kept so that assertSame and assertNotSame can tell whether a new request was made.
        Object asked = shadowOf(list).getLastRequestedPermission();
        // -1 means denied; the dialog that follows is declined with its negative button.
        list.onRequestPermissionsResult(1, storage, new int[]{-1, -1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // 永久拒绝时系统立即回报拒绝：不再申请，对话框不会反复弹出
        assertSame(asked, shadowOf(list).getLastRequestedPermission());
        // Once the system would show a rationale, declining leads to a fresh request.
        shadowOf(list.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        list.onRequestPermissionsResult(1, storage, new int[]{-1, -1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotSame(asked, shadowOf(list).getLastRequestedPermission());
    }

    /** 视频应用的 provider 的替身：报告一个存储根目录 */
    public static class VideoAppProvider extends ContentProvider {
        /**
         * Set by the test before registering; static because Robolectric creates the provider
         * instance.
         */
        static String root;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores every argument and returns one row with the single column "path_root".
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"path_root"});
            cursor.addRow(new Object[]{root});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void booksComeFromTheRootTheVideoAppReports() throws Exception {
        // A book in the default folder is ignored once the provider reports a root; only root/jwar
        // is listed.
        book("english3a_isbn123.jwar");
        File root = Files.createTempDirectory("sd").toFile();
        new File(root, "jwar").mkdirs();
        new File(root, "jwar/english9.jwar").createNewFile();
        VideoAppProvider.root = root.getPath();
        // Registered under the authority the app looks up through MSKTSDUtil.
        Robolectric.setupContentProvider(VideoAppProvider.class, MSKTSDUtil.AUTHORITY);
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class).setup().get();
        assertEquals(Arrays.asList("添加课本", "english9.jwar"), names(list.findViewById(R.id.mRecyclerView)));
    }

    static File book(String name) throws Exception {
        // Creates an empty file, making parent folders as needed, so paths like "sub/…" work. The
        // grid only looks at names.
        File file = new File(Environment.getExternalStorageDirectory(), "jwar/" + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private static SharedPreferences setBook(File book) {
        SharedPreferences study = RuntimeEnvironment.getApplication().getSharedPreferences("study", 0);
        // commit writes synchronously, so the activities built afterwards read this book as
        // current.
        study.edit().putString("fileName", book.getName()).putString("filePath", book.getPath()).commit();
        return study;
    }

    private static void cover(File file, int color) throws Exception {
        // A 30×40 image in one colour, so any pixel tells which cover was loaded.
        Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Picasso 在后台线程下载解码，分批交回主线程（分批要时钟前进）：最多等 10 秒 */
    private static int coverColor(RecyclerView grid, int position) throws Exception {
        // Polls up to 100 times, sleeping 100 ms and moving the clock 100 ms each time. If neither
        // colour appears, the last colour read is returned and the assertion fails on it.
        ImageView image = grid.getChildAt(position).findViewById(R.id.file_image);
        int color = 0;
        for (int i = 0; i < 100; i++) {
            color = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1);
            if (color == Color.RED || color == Color.BLUE) {
                break;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return color;
    }

    private static Dialog delete(RecyclerView grid, int position) {
        // Clicks the tile's delete icon and returns the confirm dialog it opens.
        grid.getChildAt(position).findViewById(R.id.delete_img).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Position 0 is the add tile, whose label is "添加课本".
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    private static List<Boolean> shown(RecyclerView grid, int id) {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // True only for VISIBLE, so INVISIBLE and GONE both read as false.
            shown.add(grid.getChildAt(i).findViewById(id).getVisibility() == View.VISIBLE);
        }
        return shown;
    }
}
