/*
 * Holds one textbook list entry. Category and subject can be set but have no getters here, so only
 * the file name and path can be read back.
 */
package com.garsavel.wuweijidanci;

/**
 * 课本列表中的一项：文件名、路径、分类和学科
 */
public class FileDownloaderModel {
    private String fileName;
    private String path;
    private String category;
    private String subject;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
