/*
 * Activity whose UI is built in code: a centred white panel over a tinted full-screen backdrop,
 * with a close label and a scrolling three-column grid of MoreGames icons loaded from local files.
 * Tapping icon i calls clickedMoreGameButton(i), and the close label finishes the activity. When
 * the activity is destroyed because it is finishing, MoreGames is notified that the panel closed.
 * If no MoreGames instance exists, the activity finishes straight away.
 */
package com.common.android.moregame;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.android.moregame.moregameanimation.MoreGameAnimation;

import java.io.File;
import java.util.ArrayList;

/**
 * 显示 MoreGames 已下载的图标，点击图标跳转商店
 */
public class MoreGamesActivityForJNI extends Activity {

    private static final int COLUMNS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final MoreGames moreGames = MoreGames.getInstance();
        if (moreGames == null) {
            finish();
            return;
        }
        // Sizes are given in dp and converted to pixels: at density 2.0 the icons are 144 px and
        // the padding 24 px.
        float density = getResources().getDisplayMetrics().density;
        int iconSize = (int) (72 * density);
        int pad = (int) (12 * density);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x99000000);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(pad, pad, pad, pad);

        TextView close = new TextView(this);
        close.setText("\u2715");
        close.setTextSize(20);
        close.setTextColor(Color.DKGRAY);
        close.setPadding(pad, 0, 0, pad);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.gravity = Gravity.END;
        panel.addView(close, closeParams);

        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(COLUMNS);
        ArrayList<String> paths = moreGames.getIconsPath();
        for (int i = 0; i < paths.size(); i++) {
            // The captured index matches the icon's position in getIconsPath, and
            // clickedMoreGameButton receives that index.
            final int index = i;
            ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreGames.clickedMoreGameButton(index);
                }
            });
            // Glide loads each file asynchronously into its view, tied to this activity's
            // lifecycle.
            Glide.with(this).load(new File(paths.get(i))).into(icon);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = iconSize;
            params.height = iconSize;
            // Half the padding on each side leaves a full pad between neighbouring icons.
            params.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
            grid.addView(icon, params);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(grid);
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // The bounce plays only when the "an" extra equals the ordinal of MGAT_BOUNCE. A missing
        // extra reads as -1, which matches no ordinal, so nothing plays.
        if (getIntent().getIntExtra("an", -1) == MoreGameAnimation.MGAT_BOUNCE.ordinal()) {
            // Scales the panel up from zero around its centre over 600 ms, with a bounce
            // interpolator.
            ScaleAnimation bounce = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            bounce.setDuration(600);
            bounce.setInterpolator(new BounceInterpolator());
            panel.startAnimation(bounce);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MoreGames moreGames = MoreGames.getInstance();
        // isFinishing tells a real close apart from other destroys, such as a configuration
        // change, so notifyMoreGamesClosed runs only on a real close.
        if (isFinishing() && moreGames != null) {
            moreGames.notifyMoreGamesClosed();
        }
    }
}
