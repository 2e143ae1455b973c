/*
 * Tests the notification ad queue. showNotification serves one ad, builds Noti_Queue, runs the
 * queued Noti_manager and NotiService starts in turn, and returns notification id 1. choose()
 * writes the ad XML directly and calls Noti_manager.StartNoti, then reads the ad code it passes to
 * NotiService. cache() and count() decide which ad images exist and how often each ad has been
 * shown. The click tests run Noti_Click_Handler with the notification's saved content intent.
 */
package com.pelrovan.noti_queue;

import adservice.AdServiceStub;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dranolia.instaer.R;
import com.pelrovan.ads.offline.TestEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotiQueueTest extends TestEnv {

	@Test
	public void refreshShowsTheAdInANotification() {
		// isSticky 1 must set FLAG_NO_CLEAR. Showing the ad posts View_N1 to "gacav" and stores a
		// shown count of 1 under the ad id.
		Notification notification = showNotification(ad("noti_queue", "N1", "isSticky", "1"));

		assertTrue(new File(app.getFilesDir(), "noti_ad/N1.png").exists());
		assertEquals("Title N1", notification.tickerText.toString());
		// apply inflates the RemoteViews so the text it holds can be read.
		View view = notification.contentView.apply(app, null);
		assertEquals("Message N1", ((TextView) view.findViewById(R.id.notification_text)).getText().toString());
		assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
		assertEquals("1", AdServiceStub.posted("gacav").get(0).get("View_N1"));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("N1", 0));
	}

	@Test
	public void leastShownAdUnderItsLimitIsChosen() throws Exception {
		// Shown counts are E=1 with limit 1, A=3, B=1 with limit 1 and C=2, the others keeping the
		// default limit of 5. E and B have reached their limits, so C, shown fewer times than A,
		// is expected.
		cache("E", "A", "B", "C");
		count("E", 1);
		count("A", 3);
		count("B", 1);
		count("C", 2);
		assertEquals("C", choose(ad("noti_queue", "E", "max_display_times", "1"), ad("noti_queue", "A"),
				ad("noti_queue", "B", "max_display_times", "1"), ad("noti_queue", "C")));
	}

	@Test
	public void adWithAnEmptyConditionCountsAsOnlineAndLaterAdsStillLoad() throws Exception {
		// A, with an empty condition and two shows, loses to the unshown B, which also shows that
		// parsing went on past A.
		cache("A", "B");
		count("A", 2);
		assertEquals("B", choose(ad("noti_queue", "A", "noti_condition", ""), ad("noti_queue", "B")));
	}

	@Test
	public void withoutNetworkOnlyOfflineAdsAreChosen() throws Exception {
		// With no active network, only ads marked "offline" may be picked. A is not, E has reached
		// its limit of 1, so B is chosen despite four shows.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		cache("A", "E", "B");
		count("E", 1);
		count("B", 4);
		assertEquals("B", choose(ad("noti_queue", "A"), ad("noti_queue", "E", "noti_condition", "offline",
				"max_display_times", "1"), ad("noti_queue", "B", "noti_condition", "offline")));
	}

	@Test
	public void uncachedAndInstalledAdsAreDropped() throws Exception {
		// A has no cached image, and B's package is the app's own and so counts as installed,
		// leaving C.
		cache("C", "B");
		count("C", 1);
		assertEquals("C", choose(ad("noti_queue", "C"), ad("noti_queue", "A"), ad("noti_queue", "B",
				"intentType", "download_install", "package", app.getPackageName())));
	}

	@Test
	public void clickRecordsShowsToastAndOpensTheAd() {
		Notification notification = showNotification(ad("noti_queue", "N1"));

		// The saved intent is the one the notification's PendingIntent would send.
		runService(Noti_Click_Handler.class, shadowOf(notification.contentIntent).getSavedIntent());

		assertEquals("Toast N1", ShadowToast.getTextOfLatestToast());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/N1", opened.getDataString());
		// The click is the second "gacav" form, after the view posted when the notification
		// appeared.
		assertEquals("1", AdServiceStub.posted("gacav").get(1).get("Click_N1"));
	}

	@Test
	public void clickOnDownloadAdDownloadsTheApkAndReportsIt() {
		// Removes any earlier file so the length check sees only this download.
		new File("/mnt/sdcard/Download/D1.apk").delete();
		files.put("/apps/d1.apk", new byte[5000]);
		Notification notification = showNotification(ad("noti_queue", "D1", "intentType", "download_install",
				"intent", url("/apps/d1.apk"), "package", "com.example.d1"));

		runService(Noti_Click_Handler.class, shadowOf(notification.contentIntent).getSavedIntent());
		// 30 s of main-looper time lets the delayed download, installer and report steps run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

		assertEquals(5000, new File("/mnt/sdcard/Download/D1.apk").length());
		assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
		assertEquals("3", AdServiceStub.posted("adi").get(0).get("status"));
		assertEquals("D1", AdServiceStub.posted("adi").get(0).get("adId"));
	}

	Notification showNotification(String ad) {
		AdServiceStub.adXml = xml(ad);
		new Noti_Queue(app);
		runService(Noti_manager.class, shadowOf(app).getNextStartedService());
		runService(NotiService.class, shadowOf(app).getNextStartedService());
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	static void runService(Class<? extends Service> type, Intent intent) {
		// Checks that the queued intent targets the expected service before it is run.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		// Idles every other looper, such as service worker threads, and then the main one, so work
		// handed between threads completes.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper != Looper.getMainLooper())
				shadowOf(looper).idle();
		idleMain();
	}

	/** Stores the ad XML, runs the manager's pick and returns the ad code it sends to NotiService. */
	String choose(String... ads) throws Exception {
		// Writes the XML where the refresh stores it, so StartNoti reads these ads without a
		// request.
		File dir = new File(app.getFilesDir(), "offline_ad_xml");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "xml.xml"))) {
			out.write(xml(ads).getBytes("UTF-8"));
		}
		// setupService creates the service, and StartNoti then starts NotiService with the chosen
		// "ad_code" extra.
		Robolectric.setupService(Noti_manager.class).StartNoti();
		return shadowOf(app).getNextStartedService().getStringExtra("ad_code");
	}

	void cache(String... ids) throws Exception {
		File dir = new File(app.getFilesDir(), "noti_ad");
		dir.mkdirs();
		for (String id : ids)
			new File(dir, id + ".png").createNewFile();
	}

	void count(String id, int shown) {
		// Shown counts live in the default preferences under the bare ad id, as the first test
		// reads for N1.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(id, shown).commit();
	}
}
