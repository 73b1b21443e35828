/*
 * Hands each URL the WebView is asked to load to another app through an ACTION_VIEW intent on the
 * given activity, so the WebView never navigates itself.
 */
package com.solmevo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppsBuilderWebClientAdv extends WebViewClient {

	private Activity activity;

	public AppsBuilderWebClientAdv(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		// Returning true even when no app could take the link keeps the WebView on its current
		// page in every case.
		return true;
	}
}
