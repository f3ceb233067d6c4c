// Stand-in for PRDownloader (com.downloader): download result callbacks (run on the main thread).
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
