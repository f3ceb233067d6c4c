/*
 * Gson-mapped holder of string config values. The two getters parse the close-button size and
 * alpha into numbers, and return -1 whenever a value is missing, cannot be parsed or is out of
 * range.
 */
package com.common.android.beans;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

/**
 * 缓存的 common_key 配置; 延时单位为秒, 开关为 "true"/"false"
 */
public class CommonKeyBean {
    @SerializedName("interstitial_delay_time")
    public String interstitialDelayTime;
    @SerializedName("video_delay_time")
    public String videoDelayTime;
    @SerializedName("show_fake_close_btn")
    public String showFakeCloseBtn;
    @SerializedName("show_count_down_timer")
    public String showCountDownTimer;
    @SerializedName("ad_close_btn_size")
    public String adCloseBtnSize;
    @SerializedName("ad_close_btn_alpha")
    public String adCloseBtnAlpha;

    /**
     * 关闭按钮大小(dp), 未配置时返回 -1
     */
    public int getAdCloseBtnSize(Context context) {
        float size = parse(adCloseBtnSize);
        // A size of 0 or below also maps to -1, and a fractional size such as 24.7 truncates to
        // 24.
        return size > 0 ? (int) size : -1;
    }

    /**
     * 关闭按钮透明度(0~1), 未配置时返回 -1
     */
    public float getAdCloseBtnAlpha(Context context) {
        float alpha = parse(adCloseBtnAlpha);
        // A value such as 1.5 or -0.2 falls outside 0..1 and yields -1; parse failures already
        // give -1.
        return alpha >= 0 && alpha <= 1 ? alpha : -1;
    }

    private static float parse(String value) {
        try {
            // A null value makes trim throw, and the catch turns that into -1, the same as any
            // malformed number.
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
