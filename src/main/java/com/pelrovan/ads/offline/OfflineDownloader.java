/*
 * Downloads the offline ad XML. It gathers device, network, location and identifier data, POSTs
 * them as form parameters to the webservice, and writes the response body into a file under the
 * app's files directory. requestOffline is the entry point: it makes callers take turns on a
 * static one-permit semaphore and records success in static flags. Once a download has succeeded,
 * every later call in the process returns true without contacting the server. A failure sends an
 * error report in the background and leaves any file written earlier as it was.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OfflineDownloader {

    Context context;
    /**
     * These are static, so the values set by the latest constructor are shared with every
     * instance.
     */
    static String fileName;
    static String directoryName;
    /**
     * downloaded stays true after a success and lets later requests skip the network;
     * offlineResult holds the answer returned to each caller.
     */
    static Boolean downloaded = false;
    static Boolean offlineResult = false;
    static Boolean offlineFlag = false;


    /**
     * It has one permit, so across all instances only one caller at a time runs the
     * check-and-download section.
     */
    public static Semaphore downloadLock = new Semaphore(1);
    /**
     * Read only by the log lines, and incremented before the lock is taken.
     */
    static int requestCount = 0;


    public OfflineDownloader(Context c){

        context = c;

        fileName = AdConfig.xmlFileName;
        directoryName = AdConfig.offlineAdXmlDir;

        // Creates the target directory before any download tries to write into it.
        ensureDirectory();
    }

    public Boolean requestOffline(){

        boolean locked = false;
        try {
            requestCount++;
            Log.d("lockForSoap", "a " + requestCount + " downloaded : " + downloaded);
            // Blocks while another caller downloads. The waiter then sees downloaded, and if it is
            // true it returns the stored true result without a second request.
            downloadLock.acquire();
            locked = true;
            Log.d("lockForSoap", "b " + requestCount + " downloaded : " + downloaded);

            if(!downloaded) {

                Log.d("lockForSoap", "c " + requestCount + " downloaded : " + downloaded);

                if (new NetworkChecker().isActiveNetworkConnected(context)) {
                    try {
                        // Exceptions from the download are caught here, so the lock is still
                        // released below.
                        offlineResult = downloadOfflineXml();
                        Log.d("__offline request", "1" + offlineResult);
                    } catch (Exception ex) {
                        offlineResult = false;
                        Log.d("offline request", "2" + offlineResult);
                    }
                } else {
                    offlineResult = false;
                    Log.d("offline request", "3" + offlineResult);
                }
            }
        } catch (Exception ex){
            // Reached when acquire is interrupted. locked stays false, so no permit is released
            // for one that was never taken, and the result is false.
            Log.d("offline request", ""+ex);
            Log.d("offline request", "4" + offlineResult);
            offlineResult = false;
        }

        // A failed attempt resets downloaded, so the next caller tries again.
        downloaded = offlineResult;
        Log.d("offline request", "5" + offlineResult);
        if (locked)
            downloadLock.release();

        return offlineResult;
    }

    /**
     * Returns true only when the POST gave a body and that body was written to the file. Any
     * exception, including the one thrown for a null body, gives false.
     */
    public Boolean downloadOfflineXml() {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The token identity is "1" until a value is stored under that key.
        String tokenIdentity = preferences.getString("Offline_Identity", "1");

        Boolean retval = true;
        DeviceIdentifier deviceIdentifier = new DeviceIdentifier(context);
        HttpClientHelper httpClientHelper = new HttpClientHelper();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();


        // The instance is discarded; the location parameters below read static fields of
        // DeviceLocation.
        new DeviceLocation(context);
        String deviceId = deviceIdentifier.getDeviceId();
        String installationId = new InstallationId(context).getInstallationId();
        String networkType = getNetworkTypeName(context);
        String carrierName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String product = Build.PRODUCT;
        String screenSize = DeviceInfo.getScreenSize(context);
        String version = DeviceInfo.getVersion(context);
        String sdkVersion = Build.VERSION.SDK;
        String packageName = context.getPackageName();


        headers.add(new BasicNameValuePair("Accept", "application/json"));
        params.add(new BasicNameValuePair("phoneId1", deviceId));
        params.add(new BasicNameValuePair("phoneId2", installationId));
        params.add(new BasicNameValuePair("packageName", packageName));
        // adId and ip are sent empty; the advertising ID goes under GAI instead.
        params.add(new BasicNameValuePair("adId", ""));
        params.add(new BasicNameValuePair("ip", ""));
        params.add(new BasicNameValuePair("networkType", networkType));
        params.add(new BasicNameValuePair("carrierName", carrierName));
        params.add(new BasicNameValuePair("manufacturer", manufacturer));
        params.add(new BasicNameValuePair("model", model));
        params.add(new BasicNameValuePair("device", device));
        params.add(new BasicNameValuePair("product", product));
        params.add(new BasicNameValuePair("Version", version));
        params.add(new BasicNameValuePair("sdkVersion", sdkVersion));
        params.add(new BasicNameValuePair("latitude", DeviceLocation.latitude));
        params.add(new BasicNameValuePair("longitude", DeviceLocation.longitude));
        params.add(new BasicNameValuePair("city", DeviceLocation.city));
        params.add(new BasicNameValuePair("state", DeviceLocation.state));
        params.add(new BasicNameValuePair("country", DeviceLocation.country));
        params.add(new BasicNameValuePair("cid", DeviceLocation.cid));
        params.add(new BasicNameValuePair("mcc", DeviceLocation.mcc));
        params.add(new BasicNameValuePair("mnc", DeviceLocation.mnc));
        params.add(new BasicNameValuePair("lac", DeviceLocation.lac));

        // Because of the static cache, only the first call in a process does the lookup.
        String advertisingId = new AdvertisingIdCache(context.getApplicationContext()).getAdvertisingId();

        params.add(new BasicNameValuePair("GAI", advertisingId));
        params.add(new BasicNameValuePair("token_identity", tokenIdentity));
        params.add(new BasicNameValuePair("screenSize", screenSize));
        MarketChecker marketChecker = new MarketChecker();
        params.add(new BasicNameValuePair("markets", marketChecker.buildMarketNames(context)));

        // Both this key and the earlier "Version" key are sent, as separate names. Without storage
        // permission the SDK version gets a leading minus, so "5" becomes "-5".
        if(AdConfig.hasStoragePermission(context) == true) {
            params.add(new BasicNameValuePair("version", AdConfig.sdkVersion));
        }
        else {
            params.add(new BasicNameValuePair("version", "-"+AdConfig.sdkVersion));
        }

        try {
            String urlApi = "";


            String webserviceSuffix = AdConfig.getWebserviceSuffix(context);
            urlApi = "https://webservice" + webserviceSuffix + ".pelrovan.com/ads.svc/goi/";
            // statusCode is read below only to build the failure message.
            String textOffline = httpClientHelper.send(HttpClientHelper.HttpMethod.POST, urlApi, headers, params);
            // no answer: the stored xml is kept
            if (textOffline == null)
                throw new IOException("No answer from " + urlApi + " (HTTP " + httpClientHelper.statusCode + ")");


            // Each success overwrites the whole file, inside the directory that ensureDirectory
            // made in the constructor.
            File file = new File(context.getFilesDir()+ directoryName, fileName);
            FileOutputStream f = new FileOutputStream(file);

            OutputStreamWriter writer = new OutputStreamWriter(f);
            writer.write(textOffline);
            // Closing the writer flushes its buffered text into the stream.
            writer.close();
            f.close();

            retval = true;

        } catch (Exception ex) {
            // The report runs as a background task, so this method returns false without waiting
            // for it.
            ReportSender task = new ReportSender(context);

            String[] args = new String[]{"downloading xml", ex.toString(), "Downloading Offline XMLs"};

            // From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor
            // lets the report run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            }
            else {
                task.execute(args);
            }

            ex.printStackTrace();
            retval = false;
        }

        return retval;
    }

    /**
     * Maps the telephony network type constant to a display name. UNKNOWN gives "Unknown", and any
     * code not listed gives an empty string.
     */
    public  String getNetworkTypeName(Context context)
    {
        int netType = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
        String typeName = "";
        switch (netType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                typeName = "Unknown";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                typeName = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                typeName = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                typeName = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                typeName = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                typeName = "EVDO rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                typeName = "EVDO rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                typeName = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                typeName = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                typeName = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                typeName = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                typeName = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                typeName = "EVDO rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                typeName = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                typeName = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                typeName = "HSPA+";
                break;
        }
        return typeName;
    }

    /**
     * mkdirs also creates missing parent directories. Its result is not checked, so a failed
     * creation only shows up as a FileNotFoundException when the download writes.
     */
    public void ensureDirectory() {

        File file = new File(context.getFilesDir(), directoryName);

        if (!file.exists()) {
            file.mkdirs();
        }
    }
}
