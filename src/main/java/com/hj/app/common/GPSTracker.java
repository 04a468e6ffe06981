/*
 * Looks up a position once at construction, preferring the network provider and asking GPS only
 * when that gave no last-known fix. Both paths register this object for updates at most every
 * 600000 ms or 50 m of movement. Each update replaces the stored location and calls MainActivity's
 * instance. The listener stays attached until stopUsingGPS runs. It takes its Context from the
 * constructor, and onBind returns null.
 */
package com.hj.app.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.hj.app.home.MainActivity;

public class GPSTracker extends Service implements LocationListener {
 
    Location location;
    /**
     * Set only from last-known fixes in getLocation; onLocationChanged updates location but not
     * these two fields.
     */
    double latitude;
    double longitude;
    protected LocationManager locationManager;

    boolean isGpsEnabled = false;
    boolean isNetworkEnabled = false;
    /**
     * Becomes true as soon as either provider is enabled, even if no fix was obtained.
     */
    boolean canGetLocation = false;
 
    private final Context context;
    
    public GPSTracker(Context context) {
        this.context = context;
        getLocation();
    }
    
    public Location getLocation() {
        try {
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
 
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            
            if (!isGpsEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {
                this.canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                	// Either fine or coarse permission is enough for the network provider.
                	if (locationManager != null && (ActivityCompat.checkSelfPermission(context,
										android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
										ActivityCompat.checkSelfPermission(context,
													android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000, 50, this);
                		this.location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
 
                // if GPS Enabled get lat/long using GPS Services
                if (isGpsEnabled) {
                	// GPS is only asked when the network provider gave nothing, so a network fix,
                	// even an old one, wins over GPS.
                	if (this.location == null) {
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000, 50, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (locationManager != null) {
							location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
 
        // Any exception, such as a SecurityException from a request, is swallowed. The result may
        // then be null, or whatever was set before the failure.
        return location;
    }

    /** Stops the updates that getLocation asked for; the screen that made the tracker calls it at its end. */
    public void stopUsingGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }
    
    @Override
    public void onLocationChanged(Location location) {
    	this.location = location;
    	// A null fix still overwrites the stored location but triggers no notification;
    	// MainActivity is only called when its instance is non-null.
    	if (this.location != null && MainActivity.getInstance() != null) {
			MainActivity.getInstance().updateGpsLocation();
		}
    }
 
    @Override
    public void onProviderDisabled(String provider) {
    }
 
    @Override
    public void onProviderEnabled(String provider) {
    }
 
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
 
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
