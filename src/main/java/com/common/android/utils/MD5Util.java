/*
 * Passes the string straight to CryptoUtils.md5 for hashing and adds nothing of its own.
 */
package com.common.android.utils;

import com.common.android.backup.CryptoUtils;

public class MD5Util {
    /**
     * 小写十六进制 MD5, 用作缓存文件名
     */
    public static String encodeByMD5(String text) {
        return CryptoUtils.md5(text);
    }
}
