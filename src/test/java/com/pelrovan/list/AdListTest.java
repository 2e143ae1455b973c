/*
 * Tests the app list screen in its two modes. In offline mode AppList feeds the list from the
 * served XML, and the tests check rows, clicks, the stored "Report" entries, the edit-intent rule
 * and the empty view. In online mode AdListLoader parses a local online.xml, and the tests hold
 * its AsyncTasks in pending. drain() runs them, then idleMain() delivers their results. The tests
 * check view and click reports, the APK download, cancel, install detection and a failed download
 * through AdListLoader.statuses.
 */
package com.pelrovan.list;

import adservice.AdServiceStub;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrovan.ads.offline.TestEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdListTest extends TestEnv {

	/**
	 * Holds AsyncTask bodies while the executor is pending::add; drain() runs them in order on the
	 * test thread.
	 */
	final List<Runnable> pending = new ArrayList<>();

	@Before
	public void noApk() {
		// The download path lies outside the app's files, so a file left by an earlier test is
		// removed to start each test without it.
		new File("/mnt/sdcard/Download/P1.apk").delete();
	}

	@Test
	public void offlineListShowsListAdsAndOpensTheTappedOne() {
		// L1 has an empty noti_condition and S1 is a splash ad; only the two list ads become rows.
		AdServiceStub.adXml = xml(ad("list", "L1", "noti_condition", ""),
				ad("list", "L2", "intentType", "call", "intent", "12345"), ad("splash", "S1"));
		AppList appList = new AppList(app);
		appList.set_identity("1");
		appList.Display();
		// Display() starts the list activity with the identity set above as an extra, and that
		// intent is used to build the activity.
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals("1", shown.getStringExtra("identity"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, shown).setup().get();

		ListView list = find(activity.getWindow().getDecorView(), ListView.class);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Title L1"));
		assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("Title L2"));
		// Showing the list writes one entry per row into the "Report" preference; after both
		// clicks each entry's last field goes from 0 to 1.
		assertEquals("L1,1,0---L2,1,0---", PreferenceManager.getDefaultSharedPreferences(app).getString("Report", ""));

		// L2's "call" intent opens a tel: URI and shows the ad's toast text.
		list.performItemClick(list, 1, 1);
		assertEquals("tel:12345", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals("Toast L2", ShadowToast.getTextOfLatestToast());
		list.performItemClick(list, 0, 0);
		assertEquals("http://example.com/L1", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals("L1,1,1---L2,1,1---", PreferenceManager.getDefaultSharedPreferences(app).getString("Report", ""));
	}

	@Test
	public void offlineEditAdOpensOnlyWhenItsPackageIsMissing() throws Exception {
		// the online list's data holds an installed download, which onResume looks at
		parseOnline();
		// Both packages are installed. Tapping E1, whose market id is installed, starts nothing,
		// while E2's package is missing, so its tap opens an ACTION_EDIT intent.
		install("com.example.p1");
		install("com.example.e1");
		AdServiceStub.adXml = xml(ad("list", "E1", "intentType", "edit", "intent", "market://details?id=com.example.e1"),
				ad("list", "E2", "intentType", "edit", "intent", "market://details?id=com.example.e2"));
		new AppList(app).Display();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		ListView list = find(activity.getWindow().getDecorView(), ListView.class);

		list.performItemClick(list, 0, 0);
		assertNull(shadowOf(app).getNextStartedActivity());
		list.performItemClick(list, 1, 1);
		assertEquals(Intent.ACTION_EDIT, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void listImageThatNeverComesIsGivenUp() throws Exception {
		AdServiceStub.adXml = xml(ad("list", "L1"));
		new AppList(app).Display();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		ListView list = find(activity.getWindow().getDecorView(), ListView.class);
		// From here tasks wait in pending, so the image load that getView starts below is only
		// queued.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		// Deleting the cached image makes getView queue a loader task for row 0.
		assertTrue(new File(app.getFilesDir(), "OfflineList/L1.png").delete());
		list.getAdapter().getView(0, null, list);

		// The queued tasks run on a daemon thread with a 10 s limit, so a loader that keeps
		// waiting fails the assertion instead of hanging the run.
		Thread loader = new Thread(this::drain);
		loader.setDaemon(true);
		loader.start();
		loader.join(10000);
		assertFalse(loader.isAlive());
	}

	@Test
	public void emptyOfflineListShowsTextThatCloses() {
		// Only a splash ad is served, so the offline list has no rows and shows a text that
		// finishes the activity when clicked.
		AdServiceStub.adXml = xml(ad("splash", "S1"));
		new AppList(app).Display();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();

		// find returns the first TextView in the tree, which the test expects to be the empty-list
		// text.
		TextView empty = find(activity.getWindow().getDecorView(), TextView.class);
		assertTrue(empty.getText().length() > 0);
		empty.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onlineListReportsViewsAndClicks() throws Exception {
		ListView list = onlineList();

		// The view tagged 0 inside row 0 is clicked. After the queued tasks run, "alavi" holds two
		// forms, the first for V1, and "alaci" holds one click form for V1.
		find(list.getAdapter().getView(0, null, list), View.class, 0).performClick();
		drain();
		assertEquals(2, AdServiceStub.posted("alavi").size());
		assertEquals("V1", AdServiceStub.posted("alavi").get(0).get("adId"));
		assertEquals(1, AdServiceStub.posted("alaci").size());
		assertEquals("V1", AdServiceStub.posted("alaci").get(0).get("adId"));
		assertEquals("http://example.com/V1", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void downloadRowDownloadsInstallsAndReports() throws Exception {
		// 3000 zero bytes are served as the APK so the downloaded length can be checked.
		files.put("/apps/p1.apk", new byte[3000]);
		ListView list = onlineList();

		// The tap changes the row label at once and queues the download. drain runs it and
		// idleMain delivers the result, after which the status is "2" and the file holds 3000
		// bytes.
		list.performItemClick(list, 1, 1);
		assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("لغو"));
		drain();
		idleMain();
		assertEquals("2", AdListLoader.statuses.get(1));
		assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("نصب"));
		assertEquals(3000, new File("/mnt/sdcard/Download/P1.apk").length());

		// A tap on a finished download starts the package installer, and lastStarted skips any
		// earlier intents. Advancing the looper 30 s lets delayed work run, after which "adi"
		// holds two reports, the first with status "3" for P1.
		list.performItemClick(list, 1, 1);
		assertEquals("application/vnd.android.package-archive", lastStarted().getType());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		drain();
		List<Map<String, String>> reports = AdServiceStub.posted("adi");
		assertEquals(2, reports.size());
		assertEquals("3", reports.get(0).get("status"));
		assertEquals("P1", reports.get(0).get("adId"));
	}

	@Test
	public void secondTapCancelsTheDownload() throws Exception {
		files.put("/apps/p1.apk", new byte[3000]);
		ListView list = onlineList();

		list.performItemClick(list, 1, 1);
		// Clicking the view tagged 1 while the download is still queued cancels it: the status
		// returns to "0" and no file is left. A later tap downloads normally.
		find(list.getAdapter().getView(1, null, list), View.class, 1).performClick();
		drain();
		idleMain();

		assertEquals("0", AdListLoader.statuses.get(1));
		assertTrue(!new File("/mnt/sdcard/Download/P1.apk").exists());

		list.performItemClick(list, 1, 1);
		drain();
		idleMain();
		assertEquals("2", AdListLoader.statuses.get(1));
		assertEquals(3000, new File("/mnt/sdcard/Download/P1.apk").length());
	}

	@Test
	public void installedPackageMarksTheRowAndReports4() throws Exception {
		files.put("/apps/p1.apk", new byte[3000]);
		ListView list = onlineList();
		list.performItemClick(list, 1, 1);
		drain();
		idleMain();

		// The install is noticed asynchronously, so the loop polls up to 50 times, 100 ms apart,
		// idling the main looper each time until the status becomes "3".
		install("com.example.p1");
		for (int i = 0; i < 50 && !AdListLoader.statuses.get(1).equals("3"); i++) {
			Thread.sleep(100);
			idleMain();
		}
		assertEquals("3", AdListLoader.statuses.get(1));
		// After 30 s of looper time the first "adi" report carries status "4".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		drain();
		assertEquals("4", AdServiceStub.posted("adi").get(0).get("status"));
	}

	@Test
	public void failedDownloadShowsStatus4AndIsReported() throws Exception {
		// No file is registered for /apps/p1.apk, so the server answers 404. The row ends with
		// status "4" and the label the test expects, and the failure is reported on "adi".
		ListView list = onlineList();

		list.performItemClick(list, 1, 1);
		drain();
		idleMain();

		assertEquals("4", AdListLoader.statuses.get(1));
		assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("تلاش مجدد"));
		assertEquals("P1", AdServiceStub.posted("adi").get(0).get("adId"));
	}

	/** The online list over a view ad and a download_install ad; its tasks, from its start on, wait in pending. */
	ListView onlineList() throws Exception {
		parseOnline();
		// Offline_List false selects the online list in the same MainActivity.
		Intent intent = new Intent(app, MainActivity.class).putExtra("Offline_List", false);
		// The executor is switched before the activity is built, so tasks started during its setup
		// also wait in pending.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		return find(activity.getWindow().getDecorView(), ListView.class);
	}

	void parseOnline() throws Exception {
		File dir = new File(app.getFilesDir(), "list_ad");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "online.xml"))) {
			out.write(xml(ad("list", "V1"), ad("list", "P1", "intentType", "download_install",
					"intent", url("/apps/p1.apk"), "package", "com.example.p1")).getBytes("UTF-8"));
		}
		// The loader's static data is cleared, then the loader is constructed with the app before
		// parseAdFile is given the bare file name written under list_ad.
		AdListLoader.clearAll();
		new AdListLoader(app);
		AdListLoader.parseAdFile("online.xml");
	}

	void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// Registers a minimal PackageInfo with the shadow package manager so lookups by this
		// package name find it.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	void drain() {
		// Each task is removed before it runs, so tasks it queues are run by the same drain.
		while (!pending.isEmpty())
			pending.remove(0).run();
	}

	Intent lastStarted() {
		Intent last = null;
		// getNextStartedActivity pops one intent per call, so the loop empties the queue and keeps
		// the last.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
			last = next;
		return last;
	}
}
