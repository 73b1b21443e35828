/*
 * Base activity that hosts one fragment in the content frame and manages popup sizing,
 * orientation, the action-bar menu and returned results. onCreate sizes the window for popups and
 * picks a layout. It then either builds the fragment named in the intent (secondary launches) or
 * calls activityCallback. Menu items open the profile screen, confirm logout, show app info or
 * reload. Results from the profile screen, the file chooser and the Facebook session come back
 * through onActivityResult.
 */
package com.solmevo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solmevo.Other.MessageBar;
import com.facebook.Session;

import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class AppsBuilderFragmentActivity extends ActionBarActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "AppsBuilderFragmentActivity";
	/**
	 * Called from onCreate for launches that are not secondary, so a subclass must assign it
	 * before calling super.onCreate.
	 */
	protected AppsBuilderApplication.OnJobCompleteListener activityCallback;
	private AppsBuilderWebChromeClient appsBuilderWebChromeClientCallback;
	public ViewStub stub;
	protected Integer categoryClicked;
	protected boolean home;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private boolean forceLandscape;
	AppsBuilderApplication app;
	
	/**
	 * The attacher is built once and reused, but its header color is reapplied from jInfos on
	 * every call.
	 */
	public PullToRefreshAttacher getPullToRefreshAttacher(JSONObject jInfos) {
		if (mPullToRefreshAttacher==null){
			mPullToRefreshAttacher = Utilities.setLayoutPtrHeader(getActivity(), jInfos);
		}
		Utilities.setLayoutPtrHeaderColor(this, mPullToRefreshAttacher.getHeaderView(), jInfos);
		return mPullToRefreshAttacher;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("categoryClicked"))
			categoryClicked = savedInstanceState.getInt("categoryClicked");

		// The theme and window feature are set before super.onCreate and setContentView, because a
		// window feature cannot be requested after content is set. For a 1080 by 1920 pixel
		// screen, the popup becomes 864 wide (80%) and 1820 tall (100 less), with the screen
		// behind dimmed by half.
		if (Utilities.isPopupActivity(AppsBuilderFragmentActivity.this)) {
			setTheme(R.style.AppsBuilderTheme_Popup);
			final DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);			
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			final WindowManager.LayoutParams params = getWindow().getAttributes();
			params.height = displayMetrics.heightPixels - 100;
			params.width = displayMetrics.widthPixels*80/100;
			params.alpha = 1.0f;
			params.dimAmount = 0.5f;
			getWindow().setAttributes(params);
		}
		// An AndroidRuntimeException while creating or setting the layout is logged, and creation
		// continues.
		try {
			super.onCreate(savedInstanceState);
			if (getIntent().getBooleanExtra("fullscreen", false))
				setContentView(R.layout.main_noactionbar);
			else			
				setContentView(R.layout.main);
		} catch (AndroidRuntimeException e) {
			e.printStackTrace();
		}
		home = getIntent().getBooleanExtra("home", false);
		app = (AppsBuilderApplication) getApplication();
		forceLandscape = getIntent().getBooleanExtra("landscape", false);
				
		// Secondary launches open the fragment class named by "fragmentClass". Outside popups, the
		// app-level fixed-menu and tab layouts are switched off first.
		if (getIntent().getBooleanExtra("isSecondaryActivity", false)) {
			if (!Utilities.isPopupActivity(AppsBuilderFragmentActivity.this)) {
				app.setAppLayoutFixedMenu(false);
				app.setAppLayoutTab(false);
			}
			ArrayList<Integer> treeCategory = new ArrayList<Integer>();
			ArrayList<Integer> c = getIntent().getIntegerArrayListExtra("treeCategory");
			if (c!=null)
				treeCategory.addAll(c);
			String fragmentClass = getIntent().getStringExtra("fragmentClass");
			Bundle argsExtra = getIntent().getExtras();			
			try {
				// Class.forName checks that the name exists. An unknown name throws
				// ClassNotFoundException, which is logged and leaves the frame empty.
				Fragment fragment = Fragment.instantiate(getContext(),
				    Class.forName(fragmentClass).getName());			
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				if (argsExtra==null)
					argsExtra = new Bundle();				
				// Every intent extra becomes a fragment argument, together with treeCategory, so
				// the fragment reads the same keys the caller put on the intent.
				argsExtra.putIntegerArrayList("treeCategory", treeCategory);
				fragment.setArguments(argsExtra);
				ft.replace(R.id.content_frame, fragment, null); 
				ft.commit();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}			
		} else {
			// callback AppsBuilder Main
			activityCallback.callback(AppsBuilderApplication.ABResult.SUCCESS);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (categoryClicked != null)
			outState.putInt("categoryClicked", categoryClicked);
	}

	@Override
	protected void onResume() {		
		// Makes onPrepareOptionsMenu run again on each resume.
		supportInvalidateOptionsMenu();
		// Orientation priority: the landscape extra comes first, then the app's noLandscape
		// setting (portrait); otherwise the sensor decides.
		if (forceLandscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (app.noLandscape())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onResume();	
	}	

	protected Context getContext() {
		return this;
	}
	
	protected Activity getActivity() {
		return this;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Allow popup windows to be closed by clicking outside of the activity
		// bounds
		boolean result;
		// Activity.onTouchEvent only receives touches that no view consumed. A popup finishes on a
		// press that isPopupTouchOutOfBounds reports as outside; other touches get the default
		// handling.
		if (Utilities.isPopupActivity(getActivity()) && event.getAction() == MotionEvent.ACTION_DOWN
				&& Utilities.isPopupTouchOutOfBounds(getActivity(), event)) {
			this.finish();
			result = true;
		} else
			result = super.onTouchEvent(event);
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are added only when the logout button is enabled and this is either the home
		// screen or the fixed-menu layout. The findItem checks stop a second copy being added each
		// time the menu is prepared.
		if (app.getButtonLogoutEnabled(getActivity()) && (home || app.isAppLayoutFixedMenu())) {
			if (app.enabledUserProfile(getActivity()) && menu.findItem(16777202) == null) {
				JSONObject jInfos = AppsBuilderApplication.getJsonApp(getActivity());
				MenuItem item = menu.add(0, 16777202, 0, "profile");
				// The low 24 bits of the header color are its RGB value. Above 0xdcdcdc the bar
				// counts as light and gets the black icon: 0xffeeeeee masks to 0xeeeeee and picks
				// black, while 0xff333333 picks the default icon.
				int darkActionBar = Utilities.setOrGetLayoutHeaderColor(getActivity(), findViewById(android.R.id.content), false, jInfos);
				// Retrieve the presence of light actionbar 
				if ((darkActionBar & 0x00ffffff) > 0xdcdcdc)
					item.setIcon(R.drawable.ic_default_profile_black);
				else
					item.setIcon(R.drawable.ic_default_profile);
				if (Utilities.hasHoneycomb())
					menu.findItem(16777202).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			else if (!app.enabledUserProfile(getActivity()) && menu.findItem(16777201) == null) {
				menu.add(0, 16777201, 0, "logout");				
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		if (id == android.R.id.home) {
			Utilities.finishActivity(getActivity());
			
		} else if (id == 16777202) {
			// Opens this same activity class as a secondary launch hosting UserProfileFragment.
			// The request code 52 passed here is the one onActivityResult checks.
			Intent intent = new Intent(getActivity(), AppsBuilderFragmentActivity.class);
			intent.putExtra("isSecondaryActivity", true);
			intent.putExtra("fragmentClass", UserProfileFragment.class.getCanonicalName());
			intent.putExtra("treeCategory", "");
			Utilities.startActivity(getActivity(), intent, false, false, R.anim.push_up_in, R.anim.push_up_out, 52);
			
		} else if (id == 16777201) {
			// Logout the user
			final Runnable noClick = new Runnable(){
				@Override
				public void run() {
				}
			};
			// Logout asks for confirmation. The dialog is built inside prepareRunnableMainThread;
			// OK dismisses it and runs confirmLogout, while cancel only dismisses it.
			final Runnable okClick = new Runnable(){
				@Override
				public void run() {
					Utilities.confirmLogout(getActivity());
				}
			};
			AppsBuilderApplication.prepareRunnableMainThread(getActivity(),
					new Runnable() {
						@Override
						public void run() {
							final Dialog dialog = new Dialog(
									AppsBuilderFragmentActivity.this.getActivity());
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.dialog_login);
							dialog.setTitle("Logout");
							Utilities.prepareDialogStyle(getActivity(), dialog.findViewById(R.id.login));
							((TextView)dialog.findViewById(R.id.message)).setText("Are you sure to logout?");
							dialog.show();
							dialog.findViewById(R.id.ok).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											okClick.run();
										}
									});
							dialog.findViewById(R.id.cancel).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											noClick.run();
										}
									});
						}
			});			
			
		} else if (id == R.id.info){
			JSONObject jsonApp = AppsBuilderApplication.getJsonApp(getActivity());
			try {
				String info = jsonApp.getString("info");
				MessageBar mMessageBar = app.getAbMessageBar(getActivity(), false);
				mMessageBar.show(info);
			} catch (Exception e){
				e.printStackTrace();
			}
			
		} else if (id == R.id.reload) {
			Intent i = new Intent(this, AppsBuilderMain.class);
			Utilities.startActivity(this, i, true, true);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the content fragment's "restartActivity" argument, which defaults to true when
        // absent. When true, the activity is recreated, but only on Honeycomb and later. When
        // false, a popup closes and a non-popup keeps running as is.
        Fragment attachedFragment = ((FragmentActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        boolean restartActivity = attachedFragment.getArguments().getBoolean("restartActivity", true);
		if (restartActivity){
			if (Utilities.hasHoneycomb())
				super.recreate();
		} else if (Utilities.isPopupActivity(this)){
			this.finish();
		}
    }

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the closing transition uses the "animationIn" and
		// "animationOut" extras, falling back to the push-right animations.
		overridePendingTransition(getIntent().getIntExtra("animationIn", R.anim.push_right_in), getIntent().getIntExtra("animationOut", R.anim.push_right_out));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}	
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also passed to the active Facebook session, if there is one.
        if (Session.getActiveSession() != null)
        	Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        
        // File chooser result
        if (requestCode == 25) {
        	// Results other than OK pass null instead of a Uri. setCallback must have been called
        	// before this result arrives.
        	appsBuilderWebChromeClientCallback.activityResult(resultCode == RESULT_OK ? data.getData() : null);
        }
        
        // Handles the result from the profile screen. A "homeLogout" flag finishes this activity
        // after 100 ms; otherwise the activity is recreated when the tab or fixed-menu layout is
        // active.
        if (requestCode == 52 && resultCode == RESULT_OK){
        	boolean homeLogout = data.getBooleanExtra("homeLogout", false);
        	if (homeLogout){
        		Runnable finishActivity = new Runnable(){
    				@Override
    				public void run() {
    					getActivity().finish();
    				}
        		};
        		new Handler().postDelayed(finishActivity, 100L);
        	} else if (app.isAppLayoutTab() || app.isAppLayoutFixedMenu())
        		getActivity().recreate();
        }
    }
    
    @Override
	public void onBackPressed() {
			// Normal back handling runs first, and 300 ms later the fragment now in the content
			// frame is checked. If it is a slider AppsBuilderFragment, one more back-stack entry
			// is popped. With an empty stack, onBackPressed runs again instead, which repeats the
			// same check.
			super.onBackPressed();
			
			Runnable detachFragment = new Runnable() {
				@Override
				public void run() {
					if (((FragmentActivity)getActivity()).getSupportFragmentManager() != null){
						Fragment prevFragment = ((FragmentActivity)getActivity()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
						if (prevFragment instanceof AppsBuilderFragment && ((AppsBuilderFragment)prevFragment).isSlider()) {
							if (((FragmentActivity)getActivity()).getSupportFragmentManager().getBackStackEntryCount() > 0) { 
								FragmentTransaction ft = ((FragmentActivity)getActivity()).getSupportFragmentManager().beginTransaction();
								ft.detach(prevFragment);
								((FragmentActivity)getActivity()).getSupportFragmentManager().popBackStackImmediate();					
							} else {
								getActivity().onBackPressed();
							}
						}
					}
				}
			};
			new Handler().postDelayed(detachFragment, 300L);	
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Stores the web chrome client that receives file chooser results for request code 25.
	 */
	public void setCallback(AppsBuilderWebChromeClient appsBuilderWebChromeClient) {
		appsBuilderWebChromeClientCallback = appsBuilderWebChromeClient;
	}
}
