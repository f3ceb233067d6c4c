/*
 * Acts as a singleton facade through which a game layer calls platform services. The host is
 * Unity, Cocos2d-x or plain Android, as chosen by AppPlateform. Many methods forward to
 * SystemFunction, NetworkUtil, DataBackupHelper/V2 or other helpers, and return a fixed default
 * when that helper does not exist. Asynchronous results go back in two ways: Unity gets string
 * messages addressed to gameObjectName through the UnityMessageListener, and Android hosts get
 * typed listener callbacks. So setUnityMessageListener and setGameObjectName must be called before
 * any result arrives, and the host must pass onActivityResult to handleActivityResult. Background
 * work runs on lazily built pools or plain threads, and destroy releases helpers, stops microphone
 * detection, shuts the pools and drops the instance.
 */
package com.common.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.signin.SignInHelper;
import com.common.android.backup.DataBackupHelper;
import com.common.android.backup.StatusListener;
import com.common.android.backup.SyncCallback;
import com.common.android.backup.DataBackupHelperV2;
import com.common.android.beans.BlowingBean;
import com.common.android.message.MessageSender;
import com.common.android.iap.SSCIAPHelper;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.moregameanimation.MoreGameAnimation;
import com.common.android.permission.PermissionHelper;
import com.common.android.permission.PermissionListener;
import com.common.android.system.ShareHelper;
import com.common.android.system.SystemFunction;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.NetworkUtil;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.UnityStackTrace;
import com.common.android.utils.Utils;
import com.common.android.utils.ZoneUtil;
import com.common.android.view.InnerWebViewActivity;
import com.common.android.view.LoadingView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state that callers share: gameObjectName and the listeners decide where asynchronous
 * results go, packages caches the last scan of installed apps, and the audio fields belong to one
 * blow-detection session at a time.
 */
public class InternalInterfaceManager {
	
	/**
	 * Created lazily by either getInstance overload and cleared by destroy; the next getInstance
	 * call then builds a fresh instance with empty listeners and caches.
	 */
	private static InternalInterfaceManager instance = null;
	
	/**
	 * Request code used by selectImageFromAlbum; handleActivityResult sends results with this code
	 * to handlePickImageResult.
	 */
	public static final int REQ_CODE_SELECT_PIC = 162;

	/**
	 * Request code for the notification settings screen opened by goNotificationSetting; when it
	 * returns, handleActivityResult saves the current system notification state.
	 */
	public static final int REQ_CODE_APP_NOTIFICATION = 163;
	
	private boolean allowedUserDataSync = true;
	
	/**
	 * Only the Context constructor assigns this field; an instance from getInstance() leaves it
	 * null, and isAllowedToCheckNetwork and setAllowedToCheckNetwork pass it to
	 * NetworkUtil.getInstance unchanged.
	 */
	private Context context;
	
	/**
	 * Target of every Unity message sent from this class; sendMessage receives whatever is stored
	 * here, null included, except in the share branch of handleActivityResult, which checks it
	 * first.
	 */
	private String gameObjectName;
	
	private String subAppsJson = null;
	
	private String remoteDisableSubs = null;
	
	/**
	 * Same object as unityMessageListener, since setUnityMessageListener sets both; only the
	 * share-result branch of handleActivityResult sends through this field.
	 */
	private MessageSender messageSender;
	
	private UnityMessageListener unityMessageListener;

	private String moreGameJson = null;
	
	/**
	 * Built on first use by getThreadPool and shut down by destroy; saveAppIcon and the microphone
	 * loop run on it.
	 */
	private ExecutorService threadPool = null;
	
	/**
	 * Built on first use by getScheduledThreadPool and shut down by destroy;
	 * stopCheckingMicrophone uses it to delay the recorder release.
	 */
	private ScheduledExecutorService scheduledThreadPool = null;

	private DataSyncListener dataSyncListener;

	private NetworkCheckListener networkCheckListener;

	private AppUpdateListener appUpdateListener;

	/**
	 * Each queryInstalledPackages run replaces this list rather than clearing it, so a list
	 * obtained earlier from getPackages keeps its old contents.
	 */
	private List<String> packages = new ArrayList<>();

	private boolean launchBillingFlow = false;

	/**
	 * Volatile because the detection loop on a pool thread compares it with its own recorder on
	 * every pass, while stopCheckingMicrophone on another thread sets it to null to end that loop.
	 */
	private volatile AudioRecord audioRecord;

	private boolean recording = false;

	//每次进行采样运算的采样数据量
	private int bufferSize = 100;

	/**
	 * Grows by 10 on each loop pass and goes back to 0 when it reaches 1000 and an OK status is
	 * sent; stopCheckingMicrophone also resets it.
	 */
	private int blowingElapsedMs = 0;

	/**
	 * Running blow score: +1 for each frame that counts as a blow, -1 for any other frame with a
	 * floor of 0; reaching 3 reports a blow.
	 */
	private int blowCount = 0;

	/**
	 * Android-host callback for the result of checkAppVersion, set through setAppUpdateListener.
	 */
	public interface AppUpdateListener {
		void onUpgradeChecked(boolean needUpgrade);
	}

	/**
	 * Android-host callback that notifyNetworkStatus calls only when the network is ready.
	 */
	public interface NetworkCheckListener {
		void onNetworkReady();
	}

	/**
	 * Called synchronously at the end of queryInstalledPackages, after packages has been filled.
	 */
	public interface PackagesQueryListener {
		void onPackagesQueried();
	}

	/**
	 * Android-host callback for notifyDataSync; the Android branch drops the userData string, so a
	 * receiver must read the data itself, for example with getUserData.
	 */
	public interface DataSyncListener {
		void onDataSynced();
	}
	public interface NetworkCheckCallback {}
	
	@Deprecated
	public static String getVersion() {
		return "InternalSDK:test-internal_sdk-android-lib-v1.0.10.1";
	}

	/**
	 * Leaves context null; getInstance() uses this constructor.
	 */
	private InternalInterfaceManager() {
	}

	/**
	 * Stores the application context when given an Activity, so the long-lived singleton does not
	 * keep a finished Activity in memory.
	 */
	@Deprecated
	private InternalInterfaceManager(final Context context) {
		
		if(context instanceof Activity) {
			this.context = context.getApplicationContext();
		} else {
			this.context = context;
		}
		
	}

	/**
	 * @deprecated Use {@link #getInstance()} instead.
	 * */
	@Deprecated
	public static InternalInterfaceManager getInstance(final Context context) {
		// No locking here, unlike getInstance(); once an instance exists, the given context is
		// ignored.
		if(instance == null) {
			instance = new InternalInterfaceManager(context);
		}
		
		return instance;
	}

	public static InternalInterfaceManager getInstance() {
		// Double-checked locking: the outer test skips the lock after creation, and the inner test
		// stops two threads that both saw null from building two instances.
		if(instance == null) {
			synchronized (InternalInterfaceManager.class) {
				if(instance == null) {
					instance = new InternalInterfaceManager();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Static teardown: releases the helper singletons first, then stops microphone detection and
	 * shuts this instance's pools, and finally drops the reference.
	 */
	public static void destroy() {
		SystemFunction.release();
		NetworkUtil.destroy();
		DataBackupHelperV2.reset();
		DataBackupHelper.reset();
		LoadingView.release();
		SignInHelper.release();
		if (MoreGames.getInstance() != null) {
			MoreGames.getInstance().destroy();
		}
		if (SSCIAPHelper.getInstance() != null) {
			SSCIAPHelper.getInstance().destory();
		}
		if (instance !=null){
			// Must come before the pool shutdowns: it schedules the recorder release on the
			// scheduled pool, and that pool rejects new tasks once it is shut down.
			instance.stopCheckingMicrophone();
			// 已提交与延时的任务照常执行完; 之后的新实例按需重建线程池
			if (instance.threadPool != null) {
				instance.threadPool.shutdown();
			}
			if (instance.scheduledThreadPool != null) {
				instance.scheduledThreadPool.shutdown();
			}
		}

		// Dropping the reference also drops the listeners, gameObjectName and the cached JSON
		// strings held by the old instance.
		instance = null;
	}

	/**
	 * Reads a manifest meta-data value from the application tag; any value type comes back as its
	 * string form, and a missing key or package gives null.
	 */
	public static String getMetaData(Context context, String key) {
		try {
			Object value = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(key);
			if (value != null) {
				return value.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
	
	/**
	 * Forwards to SystemFunction when it exists; 0.0f means it has not been created, the same
	 * pattern the other forwarding methods follow with false, null or -1.
	 */
	public float densityScale() {
		
		if(SystemFunction.getInstance() != null) {
			return SystemFunction.getInstance().densityScale();
		}
		
		return 0.0f;
	}
	
	/**
	 * Must be set before any asynchronous Unity message is sent, or those messages carry a null
	 * target.
	 */
	public void setGameObjectName(final String gameObjectName) {
		this.gameObjectName = gameObjectName;
	}
	
	public void makeToast(final String content) {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().makeToast(content);
		}
	}
	
	/**
	 * With store code 32, which is also the fallback code of getAppStoreCode, on Lollipop or
	 * newer, the in-app review flow opens; every other store or older OS gets the custom rate-us
	 * dialog.
	 */
	public void rateUsInApp() {
		
		if(SystemFunction.getInstance() != null) {
			if(SystemFunction.getInstance().getAppStoreCode() == 32) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					SystemFunction.getInstance().launchInAppReview();
				} else {
					SystemFunction.getInstance().showRateUsDialog();
				}
			} else {
				SystemFunction.getInstance().showRateUsDialog();
			}
		}
	}
	
	public void rateUs() {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().rateUs();
		}
	}
	
	public boolean isRated() {
		
		if(SystemFunction.getInstance() != null) {
			return SystemFunction.getInstance().isRated();
		}
		
		return false;
	}
	
	public void dissmissRateUs() {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().dismissRateUs();
		}
	}
	
	public void sendEmailAndAssetPic(final String receiver, final String title, final String picture) {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().sendEmailAndAssetPic(receiver, title, picture);
		}
	}
	
	public  void setNeedRateUsDlg(final boolean needRate) {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().setNeedRateUsDlg(needRate);
		}
	}
	
	public void doNewsBlast() {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().doNewsBlast();
		}
	}

	public void endSession() {

		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().endSession();
		}
	}
	
	public void sendEmailAndFilePic(final String receiver, final String title, final String picture) {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().sendEmailAndFilePic(receiver, title, picture);
		}
	}
	
	public void openUrl(final String url) {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().openUrl(url);
		}
	}

	/**
	 * Starts InnerWebViewActivity with the URL in the KEY_URL extra; FLAG_ACTIVITY_NEW_TASK is
	 * needed because the start comes from the application context, not an Activity. An empty URL
	 * or no context does nothing, and a failed start is only logged.
	 */
	public void openUrlInAPP(final String url) {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if(TextUtils.isEmpty(url) || context == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("KEY_URL", url);
		intent.setClass(context, InnerWebViewActivity.class);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void refreshDCIM(final String picture) {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().refreshDCIM(picture);
		}
	}
	
	public String getSdCardPath() {
		
		if(SystemFunction.getInstance() != null) {
			return SystemFunction.getInstance().getSdCardPath();
		}
		
		return null;
	}
	
	/**
	 * Picks the settings screen by API level: above 7.1 the app notification screen with
	 * EXTRA_APP_PACKAGE, from 5.0 to 7.1 the same action with app_package and app_uid extras, and
	 * below that the app details screen.
	 */
	public void goNotificationSetting() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if(null==context){
			return;
		}
		Intent intent = new Intent();

		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE,context.getApplicationInfo().packageName);
		} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", context.getApplicationInfo().packageName);
			intent.putExtra("app_uid", context.getApplicationInfo().uid);
		} else {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + context.getApplicationInfo().packageName));
		}
		try {
			// Started for result from the top Activity so that REQ_CODE_APP_NOTIFICATION comes
			// back through handleActivityResult; with no top Activity, nothing opens.
			Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
			if (topActivity != null) {
				topActivity.startActivityForResult(intent, REQ_CODE_APP_NOTIFICATION);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void goNetworkSetting() {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().goNetworkSetting();
		}
	}
	
	/**
	 * Passes this app's own package name, so the store page that opens is always this app's.
	 */
	public void go2MarketDetail() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();

		if(null==context) {
			return;
		}

		if(SystemFunction.getInstance() != null) {
			
			final String pkg = context.getApplicationInfo().packageName;
			
			SystemFunction.getInstance().goToMarketDetail(pkg);
		}
	}
	
	public void popAlertDialog(final String message) {
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().popAlertDialog(message);
		}
	}

	public void showNetworkAlertDlg() {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().showNetworkAlertDlg();
		}
	}
	
	public void sendMailByIntent(final String receiver, final String title) {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().sendMailByIntent(receiver, title);
		}
	}
	
	/**
	 * Returns -1 when SystemFunction is missing; any other value comes from
	 * SystemFunction.listAssetFiles.
	 */
	public int listAssetFiles(final String folder) {
		
		if(SystemFunction.getInstance() != null) {
			return SystemFunction.getInstance().listAssetFiles(folder);
		}
		
		return -1;
	}
	
	public boolean isNetworkIsReady() {
		if(SystemFunction.getInstance() != null) {
			return SystemFunction.getInstance().isNetworkReady();
		}
		return false;
	}
	
	public boolean isResumedFromInAppActivity() {
		
		if(SystemFunction.getInstance() != null) {
			return SystemFunction.getInstance().isResumedFromInAppActivity();
		}
		
		return false;
	}
	
	public void setNetworkIsReady(boolean isReady) {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().setNetworkIsReady(isReady);
		}
	}
	
	public boolean isTablet() {
		
		if(SystemFunction.getInstance() != null) {
			return SystemFunction.getInstance().isTablet();
		}
		
		return false;
	}

	/**
	 * Uses the application context held by CustomActivityManager, not the context field.
	 */
	public boolean isDebug() {
		return Utils.isDebug(CustomActivityManager.getInstance().getApplicationContext());
	}
	
	public void setSubAppsJson(final String subAppsJson) {
		this.subAppsJson = subAppsJson;
	}

	public String getSubAppsJson() {
		return subAppsJson;
	}
	
	public boolean checkNetworkAvailable() {
		
		if(SystemFunction.getInstance() != null) {
			return SystemFunction.getInstance().checkNetworkAvailable();
		}

		return false;
	}

	/**
	 * NetworkUtil delivers the result to the listener; when there is no NetworkUtil instance, the
	 * listener is never called.
	 */
	public void checkCDN(final NetworkUtil.CDNCheckListener listener) {
		if(NetworkUtil.getInstance() != null) {
			NetworkUtil.getInstance().checkCDN(listener);
		}
	}

	/**
	 * Returns the label the launcher shows, or "" when there is no context or the package lookup
	 * fails.
	 */
	public String getAppName() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if(null==context) {
			return "";
		}
		String packageName = context.getApplicationInfo().packageName;
		PackageManager pm = context.getPackageManager();
		String name = "";
		try {
			name = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}
	
	public boolean isAllowedToCheckNetwork() {
		return NetworkUtil.getInstance(context).isAllowedToCheckNetwork();
	}
	
	public void setAllowedToCheckNetwork(final boolean isAllowed) {
		NetworkUtil.getInstance(context).setAllowedToCheckNetwork(isAllowed);
	}
	
	/**
	 * Turns free external storage into whole megabytes; for example, 4096-byte blocks × 262144
	 * available blocks = 1073741824 bytes, and / 1048576 gives 1024 MB. The long division drops
	 * any remainder.
	 */
	public int getFreeSpace() {
		String storagePath = Environment.getExternalStorageDirectory().getPath();
		StatFs stat = new StatFs(storagePath);
		
		long blockSize = 0l, availableBlocks = 0l;

		// The long getters exist from API 18; the older int getters can overflow on large volumes,
		// which is why the two paths are kept apart.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSizeLong();
			availableBlocks = stat.getAvailableBlocksLong();
		} else {
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
		}
		
		long availableSize = blockSize * availableBlocks;
		
		int availableInMega = (int) (availableSize / (1024 * 1024));
		
		TLog.e("FreeSpace", "Available MB : " + availableInMega);
		
		return availableInMega;
	}
	
	public void disableNotificaton() {
		goNotificationSetting();
	}
	
	/**
	 * Opens settings only when the system currently blocks this app's notifications; if they are
	 * already on, nothing happens.
	 */
	public void enableNotification() {
		if(!isSystemNotificationAvailable()) {
			goNotificationSetting();
		}
	}

	/**
	 * Written after the user returns from notification settings; getUserNotificationStatus reads
	 * the same NotificationStatus/Toggle entry.
	 */
	private void saveNotificationStatus(boolean isNotificationEnabled) {
		SharedPreferences preferences = CustomActivityManager.getInstance().getApplicationContext().getSharedPreferences("NotificationStatus", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("Toggle", isNotificationEnabled);
		editor.apply();
	}

	/**
	 * Until something has been saved, the default is the live system state, so a fresh install
	 * reports what the system allows.
	 */
	public boolean getUserNotificationStatus() {
		SharedPreferences preferences = CustomActivityManager.getInstance().getApplicationContext().getSharedPreferences("NotificationStatus", 0);
		return preferences.getBoolean("Toggle", isSystemNotificationAvailable());
	}
	
	/**
	 * With no context, notifications are treated as enabled.
	 */
	public boolean isSystemNotificationAvailable() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if(context == null) {
			return true;
		}
		boolean status = NotificationManagerCompat.from(context).areNotificationsEnabled();
		TLog.i("TAG", "Sys notification status = " + status);
		return status;
	}
	
	/**
	 * Fetches on a new thread, and the result reaches the host through notifyUpgradeNeeded on that
	 * same background thread. A missing store version or local version reports false, never an
	 * error.
	 */
	public void checkAppVersion() {
		final Context appContext = CustomActivityManager.getInstance().getApplicationContext();

		if(appContext == null) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String appUrl = "https://play.google.com/store/apps/details?id=" + appContext.getApplicationInfo().packageName;
				String versionInGP = getPlayStoreAppVersion(appUrl);
				String appCurrentVersion = getAppCurrentVersion();
				if(!TextUtils.isEmpty(versionInGP) && !TextUtils.isEmpty(appCurrentVersion)) {
					// True only when the installed version sorts strictly below the store version
					// under the rules of isVersionOlder.
					if(isVersionOlder(appCurrentVersion, versionInGP)) {
						notifyUpgradeNeeded(true);
					} else {
						notifyUpgradeNeeded(false);
					}
				} else {
					notifyUpgradeNeeded(false);
				}
				TLog.d("UnityInternalManager", "App version in GP store = " + versionInGP);
			}
		}).start();
	}
	
	public void setLaunchBillingFlow(final boolean isLaunched) {
		launchBillingFlow = isLaunched;
	}
	
	public boolean isLaunchBillingFlow() {
		return launchBillingFlow;
	}
	
	/**
	 * Maps the store code to its short name; with no SystemFunction it returns "gp", which matches
	 * the fallback code 32 of getAppStoreCode.
	 */
	public String getAppStoreName() {
		
		if(SystemFunction.getInstance() != null) {
			return PlatformCode.getAppStoreShortNameByCode(SystemFunction.getInstance().getAppStoreCode());
		}
		
		return "gp";
	}
	
	public int getAppStoreCode() {
		
		if(SystemFunction.getInstance() != null) {
			return SystemFunction.getInstance().getAppStoreCode();
		}
		
		return 32;
	}
	
	public void showLoadingView() {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().showLoadingView();
		}
	}
	
	public void closeLoadingView() {
		
		if(SystemFunction.getInstance() != null) {
			SystemFunction.getInstance().closeLoadingView();
		}
	}
	
	/**
	 * These three URLs come from the top Activity's manifest meta-data through
	 * AdsTools.getMetaData; with no top Activity they are "".
	 */
	public String getContactUsUrl() {
		return readTopActivityMetaData("ContactUsURL");
	}
	
	public String getPrivacyUrl() {
		return readTopActivityMetaData("PrivacyURL");
	}
	
	public String getTermOfUseUrl() {
		return readTopActivityMetaData("TermOfUseURL");
	}

	private String readTopActivityMetaData(final String key) {
		Activity activity = CustomActivityManager.getInstance().getTopActivity();
		if(activity != null) {
			return AdsTools.getMetaData(activity, key);
		}
		return "";
	}

	/*
	* 按 key 将配置缓存到本地，value 为空时不保存
	* */
	public static void updateLocalJsonConfig(final String key, final String value) {
		// Because empty values are ignored, cleanLocalValuce is the only method here that can
		// blank a key; values go to the private "Local" preferences through apply(), which writes
		// to disk asynchronously.
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if (context == null || TextUtils.isEmpty(value)) {
			return;
		}
		TLog.d("InternalManager", key + " : " + value);
		context.getSharedPreferences("Local", Context.MODE_PRIVATE).edit()
				.putString(key, value)
				.apply();
	}

	/**
	 * 读取本地缓存的配置
	 *
	 * @param key 配置键值
	 *
	 * */
	public static String getLocalJsonConfig(final String key){
		// Returns null both when there is no context and when the key was never written; a key
		// blanked by cleanLocalValuce returns "" instead.
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if (null == context){
			return null;
		}
		return context.getSharedPreferences("Local", Context.MODE_PRIVATE).getString(key, null);
	}

	/**
	 * 清空缓存动态配置
	 * @param key 清空的缓存配置键值
	 * @return 无返回
	 * */
	public static void cleanLocalValuce(final String key){
		// Writes "" instead of removing the key, so getLocalJsonConfig then returns "", which
		// TextUtils.isEmpty checks such as the one in isRemoteDisableSubscription treat as absent.
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		context.getSharedPreferences("Local", Context.MODE_PRIVATE).edit()
				.putString(key, "")
				.apply();
	}

	/**
	 * Only stored for later reads through getMoreGameJson; nothing else here parses it.
	 */
	public void setMoreGameJson(final String json) {
		this.moreGameJson = json;
	}
	
	public String getMoreGameJson() {
		return moreGameJson;
	}

	/**
	 * CDN type 1 selects DataBackupHelperV2 and any other type selects DataBackupHelper; every
	 * backup method below makes this choice again on each call, so a change of CDN type
	 * mid-session switches helpers.
	 */
	public boolean isAccountLoggedin() {
		
		if (NetworkUtil.getInstance().getCDNType() == 1) {
			return DataBackupHelperV2.getInstance().hasAccount();
		}
		
		return DataBackupHelper.getInstance().hasAccount();
	}
	
	public void goAddAccountSetting() {
		
		if (NetworkUtil.getInstance().getCDNType() == 1) {
			DataBackupHelperV2.getInstance().openAddAccountSettings();
		} else {
			DataBackupHelper.getInstance().openAddAccountSettings();
		}
		
	}

	/**
	 * Creates a cached pool on first use: idle threads are reused and new ones are started when
	 * all are busy.
	 */
	public ExecutorService getThreadPool() {
		
		if(threadPool == null) {
			threadPool = Executors.newCachedThreadPool();
		}
		
		return threadPool;
	}
	
	/**
	 * Sized to the number of CPU cores reported at first use.
	 */
	public ScheduledExecutorService getScheduledThreadPool() {
		
		if(scheduledThreadPool == null) {
			
			int numCores = Runtime.getRuntime().availableProcessors();
			
			scheduledThreadPool = Executors.newScheduledThreadPool(numCores);
		}
		
		return scheduledThreadPool;
	}
	
	/**
	 * Sets unityMessageListener and messageSender to the same object, so one call wires every
	 * Unity message path in this class.
	 */
	public void setUnityMessageListener(final UnityMessageListener listener) {
		this.unityMessageListener = listener;
		this.messageSender = listener;
	}

	public void setDataSyncListener(DataSyncListener listener) {
		this.dataSyncListener = listener;
	}

	public void setNetworkCheckLister(NetworkCheckListener listener) {
		this.networkCheckListener = listener;
	}
	
	public void setAppUpdateListener(AppUpdateListener listener) {
		this.appUpdateListener = listener;
	}

	public NetworkCheckListener getNetworkCheckLister() {
		return networkCheckListener;
	}

	public AppUpdateListener getAppUpdateListener() { return appUpdateListener; }

	public UnityMessageListener getUnityMessageListener() {
		return unityMessageListener;
	}

	public String getGameObjectName() {
		return gameObjectName;
	}

	public List<String> getPackages() {
		return packages;
	}

	/**
	 * Runs on the caller's thread. It builds a new list of non-system package names, swaps it into
	 * packages, calls the listener, then logs the total count and elapsed time.
	 */
	public void queryInstalledPackages(final PackagesQueryListener listener) {
		Context context = CustomActivityManager.getInstance().getApplicationContext();

		if(context == null) {
			return;
		}

		long startTs = System.currentTimeMillis();
		packages = new ArrayList<>();
		List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);

		for (int i = 0; i < installedPackages.size(); i++) {
			PackageInfo packageInfo = installedPackages.get(i);
			// 只记录非系统应用
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !packages.contains(packageInfo.packageName)) {
				packages.add(packageInfo.packageName);
			}
		}

		if(listener != null) {
			listener.onPackagesQueried();
		}

		long cost = System.currentTimeMillis() - startTs;
		TLog.i("InternalManager","queryInstalledPackages 总数:" + installedPackages.size() + " 耗时:" + cost + " ms");
	}

	/**
	 * A null or empty package name, or no context, gives false.
	 */
	public boolean checkAppInstalled(final String pkg) {
		Context context = CustomActivityManager.getInstance().getApplicationContext();

		if(pkg == null || pkg.isEmpty() || context == null) {
			return false;
		}

		long startTs = System.currentTimeMillis();
		PackageManager packageManager = context.getPackageManager();

		// Below Android 11, a direct package lookup answers the question; NameNotFoundException
		// means the package is not installed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
			PackageInfo packageInfo;
			try {
				packageInfo = packageManager.getPackageInfo(pkg, 0);
				if (packageInfo != null){
					TLog.i("InternalManager","2.checkAppInstalled:" + pkg + " is installed! 耗时：" + (System.currentTimeMillis() - startTs) + "ms");
				}
			} catch (PackageManager.NameNotFoundException e) {
				TLog.e("InternalManager","checkAppInstalled :" + pkg + " is NOT installed! 耗时：" + (System.currentTimeMillis() - startTs) + "ms");
				return false;
			}
			return packageInfo != null;
		} else {
			Intent intent = new Intent("com.ssc.moki.internal.AppInstalledAction");
			List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent,0);

			for (ResolveInfo resolveInfo:resolveInfos) {
				String packageName = resolveInfo.activityInfo.packageName;
				Log.d("InternalManager","checkAppInstalled: 遍历 ResolveInfo list, matched package name:" + packageName );
				if(pkg.equals(packageName)){
					TLog.i("InternalManager","1.checkAppInstalled:" + pkg + " is installed! 耗时：" + (System.currentTimeMillis() - startTs) + "ms");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unity receives the string "true" or "false" as OnNeedUpgradeVersion, Android hosts get the
	 * boolean, and Cocos2d-x and other platforms get nothing.
	 */
	private void notifyUpgradeNeeded(boolean needUpdate) {
		switch (AppPlateform.getPlateform()) {
		case AppPlateform.UNITY3D:
			final String needUpdateMsg = needUpdate ? "true" : "false";
			
			if(getUnityMessageListener() != null) {
				getUnityMessageListener().sendMessage(getGameObjectName(), "OnNeedUpgradeVersion", needUpdateMsg);
			}
			break;
			
		case AppPlateform.ANDROID:
			if(getAppUpdateListener() != null){
				getAppUpdateListener().onUpgradeChecked(needUpdate);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Compares dot-separated parts from left to right: a shorter part is smaller, and parts of
	 * equal length compare as strings. Example: "1.9" vs "1.10" gives lengths 1 and 2, so state -1
	 * and older. If all shared parts match, the one with fewer parts is older: "1.2" vs "1.2.1"
	 * gives 2 - 3 = -1, so true.
	 */
	private boolean isVersionOlder(final String currentVer, final String storeVer) {
		if(currentVer == null || storeVer == null) {
			// checkAppVersion calls this only after both strings pass a non-empty test, so this
			// path is not reached from there.
			throw new RuntimeException("version can not be null");
		}
		
		String[] currentVersion = currentVer.split("\\.");
		String[] storeVersion = storeVer.split("\\.");
		int currentLen = currentVersion.length;
		int storeVersionLen = storeVersion.length;
		int cmpLen = Math.min(currentLen, storeVersionLen);
		int state = 0;
		
		for (int i=0 ;i<cmpLen; i++) {
			// Checking length before content makes numeric parts without leading zeros order by
			// value, for example "9" before "10".
			state = currentVersion[i].length() - storeVersion[i].length();
			if(state!=0){
				break;
			}
			
			state = currentVersion[i].compareTo(storeVersion[i]);
			if(state!=0){
				break;
			}
		}
		
		if(state==0){
			state = currentVersion.length - storeVersion.length;
		}

		return state<0;
	}

	/**
	 * Downloads the page with 10-second connect and read timeouts and a browser User-Agent, then
	 * joins its lines without separators so a pattern can span the original lines even though .
	 * does not match line breaks. The first pattern finds the block after the Current Version
	 * label, and the second takes the text inside it. Network errors leave the buffer empty, both
	 * passes fail, and null is returned.
	 */
	public String getPlayStoreAppVersion(String appUrl) {
		String newVersion = null;
		
		final String BEGIN_STR = "<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>";
		final String END_STR = "htlgb\">([^<]*)</s";
		
		StringBuilder stringBuilder = new StringBuilder();
		
		try {
			URL gpUrl = new URL(appUrl);
			URLConnection urlConnection = gpUrl.openConnection();
			
			if(urlConnection == null) {
				return null;
			}
			
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setDoOutput(false);
			urlConnection.setRequestProperty(
				"User-Agent", 
				"Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6"
			);
			
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
				
				String readline = null;
				
				while( (readline = bufferedReader.readLine()) != null ) {
					stringBuilder.append(readline);
				}
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String appUrlContent = stringBuilder.toString();
		
		String currentVersionBlock = regexFirstGroup(BEGIN_STR, appUrlContent);
		
		if(currentVersionBlock == null) {
			return null;
		}
		
		newVersion = regexFirstGroup(END_STR, currentVersionBlock);
		
		return newVersion;
	}

	/**
	 * Returns capture group 1 of the first match, or null when nothing matches or the pattern does
	 * not compile.
	 */
	private String regexFirstGroup(String pattern, String content) {
		Pattern p = null;
		Matcher matcher = null;
		try {
			p = Pattern.compile(pattern);
			
			if(p == null) {
				return null;
			}
			
			matcher = p.matcher(content);
			
			if(matcher == null || !matcher.find()) {
				return null;
			}
			
			return matcher.group(1);
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Returns versionName from the manifest, or null when there is no context or the lookup fails;
	 * checkAppVersion treats null as no update.
	 */
	public String getAppCurrentVersion() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if(null==context){
			return null;
		}

		PackageInfo pInfo;
		String pkgName = context.getApplicationInfo().packageName;

		try {
			pInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
			if(pInfo != null) {
				return pInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the "Local" cache filled by updateLocalJsonConfig, so it returns null until a value
	 * has been stored.
	 */
	public String getCommonKeyValue() {
		return getLocalJsonConfig("common_key");
	}

	/**
	 * Indexes 1 to 10 read common_key1 to common_key10; any other index, including 0 and
	 * negatives, falls back to common_key. Example: 3 gives common_key3, and 11 gives common_key.
	 */
	public String getCommonKeyValueByIndex(int index) {
		if (index > 0 && index <= 10){
			return getLocalJsonConfig("common_key" + index);
		}
		return getLocalJsonConfig("common_key");
	}

	public String getMainAppDynamicUrls() {
		return getLocalJsonConfig("main_app_urls");
	}

	/**
	 * The next isRemoteDisableSubscription call overwrites the value set here, because it always
	 * reloads from the local config.
	 */
	@Deprecated
	public void setRemoteDisableSubs(final String disable) {
		this.remoteDisableSubs = disable;
	}

	/**
	 * 读取本地缓存的 "disable_subscription" 配置（逗号分隔），判断指定位置的订阅是否被屏蔽
	 * 
	 * @param pos 订阅位置索引
	 * @return true 表示该位置的值为 "1"，屏蔽订阅按钮拉起，false则无屏蔽
	 */
	public boolean isRemoteDisableSubscription(final int pos) {
		// Reloads the cached config on every call. Example: with "0,1,0", pos 1 reads "1" and
		// returns true, while pos 3 is out of range and returns false. split drops trailing empty
		// parts, so "1,0," has length 2.
		this.remoteDisableSubs = getLocalJsonConfig("disable_subscription");
		if (TextUtils.isEmpty(this.remoteDisableSubs)){
			return false;
		}
		String[] arr = this.remoteDisableSubs.split(",");

		// Rejects negative positions and positions past the end. pos 0 skips the upper-bound test,
		// and the arr.length > 0 check below covers a string made only of commas, which splits
		// into an empty array.
		if (pos > 0 && pos >= arr.length || pos < 0) {
			Log.e("InternalManager", "<<<Can not find the Specified subscription location, are you sure you have been pass an available Index =  "+ pos +" >>>" );
			return false;
		}
		if (arr.length >0){
			String rs = arr[pos];
			TLog.d("InternalManager","Check subscription index config: pos="+pos+",value = " +rs);
			return "1".equals(rs);
		}
		return false;
	}

	/**
	 * With automatic time zone on, the device zone ID decides, matching any of the listed China
	 * zones; otherwise, or with no context, the country code from ZoneUtil must equal "CN".
	 */
	public boolean isCN() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();

		if (context != null){

			if(ZoneUtil.isAutoTimeZone(context)){
				String timeZoneID = TimeZone.getDefault().getID();
				TLog.i("InternalManager","isCN: 当前设备支持【通过运营商网络自动设置时区】-->>timeZoneID="+timeZoneID);

				boolean isCNArea = "Asia/Shanghai".equals(timeZoneID)
						|| "Asia/Chongqing".equals(timeZoneID)
						|| "Asia/Chungking".equals(timeZoneID)
						|| "Asia/Harbin".equals(timeZoneID)
						|| "Asia/Beijing".equals(timeZoneID)
						|| "Asia/Urumqi".equals(timeZoneID)
						|| "PRC".equals(timeZoneID)
						|| "CTT".equals(timeZoneID);

				return isCNArea;
			}else{
				TLog.i("InternalManager","isCN:当前设备不支持【通过运营商网络自动设置时区】-->>getCountryCode()="+getCountryCode());
				return getCountryCode().equals("CN");
			}

		}

		TLog.i("InternalManager","isCN:context == null,运行异常-->>getCountryCode()="+getCountryCode());
		return getCountryCode().equals("CN");
	}

	/**
	 * Uses the same CDN-type dispatch as isAccountLoggedin; the helper's sync result comes back
	 * through the callback set with setDataBackupSyncListener or through notifyDataSync.
	 */
	public void userDataSync() {

		if (NetworkUtil.getInstance().getCDNType() == 1) {
			DataBackupHelperV2.getInstance().sync();
		} else {
			DataBackupHelper.getInstance().sync();
		}
	}
	
	public void updateUserData(final String dataJson) {
		
		if (NetworkUtil.getInstance().getCDNType() == 1) {
			DataBackupHelperV2.getInstance().backup(dataJson);
		} else {
			DataBackupHelper.getInstance().backup(dataJson);
		}
	}
	
	/**
	 * Unity gets the userData string as OnUserDataIsReady; Android hosts get only a callback with
	 * no arguments, and Cocos2d-x gets nothing.
	 */
	public void notifyDataSync(String userData) {
		switch (AppPlateform.getPlateform()) {
			case AppPlateform.UNITY3D:
				if(getUnityMessageListener() != null) {
					getUnityMessageListener().sendMessage(getGameObjectName(), "OnUserDataIsReady", userData);
				}
				break;
			case AppPlateform.ANDROID:
				if(dataSyncListener != null){
					dataSyncListener.onDataSynced();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Only a ready network is passed on; isReady false is dropped on every platform.
	 */
	public void notifyNetworkStatus(boolean isReady) {

		switch (AppPlateform.getPlateform()){
			case AppPlateform.ANDROID:
				if(isReady && getNetworkCheckLister() != null){
					getNetworkCheckLister().onNetworkReady();
				}
				break;
			case AppPlateform.COCOS2DX:
				if(isReady && SystemFunction.getInstance() != null) {
					SystemFunction.getInstance().onNetworkReady();
				}
				break;
			case AppPlateform.UNITY3D:
				if(isReady && getUnityMessageListener() != null) {
					getUnityMessageListener().sendMessage(getGameObjectName(), "OnNetworkIsReady", "");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Registers on whichever helper the current CDN type selects; if the type changes later, the
	 * other helper has no callback.
	 */
	public void setDataBackupSyncListener(SyncCallback listener) {
		if (NetworkUtil.getInstance().getCDNType() == 1) {
			DataBackupHelperV2.getInstance().setSyncCallback(listener);
		} else {
			DataBackupHelper.getInstance().setSyncCallback(listener);
		}
	}
	
	/**
	 * Reports the sync state of the helper that the CDN type selects right now, not of any helper
	 * used earlier.
	 */
	public boolean isUserDataSynced() {
		if (NetworkUtil.getInstance().getCDNType() == 1) {
			return DataBackupHelperV2.getInstance().isSyncFinished();
		}
		
		return DataBackupHelper.getInstance().isSyncFinished();
	}
	
	public String getUserData() {
		
		if (NetworkUtil.getInstance().getCDNType() == 1) {
			return DataBackupHelperV2.getInstance().readProfile();
		}
		
		return DataBackupHelper.getInstance().readProfile();
	}
	
	public String getUserId() {
		
		if (NetworkUtil.getInstance().getCDNType() == 1) {
			return DataBackupHelperV2.getInstance().readUserId();
		}
		
		return DataBackupHelper.getInstance().readUserId();
	}
	
	/**
	 * Only stored here and returned by isAllowedUserDataSync; it defaults to true.
	 */
	public void setAllowedUserDataSync(final boolean allowedUserDataSync) {
		this.allowedUserDataSync = allowedUserDataSync;
	}
	
	public boolean isAllowedUserDataSync() {
		return allowedUserDataSync;
	}
	
	public String getAccount() {
		
		if (NetworkUtil.getInstance().getCDNType() == 1) {
			return DataBackupHelperV2.getInstance().getCurrentAccount();
		}
		
		return DataBackupHelper.getInstance().getCurrentAccount();
	}
	
	/**
	 * Installs a default listener, which reports OnRestoreUserDataFailed or
	 * OnRestoreUserDataSuccessfully to Unity, only when none is set; a listener set earlier with
	 * setDataRestoreListener is kept and receives the result instead.
	 */
	public void dataManualRestore(final String backupId) {
		
		if (NetworkUtil.getInstance().getCDNType() == 1) {
			
			if (DataBackupHelperV2.getInstance().getListener() == null) {
				DataBackupHelperV2.getInstance().setListener(new StatusListener() {
					
					@Override
					public void onFailure(String error) {
						
						if(getUnityMessageListener() != null) {
							getUnityMessageListener().sendMessage(getGameObjectName(), "OnRestoreUserDataFailed", error);
						}
					}
					
					@Override
					public void onSuccess() {
						
						if(getUnityMessageListener() != null) {
							getUnityMessageListener().sendMessage(getGameObjectName(), "OnRestoreUserDataSuccessfully", "");
						}
					}
				});
			}
			
			DataBackupHelperV2.getInstance().restore(backupId);
		} else {
			if (DataBackupHelper.getInstance().getListener() == null) {
				DataBackupHelper.getInstance().setListener(new StatusListener() {
					
					@Override
					public void onFailure(String error) {
						
						if(getUnityMessageListener() != null) {
							getUnityMessageListener().sendMessage(getGameObjectName(), "OnRestoreUserDataFailed", error);
						}
					}
					
					@Override
					public void onSuccess() {
						
						if(getUnityMessageListener() != null) {
							getUnityMessageListener().sendMessage(getGameObjectName(), "OnRestoreUserDataSuccessfully", "");
						}
					}
				});
			}
			
			DataBackupHelper.getInstance().restore(backupId);
		}
	}
	
	public void setDataRestoreListener(final StatusListener listener) {
		if (NetworkUtil.getInstance().getCDNType() == 1) {
			DataBackupHelperV2.getInstance().setListener(listener);
		} else {
			DataBackupHelper.getInstance().setListener(listener);
		}
	}
	
	public String getCountryCode() {
		return ZoneUtil.getCountryCode();
	}
	
	/**
	 * Returns the icon path written by saveAppIcon, or "" when the icon was never saved, external
	 * storage is missing (a null directory throws and is caught below), or there is no context.
	 */
	public String getAppIconPath() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if(null==context){
			return "";
		}

		try {
			File appIconDir = context.getExternalFilesDir("AppIcon");
			String appIconDirStr = appIconDir.getAbsolutePath();
			File file = new File(appIconDirStr, "appicon.png");
			if (file.exists()) {
				return file.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Exports the launcher icon as a full-quality PNG into the app's external AppIcon folder on a
	 * pool thread, where getAppIconPath finds it later; any failure is only logged.
	 */
	public void saveAppIcon() {
		final Context appContext = CustomActivityManager.getInstance().getApplicationContext();
		if (appContext == null) {
			return;
		}

		final String packageName = appContext.getApplicationInfo().packageName;

		Runnable task = new Runnable() {	
			@Override
			public void run()
			{
				Drawable drawable = null;
				PackageManager pm = appContext.getPackageManager();
				
				try {
					drawable = pm.getApplicationInfo(packageName, 0).loadIcon(pm);
					
					File appIconDir = appContext.getExternalFilesDir("AppIcon");
					String appIconDirStr = appIconDir.getAbsolutePath();
					
					Bitmap bitmap = drawableToBitmap(drawable);
					
					if(null!=bitmap) {
						File saveDir = new File(appIconDirStr);
						
						if (!saveDir.exists()) {
							saveDir.mkdirs();
						}
						
						File file = new File(appIconDirStr, "appicon.png");
						if (file.exists()) {
							file.delete();
						}
						
						FileOutputStream stream = null;
						
						try {
							stream = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							stream.close();
							TLog.d("InternalManager","AppIcon was saved successfully!!!!!!");
							
						} catch (IOException e) {
							Log.e("InternalManager", "AppIcon Error:" + e.getMessage());
							try {
								if(null != stream) {
									stream.close();
								}
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		};
		
		getThreadPool().execute(task);
	}

	/**
	 * Builds an Exception whose message is "name:reason" and replaces its stack trace with the
	 * parsed Unity frames before recording it. An empty parse result records nothing, and a line
	 * value that is not a number throws NumberFormatException to the caller.
	 */
	public void recordUnityException(final String name, final String reason, final String stackTrace) {
		String exceptionDesc = name + ":" + reason;
		Exception e = new Exception(exceptionDesc);

		List<Map<String, String>> nodes = UnityStackTrace.parseStackTraceString(stackTrace);

		if(nodes.isEmpty()) {
			return;
		}

		int length = nodes.size();

		StackTraceElement[] stackTraceElements = new StackTraceElement[length];

		for (int i = 0; i < length; i++) {

			Map<String, String> newNode = nodes.get(i);

			int lineNumber = Integer.parseInt(newNode.get("line"));

			stackTraceElements[i] = new StackTraceElement(newNode.get("class"), newNode.get("method"), newNode.get("file"), lineNumber);
		}

		e.setStackTrace(stackTraceElements);

		FirebaseCrashlytics.getInstance().recordException(e);

	}

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is drawn once at its
	 * intrinsic size onto an ARGB_8888 bitmap. A drawable that reports no intrinsic size (-1)
	 * makes createBitmap throw, and saveAppIcon's catch absorbs that.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		} else {
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		}
	}
	
	/**
	 * Opens the gallery picker; the result arrives only if the host passes onActivityResult to
	 * handleActivityResult, which sends REQ_CODE_SELECT_PIC to handlePickImageResult.
	 */
	public void selectImageFromAlbum() {
		
		Activity activity = CustomActivityManager.getInstance().getTopActivity();
		
		if(activity == null) {
			return;
		}
		
		Intent intent = new Intent();
		
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
		activity.startActivityForResult(intent, REQ_CODE_SELECT_PIC);
	}
	
	/**
	 * ShareHelper needs the top Activity as its context; with none, nothing is shared.
	 */
	public void shareImageTo(final int platform, byte[] data, String platformPkg, String platformCls) {
		Activity activity = CustomActivityManager.getInstance().getTopActivity();
		
		if(activity == null) {
			return;
		}
		
		ShareHelper.getInstance(activity).shareImage(platform, data, platformPkg, platformCls);
	}

	public void shareVideoTo(final int platform, byte[] data, String platformPkg, String platformCls) {
		Activity activity = CustomActivityManager.getInstance().getTopActivity();

		if(activity == null) {
			return;
		}

		ShareHelper.getInstance(activity).shareVideo(platform, data, platformPkg, platformCls);
	}

	/**
	 * Shows the more-games view with the bounce animation, passed as the enum ordinal.
	 */
	public void showMoreGame() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();

		if(context != null && MoreGames.getInstance(context) != null) {
			MoreGames.getInstance(context).show(MoreGameAnimation.MGAT_BOUNCE.ordinal(), null);
		}
	}

	/**
	 * Builds the consent dialog on the UI thread from the top Activity, and the user cannot cancel
	 * it; with no Activity, nothing shows. Title and body are formatted with the app name, and a
	 * privacy_popup event is logged once the dialog appears.
	 */
	public void showPrivacyDialog(final View.OnClickListener exitListener, final View.OnClickListener agreeListener) {
		final Activity activity = CustomActivityManager.getInstance().getTopActivity();

		if(activity == null) {
			return;
		}

		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle);
				View dialogView = LayoutInflater.from(activity).inflate(R.layout.dlg_layout_privacy, null);
				TextView titleView = dialogView.findViewById(R.id.dialog_title);
				TextView contentView = dialogView.findViewById(R.id.dialog_content);
				final TextView okButton = dialogView.findViewById(R.id.btnOK);
				final TextView cancelButton = dialogView.findViewById(R.id.btnCancel);
				TextView privacyView = dialogView.findViewById(R.id.dialog_privacy);
				TextView termOfUseView = dialogView.findViewById(R.id.dialog_term_of_use);

				String title = String.format(AppUtils.getString(R.string.privacy_dlg_title), getAppName());
				String content = String.format(AppUtils.getString(R.string.privacy_dlg_content), getAppName()).replace("\n", "");
				String privacyText = String.format(AppUtils.getString(R.string.privacy_dlg_url), "").replace("\n", "");

				titleView.setText(title);
				contentView.setText(content);
				privacyView.setText(privacyText);
				privacyView.setPaintFlags(privacyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				termOfUseView.setText(String.format(AppUtils.getString(R.string.termofuse_dlg_url), "").replace("\n", ""));
				termOfUseView.setPaintFlags(privacyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

				builder.setView(dialogView);
				builder.setCancelable(false);
				final AlertDialog dialog = builder.create();
				dialog.show();

				AnalyticsCenter.getInstace().sendEvent2Firebase("privacy_popup", new Bundle());

				// Exit logs privacy_click with choice=exit, then dismisses and calls exitListener;
				// agree dismisses, calls agreeListener, and only then logs choice=agree.
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putCharSequence("choice", "exit");
						AnalyticsCenter.getInstace().sendEvent2Firebase("privacy_click", bundle);
						dialog.dismiss();
						if(exitListener != null) {
							exitListener.onClick(cancelButton);
						}
					}
				});

				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if(agreeListener != null) {
							agreeListener.onClick(okButton);
						}
						Bundle bundle = new Bundle();
						bundle.putCharSequence("choice", "agree");
						AnalyticsCenter.getInstace().sendEvent2Firebase("privacy_click", bundle);
					}
				});

				// Opens the links inside the app's web view, with URLs read from manifest
				// meta-data; openUrlInAPP ignores an empty URL.
				privacyView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openUrlInAPP(getPrivacyUrl());
					}
				});

				termOfUseView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openUrlInAPP(getTermOfUseUrl());
					}
				});
			}
		});
	}

	/**
	 * Only works if the host's onActivityResult calls it. A share result sends OnShareSuccessed
	 * with share_type "0" whatever the resultCode is, and only when both messageSender and
	 * gameObjectName are set.
	 */
	public void handleActivityResult(int requestCode,int resultCode,Intent data){
		Context context = CustomActivityManager.getInstance().getApplicationContext();

		switch(requestCode){
			case ShareHelper.REQ_CODE_SHARE:
				if(messageSender != null && gameObjectName != null) {
					JSONObject retJson = new JSONObject();

					try {
						retJson.put("share_type",String.valueOf(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					String msg = retJson.toString();

					messageSender.sendMessage(gameObjectName, "OnShareSuccessed", msg);
				}
				break;
			case REQ_CODE_SELECT_PIC:
				this.handlePickImageResult(context, requestCode, resultCode, data);
				break;
			case REQ_CODE_APP_NOTIFICATION:
				// Saves the live system state, so the stored toggle matches what the user left in
				// settings.
				saveNotificationStatus(isSystemNotificationAvailable());
				break;
			default:
				break;
		}
	}

	/**
	 * A cancelled pick answers at once with path "". A successful pick shows a loading view,
	 * copies the image on a new thread, hides the view on the UI thread and then reports the path,
	 * which is "" if any step failed.
	 */
	private void handlePickImageResult(final Context context, int requestCode, int resultCode, final Intent data) {
		if(requestCode == REQ_CODE_SELECT_PIC) {
			if (resultCode == Activity.RESULT_OK) {
				
				Activity activity = CustomActivityManager.getInstance().getTopActivity();
				
				if(activity != null) {
					LoadingView.getInstance().show(activity, -1000, 153);
				}
				
				new Thread(new Runnable() {
	
					@Override
					public void run() {
						String[] path = new String[] {""};
						
						try {
							// Resolves the picked content Uri to a file path through MediaStore's
							// DATA column; a null cursor or path throws inside the try and ends
							// with path "".
							Uri imageUri = data.getData();
							String[] filePathColumn = { MediaStore.Images.Media.DATA };
							String picturePath;
							try (Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null)) {
								cursor.moveToFirst();
								picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
							}
							
							/** divisor used to compute the sample size of the decoded image */
							float RATIO = 2048;
							
							// The first decode reads only the dimensions, so the sample size is
							// chosen before any pixels are loaded.
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							
							BitmapFactory.decodeFile(picturePath, options);
							int actualWidth  = options.outWidth;
							int actualHeight = options.outHeight;
							
						    // The sample size is the smaller rounded ratio against 2048. For
						    // 4000×3000, round(1.95)=2 and round(1.46)=1, so 1 and full size; for
						    // 8192×6144 the result is 3, which the decoder rounds down to 2. Sides
						    // under 1024 px give 0, which the decoder treats as 1.
						    int scale = Math.min(Math.round(actualHeight / RATIO), Math.round(actualWidth / RATIO));

							options.inJustDecodeBounds = false;
							options.inSampleSize = scale;
							
							Bitmap bitmap = BitmapFactory.decodeFile(picturePath, options);
							
							if(null!=bitmap){
								File saveFolder = context.getExternalFilesDir("Pictures");
								
								if(saveFolder==null) {
									throw new IOException("no external files dir");
								}
								
								if (!saveFolder.exists()) {
									saveFolder.mkdirs();
								}
								
								// Always the same file name, so each pick overwrites the previous
								// selected.png.
								File saveFile = new File(saveFolder.getAbsolutePath() + "/selected.png");
								if(saveFile.exists()) {
									saveFile.delete();
								} else {
									saveFile.createNewFile();
								}
								
								try (FileOutputStream fos = new FileOutputStream(saveFile)) {
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
								}
								
								path[0] = saveFile.getAbsolutePath();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Hiding is posted to the UI thread because this code runs on the worker
						// thread; the Unity message below is still sent from the worker.
						BaseApplication.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								LoadingView.getInstance().hide();
							}
						});
						
						if(getUnityMessageListener() != null) {
							JSONObject object = new JSONObject();
							
							try {
								object.put("path", path[0]);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							String msg = object.toString();
							
							TLog.d("UnityInternalManager", "Selected pic = " + msg);
							
							getUnityMessageListener().sendMessage(
									getGameObjectName(), 
									"OnPickImageFinished", 
									msg
								);
						}
					}
					
				}).start();
			} else {
				if(getUnityMessageListener() != null) {
					JSONObject object = new JSONObject();
					
					try {
						object.put("path", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					String msg = object.toString();
					
					TLog.d("UnityInternalManager", "Selected pic = " + msg);
					
					getUnityMessageListener().sendMessage(
							getGameObjectName(), 
							"OnPickImageFinished", 
							msg
						);
				}
			}
		}
	}

	/**
	 * Does nothing while a recorder exists, so repeated calls during detection are ignored. Opens
	 * the mic at 8000 Hz, mono, 16-bit with the minimum buffer size, then reads on a pool thread
	 * until stopped.
	 */
	private void startBlowingDetection() {
		if (audioRecord == null){
			bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC,
					8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					bufferSize
			);
			recording = true;
			// The loop keeps its own reference: once stopCheckingMicrophone sets audioRecord to
			// null or a new session replaces it, the comparison ends this loop, and the old
			// recorder stays valid until its delayed release.
			final AudioRecord record = audioRecord;
			getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					//开始录制
					record.startRecording();
					//定义缓冲
					byte[] buffer = new byte[bufferSize];
					//循环读取, 停止后 (或已换成新的检测) 退出
					while(recording && audioRecord == record){
						// Pauses 10 ms per pass; blowingElapsedMs counts only these pauses, not
						// the read time, so 1000 ms means 100 passes.
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						//读取长度加1，防止下面出现除0
						int r = record.read(buffer, 0, bufferSize) + 1;
						//统计
						int v = 0;
						//累加buffer中每个采样值的平方
						for (int i = 0 ; i < buffer.length ; i++){
							// Squares signed bytes, each giving 0 to 16384, so the energy is per
							// byte rather than per 16-bit sample; value is this sum divided by the
							// read length plus one.
							v += buffer[i] * buffer[i];
						}
						int value = v / r;
						TLog.d("Blowing","value = " + value);
						blowingElapsedMs = blowingElapsedMs + 10;
						// Above Android 8.0, a low mean in (0, 100) counts as a blow frame; on
						// older devices it must exceed 3500. Any other frame lowers the score and,
						// once about 1000 ms have passed, sends an OK status with the current
						// value.
						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
							if (value < 100 && value > 0){
								blowCount++;
							}else {
								blowCount--;
								if (blowCount < 0){
									blowCount = 0;
								}
								if (blowingElapsedMs >=1000){
									blowingElapsedMs = 0;
									sendBlowingStatus(new BlowingBean("OK",value,""));
								}
							}
						}else {
							if (value > 3500){
								blowCount++;
							}else {
								blowCount--;
								if (blowCount < 0){
									blowCount = 0;
								}
								if (blowingElapsedMs >=1000){
									blowingElapsedMs = 0;
									sendBlowingStatus(new BlowingBean("OK",value,""));
								}
							}
						}
						//连续累计达到3次，算是用户吹了麦克风
						if (blowCount >= 3){
							// Example: blow, blow, quiet, blow gives scores 1, 2, 1, 2; one more
							// blow reaches 3, so the frames need not be strictly in a row. BLOWED
							// is sent, and the stop call then ends this loop.
							blowCount = 0;
							sendBlowingStatus(new BlowingBean("BLOWED",value,""));
							stopCheckingMicrophone();
						}
					}
				}
			});
		}
	}

	/**
	 * Asks for RECORD_AUDIO on the top Activity, and detection starts only in the granted
	 * callback. No Activity reports FAILED with value 0; a denied permission reports FAILED with
	 * -1.
	 */
	public void startToCheckMicrophone() {
		Activity activity = CustomActivityManager.getInstance().getTopActivity();
		if (activity == null){
			Log.e("InternalManager","Activity is null, exception!");
			sendBlowingStatus(new BlowingBean("FAILED",0,"Activity is null, exception!"));
			return;
		}
		String[] permissions = {"android.permission.RECORD_AUDIO"};
		PermissionHelper.getInstance().requestPermission(activity, new PermissionListener() {
			@Override
			public void onPermissionGranted(String... permission) {
				startBlowingDetection();
			}

			@Override
			public void onPermissionDenied() {
				BlowingBean bean = new BlowingBean("FAILED",-1,"PermissionDenied");
				sendBlowingStatus(bean);
			}
		}, permissions);

	}

	/**
	 * Synchronized, so concurrent calls such as the detection thread after a blow and a host call
	 * run one at a time, and only the first sees the recorder. The counters are reset, and the
	 * recorder is stopped and released 200 ms later on the scheduled pool.
	 */
	public synchronized void stopCheckingMicrophone() {
		recording = false;
		blowCount = 0;
		blowingElapsedMs = 0;
		final AudioRecord record = audioRecord;
		if (record == null) {
			return;
		}
		// 新的检测可以立即开始; 旧的录音器等采集循环读完当前一帧并退出后再释放
		audioRecord = null;
		getScheduledThreadPool().schedule(new Runnable() {
			@Override
			public void run() {
				try {
					// stop throws IllegalStateException if the recorder never started; release
					// still runs after the catch.
					record.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				record.release();
			}
		}, 200, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/**
	 * Serializes the bean with Gson and sends it as MicrophoneStatusInfo; without a Unity listener
	 * the status is dropped.
	 */
	private void sendBlowingStatus(BlowingBean statusInfo){
		if (statusInfo == null){
			return;
		}
		Gson gson = new Gson();
		String statusJson = gson.toJson(statusInfo);
		if(null != getUnityMessageListener() && !TextUtils.isEmpty(statusJson)){
			getUnityMessageListener().sendMessage(
					getGameObjectName(),
					"MicrophoneStatusInfo",
					statusJson);
		}
	}

	/**
	 * Passes a custom trigger name to Firebase In-App Messaging, which can show campaigns set up
	 * for that event.
	 */
	public void inAppMsgTriggerEvent(String action){
		com.google.firebase.inappmessaging.FirebaseInAppMessaging.getInstance().triggerEvent(action);
	}
}
