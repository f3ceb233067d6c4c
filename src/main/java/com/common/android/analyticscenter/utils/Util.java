/*
 * Reads one manifest meta-data entry as text, or null if absent or on any exception.
 */
package com.common.android.analyticscenter.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Util {
	public static String getMetaData(Context context, String key) {
		String data = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares none; the resulting exception is caught,
			// so null is returned.
			Object value = applicationInfo.metaData.get(key);
			if (value != null) {
				data = value.toString();
			}
		} catch (Exception e) {
		}
		return data;
	}
}
