/*
 * Pages through the items of one feed, hosting a separate AppsBuilderFragmentWebView for each
 * item. onCreate sets the contentPrepared callback. On success, that callback loads the feed into
 * the inherited items and json fields, attaches a state-saving pager adapter and moves to the
 * requested index. onCreateView must run first, because the callback finds the pager by the id
 * generated there. The share action reads the title and link of whichever page is current.
 */
package com.solmevo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solmevo.AppsBuilderApplication.ABResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentWebViewSlider extends AppsBuilderFragment {

	private String feedType;
	private ViewPager pager;
	private int index,pagerViewId;
	private WebViewPagerAdapter webViewPageAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feedType = getArguments().getString("feedType");
		// A missing feed type defaults to "web", and that value is passed to every page fragment.
		if (feedType == null) feedType = "web";
		contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {
			@Override
			public void callback(ABResult success) {
				// Only a successful result builds the pager.
				if (success.equals(ABResult.SUCCESS)) {
					AppsBuilderApplication app = ((AppsBuilderApplication)getActivity().getApplication());
					index = getArguments().getInt("index");
					try {
						JSONObject feed = app.getFeed(getActivity(),getArguments().getString("feed")); 
						items = feed.getJSONArray("items");
						json = feed;
					} catch (Exception e) {
						e.printStackTrace();
						// If the feed cannot be read, items becomes empty, so the pager shows no
						// pages.
						items = new JSONArray();
					}
					webViewPageAdapter = new WebViewPagerAdapter(getChildFragmentManager());
					pager = (ViewPager)view.findViewById(pagerViewId); 
					pager.setAdapter(webViewPageAdapter);
					// Pages are spaced 25 pixels apart.
					pager.setPageMargin(25);
					pager.setCurrentItem(index);
				}
			}
		};
	}

		
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.slider_page,container,false);
		// The layout's fixed pager id is swapped for a generated one, and the callback later finds
		// the pager by this id.
		pagerViewId = Utilities.generateViewId();
		view.findViewById(R.id.view_pager).setId(pagerViewId);
		if (!getArguments().getBoolean("fragmentTabSlider", false)) {
			Utilities.setIconTitleActionBar(getActivity(), home, json);
		 	setHasOptionsMenu(true);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the current page to its own index so the pager starts from that position again.
		if (pager != null) pager.setCurrentItem(pager.getCurrentItem());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		// The news menu is inflated only once, guarded by the share item. When "allow_sharing" is
		// false, the share item gets a null icon.
		if (feedType != null && menu.findItem(R.id.share) == null) {
			inflater.inflate(R.menu.newsmenu, menu);
			JSONObject option = json.optJSONObject("option");
			boolean sharing = true;
			if (option != null)  sharing = option.optBoolean("allow_sharing",true);
			if (sharing) {
				Utilities.setIconMenu(getActivity(),"share",menu.findItem(R.id.share));
			} else {
				Utilities.setIconMenu(getActivity(),null,menu.findItem(R.id.share));				
			}
		}
		// Any search item added by other menus is removed for this screen.
		if (menu.findItem(R.id.search) != null) menu.removeItem(R.id.search);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == R.id.share) {
			shareItem(); ret = true;
		} else ret = super.onOptionsItemSelected(item);
		return ret;
	}

	private void shareItem() {
		String title,url;
	    // Shares the "title" and "link" of the current page's item; a missing key is caught and
	    // nothing is shared.
	    int indexItem = pager.getCurrentItem();
		try {
			title = items.getJSONObject(indexItem).getString("title");
		    url = items.getJSONObject(indexItem).getString("link");
			Utilities.share(getActivity(), title, url);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	
	public class WebViewPagerAdapter extends FragmentStatePagerAdapter {
        public WebViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }
  
       @Override
       public int getCount() {
            // One page per feed item.
            return items.length();
       }
  
       @Override
       public Fragment getItem(int position) {
            // return fragment based on position
    	   JSONObject itemFeed = null;
    	   try {
    		   AppsBuilderApplication application =((AppsBuilderApplication)getActivity().getApplication());
    		   // Each page gets a copy of the feed made through toString, with "items" replaced by
    		   // that page's single item object, which the page fragment reads back through
    		   // optJSONObject("items").
    		   itemFeed = new JSONObject(json.toString());
			   itemFeed.put("items", items.optJSONObject(position));
    	   } catch (JSONException e) {
			   e.printStackTrace();
		   }
    	   AppsBuilderFragmentWebView fragment = AppsBuilderFragmentWebView.newInstance(getActivity(),position, feedType,itemFeed.toString());
            return fragment;
       }
	}


}
