/*
 * Turns an incoming intent's notification fields into a posted notification with a custom layout
 * and an image loaded from app storage. onHandleIntent packs the extras into a String array in a
 * fixed order, and NotificationImageTask reads them back by index, so both sides must agree on
 * that order. The task decodes the image off the main thread in loadBitmap, storing every field on
 * itself, then showNotification reads those fields on the main thread. Tapping the notification
 * starts the Noti_Click_Handler service with the fields copied back as extras.
 */
package com.pelrovan.noti_queue;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.pelrovan.ads.offline.AdConfig;

public class NotiService extends IntentService {

	/**
	 * Set to the application context on each handled intent and passed into the task.
	 */
	Context context;
	public NotiService() {
		super("NotificationService");

	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		context = this.getApplicationContext();
		try {
			String message, title, image_url, defaultText, i_type, mIntent, smallIcon,ad_code;
			String adIndex,isSticky,packageName;
			
			message = intent.getStringExtra("message");
			title = intent.getStringExtra("title");
			image_url = intent.getStringExtra("icon_url");
			mIntent = intent.getStringExtra("intent");
			i_type = intent.getStringExtra("intentType");
			smallIcon = intent.getStringExtra("smallIcon");
			ad_code = intent.getStringExtra("ad_code");
			defaultText = intent.getStringExtra("defualt_text");
			// The ad index arrives as an int, defaulting to 0 when absent, and is turned into a
			// string so it fits the array; loadBitmap parses it back.
			adIndex = intent.getIntExtra("ad_index",0)+"";
			packageName = intent.getStringExtra("packagename");
			isSticky = intent.getStringExtra("isSticky");
			// Index order is the contract with loadBitmap, e.g. slot 3 is the image URL and slot 8
			// the ad index.
			String[] texts = {message, title, mIntent, image_url,i_type,smallIcon,ad_code,defaultText,adIndex,packageName,isSticky};
			// Any exception while reading extras or starting the task is swallowed, so no
			// notification appears.
			new NotificationImageTask(context).execute(texts);
		} catch (Exception e) {
		}

	}

	 /**
	  * Keeps the text after the last slash, e.g. "ads/img/pic.png" gives "pic.png"; with no slash
	  * the whole string is returned.
	  */
	 String fileName(String imgUrl	) {
		return imgUrl.substring(imgUrl.lastIndexOf('/')+ 1,imgUrl.length());
	}

	// Loads the cached ad image in the background, then posts the notification.
	private class NotificationImageTask extends AsyncTask {
		Context context;
		String message, title, intentExtra, iconUrl , intentType, smallIconName, adCode,defaultText,isSticky;
		String packageName;
		int adIndex;
		Intent clickIntent;
		public NotificationImageTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadBitmap((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleBitmap((Bitmap) result);
		}

		/**
		 * Copies the array into fields for showNotification before decoding; a null image URL
		 * makes fileName throw inside the try, leaving the bitmap null.
		 */
		protected Bitmap loadBitmap(String... data) {
			Bitmap b = null ;
			isSticky = data[10];
			packageName = data[9];
			adIndex = Integer.parseInt(data[8]);
			defaultText = data[7];
			adCode = data[6];
			intentType = data [4];
			smallIconName = data [5];
			intentExtra = data [2];
			message = data [0];
			title = data[1];
			iconUrl = data [3]; 
			clickIntent = new Intent(  NotiService.this , Noti_Click_Handler.class);
			try {
				
				String path = context.getFilesDir() + AdConfig.notiAdDir + "/"+fileName(data[3]);
				BitmapFactory.Options options =  new BitmapFactory.Options();
			    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// decodeFile returns null when the file is missing or cannot be decoded, and that
				// null is passed on to the notification view.
				b = BitmapFactory.decodeFile(path, options);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return b;
		}

		protected void handleBitmap(Bitmap bm) { 
			// Runs on the main thread via onPostExecute, after loadBitmap has filled the fields.
			super.onPostExecute(bm);
			showNotification(bm);
		}

		private void showNotification(Bitmap bm) {
			

			// Resources are found by name at run time; getIdentifier returns 0 for any name that
			// does not exist.
			int icon = context.getResources().getIdentifier(smallIconName,	"drawable", context.getPackageName());
			int view = context.getResources().getIdentifier("noti_click", "layout", context.getPackageName());
			int iconID = context.getResources().getIdentifier("notification_image","id", context.getPackageName());
			int textID = context.getResources().getIdentifier("notification_title","id", context.getPackageName());
			int messageID = context.getResources().getIdentifier("notification_text","id", context.getPackageName());
			
			
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, title, when);

			RemoteViews contentView = new RemoteViews(
					context.getPackageName(),view);
			contentView.setImageViewBitmap(iconID, bm);
			contentView.setTextViewText(textID, title);
			contentView.setTextViewText(messageID, message);
		
			notification.contentView = contentView;
			
			clickIntent.putExtra("ad_index", adIndex);	
			clickIntent.putExtra("ad_code", adCode);
			clickIntent.putExtra("intent_type", intentType);
			clickIntent.putExtra("intent", intentExtra);
			clickIntent.putExtra("defualt_text", defaultText);
			clickIntent.putExtra("img_url", iconUrl);
			clickIntent.putExtra("smallIcon_name", smallIconName);
			clickIntent.putExtra("title", title);
			clickIntent.putExtra("packagename", packageName);
			
			PendingIntent contentIntent = PendingIntent.getService(context, 0, clickIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.contentIntent = contentIntent;
			// A sticky value of "1" keeps the notification through clear-all, while auto-cancel
			// still removes it when tapped.
			if(isSticky.equals("1"))
			notification.flags |=Notification.FLAG_NO_CLEAR ;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_SOUND;
			// Falls back to the service's own context if the application context gave no manager.
			if(nm == null	)
			{
				nm =(NotificationManager) NotiService.this
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			// The fixed id 1 means each new notification replaces the previous one.
			nm.notify(1, notification);
	}
	}
}
