/*
 * Tests the splash ad shown on back press. Splash downloads each ad's picture into OfflineSplash
 * and fills AdConfig's parallel static lists, dropping ads whose picture fails. ViewClickStore
 * keeps a view and click record for each ad and picks the index to show. SplashActivity shows the
 * pick with yes and no buttons. The ads() helper writes the AdConfig lists directly so selection
 * can be tested without parsing.
 */
package com.pelrovan.splash;

import adservice.AdServiceStub;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelrovan.ads.offline.TestEnv;
import com.pelrovan.splash.offline.AdConfig;
import com.pelrovan.splash.offline.ViewClickStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends TestEnv {

	@Test
	public void backShowsTheSelectedAdWhoseYesOpensIt() {
		AdServiceStub.adXml = xml(ad("splash", "S1"), ad("splash", "S2"), ad("list", "L1"));
		new Splash(app);
		assertTrue(new File(app.getFilesDir(), "OfflineSplash/S1.png").exists());
		assertTrue(new File(app.getFilesDir(), "OfflineSplash/S2.png").exists());

		// Back press on MainActivity starts SplashActivity for the selected ad, here S2. Its
		// record reads "S2,0,1" once shown and "S2,1,1" after Yes, which also shows the toast,
		// opens the URL and finishes.
		Robolectric.buildActivity(com.dranolia.instaer.MainActivity.class).setup().get().onBackPressed();
		SplashActivity shown = showAd();
		List<String> texts = texts(shown.getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("Title S2", "Message S2", "Yes S2", "No S2")));
		assertEquals("S2,0,1", record("S2"));

		button(shown.getWindow().getDecorView(), "Yes S2").performClick();
		assertEquals("S2,1,1", record("S2"));
		assertEquals("Toast S2", ShadowToast.getTextOfLatestToast());
		assertEquals("http://example.com/S2", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(shown.isFinishing());

		// The next Display picks S1, and No only finishes the activity without starting anything.
		new Splash(app).Display();
		SplashActivity again = showAd();
		button(again.getWindow().getDecorView(), "No S1").performClick();
		assertTrue(again.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedPictureDropsItsAdAndTheListsLineUp() {
		// S1's .gif path gets a 404 from the server and S3's host cannot be reached, so both are
		// removed from every AdConfig list, leaving S2's entries aligned.
		AdServiceStub.adXml = xml(ad("splash", "S1", "image", url("/s1.gif")), ad("splash", "S2"),
				ad("splash", "S3", "image", "http://unreachable.example/S3.png"));
		new Splash(app);

		assertEquals(Arrays.asList("S2"), AdConfig.adIds);
		assertEquals(Arrays.asList("Toast S2"), AdConfig.toasts);
		assertEquals(Arrays.asList("5"), AdConfig.maxDisplayTimes);
		assertEquals(Arrays.asList("Title S2"), AdConfig.titles);
	}

	@Test
	public void selectionPrefersUnviewedSkipsSpentAndShowsNothingWhenNoneLeft() {
		Splash splash = new Splash(app);
		ViewClickStore store = new ViewClickStore(app);
		// A and B both have limit 5, and B has one view while A has none, so index 0 (A) is
		// expected.
		ads("A", "5", "B", "5");
		store.recordView("B");
		assertEquals(0, store.pickAdIndex());

		ads("A", "2", "B", "5");
		// Two clicks bring A to its limit of 2, so index 1 (B) is expected.
		store.recordClick("A");
		store.recordClick("A");
		assertEquals(1, store.pickAdIndex());

		ads("C", "5", "D", "5");
		// C has two views and a click, D one view and a click, and index 0 (C) is expected.
		store.recordView("C");
		store.recordView("C");
		store.recordClick("C");
		store.recordView("D");
		store.recordClick("D");
		assertEquals(0, store.pickAdIndex());

		// Only A remains, already at its limit, so pickAdIndex gives -1 and Display starts no
		// activity.
		ads("A", "2");
		AdConfig.selectedIndex = store.pickAdIndex();
		assertEquals(-1, AdConfig.selectedIndex);
		splash.Display();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	SplashActivity showAd() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	static void ads(String... idsAndMax) {
		// Both lists are cleared and refilled together so that ids and limits stay at matching
		// indexes.
		AdConfig.adIds.clear();
		AdConfig.maxDisplayTimes.clear();
		for (int i = 0; i < idsAndMax.length; i += 2) {
			AdConfig.adIds.add(idsAndMax[i]);
			AdConfig.maxDisplayTimes.add(idsAndMax[i + 1]);
		}
	}

	String record(String id) {
		// Each ad's record is a string preference keyed "Splash_View_Click_Store" followed by the
		// ad id.
		return PreferenceManager.getDefaultSharedPreferences(app).getString("Splash_View_Click_Store" + id, "");
	}
}
