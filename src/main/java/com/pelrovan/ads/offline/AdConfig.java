/*
 * Holds process-wide settings as public static fields: ad type names, directory and file names,
 * and session values that other classes read and overwrite. Any class can change a value for every
 * other class. It also offers small helpers that look up a host-app string resource, check the
 * storage permission and show a toast.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class AdConfig {
	public static String sdkVersion = "2.33", buildTag = "95_07_10";  

	/**
	 * Starts empty and is shared by every user of this class.
	 */
	public static String sessionToken = "";
	public static String pendingAdXml = "";

	public static String lastAdId = "";
	public static String lastSource = "";
	public static String providerTitle = "";
	public static String providerLink = "";

	public static String offlineVideoDir = "/mnt/sdcard/@Video/";
	public static String offlineXmlFile = "AVxml.txt";
	public static String separator = "##";

	public static String emptyValue = "";

	public static String imageType = "image";
	public static String webviewType = "webview";
	public static String webviewStayInType = "webview_with_button_stay_in";
	public static String webviewGoOutType = "webview_with_button_go_out";
	public static String popupType = "popup";
	public static String forceCloseType = "forceclose";
	public static String notiQueueType = "noti_queue";
	public static String bannerType = "banner";
	public static String listType = "list";
	public static String splashType = "splash";
	public static String offlineAdXmlDir = "/offline_ad_xml";
	public static String xmlFileName = "xml.xml";

	// directories names
	public static String offlineBannerDir = "/OfflineBanner";
	public static String notiAdDir = "/noti_ad";
	public static String offlineListDir = "/OfflineList";
	public static String offlineSplashDir = "/OfflineSplash";

	/**
	 * Finds the string resource "webservice_chooser" by name at run time, so the library builds
	 * without it. A missing resource or any lookup error gives an empty string. The reporters
	 * insert this suffix into the service host name, so an empty result picks the plain
	 * "webservice" host.
	 */
	public static String getWebserviceSuffix(Context context) {
		try {
			return context.getString(context.getResources().getIdentifier(
					"webservice_chooser", "string", context.getPackageName()));
		} catch (Exception ex) {

		}
		return "";
	}

	/**
	 * Returns false only when the check runs and reports the permission as not granted. If the
	 * check itself throws, the method returns true.
	 */
	public static boolean hasStoragePermission(Context context) {
		try {
			if (context.getApplicationContext().checkCallingOrSelfPermission(
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				return false;
		} catch (Exception ex) {
		}
		return true;
	}

	public static void showToast(Context context, String message)
	{
		// Empty messages show nothing. The message must not be null, because equals is called on
		// it.
		if( ! message.equals("") ) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
