/*
 * Loads an offline ad's downloaded image into an ImageView off the UI thread, waiting for the file
 * when it is not there yet. The constructor fills a RetryBitmapTask with the index, view and
 * Context and starts it. The task takes the file name from OfflineAdList.images at that index,
 * decodes the file at half size in the background, and sets the bitmap on the view in
 * onPostExecute.
 */
package com.pelrovan.list.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.pelrovan.ads.offline.AdConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class RetryImageLoader {

	public RetryImageLoader(Context context,ImageView imageView,int imageIndex)
	{	
		RetryBitmapTask retryBitmapTask	 = new RetryBitmapTask();
		retryBitmapTask.imageIndex = imageIndex;
		retryBitmapTask.imageView = imageView;
		retryBitmapTask.context = context;
		//load the image
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)retryBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else retryBitmapTask.execute();
	}
	
	private class RetryBitmapTask extends AsyncTask<Void, Integer, Bitmap>
	{		
		public int imageIndex;
		public ImageView imageView;
		public Context context;
		
        @Override
        protected Bitmap doInBackground(Void... params) 
        {           
                return loadBitmapWithRetry(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) 
        {
            showBitmap(result);
        }
         
        protected Bitmap loadBitmapWithRetry(Void... params)
        {
        	Bitmap bitmapFile = null;
        	int sleep = 1000;
        	File root = context.getFilesDir(); 
			// OfflineAdList.images must still hold imageIndex when this runs, since the index is
			// read here in the background.
			File file = new File(root +  AdConfig.offlineListDir, fileNameFromPath(OfflineAdList.images.get(imageIndex))); 
       
			Boolean loaded = false;
	        FileInputStream fileInputStream = null;
	        // gives up after three waits (6 s in all) on a file that does not come
	        while(!loaded && sleep <= 3000)
	        {
	        	//try to load the image
				try 
				{
					// Up to four attempts: waits of 1, 2 and 3 seconds follow each miss, and once
					// sleep reaches 4000 the loop ends with a null bitmap.
					fileInputStream = new FileInputStream(file);
					BitmapFactory.Options options = new BitmapFactory.Options();		
					// inSampleSize 2 decodes half the width and height, a quarter of the pixels.
					options.inSampleSize = 2;
					options.inJustDecodeBounds = false;
					bitmapFile = BitmapFactory.decodeStream(fileInputStream, null, options);
					// loaded is set even when decodeStream returns null for unreadable data, so
					// only a missing file is retried.
					loaded = true;
					
				}
				//wait a little longer each time the file is not there yet
				catch (FileNotFoundException e) 
				{
					try {
						Thread.sleep(sleep);
						// An interrupt skips this increment, so that wait is tried again at the
						// same length.
						sleep += 1000;
					} catch (InterruptedException e1) {
						e1.printStackTrace(); 
					}
					e.printStackTrace(); 		
				}
        	}
			
        	return bitmapFile;
                
        }
                 
        protected void showBitmap(Bitmap result)
        {
        	// Runs on the UI thread through onPostExecute; a null result leaves the view with no
        	// image.
        	imageView.setImageBitmap(result);        	
            super.onPostExecute(result);
        }
	}
	
	/**
	 * The outer class's helper, used by the inner task to find the saved file's name.
	 */
	String fileNameFromPath(String filePath)
	{
		return filePath.substring(filePath.lastIndexOf('/')+1, filePath.length()); 
	}
	
	

}
