/*
 * Exposes two methods to JavaScript running in a WebView. One stops the given view's parent from
 * intercepting touch gestures, and the other passes a title and link to the share helper.
 */
package com.solmevo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

public class ABJavascriptInterface {

	Activity activity;
	View view;

	ABJavascriptInterface(Activity context, View view) {
		activity = context;
		this.view = view;
	}

	@JavascriptInterface
	public void disableInterceptTouchEvent() {
		((ViewGroup) view).requestDisallowInterceptTouchEvent(true);
	}
	
	@JavascriptInterface
	public void abShareEvent(String title, String link) {
		Utilities.share(activity, title, link);
	}

}
