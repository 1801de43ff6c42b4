/*
 * Holds the data of one point of interest: id, title, subtitle, text, category, location, contact,
 * icon and image URLs, plus image, video and audio lists created only when the first item is
 * added. Display values are derived on demand rather than stored: list, portrait and thumbnail
 * URLs come from rewriting one image-cache path segment, and position strings come from whichever
 * location fields are filled. createMapIcon turns the point into a MapIcon for map display. Media
 * and Image are non-static inner classes, so each holds a reference to its POI, and Java
 * serialization writes that POI along with them.
 */
package com.normezo.tripto.model;

import com.normezo.tripto.utils.StringTools;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * POI
 * 
 */
public class POI implements Serializable{
	
	private int nid;
	private String title;
	private String subtitle;
	/**
	 * Public, so code can assign it directly and skip the HTML parsing that setCategory applies.
	 */
	public String category;
	private Location location;
	private String listIcon;
	/**
	 * These three lists stay null until the matching add method runs. The has methods test for
	 * null, but the get methods can return null.
	 */
	private ArrayList<Image> imagesURL = null;
	private ArrayList<Media> videosURL = null;
	private ArrayList<Media> audioURL = null;
	private String text;
	private Contact contact;
    private String mapIcon;
    private String mainImage;

    /**
     * Not set by any constructor, so it stays 0 until setTimestamp is called.
     */
    private long timestamp;

	public class Media implements Serializable {
		private String url;
		private String description;
		public Media(String url, String description){
			this.url = url;
			this.description= description;
		}
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
		
	}

	public class Image extends Media {
		public Image (String url, String description){
			super(url,description);
		}
		/**
		 * Rewrites the detail-image cache path into the thumbnail path, e.g.
		 * ".../imagecache/mobile_brochure_image_detail/a.jpg" becomes
		 * ".../imagecache/mobile_brochure_image_thumnail/a.jpg". A URL without that segment is
		 * returned unchanged, and a null URL gives null.
		 */
		public String getThumbnail() {
            return super.url != null ? super.url.replace("imagecache/mobile_brochure_image_detail", "imagecache/mobile_brochure_image_thumnail") : null;
		}
		
	}
	
	
	/**
	 * Id -1 and empty strings mark an unfilled point. Contact stays null here, while
	 * setContact(null) stores a new Contact instead.
	 */
	public POI() {
		this.nid = -1;
		this.title = "";
		this.subtitle = "";
		this.imagesURL = null;
		this.videosURL = null;
		this.audioURL = null;
		this.mainImage = null;
		this.mapIcon = null;
		this.category = null;
		this.location = null;
		this.text = "";
		this.contact=null;
	}
	
	/**
	 * Contact is left null and category null, text empty, so getText never returns null from a
	 * fresh object.
	 */
	public POI(int nid, String title, String subtitle, String listIcon, String mapIcon, Location location) {
		this.nid = nid;
		this.title = title;
		this.subtitle = subtitle;
		this.mapIcon = mapIcon;
		this.listIcon = listIcon;
		this.imagesURL = null;
		this.videosURL = null;
		this.audioURL = null;
		this.mainImage = null;
		this.category = null;
		this.text = "";
		this.location = location;
	}
	public POI(int nid, String title, String subtitle, String listIcon, String mapIcon, Location location,Contact contact) {
		this.nid = nid;
		this.title = title;
		this.subtitle = subtitle;
		this.mapIcon = mapIcon;
		this.listIcon = listIcon;
		this.imagesURL = null;
		this.videosURL = null;
		this.audioURL = null;
		this.mainImage = null;
		this.category= null;
		this.text = "";
		this.location = location;
		this.contact=contact;
	}

	/*
	 * GETTER
	 */
	public int getNid() {
		return nid;
	}
	
	public void setNid(int nid) {
		this.nid = nid;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Null becomes an empty string, so callers can use the title without a null check.
	 */
	public void setTitle(String title) {
		if (title == null) {
			this.title = "";
		} else {
			this.title = title;
		}
	}
	
	public String getText(){
		return text;
	}
	
	public void setText(String text) {
		if (text == null) {
			this.text = "";
		} else {
			this.text = text;
		}
		
	}
	
	public Location getLocation() {
		return location;
	}
	
	public void setLocation(Location l) {
		this.location = l;
	}
	
	/**
	 * Built from mainImage, not from the listIcon field, so it returns null until setMainImage is
	 * called. For example ".../imagecache/mobile_brochure_picture/p.jpg" becomes
	 * ".../imagecache/mobile_icon_list_widescreen/p.jpg".
	 */
	public String getListIcon() {
		return mainImage == null ? null : mainImage.replace("imagecache/mobile_brochure_picture",
                "imagecache/mobile_icon_list_widescreen");
	}

    public String getPortraitIcon() {
        return mainImage == null ? null : mainImage.replace("imagecache/mobile_brochure_picture",
                "imagecache/mobile_icon_list_portrait");
    }
	
	public void setListIcon(String listIcon) {
		this.listIcon = listIcon;
	}
	
	/**
	 * Picks the first filled choice: "city: street" when both exist and the street is longer than
	 * two characters, else the city, else the province. City "Rome" with street "Via Po" gives
	 * "Rome: Via Po", while street "A" gives just "Rome". Returns null with no location or none of
	 * these fields.
	 */
	public String getPosition() {
		String s = null;
		if (location != null) {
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
	 * Same choice as getPosition, wrapped in HTML font tags, city in color1 and street in color2.
	 * Unlike getPosition, an empty city falls through to the province. Each fragment ends with a
	 * space.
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

	public String getCategory() {
		return category;
	}
	
	public void setCategory(String category) {
		this.category = StringTools.parseHtmlString(category);
	}

	public Contact getContact() {
		return contact;
	}

	/**
	 * A null argument is replaced by a new Contact, so after this call getContact is non-null.
	 */
	public void setContact(Contact contact) {
		if(contact ==null){
			this.contact= new Contact();
		} else {
			this.contact=contact;
		}
		
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public String getMainImage() {
		return mainImage;
	}
	
	public void setMainImage(String mainImage) {
		this.mainImage = mainImage;
	}
	
	public String getMapIcon() {
		return mapIcon;
	}
	
	public void setMapIcon(String mapIcon) {
		this.mapIcon = mapIcon;
	}
	
	/**
	 * Only a location whose latitude in microdegrees is greater than zero yields an icon, filled
	 * from text, title, nid and mapIcon. A missing location or a latitude of zero or below returns
	 * null, so callers must check the result.
	 */
	public MapIcon createMapIcon() {
    	MapIcon map_icon = new MapIcon();
        if(this.getLocation() != null && this.getLocation().getCoordinatesGeoPoint().getLatitudeE6() > 0) {
        	map_icon.setPoint(this.getLocation().getCoordinatesGeoPoint());
	    	map_icon.setBody(this.text);
	    	map_icon.setName(this.title);
	    	map_icon.setNid(this.nid);
	    	map_icon.setUrl(this.mapIcon);
	    } else {
	    	map_icon = null;
	    }
        return map_icon;
	}

	public boolean hasImages() {
		return this.imagesURL != null && this.imagesURL.size() > 0;
	}

	public ArrayList<Image> getImages() {
		return this.imagesURL;
	}

	/**
	 * Creates the list on the first call, so hasImages turns true only after an add.
	 */
	public void addImage(String url, String description) {
		if (this.imagesURL == null)
			this.imagesURL = new ArrayList<POI.Image>();

		this.imagesURL.add(new Image(url, description));
	}

	public boolean hasVideos() {
		return this.videosURL != null && this.videosURL.size() > 0;
	}


	public ArrayList<Media> getVideos() {
		return this.videosURL;
	}

	public void addVideo(String url, String description) {
		if (this.videosURL == null)
			this.videosURL = new ArrayList<POI.Media>();

		this.videosURL.add(new Media(url, description));
	}

	public boolean hasAudio() {
		return this.audioURL != null && this.audioURL.size() > 0;
	}

	public ArrayList<Media> getAudios() {
		return this.audioURL;
	}

	public void addAudio(String url, String description) {
		if (this.audioURL == null)
			this.audioURL = new ArrayList<POI.Media>();

		this.audioURL.add(new Media(url, description));
	}

    public long getTimestamp () {
        return this.timestamp;
    }

    public void setTimestamp (long timestamp) {
        this.timestamp = timestamp;
    }

}
