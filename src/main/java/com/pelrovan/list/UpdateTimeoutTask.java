package com.pelrovan.list;

/**
 * Runs 30 s after a download ends: stops the install poller and reports "4" when the package is
 * installed, otherwise "3" for a completed download that did not fail.
 */
public class UpdateTimeoutTask implements Runnable {

	final MainActivity.AppDownloadTask task;

	public UpdateTimeoutTask(MainActivity.AppDownloadTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		task.updating.set(false);
		MainActivity activity = (MainActivity) task.context;
		if (activity.isAppInstalled(task.packageName))
			activity.install_result("4", task.row_index);
		else if (task.new_completed && !task.err)
			activity.install_result("3", task.row_index);
	}
}
