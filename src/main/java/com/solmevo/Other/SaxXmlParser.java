package com.solmevo.Other;

import android.app.Activity;
import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses a KML string in the constructor. Results come from the KmlHandler.
 */
public class SaxXmlParser{

	private static final String LOG_TAG = "SaxXmlParser";

    private KmlHandler handler;

    public SaxXmlParser(String xmlToParse, Activity activity){
        try{
            // Get a SAXParser from the SAXPArserFactory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Required so that KmlHandler receives element local names.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            // Get the XMLReader of the SAXParser we created
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities, if the reader supports it
            try{
                // Not every reader supports these features. The warning is logged and parsing
                // continues.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }catch (SAXException e) {
                Log.w(LOG_TAG, e.toString());
            }
            // Create a new ContentHandler and apply it to the XML-Reader
            handler = new KmlHandler(activity);
            xr.setContentHandler(handler);

            // Create the proper input source based on the xml string
            InputSource is = new InputSource(new StringReader(xmlToParse));
            
            // Parse the xml
            xr.parse(is);
            
        }catch (Exception e) {
            // Errors are logged only, and the object still holds the placemarks completed before
            // the failure.
            Log.e(LOG_TAG, e.toString());
            e.printStackTrace();
        }
    }
    
    public MarkerData[] getMarkerData(){
    	return handler.getMarkerData();
    }
}
