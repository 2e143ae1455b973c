/*
 * Constructing it starts AdDownloadTask in the background. set_identity keeps the caller's
 * identity in a field and in default shared preferences under "Offline_Identity". Display opens
 * the list's MainActivity with that identity as an extra, which is an empty string unless
 * set_identity was called on this instance first.
 */
package com.pelrovan.list;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pelrovan.list.ads.AdDownloadTask;

/**
 * Starts the offline list refresh and opens the ad list.
 */
public class AppList {

	Context context;
	String identity = "";

	public AppList(Context c)
	{
		context = c;
		AdDownloadTask task = new AdDownloadTask(context, 0);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else task.execute();
	}

	/**
	 * The identity that OfflineDownloader and OfflineReporter send as token_identity.
	 */
	public void set_identity(String identity_entry)
	{
		identity = identity_entry;
		// commit writes synchronously, so the value is on disk before the method returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("Offline_Identity", identity).commit();
	}

	public void Display()
	{
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("identity", identity);
		// context may not be an activity, and starting an activity from a non-activity context
		// requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
