/*
 * A base engine for opening a packaged book file and reading its cover, publish XML and menu XML,
 * plus XML, JPEG, PNG and MP3 entries by path in two groups. Every method here returns false, null
 * or nothing, so a subclass overrides the ones it supports.
 */
package com.garsavel.engine;

public class BaseEngine {
    public boolean open(String path){return false;}
    public boolean isOpen(){return false;}
    public void close(){}

    public byte[] getCoverImg(){return null;}
    public byte[] getPublishXml(){return null;}
    public byte[] getMenuXml(){return null;}

    public byte[] getSynXml(String path){return null;}
    public byte[] getSynJpg(String path){return null;}
    public byte[] getSynPng(String path){return null;}
    public byte[] getSynMp3(String path){return null;}

    public byte[] getCRXml(String path){return null;}
    public byte[] getCRJpg(String path){return null;}
    public byte[] getCRPng(String path){return null;}
    public byte[] getCRMp3(String path){return null;}

}
