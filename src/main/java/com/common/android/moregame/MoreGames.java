/*
 * Loads a cross-promotion ("more games") configuration, turns its button image and each app's icon
 * into local file paths, and reports when they are ready to a Java listener and, under Unity, to a
 * Unity game object. download() reads the "more_games" JSON config. In local mode parseWithLocal
 * maps image URLs to MD5-named paths in the app's files directory. In remote mode downLoadImage
 * fetches each image on a thread pool and onSuccess records each path by tag and index. Once the
 * button path and one icon path per app exist, notifyUpdateUI posts the callbacks to the UI thread
 * and the config is saved under LastMoreGameJson. Failures go through exceptionNotify to the saved
 * JSON or a bundled asset file, and clicks open a store page with a referrer suffix and send
 * analytics events.
 */
package com.common.android.moregame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.common.android.InternalInterfaceManager;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.MD5Util;
import com.common.android.utils.MkSDK;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that passes itself as the ImageLoadListener to downLoadImage, so every image result
 * comes back to onSuccess or onFail on a pool thread.
 */
public class MoreGames implements ImageLoadListener {

    /**
     * Static and shared by all instances; the two-argument constructor and setPlatform overwrite
     * it, and the one-argument constructor leaves it as it is.
     */
    protected static int mPlatform = 32;

    /**
     * The load mode decides whether the path getters return stored paths directly (local) or only
     * when the file exists on disk (remote).
     */
    public final static int LOAD_LOCAL = 1;
    public final static int LOAD_REMOTE = 2;

    /**
     * Besides naming the detected type, these strings are matched against file name endings in
     * isPicFormatRight, so they double as extensions.
     */
    public static final String TYPE_PNG = "png";
    public static final String TYPE_JPG = "jpg";
    public static final String TYPE_GIF = "gif";
    public static final String TYPE_BMP = "bmp";
    public static final String TYPE_UNKNOWN = "unknown";

    /**
     * Config key for the last configuration that resolved completely; exceptionNotify reads it
     * first when falling back.
     */
    public static final String KEY_LAST_MOREGAME_JSON = "LastMoreGameJson";


    private static final String TAG = "MoreGames";
    /**
     * Referrer query appended to the store URL; clickedMoreGameButton adds the app's icon_name and
     * a prefix of the button file name after it.
     */
    private static final String extMoreGameUrl1 = "&referrer=utm_source%3Dmoregame%26utm_medium%3Dmoregame%26utm_campaign%3D";
    private static final String extMoreGameUrl2 = "%26utm_campaign%3D";

    /**
     * Static buffer that cleanStringCache empties.
     */
    protected static StringBuilder Cache_StringBuilder = new StringBuilder();

    private String testUrl = "http://10.0.18.5:6789/more/android_amazon_magicalpony_paid/?platform=33&top=";
    private String testIosUrl = "https://services.sampledev.example/more/princessnewmommybaby/en-US/00000000-0000-0000-0000-000000000000/?model=iPhone_Simulator&sysVer=9.0&bundleVer=1.4&bundleID=com.sampledev.princessnewmommybaby&title=&v=2&top=&landscape=1";
    protected Context mContext;
    /**
     * Set by download() and forced to LOAD_LOCAL by parseWithLocal.
     */
    private int mLoadType = LOAD_REMOTE;

    private String extMoreGameUrl = null;
    protected MoreGameListener listener = null;

    protected int downloadFlag;

    /**
     * Only used when AppPlateform.isUnity3D() is true, and then together with gameObjName as the
     * message target.
     */
    private UnityMessageListener unityMessageListener;
    private String gameObjName;

    protected static MoreGames instance;

    /**
     * Parsed configuration; its apps list gives both the icon order and the count that completion
     * checks compare against.
     */
    protected MoreGameBean moreGameBean = null;
    /**
     * Local paths keyed by tag; replaced whenever a new configuration is loaded, so paths from an
     * older config do not count toward completion.
     */
    protected MoreGamesReultBean moreGamesReultBean = new MoreGamesReultBean();

    /**
     * Tags travel with each download request and tell onSuccess and downloadCallback which result
     * field receives the path.
     */
    public static final String TAG_BTN_IMG = "btn_img";
    public static final String TAG_SECONDARY_BTN_IMG = "secondary_btn_img";
    public static final String TAG_DEFAULT_APP_ICON = "default_app_icon";
    public static final String TAG_APP = "app";
    public static final String STR_DOMIN = "ServerBaseUrl";

    public static final String MORE_GAME_EVENT_IMPRESSION = "moregame_impression";
    public static final String MORE_GAME_EVENT_CLICK = "moregame_click";
    public static final String MORE_GAME_EVENT_SHOW = "moregame_show";
    public static final String MORE_GAME_EVENT_PARAM_ICON = "icon";
    public static final String MORE_GAME_EVENT_PARAM_STORE_ID = "store_id";
    public static final String MORE_GAME_EVENT_PARAM_SHOW = "show";

    /**
     * Parent directory for every cached image; parseUrlToFilePath returns null while it is null.
     */
    private File dirFile = null;

    /**
     * Preference file and key used only by init() to keep the last fetched JSON.
     */
    private final String MOREGAME_PICTURE_CONFIG = "MOREGAME_PICTURE_CONFIG";
    private final String JSON = "json";
    private SharedPreferences sharedPreferences = null;

    /**
     * requestMoreGameData returns null while this is empty.
     */
    private String mUrl = null;
    private boolean bBackFromGP = false;

    /**
     * An Activity is swapped for its application context so the long-lived singleton does not hold
     * a reference to the Activity.
     */
    protected MoreGames(final Context context, int platform) {
        if (context instanceof Activity) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }

        // The cache directory comes from MkSDK's application, so MkSDK must be initialised before
        // any instance is built.
        dirFile = MkSDK.getInstance().getApplication().getApplicationContext().getFilesDir();
        MoreGames.mPlatform = platform;
    }

    /**
     * Guard counter for exceptionNotify: 0 while no fallback runs; it is raised to 1 during the
     * fallback and lowered afterwards so a nested or concurrent call skips the work.
     */
    private Integer mExceptionIndex = 0;

    /**
     * Returns null and logs an error until one of the creating getInstance overloads has run.
     */
    public static MoreGames getInstance() {
        if (instance == null) {
            TLog.e(TAG, "MoreGames is not inited");
            return null;
        }
        return instance;
    }

    /**
     * Creates the instance on the first call only; later calls ignore both arguments, so a new
     * platform value must go through setPlatform.
     */
    public static MoreGames getInstance(final Context context, int platform) {

        if (instance == null) {
            instance = new MoreGames(context, platform);
        }
        return instance;
    }

    @Deprecated
    public void refreshIcons(){

    }

    @Deprecated
    public void show(int animation) {
        show(animation, null);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because mContext is an application context, not an
     * Activity; "or" is sent as 0 and "an" carries the animation value.
     */
    @Deprecated
    public void show(int animation, HashMap<String, String> map) {
        Intent intent = new Intent(mContext, MoreGamesActivityForJNI.class);
        intent.putExtra("or", 0);
        intent.putExtra("an", animation);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        notifyMoreGamesShowed();
    }


    /**
     * Entry point for loading. An empty "more_games" config goes straight to the local fallback;
     * otherwise the mode picks local path mapping or remote downloads.
     */
    public void download(int type) {
        this.mLoadType = type;

        String json = InternalInterfaceManager.getLocalJsonConfig("more_games");
        if (!TextUtils.isEmpty(json)) {
            // Set before branching so onSuccess's completion check compares against this
            // configuration's app count.
            moreGameBean = AppUtils.fromJson(json, MoreGameBean.class);
            if (mLoadType == LOAD_LOCAL) {
                parseWithLocal(json);
            } else {
                moreGamesReultBean = new MoreGamesReultBean();
                // The button uses position -1 and each icon its list index, so onSuccess can store
                // icons in list order whatever order the downloads finish in.
                downLoadImage(mContext, moreGameBean.btn_img, TAG_BTN_IMG, -1, this);
                for (int i = 0; i < moreGameBean.apps.size(); i++) {
                    downLoadImage(mContext, moreGameBean.apps.get(i).icon, TAG_APP, i, this);
                }
            }
        } else {
            exceptionNotify();
        }
    }


    /**
     * 数据解析异常，加载本地数据
     */
    private void exceptionNotify() {
        // Fallback order: the last fully resolved JSON, then a JSON file bundled in assets chosen
        // by store.
        synchronized (mExceptionIndex) {
            if (mExceptionIndex == 0) {
                mExceptionIndex++;
                String json = InternalInterfaceManager.getLocalJsonConfig(KEY_LAST_MOREGAME_JSON);
                if (TextUtils.isEmpty(json) ){
                    // 加载本地moregame json配置文件解析
                    String localMoreGameJsonFileName = null;
                    if (mContext != null) {
                        // Store code 32 uses "moregames.json"; any other store uses
                        // "moregames-<store name>.json".
                        if (PlatformCode.getStoreCode(mContext) != 32) {
                            localMoreGameJsonFileName = "moregames-" + PlatformCode.getAppStoreName(mContext) + ".json";
                        } else {
                            localMoreGameJsonFileName = "moregames.json";
                        }
                    }
                    // With no context the file name stays null and nothing is loaded.
                    if (!TextUtils.isEmpty(localMoreGameJsonFileName)) {
                        TLog.i(TAG, "localMoreGameJsonFileName:" + localMoreGameJsonFileName);
                        String jsonFromLocal = MkSDK.getInstance().loadLocalJsonFromAssets(localMoreGameJsonFileName);
                        parseWithLocal(jsonFromLocal);
                    }
                } else {
                    parseWithLocal(json);
                }
                // Lowered again so a later failure can run the fallback once more.
                mExceptionIndex--;
            }
        }
    }

    @Deprecated
    private void registerMoreGamesActionReceiver() {
        MoreGameActionBroadcastReceiver receiver = new MoreGameActionBroadcastReceiver();
        IntentFilter filter = new IntentFilter(MoreGameActionBroadcastReceiver.ACTION_MOREAPPS_DISMISS);
        filter.addAction(MoreGameActionBroadcastReceiver.ACTION_MOREAPPS_DISPLAY);
        if (mContext != null) {
            mContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * 发送MoreGame曝光点击等事件
     */
    private void sendMoreGameEvent(final String eventName, final AppsBean appsBean) {
        // Impression and click events carry the icon name and bundle id, so appsBean must be
        // non-null for them; the show event is sent with an empty map.
        HashMap<String, String> map = new HashMap<>();
        if (MORE_GAME_EVENT_IMPRESSION.equals(eventName) || MORE_GAME_EVENT_CLICK.equals(eventName)) {
            map.put(MORE_GAME_EVENT_PARAM_ICON, appsBean.icon_name);
            map.put(MORE_GAME_EVENT_PARAM_STORE_ID, appsBean.bundle_id);
        } else if (MORE_GAME_EVENT_SHOW.equals(eventName)) {
            // do nothing now
        }
        AnalyticsManager.getInstance().sendEventByMap(eventName, map);
    }

    public void setListener(MoreGameListener listener) {
        this.listener = listener;
    }


    @Override
    public void onSuccess(String tag, int position, File localFile) {
        // Runs on a thread-pool thread; each tag fills its own field, and the completion check
        // below runs after every stored path.
        String localPath = localFile.getAbsolutePath();
        if (tag.equals(TAG_BTN_IMG)) {
            moreGamesReultBean.buttonImagePath = localPath;
        }
        if (tag.equals(TAG_DEFAULT_APP_ICON)) {
            moreGamesReultBean.defaultAppIconPath = localPath;
        }
        if (tag.equals(TAG_SECONDARY_BTN_IMG)) {
            moreGamesReultBean.smallButtonImagePath = localPath;
        }
        if (tag.equals(TAG_APP)) {
            // Created on first use so icons can be stored by their position in the apps list.
            if (moreGamesReultBean.IconsPath == null) {
                moreGamesReultBean.IconsPath = new ConcurrentHashMap<Integer, String>();
            }
            moreGamesReultBean.IconsPath.put(position, localPath);
        }

        // On completion the listeners are notified and the current bean is saved as JSON, so the
        // next fallback can reuse a configuration whose images have resolved.
        if (isFinishedIconDownload()) {
            notifyUpdateUI();
            Gson gson = new GsonBuilder().create();
            String lastJson = gson.toJson(moreGameBean);
            TLog.i(TAG, "UPDATE LAST JSON = " + lastJson);
            InternalInterfaceManager.updateLocalJsonConfig(KEY_LAST_MOREGAME_JSON, lastJson);
        }
    }

    /**
     * True when the button path is set and the icon map is non-empty and holds one entry per app.
     * Example: with 3 apps, icons 0..2 and a button path give true, and 2 icons give false; an
     * empty apps list never completes. moreGameBean must be non-null.
     */
    private boolean isFinishedIconDownload() {
        if (moreGamesReultBean == null)
            return false;

        if (!TextUtils.isEmpty(moreGamesReultBean.buttonImagePath) && moreGamesReultBean.IconsPath != null && !moreGamesReultBean.IconsPath.isEmpty() &&
                moreGamesReultBean.IconsPath.size() == moreGameBean.apps.size()) {
            return true;
        } else {
            return false;
        }
    }

    private void notifyUpdateUI() {
        // Posted to the UI thread because the callers run on download threads.
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TLog.d(TAG, "MoreGameIconDowloaded 下载完成");

                if (MoreGames.this.listener != null) {
                    MoreGames.this.listener.onMoreGameIconDowloaded();
                }
                if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                    unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDownloadImagesFinished", "icons download finished");
                }
            }
        });
    }

    /**
     * Any single image failure switches the whole set to the local fallback, which replaces the
     * result bean.
     */
    @Override
    public void onFail(Exception e) {
        exceptionNotify();
    }

    /**
     * Clears only the static reference; the next creating getInstance call builds a fresh
     * instance.
     */
    public void destroy() {
        instance = null;
    }

    @Deprecated
    protected static void cleanStringCache() {
        Cache_StringBuilder.delete(0, Cache_StringBuilder.length());
    }


    public void clickedMoreGameButton(int i) {
        if (moreGameBean == null || moreGameBean.apps == null || moreGameBean.apps.isEmpty()) {
            return;
        }

        AppsBean appsBean = moreGameBean.apps.get(i);
        sendMoreGameEvent(MORE_GAME_EVENT_CLICK, appsBean);

        extMoreGameUrl = extMoreGameUrl1 + appsBean.icon_name;
        String btnUrl = moreGameBean.btn_img;
        if (!TextUtils.isEmpty(btnUrl)) {
            String fileName = btnUrl.substring(btnUrl.lastIndexOf("/") + 1);
            if (!TextUtils.isEmpty(fileName)) {
                // Splitting a non-empty name always yields at least one element, so a name without
                // "_" such as "btn.png" is appended whole as "-btn.png".
                String[] fileNameSplits = fileName.split("_");
                if (fileNameSplits != null && fileNameSplits.length > 0) {
                    extMoreGameUrl = extMoreGameUrl + "-" + fileNameSplits[0];
                }
            }
        }

        TLog.d(TAG, "More game ext = " + extMoreGameUrl);

        if (TextUtils.isEmpty(appsBean.icon_name)) {
            Log.e(TAG, "icon index = " + i + " icon_name is null");
        }

        String url = "market://details?id=" + appsBean.bundle_id + extMoreGameUrl;
        TLog.d(TAG, "Clicked TO Martket, url = " + url);
        AdsTools.openAppStore(mContext, url);
        notifyMoreGamesShowed();
    }


    /**
     * Runs on the shared pool. The local path is derived from the URL, so the same URL always
     * reuses the same file across runs.
     */
    private void downLoadImage(final Context context, final String url, final String tag, final int position, final ImageLoadListener imageListener) {
        InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String path = parseUrlToFilePath(url);
                // Null when the URL is empty or there is no cache directory; this is reported as a
                // failure.
                if (path == null) {
                    imageListener.onFail(new FileNotFoundException("no local path for url: " + url));
                    return;
                }
                File localFile = new File(path);
                if (localFile.exists()) {
                    // A cached file is reused only when its header type matches its extension;
                    // otherwise it is deleted and downloaded again.
                    if (isPicFormatRight(localFile.getAbsolutePath())) {
                        imageListener.onSuccess(tag, position, localFile);
                        TLog.e(TAG, "file already exists:" + localFile.getAbsolutePath());
                        return;
                    } else {
                        TLog.e(TAG, "file is alreday existed,maybe not a picture or the suffix is wrong!!");
                        localFile.delete();
                    }
                }
                try {
                    // submit().get() blocks this pool thread until Glide has the file in its own
                    // cache, which is then copied to the MD5-named path; a callback fires only
                    // after a successful copy or on an exception.
                    File file = Glide.with(context).asFile().load(url).submit().get();
                    boolean isCopySuccess = Utils.copyFile(file, localFile);
                    if (isCopySuccess && imageListener != null) {
                        imageListener.onSuccess(tag, position, localFile);
                        TLog.e(TAG, "download success:" + localFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    if (imageListener != null) {
                        TLog.e(TAG, "download failed:" + e.getMessage());
                        imageListener.onFail(e);
                    }
                }
            }
        });
    }

    /**
     * Reads the first 4 bytes as uppercase hex and matches them against the signatures the code
     * maps to each type; for example, bytes producing "89504E47" give png. The stream is closed in
     * every case, and read or I/O errors yield unknown.
     */
    public static String getPicType(FileInputStream is) {
        try {
            byte[] b = new byte[4];
            is.read(b, 0, b.length);
            String mType = bytesToHexString(b).toUpperCase();
            if (mType.contains("FFD8FF")) {
                return TYPE_JPG;
            } else if (mType.contains("89504E47")) {
                return TYPE_PNG;
            } else if (mType.contains("47494638")) {
                return TYPE_GIF;
            } else if (mType.contains("424D")) {
                return TYPE_BMP;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TYPE_UNKNOWN;
    }

    /**
     * True only when the header type is known and the path ends with it. Example: "/files/abc.png"
     * with a png header gives true, and the same name with a jpg header gives false. A missing
     * file gives false.
     */
    public static boolean isPicFormatRight(String filepath) {
        try {
            FileInputStream is = new FileInputStream(new File(filepath));
            String mType = getPicType(is);
            if (mType == null || mType.equals(TYPE_UNKNOWN)) {
                return false;
            }
            if (filepath.endsWith(mType)) {
                return true;
            } else {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Deprecated
    private class MoreGameActionBroadcastReceiver extends BroadcastReceiver {
        public static final String ACTION_MOREAPPS_DISMISS = "com.chartboost.MORE_APPS.DISMISS";
        public static final String ACTION_MOREAPPS_DISPLAY = "com.chartboost.MORE_APPS.DISPLAY";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_MOREAPPS_DISMISS.equals(intent.getAction())) {
                if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                    unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDidDisappear", "more game disappeared");
                }

                if (listener != null) {
                    listener.onMoreGameDidDisappeared();
                }
            } else if (ACTION_MOREAPPS_DISPLAY.equals(intent.getAction())) {
                if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                    unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDidAppear", "more game appeared");
                }

                if (listener != null) {
                    listener.onMoreGameDidAppeared();
                }

                TLog.d(TAG, "show more game web page and send event by analytics");
                AnalyticsCenter.getInstace().sendEvent("cross_promotion", "moregame", null, -1);
            }
        }
    }

    /**
     * app异常使用本地json配置
     */
    private void parseWithLocal(String json) {
        // An empty string leaves the current bean and result untouched.
        if (!TextUtils.isEmpty(json)) {
            moreGameBean = AppUtils.fromJson(json, MoreGameBean.class);
            moreGamesReultBean = new MoreGamesReultBean();
            // Forcing LOAD_LOCAL makes the getters return these paths without checking that the
            // files exist.
            mLoadType = LOAD_LOCAL;
            // http URLs map to their MD5 cache path, which may not have been downloaded yet; any
            // other value is stored unchanged as a path.
            if (moreGameBean.btn_img.startsWith("http")) {
                moreGamesReultBean.buttonImagePath = parseUrlToFilePath(moreGameBean.btn_img);
            } else {
                moreGamesReultBean.buttonImagePath = moreGameBean.btn_img;
            }
            moreGamesReultBean.IconsPath.clear();
            for (int i = 0; i < moreGameBean.apps.size(); i++) {
                AppsBean appsBean = moreGameBean.apps.get(i);
                // Index i keeps icon order equal to the order of the apps list.
                if (appsBean.icon.startsWith("http")) {
                    moreGamesReultBean.IconsPath.put(i, parseUrlToFilePath(appsBean.icon));
                } else {
                    moreGamesReultBean.IconsPath.put(i, appsBean.icon);
                }
            }
            // On completion the input JSON itself is saved as the last configuration.
            if (isFinishedIconDownload()) {
                notifyUpdateUI();
                TLog.i(TAG, "UPDATE LAST JSON = " + json);
                InternalInterfaceManager.updateLocalJsonConfig(KEY_LAST_MOREGAME_JSON, json);
            }
        }
    }

    /**
     * 解析Url 得到路径
     */
    private String parseUrlToFilePath(String url) {
        if (TextUtils.isEmpty(url) || dirFile == null) {
            return null;
        }
        if (!dirFile.exists()) {
            // The directory is created on demand before a path inside it is returned.
            dirFile.mkdirs();
        }
        String md5 = MD5Util.encodeByMD5(url);
        int index = url.lastIndexOf('.');
        String destPath;
        if (index != -1) {
            destPath = dirFile.getAbsolutePath() + File.separator + md5 + getExt(url.substring(index));
        } else {
            destPath = dirFile.getAbsolutePath() + File.separator + md5;
        }
        return destPath;
    }

    /**
     * Uses startsWith on the lowercased suffix, so query strings after the extension are ignored;
     * anything other than png, jpeg or jpg yields an empty extension.
     */
    private String getExt(String substring) {
        String res = "";
        if (TextUtils.isEmpty(substring)) {
            return res;
        }
        substring = substring.toLowerCase();
        if (substring.startsWith(".png")) {
            res = ".png";
        } else if (substring.startsWith(".jpeg")) {
            res = ".jpeg";
        } else if (substring.startsWith(".jpg")) {
            res = ".jpg";
        }
        return res;
    }

    /**
     * Draws an opaque rounded rectangle with corner radius px, then draws the bitmap with SRC_IN
     * so only pixels inside that shape remain. On any exception the input bitmap is returned
     * unchanged.
     */
    public Bitmap getRoundRectBitmap(Bitmap bitmap, int px) {
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final int color = 0xff000000;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight()));
            paint.setAntiAlias(true);
            // Clears to fully transparent so the corners outside the mask stay transparent in the
            // output.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, px, px, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap
                    .getHeight()), rect, paint);
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }

        return output;
    }


    /**
     * @param b
     * @return 将二进制转换为字符串
     * @Title: bytesToHexString
     */
    public static String bytesToHexString(byte[] b) {
        StringBuilder stringBuilder = new StringBuilder();
        if (b == null || b.length <= 0) {
            return null;
        }

        for (int i = 0; i < b.length; ++i) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 ("ff") instead of
            // "ffffffff".
            int v = b[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Values below 16 get a leading zero so every byte takes exactly two characters.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }


    /**
     * Target object name for Unity sendMessage calls.
     */
    public String getGameObjName() {
        return gameObjName;
    }

    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }

    public void setBackFromGP(boolean backFromGP) {
        bBackFromGP = backFromGP;
    }

    public boolean isBackFromGP() {
        return bBackFromGP;
    }

    /**
     * Runs on the caller's thread; the Unity message is sent before the Java listener is called.
     */
    public void notifyMoreGamesClosed() {
        if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDidDisappear", "more game disappeared");
        }
        if (listener != null) {
            listener.onMoreGameDidDisappeared();
        }
    }

    /**
     * Besides both callbacks, sends a "cross_promotion"/"moregame" analytics event each time it is
     * called.
     */
    public void notifyMoreGamesShowed() {
        if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDidAppear", "more game appeared");
        }
        if (listener != null) {
            listener.onMoreGameDidAppeared();
        }
        TLog.d(TAG, "show more game web page and send event by analytics");
        AnalyticsCenter.getInstace().sendEvent("cross_promotion", "moregame", null, -1);
    }


    /**
     * Double-checked creation under the class lock; this overload does not change mPlatform.
     */
    public static MoreGames getInstance(final Context context) {
        if (instance == null) {
            synchronized (MoreGames.class) {
                if (instance == null) {
                    instance = new MoreGames(context);
                }
            }
        }
        return instance;
    }

    protected MoreGames(final Context context) {
        if (context instanceof Activity) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
        dirFile = MkSDK.getInstance().getApplication().getApplicationContext().getFilesDir();
    }


    public static int getPlatform() {
        return mPlatform;
    }

    public static void setPlatform(int platform) {
        mPlatform = platform;
    }

    /**
     * Synchronized GET of mUrl with lines joined without separators. A non-200 response gives
     * null, while an exception gives whatever text was read before it, possibly an empty string.
     */
    @Deprecated
    private synchronized String requestMoreGameData() {
        if (TextUtils.isEmpty(mUrl)) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        HttpsURLConnection connection = null;
        BufferedReader bufferedReader = null;
        try {
            TLog.d(TAG, "icon url:" + mUrl);
            URL url = new URL(mUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            if (HttpsURLConnection.HTTP_OK != connection.getResponseCode()) {
                return null;
            }

            bufferedReader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }

    @Deprecated
    public void init() {
        // sharedPreferences is assigned here, before the thread that reads it starts.
        sharedPreferences = mContext.getSharedPreferences(MOREGAME_PICTURE_CONFIG, Context.MODE_PRIVATE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json = MoreGames.this.requestMoreGameData();
                String jsonLast = sharedPreferences.getString(JSON, "");
                // && binds tighter than ||: the saved JSON is used when the fetch is empty or
                // equals a non-empty saved value. Example: an empty fetch with nothing saved
                // parses "" to null, and downLoadIcon then returns.
                if (TextUtils.isEmpty(json) || json.equals(jsonLast) && !TextUtils.isEmpty(jsonLast)) {
                    // old json == new json
                    TLog.d(TAG, "old json:" + jsonLast);
                    moreGameBean = MoreGames.this.parseJson(jsonLast);
                } else {
                    // save new json
                    TLog.d(TAG, "new json:" + json);
                    sharedPreferences.edit().putString(JSON, json).commit();
                    moreGameBean = MoreGames.this.parseJson(json);
                }
                MoreGames.this.downLoadIcon(moreGameBean);
            }
        }).start();
    }

    @Deprecated
    private void downLoadIcon(final MoreGameBean moreGameBean) {
        if (moreGameBean == null) {
            return;
        }
        if (!TextUtils.isEmpty(moreGameBean.btn_img)) {
            new Thread(new DownloadThread(moreGameBean.btn_img, TAG_BTN_IMG, -1)).start();
        }
        for (int i = 0; i < moreGameBean.apps.size(); i++) {
            AppsBean appsBean = moreGameBean.apps.get(i);
            if (appsBean != null && !TextUtils.isEmpty(appsBean.icon)) {
                new Thread(new DownloadThread(appsBean.icon, TAG_APP, i)).start();
            }
        }

    }

    /**
     * 解析json
     */
    @Deprecated
    private MoreGameBean parseJson(String json) {
        // Uses org.json; a missing key is caught, returning the bean with whatever fields were set
        // before the error.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        MoreGameBean moreGameBean = new MoreGameBean();
        try {
            JSONObject moreGameJson = new JSONObject(json);
            moreGameBean.btn_img = moreGameJson.getString(TAG_BTN_IMG);
            TLog.i("parseJson------>", "btn_img: " + moreGameBean.btn_img);
            JSONArray jsonArray = moreGameJson.getJSONArray("apps");
            moreGameBean.apps = parseJsonAppBean(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return moreGameBean;
    }

    @Deprecated
    private ArrayList<AppsBean> parseJsonAppBean(JSONArray jsonArray) {
        ArrayList<AppsBean> arrayList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                AppsBean appsBean = new AppsBean();
                appsBean.bundle_id = jsonObject.getString("bundle_id");
                appsBean.icon = jsonObject.getString("icon");
                arrayList.add(appsBean);
                TLog.i("parseJson-app----->", "bundle_id: " + appsBean.bundle_id);
                TLog.i("parseJson-app----->", "icon: " + appsBean.icon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    @Deprecated
    private MoreGamesReultBean parseToReult(MoreGameBean moreGameBean) {
        MoreGamesReultBean result = new MoreGamesReultBean();
        result.buttonImagePath = parseUrlToFilePath(moreGameBean.btn_img);
        List<AppsBean> apps = moreGameBean.apps;
        if (apps != null) {
            int size = apps.size();
            for (int i = 0; i < size; i++) {
                result.IconsPath.put(i, parseUrlToFilePath(moreGameBean.apps.get(i).icon));
            }
        }
        return result;
    }

    public void moreGameIconChanged(int which) {

    }

    @Deprecated
    private void downloadCallback(boolean isSuccess, String localPath, String tag, int index) {
        // Synchronized on this so the concurrent DownloadThread callbacks update the shared result
        // one at a time.
        synchronized (this) {
            TLog.d(TAG, "isSuccess: " + isSuccess + " tag: " + tag + " localPath: " + localPath + " index:" + index);

            if (isSuccess && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(localPath)) {
                // Button tags count only with a negative index and app icons only with a
                // non-negative one, so a mismatched pair is ignored.
                if (tag.equals(TAG_BTN_IMG) && index < 0) {
                    moreGamesReultBean.buttonImagePath = localPath;
                }
                if (tag.equals(TAG_DEFAULT_APP_ICON) && index < 0) {
                    moreGamesReultBean.defaultAppIconPath = localPath;
                }
                if (tag.equals(TAG_SECONDARY_BTN_IMG) && index < 0) {
                    moreGamesReultBean.smallButtonImagePath = localPath;
                }
                if (tag.equals(TAG_APP) && index >= 0) {
                    if (moreGamesReultBean.IconsPath == null) {
                        moreGamesReultBean.IconsPath = new ConcurrentHashMap<Integer, String>();
                    }
                    moreGamesReultBean.IconsPath.put(index, localPath);
                }
            }

            if (!TextUtils.isEmpty(moreGamesReultBean.buttonImagePath) && moreGamesReultBean.IconsPath != null && moreGamesReultBean.IconsPath.size() == moreGameBean.apps.size()) {
                // Stays false unless every stored icon path is non-empty; with zero apps the loop
                // never runs and no notification is sent.
                boolean iconsNotEmpty = false;

                // notify only when every icon path is set
                for (Map.Entry<Integer, String> entry : moreGamesReultBean.IconsPath.entrySet()) {
                    if (TextUtils.isEmpty(entry.getValue())) {
                        iconsNotEmpty = false;
                        break;
                    }
                    iconsNotEmpty = true;
                }
                if (iconsNotEmpty) {
                    notifyUpdateUI();

                }
            }
        }
    }

    /**
     * Empty when unset. In remote mode the path is returned only if the file exists; the other
     * single-path getters below follow the same rule.
     */
    public String getButtonImagePath() {
        String path = moreGamesReultBean.buttonImagePath;
        TLog.d(TAG, "getButtonImagePath is called , value: " + path);
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        if (mLoadType == LOAD_LOCAL) {
            return path;
        } else {
            File file = new File(path);
            if (file.exists())
                return path;
        }

        return "";
    }

    @Deprecated
    public String getSmallButtonImagePath() {
        String path = moreGamesReultBean.smallButtonImagePath;
        TLog.d(TAG, "getSmallButtonImagePath is called , value: " + path);

        if (TextUtils.isEmpty(path)) {
            return "";
        }

        if (mLoadType == LOAD_LOCAL) {
            return path;
        } else {
            File file = new File(path);
            if (file.exists())
                return path;
        }

        return "";
    }

    @Deprecated
    public String getDefaultAppIconPath() {
        String path = moreGamesReultBean.defaultAppIconPath;
        TLog.d(TAG, "getDefaultAppIconPath is called , value: " + path);

        if (TextUtils.isEmpty(path)) {
            return "";
        }

        if (mLoadType == LOAD_LOCAL) {
            return path;
        } else {
            File file = new File(path);
            if (file.exists())
                return path;
        }

        return "";
    }

    @Deprecated
    public String getFirstAppIconPath() {
        String path = null;
        // Takes the icon stored at position 0.
        if (moreGamesReultBean.IconsPath != null && moreGamesReultBean.IconsPath.size() > 0) {
            path = moreGamesReultBean.IconsPath.get(0);
        }
        TLog.d(TAG, "getFirstAppIconPath is called , value: " + path);

        if (TextUtils.isEmpty(path)) {
            return "";
        }

        if (mLoadType == LOAD_LOCAL) {
            return path;
        } else {
            File file = new File(path);
            if (file.exists())
                return path;
        }

        return "";
    }

    /**
     * Reads keys 0..size-1, so positions must be contiguous. Example: a map {0: a, 2: c} has size
     * 2 and yields only a. In remote mode missing files are dropped, so the list can be shorter
     * than the apps list.
     */
    public ArrayList<String> getIconsPath() {
        ArrayList<String> paths;
        TLog.d(TAG, "getIconsPath is call ");

        paths = new ArrayList<>();
        ConcurrentHashMap<Integer, String> fullIconsPath = moreGamesReultBean.IconsPath;
        if (fullIconsPath != null && fullIconsPath.size() > 0) {
            paths = new ArrayList<>();
            for (int i = 0; i < moreGamesReultBean.IconsPath.size(); i++) {
                String path = moreGamesReultBean.IconsPath.get(i);
                if (!TextUtils.isEmpty(path)) {
                    if (mLoadType == LOAD_LOCAL) {
                        paths.add(path);
                    } else {
                        File file = new File(path);
                        if (file.exists())
                            paths.add(path);
                    }
                }

            }
        }
        TLog.i(TAG, "IconsPaths:" + paths);

        return paths;
    }

    /**
     * Joins getIconsPath with commas for Unity. Example: ["a", "b"] gives "a,b", and an empty list
     * gives "".
     */
    public String getIconsPathForUntiy3D() {
        String res = "";
        ArrayList<String> pathsList = getIconsPath();
        if (pathsList != null && !pathsList.isEmpty()) {
            for (String p : pathsList) {
                res += p + ",";
            }
            if (res.endsWith(",")) {
                res = res.substring(0, res.lastIndexOf(","));
            }
        }
        return res;
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }


    /**
     * 下载图片线程
     */
    @Deprecated
    class DownloadThread implements Runnable {
        public static final String TAG_BTN_IMG = "btn_img";
        public static final String TAG_SECONDARY_BTN_IMG = "secondary_btn_img";
        public static final String TAG_DEFAULT_APP_ICON = "default_app_icon";
        public static final String TAG_APP = "app";
        private String url = "";
        private String tag = "";
        private int index = -1;

        public DownloadThread(String url, String tag, int index) {
            this.url = url;
            this.tag = tag;
            this.index = index;
        }

        @Override
        public void run() {
            BufferedOutputStream bufferedOutputStream = null;
            InputStream inputStream = null;
            File file = new File(parseUrlToFilePath(url));

            // An existing cached file with a matching header is reported at once; a mismatched one
            // is deleted first.
            if (file.exists()) {
                if (isPicFormatRight(file.getAbsolutePath())) {
                    TLog.i(TAG, "file : " + file.getName() + ", has been downloaded, return.");
                    downloadCallback(true, file.getAbsolutePath(), tag, index);
                    return;
                } else {
                    TLog.e(TAG, "file is alreday existed,maybe not a picture or the suffix is wrong!!");
                    file.delete();
                }

            }


            try {
                // An empty URL is reported as a failure.
                if (url == null || url.length() <= 0) {
                    downloadCallback(false, null, tag, index);
                    TLog.w(TAG, "run: DownloadThread error url is null");
                    return;
                }

                HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                // Only the connect step is bounded, at 5000 ms.
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");

                // 获得图片的流
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                } else {
                    downloadCallback(false, null, tag, index);
                    TLog.w(TAG, "run: DownloadThread exception errorCode : " + connection.getResponseCode());
                    return;
                }

            } catch (Exception e) {
                downloadCallback(false, null, tag, index);
                TLog.w(TAG, "run: DownloadThread Exception : " + e.getMessage());
                e.printStackTrace();
                return;
            }
            try {
                // The image is decoded and re-encoded at quality 80 in the format named by the
                // file's ending; a name ending in neither png nor jpg/jpeg opens the file but
                // writes no image data.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap != null) {
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                    if (file.getName().endsWith(TYPE_PNG)) {
                        TLog.d(TAG, file.getName() + ">>pic will be saved as " + TYPE_PNG + " ");
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, bufferedOutputStream);
                    } else if (file.getName().endsWith(TYPE_JPG) || file.getName().endsWith(".jpeg")) {
                        TLog.d(TAG, file.getName() + ">>pic will be saved as " + TYPE_JPG + " ");
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bufferedOutputStream);
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }

            } catch (Exception e) {
                downloadCallback(false, null, tag, index);
                TLog.w(TAG, "run: DownloadThread save file IOException : " + e.getMessage());
                e.printStackTrace();
                return;
            } finally {
                try {
                    inputStream.close();
                    if (bufferedOutputStream != null) {
                        bufferedOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Success is judged by a non-zero file size. A file that was never written reports
            // length 0 and therefore failure.
            downloadCallback(file.length() > 0, file.getAbsolutePath(), tag, index);
        }
    }
}
