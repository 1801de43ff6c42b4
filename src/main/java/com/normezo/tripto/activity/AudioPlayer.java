/*
 * Lists the audio tracks of one point of interest and plays them through a streaming player wired
 * to the screen's play button, seek bar, size and duration labels. onCreate loads the POI by the
 * id passed in the intent, fills the list with each track's description and builds the player in
 * initControls. It then plays the only track at once, or shows a toast asking the user to pick
 * one. Each chosen track goes through fileOrURL, which picks a downloaded copy in the channel
 * folder or else the remote URL, and then through startStreamingAudio. Back navigation and
 * connection alerts go through the application's action group for this tab.
 */
package com.normezo.tripto.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.normezo.tripto.R;
import com.normezo.tripto.activity.builder.TourApplication;
import com.normezo.tripto.download.ContentDownloader;
import com.normezo.tripto.json.JsonParser;
import com.normezo.tripto.media.NewStreamingMediaPlayer;
import com.normezo.tripto.model.ItemCache;
import com.normezo.tripto.model.POI;
import com.normezo.tripto.utils.listitem.ListIMediaItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AudioPlayer extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Tab index from the intent; it selects the application's action group, which hosts the
	 * player, the alerts and back navigation.
	 */
	private int tabindex;
	/**
	 * Id of the POI whose tracks are shown; it also names the cached audio files in fileOrURL.
	 */
	private int poi_nid;
	private POI poi;
	private ArrayList<POI.Media> media;
	private ListView lv;
	private ImageView playButton;
	private SeekBar seekBar;
	private ProgressBar pbIndeterminate;
	private TextView totalSize;
	private TextView currentSize;
	private TextView totalDuration;
	private TextView currentDuration;
	/**
	 * Created once in initControls and reused for every track; it is released in onDestroy.
	 */
	private NewStreamingMediaPlayer audioStreamer = null;
	private TourApplication application;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		Log.d(getClass().getName(), "onCreate Activity");
		application = ((TourApplication) getApplication());

		// Both extras fall back to -1 when the intent does not carry them.
		tabindex = getIntent().getIntExtra("tab_index", -1);

		poi_nid = getIntent().getIntExtra("index", -1);
		poi = JsonParser.getPoi(poi_nid);

		media = poi.getAudios();
		// Row positions in the list match indexes in media, so onItemClick can use the clicked
		// position directly.
		String titles[] = new String[media.size()];
		for (int i = 0; i < media.size(); i++) {
			titles[i] = media.get(i).getDescription();
		}

		lv = (ListView) findViewById(R.id.ListView01);
		lv.setOnItemClickListener(this);
		lv.setAdapter(new ListIMediaItem(this, R.layout.list_row_media,
				getLayoutInflater(), titles, R.drawable.icon_track, false));
		lv.setDivider(getResources().getDrawable(
				R.drawable.list_category_separator));

		initControls();

		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(Html.fromHtml(poi.getTitle()));

		// With several tracks nothing plays until one is picked; with a single track, track 0
		// starts without a click.
		if (media.size() > 1) { // there are more audio files
			Toast
					.makeText(this,
							getResources().getString(R.string.audio_toast),
							Toast.LENGTH_SHORT).show();
		} else {
			String audio = fileOrURL(media.get(0).getUrl(), (
					(TourApplication) getApplication()).getChannelDir(), poi_nid,
					0);
			startStreamingAudio(audio);
		}
	}

	/**
	 * Initialize controls
	 */
	@SuppressWarnings("deprecation")
	private void initControls() {
		playButton = (ImageView) findViewById(R.id.button_play);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		pbIndeterminate = (ProgressBar) findViewById(R.id.pbIndeterminate);
		currentSize = (TextView) findViewById(R.id.currentSize);
		totalSize = (TextView) findViewById(R.id.totalSize);
		currentDuration = (TextView) findViewById(R.id.currentDuration);
		totalDuration = (TextView) findViewById(R.id.totalDuration);

		// The player receives the views so it can drive the controls itself while streaming.
		audioStreamer = new NewStreamingMediaPlayer(
				application.getActionGroup(tabindex), playButton, seekBar,
				currentDuration, totalDuration, currentSize, totalSize,
				pbIndeterminate);
	}

	/**
	 * Start media player to stream an audio file.
	 * 
	 * @param track
	 */
	private void startStreamingAudio(String track) {
		try {
			// Stopping first keeps a new selection from playing over the previous track.
			if (audioStreamer != null)
				audioStreamer.stop();

			// check Internet connection
			int check_internet_connection=((TourApplication) getApplication()).checkInternetConnection();
			// Only remote tracks need a connection. A local file path never starts with "http", so
			// cached audio plays even when offline.
			if (check_internet_connection <= 0 && track.startsWith("http")) {
				String error = getResources().getString(
				R.string.check_connection_audio_toast);
				// A status of -1 appends the check_connection text and shows the plain alert; 0
				// appends the off_line_error text and shows the alert variant with settings. For
				// any other value at or below zero the check does nothing visible.
				if (check_internet_connection ==-1){
					error+=" "+
					getResources().getString(R.string.check_connection);
					ContentDownloader
					.buildAlertMessageNoConnection(((TourApplication) getApplication())
							.getActionGroup(tabindex), error);
				} else if ( check_internet_connection == 0){
					error+=" "+
					getResources().getString(R.string.off_line_error);
					ContentDownloader
					.buildAlertMessageNoConnectionSettings(((TourApplication) getApplication())
							.getActionGroup(tabindex), error);
				}
			} else {
				audioStreamer.startStreaming(track);
			}

		} catch (IOException e) {
			Log.e(getClass().getName(), "Error starting to stream audio.", e);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The clicked row position is the track index, both into media and into the cached file
		// name.
		String audio = fileOrURL(media.get(position).getUrl(), (
				(TourApplication) getApplication()).getChannelDir(), poi_nid, position);
		startStreamingAudio(audio);
	}

	private String fileOrURL(String url, String dir, int nid, int index) {
		// The cache path is filesDir/channelDir/fileName, where the file name comes from the POI
		// id, track index and AUDIO type.
		String fileName = ContentDownloader.getPathRelativeToChannel(
				nid, index, ItemCache.Type.AUDIO);
		String path = getApplicationContext().getFilesDir() + "/" + dir + "/"
				+ fileName;

		try {
			// Opening and closing a stream is used only to test that the local file exists and can
			// be read.
			new FileInputStream(path).close();
		} catch (IOException e) {
			Log.e(ContentDownloader.class.getSimpleName(), e.getMessage());
			// On any IOException, such as a missing download, the remote URL is returned instead
			// of the local path.
			path = url;
		}
		return path;
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the activity is not finished here; the tab's action group takes
		// the back step.
		Log.d(getClass().getName(), "onBackPressed Pressed");
		((TourApplication) getApplication()).getActionGroup(tabindex).back();

	}

	@Override
	public void onDestroy() {
		Log.d(getClass().getName(), "onDestroy Activity");
		// Releases the player so streaming does not go on after the screen is gone.
		if (audioStreamer != null)
			audioStreamer.destroy();
		super.onDestroy();

	}

	@Override
	public void onPause() {
		Log.d(getClass().getName(), "onPause Activity");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(getClass().getName(), "onStop Activity");
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}

	@Override
	public void onRestart() {
		Log.d(getClass().getName(), "onRestart Activity");
		super.onRestart();
	}

	@Override
	public void onResume() {
		Log.d(getClass().getName(), "onResume Activity");
		super.onResume();
	}

}
