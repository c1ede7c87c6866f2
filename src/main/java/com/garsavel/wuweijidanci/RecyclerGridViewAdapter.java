/*
 * Shows locally stored books as a grid in which the first tile opens an external video app for
 * adding books and every other tile selects that book for study. The chosen book's name and path
 * are kept in the "study" SharedPreferences; binding reads them to mark the current book, and
 * deleting that book clears them. Covers are fetched per book from a web list API and loaded with
 * Picasso, and the image view's tag lets a late answer be dropped after the view is reused. Delete
 * icons follow FileListActivity's static edit flag, and a registered iCallBack is told to refresh
 * after each deletion.
 */
package com.garsavel.wuweijidanci;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavel.wuweijidanci.db.WordSudiedDatabase;
import com.garsavel.wuweijidanci.view.ConfirmDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecyclerGridViewAdapter extends RecyclerView.Adapter<RecyclerGridViewAdapter.ViewHolder> {

    /**
     * The entry at index 0 is always drawn as the add-book tile, though its file name is still
     * read and shown as its label.
     */
    protected List<FileDownloaderModel> dataSet = new ArrayList<>();
    private Context mContext;
    /**
     * Used only on API 31 and up to start the video app, so it has to be set before the first tile
     * is tapped there.
     */
    ActivityResultLauncher activityResultLauncher;

    /**
     * Sent as fileTypeId in cover lookups; the value "-1" would leave that filter out.
     */
    String category_id  = "4";

    public RecyclerGridViewAdapter(Context context) {
        mContext = context;
    }

    public void setActivityResultLauncher(ActivityResultLauncher activityResultLauncher) {
        this.activityResultLauncher = activityResultLauncher;
    }

    /**
     * With a null or empty list the data is cleared, but notifyDataSetChanged runs only when
     * appendData has entries to add.
     */
    public void updateData(List dataList) {
        this.dataSet.clear();
        appendData(dataList);
    }
    public void appendData(List dataList) {
        if(dataList==null || dataList.isEmpty()){
            return;
        }

        dataSet.addAll(dataList);
        notifyDataSetChanged();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_gridview, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int pos) {
        if (holder == null) {
            return;
        }
        String fileName = dataSet.get(pos).getFileName();
        final String filePath = dataSet.get(pos).getPath();
        // The label is lower-cased and cut at the first "_isbn", e.g. "Unit1_ISBN978" is shown as
        // "unit1".
        String displayName = fileName.toLowerCase();


        if( displayName.contains("_isbn")){
           int index = displayName.indexOf("_isbn");
            displayName =  displayName.substring(0,index);
        }

        holder.file_name.setText(displayName);
        final ImageView imageView = holder.file_image;
        if(pos==0){
            holder.add_book.setImageResource(R.drawable.add_book);
            holder.add_book.setVisibility(View.VISIBLE);
            holder.file_image.setVisibility(View.GONE);
            holder.delete_img.setVisibility(View.INVISIBLE);

        }else{
            holder.add_book.setVisibility(View.GONE);
            holder.file_image.setVisibility(View.VISIBLE);

            // The tag holds the file name whose cover was last requested, so rebinding the same
            // book makes no new request, and the response handler can tell whether the view still
            // shows that book.
            if (!fileName.equals(holder.file_image.getTag())) {
                holder.file_image.setTag(fileName);

                setImageByFileName(fileName, imageView);
            }

        }
        // Delete icons appear only on book tiles, and only while FileListActivity is in edit mode.
        if (pos!=0) {
            if (FileListActivity.chooseEdit) {
                holder.delete_img.setVisibility(View.VISIBLE);
            } else {
                holder.delete_img.setVisibility(View.INVISIBLE);
            }
        }

        SharedPreferences study = mContext.getSharedPreferences("study", Context.MODE_PRIVATE);
        String savedFileName = study.getString("fileName", null);
        // Marks the book whose path is the saved one; names can contain one another, paths are
        // unique.
        if(savedFileName!=null &&filePath!=null && filePath.equals(study.getString("filePath", null))){
            holder.studying.setVisibility(View.VISIBLE);
        }else{
            holder.studying.setVisibility(View.GONE);
        }


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if(pos==0){
                    Intent intent = new Intent();
                    intent.putExtra("category", "智能同步");
                    intent.putExtra("showTitle", "五维记单词");//指定打开的模块
                    intent.putExtra("subject", FileListActivity.subjectName);

                    // For this ISBN the video app is also limited to primary-school content.
                    if("gmydzdxt".equals(MainActivity.customIsbn)){
                        intent.putExtra("grade","小学");
                    }


                    // The target is an explicit component in another package; if it is not
                    // installed the start throws, and the toast asks the user to install it.
                    intent.setComponent(new ComponentName("com.garsavel.mskt.video",
                            "com.garsavel.mskt.video.MainActivity"));
                    try {
                        // On API 31 and up the result comes back through the list's launcher;
                        // below that with request code 100.
                        if (Build.VERSION.SDK_INT >= 31) {
                            activityResultLauncher.launch(intent);
                        } else {
                            ((Activity)mContext).startActivityForResult(intent, 100);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ToastUtil.showTextToast(mContext, "该功能需要先安装视频App！");
                    }



                }else{
                    // Saving both the name and the path lets later binds mark this tile as the
                    // studied book; the calling activity then gets RESULT_OK and this screen
                    // closes.
                    SharedPreferences study = mContext.getSharedPreferences("study",
                            Context.MODE_PRIVATE);
                    study.edit().putString("fileName", fileName).commit();
                    study.edit().putString("filePath", filePath).commit();

                    ToastUtil.showTextToast(mContext,"设置课本成功！");

                    Activity activity = (Activity) mContext;
                    activity.setResult(Activity.RESULT_OK,null);
                    activity.finish();
                }

            }
        });

        holder.add_book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The add-book icon forwards to the cover's click handler, which at position 0
                // opens the video app.
                imageView.callOnClick();
            }
        });

        holder.delete_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConfirmDialog confirmDialog = new ConfirmDialog(mContext, "确定要删除本地课本吗？", "取消", "删除", new ConfirmDialog.CallBack() {
                    @Override
                    public void CallBack_Sure() {
                        // Removes the entry at the position captured when the tile was bound, then
                        // deletes the book's files on disk.
                        dataSet.remove(pos);
                        String deletePath = filePath;
                        Log.e("pathString", deletePath);
                        File file = new File(deletePath);
                        deleteFolder(file);
                        SharedPreferences study = mContext.getSharedPreferences("study", Context.MODE_PRIVATE);
                        String studyFilePath = study.getString("filePath", null);
                        // The saved book is cleared only when the deleted path is the one being
                        // studied, so no tile stays marked after its files are gone.
                        if(filePath.equals(studyFilePath)){
                            study.edit().remove("fileName").commit();
                            study.edit().remove("filePath").commit();
                        }


                        notifyDataSetChanged();
                        // The owner is told only after the list, the files and the saved study
                        // entry have all been updated.
                        if (callBack != null) {
                            callBack.refresh();
                        }

                    }

                    private void deleteBookByName(String name) {
                        WordSudiedDatabase.getInstance(mContext).getBookDao().deleteByName(name);
                    }

                    @Override
                    public void CallBack_Cancel() {

                    }
                });

                Resources resources = confirmDialog.getContext().getResources();
                // Looks up the platform title divider by name and makes it transparent if this
                // dialog has one; the window background is cleared as well, so only the dialog
                // layout's own drawing shows.
                View titleView = confirmDialog.findViewById(resources.getIdentifier("android:id/titleDivider", null, null));
                if (titleView != null) {
                    titleView.setBackgroundColor(Color.TRANSPARENT);
                }
                confirmDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                confirmDialog.show();


            }
        });

    }


    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Holds the views of one grid cell, found once when the layout is inflated so that binding
     * does not search the view tree again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView file_name;
        private ImageView file_image;
        private ImageView studying;
        private ImageView add_book;
        private ImageView delete_img;

        public ViewHolder(View itemView) {
            super(itemView);
            this.file_name = itemView.findViewById(R.id.file_name);
            this.file_image = itemView.findViewById(R.id.file_image);
            this.studying =  itemView.findViewById(R.id.studying);
            this.add_book =  itemView.findViewById(R.id.add_book);
            this.delete_img =  itemView.findViewById(R.id.delete_img);

        }
    }


    /**
     * Builds the lookup URL step by step; e.g. category "4", ISBN "abc", no series and name "Unit
     * 1" give filelist2?a=1&fileTypeId=4&apkv=abc&needReturnStr=true&keyword=Unit%201.
     */
    void setImageByFileName(String fileName,ImageView imageView){
        String url = "http://api4.bookstore.example/api/download/filelist2?a=1";
        if(!category_id.equals("-1")){
            url +="&fileTypeId="+category_id;
        }
        if(!TextUtils.isEmpty(MainActivity.customIsbn)){
            url +="&apkv="+MainActivity.customIsbn;
        }
        if(!TextUtils.isEmpty(MainActivity.seris)){
            url +="&series="+MainActivity.seris;
        }
        url +="&needReturnStr="+true;
        if(!TextUtils.isEmpty(fileName)){
            url +="&keyword="+Uri.encode(fileName);
        }
        String finalUrl = url;
        Log.e("dz","setImageByFileName url ="+ finalUrl);
        // For this ISBN a bundled default cover is shown and no request is made, although the URL
        // has already been logged.
        if("gmydzdxt".equals(MainActivity.customIsbn)){
            imageView.setImageResource(R.drawable.icon_keben_default);
            return;
        }
        // The request is asynchronous, with a 15-second connect timeout; failures are only logged,
        // and the view keeps whatever image it already had.
        OkHttpUtils.get().url(finalUrl).build().connTimeOut(15000).execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e("dz","setImageByFileName e ="+ e);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.e("dz","setImageByFileName response ="+ response);
                String imageUrl = null;
                try {
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    JSONArray books = data.getJSONArray("list");

                    // When several books match, the last one's imageUrl is kept; an empty list
                    // leaves imageUrl null, and then nothing is loaded.
                    for (int i = 0; i < books.length(); i++) {
                        JSONObject book = books.getJSONObject(i);
                        imageUrl = book.optString("imageUrl");//课本封面图片url
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A book that has no "imageUrl" gives an empty string, not null; it is passed to
                // Picasso as null, which shows the placeholder. An answer that comes after the
                // view was rebound to another book is dropped.
                if(imageUrl!=null && fileName.equals(imageView.getTag())){
                    try {
                    // The memory cache is neither read nor written, so every load fetches the
                    // image again.
                    Picasso.get().load(TextUtils.isEmpty(imageUrl) ? null : imageUrl).placeholder(R.drawable.yingyu).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                        }
                    });
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });




    }

      /**
       * Removes a file or a whole directory tree: children are deleted depth-first, then the path
       * itself. A path that does not exist returns true; otherwise the result is that of the final
       * delete call.
       */
      public static boolean deleteFolder(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                // listFiles gives null on an I/O error, and then only the directory itself is
                // attempted.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        deleteFolder(files[i]);
                    }
                }
            }
            if (file.delete() == true) {
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }

    }


    /**
     * Registers the owner that is told to refresh after a confirmed deletion.
     */
    public void setCallBack(iCallBack callBack) {
        this.callBack = callBack;
    }

    iCallBack callBack;
    interface iCallBack{
        void refresh();
    }



}
