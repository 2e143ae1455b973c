/*
 * Background task that refreshes the offline ad list and fetches its images into the app's offline
 * list folder. When any network is connected it starts OfflineReporter, makes sure the folder
 * exists, lets OfflineDownloader request the offline data, then reloads OfflineAdList from its
 * XML. Each ad's image must arrive at its full reported size, or the row is dropped from all
 * OfflineAdList lists; icons are then fetched with no size check. Failures are sent to
 * ReportSender with the source "OfflineList".
 */
package com.pelrovan.list.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.pelrovan.ads.offline.AdConfig;
import com.pelrovan.ads.offline.NetworkChecker;
import com.pelrovan.ads.offline.OfflineDownloader;
import com.pelrovan.ads.offline.OfflineReporter;
import com.pelrovan.ads.offline.ReportSender;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdDownloadTask extends AsyncTask<Void, Integer, Void>{
	
	Context context;
	int adHeight = 0;
	public AdDownloadTask(Context c,int height)
	{
		super();
		context =c;
		adHeight = height;
	} 
	
	@Override
	protected Void doInBackground(Void... params) {
		NetworkChecker networkChecker = new NetworkChecker();
		//sets the context used by OfflineAdList
		new OfflineAdList(context);
		//check if required network is available
		if(networkChecker.isAnyNetworkConnected(context))
		{			
			OfflineReporter offlineReporter = new OfflineReporter(context);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)offlineReporter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else offlineReporter.execute();
			
			//first ensure directory exists
			ensureDirectory();
			//then list offline ads
			try
			{
				OfflineDownloader downloader = new OfflineDownloader(context);
				// The lists are reloaded from the XML on disk even when offlineReady is false; the
				// flag only gates the two download loops.
				Boolean offlineReady = downloader.requestOffline();
				// loadOfflineAds appends, so the lists are emptied first.
				OfflineAdList.clearLists();
				OfflineAdList.loadOfflineAds();
				
				//download all images
				for(int i=0;i<OfflineAdList.adIds.size() && offlineReady;i++)
				{
					try{
						Boolean downloaded = downloadFile(OfflineAdList.images.get(i),fileNameFromPath(OfflineAdList.images.get(i)),true);
						if(!downloaded)
						{
							// After a failed image the row is dropped and i steps back, so the
							// entry that slid into index i is tried next; e.g. with ads A, B, C
							// and B failing, C moves to index 1 and is checked next.
							removeEntry(i);
							i--;
						}
					}catch(Exception ex)
					{
						ReportSender report = new ReportSender(context);
						String[] reportParams = {"downloading Images process",ex.toString(),"OfflineList"}; 
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,reportParams);
								else report.execute(reportParams);
						
						ex.printStackTrace();
					}					
				}
				
				//download all icons
				for(int i=0;i<OfflineAdList.adIds.size() && offlineReady;i++)
				{
					try{
						// Icons pass sizeMandatory false, so a short or failed icon keeps its row.
						downloadFile(OfflineAdList.icons.get(i),fileNameFromPath(OfflineAdList.icons.get(i)),false);
					}catch(Exception ex)
					{
						ReportSender report = new ReportSender(context);
						String[] reportParams = {"downloading button images process",ex.toString(),"OfflineList"}; 
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,reportParams);
								else report.execute(reportParams);
						
						ex.printStackTrace();
					}					
				}		
				
			}catch(Exception ex)
			{
				ReportSender report = new ReportSender(context);
				String[] reportParams = {"downloading process",ex.toString(),"OfflineList"}; 
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,reportParams);
						else report.execute(reportParams);
				
				ex.printStackTrace();
			}

		}		
		return null;
	}
	
	/**
	 * Saves url as fileLoc in the offline list folder. Network and write errors are swallowed, and
	 * success is judged only from the file left behind, and only when sizeMandatory is set.
	 */
	private Boolean downloadFile(String url,String fileLoc,Boolean sizeMandatory)
	{

		Boolean success = true;
		InputStream input = null;
		// totalSize starts at 1 so that a request failing before the length is known leaves an
		// absent or empty file, whose length 0 is below 1 and counts as failed.
		File file = new File(context.getFilesDir() + AdConfig.offlineListDir, fileLoc); int totalSize = 1;
		try{
			//get file size
		    URL imgUrl = new URL(url);
		    HttpURLConnection conexion = (HttpURLConnection) imgUrl.openConnection();
		    conexion.setRequestMethod("GET");
		    conexion.connect();
		    // getContentLength gives -1 when the server sends no length, which lets any file pass
		    // the check below.
		    totalSize = conexion.getContentLength();			
			
			//download
	        input = new BufferedInputStream(conexion.getInputStream(),10240);
			FileOutputStream output = new FileOutputStream(file);

	        byte data[] = new byte[1024];
	        int count; 
	        while ((count = input.read(data)) != -1) 
	        {
	            output.write(data, 0, count);
	        }
	        output.close();
		}catch(Exception ex)
		{
		}
		
		//a file smaller than the reported size is incomplete
		if(file.length() < totalSize && sizeMandatory)
		{
			// e.g. 5000 bytes reported and 3000 written: the partial file is deleted and false
			// returned, so no partial image stays on disk.
			deleteFile(file.getAbsolutePath());
			success = false;
		}
			
		return success;
	}
	/**
	 * Creates the offline list folder that downloadFile writes into, with any missing parent
	 * folders.
	 */
	public void ensureDirectory()
	{
		File root = context.getFilesDir(); 
		File dir = new  File(root +  AdConfig.offlineListDir);
		if(!dir.exists())
			dir.mkdirs();
	}
	private void deleteFile(String fileLocation)
	{
		File file = new File(fileLocation);
		file.delete();
	}

	/**
	 * Takes the text after the last '/'; e.g. "img/ads/a.png" gives "a.png", and a path with no
	 * '/' comes back whole.
	 */
	String fileNameFromPath(String filePath)
	{
		return filePath.substring(filePath.lastIndexOf('/')+1, filePath.length()); 
	}
	
	/**
	 * Drops the index from all twelve OfflineAdList lists to keep them aligned; errors are
	 * swallowed.
	 */
	void removeEntry(int index)
	{
		try{
			OfflineAdList.adIds.remove(index);	
			OfflineAdList.intentTypes.remove(index);	
			OfflineAdList.intents.remove(index);	
			OfflineAdList.images.remove(index);	
			OfflineAdList.titles.remove(index);     
			OfflineAdList.messages.remove(index); 
			OfflineAdList.iconNames.remove(index);	
			OfflineAdList.maxDisplayTimes.remove(index);	
			OfflineAdList.offlineFlags.remove(index);	
			OfflineAdList.defaultTexts.remove(index);
			OfflineAdList.toasts.remove(index);
			OfflineAdList.icons.remove(index);
		}catch(Exception ex)
		{
			
		}
	}
}
