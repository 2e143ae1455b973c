package com.pelrovan.noti_queue;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Starts the notification ads' refresh: ImageDownloadTask reports, refreshes the XML, caches the
 * images and starts Noti_manager.
 */
public class Noti_Queue {

    Context context;

    public Noti_Queue(Context context_i){
        context = context_i;
        ImageDownloadTask task = new ImageDownloadTask(context, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * The identity that OfflineDownloader and OfflineReporter send as token_identity.
     */
    public void set_identity(String identity){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Offline_Identity", identity).commit();
    }
}
