/*
 * Picks one stored ad and passes it to NotiService for display each time the service receives an
 * intent. StartNoti rebinds AdRepository to the application context, reloads and filters the ads,
 * and chooses an index. If one is found it records a view, forces an OfflineReporter run when a
 * network is active, increments the ad's display counter and sends the ad's fields as intent
 * extras. The choosers consider only online ads when a network is active and only offline ads
 * otherwise, picking the one with the fewest displays among those still under their
 * max_display_times.
 */
package com.pelrovan.noti_queue;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.pelrovan.ads.offline.NetworkChecker;
import com.pelrovan.ads.offline.OfflineReporter;
import com.pelrovan.ads.offline.PersistentCounter;
import com.pelrovan.ads.offline.ReportStore;

public class Noti_manager extends IntentService {
    public Noti_manager() {
        super("Click_Noti");
    }

    /**
     * Runs on the IntentService worker thread; the content of the incoming intent is not read.
     */
    protected void onHandleIntent(Intent intent) {

        StartNoti();

       }


    void  StartNoti(){

        // Set directly because no AdRepository instance is made here, and filterAds needs it for
        // file and package checks.
        AdRepository.context = getApplicationContext();
        AdRepository.clearLists();
        AdRepository.loadAds();
        AdRepository.filterAds();
        // The result is an index into the filtered parallel lists. -1 means no ad qualifies, and
        // nothing is recorded or shown.
        int ad_index = chooser();//selecting ad to be a candidate.
        if (ad_index!=-1){

            // The view here and the counter increment below are recorded before send is called.
            new ReportStore(this).recordView(AdRepository.adIds.get(ad_index));
            NetworkChecker connection_check = new NetworkChecker();
            Boolean active = connection_check.isActiveNetworkConnected(this);
            if (active) {
                OfflineReporter job_report = new OfflineReporter(this);
                job_report.forceReport = true;//forcing send jobs of report
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    job_report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else {
                    job_report.execute();
                }

            }
            // This count is what both choosers compare against max_display_times on the next run;
            // prefetchAds, called from ImageDownloadTask, resets it.
            new PersistentCounter(this, AdRepository.adIds.get(ad_index)).incrementCount();//increase counter
            send(ad_index);//sending ad's intent to the service

        }



    }



    /**
     * Passes the chosen ad's list entries as extras together with its index, which stays
     * meaningful only while the AdRepository lists are not reloaded or filtered again. Extra keys
     * are spelled as written, including defualt_text.
     */
    void send(int ad_index){
        Intent intent = new Intent(this, NotiService.class);
        intent.putExtra("ad_index", ad_index);
        intent.putExtra("message",AdRepository.messages.get(ad_index));
        intent.putExtra("title", AdRepository.titles.get(ad_index));
        intent.putExtra("icon_url",AdRepository.images.get(ad_index));
        intent.putExtra("intent",AdRepository.intents.get(ad_index));
        intent.putExtra("intentType",AdRepository.intentTypes.get(ad_index));
        intent.putExtra("smallIcon",AdRepository.smallIcons.get(ad_index));
        intent.putExtra("ad_code",AdRepository.adIds.get(ad_index));
        intent.putExtra("defualt_text",AdRepository.defaultTexts.get(ad_index));
        intent.putExtra("packagename",AdRepository.packageNames.get(ad_index));
        intent.putExtra("isSticky",AdRepository.stickyFlags.get(ad_index));
        startService(intent);

    }

    /**
     * With an active network only online ads are tried, and if none qualifies the result is -1
     * without trying offline ones; without an active network only offline ads are tried.
     */
    int chooser(){
        int chosen_index = -1;

        NetworkChecker connection_check = new NetworkChecker();
        Boolean active = connection_check.isActiveNetworkConnected(this);

        if (active) {
            chosen_index = online_ad_chooser();
            if(chosen_index != -1)
            {return chosen_index;}



        } else {

            chosen_index = offline_ad_chooser();
            if(chosen_index != -1)
            {return chosen_index;}

        }


        return  -1;
    }
    /**
     * The first loop only checks that at least one online ad exists. Each online ad's
     * max_display_times must parse as an int, since parseInt throws on anything else, including an
     * empty string.
     */
    int online_ad_chooser(){
        int chosen_index = -1;
        if (AdRepository.adIds.size()>= 1){
            int min_display;
            int min_index;
            int first_candidate =  -1;
            for (int i=0; i<AdRepository.adIds.size(); i++) {
                if(!AdRepository.offlineFlags.get(i)) {
                    first_candidate = i;
                    break;
                }
            }

            if (first_candidate!=-1){
                // above any count, so an ad that reached its limit never sets the bar
                min_display = Integer.MAX_VALUE;
                min_index = -1;//default value

                for (int i=0; i<AdRepository.adIds.size(); i++) {
                    if (!AdRepository.offlineFlags.get(i)) {

                        PersistentCounter counter = new PersistentCounter(this, AdRepository.adIds.get(i));
                        int curDisplays = counter.getCount();
                        // An ad qualifies while its count is below its max, and >= lets a later ad
                        // with an equal count win the tie. With maxes 3 and 2 and counts 1 and 1,
                        // index 0 sets the minimum to 1, then index 1 passes 1 >= 1 and is chosen.
                        if (((Integer.parseInt(AdRepository.maxDisplayTimes.get(i)) - curDisplays)>0) && (min_display >= curDisplays)) {
                            min_display = curDisplays;
                            min_index = i;
                        }

                    }


                }
                chosen_index = min_index;
            }




        }
        return chosen_index;
    }
    /**
     * Mirrors online_ad_chooser but over ads flagged offline, with the same tie rule and the same
     * need for a parseable max_display_times.
     */
    int offline_ad_chooser(){
        int chosen_index = -1;
        if (AdRepository.adIds.size()>= 1){
            int min_display;
            int min_index;
            int first_candidate =  -1;
            for (int i=0; i<AdRepository.adIds.size(); i++) {
                if(AdRepository.offlineFlags.get(i)) {
                    first_candidate = i;
                    break;
                }
            }

            if (first_candidate!=-1){
                // above any count, so an ad that reached its limit never sets the bar
                min_display = Integer.MAX_VALUE;
                min_index = -1;//default value

                for (int i=0; i<AdRepository.adIds.size(); i++) {
                    if (AdRepository.offlineFlags.get(i)) {

                        PersistentCounter counter = new PersistentCounter(this, AdRepository.adIds.get(i));
                        int curDisplays = counter.getCount();
                        if (((Integer.parseInt(AdRepository.maxDisplayTimes.get(i)) - curDisplays)>0) && (min_display >= curDisplays)) {
                            min_display = curDisplays;
                            min_index = i;
                        }

                    }


                }
                chosen_index = min_index;
            }





        }
        return chosen_index;}

}
