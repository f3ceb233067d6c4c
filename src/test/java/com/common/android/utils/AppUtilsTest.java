/*
 * Plain JUnit test of URL file-extension extraction; it needs no SdkTestCase setup.
 */
package com.common.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppUtilsTest {

    /** 缓存文件名的扩展名: 与插屏 Activity 找缓存文件的规则一致 (最后一段路径, 最后一个 '.' 起, 小写) */
    @Test
    public void fileExtensionOfCachedCreatives() {
        // The dot in the v1.2 folder is ignored, and Promo.PNG gives .png.
        assertEquals(".png", AppUtils.getFileExtFromUrl("https://cdn.example.com/v1.2/Promo.PNG"));
        assertEquals(".mp4", AppUtils.getFileExtFromUrl("https://cdn.example.com/a.b.mp4"));
        // The only dot sits in a folder segment, so the result is empty.
        assertEquals("", AppUtils.getFileExtFromUrl("https://cdn.example.com/v1.2/promo"));
    }
}
