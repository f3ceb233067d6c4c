// Stand-in for PRDownloader (com.downloader): entry point; needs no initialize().
package com.downloader;

public class PRDownloader {
    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
