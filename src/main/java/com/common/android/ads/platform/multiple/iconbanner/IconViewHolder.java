/*
 * Holds one banner item's icon and sizes it for the device when the holder is created. The icon is
 * 80 dp on tablets and 40 dp elsewhere, and that pixel value is used for both its height and its
 * layout weight.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.R;
import com.common.android.ads.tools.AdsTools;

public class IconViewHolder extends RecyclerView.ViewHolder {
    ImageView icon;
    int iconSize = 0;
    int iconWeight = 0;

    public IconViewHolder(View itemView) {
        super(itemView);
        // Must run before the layout params below, which read the computed size. The icon's params
        // are cast to LinearLayout.LayoutParams, so its parent in the item layout must be a
        // LinearLayout.
        initSize(itemView.getContext());
        this.icon = (ImageView) itemView.findViewById(R.id.icon);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.icon.getLayoutParams();
        params.weight = this.iconWeight;
        params.height = this.iconSize;
    }

    private void initSize(Context context) {
        if (AdsTools.isTablet(context)) {
            // Converts dp to pixels and truncates the result; for example, 40 dp at density 3.0
            // gives 120 px.
            this.iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0f, context.getResources().getDisplayMetrics());
        } else {
            this.iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, context.getResources().getDisplayMetrics());
        }
        this.iconWeight = this.iconSize;
    }
}
