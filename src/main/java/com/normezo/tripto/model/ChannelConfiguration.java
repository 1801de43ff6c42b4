/*
 * Serializable record of what a channel last saved: its id and name, the four data-set timestamps,
 * whether it is cached, and its download counts. Channel builds one from its current state, writes
 * it to disk, reads it back, and compares its timestamps with fresh ones to decide which data sets
 * to fetch again.
 */
package com.normezo.tripto.model;

import java.io.Serializable;

public class ChannelConfiguration implements Serializable{
	
	private int nid;
	private String name;
	private long timestampBrochures;
	private long timestampEventNews;
	private long timestampItineraries;
	private long timestampCategory;
	/**
	 * Copied back into Channel by readChannelConfiguration together with the two counters.
	 */
	private boolean isInCache;
	
	private int downloadedItems;
	private int totalItems;	
	
	/**
	 * Blank state for a channel with nothing saved: all timestamps zero, not cached, and no items
	 * counted. timestampItineraries is not assigned here, so it keeps the default of zero.
	 */
	public ChannelConfiguration (int nid, String name){
		this.nid = nid;
		this.name = name;		
		this.timestampBrochures = 0;
		this.timestampEventNews = 0;
		this.timestampCategory = 0;
		this.isInCache = false;
		
		this.downloadedItems = 0;
		this.totalItems = 0;
	}
	
	/**
	 * The timestamp order is brochures, news, category, itineraries, the same as
	 * Channel.setTimestamps. Swapping arguments would make Channel compare the wrong data sets.
	 */
	public ChannelConfiguration (int nid, String name, long brochures, long news, long category, long itineraries, boolean isInCache, int downloadedItems, int totalItems){
		this.nid = nid;
		this.name = name;
		
		this.timestampBrochures = brochures;
		this.timestampEventNews = news;
		this.timestampCategory = category;
		this.timestampItineraries = itineraries;	
		this.isInCache = isInCache;
		
		this.downloadedItems = downloadedItems;
		this.totalItems = totalItems;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}
	
	public long getTimestampBrochures() {
		return timestampBrochures;
	}

	public void setTimestampBrochures(long timestampBrochures) {
		this.timestampBrochures = timestampBrochures;
	}

	public long getTimestampEventNews() {
		return timestampEventNews;
	}

	public void setTimestampEventNews(long timestampEventNews) {
		this.timestampEventNews = timestampEventNews;
	}

	public long getTimestampCategory() {
		return timestampCategory;
	}

	public void setTimestampCategory(long timestampCategory) {
		this.timestampCategory = timestampCategory;
	}
	
	public long getTimestampItineraries() {
		return timestampItineraries;
	}

	public void setTimestampItineraries(long timestampItineraries) {
		this.timestampItineraries = timestampItineraries;
	}

	public boolean isInCache() {
		return isInCache;
	}

	public void setInCache(boolean isInCache) {
		this.isInCache = isInCache;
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
}
