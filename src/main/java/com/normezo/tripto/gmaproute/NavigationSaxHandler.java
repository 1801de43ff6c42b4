/*
 * Builds a NavigationDataSet from KML SAX events. startElement raises a flag per known tag and
 * starts a new Placemark at each Placemark element; characters sends name and description text to
 * the current placemark and appends coordinates text to the buffer; endElement of a Placemark
 * stores the buffered coordinates and files the placemark as the route or as a list entry. Read
 * the result through getParsedData once parsing ends.
 */
package com.normezo.tripto.gmaproute;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NavigationSaxHandler extends DefaultHandler {
	// Feed Data
	private NavigationDataSet navigationDataSet = new NavigationDataSet();
	/**
	 * Each flag is set by startElement and cleared by endElement for its tag; characters reads the
	 * name, description and coordinates flags to decide where text goes.
	 */
	private boolean in_kmltag = false;
	private boolean in_placemarktag = false;
	private boolean in_nametag = false;
	private boolean in_descriptiontag = false;
	private boolean in_geometrycollectiontag = false;
	private boolean in_linestringtag = false;
	private boolean in_pointtag = false;
	private boolean in_coordinatestag = false;
	/**
	 * Coordinate text can arrive in several characters() calls, so it is accumulated here until
	 * its placemark ends.
	 */
	private StringBuffer buffer = new StringBuffer();
	
	public NavigationDataSet getParsedData() {
		// Each placemark got its coordinates when it ended; a document without one has no route.
        	return this.navigationDataSet;
    	}
	@Override
	public void startDocument() throws SAXException {
			// A fresh data set and buffer per document, so a reused handler does not carry placemarks
			// or coordinates over.
			this.navigationDataSet = new NavigationDataSet();
			buffer.setLength(0);
		
	}
	
	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		// Tags are matched on localName, which a SAX parser may leave empty when it is not
		// namespace-aware, in which case no branch here matches.
		if (localName.equals("kml")) {
			this.in_kmltag = true;
		}else if  (localName.equals("Placemark")) {
			this.in_placemarktag = true;
			navigationDataSet.setCurrentPlacemark(new Placemark());
		} else if (localName.equals("name")) {
			this.in_nametag = true;
		}else if (localName.equals("description")) {
			this.in_descriptiontag = true;
		}else if (localName.equals("GeometryCollection")) {
			this.in_geometrycollectiontag = true;
		}else if (localName.equals("LineString")) {
			this.in_linestringtag = true;
		}else if (localName.equals("point")) {
			this.in_pointtag = true;
		}else if (localName.equals("coordinates")) {
			this.in_coordinatestag = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		if (localName.equals("kml")) {
			this.in_kmltag = false;
		}else if  (localName.equals("Placemark")) {
			this.in_placemarktag = false;
			// The coordinates read since the last placemark ended are this one's.
			navigationDataSet.getCurrentPlacemark().setCoordinates(buffer.toString().trim());
			buffer.setLength(0);
			// Calling equals on the literal keeps a placemark without a title from failing here;
			// for example a placemark named Route becomes the route placemark, while one named
			// Hotel is added through addCurrentPlacemark.
			if ("Route".equals(navigationDataSet.getCurrentPlacemark().getTitle())) {
				navigationDataSet.setRoutePlacemark(navigationDataSet.getCurrentPlacemark());
			} else {
				navigationDataSet.addCurrentPlacemark();
			}
		} else if (localName.equals("name")) {
			this.in_nametag = false;
		}else if (localName.equals("description")) {
			this.in_descriptiontag = false;
		}else if (localName.equals("GeometryCollection")) {
			this.in_geometrycollectiontag = false;
		}else if (localName.equals("LineString")) {
			this.in_linestringtag = false;
		}else if (localName.equals("point")) {
			this.in_pointtag = false;
		}else if (localName.equals("coordinates")) {
			this.in_coordinatestag = false;
		}
		
	}

		
	@Override
	public void characters(char[] ch, int start, int length) {
		if (this.in_nametag){
			// A placemark is created when none is current, for instance for a document name that
			// comes before the first Placemark element, so the setters below always have a target.
			if (navigationDataSet.getCurrentPlacemark() == null)
				navigationDataSet.setCurrentPlacemark(new Placemark());
			navigationDataSet.getCurrentPlacemark().setTitle(new String(ch, start, length));
		}else if (this.in_descriptiontag){
			if (navigationDataSet.getCurrentPlacemark() == null)
				navigationDataSet.setCurrentPlacemark(new Placemark());
			navigationDataSet.getCurrentPlacemark().setDescription(new String(ch, start, length));
		}else if (this.in_coordinatestag){
			if (navigationDataSet.getCurrentPlacemark() == null)
				navigationDataSet.setCurrentPlacemark(new Placemark());
			buffer.append(ch, start, length);
        }
	}
}
