/*
 * Turns KML into MarkerData objects, one per Placemark, each with a name, description, coordinates
 * and an icon URL. Boolean flags record which elements are open: startElement sets them,
 * endElement clears them, and characters sends text to a field based on which flags are set. Icon
 * hrefs read inside Style elements go into a map keyed by the Style id, and a styleUrl inside a
 * Placemark looks that map up. A Style must therefore appear before the Placemarks that use it.
 */
package com.solmevo.Other;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlHandler extends DefaultHandler{
	private static final String LOG_TAG = "Kml Handler";
	
	// ===========================================================
    // Fields
    // ===========================================================

    private boolean kml_tag = false;
    private boolean styleurl_tag;
    private boolean name_tag;
    private boolean href_tag;
    private boolean icon_tag;
    private boolean style_tag;
    private boolean placemark_tag;
    private boolean description_tag;
    private boolean coordinates_tag;
    private List<MarkerData> markerData;
    private Activity activity;
    private MarkerData currentMarkerData;
    
    /**
     * descrizione collects the current Placemark's description text; styleId holds the id of the
     * Style being read.
     */
    private String descrizione, styleId;
    private HashMap<String, String> icons;

    // ===========================================================
    // Costruttore
    // ===========================================================

    public KmlHandler(Activity c){
        activity = c;
    }

    // ===========================================================
    // Metodi
    // ===========================================================

    @Override
    public void startDocument() throws SAXException {
        // The list and map are created here, so the handler must be driven by a parser that calls
        // startDocument first.
        markerData = new ArrayList<MarkerData>();
		icons = new HashMap<String, String>();
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do!
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        if(localName.equalsIgnoreCase("kml"))
			kml_tag = true;
		else if(localName.equalsIgnoreCase("Placemark")){
			placemark_tag = true;
			// Each Placemark gets a new MarkerData, which is added to the list only when its end
			// tag is reached.
			currentMarkerData = new MarkerData(activity);
		}else if(localName.equalsIgnoreCase("name"))
			name_tag = true;
		else if(localName.equalsIgnoreCase("description")){
			description_tag = true;
			descrizione = "";
		}else if(localName.equalsIgnoreCase("styleUrl"))
			styleurl_tag = true;
		else if(localName.equalsIgnoreCase("coordinates"))
			coordinates_tag = true;
		else if(localName.equalsIgnoreCase("Style")){
			style_tag = true;
			// This id attribute is the key under which the icon href is stored.
			styleId = atts.getValue("id");
		}else if(localName.equalsIgnoreCase("Icon"))
			icon_tag = true;
		else if(localName.equalsIgnoreCase("href"))
			href_tag = true;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException{
        if(localName.equalsIgnoreCase("kml"))
        	kml_tag = false;
		else if(localName.equalsIgnoreCase("Placemark")){
			placemark_tag = false;
			markerData.add(currentMarkerData);
		}else if(localName.equalsIgnoreCase("name"))
			name_tag = false;
		else if(localName.equalsIgnoreCase("description"))
			description_tag = false;
		else if(localName.equalsIgnoreCase("styleUrl")){
			styleurl_tag = false;
			styleId = "";
		}else if(localName.equalsIgnoreCase("coordinates"))
			coordinates_tag = false;
		else if(localName.equalsIgnoreCase("Style"))
			style_tag = false;
		else if(localName.equalsIgnoreCase("Icon"))
			icon_tag = false;
		else if(localName.equalsIgnoreCase("href"))
			href_tag = false;
    }

    @Override
    public void characters(char[] ch, int start, int length){
        String data = new String(ch, start, length);
        // Text counts only inside a kml element.
        if(kml_tag){
			if(placemark_tag){
				// The parser may deliver an element's text in several chunks, so name and
				// description are appended to rather than replaced.
				if(name_tag)
					currentMarkerData.setNome(currentMarkerData.getNome() == null ? data : currentMarkerData.getNome() + data);
				if(description_tag){
					descrizione += data;
					currentMarkerData.setDescrizione(descrizione);
				}
				if(styleurl_tag){
					// The first character of the reference is dropped before the lookup. Example:
					// text "Xpin" looks up the href stored under Style id "pin".
					String id = data.substring(1, data.length());
					String url = icons.get(id);
					if(url != null && !TextUtils.isEmpty(url))
						currentMarkerData.setIconFromUrl(url);
				}
				if(coordinates_tag){
					// KML lists longitude first, so "12.5,41.9,0" gives lat 41.9 and lng 12.5;
					// text with no comma is ignored.
					String[] splittedData = data.split(",");
					if(splittedData.length > 1)
						currentMarkerData.setLatLng(Double.parseDouble(splittedData[1]), Double.parseDouble(splittedData[0]));
				}
			}
			// Inside Style, Icon and href, the text is the icon URL, stored under the enclosing
			// Style id.
			if(style_tag && icon_tag && href_tag)
				icons.put(styleId, data);
		}
    }
    
    public MarkerData[] getMarkerData(){
    	// Markers are returned in document order.
    	return markerData.toArray(new MarkerData[0]);
    }
}
