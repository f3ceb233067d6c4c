/*
 * Debug helpers that echo analytics calls to the log and, when isVisible is true, as toasts. Each
 * event or screen call first builds a generic string such as SendEvent(c:...,a:...,l:...) or
 * SendScreenEvent:label and toasts it. It then loops over numeric platform codes, where 4 is
 * GoogleAnalytics, 8 Quantcast and 64 Firebase, logging a per-SDK line. showToast honours a global
 * disable switch and posts through BaseApplication.runOnUiThread. A substring check for
 * Firebase-reserved names and a fixed exclusion list of event names are also provided.
 */
package com.common.android.analyticscenter.utils;

import android.content.Context;
import android.widget.Toast;

import com.common.android.ads.tools.TLog;
import com.common.android.utils.Utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

public class DebugUtil {
	private static final String TAG = "AnalysticsDebug";
	public static final String SDK_QUANTCAST = "Quantcast";
	public static final String SDK_COMSCORE = "ComScore";
	public static final String SDK_NATIVE_NANLYTICS = "NativeAnalytics";
	public static final String SDK_GA = "GoogleAnalytics";
	public static final String SDK_FIREBASE = "Firebase";

	//debug
	public static final String CATEGORY_USER = "UserEvent";
	/**
	 * Field prefixes for category, action, label, value and map in the built event strings.
	 */
	public static final String C = "c:";
	public static final String A = "a:";
	public static final String L = "l:";
	public static final String V = "v:";
	public static final String M = "m:";

	public static final String SEND_EVENT = "SendEvent";
	public static final String SEND_SCREEN_EVENT = "SendScreenEvent";

	/**
	 * When toasts are disabled the message is still logged with an "Events Toast disabled:"
	 * prefix; otherwise the toast and its log line both happen on the main thread.
	 */
	public static void showToast(final Context context, final String msg) {
		if (Utils.isDisableAllToastInDebugMode()) {
			TLog.d(TAG, "Events Toast disabled:" + msg);
			return;
		}
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastCompat.makeText(context, msg, Toast.LENGTH_SHORT).show();
				TLog.d(TAG, msg);
			}
		});
	}

	/**
	 * Trace: category "session", action "pause", label "x", value 3, platform 4 toasts
	 * SendEvent(c:session,a:pause,l:x) and logs
	 * GoogleAnalytics:SendEvent(c:session,a:pause,l:x,v:3); with category null it becomes
	 * UserEvent and no GA line is logged.
	 */
	public static void logEvent(Context context, int platform, boolean isVisible,
								String category, String action, String label, long value){
		// Null or empty category falls back to UserEvent; action and label become empty strings so
		// the text never shows "null".
		if ( category == null || category.length() < 1){
			category = CATEGORY_USER;
		}
		if (action == null || action.length() < 1){
			action = "";
		}
		if (label == null || label.length() < 1){
			label = "";
		}
		StringBuffer sb = new StringBuffer(SEND_EVENT)
				.append("(").append(C + category + ",")
				.append(A + action + ",").append(L + label).append(")");
		if (isVisible) {
			showToast(context, sb.toString());
		}
		switch (platform){
			// Only session events with action pause, end or resume produce a line; every other
			// category or code logs nothing beyond the toast.
			case 4: // GoogleAnalytics
				if ("session".equals(category)){
					if ("pause".equals(action) || "end".equals(action) || "resume".equals(action)){
						sb = new StringBuffer();
						sb.append(SDK_GA).append(":").append(SEND_EVENT).append("(")
								.append(C + category + ",")
								.append(A + action + ",").append(L + label);
						// A negative value leaves out the v: field, for example value -1 gives
						// ...,l:x) only.
						if (value >= 0)
							sb.append("," + V + value + ")");
						else
							sb.append(")");
						TLog.d(TAG, sb.toString());
					}
				}
				break;
			default:
				break;
		}
	}

	public static void logEvent(Context context, List<Integer> platformList, boolean isVisible,
								String category, String action, String label, long value){
		// A null or empty list returns before any defaults or toast, so nothing is shown.
		if (platformList == null || platformList.isEmpty())
			return;

		if ( category == null || category.length() < 1){
			category = CATEGORY_USER;
		}
		if (action == null || action.length() < 1){
			action = "";
		}
		if (label == null || label.length() < 1){
			label = "";
		}
		StringBuffer sb = new StringBuffer(SEND_EVENT);
		sb.append("(").append(C + category + ",")
				.append(A + action + ",").append(L + label).append(")");
		if (isVisible) {
			showToast(context, sb.toString());
		}

		// A code listed twice logs its line twice; unknown codes are skipped.
		for (int platform : platformList) {
			switch (platform) {
				case 4: // GoogleAnalytics
					if ("session".equals(category)) {
						if ("pause".equals(action) || "end".equals(action)
								|| "resume".equals(action)) {
							sb = new StringBuffer();
							sb.append(SDK_GA).append(":").append(SEND_EVENT).append("(")
									.append(C + category + ",")
									.append(A + action + ",").append(L + label);
							if (value >= 0)
								sb.append("," + V + value + ")");
							else
								sb.append(")");
							TLog.d(TAG, sb.toString());
						}
					}
					break;
				default:
					break;
			}
		}
	}

	public static void logEvent(Context context, List<Integer> platformList, boolean isVisible,
								String category, Map<String,String> map){
		if (platformList == null || platformList.isEmpty() )
			return;
		// A null or empty map returns before logging or toasting.
		if (map == null || map.isEmpty())
			return;

		// Built as, for example, SendEvent(c:UserEvent,m:{k=v}) using the map's own toString form.
		StringBuffer sb = new StringBuffer(SEND_EVENT)
				.append("(").append(C + CATEGORY_USER +",")
				.append(M + map.toString() + ")");
		TLog.d(TAG, sb.toString());
		if (isVisible) {
			showToast(context, sb.toString());
		}

		Iterator it = map.entrySet().iterator();
		StringBuilder boilder = new StringBuilder();
		String k ;
		String v ;
		while(it.hasNext())
		{
			Map.Entry e = (Map.Entry)it.next();
			k = (String)e.getKey();
			v = (String)e.getValue();
			boilder.append(k).append(":").append(v).append("|");
		}
		for (int platform : platformList) {
			// no platform logs map events
		}
	}

	/**
	 * A null label is appended as the text null; unlike the list overload, the generic line only
	 * appears as a toast.
	 */
	public static void logScreenEvent(Context context, int platform, boolean isVisible, String label){
		StringBuffer sb = new StringBuffer(SEND_SCREEN_EVENT).append(":").append(label);
		if (isVisible) {
			showToast(context, sb.toString());
		}
		switch (platform){
			case 8: // Quantcast
				sb = new StringBuffer();
				sb.append(SDK_QUANTCAST).append(":").append(SEND_SCREEN_EVENT).append("(")
						.append(label + ")");
				TLog.d(TAG, sb.toString());
				break;
			case 4: // GoogleAnalytics
				sb = new StringBuffer();
				sb.append(SDK_GA).append(":").append(SEND_SCREEN_EVENT).append("(")
						.append(label + ")");
				TLog.d(TAG, sb.toString());
				break;
			case 64: // Firebase
				// Example: label "iap_buy" contains a reserved substring, so the skip message is
				// logged instead of the Firebase line.
				if (!isFirebaseReserved(label)){
					sb = new StringBuffer();
					sb.append(SDK_FIREBASE).append(":").append(SEND_SCREEN_EVENT).append("(")
							.append(label + ")");
					TLog.d(TAG, sb.toString());
				}else{
					TLog.d(TAG, "Event contains keywords,give up to upload to FireBase");
				}
				break;
			default:
				break;
		}
	}

	public static void logScreenEvent(Context context, List<Integer> platformList, boolean isVisible, String label){
		if (platformList == null || platformList.isEmpty())
			return;
		// This overload logs the generic line as well as toasting it.
		StringBuffer sb = new StringBuffer(SEND_SCREEN_EVENT).append(":").append(label);
		TLog.d(TAG, sb.toString());
		if (isVisible) {
			showToast(context, sb.toString());
		}
		for (int platform : platformList) {
			switch (platform) {
				case 8: // Quantcast
					sb = new StringBuffer();
					sb.append(SDK_QUANTCAST).append(":").append(SEND_SCREEN_EVENT).append("(")
							.append(label + ")");
					TLog.d(TAG, sb.toString());
					break;
				case 4: // GoogleAnalytics
					sb = new StringBuffer();
					sb.append(SDK_GA).append(":").append(SEND_SCREEN_EVENT).append("(")
							.append(label + ")");
					TLog.d(TAG, sb.toString());
					break;
				case 64: // Firebase
					if (!isFirebaseReserved(label)){
						sb = new StringBuffer();
						sb.append(SDK_FIREBASE).append(":").append(SEND_SCREEN_EVENT).append("(")
								.append(label + ")");
						TLog.d(TAG, sb.toString());
					}else{
						TLog.d(TAG, "Event contains keywords,give up to upload to FireBase");
					}
					break;
				default:
					break;
			}//switch
		}
	}

	/**
	 * Builds one line per listed platform: Quantcast and GoogleAnalytics append a manifest
	 * meta-data value, Firebase only its name, unknown codes nothing. A missing meta-data key
	 * shows as null.
	 */
	public static void checkSdkInitInfo(Context context, List<Integer> platformList, boolean isVisible){
		if (platformList == null || platformList.isEmpty() || context == null)
			return;
		StringBuffer sb = new StringBuffer();
		for (int platform : platformList) {
			switch (platform) {
				case 8: // Quantcast
					sb.append(SDK_QUANTCAST).append(":").append(Util.getMetaData(context, "Analytics Platform4")).append("\n");
					break;
				case 4: // GoogleAnalytics
					sb.append(SDK_GA).append(":").append(Util.getMetaData(context, "Analytics Platform2")).append("\n");
					break;
				case 64: // Firebase
					sb.append(SDK_FIREBASE).append("\n");
					break;
				default:
					break;
			}
		}
		TLog.d(TAG, sb.toString());
		// If no listed code is known, the toast text is empty.
		if (isVisible)
			showToast(context, sb.toString());
	}

	/**
	 * Substring match anywhere in the name, so "my_session_start_view" also counts; null returns
	 * false.
	 */
	public static boolean isFirebaseReserved(String windowName){
		if (windowName != null){
			if (windowName.contains("app_versions")){
				return true;
			}else if (windowName.contains("session_start")){
				return true;
			}else if (windowName.contains("iap_")){
				return true;
			}
		}
		return false;
	}

	public static boolean isEventContainedInExcludeList(String name){
		// Exact, case-sensitive match against a list rebuilt on every call; a null name returns
		// false.
		List<String> excludeList = Arrays.asList("ads_clicked",
				"ads_loaded",
				"ads_request",
				"ads_show_failed",
				"ads_showed",
				"auto_record",
				"banner_clicked",
				"banner_download_start",
				"banner_download_success",
				"banner_load_failed",
				"banner_loaded",
				"banner_showed",
				"call_ads_show",
				"interstitial_clicked",
				"interstitial_load_failed",
				"interstitial_showed",
				"mainapp_resume_ads_showed",
				"moregame_click",
				"moregame_impression",
				"moregame_show",
				"new_interstitial_clicked",
				"new_interstitial_closed",
				"new_interstitial_download_start",
				"new_interstitial_download_success",
				"new_interstitial_load_failed",
				"new_interstitial_loaded",
				"new_interstitial_showed",
				"new_video_clicked",
				"new_video_closed",
				"new_video_download_start",
				"new_video_download_success",
				"new_video_load_failed",
				"new_video_loaded",
				"new_video_request",
				"new_video_showed",
				"open_ads_showed",
				"subapp_ads_showed",
				"video_clicked",
				"video_closed",
				"video_download_start",
				"video_download_success",
				"video_load_failed",
				"video_loaded",
				"video_showed",
				"vitial_load_failed",
				"vitial_loaded",
				"vitial_show");
		return excludeList.contains(name);
	}
}
