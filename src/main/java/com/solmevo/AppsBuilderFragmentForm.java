/*
 * Loads a form definition and any saved user answers from the server, builds one FormItem row per
 * entry followed by a submit button inside a TableLayout, and posts the entered values. onCreate
 * sets contentPrepared to call prepareForm on SUCCESS, and prepareContent downloads the form on a
 * background thread before passing SUCCESS to its listener. prepareForm reads the style and button
 * settings, then builds the layout and the items on the main thread. When the form loads, the
 * submit button is added after every item, so validation and data gathering loop only to
 * getChildCount() - 1. executePost validates, sends a multipart request off the main thread, then
 * shows the server reply, clears history, or swaps in a feed fragment.
 */
package com.solmevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.solmevo.Other.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentForm extends AppsBuilderFragment {
	
	private TableLayout formLayout;
	private JSONObject formStyle;
	private JSONObject formButtons;
	private JSONObject jsonForm;
	private JSONObject cacheData;
	private boolean isFeedFilter;
	private boolean isWallchat;
	private String formId;
	private boolean cache;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Starts from the feedFilter argument; prepareContent may still force it to false for a
		// form chosen by argument.
		isFeedFilter = getArguments().getBoolean("feedFilter", false);
		
		// prepareContent reports SUCCESS even when the download returned nothing, so a missing
		// form only shows up as FAILED later in prepareFormItems.
		contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {
	    	@Override
	        public void callback(AppsBuilderApplication.ABResult success) {
	    		if(success.equals(AppsBuilderApplication.ABResult.SUCCESS)){
	    			prepareForm();		
	    		}
	    	}
	    };
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		isForm = true;
		view = inflater.inflate(R.layout.formview, container, false);
		
		super.onCreateView(inflater, container, savedInstanceState);
		setContentViewEmpty();
		
		return view;
	}
	
	@Override
	protected void prepareContent(final AppsBuilderApplication.OnJobCompleteListener listener){
		
		formId = json.optJSONObject("option").optString("form");
		// An explicit formId argument wins even when the option names a form, and such a form is
		// handled as a wallchat rather than a feed filter.
		if(TextUtils.isEmpty(formId) || getArguments().containsKey("formId")) {
			formId = getArguments().getString("formId");
			isWallchat = true;
			isFeedFilter = false;
		}
		 
		new Thread(new Runnable() {
	        public void run() {
	        	JSONManager.getForm(getActivity(), formId, Utilities.getHashMapLocation(getActivity(), null), new AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener() {
		        	@Override
		    		public void onAsyncDownloadComplete(JSONObject jForms) {
		    			// A null response leaves jsonForm and cacheData as they were, which is
		    			// null on a first load.
		    			if(jForms != null){
		    				jsonForm = jForms.optJSONObject("form");
		    				cacheData = jForms.optJSONObject("userdata");
		    			}
		    			
		    			listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
		    		}
		    	});
	        }
	    }).start();
	}
	
	private void prepareForm(){
		if(jsonForm != null){
			try {
				// cache defaults to true and must be set here, before prepareFormItems, because
				// getValueDefault reads it for every item.
				cache = jsonForm.optBoolean("cache", true);
				formStyle = jsonForm.optJSONObject("style");
				formButtons = jsonForm.optJSONObject("buttons");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Runs first so formLayout is assigned before prepareFormItems adds rows to it.
		prepareFormLayout();
		prepareFormItems(new AppsBuilderApplication.OnJobCompleteListener() {
	    	@Override
	        public void callback(AppsBuilderApplication.ABResult success) {
	    	
	    		// The progress view is hidden on both SUCCESS and FAILED; only FAILED adds the
	    		// message bar.
	    		Utilities.showContentAnimation(getActivity(), null, view.findViewById(R.id.progress_layout));
	    		if(success.equals(AppsBuilderApplication.ABResult.FAILED))
	    			((AppsBuilderApplication)getActivity().getApplication()).getAbMessageBar(getActivity(), true).show("The form could not be loaded. Try again!", "OK", -1, null);
	    	}
		});
	}

	private void prepareFormItems(final AppsBuilderApplication.OnJobCompleteListener listener){
		
	    // Views are created here, so the work is posted to the main thread.
	    AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
	        public void run() {
	
	        	if(jsonForm != null){
	        		JSONArray items = jsonForm.optJSONArray("form_datas");
		    		
	        		if(items != null){
	        			for(int i = 0; i < items.length(); i++){

	        				try {
	        					JSONObject item = (JSONObject)items.get(i);
			    				
	        					JSONArray arrayValues = null;
	        					JSONObject objectValues = null;
	        					// values is read as an object first and as an array only if that
	        					// fails; both stay null when the key is missing or holds another
	        					// type.
	        					try {
	        						objectValues = item.getJSONObject("values");
	        						
	        					}
	        					catch(JSONException e){
	        						arrayValues = item.optJSONArray("values");
	        						
	        					}
			    				
			    				String itemType = item.optString("type", null);
			    				String itemValueDefault = getValueDefault(item, itemType);
	
			    				String customKey = item.optString("customkey");
			    				
			    				FormItem formItem = new FormItem(getActivity(), itemType, item.optString("title"), item.optString("name"), 
			    					itemValueDefault, arrayValues, objectValues, item.optBoolean("required", false), formStyle, i, customKey);
			    				// onActivityResult treats the request code as a child index of
			    				// formLayout, so each row's position there is what routes a picked
			    				// media file back to it.
			    				formItem.setFragment(AppsBuilderFragmentForm.this);
			    				
			    				formLayout.addView(formItem);
	        				} catch (JSONException e1) {
								e1.printStackTrace();
							}
		    				
						}
	        		}
					
					
					//Set Submit button
					JSONObject submitButton = null;
					String textSubmit;
					int submitColor = Color.LTGRAY;
					
					// Any failure here, including missing buttons or submit settings, sets the
					// text to "Submit"; the color keeps LTGRAY unless getFirstColorOfDrawable
					// already returned a value.
					try {
						submitButton = formButtons.optJSONObject("submit");

						textSubmit = submitButton.optString("text");
						submitColor = Utilities.getFirstColorOfDrawable(submitButton, "bg");
					} catch (Exception e) {
						e.printStackTrace();
						textSubmit = "Submit";
					}
					
					DisplayMetrics displaymetrics = new DisplayMetrics();
			    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					
					Button button = new Button(getActivity());
					LinearLayout.LayoutParams params;
					// Width is the screen width minus 150 dips in pixels; for example, if 150 dips
					// come to 450 pixels on a 1080-pixel screen, the button is 630 pixels wide.
					params = new LinearLayout.LayoutParams(displaymetrics.widthPixels - Utilities.getPixelsFromDips(getActivity(), 150), LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_HORIZONTAL;
					button.setLayoutParams(params);
					button.setText(textSubmit);
					Utilities.setFont(getActivity(), button, submitButton, "title");
					if(Utilities.hasJellyBean()){
						button.setBackground(getResources().getDrawable(R.drawable.rectangle_button));
					}
					else{
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_button));
					}
					
					// The cast relies on rectangle_button being a shape drawable, so setColor can
					// tint it with the submit color.
					GradientDrawable shape = (GradientDrawable) button.getBackground();
					shape.setColor(submitColor);
					
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							executePost();    
						}
					  });
					// Added last, after all items, which is why the item loops elsewhere stop one
					// child short.
					formLayout.addView(button);
					
					listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
	        	}
	        	else listener.callback(AppsBuilderApplication.ABResult.FAILED);

	        }
	    });	
	}
	
	private void prepareFormLayout(){
		
		formLayout = (TableLayout) view.findViewById(R.id.items);

		// A style without bg_bgcolor is replaced entirely by a fixed default with background and
		// text colors and alphas; a null style is left null.
		if(formStyle != null && !formStyle.has("bg_bgcolor")) {
			try {
				formStyle = new JSONObject("{'bg_bgcolor':'#CCCCCC','bg_bgalpha':1,'text_alpha':1,'text_color':'#000000'}");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
			
		Utilities.prepareContainerBackground(getActivity(), view, R.id.bg, formStyle, null, false);

    }
	
	/**
	 * Returns the saved user answer for the item's name when caching is on and that answer is
	 * non-empty; otherwise returns vdefault, which is an empty string when absent.
	 */
	public String getValueDefault(JSONObject item, String itemType){
		if(cache) {
			if(cacheData != null){
				String nome = item.optString("name");
				if(nome != null && cacheData.has(nome)) {
					if(itemType.equalsIgnoreCase("image") || itemType.equalsIgnoreCase("audio") || itemType.equalsIgnoreCase("video")) {
					}
					String sDefault = cacheData.optString(nome, null);
					if(sDefault != null && sDefault.length() > 0) {
						return sDefault;
					}
				}
			}
		}
		
		return item.optString("vdefault");
	}
	
	@Override
	public void onActivityResult(final int index, int resultCode, Intent intent){
		super.onActivityResult(index, resultCode, intent);
		if(resultCode == Activity.RESULT_OK){
			Uri uri = null;
			// A result Intent carries the chosen file's Uri; with no Intent, the item's own media
			// Uri is used instead, as after a capture written to a preset location.
			if(intent != null){
				uri = intent.getData();
			}
			else {
				try {
					uri = ((FormItem)formLayout.getChildAt(index)).getFormItemMediaUri();
					
					// Newer systems scan the file through a MediaScannerConnection; older ones get
					// the scan broadcast, so the new file becomes visible to media queries.
					if(Utilities.hasIceCream()) {
						new SingleMediaScanner(getActivity(), new File(uri.getPath()));
					}
					else {
						Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
						mediaScanIntent.setData(uri);
						getActivity().sendBroadcast(mediaScanIntent);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			((FormItem)formLayout.getChildAt(index)).setPath(uri, false);
		}
	}
	
	/**
	 * Connects on construction, scans the single file once connected, and disconnects when the
	 * scan completes.
	 */
	private static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	    private MediaScannerConnection mMs;
	    private File mFile;

	    public SingleMediaScanner(Context context, File file) {
	        mFile = file;
	        mMs = new MediaScannerConnection(context, this);
	        mMs.connect();
	    }

	    public void onMediaScannerConnected() {
	        mMs.scanFile(mFile.getAbsolutePath(), null);
	    }

	    public void onScanCompleted(String path, Uri uri) {
	        mMs.disconnect();
	    }

	}
	
	/**
	 * Collects the titles of every item whose own validation fails, skipping the trailing submit
	 * button, and returns true only when none fail.
	 */
	private boolean validate(){
		
		final List<String> unvalidatedItem = new ArrayList<String>();
		
		for(int i = 0; i < formLayout.getChildCount() - 1; i++){
			if(!((FormItem)formLayout.getChildAt(i)).formItemValidate()){
				unvalidatedItem.add(((FormItem)formLayout.getChildAt(i)).getFormItemTitle());
			}
		}
		
		if(unvalidatedItem.size() == 0){
			return true;
		}
		else {
			// The message bar is shown through view.post so it runs on the UI thread; the method
			// returns false straight away without waiting.
			view.post(new Runnable(){
		         public void run(){
		        	 String message = "The following values are required: \r";	
		        	 for (int i= 0; i< unvalidatedItem.size(); i++)
		        		  message += "\n> " + unvalidatedItem.get(i);
		        	 
		        	 MessageBar mMessageBar = ((AppsBuilderApplication)getActivity().getApplication()).getAbMessageBar(getActivity(), true);
					 mMessageBar.show(
								message,
						       "OK",
						       -1, 
						       new MessageBar.OnMessageClickListener() {
					           public void onMessageClick() { }
					           });
		         }
		    });
			
			return false;
		}
	}
	
	/**
	 * Does nothing when validation fails; otherwise gathers field values and media files and sends
	 * them on a new thread.
	 */
	private void executePost(){
		if(validate()){
			Utilities.showFragmentContentAnimation(view);

			JSONObject data = getJSONFromFormItems();
			
			HashMap<String, String> mediaUrls = getMediaUrlsFromItems();
			HashMap<String, String> mediaNames = getMediaNamesFromItems();
			
			// Plain field values travel in data, while media files go as two maps keyed by item
			// name: local paths and file names.
			final HttpMultipartRequest mr = new HttpMultipartRequest(getActivity(), data, mediaUrls, mediaNames, json, isFeedFilter, formId);
			
			new Thread(new Runnable() {
			    public void run() {
			    	final AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
			    	mr.executeSend(new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData data) {
							String result = data._result;
							
							// Ordinary forms, meaning not a feed filter and formId not "0", show
							// the outcome here; feed filters and form "0" open a feed fragment
							// instead.
							if(!isFeedFilter && !formId.equalsIgnoreCase("0")) {
								
								if(isWallchat) {
									Utilities.clearHistory(getActivity(), false);
								}
								else {
									Utilities.showContentAnimation(getActivity(), null, view.findViewById(R.id.progress_layout));

									JSONObject jsonResult;
									try {
										jsonResult = new JSONObject(result);
									} catch (Exception e) {
										e.printStackTrace();
										jsonResult = new JSONObject();
									}

									// error defaults to true, so an unparseable reply, which
									// becomes an empty object, counts as a failure.
									boolean error = jsonResult.optBoolean("error", true);
									
									if(error) {
										if(app != null){
											MessageBar mMessageBar = app.getAbMessageBar(getActivity(), true);
											mMessageBar.show("Form data were not sent. Try again!",
													   "OK",
													   -1, 
													   new MessageBar.OnMessageClickListener() {
														                public void onMessageClick() { }
													});
										}
									}
									else {
										
										String message = jsonResult.optString("message", "");
										if(message.length() > 0) {
											if(app != null){
												MessageBar mMessageBar = app.getAbMessageBar(getActivity(), false);
												mMessageBar.show(message,
														   "OK",
														   -1, 
														   new MessageBar.OnMessageClickListener() {
															                public void onMessageClick() { }
														});
											} 
										}
										
										// Stores the returned user data in the file tied to this
										// form's userdata URL.
										String sData = jsonResult.optString("data", null);
										if(sData != null) {
											if(app != null) {
												String userDataUrl = app.getServer() + String.format(getString(R.string.get_form_userdata), formId);
												File file = Utilities.getPathFile(getActivity(), "form", userDataUrl);
												Utilities.writeToFile(sData, file);
											}
										}
									}
								}
								
							}
							else {
								// formId "0" passes an addform flag; a feed filter passes the raw
								// server reply as the feed.
								Bundle bundle = new Bundle();
								
								if(formId.equalsIgnoreCase("0")) {
									bundle.putString("addform", formId);
								}
								else {
									bundle.putString("feed", result);
								}
								bundle.putBoolean("slider", getArguments().getBoolean("slider"));
								bundle.putIntegerArrayList("treeCategory", getArguments().getIntegerArrayList("treeCategory"));
								// putAll runs after the puts above, so any same-named keys already
								// in the arguments overwrite them.
								bundle.putAll(getArguments());
								
								FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
								Fragment fragment = Fragment.instantiate(getActivity(), AppsBuilderFragmentFeed.class.getName());
								
								fragment.setArguments(bundle);
								ft.replace(R.id.content_frame, fragment, null);
								ft.commit();
							}
						}
					});
			    }
			}).start();
		}
    }
	
	/**
	 * Merges every key of each non-media item's JSON into one object, so a key repeated by a later
	 * item overwrites an earlier one; audio, video and image items are left to the media maps.
	 */
	private JSONObject getJSONFromFormItems(){
		JSONObject data = new JSONObject();
		String[] formGetExceptions = {"audio", "video", "image"};
		
		try {
			for(int j = 0; j < formLayout.getChildCount() - 1; j++){
				
				boolean found = false;
				for (int i = 0; i < formGetExceptions.length; i++) {
					if (((FormItem)formLayout.getChildAt(j)).getFormItemType().toLowerCase().equals(formGetExceptions[i])){
						found = true;
					}
		        }
				if(!found){
					JSONObject itemJson  = ((FormItem)formLayout.getChildAt(j)).getFormItemJson();
					
					Iterator<String> itr = itemJson.keys();

					while(itr.hasNext()){

						String key = itr.next();
						data.put(key, itemJson.get(key));
					}					
				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
			// Any failure, such as a child that is not a FormItem or a null type, makes the whole
			// result null rather than partial.
			data = null;
		}
		
		return data;
	}
	
	/**
	 * Maps item name to media file name for image, video and audio items, skipping items with no
	 * file chosen; the type match here is case-sensitive.
	 */
	private HashMap<String, String> getMediaNamesFromItems(){
		HashMap<String, String> mediaNames = new HashMap<String, String>();
		
		for(int i = 0; i < formLayout.getChildCount() - 1; i++){
			String type = ((FormItem)formLayout.getChildAt(i)).getFormItemType();
			
			if(type != null && (type.equals("image") || type.equals("video") || type.equals("audio"))){
				String name = ((FormItem)formLayout.getChildAt(i)).getFormItemMultimediaName();
				
				if(name != null) mediaNames.put(((FormItem)formLayout.getChildAt(i)).getFormItemName(), name);
			}
		}
		
		return mediaNames;
	}
	
	/**
	 * Same walk as getMediaNamesFromItems, but maps each item name to its file path.
	 */
	private HashMap<String, String> getMediaUrlsFromItems(){
		HashMap<String, String> mediaUrls = new HashMap<String, String>();
		
		for(int i = 0; i < formLayout.getChildCount() - 1; i++){
			String type = ((FormItem)formLayout.getChildAt(i)).getFormItemType();
			
			if(type != null && (type.equals("image") || type.equals("video") || type.equals("audio"))){
				String path = ((FormItem)formLayout.getChildAt(i)).getFormItemFilePath();
				
				if(path != null) mediaUrls.put(((FormItem)formLayout.getChildAt(i)).getFormItemName(), path);
			}
		}
		
		return mediaUrls;
	}

}
