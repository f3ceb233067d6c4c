package com.common.android.ads.platform.multiple.videonative;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.ads.base.AdsEventReporter;
import com.common.android.ads.base.BaseAdapter;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.beans.CommonKeyBean;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.io.File;
import java.lang.ref.WeakReference;

public class DfpCustomCrossImageInterstitialActivity extends AppCompatActivity {

    private String unitId = null;
    private CreativeHolder nativeBean = null;
    private int timeIncrement = -1;
    private int accumulatedTime = 0;
    /**
     * Stays 0 until the image is put on screen, so getViewTime reports -1 for an ad that was never
     * shown.
     */
    private long shownAtMillis = 0;
    /**
     * Counts each onResume. View time is reported only while the count is below 2, that is, when
     * the activity was resumed just once.
     */
    private int resumeCount = 0;
    private String imageName = "";
    private ViewGroup contentContainer;
    private ImageView imageView;
    private ImageView closeButton = null;
    private ActivityHandler closeHandler = null;
    /**
     * Set only by scheduleWindowClose after a click, so onPause clears the activity record only on
     * the click-to-close path.
     */
    private boolean windowClosing = false;

    @Override
    public void onBackPressed() {
        // A back press is ignored until showCloseButton has made the button visible; only then
        // does the activity close and report interstitial_closed.
        if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            reportClosed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unitId = getIntent().getStringExtra("UNIT_ID");
        if (TextUtils.isEmpty(unitId)) {
            //exit
            closeWithReason("mUnitID_Null");
            return;
        }

        // The unit id is also the key under which the holder was stored in CreativeStore.
        nativeBean = CreativeStore.getInstance().getCreative(unitId);
        if (nativeBean != null) {
            showNativeAd(nativeBean.getNativeAd());
        } else {
            //exit
            closeWithReason("NativeBean_Null");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs for every way the activity ends once a holder was found, including the close
        // button, the back press, the click path and the failure exits in showNativeAd.
        if (nativeBean != null && nativeBean.getTarget() != null) {
            nativeBean.getTarget().onCreativeClosed(unitId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (windowClosing) {
            CustomActivityManager.getInstance().clearRecord();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCount++;
    }

    private void scheduleCloseButton() {
        String commonKeyValue = InternalInterfaceManager.getInstance().getCommonKeyValue();
        if (closeHandler == null) {
            closeHandler = new ActivityHandler(this);
        }

        // The default is 4500 ms. interstitialDelayTime is in seconds and may hold a fraction:
        // "2.5" becomes 2500 ms. An empty value, "-1", a value that cannot be parsed, or any
        // negative result such as "-2" becoming -2000 all fall back to 4500.
        long delay = 4500;
        if (!TextUtils.isEmpty(commonKeyValue)) {
            CommonKeyBean commonKeyBean = AppUtils.fromJson(commonKeyValue, CommonKeyBean.class);
            if (commonKeyBean != null) {
                if (!TextUtils.isEmpty(commonKeyBean.interstitialDelayTime) && !"-1".equals(commonKeyBean.interstitialDelayTime)) {
                    try {
                        delay = (long) (1000 * Float.parseFloat(commonKeyBean.interstitialDelayTime));
                    } catch (Exception e) {
                        TLog.e("InterstitialLog", e.getMessage());
                        delay = 4500;
                    }
                    delay = delay < 0 ? 4500 : delay;
                }
            }
        }

        // The runnable does not touch the button itself. It sends message 80002, which
        // ActivityHandler handles only while the activity is still reachable through its weak
        // reference.
        closeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TLog.d("House", "sned MSG_VIDEO_ADS_SHOW_CLOSE");
                closeHandler.sendEmptyMessage(80002);
            }
        }, delay);
    }

    private void reportClosed() {
        Bundle bundle = new Bundle();
        bundle.putString("ads_id", unitId);
        bundle.putString("name", imageName);

        // An empty view_time means the time could not be measured, either because the image was
        // never shown or because the activity was resumed more than once.
        String viewTime = "";
        if (getViewTime() != -1) {
            viewTime = getViewTime() + "";
        }
        if (!TextUtils.isEmpty(viewTime)) {
            TLog.d("InterstitialLog", "Image View time = " + viewTime + "s");
        } else {
            TLog.d("InterstitialLog", "InValid View time , Image resumed more times");
        }

        bundle.putString("view_time", viewTime);
        AdsEventReporter.sendEventToFirebase("interstitial_closed", bundle);
    }

    /**
     * Whole seconds, rounded down by integer division: 7900 ms gives 7. It is -1 when
     * shownAtMillis was never set or resumeCount is 2 or more.
     */
    private long getViewTime() {
        long viewTime = -1;
        if (resumeCount < 2 && shownAtMillis != 0) {
            viewTime = (System.currentTimeMillis() - shownAtMillis) / 1000;
            TLog.d("InterstitialLog", "Image view total time = " + viewTime + "s");
        }

        return viewTime;
    }

    private void removeTempContainer() {
        //remove temp
        contentContainer = findViewById(android.R.id.content);
        if (contentContainer != null) {
            final View contentView = contentContainer.findViewById(R.id.tmpAdsContainer);
            if (contentView != null) {
                contentContainer.removeView(contentView);
            }
        }
    }

    private void showCloseButton() {
        if (closeButton != null) {
            TLog.d("House", "closeBtn is not null");
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports ci_ads_show_exception with the reason, then on the main looper resets
     * BaseAdapter.initialized and finishes 300 ms later.
     */
    private void closeWithReason(String reason) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(reason)) {
            bundle.putString("reason", reason);
        }
        AdsEventReporter.sendEventToFirebase("ci_ads_show_exception", bundle);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseAdapter.initialized = false;
                finish();
            }
        }, 300);
    }

    private void scheduleWindowClose() {
        windowClosing = true;
        // closeHandler is created in scheduleCloseButton, which showNativeAd calls first, so it
        // exists on the click path. If it is missing, nothing is posted and the activity stays
        // open.
        if (closeHandler != null) {
            closeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TLog.d("House","sned Constants.MSG_IMAGE_ADS_WINDOW_CLOSE");
                    // Message 80004 makes ActivityHandler call finish, so the activity closes 500
                    // ms after the click has been handled.
                    closeHandler.sendEmptyMessage(80004);
                }
            }, 500);
        }
    }
    private void showNativeAd(NativeCustomFormatAd nativeAd) {
        // This runs before the null check, so the close-button message is still posted on the
        // failure paths. showCloseButton then does nothing, because closeButton was never set.
        scheduleCloseButton();
        if (nativeAd == null) {
            //exit
            closeWithReason("nativeAd_null");
            return;
        }

        //reset full screen layout
        contentContainer = findViewById(android.R.id.content);
        if (contentContainer != null) {
            removeTempContainer();

            // If the ad has no image_url text, it exits with reason nativeAd_Null; an empty URL
            // exits with imageUrl_Null below.
            if (nativeAd != null && nativeAd.getText("image_url") != null) {
                String imageUrl = nativeAd.getText("image_url").toString();
                if (TextUtils.isEmpty(imageUrl)) {
                    //exit
                    closeWithReason("imageUrl_Null");
                    return;
                }
                // imageName is the last path segment of the URL: ".../img/a.png" gives "a.png". If
                // there is no slash, lastIndexOf returns -1, so the whole URL is kept.
                imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                FrameLayout adContent = (FrameLayout) getLayoutInflater().inflate(R.layout.layout_image_native_interstitial, null);
                closeButton = adContent.findViewById(R.id.close);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reportClosed();
                        finish();
                    }
                });


                adContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String targetUrl = nativeAd.getText("target_txt") != null ? nativeAd.getText("target_txt").toString() : null;
                        if (!TextUtils.isEmpty(targetUrl)) {
                            int startIdx = targetUrl.indexOf("market://");
                            if (startIdx != -1) {
                                String url = targetUrl.substring(startIdx);
                                if (!TextUtils.isEmpty(url)) {
                                    TLog.d("InterstitialLog", "getClickTargetUrl:original url=" + url);
                                    if (!TextUtils.isEmpty(unitId)) {
                                        // The part of the unit id before its first "-" is taken,
                                        // and its last path segment is appended. For example,
                                        // "x/y/z-tail" gives "z", so the link becomes "...-z".
                                        String idWithEndIdx = unitId.split("-", 2)[0];
                                        if (!TextUtils.isEmpty(idWithEndIdx)) {
                                            String id = idWithEndIdx.substring(idWithEndIdx.lastIndexOf("/") + 1);
                                            if (!TextUtils.isEmpty(id)) {
                                                url = url + "-" + id;
                                            }
                                        }
                                    }

                                    //move to app store
                                    TLog.d("InterstitialLog", "getClickTargetUrl:url=" + url);
                                    AdsTools.openAppStore(getApplicationContext(), url);
                                }
                                if (nativeBean != null && nativeBean.getTarget() != null) {
                                    nativeBean.getTarget().onCreativeClicked(unitId);
                                }

                                Bundle bundle = new Bundle();
                                bundle.putString("ads_id", unitId);
                                bundle.putString("name", imageName);
                                // timeIncrement starts at -1, so each click lowers accumulatedTime
                                // by one. No other code in this class reads it.
                                accumulatedTime = accumulatedTime + timeIncrement;
                                String viewTime = "";
                                if (getViewTime() != -1) {
                                    viewTime = getViewTime() + "";
                                }
                                if (!TextUtils.isEmpty(viewTime)) {
                                    TLog.d("InterstitialLog", "Valid View time = " + viewTime + "s");
                                } else {
                                    TLog.d("InterstitialLog", "InValid View time , Image resumed more times");
                                }
                                bundle.putString("view_time", viewTime);
                                AdsEventReporter.sendEventToFirebase("interstitial_clicked", bundle);
                                // The window closes after a delay rather than right away, and
                                // windowClosing makes the coming onPause clear the activity
                                // record.
                                scheduleWindowClose();
                            }
                        }
                    }
                });
                contentContainer.addView(adContent);

                // This only finds the image view because adContent was attached to the content
                // frame on the line before.
                imageView = findViewById(R.id.imageView);

                String cacheFoder = getFilesDir().getAbsolutePath();

                if (!TextUtils.isEmpty(imageUrl)) {
                    String filename = null;
                    // The file name is the MD5 of the full URL plus ".png" when the URL ends in
                    // .png in any case, and ".jpg" otherwise. For example, ".../pic.PNG" gives a
                    // .png name, while ".../pic.webp" gives a .jpg name. The downloader must use
                    // the same name for the file to be found.
                    if (imageUrl.toLowerCase().endsWith(".png")) {
                        filename = MD5Util.encodeByMD5(imageUrl) + ".png";
                    } else {
                        filename = MD5Util.encodeByMD5(imageUrl) + ".jpg";
                    }

                    String filePath = cacheFoder + File.separator + filename;
                    // The view time is measured from this moment, which is before Glide has
                    // finished loading the image.
                    shownAtMillis = System.currentTimeMillis();
                    if (nativeBean != null && nativeBean.getTarget() != null) {
                        nativeBean.getTarget().onCreativeShown(unitId);
                    }
                    Glide.with(this).load(new File(filePath)).into(imageView);
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", unitId);
                    bundle.putString("name", imageName);
                    AdsEventReporter.sendEventToFirebase("interstitial_showed", bundle);
                }
            } else {
                //exit
                closeWithReason("nativeAd_Null");
            }

        }
    }

    /**
     * Holds the activity only weakly, so delayed messages still queued after the activity is gone
     * do not keep it alive and are dropped once it has been collected.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<DfpCustomCrossImageInterstitialActivity> activityRef;

        public ActivityHandler(DfpCustomCrossImageInterstitialActivity activity) {
            super();
            activityRef = new WeakReference<DfpCustomCrossImageInterstitialActivity>(
                    activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final DfpCustomCrossImageInterstitialActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // 80002: show the close button, 80004: close the window
            if (msg.what == 80002) {
                TLog.d("House","received MSG_IMAGE_ADS_SHOW_CLOSE");
                activity.showCloseButton();
            } else if (msg.what == 80004) {
                activity.finish();
            }
        }
    }
}
