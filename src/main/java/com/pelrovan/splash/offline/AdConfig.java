/*
 * Holds the offline splash ads as static parallel lists and fills them from an XML file in the
 * app's files directory. The constructor must set the shared context before loadAds runs, because
 * both the file path and the ViewClickStore need it. loadAds only appends to the lists, so callers
 * clear them first. It then asks the store to pick selectedIndex, and saveRecords, which needs the
 * store that loadAds created, writes a record for each loaded ad.
 */
package com.pelrovan.splash.offline;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdConfig {
    /**
     * Each accepted ad adds one value to this list and to each list below, so one index addresses
     * the same ad across all of them.
     */
    public static ArrayList<String> adIds = new ArrayList<String>();

    public static ArrayList<String> intentTypes = new ArrayList<String>();
    public static ArrayList<String> intents = new ArrayList<String>();
    public static ArrayList<String> yesButtons = new ArrayList<String>();
    public static ArrayList<String> noButtons = new ArrayList<String>();
    public static ArrayList<String> images = new ArrayList<String>();
    public static ArrayList<String> adTypes = new ArrayList<String>();
    /**
     * Holds true only when the ad's imageclick text is exactly "1"; other text or an empty element
     * gives false.
     */
    public static ArrayList<Boolean> imageClickable = new ArrayList<Boolean>();
    /**
     * Holds the index chosen by ViewClickStore.pickAdIndex, which is -1 when no ad is within its
     * limits.
     */
    public static int selectedIndex = 0;
    /**
     * Set only after the file parses, so if opening or parsing fails it keeps its value from an
     * earlier call.
     */
    public static Boolean noAds = false;
    public static ArrayList<Boolean> clicked = new ArrayList<Boolean>();
    public static ArrayList<String> titles = new ArrayList<String>();
    public static ArrayList<String> messages = new ArrayList<String>();
    public static ArrayList<String> color1s = new ArrayList<String>();
    public static ArrayList<String> color2s = new ArrayList<String>();
    public static ArrayList<String> backColors = new ArrayList<String>();
    public static ArrayList<String> defaultTexts = new ArrayList<String>();
    public static ArrayList<String> toasts = new ArrayList<String>();
    /**
     * Kept as text, but ViewClickStore parses each value with Integer.parseInt, so an empty or
     * non-numeric value throws NumberFormatException there.
     */
    public static ArrayList<String> maxDisplayTimes = new ArrayList<String>();
    /**
     * Created by loadAds, so calling saveRecords before any loadAds call throws
     * NullPointerException.
     */
    static ViewClickStore store;
    public static Context context = null;

    public AdConfig(Context context) {
        AdConfig.context = context;
    }

    /**
     * Leaves noAds, context and store untouched; since loadAds appends, skipping this before a
     * reload would duplicate every ad.
     */
    public static void clearLists() {
        selectedIndex = 0;
        adIds.clear();
        intentTypes.clear();
        intents.clear();
        yesButtons.clear();
        noButtons.clear();
        images.clear();
        adTypes.clear();
        imageClickable.clear();
        clicked.clear();
        titles.clear();
        messages.clear();
        color1s.clear();
        color2s.clear();
        backColors.clear();
        defaultTexts.clear();
        toasts.clear();
        maxDisplayTimes.clear();
    }

    public static void loadAds() {
        // The file name and directory come from the AdConfig class in com.pelrovan.ads.offline,
        // not from this class.
        String xmlFileName = com.pelrovan.ads.offline.AdConfig.xmlFileName;
        store = new ViewClickStore(context);



        try {
            File file = new File(context.getFilesDir() + com.pelrovan.ads.offline.AdConfig.offlineAdXmlDir, xmlFileName);
            FileInputStream stream = new FileInputStream(file);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Rejecting any DOCTYPE makes the parse fail on files that declare one, so no DTD
                // or entity in the file is processed.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // not every parser supports this feature
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(stream, null);

            // normalize merges adjacent text nodes, so the first child of each field element read
            // below holds its whole text.
            doc.getDocumentElement().normalize();
            // noAds tells whether this file has no <ad> elements at all; ads skipped by type still
            // count as elements.
            NodeList nodeList = doc.getElementsByTagName("ad");
            // no ads in the file
            if (nodeList.getLength() == 0)
                noAds = true;
            else
                noAds = false;
            //check the ads
            for (int i = 0; i < nodeList.getLength(); i++) {

                Node node = nodeList.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    Element element = (Element) node;

                    // check adType from xml
                    Element adTypeElement = (Element) element.getElementsByTagName("offline_ad_type").item(0);
                    // A missing offline_ad_type tag throws and ends the whole parse through the
                    // outer catch; empty text or a type other than splashType skips only this ad.
                    Node nodeX = adTypeElement.getChildNodes().item(0);
                    if (nodeX == null || !nodeX.getNodeValue().equals(com.pelrovan.ads.offline.AdConfig.splashType))
                        continue;
                    else
                        adTypes.add(com.pelrovan.ads.offline.AdConfig.imageType);

                    //get adId
                    nodeX = ((Element) element.getElementsByTagName("adID").item(0)).getChildNodes().item(0);
                    // Each field takes its first child's value, or "" for an empty element; a
                    // missing tag makes item(0) null, throws NullPointerException and stops the
                    // loop.
                    adIds.add(nodeX == null ? "" : nodeX.getNodeValue());

                    //get image Address
                    nodeX = ((Element) element.getElementsByTagName("image").item(0)).getChildNodes().item(0);
                    images.add(nodeX == null ? "" : nodeX.getNodeValue());

                    //get intentType
                    nodeX = ((Element) element.getElementsByTagName("intentType").item(0)).getChildNodes().item(0);
                    intentTypes.add(nodeX == null ? "" : nodeX.getNodeValue());

                    //get intentAddress
                    nodeX = ((Element) element.getElementsByTagName("intent").item(0)).getChildNodes().item(0);
                    intents.add(nodeX == null ? "" : nodeX.getNodeValue());

                    //get yes button text
                    nodeX = ((Element) element.getElementsByTagName("yes_button").item(0)).getChildNodes().item(0);
                    yesButtons.add(nodeX == null ? "" : nodeX.getNodeValue());

                    //get no button text
                    nodeX = ((Element) element.getElementsByTagName("no_button").item(0)).getChildNodes().item(0);
                    noButtons.add(nodeX == null ? "" : nodeX.getNodeValue());
                    //getImageClickable
                    nodeX = ((Element) element.getElementsByTagName("imageclick").item(0)).getChildNodes().item(0);
                    if(nodeX != null){

                        imageClickable.add(nodeX.getNodeValue().equals("1")? true : false);
                    }else{
                        imageClickable.add(false);
                    }
                    //for each item clicked would be false
                    clicked.add(false);
                    //get title
                    nodeX = ((Element) element.getElementsByTagName("title").item(0)).getChildNodes().item(0);
                    titles.add(nodeX == null ? "" : nodeX.getNodeValue());
                    //get message
                    nodeX = ((Element) element.getElementsByTagName("message").item(0)).getChildNodes().item(0);
                    messages.add(nodeX == null ? "" : nodeX.getNodeValue());
                    //get color1
                    nodeX = ((Element) element.getElementsByTagName("color1").item(0)).getChildNodes().item(0);
                    color1s.add(nodeX == null ? "" : nodeX.getNodeValue());
                    //get color2
                    nodeX = ((Element) element.getElementsByTagName("color2").item(0)).getChildNodes().item(0);
                    color2s.add(nodeX == null ? "" : nodeX.getNodeValue());
                    //get back color
                    nodeX = ((Element) element.getElementsByTagName("back_color").item(0)).getChildNodes().item(0);
                    backColors.add(nodeX == null ? "" : nodeX.getNodeValue());
                    //get default text
                    nodeX = ((Element) element.getElementsByTagName("defualt_text").item(0)).getChildNodes().item(0);
                    defaultTexts.add(nodeX == null ? "" : nodeX.getNodeValue());
                    // Toast alone is optional: a missing tag is caught here and stored as "", so
                    // the ad is still kept.
                    try {
                        nodeX = ((Element) element.getElementsByTagName("toast").item(0)).getChildNodes().item(0);
                        toasts.add(nodeX == null ? "" : nodeX.getNodeValue());
                    }
                    catch (Exception e) {
                        toasts.add("");
                    }

                    // get max display times
                    nodeX = ((Element) element.getElementsByTagName("max_display_times").item(0)).getChildNodes().item(0);
                    maxDisplayTimes.add(nodeX == null ? "" : nodeX.getNodeValue());
                }
            }
        } catch (Exception e) {
            // Values appended before the error stay in the lists.
            e.printStackTrace();
        }


        // For example, a file with two ads of another type sets noAds false yet loads none, so
        // pickAdIndex runs over empty lists and returns -1. The call sits outside the try, so a
        // bad max_display_times value throws to the caller.
        if (!noAds) {
            selectedIndex = store.pickAdIndex();
        }
    }



    public static void saveRecords() {
        store.saveAll();
    }


}
