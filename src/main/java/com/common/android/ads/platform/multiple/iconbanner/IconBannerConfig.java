/*
 * Gson model of the banner JSON, holding the list of apps under "apps" and the button image under
 * "btn_img".
 */
package com.common.android.ads.platform.multiple.iconbanner;

import com.common.android.moregame.AppsBean;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class IconBannerConfig {
    @SerializedName("apps")
    public List<AppsBean> apps = new ArrayList();
    @SerializedName("btn_img")
    public String btnImage;
}
