/*
 * Produces a device ID and keeps it in a text file at a fixed external-storage path, outside the
 * app's own files directory. The constructor reads that file first, and only when the file is
 * missing, unreadable or empty does it generate an ID and write it back. The ID is a UUID derived
 * from the Android ID and build strings, so generating again on the same device gives the same
 * text while those inputs stay the same. The ID sits in a static field, so getDeviceId returns the
 * value from the most recent construction.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

public class DeviceIdentifier {

    private static String deviceId = "";
    Context context;

    public DeviceIdentifier(Context c){

        context = c;

        deviceId = readIdFromFile();

        if (deviceId.equals("")){
            deviceId = generateDeviceId();
            writeIdToFile(deviceId);
        }
    }

    private String readIdFromFile(){

        String content = "";


        StringBuilder text = new StringBuilder();

        File f = new File("/mnt/sdcard/", "AndroidID.txt");
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();


            // Lines are joined back with newlines and trimmed, so a single-line ID comes back
            // without its trailing newline; any read error leaves the empty string.
            content = text.toString().trim();

        } catch (Exception ex) {
        }

        return content;
    }

    private void writeIdToFile(String id){

        File f = new File("/mnt/sdcard/", "AndroidID.txt");
        byte[] data = id.getBytes();

        try {
            FileOutputStream fos = new FileOutputStream(f);
            // Write bytes to file
            fos.write(data);

            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
    }

    public String generateDeviceId(){

        String deviceId = "";

        // A null from Settings becomes the text "null" through string concatenation.
        deviceId += Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Combine the Android ID with build properties into a stable UUID
        long mostSigBits = deviceId.hashCode() + Build.MANUFACTURER.hashCode();
        // The two hashes for the high half are added as ints, so the sum may wrap before it is
        // widened to long. The low half is MODEL's hash masked to 32 bits, and the high 32 bits
        // come from PRODUCT's hash shifted up.
        long leastSigBits = (Build.MODEL.hashCode() & 0xffffffffL) |
                (((long) Build.PRODUCT.hashCode())<<32);

        UUID uuid = new UUID(mostSigBits, leastSigBits);

        return uuid.toString();
    }

    public String getDeviceId(){
        return this.deviceId;
    }
}
