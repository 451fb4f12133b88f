/*
 * Broadcast receiver that starts GpsService for any intent delivered to it, logging the action
 * while the debug marker file exists.
 */
package com.mirino.bluestackslocationprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class GpsServiceStartReceiver extends BroadcastReceiver {
	private String TAG = "BlueStacksLocationProvider";
	
    public boolean LogsEnabled(){        	
    	File file = new File("/data/gps_debug_log");     	     	 
    	 if(file.exists())
    		 return true;
    	 else
        	 return false;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
       	if(LogsEnabled())
       		Log.i( TAG, "Intent received, action = " + intent.getAction());
		// Starting an already running service creates no second instance; Android only calls its
		// onStartCommand again.
		Intent i = new Intent(context, GpsService.class);
        context.startService(i);
       	if(LogsEnabled())
       		Log.i(TAG,"Sent Service start intent");
	}
}
