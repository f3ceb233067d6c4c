/*
 * Public-field holder of a button image and its list of app entries.
 */
package com.common.android.moregame;

import java.util.List;

public class MoreGameBean {
    public String btn_img;
    public List<AppsBean> apps;
}
