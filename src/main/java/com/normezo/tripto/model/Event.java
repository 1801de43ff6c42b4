/*
 * Holds one event or news item: date strings, a description, icons, a contact, a location and a
 * list of related point ids. The date formatters read datePost as seconds since the epoch and
 * render it in the default locale. getPosition builds a short place label from the location.
 * createMapIcon turns the event into a MapIcon only when its coordinates count as set.
 */
package com.normezo.tripto.model;

import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Event {
	private int type;
	private int nid;
	private String title;
	private String datePost;	
	private String dateStart;	
	private String dateEnd;
	private String description;
	private String icon;
	private String mapIcon;
	private ArrayList<Integer> contents;
	private Contact contact;
	private Location location;
	
	public Event(int type, int nid, String title, String dateStart, String dateEnd, String datePost, String description, String icon, Contact contact, Location coordinates, String mapIcon) {
		Log.e("Tag", type +" - "+ nid +" - "+title +" - "+dateStart +" - "+dateEnd +" - "+datePost +" - "+description +" - "+icon +" - "+contact +" - "+coordinates +" - "+mapIcon);
		this.type = type;
		this.nid = nid;
		this.title = title;
		this.dateStart = dateStart;
		this.dateEnd = dateEnd;
		this.datePost = datePost;
		this.description = description;
		this.icon = icon;
		// The list starts empty, and point ids are appended through addContent.
		contents = new ArrayList<Integer>();
		this.contact = contact;
		this.location = coordinates;
		this.mapIcon = mapIcon;
	}

	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDateStart() {
		return dateStart;
	}

	public void setDateStart(String dateStart) {
		this.dateStart = dateStart;
	}

	public String getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}

	public String getDatePost() {
		return datePost;
	}
	
	public String getDateTimeFormat(){
		// datePost must be a number of whole seconds. It is multiplied by 1000 to get Date's
		// milliseconds, so "86400" gives 86400000 ms, one day after the epoch. A null or
		// non-numeric value throws NumberFormatException.
		Date d = new Date(Long.valueOf(datePost)*1000);
		String s = java.text.DateFormat.getDateInstance(DateFormat.LONG).format(d);
		// Joins the long-style date and the short-style time with " - ", both in the default
		// locale.
		return s + " - " + java.text.DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
	}

	public String getDateFormat(){
		Date d = new Date(Long.valueOf(datePost)*1000);
		return java.text.DateFormat.getDateInstance(DateFormat.LONG).format(d);
	}

	public void setDatePost(String datePost) {
		this.datePost = datePost;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public ArrayList<Integer> getContents() {
		return contents;
	}

	public void setContents(ArrayList<Integer> content) {
		this.contents = content;
	}
	
	public void addContent(Integer poi) {		
		contents.add(poi);
	}
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}
	
	/**
	 * Picks the most specific label available: city plus street when the street is longer than two
	 * characters, otherwise the city, otherwise the province, otherwise null. For example, city
	 * Rome with street "Via X" gives "Rome: Via X", and a street of "-" is skipped, giving just
	 * Rome. Location constructors may store empty strings, and an empty city is not null, so it
	 * still wins over the province.
	 */
	public String getPosition(){
		if (location != null){
			if ((location.getCity() != null) && (location.getStreet() != null) && (location.getStreet().length() > 2)){
				return location.getCity() + ": " + location.getStreet();
			} else if (location.getCity() != null){
				return location.getCity();
			} else if (location.getProvince() != null) {
				return location.getProvince();
			}
		}
		
		return null;
	}

	public String getMapIcon() {
		return mapIcon;
	}

	public void setMapIcon(String mapIcon) {
		this.mapIcon = mapIcon;
	}
	
	/**
	 * Only a positive latitude, in millionths of a degree, counts as placed. Location's default of
	 * -1, zero and negative latitudes all give null, so callers must handle a null result.
	 */
	public MapIcon createMapIcon(){
		MapIcon map_icon = new MapIcon();
		if ((getLocation() != null) && (getLocation().getCoordinatesGeoPoint().getLatitudeE6() > 0)){
			map_icon.setPoint(getLocation().getCoordinatesGeoPoint());
			map_icon.setBody(description);
			map_icon.setName(title);
			map_icon.setNid(nid);
			map_icon.setUrl(mapIcon);
		} else {
			map_icon = null;
		}
		return map_icon;
	}
}
