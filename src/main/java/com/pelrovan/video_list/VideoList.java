/*
 * The constructor only logs a debug line; set_identity and Display have empty bodies.
 */
package com.pelrovan.video_list;

import android.content.Context;
import android.util.Log;

public class VideoList			{
	
	public static String identity = ""; 
	
	public VideoList(Context c){
		
		Log.d("ddd", "dd");
	}
	
	public void set_identity(String identity_entry){
		
	}
	
	
	public void Display(){
		
	}
}
