/*
 * Home screen that shows the current word book and opens the study, recite, dictation and
 * vocabulary screens. When the intent extra "from" is "read", the book name and path come from
 * intent extras; otherwise they come from the "study" shared preferences. updateBookName resolves
 * them in onCreate, onResume and after the book picker returns OK. Each study action checks that a
 * name is set and the file exists, and opens the picker through setBook when either check fails.
 * On start it also asks for storage read and write permission, repeating through a dialog and the
 * app settings page when refused.
 */
package com.garsavel.wuweijidanci;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welsara.engine.platsign.LoginWrapper;

import java.io.File;

public class WrapMainActivity extends BaseActivity {

    private TextView ib_set_word;
    private Context mContext;
    private static final int PERMISSIONS_CODE = 1;
    private static final int RESULT_PERMISSIONS_CODE = 100;

    private static final String[] PERMISSIONS = new String[]
            {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };

    SharedPreferences sp;
    String studying_book;

    /**
     * Request code for FileListActivity; onActivityResult refreshes the book label only when this
     * request returns RESULT_OK.
     */
    static final int REQUEST_CODE_SET_BOOK = 0x0110;
    private TextView tv_cur_book;
    /**
     * Book file path, taken from the StartArgs extra in read mode or the filePath preference
     * otherwise; null means no book is set.
     */
    String path = null;
    /**
     * Replaced in onCreate by the intent extra, which may be null, so every check goes through
     * TextUtils.isEmpty before comparing with "read".
     */
    String from = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tv_cur_book = findViewById(R.id.tv_cur_book);
        ib_set_word = findViewById(R.id.ib_set_word);
        Intent vIntent = getIntent();
        from = vIntent.getStringExtra("from");
        // In read mode the book is fixed by the caller, so the set-book button is hidden.
        if(!TextUtils.isEmpty(from)){
            if(from.equals("read")){
                ib_set_word.setVisibility(View.GONE);
            }
        }
        updateBookName();

        mContext = this;
        // Runs after mContext is assigned because a refused request leads to showDialog, which
        // builds its dialog from mContext.
        requestPermission();

        LoginWrapper mLoginWrapper = new LoginWrapper(this);
        mLoginWrapper.start();

        Handler mHandler = new Handler();
        // After 2000 ms this logs only whether a token exists, never the token itself.
        mHandler.postDelayed(() -> {
            Log.d("dz","token2:" + (mLoginWrapper.getToken() != null));
        }, 2000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the inherited mPlatformSignature only when it has been set.
        if (mPlatformSignature != null) {
            mPlatformSignature.release();
        }
    }

    private void requestPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ;
        int permissionCheck2 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        // Asks for both permissions when either is missing. Below API 23 no runtime request is
        // made.
        if ((permissionCheck != PackageManager.PERMISSION_GRANTED ||
                permissionCheck2 != PackageManager.PERMISSION_GRANTED) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSIONS_CODE);
        }
    }

    private void requestOverlaysPermission(){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + this.getPackageName()));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are handled only when the count matches PERMISSIONS (two entries). The first
        // refusal shows the dialog and toast, then returns, so the dialog appears once per result.
        if (requestCode == PERMISSIONS_CODE && grantResults.length == PERMISSIONS.length) {
            // 任一权限被拒绝则提示去设置
            for (int result : grantResults) {
                Log.e("dz", "result=" + result);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    showDialog();
                    Toast.makeText(this, "请求权限被拒绝", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }



    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // setCancelable(false) below forces the user to choose yes or no.
        builder.setMessage("本应用需要读写存储空间权限，是否去设置？").setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                goToAppSetting();
            }
        }).setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Declining asks again right away, so the user is prompted until they grant access
                // or go to settings; once the permission is denied for good the system answers at
                // once without asking, so it is not requested again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(WrapMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(WrapMainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermission();
                }
            }
        }).setCancelable(false).show();
    }

    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Returning from settings reaches onActivityResult with RESULT_PERMISSIONS_CODE, which
        // checks the permissions again whatever the result code.
        startActivityForResult(intent, RESULT_PERMISSIONS_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_PERMISSIONS_CODE) {
            requestPermission();
        }else if(requestCode == REQUEST_CODE_SET_BOOK){
            if(resultCode == Activity.RESULT_OK){
                updateBookName();
            }
        }

    }

    private void updateBookName() {
        // Preferences are reread on each call so a book chosen in the picker shows up at once.
        sp = getSharedPreferences("study", MODE_PRIVATE);

        // In read mode the name and path come from the fileName and StartArgs extras. Otherwise
        // they come from the fileName and filePath preferences.
        if (!TextUtils.isEmpty(from)) {
            if (from.equals("read")) {
                studying_book = getIntent().getStringExtra("fileName");
                path = getIntent().getStringExtra("StartArgs");
            }
        } else {
            studying_book = sp.getString("fileName", null);
            path = sp.getString("filePath", null);
        }

        Log.d("本地链接", "链接:" + sp.getString("filePath",null));

        // The placeholder is shown when the path is null, the name is empty or the file is
        // missing; only a set name with an existing file shows the name.
        if (path != null){
            File file = new File(path);
            if (TextUtils.isEmpty(studying_book)) {
                tv_cur_book.setText(String.format("当前课本：%1$s", "您还没有设置课本！"));
            } else {
                // Lowercases the name, then cuts it at the first "_isbn", e.g. "English7A_ISBN978"
                // becomes "english7a" (index 9).
                String book_name = studying_book.toLowerCase();
                if (book_name.contains("_isbn")) {
                    int index = book_name.indexOf("_isbn");
                    book_name = book_name.substring(0, index);
                }

                if (!file.exists()) {
                    tv_cur_book.setText(String.format("当前课本：%1$s", "您还没有设置课本！"));
                } else {
                    tv_cur_book.setText(String.format("当前课本：%1$s", book_name));
                }
            }
        }else {
            tv_cur_book.setText(String.format("当前课本：%1$s", "您还没有设置课本！"));
        }
    }

    /**
     * Dispatches clicks by view id; back and rl_back both close the screen.
     */
    public void onClick(View v) {
        sp = getSharedPreferences("study", MODE_PRIVATE);
        // Outside "read" mode the book name is reread from preferences; in "read" mode the intent's
        // file name is kept, like the path.
        if (TextUtils.isEmpty(from)) {
            studying_book = sp.getString("fileName", null);
        }
        switch (v.getId()) {
            case R.id.back://返回
            case R.id.rl_back://返回
                finish();
                break;
            case R.id.ib_new_word://生词管理


                Intent vIntent = new Intent();
                vIntent.setClass(this,VocabActivity.class);

                try {
                    startActivity(vIntent);
                } catch (Exception e) {
                    startActivity(new Intent(mContext, VocabActivity.class));
                }

                break;
            case  R.id.ib_set_word://设置课本
            case R.id.tv_cur_book:
                if(!TextUtils.isEmpty(from)){
                    if (from.equals("read")) {
                        return;
                    }
                }
                // A click that isFastClick flags is dropped, so a double tap does not open the
                // picker twice.
                if (ClickTimeUtil.isFastClick()) return;
                startActivityForResult(new Intent(mContext, FileListActivity.class), REQUEST_CODE_SET_BOOK);

                break;
            case R.id.ib_recite_word://记忆单词
                // Outside read mode the path is reread from preferences so the latest chosen book
                // is used; in read mode the intent's path stays.
                if (TextUtils.isEmpty(from)) {
                    path = sp.getString("filePath", null);
                }

                // An empty name, a null path or a missing file sends the user to the picker
                // instead of starting the screen.
                if (TextUtils.isEmpty(studying_book) || path == null || !(new File(path).exists())) {
                    setBook();
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("fileName", studying_book);
                intent.putExtra("path", path);
                intent.setClass(mContext, ReciteWordActivity.class);
                startActivity(intent);

                break;
            case R.id.ib_study_word://学单词
                if(TextUtils.isEmpty(from)){
                    path = sp.getString("filePath", null);
                }
                if (TextUtils.isEmpty(studying_book)||path == null||!(new File(path).exists())){
                    setBook();
                    return;
                }

                Intent intent1 = new Intent();
                intent1.putExtra("fileName", studying_book);
                intent1.putExtra("path", path);
                intent1.setClass(mContext, StudyWordActivity.class);
                startActivity(intent1);

                break;
            case R.id.ib_dictate_word://听写单词
                if(TextUtils.isEmpty(from)){
                    path = sp.getString("filePath", null);
                }
                if (TextUtils.isEmpty(studying_book)||path == null||!(new File(path).exists())){
                    setBook();
                    return;
                }

                // Dictation receives the path and isFromMain set to true, but not the file name.
                Intent vIntent1 = new Intent(mContext, DictationActivity.class);
                vIntent1.putExtra("path", path);
                vIntent1.putExtra("isFromMain",true);
                startActivity(vIntent1);
                break;

            default:
                break;
        }

    }

     /**
      * Shows a toast, then opens the picker with REQUEST_CODE_SET_BOOK so an OK result refreshes
      * the label.
      */
     void setBook(){
        ToastUtil.showTextToast(mContext, "请先设置课本！");
        startActivityForResult(new Intent(mContext, FileListActivity.class), REQUEST_CODE_SET_BOOK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the label whenever this screen returns to the foreground, for example after
        // another screen changes the stored book.
        updateBookName();
    }
}
