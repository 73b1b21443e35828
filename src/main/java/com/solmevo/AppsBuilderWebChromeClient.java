/*
 * Connects a WebView's chrome events to a fragment and its activity. Page progress goes to the
 * fragment when it is an AppsBuilderFragmentWebView. A full-screen custom view replaces the
 * fragment's webcontent view inside its video container until it is hidden. Both file upload paths
 * store their callback, register this client with the activity cast to
 * AppsBuilderFragmentActivity, and open an all-types chooser with request code 25. activityResult
 * later hands the picked Uri, or null, to the stored callback and clears both.
 */
package com.solmevo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class AppsBuilderWebChromeClient extends WebChromeClient {

	private Activity activity;
	private Fragment fragment;
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> uploadMessages;

	public AppsBuilderWebChromeClient(Activity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (fragment instanceof AppsBuilderFragmentWebView)
			((AppsBuilderFragmentWebView) fragment).setValue(newProgress);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Both custom view methods need the fragment's view to exist. A layout without a video
		// container leaves the custom view unshown and the web content visible.
		ViewGroup video = (ViewGroup) fragment.getView().findViewById(R.id.video);
		if (video != null) {
			fragment.getView().findViewById(R.id.webcontent).setVisibility(View.GONE);
			video.addView(view);
			video.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onHideCustomView() {
		ViewGroup video = (ViewGroup) fragment.getView().findViewById(R.id.video);
		if (video != null) {
			video.removeAllViews();
			video.setVisibility(View.GONE);
			fragment.getView().findViewById(R.id.webcontent).setVisibility(View.VISIBLE);
		}
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		uploadMessage = uploadMsg;
		startChooser();
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		openFileChooser(uploadMsg);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		openFileChooser(uploadMsg);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		uploadMessages = filePathCallback;
		startChooser();
		// Returning true tells the WebView that this client will answer filePathCallback, which
		// happens later through activityResult.
		return true;
	}

	private void startChooser() {
		((AppsBuilderFragmentActivity) activity).setCallback(this);
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), 25);
	}

	public void activityResult(Uri uri) {
		if (uploadMessage != null)
			uploadMessage.onReceiveValue(uri);
		if (uploadMessages != null)
			uploadMessages.onReceiveValue(uri != null ? new Uri[] { uri } : null);
		uploadMessage = null;
		uploadMessages = null;
	}
}
