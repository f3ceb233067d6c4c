/*
 * Supplies an endless, repeating list of cached app icons to the banner. getItemCount reports
 * Integer.MAX_VALUE, so the scrolling list has no practical end, and each adapter position is
 * folded back onto the real icons by taking it modulo the icon count. Items are sized so that a
 * fixed number of them fill the parent's width, and a click reports the real icon index to the
 * registered listener.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.common.android.R;
import com.common.android.ads.tools.AdsTools;

import java.io.File;

public class IconBannerAdapter extends RecyclerView.Adapter<IconViewHolder> {
    private Context context;
    private IconBannerData bannerData;
    private OnItemClickListener itemClickListener = null;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public IconBannerAdapter(Context context, IconBannerData data) {
        this.context = context;
        this.bannerData = data;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public int getVisibleCount() {
        // The number of items that fit across the banner: 8 on tablets and 6 otherwise.
        return AdsTools.isTablet(context) ? 8 : 6;
    }

    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        IconViewHolder viewHolder = new IconViewHolder(LayoutInflater.from(context).inflate(R.layout.img_list_item, parent, false));
        // For example, on a phone with a 720 px parent, each item is 720 / 6 = 120 px wide.
        viewHolder.itemView.getLayoutParams().width = parent.getWidth() / getVisibleCount();
        return viewHolder;
    }

    public void onBindViewHolder(IconViewHolder holder, int position) {
        int clickIndex = 0;
        if (holder.icon != null) {
            if (this.bannerData != null && this.bannerData.appIconPaths.size() > 0) {
                // For example, with 5 icons, position 12 maps to icon 2. The map is keyed by the
                // app's index, so this index is used directly as the lookup key.
                clickIndex = position % this.bannerData.appIconPaths.size();
            }
            // The click reports this folded index rather than the adapter position, so it matches
            // the order of config.apps that IconBannerManager.openAppMarket indexes into.
            final int finalClickIndex = clickIndex;
            // Loads the cached file from local storage and rounds its corners with a radius of 15
            // px.
            Glide.with(this.context).load(new File(this.bannerData.appIconPaths.get(clickIndex))).apply(new RequestOptions().transform(new RoundedCorners(15))).into(holder.icon);
            holder.icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (IconBannerAdapter.this.itemClickListener != null) {
                        IconBannerAdapter.this.itemClickListener.onItemClick(v, finalClickIndex);
                    }
                }
            });
        }
    }

    public int getItemCount() {
        // A very large count lets the auto-scroll keep advancing without reaching the end of the
        // list.
        return Integer.MAX_VALUE;
    }
}
