/*
 * Fetches JSON from the app's server through Utilities.getData, which downloads a batch of URLs
 * and calls back with a queue keyed by each requested URL string. Each static method builds its
 * request URLs from the application server address plus string resources, issues one batch, and
 * looks up its results by those same strings. It then parses the results and passes a JSONObject
 * or DownloadData to the caller's listener. App info merges two responses, infos and styles. Feed
 * and form requests add the app id to the posted fields. URL content and map requests pass the
 * server's get_url_content address together with the requested URL.
 */
package com.solmevo;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONManager {
	
	/**
	 * The listener is called only when both bodies were found; if either lookup throws or yields
	 * null, no callback happens. Bad JSON, or styles lacking an images array or a style object,
	 * makes getJSONArray or getJSONObject throw, so the listener receives null.
	 */
	public static void getAppJSON(final Activity context, final AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener listener) {			
		AppsBuilderApplication app = ((AppsBuilderApplication) context.getApplication());
		final String styles;
		final String infos;
		String url = null;
		// Demo apps read from the app_info_demo path; all others use app_info. Both are formatted
		// with the app id.
		if (AppsBuilderApplication.isDemoApp()) {
			url = app.getServer()+	String.format(context.getString(R.string.app_info_demo), AppsBuilderApplication.getAppId(context));
		} else {	
			url = app.getServer()+	String.format(context.getString(R.string.app_info), AppsBuilderApplication.getAppId(context));
		}	
					
		styles = url	+"/styles";
		infos = url		+"/infos";
		String [] requests = { styles, infos };
		Utilities.getData(context, null, requests, null, "json", new AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue) {
				HashMap<String, Utilities.QueueData> datas = queue.getQueue();
				String JsonInfos = null;
				String jsonStyles = null;
				try {
					// Results are keyed by the exact URL strings placed in requests, which is why
					// infos and styles are kept as finals for this lookup.
					JsonInfos = datas.get(infos).getContent();
					jsonStyles = datas.get(styles).getContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (JsonInfos != null && jsonStyles != null) {
					JSONObject jInfos = null;
					try {
						jInfos = new JSONObject(JsonInfos);
						JSONObject jStyles = new JSONObject(jsonStyles);

						// The returned infos object gains the images array and the style object
						// from the styles response, under the same keys.
						jInfos.putOpt("images", jStyles.getJSONArray("images"));
						jInfos.putOpt("style", jStyles.getJSONObject("style"));
						
					} catch (JSONException e) {
						jInfos = null;
						e.printStackTrace();
					} finally {
						listener.onAsyncDownloadComplete(jInfos);
					}
				}
				
			}
		}
		);
	}
	
	/**
	 * Uses the app_id string resource instead of getAppId, and always the non-demo app_info path.
	 * The listener gets the parsed styles, or null on bad JSON. It is not called when no content
	 * arrived.
	 */
	public static void getStyleAppPreviewJSON(final Activity activity, final AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener listener) {			
		AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());

		String url = null;
	
		url = app.getServer()+	String.format(activity.getString(R.string.app_info), activity.getString(R.string.app_id));		
					
		final String styles = url	+"/styles";
		String [] requests = { styles };
		Utilities.getData(activity, null, requests, null, "json", new AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue) {
				HashMap<String, Utilities.QueueData> datas = queue.getQueue();
				String jsonStyles = null;
				try {
					jsonStyles = datas.get(styles).getContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (jsonStyles != null) {
					JSONObject jStyles = null;
					try {
						jStyles = new JSONObject(jsonStyles);
						
					} catch (JSONException e) {
						jStyles = null;
						e.printStackTrace();
					} finally {
						listener.onAsyncDownloadComplete(jStyles);
					}
				}
				
			}
		}
		);
	}

	/**
	 * Differs from getUrlContent only in the maps type tag; the content, possibly null, is handed
	 * on unparsed in DownloadData._result.
	 */
	public static void getUrlMap(Activity activity, String url,
			final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
		String realUrl = app.getServer()+activity.getString(R.string.get_url_content);
		final String[] requests = { url };
		Utilities.getData(activity, realUrl, requests, null, "maps", new AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue) {
				HashMap<String, Utilities.QueueData> datas = queue.getQueue();
				String content = datas.get(requests[0]).getContent();
				AppsBuilderApplication.DownloadData data = new AppsBuilderApplication.DownloadData();
				data._result = content;
				listener.onAsyncDownloadComplete(data);
			}
		}
		);
	}
	
	/**
	 * Same flow as getUrlMap with the content type tag; no parsing is done here.
	 */
	public static void getUrlContent(Activity activity, String url,
			final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
		String realUrl = app.getServer()+activity.getString(R.string.get_url_content);
		final String[] requests = { url };
		Utilities.getData(activity, realUrl, requests, null, "content", new AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue) {
				HashMap<String, Utilities.QueueData> datas = queue.getQueue();
				String content = datas.get(requests[0]).getContent();
				AppsBuilderApplication.DownloadData data = new AppsBuilderApplication.DownloadData();
				data._result = content;
				listener.onAsyncDownloadComplete(data);
			}
		}
		);
	}

	
	/**
	 * Mutates the caller's datas map when one is given, adding id and, when present, pid. Any
	 * exception while reading category, such as a missing option object, is caught and the
	 * listener receives null.
	 */
	public static void getFeed(Activity activity, final JSONObject category, HashMap<String, String> datas, final AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener listener) {

		try {
			AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
			final String realurl = app.getServer()+activity.getString(R.string.get_feed_converter);
			if (datas == null) {
				datas = new HashMap<String, String>();
			}
			datas.put("id", String.valueOf(AppsBuilderApplication.getAppId(activity)));
			JSONObject option = category.getJSONObject("option");
			String pid;
			if (category.has("page_id")) {
				pid = category.optString("page_id");
			} else {
				pid = option.optString("pid", "");
			}
			
			if (!TextUtils.isEmpty(pid)) {
				datas.put("pid", pid);
			}

			// An empty option url gives the listener null without sending a request.
			if (TextUtils.isEmpty(option.optString("url"))) {
				listener.onAsyncDownloadComplete(null);
			} else {			
			final String[] requests = { option.getString("url") };
				Utilities.getData(activity, realurl, requests, datas,  "json", new AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener() {
	
					@Override
					public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue) {
	
						HashMap<String, Utilities.QueueData> datas = queue.getQueue();
	
						String jsonFeed = datas.get(requests[0]).getContent();
						JSONObject j = null;
						try {
							// Null content becomes an empty string, which fails parsing and so
							// falls through to the empty feed {"infos":{},"items":[]}.
							if (jsonFeed == null) {
								jsonFeed = "";
							}
							j = new JSONObject(jsonFeed);	
						} catch (JSONException e) {
							e.printStackTrace();
							try {
								j = new JSONObject("{\"infos\":{},\"items\":[]}");

							} catch (JSONException e1) {
								j = null;
								e1.printStackTrace();
							}
						} finally {
							
							listener.onAsyncDownloadComplete(j);
	
						}
					}
				}
				);
			}
		} catch (Exception e) {
			e.printStackTrace();
			listener.onAsyncDownloadComplete(null);	
		}
	}
	
	/**
	 * A null activity yields null at once. The form definition and the user data are requested in
	 * one batch with datas, which gains the app id.
	 */
	public static void getForm(Activity activity, String formId, HashMap<String, String> datas, final AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener listener) {
		if (activity == null) {
			listener.onAsyncDownloadComplete(null);
		} else {
			AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
			String formRequestUrl = app.getServer()+String.format(activity.getString(R.string.get_form_generator), formId);
			String formUserDataUrl = app.getServer()+String.format(activity.getString(R.string.get_form_userdata), formId);
			
			if (datas == null) {
				datas = new HashMap<String, String>();
			}
			datas.put("id", String.valueOf(AppsBuilderApplication.getAppId(activity)));
			try {
				final String[] requests = { formRequestUrl, formUserDataUrl };
				Utilities.getData(activity, null, requests, datas, "form", new AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener() {
	
					@Override
					public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue) {
	
						HashMap<String, Utilities.QueueData> datas = queue.getQueue();
						
						String jsonForm = datas.get(requests[0]).getContent();
						String jsonUserData = datas.get(requests[1]).getContent();
						// Null form content is replaced by an empty string, which fails parsing
						// and leaves jForm null.
						if (jsonForm == null) {
							jsonForm = "";
						}
						
						JSONObject jInfosForm = new JSONObject();
						JSONObject jForm = null;
						JSONObject jUser = null;
						
						try {
							jForm = new JSONObject(jsonForm);
						} catch (JSONException e) {
							
							e.printStackTrace();
						}
						
						try {
							jUser = new JSONObject(jsonUserData);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// putOpt skips null values, so a body that failed to parse has no key in
						// the wrapper rather than a null entry.
						try {
							jInfosForm.putOpt("form", jForm);
							jInfosForm.putOpt("userdata", jUser);
						} catch (Exception e) {
							e.printStackTrace();
						}
						listener.onAsyncDownloadComplete(jInfosForm);
					}
				}
				);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}

}
