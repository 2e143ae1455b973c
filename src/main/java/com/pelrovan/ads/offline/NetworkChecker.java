/*
 * Answers two connectivity questions through ConnectivityManager: whether any known network is in
 * the CONNECTED state, and whether the current default network is connected.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    public boolean isAnyNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing service or a missing network list counts as not connected.
        if (null != cm) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (null != info) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isActiveNetworkConnected(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        // When there is no default network this is null, so the method reports false.
        return (activeNetwork != null && activeNetwork.isConnected());

    }
}
