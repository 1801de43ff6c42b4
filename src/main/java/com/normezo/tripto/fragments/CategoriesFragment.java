/*
 * Shows the channel's categories, read from a JSON file by JsonParser.getCategories, and opens
 * StartApp for a tapped category inside the current tab's action group. onCreate parses once on
 * the UI thread. Both onCreate and onResume then start a DownloadFilesTask, which calls
 * loadListIcons off the UI thread and either installs a ListCategoryItem adapter or shows the
 * no-content text. The view starts with a loading row and the no-content text hidden. _loaded
 * becomes true only once an adapter is set, which both stops further parsing and enables row taps.
 */
package com.normezo.tripto.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.normezo.tripto.R;
import com.normezo.tripto.activity.Categories;
import com.normezo.tripto.activity.StartApp;
import com.normezo.tripto.activity.builder.TourApplication;
import com.normezo.tripto.json.JsonParser;
import com.normezo.tripto.model.Category;
import com.normezo.tripto.utils.listitem.ListCategoryItem;
import com.normezo.tripto.utils.listitem.ListProgressItem;

import java.util.Map;

public class CategoriesFragment extends ListFragment  {


	private ListCategoryItem adapter;
	private TourApplication application;

	public static Context context;
	private Category[] categories;

	private String[] menu_text;
	
	private String[] menu_icon;
	private boolean _loaded;
	
	ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (TourApplication) getActivity().getApplication();
		context = getActivity();
		_loaded=false;
		loadListIcons();
	
		 DownloadFilesTask t=new DownloadFilesTask(getActivity().getLayoutInflater());
		 t.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts a new task; once _loaded is true the task skips parsing and rebuilds
		// the adapter from the stored categories.
		DownloadFilesTask t = new DownloadFilesTask(getActivity().getLayoutInflater());
		t.execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			// no containing frame, so there is no view hierarchy to create
			return null;
		}

		RelativeLayout rl =(RelativeLayout) inflater.inflate(R.layout.categories, container, false);

		ListProgressItem progressAdapter=new ListProgressItem(getActivity(),
				R.layout.list_row_loading,
				getActivity().getLayoutInflater());
		
		setListAdapter(progressAdapter);
		rl.findViewById(R.id.tv_no_content).setVisibility(View.GONE);
		
		return rl;

	}
	
	/**
	 * Returns true without parsing once _loaded is set. Otherwise it parses the file on every
	 * call, fills categories in the map's value order, and returns false when the parser gives
	 * null.
	 */
	private Boolean loadListIcons(){
		
		if(_loaded==true)
			return true;
		
		//get categories from the json file
		Map<String, Category> mapcategories = JsonParser.getCategories(getActivity(),getResources().getString(R.string.json_file_categories));
		if(mapcategories != null){
			// Row positions follow this array, so onListItemClick indexes it directly with the row
			// position.
			categories=mapcategories.values().toArray(new Category[0]);
			return true;
		}
		
		return false;
		
	}
	
	@Override
	public void onListItemClick (ListView lv, View v, int iconId, long l) {
		Intent myIntent;
		
		if(_loaded==true)//send the intent only once the list is loaded
		{
			myIntent = new Intent(getActivity(),StartApp.class);
			myIntent.putExtra("category",categories[iconId].getName());
			myIntent.putExtra("ActivityID",StartApp.class.getSimpleName());
			application.getActionGroup(((Categories)getActivity()).tabindex).groupView(myIntent, false);
		}
	}
	
	
	private class DownloadFilesTask extends AsyncTask<Void, Integer, Boolean> {
		LayoutInflater inflater;
		
		
		private DownloadFilesTask(LayoutInflater inflater){
			this.inflater=inflater;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return loadListIcons();
		}
		
		protected void onPostExecute(Boolean b){
			// A fragment whose view is gone shows nothing; the next resume loads the list again.
			if(getView()==null)
				return;
			// On success the list gets the category separator and _loaded is set. On failure the
			// adapter is removed and the no-content text is shown, and _loaded stays false, so the
			// next resume parses again.
			if(b){
				setListAdapter(new ListCategoryItem(getActivity(), R.layout.list_row_category, inflater, categories,application.getChannelDir(),true));
				getListView().setDivider(getResources().getDrawable(R.drawable.list_category_separator));
				getView().findViewById(R.id.tv_no_content).setVisibility(View.GONE);
				_loaded=true;
			}else{
				getView().findViewById(R.id.tv_no_content).setVisibility(View.VISIBLE);
				setListAdapter(null);
			}
				
		}
		
	}

}
