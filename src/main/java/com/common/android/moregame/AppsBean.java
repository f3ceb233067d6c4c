/*
 * Public-field holder of one app entry: its icon, icon name and bundle ID.
 */
package com.common.android.moregame;

public class AppsBean {
    public String icon;
    public String icon_name;
    public String bundle_id;
}
