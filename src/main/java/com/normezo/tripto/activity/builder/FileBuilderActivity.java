package com.normezo.tripto.activity.builder;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.normezo.tripto.R;
import com.normezo.tripto.activity.Main;
import com.normezo.tripto.json.JsonParser;
import com.normezo.tripto.json.JsonServerDealer;
import com.normezo.tripto.model.Bookmark;
import com.normezo.tripto.model.Category;
import com.normezo.tripto.model.Channel;
import com.normezo.tripto.model.POI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * This class deals with a lot things:
 * 
 * 
 * - collects channel configuration - retrieve POIs, categories, events and
 * itineries if any - matches bookmarks with POIs - determines which channel
 * startup' depending on the intent's context
 */
public class FileBuilderActivity extends Activity {

	static boolean _firstTime = true;

	Context context;
	SplashTread splashThread = null;
	TourApplication application;
	TextView tvLog;
	/**
	 * Created on the main thread with the activity, so messages posted from SplashTread update
	 * tvLog on the UI thread. msg.what is a string resource id for setText, and zero or negative
	 * values are ignored.
	 */
	final Handler logHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what > 0) {
				FileBuilderActivity.this.tvLog.setText(msg.what);
			}
		}
	};

	@Override
	public void onCreate(Bundle b) {
		Log.d(getClass().getName(), "onCreate");
		super.onCreate(b);

		setContentView(R.layout.splash);
		this.application = (TourApplication) this.getApplication();
		this.tvLog = (TextView) findViewById(R.id.textSplash);
		this.context = this;
	}

	/**
	 * Downloads the POIs, categories, itineraries and events JSON files of the
	 * current channel when a connection is available and they need updating.
	 * Without a connection it checks that the POIs file is already stored.
	 * 
	 * @return false if interrupted or if no POIs file is available
	 */
	public boolean buildFromJsonServer() {
		Channel channel = this.application.getCurrentChannel();
		// decide which JSON files must be updated from the stored channel configuration
		channel.determineJsonAreToUpdate(channel.readChannelConfiguration(this));

		String searchLanguage = this.context.getString(R.string.default_language);
		String[] languages = this.context.getResources().getStringArray(R.array.languages);

		// The first entry contained in the device language code wins. For example, device "it"
		// with languages {"en","it"} picks "it".
		for (String a : languages)
			if (Locale.getDefault().getLanguage().contains(a)) {
				searchLanguage = a;
				break;
			}

		String app_id = getResources().getString(R.string.app_id);

		// Each URL is the language-formatted base plus a channel tail. For example, channel id 12
		// gives base + "/" + app_id + "/12/all/all" for POIs and base + "/channel/12" for
		// categories.
		String url_pois = getResources().getString(R.string.json_pois_url, searchLanguage);
		url_pois += "/" + app_id + "/" + channel.getId() + "/all/all";
		String url_categories = getResources().getString(R.string.json_categories_url, searchLanguage);
		url_categories += "/channel/" + channel.getId();
		String url_trips = getResources().getString(R.string.json_trips_url, searchLanguage);
		url_trips += "/" + app_id + "/" + channel.getId() + "/all/all";
		String url_event_news = getResources().getString(R.string.json_trips_event_news, searchLanguage);
		url_event_news += "/" + app_id + "/" + channel.getId() + "/all/all";

		// Same URLs built from the _default resources, with the same channel tails.
		if (this.application.getUseDefaultLanguage()) {

			app_id = getResources().getString(R.string.app_id);
			url_pois = getResources().getString(R.string.json_pois_url_default, searchLanguage);
			url_pois += "/" + app_id + "/" + channel.getId() + "/all/all";
			url_categories = getResources().getString(R.string.json_categories_url_default, searchLanguage);
			url_categories += "/channel/" + channel.getId();
			url_trips = getResources().getString(R.string.json_trips_url_default, searchLanguage);
			url_trips += "/" + app_id + "/" + channel.getId() + "/all/all";
			url_event_news = getResources().getString(R.string.json_trips_event_news_default, searchLanguage);
			url_event_news += "/" + app_id + "/" + channel.getId() + "/all/all";

		}

		if (((TourApplication) this.getApplication()).checkInternetConnection() > 0) {

			JsonServerDealer utils = new JsonServerDealer(this, channel.getDir());

			String pois_local_file = getResources().getString(R.string.json_file_pois);

			// A file is fetched when the stored configuration marks it for update or when it is
			// absent locally.
			if (channel.isBrochureJsontoUpdate() || !utils.jsonExist(pois_local_file)) {
				this.logHandler.sendEmptyMessage(R.string.download_brochures);
				utils.connectRetrieveAndSaveJsonHTML(url_pois, pois_local_file, 20000);
			}

			// Thread.interrupted() tests and clears the flag of the calling thread. This method
			// runs on SplashTread, so these checks let stopThread abort between downloads, but not
			// during one.
			if (SplashTread.interrupted())
				return false;

			String category_local_file = getResources().getString(R.string.json_file_categories);

			if (channel.isCategoriesJsontoUpdate() || !utils.jsonExist(category_local_file)) {
				this.logHandler.sendEmptyMessage(R.string.download_categories);
				utils.connectRetrieveAndSaveJsonHTML(url_categories, category_local_file);
			}

			if (SplashTread.interrupted())
				return false;

			String itinerary_local_file = getResources().getString(R.string.json_file_trips);

			if (channel.hasItineraries()) {
				if (channel.isItinerariesJsontoUpdate() || !utils.jsonExist(itinerary_local_file)) {
					this.logHandler.sendEmptyMessage(R.string.download_trips);
					utils.connectRetrieveAndSaveJsonHTML(url_trips, itinerary_local_file);
				}
			}

			if (SplashTread.interrupted())
				return false;

			String events_local_file = getResources().getString(R.string.json_file_event_news);

			if (channel.isNewsJsontoUpdate() || !utils.jsonExist(events_local_file)) {
				this.logHandler.sendEmptyMessage(R.string.download_news);
				utils.connectRetrieveAndSaveJsonHTML(url_event_news, events_local_file);
			}

			// Saved only after the downloads, so the next run's determineJsonAreToUpdate compares
			// against this state.
			channel.writeChannelConfiguration(this);
		}
		else {

			String pois_local_file = getResources().getString(R.string.json_file_pois);

			// Offline, only the POIs file is required; the other files are used as stored.
			if (!JsonServerDealer.jsonExist(this.context, channel.getDir(), pois_local_file)) {
				this.handler.sendEmptyMessage(2);
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes bookmarks whose POI or category no longer exists in the JSON files
	 */
	protected void checkBookmarks() {

		// ONLY FOR POIS
		ArrayList<Object> remove = new ArrayList<Object>();
		// Keys to drop are gathered first and removed after the loop, so no map changes while its
		// key set is iterated. The same list later holds String and then Integer keys, and is
		// cleared between phases.
		Collection<Integer> col = ((TourApplication) this.getApplication()).bookmarks.keySet();
		if (col.size() > 0) {
			Iterator<Integer> i = col.iterator();
			while (i.hasNext()) {
				int current = i.next();
				Bookmark book = ((TourApplication) this.getApplication()).bookmarks.get(current);
				POI _poi = JsonParser.getPoi( book.getNid() );
				if (_poi == null)
					remove.add(current);
			}
		}
		for (int a = 0; a < remove.size(); a++) {
			Integer get = (Integer) remove.get(a);
			((TourApplication) this.getApplication()).bookmarks.remove(get);

		}
		remove.clear();
		// ONLY FOR CATEGORIES
		Collection<String> colCategory = ((TourApplication) this.getApplication()).bookmarksMapCategory.keySet();
		if (colCategory.size() > 0) {
			Iterator<String> i = colCategory.iterator();
			while (i.hasNext()) {
				String current = i.next();
				Bookmark book = ((TourApplication) this.getApplication()).bookmarksMapCategory.get(current);
				// A category bookmark survives only if its category key is in the parsed
				// categories file.
				Category _category = JsonParser.getCategories(this,getResources().getString(R.string.json_file_categories)).get(book.getCategory());
				if (_category == null)
					remove.add(current);
			}
		}
		// Clean bookmarks for non existing categories
		for (int a = 0; a < remove.size(); a++) {
			String get = (String) remove.get(a);
			((TourApplication) this.getApplication()).bookmarksMapCategory.remove(get);
		}
		remove.clear();
		// ONLY FOR PLACES ON MAP
		Collection<Integer> colMapPoi = ((TourApplication) this.getApplication()).bookmarksMapPoi.keySet();
		if (colMapPoi.size() > 0) {
			Iterator<Integer> i = colMapPoi.iterator();
			while (i.hasNext()) {
				int current = i.next();
				Bookmark book = ((TourApplication) this.getApplication()).bookmarksMapPoi.get(current);
				POI _poi = JsonParser.getPoi( book.getNid() );
				if (_poi == null)
					remove.add(current);
			}
		}
		// Clean bookmarks for non existing POIs from the map
		for (int a = 0; a < remove.size(); a++) {
			Integer get = (Integer) remove.get(a);
			((TourApplication) this.getApplication()).bookmarksMapPoi.remove(get);
		}
		remove.clear();
	}

	/**
	 * Determine which channel must startup depending how the app was called:
	 * 
	 * @return true if a channel can be determined
	 */
	protected boolean determineChannel() {
		boolean fromNotification=false, fromLayar=false, response=false;
		
		int nid_channel=0;
		
		// A news id takes precedence over the Layar flag when both are present.
		if( this.getIntent().getIntExtra("notification_news_id", -1) != -1){
			nid_channel = this.getIntent().getIntExtra("notification_channel_id", -1);
			fromNotification = true;
		}
		else if( this.getIntent().getBooleanExtra("layar", false)){
			nid_channel = this.getIntent().getIntExtra("channel_nid", -1);
			fromLayar = true;
		}
		else{
			// Plain launch: the current channel is kept and no lookup is made.
			return true;
		}
		
		
		
		this.logHandler.sendEmptyMessage(R.string.push_determine_nid);
		if (JsonParser.getChannels(this,getResources().getString(R.string.json_file_channels) ) != null) {

			ArrayList<Channel> c = JsonParser.getChannels(this, getResources().getString(R.string.json_file_channels));
			Iterator<Channel> ii = c.iterator();
			while (ii.hasNext()) {
				Channel curr = ii.next();
				if (curr.getId() == nid_channel) {
					this.application.setCurrentChannel(curr);
					return true;
				}
			}
		}
		// The channel id is not in the channels file. The handler reports the error and finishes
		// with channel_error 3 or 4, and this method returns false.
		if(fromNotification)
			handler.sendEmptyMessage(3);
		else if ( fromLayar)
			handler.sendEmptyMessage(4);
		
		return response;
	}

	/**
	 * Starts different intents depending on notification messages and Layar API
	 */
	protected void startAppNotification() {
		Log.d("APPLICATION CHANNEL: ", "dir: " + this.application.getChannelDir());

		Intent i = null;
		// Case Layar
		if (this.getIntent().getBooleanExtra("layar",false)) {

			int nid_channel = this.getIntent().getIntExtra("channel_nid",-1);
			int nid_poi = this.getIntent().getIntExtra("index",-1);
			
			i = new Intent(this, Main.class);			
			i.putExtra("start_main",true); /* flag telling Main it was started from here */
			i.putExtra("layar", true);	/* this flag tells the main activity to start soon the layar part of this intent code */
			i.putExtra("channel_nid", nid_channel);
			i.putExtra("index", nid_poi);
		}
		//pushNews
		else if(this.getIntent().getIntExtra("notification_news_id", -1) != -1){
			
			int nid_channel = this.getIntent().getIntExtra("notification_channel_id", -1);
			int nid_new_notified = this.getIntent().getIntExtra("notification_news_id", -1);
			
			i = new Intent(this, Main.class);			
			i.putExtra("start_main",true); /* flag telling Main it was started from here */		
			i.putExtra("notification_news_id", nid_new_notified);			
			i.putExtra("notification_channel_id", nid_channel);		
		}
		else
			i = new Intent(this, Main.class);		
		
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (!SplashTread.interrupted()) {
			// Replacing the intent drops the Layar and notification extras, so a later onStart
			// rebuilds as a plain launch instead of routing again.
			setIntent(new Intent());
			startActivityForResult(i, 0);
		}
	}

	/**
	 * Runs on the main thread. Every code finishes this activity with RESULT_OK and a
	 * channel_error equal to the code: 1 means JSON unreadable after the build, 2 means offline
	 * with no stored POIs, 3 means the notification channel is unknown, and 4 means the Layar
	 * channel is unknown.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {
				Intent i = new Intent();
				i.putExtra("channel_error", 1);				
				FileBuilderActivity.this.setResult(RESULT_OK, i);
				finish();
			}
			else if (msg.what == 2) {
				Intent i = new Intent();
				i.putExtra("channel_error", 2);
				FileBuilderActivity.this.setResult(RESULT_OK, i);
				finish();
			}
			else if (msg.what == 3) {
				Toast.makeText(FileBuilderActivity.this.context, R.string.push_news_not_exist_error, Toast.LENGTH_SHORT).show();
				Intent i = new Intent();
				i.putExtra("channel_error", 3);
				FileBuilderActivity.this.setResult(RESULT_OK, i);
				FileBuilderActivity.this.finish();
			}
			else if (msg.what == 4) {
				Toast.makeText(FileBuilderActivity.this.context,R.string.layar_error, Toast.LENGTH_LONG).show();
				Intent i = new Intent();
				i.putExtra("channel_error", 4);
				FileBuilderActivity.this.setResult(RESULT_OK, i);
				FileBuilderActivity.this.finish();
			}
		}
	};

	class SplashTread extends Thread {

		ContextWrapper contextWrapper;

		public SplashTread(ContextWrapper wrapper) {
			contextWrapper = wrapper;
		}

		@Override
		public void run() {

			// lets check from which client of the app it was called by looking
			// at intent and realizing what to do
			if (determineChannel()) {


				// determineChannel runs first because it may replace the current channel that the
				// downloads are built for.
				if (buildFromJsonServer()) {

					// cleanup static data
					JsonParser.clear();
					FileBuilderActivity.this.logHandler.sendEmptyMessage(R.string.download_indeterminate_dialog);

					JsonParser.readItemCache();

					// reading the JSON files fom the sdcard
					ArrayList<POI> list = JsonParser.getPois(this.contextWrapper, getResources().getString(R.string.json_file_pois));
					Map<String, Category> categories = JsonParser.getCategories(this.contextWrapper,getResources().getString(R.string.json_file_categories));

					// Checking that JSONs were created
					if ((list == null || categories == null) && FileBuilderActivity.this.application.getCurrentChannel().getPOIs() != 0) {
						FileBuilderActivity.this.handler.sendEmptyMessage(1);
						return;
					}

					if (interrupted())
						return;

					// reading the categories JSON
					Map<String, Category> c = JsonParser.getCategories(this.contextWrapper,getResources().getString(R.string.json_file_categories));
					// read also itineraries JSON if there is an itrineraty tab in the json_channels
					if(FileBuilderActivity.this.application.getCurrentChannel().hasItineraries())
						JsonParser.getItineraries(this.contextWrapper, getResources().getString(R.string.json_file_trips));

					if (interrupted())
						return;

					// reading the events JSON file from the sdcard
					if (JsonParser.getEventNews(this.contextWrapper, getResources().getString(R.string.json_file_event_news)) == null && list == null) {
						FileBuilderActivity.this.handler.sendEmptyMessage(1);
						return;
					}
					else if (interrupted())
						return;

					// check the map icons of the POIs
					JsonParser.checkPOIsMapIcons();

					FileBuilderActivity.this.application.getState();
					// Must follow the reads above, since bookmarks are looked up in the freshly
					// parsed POIs and categories.
					FileBuilderActivity.this.checkBookmarks();

					startAppNotification();
					_firstTime = false;

					FileBuilderActivity.this.splashThread = null;
				}
			}
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		Log.d(getClass().getName(), "onStart Activity");
		// A new SplashTread starts on an onStart while none is running, so returning to this
		// activity during a build leaves that build to finish, and after one runs the whole build
		// again.
		if (this.splashThread == null || !this.splashThread.isAlive()) {
			this.splashThread = new SplashTread(this);
			this.splashThread.start();	
		}

		//Google Analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		Log.d(getClass().getName(), "onActivityResult");
		// Main's result, including any channel_error, is passed on to this activity's caller.
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		Log.d(getClass().getName(), "onBackPressed Pressed");
		// Interrupting first means a running thread stops at its next check and does not start
		// Main.
		this.stopThread();
		this.finish();
		super.onBackPressed();
	}

	public synchronized void stopThread() {
		if (this.splashThread != null) {
			Thread moribund = this.splashThread;
			// The field is cleared before interrupting, so a second call does nothing.
			this.splashThread = null;
			moribund.interrupt();
		}
	}

	@Override
	public void onPause() {
		Log.d(getClass().getName(), "onPause Activity");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(getClass().getName(), "onStop Activity");
		//Google Analytics
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}

	@Override
	public void onRestart() {
		Log.d(getClass().getName(), "onRestart Activity");
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		this.stopThread();
		Log.d(getClass().getName(), "onDestroy Activity");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		Log.d(getClass().getName(), "onResume Activity");
		super.onResume();
	}
}
