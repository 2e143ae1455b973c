package com.pelrovan.list;

import android.view.View;

/**
 * A click on an online row's link image: the view's tag is its row, whose action runs.
 */
public class FirstTagClickListener implements View.OnClickListener {

	final MainActivity.OnlineListAdapter adapter;

	public FirstTagClickListener(MainActivity.OnlineListAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v)
	{
		((MainActivity) adapter.context).start_Online_intent((Integer) v.getTag());
	}
}
