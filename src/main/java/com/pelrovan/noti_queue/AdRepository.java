/*
 * Loads notification-queue ads from an XML file in the app's files directory into parallel static
 * lists, one ad at the same index in every list. loadAds keeps only ads whose offline_ad_type text
 * equals AdConfig.notiQueueType and appends one value per field, with an empty string or a default
 * when an element has no text. filterAds then drops ads whose image is not downloaded or whose
 * download_install package is installed, deleting each index from every list at once. The static
 * context must be set before file or package checks, and clearLists must precede loadAds, which
 * only appends.
 */
package com.pelrovan.noti_queue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.pelrovan.ads.offline.AdConfig;
import com.pelrovan.ads.offline.PersistentCounter;
import com.pelrovan.ads.offline.ReportSender;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdRepository {


    /**
     * Every list below holds one entry per loaded ad, and the same index names the same ad in all
     * of them; Noti_manager and the click handling read them by that index, so any change must add
     * or remove an entry in each list together.
     */
    public static ArrayList<String> adIds = new ArrayList<String>();
    public static ArrayList<String> intentTypes = new ArrayList<String>();
    public static ArrayList<String> intents = new ArrayList<String>();
    public static ArrayList<String> images = new ArrayList<String>();
    public static ArrayList<String> titles = new ArrayList<String>();
    public static ArrayList<String> messages = new ArrayList<String>();
    public static ArrayList<String> smallIcons = new ArrayList<String>();
    /**
     * Kept as trimmed strings; Noti_manager parses each with Integer.parseInt when choosing an ad.
     */
    public static ArrayList<String> maxDisplayTimes = new ArrayList<String>();
    /**
     * True only for ads whose noti_condition text, after trimming, is exactly offline.
     */
    public static ArrayList<Boolean> offlineFlags= new ArrayList<Boolean>();
    public static ArrayList<String> defaultTexts= new ArrayList<String>();
    public static ArrayList<String> toasts = new ArrayList<String>();
    public static ArrayList<String> packageNames = new ArrayList<String>();
    /**
     * Holds the isSticky text as read, or "1" when the element is missing or empty.
     */
    public static ArrayList<String> stickyFlags = new ArrayList<String>();

    /**
     * Shared by all callers: each constructor call, and Noti_manager directly, overwrites it, and
     * loadAds, filterAds, prefetchAds and isPackageInstalled use it.
     */
    static Context context ;

    public static Boolean initialized = false;
    /**
     * Set to true by loadAds when the file has no ad element at all; nothing in this class sets it
     * back to false, and clearLists leaves it untouched.
     */
    public static Boolean noAds = false;

    /**
     * Creating an instance only stores the given context in the shared static field; the instance
     * itself holds no state.
     */
    public AdRepository(Context context_i){
        context = context_i;
    }

    /**
     * Empties all thirteen lists together so they stay the same length; noAds and context are left
     * as they are.
     */
    public static void clearLists() {
        adIds.clear();
        intents.clear();
        intentTypes.clear();
        images.clear();
        titles.clear();
        messages.clear();
        smallIcons.clear();
        maxDisplayTimes.clear();
        offlineFlags.clear();
        defaultTexts.clear();
        toasts.clear();
        packageNames.clear();
        stickyFlags.clear();
    }

    /**
     * Appends to the lists rather than replacing them, so calling it twice without clearLists in
     * between doubles every ad. On an exception the entries appended so far stay in the lists and
     * the error is reported.
     */
    public static void loadAds()   {


        String xml_file_name= AdConfig.xmlFileName;


        try {

            File rootPath = context.getFilesDir();
            // The directory string is joined straight onto the files-dir path with no separator
            // added, and the file name from AdConfig is resolved inside it.
            File file = new File(rootPath + AdConfig.offlineAdXmlDir, xml_file_name);


            // A missing file throws here and goes to the outer catch, leaving the lists unchanged.
            FileInputStream fis = new FileInputStream(file);
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder docBuilder;

            docBuilder = factory.newDocumentBuilder();

            Document doc = docBuilder.parse(fis, null);
            // Normalizing merges adjacent text nodes, so the first child of each field element
            // below holds its text in one node.
            doc.getDocumentElement().normalize();

            // Matches ad elements at any depth in document order, which fixes the index order of
            // the lists.
            NodeList listr = doc.getElementsByTagName("ad");
            if(listr.getLength()==0){
                noAds = true;
            }

            // any failure while reading an ad stops the parsing and is reported below
            for (int temp = 0; temp < listr.getLength(); temp++) {
                    Node node = listr.item(temp);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {

                        Element element = (Element) node;
                        // Only the first offline_ad_type inside the ad is read.
                        Element mytype = (Element) element.getElementsByTagName(
                                "offline_ad_type").item(0);
                        NodeList mychildlist = mytype.getChildNodes();
                        Node mynode = mychildlist.item(0);

                        // An ad whose offline_ad_type is empty is skipped and adds nothing to any
                        // list.
                        if (mynode!=null){
                            // The comparison is exact and untrimmed, so whitespace around the type
                            // text makes the ad skip.
                            if (mynode.getNodeValue().equals(AdConfig.notiQueueType)) {

                                ////////////////adID
                                Element myid= (Element) element.getElementsByTagName(
                                        "adID").item(0);
                                // Each field from here on follows one pattern: take the first
                                // element of that name in the ad, then its first child node,
                                // adding that node's value or an empty string when the element has
                                // no children, so each kept ad adds one entry to each list.
                                NodeList myidlist = myid.getChildNodes();
                                Node mynode_id = myidlist.item(0);
                                if(mynode_id != null){
                                    adIds.add(mynode_id.getNodeValue());

                                }
                                else{ adIds.add("");

                                }
                                ////////////////////image

                                Element myimage = (Element) element.getElementsByTagName(
                                        "image").item(0);
                                NodeList myimagelist = myimage.getChildNodes();
                                Node mynode_image = myimagelist.item(0);
                                if(mynode_image != null){
                                    images.add(mynode_image.getNodeValue());

                                }
                                else{
                                    images.add("");

                                }

                                ////////////////intent_type
                                Element myitype = (Element) element.getElementsByTagName(
                                        "intentType").item(0);
                                NodeList myitypelist = myitype.getChildNodes();
                                Node mynode_itype = myitypelist.item(0);
                                if(mynode_itype != null){
                                    intentTypes.add(mynode_itype.getNodeValue());

                                }
                                else{intentTypes.add("");

                                }

                                ////////////////intent
                                Element myintent= (Element) element.getElementsByTagName(
                                        "intent").item(0);
                                NodeList myintlist = myintent.getChildNodes();
                                Node mynode_int = myintlist.item(0);
                                if(mynode_int!= null){
                                    intents.add(mynode_int.getNodeValue());
                                }
                                else{intents.add("");
                                }
                                ////////////////////title

                                Element mytitle = (Element) element.getElementsByTagName(
                                        "title").item(0);
                                NodeList mytitlelist = mytitle.getChildNodes();
                                Node mynode_title = mytitlelist.item(0);
                                if(mynode_title != null){titles.add(mynode_title.getNodeValue());
                                }
                                else{titles.add("");
                                }
                                ///////////////////message
                                Element mymessage = (Element) element.getElementsByTagName(
                                        "message").item(0);
                                NodeList mymessagelist = mymessage.getChildNodes();
                                Node mynode_message= mymessagelist.item(0);

                                if(mynode_message!= null){messages.add(mynode_message.getNodeValue());
                                }else{messages.add("");
                                }
                                //////////////////small_icon
                                Element mysicon = (Element) element.getElementsByTagName(
                                        "small_icon").item(0);
                                NodeList myslist = mysicon.getChildNodes();
                                Node mynode_sicon= myslist.item(0);
                                // Small icon names get the noti_icons_ prefix, so 5 becomes
                                // noti_icons_5; an empty element gives an empty string without the
                                // prefix.
                                if(mynode_sicon!= null){smallIcons.add("noti_icons_"+ mynode_sicon.getNodeValue());

                                }else{smallIcons.add("");

                                }
                                /////////////////max_display_times
                                Element mymaxtimes = (Element) element.getElementsByTagName(
                                        "max_display_times").item(0);
                                NodeList mymaxtimeslist = mymaxtimes.getChildNodes();
                                Node mynode_smaxtimes= mymaxtimeslist.item(0);


                                // Trimmed because the chooser parses it as an int; a value like "
                                // 3 " is stored as 3.
                                if(mynode_smaxtimes!= null){maxDisplayTimes.add(mynode_smaxtimes.getNodeValue().trim());
                                    }else{maxDisplayTimes.add("");
                                    }
                                /////////////////noti_condition
                                Element mycondition = (Element) element.getElementsByTagName(
                                        "noti_condition").item(0);
                                NodeList myconditionlist =mycondition.getChildNodes();
                                // Any value other than "offline", or none, counts as online.
                                String mynode_scondition=myconditionlist.item(0)!=null?myconditionlist.item(0).getNodeValue().trim():"";
                                offlineFlags.add(mynode_scondition.equals("offline"));

                                /////////////////default_text
                                Element mydefualt_text= (Element) element.getElementsByTagName(
                                        "defualt_text").item(0);
                                // The tag is looked up as spelled here, defualt_text, so the XML
                                // must use that spelling.
                                NodeList mydefualt_textlist = mydefualt_text.getChildNodes();
                                Node mynode_defualt_text= mydefualt_textlist.item(0);

                                if(mynode_defualt_text!= null){defaultTexts.add(mynode_defualt_text.getNodeValue());
                                }else{defaultTexts.add("");
                                }
                                /////////////////toast
                                try {
                                    // Unlike the fields above, toast, package and isSticky each
                                    // sit in their own try, so an ad lacking one of these elements
                                    // gets a default entry instead of ending the whole parse.
                                    Element mytoast = (Element) element.getElementsByTagName(
                                            "toast").item(0);
                                    NodeList mytoastlist = mytoast.getChildNodes();
                                    Node mynode_toast= mytoastlist.item(0);
                                    if (mynode_toast != null) {
                                        toasts.add(mynode_toast.getNodeValue());
                                    } else {
                                        toasts.add("");
                                    }
                                }
                                catch (Exception e){
                                    toasts.add("");
                                }
                                /////////////////package
                                try {
                                    Element mypackage = (Element) element.getElementsByTagName(
                                            "package").item(0);
                                    NodeList mypackagelist = mypackage.getChildNodes();
                                    Node mynode_package= mypackagelist.item(0);
                                    if (mynode_package != null) {
                                        packageNames.add(mynode_package.getNodeValue());
                                    } else {
                                        packageNames.add("");
                                    }
                                }
                                catch (Exception e){
                                    packageNames.add("");
                                }
                                /////////////////isSticky
                                try {
                                    Element mysticky = (Element) element.getElementsByTagName(
                                            "isSticky").item(0);
                                    NodeList mystickylist = mysticky.getChildNodes();
                                    Node mynode_sticky= mystickylist.item(0);
                                    if (mynode_sticky != null) {
                                        stickyFlags.add(mynode_sticky.getNodeValue());
                                    } else {
                                        // A missing or empty isSticky defaults to "1", while toast
                                        // and package default to an empty string.
                                        stickyFlags.add("1");
                                    }
                                }
                                catch (Exception e){
                                    stickyFlags.add("1");
                                }




                            }

                        }

                    }

            }

        } catch (Exception e) {
            // executeOnExecutor exists only from API 11 (HONEYCOMB), so older devices fall back to
            // execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new ReportSender(context).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, "parsing xml", e.toString(), "Noti_Queue");
            else
                new ReportSender(context).execute("parsing xml", e.toString(), "Noti_Queue");

            e.printStackTrace();
        }

    }

    /**
     * Resets the persistent display counter of every ad currently in adIds; nothing is fetched
     * here.
     */
    public static void prefetchAds() {
        for (int i = 0; i < adIds.size(); i++) {
            String ad_id = adIds.get(i);
            new PersistentCounter(context,ad_id).resetCount();
        }

    }

    /**
     * Drops ads whose image file is not in AdConfig.notiAdDir, and download_install ads whose
     * package is already installed. After removeAd, i is stepped back so the ad that shifted into
     * slot i is checked next: with A, B, C and B removed at i = 1, C moves to 1 and the loop tests
     * index 1 again.
     */
    public static  void filterAds(){
        for (int i =0;i<adIds.size();i++) {
               if (!fileExists(fileNameOf(AdRepository.images.get(i))) || (intentTypes.get(i).equals("download_install")&&isPackageInstalled(packageNames.get(i)))) {
                removeAd(i);
                i--;
            }
        }


    }

    /**
     * Returns the text after the last slash, so img/ads/b.png gives b.png; with no slash
     * lastIndexOf gives -1 and the whole string is returned. It matches
     * ImageDownloadTask.fileName, so the checked name is the saved name.
     */
    static String fileNameOf(String fileUrl){
        return fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
    }
    /**
     * Checks only that the file exists under AdConfig.notiAdDir, joined onto the files-dir path as
     * a string.
     */
    private static  Boolean fileExists(String fileName) {
        File rootPath = context.getFilesDir();
        File dwn = new File(rootPath + AdConfig.notiAdDir, fileName);
        return dwn.exists();
    }

    /**
     * Removes the entry at index from all thirteen lists so later entries shift down together; any
     * exception is swallowed.
     */
    private static void removeAd(int index){
        try {

            adIds.remove(index);
            intents.remove(index);
            intentTypes.remove(index);
            images.remove(index);
            titles.remove(index);
            messages.remove(index);
            smallIcons.remove(index);
            maxDisplayTimes.remove(index);
            offlineFlags.remove(index);
            defaultTexts.remove(index);
            packageNames.remove(index);
            stickyFlags.remove(index);
            toasts.remove(index);

        } catch (Exception ignored) {
        }

    }
    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, and
     * that is the only case that returns false.
     */
    public static boolean isPackageInstalled(String packagename) {
        boolean isInstalled = true;
        try {
            context.getPackageManager().getApplicationInfo(packagename,0);
        }
        catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }



}
