/*
 * Extracts video source URLs and a title from an HTML fragment by reading it with an XML pull
 * parser. Parsing runs once in the constructor, and the getters then read the collected list and
 * title. getVideoUrls reorders the list so that an .mp4 link comes first and a .3gp link second.
 */
package com.solmevo.Other;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HtmlVideoParser{
	private final String LOG_TAG = "HtmlVideoParser";
    private boolean video;
    private ArrayList<String> videoUrls;
    private String htmlToParse, videoTitle;
    
    public HtmlVideoParser(String html){
    	// Bare ampersands, such as those in URL query strings, would make the XML parser reject
    	// the input, so they are escaped first.
    	htmlToParse = html.replace("&", "&amp;");
        video = false;
        videoUrls = new ArrayList<String>();
        parse();
    }
    
    public String getVideoTitle(){
    	return videoTitle;
    }
    
    public String[] getVideoUrls(){
    	return ordina();
    }
    
    //Inserisco il link mp4 come primo link e il 3gp come secondo,
    //gli altri seguono
    private String[] ordina(){
    	String[] ordinati;
    	int cont = 2;
    	
    	// Two extra slots hold the mp4 and 3gp links. Example: [a.webm, b.mp4, c.3gp] gives
    	// [b.mp4, c.3gp, a.webm, null, null]. A later mp4 or 3gp replaces an earlier one, and a
    	// missing one leaves its slot null.
    	ordinati = new String[videoUrls.size() + 2];
    	
    	for(String url : videoUrls){
    		if(url.contains(".mp4"))
    			ordinati[0] = url;
    		else if(url.contains(".3gp"))
    			ordinati[1] = url;
    		else{
    			ordinati[cont] = url;
    			cont++;
    		}
    	}    	
    	return ordinati;
    }
    
    private boolean parse(){
    	try{
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(htmlToParse));

            for(int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()){
                switch(eventType){
                	case XmlPullParser.START_TAG:
                		String tagName = xpp.getName();
                        // Source tags count only between the start and end tags of a video
                        // element, which the video flag tracks. The title comes from the text of
                        // an h3, and a later h3 replaces an earlier one.
                        if(tagName.equals("video"))
                        	video = true;
                        else if(tagName.equals("source")){
                        	if(video)
                        		for(int i = 0; i < xpp.getAttributeCount(); i++)
                        			if((xpp.getAttributeName(i).equals("src")))
                        				videoUrls.add(xpp.getAttributeValue(i));
                        }else if(tagName.equals("h3"))
                        	videoTitle = xpp.nextText();
                        break;
                        
                	case XmlPullParser.END_TAG:
                		if(xpp.getName().equals("video"))
                    		video = false;
                		break;
                }
            }
    	}catch(XmlPullParserException e){ 
        	// Errors are only printed; URLs and a title found before the error are kept, and the
        	// method returns true in every case.
        	e.printStackTrace();
		} catch(IOException e){ 
			e.printStackTrace();
		}
    	return true;
    }
}
