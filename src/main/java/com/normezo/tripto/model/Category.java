/*
 * Models a group of points of interest. It holds a display name passed through
 * StringTools.parseHtmlString, list and map icon references, and a list of point ids that grows
 * one id at a time through addPOI. Both constructors start nid at -1 and the list empty, so -1
 * marks a category whose id has not been set yet.
 */
package com.normezo.tripto.model;

import android.util.Log;

import com.normezo.tripto.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe per la creazione delle categorie dei POI
 * 
 */
public class Category {
	private String name;
	private String description;
	private int nid;
	private List<Integer> pois;
	private String mapIcon;
	private String listIcon;
	
	/**
	 * Missing icons are allowed but logged as warnings. The description stays null here, while the
	 * no-argument constructor sets it to an empty string.
	 */
	public Category(String name, String listIcon, String mapIcon) {
		this.name = StringTools.parseHtmlString(name);
		pois = new ArrayList<Integer>();
		this.mapIcon = mapIcon;
		this.listIcon = listIcon;
		this.nid = -1;
		this.description = null;

		if (listIcon == null) {
			Log.w("Categoria: listIcon","list icon of category " + name + " is null");
		}

		if (mapIcon == null) {
			Log.w("Categoria: mapIcon","map icon of category " + name + " is null");
		}
	}

	/**
	 * This form skips the HTML cleanup of the name and leaves both icons null without logging
	 * anything.
	 */
	public Category() {
		name = "";
		description = "";
		this.nid = -1;
		pois = new ArrayList<Integer>();
	}
	
	public String getName() {
		return name;
	}

	/**
	 * A name set later goes through the same HTML cleanup as in the first constructor.
	 */
	public void setName(String name) {
		this.name = StringTools.parseHtmlString(name);
	}
		
	public void addPOI(int poi) {
		pois.add(poi);
	}
	
	/**
	 * Returns the live list, so changes made by the caller show up in this category.
	 */
	public List<Integer> getPOIS(){
		return pois;
	}

	public String getListIcon() {
		return listIcon;
	}

	public void setListIcon(String listIcon) {
		this.listIcon = listIcon;
	}

	public String getMapIcon() {
		return mapIcon;
	}

	public void setMapIcon(String mapIcon) {
		this.mapIcon = mapIcon;
	}

	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
