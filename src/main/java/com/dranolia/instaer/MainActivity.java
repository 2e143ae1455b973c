/*
 * Lets the user enter a post's page address, preview its picture and save its picture or video to
 * external storage. getMediaId fetches the page and picks a media line, and also leaves the page's
 * first .jpg line in backgroundLine; ReturnUrlImage and bg cut an address out of a line. The
 * download button hands the cut address to DownloadTask, which numbers files by the "file"
 * preference counter. The check button runs Wait, which loads bg()'s picture and then shows the
 * download button. bg() must follow a getMediaId scan, since it reads only that shared field.
 */
package com.dranolia.instaer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelrovan.list.AppList;
import com.pelrovan.noti_queue.Noti_Queue;
import com.pelrovan.splash.Splash;
import com.google.license.LicenseChecker;
import com.google.license.LicenseCheckerCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity {
HttpClient client;
HttpGet request;
HttpResponse response;
/**
 * Each getMediaId scan sets this to the page's first .jpg line, or to null; bg() reads whatever
 * the most recent scan left.
 */
String backgroundLine;
String backgroundUrl;
/**
 * Scratch bounds for the cut address, overwritten by both ReturnUrlImage and bg; neither relies on
 * values the other left.
 */
int indexStart, indexEnd;
/**
 * These helpers are static so they outlive a recreated activity; onCreate builds each one only
 * while it is null.
 */
static Splash splash;
static AppList applist;
static Noti_Queue noti_queue;
SharedPreferences prefs;
SharedPreferences.Editor edit;
EditText urlText;
RelativeLayout image;
/**
 * Written by Wait in the background and applied in its onPostExecute; it is null when the picture
 * could not be loaded.
 */
Drawable fullContent;
Button download,check;
private Handler mHandler;
ClipboardManager clipboard;
private PowerManager.WakeLock mWakeLock;
String data;
ProgressDialog mProgressDialog;
DownloadTask downloadTask;
String toastString;
URL url2;
private LicenseChecker mChecker;
private LicenseCheckerCallback mLicenseCheckerCallback;
private Toast toast;
Wait wait;
Window window;

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_main);
	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	edit = prefs.edit();
	        
	// The "file" counter numbers the saved files. A negative value is reset to 0, and a positive
	// one is kept, so numbering continues across launches.
	if (prefs.getInt("file", 0)<=0)
	{
		edit.putInt("file", 0);
		edit.commit();
	}
	window = getWindow();
	
	if(splash==null){
	splash = new Splash(this);
	splash.set_identity("1");
	}
	
	if(applist==null){
	applist = new AppList(this);
	applist.set_identity("1");
	}
	
	if(noti_queue==null){
	noti_queue = new Noti_Queue(this);
	noti_queue.set_identity("1");
	}
	
	 // Allows getMediaId's HTTP request to run on the main thread from the click handlers, where
	 // the platform would otherwise reject network calls.
	 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	 StrictMode.setThreadPolicy(policy);	
	 
	image = (RelativeLayout)findViewById(R.id.image);	
	check = (Button)findViewById(R.id.check);	
	urlText = (EditText)findViewById(R.id.urlText);	
	download = (Button)findViewById(R.id.button1);
	
	clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	// The field is prefilled only when the clipboard text mentions instagram; paste() copies the
	// clipboard whatever it holds.
	if (clipboard.getText()!=null && clipboard.getText().toString().contains("instagram"))
	urlText.setText(clipboard.getText());
	
	// Every DownloadTask shares this one dialog. It starts indeterminate and becomes a 0–100 bar
	// once onProgressUpdate receives a percentage.
	mProgressDialog = new ProgressDialog(this);
	mProgressDialog.setMessage("در حال دانلود");
	mProgressDialog.setIndeterminate(true);
	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	mProgressDialog.setCancelable(true);
	mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// With cancel(true), doInBackground stops at its next chunk check, and onCancelled
			// runs instead of onPostExecute.
			downloadTask.cancel(true);
		}
	});
	
	download.setOnClickListener(new View.OnClickListener()
	{
		
		@Override
		public void onClick(View arg0)
		{
			toastString=getString(R.string.url);
			// A fresh task is built on each click, because an AsyncTask instance can be executed
			// only once.
			downloadTask= new DownloadTask(MainActivity.this);
			
			// The page is fetched again on the next line. Each fetch also sets backgroundLine, to
			// its first .jpg line or null.
			if (getMediaId(urlText.getText().toString())=="empty")
				{
				Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_SHORT).show();
				}
			else
			{
			// ReturnUrlImage reduces the whole page line to the address ending at .mp4 or .jpg,
			// and that extension decides the saved file's name.
			String exec = ReturnUrlImage(getMediaId(urlText.getText().toString()));
			downloadTask.execute(exec);
			}
			
		
		}
	});
	
	check.setOnClickListener(new View.OnClickListener()
	{
		
		@Override
		public void onClick(View arg0)
		{
			toastString=getString(R.string.url);
			// Wait reads this scan's .jpg line through bg(); with none, no picture is shown.
			if (getMediaId(urlText.getText().toString())!="empty"){
			// The wait field is assigned before execute, so the dialog's cancel listener reaches
			// this instance.
			wait= new Wait();
			wait.execute();
			}
			else
			{
				Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_SHORT).show();
			}
					
		
		}
	});

	mHandler = new Handler();
}

/**
 * Shows its own wait dialog, loads the preview picture off the main thread, then sets it as the
 * layout background and reveals the download button.
 */
private class Wait extends AsyncTask<Void, Void, Void>{
	
	ProgressDialog pdLoading = new ProgressDialog(MainActivity.this);
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // This is the activity's mWakeLock field; DownloadTask keeps its own. It is released in
        // onPostExecute, or in onCancelled when the dialog is cancelled.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
      pdLoading.setMessage("\t" +"صبر کنید");
      pdLoading.show();
      pdLoading.setCancelable(true);
      pdLoading.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				wait.cancel(true);
			}
		});
    }
	@Override
	protected Void doInBackground(Void... params)
	{
		// Depends on the backgroundLine left by the check handler's scan; any later scan, such as
		// a download click, replaces it.
		fullContent=getBitmapFromURL(bg());
		return null;
	}
	
	 @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        mWakeLock.release();
	        // A null fullContent leaves the layout with no background, and the download button is
	        // revealed either way.
	        image.setBackgroundDrawable(fullContent);
	        download.setVisibility(View.VISIBLE);
	        pdLoading.dismiss();
	}

	@Override
	protected void onCancelled() {
		// onPostExecute does not run after a cancel, so the lock is released here; cancelling the
		// dialog has already closed it.
		mWakeLock.release();
	}}
	
/**
 * Opens the address, decodes the response body into a Bitmap and wraps it for use as a background;
 * an IOException gives null. decodeStream gives a null bitmap for data it cannot decode.
 */
public Drawable getBitmapFromURL(String src)
{
	try
	{
		URL url = new URL(src);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		connection.connect();
		InputStream input = connection.getInputStream();
		Bitmap myBitmap = BitmapFactory.decodeStream(input);
		input.close();
		connection.disconnect();
		return new BitmapDrawable(getResources(), myBitmap);
		} catch (IOException e) {
		e.printStackTrace();
		return null;
	}
}

/**
 * Reads the page line by line. The first line holding .mp4 ends the scan and is returned.
 * Otherwise the first .jpg line is kept, and a second .jpg line stops the scan. Spaces are
 * stripped from the result, and any failure, or a page with neither kind of line, gives the
 * literal "empty". Example: lines A (x.jpg), B (y.jpg), C (z.mp4) return A, because B ends the
 * scan before C is read.
 */
public String getMediaId(String url)
{
	try
	{
		client = new DefaultHttpClient();
		request = new HttpGet(url);
		response = null;
		// the picture line is this scan's, or none
		backgroundLine = null;
		
		try
		{
			try{
			// A request that throws, for example with no network, ends with "empty" before any
			// page is read.
			response = client.execute(request);
			}
			catch(Exception e){
				return "empty";
			}
			InputStream in = response.getEntity().getContent(); 
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			String line = null;
			ArrayList<String> list = new ArrayList<String>();
			// video is set only by an .mp4 line, and empty is cleared by any match, so these two
			// flags choose the return below.
			boolean video=false,pic=false,empty=true;
			
			try
			{
				while((line = reader.readLine()) != null) // Read line by line
				{	
					if(line.contains(".mp4"))
					{
						list.add(line);
						 Log.i("log", " body = "+ list.get(0));
						 video=true;
						 empty=false;
						    break;
				    }
					else if (line.contains(".jpg"))
					{
						if (pic==false)
						{
						list.add(line);
						Log.i("log", " body = "+ list.get(0));
						backgroundLine=line;
						pic=true;
						empty=false;
						
						}
						else
						{
							// Reading stops here, so an .mp4 line that comes after a second
							// picture is never seen.
							break;
						}
							
					}
		
				}
			} catch (Exception ex)
			{
				return "empty";
			}
		
			try {
				in.close();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			  
			     // the video line, when found, is always the last one added
			     if (video==false && empty==false)
			    	 return list.get(0).replace(" ", "");
			     else if (video==true && empty==false)
			    	 return list.get(list.size() - 1).replace(" ", "");
			     else
			    	 return "empty";
			
		} catch (Exception e) {
			return "empty";
			
		}
		
		
	} catch (Exception e) {
		return "empty";
		
	}
	
}

public void paste(View v){
	urlText.setText(clipboard.getText());
}

public String ReturnUrlImage(String mediaLine) {
	// -1 marks that no extension matched, for the check below.
	indexStart = -1;
	if (mediaLine.contains(".mp4"))
	{
	indexStart = mediaLine.indexOf("http");
	indexEnd = mediaLine.indexOf(".mp4")+4;
	}
	
	else if (mediaLine.contains(".jpg"))
	{
	indexStart = mediaLine.indexOf("http");
	indexEnd = mediaLine.indexOf(".jpg")+4;
	}
	// no media line or no address in it: passed on as it is, so the download reports the error
	if (indexStart < 0)
		return mediaLine;
	
	String originalUrl = mediaLine.substring(indexStart, indexEnd);
	// Slashes escaped with backslashes in the page text become plain slashes.
	originalUrl = originalUrl.replace("\\", "");
	return originalUrl;
}

public String bg()
{	
	// Same cut as ReturnUrlImage but always for .jpg, taken from the first .jpg line of the last
	// scan. With no such line, or no address in it, there is no picture (null).
	if (backgroundLine == null || backgroundLine.indexOf("http") < 0)
		return null;
	indexStart = backgroundLine.indexOf("http");
	indexEnd = backgroundLine.indexOf(".jpg")+4;
	backgroundUrl = backgroundLine.substring(indexStart, indexEnd);
	backgroundUrl = backgroundUrl.replace("\\", "");
	return backgroundUrl;
}
/**
 * Opens the rating_market prefix plus the package name as a view intent. Any failure, such as no
 * app to handle it, shows the error toast.
 */
public void rate(View v) {
	try {
	    // open the app's page in the market
		Intent cafeIntent = new Intent();
	    cafeIntent.setAction(Intent.ACTION_VIEW);
	    Uri uri = Uri.parse(getResources().getString(
	            R.string.rating_market) + getPackageName());
	    cafeIntent.setData(uri);
	    startActivity(cafeIntent);
	} catch (Exception e) {
	    Toast.makeText(getApplicationContext(),
	            R.string.error, Toast.LENGTH_LONG).show();
	}
}

/**
 * Shows the help dialog; its single button only closes it.
 */
public void help(View v) {
	AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
	alert.setIcon(android.R.drawable.ic_menu_help);
	alert.setTitle(R.string.firstDialogTitle);
	alert.setMessage(R.string.firstDialogMessage);
	alert.setNeutralButton("ok",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int position) {
					// Do nothing.
				}
			});
	alert.create().show();
}

public void app(View v){
	// Shows the AppList that onCreate created once.
	applist.Display();
}

/**
 * Streams one address into a numbered file on external storage and reports its percentage to the
 * shared dialog. doInBackground returns null on success or cancel and an error text otherwise,
 * which onPostExecute appends to the errorDown message.
 */
private class DownloadTask extends AsyncTask<String, Integer, String> {

	 private Context context;
	 /**
	  * This wake lock belongs to the task and is separate from the activity's field that Wait
	  * uses.
	  */
	 private PowerManager.WakeLock mWakeLock;

	 public DownloadTask(Context context) {
	     this.context = context;
	 }
	

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		 PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
         mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                 getClass().getName());
         mWakeLock.acquire();
        
         mProgressDialog.show();

	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		super.onProgressUpdate(progress);      
		 // Switches to a determinate bar only when a percentage arrives, which happens only when
		 // the server reports a length.
		 mProgressDialog.setIndeterminate(false);
         mProgressDialog.setMax(100);
         mProgressDialog.setProgress(progress[0]);
	        
	}

	@Override
	protected void onPostExecute(String result)
	{
	    mWakeLock.release();
	    mProgressDialog.dismiss();
	    if (result != null)
	        Toast.makeText(context,getString(R.string.errorDown)+result, Toast.LENGTH_LONG).show();
	    else
	        Toast.makeText(context,getString(R.string.Down), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCancelled()
	{
	    // Only the lock needs releasing here, since cancelling the dialog has already dismissed
	    // it.
	    mWakeLock.release();
	}
	
	@Override
	protected String doInBackground(String... sUrl)
	{
	    InputStream input = null;
	    OutputStream output = null;
	    HttpURLConnection connection = null;
	    try {
	        URL url = new URL(sUrl[0]);
	        connection = (HttpURLConnection) url.openConnection();
	        connection.connect();

	        // expect HTTP 200 OK, so we don't mistakenly save error report
	        // instead of the file
	        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	            // This text follows the errorDown prefix in the toast.
	            return "Server returned HTTP " + connection.getResponseCode()
	                    + " " + connection.getResponseMessage();
	        }

	        // this will be useful to display download percentage
	        // might be -1: server did not report the length
	        int fileLength = connection.getContentLength();

	        // download the file
	        input = connection.getInputStream();
	        
	        File folder = new File(Environment.getExternalStorageDirectory()+getString(R.string.folderName));
	        boolean success = true;
	        if (!folder.exists()) {
	            success = folder.mkdir();
	        }
	
	        
	        if (success) {
	        	// The extension in the address picks the file name. An address with neither
	        	// extension leaves output null, and the first write then ends in the generic error
	        	// return.
	        	if (url.toString().contains(".jpg"))
			    {	
	        		output = new FileOutputStream(Environment.getExternalStorageDirectory()+getString(R.string.folderName)+getString(R.string.pic)+prefs.getInt("file", 0)+ ".jpg");
	        	}
	        	else if (url.toString().contains(".mp4"))
	        	{
	        		output = new FileOutputStream(Environment.getExternalStorageDirectory()+getString(R.string.folderName)+getString(R.string.movie)+prefs.getInt("file", 0)+ ".mp4");
	        		
	        	}
			    
		    // Do something else on failure
		    } 
		    else 
		    {
		    	// If the folder could not be created, files go straight under the external storage
		    	// root with fixed prefixes.
		    	if (url.toString().contains(".jpg"))
			    {	
		    		output = new FileOutputStream(Environment.getExternalStorageDirectory()+"/file_pic"+prefs.getInt("file", 0)+ ".jpg");
			    }
		    	else if (url.toString().contains(".mp4"))
		    	{
		    		output = new FileOutputStream(Environment.getExternalStorageDirectory()+"/file_mov"+prefs.getInt("file", 0)+ ".mp4");
		    	}
		    }
	        
	        // The counter advances before the copy starts, so a failed or cancelled download still
	        // uses up its number. Example: with file=3, pic3.jpg is written and the counter
	        // becomes 4.
	        edit.putInt("file", prefs.getInt("file", 0)+1);
	        edit.commit();
	         
	        byte data[] = new byte[4096];
	        long total = 0;
	        int count;
	        while ((count = input.read(data)) != -1) {
	            // allow canceling with back button
	            if (isCancelled()) {
	                // The partly written file is left in place, and finally closes the output.
	                input.close();
	                return null;
	            }
	            total += count;
	            // publishing the progress....
	            if (fileLength > 0) // only if total length is known
	                publishProgress((int) (total * 100 / fileLength));
	            output.write(data, 0, count);
	        }
	    } catch (Exception e) {
	        // Every exception, including a missing output stream, maps to this one errorMovie
	        // message.
	        return getString(R.string.errorMovie);
	    } finally {
	        try {
	            if (output != null)
	                output.close();
	            if (input != null)
	                input.close();
	        } catch (IOException ignored) {
	        }

	        if (connection != null)
	            connection.disconnect();
	    }
	    return null;
	}
	
}


/**
 * Shows the splash before leaving, then clears it so the next onCreate builds a new one.
 */
@Override
public void onBackPressed() {
	splash.Display();
	splash=null;
	super.onBackPressed();
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.main, menu);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	int id = item.getItemId();
	// The settings item opens the same market page as rate().
	if (id == R.id.action_settings) {
		try {
		    // open the app's page in the market
			Intent cafeIntent = new Intent();
		    cafeIntent.setAction(Intent.ACTION_VIEW);
		    Uri uri = Uri.parse(getResources().getString(
		            R.string.rating_market) + getPackageName());
		    cafeIntent.setData(uri);
		    startActivity(cafeIntent);
		} catch (Exception e) {
		    Toast.makeText(getApplicationContext(),
		            R.string.error, Toast.LENGTH_LONG).show();
		}
		return true;
	}

	return super.onOptionsItemSelected(item);
}

}
