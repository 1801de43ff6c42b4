/*
 * Holds one itinerary: id, name, description, difficulty, distance and duration as text, icons,
 * start location and an ordered list of POI contents. The constructor starts with an empty
 * contents list and on-foot travel, and addContent appends to whatever list is current. Position
 * strings and createMapIcon follow the same rules as in POI but use the trip's name and
 * description. The list icon URL is derived from the image field by rewriting one image-cache path
 * segment.
 */
package com.normezo.tripto.model;

import java.util.ArrayList;

/**
 * Trip
 *
 */
public class Trip {
	
	private int nid;
	private String name;
	private String difficulty;
	private String kilometers;
	private String duration;
	private String icon;
	/**
	 * Not set by the constructor, so getIcon returns null until setImage is called.
	 */
	private String image;
	private ArrayList<POI> contents;
	private String description;
	private String mapIcon;
	private Location location;
    /**
     * The constructor sets this to true.
     */
    private boolean byWalk;
    /**
     * Not set by the constructor, so it stays 0 until setTimestamp is called.
     */
    private long timestamp;

	
	public Trip(int nid, String name, String description, String difficulty, String kilometers, String duration,
			String icon, String mapIcon, Location location) {
		this.nid = nid;
		this.name = name;
		this.difficulty = difficulty;
		this.kilometers = kilometers;
		this.duration = duration;
		this.description = description;
		this.icon = icon;
		this.mapIcon = mapIcon;
		this.contents = new ArrayList<POI>();
		this.location = location;
		this.byWalk = true;
	}

	
	/*
	 * GETTER
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Shows "city: street" when the street is longer than two characters, else the city, else the
	 * province. Returns null when there is no location or none of these fields is set.
	 */
	public String getPosition() {
		String s = null;
		if (this.location != null) {
			if (location.getCity() != null && location.getStreet() != null && location.getStreet().length() > 2) {
				s = location.getCity() + ": " + location.getStreet();
			} else if (location.getCity() != null) {
				s = location.getCity();
			} else if (location.getProvince() != null) {
				s = location.getProvince();
			}
		}
		return s;
	}
	
	/**
	 * Same choice as getPosition, in HTML font tags with the city in color1 and the street in
	 * color2. An empty city falls through to the province here.
	 */
	public String getPositionColored(String color1, String color2) {
		String  s = null;

		if (location == null) {
			s = null;
		} else {
			if (location.getCity() != null && location.getStreet() != null && location.getStreet().length() > 2) {
				String pos = "<font color=\"" + color1 + "\">" + location.getCity() + ": " +"</font> ";
				s =  pos + "<font color=\"" + color2 + "\">" + location.getStreet() +"</font> ";
			} else if (location.getCity() != null && location.getCity().length() > 0){
				s = "<font color=\"" + color1 + "\">" + location.getCity()+"</font> ";
			} else if (location.getProvince() != null && location.getProvince().length()>0){
				s = "<font color=\"" + color1 + "\">" + location.getProvince()+"</font> ";
			}
		}
		
		return s;
	}

	public String getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(String difficulty) {
		this.difficulty = difficulty;
	}

	public String getKilometers() {
		return kilometers;
	}

	public void setKilometers(String kilometers) {
		this.kilometers = kilometers;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public ArrayList<POI> getContents() {
		return contents;
	}

	/**
	 * Replaces the list that addContent appends to; with null, a later addContent throws
	 * NullPointerException.
	 */
	public void setContents(ArrayList<POI> contents) {
		this.contents = contents;
	}
	
	public void addContent(POI poi) {
		contents.add(poi);
	}

	/**
	 * Derived from image, not from the icon field. For example
	 * ".../imagecache/mobile_itinerary_picture/t.jpg" becomes
	 * ".../imagecache/mobile_icon_list_widescreen/t.jpg".
	 */
	public String getIcon() {
		return image == null ? null : image.replace("imagecache/mobile_itinerary_picture",
                "imagecache/mobile_icon_list_widescreen");
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public String getImage() {
		return image;
	}
	
	public void setImage(String image) {
		this.image = image;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}


	public String getMapIcon() {
		return mapIcon;
	}


	public void setMapIcon(String mapIcon) {
		this.mapIcon = mapIcon;
	}
	
	public Location getLocation() {
		return location;
	}
	
	public void setLocation(Location location) {
		this.location = location;
	}
	
	/**
	 * Returns null unless a location exists with latitude in microdegrees above zero. Otherwise
	 * the icon carries description, name, nid and mapIcon.
	 */
	public MapIcon createMapIcon() {
    	MapIcon map_icon = new MapIcon();
        if(this.getLocation() != null && this.getLocation().getCoordinatesGeoPoint().getLatitudeE6() > 0) {
        	map_icon.setPoint(this.getLocation().getCoordinatesGeoPoint());
	    	map_icon.setBody(this.description);
	    	map_icon.setName(this.name);
	    	map_icon.setNid(this.nid);
	    	map_icon.setUrl(this.mapIcon);
	    } else {
	    	map_icon = null;
	    }
        return map_icon;
	}


    public boolean isByWalk()
    {
        return byWalk;
    }

    public void setByWalk( boolean byWalk )
    {
        this.byWalk = byWalk;
    }

    public long getTimestamp () {
        return this.timestamp;
    }

    public void setTimestamp (long timestamp) {
        this.timestamp = timestamp;
    }
}
