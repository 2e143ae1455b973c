/*
 * Runs in the background to refresh ad data and images, then hands off to Noti_manager. When any
 * network is connected it starts an OfflineReporter, makes sure the image directory exists, calls
 * OfflineDownloader.requestOffline, reloads the ads into AdRepository and resets their display
 * counters. Only if requestOffline returned true does it download each ad's image. Noti_manager is
 * started whether or not a network was found, and it drops ads whose image file is missing.
 */
package com.pelrovan.noti_queue;

import android.content.Context;
import android.content.Intent;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {

    Context context;
    int index = 0;
    public ImageDownloadTask (Context context_i,int index_i){

        context = context_i ;
        index = index_i;

    }


    @Override
    protected Void doInBackground(Void... arg0) {


        NetworkChecker connection_check = new NetworkChecker();
        // Constructing the repository stores context in AdRepository's static field, which loadAds
        // and prefetchAds need.
        AdRepository repository = new AdRepository(context);
        Boolean connected = connection_check.isAnyNetworkConnected(context);

        if (connected){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new OfflineReporter(context).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            else {
                new OfflineReporter(context).execute();
            }


            createFilesDir();

            try {


                // Its result gates only the image downloads: clearing, loading and counter resets
                // run either way, while an exception from it skips them all and is reported as
                // downloading process.
                Boolean offlineReady = new OfflineDownloader(context).requestOffline();
                AdRepository.clearLists();
                repository.loadAds();
                AdRepository.prefetchAds();
                for (int i = 0; i < AdRepository.adIds.size(); i++) {
                    if (offlineReady) {
                        try {
                            // Each image is saved under the text after its URL's last slash, the
                            // same name filterAds looks for; a failed download is reported and the
                            // loop moves on to the next ad.
                            downloadFile(AdRepository.images.get(i), fileName(AdRepository.images.get(i)));
                        } catch (Exception e) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                new ReportSender(context).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR, "downloading Images process", e.toString(), "noti_queue");
                            else {
                                new ReportSender(context).execute("downloading Images process", e.toString(), "noti_queue");
                            }

                            e.printStackTrace();
                        }

                    }

                }

            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new ReportSender(context).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, "downloading process", e.toString(), "Noti_queue");
                else {

                    new ReportSender(context).execute("downloading process", e.toString(), "Noti_queue");
                }

                e.printStackTrace();
            }





        }

        // Runs after the online work, or straight away when offline, so the notification step can
        // still pick an ad from what is already stored.
        try {
            Intent intent = new Intent(context, Noti_manager.class);
            context.startService(intent);
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new ReportSender(context).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, "parsing xml", e.toString(), "Noti_queue");
            else
                new ReportSender(context).execute("parsing xml", e.toString(), "Noti_queue");

            e.printStackTrace();
        }

        return null;
    }





    /**
     * Copies the URL's bytes into the named file under AdConfig.notiAdDir in 1024-byte chunks
     * through a 10240-byte buffered stream, replacing any existing file with that name.
     */
    private void downloadFile(String fileUrl, String fileName)
            throws IOException {



        URL url = new URL(fileUrl);
        InputStream is = new BufferedInputStream(url.openStream(), 10240);
        File rootPath = context.getFilesDir();
        File dwn = new File(rootPath + AdConfig.notiAdDir, fileName);

        FileOutputStream fos = new FileOutputStream(dwn);
        byte data[] = new byte[1024];
        int count;
        while ((count = is.read(data)) != -1) {
            fos.write(data, 0, count);
        }
        fos.close();

    }
    /**
     * mkdirs also creates missing parent directories; downloadFile needs this directory to exist.
     */
    public void createFilesDir() {
        File rootPath = context.getFilesDir();
        File myDir = new File(rootPath + AdConfig.notiAdDir);
        if (!myDir.exists()) {
            //if directory does not exist
            myDir.mkdirs();
        }
    }
    String fileName(String fileUrl){
        return fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
    }

}
