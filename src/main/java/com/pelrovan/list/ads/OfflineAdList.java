/*
 * Holds the offline ads of the list type in static parallel lists, loaded from the offline XML
 * file under the app's files directory. The constructor only stores the Context, which
 * loadOfflineAds and imageExists read, so it must run first. loadOfflineAds appends, so clearLists
 * comes before it, as in AdDownloadTask. removeMissingImages then drops every row whose image file
 * is not in the offline list folder that AdDownloadTask downloads into.
 */
package com.pelrovan.list.ads;

import android.content.Context;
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

public class OfflineAdList {
	
	/**
	 * Index i of every list is the same ad; adding or removing must touch all twelve lists
	 * together.
	 */
	public static ArrayList<String> adIds = new ArrayList<String>();
	public static ArrayList<String> intentTypes = new ArrayList<String>();
	public static ArrayList<String> intents = new ArrayList<String>();		
	public static ArrayList<String> images = new ArrayList<String>();	
	public static ArrayList<String> titles = new ArrayList<String>();
	public static ArrayList<String> messages = new ArrayList<String>();	
	/**
	 * Values of small_icon with the "noti_icons_" prefix added.
	 */
	public static ArrayList<String> iconNames = new ArrayList<String>(); 
	/**
	 * Trimmed max_display_times text, kept as a string.
	 */
	public static ArrayList<String> maxDisplayTimes = new ArrayList<String>(); 
	/**
	 * True when noti_condition reads exactly "offline" after trimming.
	 */
	public static ArrayList<Boolean> offlineFlags = new ArrayList<Boolean>();
	public static ArrayList<String> defaultTexts = new ArrayList<String>();
	public static ArrayList<String> toasts = new ArrayList<String>(); 
	public static ArrayList<String> icons = new ArrayList<String>();  
	public static Boolean providerLinkFound = false;
	/**
	 * Reset to true at each load and set to false once one list-type ad is found.
	 */
	public static Boolean noOfflineAds = true;
	static Context context;
	public OfflineAdList(Context c)
	{
		super();
		context = c;
	}
	/**
	 * Empties all twelve lists; the two flags are reset by loadOfflineAds instead.
	 */
	public static void clearLists(){
		adIds.clear();
		intents.clear();
		intentTypes.clear();
		images.clear();
		titles.clear();
		messages.clear();
		iconNames.clear();
		maxDisplayTimes.clear();
		offlineFlags.clear();
		defaultTexts.clear();
		toasts.clear();
		icons.clear();
	}
	public static void loadOfflineAds()
	{
		String fileName =AdConfig.xmlFileName;
		try
		{
			// Both flags are reset first, so a load that throws early leaves providerLinkFound
			// false and noOfflineAds true.
			providerLinkFound = false;
			noOfflineAds = true;
			File root = context.getFilesDir();
			File file = new File(root + AdConfig.offlineAdXmlDir, fileName); 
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
	        	AdConfig.providerLink = infoElement.getAttribute("ProviderLink");
	        	AdConfig.providerTitle = infoElement.getAttribute("ProviderTitle");
	        	if(!AdConfig.providerLink.equals("")) providerLinkFound = true;
	        }
			// load ads nodes.    
			NodeList nodeList = doc.getElementsByTagName("ad");
			//fill the arrays
			
			for (int i = 0; i < nodeList.getLength(); i++) {

				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) { 

					Element e = (Element) node;
					NodeList nl = null; Node n = null; 
	
					nl = e.getElementsByTagName("offline_ad_type");
					// An ad with an empty offline_ad_type is skipped without adding anything; a
					// missing tag makes nl.item(0) null and the throw ends the whole parse in the
					// outer catch.
					n = nl.item(0).getChildNodes().item(0);  
					if(n != null){
						//only ads of the list type are loaded
						if(n.getNodeValue().equals(AdConfig.listType))
						{
							noOfflineAds = false;
							// Every tag from here through defualt_text must be present; an empty
							// tag records "" (or false) to keep the lists aligned.
							nl = e.getElementsByTagName("adID");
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
							
							
							nl = e.getElementsByTagName("small_icon");
							n = nl.item(0).getChildNodes().item(0); 
							
							if(n != null){
								// e.g. small_icon "star" is stored as "noti_icons_star".
								iconNames.add("noti_icons_"+n.getNodeValue());  
							}else{
								iconNames.add(""); 
							}
							
							
							nl = e.getElementsByTagName("max_display_times");
							n = nl.item(0).getChildNodes().item(0); 
							if(n != null){
								maxDisplayTimes.add(n.getNodeValue().trim());  
							}else{
								maxDisplayTimes.add("");
							}
							
							
							nl = e.getElementsByTagName("noti_condition");
							n = nl.item(0).getChildNodes().item(0); 
							// Any other text, or an empty tag, gives false.
							String condition = n != null ? n.getNodeValue().trim() : "";
							offlineFlags.add(condition.equals("offline"));  
							
							nl = e.getElementsByTagName("defualt_text");
							n = nl.item(0).getChildNodes().item(0); 
							if(n != null){
								defaultTexts.add(n.getNodeValue());  
							}else{
								defaultTexts.add("");
							}
							
							// toast alone is optional here: a missing tag records "" instead of
							// ending the parse.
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
						}

					}

				}

			}
		}catch(Exception ex)
		{
			ReportSender report = new ReportSender(context);
			String[] params = {"parsing xml",ex.toString(),"Offline_List"}; 
					// executeOnExecutor exists from Honeycomb on and runs the report on the shared
					// thread pool; older releases fall back to execute.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
					else report.execute(params);
			
			ex.printStackTrace();
		}
	}	
	/**
	 * Removes each ad whose image file is absent and steps i back after a removal, so the entry
	 * shifted into i is checked; e.g. with images missing at 0 and 1, both go and the old index 2
	 * ends up at 0.
	 */
	public static void removeMissingImages(){
		
		for(int i=0;i<adIds.size();i++)
		{
			if(!imageExists(fileNameFromPath(images.get(i))))
			{
				removeEntry(i);
				i--;
			}
		}

	}
	static String fileNameFromPath(String filePath)
	{
		// Takes the text after the last '/', the name under which AdDownloadTask saved the image;
		// a path with no '/' comes back whole.
		return filePath.substring(filePath.lastIndexOf('/')+1, filePath.length()); 
	}
	
	private static Boolean imageExists(String fileName)
	{
		File root = context.getFilesDir(); 
		// Looks in the same offline list folder that AdDownloadTask.downloadFile writes into.
		File file = new File(root + AdConfig.offlineListDir, fileName); 
		return file.exists();
	}
	
	/**
	 * Drops the index from all twelve lists; any error, such as an index out of range, is
	 * swallowed.
	 */
	private static void removeEntry(int index)
	{
		try{
			adIds.remove(index); 
			intents.remove(index);
			intentTypes.remove(index);
			images.remove(index);
			titles.remove(index);
			messages.remove(index);
			iconNames.remove(index);
			maxDisplayTimes.remove(index);
			offlineFlags.remove(index);
			defaultTexts.remove(index);
			toasts.remove(index);
			icons.remove(index); 
		}catch(Exception ex)
		{
			
		}
	}
}
