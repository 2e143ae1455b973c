/*
 * Loads a cached offline ad icon from the app's private files on a background thread and sets it
 * on an ImageView. The constructor copies its arguments into a LoadBitmapTask and starts it. The
 * task takes the file name from the last path segment of OfflineAdList.icons at imageIndex, looks
 * for it under filesDir plus AdConfig.offlineListDir, and decodes it at half resolution.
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

public class AdLinkImageLoader {

	public AdLinkImageLoader(Context context,ImageView imageView,int imageIndex,int width,int height)
	{	
		LoadBitmapTask loadBitmapTask = new LoadBitmapTask();
		loadBitmapTask.imageIndex = imageIndex;
		loadBitmapTask.imageView = imageView;
		loadBitmapTask.context = context;
		loadBitmapTask.width = width;
		loadBitmapTask.height = height;
		// From Honeycomb on, plain execute is serial, so the pool lets icons for several rows load
		// at once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)loadBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else loadBitmapTask.execute();
			
	}	
	
	private class LoadBitmapTask extends AsyncTask<Void, Integer, Bitmap>
	{
		public int imageIndex;
		public ImageView imageView;
		public Context context;
		public int width;
		public int height;
		
        @Override
        protected Bitmap doInBackground(Void... params) 
        {           
                return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) 
        {
        	
            showBitmap(result);
        }
         
        protected Bitmap loadBitmap(Void... params)
        {
        	Bitmap bitmapFile = null;

        	try{
        		File root = context.getFilesDir(); 
    			// For example, the icon entry "img/ads/icon.png" is read from the file "icon.png"
    			// in that folder.
    			File file = new File(root + AdConfig.offlineListDir, fileNameFromPath(OfflineAdList.icons.get(imageIndex))); 
       
    			Boolean loaded = false;
    	        FileInputStream fileInputStream = null;
    	        	//try to load the image
    				try 
    				{
    					fileInputStream = new FileInputStream(file);
    					BitmapFactory.Options options = new BitmapFactory.Options();
    					// inSampleSize 2 halves each side, so a 200x100 icon decodes as 100x50 and
    					// uses a quarter of the memory.
    					options.inSampleSize = 2;
    					options.inJustDecodeBounds = false;
    					bitmapFile = BitmapFactory.decodeStream(fileInputStream, null, options);
    					fileInputStream.close();
    					loaded = true;
    				}
    				//catch the possible exceptions
    				catch (FileNotFoundException e) 
    				{
    					// A missing file leaves bitmapFile null, and the task hands null to the
    					// view.
    					e.printStackTrace(); 		
    				}
    				
    			}catch(Exception ex)
    			{
    				// Any other failure, such as imageIndex outside OfflineAdList.icons, also
    				// yields null.
    				return null;
    			}       	
        	return bitmapFile;        	
        }
                 
        protected void showBitmap(Bitmap result)
        {
        	try{
            	imageView.setImageBitmap(result);
            	}catch(Exception ex){}
            super.onPostExecute(result);
        }
     
	}
	
String fileNameFromPath(String filePath)
{
	// lastIndexOf returns -1 when there is no '/', so +1 gives 0 and the whole string is kept.
	// "a/b/c.png" gives "c.png" and "c.png" stays "c.png".
	return filePath.substring(filePath.lastIndexOf('/')+1, filePath.length()); 
}
	

}
