/*
 * Shows one news event as a marker on the map. onCreate loads the event named by the "index" extra
 * and sets up the header buttons and an optional bookmark. It then runs the base initMap, shows
 * the progress dialog and starts DownloadFilesTask. The task's background step calls the
 * overriding initMap, which fetches the marker image, adds the overlay and centres the map.
 * onPostExecute then starts the GPS tracking listener and hides the dialog. The detail and list
 * buttons set News.view_index and go back in the tab's action group.
 */
package com.normezo.tripto.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.normezo.tripto.R;
import com.normezo.tripto.activity.News;
import com.normezo.tripto.download.ContentDownloader;
import com.normezo.tripto.json.JsonParser;
import com.normezo.tripto.model.Event;
import com.normezo.tripto.model.MapIcon;
import com.normezo.tripto.utils.ImageScaler;
import com.normezo.tripto.utils.Point;

import java.util.ArrayList;

public class NewsMapView extends MuseumGuideMapView implements View.OnClickListener{
	
	/**
	 * One per instance, so another instance's onDestroy does not stop this one's loading. onCreate
	 * resets it and onDestroy sets it.
	 */
	private boolean threadStop=false;
	/**
	 * Shadows the base class field; both are read from the same "tab_index" extra, so they hold
	 * the same value.
	 */
	private int tabindex;
	private int currentNid;
	private String currentTitle=null;
	Event event;
	DownloadFilesTask task=null;

 	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(this.getClass().getName(), "onCreate Activity");
		setContentView(R.layout.map_news);

		tabindex=getIntent().getIntExtra("tab_index", -1);
		currentNid = getIntent().getIntExtra("index", -1);
		event = JsonParser.getEvent(currentNid);

		currentTitle=getIntent().getStringExtra("title");

		// Only an event with contents gets the header that adds a list button; otherwise the
		// layout's own header stays.
		if(event.getContents()!=null && event.getContents().size() > 0) {
			LinearLayout header=(LinearLayout) findViewById(R.id.headerLayout);
			header.removeAllViews();
			getLayoutInflater().inflate(R.layout.header_news_list_map, header);
			Button detailView=(Button) findViewById(R.id.detailView);
			detailView.setOnClickListener(this);
			Button listView=(Button) findViewById(R.id.listView);
			listView.setOnClickListener(this);
		}

		// Looked up again because the header may have just been re-inflated, which replaced the
		// earlier button.
		Button detailView=(Button) findViewById(R.id.detailView);
		detailView.setBackgroundResource(R.drawable.pois_details);
		detailView.setOnClickListener(this);
		Button mapView=(Button) findViewById(R.id.mapView);
		mapView.setBackgroundResource(R.drawable.pois_mapview_s);
		
		// When the extra is absent, bookmark stays null and initMap centres the map on the event
		// itself.
		String bookmark_idx = getIntent().getStringExtra("bookmark_idx");
        if (bookmark_idx != null){
        	bookmark=application.bookmarksMapCategory.get(bookmark_idx);
        }

		threadStop=false;		
		// Calls the base version explicitly (GPS button, MapView lookup). The override, which
		// downloads the image, runs later in the task.
		super.initMap();// base map setup, including the GPS button
		showProgress(true);
				
		task = new DownloadFilesTask(this);
		task.execute();

	}

	private class DownloadFilesTask extends AsyncTask<Void, Integer, Integer> {

		Context context;

		private DownloadFilesTask(Context context){
			this.context=context;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			
			// Resolves to NewsMapView.initMap, so the image download and overlay setup happen off
			// the UI thread.
			initMap();
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d("DownloadFilesTask", "onPostExecute");
			// Started only after the markers are placed and the map is centred.
			gpsService.initTrackingListener();
			showProgress(false);		
		}
	}


	@Override
	public void initMap() {

		ArrayList<MapIcon> mapIconCategory = new ArrayList<MapIcon>();
		Drawable itemPlace = null;

		// The list always holds exactly one icon, the event's, so getIcons().get(0) below is that
		// event.
		mapIconCategory.add(event.createMapIcon());
		setIcons(mapIconCategory); 

		for (MapIcon mapIcon : mapIconCategory) {
			// onDestroy sets this flag, so the loop stops before touching a map that is being torn
			// down.
			if(threadStop) return; //exit as soon as the activity has been destroyed
			GeoPoint geoPoint = mapIcon.getPoint();
			String url=mapIcon.getUrl();
			//set the image thumb
			if (url!=null){
				// Tries the cached copy in the channel directory. A found image is resized
				// relative to icon_map; otherwise icon_map itself is used.
				itemPlace = (Drawable) ContentDownloader.cacheItem(this,url,application.getChannelDir());
				if(itemPlace != null){
					itemPlace = ImageScaler.resizeImage(this, itemPlace, R.drawable.icon_map,false,getWindowManager());
				}
				else{
					itemPlace = getResources().getDrawable(R.drawable.icon_map);
				}
			} else {
				itemPlace = getResources().getDrawable(R.drawable.icon_map);
			}
			//add the current overlay
			getOverlays().add(createOverlayWithLocation(geoPoint,itemPlace));		

			// cleanup
			System.gc();
		}

		gpsService.drawUserPosition(); 

		// A bookmark's stored centre and zoom take precedence; without one the map centres on the
		// event at zoom 16.
		if (bookmark!=null){
			Point center=bookmark.getCenter();
			getMapView().getController().animateTo(new GeoPoint(center.x,center.y));
			getMapView().getController().setZoom(bookmark.getZoomLevel());
		}
		else{
			getMapView().getController().animateTo(getIcons().get(0).getPoint());
			getMapView().getController().setZoom(16);
		}

	}

	@Override
	public void onClick(View v) {
		// The base class handles the GPS button; only the two header buttons are handled here.
		super.onClick(v);
		
		if (v.getId() == R.id.detailView){
			// Sets the static view mode (1 for detail, 2 for list) before popping back, so the
			// previous screen can read it.
			News.view_index=1;
			application.getActionGroup(tabindex).back();
		}
		else if (v.getId() == R.id.listView){
			News.view_index=2;
			application.getActionGroup(tabindex).back();
		}
	}

	@Override
	public void onDestroy() {
		// Set before cancelling, so an initMap loop already running exits at its next check.
		threadStop = true;
		if (progressDialog!=null)
		progressDialog.dismiss();
		if (task!=null)
			task.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();	
	}

	public void prepareDialog(){

	}

}
