package com.normezo.tripto.gps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.normezo.tripto.R;
import com.normezo.tripto.interfaces.OnUserPositionListener;

/**
 * Wraps LocationManager for the listener above. When the needed provider is off, it asks the user
 * through a dialog to open the location settings.
 */
public class GPSservice extends GPSLocationListener {
	
	
	private LocationManager locationManager;
	/**
	 * Minimum interval in milliseconds and minimum distance in metres given to
	 * requestLocationUpdates.
	 */
	private static int time_GPS = 1000;
	private static int meters_GPS = 1;
	private static int time_NETWORK = 1000;
	private static int meters_NETWORK = 1;
	
	private Context activityContext;
	
	public GPSservice (LocationManager locationMgr,Context context) {
		super(context);	
		this.locationManager = locationMgr;
		activityContext = null;
		
		Location loc = null;
		
		// Only the last GPS fix seeds the position. With GPS off or no fix yet, userPoint stays
		// null and isReady is false until the first update.
		if (isGPSProviderEnabled()){
			Log.d("GPS:", "GPS Active");
			loc = locationManager.getLastKnownLocation(
					LocationManager.GPS_PROVIDER);
		}
		else Log.d("GPS:", "GPS Off");
		
		// Retrieve latitude and longitude
		if(loc != null){
			Float lat = new Double(loc.getLatitude() * 1000000).floatValue();
			Float lng = new Double(loc.getLongitude() * 1000000).floatValue();
			userPoint = new GeoPoint( lat.intValue(),lng.intValue());
			Log.d("GPS:", lat.intValue()+"+++++"+
					lng.intValue());
		}
		else {
			userPoint = null;
		}
		
	}
	/**
	 * Set the context of the current activity
	 * */
	public void setActivityContext(Context context){
		activityContext = context;
	}
	
	/**
	 *  Check that the GPS provider is enabled for tracking,
	 *  otherwise ask the user to enable it
	 * */
	public boolean initTrackingListener(){
		boolean result = false;
		
		// Without an activity context no dialog can be shown, so this returns false even when GPS
		// is on. Callers therefore also check isGPSProviderEnabled.
		if (activityContext != null){
			if (!isGPSProviderEnabled()){
				Log.d("GPS:", "GPS Off");
				buildAlertMessageNoProvider(0);
			}
			else {
				result = true;
			}
			
		}
		return result;
	}
	
	/**
	 *   Check that the GPS or Network provider is enabled,
	 *   otherwise ask the user to enable one
	 * */
	
	public boolean initPOIListListener(){
		boolean result = false;
		
		if (activityContext != null){
			if ((!isGPSNetworkProviderEnabled())){
				Log.d("NETWORK & GPS:", "NETWORK  & GPS Off");
				buildAlertMessageNoProvider(1);
			}
			else {
				result = true;
			}
			
		}
		return result;
	}
	/**
	 * 
	 * Check if GPS provider is enabled and available
	 * */
	public boolean isGPSProviderEnabled () {
		return locationManager.isProviderEnabled(
				LocationManager.GPS_PROVIDER);
	}
	/**
	 * 
	 * Check for availability of GPS or Network  enabled as providers 
	 * */
	public boolean isGPSNetworkProviderEnabled () {
		return locationManager.isProviderEnabled(
				LocationManager.GPS_PROVIDER)||locationManager.isProviderEnabled(
				LocationManager.NETWORK_PROVIDER);
	}
	/**
	 * 
	 * Retrieve the last know position**/
	public GeoPoint getUserLocation () {
		return userPoint;
	}
	/**
	 * updateLocationListener
	 * 
	 * This method activates/deactivates the GPS and/or Network Provider
	 * 
	 * */
	public void updateLocationListener (boolean update) {
		// Both providers deliver to this same listener, so fixes from either one reach
		// onLocationChanged. removeUpdates stops both at once.
		super.updateLocationListener(update);
		if (update) {	
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 
					time_NETWORK, meters_NETWORK, this);
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 
					time_GPS, meters_GPS, this);
			
		} else {
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * setTracking
	 * 
	 * Enable/Disable location tracking   
	 * */
	public void setTracking (boolean track) {
		
		// With GPS off, the dialog may be shown and nothing changes; tracking keeps its previous
		// state.
		if (initTrackingListener()||isGPSProviderEnabled()){
			updateLocationListener (true);
			super.setTracking(track);
		}	
	}
	
	
	/**
	 * setEnabled
	 * 
	 * Enables/disables notifying the listener of the user's position;
	 * disabled again when no provider is available.
	 * */
	
	public void setEnabled (boolean enable,OnUserPositionListener listener) {
		super.setEnabled(enable,listener);
		// With an activity context, network alone is enough; without one, only GPS counts. Updates
		// are requested even when enable is false.
		if (initPOIListListener()||isGPSProviderEnabled()){
			updateLocationListener (true);
			
		}
		else {
			// No usable provider, so the listener is not notified.
			super.setEnabled (false,listener);	
		}
		
	}
	
	public boolean hardwareEnabled(){
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)||
				locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	/*
	 * Launch the Hardware option system menu  
	 * of the GPS and/o Network providers
	 * */
	private void launchGPSOptions(){
		
	    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    // Only reached from the dialog, which is built only when activityContext is set.
	    activityContext.startActivity(intent);
	 
	}
	/**
	 * buildAlertMessageNoProvider
	 * 
	 * Construct a dialog
	 * in which you can choose if  
	 * activate the hardware module of the GPS and/or network
	 * 
	 * */
	private void buildAlertMessageNoProvider(int type) {
		
		String text = "";
		// 0 gives the GPS-only message and 1 the GPS-or-network message. Any other value leaves
		// the text empty.
		if (type == 0)
			text= context.getResources().getString(R.string.gps_toast);
		else if (type == 1)	
			text= context.getResources().getString(R.string.gps_network_toast);
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
	    // Not cancelable, so the user must answer. Yes opens the location settings and no only
	    // dismisses; the caller has already received false.
	    builder.setMessage(text)
	           .setCancelable(false)
	           .setPositiveButton(context.getResources().getString(R.string.but_yes), 
	        		   new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    launchGPSOptions();
	               }
	           })
	           .setNegativeButton(context.getResources().getString(R.string.but_no), 
	        		   new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
}
