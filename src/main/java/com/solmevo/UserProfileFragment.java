/*
 * Shows the stored user profile either read-only or as an edit form, chosen once in onCreate by
 * the "user_profile_edit" argument. onCreateView inflates the matching layout; edit mode binds it
 * at once through showView, while read mode binds it in onResume so the profile is reread each
 * time the screen returns. update parses the saved profile JSON into the widgets, the picture and
 * the buttons, and the read view's edit icon opens another activity hosting this same fragment in
 * edit mode. In edit mode a picked photo arrives in onActivityResult, and updateProfile posts the
 * form plus any new picture as a multipart request on a worker thread, then stores the profile the
 * server returns.
 */
package com.solmevo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.solmevo.Other.CircularImageView;
import com.solmevo.Other.MessageBar;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class UserProfileFragment extends Fragment {
	private AppsBuilderApplication app;
	/**
	 * userProfile is filled by update and later read by updateProfile for user_id, picture_url and
	 * editable, which the form does not show, so update must have run before Update is pressed.
	 */
	private JSONObject json, userProfile = null;
    /**
     * viewEditProfile is fixed in onCreate; bool_picture_changed and uri_picture are set together
     * in onActivityResult and read by updateProfile to decide whether to upload a picture.
     */
    private boolean viewEditProfile = false, bool_picture_changed = false;
    private Uri uri_picture = null;
    /**
     * Request code that onActivityResult skips; any other successful result carrying data is taken
     * as a chosen photo.
     */
    private final int intentEdit = 19;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppsBuilderApplication) getActivity().getApplication();
        json = app.getJsonApp(getActivity());
        // The flag must be read here, before onCreateView, because it picks the layout, the menu
        // title and which path binds the view; getArguments() must not be null.
        viewEditProfile = getArguments().getBoolean("user_profile_edit", false);
        setHasOptionsMenu(true);
        Utilities.setLayoutActionBar((ActionBarActivity) getActivity(), true, json);
    }
    
    @Override
	public void onResume() {
        super.onResume();
        // show user profile
        if(!viewEditProfile) {
        	// Edit mode is left out because showView already bound the form once; binding again on
        	// resume would replace what the user typed with the stored values.
        	update(getView());
        }
	}
    
    private void update(View view) {
    	String sUserProfile = app.getUserProfile(getActivity());
    	int textColor = Utilities.getGenericColor(getActivity(), null, "header2_title");
    	int bgColor = Utilities.getGenericColor(getActivity(), null, "header2");
    	String pictureUrl = null;
    	String username = null, first_name = null, last_name = null, email = null, location = null;
    	try {
			// If parsing throws, every string stays null and userProfile keeps whatever it held
			// before.
			userProfile = new JSONObject(sUserProfile);
			// optString yields an empty string for a missing key, so a profile without picture_url
			// falls to the default image below.
			pictureUrl = userProfile.optString("picture_url");
			username = userProfile.optString("username");
			first_name = userProfile.optString("first_name");
			last_name = userProfile.optString("last_name");
			email = userProfile.optString("email");
			location = userProfile.optString("location");

		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	if(viewEditProfile) { // view edit
	    	Button b_edit = (Button)view.findViewById(R.id.b_edit);
			b_edit.setBackgroundColor(bgColor);
			b_edit.setTextColor(textColor);
			b_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// start chooser photo
                	Utilities.showFileChooser(getActivity(),UserProfileFragment.this,"profile_"+System.currentTimeMillis()+".jpg");
    			}
            });

	    	EditText e_first_name = (EditText) view.findViewById(R.id.e_first_name);
	    	e_first_name.setText(first_name);

	    	EditText e_last_name = (EditText) view.findViewById(R.id.e_last_name);
	    	e_last_name.setText(last_name);

	    	EditText e_email = (EditText) view.findViewById(R.id.e_email);
	    	e_email.setText(email);

	    	EditText e_location = (EditText) view.findViewById(R.id.e_location);
	    	e_location.setText(location);


	    	Button b_update = (Button)view.findViewById(R.id.b_update);
	    	b_update.setBackgroundColor(bgColor);
	    	b_update.setTextColor(textColor);
			b_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	updateProfile();
    			}
            });
    	} else {

			// show edit button
			boolean editable_profile = userProfile.optBoolean("editable", false);
			boolean updateprofileurl = false;
			JSONObject pageoption = json.optJSONObject("pageoption");
			if(pageoption != null)
			{
				JSONObject auth = pageoption.optJSONObject("auth");
				if(auth != null)
				{
					updateprofileurl = auth.has("updateprofileurl");
				}
			}

			final ImageView editImage = (ImageView) view.findViewById(R.id.ic_edit) ;
			if (editable_profile && updateprofileurl)
			{
				Drawable outer = this.getActivity().getResources().getDrawable(R.drawable.ic_edit);

				// tint the icon with the header text color
				outer.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
				editImage.setImageDrawable(outer);


				editImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == editImage.getId()) {
							Intent intent = new Intent(UserProfileFragment.this.getActivity(),
													   AppsBuilderFragmentActivity.class);

							intent.putExtra("isSecondaryActivity", true);

							intent.putExtra("fragmentClass", UserProfileFragment.class.getCanonicalName());

							// Same key that onCreate reads from its arguments, so the new screen
							// opens as the edit form.
							intent.putExtra("user_profile_edit", true);

							intent.putExtra("treeCategory", "");

							Utilities.startActivity(UserProfileFragment.this.getActivity(),
							                        intent,
													true,
													true,
													R.anim.push_up_in,
													R.anim.push_up_out,
													0);
						}
					}
				});
			}
			else
			{
				editImage.setVisibility(View.GONE);
			}

			
    		TextView t_username = (TextView) view.findViewById(R.id.username);
        	t_username.setText(username);
        	t_username.setTextColor(textColor);
        	
        	TextView t_name = (TextView) view.findViewById(R.id.name);
        	// With both names empty this shows a single space.
        	t_name.setText(first_name+" "+last_name);
        	t_name.setTextColor(textColor);
        	
        	// email
        	if(TextUtils.isEmpty(email)) {
        		LinearLayout l_email = (LinearLayout) view.findViewById(R.id.email);
        		l_email.setVisibility(View.GONE);
        	} else {
        		TextView t_email = (TextView) view.findViewById(R.id.t_email);
            	t_email.setText(email);
        	}
        	
            // address
        	if(TextUtils.isEmpty(location)) {
        		LinearLayout l_address = (LinearLayout) view.findViewById(R.id.address);
        		l_address.setVisibility(View.GONE);
        	} else {
        		TextView t_address = (TextView) view.findViewById(R.id.t_address);
            	t_address.setText(location);
        	}
        	
        	// logout button
        	Button b_logout = (Button)view.findViewById(R.id.b_logout);
			b_logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					Utilities.confirmLogout(getActivity());
    			}
            });
    	}

    	// show image thumbnail
    	final ImageView i_picture;
    	// The edit layout uses a plain ImageView, the read layout a CircularImageView whose border
    	// takes the header text colour.
    	if(viewEditProfile) {
    		i_picture = (ImageView) view.findViewById(R.id.thumb);
    	} else {
    		i_picture = (CircularImageView) view.findViewById(R.id.thumb);
    		((CircularImageView)i_picture).setBorderColor(textColor);
    	}
    	if (TextUtils.isEmpty(pictureUrl)) {
        	// Posting defers the change to the view's message queue, so it runs on the UI thread
        	// after any pending layout.
        	i_picture.post(new Runnable() {
	            public void run() {
	        		i_picture.setImageDrawable(getResources().getDrawable(R.drawable.ic_picture_default));
	            }
	        });
        } else {
        	// load the picture from its url
            final ImageRequest imageRequest = new ImageRequest(pictureUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(final Bitmap picture) {
    				Utilities.resizeBitmap(picture, Utilities.getPixelsFromDips(getActivity(), 112));
                	i_picture.post(new Runnable() {
    		            public void run() {
    		            	i_picture.setImageBitmap(picture);
    		            }
                    });
                }
            }, 0, 0, null, null);
            app.addImageRequest(getActivity(), imageRequest);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;
        // The layout follows the flag read in onCreate: the form for edit mode, the profile card
        // otherwise.
        if(viewEditProfile) {
        	view = inflater.inflate(R.layout.user_profile_edit, container, false);
        } else {
        	view = inflater.inflate(R.layout.user_profile, container, false);
        }
        
        // Without app config there is no loading stub, header colour or animation; each step logs
        // its own failure so the view is still returned.
        if(json != null) {
        	// show loading
        	try {
        		ViewStub loadingView = (ViewStub) getActivity().findViewById(R.id.loading);
                if (loadingView != null) {
                	loadingView.inflate();
                }
        	} catch(Exception e) {
    			e.printStackTrace();
    		}
    		
        	try {
    			Utilities.setLayoutLoading(getActivity(), getActivity().findViewById(android.R.id.content), R.id.progress_layout_fragment,
    					R.id.progress_fragment, json);
    			
    			Utilities.showFragmentContentAnimation(view);
    		} catch(Exception e) {
    			e.printStackTrace();
    		}

            // background layout color
        	int bgColor = Utilities.setOrGetLayoutHeaderColor(getActivity(), null, false, json);
            View bg = view.findViewById(R.id.bg);
            bg.setBackgroundColor(bgColor);
        }
        
        this.showView(view);
        return view;
    }
    
    private void showView(View view) {
    	if(getActivity() != null) {
    		// Hides the progress layout and reveals the content; only edit mode binds data here,
    		// while read mode waits for onResume.
    		Utilities.showContentAnimation(getActivity(), null, getActivity().findViewById(R.id.progress_layout_fragment));
    	
	        // edit user profile
	        if(viewEditProfile) {
	        	this.update(view);
	        }
    	}
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // clear all menu
        menu.clear();
        if(viewEditProfile) {
        	Utilities.setTitleActionBar(getActivity(), null, "Edit User", false);
        } else {
        	Utilities.setTitleActionBar(getActivity(), null, "Profile", false);
        }
        Utilities.setIconTitleActionBar(getActivity(), false, json);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            // Data of null means nothing was picked; the URI is kept so updateProfile can stream
            // the original file.
            if (intent != null && requestCode != intentEdit) {
            	bool_picture_changed = true;
            	uri_picture = intent.getData();
            	Bitmap bitmap = null;
            	try {
                	// The full image is decoded only to build a preview about 112 dp wide; the
                	// upload reads the URI again instead of this bitmap.
                	final InputStream imageStream = getActivity().getContentResolver().openInputStream(uri_picture);
                	bitmap = BitmapFactory.decodeStream(imageStream);
            		imageStream.close();
            	} catch(IOException e) {
            		e.printStackTrace();
            	}
            	
            	final Bitmap scaledBitmap = Utilities.resizeBitmap(bitmap, Utilities.getPixelsFromDips(getActivity(), 112));
            	final ImageView i_picture = (ImageView) getView().findViewById(R.id.thumb);
            	
            	i_picture.post(new Runnable() {
		            public void run() {
		            	i_picture.setImageBitmap(scaledBitmap);
		            }
	            });
            	
            	if(bitmap != null) bitmap.recycle();
            }
        }
    }
    
    private void updateProfile() {
    	final View rootView = getView();
    	
    	// The loading overlay is shown on the main thread while the form is read and sent.
    	app.prepareRunnableMainThread(getActivity(), new Runnable() {
            public void run() {
            	Utilities.showFragmentLoadingAnimation(getActivity().findViewById(android.R.id.content));
	        }
	    });
    	
    	Editable s_email = ((EditText) rootView.findViewById(R.id.e_email)).getText();
    	Editable s_first_name = ((EditText) rootView.findViewById(R.id.e_first_name)).getText();
    	Editable s_last_name = ((EditText) rootView.findViewById(R.id.e_last_name)).getText();
    	Editable s_location = ((EditText) rootView.findViewById(R.id.e_location)).getText();
    	
    	final RequestParams fileParams = new RequestParams();
        try
        {
	        JSONObject user_profile = new JSONObject();
	        user_profile.put("email", s_email);
	        user_profile.put("first_name", s_first_name);
	        user_profile.put("last_name", s_last_name);
	        user_profile.put("location", s_location);
	        // These three values come from the profile parsed by update, so the server gets back
	        // the id and picture it sent; editable is sent as a string.
	        user_profile.put("user_id", userProfile.optString("user_id"));
	        user_profile.put("picture_url", userProfile.optString("picture_url"));
	        user_profile.put("editable", userProfile.optString("editable"));
	        
	        fileParams.put("user_profile", user_profile.toString());
        }
        catch (Exception e) {
        }
        
        // The picture part is added only after a successful pick in onActivityResult and is
        // streamed from the content URI.
        if(bool_picture_changed) {
    		try {
            	final InputStream imageStream = getActivity().getContentResolver().openInputStream(uri_picture);
            	fileParams.put("picture", imageStream, "picture", "image/*", true);
        	} catch(IOException e) {
        		e.printStackTrace();
        	}
        }
        
        String server = app.getServer();
        String postUrlFormat = getActivity().getString(R.string.post_user_profile);
    	// The URL is the server base followed by the post_user_profile format string with the app
    	// id filled into its placeholder.
    	final String s_url = server+String.format(postUrlFormat, app.getAppId(this.getActivity()));
    	final HttpMultipartRequest mr = new HttpMultipartRequest(getActivity(), fileParams, s_url);
	    
    	// The multipart send runs off the UI thread so the network call cannot block it.
    	Thread thready = new Thread(new Runnable() {
    		public void run() {
    	    	mr.executeSend(new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData data) {
						String sResult = data._result;
						try {
							JSONObject jResult = new JSONObject(sResult);
							
							// show message bar
							if(jResult.has("result")) {
								// The message appears only when the reply has "result"; a value
								// that is not a boolean counts as success.
								boolean result = jResult.optBoolean("result", true);
								
								MessageBar mMessageBar = app.getAbMessageBar(getActivity(), true);
								mMessageBar.show(result?"Update successfully":"Update unsuccessfully", "OK", -1, new MessageBar.OnMessageClickListener() {
                                    @Override
                                    public void onMessageClick() {
                                    }
                                });
							}
							
							if(jResult.has("user_profile")) {
								// Replacing the stored profile means the read view shows the new
								// values the next time it resumes.
								app.setUserProfile(getActivity(), jResult.opt("user_profile").toString());
	    					}
							
							Utilities.showContentAnimation(getActivity(), null, getActivity().findViewById(R.id.progress_layout_fragment));
						}
						catch(Exception e) {
							// Any parse failure, such as a reply that is not JSON, reports failure
							// and hides the loading overlay, but only while the fragment is still
							// attached.
							if (getActivity() != null) {
								app.getAbMessageBar(getActivity(), true).show("Update unsuccessfully", "OK", -1, null);
								Utilities.showContentAnimation(getActivity(), null, getActivity().findViewById(R.id.progress_layout_fragment));
							}
						}
					}
	            });
    		}
    	});
    	thready.start();
    }
    
    @Override public void onStop()
    {
        super.onStop();
    }
}
