/*
 * Shows a splash screen while a background SplashTread prepares channel data and then opens the
 * next screen. The thread may first save the current channel state. Then buildFromJsonServer picks
 * the app language, refreshes the stored channel JSON when the server timestamp differs from the
 * saved one, and may register for push. Afterwards the stored channels are parsed, their push
 * flags are set, and launchActivity starts FileBuilderActivity or Channels for a result. Progress
 * text reaches the screen only through logHandler, since the work runs off the UI thread. A back
 * press or onDestroy clears splashThread, which stops the thread from launching anything.
 */
package com.normezo.tripto.activity.builder;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.normezo.tripto.R;
import com.normezo.tripto.activity.Channels;
import com.normezo.tripto.activity.Settings;
import com.normezo.tripto.json.JsonParser;
import com.normezo.tripto.json.JsonServerDealer;
import com.normezo.tripto.model.Channel;
import com.normezo.tripto.receiver.C2dmAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileBuilderChannelActivity
    extends Activity
{
    /**
     * Status line on the splash layout; it is written only from logHandler.
     */
    TextView tvLog;
    /**
     * The running worker, or null once stopThread has run; SplashTread.run compares itself with
     * this field before launching.
     */
    SplashTread splashThread = null;
    Context context;
    /**
     * False while SplashTread saves channel state, which makes onBackPressed ignore the key.
     */
    boolean isStoppable;

    /**
     * Created with the activity on the UI thread, so handleMessage runs there even when
     * SplashTread posts to it.
     */
    final Handler logHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Each message's what is a string resource id passed to setText(int), e.g.
            // R.string.checking_channels; zero or negative values are ignored.
            if (msg.what > 0)
            {
                tvLog.setText(msg.what);
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(getClass().getName(), "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        context = this;

        isStoppable = true;

        tvLog = (TextView)findViewById(R.id.textSplash);

        // The activity itself is passed as the ContextWrapper, which the thread later uses to read
        // the channels file.
        splashThread = new SplashTread(this);
        splashThread.start();
    }

    /**
     * Build from json server.
     */
    public void buildFromJsonServer()
    {
        // This runs on SplashTread, so every status change goes through logHandler rather than
        // touching tvLog directly.
        logHandler.sendEmptyMessage(R.string.download_indeterminate_dialog);

        // DEFAULT LANGUAGE
        final String hardcode = getResources().getConfiguration().locale.getDisplayName();

        Log.d(getClass().getName(), hardcode);

        // A name selects it only if it contains the display name of it_IT as rendered in Italian;
        // any other locale, including Italian shown in another language, falls back to en.
        if (hardcode.contains(new Locale("it", "IT").getDisplayName(Locale.ITALY)))
        {
            ((TourApplication)getApplication()).lang = "it";
        }
        else
        {
            ((TourApplication)getApplication()).lang = "en";
        }

        // Persists the chosen code under LANGUAGE in the settings preferences; commit writes
        // synchronously before returning.
        final SharedPreferences.Editor pref_lang = this.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        pref_lang.putString("LANGUAGE", ((TourApplication)getApplication()).lang);
        pref_lang.commit();

        // AGGIORNO I CANALI
        if (((TourApplication)getApplication()).checkInternetConnection() > 0)
        {
            // Any value above zero (1 for a connection, 2 for Wi-Fi) enables the refresh. Offline,
            // the refresh and push setup are skipped, and the thread parses whatever channel file
            // was already saved.
            final String app_id = ((TourApplication)getApplication()).appId;

            // The URL language is chosen separately from the app language: it starts as
            // default_language and is replaced by the first entry of the languages array that the
            // default locale's language code contains, e.g. "it" when that code is "it" and the
            // array lists it.
            String lang = context.getString(R.string.default_language);
            final String[] languages = context.getResources().getStringArray(R.array.languages);

            for (final String language : languages)
            {
                if (Locale.getDefault().getLanguage().contains(language))
                {
                    lang = language;
                    break;
                }
            }

            // Both URLs share the json_channels template formatted with lang: the timestamp
            // endpoint adds "_ts/" and the app id, while the data endpoint adds only "/" and the
            // app id.
            String url_channels_ts = getResources().getString(R.string.json_channels, lang) + "_ts/" + app_id;
            String url_channels = getResources().getString(R.string.json_channels, lang) + "/" + app_id;

            JsonServerDealer serviceNodes = new JsonServerDealer(this);

            logHandler.sendEmptyMessage(R.string.checking_channels);

            final SharedPreferences pref_channels = this.getSharedPreferences("channels", Context.MODE_PRIVATE);
            // The saved timestamp is keyed by the app language, e.g. timestampit, and reads 0 when
            // nothing has been stored yet.
            final long last_timestamp = pref_channels.getLong("timestamp" + ((TourApplication)getApplication()).lang, 0);

            long remote_timestamp = JsonParser.getTimestamp(serviceNodes.connectRetrieveAndGetJsonHTML(url_channels_ts));

            // A negative timestamp switches both URLs to the json_channels_default template, flags
            // default-language use on the application and asks for the timestamp again.
            if (remote_timestamp < 0)
            {
                ((TourApplication)getApplication()).setUseDefaultLanguage(true);
                url_channels_ts = getResources().getString(R.string.json_channels_default, lang) + "_ts/" + app_id;
                url_channels = getResources().getString(R.string.json_channels_default, lang) + "/" + app_id;

                remote_timestamp = JsonParser.getTimestamp(serviceNodes.connectRetrieveAndGetJsonHTML(url_channels_ts));
            }

            // Any difference, older or newer, triggers a download; e.g. saved 0 and remote 1700
            // downloads, while equal values skip it.
            if (remote_timestamp != last_timestamp)
            {
                logHandler.sendEmptyMessage(R.string.download_channels);
                if (serviceNodes.connectRetrieveAndSaveJsonHTML(url_channels, getResources().getString(R.string.json_file_channels)))
                {
                    // The new timestamp is stored only after the file was saved, so a failed
                    // download is retried on the next launch.
                    final SharedPreferences.Editor nodesEdit = this.getSharedPreferences("channels", Context.MODE_PRIVATE).edit();
                    nodesEdit.putLong("timestamp" + ((TourApplication)getApplication()).lang, remote_timestamp);
                    nodesEdit.commit();
                }

                JsonParser.clearChannels();
            }

            try
            {
                // Only a uid that parses as an int skips push registration. A null uid, one with
                // letters, or a 15-digit device id larger than Integer.MAX_VALUE throws and
                // registers.
                Integer.parseInt(((TourApplication)getApplication()).uid);
            }
            catch (final NumberFormatException e)
            {
                logHandler.sendEmptyMessage(R.string.checking_push);
                final String uid = ((TourApplication)getApplication()).uid;
                final String lang_app = ((TourApplication)getApplication()).lang;
                final String mail = ((TourApplication)getApplication()).uemail;

                // Registers and then queries the push status, in that order, on this worker
                // thread.
                final C2dmAccount account = new C2dmAccount(this, uid, lang_app, app_id, mail);
                account.C2DMregistration();
                account.getPushStatus();
            }
        }
    }

    /**
     * Synchronized so that a back press and onDestroy cannot both take the thread. The field is
     * cleared before the interrupt, so run sees the change even if the interrupt flag is consumed.
     */
    public synchronized void stopThread()
    {
        if (splashThread != null)
        {
            final Thread moribund = splashThread;
            splashThread = null;
            moribund.interrupt();
        }
    }

    @Override
    public void onBackPressed()
    {
        Log.d(getClass().getName(), "onBackPressed Pressed");

        // While state is being saved, the back press is dropped entirely, so the user cannot leave
        // mid-save.
        if (isStoppable)
        {
            stopThread();
            final Intent resultIntent = new Intent();
            // A return_value of 0 is what both this class's and LauncherActivity's
            // onActivityResult read as a request to finish.
            resultIntent.putExtra("return_value", 0);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Runs on SplashTread. Precedence: notification extras first, then a Layar link whose first
     * two path segments are numbers, then the channel list (with the Layar error for another link).
     */
    protected void launchActivity()
    {
        Intent startViewIntent = null;

        final int channel_nid = getIntent().getIntExtra("notification_channel_id", -1);
        
        if (channel_nid != -1)
        {
            // An absent news id is forwarded as -1 together with the channel id.
            final int notification_nid = getIntent().getIntExtra("notification_news_id", -1);

            // new notified item
            startViewIntent = new Intent(this, FileBuilderActivity.class);
            
            startViewIntent.putExtra("notification_news_id", notification_nid);
            startViewIntent.putExtra("notification_channel_id", channel_nid);
        }
        else if (getIntent().getBooleanExtra("layar", false) && getIntent().getData() != null && getIntent().getData().getPathSegments().size() > 1
            && getIntent().getData().getPathSegments().get(0).matches("\\d{1,9}") && getIntent().getData().getPathSegments().get(1).matches("\\d{1,9}"))
        {
            final List<String> params = getIntent().getData().getPathSegments();
            
            startViewIntent = new Intent(this, FileBuilderActivity.class);
            startViewIntent.putExtra("layar", true);
            // Both path segments are ints of at most nine digits: the first is the channel id, the
            // second the index.
            startViewIntent.putExtra("channel_nid", Integer.parseInt(params.get(0)));
            startViewIntent.putExtra("index", Integer.parseInt(params.get(1)));
        }
        else
        {
            
            // A layar flag whose link failed the checks above still opens the channel list, after
            // an error toast.
            if (getIntent().getBooleanExtra("layar", false))
            {
                // launchActivity runs on SplashTread, so the toast is shown from the UI thread.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Toast.makeText(FileBuilderChannelActivity.this, R.string.layar_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
            startViewIntent = new Intent(this, Channels.class);
            startViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Forwards any channel_nid from the launching intent, or -1 when it is absent.
            startViewIntent.putExtra("channel_nid", getIntent().getIntExtra("channel_nid", -1));
            
            // first_access is added only on the first launch in this process, and only when
            // Settings agrees.
            if (_firstTime && Settings.checkShowFirstAccessDialog(this))
            {
                startViewIntent.putExtra("first_access", true);
            }
        }

        // Request code 0; the answer comes back through onActivityResult below.
        startActivityForResult(startViewIntent, 0);
        // Replaces the intent with an empty one, so later getIntent calls in this instance no
        // longer see the notification, layar or save_channel_data extras.
        setIntent(new Intent());
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(getClass().getName(), "onStart Activity");
        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Se la lista dei canali è stata visualizzata almeno una volta significa che c'e stato un check notifiche
     */
    static boolean _firstTime = true;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(getClass().getName(), "onActivityResult: " + resultCode);
        // Only RESULT_OK is acted on; any other code, such as a cancelled child, leaves the splash
        // in place.
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                if (data != null && data.getExtras() != null)
                {
                    final int error = data.getExtras().getInt("channel_error", -1);

                    // channel_error 3 or 4 reopens the channel list instead of finishing, whatever
                    // return_value says.
                    if (error == 3 || error == 4)
                    {
                        // mandare alla lista canali
                        final Intent startViewIntent = new Intent(this, Channels.class);
                        startViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivityForResult(startViewIntent, 0);

                    }
                    else
                    {
                        // A missing return_value reads -1, so the splash stays open; only 0
                        // finishes and passes the data up.
                        if (data.getExtras().getInt("return_value", -1) == 0)
                        {
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    }
                }
                else
                {
                    // With no data or no extras, the splash also finishes with RESULT_OK.
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause()
    {
        Log.d(getClass().getName(), "onPause Activity");
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop()
    {
        Log.d(getClass().getName(), "onStop Activity");
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    public void onRestart()
    {
        Log.d(getClass().getName(), "onRestart Activity");
        super.onRestart();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Clears splashThread so that a worker still running cannot launch an activity after
        // destruction.
        stopThread();
        Log.d(getClass().getName(), "onDestroy Activity");
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        Log.d(getClass().getName(), "onResume Activity");
        super.onResume();
    }

    /**
     * An inner, non-static thread: it reads and writes the activity's fields and calls its methods
     * directly.
     */
    class SplashTread
        extends Thread
    {
        ContextWrapper contextWrapper;

        public SplashTread(ContextWrapper c)
        {
            super();
            contextWrapper = c;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        public void run()
        {
            // With save_channel_data, the current channel is saved and then cleared before the
            // refresh; isStoppable is false for the whole save.
            if (getIntent().getBooleanExtra("save_channel_data", false))
            {
                isStoppable = false;

                logHandler.sendEmptyMessage(R.string.saving_settings);
                ((TourApplication)getApplication()).saveState();
                ((TourApplication)getApplication()).setCurrentChannel(null);
                isStoppable = true;
            }

            buildFromJsonServer();

            // Parses the stored channels file whether or not it was refreshed; a null result skips
            // the push setup but still launches.
            final ArrayList<Channel> channels = JsonParser.getChannels(contextWrapper, getResources().getString(R.string.json_file_channels));

            if (channels != null)
            {
                for (int i = 0; i < channels.size(); i++)
                {
                    // Each channel loads its own configuration before its push flag is set.
                    channels.get(i).readChannelConfiguration(context);

                    // PUSH
                    if (_firstTime)
                    {
                        // On the first run in this process, asks the server to enable push for
                        // each channel. Only when that call returns true is the setting recorded
                        // in Settings and on the channel.
                        final TourApplication app = ((TourApplication)getApplication());
                        if (C2dmAccount.instance(context, app.uid, app.lang, app.appId, app.uemail).setPushStatus(true, channels.get(i).getId()))
                        {
                            Settings.setChannelPush(context, channels.get(i).getId(), true);
                            channels.get(i).setPushNotificationActive(true);
                        }
                    }
                    else
                    {
                        // Later runs take the flag saved in Settings instead of contacting the
                        // server.
                        channels.get(i).setPushNotificationActive(Settings.getChannelPush(FileBuilderChannelActivity.this, channels.get(i).getId()));
                    }
                }
            }

            // stopThread (a back press or onDestroy) has cleared the field: the splash is closing,
            // so nothing is launched. The interrupt flag itself may be gone by now, since a wait
            // inside the work above can take it.
            if (splashThread != this)
            {
                return;
            }

            launchActivity();
            
            // _firstTime is static, so it stays false for later splash instances in the same
            // process; it remains true if the thread returned early above.
            _firstTime = false;
        }
    }
}
