// Stand-in for PRDownloader (com.downloader): a failed download ("HTTP <code> <message>" or the I/O error's message).
package com.downloader;

public class Error {
    private final String serverErrorMessage;

    Error(String message) {
        serverErrorMessage = message;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }
}
