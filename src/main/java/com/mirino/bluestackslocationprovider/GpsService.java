/*
 * Android service that, on each start command, passes itself to a QueryCoordinates helper, writing
 * to the log only while a debug marker file exists. onCreate fetches the LocationManager before
 * any onStartCommand call. If that lookup gave null, the start is skipped and the system is asked
 * to redeliver the intent.
 */
package com.mirino.bluestackslocationprovider;

import android.app.Service;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

public class GpsService extends Service {

	private String TAG = "BluestacksLocationProvider";
	public LocationManager mLocationManager;
    public boolean mStopSelfFlag = false;
    /**
     * Built once per service instance, so every start command in this service's life reuses the
     * same helper.
     */
    private QueryCoordinates instance = new QueryCoordinates();
	
    @Override
    public void onCreate() {
    	mLocationManager = (LocationManager)this.getSystemService(Service.LOCATION_SERVICE);
    }
	
        public boolean LogsEnabled(){        	
        	// The file is checked on each call, so creating or deleting it switches logging
        	// without a restart.
        	File file = new File("/data/gps_debug_log");     	     	 
        	 if(file.exists())
        		 return true;
        	 else
            	 return false;
        }
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service runs only through startService.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
       	if(LogsEnabled())
       		Log.i( TAG, "service message received" );
		if (mLocationManager == null)
		{
			return Service.START_REDELIVER_INTENT;
		}
        try 
        {
        	if(LogsEnabled())
        		Log.i(TAG,"Starting querying Coordinates");
			instance.SendRequestForCoordinates(this);
		} 
        catch (Exception e) 
        {
			Log.e(TAG, e.getMessage());
		}            
     	if(LogsEnabled())
    		Log.i(TAG,"Returning Start Sticky");
		// The system restarts a killed service; each service builds one QueryCoordinates and
		// polling task, so a further start only logs that the task already runs.
		return Service.START_STICKY;
	}

}
