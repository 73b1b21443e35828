package com.solmevo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentActivityFixed extends AppsBuilderFragmentActivity implements 
	AdapterView.OnItemClickListener, AppsBuilderApplication.OnJobCompleteListener{
	
	private static final String TAG = "AppsBuilderFragmentActivityCategory";
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private View mDrawerSlider;
	private JSONArray categories;
	private JSONObject layoutOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activityCallback = this;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		app.setAppLayoutFixedMenu(true);
		super.onStart();
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.

        if(mDrawerToggle != null) {
        	 mDrawerToggle.syncState();
        }       
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		mDrawerList.setTag(position);
		// always close the drawer after a selection
		mDrawerLayout.closeDrawer(mDrawerSlider);
	}
	
	public void categoryClick(int categoryPosition) {
		categoryClicked = categoryPosition;
		ArrayList<Integer> cat = new ArrayList<Integer>();
		cat.add(categoryPosition);
		Fragment fragment = null;
		try {
			JSONObject elem = categories.getJSONObject(categoryPosition);
			getSupportFragmentManager().popBackStack();
			fragment = Utilities.getFragment(getActivity(), elem, cat);
			fragment.getArguments().putBoolean("home", false);
			if(fragment.getArguments().getBoolean("tabletContent")) {
				// Start new activity to display detail
				Intent intent = new Intent(getActivity(), AppsBuilderFragmentActivity.class);
				intent.putExtra("isSecondaryActivity", true);
				intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
				intent.putExtras(fragment.getArguments());
				Utilities.startActivity(getActivity(),
						intent, false, false);
				Runnable openDrawer = new Runnable() {
					@Override
					public void run() {
						mDrawerLayout.openDrawer(mDrawerSlider);
					}
				};
				new Handler().postDelayed(openDrawer, 2500);
			} else {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.content_frame, fragment);
				ft.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void callback(AppsBuilderApplication.ABResult success) {
		setContentView(R.layout.fixedview);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerSlider = findViewById(R.id.left_drawer);
		mDrawerList = (ListView) findViewById(R.id.left_drawer_list);
		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(getResources().getDrawable(android.R.color.transparent),
				Gravity.START);
		
		JSONObject json = AppsBuilderApplication.getJsonApp(getActivity());
		Utilities.setBackgrounds(getActivity(), getActivity().
				findViewById(R.id.drawer_layout), R.id.left_drawer, true, json.optJSONObject("layoutoption"), null, true, null, json);
		try {
			categories = json.getJSONArray("categories");
			layoutOptions = json.getJSONObject("layoutoption");
		} catch (JSONException e) {
			e.printStackTrace();
		}

        String sLayout = json.optString("layout");
    	
    	if (Utilities.isTablet(getActivity())) {
    		sLayout = "fixedmenu-grid";
    	}
    	
    	// get Adapter
    	AppsBuilderAdapter adapter;
    	if (Utilities.isTablet(getActivity())) {
    		adapter = new AppsBuilderAdapter(getActivity(),
    					R.layout.tablet_griditem, categories, null,
    					false, sLayout.equalsIgnoreCase("fixedmenu"), true);
    	} else if (sLayout.equalsIgnoreCase("fixedmenu")) {
    		adapter = new AppsBuilderAdapter(getActivity(),
					R.layout.griditem, categories, layoutOptions,
					false, true, true);
    	} else {
        	adapter = new AppsBuilderAdapter(getActivity(),
                    R.layout.griditem, categories, layoutOptions,
                    false, mDrawerList, "grid1");
    	}
    	
		// Set the list's click listener and adapter
    	mDrawerList.setOnItemClickListener((AdapterView.OnItemClickListener) getActivity());
		mDrawerList.setAdapter(adapter);
		Drawable colorSelector = Utilities.getDrawableSelector(getActivity(), json);
    	mDrawerList.setSelector(colorSelector);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                android.R.color.transparent,  /* nav drawer icon to replace 'Up' caret */
                R.string.fixedmenu_open,  /* "open drawer" description */
                R.string.fixedmenu_close  /* "close drawer" description */
                ) {

                /** Called when a drawer has settled in a completely closed state. */
                @Override
                public void onDrawerClosed(View view) {
                	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                	supportInvalidateOptionsMenu();
                	if (mDrawerList.getTag() != null) {
                		categoryClick((Integer) mDrawerList.getTag());
                		getActivity().findViewById(R.id.content_frame).setPadding(0, getSupportActionBar().getHeight(), 0, 0);
                		mDrawerList.setTag(null);
                	}
                }

                /** Called when a drawer has settled in a completely open state. */
                @Override
                public void onDrawerOpened(View drawerView) {
                	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        DrawerLayout.LayoutParams mDrawerListParams =
            (DrawerLayout.LayoutParams) mDrawerSlider.getLayoutParams();
        mDrawerListParams.width = Utilities.getPixelsFromDips(getActivity(),
        		layoutOptions.optInt("fixedmenu_width", 169));
        mDrawerSlider.setLayoutParams(mDrawerListParams);
        categoryClick(categoryClicked != null ? categoryClicked : layoutOptions.optInt("autoopen", 0));
        Utilities.setIconTitleActionBar(getActivity(), true, json);
	}
}
