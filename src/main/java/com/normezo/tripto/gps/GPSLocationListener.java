/*
 * Turns each location fix into a GeoPoint in microdegrees, keeps one marker overlay for it on the
 * attached MapView, and either recentres the map when tracking or just redraws. The marker overlay
 * is kept as the last entry of the map's overlay list, since both a new fix and
 * updateLocationListener(false) remove whichever overlay is last. setEnabled with a listener arms
 * a notification that the next fix delivers once, through a soft reference the garbage collector
 * may clear.
 */
package com.normezo.tripto.gps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.normezo.tripto.R;
import com.normezo.tripto.interfaces.OnUserPositionListener;
import com.normezo.tripto.overlay.SimpleMapItemizedOverlay;

import java.lang.ref.SoftReference;

public class GPSLocationListener implements LocationListener {
	
	// Location
	protected GeoPoint userPoint;
	protected Context context;
	private MapView mapView;
	private boolean tracking;
	SimpleMapItemizedOverlay<OverlayItem> userOverlay;
	private boolean enabled;
	private boolean _sendNotificationToActivity;
	private SoftReference<OnUserPositionListener> _activity;
	
	
	protected GPSLocationListener (Context c) {
		this.context = c;
		tracking = false;
		mapView = null;
		userOverlay = null;
		enabled = false;
		_sendNotificationToActivity = false;
		_activity = null;
	}
	public void setViewMap(MapView map){
		this.mapView = map;
	}
	/**
	 * Lets go of the map only if it is the one drawn on; another map may have taken its place.
	 */
	public void clearMapView(MapView map){
		if (map != this.mapView) return;
		this.mapView = null;
		this.tracking = false;
		this.userOverlay = null;
	}
	public void onLocationChanged(Location loc) {

		if(loc != null){
			// Retrieve latitude and longitude
			Float lat = new Double(loc.getLatitude() * 1000000).floatValue();
			Float lng = new Double(loc.getLongitude() * 1000000).floatValue();
			this.userPoint = new GeoPoint(lat.intValue(),lng.intValue());
			
			Log.d("GPS:", userPoint.getLatitudeE6()+" +++++ "+
					userPoint.getLongitudeE6());
			if (mapView != null) {
				MapController mapController = this.mapView.getController();
				if (userOverlay != null){
					// Remove, refill and re-add, so the marker overlay keeps its last place in the
					// list for the next fix.
					userOverlay=(SimpleMapItemizedOverlay<OverlayItem>) mapView.getOverlays().remove(mapView.getOverlays().size()-1);
					userOverlay.clear();
					OverlayItem my_overlay = new OverlayItem(userPoint, "", "");
					userOverlay.addOverlay(my_overlay);
					mapView.getOverlays().add(userOverlay);
				}
				else drawUserPosition();
	        	// When tracking, the map is animated to the fix; otherwise invalidate asks for a
	        	// redraw so the moved marker shows.
	        	if (tracking){
	        		mapController.animateTo(userPoint);
	        	}else mapView.invalidate();
	        	
			}
			if (enabled) {
				if ((_activity != null)&&(_sendNotificationToActivity)){
					// Cleared before the call, so each arming delivers at most one update; if the
					// listener has already been collected, the update is dropped.
					_sendNotificationToActivity = false;
					if (_activity.get()!=null)
						_activity.get().onUserPositionUpdated(userPoint);
				}
			}
		}
	}
	public void onProviderDisabled(String provider) {
	
	}

	public void onProviderEnabled(String provider) {
	
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	
	}
	public void drawUserPosition(){
		if ((userPoint != null)&&(mapView != null)){
			
			Drawable drawable = context.getResources().getDrawable(R.drawable.my_position_icon);
			// create overlay
			userOverlay = new SimpleMapItemizedOverlay<OverlayItem>(drawable,mapView);
			OverlayItem my_overlay = new OverlayItem(userPoint, "", "");
			userOverlay.addOverlay(my_overlay);
			
			mapView.getOverlays().add(userOverlay);
		}
	}
	public void updateLocationListener (boolean update) {
		if (update) {
			if ((userOverlay== null)&&(mapView != null))drawUserPosition();
		} else {
			// This also assumes the user overlay is last. userOverlay is dropped with it, so a later
			// update(true) or fix draws it again.
			if ((userOverlay!= null)&&(mapView != null))mapView.getOverlays().remove(mapView.getOverlays().size()-1);
			userOverlay = null;
		}
	}
	public void setTracking (boolean track) {
		// Tracking can only be turned on while a map is attached; without one it is forced false,
		// so setViewMap must come first.
		if (mapView != null){
			this.tracking = track;
			if ((userPoint != null)&&(this.tracking)){
				mapView.getController().animateTo(userPoint);
			}
		}
		else {
			this.tracking = false;
		}
		
	}
	public boolean getTracking () {
		return tracking;
	}
	
	public void setEnabled (boolean enable, OnUserPositionListener listener) {
		// A null listener only disarms the pending notification and leaves enabled and the old
		// reference as they were; with a listener, a known position is sent at once and the flag
		// stays armed for the next fix as well.
		if (listener== null)
			_sendNotificationToActivity = false;
		else {
			_activity = new SoftReference<OnUserPositionListener> (listener);
			_sendNotificationToActivity = enable;
			
			enabled = enable;
			if ((userPoint != null)&&(enabled)){
				if (_activity.get()!=null)
					_activity.get().onUserPositionUpdated(userPoint);
			}
		}
	}
	
	public boolean isReady(){
		return (userPoint != null);
	}
	public boolean getEnabled () {
		return enabled;
	}
}
