/*
 * Polls the emulator host over HTTP for a "latitude,longitude" string and publishes it as a mock
 * location on the "network" test provider of a GpsService's LocationManager.
 * SendRequestForCoordinates stores the service and starts the background task. The task reads the
 * host address from a system property, builds the HTTP client, then repeatedly posts a request and
 * hands each response to SetGpsCoordinates, which builds the Location through SetLocationValues.
 * The service's mStopSelfFlag is shared state: the loop reads it, the parser sets it when the host
 * answers "false", and once it ends the loop the task stops the service.
 */
package com.mirino.bluestackslocationprovider;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class QueryCoordinates {
	
	private String TAG = "BlueStacksLocationProvider";
	private GpsService mCallerContext;
	private AsyncHttpClient asyncHttpClient;
    /**
     * Passed to setAccuracy on every published Location, where it is read as meters.
     */
    private static float FAKE_ACCURACY = 0.3f;
	
    /**
     * The execute parameters are unused, and the returned string is only logged in onPostExecute.
     */
    public class AsyncHttpClient extends AsyncTask<String, Integer, String> {
		
    	private String urlString; 
		private HttpPost httpPost;
		private HttpParams httpParams;
		private HttpClient httpClient;
		private int mTimeout;
		private HttpResponse httpResponse;
		
		/**
		 * Checked on every call, so creating or deleting the file switches verbose logging on or
		 * off while the task is running.
		 */
		public boolean LogsEnabled()
		{
		    // Debug logging is enabled when this file exists
		    File f = new File("/data/gps_debug_log"); 
		    return f.exists(); 
		}
		@Override
		protected String doInBackground(String... params) 
        {
            try 
            {
            	if(LogsEnabled())
            		Log.i(TAG, "in doinbackground");
            	//Get the Url which is to be used
            	urlString = GetGpsQueryUrl();
                //Set all the environment to query gps coordinates
            	SetEnvironment();
            	//Store last location so that it does not have to be updated every-time
            	
            	String PreviousResult = null;
            	do
            	{
            		String result;
            		try
            		{
            			// With the 180 s connect and socket timeouts, a host that stops responding
            			// can block here for up to that long.
            			httpResponse = httpClient.execute(httpPost);
            			result = EntityUtils.toString(httpResponse.getEntity());
            		}
            		catch (IOException e)
            		{
            			// A failed request is logged, and the host is asked again about 20 s later.
            			Log.e(TAG, "Request failed: " + e.getMessage());
            			Thread.sleep(20000);
            			// In a do-while, continue jumps to the stop-flag check, so a stop
            			// requested elsewhere still ends the loop after the sleep.
            			continue;
            		}
            		//Check the result every 2 seconds, up to 10 times, before querying the host again
            		for(int i=0;i<10;i++)
                    {
                    	if(PreviousResult==null)
                    	{
                			PreviousResult = result;
                    		SetGpsCoordinates(result);
                    		Thread.sleep(2000); //Sleep for 2 Secs
                    	}
            			if(PreviousResult.equals(result))
            			{
            				Thread.sleep(2000); //Sleep for 2 Secs
            			}
            			else{
            				PreviousResult = result;
            				SetGpsCoordinates(result);
            				Thread.sleep(2000); //Sleep for 2 Secs
            			}
            			// Set by SetGpsCoordinates when the host answers "false".
            			if(mCallerContext.mStopSelfFlag)
            				break;
                    }
            	}while(!mCallerContext.mStopSelfFlag);
            	// Reached only after the stop flag ends the polling loop.
            	mCallerContext.stopSelf();
                return "Terminal failure";
            } 
            catch (Exception e)
            {
            	// Other exceptions, such as an IOException from GetGpsQueryUrl or an interrupted
            	// sleep, end the task with "failure" without stopping the service.
            	Log.e(TAG, e.getMessage());
            }
            return "failure";
        }
		
		private void SetGpsCoordinates(String result)
		{
			try{
            	double latitude = 0.0, longitude = 0.0;
            	if(mCallerContext.mLocationManager==null)
        		{
            		Log.e(TAG,"LocationManager object is not properly initialized");
        		}
            	else if(result.trim().equals("false"))
            	{
            		Log.e(TAG,"Gps is disabled, stopping service");
            		mCallerContext.mStopSelfFlag = true;
            	}
            	else if(result.trim().equals("exception"))
            	{
            		Log.e(TAG,"Exception occured at host");
            	}
            	else{
            		if(LogsEnabled())
            			Log.i(TAG,"Received result = "+result);
        			// Example: "37.42,-122.08" gives two values and is published, while
        			// "37.42,-122.08,0" gives three and is only logged.
        			String[] values = result.split(",");
        			if(values.length!=2)
        			{
        				if(LogsEnabled())
        					Log.e(TAG,"Wrong number of values received");
        			}
        			else{
        				try{
        					// parseDouble ignores surrounding whitespace, so "37.42, -122.08"
        					// still parses.
        					latitude = Double.parseDouble(values[0]);
        					longitude = Double.parseDouble(values[1]);
        				}
        				catch(Exception e)
        				{
        					if(LogsEnabled())
        					{
	            				Log.e(TAG,"Wrong number of values received");
	            				Log.e(TAG,e.getMessage());
        					}
        					return;
        				}
        				Location newLocation = SetLocationValues(latitude,longitude,"network");
        				try{
        					// Any existing test provider is removed first. A failure here is
        					// logged and skipped so that the provider is still added below.
        					if(mCallerContext.mLocationManager.isProviderEnabled("network"))
	        				{
	        					mCallerContext.mLocationManager.removeTestProvider("network");
	        					if(LogsEnabled())
	        						Log.i(TAG,"Stopping previous network provider");
	        				}
        				}
        				catch(Exception e)
        				{
        					if(LogsEnabled())
        						Log.e(TAG,e.getMessage());
        				}
        				// Registers the provider as requiring network only, with low power and
        				// coarse accuracy, then enables it before setting the location.
        				mCallerContext.mLocationManager.addTestProvider("network",true,false,false, false, false, false, false,
        		                android.location.Criteria.POWER_LOW, android.location.Criteria.ACCURACY_COARSE);
        				mCallerContext.mLocationManager.setTestProviderEnabled("network",true);
        				mCallerContext.mLocationManager.setTestProviderLocation("network",newLocation);
        				if(LogsEnabled())
        					Log.i(TAG,"Successfully set location");
        			}
            	}
			}catch(Exception e)
			{
				Log.e(TAG,e.getMessage());
			}
			
		}
	
		/**
		 * Fills in wall time, accuracy and, from KitKat on, elapsed realtime, because
		 * LocationManager checks a test location for these fields before accepting it.
		 */
		private Location SetLocationValues(double latitude, double longitude, String callername)
		{
			Location location = new Location("network");
	        location.setLatitude(latitude);
	        location.setLongitude(longitude);
	        location.setTime(System.currentTimeMillis());
            location.setAccuracy(FAKE_ACCURACY);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
            	location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }
            return location;
		}
		
		private void SetEnvironment()
		{
			// The POST carries no body, so the URL alone identifies the query.
			httpPost = new HttpPost(urlString);
            httpParams = new BasicHttpParams();
            
            // 180000 ms is three minutes and is applied to both connection setup and socket reads.
            mTimeout = 180000;
            HttpConnectionParams.setConnectionTimeout(httpParams, mTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, mTimeout);
            httpClient = new DefaultHttpClient(httpParams);  
		}

		@Override
        protected void onPostExecute(String result) 
        {
        	Log.i(TAG,"result = "+result);
        }
    
        private String GetGpsQueryUrl() throws IOException
        {
        	String host="";
        	Process hoststringprocess = Runtime.getRuntime().exec("getprop bst.windowsFrontend.addr");
        	InputStream s = hoststringprocess.getInputStream();
        	
        	byte[] buf = new byte[1024];
        	while (true) {
        	    int len = s.read(buf);
        	    // read returns -1 at the end of the stream, which ends the loop.
        	    if (len <= 0)
        	        break;
        	    host += new String(buf, 0, len);
        	}
        	hoststringprocess.destroy();
        	if(LogsEnabled())
        		Log.i(TAG,host);
        	return "http://"+host.trim()+"/gpscoordinates";
        }
    }
	
	/**
	 * Reuses one AsyncTask instance. Because an AsyncTask can run only once, a second call makes
	 * execute throw, and the catch below logs it.
	 */
	public void SendRequestForCoordinates(GpsService mService)
	{
		try {
            // Stored before execute so that the background thread can see the service and its stop
            // flag.
            mCallerContext = mService;
            if (asyncHttpClient == null)
            {
            	asyncHttpClient = new AsyncHttpClient();
            }
            asyncHttpClient.execute();
        } catch (Exception e1) 
        {
        	Log.e(TAG,e1.getMessage());
        }   
	}
	
}
