package com.pelrovan.list;

import android.os.Handler;
import android.os.Message;

/**
 * Told by the download's InstallPoller that the package is installed: the row becomes
 * "installed" (3) and the list refreshes.
 */
public class RefreshHandler extends Handler {

	final MainActivity.AppDownloadTask task;

	public RefreshHandler(MainActivity.AppDownloadTask task)
	{
		this.task = task;
	}

	@Override
	public void handleMessage(Message msg)
	{
		AdListLoader.statuses.set(task.row_index, "3");
		((MainActivity) task.context).adapter.notifyDataSetChanged();
	}
}
