/*
 * Holds process-wide state for the app. onCreate records the package name, device id, account
 * email, app name and id, a GPS service and the default JSON language, and publishes the
 * application context in CONTEXT. The current channel set through setCurrentChannel decides the
 * directory under the app's files dir where getState loads and saveBookmarks writes the three
 * bookmark maps. saveState hands that channel to ContentDownloader, and with no channel directory
 * these methods do nothing. Activities also use it for connectivity, action-group and
 * speech-recognition queries.
 */
package com.normezo.tripto.activity.builder;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.normezo.tripto.R;
import com.normezo.tripto.activity.ActionGroup;
import com.normezo.tripto.download.ContentDownloader;
import com.normezo.tripto.gps.GPSservice;
import com.normezo.tripto.model.Bookmark;
import com.normezo.tripto.model.Channel;
import com.normezo.tripto.utils.FileUtils;
import com.normezo.tripto.utils.UserEmailFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TourApplication
    extends Application
{

    /**
     * Application Context *
     */
    public static Context CONTEXT;

    /**
     * Application package name *
     */
    public static String PACKAGE_NAME;

    /**
     * User Identity, by device id *
     */
    public String uid;
    /**
     * Account email from UserEmailFetcher, passed together with uid into push registration.
     */
    public String uemail;
    /**
     * Application id from resources; it is appended to the channel URLs and sent with push
     * registration.
     */
    public String appId;

    /**
     * The application title *
     */
    public static String appName;

    /**
     * The application language *
     */
    public static String lang;
    
    /**
     * Cached result of testSpeectRecognition; false until that method has run.
     */
    private boolean speechRecognition;

    /**
     * Helper method to load activity action-group *
     */
    private HashMap<Integer, ActionGroup> _actionGroups;

    /**
     * The current channel working on, to be modified only on the method setter *
     */
    private Channel currentChannel;

    /**
     * GPS Service accessible everywhere using this application *
     */
    private GPSservice gpsService;

    /**
     * Bookmarks List *
     */
    public Map<Integer, Bookmark> bookmarks = null;
    
    /**
     * Null until getState runs with a channel directory set.
     */
    public Map<Integer, Bookmark> bookmarksMapPoi = null;
    
    public Map<String, Bookmark> bookmarksMapCategory = null;
  

    /**
     * Flags to handle and update bookmarks save file *
     */
    public boolean bookmarksPoiUpdated = false;
    
    public boolean bookmarksMapPoiUpdated = false;
    
    public boolean bookmarksMapCategoryUpdated = false;

    /**
     * File names appended to getChannelAbsolutePath, so each channel keeps its own bookmark files.
     */
    public String bookmarksPoiFileName = "bookmarksPoi.db";
    public String bookmarksMapPoiFileName = "bookmarksMapPoi.db";
    public String bookmarksMapCategoryFileName = "bookmarksMapCategory.db";

    /**
     * The default_language resource value, returned by getDefaultLanguage.
     */
    private String json_language;
    /**
     * Set by FileBuilderChannelActivity when the localized channel timestamp came back negative
     * and the default-language URLs were used.
     */
    private boolean use_default_language;

    /**
     * Whether the brochure list is sorted by Km
     */
    private boolean brochureListOrderedKm = false;

    /**
     * Initializes global state, user data and the GPS service
     */
    public void onCreate()
    {
        Log.d(getClass().getName(), "onCreate");

        super.onCreate();

        // INIT GLOBAL VARIABLES
        PACKAGE_NAME = getPackageName();
        // A fresh registry per process, so action groups live only as long as the application
        // object.
        _actionGroups = new HashMap<Integer, ActionGroup>();

        // INIT USER DATA
        final TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The device id becomes uid; FileBuilderChannelActivity registers for push when it does
        // not parse as an int.
        uid = tManager.getDeviceId();
        uemail = UserEmailFetcher.getEmail(getApplicationContext());

        appName = getResources().getString(R.string.app_name);
        appId = getResources().getString(R.string.app_id);

        // INIT GPS SERVICE

        final LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        gpsService = new GPSservice(locationManager, getApplicationContext());

        
        json_language = getResources().getString(R.string.default_language);
        use_default_language = false;

        CONTEXT = getApplicationContext();
    }

    /**
     * Get the GpsService comunicator
     */
    public GPSservice getGPSservice()
    {
        return gpsService;
    }

    public void printactivitystack(ArrayList<String> arrList)
    {
        // Each entry is followed by two spaces, e.g. [A, B] logs "A  B  "; an empty list logs just
        // the prefix.
        String log_string = "";
        for (int i = 0; i < arrList.size(); i++)
        {
            log_string += arrList.get(i) + "  ";
        }

        Log.d(getClass().getName(), "ACTIVITIES STACK: " + log_string);

    }

    /**
     * Keeps action groups by id so that activities can share them across relaunches.
     */
    public ActionGroup getActionGroup(final int actionId)
    {
        // Returns null for an id never stored; setActionGroup replaces any group already stored
        // under that id.
        return _actionGroups.get(actionId);
    }

    public void setActionGroup(final ActionGroup actionGroup, final int actionId)
    {
        _actionGroups.put(actionId, actionGroup);
    }

    /**
     * Check if there's any data connection */
    public int checkInternetConnection()
    {
        // Returns -1 with no active connected network and 1 when connected, raised to 2 when Wi-Fi
        // reports connected; e.g. mobile data alone gives 1.
        int isConnected = -1;
        final ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected())
        {
            isConnected = 1;

            final NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wifi != null && wifi.isConnected())
            {
                isConnected = 2;
            }
        }
        else
        {
            Log.v("TourApplication", "Internet Connection Not Present");
        }

        return isConnected;
    }

    public void getState()
    {
        // Without a channel directory, the maps keep their previous values, which may be null.
        if (getChannelDir() != null)
        {
            final String absolutePath = getChannelAbsolutePath();

            // A null read result is replaced by an empty map, so each map is non-null after this
            // method.
            bookmarks = (Map<Integer, Bookmark>)FileUtils.readFile(absolutePath + bookmarksPoiFileName);
            if (bookmarks == null)
            {
                bookmarks = new HashMap<Integer, Bookmark>();
            }
            
            bookmarksMapPoi = (Map<Integer, Bookmark>)FileUtils.readFile(absolutePath + bookmarksMapPoiFileName);
            if (bookmarksMapPoi == null)
            {
                bookmarksMapPoi = new HashMap<Integer, Bookmark>();
            }
            
            bookmarksMapCategory = (Map<String, Bookmark>)FileUtils.readFile(absolutePath + bookmarksMapCategoryFileName);
            if (bookmarksMapCategory == null)
            {
                bookmarksMapCategory = new HashMap<String, Bookmark>();
            }
        }
    }
    
    public void saveState()
    {
        if (getChannelDir() != null)
        {
            getChannelAbsolutePath();
            // Saving is delegated to ContentDownloader with the current channel.
            final ContentDownloader dm = new ContentDownloader(getApplicationContext(), currentChannel);
            
            dm.saveChannelData();
        }
    }

    public void saveBookmarks()
    {
        if (getChannelDir() != null)
        {
            final String absolutePath = getChannelAbsolutePath();

            // All three maps are written every time, whatever the updated flags say.
            FileUtils.writeFile(bookmarks, absolutePath + bookmarksPoiFileName);
            FileUtils.writeFile(bookmarksMapPoi, absolutePath + bookmarksMapPoiFileName);
            FileUtils.writeFile(bookmarksMapCategory, absolutePath + bookmarksMapCategoryFileName);
        }
    }

    public String getChannelDir()
    {
        // Returns null and logs a warning when there is no channel or it has no directory; the
        // file methods above check this before building paths.
        String path = null;
        // CONTROLLO ERRORE!
        if (currentChannel != null && currentChannel.getDir() != null)
        {
            path = currentChannel.getDir();
        }
        else
        {
            Log.w(getClass().getSimpleName(), "ERROR CHANNEL: saveState, channel is null");
        }
        return path;
    }

    public String getChannelAbsolutePath()
    {
        // Files dir, channel dir and a trailing separator, e.g. <files>/c12/, so a file name such
        // as bookmarksPoi.db can be appended directly.
        return getFilesDir() + File.separator + getChannelDir() + File.separator;
    }

    /**
     * Set Current Channel
     */
    public void setCurrentChannel(final Channel currentChannel)
    {
        // Null clears the channel; a channel with a directory has that directory passed to
        // FileUtils.createChannelDir.
        this.currentChannel = currentChannel;

        if (currentChannel != null && this.currentChannel.getDir() != null)
        {
            FileUtils.createChannelDir(getApplicationContext(), currentChannel.getDir());
        }
    }

    /**
     * Get Current Channel
     */
    public Channel getCurrentChannel()
    {
        return currentChannel;
    }

 

    /**
     * Get brochure list order by Km
     */
    public boolean isBrochureListOrderedKm()
    {
        return brochureListOrderedKm;
    }

    /**
     * Set brochure list order by Km
     */
    public void setBrochureListOrderedKm(boolean brochureListOrderedKm)
    {
        this.brochureListOrderedKm = brochureListOrderedKm;
    }

    /**
     * Returns the default_language resource read in onCreate, not the use_default_language flag.
     */
    public String getDefaultLanguage()
    {
        return json_language;
    }

    public boolean getUseDefaultLanguage()
    {
        return use_default_language;
    }

    public void setUseDefaultLanguage(boolean use_default_language)
    {
        this.use_default_language = use_default_language;
    }
    
    public boolean testSpeectRecognition()
    {
        // Check to see if a recognition activity is present
        final PackageManager pm = getPackageManager();
        // Any activity that can handle ACTION_RECOGNIZE_SPEECH sets the flag, and none clears it;
        // the result is cached for getSpeechRecognitionActive.
        final List<ResolveInfo> activities = pm.queryIntentActivities( new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            speechRecognition = true;
        } else {
            speechRecognition = false;
        }
        
        return speechRecognition;
    }
    
    public boolean getSpeechRecognitionActive()
    {
        return speechRecognition;
    }

}
