package com.pelrovan.list;

/**
 * A click on an online row's status button: the view's tag is its row, whose action runs.
 */
public class SecondTagClickListener extends FirstTagClickListener {

	public SecondTagClickListener(MainActivity.OnlineListAdapter adapter)
	{
		super(adapter);
	}
}
