/*
 * Describes one channel and tracks which of its four JSON data sets (brochures, categories, news,
 * itineraries) need fetching again. Current timestamps are loaded with setTimestamps. Then
 * determineJsonAreToUpdate or determinePoiAndCategoriesAreToUpdate compares them with a saved
 * ChannelConfiguration and sets the update flags. getChannelConfiguration takes a snapshot of the
 * timestamps, cache state and download counters; writeChannelConfiguration serializes it into the
 * channel's folder under the app files directory, and readChannelConfiguration loads it back.
 * Whether the channel is free follows the prize, and a null prize means free.
 */
package com.normezo.tripto.model;

import android.content.Context;

import com.normezo.tripto.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class Channel{		
	private String description;
	private int nid;
	private String name;	
	private String urlImage;
	private boolean isfree;
	private String prize;
	private int trips;//numero di percorsi
	private int POIs;//numero di POI
	private boolean hasItineraries;
	private boolean isincache;
	private boolean hasPushNotification;
	/**
	 * This value is kept apart from the four per-set timestamps below and is not used by the
	 * update checks.
	 */
	private long timestamp;
	private int news;
	
	/**
	 * Set by setTimestamps, compared one by one with the saved configuration, and copied into the
	 * snapshot by getChannelConfiguration.
	 */
	private long timestampBrochures;
	private long timestampEventNews;
	private long timestampCategory;
	private long timestampItineraries;
	
	private boolean pushNotificationActive;
	
	/**
	 * A true flag means the matching JSON must be fetched again. The first constructor starts all
	 * four at true; the second leaves them false until a determine method runs.
	 */
	private boolean isBrochureJsontoUpdate;
	private boolean isCategoriesJsontoUpdate;
	private boolean isNewsJsontoUpdate;
	private boolean isItinerariesJsontoUpdate;	
	/**
	 * Download progress counters, restored from the saved configuration by
	 * readChannelConfiguration.
	 */
	private int downloadedItems;
	private int totalItems;
	
	/**
	 * Name of the serialized configuration file inside the channel folder.
	 */
	private String channelConfigurationFileName = "channelConfiguration.db";
	
	private Location location;
	/**
	 * Both constructors set this to channel_ followed by the nid. setId does not change it, so
	 * after a new id the configuration file is still read from and written to the old folder.
	 */
	private String dir;
	private ArrayList<String> language;
	private String post_date;
	private String last_update;

	/**
	 * Used when only basic info is known. Counts start at zero, hasItineraries is false, and all
	 * four update flags are true, so every data set is treated as stale.
	 */
	public Channel(int nid, String name, String description, String prize) {
		this.nid = nid;
		this.dir = "channel_" + nid;
		this.name = name;
		this.prize = prize;
		this.description = description;
		this.POIs = 0;
		this.trips = 0;
		this.hasItineraries = false;
		this.hasPushNotification = false;
		if (this.prize == null) {
			this.setIsfree(true);
		} else {
			this.setIsfree(false);
		}
		this.isincache = false;		
		
		this.isBrochureJsontoUpdate = true;
		this.isCategoriesJsontoUpdate = true;
		this.isNewsJsontoUpdate = true;
		this.isItinerariesJsontoUpdate = true;
	}
	
	/**
	 * hasItineraries follows trips > 0: trips 3 gives true, trips 0 gives false.
	 */
	public Channel(int nid, String name, String description, String urlImage, String prize, int POIs, int trips, int news, boolean haspush) {
		this.nid = nid;
		this.dir = "channel_" + nid;
		this.name = name;
		this.prize = prize;
		this.description = description;
		this.POIs = POIs;
		this.trips = trips;
		this.urlImage = urlImage;
		this.news = news;
		if (trips > 0){
			this.hasItineraries = true;
		} else {
			this.hasItineraries = false;
		}
		this.hasPushNotification = haspush;
		if (this.prize == null) {
			this.setIsfree(true);
		} else {
			this.setIsfree(false);
		}
		this.isincache = false;
	}
	
	public void setInCache(boolean b) {
		this.isincache = b;
	}

	public boolean isInCache() {
		return this.isincache;
	}

	public String getDir() {
		return this.dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return nid;
	}

	public void setId(int id) {
		this.nid = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getTrips() {
		return trips;
	}

	/**
	 * Keeps hasItineraries in step with the count. Besides the constructors, this is the only way
	 * it changes.
	 */
	public void setTrips(int trips) {
		this.trips = trips;
		if (trips > 0){
			this.hasItineraries = true;
		} else {
			this.hasItineraries = false;
		}
	}

	public int getPOIs() {
		return POIs;
	}

	public void setPOIs(int pOIs) {
		this.POIs = pOIs;
	}

	public String getUrlImage() {
		return urlImage;
	}

	public void setUrlImage(String intro) {
		this.urlImage = intro;
	}

	public String getPrize() {
		return prize;
	}

	/**
	 * Recomputes isfree so that the two always agree. An empty prize string is not null, so it
	 * counts as not free.
	 */
	public void setPrize(String prize) {
		this.prize = prize;
		if (this.prize == null) {
			this.setIsfree(true);
		} else {
			this.setIsfree(false);
		}
	}
	

	public boolean hasPushNotification() {
		return hasPushNotification;
	}

	public void setHasPushNotification(boolean hasPushNotification) {
		this.hasPushNotification = hasPushNotification;
	}

	public boolean hasItineraries() {
		return hasItineraries;
	}

	public boolean isBrochureJsontoUpdate() {
		return isBrochureJsontoUpdate;
	}

	public boolean isCategoriesJsontoUpdate() {
		return isCategoriesJsontoUpdate;
	}

	public boolean isNewsJsontoUpdate() {
		return isNewsJsontoUpdate;
	}

	public boolean isItinerariesJsontoUpdate() {
		return isItinerariesJsontoUpdate;
	}

	/**
	 * The parameter order is brochures, news, category, itineraries, which differs from the order
	 * of the assignments below, so match by name when editing.
	 */
	public void setTimestamps(long timestampBrochures, long timestampEventNews, long timestampCategory, long timestampItineraries) {
		this.timestampBrochures = timestampBrochures;
		this.timestampCategory = timestampCategory;
		this.timestampEventNews = timestampEventNews;
		this.timestampItineraries = timestampItineraries;
	}
	
	/**
	 * First marks all four sets as stale, then clears each flag whose saved timestamp equals the
	 * current one. With a null configuration every flag stays set. Example: saved brochures 100
	 * and current 100 clears the brochure flag, while saved 100 and current 120 keeps it.
	 */
	public void determineJsonAreToUpdate(ChannelConfiguration c){		
		this.isBrochureJsontoUpdate = true;
		this.isCategoriesJsontoUpdate = true;
		this.isNewsJsontoUpdate = true;
		this.isItinerariesJsontoUpdate = true;
		
		if (c != null) {
			if (c.getTimestampBrochures() == this.timestampBrochures) {
				this.isBrochureJsontoUpdate = false;
			}			
			if (c.getTimestampCategory() == this.timestampCategory) {
				this.isCategoriesJsontoUpdate = false;
			}
			if (c.getTimestampEventNews() == this.timestampEventNews) {
				this.isNewsJsontoUpdate = false;
			}
			if (c.getTimestampItineraries() == this.timestampItineraries) {
				this.isItinerariesJsontoUpdate = false;
			}
		}
	}
	
	/**
	 * Checks only brochures and categories. News and itineraries are forced to false whatever
	 * their timestamps are.
	 */
	public void determinePoiAndCategoriesAreToUpdate(ChannelConfiguration c){		
		this.isBrochureJsontoUpdate = true;
		this.isCategoriesJsontoUpdate = true;
		this.isNewsJsontoUpdate = false;
		this.isItinerariesJsontoUpdate = false;
		
		if (c != null) {
			if (c.getTimestampBrochures() == this.timestampBrochures) {
				this.isBrochureJsontoUpdate = false;
			}			
			if (c.getTimestampCategory() == this.timestampCategory) {
				this.isCategoriesJsontoUpdate = false;
			}
		}
	}
	
	/**
	 * Builds a new snapshot on each call, so later changes to this channel do not reach an earlier
	 * snapshot.
	 */
	public ChannelConfiguration getChannelConfiguration(){
		return new ChannelConfiguration(nid, name, timestampBrochures, timestampEventNews, timestampCategory, timestampItineraries, isincache, downloadedItems, totalItems);
	}
	
	public void writeChannelConfiguration(Context context){
		// The path is built from getDir, so changing dir makes reads and writes use a different
		// file.
		String path = context.getFilesDir() + File.separator + this.getDir() + File.separator;
		FileUtils.writeFile(getChannelConfiguration(), path + channelConfigurationFileName);
	}
	
	public ChannelConfiguration readChannelConfiguration(Context context){
		String path = context.getFilesDir() + File.separator + this.getDir() + File.separator;
		// The cast expects the file to hold a ChannelConfiguration; a null result is handled
		// below.
		ChannelConfiguration cc = (ChannelConfiguration)FileUtils.readFile(path + channelConfigurationFileName);
		// Only the cache state and counters are copied back. The saved timestamps are returned for
		// the determine methods to compare.
		if (cc != null)	{
			this.setInCache(cc.isInCache());
			this.setDownloadedItems(cc.getDownloadedItems());
			this.setTotalItems(cc.getTotalItems());
		} else {
			// With nothing read, a blank configuration with zero timestamps is returned, so any
			// nonzero current timestamp will be marked as stale.
			cc = new ChannelConfiguration(this.getId(), this.getName());
		}
		return cc;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getDownloadedItems() {
		return downloadedItems;
	}

	public void setDownloadedItems(int downloadedItems) {
		this.downloadedItems = downloadedItems;
	}

	public int getTotalItems() {
		return totalItems;
	}

	public void setTotalItems(int totalItems) {
		this.totalItems = totalItems;
	}

	public boolean isPushNotificationActive() {
		return pushNotificationActive;
	}

	public void setPushNotificationActive(boolean pushNotificationActive) {
		this.pushNotificationActive = pushNotificationActive;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location l) {
		this.location = l;
	}

	public int getNews() {
		return news;
	}

	public void setNews(int news) {
		this.news = news;
	}

	public boolean isFree() {
		return isfree;
	}

	/**
	 * Private so that isfree can change only together with the prize.
	 */
	private void setIsfree(boolean isfree) {
		this.isfree = isfree;
	}
	
}
