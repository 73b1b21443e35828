/*
 * Shows one feed item as either a video or a web page inside a fragment. The "webview" argument
 * picks the mode: in that mode the JSON comes from a "json" string argument or a category path,
 * and in the other mode it comes from the index, feed type and item JSON stored by newInstance.
 * onCreateView inflates a layout that suits the mode. The content is loaded only after the
 * application's auth check in onActivityCreated succeeds, and it runs on the main thread.
 * Visibility hints pause or resume the media player and the WebView, and cancelLoadingView and
 * setValue let other code drive the loading indicator.
 */
package com.solmevo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.solmevo.AppsBuilderApplication.ABResult;
import com.solmevo.AppsBuilderApplication.DownloadData;
import com.solmevo.Other.MessageBar;
import com.solmevo.Other.MessageBar.OnMessageClickListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentWebView extends Fragment {

	private static final String TAG = AppsBuilderFragmentWebView.class.getSimpleName();

	private String css,feedType;
	private WebView mWebView;
	private MediaPlayer mediaPlayer;
	private View progressLayout,view;
	private ProgressBar progressBar;
	private ViewStub loading;
	private VideoView mVideoView;
	private JSONObject json;
	private int index;
	private boolean isFragmentVisible,home,webview;
	

	/**
	 * Stores the index, feed type and item JSON string under the keys that onCreate's non-webview
	 * branch reads. No "webview" flag is set here, so instances built this way always take that
	 * branch.
	 */
	public static AppsBuilderFragmentWebView newInstance(Activity activity,int index,String type,String itemFeed) {
		AppsBuilderFragmentWebView f = new AppsBuilderFragmentWebView();
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putString("feedtype", type);
		args.putSerializable("itemFeed", itemFeed);
		f.setArguments(args);
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both flags default to false when the caller did not supply them.
		home = getArguments().getBoolean("home",false);
		webview = getArguments().getBoolean("webview",false);
		if (webview) {
			String sJson = getArguments().getString("json");
			if (sJson != null) {
				try {
					json = new JSONObject(sJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// With no "json" string, the JSON is resolved from the category path passed as a
				// list of integers.
				ArrayList<Integer> treeCategory = getArguments()
						.getIntegerArrayList("treeCategory");
				json = AppsBuilderApplication.getABCategory(getActivity(),
						treeCategory);
			}
		}
		else {
			// Without arguments these fall back to index 1 and feed type "web".
			index = (getArguments() != null) ? getArguments().getInt("index") : 1;
			feedType = (getArguments() != null) ? getArguments().getString("feedtype") : "web";
			String sItemFeed = (String)getArguments().getSerializable("itemFeed");
			try {
				// If parsing fails, json stays null and every later json lookup sees null.
				json = new JSONObject(sItemFeed);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The action bar layout is applied only for a standalone webview, not when the fragment
		// sits inside a tab slider.
		if (webview && !getArguments().getBoolean("fragmentTabSlider", false)) {
			Utilities.setLayoutActionBar((ActionBarActivity) getActivity(), home, json);
		}
	}

	
	protected void updateActionBarTitle() {
		if (!getArguments().getBoolean("fragmentTabSlider", false))
			Utilities.setTitleActionBar(getActivity(), json, home);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// setLayout assigns the view field; every later findViewById call depends on it.
		prepareLayout(inflater,container);
		
		// Only some layouts contain this bar. When it exists it is reset to 0 out of 100 and
		// shown, and setValue moves it later.
		if (view.findViewById(R.id.progressBar) != null) {
			progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			progressBar.setProgress(0);
			progressBar.setMax(100);				
			progressBar.setVisibility(View.VISIBLE);
			Utilities.setProgressHeaderColor(getActivity(),view,R.id.progressBar,json);
			Utilities.setProgressHeaderColor(getActivity(),view,android.R.id.progress,json);
			Utilities.setAdv(getActivity(),view);
		}

		return view;
	}


	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
		// The content is prepared only after the auth check reports back. The result is posted to
		// the main thread because prepareContent touches views.
		app.checkAuthApp(getActivity(),getView(),json, new AppsBuilderApplication.OnABAuthListener() {
			@Override
			public void onAuthListener(final ABResult success) {
				AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {							
					@Override
					public void run() {
						if (success == ABResult.SUCCESS) {
							try {
								prepareContent(savedInstanceState);
							} catch (Exception e) {
								e.printStackTrace();
								// If loading fails, history is cleared through Utilities so the
								// failure does not stay in navigation.
								Utilities.clearHistory(getActivity(),false);
							}
						} else {
							// When auth fails, a message bar is shown, and its OK action reveals
							// the activity's auth view.
							final MessageBar mMessageBar = ((AppsBuilderApplication)getActivity().getApplication()).getAbMessageBar(getActivity(),true);
							mMessageBar.show("Login failed. Please check your credentials and try again","OK",-1,new OnMessageClickListener() {
								@Override
								public void onMessageClick() {
									getActivity().findViewById(R.id.auth).setVisibility(View.VISIBLE);
								}
							});
						}

					}
				});

			}
		},false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The options menu is enabled only in standalone webview mode; otherwise the action bar
		// gets a null JSON.
		if (webview && !getArguments().getBoolean("fragmentTabSlider", false)) {
			setHasOptionsMenu(true);
			Utilities.setIconTitleActionBar(getActivity(), home, json);
		} else {
			Utilities.setIconTitleActionBar(getActivity(),home,null);
		}
		if (mWebView != null) mWebView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// onPrepared reads this flag to decide whether a newly prepared video starts on its own.
		isFragmentVisible = isVisibleToUser;
		if (mediaPlayer != null) {
			if (isFragmentVisible) { 
				loading.setVisibility(View.INVISIBLE);
				// Playback starts only at position 0, so a video that was paused partway stays
				// paused when the page becomes visible again.
				if (mediaPlayer.getCurrentPosition() == 0)  mediaPlayer.start();
			} else {
				mediaPlayer.pause();
			}
		}
		if (mWebView != null) {
			if (!isVisibleToUser) {
				// When the page is hidden, anything in the video container is removed and the web
				// content is shown again.
				if ((view.findViewById(R.id.video)) != null) {
					view.findViewById(R.id.webcontent).setVisibility(View.VISIBLE);
					view.findViewById(R.id.video).setVisibility(View.GONE);
					ViewGroup layout = (ViewGroup) view.findViewById(R.id.video);
					layout.removeAllViews();
				}
				mWebView.onPause();
			} else {
				mWebView.onResume();
			}
		}
	}

	protected void prepareLayout(LayoutInflater inflater,ViewGroup container) {
		setLayout(inflater,container);
	}
	
	protected void setLayout(LayoutInflater inflater,ViewGroup container) {
		if (webview) {
			view = inflater.inflate(R.layout.webview,container,false);
			view.setBackgroundColor(Color.WHITE);
			setLoadingView();
			JSONObject layoutOption = json.optJSONObject("layoutoption");
			Utilities.setBanners(getActivity(), view, layoutOption, null);
		} else {
			// Video mode inflates the loading stub at once; it is hidden later, once the player is
			// ready and the page is visible.
			if (feedType.equalsIgnoreCase("video")) { 
				view = inflater.inflate(R.layout.videoview,container,false);
				loading = (ViewStub) view.findViewById(R.id.loading);
				loading.inflate();
			}
		    else {
				view = inflater.inflate(R.layout.webview,container,false);
				setLoadingView();
				// The reference is cached so that cancelLoadingView can animate it away without
				// looking it up again.
				progressLayout = view.findViewById(R.id.progress_layout);
		    }
		}
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		try {
		// The menu is cleared first, so only the home fragment adds items, and an existing info
		// item stops it from inflating twice.
		menu.clear();
		AppsBuilderApplication application = (AppsBuilderApplication)getActivity().getApplication();
		if (home) {
			if (menu.findItem(R.id.info) == null) {
				inflater.inflate(R.menu.homemenu, menu);
				Utilities.setIconMenu(getActivity(),"credits",menu.findItem(R.id.info));
				// The reload item is shown only for a demo app and is disabled otherwise.
				if (AppsBuilderApplication.isDemoApp()) {
					Utilities.setIconMenu(getActivity(),"update",menu.findItem(R.id.reload));
				} else {
					menu.findItem(R.id.reload).setVisible(false).setEnabled(false);
				}
			}
		}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void setLoadingView() {
		ViewGroup root = (ViewGroup)view.findViewById(R.id.webcontent);
		// The progress placeholder is added into the webcontent container, and the Utilities call
		// then styles it from the JSON.
		LinearLayout emptyView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.progress_content, (ViewGroup)view.findViewById(R.id.webcontent),false);
		root.addView(emptyView);
		Utilities.setLayoutLoading(getActivity(),view,R.id.progress_layout,android.R.id.progress,json);
	}

	@SuppressLint("SetJavaScriptEnabled") 
	@SuppressWarnings("unchecked")
	private void prepareContent(Bundle savedInstanceState) {
		final AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
		if (feedType != null && feedType.equalsIgnoreCase("video")) {
			JSONObject item = json.optJSONObject("items");
			mVideoView = (VideoView) view.findViewById(R.id.fullvideoview);
			MediaController mediaController = new MediaController(getActivity());
			mediaController.setMediaPlayer(mVideoView);
			mediaController.setAnchorView(mVideoView);
			mVideoView.setMediaController(mediaController);
			// Utilities converts the item's "content" field into a playable URL; an empty result
			// shows a "not found" message and hides the spinner.
			String sUrl = Utilities.getVideoUrl(item.optString("content"));
			if (!TextUtils.isEmpty(sUrl)) {
				mVideoView.setVideoPath(sUrl);
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// The player is kept so that setUserVisibleHint can pause or start it as
						// the user switches pages.
						mediaPlayer = mp;
						if (isFragmentVisible)  {
							loading.setVisibility(View.INVISIBLE);
							mp.start();
						}
					}
				});
			} else {
				TextView tv = (TextView)view.findViewById(R.id.message);
				tv.setText("video not found.");
				ProgressBar pb = (ProgressBar) view.findViewById(android.R.id.progress);
				pb.setVisibility(View.INVISIBLE);
			}
			mVideoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (((ActionBarActivity)getActivity()).getSupportActionBar().isShowing()) {
					}

					return false;
				}});
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// When the video ends, the whole hosting activity is finished.
					getActivity().finish();
				}});
		} else {
			JSONObject option = json.optJSONObject("option");
			// In webview mode there is no per-item object; only the feed branches below read item.
			JSONObject item = (webview) ? null : json.optJSONObject("items");
			mWebView = (WebView) view.findViewById(R.id.content);
			ABJavascriptInterface abJSInterface = new ABJavascriptInterface(getActivity(), getView()); 
			// Pages loaded here can call the JavaScript interface under the name "abInterface".
			mWebView.addJavascriptInterface(abJSInterface,"abInterface");
			Utilities.setWebViewOptions(getActivity(),getActivity(),mWebView, this, option);
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				// The back key moves through WebView history only when the option
				// "backbtn_for_webview" is true; otherwise the key event is not consumed.
				final boolean backbtn_for_webview =option.optBoolean("backbtn_for_webview",false);
				@Override
				public boolean onKey(View v, int keyCode,KeyEvent event) {
					boolean ret = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack() && backbtn_for_webview) {
							mWebView.goBack();
							ret = true;
						}
					}
					return ret;
				}});



			if (feedType != null && feedType.equalsIgnoreCase("news")) {
				try {
					JSONObject infos = json.optJSONObject("infos");
					// The feed's header and CSS are placed before the item HTML; if this fails,
					// css becomes empty and the content loads unstyled.
					css = infos.optString("header")+"<style type='text/css'>"+infos.optString("css")+"</style>";
				} catch (final Exception e) {
					css = new String();
					e.printStackTrace();
				}
				mWebView.clearHistory();				
				String show = item.optString("show");          
				// A "show" value of "content" renders the item's inline HTML, and any other value
				// loads its "link".
				if (show.equals("content")) {
					final StringBuilder content = new StringBuilder(item.optString("content"));
					if (css != null) content.insert(0,css);
					mWebView.loadDataWithBaseURL(app.getServer(),content.toString(),"text/html","utf-8",null);
					// Replaces the listener above. After going back, it waits 300 ms, and if no
					// history is left it reloads the inline HTML and clears history, so the first
					// page is the item again.
					mWebView.setOnKeyListener(new View.OnKeyListener() {
						final boolean backbtn_for_webview =option.optBoolean("backbtn_for_webview",false);
						@Override
						public boolean onKey(View v, int keyCode,KeyEvent event) {
							boolean ret = false;
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
		    	    			if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack() && backbtn_for_webview) {
		    	    				mWebView.goBack();
		    	    				Runnable updateWebView = new Runnable() {
		    	    					@Override
		    	    					public void run() {
		    	    						if (!mWebView.canGoBack()) {
		    	    							mWebView.loadDataWithBaseURL(app.getServer(),content.toString(),"text/html","utf-8",null);
		    	    							mWebView.clearHistory();
		    	    						}}};
		    	    				new Handler().postDelayed(updateWebView,300); //ci concediamo il caricamento di altri 3 decimi di secondo
		    	    				ret = true;
		    	    			}
		    	            }
							return ret;
						}});
				} else {
					String link = item.optString("link");
					// Links ending in "pdf" are wrapped in an embedded viewer URL, with the
					// original link encoded as a query parameter.
					if (link.endsWith("pdf")) link = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(link);
					mWebView.loadUrl(link, Utilities.getGenericAppsBuilderHeaders(getActivity(),false));
				}
			} else if (webview || feedType.equalsIgnoreCase("web")) {
				String sUrl = null;
				// In webview mode sUrl stays null, so the option-based branches below decide what
				// to load.
				if (!webview)
					sUrl = item.optString("link");
						
				if (sUrl != null) {
					String url = sUrl;
					if (url.startsWith("/")) url = app.getServer() + url;
				    if (Uri.parse(url).isRelative()) url = "http://"+url;
					if (url.endsWith("pdf")) url = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
					mWebView.loadUrl(url, Utilities.getGenericAppsBuilderHeaders(getActivity(),false));
				} else if (option != null && option.optString("type").equals("site")) {
					final String url = option.optString("url");
					if (!TextUtils.isEmpty(url)) {
						if (option.optBoolean("cache", false)) {
							URL uri = null;
							try {
								uri = new URL(url);
							} catch (MalformedURLException mue) { 
								
							}
							final String baseUrl = (uri != null)?uri.getProtocol()+"://"+uri.getAuthority():app.getServer();
							JSONManager.getUrlContent(getActivity(),url, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
								@Override
								public void onAsyncDownloadComplete(final DownloadData content) {
									// The download completes off the main thread, so loading the
									// WebView is posted back to it.
									AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
										
										@Override
										public void run() {
											mWebView.loadDataWithBaseURL(baseUrl,content._result,"text/html", "utf-8", null);
										}});}});
						}
						else {
						  String realUrl = url;
						  if (realUrl.startsWith("/")) realUrl = app.getServer() + realUrl;
						  if (Uri.parse(realUrl).isRelative()) realUrl = "http://"+realUrl;
						  if (realUrl.endsWith("pdf")) realUrl = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(realUrl);
						  mWebView.loadUrl(realUrl, Utilities.getGenericAppsBuilderHeaders(getActivity(),false));
						}
					}
				} else if (option != null){
					if (option.has("css"))
						css = "<style type='text/css'>"+option.optString("css")+"</style>"; 
					String content = option.optString("txt");
					// "txt" holds Base64-encoded HTML, which is decoded with the platform default
					// charset, and any option CSS is placed in front of it.
					StringBuilder text = new StringBuilder(new String(Base64.decode(content, Base64.DEFAULT)));
					if (css != null) text.insert(0,css);
					mWebView.loadDataWithBaseURL(app.getServer(),text.toString(),"text/html","utf-8", null);
				}
				// History is cleared after each load so the back key cannot return to an earlier
				// page.
				mWebView.clearHistory();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change, the parent of the content frame is given top padding equal
		// to the current action bar height.
		int actionBarHeight = Utilities.getActionBarHeight(getActivity());
		((FrameLayout)getActivity().findViewById(R.id.content_frame).getParent()).setPadding(0,actionBarHeight,0,0);
	}
	
	public void cancelLoadingView() {
		Runnable hideLoadingView = new Runnable() {
			@Override
			public void run() {
					if (progressLayout != null)
				    	Utilities.showContentAnimation(getActivity(),null,progressLayout);
					else 
						Utilities.showContentAnimation(getActivity(),null,view.findViewById(R.id.progress_layout));
			}};
		// The loading view is hidden after 350 ms, using the cached progressLayout when there is
		// one and otherwise looking it up in the view.
		new Handler().postDelayed(hideLoadingView,350);
	}	

	public void setValue(int progress) {
		// Works only when onCreateView found a progress bar, since the field is assigned nowhere
		// else.
		progressBar.setProgress(progress);
	}

}
