/*
 * An IntentService that handles a click on an ad notification on its worker thread. It copies the
 * intent's ad extras into fields, records the click, pushes reports at once when a network is up,
 * and posts the ad's toast to the main looper. It then either opens the ad's intent through
 * AdIntentOpener or downloads an APK. The download tasks hold this service and read context and
 * ad_code from it after onHandleIntent has returned. Thirty seconds after a download ends, a
 * runnable from resultRunnable is posted and reports the outcome through install_result.
 */
package com.pelrovan.noti_queue;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pelrovan.ads.offline.AdConfig;
import com.pelrovan.ads.offline.AdIntentOpener;
import com.pelrovan.ads.offline.DeviceIdentifier;
import com.pelrovan.ads.offline.DeviceInfo;
import com.pelrovan.ads.offline.HttpClientHelper;
import com.pelrovan.ads.offline.InstallationId;
import com.pelrovan.ads.offline.NetworkChecker;
import com.pelrovan.ads.offline.OfflineReporter;
import com.pelrovan.ads.offline.ReportSender;
import com.pelrovan.ads.offline.ReportStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles a click on the notification that NotiService posts: records the click, shows the ad's
 * toast and opens its intent. A download_install ad's APK is downloaded and its install result
 * reported.
 */
public class Noti_Click_Handler extends IntentService {

    /**
     * Set at the start of every onHandleIntent; install_result and the download tasks read them
     * later.
     */
    Context context;
    int ad_index;
    String ad_code;
    String packagename;

    public Noti_Click_Handler() {
        super("Noti_Click_Handler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        context = getApplicationContext();
        // An intent without "ad_index" gives 0.
        ad_index = intent.getIntExtra("ad_index", 0);
        ad_code = intent.getStringExtra("ad_code");
        packagename = intent.getStringExtra("packagename");
        String intentType = intent.getStringExtra("intent_type");
        String adIntent = intent.getStringExtra("intent");

        // The click is stored before the network check, so it is kept even when the device is
        // offline.
        new ReportStore(context).recordClick(ad_code);
        if (new NetworkChecker().isActiveNetworkConnected(context)) {
            OfflineReporter job_report = new OfflineReporter(context);
            job_report.forceReport = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                job_report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                job_report.execute();
        }
        // A toast needs a looper thread, and onHandleIntent runs on the service's worker thread,
        // so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new ToastRunnable(this));

        if (intentType.equals("download_install")) {
            // Notification.Builder.setProgress exists only from Ice Cream Sandwich, so older
            // devices use the task without a progress notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                new ProgressApkDownloadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adIntent);
            else
                new ApkDownloadTask(this).execute(adIntent);
        } else {
            // The extra key "defualt_text" is read exactly as spelled; the sender must use the
            // same key.
            AdIntentOpener.open(context, intentType, adIntent, intent.getStringExtra("defualt_text"));
        }
    }

    boolean isAppInstalled(String packageName) {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which
            // becomes false.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends the install status of this ad to the install-report service, off the main thread.
     */
    void install_result(final String status) {
        // Called from runnables posted on the main looper, so the HTTP request must run on a
        // background thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
                ArrayList<NameValuePair> paramss = new ArrayList<NameValuePair>();
                headers.add(new BasicNameValuePair("Accept", "application/json"));
                paramss.add(new BasicNameValuePair("phoneId1", new DeviceIdentifier(context).getDeviceId()));
                paramss.add(new BasicNameValuePair("phoneId2", new InstallationId(context).getInstallationId()));
                paramss.add(new BasicNameValuePair("packageName", context.getPackageName()));
                paramss.add(new BasicNameValuePair("adId", ad_code));
                paramss.add(new BasicNameValuePair("packageVersion", DeviceInfo.getVersionName(context)));
                // Build.VERSION.SDK is the platform's API level as a string.
                paramss.add(new BasicNameValuePair("sdkVersion", Build.VERSION.SDK));
                paramss.add(new BasicNameValuePair("status", status));
                try {
                    // The host name is assembled around AdConfig.getWebserviceSuffix, so different
                    // suffixes reach different hosts.
                    new HttpClientHelper().send(HttpClientHelper.HttpMethod.POST, "https://webservice"
                            + AdConfig.getWebserviceSuffix(context) + ".adprovider.example/ads.svc/adi/", headers, paramss);
                } catch (Exception e) {
                    // A failed request is sent as an error report tagged "noti_queue" and is not
                    // rethrown, so the install status itself is lost.
                    new ReportSender(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "ires web service", e.toString(), "noti_queue");
                }
                return null;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * Downloads the APK into the Download folder the list uses, named by the ad code, and opens the
     * installer. 30 s after it ends, its runnable reports the install result.
     */
    static class ApkDownloadTask extends AsyncTask<String, Integer, Void> {

        final Noti_Click_Handler owner;
        boolean failed = false;
        /**
         * failed and completed are read by the result runnable 30 seconds later to tell the
         * outcomes apart.
         */
        boolean completed = false;

        ApkDownloadTask(Noti_Click_Handler owner) {
            this.owner = owner;
        }

        @Override
        protected Void doInBackground(String... args) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(args[0]).openConnection();
                conn.connect();
                // getContentLength is -1 when the server sends no length, and then no progress is
                // published.
                int length = conn.getContentLength();
                File dir = new File("/mnt/sdcard/Download/");
                dir.mkdirs();
                // Files are named by ad code, so ad code "A7" gives "A7.apk", and a later download
                // of the same ad overwrites it.
                File apk = new File(dir, owner.ad_code + ".apk");
                InputStream is = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(apk);
                byte[] buffer = new byte[1024];
                int count, total = 0;
                while ((count = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                    total += count;
                    if (length > 0)
                        publishProgress(total * 100 / length);
                }
                fos.close();
                is.close();
                // completed is set before the installer starts, so if startActivity throws, both
                // completed and failed end up true.
                completed = true;

                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // owner.context is the application context, hence the new-task flag set two lines
                // above.
                owner.context.startActivity(install);
            } catch (Exception e) {
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so this Handler is bound to the main looper
            // and the runnable runs there after 30 s.
            new Handler().postDelayed(resultRunnable(), 30 * 1000);
        }

        /**
         * Overridden by the progress variant so that each task type picks its own result runnable.
         */
        Runnable resultRunnable() {
            return new InstallResultRunnable(this);
        }
    }

    /**
     * The same download, with its progress shown in a notification.
     */
    static class ProgressApkDownloadTask extends ApkDownloadTask {

        NotificationManager manager;
        Notification.Builder builder;

        ProgressApkDownloadTask(Noti_Click_Handler owner) {
            super(owner);
            // Created in the constructor, which runs on the service's worker thread inside
            // onHandleIntent, before the task starts.
            manager = (NotificationManager) owner.context.getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new Notification.Builder(owner.context)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(owner.ad_code);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // A maximum of 100 matches the percentages published by doInBackground, for example 25
            // fills a quarter of the bar.
            builder.setProgress(100, progress[0], false);
            // A fixed id of 2 makes each update replace the same notification, and cancel(2)
            // removes it.
            manager.notify(2, builder.build());
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress notification is removed before super posts the delayed result runnable.
            manager.cancel(2);
            super.onPostExecute(result);
        }

        @Override
        Runnable resultRunnable() {
            return new InstallCheckRunnable(this);
        }
    }
}
