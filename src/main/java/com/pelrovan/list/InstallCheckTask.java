package com.pelrovan.list;

/**
 * Runs 10 s after the user taps install: reports "4" when the row's package is installed,
 * otherwise "3".
 */
public class InstallCheckTask implements Runnable {

	final MainActivity activity;
	final int position;

	public InstallCheckTask(MainActivity activity, int position)
	{
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void run()
	{
		activity.install_result(activity.isAppInstalled(AdListLoader.packages.get(position)) ? "4" : "3", position);
	}
}
