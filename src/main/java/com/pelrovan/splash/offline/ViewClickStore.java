/*
 * Keeps per-ad click and view counts in the default shared preferences and uses them to choose
 * which loaded ad AdConfig shows. Each ad has one record, "id,clicks,views", stored under
 * keyPrefix plus the ad id, and fields are read back by position after splitting on commas.
 * pickAdIndex loads counts into arrays parallel to AdConfig.adIds. It prefers an unviewed ad with
 * the fewest clicks and otherwise takes the lowest click-to-view ratio, in both cases only among
 * ads below their maxDisplayTimes.
 */
package com.pelrovan.splash.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ViewClickStore {


    public class ClickRecord {
        String adId;
        int clickCount;
        int viewCount;

        public ClickRecord(String adId, int clickCount, int viewCount) {
            this.adId = adId;
            this.clickCount = clickCount;
            this.viewCount = viewCount;
        }
    }

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    final String keyPrefix = "Splash_View_Click_Store";
    private static int instances = 0;

    int clicks[];
    int views[];

    public ViewClickStore(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    /**
     * Rewrites each loaded ad's record with clicks reset to 0 and its view count kept, creating
     * records for new ads.
     */
    void saveAll(){
        for (int i=0; i<AdConfig.adIds.size(); i++) {
            String id = AdConfig.adIds.get(i);
            ClickRecord clickRecord = new ClickRecord(id, 0, getViews(id));
            saveRecord(clickRecord);
        }
    }

    private void saveRecord(ClickRecord clickRecord) {
        String save = clickRecord.adId + "," + clickRecord.clickCount + "," + clickRecord.viewCount;
        editor.putString(keyPrefix + clickRecord.adId, save);
        // commit writes synchronously, so the record is stored before the method returns.
        editor.commit();
    }


    /**
     * Returns false when no record existed and one is created with a single view, and true when an
     * existing record is incremented. A malformed record throws NumberFormatException here, unlike
     * getViews.
     */
    public Boolean recordView(String id) {
        String record = prefs.getString(keyPrefix + id, "");
        if (record.equals("")) {
            ClickRecord clickRecord = new ClickRecord(id, 0, 1);
            saveRecord(clickRecord);
            return false;
        }
        String[] spl = record.split(",");
        int viewCount = Integer.parseInt(spl[2]);
        ClickRecord clickRecord = new ClickRecord(spl[0], Integer.parseInt(spl[1]), viewCount + 1);
        saveRecord(clickRecord);
        return true;
    }

    public Boolean recordClick(String id) {
        String record = prefs.getString(keyPrefix + id, "");
        if (record.equals("")) {
            ClickRecord clickRecord = new ClickRecord(id, 1, 0);
            saveRecord(clickRecord);
            return false;
        }
        String[] spl = record.split(",");

        ClickRecord clickRecord = new ClickRecord(spl[0], Integer.parseInt(spl[1])+1, Integer.parseInt(spl[2]));
        saveRecord(clickRecord);
        return true;
    }




    /**
     * Returns 0 both for a missing record and for a click field that can't be read.
     */
    public int getClicks(String id) {
        String record = prefs.getString(keyPrefix + id, "");
        if (record.equals("")) {
            return 0;
        }
        String[] spl = record.split(",");
        try {
            return Integer.parseInt(spl[1]);
        }
        catch (Exception e) {
            return 0;
        }
    }



    public int getViews(String id) {
        String record = prefs.getString(keyPrefix + id, "");
        if (record.equals("")) {
            return 0;
        }
        String[] spl = record.split(",");
        try {
            return Integer.parseInt(spl[2]);
        }
        catch (Exception e) {
            return 0;
        }
    }


    private void loadCounts() {
        // Sized to the current ad list, so index i matches index i in AdConfig.
        clicks = new int[AdConfig.adIds.size()];
        views = new int[AdConfig.adIds.size()];
        try {
            for (int i = 0; i < AdConfig.adIds.size(); i++) {
                clicks[i] = getClicks(AdConfig.adIds.get(i));
                views[i] = getViews(AdConfig.adIds.get(i));
            }
        }
        catch (Exception e) { }
    }

    public int pickAdIndex() {
        loadCounts();

        int resultIndex = findFirstEligible();

        if (resultIndex == -1) {
            resultIndex = findBestByRatio();
        }
        return resultIndex;
    }





    /**
     * Only ads that have never been viewed and are under both maxDisplayTimes and 6 clicks
     * qualify; the fewest clicks wins, and <= gives ties to the later index. For example, clicks
     * {2,0,0} with no views picks index 2.
     */
    private int findFirstEligible() {
        int minCount = Integer.MAX_VALUE;
        int resultIndex = -1;

        for (int i = 0 ; i < AdConfig.adIds.size() ; i++) {
            if (clicks[i] < Integer.parseInt(AdConfig.maxDisplayTimes.get(i)) && clicks[i] < 6) {
                if (views[i] == 0 && clicks[i] <= minCount) {
                    minCount = clicks[i];
                    resultIndex = i;
                }
            }
        }

        return resultIndex;
    }

    /**
     * Scores each ad under its maxDisplayTimes as clicks/(views+1), where the +1 avoids division
     * by zero, and keeps the lowest score, with ties going to the later index. For example, 1
     * click and 3 views gives 0.25, which beats 1 click and 0 views at 1.0.
     */
    private int findBestByRatio() {
        float minRatio = Integer.MAX_VALUE;
        int resultIndex = -1;

        for (int i = 0 ; i < AdConfig.adIds.size() ; i++) {
            if (clicks[i] < Integer.parseInt(AdConfig.maxDisplayTimes.get(i))) {
                float ratio = (float) clicks[i] / (views[i]+1);
                if (ratio+0.0001f <= minRatio+0.0001f) {
                    minRatio = ratio;
                    resultIndex = i;
                }
            }
        }

        return resultIndex;
    }


}
