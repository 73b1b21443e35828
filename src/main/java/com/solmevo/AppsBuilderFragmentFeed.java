/*
 * Shows a feed whose content lives in the inherited json object and its items list, and opens a
 * detail screen when an item is tapped. When the inherited loader reports success, contentPrepared
 * reads the "addform" flag, rebuilds the menu and calls setData. On phones the options menu can
 * hold a search box, which filters json "items" into items, and an add button that swaps in a form
 * fragment. A tapped item either does nothing, opens an external intent, or stages a copy of the
 * feed through setNextFeed and shows a web view slider, either inside this activity or in a
 * secondary activity.
 */
package com.solmevo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.solmevo.Other.QuickReturnListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsBuilderFragmentFeed extends AppsBuilderFragment {
	
	/**
	 * True when the fragment arguments carry "addform"; it selects which menu is inflated and
	 * whether the add icon is set.
	 */
	private boolean feedForm;
	/**
	 * Read from option.addform and handed to the form fragment as "formId".
	 */
	private String formId;
	/**
	 * Last submitted search text, with an empty string meaning no search is active; it is written
	 * back into the SearchView when the view gains focus.
	 */
	private String lastQuery;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.feedType = "";
		this.lastQuery = "";
		// Only a SUCCESS result does anything; any other result leaves the view unchanged.
		this.contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {
			public void callback(AppsBuilderApplication.ABResult success) {
				if (success.equals(AppsBuilderApplication.ABResult.SUCCESS)) {
					feedForm = getArguments().getBoolean("addform", false);						
					if(feedForm){
						JSONObject option = json
								.optJSONObject("option");
						formId = option.optString("addform");
						// The menu is rebuilt through a post so onCreateOptionsMenu runs after
						// feedForm has been set and can inflate the menu with the add item.
						getView().post(new Runnable() {
							public void run() {
								getActivity().supportInvalidateOptionsMenu();
							}
						});	
					}
					setData();
				}
			}
		};
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		isFeeds = true;

		if (json != null) {		      
			JSONObject layoutoption = json.optJSONObject("layoutoption");
			
			String sLayout = json.optString("layout", "");
			
			// An audio feed always uses the "audio" layout; otherwise json "layout" is kept, and
			// any case of "slider" becomes "slider" (e.g. "Slider"). The gallery branch changes
			// nothing. With json null, setLayout is not called.
			if(feedType.equalsIgnoreCase("audio")) {
				sLayout = "audio";
			} else if(sLayout.equalsIgnoreCase("slider")) {
				sLayout = "slider";
			} else if(feedType.equalsIgnoreCase("gallery")) {
			}

			this.setLayout(inflater, container, sLayout, layoutoption);
		}		

		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Search and add are only offered off tablets, and the findItem check stops the menu being
		// inflated a second time when it is rebuilt.
		if (!Utilities.isTablet(getActivity())) {
			if(menu.findItem(R.id.search) == null) {
				inflater.inflate(feedForm ? R.menu.feedmenu_add : R.menu.feedmenu, menu);
				
				Utilities.setIconMenu(getActivity(), "search", menu.findItem(R.id.search));
				
				if(feedForm) {
					Utilities.setIconMenu(getActivity(), "add", menu.findItem(R.id.add));
				}
			}
		
			if(Utilities.hasHoneycomb()) {
				// The search icon is hidden while no query is active and items holds fewer than
				// five entries, e.g. a four-item feed. After a query is submitted it stays visible
				// so the filter can be cleared.
				SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));  
				
				// check to see if need to enable the search icon.
				if((lastQuery == "") && (items == null || items.length() < 5)) {
					menu.findItem(R.id.search).setEnabled(false).setVisible(false);
				} else {
					menu.findItem(R.id.search).setEnabled(true).setVisible(true);	
					
					if(searchView != null) {
						// set close icon
						ImageView searchCloseButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
						searchCloseButton.setBackgroundResource(R.drawable.icn_close);
						
						// The search plate background is a selector built from json; setBackground
						// exists from JellyBean on, so older versions use setBackgroundDrawable.
						Drawable colorSelector = Utilities.getDrawableSelector(getActivity(), json);
						
						// set background color of search holder				
						View searchplate = searchView.findViewById(R.id.search_plate);
						if(Utilities.hasJellyBean()) {
							searchplate.setBackground(colorSelector);
						} else {
							searchplate.setBackgroundDrawable(colorSelector);
						}
						
						// getActionBar() returns null when the activity has no framework action
						// bar, hence the caught NullPointerException around the icon swap.
						searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
					        
							public void onFocusChange(View v, boolean focus) {
					            try {	
					    	    	if (focus) {	
					    	    		getActivity().getActionBar().setIcon(R.drawable.icn_back);
					    	    		// search is on when text is focused;
					    	    		((SearchView)v).setQuery(lastQuery, false);					    	
					    	    	} else {
						    	    	getActivity().getActionBar().setIcon(R.drawable.icn_dummy);
					    	    	}
					    		} catch (NullPointerException e) {
					    			e.printStackTrace();
					    		}
					        }
					    });		
					    
					    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						    public boolean onQueryTextSubmit(String query) {
						    	// The query is kept even if the view is iconified. Returning false
						    	// leaves the SearchView's default submit handling in place.
						    	lastQuery = query;
						    	// do not perform search if users want to go back
						    	if(!searchView.isIconified()) {
						    		searchFeed(query);	 
						    	}
						    	return false;
						    }
							
						    // Clearing the text while expanded restores the full list and forgets
						    // the query.
						    public boolean onQueryTextChange(String query) {
						        // reset the search only while the search view is expanded
						        // and the query string is empty
						        if(!searchView.isIconified() && query.isEmpty()) {
						        	searchFeed("");
						        	lastQuery = "";
						        }
						        return false;
						    }
						
					    });
					} 
				}
			} 
		}
	}
	
	/**
	 * Each search starts again from json "items" rather than the current items, so narrowing and
	 * widening both work. An item is kept if any of title, description, content or data contains
	 * the query, ignoring case. For example, "rome" keeps an item titled "Rome trip", and the
	 * break adds it only once. Nothing happens while items is still null.
	 */
	private void searchFeed(String query) {
		JSONArray items = this.items;

		try {
			if(items != null) {

				if(query.length() == 0) {
					this.items = json.getJSONArray("items");
				} else {
					this.items = new JSONArray();
					JSONArray itemsOrig = json.getJSONArray("items");
					
					for(int i=0; i < itemsOrig.length(); i++) {
						JSONObject it = itemsOrig.getJSONObject(i);
						String[] keys = {"title", "description", "content", "data"};
						
						for(int j=0; j < keys.length; j++) {					
							if(it.optString(keys[j], "").toLowerCase().contains(query.toLowerCase())) {
								this.items.put(it);
								break;
							}
						}					
					}
				}
	
				// Redraws the list from the new items.
				setData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    		// Returns true without acting; the SearchView action view handles expansion itself.
    		case R.id.search:
    			break;
    		case R.id.add:
    			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    			// This is the fragment's own arguments Bundle, so it gains "formId" too.
    			Bundle args = getArguments();
    			args.putString("formId", formId);
    			        		        		
    			Fragment fragment = Fragment.instantiate(getActivity(), AppsBuilderFragmentForm.class.getName());
    			fragment.setArguments(args);
    			ft.replace(R.id.content_frame, fragment, null);
    			// The back stack entry lets Back return to the feed from the form.
    			ft.addToBackStack(null);
    			ft.commit();
    			break;
    		default: return super.onOptionsItemSelected(item);
    	}

    	return true;
    }

	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		super.onItemClick(adapter, v, position, id);

		// With a QuickReturnListView the list position is one ahead of items, so position 1 maps
		// to index 0.
		if (view.findViewById(android.R.id.list) instanceof QuickReturnListView) {
			this.itemClick(position-1);
		} else {
			this.itemClick(position);
		}
	}

	protected void itemClick(int position) {
		try{
			boolean requestSecondaryActivity = false;
			AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();

			JSONObject item = items.getJSONObject(position);
			String show = item.optString("show", "insidelink");

			// A missing "show" counts as "insidelink".
			if(show.equals("none")) {
				return;
			} else if(show.equals("link")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String content = item.optString("content", null);

				// A non-empty content is used as the MIME type for the feed-wide option url, and
				// the item's own link is ignored; otherwise the item link is opened.
				if(content != null && !TextUtils.isEmpty(content)) {

					String url = json.getJSONObject("option")
							.optString("url", "");

					intent.setDataAndType(Uri.parse(url), content);
				} else {
					intent.setData(Uri.parse(item
							.getString("link")));
				}

				Utilities.startActivity(getActivity(), intent, false, false);

			} else {
				Bundle args = new Bundle();
				JSONObject option = json.getJSONObject("option");
				
				// The copy is made by re-parsing the text so replacing "items" does not alter
				// json.
				JSONObject jsonFilter = new JSONObject(json.toString());				
				// With disable_slider only the tapped item is passed, at index 0. Otherwise the
				// whole current, possibly filtered, list is passed with the tapped position, e.g.
				// index 2 for the third item.
				if(option.has("disable_slider") && option.optBoolean("disable_slider", false)) {
					JSONArray itemArray = new JSONArray();
					itemArray.put(items.optJSONObject(position));
					jsonFilter.put("items", itemArray);
					args.putInt("index", 0);
				} else {
					jsonFilter.put("items", items);
					args.putInt("index", position);
				}
				
				// The staged copy is reached by the next screen through the returned key, stored
				// as "feed".
				String feedKey = app.setNextFeed(getActivity(), jsonFilter);
				
				args.putString("feed", feedKey);				
				args.putIntegerArrayList("treeCategory", treeCategory);
				
				// Tablets always open content through the secondary activity path.
				if (Utilities.isTablet(getActivity())) {
					args.putBoolean("tabletContent", true);
					requestSecondaryActivity = true;
				}

				if(show.equals("insidelink")) {
					args.putString("url", item.getString("link"));
					args.putString("feedType", "web");
					args.putString("title",
							item.getString("title"));
					
					args.putBoolean("cache", option.optBoolean("cache", false));

				} else {
					// getString throws when "urltype" is missing; the catch below then drops the
					// tap.
					if (option.getString("urltype")
							.equalsIgnoreCase("video")) {
						args.putString("feedType", "video");
						requestSecondaryActivity = true;
						args.putBoolean("fullscreen", true);
						args.putBoolean("landscape", true);
						// A video locks the current activity to landscape before it opens.
						getActivity()
								.setRequestedOrientation(
										ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						args.putString("feedType", "news");
					}
	
					args.putString("title",
							json.optString("nome"));
				}

				// The detail opens in this activity for a slider layout, or in a tab layout when
				// no secondary activity was requested; in every other case it opens in
				// AppsBuilderFragmentActivity.
				if ((app.isAppLayoutTab() && !requestSecondaryActivity) || sLayout.equalsIgnoreCase("slider")) {
					
					AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable(){

						public void run() {
							AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							
							Fragment fragment = Fragment.instantiate(getActivity(), AppsBuilderFragmentWebViewSlider.class.getName());

							fragment.setArguments(args);

							if(!sLayout.equalsIgnoreCase("slider"))
								ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
							else
								ft.setCustomAnimations(R.anim.push_in, R.anim.push_out, R.anim.push_right_in, R.anim.push_right_out);

							if(getArguments().getBoolean("fragmentTabSlider", false)) {
								args.putBoolean("fragmentTabSlider", true);
							}
						
							if(sLayout.equalsIgnoreCase("slider")) {
								// A slider needs the dummy frame in the activity; without it
								// nothing is added.
								if(getActivity().findViewById(dummyFrameId) == null) {
									return;
								}

								ft.add(dummyFrameId, fragment, null);
							} else if(app.isAppLayoutTab()){
								ft.add(R.id.content_frame, fragment, null);
							} else {
								ft.add(view.getId(), fragment, null);
							}
							
							// Slider content gets no back stack entry, unlike the other layouts.
							if(!sLayout.equalsIgnoreCase("slider"))		
								ft.addToBackStack(null);
							
							ft.commit();
						}
						
					});				
				} else {
					Intent intent = new Intent(getActivity(), AppsBuilderFragmentActivity.class);
					
					intent.putExtra("isSecondaryActivity", true);
					// The activity is told by name which fragment class to host, with args passed
					// as extras.
					intent.putExtra("fragmentClass", AppsBuilderFragmentWebViewSlider.class.getCanonicalName());
					intent.putExtra("treeCategory", treeCategory);
					intent.putExtras(args);
					
					Utilities.startActivity(getActivity(), intent, false, false);
				}
			}
		}catch(Exception e){
			e.printStackTrace();

		}

		// Runs after any caught exception as well, but not for "none", which returns early.
		super.itemClick(position);
	}
	
}
