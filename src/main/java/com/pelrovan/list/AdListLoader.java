/*
 * Parses an ad list XML file from the list_ad folder under the app's files directory into static
 * parallel lists, where index i of every list is the same ad, and records the provider link and
 * the case of no ads. The constructor only stores the Context in a static field, so it must run
 * before parseAdFile or isAppInstalled. parseAdFile only appends, so clearAll is needed before a
 * fresh parse. After each ad is read, a status is chosen from whether its APK sits in the download
 * folder, and the whole row is dropped again when its package is already installed. Parse errors
 * are sent through ReportSender.
 */
package com.pelrovan.list;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.pelrovan.ads.offline.AdConfig;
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

public class AdListLoader {
	
	/**
	 * Parallel lists: index i of each list describes the same ad, so any add or remove has to
	 * touch every list together.
	 */
	public static ArrayList<String> adIds = new ArrayList<String>();
	public static ArrayList<String> intentTypes = new ArrayList<String>();
	public static ArrayList<String> intents = new ArrayList<String>();
	public static ArrayList<String> images = new ArrayList<String>();	
	public static ArrayList<String> titles = new ArrayList<String>();
	public static ArrayList<String> messages = new ArrayList<String>();	
	/**
	 * Icon URLs, read by AdImageLoader by row position.
	 */
	public static ArrayList<String> icons = new ArrayList<String>();
	public static ArrayList<String> packages = new ArrayList<String>();
	public static ArrayList<String> smsEmails = new ArrayList<String>();
	public static ArrayList<String> toasts = new ArrayList<String>();
	/**
	 * Set to true when the infos element carries a non-empty ProviderLink; nothing in this class
	 * sets it back to false.
	 */
	public static Boolean providerLinkFound = false;
	/**
	 * Per-ad status: "2" when the APK of a download_install ad is already in the download folder,
	 * "0" otherwise.
	 */
	public static ArrayList<String> statuses = new ArrayList<String>();
	/**
	 * Set to true when the file holds no ad elements.
	 */
	public static Boolean noAds = false;
	/**
	 * Shared by all the static methods; only the constructor sets it.
	 */
	static Context context;	
	public AdListLoader(Context c)
	{
		super();		
		context = c;
	}
	/**
	 * Empties every list but leaves providerLinkFound and noAds as they are.
	 */
	public static void clearAll(){
		adIds.clear();
		intents.clear();
		intentTypes.clear();
		images.clear();
		titles.clear();
		messages.clear();
		icons.clear();
		packages.clear();
		statuses.clear();
		smsEmails.clear();
		toasts.clear();
	}
	public static void parseAdFile(String fileName)
	{
		try{
			File root = context.getFilesDir();
			// A missing file throws here and goes straight to the report path in the outer catch.
			File file = new File(root + "/list_ad", fileName); 
	        FileInputStream fileInputStream = new FileInputStream(file);	
	        
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(fileInputStream, null);

			// Normalizing merges adjacent text nodes, so the first child of each tag read below
			// holds its whole text.
			doc.getDocumentElement().normalize();
			
			//load info node
	        NodeList infoList = doc.getElementsByTagName("infos");
	        if(infoList.getLength() > 0)
	        {
	        	Element infoElement = (Element)infoList.item(0);
	        	// getAttribute returns an empty string for an absent attribute, so
	        	// providerLinkFound turns true only for a present, non-empty link.
	        	AdConfig.providerLink = infoElement.getAttribute("ProviderLink");
	        	AdConfig.providerTitle = infoElement.getAttribute("ProviderTitle");
	        	if(!AdConfig.providerLink.equals("")) providerLinkFound = true;
	        }
			// load ads nodes.
			NodeList nodeList = doc.getElementsByTagName("ad");
			//fill the arrays
			

			if(nodeList.getLength() == 0)
			{
				noAds = true;
			}
			for (int i = 0; i < nodeList.getLength(); i++) {

				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {

					Element e = (Element) node;
					NodeList nl = null; Node n = null; 
	
					nl = e.getElementsByTagName("adID");
					// The tag's first child is its text node, or null for an empty tag, which
					// records "" to keep the lists aligned. A missing tag makes nl.item(0) null,
					// so the call throws and the outer catch ends the parse.
					n = nl.item(0).getChildNodes().item(0);
					if(n != null){
						adIds.add(n.getNodeValue());  
					}else{
						adIds.add("");
					}

					nl = e.getElementsByTagName("image");
					n = nl.item(0).getChildNodes().item(0);
					if(n != null){
						images.add(n.getNodeValue());  
					}else{
						images.add("");
					}
					
					nl = e.getElementsByTagName("intentType");
					n = nl.item(0).getChildNodes().item(0);
					if(n != null){
						intentTypes.add(n.getNodeValue());  
					}else{
						intentTypes.add("");
					}
					
					nl = e.getElementsByTagName("intent");
					n = nl.item(0).getChildNodes().item(0);
					if(n != null){
						intents.add(n.getNodeValue());  
					}else{
						intents.add("");
					}
					
					nl = e.getElementsByTagName("title");
					n = nl.item(0).getChildNodes().item(0);
					if(n != null){
						titles.add(n.getNodeValue());  
					}else{
						titles.add("");
					}
					
					nl = e.getElementsByTagName("message");
					n = nl.item(0).getChildNodes().item(0);
					if(n != null){
						messages.add(n.getNodeValue());  
					}else{
						messages.add("");
					}
					
					nl = e.getElementsByTagName("icon");
					n = nl.item(0).getChildNodes().item(0);
					if(n != null){
						icons.add(n.getNodeValue());  
					}else{
						icons.add("");
					}
					// sms_email, toast and package are optional: a missing tag throws inside its
					// own try and records "" instead of ending the parse.
					try{
						nl = e.getElementsByTagName("sms_email");
						n = nl.item(0).getChildNodes().item(0);
						if(n != null){
							smsEmails.add(n.getNodeValue());  
						}else{
							smsEmails.add("");
						}
					}
					catch(Exception ex)
					{
						smsEmails.add("");
					}
					
					try{
						nl = e.getElementsByTagName("toast");
						n = nl.item(0).getChildNodes().item(0);
						if(n != null){
							toasts.add(n.getNodeValue());  
						}else{
							toasts.add("");
						}
					}
					catch(Exception ex)
					{
						toasts.add("");
					}
					
					try{
						nl = e.getElementsByTagName("package");	
						n = nl.item(0).getChildNodes().item(0);
						if(n != null){
							packages.add(n.getNodeValue());  
						}else{
							packages.add("");
						}
					}
					catch(Exception ex)
					{
						packages.add("");
					}
					
					
					//add status and check if package is installed
					//remove if package is installed
					//add status based on download or install
					int lastIndex = packages.size();
					// packages has just received this ad's entry, so lastIndex-1 is the ad's index
					// in every list. After its status is added, an ad whose package is already
					// installed is removed from all lists, its status included.
					if(lastIndex != 0)
					{
						
						// Only download_install ads look for a saved APK, found by the ad's ID;
						// any other intent type gets "0".
						if(intentTypes.get(lastIndex-1).equals("download_install"))
						{
							//check if its downloaded
							if(isApkDownloaded(adIds.get(lastIndex-1)))
							{
								//add it as already downloaded: (2)
								statuses.add("2");
							}
							else{
								//add it as download not complete : (0)
								statuses.add("0");
							}
						}
						else{
							//just add "0"
							statuses.add("0");
						}
						//check if package is installed
						if(isAppInstalled(packages.get(lastIndex-1)))
						{
							//remove this  entry
							removeEntry(lastIndex-1);
						}
					}

				}

			}
		}catch(Exception ex)
		{
			ReportSender report = new ReportSender(context);
			String[] params = {"parsing xml",ex.toString(),"AppList"}; 
			// executeOnExecutor exists from Honeycomb on and runs the report on the shared thread
			// pool; older releases fall back to execute. The params give the stage, the error text
			// and the source "AppList".
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
			else report.execute(params); 
			ex.printStackTrace();
		}
	}
	
	/**
	 * Asks PackageManager for the package's ApplicationInfo; NameNotFoundException means the
	 * package is not installed.
	 */
	public static boolean isAppInstalled(String packageName) {
	    PackageManager pm = context.getPackageManager();
	    boolean installed = false;
	    try {
	       pm.getApplicationInfo(packageName, 0);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;
	}
	/**
	 * Removes the index from all lists, statuses included; any error, such as an index out of
	 * range, is swallowed.
	 */
	private static void removeEntry(int index)
	{
		try{
			adIds.remove(index);
			intentTypes.remove(index);
			intents.remove(index);
			images.remove(index);
			titles.remove(index);
			messages.remove(index);
			icons.remove(index);
			packages.remove(index);
			statuses.remove(index);
			smsEmails.remove(index);
			toasts.remove(index);
		}catch(Exception ex)
		{
			
		}
	}
	/**
	 * Checks for <name>.apk in the fixed path /mnt/sdcard/Download; e.g. name "17" looks for
	 * /mnt/sdcard/Download/17.apk. Any exception counts as not downloaded.
	 */
	private static Boolean isApkDownloaded(String name)
	{
		Boolean downloaded = false;
		try {
			File dowFile = new File("/mnt/sdcard/Download/"+name+".apk");
			if(dowFile.exists())
			{
				downloaded = true;
			}
		} 
		catch (Exception ex) {}		
		return downloaded;				
	}
}
