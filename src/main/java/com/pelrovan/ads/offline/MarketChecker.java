/*
 * Detects which app markets are installed by asking the package manager for each fixed package
 * name, and points a market-link intent at a matching installed market. Every check uses the
 * context saved by buildMarketNames, and the constructor leaves that context null. So
 * buildMarketNames has to run on the same instance before any is*Installed call or
 * applyMarketPackage.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class MarketChecker{
    Context context;

    public static String playStorePackage = "com.android.vending";
    public static String bazaarPackage = "com.farsitel.bazaar";
    public static String myketPackage = "ir.mservices.market";
    public static String adaMarketPackage = "com.ada.market";
    public static String iranAppsPackage = "ir.tgbs.android.iranapp";

    public static String playStoreName = "PLAY_STORE";
    public static String bazaarName = "CAFFE_BAZZAR";
    public static String myketName = "MYKET";
    public static String candoName = "CANDO";
    public static String iranAppsName = "IRAN_APPS";

    public static String googlePrefix = "google";
    public static String marketPrefix = "market";
    public static String bazaarPrefix = "bazaar";
    public static String myketPrefix = "myket";
    public static String candoPrefix = "cando";

    String separator = ",";

    public MarketChecker(){
    }

    public String buildMarketNames(Context c){
        context = c;

        String result = "";

        // Checks run in a fixed order, and each market found appends its name followed by the
        // separator, except the last check, which appends no separator. With only the first and
        // fourth present the result is playStoreName + "," + myketName + ","; with none present it
        // is empty.
        if (isPackageInstalled(playStorePackage))
            result += playStoreName + separator;

        if (isPackageInstalled(bazaarPackage))
            result += bazaarName + separator;

        if (isPackageInstalled(adaMarketPackage))
            result += candoName + separator;

        if (isPackageInstalled(myketPackage))
            result += myketName + separator;

        if (isPackageInstalled(iranAppsPackage))
            result += iranAppsName;


        return result;
    }

    private Boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only the thrown NameNotFoundException means the package is absent; the returned info
            // is ignored.
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public Boolean isBazaarInstalled() {
        return isPackageInstalled(bazaarPackage);
    }

    public Boolean isMyketInstalled() {
        return isPackageInstalled(myketPackage);
    }

    public Boolean isPlayStoreInstalled() {
        return isPackageInstalled(playStorePackage);
    }


    public Boolean isAdaMarketInstalled() {
        return isPackageInstalled(adaMarketPackage);
    }

    public String applyMarketPackage(Intent[] intent, String packageAddress) {

        String updatedPackageAddress = packageAddress;

        if (packageAddress.startsWith(googlePrefix)) {
            if (isPlayStoreInstalled())
                intent[0].setPackage(playStorePackage);
            // Strip the "google" prefix
            String uri = packageAddress.substring(googlePrefix.length());
            updatedPackageAddress = marketPrefix + uri;
        } else if (packageAddress.startsWith(bazaarPrefix)) {
            if (isBazaarInstalled())
                intent[0].setPackage(bazaarPackage);
        } else if (packageAddress.startsWith(myketPrefix)) {
            if (isMyketInstalled())
                intent[0].setPackage(myketPackage);
        } else if (packageAddress.startsWith(candoPrefix)) {
            if (isAdaMarketInstalled())
                intent[0].setPackage(adaMarketPackage);
        }

        return updatedPackageAddress;
    }
}
