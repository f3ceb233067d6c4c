/*
 * Looks up the stored native ad for the UNIT_ID extra and shows a full-screen black layout with a
 * close button in the top-right corner. Closing by the button or by back goes through close, which
 * notifies the ad's owner with the unit id and finishes the activity.
 */
package com.common.android.ads.platform.multiple.admobnative;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.common.android.ads.tools.AdsTools;

/**
 * 全屏展示AdmobNativeAdManager中保存的原生广告（"UNIT_ID"），关闭时通知广告的所有者
 */
public class AdmobNativeInterstitialActivity extends Activity {
    private String unitId;
    private NativeAdInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unitId = getIntent().getStringExtra("UNIT_ID");
        info = AdmobNativeAdManager.getInstance().getNativeAd(unitId);
        // With nothing stored for the id, or no id at all, the activity finishes at once; the
        // return skips building the layout.
        if (info == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        ImageView close = new ImageView(this);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // 40 dp converted to pixels, used for both the width and the height of the button.
        int size = (int) AdsTools.convertDpToPixel(40);
        root.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        NativeAdInfo closed = info;
        // Cleared before notifying, so a second close, such as a back press after the button, does
        // not tell the owner twice.
        info = null;
        if (closed != null && closed.getOwner() != null) {
            closed.getOwner().onNativeAdClosed(unitId);
        }
        finish();
    }
}
