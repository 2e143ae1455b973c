/*
 * Keeps an integer count in the default shared preferences under a key the caller gives. The
 * constructor loads it once, and each change writes it back with a synchronous commit.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PersistentCounter {


    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    private String key;
    private int count;


    public PersistentCounter(Context c, String keyName){
        context = c;

        key = keyName;

        preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        editor = preferences.edit();

        // The count is cached here. getCount does not read preferences again, so it does not see
        // another instance changing the same key.
        count = preferences.getInt(key, 0);

        if (count == 0){
            editor.putInt(key, 0);
            editor.commit();
        }
    }

    public int getCount(){
        return count;
    }

    public void resetCount(){
        count = 0;
        editor.putInt(key, count);
        editor.commit();
    }

    public void incrementCount(){
        count++;
        editor.putInt(key, count);
        editor.commit();
    }
}
