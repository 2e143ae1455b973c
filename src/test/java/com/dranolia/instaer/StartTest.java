/*
 * Launches MainActivity with the sample ad XML served and checks what start-up leaves behind. It
 * expects a "Result ok" log under tag "baas" and the four layout views. It also expects the "file"
 * preference at 0, the stored ad XML and the splash, list and notification images under the files
 * directory, and a started Noti_manager service.
 */
package com.dranolia.instaer;

import adservice.AdServiceStub;

import android.preference.PreferenceManager;

import com.pelrovan.ads.offline.TestEnv;
import com.pelrovan.noti_queue.Noti_manager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The README's start: the Application and the launcher MainActivity, the ad service stand-in serving the sample ads. */
public class StartTest extends TestEnv {

	@Test
	public void appStarts() throws Exception {
		// Set before the activity is built, because every assertion below runs straight after
		// setup() and relies on the refreshes having read this XML.
		AdServiceStub.adXml = sample();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(ShadowLog.getLogsForTag("baas").stream().anyMatch(log -> log.msg.equals("Result ok")));
		for (int id : new int[] { R.id.image, R.id.urlText, R.id.check, R.id.button1 })
			assertNotNull(activity.findViewById(id));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("file", -1));
		assertTrue(new File(app.getFilesDir(), "offline_ad_xml/xml.xml").exists());
		assertTrue(new File(app.getFilesDir(), "OfflineSplash/s100.png").exists());
		assertTrue(new File(app.getFilesDir(), "OfflineList/l100.png").exists());
		assertTrue(new File(app.getFilesDir(), "noti_ad/n100.png").exists());
		// getNextStartedService pops the oldest queued service start, so this checks the first
		// service the start-up launched.
		assertEquals(Noti_manager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		System.out.println("Started " + activity.getClass().getName() + " under " + app.getClass().getName()
				+ "; ad refreshes done for the exit ad, the list and the notification queue");
	}
}
