/*
 * Lists the channel's bookmarks in one of two views, points of interest or map entries, switched
 * by the poiView and mapView buttons. Each switch shows a loading row and starts a
 * DownloadFilesTask. The task rebuilds bookmarks or mapbookmarks off the UI thread from the
 * application's bookmark maps and then installs a ListBookmarkItem adapter. The application's
 * Updated flags decide when a list is rebuilt: all are set true in onCreate, and onPostExecute
 * clears the POI flag or the map POI flag. _loaded is false while a task runs, so row taps are
 * ignored until the matching list is in place.
 */
package com.normezo.tripto.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.normezo.tripto.R;
import com.normezo.tripto.activity.Categories;
import com.normezo.tripto.activity.Poi;
import com.normezo.tripto.activity.builder.TourApplication;
import com.normezo.tripto.map.DetailMapView;
import com.normezo.tripto.map.LocationMapView;
import com.normezo.tripto.model.Bookmark;
import com.normezo.tripto.utils.listitem.ListBookmarkItem;
import com.normezo.tripto.utils.listitem.ListProgressItem;

import java.util.ArrayList;

public class BookmarkFragment extends ListFragment implements View.OnClickListener{

	private ListBookmarkItem adapter;
	private TourApplication application;

	/**
	 * Static and shared by all instances; each onCreate overwrites it with the latest activity.
	 */
	public static Context context;
	private ArrayList<Bookmark> bookmarks;
	private ArrayList<Bookmark> mapbookmarks;
	
	Button tripView;
	Button mapView;
	Button poiView;
	ListView list;
	private RelativeLayout ll;	
	/**
	 * setPoiList and setMapList compare against this to decide whether to restyle the buttons, and
	 * set it before starting their task.
	 */
	view_type_d viewType;

	/**
	 * Cleared by each DownloadFilesTask constructor and set by its onPostExecute; onListItemClick
	 * does nothing while it is false.
	 */
	boolean _loaded;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (TourApplication) getActivity().getApplication();
		context = getActivity();
		bookmarks = null;
		// All three flags start true, so the first setPoiList or setMapList call always rebuilds
		// its list.
		application.bookmarksMapPoiUpdated = application.bookmarksMapCategoryUpdated = application.bookmarksPoiUpdated=true;
		viewType = view_type_d.POI;
		_loaded = false;		
		
		// The POI view is the default, so its list starts loading as soon as the fragment is
		// created.
		DownloadFilesTask d = new DownloadFilesTask(getActivity()
				.getLayoutInflater(), 0);
		d.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		if (container == null) {
			// no containing frame, so there is no view hierarchy to create
			return null;
		}

		ll = (RelativeLayout) inflater.inflate(R.layout.bookmark, container,
				false);
		
		// getCurrentChannel must not be null here. Only channels with itineraries get the header
		// with a trip button, so tripView stays null otherwise and the view setters check for
		// that.
		if (application.getCurrentChannel().hasItineraries()) {
			LinearLayout title = ((LinearLayout) ll
					.findViewById(R.id.headerLayout));
			title.removeAllViews();
			inflater.inflate(R.layout.header_bookmark_trips, title);
			tripView = (Button) ll.findViewById(R.id.tripView);
			tripView.setOnClickListener(this);
		} 
		mapView=(Button)ll.findViewById(R.id.mapView);
		mapView.setOnClickListener(this);
		poiView=(Button)ll.findViewById(R.id.poiView);
		poiView.setOnClickListener(this);

		return ll;
	}

	public void updateList() {
		Log.d(getClass().getName(), "updateList");
		if (viewType == view_type_d.POI)
			setPoiList();
		else if (viewType == view_type_d.MAP)
			setMapList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateList();
	}
	
	public void setPoiList() {
		Log.d(getClass().getName(), "setPoiList");
		// A rebuild happens when the POI data has changed or when switching from the map view;
		// e.g. a second tap on POI with nothing new does nothing.
		if (application.bookmarksPoiUpdated || viewType!=view_type_d.POI) {
			
			ListProgressItem progressAdapter=new ListProgressItem(getActivity(),
					R.layout.list_row_loading,
					getActivity().getLayoutInflater());
			
			// The loading row replaces the current list until the task's onPostExecute installs
			// the real adapter.
			setListAdapter(progressAdapter);
			if (viewType!=view_type_d.POI) {								
				//change bookmark view buttons
				poiView.setBackgroundResource(R.drawable.pois_details_s);
				mapView.setBackgroundResource(R.drawable.pois_mapview);
				if (tripView != null)
					tripView.setBackgroundResource(R.drawable.pois_listview);				
			}
			viewType = view_type_d.POI;
			
			DownloadFilesTask d = new DownloadFilesTask(getActivity().getLayoutInflater(), 0);
			d.execute();
		}
	}
	
	public void setMapList(){
		Log.d(getClass().getName(), "setMapList");
		// Same rule as setPoiList, except that either map flag triggers a rebuild.
		if(application.bookmarksMapPoiUpdated || viewType!=view_type_d.MAP || application.bookmarksMapCategoryUpdated){
			ListProgressItem progressAdapter=new ListProgressItem(getActivity(),
					R.layout.list_row_loading,
					getActivity().getLayoutInflater());
			
			setListAdapter(progressAdapter);
			if (viewType!=view_type_d.MAP) {
				poiView.setBackgroundResource(R.drawable.pois_details);
				mapView.setBackgroundResource(R.drawable.pois_mapview_s);
				if (tripView != null)
					tripView.setBackgroundResource(R.drawable.pois_listview);				
			}
			viewType = view_type_d.MAP;
			
			DownloadFilesTask d = new DownloadFilesTask(getActivity().getLayoutInflater(), 1);
			d.execute();
		}
	}
	
	private void loadListIconsPoi(){
		// Runs on the background thread. The list is refilled only while bookmarksPoiUpdated is
		// set; otherwise the previous contents are kept.
		if(bookmarks==null)
			bookmarks=new ArrayList<Bookmark>();
		if(application.bookmarksPoiUpdated){
			bookmarks.clear();
			if(application.bookmarks==null||application.bookmarks.isEmpty())
				return;
			// Keeps only entries whose isPoi is true, in the map's iteration order.
			for(Bookmark b: application.bookmarks.values())
				if(b.isPoi())
					bookmarks.add(b);
			return;
		}
	}
	
	private void loadListIconsMap(){
		if(mapbookmarks==null)
			mapbookmarks=new ArrayList<Bookmark>();
		if(application.bookmarksMapCategoryUpdated ||  application.bookmarksMapPoiUpdated){
			mapbookmarks.clear();
			// Map POI entries come first and category entries follow, so row positions in
			// onListItemClick index into that order.
			if(!application.bookmarksMapPoi.isEmpty()){
				mapbookmarks=new ArrayList<Bookmark>(application.bookmarksMapPoi.values()); 
			}
			if(!application.bookmarksMapCategory.isEmpty())
				mapbookmarks.addAll(new ArrayList<Bookmark>(application.bookmarksMapCategory.values()));
		}
	}

	//handle item selection
	public void onListItemClick (ListView lv, View v, int iconId, long l) {
		Intent myIntent = null;
		// iconId is the row position; it indexes the list the current adapter was built from.
		if(_loaded){
	
			if (viewType == view_type_d.POI) {
				myIntent = new Intent(getActivity(), Poi.class);
				myIntent.putExtra("ActivityID", Poi.class.getSimpleName());
				myIntent.putExtra("index",bookmarks.get(iconId).getNid());
			} else if (viewType == view_type_d.MAP) {
				// A map POI row opens DetailMapView with its nid; any other map row opens
				// LocationMapView, with its category passed as bookmark_idx.
				if (mapbookmarks.get(iconId).isMapPoi()) {
					myIntent = new Intent(getActivity(), DetailMapView.class);
					myIntent.putExtra("ActivityID", DetailMapView.class.getSimpleName());
					
					myIntent.putExtra("index", mapbookmarks.get(iconId).getNid());
					myIntent.putExtra("bookmark_idx", mapbookmarks.get(iconId).getNid());
					myIntent.putExtra("category", mapbookmarks.get(iconId).getCategory());
				} else {
					myIntent = new Intent(getActivity(), LocationMapView.class);
					myIntent.putExtra("ActivityID", LocationMapView.class.getSimpleName());				
					myIntent.putExtra("category",mapbookmarks.get(iconId).getCategory());
					myIntent.putExtra("bookmark_idx", mapbookmarks.get(iconId).getCategory());
				}
			}
					
			// The activity must be Categories; the intent is shown inside the action group of its
			// current tab.
			application.getActionGroup(((Categories)getActivity()).tabindex).groupView(myIntent, false);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.poiView)
			setPoiList();
		else if(v.getId()==R.id.mapView)
			setMapList();
	}

	enum view_type_d {
		POI, MAP
	}
	
	private class DownloadFilesTask extends AsyncTask<Void, Integer, Integer> {
		LayoutInflater inflater;
		int type; // type=0 poi bookmark list, type=1 map bookmark list
	
		private DownloadFilesTask(LayoutInflater inflater, int t) {
			this.inflater = inflater;
			type = t;
			_loaded = false;
		}
	
		@Override
		protected Integer doInBackground(Void... params) {
			if(type==0)
				loadListIconsPoi();
			else
				loadListIconsMap();			
	
				return 1;
		}
	
		protected void onPostExecute(Integer result) {
			
			Log.d("DownloadFilesTask", "onPostExecute");
			// A fragment the user has left has no activity; the next resume loads the list again.
			if(getActivity()==null)
				return;
			// Type 0 clears only the POI flag, and type 1 clears bookmarksMapPoiUpdated while
			// leaving bookmarksMapCategoryUpdated set.
			if(type==0){
				setListAdapter(new ListBookmarkItem(getActivity(), R.layout.list_row_bookmark, getActivity().getLayoutInflater(),bookmarks,application.getChannelDir(),0));
				application.bookmarksPoiUpdated=false;
			}else{
				setListAdapter(new ListBookmarkItem(getActivity(), R.layout.list_row_bookmark, getActivity().getLayoutInflater(),mapbookmarks,application.getChannelDir(),1));
				application.bookmarksMapPoiUpdated=false;
			}	
			_loaded = true;
		}
	}
}
