/*
 * Fetches an image over the network on a background thread and sets it on an ImageView when the
 * download finishes. The constructor takes the URL at the given position of AdListLoader.images.
 */
package com.pelrovan.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an online row's icon (AdListLoader.images) from its URL into the row's ImageView.
 */
public class AppIconLoader {

	public AppIconLoader(Context context,ImageView imageView,int position)
	{
		load(imageView, AdListLoader.images.get(position));
	}

	static void load(final ImageView imageView, final String url)
	{
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream input = new URL(url).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(input);
					input.close();
					return bitmap;
				} catch (Exception ex) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null)
					imageView.setImageBitmap(result);
			}
		};
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets
		// several icons load in parallel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else task.execute();
	}
}
