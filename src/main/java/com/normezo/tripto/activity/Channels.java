/*
 * Shows the channels listed in a bundled JSON file, either as a list or as the details of one
 * channel. viewIndex switches between the two layouts and currentChannel indexes the selected
 * channel, or is -1 when none is selected. Each switch calls setContentView again and rebinds
 * every view. A channel id in the intent, or a list of exactly one channel, opens straight into
 * the details. From the details the user can download the channel, open it in FileBuilderActivity,
 * or change its settings. Results from those screens update the progress or the push flags, show
 * errors, or pass a finish request on to the caller. The channel image loads in a background task
 * that shares currentChannel with the UI.
 */
package com.normezo.tripto.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.normezo.tripto.R;
import com.normezo.tripto.activity.builder.FileBuilderActivity;
import com.normezo.tripto.activity.builder.TourApplication;
import com.normezo.tripto.download.ContentDownloader;
import com.normezo.tripto.download.DownloadOnClickListener;
import com.normezo.tripto.json.JsonParser;
import com.normezo.tripto.model.Channel;
import com.normezo.tripto.model.ItemCache;
import com.normezo.tripto.utils.FileUtils;
import com.normezo.tripto.utils.ImageScaler;
import com.normezo.tripto.utils.StringTools;
import com.normezo.tripto.utils.listitem.ListChannelItem;

import java.util.ArrayList;

/**
 * Diplays channels available for this application
 * 
 * 
 */
public class Channels extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	ArrayList<Channel> channels;
	GridView menu;
	ListView list;
	/**
	 * 0 means the list view and 1 means the detail view; setView reads it to choose a layout.
	 */
	private int viewIndex = 0;
	/**
	 * Index into channels of the channel shown in the details, or -1 while the list is shown.
	 */
	private int currentChannel = -1;
	/**
	 * Static and reset on every layout switch; it is true only when the reality button is enabled
	 * by resources.
	 */
	public static boolean one_feature_enabled = false;

	private ListChannelItem adapter;
	private TourApplication application;

	private static final int COMMANDS_ACTIVITY = 23;

	// DEFINE Static Values which represent the Intent reference
	private static final int INTENT_SETTINGS = 5;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Load Channel Image
	 */
	public void generateImage() {
		// A new task per call; each detail view starts its own image load.
		new FetchImageTask(this).execute();
	}

	/**
	 * Used when no image could be loaded. It shrinks the image area to the header height plus the
	 * progress bar height, so no empty space is left where the image would be.
	 */
	private void hideMainImage() {
		int h_height = 0;
		int pb_height = 0;

		ImageView mainImageView = (ImageView) findViewById(R.id.mainImage);
		if (mainImageView != null) {
			pb_height = getResources().getDimensionPixelSize(
					R.dimen.progressbar_down_height);
			h_height = getResources().getDimensionPixelSize(
					R.dimen.header_channel_height);
			findViewById(R.id.imageLayout).getLayoutParams().height = pb_height
					+ h_height;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(getClass().getName(), "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.channels);

		application = (TourApplication) getApplication();

		// If the list is null or empty, an alert is shown and no layout beyond the initial one is
		// ever set.
		channels = JsonParser
				.getChannels(this, getResources().getString(
						R.string.json_file_channels));
		JsonParser.setApplication(application);
		if (channels == null || channels.size() == 0) {
			// A connection status of -1 gets the check_connection_channel_init message; any other
			// status gets the error_no_channels message.
			if (application.checkInternetConnection() == -1)
				ContentDownloader
						.buildAlertMessageNoConnection(
								this,
								getResources().getString(
										R.string.check_connection_channel_init));
			else
				ContentDownloader.buildAlertMessageNoConnection(this,
						getResources().getString(R.string.error_no_channels));
		} else {
			// Maps the channel id from the intent to its list index by counting channels until one
			// matches. For example, a match on the third channel leaves currentChannel at 2.
			int currentChannelNid = getIntent().getIntExtra("channel_nid", -1);
			if (currentChannelNid >= 0) {
				viewIndex = 1;
				currentChannel = 0;
				for (Channel channel : channels) {
					if (currentChannelNid == channel.getId()) {
						break;
					}
					currentChannel++;
				}
				// If no id matches, the loop leaves currentChannel equal to the list size. The
				// code then shows a toast and falls back to the list view.
				if (currentChannel >= channels.size()) {
					Toast toast = Toast
							.makeText(
									this,
									getResources().getString(
											R.string.wrong_channel),
									Toast.LENGTH_SHORT);
					toast.show();
					viewIndex = 0;
					currentChannel = -1;
				}
			} else
				viewIndex = 0;

			// A single channel always opens in its details, whatever the intent asked. Its
			// directory is created first, as it would be by a click in the list.
			if (channels.size() == 1) {
				currentChannel = 0;
				viewIndex = 1;
				FileUtils.createChannelDir(getApplicationContext(),
						channels.get(currentChannel).getDir());
				setView();
			} else {
				setView();
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Update push notification interests
	 */
	private void updateNotification() {
		// Refreshes each channel's push flag from Settings, keyed by channel id.
		if (channels != null) {
			for (int i = 0; i < channels.size(); i++) {
				channels.get(i).setPushNotificationActive(
						Settings.getChannelPush(this, channels.get(i).getId()));
			}
		}
		// The adapter is rebuilt so the rows show the refreshed push flags. A single channel opens
		// in its details, and the list was never shown.
		adapter = new ListChannelItem(this, R.layout.list_row_channel,
				getLayoutInflater(), channels);
		if (list != null)
			list.setAdapter(adapter);
	}

	/**
	 * Set the main settings
	 */
	private void setView() {
		// Each call replaces the whole layout, so every view reference must be looked up again
		// afterwards.
		if (viewIndex == 0)
			setListView();
		else
			setDetailView();
	}

	private void setListView() {

		// The header buttons live in the new layout, so their click listeners are set again each
		// time.
		setContentView(R.layout.channels);
		checkFeaturesEnabled();
		((TextView) findViewById(R.id.channelTitle)).setVisibility(View.INVISIBLE);

		list = (ListView) findViewById(R.id.ListView01);

		// Create ListChannelItem Adapter
		list.setOnItemClickListener(this);
		// List positions equal indexes in channels, which onItemClick relies on.
		adapter = new ListChannelItem(this, R.layout.list_row_channel,
				getLayoutInflater(), channels);
		list.setAdapter(adapter);
		list.setDivider(getResources().getDrawable(
				R.drawable.list_category_separator));
	}

	@SuppressWarnings("deprecation")
	private void setDetailView() {
		setContentView(R.layout.channel_details);
		checkFeaturesEnabled();
		TextView tvTitle = ((TextView) findViewById(R.id.textTitle));
		tvTitle.setText(channels.get(currentChannel).getName());
		WebView body = ((WebView) findViewById(R.id.textDescription));

		// The description is wrapped with the content text color before loading as UTF-8 HTML; the
		// transparent background lets the layout show through.
		body.loadData(
				StringTools.prepareWebViewBody(getResources().getString(
						R.color.content_text_color),
						channels.get(currentChannel).getDescription()),
				"text/html; charset=UTF-8", "utf-8");
		body.setBackgroundColor(Color.TRANSPARENT);
		body.getSettings().setDefaultFontSize(
				getResources().getInteger(R.integer.content_text_size));

		// set POIs number for this channel
		TextView POIs = ((TextView) findViewById(R.id.POIs));
		POIs.setText(channels.get(currentChannel).getPOIs() + "");

		TextView site = ((TextView) findViewById(R.id.textSite));

		String site_string = channels.get(currentChannel).getLocation()
				.getZone();

		// A missing or empty zone hides the site line instead of showing a blank.
		if (site_string != null && site_string.length() > 0) {
			site.setText(site_string);
		} else {
			site.setVisibility(View.GONE);

		}

		// check push notification
		if (channels.get(currentChannel).isPushNotificationActive()) {
			TextView tv = (TextView) findViewById(R.id.textPushNotification);
			tv.setText(R.string.on);
		} else {
			findViewById(R.id.notification_info).setVisibility(View.GONE);

		}

		// check itineraries
		if (channels.get(currentChannel).hasItineraries()) {
			TextView trips = ((TextView) findViewById(R.id.trips));
			trips.setText(channels.get(currentChannel).getTrips() + "");
		} else {
			findViewById(R.id.itinerary_info).setVisibility(View.GONE);
		}

		// This must run before the POI check below. updateProgress can make the download section
		// visible, and a channel with no POIs must still end up with it hidden.
		updateProgress();

		if (channels.get(currentChannel).getPOIs() == 0)
			findViewById(R.id.linearLayoutDownloadChannel).setVisibility(
					View.GONE);

		// button to open channel
		Button open_channel = ((Button) findViewById(R.id.open_channel));
		open_channel.setOnClickListener(this);

		generateImage();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(getClass().getName(), "onActivityResult: " + resultCode);
		// progress is only shown in the detail view of a selected channel
		if (requestCode == INTENT_SETTINGS && currentChannel >= 0) {
			updateProgress();
		}
		// RESULT_OK extras are checked in order: return_value 0, then channel_error 2, then
		// channel_error 1, then push_modified. Only the first match is handled.
		switch (resultCode) {
		case RESULT_OK:
			if (data != null) {
				if (data.getExtras() != null) {
					// A return_value of 0 from a child screen is passed to this activity's caller,
					// and the activity finishes, so a request to exit climbs the stack.
					if (data.getExtras().getInt("return_value", -1) == 0) {
						setResult(RESULT_OK, data);
						finish();
					} else if (data.getExtras().getInt("channel_error", -1) == 2) {
						// Same branching as for audio: -1 adds the check_connection text, 0 adds
						// the off_line_error text and uses the settings alert, and any other
						// status shows nothing.
						int check_internet_connection=((TourApplication) getApplication())
								.checkInternetConnection();
						String error = getResources().getString(
								R.string.retrieve_channel_error);
						if (check_internet_connection ==-1){
							error+=" "+
								getResources().getString(R.string.check_connection);
							ContentDownloader
									.buildAlertMessageNoConnection(
											this,
											error);
						} else if ( check_internet_connection ==0){
							error+=" "+
							getResources().getString(R.string.off_line_error);
							ContentDownloader
									.buildAlertMessageNoConnectionSettings(
											this,
											error);
						}
					} else if (data.getExtras().getInt("channel_error", -1) == 1) {
						String error = getResources().getString(
								R.string.retrieve_brochures_error);
						ContentDownloader.buildAlertMessageNoConnection(this,
								error);
					} else {
						// Only rebuilds the adapter when Settings reports a change to push flags.
						if (data.getExtras().getBoolean("push_modified", false))
							updateNotification();
					}
				}
			}
			break;

		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.open_channel) {
			// A channel with neither POIs nor news is not opened; a toast explains why.
			if (channels.get(currentChannel).getPOIs() == 0
					&& channels.get(currentChannel).getNews() == 0) {
				Toast toast = Toast
						.makeText(
								this,
								getResources().getString(
										R.string.empty_channel),
								Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Intent myIntent = new Intent(this, FileBuilderActivity.class);
				// The selected channel is stored on the application before FileBuilderActivity
				// starts, so that screen can get it from there.
				application.setCurrentChannel(channels.get(currentChannel));
				startActivityForResult(myIntent, 0);
			}
		} else if (v.getId() == R.id.buttonReality) {
			Log.d(getClass().getName(),"Start Layar ---------------------------------------");
			String url = getResources().getString(R.string.layar_url);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			// Tries the layar_url first. If no installed app can handle that URI, it opens the
			// layar_web_url address instead.
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getResources().getString(R.string.layar_web_url)));
				startActivity(i);				
			}
		} else if (v.getId() == R.id.buttonSettings) {
			Intent intentSettings = new Intent(this, Settings.class);
			// channel_idx is -1 when settings are opened from the list view.
			intentSettings.putExtra("channel_idx", currentChannel);
			startActivityForResult(intentSettings, INTENT_SETTINGS);
		}
	}

	private void checkFeaturesEnabled() {
		// check Layar support
		Button reality = (Button) findViewById(R.id.buttonReality);
		// Reset before the check, because the flag is static and outlives the layout it was set
		// for.
		one_feature_enabled = false;
		if (getResources().getBoolean(R.bool.reality)) {
			one_feature_enabled = true;
			reality.setOnClickListener(this);
		} else {
			findViewById(R.id.header_separator1).setVisibility(View.GONE);
			reality.setVisibility(View.GONE);

		}

		Button settings = (Button) findViewById(R.id.buttonSettings);
		// check Settings support
		settings.setOnClickListener(this);

	}

	@Override
	public void onBackPressed() {
		Log.d(getClass().getName(), "onBackPressed Pressed");

		// On the list, or in the details of the only channel, the activity finishes with
		// return_value 0 for its caller. Both inner branches do the same thing.
		if (viewIndex == 0 || (viewIndex == 1 && channels.size() == 1)) {

			if (channels != null && channels.size() == 1) {
				// finish current activity
				Intent resultIntent = new Intent();
				resultIntent.putExtra("return_value", 0);
				setResult(RESULT_OK, resultIntent);
				finish();
				super.onBackPressed();
			} else {
				// finish current activity
				Intent resultIntent = new Intent();
				resultIntent.putExtra("return_value", 0);
				setResult(RESULT_OK, resultIntent);
				finish();
				super.onBackPressed();
			}
		} else {
			// From the details of one of several channels, back returns to the list; clearing
			// currentChannel tells a pending image task not to touch the views.
			viewIndex--;
			currentChannel = -1;
			setView();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int iconId, long id) {
		// The clicked position is used as the channel index, which matches the adapter built from
		// channels.
		currentChannel = iconId;
		viewIndex = 1;
		FileUtils.createChannelDir(getApplicationContext(), channels
				.get(currentChannel).getDir());
		setView();

	}

	/**
	 * Returns and sets download progress for this Channel.
	 */
	public void updateProgress() {
		int totalItems = channels.get(currentChannel).getTotalItems();
		int downItems = channels.get(currentChannel).getDownloadedItems();

		// Rounded percentage of downloaded items. For example, 3 of 8 gives 37.5, which Math.round
		// makes 38, shown as "38%".
		double dps = Math.round((downItems * 100.0) / totalItems);

		int ps = (int) dps;

		ProgressBar pb = ((ProgressBar) findViewById(R.id.progressBarDown));

		pb.setMax(100);
		pb.setProgress(ps);

		String progress = String.valueOf(ps) + "%";

		TextView tv = (TextView) findViewById(R.id.channelProgress);
		tv.setText(String.valueOf(progress));

		Button btn_download = (Button) findViewById(R.id.download_button);
		// The download section is hidden only when the downloaded count is nonzero and equals the
		// total. Otherwise it is shown with a fresh listener bound to this channel.
		if (channels.get(currentChannel).getDownloadedItems() == 0
				|| channels.get(currentChannel).getDownloadedItems() != channels
						.get(currentChannel).getTotalItems()) {

			findViewById(R.id.linearLayoutDownloadChannel).setVisibility(
					View.VISIBLE);
			btn_download.setVisibility(View.VISIBLE);
			btn_download.setOnClickListener(new DownloadOnClickListener(this,
					channels.get(currentChannel), application));
		} else {
			findViewById(R.id.linearLayoutDownloadChannel).setVisibility(
					View.GONE);
		}
	}

	private class FetchImageTask extends AsyncTask<Void, Integer, Drawable> {
		Context context;
		// Read on the UI thread, since back from the details sets currentChannel to -1.
		Channel channel = channels.get(currentChannel);

		/**
		 * Constructor.
		 * 
		 * @param aCtx
		 */
		public FetchImageTask(Context aCtx) {
			// Kept for the background load, since cacheImage needs a Context.
			this.context = aCtx;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			// Context passed in the constructor (i.e. an Activity),
			// used by the ContentDownloader.
			String imgURL = channel.getUrlImage();
			Log.d(getClass().getName(),"mainImage -----         "+imgURL);
			return ContentDownloader.cacheImage(context, imgURL, channel.getDir(),
					channel.getId(), 0,
					ItemCache.Type.IMAGE, "main");
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// After back from the details the list shows, with no image area to fill.
			if (currentChannel < 0)
				return;

			((ProgressBar) findViewById(R.id.progressBar1))
					.setVisibility(View.GONE);

			// A null result means the image could not be cached or loaded, and the image area is
			// collapsed instead.
			if (result != null) {
				int h = 0;
				ImageView mainImageView = (ImageView) findViewById(R.id.mainImage);
				if (mainImageView != null) {
					// The image view's width and the drawable's intrinsic size are passed to
					// ImageScaler.scaleToWidth, and the result becomes the image area's height.
					h = ImageScaler
							.scaleToWidth(mainImageView.getWidth(),
									result.getIntrinsicWidth(),
									result.getIntrinsicHeight());
					mainImageView.setImageDrawable(result);
					View imageLayout = findViewById(R.id.imageLayout);
					imageLayout.getLayoutParams().height = h;
					imageLayout.invalidate();
					Log.d(getClass().getName(), "Main Image loaded: " + h + " "
							+ mainImageView.getWidth());
				}
				System.gc();
			} else {
				hideMainImage();
			}
		}
	}

}
