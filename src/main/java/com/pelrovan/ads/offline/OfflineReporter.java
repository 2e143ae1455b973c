/*
 * Runs in the background to post the stored per-campaign view and click counts to a reporting
 * service, together with device, network, location and identifier fields. reportOffline walks the
 * pending entries in ReportStore. It adds View_ and Click_ parameters for counts above zero,
 * zeroes each entry, then makes a single POST, or none if every count was zero. If the POST fails,
 * the counts that were read go back through restoreCounts, and a ReportSender task reports the
 * error text. Once a run clears the static pendingSend flag, which all instances share, later runs
 * send only when their own forceReport is set.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class OfflineReporter extends AsyncTask<Void, Void, Void>{
	public static Boolean pendingSend = true;
	public Boolean forceReport = false;

	
	private Context context;
	DeviceIdentifier deviceIdentity;
	
	@Override
	protected Void doInBackground(Void... arg0) {
		// Runs on the AsyncTask worker thread, so the network call in reportOffline stays off the
		// UI thread.
		return reportOffline(arg0);
	}
	
	public OfflineReporter(Context context){
		this.context = context;
        // The identifier helper is built once per task, in the constructor, and reused by
        // reportOffline.
        deviceIdentity = new DeviceIdentifier(this.context);
	}
	

	protected Void reportOffline(Void... arg0){		
		String webservice_chooser;
		// Both flags are cleared before any work starts, so they stay cleared even if the send
		// later fails. Only the stored counts are restored.
		if( pendingSend || forceReport){
			forceReport = false;
			pendingSend = false;
			ReportStore rs = new ReportStore(context);
			
			// A result of -1 means nothing is pending, and the loop below is skipped.
			int reportId = rs.findNextPendingIndex();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			
			// Empty when no "Offline_Identity" value was ever saved. It is sent as token_identity.
			String tokenIdentity = preferences.getString("Offline_Identity", "");

			
			
			HttpClientHelper http = new HttpClientHelper();
	        ArrayList<org.apache.http.NameValuePair> paramsPost = new ArrayList<org.apache.http.NameValuePair>();
			ArrayList<org.apache.http.NameValuePair> paramsPostHeader = new ArrayList<org.apache.http.NameValuePair>();
			
	        
	        DeviceLocation location = new DeviceLocation(context);

	        String phoneId1 = deviceIdentity.getDeviceId();
			String phoneId2 = new InstallationId(context).getInstallationId();
	        	        
	        
	        String networkType = null, 
	        		carrierName = null, 
	        		manufacturer = null,
	        		model = null,
	        		device = null,
	        		product = null;
	        				
	        networkType = getNetworkTypeName(context);
			carrierName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
			manufacturer = Build.MANUFACTURER;
			model = Build.MODEL;
			device = Build.DEVICE;
			product = Build.PRODUCT;
			
	        String displayMetrics =  DeviceInfo.getScreenSize(context);

	        String Version =  DeviceInfo.getVersionName(context);
	        String sdkVersion = Build.VERSION.SDK;
	        String packageName = context.getPackageName();
	        
			
	        
	
			// Only Accept is added here; HttpClientHelper appends the form Content-Type to this
			// same list.
			paramsPostHeader.add(new BasicNameValuePair("Accept","application/xml"));

			
	        paramsPost.add(new BasicNameValuePair("phoneId1", phoneId1));
	        paramsPost.add(new BasicNameValuePair("phoneId2", phoneId2));
	        paramsPost.add(new BasicNameValuePair("packageName", packageName));
	        // The ip field is always sent empty.
	        paramsPost.add(new BasicNameValuePair("ip", ""));
	        paramsPost.add(new BasicNameValuePair("networkType", networkType));
	        paramsPost.add(new BasicNameValuePair("carrierName", carrierName));
	        paramsPost.add(new BasicNameValuePair("manufacturer", manufacturer));
	        paramsPost.add(new BasicNameValuePair("model", model));
	        paramsPost.add(new BasicNameValuePair("device", device));
	        paramsPost.add(new BasicNameValuePair("product", product));
	        paramsPost.add(new BasicNameValuePair("Version", Version));
	        paramsPost.add(new BasicNameValuePair("sdkVersion", sdkVersion));

	        
	        // These are static fields read through an instance, so they carry whatever
	        // DeviceLocation currently holds.
	        paramsPost.add(new BasicNameValuePair("latitude", location.latitude));
	        paramsPost.add(new BasicNameValuePair("longitude", location.longitude));
	        paramsPost.add(new BasicNameValuePair("city", location.city));
	        paramsPost.add(new BasicNameValuePair("state", location.state));
	        paramsPost.add(new BasicNameValuePair("country", location.country));
	        paramsPost.add(new BasicNameValuePair("cid", location.cid));
	        paramsPost.add(new BasicNameValuePair("mcc", location.mcc));
	        paramsPost.add(new BasicNameValuePair("mnc", location.mnc));
	        paramsPost.add(new BasicNameValuePair("lac", location.lac));
	        
			AdvertisingIdCache advId = new AdvertisingIdCache( context.getApplicationContext() );
			String gai = advId.getAdvertisingId();
	        paramsPost.add(new BasicNameValuePair("GAI", gai));
	        
	        paramsPost.add(new BasicNameValuePair("token_identity", tokenIdentity));

	        paramsPost.add(new BasicNameValuePair("screenSize", displayMetrics));
	        
	        // Stays true unless some entry has a count above zero. In that case the POST below is
	        // skipped.
	        Boolean emptyParams = true;
	        ArrayList<ReportStore.ReportEntry> unsent = new ArrayList<ReportStore.ReportEntry>();
			
			// Collect the stored view and click counts, resetting each one after reading it; a failed
			// send puts them back
			while( reportId != -1 ){
				String campaignName = rs.getEntryName(reportId);
				int views = rs.getViews(reportId);

				
				if( views > 0 ){
					emptyParams = false;
					paramsPost.add(new BasicNameValuePair("View_" + campaignName, views + ""));	
					Log.d("offline reporter", "View_" + campaignName + " " + views );
				}
												
				// Views are zeroed before clicks are read. The entry built next keeps both values
				// so the failure path can put them back. For example, campaign "promo" with 3
				// views and 0 clicks adds only View_promo=3, and the saved entry holds promo, 3,
				// 0.
				rs.resetViews(reportId);
				
				int clicks = rs.getClicks(reportId);
				// ReportEntry is an inner class of ReportStore, so it must be created through the
				// store instance.
				unsent.add(rs.new ReportEntry(campaignName, views, clicks));

				if( clicks > 0 ){
					emptyParams = false;
					paramsPost.add(new BasicNameValuePair("Click_" + campaignName, clicks + ""));
					Log.d("offline reporter", "Click_" + campaignName + " " + clicks );
				}
				
				rs.resetClicks(reportId);
				
				reportId = rs.findNextPendingIndex();
			}
				
			try {
				if( ! emptyParams ){
					webservice_chooser = AdConfig.getWebserviceSuffix(context);
					// A null answer (an error, a status of 300 or more, or no body) becomes an
					// IOException. It then takes the same restore path as a thrown exception, and
					// the message includes the status code.
					if (http.send(HttpClientHelper.HttpMethod.POST, "https://webservice" + webservice_chooser + ".adservice.example/ads.svc/gacav/", paramsPostHeader,paramsPost) == null)
						throw new IOException("No answer from the report service (HTTP " + http.statusCode + ")");
				}
			}catch (Exception e) {
				// Every entry read in the loop is restored, including ones whose counts were zero.
				for (ReportStore.ReportEntry entry : unsent)
					rs.restoreCounts(entry);
				ReportSender rs2 = new ReportSender(context);
				// From Honeycomb on, the pooled executor runs this error report in parallel
				// instead of waiting behind other AsyncTasks on the default serial queue. The
				// three arguments are source, details and adType, in the order ReportSender reads
				// them.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
					rs2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Reporting noti" , e.toString(), "OfflineReporting");
				else rs2.execute("Reporting noti" , e.toString(), "OfflineReporting");
				e.printStackTrace();
			}
			
			
		}

		return null;
	}

	
	/**
	 * Maps the telephony network type constant to a short name. Constants not listed here give an
	 * empty string, while NETWORK_TYPE_UNKNOWN gives "Unknown".
	 */
	public String getNetworkTypeName(Context context){
		String typeName = "";
		TelephonyManager mTelephonyManager =
			    (TelephonyManager)context.getSystemService(
			      Context.TELEPHONY_SERVICE);
			int networkType = mTelephonyManager.getNetworkType();
			switch (networkType) {
			  case TelephonyManager.NETWORK_TYPE_1xRTT:
			    typeName = "1xRTT";
			    break;
			  case TelephonyManager.NETWORK_TYPE_CDMA:
			    typeName = "CDMA";
			    break;
			  case TelephonyManager.NETWORK_TYPE_EDGE:
			    typeName = "EDGE";
			    break;
			  case TelephonyManager.NETWORK_TYPE_EHRPD:
			    typeName = "eHRPD";
			    break;
			  case TelephonyManager.NETWORK_TYPE_EVDO_0:
			    typeName = "EVDO rev. 0";
			    break;
			  case TelephonyManager.NETWORK_TYPE_EVDO_A:
			    typeName = "EVDO rev. A";
			    break;
			  case TelephonyManager.NETWORK_TYPE_EVDO_B:
			    typeName = "EVDO rev. B";
			    break;
			  case TelephonyManager.NETWORK_TYPE_GPRS:
			    typeName = "GPRS";
			    break;
			  case TelephonyManager.NETWORK_TYPE_HSDPA:
			    typeName = "HSDPA";
			    break;
			  case TelephonyManager.NETWORK_TYPE_HSPA:
			    typeName = "HSPA";
			    break;
			  case TelephonyManager.NETWORK_TYPE_HSPAP:
			    typeName = "HSPA+";
			    break;
			  case TelephonyManager.NETWORK_TYPE_HSUPA:
			    typeName = "HSUPA";
			    break;
			  case TelephonyManager.NETWORK_TYPE_IDEN:
			    typeName = "iDen";
			    break;
			  case TelephonyManager.NETWORK_TYPE_LTE:
			    typeName = "LTE";
			    break;
			  case TelephonyManager.NETWORK_TYPE_UMTS:
			    typeName = "UMTS";
			    break;
			  case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			    typeName = "Unknown";
			   
			    break;
			}
		return typeName;
		
	}
	
}
