/*
 * Wraps the JwarEngineJNI native library to read a dictionary package by category tag and entry
 * index, parse entries as JSON, search headwords and play MP3 entries. open() stores a native
 * handle in mHandle, and every item read passes that handle to native code; the handle is 0 before
 * open() and again after close(). The word searches halve the g6wd index range and compare each
 * entry's "nm" field while ignoring case. Audio bytes are written to a cache file and handed to a
 * single MediaPlayer, which starts by itself once asynchronous preparation ends.
 */
package com.garsavel.engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class JwarCidianEngine  {

    /*
     * Used to load the 'JwarEngineJNI' library on application startup.
     */
    static {
        // Static initializers run in textual order, so the library is loaded before the
        // mJwarEngine instance below is created.
        System.loadLibrary("JwarEngineJNI");
    }

    /**
     * Category tags that native code uses to pick a section of the package. The "gif " and "mp3 "
     * tags carry a trailing space, which makes them four characters like the rest.
     */
    public final static String TOP_CLASSIFY_WORD = "word";
    public final static String TOP_CLASSIFY_FDC = "g4wd";
    public final static String TOP_CLASSIFY_JJIE = "jjie";
    public final static String TOP_CLASSIFY_PD = "pind";
    public final static String TOP_CLASSIFY_SDC = "g6wd";
    public final static String TOP_CLASSIFY_USAMP3 = "pusa";
    public final static String TOP_CLASSIFY_ENGMP3 = "peng";
    public final static String TOP_CLASSIFY_LJ = "exmp";
    public final static String TOP_CLASSIFY_KWLD = "kwld";
    public final static String TOP_CLASSIFY_GIF = "gif ";
    public final static String TOP_CLASSIFY_MP3 = "mp3 ";

    /**
     * Five of the tags above, grouped in this fixed order for callers.
     */
    public static final String[] TOP_CLASSIFY_LIST = {TOP_CLASSIFY_FDC,TOP_CLASSIFY_SDC,
            TOP_CLASSIFY_WORD,TOP_CLASSIFY_ENGMP3,TOP_CLASSIFY_USAMP3};


    /**
     * Passed as the key argument of nativeOpen on every open() call.
     */
    private final static String ACCESS_PASSWORD = "z$$1ehE0RS5e3R10OfdTmBIqT2hdYAkI";

    /**
     * Created eagerly. The constructor is still public, so other instances with their own handle
     * and player can exist, but playVoice always reads its data through this one.
     */
    private static JwarCidianEngine mJwarEngine = new JwarCidianEngine();
    /**
     * One player is reused for every clip. reset() before each new source returns it to the idle
     * state.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Keeps the last clip's file, so the next playVoice can delete it once the new source is set.
     */
    private File mTempFile = null; // 正在播放的虚拟文件

    public static JwarCidianEngine getInstance(){
        return mJwarEngine;
    }

    public JwarCidianEngine(){
        mMediaPlayer = new MediaPlayer();
        // Starting playback in onPrepared pairs with prepareAsync() in playVoice: playback begins
        // when preparation finishes, and the caller is not blocked.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
    }

    /**
     * Reads entry index of category itemClass from the shared instance and plays it. A null read
     * returns silently, and each I/O or player-state exception is printed and swallowed, so the
     * caller gets no sign of failure.
     */
    public void playVoice(Context context , String itemClass ,int index){
        Log.e("zzj","type="+itemClass+"，index="+index);
        byte[] data =  getInstance().getItemData(itemClass,index);
        if (data == null){
            return ;
        }
        // 虚拟文件
        try {
            // The name is "artmp", then random digits, then "mp3", with no dot. deleteOnExit is
            // only a fallback, because each later call deletes the previous file.
            File temp = File.createTempFile("artmp", "mp3",context.getExternalCacheDir());
            temp.deleteOnExit();

            // 虚拟文件流
            FileOutputStream fos_temp = new FileOutputStream(temp);
            fos_temp.write(data);
            fos_temp.close();

            // 播放
            FileInputStream fisBolocks = new FileInputStream(temp);
            // The player may still hold or play the previous clip, and setDataSource is only
            // accepted in the idle state that reset() restores.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(fisBolocks.getFD());
            // 播放器已复制了文件描述符：关闭文件流，并删除上一次播放的虚拟文件
            fisBolocks.close();
            if (mTempFile != null) {
                mTempFile.delete();
            }
            mTempFile = temp;
            // Returns at once; the listener set in the constructor starts playback.
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses rather than stops, so the clip stays loaded until the next playVoice resets the
     * player.
     */
    public void stopVoice(){
        if(mMediaPlayer != null){
            mMediaPlayer.pause();
        }
    }

    /**
     * Frees the player's native resources; the field still refers to the released player
     * afterwards.
     */
    public void release(){
        if(mMediaPlayer != null){
            mMediaPlayer.release();
        }
    }

    // 在g6wd词条中二分查找，返回索引，找不到返回-1
    public int searchKeyWord(int nt,String key){
        // A key containing an apostrophe has every apostrophe removed and is matched against
        // headwords stripped the same way, so "don't" matches an entry "don't" or "dont". nt is
        // the count of g6wd entries, for example from getItemTotal(TOP_CLASSIFY_SDC), and the
        // halving assumes the entries are sorted case-insensitively by "nm".
        if(key.indexOf("'") >= 0){
            return searchKeyWordRemoveQuote(nt,key.replace("'",""));
        }else{
            int left = 0;
            int right = nt -1;
            while (left <= right){
                // Shifting right by one halves the sum; for example, left 0 and right 9 give
                // middle 4.
                int middle = (left + right) >> 1;
                JSONObject jsonObject = getItemObject(TOP_CLASSIFY_SDC,middle);
                if(jsonObject != null){
                    String strWord = jsonObject.optString("nm");
                    // Compares char by char after case folding. "apple" against "Apple" gives 0,
                    // and "b" against "apple" is positive, which moves left past middle.
                    if(key.compareToIgnoreCase(strWord) == 0){
                        return middle;
                    }else if(key.compareToIgnoreCase(strWord) > 0){
                        left = middle +1;
                    }
                    if(key.compareToIgnoreCase(strWord) < 0){
                        right = middle -1;
                    }
                }else{
                    // An entry that cannot be read or parsed is treated as greater than the key,
                    // so the search continues in the lower half.
                    right = middle - 1;
                }
            }
            return -1;
        }
    }

    /**
     * Same halving over g6wd indexes 0..nt-1 as searchKeyWord, but apostrophes are removed from
     * each headword before comparing. The caller passes a key that is already stripped, and the
     * method returns the index or -1.
     */
    public int searchKeyWordRemoveQuote(int nt,String key){
        int left = 0;
        int right = nt -1;
        while (left <= right){
            int middle = (left + right) >> 1;
            JSONObject jsonObject = getItemObject(TOP_CLASSIFY_SDC,middle);
            if(jsonObject != null){
                String strWord = jsonObject.optString("nm").replace("'","");
                if(key.compareToIgnoreCase(strWord) == 0){
                    return middle;
                }else if(key.compareToIgnoreCase(strWord) > 0){
                    left = middle +1;
                }
                if(key.compareToIgnoreCase(strWord) < 0){
                    right = middle -1;
                }
            }else{
                right = middle - 1;
            }
        }
        return -1;
    }


    /**
     * A native method that is implemented by the 'JwarEngineJNI' native library,
     * which is packaged with this application.
     */
    private native long nativeOpen(String name, String key);
    private native void nativeClose(long handle);

    private native int nativeItemAttr(long handle,String key);
    private native int nativeItemTotal(long handle,String type);
    private native byte[] nativeItemContent(long handle,String type,int index);

    /**
     * @param name
     * @return if return true mean successfully
     */
    public boolean open(String name){
        // A nonzero handle means success. It overwrites mHandle without closing a handle that is
        // already held.
        mHandle = nativeOpen(name,ACCESS_PASSWORD);
        return 0 != mHandle;
    }

    public void close(){
        // Zeroing mHandle after nativeClose keeps the freed value from being passed again. close()
        // itself does not check for 0 before calling native code.
        nativeClose(mHandle);
        mHandle = 0;
    }

    public int getPageOddEvenAttr(){
        // Keeps only the low four bits of the g4wd attribute; for example, a raw value of 0x23
        // yields 3.
        return nativeItemAttr(mHandle,TOP_CLASSIFY_FDC) & 0x0f;
    }

    /**
     * Number of entries in category tc; searchKeyWord expects this for g6wd as its nt argument.
     */
    public int getItemTotal(String tc){
        return nativeItemTotal(mHandle,tc);
    }
    public byte[] getItemData(String tc ,int offset){
        return nativeItemContent(mHandle,tc,offset);
    }

    /**
     * Decodes the bytes with the platform default charset and parses them as one JSON object. A
     * null read gives null, and a parse failure is printed and also gives null.
     */
    public JSONObject getItemObject(String tc ,int offset){
        byte[] bytes =  nativeItemContent(mHandle,tc,offset);
        if(bytes == null){
            return null;
        }
        String jsonString = new String(bytes);
        JSONObject obj = null;
        try {
            obj = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }


    /**
     * Native handle from nativeOpen; 0 means no package is open.
     */
    private long mHandle = 0;
}
