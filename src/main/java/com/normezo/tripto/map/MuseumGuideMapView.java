/*
 * Base map activity that puts a map with a GPS-tracking button inside one tab of the app. onCreate
 * reads the tab index and the application object. initMap runs setupGPS, finds the MapView, hands
 * it to the shared GPS service and shows a toast. Subclasses build markers with the
 * createOverlayWithLocation overloads, each of which wraps one item in its own overlay. The GPS
 * button toggles the service's tracking flag. onDestroy detaches the map from the service and
 * empties its overlays and the icon list before the framework teardown.
 */
package com.normezo.tripto.map;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.normezo.tripto.R;
import com.normezo.tripto.activity.builder.TourApplication;
import com.normezo.tripto.gps.GPSservice;
import com.normezo.tripto.model.Bookmark;
import com.normezo.tripto.model.MapIcon;
import com.normezo.tripto.overlay.CustomOverlayItem;
import com.normezo.tripto.overlay.SimpleMapItemizedOverlay;
import com.normezo.tripto.overlay.TourMapItemizedOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity for the map views.
 *
 */
public class MuseumGuideMapView extends MapActivity implements View.OnClickListener {

	protected MapView mapView;
	private ArrayList<MapIcon> icons;
	private Float lat;//lat and lng of the map center
	private Float lng;//lat and lng of the map center

	protected Bookmark bookmark = null;


	private GeoPoint userPoint;
	protected TourApplication application;
	protected ProgressDialog progressDialog;
	protected GPSservice gpsService;

	/**
	 * Defaults to -1 when the intent carries no "tab_index" extra. It is passed to getActionGroup
	 * and to every tour overlay.
	 */
	protected int tabindex;//index of the tab within the tourActionGroup

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabindex=getIntent().getIntExtra("tab_index", -1);
		application = (TourApplication)getApplication();

	}

	/**
	 * Needs a layout holding btnGPS, so call it only after setContentView. The GPS service comes
	 * from the application, so its tracking flag outlives this activity, and the button image is
	 * set to match it.
	 */
	public void setupGPS(){

		gpsService=application.getGPSservice(); 
		gpsService.setActivityContext(application.getActionGroup(tabindex)); // the context is the group
		ImageView btnGPS = (ImageView)findViewById(R.id.btnGPS);
		btnGPS.setVisibility(View.VISIBLE);
		btnGPS.setOnClickListener(this);
		if(gpsService.getTracking()){ //if some action group has already set the tracking=true
			btnGPS.setImageDrawable(getResources().getDrawable(R.drawable.gps_selected));
		} else{
			btnGPS.setImageDrawable(getResources().getDrawable(R.drawable.gps));
		}
	}

	/**
	 * The dialog is attached to the tab's action group rather than to this activity and can be
	 * cancelled by the user. Calling with false requires an earlier call with true, because
	 * progressDialog starts out null.
	 */
	protected void showProgress(boolean show) {
		if (show){
			progressDialog = ProgressDialog.show(((TourApplication)getApplication()).getActionGroup(tabindex),"",getResources().getString(R.string.waiting_map), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					progressDialog.dismiss();
				}
			});
		}else{
			progressDialog.dismiss();
		}
	}

	/**
	 * note: in extending classes, always invoke initMap first, then addicons and set map center and more stuff
	 */
	public void initMap(){   

		// Must come first: it assigns gpsService, which is used two lines below.
		setupGPS();

		mapView = (MapView)findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		gpsService.setViewMap(mapView);

		Toast.makeText(getMapView().getContext(), getResources().getString(R.string.map_toast), Toast.LENGTH_LONG).show();

	}

	/**
	 * Marker with an empty title and snippet and nid -1, held in a SimpleMapItemizedOverlay that
	 * is not tied to a tab.
	 */
	protected SimpleMapItemizedOverlay<CustomOverlayItem> createOverlayWithLocation(GeoPoint point,Drawable icon){
		SimpleMapItemizedOverlay<CustomOverlayItem> overlay1 = new SimpleMapItemizedOverlay<CustomOverlayItem>(icon,mapView);
		CustomOverlayItem overlayitem = new CustomOverlayItem(point,"","",-1);
		overlay1.addOverlay(overlayitem);
		return overlay1;
	}

	/**
	 * The tour overlay gets the application and tab index, and its item has a title and snippet
	 * but no nid.
	 */
	protected ItemizedOverlay<CustomOverlayItem> createOverlayWithLocation(GeoPoint point,Drawable icon,String title,String snippet){
		TourMapItemizedOverlay<CustomOverlayItem> overlay1 = new TourMapItemizedOverlay<CustomOverlayItem>(icon,mapView,(TourApplication)getApplication(),tabindex);
		CustomOverlayItem overlayitem = new CustomOverlayItem(point,title,snippet);
		overlay1.addOverlay(overlayitem);
		return overlay1;
	}

	/**
	 * Same as the previous overload, but the item also carries the nid.
	 */
	protected ItemizedOverlay<CustomOverlayItem> createOverlayWithLocation(GeoPoint point,Drawable icon,int nid,String title,String snippet){
		TourMapItemizedOverlay<CustomOverlayItem> overlay1 = new TourMapItemizedOverlay<CustomOverlayItem>(icon,mapView,(TourApplication)getApplication(),tabindex);
		CustomOverlayItem overlayitem = new CustomOverlayItem(point,title,snippet,nid);
		overlay1.addOverlay(overlayitem);
		return overlay1;
	}

	/**
	 * Like the nid overload, with iter passed on to the overlay's constructor.
	 */
	protected ItemizedOverlay<CustomOverlayItem> createOverlayWithLocation(GeoPoint point,Drawable icon,int nid,int iter, String title,String snippet){
		TourMapItemizedOverlay<CustomOverlayItem> overlay1 = new TourMapItemizedOverlay<CustomOverlayItem>(icon,mapView,(TourApplication)getApplication(),tabindex,iter);
		CustomOverlayItem overlayitem = new CustomOverlayItem(point,title,snippet,nid);
		overlay1.addOverlay(overlayitem);
		return overlay1;
	}

	/**
	 * Required by MapActivity; it reports that no route is drawn.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}



	public MapView getMapView() {
		return mapView;
	}
	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}
	public Float getLat() {
		return lat;
	}
	public void setLat(Float lat) {
		this.lat = lat;
	}
	public Float getLng() {
		return lng;
	}
	public void setLng(Float lng) {
		this.lng = lng;
	}
	public ArrayList<MapIcon> getIcons() {
		return icons;
	}
	/**
	 * Keeps a shallow copy made with clone, so later changes to the caller's list are not seen
	 * here. A null argument throws.
	 */
	@SuppressWarnings("unchecked")
	public void setIcons(ArrayList<MapIcon> icons) {
		this.icons = (ArrayList<MapIcon>)icons.clone();
	}
	/**
	 * Returns the MapView's live overlay list, so mapView must already be set by initMap.
	 */
	public List<Overlay> getOverlays(){
		return mapView.getOverlays();
	}



	/**
	 * Flips the shared tracking flag, then reads it back to choose the button image.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnGPS){
			gpsService.setTracking(!gpsService.getTracking());
			ImageView btnGPS = (ImageView)v;
			if (gpsService.getTracking()){
				Log.d("GPS: ", "true");
				btnGPS.setImageDrawable(getResources().getDrawable(R.drawable.gps_selected));
			}
			else{
				Log.d("GPS: ", "false");
				btnGPS.setImageDrawable(getResources().getDrawable(R.drawable.gps));
			}
		}		
	}


	@SuppressWarnings("unchecked")
	@Override
	public void onDestroy() {
		Log.d(this.getClass().getName(), "onDestroy Activity");
		mapView.destroyDrawingCache();
		mapView.removeAllViews();

		// Detaches this map from the shared GPS service so it no longer holds the destroyed view.
		gpsService.clearMapView(mapView);

		// clear the tour overlays before releasing the map
		if (mapView != null && mapView.getOverlays()!=null){
			for (int i=0; i<getOverlays().size(); i++){
				// Matches on the class's simple name, so any overlay class whose name contains
				// this text is cleared too.
				if (getOverlays().get(i).getClass().getSimpleName().contains("TourMapItemizedOverlay")){
					((TourMapItemizedOverlay<CustomOverlayItem>)getOverlays().get(i)).clear();
				}
			}
			mapView.getOverlays().clear();
		}
		if(icons != null)
			icons.clear();

		System.gc();
		super.onDestroy();
	}
}
