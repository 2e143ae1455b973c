package com.pelrovan.splash;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pelrovan.splash.offline.AdConfig;
import com.pelrovan.splash.offline.AdImageDownloader;

/**
 * The exit ad: refreshes the splash ads in the background, and shows the selected one.
 */
public class Splash {

    Context context;

    public Splash(Context context) {
        this.context = context;
        AdImageDownloader downloader = new AdImageDownloader(context, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            downloader.execute();
    }

    /**
     * The identity that OfflineDownloader and OfflineReporter send as token_identity.
     */
    public void set_identity(String identity) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Offline_Identity", identity).commit();
    }

    /**
     * Shows the selected ad in its own activity, since the caller finishes at once. Nothing is
     * shown when no loaded ad is selected.
     */
    public void Display() {
        if (AdConfig.selectedIndex < 0 || AdConfig.selectedIndex >= AdConfig.adIds.size())
            return;
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
