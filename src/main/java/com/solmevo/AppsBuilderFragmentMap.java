/*
 * Hosts a map screen whose actual map is a nested map fragment added only after the inherited
 * content preparation reports success. Until then, menu selections go to the parent's handler;
 * afterwards the menu switches map type and toggles traffic and the user's position on that nested
 * fragment.
 */
package com.solmevo;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solmevo.AppsBuilderApplication.ABResult;
import com.solmevo.AppsBuilderApplication.OnJobCompleteListener;
import com.google.android.gms.maps.GoogleMap;

public class AppsBuilderFragmentMap extends AppsBuilderFragment {
	
	private final String LOG_TAG = "AppsBuilderFragmentMap";
	private FragmentManager fragmentManager;
	private AppsBuilderSupportMapFragment supportMapFragment;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The listener is stored in the inherited contentPrepared field; only a SUCCESS result
		// builds the map, and any other result leaves supportMapFragment null.
		contentPrepared = new OnJobCompleteListener() {
			
			public void callback(ABResult success) {
				if(success.equals(ABResult.SUCCESS)){
					prepareMap();
				}
			}
		};
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        // The layout goes into the inherited view field before delegating, so the parent's
        // onCreateView works with this map layout.
        view =inflater.inflate(R.layout.mapview, container, false);
				
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	private void prepareMap(){
		
		// The map fragment receives this fragment's own arguments and is placed in the R.id.map
		// container through this fragment's manager.
		supportMapFragment = new AppsBuilderSupportMapFragment();
		supportMapFragment.setArguments(getArguments());
		fragmentManager = getFragmentManager();
		
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(R.id.map, supportMapFragment);
	    ft.show(supportMapFragment);
		ft.commit();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.mapmenu, menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=true;
	    
		// Until prepareMap has run there is no map to change, so every item goes to the parent
		// handler.
		if(supportMapFragment == null) return super.onOptionsItemSelected(item);
		if(item.getItemId() == R.id.satellite){
			supportMapFragment.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else if(item.getItemId() == R.id.hibrid){
			supportMapFragment.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if(item.getItemId() == R.id.terrain){
			supportMapFragment.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		} else if(item.getItemId() == R.id.normal){
			supportMapFragment.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if(item.getItemId() == R.id.traffic){
			// Traffic and position are toggles: the flag is flipped first, then the matching show
			// method applies it.
			supportMapFragment.setTraffic(supportMapFragment.getTraffic()==true?false:true);
			supportMapFragment.showTraffic();
		} else if(item.getItemId() == R.id.location){
			supportMapFragment.setShowPosition(supportMapFragment.getShowPosition()==true?false:true);
			supportMapFragment.showPosition();
		} else {
			handled=  super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

}
