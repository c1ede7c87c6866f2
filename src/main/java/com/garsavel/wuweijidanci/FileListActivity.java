/*
 * Lists local textbook files in a five-column grid and records the chosen book. On resume, and
 * whenever a download-finished broadcast arrives, the device storage is scanned under a folder
 * chosen by categoryName. Matching files, sorted by name, are given to RecyclerGridViewAdapter
 * behind a fixed first "添加课本" tile. A chosen book is saved as fileName and filePath in the "study"
 * preferences by three routes: the picker launched through the adapter, a WWJDC_SET_BOOK
 * broadcast, and onActivityResult. Edit mode is held in the static chooseEdit flag and toggled by
 * the tv_edit label. Leaving the page returns RESULT_OK only when a book path has been saved.
 */
package com.garsavel.wuweijidanci;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavel.wuweijidanci.utils.MSKTSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件选取
 */
public class FileListActivity extends BaseActivity {
    private static final String TAG = "FileListActivity";
    /**
     * Requested together. onRequestPermissionsResult checks that it got exactly this many results.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int PERMISSIONS_CODE = 1;
    private static final int RESULT_PERMISSIONS_CODE = 100;
    /**
     * Static, so it outlives this instance. It is reset to false on pause and on resume, so edit
     * mode never survives leaving the page.
     */
    public static boolean chooseEdit = false;
    private RecyclerGridViewAdapter adapter;
    private TextView tv_edit;
    private RecyclerView mRecyclerView;
    private Context mContext;
    /**
     * Pick the scanned folder and file suffix in onResume and on download broadcasts, and tag each
     * found file in getFileName.
     */
    public static String categoryName = "智能语音";
    public static String subjectName = "英语";
    public static String gradeName = "一年级";
    /**
     * One list reused by every scan: getLocalFileList clears it and returns this same instance to
     * the adapter each time.
     */
    private List<FileDownloaderModel> localFile = new ArrayList<FileDownloaderModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_filelist);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 5);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        adapter = new RecyclerGridViewAdapter(mContext);
        // Lets the adapter re-check the edit button whenever its data changes.
        adapter.setCallBack(() -> refreshButton());
        mRecyclerView.setAdapter(adapter);
        tv_edit = findViewById(R.id.tv_edit);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FILE_DOWNLOAD_FINISHED");
        intentFilter.addAction("WWJDC_SET_BOOK");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(receiverDownload, intentFilter);
        //判断权限问题
        requestPermission();

        // Registered in onCreate because the androidx result API requires registration before the
        // activity is started.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Log.i(TAG, "onActivityResult: _____" + result);
                if (null != result) {
                    Intent data = result.getData();
                    // Only an OK result carrying both a name and a path changes the saved book.
                    if (data != null && result.getResultCode() == RESULT_OK) {
                        String bookName = data.getStringExtra("bookName");
                        String bookPath = data.getStringExtra("path");
                        if (!TextUtils.isEmpty(bookName) && !TextUtils.isEmpty(bookPath)) {
                            SharedPreferences pref = mContext.getSharedPreferences("study", MODE_PRIVATE);
                            // Two separate edits, each committed synchronously before the grid is
                            // redrawn.
                            pref.edit().putString("fileName", bookName).commit();
                            pref.edit().putString("filePath", bookPath).commit();
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
            }
        });
        // The adapter uses this launcher to open the book picker, so it must exist before any tile
        // is tapped.
        adapter.setActivityResultLauncher(activityResultLauncher);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiverDownload);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the page ends edit mode and resets the label.
        tv_edit.setText("编辑");
        chooseEdit = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        chooseEdit = false;
        // "同步辅导" scans the "同步学习" folder for .jwfd files, and "智能语音" scans "jwar" for .jwar files.
        // Any other category leaves the grid data unchanged.
        if ("同步辅导".equals(categoryName)) {
            adapter.updateData(getLocalFileList("同步学习", ".jwfd"));
        }
        if ("智能语音".equals(categoryName)) {
            adapter.updateData(getLocalFileList("jwar", ".jwar"));
        }
        // Rescanning can empty the list, so the edit button state is recomputed.
        refreshButton();
        adapter.notifyDataSetChanged();

    }

    private final BroadcastReceiver receiverDownload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("FILE_DOWNLOAD_FINISHED".equals(intent.getAction())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rescans with the same category rules as onResume so a newly downloaded
                        // book appears.
                        if ("同步辅导".equals(categoryName)) {
                            adapter.updateData(getLocalFileList("同步学习", ".jwfd"));
                        }
                        if ("智能语音".equals(categoryName)) {
                            adapter.updateData(getLocalFileList("jwar", ".jwar"));
                        }
                        refreshButton();
                    }
                });
            } else if ("WWJDC_SET_BOOK".equals(intent.getAction())) {
                String bookName = intent.getStringExtra("bookName");
                String bookPath = intent.getStringExtra("path");
                // 别的应用也能发这个广播：只接受课本目录（jwar）里的文件
                String sdPath = MSKTSDUtil.querySDPath();
                // Falls back to primary external storage when no SD path is reported, the same
                // fallback getLocalFileList uses.
                if (TextUtils.isEmpty(sdPath)) {
                    sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                // normalize() collapses "..", so "<sd>/jwar/../x.jwar" becomes "<sd>/x.jwar" and
                // is refused. Path.startsWith compares whole name elements, so "<sd>/jwar2/a.jwar"
                // is refused too.
                if (!TextUtils.isEmpty(bookName) && !TextUtils.isEmpty(bookPath)
                        && new File(bookPath).toPath().normalize().startsWith(new File(sdPath, "jwar").toPath())) {
                    SharedPreferences pref = mContext.getSharedPreferences("study", MODE_PRIVATE);
                    pref.edit().putString("fileName", bookName).commit();
                    pref.edit().putString("filePath", bookPath).commit();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * 6.0动态获取读写权限
     */
    private void requestPermission() {
        // Below Android 6.0 these permissions are granted at install time, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查该权限是否已经获取
            int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            // 权限是否已经 授权 GRANTED---授权 DINIED---拒绝
            if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
                // The user's answer comes back in onRequestPermissionsResult with
                // PERMISSIONS_CODE.
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSIONS_CODE);
                return;
            }
        }
    }

    /**
     * 6.0动态获取系统悬浮窗权限
     */
    private void requestOverlaysPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {  // 判断是否允许该app显示悬浮窗
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                return;
            }
        }
    }

    /**
     * 申请权限结果返回处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Starts true, so a result for another request code, or one with a different length such
        // as an empty array, counts as all granted and shows no dialog.
        boolean haveAllPermission = true;
        if (requestCode == PERMISSIONS_CODE && grantResults.length == PERMISSIONS.length) {
            for (int result : grantResults) {
                Log.e("dz", "result=" + result);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    haveAllPermission = false;
                    break;
                }
            }
        }
        if (!haveAllPermission) {
            showDialog();
            Toast.makeText(this, "请求权限被拒绝", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 申请权限弹窗
     */
    private void showDialog() {
        // Not cancelable, so the user must choose between the settings screen and asking again.
        new AlertDialog.Builder(mContext).setMessage("本应用需要读写存储空间权限，是否去设置？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToAppSetting();
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 权限被永久拒绝时系统不再弹框、立即回报拒绝，这时不再申请，免得对话框反复弹出
                if (ActivityCompat.shouldShowRequestPermissionRationale(FileListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(FileListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermission();
                }
            }
        }).setCancelable(false).show();
    }

    /**
     * 跳转到当前应用的设置界面
     */
    private void goToAppSetting() {
        // Opens this app's system details page. Its result comes back with
        // RESULT_PERMISSIONS_CODE.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, RESULT_PERMISSIONS_CODE);
    }

    /**
     * 获取sdcard的文件夹
     */
    private List<FileDownloaderModel> getLocalFileList(String fileSourceName, String suffix) {
        // Clearing the shared list also changes what the adapter currently holds until the scan
        // finishes.
        localFile.clear();
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String mPath = MSKTSDUtil.querySDPath();
        if (!TextUtils.isEmpty(mPath)) {
            sdPath = mPath;
        }
        // For example, with sdPath "/sdcard", category "同步辅导" and subject "英语", the folder is
        // "/sdcard/同步学习/英语". "智能语音" uses "/sdcard/jwar".
        String otherSdPath = sdPath + "/" + fileSourceName;
        if ("同步辅导".equals(categoryName)) {
            otherSdPath = sdPath + "/" + fileSourceName + "/" + subjectName;
        }
        if ("智能语音".equals(categoryName)) {
            otherSdPath = sdPath + "/" + fileSourceName;
        }
        if (new File(otherSdPath).exists()) {
            File file = new File(otherSdPath);
            File[] childFile = file.listFiles();
            if (childFile != null) {
                getFileName(childFile, suffix);
            }
        }
        // Sorted by file name with String.compareTo, so ordering is case-sensitive and by
        // character code.
        Collections.sort(localFile, new Comparator<FileDownloaderModel>() {

            @Override
            public int compare(FileDownloaderModel lhs, FileDownloaderModel rhs) {
                return lhs.getFileName().compareTo(rhs.getFileName());
            }

        });

        // The add tile is inserted after sorting so it always stays first. A list of size 1
        // therefore means no books were found.
        FileDownloaderModel add = new FileDownloaderModel();
        add.setFileName("添加课本");
        localFile.add(0, add);
        return localFile;
    }

    /**
     * Walks subfolders recursively and keeps files whose lowercased name ends with the suffix.
     * "Book.JWAR" matches ".jwar", and names containing "语文" or "数学" are skipped.
     */
    private void getFileName(File[] file, String suffix) {
        if (file != null)// 先遍历文件夹
        {
            for (File f : file) {
                if (f.isDirectory()) {
                    Log.i("dz", "若是文件目录。继续读1" + f.getName().toString() + f.getPath().toString());
                    // listFiles can return null for an unreadable folder, and the null check at
                    // the top covers that.
                    getFileName(f.listFiles(), suffix);// 递归
                    Log.i("dz", "若是文件目录。继续读2" + f.getName().toString() + f.getPath().toString());
                } else {
                    String fileName = f.getName();
                    //只读取指定后缀且不属于语文、数学的文件
                    if (fileName.toLowerCase().endsWith(suffix) && !fileName.contains("语文") && !fileName.contains("数学")) {
                        String filepath = f.getAbsolutePath();
                        FileDownloaderModel downloadInfo = new FileDownloaderModel();
                        downloadInfo.setPath(filepath);
                        downloadInfo.setFileName(fileName);
                        // Each found file is tagged with the category and subject current at scan
                        // time.
                        downloadInfo.setCategory(categoryName);
                        downloadInfo.setSubject(subjectName);
                        localFile.add(downloadInfo);

                    }
                }
            }
        }
    }

    /**
     * Handles the back controls and the edit toggle. Back reports RESULT_OK only when a book path
     * has been saved.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
            case R.id.rl_back:
                if (!TextUtils.isEmpty(mContext.getSharedPreferences("study", MODE_PRIVATE).getString("filePath", null))) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
            case R.id.tv_edit:
                // The label text itself serves as the edit-mode state: "编辑" means off, "完成" means
                // on.
                if ("编辑".equals(tv_edit.getText().toString())) {
                    tv_edit.setText("完成");
                    chooseEdit = true;
                } else {
                    tv_edit.setText("编辑");
                    chooseEdit = false;
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Created in onCreate and handed to the adapter.
     */
    ActivityResultLauncher activityResultLauncher;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //从应用设置界面返回后的回调
        if (requestCode == RESULT_PERMISSIONS_CODE && resultCode == RESULT_OK && data != null) {
            String bookName = data.getStringExtra("bookName");
            String bookPath = data.getStringExtra("path");
            if (!TextUtils.isEmpty(bookName) && !TextUtils.isEmpty(bookPath)) {
                SharedPreferences pref = mContext.getSharedPreferences("study", MODE_PRIVATE);
                pref.edit().putString("fileName", bookName).commit();
                pref.edit().putString("filePath", bookPath).commit();
                adapter.notifyDataSetChanged();
            }
        }

    }

    private void refreshButton() {
        try {
            // Size 1 or less means only the add tile is present, so editing is disabled and edit
            // mode is left.
            if (adapter.dataSet.size() <= 1) {
                tv_edit.setAlpha(0.3f);
                tv_edit.setEnabled(false);
                chooseEdit = false;
                tv_edit.setText("编辑");
            } else {
                tv_edit.setAlpha(1f);
                tv_edit.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the back button in onClick.
        if (!TextUtils.isEmpty(mContext.getSharedPreferences("study", MODE_PRIVATE).getString("filePath", null))) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }
}
