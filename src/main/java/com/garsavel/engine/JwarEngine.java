/*
 * Wraps the JwarEngineJNI native library to read dictionary packages by category tag and entry
 * index. It keeps two shared instances, each with its own native handle and MediaPlayer, so two
 * packages can be open at once. Item reads pass mHandle to native code and entries parse as JSON.
 * searchKeyWord halves the gall word list and then the ins list, matching the "nm" field and
 * returning the entry's "id". The playVoice methods read audio from the first or second instance,
 * write it to a cache file and hand it to this object's player, which starts once asynchronous
 * preparation finishes.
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

public class JwarEngine {

    /*
     * Used to load the 'JwarEngineJNI' library on application startup.
     */
    static {
        // Runs before the two instance initializers below, because static initializers run in
        // textual order.
        System.loadLibrary("JwarEngineJNI");
    }

    /**
     * Four-character category tags passed to native code to select a section. The "gif ", "mp3 "
     * and "ins " tags carry a trailing space to reach four characters.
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
    public final static String TOP_CLASSIFY_INS = "ins ";
    public final static String TOP_CLASSIFY_GALL = "gall";

    /**
     * Five of the tags above, in a fixed order for callers.
     */
    public static final String[] TOP_CLASSIFY_LIST = {TOP_CLASSIFY_FDC,TOP_CLASSIFY_SDC,TOP_CLASSIFY_WORD,TOP_CLASSIFY_ENGMP3,TOP_CLASSIFY_USAMP3};


    /**
     * Passed as the key argument of nativeOpen each time open() is called.
     */
    private final static String ACCESS_PASSWORD = "z$$1ehE0RS5e3R10OfdTmBIqT2hdYAkI";

    /**
     * First shared instance; getInstance() returns it, and playVoice reads its audio through it.
     */
    private static JwarEngine mJwarEngine = new JwarEngine();

    /**
     * Second shared instance with its own handle, player and temp file; getInstance2() returns it,
     * and playVoice2 reads through it.
     */
    private static JwarEngine mJwarEngine2 = new JwarEngine();

    public static JwarEngine getInstance(){
        return mJwarEngine;
    }

    public static JwarEngine getInstance2(){
        return mJwarEngine2;
    }

    public JwarEngine(){
        mMediaPlayer = new MediaPlayer();
        // Playback begins from this callback, which the prepareAsync() calls in the playVoice
        // methods trigger once preparation ends.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
    }

    /**
     * Audio always comes from getInstance(), whichever object this is called on, but it is played
     * on this object's player. A null read returns silently, and exceptions are printed and
     * swallowed.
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
            // only a fallback, since each later call deletes the previous file.
            File temp = File.createTempFile("artmp", "mp3",context.getExternalCacheDir());
            temp.deleteOnExit();

            // 虚拟文件流
            FileOutputStream fos_temp = new FileOutputStream(temp);
            fos_temp.write(data);
            fos_temp.close();

            // 播放
            FileInputStream fisBolocks = new FileInputStream(temp);
            // reset() returns the player to idle, which setDataSource needs, even while the
            // previous clip is loaded or playing.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(fisBolocks.getFD());
            // 播放器已复制了文件描述符：关闭文件流，并删除上一次播放的虚拟文件
            fisBolocks.close();
            if (mTempFile != null) {
                mTempFile.delete();
            }
            mTempFile = temp;
            // Returns at once; playback starts in the onPrepared listener.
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
     * Same steps as the three-argument form, but installs onCompletionListener after reset() and
     * before the new source, so it can run when this clip finishes. The listener stays set on this
     * object's player after the call.
     */
    public void playVoice(Context context, String itemClass, int index, MediaPlayer.OnCompletionListener onCompletionListener) {
        Log.e("zzj", "type=" + itemClass + "，index=" + index);
        byte[] data = getInstance().getItemData(itemClass, index);
        if (data == null) {
            return;
        }
        // 虚拟文件
        try {
            File temp = File.createTempFile("artmp", "mp3", context.getExternalCacheDir());
            temp.deleteOnExit();

            // 虚拟文件流
            FileOutputStream fos_temp = new FileOutputStream(temp);
            fos_temp.write(data);
            fos_temp.close();

            // 播放
            FileInputStream fisBolocks = new FileInputStream(temp);
            mMediaPlayer.reset();
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setDataSource(fisBolocks.getFD());
            // 播放器已复制了文件描述符：关闭文件流，并删除上一次播放的虚拟文件
            fisBolocks.close();
            if (mTempFile != null) {
                mTempFile.delete();
            }
            mTempFile = temp;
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
     * Reads from getInstance2() but plays on this object's player and temp file. Called on the
     * first instance, it plays second-package audio through the first instance's player.
     */
    public void playVoice2(Context context , String itemClass ,int index){
        Log.e("zzj","type="+itemClass+"，index="+index);
        byte[] data =  getInstance2().getItemData(itemClass,index);
        if (data == null){
            return ;
        }
        // 虚拟文件
        try {
            File temp = File.createTempFile("artmp", "mp3",context.getExternalCacheDir());
            temp.deleteOnExit();

            // 虚拟文件流
            FileOutputStream fos_temp = new FileOutputStream(temp);
            fos_temp.write(data);
            fos_temp.close();

            // 播放
            FileInputStream fisBolocks = new FileInputStream(temp);
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(fisBolocks.getFD());
            // 播放器已复制了文件描述符：关闭文件流，并删除上一次播放的虚拟文件
            fisBolocks.close();
            if (mTempFile != null) {
                mTempFile.delete();
            }
            mTempFile = temp;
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
     * Pauses rather than stops, so the clip stays loaded until the next play call resets the
     * player.
     */
    public void stopVoice(){
        if(mMediaPlayer != null){
            mMediaPlayer.pause();
        }
    }

    /**
     * Frees the player's native resources; the field still refers to the released player.
     */
    public void release(){
        if(mMediaPlayer != null){
            mMediaPlayer.release();
        }
    }

    public int searchKeyWord(String word){
        // Apostrophes are only logged here; the word is compared with them kept.
        if(word.indexOf("'") >= 0){
           Log.e("dz","keyWord = " + word);
        }

        // 先查找gall主单词表，找不到再查找ins 主单词表。
        
        int left = 0;
        // The last index is the total minus one; with 0 entries right is -1 and the loop is
        // skipped. Both lists are assumed to be sorted case-insensitively by "nm".
        int right = getItemTotal(JwarEngine.TOP_CLASSIFY_GALL) -1;
        Log.e("zzj","hight1="+right);
        while(left <= right) {
            // Halves the range; for example, left 0 and right 9 give middle 4.
            int middle = (left + right) >> 1;
            JSONObject jsonObject = getItemObject(JwarEngine.TOP_CLASSIFY_GALL, middle);
            if (jsonObject != null) {
                String strWord = jsonObject.optString("nm");
                if (word.compareToIgnoreCase(strWord) == 0) {
                    // Returns the entry's "id" rather than its index. optInt gives 0 when the
                    // field is missing or not a number.
                    return jsonObject.optInt("id");
                } else if (word.compareToIgnoreCase(strWord) > 0) {
                    left = middle + 1;
                }
                if (word.compareToIgnoreCase(strWord) < 0) {
                    right = middle - 1;
                }
            } else {
                // An entry that cannot be read or parsed is treated as greater than the word, so
                // the search narrows to the lower half.
                right = middle - 1;
            }
        }

        // Reached only when gall had no match; the bounds are reset for the ins list.
        left = 0;
        right = getItemTotal(JwarEngine.TOP_CLASSIFY_INS) -1;
        Log.e("zzj","hight2="+right);
        while(left <= right) {
            int middle = (left + right) >> 1;
            JSONObject jsonObject = getItemObject(JwarEngine.TOP_CLASSIFY_INS, middle);
            if (jsonObject != null) {
                String strWord = jsonObject.optString("nm");
                if (word.compareToIgnoreCase(strWord) == 0) {
                    return jsonObject.optInt("id");
                } else if (word.compareToIgnoreCase(strWord) > 0) {
                    left = middle + 1;
                }
                if (word.compareToIgnoreCase(strWord) < 0) {
                    right = middle - 1;
                }
            } else {
                right = middle - 1;
            }
        }

        // Neither list held the word.
        return -1;
    }

    /**
     * Searches g6wd, not gall or ins, over indexes 0..nt-1, and compares key with headwords that
     * have their apostrophes removed. It returns the index, not the id, or -1 if nothing matches.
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
        // A nonzero handle means success. It overwrites mHandle without closing a handle already
        // held.
        mHandle = nativeOpen(name,ACCESS_PASSWORD);
        return 0 != mHandle;
    }

    public void close(){
        // Zeroing after nativeClose keeps the freed value from being passed again. No check for 0
        // happens first.
        nativeClose(mHandle);
        mHandle = 0;
    }

    public int getPageOddEvenAttr(){
        // Keeps the low four bits of the g4wd attribute; for example, a raw value of 0x23 yields
        // 3.
        return nativeItemAttr(mHandle,TOP_CLASSIFY_FDC) & 0x0f;
    }

    /**
     * searchKeyWord calls this for gall and ins to set its upper bound.
     */
    public int getItemTotal(String tc){
        return nativeItemTotal(mHandle,tc);
    }

    public byte[] getItemData(String tc ,int offset){
        return nativeItemContent(mHandle,tc,offset);
    }

    /**
     * Decodes with the platform default charset and parses one JSON object. A null read returns
     * null, and a parse failure is printed and also returns null.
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
     * Native handle from nativeOpen; 0 means nothing is open. Each of the two shared instances
     * holds its own.
     */
    private long mHandle = 0;

    /**
     * Created in the constructor and reset before each clip.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * The next play call on this object deletes this file after setting its new source.
     */
    private File mTempFile = null; // 正在播放的虚拟文件
}
