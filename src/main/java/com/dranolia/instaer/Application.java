/*
 * Sets up the push service at application start: onCreate keeps the application in a static
 * Context and passes the string-resource id to SLS.init, with itself as callback. finishedInit
 * logs 1 as success and -1 as failure, and ignores other codes.
 */
package com.dranolia.instaer;

import android.content.Context;
import android.util.Log;

import ir.sls.android.slspush.IFinishedInit;
import ir.sls.android.slspush.SLS;
import ir.sls.android.slspush.SlsApplication;

public class Application extends SlsApplication implements IFinishedInit
{
	public static Context application_this;

	@Override
	public void onCreate()
	{
	        super.onCreate();
	        application_this=this;
	        String sid=getString(R.string.pushSID);
	        SLS.init(this, sid,this);
	        
	}
	@Override
	public void finishedInit(int initResult)
	{
	        switch (initResult)
	        {
	        case 1:
	                Log.i("baas", "Result ok");
	                break;
	        case -1:
	                Log.i("baas", "Result failed");
	                break;
	        }
	}



}
