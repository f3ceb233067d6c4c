package com.common.android.ads.platform.multiple;

import android.widget.RelativeLayout;

public class SingleRect extends RelativeLayout {
    protected SingleRect() {
        super(null);
    }
}
