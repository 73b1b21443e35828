/*
 * Builds a multipart POST body from file paths and string fields, sends it to a server URL and
 * reports the response text to a listener. One constructor takes ready-made parameters and a URL.
 * The other builds the URL from the application server plus either the feed converter path or the
 * form generator path with the form id appended. It then collects the form data and, for feed
 * filters, the page id, app id and encoded feed url, and calls prepareSend. executeSend is called
 * after construction and uses SyncHttpClient, so it blocks the calling thread while the request
 * runs.
 */
package com.solmevo;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMultipartRequest {
	private final String LOG_TAG = HttpMultipartRequest.class.getSimpleName();
	private Activity activity = null;

	private String sUrl = null;
	private RequestParams fileParams = null;
	
	public HttpMultipartRequest(Activity activity, RequestParams fileParams, String s_url) {	
		this.activity = activity;
		this.fileParams = fileParams;
		this.sUrl = s_url;
	}
	
	/**
	 * With isFeedFilter true, category must hold an option object; a top-level page_id takes
	 * precedence over option.pid, and an empty pid is not sent.
	 */
	public HttpMultipartRequest(Activity activity, JSONObject formDatas, HashMap<String, String> media, HashMap<String, String> mediaNames, JSONObject category, boolean isFeedFilter, String formId) {
		this.activity = activity;
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		
		if (isFeedFilter) {	
			sUrl = app.getServer()+activity.getString(R.string.get_feed_converter);
		} else {
			sUrl = app.getServer()+activity.getString(R.string.post_form_generator)+formId;
		}
		
		HashMap<String, String> datas = new HashMap<String, String>();
		if (isFeedFilter) {
			JSONObject option = category.optJSONObject("option");
			String pid;
			if (category.has("page_id")) {
				pid = category.optString("page_id");
			} else {
				pid = option.optString("pid", "");
			}
			if (!TextUtils.isEmpty(pid)) {
				datas.put("pid", pid);
			}
			// Without a feed url the constructor returns before formdatas is added or prepareSend
			// runs, so fileParams stays null.
			if (TextUtils.isEmpty(option.optString("url"))) {
				return ;
			}
			datas.put("id", String.valueOf(AppsBuilderApplication.getAppId(this.activity)));

			try {
				String feedUrl = option.getString("url");
				// A url beginning with a slash is treated as server-relative: /feed.xml becomes
				// the server address followed by /feed.xml, and the result is percent-encoded.
				if (feedUrl.startsWith("/")) {
					feedUrl = app.getServer()+feedUrl;
				}
				datas.put("url", Uri.encode(feedUrl));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		datas.put("formdatas", formDatas.toString());
		
		prepareSend(media, datas);
	}
	
	/**
	 * Files are added before strings; a path whose file is missing throws FileNotFoundException,
	 * and that field is dropped without notice.
	 */
	private void prepareSend(HashMap<String, String> media, HashMap<String, String> params) {
		fileParams = new RequestParams();
		for (String key : media.keySet()) {
			String value = media.get(key);
			File myFile = new File(value);
			try {
				fileParams.put(key, myFile);
			} catch (FileNotFoundException e) {					
			}
		}
		
		for (String key : params.keySet()) {
			String value = params.get(key);
			fileParams.put(key, value);
		}
	}
	
	public InputStream executeSend(final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener) {
				SyncHttpClient client = new SyncHttpClient();
				// Up to three retries, each with a 30000 ms (30 s) timeout.
				client.setMaxRetriesAndTimeout(3, 30000);
				client.setEnableRedirects(true);
				 
				HashMap<String, String> headers = Utilities.getGenericAppsBuilderHeaders(this.activity, false);
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					// Headers with an empty name or value are not sent.
					if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
						client.addHeader(entry.getKey(), entry.getValue());
					}
				}
				client.setUserAgent(System.getProperty("http.agent"));
			    client.post(sUrl, fileParams, new AsyncHttpResponseHandler() {
			    	// Both outcomes go to the same listener: a failure yields the literal JSON
			    	// {"error":true}, so callers can parse either result the same way.
			    	AppsBuilderApplication.DownloadData result = new AppsBuilderApplication.DownloadData();
			        @Override
			        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						// The response bytes are decoded with the platform default charset.
						result._result = new String(response);
			        	listener.onAsyncDownloadComplete(result);
			        }

			        @Override
			        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			        	result._result = "{\"error\":true}";
						listener.onAsyncDownloadComplete(result);
			        }
			    });
		// The response reaches the caller only through the listener; this method always returns
		// null.
		return null;
	}


}
