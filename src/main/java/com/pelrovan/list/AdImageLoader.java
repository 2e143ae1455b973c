package com.pelrovan.list;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads an online row's link image (AdListLoader.icons) from its URL into the row's ImageView.
 */
public class AdImageLoader {

	public AdImageLoader(Context context,ImageView imageView,int position,int width,int height)
	{
		AppIconLoader.load(imageView, AdListLoader.icons.get(position));
	}
}
