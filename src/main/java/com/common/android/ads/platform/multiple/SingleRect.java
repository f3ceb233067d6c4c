/*
 * RelativeLayout subclass whose protected constructor limits creation to this package and to
 * subclasses.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.widget.RelativeLayout;

public class SingleRect extends RelativeLayout {
    protected SingleRect(Context context) {
        super(context);
    }
}
