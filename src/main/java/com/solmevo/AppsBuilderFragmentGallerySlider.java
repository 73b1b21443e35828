/*
 * Shows a feed's items as a full-screen, swipeable photo gallery with an options menu to show
 * info, save, share or auto-play the current image. onCreate loads the feed items and the category
 * JSON and picks the start index. onActivityCreated then wires the pager to the inner adapter,
 * which builds one zoomable view per item and loads its image asynchronously. The menu actions all
 * work on the pager's current position, and the slideshow timer advances it. The field index is
 * shared by restore, pager setup and the slideshow. The timer is cancelled by a photo tap, by a
 * new play request and when the view is destroyed.
 */
package com.solmevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.solmevo.Other.MessageBar;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class AppsBuilderFragmentGallerySlider extends Fragment{
	
	private ViewPager pager;
	private JSONObject json;
	private JSONArray items;
	/**
	 * Start page on creation, then the running position of the slideshow, which posts it and
	 * increments it after each step.
	 */
	private int index;
	GalleryPagerAdapter galleryViewPageAdapter;
	/**
	 * Slideshow timer; null until play is first chosen and again after onDestroyView.
	 */
	private Timer timerPlayGallery;
	
	private Activity activity;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    activity = getActivity();
	    AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
	    // A restored state wins over the argument, and the argument is still the fallback if the
	    // saved bundle lacks the key, e.g. when the pager did not exist at save time.
	    if(savedInstanceState == null){
	    	index=getArguments().getInt("index");
	    } else {
	    	index = savedInstanceState.getInt("index", getArguments().getInt("index"));
	    }
	    
		// Any failure fetching the feed, including a null result, leaves an empty array, so the
		// adapter shows zero pages instead of crashing.
		try{
			items = app.getFeed(getActivity(), getArguments().getString("feed")).optJSONArray("items");
		} catch (Exception e) {
			items = new JSONArray();
		}
		
		ArrayList<Integer> treeCategory = new ArrayList<Integer>();
		ArrayList<Integer> c = getArguments().getIntegerArrayList("treeCategory");
		if(c!=null){
			treeCategory.addAll(c);
		}
		// The category JSON found by the tree path drives the action bar look and, later, the
		// allow_sharing option in the menu.
		json = AppsBuilderApplication.getABCategory(activity, treeCategory);
		boolean home = getArguments().getBoolean("home", false);
		Utilities.setLayoutActionBar((ActionBarActivity)getActivity(), home, json);
		Utilities.setIconTitleActionBar(activity, home, json);
		// Required so onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.slider_page_gallery, container, false);
		
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
				
		// Before onActivityCreated the pager is null, so nothing is saved and onCreate falls back
		// to the argument.
		if(pager!=null) {
			outState.putInt("index", pager.getCurrentItem());
		}
	}
	
		    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
		// Padding is cleared on the content frame and its parent so the gallery fills the screen
		// edge to edge.
		getActivity().findViewById(R.id.content_frame).setPadding(0, 0, 0, 0);
		((View)(getActivity().findViewById(R.id.content_frame).getParent())).setPadding(0, 0, 0, 0);
		
		// Looked up through the activity rather than getView, so the pager must already be in the
		// activity's hierarchy at this point.
		pager = (ViewPager)activity.findViewById(R.id.view_pager_gallery);
		galleryViewPageAdapter = new GalleryPagerAdapter();
		pager.setAdapter(galleryViewPageAdapter);
		pager.setCurrentItem(index);
		// Keeps two pages on each side alive, so up to five photo views can exist at once.
		pager.setOffscreenPageLimit(2);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first drops items other fragments or the activity added, so only the gallery
		// menu shows.
		menu.clear();
		
		inflater.inflate(R.menu.gallerymenu, menu);
		
		if(menu.findItem(R.id.search)!=null){
			menu.findItem(R.id.search).setVisible(false);
		}
		
		// A slideshow needs at least two images; with zero or one item the play entry is hidden.
		if(items!=null && items.length() < 2){
			menu.findItem(R.id.play_gallery).setVisible(false);
		} 
		
		// check sharing permission
        
        JSONObject option = null;
        boolean sharing = true;
        
        if(json!=null){
        	option = json.optJSONObject("option");   
        }
        
    	if(option!=null){
    		// A missing option object or missing key means sharing is allowed; a null icon name is
    		// passed when it is not.
    		sharing = option.optBoolean("allow_sharing", true);
    	} 
    	
    	if(sharing){
        	Utilities.setIconMenu(getActivity(), "share", menu.findItem(R.id.share));
    	} else {
    		Utilities.setIconMenu(getActivity(), null, menu.findItem(R.id.share));
    	}
    	
    	Utilities.setIconMenu(getActivity(), "credits", menu.findItem(R.id.image_info));
		Utilities.setIconMenu(getActivity(), "save", menu.findItem(R.id.save));
	}
	    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    final int itemId = item.getItemId();
	    if ( itemId == R.id.image_info ) {
	        showInfoItem();
	    } else if (itemId == R.id.save) {
	    	saveItem();
	    	
	    } else if (itemId == R.id.share) {
	    	shareItem();	    	
	    } else if (itemId == R.id.play_gallery) {
	    	playGallery();
	    	
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	    
	
	private void playGallery() {
	
		// Playback starts from the page the user is on, not from the original start index.
		index=pager.getCurrentItem();
		if(timerPlayGallery!=null){
			timerPlayGallery.cancel();
		}
				
		timerPlayGallery = new Timer();
		// The first tick fires at once and then every 2000 ms; the ticks run on the timer's own
		// thread.
		timerPlayGallery.scheduleAtFixedRate(
				new TimerTask() {  
					@Override  
					public void run() {
						if(index > items.length()){
							timerPlayGallery.cancel();
						} else {
							// Pager changes must happen on the UI thread, so each step is posted
							// through the fragment's view.
							getView().post(new Runnable() {        
					        	public void run() {
					        		pager.setCurrentItem(index++);
					        	}
					    	});
						}
					}
	    	}, 	0, 2000);
	}
	
	private void shareItem() {
		int indexItem=pager.getCurrentItem();
		try {
		    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		    
		    JSONObject option = json.optJSONObject("option");
            // With a pdf option the item's link is shared as plain text; a link starting with "/"
            // is made absolute by prefixing the app's server, e.g. "/doc.pdf" becomes server plus
            // "/doc.pdf".
            if(option!=null && option.has("pdf")){
            	
            	String url = items.getJSONObject(indexItem).getString("link");
            	AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
            	if(url.startsWith("/")){
            		url = app.getServer() + url;
            	}
            	
        		sharingIntent.setType("text/plain");
			    sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
            	
            } else {
            
		    	String url = items.getJSONObject(indexItem).getString("content");
		    	String title = items.getJSONObject(indexItem).getString("title");
		    	String desc = items.getJSONObject(indexItem).getString("description");

			    // Otherwise the image is first written into the device media gallery and the
			    // returned Uri is shared as a PNG stream.
			    Uri uri = Utilities.retrieveBitmapPathAndCreateMediaInGallery(getActivity(), title, desc, url);
			    sharingIntent.setType("image/png");
			    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
		    
		    startActivity(Intent.createChooser(sharingIntent, "Share"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	    		
	}
	
	private void saveItem() {
		int indexItem=pager.getCurrentItem();
		try {
	    	String title = items.getJSONObject(indexItem).getString("title");
	    	String desc = items.getJSONObject(indexItem).getString("description");
	    	String url = items.getJSONObject(indexItem).getString("content");

		    Utilities.retrieveBitmapPathAndCreateMediaInGallery(getActivity(), title, desc, url);

			MessageBar mMessageBar = ((AppsBuilderApplication)getActivity().getApplication()).getAbMessageBar(getActivity(), false);
			mMessageBar.show("Image " + title + " has been saved in Gallery", "OK", -1, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	
	private void showInfoItem() {
		
		int indexItem=pager.getCurrentItem();
		// Kept when the item lacks a title or description, since getString throws before info is
		// rebuilt.
		String info = "No info are available!";
		try {
			String title = items.getJSONObject(indexItem).getString("title");
			String desc = items.getJSONObject(indexItem).getString("description");
        
			info = "TITLE: " + title;
			// The description section is appended only when it is non-empty.
			if(!TextUtils.isEmpty(desc)){
				info += "\n\nDESCRIPTION:" + desc;
			}
        
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AppsBuilderApplication app = ((AppsBuilderApplication)activity.getApplication());
		MessageBar mMessageBar = app.getAbMessageBar(activity, false);
		mMessageBar.show(info, "OK", -1, null);
	}
	
	public static class HackyViewPager extends ViewPager {

	    public HackyViewPager(Context context) {
	        super(context);
	    }

	    public HackyViewPager(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    /**
	     * Catches IllegalArgumentException from the base pager's touch interception and returns
	     * false so the event reaches the child instead of ending the gesture with an exception.
	     */
	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent ev) {
	        try {
	            return super.onInterceptTouchEvent(ev);
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	            return false;
	        }
	    }
	}

	/**
	 * Reads the fragment's items field directly, so its page count tracks that array.
	 */
	private class GalleryPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return items == null?0:items.length();
		}
		
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			final ImageView imageView = new PhotoView(container.getContext());
						
			// Tap handling is only installed when the app is not in tab layout.
			if(!((AppsBuilderApplication)getActivity().getApplication()).isAppLayoutTab()){
				((PhotoView)imageView).setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

					@Override
					public void onPhotoTap(View view, float x, float y) {
						
							final ActionBar actionBar = ((ActionBarActivity)activity).getSupportActionBar();
							
						    // Any tap stops a running slideshow before the bar is toggled.
						    if(timerPlayGallery!=null){
								timerPlayGallery.cancel();
							}
						    
						    if (actionBar.isShowing()) {
						    	actionBar.hide();
				        	} else {
				        		actionBar.show();
				        		
				        		// A bar shown by tap hides again after 2300 ms unless the app uses
				        		// a fixed menu layout; the activity check skips this if the
				        		// fragment was detached meanwhile.
				        		Runnable hideActionBar = new Runnable() { 
									public void run() {
										if(getActivity()!=null){
											AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
											if(!app.isAppLayoutFixedMenu()){
												actionBar.hide();
											}
										}
									}
								};
								
								new Handler().postDelayed(hideActionBar, 2300);
				        	}
					}
				});
			}
			
			JSONObject item = items.optJSONObject(position);
			String sUrl = null;
			try {
				// An item without content leaves sUrl null, so no image is requested and the view
				// is not added to the container.
				sUrl = item.getString("content");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(sUrl!=null){
            	if(sUrl.startsWith("/")){
            		AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
            		sUrl = app.getServer() + sUrl;
            	}
            	
			ImageLoader mImageLoader = AppsBuilderApplication.getImageLoader(activity);
						
			// The decoded bitmap is limited to 2048 by 2048; load errors are ignored and leave the
			// page empty.
			mImageLoader.get(sUrl, new ImageLoader.ImageListener() {
			    @Override
			    public void onErrorResponse(VolleyError error) {}

			    @Override
			    public void onResponse(ImageLoader.ImageContainer response,boolean isImmediate) {
			    	// The listener can be called first with an empty container before loading
			    	// finishes, hence the null check.
			    	if(response.getBitmap() != null){
			    		imageView.setImageBitmap(response.getBitmap());
			    	}
			    }
			}, 2048, 2048 );

			container.addView(imageView, ViewPager.LayoutParams.MATCH_PARENT,
					ViewPager.LayoutParams.MATCH_PARENT);
            }

			return imageView;
		}

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View) object);
	    }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by the view itself, as instantiateItem returns the view it created.
			return view == object;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the timer so no further ticks post to a view that no longer exists.
		if(timerPlayGallery!=null){
			timerPlayGallery.cancel();
			timerPlayGallery = null;
		}
	}

}
