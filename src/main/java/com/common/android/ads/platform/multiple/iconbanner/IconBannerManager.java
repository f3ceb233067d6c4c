/*
 * Loads the icon banner configuration, fills IconBannerData with local image paths, and opens a
 * store page when an icon is tapped. loadConfig reads the local JSON and, when it is present,
 * downloads the button image and every app icon on a thread pool. Each download reports back to
 * this object's onSuccess or onFail. Once the button path is set and there is one icon path for
 * each configured app, the callback's onLoaded is posted to the UI thread. Files are cached under
 * the MD5 of their URL plus a recognised image suffix, and a cached file is reused only if its
 * header bytes match that suffix.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.common.android.InternalInterfaceManager;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.moregame.AppsBean;
import com.common.android.moregame.ImageLoadListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.MkSDK;
import com.common.android.utils.Utils;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class IconBannerManager implements ImageLoadListener {
    public interface IconBannerCallback {
        void onError(String str);

        void onLoaded();
    }

    /**
     * Created lazily by getInstance; resetInstance clears it, so the next getInstance builds a
     * fresh manager.
     */
    protected static IconBannerManager instance = null;
    private IconBannerCallback callback;
    protected Context context;
    protected IconBannerConfig config = null;
    /**
     * Replaced by a new object on each loadConfig or parseConfig, so a reference taken earlier
     * from getData does not see later paths.
     */
    protected IconBannerData data = new IconBannerData();
    private String referrerParams = null;
    private File cacheDir = null;
    /**
     * Serves both as the lock and as the re-entry counter in loadLocalFallback.
     */
    private Integer loadingCount = Integer.valueOf(0);

    protected IconBannerManager(Context context) {
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        // Downloads go to the application's internal files directory, taken from MkSDK rather than
        // from the context argument.
        this.cacheDir = MkSDK.getInstance().getApplication().getApplicationContext().getFilesDir();
    }

    /**
     * Runs on the shared thread pool and reports the result for one image to the listener.
     * imgUsingIndex is passed through unchanged: -1 for the button, and the app's list index for
     * icons.
     */
    private void downloadIcon(final Context context, final String url, final String imgType, final int imgUsingIndex, final ImageLoadListener listener) {
        InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable() {
            public void run() {
                String path = IconBannerManager.this.getCachePath(url);
                if (path == null) {
                    listener.onFail(new FileNotFoundException("no image url for " + imgType));
                    return;
                }
                File f = new File(path);
                // A cached file is reused only if its header matches its suffix; otherwise it is
                // deleted and fetched again.
                if (f.exists()) {
                    if (IconBannerManager.isValidImageFile(f.getAbsolutePath())) {
                        listener.onSuccess(imgType, imgUsingIndex, f);
                        TLog.e("IconBanner", "file already exists:" + f.getAbsolutePath());
                        return;
                    }
                    TLog.e("IconBanner", "file is alreday existed,maybe not a picture or the suffix is wrong!!");
                    f.delete();
                }
                try {
                    // Blocks this pool thread until Glide has the image in its own cache file,
                    // then copies that file to the MD5-named path so the file persists under a
                    // name this class can find.
                    File cache = Glide.with(context).asFile().load(url).submit().get();
                    if (Utils.copyFile(cache, f) && listener != null) {
                        listener.onSuccess(imgType, imgUsingIndex, f);
                        TLog.e("IconBanner", "download success:" + f.getAbsolutePath());
                    } else if (listener != null) {
                        listener.onFail(new IOException("copy failed:" + f.getAbsolutePath()));
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        TLog.e("IconBanner", "download failed:" + e.getMessage());
                        listener.onFail(e);
                    }
                }
            }
        });
    }

    private String getCachePath(String url) {
        if (TextUtils.isEmpty(url) || this.cacheDir == null) {
            return null;
        }
        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdirs();
        }
        String hashKey = MD5Util.encodeByMD5(url);
        String imgSuffix = "";
        int sufPosition = url.lastIndexOf('.');
        if (sufPosition == -1) {
            return this.cacheDir.getAbsolutePath() + File.separator + hashKey;
        }
        imgSuffix = getImageSuffix(url.substring(sufPosition));
        return this.cacheDir.getAbsolutePath() + File.separator + hashKey + imgSuffix;
    }

    /**
     * Uses startsWith, so query strings are tolerated: ".png?s=2" becomes ".png". Any other
     * extension, such as ".gif", yields "".
     */
    private String getImageSuffix(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return "";
        }
        String imageUrl2 = imageUrl.toLowerCase();
        if (imageUrl2.startsWith(".png")) {
            return ".png";
        }
        if (imageUrl2.startsWith(".jpeg")) {
            return ".jpeg";
        }
        if (imageUrl2.startsWith(".jpg")) {
            return ".jpg";
        }
        return "";
    }

    private boolean isAllLoaded() {
        if (this.data == null) {
            return false;
        }
        // The counts must match exactly, and because icons are keyed by index, a repeated success
        // for the same index overwrites its entry instead of adding one. An empty apps list never
        // counts as loaded. Requires config to be set.
        if (TextUtils.isEmpty(this.data.btnImagePath) || this.data.appIconPaths == null || this.data.appIconPaths.isEmpty() || this.data.appIconPaths.size() != this.config.apps.size()) {
            return false;
        }
        return true;
    }

    private void notifyDownloaded() {
        BaseApplication.runOnUiThread(new Runnable() {
            public void run() {
                TLog.d("IconBanner", "IconDowloaded 下载完成");
            }
        });
    }

    public void loadConfig() {
        // The same JSON key is read here and in loadLocalFallback; only an empty result takes the
        // fallback path.
        String json = InternalInterfaceManager.getLocalJsonConfig("custom_icon_banner");
        if (TextUtils.isEmpty(json)) {
            loadLocalFallback();
            return;
        }
        this.config = AppUtils.fromJson(json, IconBannerConfig.class);
        // data is reset before any download is queued, so every result from this round lands in
        // the new object.
        this.data = new IconBannerData();
        downloadIcon(this.context, this.config.btnImage, "btn_img", -1, this);
        for (int i = 0; i < this.config.apps.size(); i++) {
            downloadIcon(this.context, this.config.apps.get(i).icon, "app", i, this);
        }
    }

    public IconBannerCallback getCallback() {
        return this.callback;
    }

    public IconBannerData getData() {
        return this.data;
    }

    /**
     * Called on the pool thread rather than posted to the UI thread, once for each image that
     * fails. Other downloads keep going.
     */
    public void onFail(Exception error) {
        if (getCallback() != null) {
            getCallback().onError(error.getMessage());
        }
    }

    /**
     * Synchronized because several pool threads report at once. The completeness check runs after
     * every success, so whichever call supplies the last missing path triggers onLoaded.
     */
    public synchronized void onSuccess(String imgType, int imgUsingIndex, File src) {
        String imgPath = src.getAbsolutePath();
        if (imgType.equals("btn_img")) {
            this.data.btnImagePath = imgPath;
        }
        if (imgType.equals("default_app_icon")) {
            this.data.defaultAppIconPath = imgPath;
        }
        if (imgType.equals("secondary_btn_img")) {
            this.data.secondaryBtnImagePath = imgPath;
        }
        if (imgType.equals("app")) {
            if (this.data.appIconPaths == null) {
                this.data.appIconPaths = new ConcurrentHashMap();
            }
            this.data.appIconPaths.put(Integer.valueOf(imgUsingIndex), imgPath);
        }
        if (isAllLoaded()) {
            notifyDownloaded();
            TLog.i("IconBanner", "UPDATE LAST JSON = " + new GsonBuilder().create().toJson(this.config));
            BaseApplication.runOnUiThread(new Runnable() {
                public void run() {
                    if (getCallback() != null) {
                        getCallback().onLoaded();
                    }
                }
            });
        }
    }

    public static IconBannerManager getInstance(Context context) {
        if (instance == null) {
            synchronized (IconBannerManager.class) {
                if (instance == null) {
                    // Only the first caller's context is used; later contexts are ignored until
                    // resetInstance.
                    instance = new IconBannerManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Builds data without downloading anything. "http" values are mapped to the path where a
     * download of that URL would be cached, and other values are used as they are. onLoaded is
     * called directly on the calling thread, not posted.
     */
    private void parseConfig(String json) {
        if (!TextUtils.isEmpty(json)) {
            this.config = AppUtils.fromJson(json, IconBannerConfig.class);
            this.data = new IconBannerData();
            if (this.config.btnImage.startsWith("http")) {
                this.data.btnImagePath = getCachePath(this.config.btnImage);
            } else {
                this.data.btnImagePath = this.config.btnImage;
            }
            this.data.appIconPaths.clear();
            for (int i = 0; i < this.config.apps.size(); i++) {
                AppsBean app = this.config.apps.get(i);
                if (app.icon.startsWith("http")) {
                    this.data.appIconPaths.put(i, getCachePath(app.icon));
                } else {
                    this.data.appIconPaths.put(i, app.icon);
                }
            }
            if (isAllLoaded()) {
                notifyDownloaded();
                if (getCallback() != null) {
                    getCallback().onLoaded();
                }
            }
        }
    }

    public void setCallback(IconBannerCallback callback) {
        this.callback = callback;
    }

    private void trackEvent(String key, AppsBean app) {
        HashMap<String, String> eventMap = new HashMap();
        // Impression and click events carry the icon name and store id. "icon_banner_show" and any
        // other key send an empty map.
        if ("icon_banner_impression".equals(key) || "icon_banner_click".equals(key)) {
            eventMap.put("icon", app.icon_name);
            eventMap.put("store_id", app.bundle_id);
        } else if ("icon_banner_show".equals(key)) {
        }
        AnalyticsManager.getInstance().sendEventByMap(key, eventMap);
    }

    private void loadLocalFallback() {
        synchronized (this.loadingCount) {
            // The counter is raised around parseConfig, and the call is skipped while it is
            // non-zero.
            if (this.loadingCount.intValue() == 0) {
                this.loadingCount = Integer.valueOf(this.loadingCount.intValue() + 1);
                parseConfig(InternalInterfaceManager.getLocalJsonConfig("custom_icon_banner"));
                this.loadingCount = Integer.valueOf(this.loadingCount.intValue() - 1);
            }
        }
    }

    /**
     * The detected type must be the file's extension. For example, "x.jpg" with a JPEG header
     * passes, while "x.jpeg" with the same header fails because detection names it "jpg". A
     * missing file returns false.
     */
    public static boolean isValidImageFile(String path) {
        try {
            String imgType = detectImageType(new FileInputStream(new File(path)));
            if (imgType == null || imgType.equals("unknown")) {
                return false;
            }
            return path.endsWith(imgType);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the first 4 bytes as 8 hex digits and checks them against the signatures returned as
     * jpg, png, gif and bmp, in that order. The stream is closed in finally on every path.
     */
    public static String detectImageType(FileInputStream is) {
        byte[] b = new byte[4];
        try {
            is.read(b, 0, 4);
            String type = toHexString(b).toUpperCase();
            if (type.contains("FFD8FF")) {
                return "jpg";
            }
            if (type.contains("89504E47")) {
                return "png";
            }
            if (type.contains("47494638")) {
                return "gif";
            }
            if (type.contains("424D")) {
                return "bmp";
            }
            return "unknown";
        } catch (IOException e) {
            e.printStackTrace();
            return "unknown";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        if (b != null && b.length > 0) {
            for (int i = 0; i < b.length; i++) {
                // Masking gives the unsigned value 0 to 255; a single digit is zero-padded, so
                // 0x0A becomes "0a". A null or empty array returns null.
                int v = b[i] & 255;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    sb.append(0);
                }
                sb.append(hv);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * index is the real position in config.apps, as reported by IconBannerAdapter, and must be
     * within range. If no config or apps are loaded, nothing happens.
     */
    public void openAppMarket(int index) {
        if (this.config != null && this.config.apps != null && !this.config.apps.isEmpty()) {
            AppsBean app = this.config.apps.get(index);
            trackEvent("icon_banner_click", app);
            // The UTM parameters are percent-encoded (%3D for "=", %26 for "&") so they stay
            // inside the single referrer value. For example, package com.x and icon Foo give
            // "&referrer=utm_source%3Diconbanner%26utm_medium%3Dcom.x%26utm_campaign%3DFoo".
            this.referrerParams = "&referrer=utm_source%3Diconbanner%26utm_medium%3D" + this.context.getPackageName() + "%26utm_campaign%3D" + app.icon_name;
            TLog.d("IconBanner", "More game ext = " + this.referrerParams);
            if (TextUtils.isEmpty(app.icon_name)) {
                Log.e("IconBanner", "icon index = " + index + " icon_name is null");
            }
            String marketUrl = "market://details?id=" + app.bundle_id + this.referrerParams;
            TLog.d("IconBanner", "Clicked TO Martket, url = " + marketUrl);
            Intent intentToMarket = new Intent("android.intent.action.VIEW", Uri.parse(marketUrl));
            boolean opened = false;
            for (ResolveInfo info : this.context.getPackageManager().queryIntentActivities(intentToMarket, 0)) {
                // Only a handler from the com.android.vending package is used. Setting the
                // component makes the intent explicit, and the loop stops at the first match.
                if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo activity = info.activityInfo;
                    ComponentName mCn = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    intentToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentToMarket.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intentToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToMarket.setComponent(mCn);
                    CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
                    this.context.startActivity(intentToMarket);
                    opened = true;
                    break;
                }
            }
            if (!opened) {
                // With no such handler, the same store page opens over https inside the app.
                String browterUrl = "https://play.google.com/store/apps/details?id=" + app.bundle_id + this.referrerParams;
                TLog.d("IconBanner", "Clicked TO Browser, url = " + browterUrl);
                InternalInterfaceManager.getInstance().openUrlInAPP(browterUrl);
            }
        }
    }

    public static void resetInstance() {
        instance = null;
    }
}
