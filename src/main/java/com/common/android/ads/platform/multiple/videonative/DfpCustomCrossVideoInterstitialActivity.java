/*
 * Shows a full-screen cross-promotion interstitial for one creative, found by the UNIT_ID intent
 * extra. The creative is either a NativeCustomFormatAd or a DfpCustomPromo, and its video and/or
 * image file must already be in the app files directory under a name built from MD5Util of the url
 * plus the url's extension. onCreate inflates the layout into the content view and hands off to
 * bindCustomFormatAd or bindCrossAdData, which set isVideoAd and isImageAd, wire the close and
 * click listeners and start playback or the Glide load. When both assets exist, the video shows
 * first and its close button or back slides the image in. Close buttons appear only after a delay
 * that scheduleCloseButton drives through ActivityHandler messages, and show, click and close
 * events carry a view time measured from startTime.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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
import java.text.DecimalFormat;

import me.drakeet.support.toast.ToastCompat;

public class DfpCustomCrossVideoInterstitialActivity extends AppCompatActivity {


    /**
     * Display name of the creative. It is sent as ads_id in each event and passed to the target
     * callbacks, and its part before the first '-' supplies the placement suffix for click urls.
     */
    private String                                  adId                = null;


    /**
     * Creative fetched from CreativeStore in onCreate; when the lookup gives null, onCreate
     * reports NativeBean_null and stops.
     */
    private CreativeHolder adItem = null;

    /**
     * Playback position in ms saved in onPause; it stays -1 until the first pause, and onResume
     * seeks only when it is above 0.
     */
    private int savedVideoPosition = -1;

    /**
     * Running sum of the positions, in ms, at which each loop restarted in onVideoReplay; a 15,000
     * ms clip that completes twice adds about 30,000.
     */
    private int totalReplayPosition = 0;
    /**
     * Wall-clock ms when the current creative started; 0 means not started, which makes both
     * view-time getters return -1. It is set again when the image container is shown, so it
     * follows whichever ad is on screen.
     */
    private long startTime = 0;

    /**
     * Number of onResume calls. The first is the initial resume, so 2 or more means the user left
     * and came back, and view times are then sent blank. It is cleared to 0 when the video
     * container is hidden.
     */
    private int resumeCount = 0;

    /**
     * Last path segment of the video and image urls, as sent in events; the cache file names are
     * built in local variables of the bind methods instead.
     */
    private String videoName = "";
    private String imageName = "";

    /**
     * Looked up only when the matching asset is present; showCloseButton and sizeCloseButton both
     * accept null here.
     */
    private ImageView videoCloseBtn = null;
    private ImageView imageCloseBtn = null;
    private ImageView fakeCloseBtn = null;

    /**
     * Found in onCreate; startCountdown writes the remaining seconds into the one that matches the
     * ad type.
     */
    private TextView videoCountDownText;
    private TextView imageCountDownText;

    /**
     * Created lazily by scheduleCloseButton, which both bind methods call first, so scheduleFinish
     * and the countdown find it set; onDestroy clears its queue and nulls it.
     */
    private ActivityHandler handler = null;

    /**
     * Set by scheduleFinish after a click; onPause then calls CustomActivityManager clearRecord.
     */
    private boolean adClicked = false;

    /**
     * Set in onPause; the seek-complete listener restarts playback once the seek made in onResume
     * has finished, then clears it.
     */
    private boolean resumeVideoPending = false;

    /**
     * Which cached assets exist, as set by the bind methods; when both are true the video is shown
     * first and the image follows it.
     */
    private boolean isImageAd = false;
    private boolean isVideoAd = false;

    /**
     * Value of the UNIT_ID intent extra, used as the key into CreativeStore.
     */
    private String
            mUnitID = null;

    /**
     * Turns message codes into UI actions on the activity. It holds the activity only through a
     * WeakReference, so a delayed message still queued after the activity is gone does not keep it
     * in memory.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<DfpCustomCrossVideoInterstitialActivity> activityRef;

        public ActivityHandler(DfpCustomCrossVideoInterstitialActivity activity) {
            activityRef = new WeakReference<DfpCustomCrossVideoInterstitialActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Null once the activity has been collected; the message is then ignored.
            DfpCustomCrossVideoInterstitialActivity activity                  = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // show the close button
                    case 80001:
                        TLog.d("House", "received MSG_VIDEO_ADS_SHOW_CLOSE");
                        // Both senders box the ad type, 3 or 4, into obj, so the cast recovers
                        // which close button to show.
                        activity.showCloseButton((Integer) msg.obj);
                        break;
                    // close the window
                    case 80003:
                        // Sent by scheduleFinish 500 ms after a click.
                        activity.finish();
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

            if (videoContainer != null && videoContainer.getVisibility() == View.VISIBLE && videoCloseBtn != null && videoCloseBtn.getVisibility() == View.VISIBLE) {
                if (isImageAd) {
                    slideInImageAd();
                } else {
                    super.onBackPressed();
                    // Type 3 sends new_video_closed with the time from getVideoViewTime.
                    reportCloseEvent(3);
                }
            } else if (isImageAd && imageContainer != null && imageContainer.getVisibility() == View.VISIBLE) {
                super.onBackPressed();
                reportCloseEvent(4);
            }
    }

    /**
     * The window's android.R.id.content view; its children are replaced by rootLayout here and
     * cleared again in onDestroy.
     */
    private ViewGroup rootContainer;


    private FrameLayout rootLayout = null;

    /**
     * Sibling containers in the inflated layout: one holds the video player, the other the static
     * image; at most one is meant to be visible at a time.
     */
    private FrameLayout                             videoContainer      = null;
    private FrameLayout                             imageContainer      = null;

    private VideoView videoView;
    private ImageView imageView;

    /**
     * Shown only in debug builds, by showDebugLabel.
     */
    private TextView debugLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // Without a unit id nothing can be looked up, so reportShowException finishes the
            // activity 300 ms later and onCreate returns before any layout is set.
            mUnitID = getIntent().getStringExtra("UNIT_ID");

            if (TextUtils.isEmpty(mUnitID)) {
                reportShowException("mUnitID_null");
                return;
            }

        // The creative must have been stored under this unit id before the activity starts; a
        // missing entry is reported and the activity finishes.
        adItem = CreativeStore.getInstance().getCreative(mUnitID);
        if (adItem != null) {
            adId = adItem.getDisplayName();
        } else {
            reportShowException("NativeBean_null");
            return;
        }

        rootContainer = (ViewGroup)findViewById(android.R.id.content);

            rootLayout = (FrameLayout)getLayoutInflater().inflate(R.layout.layout_video_native_interstitial, null);

            imageContainer = (FrameLayout)rootLayout.findViewById(R.id.staicAdsContainer);

            videoContainer = (FrameLayout)rootLayout.findViewById(R.id.videoAdsContainer);

            videoCountDownText = (TextView)rootLayout.findViewById(R.id.txtVideoCountDownTimer);

            imageCountDownText = (TextView)rootLayout.findViewById(R.id.txtImgCountDownTimer);


            // Clearing before adding leaves rootLayout as the only child. This must happen before
            // binding, because the bind methods find the video, image and debug label views
            // through the activity rather than through rootLayout.
            rootContainer.removeAllViews();
            rootContainer.addView(rootLayout);


            // This show event is sent before binding, so it still goes out if binding then fails
            // with a show exception.
            Bundle bundle = new Bundle();
            //是否是对应广告的新创建的Creative
            bundle.putString("is_new_creative", "1");
            AdsEventReporter.sendAdsEventWithExtra("ads_showed", adId, bundle);


            // A NativeCustomFormatAd takes precedence; the promo path runs only when the creative
            // has none.
            if (adItem.getNativeAd() != null ) {
                bindCustomFormatAd(adItem.getNativeAd());
            } else {
                bindCrossAdData(adItem.getPromo());
            }

            // Called after binding because isVideoAd and the names it reads are set there; with
            // both assets present, the video name is reported.
            reportCreativeShown();

    }

    @Override
    protected void onDestroy() {
        // Tells the creative's target the ad closed, then tears down the video, the inflated
        // layout, pending handler messages and any countdown, so no delayed message or tick
        // reaches a destroyed activity.
        if (adItem != null && adItem.getTarget() != null) {
            adItem.getTarget().onCreativeClosed(adId);
        }
        releaseVideoView();
        if (rootContainer != null) {
            rootContainer.removeAllViews();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves the position and pauses. resumeVideoPending lets the seek-complete listener
        // restart playback after onResume's seek. Once releaseVideoView has nulled videoView, this
        // block is skipped.
        super.onPause();
        if (videoView != null) {
            savedVideoPosition = videoView.getCurrentPosition();
            videoView.pause();
            resumeVideoPending = true;
        }
        if (adClicked) {
            CustomActivityManager.getInstance().clearRecord();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate makes this 1, and a return from the background makes it
        // 2, which voids view times.
        resumeCount++;

        // Seeks only when a position above 0 was saved: 12,345 ms logs 12s and seeks there.
        // Playback restarts in the seek-complete listener, not here.
        if (savedVideoPosition > 0 && videoView != null) {
            TLog.d("HouseLog", "Seek to " + savedVideoPosition / 1000 + "s");
            videoView.seekTo(savedVideoPosition);
        }
    }

    /**
     * Whole seconds since startTime, cut by integer division, so 12,999 ms gives 12. Returns -1
     * when startTime was never set or resumeCount is 2 or more, and callers then send an empty
     * view_time.
     */
    private long getVideoViewTime() {
        if (resumeCount >= 2 || startTime == 0) {
            return -1;
        } else {
            long time = (System.currentTimeMillis() - startTime) / 1000;
            TLog.d("HouseLog", "video view total time = " + time + "s");
            return time;
        }
    }

    private void releaseVideoView() {
        // Suspends playback, drops the three listeners so no callback reaches a released player,
        // removes every child of the VideoView's parent (not only the VideoView) and nulls the
        // field. After this, onPause, onResume and onVideoReplay skip all video work. The cast
        // needs the parent to be a FrameLayout.
        if (videoView != null) {
            videoView.suspend();
            videoView.setOnErrorListener(null);
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            FrameLayout parent = (FrameLayout) videoView.getParent();
            parent.removeAllViews();
            videoView = null;
        }
    }

    /**
     * Runs from the completion listener, so the video loops by hand. The position at completion,
     * about the clip length, is added to totalReplayPosition before seeking to 0 and starting
     * again.
     */
    private void onVideoReplay() {
        if (videoView != null) {
            TLog.d("HouseLog", "Video replayed!");
            totalReplayPosition += videoView.getCurrentPosition();
            videoView.seekTo(0);
            videoView.start();

        }
    }

    /**
     * Sends one show event naming the video when a video is present, otherwise the image name.
     */
    private void reportCreativeShown() {
        Bundle bundle = new Bundle();
        bundle.putString("ads_id", adId);

        if (isVideoAd) {
            bundle.putString("creative_name", videoName);
        } else {
            bundle.putString("creative_name", imageName);
        }

        AdsEventReporter.sendEventToFirebase("vitial_show", bundle);

    }

    private void slideInImageAd() {
        // Hiding the video container through setAdViewVisibility sends the video close event and
        // resets resumeCount. With no video present, it only hides the container.
        setAdViewVisibility(3, View.GONE, videoContainer);


        // 创建一个平移动画 (从底部下方滑动到原来的位置)
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
        // The translation runs from one full own height below the final place up to it, over 200
        // ms.
        translateAnimation.setDuration(200);

        // After a 100 ms post on the main thread, showing the image container restarts startTime,
        // notifies the target and sends the image show event before the slide starts.
        imageContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 在动画开始之前设置视图为可见
                setAdViewVisibility(4, View.VISIBLE, imageContainer);

                // Only an image-only ad hides the image close button and arms its own type-4
                // delay; after a video, the button keeps its layout visibility and no new delay is
                // set.
                if (!isVideoAd) {
                    imageCloseBtn.setVisibility(View.GONE);
                    scheduleCloseButton(4);
                }

                // Released here, once the image is on screen, so no player stays attached and
                // later lifecycle calls do no video work.
                releaseVideoView();
                imageContainer.startAnimation(translateAnimation);
            }
        }, 100);

    }

    private void scheduleFinish() {
        // Marks the ad as clicked, then after 500 ms sends the close-window message, which makes
        // ActivityHandler finish the activity. If handler is null, only the flag is set; both bind
        // methods create the handler before any click listener exists.
        adClicked = true;
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TLog.d("House", "sned Constants.MSG_VIDEO_ADS_WINDOW_CLOSE");
                    handler.sendEmptyMessage(80003);
                }
            }, 500);
        }
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none because
     * lastIndexOf gives -1: 'dir/sub/clip.MP4' gives 'clip.MP4'. Null or empty input gives an
     * empty string.
     */
    private String getFileName(String url) {
        String name = "";
        if (!TextUtils.isEmpty(url)) {
            int index = url.lastIndexOf("/");
            name = url.substring(index+1);
        }
        TLog.d("HouseLog", "getCustomCrossAdFileName = " + name);
        return name;
    }



    private void showDebugLabel(String name) {
        // Debug builds only: shows the label with the creative name and, for promos, their
        // frequency, shown count and rank.
        if (AppUtils.isDebug()) {
            debugLabel = (TextView)findViewById(R.id.label);
            debugLabel.setVisibility(View.VISIBLE);
            if (adItem.getPromo() != null) {
                // Pads the name with '=' up to 40 characters; a 30-character name gets 10, and a
                // name of 40 or more gets none. The padding appears only in the log line, because
                // the label text has every '=' removed, including any in the name.
                int blank = 40 - name.length();
                for (int i = 0; i < blank; i++) {
                    name += "=";
                }
                name += "\n Frequency:" + adItem.getPromo().getFrequency() + "\n showed count:" + adItem.getPromo().getShowedCount()
                        + "\n rank:" + adItem.getPromo().getRank();

            }

            TLog.e("HouseLog", "Promo Vitial:" + name.replace("\n", ","));
            debugLabel.setText(name.replace("=", ""));
        }
    }

    /**
     * Sends the show exception event, leaving reason out when it is empty. After 300 ms on the
     * main looper it clears BaseAdapter.initialized and finishes. Each caller returns right after
     * calling it, so nothing more is bound.
     */
    private void reportShowException(String reason) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(reason)) {
            bundle.putString("reason", reason);
        }
        AdsEventReporter.sendEventToFirebase("cv_ads_show_exception", bundle);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseAdapter.initialized = false;
                finish();
            }
        }, 300);
    }

    private String getFileExtension(String url) {
        // The extension of the url's last path segment, taken from its last '.' and lowercased:
        // 'dir/sub/clip.MP4' gives '.mp4', and a segment with no dot gives ''. A dot in an earlier
        // path segment is ignored because getFileName has already cut it off.
        String name = getFileName(url);
        String ext = "";
            if (!TextUtils.isEmpty(name)) {
                int index = name.lastIndexOf(".");
                ext = index == -1 ? "" : name.substring(index);
            }
        TLog.d("HouseLog", "getCustomCrossAdFileExt = " + ext);
            return ext.toLowerCase();

    }

    private boolean hasVideoCached(NativeCustomFormatAd nativeAd) {
        // The video counts as cached only if a file named MD5Util.encodeByMD5(url) plus
        // getFileExtension(url) exists directly in getFilesDir(). bindCustomFormatAd plays from a
        // path built the same way, so the two must stay in step. A missing or empty video_url text
        // gives false.
        if (nativeAd != null && nativeAd.getText("video_url") != null) {
            String url = nativeAd.getText("video_url").toString();
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            String fileName = MD5Util.encodeByMD5(url) + getFileExtension(url);
            String filePath = getFilesDir().getAbsolutePath() + File.separator + fileName;
            File f = new File(filePath);

            if (f.exists()) {
                return true;
            }
        }
        return false;
    }

    private String getClickTargetUrl(NativeCustomFormatAd nativeAd, int index) {
        if (nativeAd != null && nativeAd.getText("target_txt") != null) {
            String targetText = nativeAd.getText("target_txt").toString();
            if (!TextUtils.isEmpty(targetText)) {
                int start = targetText.indexOf("market://");
                if (start != -1) {
                    String supportText = targetText.substring(start);
                    if (!TextUtils.isEmpty(supportText)) {
                        String[] array = supportText.split("\n");
                        if (array.length > 0 && index < array.length) {
                            supportText = array[index];

                            if (!TextUtils.isEmpty(supportText)) {
                                TLog.d("HouseLog", "getClickTargetUrl: by index = " + index + " original url=" +supportText);
                                if (!TextUtils.isEmpty(adId)) {
                                    String adsPrefix = adId.split("-", 2)[0];
                                    if (!TextUtils.isEmpty(adsPrefix)) {
                                        String placementId = adsPrefix.substring(adsPrefix.lastIndexOf("/")+1);
                                        if (!TextUtils.isEmpty(placementId)) {
                                            supportText = supportText + "-" + placementId;
                                        }
                                    }
                                }
                            }
                            TLog.d("HouseLog", "getClickTargetUrl: by index = " + index + " url=" +supportText);
                            return supportText;
                        }
                    }

                }
            }
        }

        return null;
    }
    private boolean hasImageCached(NativeCustomFormatAd nativeAd) {
        // Same file-existence rule as hasVideoCached, applied to the image_url text; the image
        // binding builds this path again to load the file.
        if (nativeAd != null && nativeAd.getText("image_url") != null) {
            String url = nativeAd.getText("image_url").toString();
            if (TextUtils.isEmpty(url)) {
                return false;
            }

            String fileName = MD5Util.encodeByMD5(url) + getFileExtension(url);
            String filePath = getFilesDir().getAbsolutePath() + File.separator + fileName;
            File f = new File(filePath);

            if (f.exists()) {
                return true;
            }
        }
        return false;
    }

    // type 3 is the video ad, type 4 the image ad
    private void showCloseButton(int type) {
        // Called from ActivityHandler when the delay or countdown for this type ends. It shows
        // that close button and hides its countdown text if still showing.
        if (type == 3) {
            if (videoCloseBtn != null) {
                TLog.d("House", "videoCloseBtn is not null");
                videoCloseBtn.setVisibility(View.VISIBLE);
            }

            if (videoCountDownText != null) {
                if (videoCountDownText.getVisibility() == View.VISIBLE) {
                    videoCountDownText.setVisibility(View.GONE);
                }
            }
        }

        if (type == 4) {
            if (imageCloseBtn != null) {
                TLog.d("House", "imageCloseBtn is not null");
                imageCloseBtn.setVisibility(View.VISIBLE);
            }

            if (imageCountDownText != null) {
                if (imageCountDownText.getVisibility() == View.VISIBLE) {
                    imageCountDownText.setVisibility(View.GONE);
                }
            }
        }

        // Both buttons are sized each time, whatever type fired; a null one is skipped inside
        // sizeCloseButton.
        sizeCloseButton(videoCloseBtn);

        sizeCloseButton(imageCloseBtn);
    }

    // type 3 reports the video ad, types 1, 2 and 4 the image ad
    private void reportCloseEvent(int type) {
        // view_time is sent as whole seconds, or as an empty string when the getter returns -1.
        // Types 1 and 2 share the image branch, and any type other than 1 to 4 sends nothing.
        switch (type) {
            case 1:
            case 2:
            case 4:
                Bundle bundle = new Bundle();
                bundle.putString("ads_id", adId);
                bundle.putString("name", imageName);
                String time = "";
                if (getImageViewTime() != -1) {
                    time += getImageViewTime();
                }
                if (!TextUtils.isEmpty(time)) {
                    TLog.d("HouseLog", "Image View time = " + time + "s");
                } else {
                    TLog.d("HouseLog", "InValid View time , Image resumed more times");
                }
                bundle.putString("view_time", time);
                AdsEventReporter.sendEventToFirebase("new_interstitial_closed", bundle);
                break;
            case 3:
                Bundle bundleVideo= new Bundle();
                bundleVideo.putString("ads_id", adId);
                bundleVideo.putString("video_name", videoName);
                String timeVideo = "";
                if (getVideoViewTime() != -1) {
                    timeVideo += getVideoViewTime();
                }
                if (!TextUtils.isEmpty(timeVideo)) {
                    TLog.d("HouseLog", "Valid View time = " + timeVideo + "s");
                } else {
                    TLog.d("HouseLog", "InValid View time , Video resumed more times");

                }
                bundleVideo.putString("view_time", timeVideo);
                AdsEventReporter.sendEventToFirebase("new_video_closed", bundleVideo);
                break;
        }
    }

    /**
     * The one running countdown: startCountdown cancels any earlier one before starting, and
     * onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;
    private void updateFakeCloseButton() {
        // Shows the fakeClose view only when the common key JSON has showFakeCloseBtn equal to
        // 'true' in any letter case. An empty key value, a null parse result or any other value
        // hides it. Only the video paths call this.
        boolean flag = false;
        String keyValue = InternalInterfaceManager.getInstance().getCommonKeyValue();
        if (!TextUtils.isEmpty(keyValue)) {
            CommonKeyBean keyBean = AppUtils.fromJson(keyValue, CommonKeyBean.class);
            if (keyBean != null && !TextUtils.isEmpty(keyBean.showFakeCloseBtn)) {
                flag = "true".equals(keyBean.showFakeCloseBtn.toLowerCase());
            }
        }
        TLog.i("HouseLog", "show_fake_close_btn = " + flag);
        if (rootLayout != null) {
            fakeCloseBtn = (ImageView)rootLayout.findViewById(R.id.fakeClose);
            fakeCloseBtn.setVisibility(flag ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * Same rule as getVideoViewTime, reading the same startTime and resumeCount;
     * setAdViewVisibility resets startTime when the image appears, so the shared clock measures
     * the image from then on.
     */
    private long getImageViewTime() {
        if (resumeCount >= 2 || startTime == 0) {
            return -1;
        } else {
            long time = (System.currentTimeMillis() - startTime) / 1000;
            TLog.d("HouseLog", "Image view total time = " + time + "s");
            return time;
        }
    }

    private void startCountdown(int type, long millisecond) {
        // Counts down the given ms in one-second ticks into the countdown text of that type, then
        // hides the text and sends the show-close message carrying the type.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        TextView countDownText = type == 4 ? imageCountDownText : videoCountDownText;
        countDownTimer = new CountDownTimer(millisecond, 1000) {
            @Override
            public void onFinish() {
                if (countDownText != null) {
                    countDownText.setVisibility(View.GONE);
                }

                TLog.d("House", "send MSG_VIDEO_ADS_SHOW_CLOSE");
                // The handler is set here because scheduleCloseButton creates it before calling
                // startCountdown.
                Message msg = handler.obtainMessage();
                msg.what = 80001;
                msg.obj = type;
                handler.sendMessage(msg);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (countDownText != null) {
                    // Seconds are rounded by DecimalFormat '#', which rounds half-even: 3,499 ms
                    // shows 3 and 3,600 shows 4. A 4,500 ms wait first shows 4.
                    String remainingTime = new DecimalFormat("#").format(millisUntilFinished / 1000f);
                    countDownText.setText(remainingTime);
                    if (countDownText.getVisibility() == View.GONE) {
                        countDownText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.start();
    }

    private void scheduleCloseButton(int type) {
        // Arms the wait before a close button appears; the same delay serves type 3 and type 4.
        // videoDelayTime from the common key JSON is in seconds and is multiplied by 1000, so
        // '2.5' gives 2,500 ms. An empty value, '-1', a value that fails to parse, or a negative
        // result falls back to 4,500 ms.
        boolean show = false;
        String keyValue = InternalInterfaceManager.getInstance().getCommonKeyValue();
        long millis = 4500;
        // Created here, and both bind methods call this first, so the countdown and scheduleFinish
        // find it set.
        if (handler == null) {
            handler = new ActivityHandler(this);
        }

        if (!TextUtils.isEmpty(keyValue)) {
            CommonKeyBean keyBean = AppUtils.fromJson(keyValue, CommonKeyBean.class);
            if (keyBean != null && !TextUtils.isEmpty(keyBean.videoDelayTime) && !"-1".equals(keyBean.videoDelayTime)) {
                try {
                    millis = (long)(Float.parseFloat(keyBean.videoDelayTime) * 1000);
                } catch (Exception e) {
                        millis = 4500;
                    TLog.e("HouseLog", e.getMessage());
                }
                if (millis < 0) {
                    millis = 4500;
                }
            }

            // showCountDownTimer equal to 'true' in any letter case picks a visible countdown;
            // otherwise a silent delayed message shows the button after the same wait.
            if (keyBean != null && !TextUtils.isEmpty(keyBean.showCountDownTimer)) {
                show = "true".equals(keyBean.showCountDownTimer.toLowerCase());
            }
        }
        if (!show) {
            // Posts a runnable that sends the show-close message; onDestroy's
            // removeCallbacksAndMessages drops it if the activity ends first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TLog.d("House", "sned MSG_VIDEO_ADS_SHOW_CLOSE");
                    Message msg = handler.obtainMessage();
                    msg.what = 80001;
                    msg.obj = type;
                    handler.sendMessage(msg);
                }
            }, millis);
        } else {
            startCountdown(type, millis);
        }

    }


    /**
     * Sets a close button's size and alpha. The size defaults to 25 dp on phones and 30 dp on
     * tablets, and getAdCloseBtnSize replaces it unless that returns -1. Alpha defaults to 0.6
     * when getAdCloseBtnAlpha returns -1 or no key value is set. The size is applied only when the
     * button already has FrameLayout params.
     */
    private void sizeCloseButton(ImageView closeButton) {
        if (closeButton == null) {
            return;
        }
        String keyValue = InternalInterfaceManager.getInstance().getCommonKeyValue();
        FrameLayout.LayoutParams p = null;
        if (closeButton.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            p = (FrameLayout.LayoutParams)closeButton.getLayoutParams();
            TLog.i("HouseLog", "close btn size1 =" + p.width + "," + p.height);
        }
        int resultSize = (int)(AdsTools.isTablet(this) ? AdsTools.convertDpToPixel(30f) : AdsTools.convertDpToPixel(25f));
        float alpha = -1;
        if (!TextUtils.isEmpty(keyValue)) {
            CommonKeyBean keyBean = AppUtils.fromJson(keyValue, CommonKeyBean.class);
            if (keyBean != null) {

                int widthDP = keyBean.getAdCloseBtnSize(this);
                if (widthDP != -1) {
                    resultSize = (int)(AdsTools.convertDpToPixel(widthDP));
                }

                alpha = keyBean.getAdCloseBtnAlpha(this);

            }
        }
        if (alpha == -1) {
            alpha = 0.6f;
        }
        closeButton.setAlpha(alpha);

        if (p != null) {
            p.width = resultSize;
            p.height = resultSize;
            closeButton.setLayoutParams(p);
        }

        TLog.i("HouseLog", "close btn size2 =" + p.width + "," + p.height);
    }



    private void bindCrossAdData(DfpCustomPromo promo) {
        // Binds a DfpCustomPromo. Asset presence comes from the promo's isImageCached and
        // isVideoCached, and isAssetReady must hold or the show fails as Video_And_Image_Null. The
        // close-button delay is armed first, before the promo is checked, which also creates the
        // handler that clicks rely on.
        scheduleCloseButton(3);

        if (promo == null) {
            reportShowException("nativeAd_null");
            return;
        }

        // Set before isAssetReady is checked, so they hold the promo's values even when the show
        // then fails.
        isImageAd = promo.isImageCached();
        isVideoAd = promo.isVideoCached();

        if (!promo.isAssetReady()) {
            reportShowException("Video_And_Image_Null");
            return;
        }

        // suffix appended to the click url: "-" and the last path part of the ad id before its first "-"
        String placementId = "";
        if (!TextUtils.isEmpty(adId)) {
            String adsPrefix = adId.split("-", 2)[0];
            if (!TextUtils.isEmpty(adsPrefix)) {
                placementId = adsPrefix.substring(adsPrefix.lastIndexOf("/")+1);
                if (!TextUtils.isEmpty(placementId)) {
                    placementId = "-"+placementId;
                }
            }
        }
        // A copy that is assigned once, so the click listeners below can capture it; placementId
        // is reassigned, and Java lets anonymous classes capture only effectively final locals. Ad
        // id 'a/b/c12-x' gives '-c12', and an empty ad id gives ''.
        String clickSuffix = placementId;

        if (rootContainer != null) {

            if (isVideoAd) {


                // The fake close view is set up only on the video path.
                updateFakeCloseButton();
                String videoUrl = promo.getVideoDownloadUrl();

                videoName = getFileName(videoUrl);

                //设置关闭按钮
                videoCloseBtn = (ImageView)rootLayout.findViewById(R.id.close);
                // With an image waiting, the video's close button switches to the image instead of
                // closing; otherwise it reports a video close and finishes.
                videoCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isImageAd) {
                            slideInImageAd();
                        } else {
                            reportCloseEvent(3);
                            finish();
                        }
                    }
                });
                //点击区域扩展事件
                videoContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click anywhere on the video container opens the store with the promo's
                        // video click url plus clickSuffix, notifies the target, sends
                        // new_video_clicked with the view time, and finishes 500 ms later through
                        // scheduleFinish. With no click url it only shows a toast, and the ad
                        // stays open.
                        String targetUrl = promo.getVideoClickUrl();
                        if (!TextUtils.isEmpty(targetUrl)) {
                            String url = targetUrl+clickSuffix;
                            TLog.i("HouseLog", "target Url :" + url);
                            AdsTools.openAppStore(getApplicationContext(), url);
                            if (adItem != null && adItem.getTarget() != null) {
                                adItem.getTarget().onCreativeClicked(adId);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", adId);
                            bundle.putString("video_name", videoName);
                            String time = "";
                            if (getVideoViewTime() != -1) {
                                time += getVideoViewTime();
                            }
                            if (!TextUtils.isEmpty(time)) {
                                TLog.d("HouseLog", "Valid View time = " + time + "s");
                            } else {
                                TLog.d("HouseLog", "InValid View time , Video resumed more times");
                            }
                            bundle.putString("view_time", time);
                            AdsEventReporter.sendEventToFirebase("new_video_clicked", bundle);
                            scheduleFinish();
                        } else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                // Found through the activity, which works because onCreate attached rootLayout to
                // the content view; on tablets the layout's top margin is removed.
                videoView = (VideoView) findViewById(R.id.videoVideo);
                FrameLayout.LayoutParams vParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                if (AdsTools.isTablet(this)) {
                    vParams.topMargin = 0;
                }
                videoView.setLayoutParams(vParams);

                String directory = getFilesDir().getAbsolutePath();
                // Plays the cached file, named by the same MD5Util-plus-extension rule that
                // hasVideoCached checks. Without a download url nothing is played, timed or shown.
                if (!TextUtils.isEmpty(videoUrl)) {
                    // This local shadows the videoName field, which keeps the url's last path
                    // segment for events.
                    String videoName = MD5Util.encodeByMD5(videoUrl) + getFileExtension(videoUrl);
                    String videoPath = directory + File.separator + videoName;

                    videoView.setVideoPath(videoPath);
                    videoView.start();

                    // View time starts when playback is requested, before the player has prepared.
                    startTime = System.currentTimeMillis();

                    if (adItem != null && adItem.getTarget() != null) {
                        adItem.getTarget().onCreativeShown(adId);
                    }

                    // The seek-complete listener can be attached only once the MediaPlayer is
                    // handed over here. It restarts playback after the onResume seek when onPause
                    // had set resumeVideoPending.
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    if (resumeVideoPending) {
                                        videoView.start();
                                        resumeVideoPending = false;
                                    }

                                }
                            });
                        }
                    });

                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            onVideoReplay();
                        }
                    });


                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog and the completion listener is not called; playback simply stops.
                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return true;
                        }
                    });

                    // Showing the container through setAdViewVisibility sends new_video_showed and
                    // sets the debug label.
                    setAdViewVisibility(3, View.VISIBLE, videoContainer);
                }
            }

            if (isImageAd)
                {
                //Image ads
                String imageRenderUrl = promo.getImageDownloadUrl();
                imageName = getFileName(imageRenderUrl);
                imageCloseBtn = (ImageView)rootLayout.findViewById(R.id.imageClose);
                // The image is always the last creative, so its close button reports an image
                // close and finishes.
                imageCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reportCloseEvent(4);
                        finish();
                    }
                });
                imageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same click flow as the video, but with the promo's image click url and
                        // the image event and name.
                        String targetUrl = promo.getImageClickUrl();
                        if (!TextUtils.isEmpty(targetUrl)) {
                            String url = targetUrl + clickSuffix;
                            TLog.i("HouseLog", "target Url :" + url);
                            AdsTools.openAppStore(getApplicationContext(), url);
                            if (adItem != null && adItem.getTarget() != null) {
                                adItem.getTarget().onCreativeClicked(adId);
                            }
                            //点击上报
                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", adId);
                            bundle.putString("name", imageName);
                            String time = "";
                            if (getImageViewTime() != -1) {
                                time += getImageViewTime();
                            }
                            if (!TextUtils.isEmpty(time)) {
                                TLog.d("HouseLog", "Valid View time = " + time + "s");
                            } else {
                                TLog.d("HouseLog", "InValid View time , Image resumed more times");
                            }
                            bundle.putString("view_time", time);
                            AdsEventReporter.sendEventToFirebase("new_interstitial_clicked", bundle);

                            scheduleFinish();

                        } else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Loads the cached image by the same MD5Util name rule. startTime and
                // onCreativeShown are set here and again when the container is made visible.
                imageView = (ImageView)findViewById(R.id.imageView);
                String directory = getFilesDir().getAbsolutePath();
                    if (!TextUtils.isEmpty(imageRenderUrl)) {
                        String imageExt = getFileExtension(imageRenderUrl);
                        // This local shadows the imageName field, which keeps the url's last path
                        // segment for events.
                        String imageName = MD5Util.encodeByMD5(imageRenderUrl) + imageExt;
                        String renderPath = directory + File.separator + imageName;

                        startTime = System.currentTimeMillis();

                        if (adItem != null && adItem.getTarget() != null) {
                            adItem.getTarget().onCreativeShown(adId);
                        }
                        Glide.with(this).load(new File(renderPath)).into(imageView);

                        // Image-only ads slide in at once; with a video present, the slide waits
                        // for the video's close button or back.
                        if (!isVideoAd) {
                            slideInImageAd();
                        }

                    }
            }


        }
    }




    private void bindCustomFormatAd(NativeCustomFormatAd nativeAd) {
        // Binds a NativeCustomFormatAd. Assets count as present when their files exist per
        // hasVideoCached and hasImageCached, each check is repeated before use, and click urls
        // come from target_txt lines through getClickTargetUrl. Otherwise it follows the same flow
        // as bindCrossAdData.
        scheduleCloseButton(3);

        if (nativeAd == null) {
            reportShowException("nativeAd_null");
            return;
        }

        isImageAd = hasImageCached(nativeAd);
        isVideoAd = hasVideoCached(nativeAd);

        if (!isVideoAd && !isImageAd) {
            reportShowException("Video_And_Image_Null");
            return;
        }

        if (rootContainer != null) {

            if (isVideoAd) {
                //video check
                if (!hasVideoCached(nativeAd)) {
                    reportShowException("Video_Null");
                    return;
                }

                updateFakeCloseButton();
                // video_url is not null here, because hasVideoCached returned true only after
                // reading it.
                String videoUrl = nativeAd.getText("video_url").toString();

                videoName = getFileName(videoUrl);

                //设置关闭按钮
                videoCloseBtn = (ImageView)rootLayout.findViewById(R.id.close);
                videoCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isImageAd) {
                            slideInImageAd();
                        } else {
                            reportCloseEvent(3);
                            finish();
                        }
                    }
                });
                //点击区域扩展事件
                videoContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String targetUrl = getClickTargetUrl(nativeAd, 0);
                        if (!TextUtils.isEmpty(targetUrl)) {
                            AdsTools.openAppStore(getApplicationContext(), targetUrl);
                            if (adItem != null && adItem.getTarget() != null) {
                                adItem.getTarget().onCreativeClicked(adId);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", adId);
                            bundle.putString("video_name", videoName);
                            //上报点击
                            String time = "";
                            if (getVideoViewTime() != -1) {
                                time += getVideoViewTime();
                            }
                            if (!TextUtils.isEmpty(time)) {
                                TLog.d("HouseLog", "Valid View time = " + time + "s");
                            } else {
                                TLog.d("HouseLog", "InValid View time , Video resumed more times");
                            }
                            bundle.putString("view_time", time);
                            AdsEventReporter.sendEventToFirebase("new_video_clicked", bundle);
                            scheduleFinish();
                        } else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                videoView = (VideoView) findViewById(R.id.videoVideo);
                FrameLayout.LayoutParams vParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                // Tablets drop the layout's top margin, as in the promo path.
                if (AdsTools.isTablet(this)) {
                    vParams.topMargin = 0;
                }
                videoView.setLayoutParams(vParams);

                String directory = getFilesDir().getAbsolutePath();
                if (!TextUtils.isEmpty(videoUrl)) {
                    // This local shadows the videoName field; the field keeps the url's last path
                    // segment for events.
                    String videoName = MD5Util.encodeByMD5(videoUrl) + getFileExtension(videoUrl);
                    String videoPath = directory + File.separator + videoName;

                    videoView.setVideoPath(videoPath);
                    videoView.start();

                    startTime = System.currentTimeMillis();

                    if (adItem != null && adItem.getTarget() != null) {
                        adItem.getTarget().onCreativeShown(adId);
                    }

                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    if (resumeVideoPending) {
                                        videoView.start();
                                        resumeVideoPending = false;
                                    }

                                }
                            });
                        }
                    });

                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            onVideoReplay();
                        }
                    });


                    // Returning true suppresses VideoView's error dialog and the completion
                    // callback, as in the promo path.
                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return true;
                        }
                    });

                    setAdViewVisibility(3, View.VISIBLE, videoContainer);
                }
            }

            if (isImageAd)
                {
                //image check
                if (!hasImageCached(nativeAd)) {
                    reportShowException("Image_Null");
                    return;
                }
                //Image ads
                String imageRenderUrl = nativeAd.getText("image_url").toString();
                imageName = getFileName(imageRenderUrl);
                imageCloseBtn = (ImageView)rootLayout.findViewById(R.id.imageClose);
                imageCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reportCloseEvent(4);
                        finish();
                    }
                });
                imageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String targetUrl = getClickTargetUrl(nativeAd, 1);
                        if (!TextUtils.isEmpty(targetUrl)) {
                            AdsTools.openAppStore(getApplicationContext(), targetUrl);
                            if (adItem != null && adItem.getTarget() != null) {
                                adItem.getTarget().onCreativeClicked(adId);
                            }
                            //上报点击
                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", adId);
                            bundle.putString("name", imageName);
                            String time = "";
                            if (getImageViewTime() != -1) {
                                time += getImageViewTime();
                            }
                            if (!TextUtils.isEmpty(time)) {
                                TLog.d("HouseLog", "Valid View time = " + time + "s");
                            } else {
                                TLog.d("HouseLog", "InValid View time , Image resumed more times");
                            }
                            bundle.putString("view_time", time);
                            AdsEventReporter.sendEventToFirebase("new_interstitial_clicked", bundle);


                            scheduleFinish();
                        } else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                imageView = (ImageView)findViewById(R.id.imageView);
                String directory = getFilesDir().getAbsolutePath();
                    if (!TextUtils.isEmpty(imageRenderUrl)) {
                        String imageExt = getFileExtension(imageRenderUrl);
                        // This local shadows the imageName field, which keeps the url's last path
                        // segment for events.
                        String imageName = MD5Util.encodeByMD5(imageRenderUrl) + imageExt;
                        String renderPath = directory + File.separator + imageName;

                        startTime = System.currentTimeMillis();
                        if (adItem != null && adItem.getTarget() != null) {
                            adItem.getTarget().onCreativeShown(adId);
                        }
                        Glide.with(this).load(new File(renderPath)).into(imageView);

                        // Image-only ads slide in at once; otherwise the video's close button or
                        // back triggers the slide.
                        if (!isVideoAd) {
                            slideInImageAd();
                        }

                    }
            }


        }
    }

    // type 3 is the video ad, types 1, 2 and 4 the image ad
    private void setAdViewVisibility(int type, int visibility, View v) {
        // Sets the view's visibility, then sends the show or close event for the ad kind only when
        // that kind is present. Hiding the video container of an image-only ad therefore just
        // hides it, and a null view does nothing at all.
        if (v == null) {
            return;
        }

        v.setVisibility(visibility);
        switch (type) {
            case 1:
            case 2:
            case 4:
                if (isImageAd) {
                    if (visibility == View.VISIBLE) {
                        // Showing the image restarts the view clock and notifies the target, so
                        // image view time counts from when the image appears, not from when its
                        // file was loaded.
                        startTime = System.currentTimeMillis();
                        if (adItem != null && adItem.getTarget() != null) {
                            adItem.getTarget().onCreativeShown(adId);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", adId);
                        bundle.putString("name", imageName);
                        AdsEventReporter.sendEventToFirebase("new_interstitial_showed", bundle);

                        showDebugLabel(imageName);

                    } else {
                        // Hiding sends new_interstitial_closed with view_time as whole seconds, or
                        // empty when the getter returns -1.
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", adId);
                        bundle.putString("name", imageName);
                        String time = "";
                        if (getImageViewTime() != -1) {
                            time += getImageViewTime();
                        }
                        if (!TextUtils.isEmpty(time)) {
                            TLog.d("HouseLog", "Image View time = " + time + "s");
                        } else {
                            TLog.d("HouseLog", "InValid View time , Image resumed more times");
                        }
                        bundle.putString("view_time", time);
                        AdsEventReporter.sendEventToFirebase("new_interstitial_closed", bundle);

                    }
                }
                break;
            case 3:

                // The video show sends no view time and leaves startTime as set when playback was
                // requested.
                if (isVideoAd) {
                    if (visibility == View.VISIBLE) {
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", adId);
                        bundle.putString("video_name", videoName);
                        AdsEventReporter.sendEventToFirebase("new_video_showed", bundle);

                        showDebugLabel(videoName);

                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", adId);
                        bundle.putString("video_name", videoName);
                        String time = "";
                        if (getVideoViewTime() != -1) {
                            time += getVideoViewTime();
                        }
                        if (!TextUtils.isEmpty(time)) {
                            TLog.d("HouseLog", "Valid View time = " + time + "s");
                        } else {
                            TLog.d("HouseLog", "InValid View time , Video resumed more times");
                        }
                        bundle.putString("view_time", time);
                        AdsEventReporter.sendEventToFirebase("new_video_closed", bundle);

                        // After this reset the initial resume is no longer counted, so the image
                        // that follows reports a view time unless two more resumes happen, even if
                        // the user left during the video.
                        resumeCount = 0;
                    }
                }
                break;
        }
    }

}
