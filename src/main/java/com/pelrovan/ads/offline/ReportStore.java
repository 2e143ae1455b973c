/*
 * Tallies views and clicks per ad ID in a static list shared by all instances, and writes the
 * whole list into one preferences string after every change. Each constructor reloads the list
 * from preferences and rewinds the scan position, so counts held only in memory are replaced by
 * the stored ones. A sender can walk the pending entries with findNextPendingIndex, read and reset
 * their counts, and use restoreCounts to add them back when sending fails.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class ReportStore {


    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    final String reportKey = "Report";
    /**
     * This list is shared across instances, and the indexes given out by findNextPendingIndex
     * point into it.
     */
    static ArrayList<ReportEntry> entries = new ArrayList<ReportEntry>();

    /**
     * Scan start for findNextPendingIndex. It only moves forward until loadEntries resets it to
     * zero.
     */
    private static int currentIndex = 0;

    public ReportStore(Context c){



        context = c;
        preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        editor = preferences.edit();

        loadEntries();
    }


    public Boolean recordClick(String adId){

        int index = indexOfEntry(adId);

        // An unknown ID gets a new zeroed entry at the end before it is counted.
        if (index == -1){
            entries.add(new ReportEntry(adId, 0, 0));
            index = entries.size() - 1;
        }

        entries.get(index).clicks += 1;

        saveEntries();

        return true;
    }

    public Boolean recordView(String adId){

        int index = indexOfEntry(adId);

        if (index == -1){
            entries.add(new ReportEntry(adId, 0, 0));
            index = entries.size() - 1;
        }

        entries.get(index).views += 1;

        saveEntries();

        return true;
    }

    /** Adds back the counts of an entry whose report could not be sent. */
    public void restoreCounts(ReportEntry unsent){

        int index = indexOfEntry(unsent.name);

        if (index == -1){
            entries.add(new ReportEntry(unsent.name, 0, 0));
            index = entries.size() - 1;
        }

        entries.get(index).views += unsent.views;
        entries.get(index).clicks += unsent.clicks;

        saveEntries();
    }

    public int getViews(int index){
        if (entries.size() > index)
            return entries.get(index).views;
        else
            return 0;
    }

    public int getClicks(int index){
        if (entries.size() > index)
            return entries.get(index).clicks;
        else
            return 0;
    }

    public void resetViews(int index){
        if (entries.size() > index)
            entries.get(index).views = 0;

        saveEntries();
    }

    public void resetClicks(int index){
        if (entries.size() > index)
            entries.get(index).clicks = 0;

        saveEntries();
    }

    /**
     * Returns the first entry at or after the remembered position that has any nonzero count, and
     * remembers that index. Entries before that position are not checked again, and -1 means none
     * remain.
     */
    public int findNextPendingIndex(){

        int i = currentIndex;
        while (i<entries.size()) {
            if (entries.get(i).views != 0 || entries.get(i).clicks != 0) {

                currentIndex = i;
                return i;
            }
            i++;
        }
        return -1;
    }

    public String getEntryName(int index){
        return entries.get(index).name;
    }

    private void loadEntries() {



        String content = preferences.getString(reportKey, "");
        // Each entry is stored as name,views,clicks followed by "---", so "a,2,1---b,0,3---" loads
        // two entries; Java's split drops the trailing empty piece. An empty stored string gives
        // one empty piece, which the length check skips.
        String[] items = content.split("---");
        entries.clear();
        currentIndex = 0;
        for (int i = 0; i < items.length; i++) {

            if (items[i].length() >= 3) {
                // A name must not contain a comma or "---", or the fields come out in the wrong
                // places. A count that is not a number throws NumberFormatException out of the
                // constructor.
                String[] propertiesWithName = items[i].split(",");
                ReportEntry entry = new ReportEntry(
                        propertiesWithName[0],
                        Integer.parseInt(propertiesWithName[1]),
                        Integer.parseInt(propertiesWithName[2]));

                entries.add(entry);
            }
        }
    }

    public void saveEntries(){



        String content = "";
        for (int i=0; i<entries.size(); i++){

            // An entry with both counts at zero is left out of the string, so it is gone after the
            // next load.
            if (entries.get(i).clicks != 0 || entries.get(i).views != 0){
                content += entries.get(i).name + ","
                        + entries.get(i).views + ","
                        + entries.get(i).clicks + "---";
            }
        }

        editor.putString(reportKey, content);
        editor.commit();
    }

    private int indexOfEntry(String adId){

        for (int i=0; i<entries.size(); i++){
            if (entries.get(i).name.equals(adId))
                return i;
        }
        return -1;
    }



    public class ReportEntry{
        String name;
        int views;
        int clicks;
        public ReportEntry(String name, int views, int clicks){
            this.name = name;
            this.views = views;
            this.clicks = clicks;
        }
    }
}
