/*
 * Implements the BaseEngine operations over the JwfdEngineJNI native library. open() obtains a
 * native handle for a file, and every getter forwards that handle, plus an entry path where one is
 * taken, to a matching native call that returns raw bytes. mHandle is the only state. open()
 * closes any handle already held, and close() does nothing when none is open, so repeated open and
 * close calls are tolerated.
 */
package com.garsavel.engine;

public class JwfdEngine extends BaseEngine {

    /*
     * Used to load the 'JwfdEngineJNI' library on application startup.
     */
    static {
        System.loadLibrary("JwfdEngineJNI");
    }

    /**
     * Native handle; 0 means closed, and isOpen() tests exactly that.
     */
    private long mHandle = 0;

    /**
     * @param name
     * @return if return true mean successfully
     */
    @Override
    public boolean open(String name) {
        // Closing first releases the handle from an earlier open(), so reopening does not leave it
        // behind.
        close();
        // Passes a fixed key string and a fixed numeric argument to native open; a zero return
        // means failure.
        mHandle = nativeOpen(name,"**3450982!!!UKX!@#$-=-**",-1981399254);
        return 0 != mHandle;
    }

    @Override
    public boolean isOpen() {
        return 0 != mHandle;
    }

    @Override
    public void close() {
        // The guard makes a second close(), or one before open(), a no-op.
        if (0 != mHandle){
            nativeClose(mHandle);
            mHandle = 0;
        }
    }

    @Override
    public byte[] getCoverImg() {
        // Before a successful open(), this and every getter below pass handle 0 to native code.
        return nativeGetCoverImg(mHandle);
    }

    @Override
    public byte[] getPublishXml() {
        return nativeGetPublishXml(mHandle);
    }

    @Override
    public byte[] getMenuXml() {
        return nativeGetMenuXml(mHandle);
    }

    @Override
    public byte[] getSynXml(String path){
        return nativeGetSynXml(mHandle,path);
    }
    @Override
    public byte[] getSynJpg(String path){
        return nativeGetSynJpg(mHandle,path);
    }
    @Override
    public byte[] getSynPng(String path){
        return nativeGetSynPng(mHandle,path);
    }
    @Override
    public byte[] getSynMp3(String path){
        return nativeGetSynMp3(mHandle,path);
    }

    @Override
    public byte[] getCRXml(String path){
        return nativeGetCRXml(mHandle,path);
    }
    @Override
    public byte[] getCRJpg(String path){
        return nativeGetCRJpg(mHandle,path);
    }
    @Override
    public byte[] getCRPng(String path){
        return nativeGetCRPng(mHandle,path);
    }
    @Override
    public byte[] getCRMp3(String path){
        return nativeGetCRMp3(mHandle,path);
    }

    /**
     * The third parameter is a long, so the int literal passed in open() is widened with its sign
     * kept.
     */
    private native long nativeOpen(String fileName, String key,long iv);

    private native void nativeClose(long handle);

    private native byte[] nativeGetCoverImg(long handle);

    private native byte[] nativeGetPublishXml(long handle);
    private native byte[] nativeGetMenuXml(long handle);

    private native byte[] nativeGetSynXml(long handle,String path);
    private native byte[] nativeGetSynJpg(long handle,String path);
    private native byte[] nativeGetSynPng(long handle,String path);
    private native byte[] nativeGetSynMp3(long handle,String path);

    private native byte[] nativeGetCRXml(long handle,String path);
    private native byte[] nativeGetCRJpg(long handle,String path);
    private native byte[] nativeGetCRPng(long handle,String path);
    private native byte[] nativeGetCRMp3(long handle,String path);
}
