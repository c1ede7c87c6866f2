/*
 * Checks which textbook the main menu WrapMainActivity shows and where its buttons lead. The book
 * comes from the "study" shared preferences (fileName, filePath) or, when the intent has
 * from=read, from the caller's extras. With no usable book, each study button shows a toast and
 * opens FileListActivity. With a book, each study button opens its own screen and passes the
 * book's path in the "path" extra. Book files come from FileListActivityTest.book, and storage
 * permissions are granted before every test.
 */
package com.garsavel.wuweijidanci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WrapMainActivityTest {

    /**
     * Paired by index with STUDY_SCREENS: button i is expected to open screen i, so both arrays
     * must keep the same length and order.
     */
    private static final int[] STUDY_BUTTONS = {R.id.ib_study_word, R.id.ib_recite_word, R.id.ib_dictate_word};
    private static final Class<?>[] STUDY_SCREENS = {StudyWordActivity.class, ReciteWordActivity.class, DictationActivity.class};

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void menuSendsToBookListUntilABookIsSetThenOpensItsScreens() throws Exception {
        ActivityController<WrapMainActivity> controller = Robolectric.buildActivity(WrapMainActivity.class).setup();
        WrapMainActivity menu = controller.get();
        assertEquals("当前课本：您还没有设置课本！", text(menu));
        for (int id : STUDY_BUTTONS) {
            menu.findViewById(id).performClick();
            assertEquals("请先设置课本！", ShadowToast.getTextOfLatestToast());
            // Checked inside the loop because next() removes one recorded intent per call.
            assertEquals(FileListActivity.class.getName(), next(menu).getComponent().getClassName());
        }

        File book = FileListActivityTest.book("english3a_isbn123.jwar");
        // commit() writes synchronously, so the pause and resume that follow already see the new
        // book.
        menu.getSharedPreferences("study", 0).edit().putString("fileName", book.getName())
                .putString("filePath", book.getPath()).commit();
        controller.pause().resume();
        // The expected title is the file name cut at the first underscore and lowercased:
        // english3a_isbn123.jwar gives english3a, and English6_ISBN9.jwar below gives english6.
        assertEquals("当前课本：english3a", text(menu));
        for (int i = 0; i < STUDY_BUTTONS.length; i++) {
            menu.findViewById(STUDY_BUTTONS[i]).performClick();
            Intent intent = next(menu);
            assertEquals(STUDY_SCREENS[i].getName(), intent.getComponent().getClassName());
            assertEquals(book.getPath(), intent.getStringExtra("path"));
        }
        // The new-word button is checked only once a book is set.
        menu.findViewById(R.id.ib_new_word).performClick();
        assertEquals(VocabActivity.class.getName(), next(menu).getComponent().getClassName());
    }

    @Test
    public void readModeShowsTheCallersBookAndStudiesIt() throws Exception {
        File book = FileListActivityTest.book("English6_ISBN9.jwar");
        // In read mode the book's path comes from the StartArgs extra, not from filePath.
        Intent read = new Intent().putExtra("from", "read").putExtra("fileName", book.getName())
                .putExtra("StartArgs", book.getPath());
        WrapMainActivity menu = Robolectric.buildActivity(WrapMainActivity.class, read).setup().get();
        assertEquals("当前课本：english6", text(menu));
        // In read mode the set-book button is gone and tapping the current-book line starts
        // nothing.
        assertEquals(View.GONE, menu.findViewById(R.id.ib_set_word).getVisibility());
        menu.findViewById(R.id.tv_cur_book).performClick();
        assertNull(next(menu));

        // 没有保存的课本时也用调用方给的书
        for (int i = 0; i < STUDY_BUTTONS.length; i++) {
            menu.findViewById(STUDY_BUTTONS[i]).performClick();
            Intent intent = next(menu);
            assertEquals(STUDY_SCREENS[i].getName(), intent.getComponent().getClassName());
            assertEquals(book.getPath(), intent.getStringExtra("path"));
        }
    }

    @Test
    public void savedBookWhoseFileIsGoneCountsAsNoBook() {
        // Points into the jwar folder of external storage, but no file is ever created there.
        File gone = new File(Environment.getExternalStorageDirectory(), "jwar/gone.jwar");
        // Written before the activity is built, so the menu reads it while being created.
        RuntimeEnvironment.getApplication().getSharedPreferences("study", 0).edit()
                .putString("fileName", gone.getName()).putString("filePath", gone.getPath()).commit();
        WrapMainActivity menu = Robolectric.buildActivity(WrapMainActivity.class).setup().get();
        assertEquals("当前课本：您还没有设置课本！", text(menu));
        menu.findViewById(R.id.ib_recite_word).performClick();
        assertEquals(FileListActivity.class.getName(), next(menu).getComponent().getClassName());
    }

    private static String text(WrapMainActivity menu) {
        return ((TextView) menu.findViewById(R.id.tv_cur_book)).getText().toString();
    }

    private static Intent next(WrapMainActivity menu) {
        return shadowOf(menu).getNextStartedActivity();
    }
}
