/*
 * Exercises the offline ad jobs against AdServiceStub. It covers OfflineDownloader's XML refresh
 * and the form fields it posts, DeviceIdentifier's repeatable id and PersistentCounter's per-key
 * counts. It also covers OfflineReporter sending ReportStore's view and click counts, and
 * ServiceClient's region code with its AdCodeStore fallback. Each test starts from TestEnv's reset
 * state, so static flags such as OfflineDownloader.downloaded begin false.
 */
package com.pelrovan.ads.offline;

import adservice.AdServiceStub;

import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdServiceJobsTest extends TestEnv {

	@Test
	public void refreshStoresTheServedXmlAndSendsTheDeviceFields() throws Exception {
		// The "Offline_Identity" preference is the value the "token_identity" form field is
		// expected to carry.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Offline_Identity", "7").commit();
		AdServiceStub.adXml = xml(ad("list", "A1"));

		assertTrue(new OfflineDownloader(app).requestOffline());

		File stored = new File(app.getFilesDir(), "offline_ad_xml/xml.xml");
		// The stored file is the served body followed by a single newline.
		assertEquals(AdServiceStub.adXml + "\n", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
		Map<String, String> form = AdServiceStub.posted("goi").get(0);
		assertEquals("7", form.get("token_identity"));
		assertEquals(app.getPackageName(), form.get("packageName"));
		assertEquals("1", form.get("Version"));
		assertTrue(form.get("screenSize").matches("\\d+x\\d+"));
		assertTrue(form.get("phoneId1").length() > 0);
	}

	@Test
	public void failedRefreshIsReportedAndKeepsTheStoredXml() throws Exception {
		AdServiceStub.adXml = xml(ad("list", "A1"));
		assertTrue(new OfflineDownloader(app).requestOffline());
		File stored = new File(app.getFilesDir(), "offline_ad_xml/xml.xml");
		byte[] kept = Files.readAllBytes(stored.toPath());

		AdServiceStub.adXml = null;
		// The first successful run set this static flag, so it is put back to false as TestEnv
		// does, making the next calls run as in a new process.
		OfflineDownloader.downloaded = false;
		// A null body makes the refresh fail. The failure is posted to "le" with its source and
		// adType, and the stored XML stays byte for byte as before.
		assertFalse(new OfflineDownloader(app).requestOffline());
		Map<String, String> report = AdServiceStub.posted("le").get(0);
		assertEquals("downloading xml", report.get("source"));
		assertEquals("Downloading Offline XMLs", report.get("adType"));
		assertArrayEquals(kept, Files.readAllBytes(stored.toPath()));

		// A 500 status with a body also counts as a failure and leaves the stored file unchanged.
		AdServiceStub.adXml = "error page";
		AdServiceStub.status = 500;
		assertFalse(new OfflineDownloader(app).requestOffline());
		assertArrayEquals(kept, Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void deviceIdIsTheSameOnTheNextRun() {
		new File("/mnt/sdcard").mkdirs();
		// Deleting AndroidID.txt makes the first call start with no id saved on the card, and the
		// second instance must then return that same id.
		new File("/mnt/sdcard/AndroidID.txt").delete();
		String first = new DeviceIdentifier(app).getDeviceId();

		assertEquals(first, new DeviceIdentifier(app).getDeviceId());
	}

	@Test
	public void countersKeepTheirOwnKeys() {
		PersistentCounter first = new PersistentCounter(app, "N1");
		new PersistentCounter(app, "N2");
		// Incrementing one counter must leave the other key at its default of 0.
		first.incrementCount();

		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("N1", 0));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("N2", 0));
	}

	@Test
	public void offlineReportSendsCountsOnceAndResetsThem() {
		ReportStore store = new ReportStore(app);
		store.recordView("A");
		store.recordView("A");
		store.recordClick("B");

		// Two views of A and one click of B arrive on "gacav" as View_A=2 and Click_B=1, with no
		// field for a zero count. A new ReportStore then finds no pending index (-1).
		new OfflineReporter(app).reportOffline();

		Map<String, String> form = AdServiceStub.posted("gacav").get(0);
		assertEquals("2", form.get("View_A"));
		assertEquals("1", form.get("Click_B"));
		assertFalse(form.containsKey("Click_A"));
		assertEquals(-1, new ReportStore(app).findNextPendingIndex());

		OfflineReporter again = new OfflineReporter(app);
		// Even with forceReport set, a run with nothing recorded posts nothing, so "gacav" still
		// holds a single form.
		again.forceReport = true;
		again.reportOffline();
		assertEquals(1, AdServiceStub.posted("gacav").size());
	}

	@Test
	public void failedOfflineReportKeepsTheCountsForTheNextOne() {
		new ReportStore(app).recordView("A");
		// With a 500 answer the counts are still sent and the failure is posted to "le". The
		// counts are kept, so the next forced run sends View_A=1 again.
		AdServiceStub.status = 500;
		new OfflineReporter(app).reportOffline();
		assertEquals("1", AdServiceStub.posted("gacav").get(0).get("View_A"));
		assertEquals("Reporting noti", AdServiceStub.posted("le").get(0).get("source"));

		AdServiceStub.status = 200;
		OfflineReporter again = new OfflineReporter(app);
		again.forceReport = true;
		again.reportOffline();
		assertEquals("1", AdServiceStub.posted("gacav").get(1).get("View_A"));
	}

	@Test
	public void secondReportInOneProcessStillSendsTheFirstEntries() {
		ReportStore store = new ReportStore(app);
		store.recordView("A");
		store.recordView("B");
		new OfflineReporter(app).reportOffline();
		assertEquals("1", AdServiceStub.posted("gacav").get(0).get("View_A"));
		// A view recorded after the first report in the same process must appear in the second
		// forced report as View_C=1.
		new ReportStore(app).recordView("C");

		OfflineReporter again = new OfflineReporter(app);
		again.forceReport = true;
		again.reportOffline();

		assertEquals("1", AdServiceStub.posted("gacav").get(1).get("View_C"));
	}

	@Test
	public void regionCodeComesFromTheServiceAndIsStored() {
		// The body is a quoted string; for "0010" fetchRegionCode returns "010", AdCodeStore then
		// holds the code asserted next, and the package name goes out on "gbm".
		AdServiceStub.regionBody = "\"0010\"";

		assertEquals("010", new ServiceClient(app).fetchRegionCode("pkg"));
		assertEquals("1001023", new AdCodeStore(app).getAdCode());
		assertEquals("pkg", AdServiceStub.posted("gbm").get(0).get("packageName"));
	}

	@Test
	public void regionCodeFallsBackToTheStoredCode() {
		// With no region body served, the stored "0042" gives "042", and the stored code is
		// rewritten.
		new AdCodeStore(app).setAdCode("0042");

		assertEquals("042", new ServiceClient(app).fetchRegionCode("pkg"));
		assertEquals("1004223", new AdCodeStore(app).getAdCode());
	}
}
