/*
 * Image load callback: a tag, a position and the local file, or the exception.
 */
package com.common.android.moregame;

import java.io.File;

public interface ImageLoadListener {
    void onSuccess(String tag, int position, File localFile);

    void onFail(Exception e);
}
