/*
 * Plain public-field holder for a status string, an int value and a message, all three set by the
 * constructor.
 */
package com.common.android.beans;

/**
 * 吹麦克风检测状态: OK / BLOWED / FAILED
 */
public class BlowingBean {
    public String status;
    public int value;
    public String message;

    public BlowingBean(String status, int value, String message) {
        this.status = status;
        this.value = value;
        this.message = message;
    }
}
