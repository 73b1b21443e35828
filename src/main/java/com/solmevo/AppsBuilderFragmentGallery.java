/*
 * Gallery view of a feed: it sets the feed type to "gallery" before the parent builds the view,
 * and opens a full-screen slider at the tapped item. The current feed settings and loaded items
 * are stored through setNextFeed, and the slider receives only the returned key. The slider opens
 * either as a new activity or as a fragment in the content frame, depending on the app layout.
 */
package com.solmevo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public class AppsBuilderFragmentGallery extends AppsBuilderFragmentFeed {
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		feedType = "gallery";
		
		return super.onCreateView(inflater, container, savedInstanceState);
    }
	

	public void itemClick(int position){
		try {
			final AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
			final Fragment fragment = Fragment.instantiate(getActivity(), AppsBuilderFragmentGallerySlider.class.getName());
			final Bundle args = new Bundle();
			args.putInt("index", position);
			args.putBoolean("restartActivity", false);
			args.putIntegerArrayList("treeCategory", treeCategory);
			
			// Copies json by reparsing its text, so adding items does not change this fragment's
			// own settings.
			JSONObject jsonFilter = new JSONObject(json.toString());
			
			jsonFilter.put("items", items);
			
			String feedKey = app.setNextFeed(getActivity(), jsonFilter);
			
			args.putString("feed", feedKey);
			
			fragment.setArguments(args);
			
			// In a layout without tabs and a non-slider layout, the slider opens as a separate
			// full-screen activity; fragment is only used to supply its class name and arguments.
			if(!app.isAppLayoutTab() && !sLayout.equalsIgnoreCase("slider")){
				
				Intent intent = new Intent(getActivity(), AppsBuilderFragmentActivity.class);
				
				intent.putExtra("isSecondaryActivity", true);
				intent.putExtra("fullscreen", true);
				
				intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
				
				intent.putExtras(fragment.getArguments());
				
				if(json.optString("layout").equalsIgnoreCase("slider")) {
					Utilities.startActivity(getActivity(), intent, true, false);
				}
				else {
					Utilities.startActivity(getActivity(), intent, false, false);
				}
				
			}
			else if(fragment != null) {
				AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
					public void run() {
						
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						
						// A slider layout replaces the current content without a back stack entry;
						// otherwise the slider is added on top and Back returns to the gallery.
						if(!app.isAppLayoutTab() && sLayout.equalsIgnoreCase("slider")){
							ft.setCustomAnimations(R.anim.push_in, R.anim.push_out, R.anim.push_in, R.anim.push_out);
							ft.replace(R.id.content_frame, fragment, null);
						}
						else {					
							ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
							ft.add(R.id.content_frame, fragment, null);

							ft.addToBackStack(null);
						}
						
						// args is the Bundle already passed to setArguments, so merging this
						// fragment's arguments here still happens before commit.
						if(sLayout.equalsIgnoreCase("slider")){
							args.putAll(getArguments());
						}
						
						ft.commit();
					}
				});
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
