/*
 * Shows a map whose content comes from the app's category data, picked by the "treeCategory"
 * argument. Once the view has first been laid out, it gets the map, applies the map type, traffic
 * and a custom info window, then reads the category's "option" object. Depending on that object,
 * it geocodes an address into one marker, or downloads KML directly or through a feed URL and
 * turns it into markers. Tapping an info window opens the marker's snippet or, with routing on,
 * offers external directions. The position, map-type and traffic settings are static, so every
 * instance in the process shares them.
 */
package com.solmevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.solmevo.Other.MarkerData;
import com.solmevo.Other.SaxXmlParser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AppsBuilderSupportMapFragment extends SupportMapFragment{
	private GoogleMap mMap;
	
	//Default values
	private static boolean showPosition = false;
	/**
	 * Static, so a value set through setMapType on one instance is the starting map type for every
	 * later instance.
	 */
	private static int mapType = GoogleMap.MAP_TYPE_NORMAL;
	private static boolean traffic = false;
	
	private JSONObject json;
	private String LOG_TAG = AppsBuilderSupportMapFragment.class.getSimpleName();
	private View view;
	/**
	 * Last marker set parsed from KML, kept so setMapType can fit the camera to it again; it stays
	 * null until a parse yields at least one marker.
	 */
	private MarkerData[] markerInfo;

	//Application
	private AppsBuilderApplication app;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		view = super.onCreateView(inflater, container, savedInstanceState);
		
		// The map is fetched only after the first global layout, so mMap stays null until then and
		// setupMapIfNeeded does nothing before that.
		if (view.getViewTreeObserver().isAlive()) {
        	view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
	        		// The listener removes itself so setup runs once; before Jelly Bean the
	        		// removal method had the older, misspelled name.
	        		if(!Utilities.hasJellyBean()) {
	        			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        		} else {
	        			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        		}
	        		
	        		mMap = getMap();
	        		
	        		setupMapIfNeeded();
				}
			});
        }
		
		return view;
	}
	
	public void setupMap() {
		
		app = (AppsBuilderApplication) getActivity().getApplication();
		
		ArrayList<Integer> treeCategory = new ArrayList<Integer>();
		// getArguments() must be non-null here; a missing "treeCategory" list leaves the path
		// empty rather than null.
		ArrayList<Integer> c = getArguments().getIntegerArrayList("treeCategory");
		if(c!=null) treeCategory.addAll(c);
		// Kept in a field because the info-window click handler reads its "option" object again at
		// click time.
		json = AppsBuilderApplication.getABCategory(getActivity(), treeCategory);
		
		if (mMap!=null) {					
			JSONObject option = json.optJSONObject("option");
			if (option!=null) {
				// This local shadows the static map-type field and only selects the content
				// source; any other value, including the "fallback" default, adds nothing.
				final String mapType = option.optString("maptype", "fallback");
		
				if (mapType.equalsIgnoreCase("address")) {
					String address = option.optString("address");
					// Geocoding runs synchronously on the calling thread; a null result adds no
					// marker, and zoom ignores a null coordinate, so the camera stays put.
					LatLng coord = geocode(address);
					if (coord!=null) mMap.addMarker(new MarkerOptions().position(coord).title(address));
					zoom(coord);
				} else if (mapType.equalsIgnoreCase("kml")) {
                    
                    final String sUrl = option.optString("kml");
                    // Download the KML off the main thread, then parse it and add the markers
                    new Thread(new Runnable() {

						@Override
						public void run() {
			                  JSONManager.getUrlMap(getActivity(), sUrl,  new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {

									@Override
									public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData content) {
										// The downloaded text goes to parseAndPrepareMarkers,
										// which hands the parsing and the map changes to the main
										// thread.
										parseAndPrepareMarkers(content._result);
									}
								 });
						}
                    	
                    }).start();
                    
				} else if (mapType.equalsIgnoreCase("feed")) {
					
					// The feed id is put into the get_feed_kml format string and appended to the
					// server base, so the result goes through the same KML parsing path.
					String sUrl = app.getServer() + String.format(getString(R.string.get_feed_kml), option.optString("feed"));
					
					
					Utilities.getRemoteFile(getActivity(), sUrl, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {

						@Override
						public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData data) {
							parseAndPrepareMarkers(data._result);
						}
					}, false);
				}
			}
		}		
	}
	
	/**
	 * Returns the first match only, or null when there is no match or the lookup throws
	 * IOException.
	 */
	private LatLng geocode(String address) {
		/* Getting the coordinate from an address */
		Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
		List<Address> indirizzi;
		
		LatLng result;
		try {
			indirizzi = geocoder.getFromLocationName(address, 1);
			if (indirizzi != null && indirizzi.size() > 0) {
				result = new LatLng(indirizzi.get(0).getLatitude(), indirizzi.get(0).getLongitude());
			} else {
				result = null;
			} 
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Null input does nothing. A marker with an icon URL is added only when its image request
	 * delivers a bitmap, so those markers appear later and in any order. Markers without an icon
	 * get the bundled location drawable at once.
	 */
	public void setMarkers(MarkerData[] markerData) {
		if(markerData!=null) {
			for(int i = 0; i<markerData.length; i++){
				
				LatLng coord = new LatLng(markerData[i].getLat(), markerData[i].getLng());
				
				if (coord!=null) {
					final MarkerOptions options = new MarkerOptions();
					options.position(coord);
					
					String nome = markerData[i].getNome();
					if(nome!=null) {
						options.title(nome);
					}
					String desc = markerData[i].getDescrizione();
					if(desc!=null) {
						options.snippet(desc);
					}
					
					String icon = markerData[i].getIconUrl();
					if(icon!=null) {
						ImageRequest imageRequest = new ImageRequest(icon, new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap response) {
								options.icon(BitmapDescriptorFactory.fromBitmap(response));
								mMap.addMarker(options);
							}
						}, 0, 0, null, null);
						
						AppsBuilderApplication.addImageRequest(getActivity(), imageRequest);
					} else {
						options.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_location));
						mMap.addMarker(options);
					}
				} 
			}
			
			// The camera is fitted to every coordinate in the array, including markers whose icons
			// have not arrived yet.
			showPosition();
			autoZoom(markerData);
			
		}
	}
	
	/**
	 * Does nothing for a null coordinate or a level of 0 or less. If animateCamera throws
	 * IllegalStateException, the same move is retried once after the next layout pass.
	 */
	public void zoom(final LatLng coord, final int level) {
		if (coord!=null && level > 0) {
			try {
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coord, level));
			} catch (IllegalStateException e) {
				if(view.getViewTreeObserver().isAlive()) {
					view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							if(!Utilities.hasJellyBean()) {
			        			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			        		} else {
			        			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			        		}
							mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coord, level));
						}
					});
				}
			}
		}
	}
	
	public void zoom(LatLng coord) {
		// Uses a fixed, close zoom level of 19.
		zoom(coord, 19);
	}
	
	/**
	 * Builds the smallest box holding every marker. For markers at (45.1, 9.2) and (45.5, 9.0),
	 * the southwest corner is (45.1, 9.0) and the northeast corner is (45.5, 9.2), shown with 50
	 * pixels of padding.
	 */
	public void autoZoom(MarkerData[] markerData) {
		double maxLat = -Double.MAX_VALUE;
		double minLat = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;
		
		if(markerData!=null) {
			
			for(int i = 0; i<markerData.length; i++){
			
			    double lat = markerData[i].getLat();
			    double lng = markerData[i].getLng();
	
			    maxLat = Math.max(lat, maxLat);
			    minLat = Math.min(lat, minLat);
			    maxLon = Math.max(lng, maxLon);
			    minLon = Math.min(lng, minLon);
			}
		}
		LatLngBounds latLonBounds = null;
		try {
			latLonBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
			// newLatLngBounds without a size throws if the map has not been laid out yet; the
			// catch then repeats the move after the next layout, but only if the bounds were
			// built.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLonBounds, 50));
		} catch (Exception e) {
			if(view.getViewTreeObserver().isAlive() && latLonBounds!=null) {
				final LatLngBounds latLonBound = latLonBounds;
				view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
		        		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		        			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        		} else {
		        			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        		}
		        		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLonBound, 50));
					}
				});
				
            }
		}
	}
	
	public String stripTag(String html) {
		// Turns HTML into plain text by rendering it as Spanned and dropping the markup.
		return Html.fromHtml(html).toString();
	}
	
	/**
	 * Builds a query "saddr=lat,lng&daddr=lat,lng"; with a null origin the start part is left out,
	 * so the query begins with "&daddr=".
	 */
	private String getDirectionsUrl(LatLng origin, LatLng dest){ 
		 
        // Origin of route
        String str_origin = origin == null ? "" : "saddr=" + origin.latitude + "," + origin.longitude; 
 
        // Destination of route
        String str_dest = "daddr=" + dest.latitude + "," + dest.longitude; 
 
        // Building the maps URL
        String url = "http://maps.google.com/maps?"+str_origin+"&"+str_dest; 
 
        
        return url;
    }
	
	/**
	 * Applies the shared map type and traffic flag, installs the info window adapter, then loads
	 * content through setupMap; without a map it does nothing.
	 */
	public void setupMapIfNeeded() {		
		if (mMap!=null) {
			
			mMap.setMapType(mapType);
			showTraffic();
			
			// getInfoWindow returns null, so the default window frame is kept and only its
			// contents come from the infoitem layout.
			mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoContents(Marker marker) {
					// Getting view from the layout file infoitem
					View v = getActivity().getLayoutInflater().inflate(R.layout.infoitem, null);
				
					TextView titleView = (TextView) v.findViewById(R.id.title);
					titleView.setText(marker.getTitle());
					titleView.setTypeface(null, Typeface.BOLD);
					
					ImageView image = (ImageView) v.findViewById(R.id.icon);

					// The click listener is installed again each time a window's contents are
					// built; each one replaces the last and reads json at click time.
					mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
						
						@Override
						public void onInfoWindowClick(final Marker marker) {
							JSONObject option = json.optJSONObject("option");
							// With "route" false or absent, a click goes straight to the details;
							// otherwise a dialog offers Details or Navigator.
							if(!option.optBoolean("route", false)) {
								viewMarkerDetails(marker);
							} else {
								AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
						        builderSingle.setTitle("Select the action:");
						        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
						        arrayAdapter.add("Details");
						        arrayAdapter.add("Navigator");
	
						        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
	
						            @Override
						            public void onClick(DialogInterface dialog, int which) {
						                dialog.dismiss();
						            }
						        });
						        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
	
						            @Override
						            public void onClick(DialogInterface dialog, int which) {
						            	// which is the position in the adapter: 0 is "Details" and
						            	// 1 is "Navigator", matching the order they were added.
						            	switch(which) {
						            	case 1:
						            		Location last = AppsBuilderApplication.mLocationClient.getLastLocation();
						            		// Without a last known location the origin is null, so
						            		// the URL carries only the destination.
						            		LatLng origin = last == null ? null : new LatLng(last.getLatitude(), last.getLongitude());
						            		LatLng dest = marker.getPosition();
						            		
						            		String url = getDirectionsUrl(origin, dest);

											Uri uri  = Uri.parse(url);
						            		Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, uri);
						            	    startActivity(navigation);
						            		
						            		break;
						            	case 0:
						            		viewMarkerDetails(marker);
						            		break;
						            	}
						            }

						        });
						        builderSingle.show();
							}
							return;
							
						}
					});
					  
					// Every info window shows the same arrow icon, whatever the marker.
					image.setImageResource(R.drawable.icn_arrow);
					
					return v;
				}
	
				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}
				
			});
	
			setupMap();	
		}
	}
	
	/**
	 * Only snippets longer than one character open anything. The snippet becomes the content of a
	 * web view fragment, and a secondary activity is started that rebuilds that fragment from its
	 * class name and arguments.
	 */
	private void viewMarkerDetails(Marker marker) {
		String descrizione = marker.getSnippet();
		if (descrizione!=null && descrizione.length() > 1) {
			Activity activity = getActivity();
			Fragment fragment = Utilities.prepareWebViewFragmentContent(activity, descrizione);
			Intent intent = new Intent(activity, AppsBuilderFragmentActivity.class);
			intent.putExtra("isSecondaryActivity", true);
			intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
			intent.putExtras(fragment.getArguments());
			Utilities.startActivity(activity, intent, false, false);
		}
	}
	
	
	/**
	 * The static field is updated too, so later instances start with this type; the camera is then
	 * fitted again to the last parsed markers, if any.
	 */
	public void setMapType(int type) {
		mapType = type;
		mMap.setMapType(mapType);
		autoZoom(markerInfo);
		return;
	}
	
	public void showPosition() {
		// Applies the shared flag; setShowPosition alone does not change the map until this runs.
		mMap.setMyLocationEnabled(showPosition);
	}
	
	public void showTraffic() {
		// Applies the shared flag; setTraffic alone changes nothing on screen until this or
		// setupMapIfNeeded runs.
		mMap.setTrafficEnabled(traffic);
	}
	
	public void setShowPosition(boolean show) {
		showPosition = show;
	}
	
	public boolean getShowPosition() {
		return showPosition;
	}
	
	public void setTraffic(boolean enabled) {
		traffic = enabled;
	}
	
	public boolean getTraffic() {
		return traffic;
	}
	
	/**
	 * Called from download callbacks, so the parsing and map updates are handed to
	 * prepareRunnableMainThread. Null or empty text is ignored.
	 */
	private void parseAndPrepareMarkers(final String kmlToParse) {
		AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
			
			@Override
			public void run() {
				if(!TextUtils.isEmpty(kmlToParse)) {
                    SaxXmlParser parser = new SaxXmlParser(kmlToParse, getActivity());
                    
                    MarkerData[] markerData = parser.getMarkerData();
                    // markerInfo is replaced only when at least one marker was parsed, so an empty
                    // feed keeps the previous set for setMapType.
                    if(markerData.length>0){
						setMarkers(markerData);
						markerInfo = markerData;
                    }
				}
			}
		});
		
	}
}
