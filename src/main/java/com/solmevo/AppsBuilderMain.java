/*
 * Shows a splash layout, has the application object initialise, and picks a start path from the
 * mode it reports through OnABModeListener. In DEMO mode a login dialog collects a numeric app ID,
 * stores it with the server in this activity's preferences and on the application, then an
 * OnDemoListener callback commits the splash fragment. In PUSH mode the push payload from the
 * launching intent is parsed and handed to helpers. In RELEASE mode the splash fragment is
 * committed after a 1.2 second wait on a background thread. askForCredentials and
 * prepareListAppDemo offer a second demo route: fetch a user's app list, show it, and run the same
 * callback on a tap.
 */
package com.solmevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.solmevo.Other.MessageBar;
import com.facebook.Session;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderMain extends FragmentActivity {
	/**
	 * Set in onCreate before init runs, so the listeners below can read it.
	 */
	private AppsBuilderApplication app;
	
	public interface OnABModeListener {
		void callback(AppsBuilderApplication.ABMode mode);
	};
	/**
	 * Non-modal message bar (false passed to getAbMessageBar) used for validation and cache
	 * messages; askForCredentials asks for its own with true.
	 */
	private MessageBar mMessageBar;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		app = (AppsBuilderApplication)getApplication();
		mMessageBar = app.getAbMessageBar(this, false);

		// Built before init so every mode branch captures the same transaction; a transaction can
		// be committed only once, so only one branch may commit it.
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		final Fragment fragmentSplash = Fragment.instantiate(this, AppsBuilderFragmentSplash.class.getName());
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(AppsBuilderApplication.ABMode mode) {
				switch (mode) {
					case DEMO:
						appsBuilderDemoStart(new OnDemoListener() {
							@Override
							public void callback() {
								// Runs only after an app ID is chosen; executePendingTransactions
								// makes the fragment attach at once instead of on a later loop
								// pass.
								ft.add(R.id.frameLayout, fragmentSplash, null);
							    ft.commit();
							    ((FragmentActivity)getContext()).getSupportFragmentManager().executePendingTransactions();
							}
						});
						break;
					case PUSH:
						// If the extra is absent or not a JSON object, the exception is swallowed
						// and both values stay null; a key missing from valid JSON gives an empty
						// string from optString.
						String pushDatas = getContext().getIntent().getStringExtra("com.solmevo.PUSH_INTENT");
						String pushMessage = null, pushId = null;
						try {
							JSONObject jPush = new JSONObject(pushDatas);
							pushMessage = jPush.optString("message");
							pushId = jPush.optString("id");
						} catch (Exception e) {
						}
						Utilities.setPushRead(getContext(), pushId); // setta il flag di presa visione	
						Utilities.prepareDialogPush(getContext(), pushMessage);
						break;
					case RELEASE:
						// Added now but committed later on the UI thread once the wait ends.
						ft.add(R.id.frameLayout, fragmentSplash, null);
				     	// Keep the splash screen for about 1.2 seconds before showing the fragment
						Thread splashTread = new Thread() {
							public void run() {
								try {
									int waited = 0;
									// Twelve 100 ms sleeps give 1200 ms; an interrupt ends the
									// wait early, and the finally block still schedules the
									// commit.
									while (waited < 1200) {
										sleep(100);
										waited += 100;
									}
								} catch (InterruptedException e) {
								} finally {
									getContext().runOnUiThread(new Runnable() {
	           		                     @Override
	           		                     public void run() {
	           		                    	 // The activity may have been closed during the wait,
	           		                    	 // so nothing is committed into a destroyed fragment
	           		                    	 // manager.
	           		                    	 if (((FragmentActivity)getContext()).getSupportFragmentManager().isDestroyed())
	           		                    		 return;
	           		                    	 // The state may already have been saved by now, and a
	           		                    	 // plain commit throws after onSaveInstanceState, so
	           		                    	 // state loss is allowed.
	           		                    	 ft.commitAllowingStateLoss();
	           		                    	((FragmentActivity)getContext()).getSupportFragmentManager().executePendingTransactions();
	           		                     }
	           		                }
									);
								}
							}
						};
						splashTread.start();
						break;
				}
			}
		});
    }
	
	private interface OnDemoListener {
		void callback();
	};
	/**
	 * The demo path goes straight to the app ID prompt.
	 */
	private void appsBuilderDemoStart(OnDemoListener onDemoListener) {
		askForAppId(onDemoListener);
	}
	
	/**
	 * Posts username and password to the server's get_user_apps address. The reply must parse as a
	 * JSON array; otherwise a blocking message bar is shown, and its OK shows the login view
	 * again.
	 */
	private void askForCredentials(String userSet, String pwdSet, final OnDemoListener onDemoListener) {
		AppsBuilderApplication app = (AppsBuilderApplication)getContext().getApplication();
		HashMap<String,String> data = new HashMap<String,String>();
		String url = app.getServer() + getString(R.string.get_user_apps);
		data.put("username", userSet);
		data.put("password", pwdSet);
		Utilities.getRemoteFile(this, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData result) {
				String response = result._result;
				JSONArray datas = null;
				try {
					datas = new JSONArray(response);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				if (datas == null) {
					AppsBuilderApplication app = (AppsBuilderApplication)getContext().getApplication();
					MessageBar _mMessageBar = app.getAbMessageBar(getContext(), true);
					_mMessageBar.show("Failed loading apps list\nplease retry.", "OK", -1,
						new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								getContext().findViewById(R.id.login).setVisibility(View.VISIBLE);								
							}
					});
				}
				else prepareListAppDemo(datas, onDemoListener);
			}
		}, false);
	}

	/**
	 * Inflates a list over the activity content on the UI thread, because the download callback
	 * may arrive elsewhere. Titles use a style key from resources plus "titolo", and icons use
	 * "app_icon" at size 80.
	 */
	private void prepareListAppDemo(final JSONArray items, final OnDemoListener onDemoListener) {
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup container = (ViewGroup) getContext().findViewById(android.R.id.content);
				final View view = LayoutInflater.from(getContext()).inflate(R.layout.simplelistview, container, false);
				container.addView(view);

				ListView listView = (ListView)findViewById(android.R.id.list);
				AppsBuilderAdapter adapter = new AppsBuilderAdapter(getContext(), R.layout.griditem, true);
				adapter.setItems(items);
				adapter.setJSTitleKeys(getContext().getString(R.string.CATEGORIES_TITLE_STYLE), "titolo");
				adapter.setJSDescriptionKeys(null, null);
				adapter.setBlackFont(true);
				adapter.setJSImageKey("app_icon", true, 80, true);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
						Integer id = null;
						try {
							// If an entry lacks an integer "id", the exception is printed and id
							// stays null.
							id = items.getJSONObject(position).getInt("id");
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
						// Puts the splash layout back in place of the list before the demo
						// callback commits the fragment into it.
						setContentView(R.layout.splashscreen);
						app.setAppId(getContext(), id);

						onDemoListener.callback();
					}
				});
			}
		});
	}

	private void askForAppId(final OnDemoListener onDemoListener) {
		// Reads the username field as the app ID. The raw text and base URL are saved to
		// preferences before validation, so even an entry like "abc" is prefilled next time.
		Runnable yesRunnable = new Runnable() {
			@Override
			public void run() {
				EditText eUserName = (EditText)getContext().findViewById(R.id.username);
				String sId = eUserName.getText().toString();
				String server = getContext().getString(R.string.baseurl);
				if (sId.length() > 0) {
					getPreferences(MODE_PRIVATE).edit().putString("test_app_id", sId).commit();
					getPreferences(MODE_PRIVATE).edit().putString("test_server", server).commit();
					int id = -1;
					// Non-numeric text leaves -1, so zero, negative and non-numeric input all
					// reach the "valid App ID" message; "42" sets ID 42 and the server, then runs
					// the callback.
					try { id = Integer.parseInt(sId); }
					catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (id > 0) {
						app.setAppId(getContext(), id);
						app.setServer(getContext(), server);
						onDemoListener.callback();
					}
					else mMessageBar.show("Please insert a valid App ID.", "OK", -1, new MessageBar.OnMessageClickListener() {
						@Override
						public void onMessageClick() {
							getContext().findViewById(R.id.login).setVisibility(View.VISIBLE);
						}
					});
				}
				else mMessageBar.show("Please insert a valid App ID.", "OK", -1, new MessageBar.OnMessageClickListener() {
					@Override
					public void onMessageClick() {
						getContext().findViewById(R.id.login).setVisibility(View.VISIBLE);
					}
				});
			}
		};
		// Declining the dialog closes the activity.
		Runnable noRunnable = new Runnable() {
			@Override
			public void run() {
				getContext().finish();
			}
		};
		final View view = Utilities.inflateLoginView(getContext());
		Utilities.prepareDialogPreview(getContext(), view, new AppsBuilderApplication.OnJobCompleteListener() {
			@Override
			public void callback(AppsBuilderApplication.ABResult success) {
				EditText appIdView = (EditText)view.findViewById(R.id.username);
				EditText server = (EditText)view.findViewById(R.id.code);
				((TextView)view.findViewById(R.id.message)).setText("Application ID:");
				appIdView.setHint("");
				appIdView.setVisibility(View.VISIBLE);
				appIdView.setInputType(InputType.TYPE_CLASS_NUMBER);
				server.setText(getContext().getString(R.string.baseurl));
				// The server field is filled with the base URL but hidden, so only the ID is
				// editable.
				server.setVisibility(View.GONE);
				// "-1" is the marker for "never saved", so the fields keep their defaults until an
				// ID has been entered once.
				String testServer = getPreferences(MODE_PRIVATE).getString("test_server", "-1");
				String testAppId = getPreferences(MODE_PRIVATE).getString("test_app_id", "-1");
				if (!testAppId.equals("-1")) appIdView.setText(testAppId);
				if (!testServer.equals("-1")) server.setText(testServer);

				TextView clear = (TextView)view.findViewById(R.id.clear_cache);
				clear.setVisibility(View.VISIBLE);
				clear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the "/images" folder under the cache path formatted with the
						// app_id resource, then confirms with a message whose OK does nothing.
						Volley.clear(getContext(), String.format(getContext().getString(R.string.path_cache), String.valueOf(getContext().getString(R.string.app_id))) + "/images");
						mMessageBar.show("Cache cleared.", "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
							}
						});
					}
				});
				// Wires the accept and cancel runnables defined above to the dialog.
				Utilities.prepareRunnableAuth(getContext(), view, yesRunnable, noRunnable, true);
			}
		});
		
	}

	
	/**
	 * Lets the anonymous listeners reach this activity without naming the outer class.
	 */
	private Activity getContext() {
		return this;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to the active Facebook SDK session so a login started from this
		// activity can finish.
		if (Session.getActiveSession() != null) Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
}
