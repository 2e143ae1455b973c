/*
 * Looks up the advertising ID once per process and keeps it in static fields shared by every
 * instance, so later calls only log and return the cached string.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.util.Log;

public class AdvertisingIdCache {

    static String cachedAdId = "";
    static Boolean idLoaded = false;

    Context context;
    public AdvertisingIdCache(Context c){
        context = c;
    }

    public String getAdvertisingId(){

        String adId = "";

        if (idLoaded){
            Log.d("advertisingId", cachedAdId);
            return cachedAdId;
        }
        else{
            try {

                adId = AdvertisingIdProvider.getAdvertisingIdInfo(context).getId();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // This is set even when the lookup threw, so an empty result is cached and never
            // retried.
            idLoaded = true;
            cachedAdId = adId;
            Log.d("advertisingId", cachedAdId);
            return cachedAdId;
        }
    }
}
