/*
 * Routes every app start: onCreate picks the next activity from the incoming intent and the static
 * _firstTime flag, then hands the application to JsonParser. A link URI or a notification opens
 * Main on the first start in the process and FileBuilderChannelActivity afterwards, each carrying
 * the link or notification data; a plain start always opens Main. Results come back to
 * onActivityResult, where return_value 0 saves state and finishes. A new intent with start_channel
 * reopens Main for that channel.
 */
package com.normezo.tripto.activity.builder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.normezo.tripto.activity.Main;
import com.normezo.tripto.json.JsonParser;
import com.normezo.tripto.receiver.C2dmReceiver;

public class LauncherActivity
    extends Activity
{
    /**
     * Separate from FileBuilderChannelActivity's flag; it is true only until the first
     * startAppNotification call in this process.
     */
    static boolean _firstTime = true;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(getClass().getName(), "onCreate");
        super.onCreate(savedInstanceState);

        startAppNotification();
        
        JsonParser.setApplication((TourApplication)getApplication());
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Lanciata all'avvio: gestisce l'apertura da una url (Layar) oppure da una notifica
     */
    protected void startAppNotification()
    {
        final Uri startingUri = getIntent().getData();

        Intent startViewIntent = null;

        // A data URI marks a start from a link, and the target gets the same URI plus layar=true.
        // For example, a second start in the process goes straight to FileBuilderChannelActivity,
        // which then checks the path segments.
        if (startingUri != null)
        {
            Log.w("Start From Layar", "Layar has opened the app!");
            // Se è il primo accesso manda alla Main
            if (!_firstTime)
            {
                startViewIntent = new Intent(this, FileBuilderChannelActivity.class);
            }
            else
            {
                startViewIntent = new Intent(this, Main.class);
            }

            startViewIntent.setData(startingUri);
            startViewIntent.putExtra("layar", true);
        }
        else
        {
            // Without a URI, only a notification_channel_id other than -1 counts as a notification
            // start.
            final int notification_channel_nid = getIntent().getIntExtra("notification_channel_id", -1);

            // controlla se l'applicazione è stata aperta a causa di una
            // notifica
            if (notification_channel_nid != -1)
            {
                Log.w("Notification Intent", "A new notification has opened the app!");

                // The notification is cleared before routing.
                C2dmReceiver.removeNotification(this);

                final int notification_nid = getIntent().getIntExtra("notification_news_id", -1);
                final int channel_nid = getIntent().getIntExtra("notification_channel_id", -1);

                // new notified item
                startViewIntent = new Intent(this, Main.class);

                // Se è il primo accesso manda alla Main
                if (!_firstTime)
                {
                    startViewIntent = new Intent(this, FileBuilderChannelActivity.class);
                }
                else
                {
                    startViewIntent = new Intent(this, Main.class);
                }

                // Both ids are forwarded under the same keys, with -1 for a missing news id.
                startViewIntent.putExtra("notification_news_id", notification_nid);
                startViewIntent.putExtra("notification_channel_id", channel_nid);
            }
            else
            {
                // A plain start always goes to Main, whatever _firstTime says.
                startViewIntent = new Intent(this, Main.class);

            }
        }

        // Cleared on every path, so the next start in the process takes the non-first branches.
        _firstTime = false;

        // If the target already runs in the task, CLEAR_TOP removes the activities above it, so
        // repeated starts do not stack copies.
        startViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivityForResult(startViewIntent, 0);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(getClass().getName(), "onActivityResult: " + resultCode);
        // Only RESULT_OK is handled: return_value 0 saves the application state and finishes. Any
        // other OK result, including one with no data, sends the whole task to the background and
        // keeps this activity alive.
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                Log.d(getClass().getName(), "Constants.RETURN_VALUE");
                if (data != null && data.getExtras() != null && (data.getExtras().getInt("return_value", -1) == 0))
                {
                    ((TourApplication)getApplication()).saveState();
                    finish();
                }
                else
                {
                    moveTaskToBack(true);
                }
                break;
            default:
                break;
        }

    }

    /*
     * Restart from Main when the new intent asks to start a channel
     */
    @Override
    public void onNewIntent(final Intent intent)
    {
        Log.d(getClass().getName(), "onNewIntent");
        // Stores the new intent so later getIntent calls see it; only start_channel=true starts
        // Main, with channel_nid or -1.
        setIntent(intent);

        if (intent.getBooleanExtra("start_channel", false))
        {
            final Intent startViewIntent = new Intent(this, Main.class);
            startViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startViewIntent.putExtra("channel_nid", intent.getIntExtra("channel_nid", -1));

            startActivityForResult(startViewIntent, 0);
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

}
