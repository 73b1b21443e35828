/*
 * Keeps links with the schemes listed below inside the WebView and hands every other link to the
 * system as an ACTION_VIEW intent. When a page finishes, a fragment that is an
 * AppsBuilderFragmentWebView drops its loading view.
 */
package com.solmevo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

public class AppsBuilderWebClient extends WebViewClient {

	private Activity activity;
	private Fragment fragment;

	public AppsBuilderWebClient(Activity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (fragment instanceof AppsBuilderFragmentWebView)
			((AppsBuilderFragmentWebView) fragment).cancelLoadingView();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// A URL without a scheme gives null, which is not in the list, so it also goes to an
		// intent.
		if (Arrays.asList("http", "https", "file", "about", "data", "javascript").contains(uri.getScheme()))
			return false;
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
