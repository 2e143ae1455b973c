/*
 * Reads this app's own version name and version code from the package manager, each giving an
 * empty string on any failure. Also reports the screen size in pixels as width x height, for
 * example "1080x1920".
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceInfo {

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			return "";
		}
	}

	public static String getVersion(Context context) {
		try {
			// versionCode is an int, and the leading "" turns it into text, so 42 becomes "42".
			return "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception ex) {
			return "";
		}
	}

	public static String getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}
}
