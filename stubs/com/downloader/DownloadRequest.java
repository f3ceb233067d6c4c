// Stand-in for PRDownloader (com.downloader): a real HTTP GET on a worker thread (redirects followed), streamed to a
// temp file then renamed to dirPath/fileName; callbacks are posted to the main thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final int MAX_REDIRECTS = 10;
    private static final int TIMEOUT_MILLIS = 20000;

    private final String url;
    private final String dirPath;
    private final String fileName;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public int start(final OnDownloadListener listener) {
        // Ids come from a process-wide counter that starts at 1, but this stub keeps no record of
        // them, so nothing can pause or cancel a download by id, as PRDownloader.cancel allows.
        final int id = NEXT_ID.incrementAndGet();
        new Thread(() -> {
            String error;
            try {
                error = download();
            } catch (IOException e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            Log.d("PRDownloader", "#" + id + " " + url + " -> " + (error == null ? "done" : error));
            final String message = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (message == null) {
                    listener.onDownloadComplete();
                } else {
                    listener.onError(new Error(message));
                }
            });
        }, "PRDownloader-" + id).start();
        return id;
    }

    // null on success, else the HTTP error text
    private String download() throws IOException {
        File dir = new File(dirPath);
        dir.mkdirs();
        File temp = new File(dir, fileName + ".temp");
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            for (int i = 0; ; i++) {
                conn = (HttpURLConnection) u.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                if (code / 100 != 3 || location == null || i >= MAX_REDIRECTS) {
                    break;
                }
                u = new URL(u, location);
                conn.disconnect();
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                String msg = conn.getResponseMessage();
                return ("HTTP " + code + " " + (msg == null ? "" : msg)).trim();
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            }
            File target = new File(dir, fileName);
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("cannot rename " + temp + " to " + target);
            }
            return null;
        } finally {
            temp.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
