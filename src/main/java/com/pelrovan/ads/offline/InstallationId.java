/*
 * Gives each installation a random UUID, kept in the default shared preferences under the key
 * "ID". The first construction creates and commits it, and later ones reload it. Because the field
 * is static, every instance returns the last value loaded.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class InstallationId {

    private static String installationId;
    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public InstallationId(Context c){

        context = c;

        preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        editor = preferences.edit();

        installationId = preferences.getString("ID", "");

        // An empty string marks that no ID has been stored yet.
        if (installationId.equals("")){
            installationId = generateUuid();
            editor.putString("ID", installationId);
            editor.commit();
        }
    }

    private String generateUuid(){
        return UUID.randomUUID().toString();
    }

    public String getInstallationId(){
        return this.installationId;
    }
}
