/*
 * Holds an address and its coordinates in two forms: a float point and a map GeoPoint in
 * millionths of a degree. Every constructor first sets both to (-1,-1), the marker for no
 * position, and then passes the coordinate string to parsePosition. parsePosition replaces them
 * only when the string holds a usable latitude,longitude pair. setCoordinates runs the same
 * parser, so later updates follow the same rules.
 */
package com.normezo.tripto.model;

import com.google.android.maps.GeoPoint;
import com.normezo.tripto.utils.PointF;

public class Location {
	private String name;
	private String street;
	private String postal_code;
	private String city;
	private String province;
	private String country;
	/**
	 * Set here and again in every constructor to (-1,-1). Event.createMapIcon treats that value as
	 * no position.
	 */
	private GeoPoint coordinatesGeoPoint = new GeoPoint(-1,-1);
	private PointF coordinatesPointF = new PointF(-1,-1);
	private String zone;
	
	public Location(){
		name = "";
		street = "";
		postal_code = "";
		city = "";
		province = "";
		country = "";
		coordinatesGeoPoint = new GeoPoint(-1,-1);
		coordinatesPointF = new PointF(-1,-1);
		parsePosition(null);
	}
	
	public Location(String country, String city, String province, String street, String coordinates, String zone){
		name = "";
		this.street = street;
		postal_code = "";
		this.city = city;
		this.province = province;
		this.country = country;
		coordinatesGeoPoint = new GeoPoint(-1,-1);
		coordinatesPointF = new PointF(-1,-1);
		this.zone = zone;
		parsePosition(coordinates);
	}

	public Location(String name, String street, String postal_code, String city, String province, String country, String coordinates, String zone){
		this.name = name;
		this.street = street;
		this.postal_code = postal_code;
		this.city = city;
		this.province = province;
		this.country = country;		
		coordinatesGeoPoint = new GeoPoint(-1,-1);
		coordinatesPointF = new PointF(-1,-1);
		this.zone = zone;
		parsePosition(coordinates);
	}
	
	/*
	 * parsePosition(String)
	 * 
	 * chiameremo questa procedura per riempire le variabili private Location.coordinatesGeoPoint e Location.coordinatesPointF
	 * 
	 * l'argomento può essere una stringa vuota (oppure semplicemente ","), se questa situazione si verifica, si lasceranno i
	 * valori di default nelle variabili private
	 * 
	 */
	private void parsePosition( String position ) {
		// A null string, a lone comma or anything shorter than three characters leaves the current
		// coordinates unchanged, so setCoordinates with such input keeps the previous position
		// instead of clearing it.
		if ( position != null && !position.equals(",") && position.length() >= 3 ) {//la stringa deve essere formata da almeno 3 caratters "-,-"
			
			PointF appPoint;
			// Only the first two comma-separated parts are used. "12," passes the length check but
			// splits into a single part and gives (-1,-1). A part that is not a number makes
			// Float.parseFloat throw NumberFormatException out of the constructor or setter.
			String[] temp = position.split(",");
			if ( temp.length > 1 ){
				String lat = temp[0];
				String lon = temp[1];
				appPoint = new PointF( Float.parseFloat( lat ), Float.parseFloat( lon ) );
			} else {
				appPoint = new PointF(-1,-1);
			}
			
			// A 0,0 pair is treated as missing and replaced by (-1,-1).
			if ((appPoint.x == 0) && (appPoint.y == 0)){
				appPoint = new PointF(-1,-1);
			}
			
			coordinatesPointF = appPoint;
				
			// Only a non-negative latitude gets a real GeoPoint: "45.07,7.68" gives about
			// (45070000, 7680000). A negative latitude keeps the float point but sets the GeoPoint
			// to (-1,-1).
			coordinatesGeoPoint = ( appPoint.x >= 0 ) ? new GeoPoint((int)(appPoint.x*1E6F), (int)(appPoint.y*1E6F)) : new GeoPoint(-1, -1);
			
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getPostal_code() {
		return postal_code;
	}

	public void setPostal_code(String postal_code) {
		this.postal_code = postal_code;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
	
	/**
	 * Returns the same object as getCoordinatesGeoPoint.
	 */
	public GeoPoint getCoordinates() {
		return this.coordinatesGeoPoint;
	}
	
	public void setCoordinates( String coordinates ) {
		this.parsePosition( coordinates );
	}

	public GeoPoint getCoordinatesGeoPoint() {
		return coordinatesGeoPoint;
	}

	public PointF getCoordinatesPointF() {
		return coordinatesPointF;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}
}
