/*
 * Posts a short event or error report in the background. The three strings passed to execute, in
 * the order source, details, adType, are sent with the phone identifiers, package name, app
 * version and SDK level. The response is ignored and failures are only printed, so a report that
 * fails is dropped. OfflineReporter uses it to report its own failed sends.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ReportSender extends AsyncTask<String, Void, Void>{

	
	private Context context;
	DeviceIdentifier deviceIdentity;
	
	@Override
	protected Void doInBackground(String... arg0) {
		return sendReport( arg0 );
	}
	
	public ReportSender(Context context){
		this.context = context;
        // The identifier helper is created once per task and read in sendReport.
        deviceIdentity = new DeviceIdentifier(this.context);
	}
	

	protected Void sendReport( String... arg0 ){		
		HttpClientHelper http = new HttpClientHelper();
		
		String webservice_chooser;
        ArrayList<org.apache.http.NameValuePair> paramsPost = new ArrayList<org.apache.http.NameValuePair>();
		ArrayList<org.apache.http.NameValuePair> paramsPostHeader = new ArrayList<org.apache.http.NameValuePair>();
		

        String phoneId1 = deviceIdentity.getDeviceId();
		String phoneId2 = new InstallationId(context).getInstallationId();
        String sdkVersion = Build.VERSION.SDK;
        String Version =  DeviceInfo.getVersionName(context);
        String packageName = context.getPackageName();
		
        // Only Accept is added here; HttpClientHelper adds the form Content-Type to this list
        // before sending.
        paramsPostHeader.add(new BasicNameValuePair("Accept","application/json"));
        paramsPost.add(new BasicNameValuePair("phoneId1", phoneId1));
        paramsPost.add(new BasicNameValuePair("phoneId2", phoneId2));
        paramsPost.add(new BasicNameValuePair("packageName", packageName));
        paramsPost.add(new BasicNameValuePair("Version", Version));
        paramsPost.add(new BasicNameValuePair("sdkVersion",sdkVersion));

        
        // execute needs at least three arguments. With fewer, this index throws on the worker
        // thread before any request is made.
        paramsPost.add(new BasicNameValuePair("source", arg0[0]));
        paramsPost.add(new BasicNameValuePair("details", arg0[1]));
        paramsPost.add(new BasicNameValuePair("adType", arg0[2]));
			
        try { 
			webservice_chooser = AdConfig.getWebserviceSuffix(context);
			// The result of send is discarded, so a null answer or an error status leaves no trace
			// and is not retried.
			http.send(HttpClientHelper.HttpMethod.POST, "https://webservice" + webservice_chooser + ".adservice.example/ads.svc/le/", paramsPostHeader,paramsPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return null;
	}

	
}
