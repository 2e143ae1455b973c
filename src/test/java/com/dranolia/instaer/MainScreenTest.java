/*
 * Robolectric tests of the downloader app's MainActivity, built on TestEnv helpers. Bytes put into
 * files under a path are served at url(path), and a path not put there answers 404. withLink
 * serves a page made of the given lines and puts its URL in the link field. Tests press the
 * preview (check) and download (button1) buttons, idle the main looper, then check the picture,
 * button visibility, toasts, saved files and started intents. Other tests cover the Paste, Rate,
 * Help and Apps buttons and the exit ad shown on back.
 */
package com.dranolia.instaer;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import adservice.AdServiceStub;

import com.pelrovan.ads.offline.TestEnv;
import com.pelrovan.splash.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends TestEnv {

	MainActivity start() {
		// setup drives the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	MainActivity withLink(String... lines) {
		// Lines are joined with newlines, so ("<html>", x) becomes "<html>\n" + x.
		files.put("/post", String.join("\n", lines).getBytes());
		MainActivity activity = start();
		((EditText) activity.findViewById(R.id.urlText)).setText(url("/post"));
		return activity;
	}

	static String line(String path) {
		// For example, line("/p/pic.jpg") gives a meta tag whose content is the absolute served
		// URL of that path.
		return "<meta content=\"" + url(path) + "\" />";
	}

	@Test
	public void previewShowsThePictureAndTheDownloadButton() {
		// Only pic.jpg is served; other.jpg is not put into files.
		files.put("/p/pic.jpg", png);
		MainActivity activity = withLink("<html>", line("/p/pic.jpg"), line("/p/other.jpg"));

		activity.findViewById(R.id.check).performClick();
		idleMain();

		assertTrue(activity.findViewById(R.id.image).getBackground() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());
	}

	@Test
	public void previewOfAnEmptyLinkToastsAndStartsNothing() {
		MainActivity activity = start();

		activity.findViewById(R.id.check).performClick();
		idleMain();

		assertEquals(activity.getString(R.string.url), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.button1).getVisibility() != View.VISIBLE);
	}

	@Test
	public void pagesWithoutAPictureOrAnAddressShowNoPictureAndToastTheDownloadError() {
		// A page with only a video line shows no picture, but the download button still appears.
		MainActivity activity = withLink(line("/v/clip.mp4"));
		activity.findViewById(R.id.check).performClick();
		idleMain();
		assertNull(activity.findViewById(R.id.image).getBackground());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());

		// This content is a bare path with no host, so nothing can be fetched and the toast joins
		// errorDown with errorMovie.
		activity = withLink("<meta content=\"/p/pic.jpg\" />");
		activity.findViewById(R.id.check).performClick();
		activity.findViewById(R.id.button1).performClick();
		idleMain();
		assertNull(activity.findViewById(R.id.image).getBackground());
		assertEquals(activity.getString(R.string.errorDown) + activity.getString(R.string.errorMovie),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingThePreviewOrTheDownloadReleasesTheWakeLock() {
		files.put("/p/pic.jpg", png);
		MainActivity activity = withLink(line("/p/pic.jpg"));
		// A no-op executor keeps every AsyncTask from running, so the preview and the download
		// stay pending while their dialogs are cancelled.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });

		activity.findViewById(R.id.check).performClick();
		// The click has just acquired this lock; cancelling the dialog must release it.
		PowerManager.WakeLock preview = ShadowPowerManager.getLatestWakeLock();
		ShadowDialog.getLatestDialog().cancel();
		idleMain();
		assertFalse(preview.isHeld());

		activity.findViewById(R.id.button1).performClick();
		PowerManager.WakeLock download = ShadowPowerManager.getLatestWakeLock();
		assertTrue(download.isHeld());
		ShadowDialog.getLatestDialog().cancel();
		idleMain();
		assertFalse(download.isHeld());
	}

	@Test
	public void downloadSavesTheVideoAndCountsIt() {
		files.put("/v/clip.mp4", new byte[10000]);
		MainActivity activity = withLink(line("/p/pic.jpg"), line("/v/clip.mp4"));

		activity.findViewById(R.id.button1).performClick();
		idleMain();

		// A 10000-byte video is saved under external storage, then folderName, then the movie
		// prefix, then "0.mp4". The "file" counter becomes 1.
		assertEquals(10000, saved(activity, "movie", "0.mp4").length());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("file", 0));
		assertEquals(activity.getString(R.string.Down), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondPictureEndsTheScanSoTheFirstPictureIsSaved() {
		files.put("/p/first.jpg", new byte[300]);
		// Only first.jpg is served, so a saved file of 300 bytes shows that the download stopped
		// at the second picture line.
		MainActivity activity = withLink(line("/p/first.jpg"), line("/p/second.jpg"), line("/v/clip.mp4"));

		activity.findViewById(R.id.button1).performClick();
		idleMain();

		assertEquals(300, saved(activity, "pic", "0.jpg").length());
	}

	@Test
	public void missingMediaToastsTheServersStatus() {
		MainActivity activity = withLink(line("/p/gone.jpg"));

		activity.findViewById(R.id.button1).performClick();
		idleMain();

		// gone.jpg is not in files, so the server answers 404, and the toast appends its status
		// line to errorDown.
		assertEquals(activity.getString(R.string.errorDown) + "Server returned HTTP 404 Not Found",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pasteTakesTheClipboardAndStartPrefillsOnlyPostLinks() {
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("hello");
		MainActivity activity = start();
		EditText link = activity.findViewById(R.id.urlText);
		// "hello" is not a post link, so start leaves the field empty; Paste copies it regardless.
		assertEquals("", link.getText().toString());
		button(activity.getWindow().getDecorView(), "Paste").performClick();
		assertEquals("hello", link.getText().toString());

		clipboard.setText("https://www.instagram.com/p/abc/");
		assertEquals("https://www.instagram.com/p/abc/",
				((EditText) start().findViewById(R.id.urlText)).getText().toString());
	}

	@Test
	public void rateOpensTheMarketPageOrToastsAnError() {
		MainActivity activity = start();
		// The expected market page is the rating_market string followed by the package name,
		// reached both from the button and from the settings menu item.
		String page = activity.getString(R.string.rating_market) + activity.getPackageName();

		button(activity.getWindow().getDecorView(), "Rate").performClick();
		assertEquals(page, shadowOf(app).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(page, shadowOf(app).getNextStartedActivity().getDataString());

		// With checkActivities on, startActivity throws when nothing resolves the intent, so Rate
		// falls back to the error toast.
		shadowOf(app).checkActivities(true);
		button(activity.getWindow().getDecorView(), "Rate").performClick();
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpShowsTheDialog() {
		MainActivity activity = start();

		button(activity.getWindow().getDecorView(), "Help").performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.firstDialogTitle), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.firstDialogMessage), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void appOpensTheAdList() {
		MainActivity activity = start();

		button(activity.getWindow().getDecorView(), "Apps").performClick();

		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(com.pelrovan.list.MainActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("1", list.getStringExtra("identity"));
	}

	@Test
	public void backShowsTheExitAdAndFinishes() {
		// The stubbed ad service returns one splash ad, "S1", so the exit ad has something to show
		// when back is pressed.
		AdServiceStub.adXml = xml(ad("splash", "S1"));
		MainActivity activity = start();

		activity.onBackPressed();

		assertTrue(activity.isFinishing());
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	static File saved(MainActivity activity, String kind, String rest) {
		// "movie" selects the movie prefix; any other kind selects the picture prefix.
		int prefix = kind.equals("movie") ? R.string.movie : R.string.pic;
		return new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.folderName)
				+ activity.getString(prefix) + rest);
	}
}
