/*
 * Gson model of one promo creative: its rank, show frequency, store id, download and click URLs,
 * and a type string. It also carries runtime state that no JSON name is bound to: a show counter,
 * a download-failure counter, installed and assets-loaded flags, and a random UUID per instance.
 * Each cache check builds the path "files dir / MD5(url) + extension from the URL" and tests
 * whether that file exists, and the type decides which asset counts. canShow and canShowWithAssets
 * combine the installed flag, the frequency cap (9999 means unlimited), and either the retry limit
 * or asset readiness.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.UUID;

public class DfpCustomPromo {
    /**
     * Types are compared after lowercasing, so the JSON type must have exactly this spelling, in
     * any letter case, to count as this type.
     */
    public static String TYPE_VITAL = "vitial";
    public static String TYPE_BANNER = "banner";
    public static String TYPE_BANNER2 = "banner2";
    /**
     * canRetryDownload uses <=, so 3 recorded failures still allow another try and the 4th blocks
     * it.
     */
    private static int MAX_DOWNLOAD_FAILURES = 3;

    @SerializedName("rank")
    private int rank = 0;

    @SerializedName("frequency")
    private int frequency = 0;

    @SerializedName("store_id")
    private String storeId = "";

    @SerializedName("app_name")
    private String appName = "";

    @SerializedName("icon_download_url")
    private String iconDownloadUrl = "";

    @SerializedName("video_download_url")
    private String videoDownloadUrl = "";

    @SerializedName("image_download_url")
    private String imageDownloadUrl = "";

    @SerializedName("gif_download_url")
    private String gifDownloadUrl = "";

    @SerializedName("video_click_url")
    private String videoClickUrl = "";

    @SerializedName("image_click_url")
    private String imageClickUrl = "";

    @SerializedName("gif_click_url")
    private String gifClickUrl = "";

    @SerializedName("type")
    private String type = "";

    /**
     * Runtime counters, changed only through incrementShowed and incrementDownloadFailed.
     */
    private int showedCount = 0;
    private int downloadFailedCount = 0;

    private boolean appInstalled = false;
    private boolean assetsLoaded = false;

    /**
     * Random per instance when the initializer runs. It appears in toString but not in
     * getContentHash, so two promos with the same content share a hash but not a uuid.
     */
    private String uuid = UUID.randomUUID().toString();

    private boolean isUnlimitedFrequency() {
        // A frequency of 9999 turns off the show cap in canShow and canShowWithAssets.
        return getFrequency() == 9999;
    }
    /**
     * Only the vital type can report a cached image. With no application context, or with any
     * other type, the result is false.
     */
    public boolean isImageCached() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return false;
        }
        if (!TextUtils.isEmpty(this.type)) {
            if (this.type.toLowerCase().equals(DfpCustomPromo.TYPE_VITAL)) {
                String filename = MD5Util.encodeByMD5(this.getImageDownloadUrl()) + AppUtils.getFileExtFromUrl(this.getImageDownloadUrl());
                String cacheFolder = context.getFilesDir().getAbsolutePath();
                String filename2 = cacheFolder + File.separator + filename;
                File f = new File(filename2);
                if (f.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as isImageCached, but uses the video download URL, so a vital promo counts as ready
     * with either file present.
     */
    public boolean isVideoCached() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return false;
        }
        if (!TextUtils.isEmpty(this.type)) {
            if (this.type.toLowerCase().equals(DfpCustomPromo.TYPE_VITAL)) {
                String filename = MD5Util.encodeByMD5(this.getVideoDownloadUrl()) + AppUtils.getFileExtFromUrl(this.getVideoDownloadUrl());
                String cacheFolder = context.getFilesDir().getAbsolutePath();
                String filename2 = cacheFolder + File.separator + filename;
                File f = new File(filename2);
                if (f.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void incrementDownloadFailed() {
        this.downloadFailedCount += 1;
    }

    public void incrementShowed() {
        this.showedCount = this.showedCount + 1;
    }

    public boolean canRetryDownload() {
        return getDownloadFailedCount() <= MAX_DOWNLOAD_FAILURES;
    }

    public void setAppInstalled(boolean installed) {
        this.appInstalled = installed;
    }

    /**
     * banner needs the gif, vital needs the image or the video, and banner2 needs both the icon
     * and the gif. Any other type, an empty type, or a missing context gives false.
     */
    public boolean isAssetReady() {
        if (!TextUtils.isEmpty(this.type)) {
            Context context = CustomActivityManager.getInstance().getApplicationContext();
            if (context == null) {
                return false;
            }
            if (this.type.toLowerCase().equals(TYPE_BANNER)) {
                return this.isGifCached();
            } else if (this.type.toLowerCase().equals(TYPE_VITAL)) {
                return this.isImageCached() || this.isVideoCached();
            } else if (this.type.toLowerCase().equals(TYPE_BANNER2)) {
                return this.isIconCached() && this.isCached();
            }
        }
        return false;
    }

    public void setAssetsLoaded(boolean ready) {
        this.assetsLoaded = ready;

    }

    public String getAppName() {
        return appName;
    }

    public String getStoreId() {
        return storeId;
    }

    /**
     * MD5 over the store id, rank, frequency, and the three download and three click URLs. The app
     * name, icon URL, type, counters and uuid are left out, so changing only those leaves the hash
     * unchanged.
     */
    public String getContentHash() {
        StringBuilder builder = new StringBuilder();
        builder.append("bundleId='");
        builder.append(storeId);
        builder.append("'\n, Rank=");
        builder.append(rank);
        builder.append("\n, Frequency=");
        builder.append(frequency);
        builder.append("\n, videoDownloadUrl='");
        builder.append(videoDownloadUrl).append("'\n, imageDownloadUrl='").append(imageDownloadUrl);
        builder.append("'\n, gifDownloadUrl='");
        builder.append(gifDownloadUrl).append("'\n, videoClickUrl='").append(videoClickUrl);
        builder.append("'\n, imageClickUrl='");
        builder.append(imageClickUrl).append("'\n, gifClickUrl='").append(gifClickUrl);
        builder.append("'");
        return MD5Util.encodeByMD5(builder.toString());
    }

    public int getDownloadFailedCount() {
        return downloadFailedCount;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getGifClickUrl() {
        return gifClickUrl;
    }

    public String getGifDownloadUrl() {
        return gifDownloadUrl;
    }

    public String getIconDownloadUrl() {
        return iconDownloadUrl;
    }

    public String getImageClickUrl() {
        return imageClickUrl;
    }

    public String getImageDownloadUrl() {
        return imageDownloadUrl;
    }

    public int getRank() {
        return rank;
    }

    public int getShowedCount() {
        return showedCount;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getVideoClickUrl() {
        return videoClickUrl;
    }

    public String getVideoDownloadUrl() {
        return videoDownloadUrl;
    }

    public boolean isAppInstalled() {
        return appInstalled;
    }

    public boolean isAssetsLoaded() {
        return assetsLoaded;
    }

    @Override
    public String toString() {
        return "DfpCustomPromo{" +
                "bundleId='" + storeId + "'\n" +
                ", Rank=" + rank + "\n" +
                ", uuid='" + uuid + "'\n" +
                ", Frequency=" + frequency + "\n" +
                ", appName='" + appName + "'\n" +
                ", videoDownloadUrl='" + videoDownloadUrl + "'\n" +
                ", imageDownloadUrl='" + imageDownloadUrl + "'\n" +
                ", iconDownloadUrl='" + iconDownloadUrl + "'\n" +
                ", gifDownloadUrl='" + gifDownloadUrl + "'\n" +
                ", videoClickUrl='" + videoClickUrl + "'\n" +
                ", imageClickUrl='" + imageClickUrl + "'\n" +
                ", gifClickUrl='" + gifClickUrl + "'\n" +
                ", Type='" + type + "'\n" +
                ", mShowedCounter=" + showedCount + "\n" +
                ", downloadFailedCounter=" + downloadFailedCount + "\n" +
                ", bAppInstalled=" + appInstalled + "\n" +
                ", bAssetsLoaded=" + assetsLoaded +
                '}';
    }

    /**
     * The promo must not be installed, and its download failures must be within the retry limit.
     * Unless the frequency is unlimited, the show count must also be below the frequency: with
     * frequency 3, a count of 2 passes and 3 fails. A frequency of 0 never passes.
     */
    public boolean canShow() {
        //first check app install
        if (this.isUnlimitedFrequency()) {
            return !this.isAppInstalled() && this.canRetryDownload();
        } else {
            return !this.isAppInstalled() && this.showedCount < this.getFrequency() && this.canRetryDownload();
        }
    }

    /**
     * Like canShow, but asset readiness on disk replaces the retry-limit check.
     */
    public boolean canShowWithAssets() {
        //first check app install
        if (this.isUnlimitedFrequency()) {
            return this.isAssetReady() && !this.isAppInstalled();
        } else {
            return this.isAssetReady() && this.showedCount < this.getFrequency() && !this.isAppInstalled();
        }
    }

    public boolean isGifCached() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return false;
        }
        if (!TextUtils.isEmpty(this.type)) {
            // Both banner types keep their gif under the same name rule, so banner2 relies on this
            // check as well.
            if (this.type.toLowerCase().equals(TYPE_BANNER) || this.type.toLowerCase().equals(TYPE_BANNER2)) {
                String filename = MD5Util.encodeByMD5(this.getGifDownloadUrl()) + AppUtils.getFileExtFromUrl(this.getGifDownloadUrl());
                String cacheFolder = context.getFilesDir().getAbsolutePath();
                String filename2 = cacheFolder + File.separator + filename;
                File f = new File(filename2);
                if (f.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only banner2 promos have an icon that is checked. Every other type reports false.
     */
    public boolean isIconCached() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return false;
        }
        if (!TextUtils.isEmpty(this.type)) {
            if (this.type.toLowerCase().equals(TYPE_BANNER2)) {
                String filename = MD5Util.encodeByMD5(this.getIconDownloadUrl()) + AppUtils.getFileExtFromUrl(this.getIconDownloadUrl());
                String cacheFolder = context.getFilesDir().getAbsolutePath();
                String filename2 = cacheFolder + File.separator + filename;
                File f = new File(filename2);
                if (f.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same result as isGifCached, which isAssetReady uses for the gif half of the banner2 check.
     */
    public boolean isCached() {
        return this.isGifCached();
    }
}
