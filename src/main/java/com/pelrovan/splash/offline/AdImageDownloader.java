/*
 * Refreshes the offline splash ads in the background. When a network is up, it starts a report
 * task, requests the ad list through OfflineDownloader, reloads AdConfig from the ad file and
 * saves records, then downloads each ad's image into the splash directory. When the request
 * succeeds, any ad whose image download comes out incomplete is removed from each AdConfig list.
 * Errors are sent through ReportSender and otherwise swallowed; with no network only the shared
 * context is set.
 */
package com.pelrovan.splash.offline;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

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

public class AdImageDownloader extends AsyncTask<Void, Integer, Void> {

    Context context;
    int adIndex = 0;

    public AdImageDownloader(Context context, int adIndex) {
        this.context = context;
        this.adIndex = adIndex;
    }



    @Override
    protected Void doInBackground(Void... params) {

        NetworkChecker nc = new NetworkChecker();
        // sets the context shared by AdConfig
        new AdConfig(context);
        if (nc.isAnyNetworkConnected(context)){
            OfflineReporter reporter = new OfflineReporter(context);
            // From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets the
            // reporter run alongside this task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                reporter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                reporter.execute();
            createFilesDir();
            try {

                OfflineDownloader downloader = new OfflineDownloader(context);
                Boolean successful = downloader.requestOffline();

                // The reload happens even when requestOffline reports failure, so ads already on
                // disk are still loaded; only the image downloads depend on success.
                AdConfig.clearLists();
                AdConfig.loadAds();
                // Records are saved before failed ads are removed, so a removed ad keeps its
                // stored record.
                AdConfig.saveRecords();


                // After removeAd(i) the next ad shifts into slot i, and i-- makes the loop check
                // that slot again. For example, with three ads where ad 1 fails, ad 2 moves to
                // index 1 and is checked next.
                for (int i=0; i<AdConfig.adIds.size() && successful; i++) {
                        try {
                            if (!AdConfig.images.get(i).equals("")){
                                if (!downloadFile(AdConfig.images.get(i), fileNameOf(AdConfig.images.get(i)), true)) {
                                    removeAd(i);
                                    i--;
                                }

                            }

                        }
                       catch (Exception e){
                           ReportSender rs = new ReportSender(context);
                           String[] params2 = new String[]{ "downloading Images process", e.toString(),"OfflineList" };
                           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                               rs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params2);
                           else
                               rs.execute(params2);
                           e.printStackTrace();
                       }


                }


            }catch (Exception e){
                ReportSender rs = new ReportSender(context);
                String[] params2 = new String[]{ "downloading process", e.toString(),"OfflineList" };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    rs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params2);
                else
                    rs.execute(params2);
                e.printStackTrace();
            }
        }


        return null;
    }



    private Boolean downloadFile(String imageUrl, String fileName, Boolean checkSize) {
        // Starts at 1 so that a failure before the length is known makes an empty or absent file
        // (length 0) count as incomplete. When the server sends no length, getContentLength gives
        // -1 and any file passes.
        int contentLength = 1;
        File file = new File(context.getFilesDir() + com.pelrovan.ads.offline.AdConfig.offlineSplashDir, fileName);
        try{
            URL url = new URL(imageUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();
            contentLength = c.getContentLength();

            InputStream input = new BufferedInputStream(c.getInputStream(), 1024 * 10);

            FileOutputStream output = new FileOutputStream(file);

            byte data[] = new byte[1024];

            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.close();
        }catch(Exception e){
            // Errors are only logged, and the size check below decides the result for any partly
            // written file.
            Log.d("crashed",""+e);
        }
        // an incomplete download is deleted and reported as failed
        if (file.length() < contentLength && checkSize) {
            deleteFile(file.getAbsolutePath());
            return false;
        }
        else {
            return true;
        }
    }



    public void createFilesDir(){
        String dir = context.getFilesDir() + com.pelrovan.ads.offline.AdConfig.offlineSplashDir;
        File imageFolder = new File(dir);
        if(!imageFolder.exists()){
            // This is the same directory downloadFile writes into, and mkdirs also creates any
            // missing parents.
            imageFolder.mkdirs();
        }
    }



    private void deleteFile(String filePath) {
        File file = new File(filePath);
        file.delete();
    }


    /**
     * Keeps the text after the last '/', so "a/b/c.png" gives "c.png"; with no '/', lastIndexOf
     * returns -1 and the whole string is kept.
     */
    String fileNameOf(String url) {
        return url.substring(url.lastIndexOf('/') + 1, url.length());
    }

    /**
     * The int argument selects the index overload of remove, even for the Boolean lists. An
     * out-of-range index throws at the first list it fails on, and the empty catch stops the
     * removals there.
     */
    void removeAd(int adIndex) {
        try {
            AdConfig.adIds.remove(adIndex);
            AdConfig.intentTypes.remove(adIndex);
            AdConfig.intents.remove(adIndex);
            AdConfig.yesButtons.remove(adIndex);
            AdConfig.noButtons.remove(adIndex);
            AdConfig.images.remove(adIndex);
            AdConfig.adTypes.remove(adIndex);
            AdConfig.imageClickable.remove(adIndex);
            AdConfig.clicked.remove(adIndex);
            AdConfig.titles.remove(adIndex);
            AdConfig.messages.remove(adIndex);
            AdConfig.color1s.remove(adIndex);
            AdConfig.color2s.remove(adIndex);
            AdConfig.backColors.remove(adIndex);
            AdConfig.defaultTexts.remove(adIndex);
            AdConfig.toasts.remove(adIndex);
            AdConfig.maxDisplayTimes.remove(adIndex);
        }
        catch (Exception e) { }
    }
}
