package com.dalnozo.GPS;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GPS implements LocationListener{
	public static GPS create(Context context) {
    	return new GPS(context);  
    }
	
	/**
    * Don't create instance manually. use create instead
    */
	public GPS(Context context) {
		m_context = context;
		// Bound to the main looper so doStart registers updates on a thread with a looper,
		// regardless of the caller's thread.
		m_handler = new Handler(Looper.getMainLooper());
	}
	
    public void setListener(long nListenerPtr){
    	m_nListenerPtr = nListenerPtr;
    }
    
    public boolean start() {
    	boolean bStarted;
        if (m_context == null){
        	bStarted = false;
        } else {
        	m_handler.post(new Runnable() {
    			public void run() {
    				doStart();
    			}
    		});

        	// True only means the start was queued; whether a location service exists is learned
        	// later on the main thread.
        	bStarted = true;
        }
        return bStarted;
    }
    
    private void doStart() {
        // Acquire a reference to the system Location Manager
    	m_locationManager = (LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE);
    	if (m_locationManager != null){
	        // Register the listener with the Location Manager to receive location updates; a
	        // provider the device lacks is skipped, as requesting it throws.
	        if (m_locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
	        	m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	        // Both providers report to the same listener, so fixes of either source are ranked
	        // against each other in isBetterLocation.
	        if (m_locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
	        	m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    	}
    }
    
    public void stop(){
    	// Cleared first so callbacks arriving before removeUpdates takes effect are ignored;
    	// volatile because this runs on another thread than the callbacks.
    	m_nListenerPtr = 0;
    	// A start still waiting for the main thread is dropped, so it cannot register after this stop.
    	m_handler.removeCallbacksAndMessages(null);
    	if (m_locationManager != null){
    		m_locationManager.removeUpdates(this);
    		m_locationManager = null;
    	}
    }
    
    
        
    @Override
    public void onLocationChanged(Location location) {
        // Called when a new location is found by a location provider.
        if(m_nListenerPtr !=0 && location != null) {
        	if(m_bestLocation == null || isBetterLocation(location, m_bestLocation)) {
        		m_bestLocation = location;
                // Degrees scaled to micro-degrees, e.g. 47.376887 becomes 47376887; the cast
                // truncates toward zero.
                m_locationInts[0] = (int) (location.getLatitude() * 1000000);
                m_locationInts[1] = (int) (location.getLongitude() * 1000000);
                // Altitude, speed and accuracy are sent in thousandths of their units; an absent
                // value is sent as Integer.MIN_VALUE.
                m_locationInts[2] = (location.hasAltitude()) ? (int) (location.getAltitude() * 1000) : N_INVALID_LOCATION_VALUE;
                m_locationInts[3] = (location.hasSpeed()) ? (int) (location.getSpeed() * 1000) : N_INVALID_LOCATION_VALUE;
                m_locationInts[4] = (location.hasAccuracy()) ? (int) (location.getAccuracy() * 1000) : N_INVALID_LOCATION_VALUE;
                // The same array is reused for every call, so the native side must copy the values
                // it keeps.
                onLocation(m_nListenerPtr, m_locationInts);
        	}
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
    
    //location updating
    private static final int MIN_TIME_DIFF = 1000 * 60 * 1;
    private static final int N_INVALID_LOCATION_VALUE = Integer.MIN_VALUE;
    
    /**
     * Zero means no listener; updates arriving then are dropped and do not replace the best
     * location.
     */
    private volatile long m_nListenerPtr = 0;
    private LocationManager m_locationManager = null;
    private int[] m_locationInts = new int[5];
    private Handler m_handler = null;
    private Location m_bestLocation = null;
    private final Context m_context;


    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean bIsSignificantlyNewer = timeDelta > MIN_TIME_DIFF;
        // One minute either way is the window within which fixes are compared by accuracy instead
        // of time.
        boolean bIsSignificantlyOlder = timeDelta < -MIN_TIME_DIFF;
        boolean bIsNewer = timeDelta > 0;

        // If it's been more than a minute since the current location, use the new location
        if (bIsSignificantlyNewer) {
            return true;
        // If the new location is more than a minute older, it must be worse
        } else if (bIsSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int nAccuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean bIsLessAccurate = nAccuracyDelta > 0;
        boolean bIsMoreAccurate = nAccuracyDelta < 0;
        // A newer fix from the same provider is still accepted if at most 200 m less accurate.
        boolean bIsSignificantlyLessAccurate = nAccuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (bIsMoreAccurate) {
            return true;
        } else if (bIsNewer && !bIsLessAccurate) {
            return true;
        } else if (bIsNewer && !bIsSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String strProvider1, String strProvider2) {
        if (strProvider1 == null) {
          // Two missing provider names count as the same provider.
          return strProvider2 == null;
        }
        return strProvider1.equals(strProvider2);
    }

    private static native void onLocation(long nListenerPtr, int npLocationInts[]);
}
