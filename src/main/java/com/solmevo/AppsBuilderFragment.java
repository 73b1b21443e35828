/*
 * Base screen fragment that resolves a JSON node from the app's category tree by an index path
 * taken from its arguments. It waits for the application's authentication check, then fills an
 * item array. Most nodes fill it from their own "categories" or "child" array; feed nodes fill it
 * from a download on a background thread. setLayout picks an inflated layout and an
 * AppsBuilderAdapter from the layout name, the feed type and whether the device is a tablet, and
 * setData later binds the items to the matching list, grid or tablet layout through a posted
 * Runnable. Two completion listeners share a lock with setBannerLoad and reveal the content only
 * once the bannerLoad flag is raised or ten seconds pass. The fragment also builds a ViewPager of
 * child fragments for the "tabslide" layout, reloads on pull-to-refresh, and slides a banner in
 * and out as a feed list scrolls.
 */
package com.solmevo;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmevo.AppsBuilderApplication.ABResult;
import com.solmevo.AppsBuilderApplication.OnJobCompleteListener;
import com.solmevo.Other.MessageBar;
import com.solmevo.Other.QuickReturnListView;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Implements the auth, item click, touch, click and pull-to-refresh callbacks itself, so it
 * registers as the listener for its own views, and getFragment hands this same instance to list
 * and grid click wiring.
 */
public class AppsBuilderFragment extends Fragment implements
AppsBuilderApplication.OnABAuthListener, OnItemClickListener, View.OnTouchListener, View.OnClickListener, PullToRefreshAttacher.OnRefreshListener {
	
	private final String TAG = "AppsBuilderFragment";

	/**
	 * Items the adapter displays; filled by prepareContent and read by setData and
	 * setTabSlideFragments, so those rely on prepareContent having run first.
	 */
	protected JSONArray items;
	protected AppsBuilderAdapter adapter;

	/**
	 * Index path to this fragment's node, e.g. [2, 0]; setTabSlideFragments extends a copy of it
	 * by one index per child, giving [2, 0, i].
	 */
	protected ArrayList<Integer> treeCategory;
	
	private boolean noAnimation = false;
	protected boolean isFeeds = false;
	protected boolean isForm = false;
	/**
	 * Raised by prepareContent when the node's option has type "xml" and urltype "feeds"; it
	 * routes loading through the feed download and adds the result back into the tree. Nothing in
	 * this class clears it.
	 */
	private boolean isFeedSeed = false;
	protected String feedType;
	/**
	 * Set by setLayout for the "slider" layout; it makes setData open item 0 instead of binding an
	 * adapter, and makes setLayout start the banner delay.
	 */
	private boolean slider = false;
	protected int dummyFrameId;
	protected boolean home;

	protected ViewPager slidePager;
	protected View view;
	protected AppsBuilderApplication.OnJobCompleteListener contentPrepared;
	protected ProgressBar progressBar;
	protected TextView progressMessage;

	protected JSONObject json;

	/**
	 * Static, so every instance shares one reference; each onCreate reassigns it from its
	 * activity's application.
	 */
	private static AppsBuilderApplication app;
	protected String sLayout;
	private JSONObject layoutOption;
	/**
	 * Generated id given to the pager in the tabslide layout; setTabSlideFragments finds the
	 * ViewPager by it.
	 */
	private int pagerViewId;

	/**
	 * Gate for the two completion listeners, which block on lock until it is true. This class only
	 * ever sets it to true, so once raised, later waits pass at once.
	 */
	private volatile boolean bannerLoad = false;
	private Object lock = new Object();
	
	 //Quick Return
		
    private int mQuickReturnHeight = 0;
    /**
     * Quick-return banner states: shown and scrolling with the list, pushed above the top, or
     * sliding back in while the user scrolls up.
     */
    private static final int STATE_ONSCREEN = 0;
    private static final int STATE_OFFSCREEN = 1;
    private static final int STATE_RETURNING = 2;
    /**
     * Current state; mMinRawY below is the lowest (most negative) rawY seen while offscreen and is
     * the reference the returning banner is measured from, and mQuickReturnHeight is the banner
     * height in pixels, zero until measured.
     */
    private int mState = STATE_ONSCREEN;
    private int mScrollY;
    private int mMinRawY = 0;
    private int rawY = 0;
    private TranslateAnimation anim;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getActivity().getApplication();
		
		// getArguments is dereferenced without a check, so the fragment must be created with an
		// arguments bundle.
		home = getArguments().getBoolean("home", false);

		// Get category arrayList
		treeCategory = new ArrayList<Integer>();
		ArrayList<Integer> categories = getArguments().getIntegerArrayList("treeCategory");
		if (categories != null){
			// Copies the elements into a new list, so later edits to treeCategory leave the
			// bundle's list alone; a missing list leaves an empty path.
			treeCategory.addAll(categories);
		}
		
		// The resolved node drives the action bar setup, the layout styling and the content
		// loading below.
		json = AppsBuilderApplication.getABCategory(getActivity(), treeCategory);
		
		
		// Pages built by setTabSlideFragments carry fragmentTabSlider=true and so skip this action
		// bar layout.
		if (!getArguments().getBoolean("fragmentTabSlider", false)
				&& !slider) {
			Utilities.setLayoutActionBar((ActionBarActivity) getActivity(),
					home, json);
		}
		
		// Default feed type; setLayout and setData call equalsIgnoreCase on it, so it must not be
		// null.
		feedType = "empty";

	}
	
	
    /**
     * Raises bannerLoad 300 ms after the call and wakes every thread waiting in the completion
     * listeners. new Handler() binds to the calling thread's Looper, so the call must come from a
     * thread that has one, such as the main thread.
     */
    public void setBannerLoad(){    	    	
    	Runnable dismissLoader = new Runnable() {
    		
    		@Override
    		public void run() {
    			// The flag is written and notifyAll called while holding the same monitor the
    			// waiters test the flag under, so a waiter cannot miss the wake-up between its
    			// check and its wait.
    			synchronized (lock) {
    				bannerLoad = true;
    				lock.notifyAll();
    			}
    		}
    	};
    	Handler mUiHandler = new Handler();
    	mUiHandler.postDelayed(dismissLoader, 300);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Background preparation gets onLoadFragmentCompleteListener as its completion callback;
		// in this class the view field is only assigned by setLayout.
		Utilities.prepareBackgroundLayout(view, getActivity(), json, home, onLoadFragmentCompleteListener, false, this);
		
		if (!getArguments().getBoolean("fragmentTabSlider", false)
				&& !slider) {
			if (!app.isAppLayoutFixedMenu()) {
				((ActionBarActivity) getActivity()).getSupportActionBar()
						.setLogo(R.drawable.icn_dummy);
			}
			Utilities.setIconTitleActionBar(getActivity(), home, json);
		}
		
		setHasOptionsMenu(true);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the authentication check once the activity exists; the outcome arrives in
		// onAuthListener with this fragment as listener.
		app.checkAuthApp(getActivity(), getView(), json, this, false);

	}

	protected void updateActionBarTitle() {
		Utilities.setTitleActionBar(getActivity(), json, home);
	}

	@Override
	public void onAuthListener(ABResult authSuccess) {

		if (authSuccess == ABResult.SUCCESS) {

			this.prepareContent(new OnJobCompleteListener() {

				@Override
				public void callback(ABResult success) {

					// The fragment may have been detached while content loaded; returning early
					// keeps the steps below from touching a missing activity.
					if (getActivity() == null) {
						return;
					}

					if (success.equals(ABResult.SUCCESS)) {
						// The menu is rebuilt on the UI thread because prepareContent's feed path
						// calls back from a background thread.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (getActivity() != null) {
									getActivity()
											.supportInvalidateOptionsMenu();
								}
							}
						});

						if (sLayout != null
								&& sLayout.equalsIgnoreCase("tabslide")) {
							// Building the pager is posted to the view's queue so it runs on the
							// UI thread; onLoadFragmentCompleteListener then starts the wait that
							// reveals the content.
							view.post(new Runnable() {

								@Override
								public void run() {
									setTabSlideFragments();
								}
							});
							
							onLoadFragmentCompleteListener.callback(ABResult.SUCCESS);
						}
						// contentPrepared is called here without a null check, so it must be
						// assigned before authentication succeeds.
						contentPrepared.callback(success);
					}
				}
			});
		} else if (authSuccess.equals(ABResult.FAILED)) {
			// A failed login shows a message bar whose OK action makes the R.id.auth view visible
			// again; results other than SUCCESS and FAILED do nothing.
			final MessageBar mMessageBar = ((AppsBuilderApplication) getActivity().getApplication()).getAbMessageBar(this.getActivity(), true);
			mMessageBar.show(
					"Login failed. Please check your credentials and try again.",
					"OK", -1, new MessageBar.OnMessageClickListener() {

						@Override
						public void onMessageClick() {
							getActivity().findViewById(R.id.auth)
									.setVisibility(View.VISIBLE);
						}
					});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		try {
			// Clearing first makes each invalidation rebuild the menu from scratch instead of
			// stacking items.
			menu.clear();
			AppsBuilderApplication app = (AppsBuilderApplication) getActivity()
					.getApplication();
			// Only a visible fragment that is not a tab-slide page re-applies the action bar
			// layout and title, and only in the tab or tab-slide app layouts.
			if (isMenuVisible()
					&& !getArguments()
							.getBoolean("fragmentTabSlider", false)
					&& (app.isAppLayoutTab() || app.isAppLayoutTabSlide())) {

				Utilities.setLayoutActionBar((ActionBarActivity) getActivity(),
						home, json);
				Utilities.setIconTitleActionBar(getActivity(), home, json);
			}
			// The home menu appears on home screens or in the fixed-menu layout, outside popup
			// activities; the reload item shows only in the demo app and is otherwise hidden and
			// disabled.
			if ((app.isAppLayoutFixedMenu() || (home))
					&& !Utilities.isPopupActivity(getActivity())
					&& menu.findItem(R.id.info) == null) {
				inflater.inflate(R.menu.homemenu, menu);

				Utilities.setIconMenu(getActivity(), "credits",
						menu.findItem(R.id.info));
				if (AppsBuilderApplication.isDemoApp()) {
					Utilities.setIconMenu(getActivity(), "update",
							menu.findItem(R.id.reload));
				} else {
					menu.findItem(R.id.reload).setVisible(false).setEnabled(false);
				}

			}
		} catch (Exception e) {
			// Any failure while building the menu is printed and swallowed, leaving the menu as
			// far as it got.
			e.printStackTrace();
		}

	}

	protected void prepareContent(OnJobCompleteListener contentPrepared) {

		// A null listener fails fast with IllegalStateException before any loading starts.
		if (contentPrepared == null) {
			throw new IllegalStateException(
					"You should create one OnJobCompleteListener per the Fragment");
		}

		// A node whose option has type "xml" and urltype "feeds" loads as a feed even when isFeeds
		// is false; a missing type skips the check.
		JSONObject option = json != null ? json.optJSONObject("option") : null;

		if (option != null) {
			String type = option.optString("type", null);
			if (type != null) {
				if (type.equals("xml")) {
					if (option.optString("urltype").equals("feeds")) {
						isFeedSeed = true;
					}

				}
			}
		}

		if (isFeeds || isFeedSeed) {

			// The download runs on a new thread and prepareContent returns at once, so the
			// listener is called from that thread and items is not yet set when this method
			// returns.
			Thread get = new Thread(new Runnable() {

				@Override
				public void run() {
					JSONManager.getFeed(getActivity(), json, null,
							new AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener() {

								@Override
								public void onAsyncDownloadComplete(
										JSONObject feeds) {
									try {
										// A "feed" string in the arguments replaces the downloaded
										// result; if it is not valid JSON the exception is printed
										// and the downloaded feed is kept.
										if (getArguments().getString("feed") != null)
											feeds = new JSONObject(getArguments().getString("feed"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									if (feeds != null && feeds.has("items")) {
										// Ordered items and infos are stored both in items and
										// back into json, so getFeedJson and later reads of json
										// see the loaded feed.
										JSONObject object = Utilities
												.orderItemFeed(getActivity(),
														feeds);
										items = object.optJSONArray("items");
										try {
											json.put("items", items);
											json.put("infos",
													object.optJSONObject("infos"));

											if (getArguments()
													.getBoolean(
															"fragmentTabSlider",
															false)) {
												getArguments()
														.getBoolean(
																"fragmentTabSliderFirstItem",
																false);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}

										if (isFeedSeed) {
											app.addContentToTree(getActivity(),
													treeCategory,
													json.optJSONArray("items"));
										}
									} else {
										items = new JSONArray();// così se non
																// c'è la
																// connessione
																// non ho null.
									}

									// This path reports SUCCESS in every case; a failed download
									// shows up only as an empty array.
									contentPrepared
											.callback(ABResult.SUCCESS);

								}
							});
				}

			});

			get.start();

		} else {
			try {
				// "categories" wins over "child"; with neither key, items keeps its previous
				// value, which is null on a first load. json is used unchecked here, so this path
				// needs a resolved node.
				if (json.has("categories")) {
					items = json.getJSONArray("categories");
				} else if (json.has("child")) {
					items = json.getJSONArray("child");
				}
				contentPrepared.callback(ABResult.SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed array reports FAILED, and onAuthListener then skips every UI step.
				contentPrepared.callback(ABResult.FAILED);
			}

		}

	}

	public boolean isFragmentFeeds() {
		return this.isFeeds;
	}

	/**
	 * Returns the node itself; on the feed path prepareContent writes items and infos into it.
	 */
	public JSONObject getFeedJson() {
		return json;
	}

	protected void setLayout(LayoutInflater inflater, ViewGroup container,
			String sLayout, JSONObject layoutoption) {
		// Layout name and options are kept because setData and onRefreshStarted branch on them
		// again; layoutOption is the same object as the parameter, so the lowpanel keys added
		// below show through it too.
		this.sLayout = sLayout;
		layoutOption = layoutoption;
		// The host must be an AppsBuilderFragmentActivity; its attacher registers the list or grid
		// for pull-to-refresh.
		PullToRefreshAttacher mPullToRefreshAttacher = ((AppsBuilderFragmentActivity) getActivity())
				.getPullToRefreshAttacher(json);
		// Tablets branch on feed type first; phones branch on the layout name, testing "tabslide",
		// "slider" and "audio" before the gallery feed type and before the "lowpanel" and "grid"
		// prefixes.
		if (Utilities.isTablet(getActivity())) {

			if (isFeeds) {
				if (sLayout.equalsIgnoreCase("slider")) {

					view = inflater.inflate(R.layout.main_dummy, container,
							false);
					View dummyFrame = view
							.findViewById(R.id.dummy);
					// The dummy frame's fixed R.id.dummy is replaced by a generated id, kept in
					// dummyFrameId.
					dummyFrameId = Utilities.generateViewId();
					dummyFrame.setId(dummyFrameId);
					slider = true;

				} else if (feedType.equalsIgnoreCase("audio")) {

					view = inflater.inflate(R.layout.audioview, container,
							false);

					adapter = new AppsBuilderAdapter(getActivity(),
							R.layout.feedgriditem, null, layoutoption, isFeeds,
							true, home);
					
					
					mPullToRefreshAttacher.addRefreshableView(view
							.findViewById(android.R.id.list), this);
					
					ListView listView = (ListView)view.findViewById(android.R.id.list);
					Drawable colorSelector = Utilities
							.getDrawableSelector(getActivity(), json);
					listView.setSelector(colorSelector);
					
					
					setContentViewEmpty();
				} else if (feedType.equalsIgnoreCase("gallery")) {
					view = inflater.inflate(R.layout.galleryview, container,
							false);
					adapter = new AppsBuilderAdapter(getActivity(),
							R.layout.galleryitem, null, layoutoption, isFeeds,
							false, home);
					GridView gridView = (GridView) view
							.findViewById(R.id.gridview);
					setContentViewEmpty();
					Drawable colorSelector = Utilities
							.getDrawableSelector(getActivity(), json);
					gridView.setSelector(colorSelector);
					int screenOrientation = Utilities
							.getScreenOrientation(getActivity());
					ViewGroup.LayoutParams lp = gridView.getLayoutParams();
					// Landscape tablets get a gallery 1000 px wide with 4 columns, portrait ones
					// 600 px with 3; the widths are raw pixels, not dips.
					if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						lp.width = 1000;
						gridView.setNumColumns(4);
					} else {
						lp.width = 600;
						gridView.setNumColumns(3);
					}
				} else {
					view = inflater.inflate(R.layout.gridview_horizontal,
							container, false);
					adapter = new AppsBuilderAdapter(getActivity(), -1, null,
							layoutoption, false, false, home);
				}

			} else {

				// Non-feed tablet screens always use the horizontal grid with tablet cells,
				// whatever sLayout says.
				view = inflater.inflate(R.layout.gridview_horizontal,
						container, false);
				adapter = new AppsBuilderAdapter(getActivity(),
						R.layout.tablet_griditem, null, layoutoption, false,
						false, home);

			}

			if (isFeeds) {
				PullToRefreshLayout ptrLayout = (PullToRefreshLayout) view
						.findViewById(R.id.ptr_refresh);
				// The tablet layouts may lack a pull-to-refresh layout, so it is wired only when
				// found.
				if (ptrLayout != null) {
					ptrLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, R.id.lowpanel, this);
				}
			}
			setContentViewEmpty();
		} else if (sLayout.equalsIgnoreCase("tabslide")) {

			view = inflater.inflate(R.layout.tabslide, container, false);
			// The id goes on the first child of the pager container; setTabSlideFragments casts
			// the view found by pagerViewId to ViewPager, so that child must be one.
			View pager = ((ViewGroup) view
					.findViewById(R.id.pager)).getChildAt(0);
			pagerViewId = Utilities.generateViewId();
			pager.setId(pagerViewId);

		} else if (sLayout.equalsIgnoreCase("slider")) {

			// Slider layouts get no adapter; setData opens item 0 through itemClick instead.
			view = inflater.inflate(R.layout.main_dummy, container, false);
			setContentViewEmpty();

			View dummyFrame = view.findViewById(R.id.dummy);
			dummyFrameId = Utilities.generateViewId();
			dummyFrame.setId(dummyFrameId);
			slider = true;


		} else if (sLayout.equalsIgnoreCase("audio")) {

			view = inflater.inflate(R.layout.audioview, container, false);

			adapter = new AppsBuilderAdapter(getActivity(), R.layout.griditem,
					null, layoutoption, isFeeds, true, home);
			
			
			
			mPullToRefreshAttacher.addRefreshableView(view
					.findViewById(android.R.id.list), this);
			
			
			ListView listView =  (ListView)view.findViewById(android.R.id.list);
			Drawable colorSelector = Utilities
					.getDrawableSelector(getActivity(), json);
			listView.setSelector(colorSelector);
			
			setContentViewEmpty();
		} else if (feedType.equalsIgnoreCase("gallery")) {
			// On phones the gallery feed type uses the gallery grid when the layout name starts
			// with "grid", and a list otherwise.
			if (sLayout.startsWith("grid")) {

				view = inflater.inflate(R.layout.galleryview, container, false);

				adapter = new AppsBuilderAdapter(getActivity(),
						R.layout.galleryitem, null, layoutoption, isFeeds,
						false, home);
				
				
				mPullToRefreshAttacher.addRefreshableView(view
						.findViewById(R.id.gridview), this);
				
				GridView gridView = (GridView) view
						.findViewById(R.id.gridview);
				Drawable colorSelector = Utilities
						.getDrawableSelector(getActivity(), json);
				gridView.setSelector(colorSelector);

			} else {
				view = inflater.inflate(isFeeds ? R.layout.feedlistview
						: R.layout.listview, container, false);

				adapter = new AppsBuilderAdapter(getActivity(),
						R.layout.griditem, null, layoutoption, isFeeds, true, home);
				
				
				if (isFeeds){
					mPullToRefreshAttacher.addRefreshableView(view.findViewById(android.R.id.list), this);
				}
				
				// Feed lists are cast to QuickReturnListView, so the feed list layout must hold
				// one under android.R.id.list.
				ListView mListView = isFeeds ? (QuickReturnListView) view
						.findViewById(android.R.id.list) : (ListView) view
						.findViewById(android.R.id.list);
					Drawable colorSelector = Utilities
							.getDrawableSelector(getActivity(), json);
					mListView.setSelector(colorSelector);
			}
			setContentViewEmpty();
		} else if (sLayout.startsWith("lowpanel")) {
			view = inflater.inflate(R.layout.gridview_horizontal, container,
					false);
			try {
				// Forces a single bottom row 120 high and 100 wide that scrolls horizontally;
				// JSONObject.put returns the same object, so these keys land in the caller's
				// options too.
				layoutoption = layoutoption.put("width", 100);
				layoutoption = layoutoption.put("halign", "left");
				layoutoption = layoutoption.put("nrows", 1);
				layoutoption = layoutoption.put("valign", "bottom");
				layoutoption = layoutoption.put("scroll", "horizontal");
				layoutoption = layoutoption.put("row_height", 120);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			adapter = new AppsBuilderAdapter(getActivity(), R.layout.griditem,
					null, layoutoption, isFeeds, false, home);
			setContentViewEmpty();
		} else if (sLayout.startsWith("grid")) {
			// The checked scroll direction chooses between the horizontal and vertical grid
			// layouts; setData repeats the same check to bind the matching view.
			String scrollChecked = Utilities.getScrollWithSanityCheck(
					getActivity(), layoutOption);
			if (scrollChecked.equalsIgnoreCase("horizontal")) {
				view = inflater.inflate(R.layout.gridview_horizontal, container,
						false);
				adapter = new AppsBuilderAdapter(getActivity(),
						isFeeds ? R.layout.feedgriditem : R.layout.griditem,
						null, layoutoption, isFeeds, false, home);
				
				if (isFeeds) {
					PullToRefreshLayout ptrLayout = (PullToRefreshLayout) view
							.findViewById(R.id.ptr_refresh);
					// Unlike the tablet case this lookup is not null-checked, so the horizontal
					// grid layout must contain R.id.ptr_refresh for feeds.
					ptrLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, R.id.lowpanel, this);
				}
				
				setContentViewEmpty();
			} else {
				view = inflater.inflate(R.layout.gridview_vertical, container,
						false);
				GridView gridView = (GridView) view.findViewById(R.id.gridview);
				adapter = new AppsBuilderAdapter(
						getActivity(),
						isFeeds ? R.layout.feedgriditem : R.layout.griditem,
						null, layoutoption, isFeeds, gridView, sLayout);
				if (isFeeds) {
					mPullToRefreshAttacher.addRefreshableView(view.findViewById(R.id.gridview), this);
				}
				Drawable colorSelector = Utilities
						.getDrawableSelector(getActivity(), json);
				gridView.setSelector(colorSelector);

				setContentViewEmpty();
			}

		} else {
			// Any other layout name becomes a plain list, with the feed list layout and feed cells
			// when isFeeds is set.
			view = inflater.inflate(isFeeds ? R.layout.feedlistview
					: R.layout.listview, container, false);
			adapter = new AppsBuilderAdapter(getActivity(),
					isFeeds ? R.layout.feedgriditem : R.layout.griditem, null,
					layoutoption, isFeeds, true, home);
			
			if (isFeeds) {
				mPullToRefreshAttacher.addRefreshableView(view.findViewById(android.R.id.list), this);
			}
			
			ListView mListView = isFeeds ? (QuickReturnListView) view
					.findViewById(android.R.id.list) : (ListView) view
					.findViewById(android.R.id.list);
					Drawable colorSelector = Utilities
							.getDrawableSelector(getActivity(), json);
			mListView.setSelector(colorSelector);	
			
			setContentViewEmpty();
		}
		
		// Only a QuickReturnListView gets the scrolling banner; layouts without one are skipped.
		if (view.findViewById(android.R.id.list) != null
				&& view.findViewById(android.R.id.list) instanceof QuickReturnListView) {
			setQuickRetunListView(view);
		}
		
		// Only slider layouts raise bannerLoad here, 300 ms later; otherwise the completion
		// listeners wait until setBannerLoad is called or their ten-second timeout passes.
		if (slider){
			setBannerLoad();
		}

	}

	protected void setData() {

		// Slider screens show their first item through itemClick(0), which is empty in this class.
		if (slider) {
			itemClick(0);
		} else {

			// The binding reads items and the views setLayout inflated, so setLayout and a
			// successful prepareContent must come first.
			AppsBuilderApplication.prepareRunnableMainThread(getActivity(),
					new Runnable() {

						@Override
						public void run() {
							if (adapter != null) {
								adapter.setItems(items);
							}

							try {
								if (Utilities.isTablet(getActivity())) {
									// These branches mirror setLayout: each must find the list,
									// grid or layout that setLayout inflated for the same sLayout
									// and feedType, or the cast or lookup fails and the catch
									// below prints it.
									if (isFeeds) {
										if (feedType.equalsIgnoreCase("audio")) {

											final ListView listView = (ListView) view
													.findViewById(android.R.id.list);

											listView.setOnItemClickListener((OnItemClickListener) getFragment());

											// The tablet audio list is fixed at 486 dp wide and
											// centred in its FrameLayout.
											FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
													Utilities
															.getPixelsFromDips(
																	getActivity(),
																	486),
													ViewGroup.LayoutParams.MATCH_PARENT);
											listParams.gravity = Gravity.CENTER_HORIZONTAL;
											listView.setLayoutParams(listParams);
											
											listView.setAdapter(adapter);
											// Halves fling speed; only applied when Utilities
											// reports Honeycomb or newer.
											if (Utilities.hasHoneycomb()) {
												listView.setVelocityScale(0.5f);
											}
											
										} else if (feedType
												.equalsIgnoreCase("gallery")) {
											GridView gridView = (GridView) view
													.findViewById(R.id.gridview);
											gridView.setOnItemClickListener((OnItemClickListener) getFragment());
											gridView.setAdapter(adapter);
											if (Utilities.hasHoneycomb()) {
												gridView.setVelocityScale(0.5f);
											}
										} else {

											adapter.setTabletLayout(
													getActivity(), view, null,
													getFragment(),
													onLoadFragmentAdapterCompleteListener,
													true, home);
										}
									} else {

										adapter.setTabletLayout(getActivity(),
												view, sLayout, getFragment(),
												onLoadFragmentAdapterCompleteListener, false, home);
									}

								} else {
									// On phones the adapter gets the node's default cell and
									// options before it is attached to a view.
									adapter.setCellView(json.optJSONObject("cell_default"));
									adapter.setOptions(json.optJSONObject("option"));
									if (sLayout.equalsIgnoreCase("gallery")) {

										GridView gridView = (GridView) view
												.findViewById(R.id.gridview);
										gridView.setOnItemClickListener((OnItemClickListener) getFragment());
										gridView.setAdapter(adapter);
										if (Utilities.hasHoneycomb()) {
											gridView.setVelocityScale(0.5f);
										}

									} else if (sLayout.startsWith("lowpanel")) {
										adapter.setGridLayout(getActivity(),
												view, sLayout, getFragment(),
												onLoadFragmentAdapterCompleteListener);
									} else if (sLayout.startsWith("grid")) {
										String scrollChecked = Utilities
												.getScrollWithSanityCheck(
														getActivity(),
														layoutOption);
										if (scrollChecked
												.equalsIgnoreCase("horizontal")) {
											adapter.setGridLayout(
													getActivity(), view,
													sLayout, getFragment(),
													onLoadFragmentAdapterCompleteListener);
										} else {
											GridView gridView = (GridView) view
													.findViewById(R.id.gridview);
											gridView.setOnItemClickListener((OnItemClickListener) getFragment());
											gridView.setAdapter(adapter);
											if (Utilities.hasHoneycomb()) {
												gridView.setVelocityScale(0.5f);
											}
										}
									} else {
										ListView listView = (ListView) view
												.findViewById(android.R.id.list);
										listView.setOnItemClickListener((OnItemClickListener) getFragment());
										listView.setAdapter(adapter);
										if (Utilities.hasHoneycomb()) {
											listView.setVelocityScale(0.5f);
										}
									}
								}
	
								// Both branches report SUCCESS, so an empty list still reveals the
								// content.
								if (items.length() > 0){
									onLoadFragmentAdapterCompleteListener
									.callback(ABResult.SUCCESS);

								}
								else{
									onLoadFragmentAdapterCompleteListener
									.callback(ABResult.SUCCESS);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

		}
	}

	/**
	 * Inflates the loading placeholder when present, styles the progress layout from json, and
	 * caches the progress bar and message that onRefreshStarted uses.
	 */
	protected void setContentViewEmpty() {

		if (isFeeds || isForm) {
		}

		ViewStub loading = (ViewStub) view.findViewById(R.id.loading);
		if (loading != null) {
			loading.inflate();
		}
		Utilities.setLayoutLoading(getActivity(), view, R.id.progress_layout,
				android.R.id.progress, json);

		progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
		progressMessage = (TextView) view.findViewById(R.id.message);
	}

	/**
	 * Empty in this class; list and grid clicks are routed here through getFragment.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {

	}

	/**
	 * Empty in this class; reached from onClick with a view's tag and from setData with 0 for
	 * sliders.
	 */
	protected void itemClick(int position) {

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public Fragment getFragment() {
		return this;
	}

	/**
	 * Reveals R.id.progress_layout_fragment in the activity once bannerLoad is up, or after ten
	 * seconds; the success value is not read.
	 */
	final AppsBuilderApplication.OnJobCompleteListener onLoadFragmentCompleteListener = new AppsBuilderApplication.OnJobCompleteListener() {

		@Override
		public void callback(final ABResult success) {
			
			// Each call makes a one-thread executor, and shutdown right after submit lets that
			// thread end once the task finishes.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			
			final Future<?> future = executor.submit(new Callable<Integer>() {

				@Override
				public Integer call() throws Exception {
					synchronized (lock) {
						// The flag is re-checked after every wake-up, so a spurious wake-up does
						// not end the wait early.
						while (!bannerLoad) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
								// An interrupt, as caused by cancel(true) on timeout, ends the
								// task without animating; the watcher thread then shows the
								// content itself.
								return 1;
							}
						}
					}

					if (getActivity() != null) {
						Utilities.showContentAnimation(
								getActivity(),
								null,
								getActivity().findViewById(
										R.id.progress_layout_fragment));
					}

					return 1;
				}
			});
			executor.shutdown();

			// A separate watcher waits on the future so the caller is not blocked; on timeout it
			// cancels the task and reveals the content, so the loader does not stay up when
			// bannerLoad is never raised.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Interruption or a failed task is ignored; only a timeout triggers the
						// fallback.
						future.get(10, TimeUnit.SECONDS);
					} catch (InterruptedException | ExecutionException e) {
					} catch (TimeoutException e) {
						future.cancel(true);
						if (getActivity() != null) {
							Utilities.showContentAnimation(
									getActivity(),
									null,
									getActivity().findViewById(
											R.id.progress_layout_fragment));
						}
					}
				}
			}).start();
		}
	};
	
	/**
	 * Same wait-then-reveal pattern, but for R.id.progress_layout inside this fragment's view, and
	 * only when the result is SUCCESS, which setData always passes.
	 */
	final AppsBuilderApplication.OnJobCompleteListener onLoadFragmentAdapterCompleteListener = new AppsBuilderApplication.OnJobCompleteListener() {

		@Override
		public void callback(final ABResult success) {
			
			ExecutorService executor = Executors.newFixedThreadPool(1);

			final Future<?> future = executor.submit(new Callable<Integer>() {

				@Override
				public Integer call() throws Exception {
					synchronized (lock) {
						while (!bannerLoad) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
								return 1;
							}
						}
					}

					if (success.equals(ABResult.SUCCESS)) {
						Utilities.showContentAnimation(getActivity(), null, view.findViewById(R.id.progress_layout));
					}
					
					return 1;
				}
			});
			executor.shutdown();

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						future.get(10, TimeUnit.SECONDS);
					} catch (InterruptedException | ExecutionException e) {
					} catch (TimeoutException e) {
						future.cancel(true);
						
						if (success.equals(ABResult.SUCCESS)) {
							Utilities.showContentAnimation(getActivity(), null, view.findViewById(R.id.progress_layout));
						}
					}
				}
			}).start();
		}
	};
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Tagged views are dimmed to 40% alpha or restored to full depending on the action bits,
		// only on Honeycomb or newer; returning false leaves the event unconsumed, so click
		// handling still runs.
		if (v.getTag() != null) {
			if (Utilities.hasHoneycomb()) {
				if ((event.getAction() & MotionEvent.ACTION_DOWN) <= 0
						&& (event.getAction() & MotionEvent.ACTION_POINTER_1_DOWN) <= 0) {
					v.setAlpha(0.4f);
				} else {
					v.setAlpha(1f);
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// The clicked view's tag must hold an Integer position; it is unboxed straight into
		// itemClick.
		itemClick((Integer)v.getTag());
	}

	/**
	 * Pager adapter over prebuilt fragments with parallel titles; both lists must have the same
	 * length, since getCount reads one and getPageTitle indexes the other.
	 */
	public class mFragmentPagerAdapter extends FragmentStatePagerAdapter {

		ArrayList<Fragment> slideFragments;
		ArrayList<String> slideFragmentsName;

		public mFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> slideFragments,
				ArrayList<String> slideFragmentsName) {
			super(fm);

			this.slideFragments = slideFragments;
			this.slideFragmentsName = slideFragmentsName;
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			return slideFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return slideFragmentsName.get(position);
		}

		@Override
		public int getCount() {
			return slideFragments.size();
		}
	}

	private void setTabSlideFragments() {
		// This runs posted from onAuthListener, so the fragment may already be detached; without
		// an activity there is no fragment manager for the pager.
		if (getActivity() == null) {
			return;
		}
		
		ArrayList<String> slideFragmentsName = new ArrayList<String>();
		ArrayList<Fragment> slideFragments = new ArrayList<Fragment>();

		// One page per item: each gets a clone of this fragment's path plus its index, e.g. [1]
		// becomes [1, 0], [1, 1]; cloning keeps the pages from sharing one growing list.
		for (int i = 0; i < items.length(); i++) {
			@SuppressWarnings("unchecked")
			ArrayList<Integer> cat = (ArrayList<Integer>) treeCategory.clone();
			cat.add(i);
			try {
				JSONObject item = items.getJSONObject(i);
				Fragment f = Utilities.getFragment(getActivity(), item, cat);
				// Arguments are used unchecked, so Utilities.getFragment must return fragments
				// that have a bundle; the first page is also marked fragmentTabSliderFirstItem.
				f.getArguments().putBoolean("home", home);	
				f.getArguments().putBoolean("fragmentTabSlider", true);
				if (i == 0) {
					f.getArguments().putBoolean("fragmentTabSliderFirstItem", true);
				}
				
				
				// AppsBuilderFragmentActionView fragments are left out, so after a skip, page
				// positions no longer match item indexes.
				if (!f.getClass()
						.getCanonicalName()
						.equalsIgnoreCase(
								AppsBuilderFragmentActionView.class
										.getName())) {
					
					String name;
					
					// The title comes from "nome" when present, else "name", and is empty when
					// neither exists.
					if(item.has("nome")){
						name = item.optString("nome");
					} else{
						name = item.optString("name");
					}							
					
					slideFragmentsName.add(name);
					slideFragments.add(f);
					
				}
				
			} catch (Exception e) {
				// A failing item is printed and skipped, so the pager still shows the rest.
				e.printStackTrace();
			}
		}

		mFragmentPagerAdapter slideAdapter = new mFragmentPagerAdapter(
				getActivity().getSupportFragmentManager(),
				slideFragments, slideFragmentsName);

		slidePager = (ViewPager) view.findViewById(pagerViewId);
		slidePager.setAdapter(slideAdapter);
		// Keeps one page on each side of the current one alive.
		slidePager.setOffscreenPageLimit(1);

		slidePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
		
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		Utilities.setBackgroundsTabSlide(getActivity(), view, json);

	}

		@Override
		public void onRefreshStarted(View view) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {

					// On the UI thread before reloading: the message is hidden, the loading
					// animation shown, and on phones the list is invalidated or the grid's adapter
					// detached so stale items disappear.
					if (progressMessage != null) {
						progressMessage.setVisibility(View.INVISIBLE);
					}

					Utilities.showFragmentContentAnimation(getView());

					if (Utilities.isTablet(getActivity())) {
						Utilities.showFragmentContentAnimation(getView());
					} else {
						// sLayout is dereferenced here, so setLayout must have run before a
						// refresh can start.
						if (!sLayout.startsWith("grid")
								&& !sLayout.equalsIgnoreCase("gallery")) {
							ListView view = (ListView) getView().findViewById(android.R.id.list);
							adapter.notifyDataSetInvalidated();

						} else if (getView()
								.findViewById(R.id.gridview) != null) {
							GridView gridview = (GridView) getView()
									.findViewById(R.id.gridview);
							gridview.setAdapter(null);
						} else {
							Utilities.showFragmentContentAnimation(getView());
						}
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Results go out through contentPrepared; on the feed path prepareContent only
					// starts a thread, so the one-second sleep sets how long the indicator stays,
					// not when data arrives.
					prepareContent(contentPrepared);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					return null;
				}

				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// The indicator is cleared only while attached; the host must again be an
					// AppsBuilderFragmentActivity.
					if (getActivity() != null)
						((AppsBuilderFragmentActivity) getActivity())
							.getPullToRefreshAttacher(json).setRefreshComplete();
				};
			}.execute();

		}
		
		public boolean isSlider(){
			return slider;
		}
		
		private void setQuickRetunListView(View view){
			final QuickReturnListView mListView = (QuickReturnListView)view.findViewById(android.R.id.list);
			final View mQuickReturnView = view.findViewById(R.id.banner);
			// An empty placeholder in a header view sits at the list's top; sized to the banner
			// height, it keeps the first rows from starting under the banner.
			final View mPlaceHolder = new View(getActivity());
			final LinearLayout mHeader = new LinearLayout(getActivity());
			if (mHeader.getChildCount() <= 0) {
				mHeader.addView(mPlaceHolder);
			}
			mListView.addHeaderView(mHeader);
			
			// Runs on every layout pass until the list has computed its scroll offsets and either
			// no R.id.bannerItem exists or the banner height is known, then removes itself.
			mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					if (mListView.scrollYIsComputed() && (view.findViewById(R.id.bannerItem) == null || mQuickReturnHeight > 0)) {
						mListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						// The banner height stays zero until the banner is laid out, so the
						// placeholder is sized only once it is positive.
						mQuickReturnHeight = mQuickReturnView.getHeight();
						if (mQuickReturnHeight > 0){
						// Used to add white space above the Return view
						mPlaceHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mQuickReturnHeight));
						}
						
						
						// computeScrollY needs rows to measure, so it waits until an adapter is
						// attached.
						if(mListView.getAdapter() != null){
							mListView.computeScrollY();
						}
					}
				}
			});
			
			// Only feed lists move the banner; other lists get the placeholder but a fixed banner.
			if (isFeeds) {
				mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@SuppressLint("NewApi")
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						
						
						
						// rawY is the negated scroll offset, so it falls as the user scrolls down;
						// it stays 0 until the list has computed its scroll.
						mScrollY = 0;
				        int translationY = 0;

				        if (mListView.scrollYIsComputed()) {
				            mScrollY = mListView.getComputedScrollY();
				        }

				        rawY = -mScrollY;

				        // Example with a 100 px banner: offset 150 gives rawY -150 < -100, so
				        // ONSCREEN becomes OFFSCREEN with mMinRawY -150; scrolling on to 300
				        // lowers mMinRawY to -300; back to 280 enters RETURNING, and at 250
				        // translationY is (-250 + 300) - 100 = -50, showing 50 px.
				        switch (mState) {
				            case STATE_OFFSCREEN:
				            {

				                // While offscreen the banner moves with the content and mMinRawY
				                // follows the lowest point; any upward scroll switches to
				                // RETURNING.
				                if (rawY <= mMinRawY) {
				                    mMinRawY = rawY;
				                } else {
				                    mState = STATE_RETURNING;
				                }
				                translationY = rawY;
				                break;
				            }
				            case STATE_ONSCREEN:
				            {
				                // The banner scrolls with the list until it has moved a full
				                // banner height off the top.
				                if (rawY < -mQuickReturnHeight) {
				                    mState = STATE_OFFSCREEN;
				                    mMinRawY = rawY;
				                }
				                translationY = rawY;
				                break;
				            }
				            case STATE_RETURNING:
				            {
				                // The offset is measured from mMinRawY and pinned at 0 with the
				                // reference shifted, e.g. rawY -180 with mMinRawY -300 gives 20,
				                // pinned to 0 with mMinRawY -280, so scrolling down hides it again
				                // from there.
				                translationY = (rawY - mMinRawY) - mQuickReturnHeight;
				                if (translationY > 0) {
				                    translationY = 0;
				                    mMinRawY = rawY - mQuickReturnHeight;
				                }

				                // Back at the list top the banner follows the content again; once
				                // pushed a full height off, it counts as offscreen again.
				                if (rawY > 0) {
				                    mState = STATE_ONSCREEN;
				                    translationY = rawY;
				                }

				                if (translationY < -mQuickReturnHeight) {
				                    mState = STATE_OFFSCREEN;
				                    mMinRawY = rawY;
				                }
				                break;
				            }
				        }

				        /** up to Honeycomb a zero-length animation is used instead of setTranslationY **/
				        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
				            anim = new TranslateAnimation(0, 0, translationY,
				                    translationY);
				            anim.setFillAfter(true);
				            anim.setDuration(0);
				            mQuickReturnView.startAnimation(anim);
				        } else {
				            mQuickReturnView.setTranslationY(translationY);
				        }
				    }
				});
				}
		}
		
	}
