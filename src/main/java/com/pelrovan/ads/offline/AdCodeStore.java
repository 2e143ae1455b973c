/*
 * Keeps one code string in the default shared preferences so it outlasts restarts. The constructor
 * loads it, getAdCode wraps it in fixed text, and setAdCode updates both the field and the stored
 * value.
 */
package com.pelrovan.ads.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdCodeStore  {
	static String PREFS_KEY_AD_CODE = "BannerAdadClickyabVisibility";

	Context context;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	String adCode = "0010"; 
	
	public AdCodeStore(Context context){
		this.context = context; 
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		prefsEditor = prefs.edit();
		adCode = prefs.getString(PREFS_KEY_AD_CODE, "");
		// A missing value and a stored empty value are handled the same way, so with nothing saved
		// getAdCode returns "1001023".
		if( adCode.equals("") ) adCode = "0010";
		
	}
	
	public String getAdCode(){
		return "1" + adCode + "23";
	}
	
	public void setAdCode(String adCode){
		this.adCode = adCode;
		prefsEditor.putString(PREFS_KEY_AD_CODE, adCode);
		// commit writes synchronously, so the value is on disk before this method returns.
		prefsEditor.commit();
	}
}
