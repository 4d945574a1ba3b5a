/*
 * Carries one download's URL, plus the file name, path, MIME type and size that DownloadThread
 * fills in while it downloads.
 */
package com.obvivik.reversetethering.download;

public class DownloadInfo {
    private String url;
    private String path;
    private String fileName;
    private String mimeType;
    /**
     * Holds -1 while the server gives no length; after the transfer it holds the actual length of
     * the file on disk.
     */
    private long size;

    public DownloadInfo(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }
}
