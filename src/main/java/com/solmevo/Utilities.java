/*
 * Static helpers for an Android app whose screens, styles and behaviour come from a cached JSON
 * app description. Network calls go through getRemoteFile, which pushes a RequestDescription onto
 * a shared stack. The requestQueueManager loader thread pops requests and runs each through
 * getHTTPConnectionInputStream on its own worker, bounded by a timeout. The caller's listener is
 * invoked on a worker thread, so any listener that touches views must post back to the UI thread
 * itself. Around this pipeline sit an MD5-named file cache and helpers that turn JSON color,
 * alpha, gradient and font keys into colors, drawables and typefaces. The remaining helpers choose
 * fragments and first activities from page JSON, run the login flow, read location, post
 * notifications, extract zip files and export images to the gallery.
 */
package com.solmevo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.solmevo.AppsBuilderApplication.ABResult;
import com.solmevo.AppsBuilderApplication.DownloadData;
import com.solmevo.AppsBuilderApplication.OnABAuthListener;
import com.solmevo.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.solmevo.AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener;
import com.solmevo.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;
import com.solmevo.AppsBuilderApplication.OnJobCompleteListener;
import com.solmevo.AppsBuilderApplication.OnSuccessListener;
import com.solmevo.Other.CircularImageView;
import com.solmevo.Other.HtmlVideoParser;
import com.solmevo.Other.MessageBar;
import com.facebook.Session;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.radiusnetworks.ibeacon.IBeaconManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class Utilities {

	private static HandlerThread mThread;
	private static Handler mHandler;

	private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";

	/**
	 * The one loader thread that drains requestQueue. It is created when the class loads, is
	 * started only by the first getRemoteFile call, and is set to null if its loop is interrupted.
	 */
	private static Thread requestLoaderThread = new Thread(new requestQueueManager());

	/**
	 * Pending-request store shared by every caller. Its requestDescription stack also serves as
	 * the lock and the wait/notify monitor between getRemoteFile and the loader.
	 */
	private static RemoteRequestQueue requestQueue = new RemoteRequestQueue();

	/**
	 * Queues an HTTP request and returns at once. It wraps the arguments, removes a matching
	 * queued entry, makes sure the loader is running, then pushes the request and wakes the
	 * loader. The listener later receives the body on success, an empty string on failure or when
	 * offline, or an empty string with "failed" set in _args when the request timed out.
	 */
	static public void getRemoteFile(Context c, String url,
			HashMap<String, String> datas,
			OnAsyncDownloadCompleteListener listener, boolean appIdNative) {

		RequestDescription req=new RequestDescription(c,url,datas,listener,appIdNative);
		
		// Cleaning and pushing under the stack's monitor stops the loader from popping while the
		// stack changes; notifyAll also requires this monitor to be held, or it throws
		// IllegalMonitorStateException.
		synchronized(requestQueue.requestDescription){
			// Clean compares url and datas with ==, so it removes only an entry queued with the
			// very same String and HashMap objects; an equal but separately built map stays
			// queued.
			requestQueue.Clean(url, datas);
			
			// The start check runs on a throwaway thread and locks the requestQueue object rather
			// than its stack, so it never waits on the stack monitor this method is holding.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					synchronized (requestQueue) {
						// A Thread can be started only once, so the NEW-state test is made under a
						// lock and concurrent callers cannot both start the loader.
						if (requestLoaderThread.getState()==Thread.State.NEW){
							// Priority 4 is one step below Thread.NORM_PRIORITY (5), so the loader
							// yields slightly to normal-priority threads such as the UI.
							requestLoaderThread.setPriority(4);
							requestLoaderThread.start();
						}
					}
					
				}
			}).start();

			// Because the queue is a Stack, the loader pops the newest request first. Under load
			// the most recent call is served before older ones.
			requestQueue.requestDescription.push(req);
			// Wakes the loader if it is blocked in wait() on an empty stack.
			requestQueue.requestDescription.notifyAll();

		}

	}

	/**
	 * Builds the header map sent with every queued request: demo flag, Android ID, tablet flag as
	 * "1" or "0", stored AppsBuilder id, app id, optional location and version name.
	 * getHTTPConnectionInputStream skips entries with an empty value, so an unset id or an unknown
	 * location just means that header is left out.
	 */
	public static HashMap<String, String> getGenericAppsBuilderHeaders(
			final Context c, boolean appIdNative) {

		HashMap<String, String> datas = new HashMap<String, String>();
		datas.put("X-APPSBUILDER-DEMO", c
				.getResources().getString(R.string.demo));
		datas.put("X-APPSBUILDER-DEVICE-ID", Settings.Secure.getString(
				c.getContentResolver(), Settings.Secure.ANDROID_ID));
		datas.put("X-APPSBUILDER-TABLET",
				isTablet(c) ? String.valueOf(1) : String.valueOf(0));
		datas.put("X-APPSBUILDER-ID",
				AppsBuilderApplication.getAppsBuilderId(c));

		// appIdNative true sends the app id compiled into resources; false sends the id
		// AppsBuilderApplication holds at run time.
		if (appIdNative)
			datas.put("X-APPSBUILDER-APP-ID",
					c.getString(R.string.app_id));
		else{
			datas.put("X-APPSBUILDER-APP-ID",
				String.valueOf(AppsBuilderApplication.getAppId(c)));
		}
		// Adds latitude, longitude and altitude only when getLocation returns a fix. The same map
		// comes back.
		datas = getHashMapLocation(c, datas);
		datas.put("X-APPSBUILDER-VERSION",
				c.getString(R.string.ab_version_name));
		return datas;
	}

	/**
	 * Runs one request, making up to three attempts. A non-empty postData makes it a form POST;
	 * null or "" leaves the default GET. A 2xx body is read, joined and delivered to the listener
	 * once. If the last attempt also fails, the listener receives an empty result instead.
	 */
	private static void getHTTPConnectionInputStream(final String sUrl,
			final String postData, HashMap<String, String> headers,
			OnAsyncDownloadCompleteListener listener) {

		// A malformed URL leaves url null. The first openConnection then throws inside the try,
		// and that counts as a failed attempt, so the retry and backoff path still runs.
		URL url = null;
		try {
			url = new URL(sUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpURLConnection connection = null;

		int attempt = 0;
		// With <= the loop runs attempt 0, 1 and 2: three tries in all.
		int HTTP_MAX_RETRIES = 2;

		while (attempt <= HTTP_MAX_RETRIES) {
			try {

				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);

				// Keys or values that are empty are skipped, so optional headers such as location
				// or an unset id send no blank request properties.
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					if (!TextUtils.isEmpty(entry.getKey())
							&& !TextUtils.isEmpty((entry.getValue())))
						connection.setRequestProperty(entry.getKey(),
								entry.getValue());
				}

				// An empty string fails the inner length test, so only a real body switches the
				// method to POST.
				if (postData != null) {
					if (postData != null && postData.length() > 0) {

						connection.setRequestMethod("POST");

						connection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");
						connection.setDoOutput(true);
						connection.addRequestProperty("Accept-Language", Locale
								.getDefault().getLanguage() // locale
								);
						// The 128 KB buffers hold the encoded form; nothing reaches the socket
						// until the writer is closed below.
						OutputStream out = new BufferedOutputStream(
								connection.getOutputStream(), 128 * 1024);
						BufferedWriter writer = new BufferedWriter(
								new OutputStreamWriter(out, "UTF-8"),
								128 * 1024);
						writer.write(postData);

						// Closing the writer flushes both buffers and sends the whole body.
						writer.close();
					}

				}

				// Allows 6 s to connect and 14 s between reads on each attempt. The loader's
				// per-request timeout bounds the sum of all attempts.
				connection.setConnectTimeout(6000);
				connection.setReadTimeout(14000);

				connection.connect();

				int nHTTPResultCode = connection.getResponseCode();

				// For 4xx and 5xx the error stream is closed and the connection dropped. Control
				// then falls through to the backoff code, and the next attempt runs.
				if (nHTTPResultCode >= 400) {

					Log.e("AppsBuilderHTTPConnection", "response: "
							+ nHTTPResultCode);

					InputStream errStream = connection.getErrorStream();
					if (errStream != null) {
						errStream.close();
					}

					if (connection != null) {
						connection.disconnect();
						connection = null;
					}
				} else {
					InputStream is = connection.getInputStream();

					// Only a 2xx status delivers data. Any other status below 400 skips delivery
					// and is retried like a failure.
					if (nHTTPResultCode / 100 == 2) {

						StringBuffer strBuffer = new StringBuffer(128 * 1024);

						if (is != null) {
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(is, "UTF-8"));

							String data = "";
							// readLine strips line terminators, so a multi-line body is joined
							// without newlines. readFromCacheFile reads the same way, so a cached
							// body and a fresh one hash alike.
							while ((data = reader.readLine()) != null)
								strBuffer.append(data);

						}
						connection.disconnect();

						if (listener != null) {
							DownloadData data = new DownloadData();
							data._result = strBuffer.toString();
							listener.onAsyncDownloadComplete(data);
						}
						// Returns right after the single delivery, so a success never reaches the
						// retry or final-failure code below.
						return;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
			// Between attempts it sleeps for a Fibonacci backoff: getNextTimeout(0) is fib[2]*1000
			// = 1000 ms and getNextTimeout(1) is fib[3]*1000 = 2000 ms. An interrupted sleep is
			// ignored and the next attempt starts at once.
			if (attempt < HTTP_MAX_RETRIES) {
				try {
					Thread.sleep(getNextTimeout(attempt));
				} catch (InterruptedException ei) {
					
				}
			} else {
				// After the third failure the listener receives "" with no _args. Callers can tell
				// this apart from the loader's timeout result, which sets "failed".
				DownloadData data = new DownloadData();
				data._result = "";
				listener.onAsyncDownloadComplete(data);
			}
			attempt++;
		}

	}

	/**
	 * Converts <code>params</code> into an application/x-www-form-urlencoded
	 * encoded string.
	 */
	private static String encodeParameters(Map<String, String> params,
			String paramsEncoding) {

		// A null map gives null. getHTTPConnectionInputStream treats that as no body, so the
		// request goes out as GET.
		if (params == null)
			return null;

		StringBuilder encodedParams = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// A pair with an empty key or value is dropped. For example {"a":"1","b":""}
				// encodes to "a=1&".
				if (!TextUtils.isEmpty(entry.getKey())
						&& !TextUtils.isEmpty((entry.getValue()))) {
					encodedParams.append(URLEncoder.encode(entry.getKey(),
							paramsEncoding));
					encodedParams.append('=');
					encodedParams.append(URLEncoder.encode(entry.getValue(),
							paramsEncoding));
					// Every kept pair ends with '&', so the result has a trailing ampersand. A map
					// whose pairs are all empty gives "", which also leaves the request a GET.
					encodedParams.append('&');
				}
			}
			return encodedParams.toString();
		} catch (UnsupportedEncodingException uee) {
			// UTF-8, the only encoding passed here, is a charset every Java platform must support.
			throw new RuntimeException("Encoding not supported: "
					+ paramsEncoding, uee);
		}
	}

	/**
	 * Applies a fixed text style. The color comes from the "text" keys of the given JSON. Keys
	 * ending in "title" get Roboto Light and other keys Roboto Thin. Tablets get 27 sp and phones
	 * 21 sp. Any failure, such as a missing asset, is logged and leaves the view partly styled.
	 */
	public static void setFont(Activity a, TextView text, JSONObject textColor,
			String key) {

		try {
			text.setTextColor(getGenericColor(a, textColor, "text"));

			Typeface tf;
			if (key.endsWith("title")) {
				tf = Typeface
						.createFromAsset(a.getAssets(), "Roboto-Light.ttf");
			} else {
				tf = Typeface.createFromAsset(a.getAssets(), "Roboto-Thin.ttf");
			}

			text.setTypeface(tf);

			if (isTablet(a))
				text.setTextSize(27);
			else
				text.setTextSize(21);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Filled once to F(0)..F(4) = 0, 1, 1, 2, 3. getNextTimeout reads index attempt + 2, so the
	 * five slots allow attempts 0 to 2 (1, 2 and 3 seconds).
	 */
	static int[] fib = new int[5]; // precalculated fibonacci sequence
	static{
		for(int i=0; i<fib.length; i++){
			// The first two slots are seeded with 0 and 1; every later slot is the sum of the two
			// before it.
			fib[i] = (i<2) ? i : fib[i-2]+fib[i-1];
		}
	}

	/**
	 * Reads "<key>_font_android" from the app style. The value is a space-separated spec whose
	 * third token is the size, so "normal bold 18px Roboto-Bold" gives 18. A missing key, or a
	 * spec that fails to parse, leaves the default 10.
	 */
	public static float getFontSize(Activity a, String key) {

		JSONObject infos = AppsBuilderApplication.getJsonApp(a);

		float fontSize = 10;

		try {

			JSONObject style = infos.getJSONObject("style");

			String font = style.optString(key + "_font_android", null);

			if (font != null) {
				String[] fonts = font.split(" ");
				String s = fonts[2].replace("px", new String());
				fontSize = Float.parseFloat(s);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return fontSize;
	}

	/**
	 * Styles a TextView from "<key>_color"/"_alpha" and "<key>_font_android" in a style object.
	 * Tablets ignore the font spec. Action-bar text gets Roboto Thin at 26 sp; other text gets
	 * Roboto Medium at 15 sp for titles or 13 sp otherwise, plus a near-black color. Phones parse
	 * the spec as four tokens: style, weight, size with "px", and family.
	 */
	public static void setFont(Activity a, JSONObject infos, TextView text,
			String key, boolean actionbar, boolean forceBlackFont) {

		// A null infos falls back to the cached app JSON held by AppsBuilderApplication.
		if (infos == null) {
			AppsBuilderApplication application = ((AppsBuilderApplication) a
					.getApplication());
			infos = AppsBuilderApplication.getJsonApp(a);
		}

		try {
			JSONObject style = infos.getJSONObject("style");

			int color = getGenericColor(a, style, key);

			// forceBlackFont replaces whatever color the style resolved to.
			if (forceBlackFont)
				text.setTextColor(Color.BLACK);
			else
				text.setTextColor(color);

			if (isTablet(a)) {
				if (actionbar) {
					Typeface tf = Typeface.createFromAsset(a.getAssets(),
							"Roboto-Thin.ttf");
					text.setTypeface(tf);

					text.setTextSize(26);

				} else {
					Typeface tf = Typeface.createFromAsset(a.getAssets(),
							"Roboto-Medium.ttf");
					text.setTypeface(tf);

					if (key.endsWith("title"))
						text.setTextSize(15);
					else
						text.setTextSize(13);
					// This overwrites the style color set above, so tablet body text is always
					// #0d0d0d at full alpha.
					text.setTextColor(getFlatColor("#0d0d0d", 1));
				}

			} else {
				String font = style.optString(key + "_font_android", null);

				if (font != null) {
					String[] fonts = font.split(" ");
					// A family beginning with "Roboto" loads the asset of that name, adding
					// "Italic" when the first token is "italic". For example "italic normal 14px
					// Roboto-Light" loads Roboto-LightItalic.ttf.
					if (fonts[3].startsWith("Roboto")) {
						if (fonts[0].equalsIgnoreCase("italic")) {
							fonts[3] = fonts[3].concat("Italic");
						}
						Typeface tf = Typeface.createFromAsset(a.getAssets(),
								fonts[3] + ".ttf");
						text.setTypeface(tf);
					} else if (fonts[0].equals("normal")
							|| fonts[1].equals("normal")) {
						if (!fonts[0].equals("normal")) {
							fonts[3] = "Roboto-LightItalic";
							Typeface tf = Typeface.createFromAsset(
									a.getAssets(), fonts[3] + ".ttf");
							text.setTypeface(tf);
						} else {
							if (!fonts[1].equals("normal")) {
								fonts[3] = "Roboto-Bold";
								Typeface tf = Typeface.createFromAsset(
										a.getAssets(), fonts[3] + ".ttf");
								text.setTypeface(tf);
							} else {
								fonts[3] = "Roboto-Light";
								Typeface tf = Typeface.createFromAsset(
										a.getAssets(), fonts[3] + ".ttf");
								text.setTypeface(tf);
							}
						}
					} else {
						fonts[3] = "Roboto-BoldItalic";
						Typeface tf = Typeface.createFromAsset(a.getAssets(),
								fonts[3] + ".ttf");
						text.setTypeface(tf);
					}
					// Removes "px" and applies the number in sp: "16px" becomes 16 sp. A spec with
					// fewer than four tokens throws; the catch below logs it and keeps whatever
					// was already applied.
					String s = fonts[2].replace("px", new String());
					float f = Float.parseFloat(s);

					text.setTextSize(f);

				} else {
					// With no font spec on a phone only the typeface changes, chosen by whether
					// the key ends in "title". The text size stays as it was.
					Typeface tf;
					if (key.endsWith("title")) {
						tf = Typeface.createFromAsset(a.getAssets(),
								"Roboto-Light.ttf");
					} else {
						tf = Typeface.createFromAsset(a.getAssets(),
								"Roboto-Thin.ttf");
					}

					text.setTypeface(tf);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Turns a style key into one ARGB int. Alpha comes from "<key>_alpha", else "<key>_bgalpha"
	 * (default 1). The color comes from "<key>_color", else "<key>_bgcolor" (default "#FFFFFF").
	 * For example text_color "#FF0000" with text_alpha 0.5 gives 0x7FFF0000. Any exception yields
	 * opaque white.
	 */
	public static int getGenericColor(Activity a, JSONObject style, String key) {

		int color = Color.WHITE;

		try {
			// A null style is replaced by the app-wide "style" object. If that is also missing,
			// the opaque-white default stays.
			if (style == null) {
				AppsBuilderApplication application = ((AppsBuilderApplication) a
						.getApplication());
				style = AppsBuilderApplication.getJsonApp(a)
						.optJSONObject("style");

			}

			if (style != null) {
				double alpha;

				if (style.has(key + "_alpha"))
					alpha = style.optDouble(key + "_alpha", 1);
				else
					alpha = style.optDouble(key + "_bgalpha", 1);

				String sColor;

				if (style.has(key + "_color"))
					sColor = style.optString(key + "_color", "#FFFFFF");
				else
					sColor = style.optString(key + "_bgcolor", "#FFFFFF");

				color = getFlatColor(sColor, alpha);

			}

		} catch (Exception ex) {
		}

		return color;

	}

	public static final boolean hasHoneycombMR() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * Gates calls that need API 11, such as View.setAlpha, LayoutTransition and
	 * WebSettings.setDisplayZoomControls.
	 */
	public static final boolean hasHoneycomb() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Gates View.setBackground, which needs API 16. Older devices use the deprecated
	 * setBackgroundDrawable instead.
	 */
	public static final boolean hasJellyBean() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
	}

	public static final boolean hasFroyo() {
		// Can use static final constants like FROYO, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed
		// behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static final boolean hasIceCream() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static final boolean hasKitKat() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Joins the cached "/styles" and "/infos" responses for the current app, using the demo or
	 * live URL template. getPathFile names cache files by the MD5 of the full URL, so these URLs
	 * must match the ones the files were written under. It returns "" when the application context
	 * is not an AppsBuilderApplication.
	 */
	public static String getCacheJsonFile(Context c) {

		String cache = new String();

		if (c.getApplicationContext() instanceof AppsBuilderApplication) {
			AppsBuilderApplication app = (AppsBuilderApplication) c
					.getApplicationContext();
			String sUrl;
			if (AppsBuilderApplication.isDemoApp())
				sUrl = app.getServer()
						+ String.format(c.getString(R.string.app_info_demo),
								AppsBuilderApplication.getAppId(c));
			else
				sUrl = app.getServer()
						+ String.format(c.getString(R.string.app_info),
								AppsBuilderApplication.getAppId(c));

			String styles = sUrl + "/styles";
			String infos = sUrl + "/infos";

			String[] fileRequest = { styles, infos };

			for (String sRequest : fileRequest) {
				File file = getPathFile(c, "json", sRequest);

				String sFile = readFromCacheFile(file);
				// readFromCacheFile gives "" for a missing file, so an absent part adds nothing to
				// the result.
				cache = cache + (sFile != null ? sFile : new String());

			}
		}

		return cache;

	}

	/**
	 * Fetches several URLs in parallel through the request queue. Each result is stored under its
	 * original string. The MD5 of the cached copy goes with each request, and a reply too short to
	 * be content means "use the cache". The calling thread then waits up to 120 s for every reply,
	 * passes the filled FileRequestQueue to the listener, and on timeout shows an error bar whose
	 * button finishes the activity.
	 */
	public static void getData(final Activity a, final String sRealUrl,
			String[] urlsRequested, HashMap<String, String> datas,
			final String directory, OnAsyncDownloadQueueCompleteListener listener) {

		AppsBuilderApplication app = (AppsBuilderApplication) a
				.getApplication();

		final FileRequestQueue requestQueue = new FileRequestQueue();
		// request counts replies still missing. Each callback decrements it under the map's lock,
		// and the waiter below loops until it reaches zero.
		requestQueue.request = urlsRequested.length;

		for (final String url : urlsRequested) {

			final String tag = url;

			// A leading "/" marks a server-relative path, which is prefixed with the app's server.
			final String u = url.startsWith("/") ? app.getServer() + url : url;

			// When sRealUrl is given, every request is posted to that endpoint and the file
			// address goes in the "url" field. Otherwise each file is posted to its own address.
			final String realUrl = sRealUrl != null ? sRealUrl : u;

			new Thread(new Runnable() {

				@Override
				public void run() {

					String md5 = null;
					// Each thread copies the caller's map so that its own "url" and "md5" entries
					// do not leak into the other requests.
					HashMap<String, String> post = datas != null ? new HashMap<String, String>(datas) : null;

					File file = getPathFile(a, directory, u);

					String cache = readFromCacheFile(file);

					// readFromCacheFile returns "" rather than null for a missing file. So this
					// hash is computed even when nothing is cached, and the md5 field is always
					// sent.
					if (cache != null)
						md5 = hash(cache);

					if (post == null)
						post = new HashMap<String, String>();

					// Uri.encode escapes the address before it becomes a form value;
					// encodeParameters URL-encodes it again when the body is built.
					post.put("url", Uri.encode(u));

					if (md5 != null)
						post.put("md5", md5);

					getRemoteFile(a, realUrl, post,
							new OnAsyncDownloadCompleteListener() {

								@Override
								public void onAsyncDownloadComplete(
										DownloadData result) {

									String response = result._result;

									// Three or more characters count as fresh content and
									// overwrite the cache file. Anything shorter, such as "" from
									// a failure, falls back to the cached text.
									if (response != null
											&& response.length() > 2) {
										writeToFile(response, file);
									} else if (cache != null) {

										// Only the loader's timeout path sets "failed", so the
										// slow-connection bar appears only when a request timed
										// out and cached text is being reused.
										if (result._args != null
												&& result._args.getBoolean(
														"failed", false)) {
											AppsBuilderApplication application = ((AppsBuilderApplication) a
													.getApplication());
											application.getAbMessageBar(a,
													true).show(
													"Your internet connection is slow.",
													"OK", Color.WHITE);

										}
										response = cache;
									}
									QueueData q = new QueueData(response);

									// Locks the same map the waiter uses; notify wakes the one
									// executor thread blocked in call().
									synchronized (requestQueue.getQueue()) {
										requestQueue.getQueue().put(tag, q);
										requestQueue.request--;
										requestQueue.getQueue().notify();
									}

								}
							}, false);

				}
			}).start();

		}

		// A single-thread executor runs the wait loop so that future.get below can put a time
		// limit on it.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		final Future<Boolean> future = executor.submit(new Callable<Boolean>() {
			public Boolean call() throws Exception {

				synchronized (requestQueue.getQueue()) {
					// The count is checked again after every wakeup, because each reply sends one
					// notify and several may still be outstanding.
					while (requestQueue.request > 0)
						try {
							requestQueue.getQueue().wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							return false;
						}

					// The listener runs on the executor thread with the map's lock held, after
					// every URL has a QueueData entry.
					listener.onAsyncDownloadComplete(requestQueue);

				}
				return true;
			}
		});
		// shutdown cancels nothing; it only lets the executor's thread end once the submitted task
		// returns.
		executor.shutdown();

		try {
			// The calling thread blocks here until all replies arrive or 120 s pass. Interruption
			// and execution errors are swallowed and change nothing.
			future.get(120, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException e) {

		} catch (TimeoutException e) {
			// cancel(true) interrupts the waiting thread. call() then returns false without
			// calling the listener, and the user sees the error bar instead.
			future.cancel(true);
			AppsBuilderApplication application = ((AppsBuilderApplication) a
					.getApplication());
			MessageBar mMessageBar = application.getAbMessageBar(a, true);
			mMessageBar
					.show("Ops!! Something is technically wrong. We are going to fix it up and have things back to normal soon.",
							"OK", Color.WHITE, new MessageBar.OnMessageClickListener() {

								@Override
								public void onMessageClick() {
									a.finish();
								}
							});
		}

	}

	/**
	 * Maps a name, usually a URL, to a cache file named by the 32-digit MD5 of that name. With
	 * external storage mounted it lives in the app's path_cache folder plus directory. Otherwise
	 * it goes in the internal cache dir, where directory is not used. Folders are created as
	 * needed; the file is not.
	 */
	static public File getPathFile(Context a, String directory, String name) {
		File file;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			String id = String.valueOf(a.getString(R.string.app_id));
			File cacheDir = new File(sdDir,
					String.format(a.getString(R.string.path_cache), id) + "/"
							+ directory);
			file = cacheDir;
		} else {
			file = a.getCacheDir();
		}

		if (!file.exists())
			file.mkdirs();

		File cacheFile = new File(file.getAbsolutePath() + "/" + hash(name));

		return cacheFile;
	}

	/**
	 * Picks the Fragment class for a page element and fills its arguments. It returns null when
	 * pageoption.disabled is true or no branch matches, for example a null type with no children,
	 * or a "special" page that is not a contact page. Children, or an xml feeds source without a
	 * form, open a category list; otherwise option.type and urltype choose among web, action, map,
	 * form, contact, gallery, audio and feed fragments.
	 */
	public static Fragment getFragment(Activity a, JSONObject elem,
			ArrayList<Integer> treeCat) {

		Fragment newFragment = null;

		Bundle args = new Bundle();
		// Every fragment gets the category path it was reached by, under "treeCategory".
		args.putIntegerArrayList("treeCategory", treeCat);

		JSONObject pageoption = elem.optJSONObject("pageoption");

		// Only an explicit true hides the page; a missing or false "disabled" lets it through.
		if (pageoption != null && pageoption.has("disabled")) {
			Boolean disabled = false;

			try {
				if (pageoption.optBoolean("disabled", false))
					disabled = true;
			} catch (Exception ex) {
				disabled = true;
			}

			if (disabled)
				return null;
		}

		JSONObject option = elem.optJSONObject("option");
		JSONArray childs = elem.optJSONArray("child");

		final String layout = elem.optString("layout", "");

		if (layout.equals("tabslide")) {
			args.putBoolean("tabslide", true);
		}

		String type = null;
		boolean isFeeds = false;

		if (option != null) {
			type = option.optString("type", null);

			// An xml source with urltype "feeds" is a plain feed only while its form id is "-1". A
			// real form id sends it to the form branch below.
			if (type != null && type.equals("xml")
					&& option.optString("urltype").equals("feeds")) {

				if (option.optString("form", "-1").equals("-1")) {
					isFeeds = true;
				}
			}

			// The pid logged for statistics is page_id when present, else option.pid. An empty
			// value is not recorded.
			String pid;
			if (elem.has("page_id"))
				pid = elem.optString("page_id");
			else
				pid = option.optString("pid");

			if (!TextUtils.isEmpty(pid))
				registerPid(a, pid);

		}

		// A category fragment is chosen whenever children exist, whatever the type says.
		if (isFeeds || (childs != null && childs.length() > 0)) {
			newFragment = Fragment.instantiate(a,
					AppsBuilderFragmentCategory.class.getName());
			newFragment.setArguments(args);
		} else {
			if (type != null) {
				if (type.equals("text") || type.equals("site")) {

					// A "site" page with open="outside" goes to the action fragment with its url,
					// plus the itype and, for sms, the message body. Every other text or site page
					// uses the web view fragment.
					if (type.equals("site")
							&& option.optString("open", "inside").equals(
									"outside")) {
						newFragment = Fragment.instantiate(a,
								AppsBuilderFragmentActionView.class.getName());
						args.putString("uri", option.optString("url", ""));

						String itype = option.optString("itype", null);

						if (itype != null) {
							args.putString("itype",
									option.optString("itype", itype));

							if (itype.equalsIgnoreCase("sms"))
								args.putString("sms_body",
										option.optString("msg"));

						}
						newFragment.setArguments(args);
					} else {
						// case txt
						newFragment = Fragment.instantiate(a,
								AppsBuilderFragmentWebView.class.getName());
						args.putBoolean("webview", true);
						if (Utilities.isTablet(a))
							args.putBoolean("tabletContent", true);

						String itype = option.optString("itype", null);

						// A "map" itype uses the native map fragment only when the
						// native_maps_enabled resource is "1". The args built for the web view are
						// still attached to it.
						if (itype != null && itype.equalsIgnoreCase("map") && a.getString(R.string.native_maps_enabled).equals("1")) {
							newFragment = Fragment.instantiate(a,
									AppsBuilderFragmentMap.class.getName());
						}

						newFragment.setArguments(args);
					}

				} else if (type.equals("form") || (type.equals("xml") && !option.optString("form", "-1").equals("-1"))) {

					String addForm = option.optString("addform", "-1");
					if (type.equals("xml")
							&& !addForm.equals("-1"))
						args.putBoolean("addform", true);

					newFragment = Fragment.instantiate(a,
							AppsBuilderFragmentForm.class.getName());

					if (Utilities.isTablet(a))
						args.putBoolean("tabletContent", true);

					// xml form pages are marked as feed filters, and a "slider" layout adds the
					// slider flag.
					if (type.equals("xml")) {
						args.putBoolean("feedFilter", true);

						if (elem.optString("layout")
								.equalsIgnoreCase("slider"))
							args.putBoolean("slider", true);
					}

					newFragment.setArguments(args);
				} else if (type.equals("special")) {
					String subtype = option.optString("subtype", "");
					if (subtype.equals("contact")) {

						newFragment = Fragment
								.instantiate(a,
										AppsBuilderFragmentContact.class
												.getName());
						newFragment.setArguments(args);
					}
				} else {
					// Every remaining type is chosen by urltype: "image" gives a gallery (with a
					// pdf flag from itype), "audio" gives the audio fragment, and anything else
					// gives the feed fragment with empty and addform flags.
					String urltype = option.optString("urltype", "");

					String itype = option.optString("itype", "");

					if (urltype.equals("image")) {
						newFragment = Fragment
								.instantiate(a,
										AppsBuilderFragmentGallery.class
												.getName());

						if (itype.equals("pdf"))
							args.putString("itype", "pdf");

					} else if (urltype.equals("audio")) {
						newFragment = Fragment
								.instantiate(a,
										AppsBuilderFragmentAudio.class.getName());
					} else {

						newFragment = Fragment.instantiate(a,
								AppsBuilderFragmentFeed.class.getName());

						if (type.equals("empty"))
							args.putBoolean("empty", true);
						
						
						String addForm = option.optString("addform", "-1");
						if (type.equals("xml")
								&& !addForm.equals("-1"))
							args.putBoolean("addform", true);

					}

					// Gallery, audio and feed fragments also get the slider flag when the layout
					// is "slider".
					if (newFragment != null) {

						if (elem.optString("layout")
								.equalsIgnoreCase("slider"))
							args.putBoolean("slider", true);

						newFragment.setArguments(args);
					}
				}

			}

		}

		return newFragment;
	}

	/**
	 * On a background thread, sends device id, model, OS release and the app's versionName to the
	 * register endpoint, then stores the returned appsbuilderid. If a non-empty reply fails to
	 * parse, "" is still stored, because the finally block always runs. An empty reply leaves the
	 * stored id as it was.
	 */
	static public void registerDevice(final Context context) {

		Thread threadRegisterDevice = new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap<String, String> data = new HashMap<String, String>();

				String sUrl = context
						.getString(R.string.baseurl)
						+ String.format(
								context.getString(R.string.register_device),
								context.getString(R.string.app_id));

				data.put("deviceid", Settings.Secure.getString(
						context.getContentResolver(), Settings.Secure.ANDROID_ID));
				data.put("devicemodel", Build.DEVICE);
				data.put("deviceversion", Build.VERSION.RELEASE);

				try {
					data.put("version", context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionName);
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
					data.put("version", "");
				}

				// appIdNative true makes the headers carry the app id compiled into resources.
				getRemoteFile(context, sUrl, data,
						new OnAsyncDownloadCompleteListener() {

							@Override
							public void onAsyncDownloadComplete(
									DownloadData result) {

								String response = result._result;

								if (!TextUtils.isEmpty(response)) {
									String appsbuilderId = new String();
									try {
										JSONObject resultJson = new JSONObject(
												response);

										appsbuilderId = resultJson
												.optString("appsbuilderid");

									} catch (Exception ex) {
										ex.printStackTrace();
									} finally {
										AppsBuilderApplication.setAppsBuilderId(context,
												appsbuilderId);
									}
								}

							}
						}, true);

			}

		});

		threadRegisterDevice.start();

	}

	/**
	 * On a background thread, records a page view in the local events DB. Once five or more events
	 * are stored, it uploads them in one batch and deletes them only when the server replies
	 * {"result":true}. Below five, the DB is closed at once and nothing is sent.
	 */
	public static void registerPid(final Activity a, final String pid) {

		if (a != null) 
		{

			try {
				AppsBuilderApplication application = ((AppsBuilderApplication) a
						.getApplication());

				Thread threadRegisterPid = new Thread(new Runnable() {

					@Override
					public void run() {

						HashMap<String, String> event = new HashMap<String, String>();

						event.put("pid", pid);

						final DBEventsAdapter dbEvents = new DBEventsAdapter(a);
						int nEvents = dbEvents.addEvent(event);

						if (nEvents >= 5) {

							final String[] sEvents = dbEvents
									.generateDataEventsString();

							HashMap<String, String> events = new HashMap<String, String>();

							// generateDataEventsString returns two strings: element 1 is posted as
							// "pids" and element 0 is later passed to cleanupEvents.
							events.put("pids", sEvents[1]);

							String sUrl = a.getString(R.string.baseurl_stats)
									+ String.format(
											a.getString(R.string.register_pid),
											a.getString(R.string.app_id));

							getRemoteFile(a, sUrl, events,
									new OnAsyncDownloadCompleteListener() {

										@Override
										public void onAsyncDownloadComplete(
												DownloadData response) {

											if (response._result != null) {
												try {
													JSONObject responseJson = new JSONObject(
															response._result);

													if (responseJson
															.optBoolean("result"))
														dbEvents.cleanupEvents(sEvents[0]);
												} catch (JSONException e) {

													e.printStackTrace();
												}

											}
											// The DB stays open across the upload and is closed in
											// this callback, whether or not cleanup ran.
											dbEvents.close();
										}

									}, false);

						} else
							dbEvents.close();
					}

				});

				threadRegisterPid.start();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Reads a file as UTF-8 into one string with line breaks removed. A missing file or a read
	 * error gives "", never null.
	 */
	public static String readFromCacheFile(File file) {

		String result = new String();

		if (file.exists()) {
			try {

				StringBuffer strBuffer = new StringBuffer(128 * 1024);

				InputStream is = new FileInputStream(file);

				if (is != null) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));

					String data = "";
					while ((data = reader.readLine()) != null)
						strBuffer.append(data);

				}

				result = strBuffer.toString();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits. It returns
	 * null only when no MD5 implementation exists.
	 */
	public static String hash(String st) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(st.getBytes());
			BigInteger hash = new BigInteger(1, md.digest());

			result = hash.toString(16);
			// BigInteger drops leading zero digits, so a digest whose first byte is below 0x10
			// prints short; this loop pads it back to 32.
			while (result.length() < 32) {
				result = "0" + result;
			}

		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}

		return result;
	}

	/**
	 * Synchronized on the class so that concurrent cache writes from getData callbacks run one at
	 * a time. It overwrites the file in the default charset and returns false on any error.
	 */
	public synchronized static boolean writeToFile(String data, File file) {

		OutputStreamWriter out;

		boolean result = false;

		try {

			if (!file.exists()) {
				file.createNewFile();
			}

			out = new OutputStreamWriter(new FileOutputStream(file));
			out.write(data);
			out.close();

			result = true;

		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when the
	 * connectivity service or its list is missing.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean available = Boolean.FALSE;

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();

			if (info != null) {

				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return Boolean.TRUE;
					}
				}

			}
		}

		return available;
	}

	/**
	 * Adds the auth layout once, either into the given view when a content_frame exists or into
	 * the window content. It styles the background, fields, header image and login button from the
	 * "auth_*" style keys and hides every input, so checkForAppAuth can reveal the ones the login
	 * type needs. Returns the auth view.
	 */
	public static View prepareDialogAuth(final Activity a, View v) {

		ViewGroup container;
		if (a.findViewById(R.id.content_frame) != null) {
			// When content_frame exists, the caller's view must be a ViewGroup, and the action bar
			// logo is replaced by a placeholder drawable.
			container = (ViewGroup) v;
			((ActionBarActivity) a).getSupportActionBar().setLogo(R.drawable.icn_dummy);
		} else
			container = (ViewGroup) a.findViewById(android.R.id.content);

		View view;

		// An auth view that is already present is reused, so repeated calls do not stack copies.
		if (container.findViewById(R.id.auth) == null) {
			LayoutInflater inflater = LayoutInflater.from(a);
			view = inflater.inflate(R.layout.dialog_auth, container, false);
			container.addView(view);

		} else {
			view = container.findViewById(R.id.auth);
		}

		JSONObject infos = AppsBuilderApplication.getJsonApp(a);

		JSONObject style = infos.optJSONObject("style");

		final Drawable bgColor = getDrawableColor(style, "auth_bg");

		if (hasJellyBean())
			view.setBackground(bgColor);
		else
			view.setBackgroundDrawable(bgColor);

		final EditText user = (EditText) view.findViewById(R.id.username);
		final EditText pwd = (EditText) view.findViewById(R.id.password);
		final EditText code = (EditText) view.findViewById(R.id.code);

		TextView register = (TextView) view.findViewById(R.id.register);

		TextView message = (TextView) view.findViewById(R.id.message);

		NetworkImageView image = (NetworkImageView) view
				.findViewById(R.id.thumb);

		Typeface tf = Typeface.createFromAsset(a.getAssets(), "Roboto-Bold.ttf");

		user.setTypeface(tf);
		pwd.setTypeface(tf);
		code.setTypeface(tf);

		register.setTypeface(tf);

		message.setTypeface(tf);

		// setFont applies the "auth_text" color and font spec, overriding the bold typeface set
		// just above when a spec is present.
		setFont(a, null, message, "auth_text", false, false);
		setFont(a, null, register, "auth_text", false, false);

		user.setVisibility(View.GONE);
		pwd.setVisibility(View.GONE);
		code.setVisibility(View.GONE);

		register.setVisibility(View.GONE);

		// The hint clears while the field has focus and comes back when focus leaves.
		user.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					user.setHint("");
				else
					user.setHint("Username");
			}
		});

		pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					pwd.setHint("");
				else
					pwd.setHint("Password");
			}
		});

		String imageUrl = style.optString("auth_header_img");
		setImageView(a, image, imageUrl);

		// The login button takes the first color of its style; PorterDuff SRC replaces the
		// background's pixels with that color.
		int loginBtnColor = getFirstColorOfDrawable(style, "auth_login_btn_bg");

		if (hasJellyBean())
			view.setBackground(bgColor);
		else
			view.setBackgroundDrawable(bgColor);

		view.findViewById(R.id.ok).getBackground()
				.setColorFilter(loginBtnColor, PorterDuff.Mode.SRC);
		setFont(a, null, (TextView) view.findViewById(R.id.ok), "auth_login_btn", false, false);
		return view;

	}

	public static JSONObject getMailingListEnabled(Activity a) {

		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(a);
		JSONObject mailingList = null;

		try {
			mailingList = jsonApp.getJSONObject("mailing_list");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mailingList;
	}

	/**
	 * Decides whether the user may see content and reports through callback. No auth block means
	 * SUCCESS at once. A Facebook-authenticated app succeeds only when a facebook service with an
	 * id exists. Otherwise it shows the auth dialog: for internal login it first checks the
	 * session on the server and either succeeds quietly or reveals the login form. authResult
	 * wraps callback and updates the logout button and the dialog before passing the result on.
	 */
	public static void checkForAppAuth(final Activity a, final View mainView,
			final OnABAuthListener callback, final boolean isHome) {
		final HashMap<String, String> data = new HashMap<String, String>();

		final AppsBuilderApplication app = ((AppsBuilderApplication) a
				.getApplication());

		JSONObject pageoption = AppsBuilderApplication.getJsonApp(a)
				.optJSONObject("pageoption");

		JSONObject auth = pageoption.optJSONObject("auth");

		if (auth == null) {
			callback.onAuthListener(ABResult.SUCCESS);
		} else {

			// timeout in the JSON is in seconds and is turned into milliseconds; a missing key
			// gives 0.
			final int timeout = auth.optInt("timeout", 0) * 1000;
			JSONObject services = auth.optJSONObject("services");

			// Without a "timeout" key the services become internal login only, replacing any
			// services the JSON listed.
			if (auth != null && !auth.has("timeout")) {

				try {
					services = new JSONObject(
							"{\"internal\":{}}");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
			
			

			if (services == null)
				callback.onAuthListener(ABResult.SUCCESS);
			else {

				boolean facebookLogin = services.has("facebook");

				final boolean urlLogin = services.has("internal");

				// An app already signed in through Facebook skips the dialog. It succeeds only
				// when the facebook service carries an id, which becomes the active session's
				// application id.
				if (app.getFacebookAuthenticate()) {

					if (facebookLogin
							&& services.optJSONObject("facebook").has("id")) {
						// option in facebook login
						String id = services.optJSONObject("facebook")
								.optString("id");

						Session.setActiveSession(new Session.Builder(a)
								.setApplicationId(id).build());

						app.setButtonLogout(a, true, isHome);
						callback.onAuthListener(ABResult.SUCCESS);
					} else
						callback.onAuthListener(ABResult.FAILED);

				} else {

					// The dialog is prepared hidden and is made visible only after the server
					// check, or at once when there is no internal login.
					final View view = prepareDialogAuth(a, mainView);
					view.findViewById(R.id.authView).bringToFront();
					view.findViewById(R.id.authView).setVisibility(View.GONE);

					if (isHome) {

						// On the home screen a 48 dp top padding keeps the form clear of the
						// action bar area.
						view.findViewById(R.id.authView).setPadding(0,
								getPixelsFromDips(a, 48), 0, 0);
					}

					final OnABAuthListener authResult = new OnABAuthListener() {

						@Override
						public void onAuthListener(ABResult success) {
							// On success the logout button is switched on if needed, and the
							// options menu is rebuilt so it appears.
							if (success == ABResult.SUCCESS) {
								if (!app.getButtonLogoutEnabled(a))
									app.setButtonLogout(a, true, isHome);

								if (a instanceof FragmentActivity) {
									((FragmentActivity) a)
											.supportInvalidateOptionsMenu();
								}
									view.findViewById(R.id.authView)
											.setVisibility(View.GONE);

							} else {
								// On any other result, including null from cancel, the auth form
								// fades back in over the loader after 300 ms. The caller's
								// callback then gets the same value.
								Runnable detachFragment = new Runnable() {

									@Override
									public void run() {
										showContentAnimation(a,
												view.findViewById(R.id.frameAuth),
												view.findViewById(R.id.frameLoader));

									}
								};

								Handler mHandler = new Handler();
								mHandler.postDelayed(detachFragment, 300);

							}

							callback.onAuthListener(success);

						}
					};

					String message = auth.optString("message");

					if (!TextUtils.isEmpty(message)) {
						view.findViewById(R.id.message).setVisibility(View.VISIBLE);
						((TextView) view.findViewById(R.id.message))
								.setText(message);
					}

					// The facebook button runs the application's Facebook login with the
					// configured id and reports back through authResult.
					if (facebookLogin) {
						Button facebookButton = (Button) view
								.findViewById(R.id.authFacebookButton);
						final String id = services.optJSONObject("facebook")
								.optString("id");
						facebookButton.setVisibility(View.VISIBLE);
						facebookButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								AppsBuilderApplication app = ((AppsBuilderApplication) a
										.getApplication());
								app.facebookLoginClicked(a, id, null, authResult);

							}
						});

					}

					// Without internal login the dialog is shown at once, with null ok and cancel
					// runnables passed to prepareRunnableAuth.
					if (!urlLogin) {
						prepareRunnableAuth(a, view, null, null, false);
						view.findViewById(R.id.authView).setVisibility(View.VISIBLE);
					} else {

						final String type = auth.optString("type", "none");
						final String registerurl = auth.optString("registerurl",
								"");
						final String sregisterurl;
						final String url;
						if (registerurl.startsWith("/"))
							sregisterurl = app.getServer() + registerurl;
						else
							sregisterurl = registerurl;

						url = app.getServer()
								+ String.format(a
										.getString(R.string.auth_open_check),
										AppsBuilderApplication.getAppId(a));
						// Reads the fields that match type: "userpwd" sends username and password,
						// and "code" sends only the code. The other keys stay null, and
						// encodeParameters leaves them out of the body.
						Runnable login = new Runnable() {

							@Override
							public void run() {

								EditText userEntry = (EditText) view
										.findViewById(R.id.username);

								EditText pwdEntry = (EditText) view
										.findViewById(R.id.password);

								EditText codeEntry = (EditText) view
										.findViewById(R.id.code);

								String user = null, pwd = null, code = null;

								if (type.equalsIgnoreCase("userpwd")) {
									user = userEntry.getText().toString();
									pwd = pwdEntry.getText().toString();
								} else if (type.equalsIgnoreCase("code")) {
									code = codeEntry.getText().toString();

								}

								final String url = app
										.getServer()
										+ String.format(
												a.getString(R.string.auth_open_login),
												AppsBuilderApplication
														.getAppId(a));

								// data is shared with the session check and every login attempt;
								// each attempt overwrites all three keys.
								data.put("username", user);
								data.put("password", pwd);
								data.put("code", code);

								getRemoteFile(a, url, data,
										new OnAsyncDownloadCompleteListener() {

											@Override
											public void onAsyncDownloadComplete(
													final DownloadData response) {

												a.runOnUiThread(new Runnable() {

													@Override
													public void run() {

														
														
														String result = response._result;

														// A login reply of "0" means failure and clears the
														// profile. "1" means success and stores a fresh auth
														// time. Any other reply is read as JSON with
														// logged_in and an optional user_profile.
														if (result
																.equalsIgnoreCase("0")) {

															app.setUserProfile(a,
																	"");
															authResult
																	.onAuthListener(ABResult.FAILED);
														} else if (result
																.equalsIgnoreCase("1")) {

															app.setTimeoutAuthentication(a);
															authResult
																	.onAuthListener(ABResult.SUCCESS);

														} else {

															boolean logged = false;

															try {
																JSONObject resultProfile = new JSONObject(
																		result);

																if (resultProfile
																		.has("logged_in")) {
																	logged = resultProfile
																			.optBoolean(
																					"logged_in",
																					false);

																	if (resultProfile
																			.has("user_profile"))
																		app.setUserProfile(
																				a,
																				resultProfile
																						.optJSONObject(
																								"user_profile")
																						.toString());

																}

															} catch (Exception ex) {

																// A return inside catch still runs the finally
																// block. So a reply that is not JSON reports FAILED,
																// because logged stays false.
																return;

															} finally {

																if (logged) {
																	app.setTimeoutAuthentication(a);

																	authResult
																			.onAuthListener(ABResult.SUCCESS);
																} else {
																	authResult
																			.onAuthListener(ABResult.FAILED);
																}

															}

														}

													}
												});

											}
										}, false);

							}
						};

						// Cancel passes null, which authResult treats as a failure before passing
						// null on to the caller.
						Runnable cancel = new Runnable() {

							@Override
							public void run() {
								authResult.onAuthListener(null);
							}
						};

						// Session check. An empty reply falls back to the stored auth time. "1"
						// means the session is open. JSON with logged_in true also succeeds and
						// may update the profile. Every other outcome falls through to showing the
						// login form.
						getRemoteFile(a, url, data,
								new OnAsyncDownloadCompleteListener() {

									@Override
									public void onAsyncDownloadComplete(
											final DownloadData response) {

										a.runOnUiThread(new Runnable() {

											@Override
											public void run() {

												String result = response._result;

												if (TextUtils.isEmpty(result)) {

													if (timeout == -1) {
														authResult
																.onAuthListener(ABResult.SUCCESS);
														return;
													}

													long authTime = app
															.getTimeoutAuthentication(a);

													// The earlier login counts while its stored time
													// plus timeout is still ahead of now. With a 3600 s
													// timeout, 3,600,000 ms are added: a login 600,000
													// ms ago gives now + 3,000,000, so the result is
													// SUCCESS.
													if (timeout
															+ authTime >= new Date()
																.getTime()) {
														authResult
																.onAuthListener(ABResult.SUCCESS);
														return;
													}

												} else if (result
														.equalsIgnoreCase("1")) {

													app.setUserProfile(a, "");
													authResult
															.onAuthListener(ABResult.SUCCESS);
													return;
												} else {

													try {
														JSONObject resultProfile = new JSONObject(
																result);

														if (resultProfile
																.has("logged_in")) {
															boolean logged = resultProfile
																	.optBoolean(
																			"logged_in",
																			false);

															if (resultProfile
																	.has("user_profile"))
																app.setUserProfile(
																		a,
																		resultProfile
																				.optJSONObject(
																						"user_profile")
																				.toString());

															if (logged) {
																authResult
																		.onAuthListener(ABResult.SUCCESS);
																return;
															}

														}

													} catch (Exception ex) {
														
														
													}

												}

												final EditText userEntry = (EditText) view
														.findViewById(R.id.username);

												EditText pwdEntry = (EditText) view
														.findViewById(R.id.password);

												final EditText codeEntry = (EditText) view
														.findViewById(R.id.code);

												TextView register = (TextView) view
														.findViewById(R.id.register);

												// Only the fields the auth type needs are revealed;
												// "userpwd" and "Code" are both matched ignoring
												// case.
												if (type.equalsIgnoreCase("userpwd")) {
													userEntry.setHint("Username");
													userEntry.setText("");
													userEntry.setVisibility(View.VISIBLE);

													userEntry
															.setInputType(InputType.TYPE_CLASS_TEXT
																	| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

													pwdEntry.setHint("Password");
													pwdEntry.setText("");
													pwdEntry.setVisibility(View.VISIBLE);

												} else if (type.equalsIgnoreCase("Code")) {
													codeEntry.setHint("Insert Code");
													codeEntry
															.setVisibility(View.VISIBLE);
												}

												// A register URL adds a link that opens it in a web
												// view fragment hosted by a secondary
												// AppsBuilderFragmentActivity.
												if (!TextUtils
														.isEmpty(sregisterurl)) {
													register.setVisibility(View.VISIBLE);
													register.setOnClickListener(new View.OnClickListener() {

														@Override
														public void onClick(
																View view) {

															Fragment f = Utilities
																	.prepareWebViewFragmentUrl(
																			a,
																			sregisterurl);

															Intent intent = new Intent(
																	a,
																	AppsBuilderFragmentActivity.class);
															intent.putExtra(
																	"isSecondaryActivity",
																	true);

															intent.putExtra(
																	"fragmentClass",
																	f.getClass()
																			.getCanonicalName());
															intent.putExtras(f
																	.getArguments());
															startActivity(a,
																	intent,
																	false, false);

														}

													});
												}

												// Ok runs login and cancel runs cancel, each 800 ms
												// after the tap, as wired in prepareRunnableAuth.
												prepareRunnableAuth(a, view,
														login, cancel, false);

												view
														.findViewById(
																R.id.auth_internal)
														.setVisibility(
																View.VISIBLE);
												view.findViewById(R.id.authView).setVisibility(View.VISIBLE);
											}
										});

									}
								}, false);

					}
				}
			}

		}

	}

	/**
	 * Picks the first activity from the app JSON and records layout flags on the application.
	 * layoutoption.rotate set to false turns on no-landscape. Tablets use the Fixed activity when
	 * the tablet home layout starts with "fixedmenu", else the Category activity. Phones map
	 * "lowpanel" to Tab, "fixedmenu…" to Fixed, and everything else, including "tabslide", to
	 * Category.
	 */
	public static Intent getFirstIntentApp(Activity a) {
		Intent i = null;

		JSONObject json = AppsBuilderApplication.getJsonApp(a);

		try {
			if (!json.optJSONObject("layoutoption").optBoolean("rotate", true))
				((AppsBuilderApplication) a.getApplication())
						.setNoLandscape(true);

		} catch (NullPointerException e) {

			// A missing layoutoption throws NullPointerException, and landscape is then allowed.
			if (a.getApplication() != null)
				((AppsBuilderApplication) a.getApplication())
						.setNoLandscape(false);
			e.printStackTrace();
		}

		if (isTablet(a)) {

			if (getTabletLayout(a, true).startsWith("fixedmenu")) {
				((AppsBuilderApplication) a.getApplication())
						.setAppLayoutFixedMenu(true);
				i = new Intent(a, AppsBuilderFragmentActivityFixed.class);
				i.putExtra("home", false);
			} else {
				i = new Intent(a, AppsBuilderFragmentActivityCategory.class);
				i.putExtra("home", true);
			}

		} else {

			final String layout = json.optString("layout", "");

			if (layout.equals("lowpanel")) {
				((AppsBuilderApplication) a.getApplication())
						.setAppLayoutTab(true);

				i = new Intent(a, AppsBuilderFragmentActivityTab.class);
				i.putExtra("home", true);
			} else if (layout.equals("tabslide")) {
				i = new Intent(a, AppsBuilderFragmentActivityCategory.class);
				i.putExtra("home", true);

			} else if (layout.startsWith("fixedmenu")) {
				((AppsBuilderApplication) a.getApplication())
						.setAppLayoutFixedMenu(true);

				i = new Intent(a, AppsBuilderFragmentActivityFixed.class);
				i.putExtra("home", false);
			} else {

				i = new Intent(a, AppsBuilderFragmentActivityCategory.class);
				i.putExtra("home", true);
			}

		}

		// Every result is marked as the first activity and clears any activities above it.
		i.putExtra("firstActivity", true);

		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return i;
	}

	public static int getScreenOrientation(Activity a) {
		return a.getResources().getConfiguration().orientation;
	}

	/**
	 * Returns one representative color for a style key. A gradient gives its first color at full
	 * alpha. A flat key combines "_bgcolor" with "_alpha". A gradient key whose value is not an
	 * object gives 0, which is transparent.
	 */
	public static int getFirstColorOfDrawable(JSONObject style, String colorKey) {

		int color = 0;

		if (style.has(colorKey + "_bgcolor_gradient")) {

			JSONObject gradientJson = style.optJSONObject(colorKey
					+ "_bgcolor_gradient");

			if (gradientJson != null)
				color = getFirstColorOfGradient(gradientJson);

		} else {
			double alpha = style.optDouble(colorKey + "_alpha", 1);
			String sbgcolor = style.optString(colorKey + "_bgcolor",
					"#FFFFFF");

			color = getFlatColor(sbgcolor, alpha);
		}

		return color;

	}

	/**
	 * Builds a background drawable for a style key. A gradient object becomes a PaintDrawable from
	 * getGradientDrawable; a gradient key that is not an object gives transparent. A flat color
	 * prefers "_bgalpha" over "_alpha" and "_bgcolor" over "_color", the opposite order to
	 * getGenericColor.
	 */
	public static Drawable getDrawableColor(JSONObject style, String colorKey) {

		Drawable paintDrawable;

		if (style.has(colorKey + "_bgcolor_gradient")) {

			JSONObject gradientJson = style.optJSONObject(colorKey
					+ "_bgcolor_gradient");

			if (gradientJson != null)
				paintDrawable = getGradientDrawable(gradientJson);
			else {
				paintDrawable = new ColorDrawable(Color.TRANSPARENT);
			}

		} else {

			double alpha;

			if (style.has(colorKey + "_bgalpha"))
				alpha = style.optDouble(colorKey + "_bgalpha", 1);
			else
				alpha = style.optDouble(colorKey + "_alpha", 1);

			String sbgcolor;

			if (style.has(colorKey + "_bgcolor"))
				sbgcolor = style.optString(colorKey + "_bgcolor", "#FFFFFF");
			else
				sbgcolor = style.optString(colorKey + "_color", "#FFFFFF");

			int color = getFlatColor(sbgcolor, alpha);
			paintDrawable = new ColorDrawable(color);
		}

		return paintDrawable;
	}

	/**
	 * Puts an alpha byte in front of a six-digit hex color. "#3366CC" at 0.5 gives alpha 127,
	 * "7f", and then "#7f3366CC". An empty color, or anything Color.parseColor rejects, gives
	 * transparent.
	 */
	public static int getFlatColor(String hexString, double transparency) {

		try {

			hexString = hexString.replace("#", "");

			if (TextUtils.isEmpty(hexString))
				return Color.TRANSPARENT;

			int t = getHexIntAlpha(transparency);

			String h = Integer.toHexString(t);
			// A one-digit alpha is padded: 0.05 gives 5 %, then 12, then "c", which becomes "0c".
			if (h.length() == 1)
				h = "0" + h;

			String c = "#" + h + hexString;

			return Color.parseColor(c);

		} catch (Exception ex) {
			return Color.TRANSPARENT;
		}
	}

	/**
	 * Truncates twice. 0.5 gives 50 % and then 50*255/100 = 127. Alpha outside 0..1 gives a value
	 * outside 0..255, whose hex string makes parseColor fail, so getFlatColor returns transparent.
	 */
	private static int getHexIntAlpha(double alpha) {

		int percent = (int) (100 * alpha);
		return ((percent * 255) / 100);

	}

	/**
	 * Hides the title, turns on the home and up affordances, and installs custom_actionbar as the
	 * custom view. setTitleActionBar later fills its title_action_bar text. The background is then
	 * applied with no completion listener.
	 */
	public static void setLayoutActionBar(ActionBarActivity a, boolean isHome,
			JSONObject jInfos) {

		if (a.getSupportActionBar() != null) {

			a.getSupportActionBar().setDisplayShowTitleEnabled(false);
			a.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			a.getSupportActionBar().setHomeButtonEnabled(true);

			a.getSupportActionBar().setDisplayShowCustomEnabled(true);

			View customTitle = a.getLayoutInflater().inflate(
					R.layout.custom_actionbar, null);
			a.getSupportActionBar().setCustomView(customTitle);

			try {
				if (a.getSupportActionBar() != null) {

					if (((AppsBuilderApplication) a.getApplication())
							.isAppLayoutFixedMenu()
							|| ((AppsBuilderApplication) a.getApplication())
									.isAppLayoutTab()) {

					} else {
					}

					setBackgroundActionBar(a, isHome, null, jInfos);

				}
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}

		}

	}

	public static void setTitleActionBar(final Activity a, final JSONObject json,
			final boolean isHome) {

		setTitleActionBar(a, json, null, isHome);

	}

	/**
	 * Home screens get no title. Otherwise the title is set on the main looper 20 ms later, so
	 * this may be called from any thread. s_title wins over the JSON's "name", which wins over
	 * "nome". A JSON with its own header_title_color is styled from that JSON; otherwise the app's
	 * "header2_title" style is used.
	 */
	public static void setTitleActionBar(final Activity a, final JSONObject json,
			final String s_title, final boolean isHome) {

		if (!isHome) {

			if (json != null || s_title != null) {

				Runnable showTitle = new Runnable() {

					@Override
					public void run() {

						try {
							((ActionBarActivity) a).getSupportActionBar()
									.setDisplayShowTitleEnabled(false);

							TextView title = (TextView) a
									.findViewById(R.id.title_action_bar);

							if (s_title != null) {
								title.setText(s_title);
							} else {
								if (json.has("name")) {
									title.setText(json
											.optString("name"));
								} else {
									title.setText(json
											.optString("nome"));
								}
							}

							JSONObject style = json.optJSONObject("style");

							if (style != null
									&& style.has("header_title_color")) {

								setFont(a, json, title, "header_title", true,
										false);
							} else {
								setFont(a, null, title, "header2_title", true, false);
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};

				if (a.getMainLooper() != null) {
					Handler h = new Handler(a.getMainLooper());
					h.postDelayed(showTitle, 20);
				}
			}

		}

	}

	/**
	 * Clears the custom action bar title on the UI thread.
	 */
	public static void resetTextActionBar(final Activity a) {

		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				TextView tv = (TextView) a.findViewById(R.id.title_action_bar);
				tv.setText(new String());

			}
		});

	}

	/**
	 * Picks the header style key and an image-size suffix, then applies them. A page JSON with its
	 * own style on a phone uses the home header key; otherwise the app JSON is used with the home
	 * or page key. Tablets use the tablet header keys.
	 */
	private static void setBackgroundActionBar(final Activity a,
			boolean isHome, final OnJobCompleteListener listener,
			JSONObject jInfos) {

		final String mainHeaderKey;

		if (jInfos != null && jInfos.has("style") && !isTablet(a)) {
			mainHeaderKey = a.getResources().getString(
					R.string.HOME_HEADER_KEY);
		} else {
			jInfos = AppsBuilderApplication.getJsonApp(a);
			if (isHome)
				mainHeaderKey = a.getResources().getString(
						R.string.HOME_HEADER_KEY);

			else
				mainHeaderKey = a.getResources().getString(
						R.string.PAGE_HEADER_KEY);
		}

		int screenOrientation = getScreenOrientation(a);

		DisplayMetrics displayMetrics = new DisplayMetrics();

		a.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		final int widthPixels = displayMetrics.widthPixels;

		String imgHeaderKey;
		String header;

		if (isTablet(a)) {

			if (isHome)
				header = a.getResources().getString(
						R.string.TABLET_HOME_HEADER_KEY);
			else
				header = a.getResources().getString(
						R.string.TABLET_PAGE_HEADER_KEY);

		} else
			header = mainHeaderKey;

		// Landscape widths up to 640 px use "_480", up to 840 px "_1334", and wider "_2208". So a
		// 720 px landscape phone reads "<header>_1334_bgimg".
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {

			if (widthPixels <= 640) {
				imgHeaderKey = header + "_480";
			} else if (widthPixels <= 840) {
				imgHeaderKey = header + "_1334";
			} else
				imgHeaderKey = header + "_2208";

		} else {

			// Portrait uses "_1334" only when the device is really a tablet and wider than 480 px;
			// everything else uses "_320".
			if (widthPixels <= 480 || !isReallyTablet(a))
				imgHeaderKey = header + "_320";
			else
				imgHeaderKey = header + "_1334";
		}

		try {

			JSONObject style = jInfos.optJSONObject("style");

			prepareBackgroundActionBar(a, widthPixels, style, isHome,
					imgHeaderKey, header, listener);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Prepares a fragment's screen. It inflates the loading stub, shows the fragment loader while
	 * the fragment's menu is visible, and shows progress_layout. It then applies backgrounds and
	 * banners when jInfos is given, and finally ads. f must be an AppsBuilderFragment; a cast
	 * failure is caught and only skips the loader step.
	 */
	public static void prepareBackgroundLayout(View view, Activity a,
			JSONObject jInfos, boolean home,
			OnJobCompleteListener onJobCompleteListener, boolean noImage,
			Fragment f) {

		try {
			ViewStub loadingView = (ViewStub) a.findViewById(R.id.loading);

			if (loadingView != null)
				loadingView.inflate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			if (((AppsBuilderFragment) f).isMenuVisible()) {

				setLayoutLoading(a, a.findViewById(android.R.id.content),
						R.id.progress_layout_fragment, R.id.progress_fragment,
						jInfos);
				showFragmentLoadingAnimation(a.findViewById(android.R.id.content));
			}
			
			
			showFragmentContentAnimation(view);
		} catch (Exception e) {
			
			
			e.printStackTrace();
			
		}

		if (jInfos != null) {

			final JSONObject layoutoption = jInfos
					.optJSONObject("layoutoption");

			setBackgrounds(a, view, R.id.bg, home, layoutoption,
					onJobCompleteListener, noImage, f, jInfos);

		}

		setAdv(a, view);

	}

	/**
	 * Chooses a background key from the screen size and orientation and applies it, loading
	 * banners on phones. On tablets the key is "<tablet key>_landscape" or "_portrait".
	 */
	public static void setBackgrounds(final Activity a, View view, int id,
			boolean home, JSONObject layoutoption,
			OnJobCompleteListener onJobCompleteListener, boolean noImage,
			Fragment f, JSONObject jInfos) {

		String mainBgKey;

		if (jInfos != null && jInfos.has("style")) {
			mainBgKey = a.getString(R.string.HOME_BACKGROUNDS_KEY);
		} else {
			jInfos = AppsBuilderApplication.getJsonApp(a);

			if (home)
				mainBgKey = a.getString(R.string.HOME_BACKGROUNDS_KEY);
			else
				mainBgKey = a.getString(R.string.PAGE_BACKGROUNDS_KEY);
		}

		int screenOrientation = getScreenOrientation(a);

		DisplayMetrics displayMetrics = new DisplayMetrics();

		a.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int widthPixels = displayMetrics.widthPixels;
		int heightPixels = displayMetrics.heightPixels;

		String imgOrientationKey;

		if (isTablet(a)) {

			if (home)
				mainBgKey = a.getString(R.string.TABLET_HOME_BACKGROUNDS_KEY);
			else
				mainBgKey = a.getString(R.string.TABLET_PAGE_BACKGROUNDS_KEY);

			if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
				imgOrientationKey = mainBgKey + "_landscape";
			else
				imgOrientationKey = mainBgKey + "_portrait";

		} else {

			if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				String imgBgKey = "";
				// Phones add "2" to the key for larger screens: landscape wider than 480 px, or
				// portrait taller than 800 px. A 1080x1920 portrait phone uses
				// "<key>_menu_portrait2".
				if (widthPixels <= 480) {
					imgBgKey = "";
				} else {
					imgBgKey = "2";
				}

				imgOrientationKey = mainBgKey + "_menu_landscape" + imgBgKey;

			} else {
				String imgBgKey = "";
				if (heightPixels <= 800) {
					imgBgKey = "";
				} else {
					imgBgKey = "2";
				}
				imgOrientationKey = mainBgKey + "_menu_portrait" + imgBgKey;

			}
		}
		try {

			JSONObject style = jInfos.optJSONObject("style");

			if (!isTablet(a)) {

				RelativeLayout bannerLayout = (RelativeLayout) view
						.findViewById(R.id.banner);
				if (bannerLayout != null && layoutoption != null)
					setBanners(a, view, layoutoption, f);

			} else {
				// Tablets show no banners here and tell the fragment straight away that banners
				// are done.
				if (f != null)
					((AppsBuilderFragment) f).setBannerLoad();
			}

			if (view != null)
				prepareBackground(view, a, widthPixels, style, id, mainBgKey,
						imgOrientationKey, onJobCompleteListener, noImage);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Builds the banner strip after the view is laid out, since web banners size themselves from
	 * view.getHeight. Items come from the "portrait" or "landscape" array of layoutoption.banners.
	 * Image items load through Volley and are scaled to screen width. "text" items are Base64
	 * HTML, and "web" items load a URL with the app headers. If any item is an image, the row goes
	 * into the paging scroll view; otherwise it goes into the static container.
	 */
	public static void setBanners(final Activity a, final View view,
			JSONObject layoutoption, final Fragment fragment) {

		try {

			final JSONObject banners = layoutoption.optJSONObject("banners");

			view.post(new Runnable() {

				@Override
				public void run() {

					JSONArray bannerItems = null;
					boolean imageBanner = false;
					boolean shadow = false;

					if (banners != null) {

						shadow = banners.optBoolean("shadow", false);

						int orientation = a.getResources()
								.getConfiguration().orientation;

						if (orientation == Configuration.ORIENTATION_PORTRAIT)
							bannerItems = banners.optJSONArray("portrait");
						else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
							bannerItems = banners.optJSONArray("landscape");
					}

					if (bannerItems != null && bannerItems.length() > 0) {

						LinearLayout l = new LinearLayout(a);
						l.setOrientation(LinearLayout.HORIZONTAL);
						l.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));

						final LinearLayout bannerIndicator = (LinearLayout) view
								.findViewById(R.id.banner_indicator);

						bannerIndicator.setVisibility(View.GONE);

						if (hasHoneycomb()) {
							LayoutTransition lt = new LayoutTransition();
							lt.setDuration(a.getResources().getInteger(
									android.R.integer.config_shortAnimTime));
							if (hasJellyBean())
								lt.enableTransitionType(LayoutTransition.CHANGING);

							l.setLayoutTransition(lt);
						}

						if (bannerItems.length() == 0) {
							if (fragment != null)
								((AppsBuilderFragment) fragment).setBannerLoad();
						} else {

							for (int x = 0; x < bannerItems.length(); x++) {

								LayoutInflater inflater = a.getLayoutInflater();

								View item = inflater.inflate(
										R.layout.banneritem, l, false);

								l.addView(item);

								item.setClickable(true);

								JSONObject bannerItem;

								try {
									bannerItem = (JSONObject) bannerItems
											.get(x);
								} catch (Exception e) {
									e.printStackTrace();
									bannerItem = null;
								}

								if (bannerItem != null) {
									String type = bannerItem.optString("type",
											"image");

									// Items without a "type" are treated as images.
									if (type.equalsIgnoreCase("image")) {

										imageBanner = true;

										final ImageView image = (ImageView) item
												.findViewById(R.id.bannerImage);

										image.setVisibility(View.VISIBLE);

										if (shadow)
											item.findViewById(R.id.bannerShadow)
													.setVisibility(View.VISIBLE);

										final String url = bannerItem
												.optString("url");

										if (!TextUtils.isEmpty(url)) {

											bannerIndicator
													.setVisibility(View.VISIBLE);

											AppsBuilderApplication.getImageLoader(a).get(
													url,
													new ImageLoader.ImageListener() {

														@Override
														public void onErrorResponse(
																VolleyError error) {
														}

														@Override
														public void onResponse(
																final ImageLoader.ImageContainer response,
																boolean isImmediate) {

															if (response
																	.getBitmap() != null) {

																Bitmap b = response
																		.getBitmap();

																Display display = ((WindowManager) a
																		.getSystemService(Context.WINDOW_SERVICE))
																		.getDefaultDisplay();
																DisplayMetrics displayMetrics = new DisplayMetrics();
																display.getMetrics(displayMetrics);

																a.getWindowManager()
																		.getDefaultDisplay()
																		.getMetrics(
																				displayMetrics);
																int width = displayMetrics.widthPixels;

																// Scales to the full screen width and keeps the
																// aspect ratio: a 640x200 image on a 1080 px screen
																// becomes 1080x337.
																Bitmap b2 = resizeBitmap(
																		b,
																		width);

																final BitmapDrawable bmd = new BitmapDrawable(
																		a.getResources(),
																		b2);

																image.post(new Runnable() {

																	@Override
																	public void run() {

																		// On API 16+ the banner also fades in; older devices
																		// set it without animation.
																		if (hasJellyBean()) {

																			image.setBackground(bmd);
																			showContentAnimation(
																					a,
																					image,
																					null);
																		} else
																			image.setBackgroundDrawable(bmd);

																		if (fragment != null
																				&& fragment instanceof AppsBuilderFragment)

																			((AppsBuilderFragment) fragment)
																					.setBannerLoad();

																	}
																});

															}

														}
													});

										}
									} else {
										AppsBuilderApplication app = ((AppsBuilderApplication) a
												.getApplication());

										WebView mWebView = (WebView) item
												.findViewById(R.id.bannerWebView);

										mWebView.setVisibility(View.VISIBLE);

										Utilities.setWebViewOptions(a, a, mWebView, null, null);

										// A web banner's height is a percentage of the host view:
										// the default 20 on a 500 px view gives 100 px.
										int height = (bannerItem.optInt(
												"height", 20) * view
												.getHeight()) / 100;

										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
												view.getWidth(), height);

										item.setLayoutParams(params);

										if (type.equalsIgnoreCase("text")) {
											String content = bannerItem
													.optString("txt");

											if (!TextUtils.isEmpty(content)) {

												bannerIndicator
														.setVisibility(View.VISIBLE);

												String html = new String(
														Base64.decode(content,
																Base64.DEFAULT));

												mWebView.loadDataWithBaseURL(
														app.getServer(),
														html,
														"text/html", "utf-8",
														null);
												mWebView.clearHistory();
											}
										} else if (type.equalsIgnoreCase("web")) {

											String realUrl = bannerItem
													.optString("url");

											if (!TextUtils.isEmpty(realUrl)) {
												bannerIndicator
														.setVisibility(View.VISIBLE);
												if (realUrl.startsWith("/"))
													realUrl = app.getServer()
															+ realUrl;

												if (Uri.parse(realUrl)
														.isRelative())
													realUrl = "http://"
															+ realUrl;

												mWebView.loadUrl(
														realUrl,
														Utilities
																.getGenericAppsBuilderHeaders(
																		a, false));
											}

										}
										
										if(fragment!=null)
											((AppsBuilderFragment)fragment).setBannerLoad();

									}

								}

							}

							ViewGroup s;

							if (imageBanner) {
								s = (ViewPagerCompatHorizontalScrollView) view
										.findViewById(R.id.banner_scroll);

								((ViewPagerCompatHorizontalScrollView) s)
										.setBanner(true);

								if (bannerItems.length() > 1) {
									// TimerTask runs on the timer's own thread, so the swipe is
									// posted back to the view. The first swipe comes after 3 s and
									// then one every 5 s, only when there is more than one banner.
									Timer swipeTimer = new Timer();

									final ViewGroup group = s;

									TimerTask swipeTask = new TimerTask() {

										@Override
										public void run() {

											view.post(new Runnable() {

												@Override
												public void run() {
													((ViewPagerCompatHorizontalScrollView) group)
															.animation();

												}
											});

										}
									};

									swipeTimer.schedule(swipeTask,
											3 * 1000, 5 * 1000);
								}

								((ViewPagerCompatHorizontalScrollView) s)
										.setPageIndicator(
												bannerIndicator,
												bannerItems.length());

								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.WRAP_CONTENT);

								params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

								s.setLayoutParams(params);

								s.setVisibility(View.VISIBLE);

							} else {
								s = (ViewGroup) view
										.findViewById(R.id.banner_static);

								s.setVisibility(View.VISIBLE);
							}

							// The built row goes into whichever container was chosen above, and
							// the fragment is told that banners are loaded.
							s.addView(l);

							if (fragment != null)

								((AppsBuilderFragment) fragment).setBannerLoad();
						}

					} else if (fragment != null) {
						((AppsBuilderFragment) fragment).setBannerLoad();
					}

				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Chooses the action bar home icon. Popups use "tablet_header_close_img". Otherwise tablets
	 * get the "tablet_" prefix, fixed-menu layouts use "header_menu_img", and every non-home
	 * screen uses "header2_back_img". With native buttons, a built-in drawable matching the key is
	 * used; otherwise the icon is downloaded and scaled to the action bar height. The title is set
	 * in every branch.
	 */
	public static void setIconTitleActionBar(final Activity a, boolean isHome,
			final JSONObject json) {

		if (((ActionBarActivity) a).getSupportActionBar() != null) {

			try {
				JSONObject style = AppsBuilderApplication.getJsonApp(a)
						.optJSONObject("style");

				String sIconKey = new String();

				boolean useNativeButtons = false;

				if (style.has("native_buttons")) {
					JSONObject nativeButtons = style
							.optJSONObject("native_buttons");
					if (nativeButtons != null)
						useNativeButtons = nativeButtons.optBoolean("android",
								false);
				}

				if (isPopupActivity(a))
					sIconKey = "tablet_header_close_img";
				else {

					AppsBuilderApplication app = ((AppsBuilderApplication) a
							.getApplication());

					if (isTablet(a))
						sIconKey = "tablet_";

					if (app.isAppLayoutFixedMenu()) {
						sIconKey += "header_menu_img";
					} else {

						((ActionBarActivity) a).getSupportActionBar().setLogo(
								R.drawable.icn_dummy);

						if (!isHome && (!app.isAppLayoutTab() || !isHome))
							sIconKey += "header2_back_img";
					}

				}

				final String menuIcon = style.optString(sIconKey, null);

				// No icon and no native buttons turns off the home button, and only the title is
				// set.
				if (menuIcon == null && !useNativeButtons) {

					((ActionBarActivity) a).getSupportActionBar()
							.setHomeButtonEnabled(false);

					setTitleActionBar(a, json, isHome);
				} else {
					((ActionBarActivity) a).getSupportActionBar()
							.setHomeButtonEnabled(true);

					if (useNativeButtons) {

						if (sIconKey.contains("header_menu_img"))
							((ActionBarActivity) a).getSupportActionBar()
									.setLogo(R.drawable.icn_default_menu);
						else if (sIconKey.contains("header2_back_img"))
							((ActionBarActivity) a).getSupportActionBar()
									.setLogo(R.drawable.icn_default_back);
						else if (sIconKey.contains("tablet_header_close_img"))
							((ActionBarActivity) a).getSupportActionBar()
									.setLogo(R.drawable.icn_close);
						else
							((ActionBarActivity) a).getSupportActionBar()
									.setHomeButtonEnabled(false);

						setTitleActionBar(a, json, isHome);

					} else {

						ImageRequest imageRequest = new ImageRequest(menuIcon,
								new Response.Listener<Bitmap>() {

									@Override
									public void onResponse(Bitmap b) {

										final BitmapDrawable bmd = getMenuIconDrawableForActionBar(a, b);

										((ActionBarActivity) a)
												.getSupportActionBar()
												.setLogo(bmd);

										setTitleActionBar(a, json, isHome);

									}
								}, 0, 0, null, null);

						AppsBuilderApplication.addImageRequest(a, imageRequest);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Scales the bitmap to the screen width, keeping its aspect ratio.
	 */
	public static BitmapDrawable getIconDrawableForActionBar(Activity a,
			Bitmap b) {

		Display display = ((WindowManager) a
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		Bitmap b2 = resizeBitmap(b, width);

		final BitmapDrawable bmd = new BitmapDrawable(a.getResources(), b2);

		return bmd;
	}

	/**
	 * Scales the bitmap to the action bar height. A 96x96 icon with a 56 px bar becomes 56x56.
	 * resizeBitmapHeight recycles the input bitmap.
	 */
	public static BitmapDrawable getMenuIconDrawableForActionBar(Activity a,
			Bitmap b) {

		int actionBarHeight = getActionBarHeight(a);
		Bitmap b2 = resizeBitmapHeight(b, actionBarHeight);

		final BitmapDrawable bmd = new BitmapDrawable(a.getResources(), b2);

		return bmd;
	}

	/**
	 * A popup activity is one started with the "tabletContent" extra set to true.
	 */
	public static boolean isPopupActivity(Activity a) {
		return a.getIntent().getBooleanExtra("tabletContent", false);
	}

	/**
	 * A null style reports success at once. Otherwise the header color or gradient is applied
	 * first. If "<imgHeaderKey>_bgimg" exists, the image is downloaded, scaled to the action bar
	 * height and replaces the color, and the listener is called after that.
	 */
	private static void prepareBackgroundActionBar(final Activity a,
			final int widthPixels, JSONObject style, boolean isHome,
			String imgHeaderKey, final String mainHeaderKey,
			final OnJobCompleteListener listener) {

		if (style == null) {
			if (listener != null)
				listener.callback(ABResult.SUCCESS);
		} else {

			String background = style.optString(imgHeaderKey + "_bgimg", null);

			Drawable bgcolor = getDrawableColor(style, mainHeaderKey);

			((ActionBarActivity) a)
					.getSupportActionBar()
					.setBackgroundDrawable(bgcolor);

			if (background == null) {

				if (listener != null)
					listener.callback(ABResult.SUCCESS);
			} else {
				ImageRequest imageRequest = new ImageRequest(background,
						new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap b) {

								final BitmapDrawable bmd = getMenuIconDrawableForActionBar(a, b);

								((ActionBarActivity) a).getSupportActionBar()
										.setDisplayShowTitleEnabled(true);

								((ActionBarActivity) a)
										.getSupportActionBar()
										.setBackgroundDrawable(bmd);

								((ActionBarActivity) a).getSupportActionBar()
										.setDisplayShowTitleEnabled(false);

								if (listener != null)
									listener.callback(ABResult.SUCCESS);

							}
						}, 0, 0, null, null);
				AppsBuilderApplication.addImageRequest(a, imageRequest);

			}
		}
	}

	/**
	 * Returns the first entry of "colors" at full alpha, or 0 when the array or its first entry is
	 * missing.
	 */
	private static int getFirstColorOfGradient(JSONObject gradientJson) {

		JSONArray array = gradientJson.optJSONArray("colors");

		int color = 0;

		try {
			color = getFlatColor(array.getString(0), 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return color;
	}

	/**
	 * Returns a rectangle PaintDrawable whose shader factory builds the gradient at the size of
	 * the drawable's bounds. It reads "type", "colors", "positions" and "direction". An entry that
	 * cannot be read stays 0. A missing array is caught and leaves a plain PaintDrawable.
	 */
	private static Drawable getGradientDrawable(JSONObject gradientJson) {

		PaintDrawable gradientDrawable = new PaintDrawable();

		try {
			final String gradientType = gradientJson.optString("type");

			final JSONArray gradientColors = gradientJson.optJSONArray("colors");

			final JSONArray gradientPosition = gradientJson
					.optJSONArray("positions");

			final String gradientDirection = gradientJson
					.optString("direction");

			int[] colorsList = new int[gradientColors.length()];

			for (int i = 0; i < gradientColors.length(); i++)
				try {
					colorsList[i] = getFlatColor(gradientColors.getString(i), 1);
				} catch (JSONException e) {

					e.printStackTrace();
				}

			float[] colorsPosition = new float[gradientPosition.length()];

			for (int i = 0; i < gradientPosition.length(); i++)
				try {
					colorsPosition[i] = (float) gradientPosition.getDouble(i);
				} catch (JSONException e) {

					e.printStackTrace();
				}

			ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {

				@Override
				@SuppressLint("NewApi")
				public Shader resize(int width, int height) {

					// The direction names where the gradient ends: "bottom" runs from (0,0) to
					// (0,h), "left" from (w,0) to (0,0), "right top" from (0,h) to (w,0). An
					// unknown direction leaves every point at 0.
					int startX = 0, startY = 0, stopX = 0, stopY = 0;

					if (gradientDirection.equals("left bottom")
							|| gradientDirection.equals("bottom left")) {
						startX = width;
						startY = 0;
						stopX = 0;
						stopY = height;

					} else if (gradientDirection.equals("bottom")) {
						startX = 0;
						startY = 0;
						stopX = 0;
						stopY = height;

					} else if (gradientDirection.equals("right bottom")
							|| gradientDirection.equals("bottom right")) {
						startX = 0;
						startY = 0;
						stopX = width;
						stopY = height;

					} else if (gradientDirection.equals("left")) {
						startX = width;
						startY = 0;
						stopX = 0;
						stopY = 0;

					} else if (gradientDirection.equals("right")) {
						startX = 0;
						startY = 0;
						stopX = width;
						stopY = 0;

					} else if (gradientDirection.equals("left top")
							|| gradientDirection.equals("top left")) {
						startX = width;
						startY = height;
						stopX = 0;
						stopY = 0;

					} else if (gradientDirection.equals("top")) {
						startX = 0;
						startY = height;
						stopX = 0;
						stopY = 0;

					} else if (gradientDirection.equals("right top")
							|| gradientDirection.equals("top right")) {
						startX = 0;
						startY = height;
						stopX = width;
						stopY = 0;

					}

					Shader gradient = null;

					try {
						if (gradientType.equals("linear"))
							gradient = new LinearGradient(startX, startY,
									stopX, stopY, colorsList, colorsPosition,
									Shader.TileMode.CLAMP);
						else if (gradientType.equals("radial"))
							gradient = new RadialGradient(0, 0, width,
									colorsList, colorsPosition,
									Shader.TileMode.CLAMP);
					} catch (Exception ex) {
						ex.printStackTrace();
						// The gradient constructors throw when there are fewer than two colors or
						// the positions array is a different length. Such input ends up with a
						// plain Shader.
						gradient = new Shader();
					}

					return gradient;
				}
			};

			gradientDrawable.setShape(new RectShape());
			gradientDrawable.setShaderFactory(sf);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return gradientDrawable;

	}

	/**
	 * Applies a container background on the view's next frame. It uses the "bg" color key and
	 * looks for the image under "_bgimg", since the orientation key is empty. A null style falls
	 * back to the app style.
	 */
	public static void prepareContainerBackground(Activity a, final View view,
			final int containerId, JSONObject style,
			final OnJobCompleteListener onJobCompleteListener,
			final boolean noImage) {

		if (a != null) {
			if (style == null) {
				AppsBuilderApplication application = ((AppsBuilderApplication) a
						.getApplication());
				style = AppsBuilderApplication.getJsonApp(a)
						.optJSONObject("style");

			}

			final JSONObject jStyle = style;

			view.post(new Runnable() {

				@Override
				public void run() {
					prepareBackground(view, a, -1, jStyle, containerId, "bg",
							new String(), onJobCompleteListener, noImage);

				}
			});
		}

	}

	/**
	 * Finds the target child by id. Unless noImage is set, it downloads
	 * "<imgOrientationKey>_bgimg", scales it to width and sets it as the background. Otherwise it
	 * sets the color drawable from mainBgKey. The listener hears SUCCESS even when the download
	 * fails. If the target view is missing, nothing happens and the listener is not called.
	 */
	private static void prepareBackground(View view, final Activity a,
			final int width, JSONObject style, final int id,
			String mainBgKey, String imgOrientationKey,
			final OnJobCompleteListener onJobCompleteListener,
			final boolean noImage) {

		try {
			AppsBuilderApplication application = ((AppsBuilderApplication) a
					.getApplication());

			View v = view.findViewById(id);

			if (v != null) {
				String img = style
						.optString(imgOrientationKey + "_bgimg", null);

				if (img != null && !noImage) {

					ImageRequest imageRequest = new ImageRequest(img,
							new Response.Listener<Bitmap>() {
								@SuppressWarnings("deprecation")
								@Override
								public void onResponse(Bitmap b) {

									Bitmap bitmapResize = resizeBitmap(b,
											width);
									final BitmapDrawable bmd = new BitmapDrawable(
											a.getResources(), bitmapResize);

									v.post(new Runnable() {

										@Override
										public void run() {

											if (hasJellyBean()) {
												v.setBackground(bmd);

											} else
												v.setBackgroundDrawable(bmd);

											if (onJobCompleteListener != null)
												onJobCompleteListener
														.callback(ABResult.SUCCESS);
										}
									});

								}
							}, 0, 0, null, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									if (onJobCompleteListener != null)
										onJobCompleteListener
												.callback(ABResult.SUCCESS);
								}
							});
					AppsBuilderApplication.addImageRequest(a, imageRequest);

				} else {
					Drawable drawableBgColor = getDrawableColor(style,
							mainBgKey);

					v.post(new Runnable() {

						@SuppressWarnings("deprecation")
						@Override
						public void run() {

							if (hasJellyBean())

								v.setBackground(drawableBgColor);

							else
								v.setBackgroundDrawable(drawableBgColor);

							if (onJobCompleteListener != null)
								onJobCompleteListener
										.callback(ABResult.SUCCESS);

						}
					});
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fits the width first, then shrinks by height if still too tall. A 1000x800 image fitted to
	 * 500x300 becomes 500x400, then 375x300.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap resizeBitmap(Bitmap img, int width, int height) {

		if (img == null)
			return null;

		Bitmap b = resizeBitmap(img, width);

		if (b.getHeight() > height)
			b = resizeBitmapHeight(b, height);

		return b;
	}

	/**
	 * Scales both axes by height/h. The input is recycled whenever a new bitmap was made, so
	 * callers must not use img afterwards. If createBitmap hands back the same object, it is kept.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap resizeBitmapHeight(Bitmap img, int height) {

		if (img == null)
			return null;

		Bitmap resizedBitmap = null;
		try {
			try {
				int w = img.getWidth();
				int h = img.getHeight();

				float factor = (float) height / h;

				Matrix matrix = new Matrix();
				matrix.postScale(factor, factor);
				resizedBitmap = Bitmap.createBitmap(img, 0, 0, w, h, matrix,
						true);

			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			}
		} finally {

			if (img != resizedBitmap)
				img.recycle();
		}

		return resizedBitmap;

	}

	/**
	 * Scales to width and keeps the aspect ratio: a 400x300 image to width 200 gives 200x150. The
	 * input is not recycled. An invalid size is logged and gives null.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap resizeBitmap(Bitmap img, int width) {

		if (img == null)
			return null;

		Bitmap resizedBitmap = null;
		try {

			try {
				int w = img.getWidth();
				int h = img.getHeight();

				float scaleFactor = (float) width / w;
				int scaledHeight = (int) (h * scaleFactor);
				resizedBitmap = Bitmap.createScaledBitmap(img, width,
						scaledHeight, true);

			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		} finally {

		}

		return resizedBitmap;

	}

	public static void startActivity(Activity a, Intent i, boolean noHistory,
			boolean forceFinish, int animIn, int animOut, int requestCode) {
		startActivity(a, i, noHistory, forceFinish, true, animIn, animOut,
				requestCode);
	}

	public static void startActivity(Activity a, Intent i, boolean noHistory,
			boolean forceFinish) {
		startActivity(a, i, noHistory, forceFinish, true, 0, 0, 0);
	}

	/**
	 * Stores the in and out animation ids as extras and applies the transition after launching.
	 * Explicit ids win. Otherwise openAnimation stores push_right ids and plays push_left ones,
	 * and false uses fades. A non-zero requestCode starts the activity for a result, and history
	 * is then never cleared.
	 */
	public static void startActivity(Activity a, Intent i, boolean noHistory,
			boolean forceFinish, boolean openAnimation, int animIn,
			int animOut, int requestCode) {

		i.putExtra("animationOut", animOut != 0 ? animOut : openAnimation ? R.anim.push_right_out
				: R.anim.fade_out);

		i.putExtra("animationIn", animIn != 0 ? animIn : openAnimation ? R.anim.push_right_in
				: R.anim.fade_in);


		if (requestCode != 0) {
			a.startActivityForResult(i, requestCode);
			a.overridePendingTransition(animIn != 0 ? animIn : openAnimation ? R.anim.push_left_in
					: R.anim.fade_in,
					animOut != 0 ? animOut : openAnimation ? R.anim.push_left_out
							: R.anim.fade_out);

		} else {
			a.startActivity(i);
			a.overridePendingTransition(animIn != 0 ? animIn : openAnimation ? R.anim.push_left_in
					: R.anim.fade_in,
					animOut != 0 ? animOut : openAnimation ? R.anim.push_left_out
							: R.anim.fade_out);
			if (noHistory)
				clearHistory(a, forceFinish);

		}

	}

	/**
	 * Finishes the current activity unless the app uses a fixed-menu or tab layout; forceFinish
	 * finishes it anyway.
	 */
	public static void clearHistory(Activity a, boolean forceFinish) {

		AppsBuilderApplication app = ((AppsBuilderApplication) a
				.getApplication());

		if (forceFinish || (!app.isAppLayoutFixedMenu() && !app.isAppLayoutTab()))
			a.finish();

	}

	/**
	 * Closing through onBackPressed lets the activity's own back handling run.
	 */
	public static void finishActivity(Activity a) {

		a.onBackPressed();

	}

	/**
	 * Adds an ad on the UI thread unless the app's "adv" flag is something other than "true".
	 * advoption.native.android gives the type and id, and "position" picks the top or bottom
	 * container. "admob" loads a banner with the current location, "inmobi" adds nothing, and any
	 * other type treats id as a URL loaded into a 48 dp WebView.
	 */
	public static void setAdv(final Activity a, final View view) {
		if (view != null) {

			a.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						AppsBuilderApplication application = ((AppsBuilderApplication) a
								.getApplication());
						JSONObject infos = AppsBuilderApplication
								.getJsonApp(a);

						if (infos.optString("adv", "true").equalsIgnoreCase(
								"true")) {
							JSONObject advoption = infos
									.optJSONObject("advoption");

							JSONObject android = null;

							if (advoption != null)
								android = advoption.optJSONObject("native")
										.optJSONObject("android");

							if (android != null) {
								String type = android.optString("type",
										"admob");
								String id = android.optString("id");

								final LinearLayout l;

								if (advoption.optString("position", "top")
										.equalsIgnoreCase("top"))
									l = (LinearLayout) view
											.findViewById(R.id.adv_header_container);
								else
									l = (LinearLayout) view
											.findViewById(R.id.adv_bottom_container);

								if (l != null) {
									if (type.equalsIgnoreCase("admob")) {
										AdView adView = new AdView(a);
										adView.setAdUnitId(id);

										adView.setAdSize(AdSize.BANNER);

										AdRequest request = new AdRequest.Builder()
												.setLocation(getLocation(a))
												.build();

										adView.loadAd(request);

										l.addView(adView);
									} else if (type.equalsIgnoreCase("inmobi")) {

									} else {

										WebView mWebView = new WebView(a);
										mWebView.setLayoutParams(new ViewGroup.LayoutParams(
												ViewGroup.LayoutParams.MATCH_PARENT,
												Utilities.getPixelsFromDips(a,
														48)));

										mWebView.setFocusable(true);

										mWebView.getSettings()
												.setJavaScriptEnabled(true);
										mWebView.getSettings()
												.setLoadsImagesAutomatically(
														true);
										mWebView.getSettings()
												.setBuiltInZoomControls(false);
										mWebView.getSettings()
												.setLightTouchEnabled(false);

										mWebView.getSettings()
												.setSupportZoom(false);
										mWebView.getSettings().setCacheMode(
												WebSettings.LOAD_NO_CACHE);

										mWebView.setEnabled(true);
										mWebView.setWebViewClient(new AppsBuilderWebClientAdv(
												a));

										mWebView.loadUrl(id);

										l.addView(mWebView);

										l.setVisibility(View.VISIBLE);

									}

								}

							}
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			});
		}
	}

	/**
	 * With Google Play services available, returns the location client's last location. Otherwise
	 * it reads the last known fixes of the enabled "network" and "gps" providers and merges them
	 * with the two-argument getLocation. Any exception gives null.
	 */
	public static Location getLocation(Context c) {

		Location loc = null;

		try {
			if (servicesConnected(c)) {

				loc = AppsBuilderApplication.getGoogleServicesLocationClient(c).getLastLocation();

			} else {
				Location gps = null;
				Location network = null;

				LocationManager locationManager = (LocationManager) c
						.getSystemService(Context.LOCATION_SERVICE);

				List<String> lista = locationManager.getProviders(true);

				if (lista.contains("network")) {

					network = locationManager
							.getLastKnownLocation("network");

				}

				if (lista.contains("gps")) {
					gps = locationManager.getLastKnownLocation("gps");
				}

				loc = getLocation(network, gps);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return loc;
	}

	/**
	 * Adds latitude, longitude and altitude headers when a location is known, creating the map if
	 * null is passed.
	 */
	public static HashMap<String, String> getHashMapLocation(Context c,
			HashMap<String, String> result) {

		if (result == null)
			result = new HashMap<String, String>();

		Location loc = getLocation(c);

		if (loc != null) {
			result.put("X-APPSBUILDER-LATITUDE",
					String.valueOf(loc.getLatitude()));
			result.put("X-APPSBUILDER-LONGITUDE",
					String.valueOf(loc.getLongitude()));
			result.put("X-APPSBUILDER-ALTITUDE",
					String.valueOf(loc.getAltitude()));
		}
		return result;

	}


	/**
	 * Fixes worse than 1000 m accuracy are discarded. GPS replaces network when its age, corrected
	 * by AppsBuilderExtra.gpsTimeDifference, is positive and under 5 minutes. GPS 2 minutes old
	 * beats network; GPS 10 minutes old leaves network, which may be null.
	 */
	public static Location getLocation(Location network, Location gps) {
		final long AGE_THRESHOLD = 300000;
		final float MAX_ACCURACY_METERS = 1000.0f;

		if (network != null) {
			if (network.hasAccuracy()) {
				float accuracy = network.getAccuracy();

				if (accuracy > MAX_ACCURACY_METERS) {
					network = null;
				}
			}
		}

		if (gps != null) {
			if (gps.hasAccuracy()) {
				float accuracy = gps.getAccuracy();

				if (accuracy > MAX_ACCURACY_METERS) {
					gps = null;
				}
			}
		}

		if (gps == null && network == null)
			return null;

		if (gps != null) {
			if (gps.getTime() - AppsBuilderExtra.gpsTimeDifference < System
					.currentTimeMillis()) {

				long diff = System.currentTimeMillis()
						- (gps.getTime() - AppsBuilderExtra.gpsTimeDifference);
				if (diff < AGE_THRESHOLD)
					network = gps;

			}
		}

		return network;

	}

	/**
	 * Returns true only when GooglePlayServicesUtil reports SUCCESS; any error counts as
	 * unavailable.
	 */
	public static boolean servicesConnected(Context c) {

		boolean connected = false;

		try {

			// Check that Google Play services is available
			int resultCode = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(c);
			// If Google Play services is available

			if (ConnectionResult.SUCCESS == resultCode)
				connected = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return connected;
	}

	/**
	 * A touch counts as outside when it lies more than the window touch slop beyond the decor
	 * view's edges.
	 */
	@SuppressLint("NewApi")
	public static boolean isPopupTouchOutOfBounds(Activity a, MotionEvent event) {

		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(a).getScaledWindowTouchSlop();
		final View decorView = a.getWindow().getDecorView();

		return (x < -slop) || (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	/**
	 * Swaps two views on the UI thread; either may be null. Before API 11 it just changes
	 * visibility. Later it fades showView in from 0. hideView fades out and then becomes INVISIBLE
	 * with its alpha reset to 1, so later showing it needs no alpha fix.
	 */
	public static void showContentAnimation(final Activity a,
			final View showView, final View hideView) {

		if (a != null) {
			a.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!Utilities.hasHoneycomb()) {

						if (hideView != null)
							hideView.setVisibility(View.GONE);

						if (showView != null)
							showView.setVisibility(View.VISIBLE);
					} else {
						int animationDuration = a.getResources()
								.getInteger(
										android.R.integer.config_longAnimTime);

						if (showView != null) {

							showView.setAlpha(0f);
							showView.setVisibility(View.VISIBLE);

							showView
									.animate()
									.alpha(1f)
									.setDuration(animationDuration)
									.setListener(null);
						}

						if (hideView != null)

							hideView.animate()
									.alpha(0f)
									.setDuration(animationDuration)
									.setListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(
												Animator animation) {
											hideView.setVisibility(View.INVISIBLE);
											hideView.setAlpha(1f);

										}
									});
					}

				}
			});
		}

	}

	/**
	 * Sets up a WebView with JavaScript, zoom without on-screen controls, DOM and database
	 * storage, and geolocation. option.autoscaling set to true turns off the wide viewport;
	 * anything else, or a null option, turns it on. Client and chrome client are set only when a
	 * callback fragment is given.
	 */
	public static void setWebViewOptions(Activity a, Activity chromeClientActivity, WebView mWebView,
			Fragment callback, final JSONObject option) {

		mWebView.setFocusable(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setLightTouchEnabled(true);

		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setAllowFileAccess(true);

		if (option != null) {
			try {
				if (option.optBoolean("autoscaling"))
					mWebView.getSettings().setUseWideViewPort(false);
				else
					mWebView.getSettings().setUseWideViewPort(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			mWebView.getSettings().setUseWideViewPort(true);

		if (hasHoneycomb())
			mWebView.getSettings().setDisplayZoomControls(false);


		if (hasFroyo())
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		mWebView.getSettings().setSaveFormData(true);
		mWebView.getSettings().setSavePassword(true);
		
		
		
		mWebView.getSettings().setGeolocationEnabled(true);
		
		mWebView.getSettings().setLoadWithOverviewMode(true);
		

		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		if (callback != null) {
			mWebView.setWebViewClient(new AppsBuilderWebClient(a, callback));
			mWebView.setWebChromeClient(new AppsBuilderWebChromeClient(chromeClientActivity, callback));
		}

		// Requests focus on touch down and up, and returns false so the WebView still handles the
		// event itself.
		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

	}

	/**
	 * Rewrites the shared app JSON's category list for tab layouts. With more than five categories
	 * it keeps the first four and groups the rest under a "more" entry: seven categories become
	 * four tabs plus "more" with three children. Five or fewer are left unchanged.
	 */
	public static void prepareCategoriesToTab(Activity a) {

		AppsBuilderApplication application = ((AppsBuilderApplication) a
				.getApplication());

		JSONObject infos = AppsBuilderApplication.getJsonApp(a);

		JSONArray tabcategories = new JSONArray();

		try {

			JSONArray categories = infos.getJSONArray("categories");

			String optionimg = infos
					.getJSONObject("style").optString(
							"moreimg", "");

			if (categories.length() > 5) {
				// keep the first four categories and group the rest under a
				// fifth "more" entry

				for (int i = 0; i < categories.length() && i < 4; i++) {
					tabcategories.put(categories.get(i));

				}

				JSONArray morechilds = new JSONArray();

				for (int i = 4; i < categories.length(); i++) {
					morechilds.put(categories.get(i));
				}

				// The "more" entry has the keys a real category has, and its non-empty "child"
				// array makes getFragment open it as a category list.
				JSONObject more = new JSONObject();

				more.put("nome", "more");
				more.put("descrizione", "");
				more.put("img", optionimg);
				more.put("imgsize", "60");
				more.put("layout", "list");

				more.put("option", new JSONObject());
				more.put("layoutoption", new JSONObject());
				more.put("pageoption", new JSONObject());

				more.put("child", morechilds);

				tabcategories.put(more);

			} else {

				for (int i = 0; i < categories.length(); i++) {
					tabcategories.put(categories.get(i));
				}
			}

			AppsBuilderApplication.getJsonApp(a).put("categories", tabcategories);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns the MediaStore URI for the file. If rows already exist for its path, the id in each
	 * row's first column is used and the last one wins; otherwise a new row is inserted. The
	 * bucket id is the hashCode of the lower-cased parent path.
	 */
	@SuppressWarnings("deprecation")
	public static Uri exportMediaInGallery(Context context, File file,
			String title, String description, long dateTaken, int orientation,
			Location loc) {
		ContentValues cv = new ContentValues();

		cv.put(Media.TITLE, title);
		cv.put(Media.DISPLAY_NAME, title + ".png");
		cv.put(Media.DESCRIPTION, description);
		cv.put(Media.DATE_ADDED, dateTaken);
		cv.put(Media.DATE_TAKEN, dateTaken);
		cv.put(Media.DATE_MODIFIED, dateTaken);
		cv.put(Media.MIME_TYPE, "image/*");
		cv.put(Media.ORIENTATION, orientation);
		File f = new File(file.getAbsolutePath());
		File parent = f.getParentFile();
		String path = parent.toString().toLowerCase();
		String name = parent.getName().toLowerCase();
		cv.put(Media.BUCKET_ID, path.hashCode());
		cv.put(Media.BUCKET_DISPLAY_NAME, name);
		cv.put(Media.SIZE, f.length());

		if (loc != null) {
			cv.put(Media.LATITUDE, loc.getLatitude());
			cv.put(Media.LONGITUDE, loc.getLongitude());
		}

		cv.put("_data", file.getAbsolutePath());
		ContentResolver c = context.getContentResolver();
		Cursor cursor = null;

		Uri result = null;

		cursor = c.query(Media.EXTERNAL_CONTENT_URI, null, "_data = ?",
				new String[] { file.getAbsolutePath() }, null);

		if (cursor.getCount() > 0) {

			while (cursor.moveToNext()) {
				int idMedia = cursor.getInt(0);

				result = Uri.parse(Media.EXTERNAL_CONTENT_URI.toString() + "/"
						+ idMedia);

			}
		} else

			result = c.insert(Media.EXTERNAL_CONTENT_URI, cv);

		return result;

	}

	/**
	 * Returns Volley's disk-cache file for the image URL, with the server prefix added to relative
	 * paths. The file exists only if the image has already been cached.
	 */
	public static File retrieveBitmapPath(Activity a, String url) {

		AppsBuilderApplication app = ((AppsBuilderApplication) a
				.getApplication());

		DiskBasedCache cacheDir = (DiskBasedCache) AppsBuilderApplication
				.getRequestImgQueue(a).getCache();

		File cacheFile = cacheDir.getFilenamePath(url.startsWith("/") ? app
				.getServer() + url : url);

		return cacheFile;

	}

	public static Uri shareBitmap(Activity a, String url) {

		final File cacheFile = retrieveBitmapPath(a, url);

		Uri uri = Uri.fromFile(cacheFile);

		return uri;

	}

	/**
	 * Registers the cached image in the gallery, with the current time as the date taken and
	 * orientation 0.
	 */
	public static Uri retrieveBitmapPathAndCreateMediaInGallery(Activity a,
			String title, String desc, String url) {

		Date date = new Date();
		File cacheFile = retrieveBitmapPath(a, url);

		Uri result = Utilities.exportMediaInGallery(a, cacheFile, title, desc,
				date.getTime(), 0, null);

		return result;

	}

	/**
	 * Returns the first non-null URL HtmlVideoParser finds, or "" when there is none.
	 */
	public static String getVideoUrl(String sHtml) {

		HtmlVideoParser parser = new HtmlVideoParser(sHtml);

		String[] urls = parser.getVideoUrls();

		int index = -1;

		for (int i = 0; i < urls.length; i++) {
			if (urls[i] != null && urls.length > 0) {
				index = i;
				break;
			}
		}

		return index != -1 ? urls[index] : "";

	}

	/**
	 * Sets a menu item's icon. With native buttons, known keys map to built-in icons and a null
	 * key hides the item. Otherwise the "footer_…_img" key is preferred over "header_…_img", with
	 * a "tablet_" prefix on tablets. An empty value hides the item; otherwise the icon is
	 * downloaded and scaled to the action bar height.
	 */
	public static void setIconMenu(Activity a, String imgKey, MenuItem menuItem) {

		String tabletPrefix = "";
		if (Utilities.isTablet(a))
			tabletPrefix = "tablet_";

		try {
			AppsBuilderApplication application = ((AppsBuilderApplication) a
					.getApplication());

			JSONObject style = AppsBuilderApplication.getJsonApp(a)
					.getJSONObject("style");

			boolean useNativeButtons = false;

			if (style.has("native_buttons")) {
				JSONObject nativeButtons = style
						.optJSONObject("native_buttons");
				if (nativeButtons != null)
					useNativeButtons = nativeButtons.optBoolean("android",
							false);
			}

			if (useNativeButtons) {

				if (imgKey == null) {
					menuItem.setEnabled(false);
					menuItem.setVisible(false);
				} else if (imgKey.equalsIgnoreCase("credits")
						|| imgKey.equalsIgnoreCase("info"))
					menuItem.setIcon(a.getResources().getDrawable(
							R.drawable.icn_default_info));
				else if (imgKey.equalsIgnoreCase("update"))
					menuItem.setIcon(a.getResources().getDrawable(
							R.drawable.icn_default_refresh));
				else if (imgKey.equalsIgnoreCase("search"))
					menuItem.setIcon(a.getResources().getDrawable(
							R.drawable.icn_default_search));
				else if (imgKey.equalsIgnoreCase("share"))
					menuItem.setIcon(a.getResources().getDrawable(
							R.drawable.icn_default_share));
				else if (imgKey.equalsIgnoreCase("save"))
					menuItem.setIcon(a.getResources().getDrawable(
							R.drawable.icn_default_save));

			} else {

				String menuIcon = style.optString(tabletPrefix + "footer_"
						+ imgKey + "_img", style.optString(tabletPrefix
						+ "header_" + imgKey + "_img"));

				if (menuIcon == null || TextUtils.isEmpty(menuIcon)) {

					menuItem.setEnabled(false);
					menuItem.setVisible(false);

				} else {
					ImageRequest imageRequest = new ImageRequest(menuIcon,
							new Response.Listener<Bitmap>() {
								@Override
								public void onResponse(Bitmap b) {
									final BitmapDrawable bmd = getMenuIconDrawableForActionBar(
											a, b);
									a.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											menuItem.setIcon(bmd);
										}
									});
								}
							}, 0, 0, null, null);
					AppsBuilderApplication.addImageRequest(a, imageRequest);

				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}

	}

	/**
	 * Styles the pull-to-refresh header. The background uses the header color, and the text and
	 * progress bar use the header title color, forced opaque by OR-ing 0xff000000.
	 */
	public static void setLayoutPtrHeaderColor(FragmentActivity a,
			View view, JSONObject jInfos) {
		try {

			setOrGetLayoutHeaderColor(a, view, false, jInfos);
			String key;
			if (jInfos != null && jInfos.has("style"))
				key = "header_title";
			else {
				jInfos = AppsBuilderApplication.getJsonApp(a);
				key = "header2_title";
			}

			JSONObject style = jInfos.optJSONObject("style");

			int color = getGenericColor(a, style, key) | 0xff000000;

			((TextView) view.findViewById(R.id.ptr_text)).setTextColor(color);

			setProgressHeaderColor(a, view, R.id.ptr_progress, jInfos);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * On API 11+, tints both layers of the medium progress drawable with the header title color
	 * using MULTIPLY, then installs it as the indeterminate drawable.
	 */
	public static void setProgressBarColor(Activity a, View view, int progressFragment,
			JSONObject jInfos) {

		if (hasHoneycomb()) {
			try {

				String sKey;

				if (jInfos != null && jInfos.has("style"))
					sKey = "header_title";
				else {
					jInfos = AppsBuilderApplication
							.getJsonApp(a);
					sKey = "header2_title";
				}

				JSONObject style = jInfos.optJSONObject("style");

				int color = getGenericColor(a, style, sKey) | 0xff000000;

				LayerDrawable ld = (LayerDrawable) a
						.getResources()
						.getDrawable(R.drawable.progress_medium_holo);

				Drawable inner = ld.findDrawableByLayerId(R.id.inner);
				Drawable outer = ld.findDrawableByLayerId(R.id.outer);

				outer.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				color |= 0x88000000;

				inner.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

				ld.setDrawableByLayerId(R.id.inner, inner);
				ld.setDrawableByLayerId(R.id.outer, outer);

				((ProgressBar) view.findViewById(progressFragment))
						.setIndeterminateDrawable(ld);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Tints the progress bar's determinate and indeterminate drawables, whichever exist, with the
	 * opaque header title color.
	 */
	public static void setProgressHeaderColor(Activity a, View view, int resource,
			JSONObject jInfos) {

		try {

			String sKey;

			if (jInfos != null && jInfos.has("style"))
				sKey = "header_title";
			else {
				jInfos = AppsBuilderApplication
						.getJsonApp(a);
				sKey = "header2_title";
			}

			JSONObject style = jInfos.optJSONObject("style");

			int color = getGenericColor(a, style, sKey) | 0xff000000;

			if (((ProgressBar) view.findViewById(resource))
					.getProgressDrawable() != null)
				((ProgressBar) view.findViewById(resource))
						.getProgressDrawable().setColorFilter(color,
								PorterDuff.Mode.SRC_ATOP);
			if (((ProgressBar) view.findViewById(resource))
					.getIndeterminateDrawable() != null)
				((ProgressBar) view.findViewById(resource))
						.getIndeterminateDrawable().setColorFilter(color,
								PorterDuff.Mode.SRC_ATOP);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the header background color and paints view with it when view is not null. The
	 * default is 0xff369AFA. With noWhite, a white header gives that blue instead. Tablets use the
	 * first color of "tablet_page_header"; phones combine the header key's bgcolor and alpha.
	 */
	public static int setOrGetLayoutHeaderColor(Activity a, View view,
			boolean noWhite, JSONObject jInfos) {

		int color = 0xff369AFA; // default sky blue

		try {

			String mainHeaderKey;

			if (jInfos != null && jInfos.has("style") && !isTablet(a))
				mainHeaderKey = a.getResources().getString(
						R.string.HOME_HEADER_KEY);
			else {
				jInfos = AppsBuilderApplication
						.getJsonApp(a);

				mainHeaderKey = a.getResources().getString(
						R.string.PAGE_HEADER_KEY);
			}

			if (jInfos != null) {

				JSONObject style = jInfos.optJSONObject("style");

				if (style != null) {

					if (isTablet(a)) {

						color = getFirstColorOfDrawable(style,
								"tablet_page_header");

						if (noWhite && color == 0xffffffff)
							color = 0xff369AFA;

					} else {

						double alpha = style.optDouble(mainHeaderKey + "_alpha",
								1);

						String sbgcolor = style.optString(mainHeaderKey
								+ "_bgcolor", "#FFFFFF");

						if (noWhite && sbgcolor.equalsIgnoreCase("#FFFFFF"))
							sbgcolor = "#369AFA";

						color = getFlatColor(sbgcolor, alpha);

					}

					if (view != null)
						view.setBackgroundColor(color);
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return color;
	}

	/**
	 * Colors and shows a loading layout; the progress bar is tinted only when layoutProgress is
	 * not 0.
	 */
	public static void setLayoutLoading(Activity a, View loadingView, int layout,
			int layoutProgress, JSONObject jInfos) {

		setOrGetLayoutHeaderColor(a, loadingView.findViewById(layout), false, jInfos);

		if (layoutProgress != 0) {
			setProgressBarColor(a, loadingView, layoutProgress, jInfos);
		}

		loadingView.findViewById(layout).setVisibility(View.VISIBLE);

	}

	public static PullToRefreshAttacher setLayoutPtrHeader(Activity a,JSONObject jInfos) {

		PullToRefreshAttacher pullToRefreshAttacher = PullToRefreshAttacher.get(a);

		return pullToRefreshAttacher;

	}

	/**
	 * Loads the URL through the shared ImageLoader, adding the server prefix to a leading "/". A
	 * null URL leaves the view unchanged.
	 */
	public static void setImageView(Activity a, NetworkImageView imageView, final String sUrl) {

		if (sUrl != null) {
			AppsBuilderApplication app = ((AppsBuilderApplication) a
					.getApplication());

			imageView.setImageUrl(sUrl.startsWith("/") ? app.getServer()
					+ sUrl : sUrl, AppsBuilderApplication.getImageLoader(a));
		}

	}

	/**
	 * Queues a logout request with no body, so it goes out as GET. The listener receives the
	 * server's reply.
	 */
	public static void logout(Activity a, OnAsyncDownloadCompleteListener listener) {

		AppsBuilderApplication app = ((AppsBuilderApplication) a
				.getApplication());
		final HashMap<String, String> data = new HashMap<String, String>();

		JSONObject jsonApp = AppsBuilderApplication
				.getJsonApp(a);
		JSONObject pageoption = null;

		try {
			pageoption = jsonApp.optJSONObject("pageoption").getJSONObject(
					"auth");
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		} catch (JSONException e1) {

			e1.printStackTrace();
		}

		String url = app.getServer()
				+ String.format(a.getString(R.string.auth_open_logout),
						AppsBuilderApplication.getAppId(a));

		getRemoteFile(a, url, null, listener, false);
	}

	/**
	 * The push id and message go as one JSON string under the "com.solmevo.PUSH_INTENT" extra for
	 * AppsBuilderMain.
	 */
	public static Intent getPushIntent(Context c, String pushId, String message) {
		Intent intent = new Intent(c, AppsBuilderMain.class);

		JSONObject jPush = new JSONObject();
		try {
			jPush.put("id", pushId);
			jPush.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		intent.putExtra("com.solmevo.PUSH_INTENT", jPush.toString());

		return intent;
	}

	/**
	 * Tablet mode needs both resources: the "tablet" string must parse as true and screen_type
	 * must not be "phone". Errors give false.
	 */
	public static boolean isTablet(Context c) {

		try {

			boolean tabletEnabled = Boolean.valueOf(c.getResources().getString(
					R.string.tablet));

			String device = c.getResources().getString(R.string.screen_type);

			if (!tabletEnabled || device.equalsIgnoreCase("phone"))
				return false;

			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Checks only the screen_type resource, ignoring whether tablet mode is switched on.
	 */
	public static boolean isReallyTablet(Context c) {

		try {
			String device = c.getResources().getString(R.string.screen_type);

			if (device.equalsIgnoreCase("phone"))
				return false;

			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Rounds dips times density: 48 dp at density 2.0 gives 96 px.
	 */
	public static int getPixelsFromDips(Activity a, float dips) {

		// Get the screen's density scale
		final float scale = a.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		int pixels = Math.round(dips * scale);

		return pixels;
	}

	/**
	 * Shows progress_layout and resets its alpha to 1 on API 11+, in case an earlier fade left it
	 * transparent.
	 */
	public static void showFragmentContentAnimation(View view) {

		try {
			if (view.findViewById(R.id.progress_layout) != null) {
				view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

				if (hasHoneycomb())
					view.findViewById(R.id.progress_layout).setAlpha(1f);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void showFragmentLoadingAnimation(View v) {
		try {
			if (v.findViewById(R.id.progress_layout_fragment) != null) {
				v
						.findViewById(R.id.progress_layout_fragment)
						.setVisibility(View.VISIBLE);

				if (hasHoneycomb())
					v.findViewById(R.id.progress_layout_fragment).setAlpha(1f);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Styles the tab strip from layoutoption.tabslide. "bg" gives the background, "selected" the
	 * indicator and full underline color, and "text" the text color. A missing layoutoption is
	 * caught.
	 */
	public static void setBackgroundsTabSlide(Activity a, View view, JSONObject json) {
		
	
		
		try {
		PagerTabStrip titleStrip = (PagerTabStrip) view
				.findViewById(R.id.pager_title_strip);

		
		JSONObject tabStyle = json.optJSONObject("layoutoption").optJSONObject(
				"tabslide");

		if (tabStyle != null) {

			Drawable bgColor = getDrawableColor(tabStyle, "bg");

			if (hasJellyBean())
				titleStrip.setBackground(bgColor);
			else
				titleStrip.setBackgroundDrawable(bgColor);

			int borderColor = Utilities.getGenericColor(a, tabStyle, "selected");

			titleStrip.setDrawFullUnderline(true);
			titleStrip.setTabIndicatorColor(borderColor);

			int textColor = Utilities.getGenericColor(a, tabStyle, "text");

			titleStrip.setTextColor(textColor);
			
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Adds the push dialog to the window content and fades it in. It uses the header color, with
	 * white replaced by blue, and the header title color, both forced opaque. Ok restarts
	 * AppsBuilderMain and clears history; cancel fades out and finishes the activity.
	 */
	public static View prepareDialogPush(final Activity a, String push_message) {

		JSONObject jInfos = AppsBuilderApplication.getJsonApp(a);

		ViewGroup container = (ViewGroup) a.findViewById(android.R.id.content);
		LayoutInflater inflater = LayoutInflater.from(a);
		final View view = inflater.inflate(R.layout.push, container, false);
		container.addView(view);

		int backgroundColor = Utilities.setOrGetLayoutHeaderColor(a, null,
				true, jInfos) | 0xff000000;

		int textColor = getGenericColor(a, null, "header2_title") | 0xff000000;

		view.findViewById(R.id.push).setBackgroundColor(backgroundColor);
		final TextView message = (TextView) view.findViewById(R.id.message);
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		TextView ok = (TextView) view.findViewById(R.id.ok);
		CircularImageView i_picture = (CircularImageView) view
				.findViewById(R.id.thumb);

		i_picture.setImageDrawable(a.getResources().getDrawable(R.drawable.icon));

		Typeface tf = Typeface.createFromAsset(a.getAssets(), "Roboto-Light.ttf");

		message.setTypeface(tf);

		message.setText(push_message);

		message.setTextColor(textColor);
		cancel.setTextColor(textColor);
		ok.setTextColor(textColor);

		final AlphaAnimation mFadeInAnimation = new AlphaAnimation(0, 1);
		mFadeInAnimation.setDuration(a.getResources().getInteger(
				android.R.integer.config_mediumAnimTime));
		
		mFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		final AlphaAnimation mFadeOutAnimation = new AlphaAnimation(1, 0);
		mFadeOutAnimation.setDuration(a.getResources().getInteger(
				android.R.integer.config_mediumAnimTime));
		
		mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(a, AppsBuilderMain.class);

				Utilities.startActivity(a, i, true, false);

			}
		});

		
		view.findViewById(R.id.cancel).setOnClickListener(	new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						view.startAnimation(mFadeOutAnimation);
						
						a.finish();

					}
				});
		
		
		view.startAnimation(mFadeInAnimation);
		
		

		return view;
	}

	public static void prepareDialogStyle(Activity a, final View view) {
		JSONObject jInfos = AppsBuilderApplication.getJsonApp(a);

		final int bgColor = Utilities.setOrGetLayoutHeaderColor(a, null, true,
				jInfos);
		final int textColor = getGenericColor(a, null, "text");

		prepareDialogStyle(a, view, bgColor, textColor);
	}

	/**
	 * App id 1 uses fixed blue and white. Any other id downloads the preview style and applies
	 * "preview_bg" and "preview_text" on the UI thread. The listener is called after styling in
	 * both cases.
	 */
	public static void prepareDialogPreview(Activity a, final View view,
			final OnJobCompleteListener listener) {

		if (Integer.parseInt(a.getString(R.string.app_id)) == 1) {
			prepareDialogStyle(a, view, Color.parseColor("#369AFA"),
					Color.parseColor("#FFFFFF"));
			listener.callback(ABResult.SUCCESS);
		} else

			getDrawableColorPreview(a,
					new OnAsyncJSONDownloadCompleteListener() {

						@Override
						public void onAsyncDownloadComplete(JSONObject infos) {
							JSONObject style = infos.optJSONObject("style");

							final int bgColor = getFirstColorOfDrawable(style,
									"preview_bg");

							final int textColor = getGenericColor(a, style,
									"preview_text");

							a.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									prepareDialogStyle(a, view, bgColor,
											textColor);
									listener.callback(ABResult.SUCCESS);
								}
							});

						}
					});
	}

	/**
	 * Hides the input rows and recolors the rounded_item layer of the view, ok and cancel
	 * backgrounds, so each of these must be a LayerDrawable with that layer. Runs on the UI
	 * thread.
	 */
	public static void prepareDialogStyle(final Activity a, final View view,
			final int bgColor, final int textColor) {

		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				TextView message = (TextView) view.findViewById(R.id.message);
				EditText user = (EditText) view.findViewById(R.id.username);
				EditText pwd = (EditText) view.findViewById(R.id.password);
				TextView register = (TextView) view.findViewById(R.id.register);
				EditText code = (EditText) view.findViewById(R.id.code);
				TextView clearCache = (TextView) view
						.findViewById(R.id.clear_cache);

				view.findViewById(R.id.username).setVisibility(View.GONE);
				view.findViewById(R.id.password).setVisibility(View.GONE);
				view.findViewById(R.id.register).setVisibility(View.GONE);
				view.findViewById(R.id.code).setVisibility(View.GONE);
				view.findViewById(R.id.clear_cache).setVisibility(View.GONE);

				GradientDrawable gd = null;

				gd = (GradientDrawable) ((LayerDrawable) view.getBackground())
						.findDrawableByLayerId(R.id.rounded_item);
				gd.setColor(bgColor);

				gd = (GradientDrawable) ((LayerDrawable) view
						.findViewById(R.id.ok).getBackground())
						.findDrawableByLayerId(R.id.rounded_item);
				gd.setColor(bgColor);

				gd = (GradientDrawable) ((LayerDrawable) view
						.findViewById(R.id.cancel).getBackground())
						.findDrawableByLayerId(R.id.rounded_item);
				gd.setColor(bgColor);
				

				((TextView) view.findViewById(R.id.ok)).setTextColor(textColor);
				((TextView) view.findViewById(R.id.cancel)).setTextColor(textColor);

				message.setTextColor(textColor);
				register.setTextColor(textColor);

				Typeface tf = Typeface.createFromAsset(a.getAssets(),
						"Roboto-Light.ttf");

				message.setTypeface(tf);
				user.setTypeface(tf);
				pwd.setTypeface(tf);
				register.setTypeface(tf);
				code.setTypeface(tf);

			}
		});

	}

	private static void getDrawableColorPreview(Activity a,
			final OnAsyncJSONDownloadCompleteListener callback) {

		
			JSONManager.getStyleAppPreviewJSON(a, callback);
		

	}

	/**
	 * Returns the existing login view or inflates one into content_frame, falling back to the
	 * window content. The logo changes only in the content_frame case.
	 */
	public static View inflateLoginView(Activity a) {

		final ViewGroup container;
		if (a.findViewById(R.id.content_frame) != null) {
			container = (ViewGroup) a.findViewById(R.id.content_frame);
			((ActionBarActivity) a).getSupportActionBar().setLogo(R.drawable.icn_dummy);
		} else
			container = (ViewGroup) a.findViewById(android.R.id.content);

		View view;

		if (container.findViewById(R.id.login) == null) {
			view = LayoutInflater.from(a).inflate(R.layout.dialog_login,
					container, false);
			container.addView(view);

		} else
			view = container.findViewById(R.id.login);

		return view;
	}

	/**
	 * Fades the view in and wires its buttons. Ok either fades the view out (autoDismiss) or swaps
	 * the auth frame for the loader, and runs okRunnable 800 ms later. Cancel fades out and runs
	 * noRunnable 800 ms later. The Handlers are made inside click callbacks, which run on the UI
	 * thread.
	 */
	public static View prepareRunnableAuth(final Activity a, final View view,
			final Runnable okRunnable, final Runnable noRunnable,
			final boolean autoDismiss) {

			final AlphaAnimation mFadeInAnimation = new AlphaAnimation(0, 1);
			mFadeInAnimation.setDuration(a.getResources().getInteger(
					android.R.integer.config_mediumAnimTime));
		
			mFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
				}
			});
			
			final AlphaAnimation mFadeOutAnimation = new AlphaAnimation(1, 0);
			mFadeOutAnimation.setDuration(a.getResources().getInteger(
					android.R.integer.config_mediumAnimTime));
			
			mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
		

		if (view.findViewById(R.id.ok) != null) {
			view.findViewById(R.id.ok).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if (autoDismiss){
								
								view.startAnimation(mFadeOutAnimation);
								
							}
							else{
						
							if (view.findViewById(R.id.frameLoader) != null)
								showContentAnimation(a,
										view.findViewById(R.id.frameLoader),
										view.findViewById(R.id.frameAuth));
							}

							Handler handler = new Handler();
							handler.postDelayed(okRunnable, 800);

						}
					});
		}

		if (view.findViewById(R.id.cancel) != null) {
			view.findViewById(R.id.cancel).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							view.startAnimation(mFadeOutAnimation);

							Handler handler = new Handler();
							handler.postDelayed(noRunnable, 800);
						}
					});
		}

		view.startAnimation(mFadeInAnimation);

		return view;
	}

	/**
	 * Returns "horizontal" only when the configured scroll is horizontal and the row count is
	 * greater than 0; every other combination gives "vertical".
	 */
	public static String getScrollWithSanityCheck(Activity a, final JSONObject layoutOption) {

		String scroll = layoutOption.optString(a
				.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_KEY), a
				.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_DEFAULT));

		int nRows = layoutOption
				.optInt(
						a.getString(R.string.CATEGORIES_LAYOUTOPTION_ROWS_NUMBER_KEY),
						0);

		if (scroll.equalsIgnoreCase("horizontal") && nRows > 0)
			scroll = "horizontal";
		else
			scroll = "vertical";

		return scroll;
	}

	/**
	 * A missing layout key gives "" from optString; "standard" is returned only when the app JSON
	 * has no style object.
	 */
	public static String getTabletLayout(Activity a, boolean home) {

		String sLayout;

		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(a);

		try {

			JSONObject style = jsonApp.getJSONObject("style");

			if (home)
				sLayout = style.optString("tablet_home_layout");
			else
				sLayout = style.optString("tablet_page_layout");

		} catch (Exception e) {
			e.printStackTrace();
			sLayout = "standard";
		}

		return sLayout;
	}

	/**
	 * A cell overrides the page default when its tablet_bg_bgcolor has more than two non-blank
	 * characters, so "#FFF" counts and "" does not.
	 */
	public static Drawable getTabletCellBgColor(Activity a, boolean isHome,
			JSONObject cell) {

		Drawable cellBgColor;

		try {

			JSONObject style = AppsBuilderApplication.getJsonApp(a)
					.optJSONObject("style");

			cellBgColor = getDrawableColor(style, "tablet_"
					+ (isHome ? "home" : "page") + "_cell");


			if (cell != null
					&& TextUtils.getTrimmedLength(cell.optString("tablet_bg_bgcolor")) > 2) {
				cellBgColor = getDrawableColor(cell, "tablet_bg");
			}

		} catch (Exception e) {
			e.printStackTrace();
			cellBgColor =new ColorDrawable(Color.TRANSPARENT);
		}

		return cellBgColor;

	}

	/**
	 * Uses the same override rule as the cell background, applied to the title color and alpha.
	 * Default is opaque black.
	 */
	public static int getTabletTitleColor(Activity a, boolean isHome,
			JSONObject cell) {

		int color;

		String title_color = "#000000";
		double title_alpha = 1.0;

		try {

			JSONObject style = AppsBuilderApplication.getJsonApp(a)
					.optJSONObject("style");

			title_color = style.optString("tablet_"
					+ (isHome ? "home" : "page") + "_cell_title_color",
					"#000000");
			title_alpha = style.optDouble("tablet_"
					+ (isHome ? "home" : "page") + "_cell_title_alpha", 1);

			if (cell != null
					&& TextUtils.getTrimmedLength(cell
							.optString("tablet_title_color")) > 2) {
				title_color = cell.optString("tablet_title_color", "#000000");
				title_alpha = cell.optDouble("tablet_title_alpha", 1);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		color = getFlatColor(title_color, title_alpha);

		return color;

	}

	/**
	 * Wraps a URL in a minimal page JSON, {"option":{"type":"site","url":…}}, passed to the web
	 * view fragment as the "json" argument.
	 */
	public static Fragment prepareWebViewFragmentUrl(Context c, String sUrl) {

		JSONObject option = new JSONObject();
		JSONObject json = new JSONObject();

		Fragment fragment;

		try {
			option.put("type", "site");
			option.put("url", sUrl);
			json.put("option", option);
		} catch (Exception e) {
			e.printStackTrace();
		}

		fragment = Fragment.instantiate(c,
				AppsBuilderFragmentWebView.class.getName());

		Bundle args = new Bundle();
		args.putBoolean("webview", true);
		args.putString("json", json.toString());

		fragment.setArguments(args);

		return fragment;

	}

	/**
	 * Stores the HTML as UTF-8 Base64 under "txt" and sets autoscaling, which setWebViewOptions
	 * reads to turn off the wide viewport.
	 */
	public static Fragment prepareWebViewFragmentContent(Activity a, String sContent) {

		JSONObject option = new JSONObject();
		JSONObject json = new JSONObject();

		Fragment fragment;

		try {
			option.put("txt", Base64.encodeToString(sContent.getBytes("UTF-8"),Base64.DEFAULT));
			option.put("autoscaling", true);
			json.put("option", option);
		} catch (Exception e) {
			e.printStackTrace();
		}

		fragment = Fragment.instantiate(a,
				AppsBuilderFragmentWebView.class.getName());

		Bundle args = new Bundle();
		args.putBoolean("webview", true);
		args.putString("json", json.toString());

		fragment.setArguments(args);

		return fragment;

	}

	public static void hideSoftwareKeyboard(Activity a) {
		try {

			InputMethodManager imm = (InputMethodManager) a
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (a.getWindow().getCurrentFocus() != null)
				imm.hideSoftInputFromWindow(a.getWindow().getCurrentFocus()
						.getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns the first color of the tablet page background style, or 0 on error.
	 */
	public static int getTabletFeedBackground(Activity a) {

		int color = 0;

		try {

			JSONObject style = AppsBuilderApplication.getJsonApp(a)
					.getJSONObject("style");

			color = getFirstColorOfDrawable(style, a
					.getResources().getString(
							R.string.TABLET_PAGE_BACKGROUNDS_KEY));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return color;

	}

	/**
	 * Builds a selector where the first matching state set wins. Pressed items and checked items
	 * with focus use the header color at alpha 0.7f: that float is just below 0.7, giving 69 % and
	 * alpha 0xaf. Items without window focus and unchecked items are transparent. The empty set
	 * added last falls back to the system list selector.
	 */
	public static Drawable getDrawableSelector(Activity a, JSONObject jInfos) {

		StateListDrawable drawables = new StateListDrawable();

		String mainHeaderKey;

		if (jInfos != null && jInfos.has("style")) {
			mainHeaderKey = a.getResources().getString(
					R.string.HOME_HEADER_KEY);
		} else {
			jInfos = AppsBuilderApplication.getJsonApp(a);

			mainHeaderKey = a.getResources().getString(
					R.string.PAGE_HEADER_KEY);
		}

		if (jInfos != null) {

			final JSONObject style = jInfos.optJSONObject("style");

			String sbgcolor = "#FFFFFF";

			if (style != null) {

				if (isTablet(a)) {
					mainHeaderKey = a.getResources().getString(
							R.string.TABLET_PAGE_HEADER_KEY);
				}

				sbgcolor = style.optString(mainHeaderKey + "_bgcolor",
						"#FFFFFF");

			}

			int stateChecked = android.R.attr.state_checked;
			int stateFocused = android.R.attr.state_focused;
			int statePressed = android.R.attr.state_pressed;
			int stateWindowFocused = android.R.attr.state_window_focused;

			final Resources resource = a.getResources();

			final Drawable offDrawable = resource
					.getDrawable(android.R.color.transparent);
			final Drawable onDrawable = new ColorDrawable(
					getFlatColor(sbgcolor, 0.7f));
			final Drawable defaultDrawable = resource
					.getDrawable(android.R.drawable.list_selector_background);

			drawables.addState(new int[] { stateChecked, -stateWindowFocused },
					offDrawable);
			drawables.addState(
					new int[] { -stateChecked, -stateWindowFocused },
					offDrawable);
			drawables.addState(new int[] { stateChecked, statePressed },
					onDrawable);
			drawables
					.addState(new int[] { -stateChecked, statePressed },
							onDrawable);
			drawables.addState(new int[] { stateChecked, stateFocused },
					onDrawable);
			drawables.addState(new int[] { -stateChecked, stateFocused },
					offDrawable);
			drawables.addState(new int[] { stateChecked }, onDrawable);
			drawables.addState(new int[] { -stateChecked }, offDrawable);
			drawables.addState(new int[] {}, defaultDrawable);
		}

		return drawables;
	}

	/**
	 * Shared counter for generateViewId; it starts at 1 and is updated only with compareAndSet, so
	 * concurrent callers get distinct ids.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	public static int generateViewId() {

		for (;;) {

			final int result = sNextGeneratedId.get();

			// aapt-generated IDs have the high byte nonzero; clamp to the range
			// under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.

			if (sNextGeneratedId.compareAndSet(result, newValue))

				return result;

		}

	}

	/**
	 * Extracts a zip from the app's assets into the app's path_cache folder on external storage,
	 * or the internal cache when storage is not mounted. Returns false if the asset cannot be
	 * opened or extraction fails.
	 */
	public static boolean unzipAssetFile(Activity a, String zipFile) {

		boolean unzipped = false;

		String directory = String.format(a.getString(R.string.path_cache),
				String.valueOf(a.getString(R.string.app_id)));

		InputStream is;

		File cacheDir;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			cacheDir = new File(sdDir, directory);
		} else
			cacheDir = a.getCacheDir();

		if (!cacheDir.exists())
			cacheDir.mkdirs();

		try {

			is = a.getAssets().open(zipFile);

		} catch (Exception ex) {
			ex.printStackTrace();
			is = null;
		}

		if (is != null)
			unzipped = unzipFile(cacheDir, is);

		return unzipped;

	}

	/**
	 * Extracts the named file from Android/obb/<package> into the app's external cache folder.
	 * Returns false unless storage is mounted and the file exists.
	 */
	public static boolean unzipObbFile(Activity a,String file) {

		boolean unzipped = false;

		String directory = String.format(a.getString(R.string.path_cache),
				String.valueOf(a.getString(R.string.app_id)));

		InputStream is;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();

			File cacheDir = new File(sdDir, directory);
			if (!cacheDir.exists())
				cacheDir.mkdirs();

			String packageName = a.getPackageName();

			File expPath = new File(sdDir.toString() + "/Android/obb/"
					+ packageName);

			if (expPath.exists()) {

				String strMainPath = expPath + File.separator + file;
				File main = new File(strMainPath);
				if (main.isFile()) {

					try {
						is = new FileInputStream(main);
					} catch (FileNotFoundException e) {

						e.printStackTrace();
						is = null;
					}

					if (is != null)
						unzipped = unzipFile(cacheDir, is);
				}

			}

		}

		return unzipped;

	}

	/**
	 * Writes every entry under cacheDir and returns true only after the last one. An entry whose
	 * canonical path falls outside cacheDir, such as "../x", is skipped. A file entry whose parent
	 * folder was not created by an earlier directory entry makes FileOutputStream throw, and the
	 * method returns false.
	 */
	private static boolean unzipFile(File cacheDir, InputStream is) {

		ZipInputStream zin;

		zin = new ZipInputStream(is);
		ZipEntry ze = null;
		try {

			try {
				while ((ze = zin.getNextEntry()) != null) {

					if (!new File(cacheDir, ze.getName()).getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator))
						continue;
					if(ze.isDirectory())
						_dirChecker(cacheDir,ze.getName());
					else{
						 // Reads end at -1 when the current entry ends, so each buffered read loop
						 // copies exactly one entry.
						 BufferedInputStream in = new BufferedInputStream(zin, 8192);
						  
						 byte[] data = new byte[8192];
						  File destFile = new File(cacheDir, ze.getName());
						  FileOutputStream fos = new FileOutputStream(
						    destFile);
						  BufferedOutputStream dest = new BufferedOutputStream(fos,
						    8192);
						  int n;
						  while ((n = in.read(data)) != -1) {
						   dest.write(data, 0, n);
						  }
						  dest.close();
						  zin.closeEntry();
						
					}

				}
				return true;

			} catch (FileNotFoundException e) {

				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();

			}

		} catch (Throwable t) {

		} finally {

			try {
				zin.close();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}

		return false;
	}
	
	
	private static void _dirChecker(File location, String dir) {
		  File f = new File(location, dir);

		  if (!f.isDirectory()) {
		   f.mkdirs();
		  }
		 }



	/**
	 * Resolves the theme's actionBarSize to pixels; if the attribute is missing, 48 raw pixels is
	 * used.
	 */
	public static int getActionBarHeight(Activity a) {
		TypedValue tv = new TypedValue();
		int actionBarHeight;
		if (a.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv,
				true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, a
					.getResources().getDisplayMetrics());
		} else {
			actionBarHeight = 48;
		}

		return actionBarHeight;
	}

	/**
	 * Builds a selector where pressed is transparent, then selected uses onSelected and unselected
	 * uses offSelected. A null view leaves the drawable unused.
	 */
	public static void setTabbarColor(Activity a,final View view,ColorDrawable offSelected, ColorDrawable onSelected) {


		
		StateListDrawable drawables = new StateListDrawable();
		
		final int stateSelected = android.R.attr.state_selected;

		final int statePressed = android.R.attr.state_pressed;

		
		final Resources resource = a.getResources();

		final Drawable pressDrawable = resource
				.getDrawable(android.R.color.transparent);

		final Drawable stateDrawable = resource
				.getDrawable(android.R.drawable.list_selector_background);

		drawables.addState(new int[] { statePressed },
				pressDrawable);

		drawables.addState(new int[] {  stateSelected }, onSelected);
		drawables.addState(new int[] {  -stateSelected },offSelected);
		
		drawables.addState(new int[] {}, stateDrawable);
		
		if(view!=null){
			if (hasJellyBean())
				view.setBackground(drawables);
			else
				view.setBackgroundDrawable(drawables);
		}
		
	}

	/**
	 * Returns the beacon manager's availability check; any exception thrown by the check counts as
	 * unavailable.
	 */
	public static boolean isBluetoothAvailable(Context c) {

		try {

			IBeaconManager iBeaconManager = IBeaconManager
					.getInstanceForApplication(c);

			return iBeaconManager.checkAvailability();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public static void verifyBluetooth(Activity a, OnSuccessListener callback) {

		try {
			if (!isBluetoothAvailable(a))
				callback.callback(true);

			else
				callback.callback(true);

		} catch (RuntimeException e) {
		}

	}

	/**
	 * Equirectangular distance from the current location in kilometres, using an Earth radius of
	 * 6371 km. Two points 0.01° of latitude apart are about 1.11 km apart. Returns false with no
	 * fix.
	 */
	public static boolean inArea(Context c, double latitude, double longitude,double range) {

		Location loc = Utilities.getLocation(c);

		if(loc==null)
			return false;
		

		
		double val = Math.sqrt(Math.pow((Math.toRadians(loc.getLatitude()) - Math.toRadians(latitude)), 2)
	        + Math.pow((Math.toRadians(loc.getLongitude()) - Math.toRadians(longitude)) * Math.cos((Math.toRadians(loc.getLatitude()) + Math.toRadians(latitude)) / 2), 2)) * 6371.0;
		
		
		return val<range;
	}

	/**
	 * Posts a notification that opens Bluetooth settings. Its id is 1, the same as
	 * generateIbeaconsNotification, so each replaces the other. The request code is the low 28
	 * bits of the current time, so each PendingIntent is distinct.
	 */
	public static void generateIbeaconsAreaNotification(Context c) {

		int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);

		Intent bindIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		PendingIntent pIntent = PendingIntent.getActivity(c, iUniqueId,
				bindIntent, 0);

		NotificationManager notificationManager = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder pushNotification = new NotificationCompat.Builder(c);

		pushNotification
				.setContentTitle(c.getString(R.string.app_name))
				.setContentText("Bluetooth disabled, please enable to enjoy the full app")
				.setSmallIcon(R.drawable.icon).setAutoCancel(true)
				.setLargeIcon(BitmapFactory.decodeResource(c.getResources(),
						R.drawable.icon))
				.setStyle(
						new NotificationCompat.BigTextStyle()
								.bigText("Bluetooth disabled, please enable to enjoy the full app"))
				.addAction(R.drawable.ic_default_bt,
						c.getString(android.R.string.ok), pIntent);

		pushNotification.setDefaults(Notification.DEFAULT_ALL);

		Notification notification = pushNotification.build();
		notification.flags |= Notification.FLAG_NO_CLEAR
				| Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;

		notificationManager.notify(1, notification);

	}

	/**
	 * Posts a notification that opens BeaconsDisplay with the given extras in a new task. It has a
	 * green light pattern and notification id 1.
	 */
	public static void generateIbeaconsNotification(Context c,String message,Bundle datas) {

		int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);

		Intent bindIntent = new Intent(c, BeaconsDisplay.class);
		bindIntent.putExtras(datas);
		bindIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pIntent = PendingIntent.getActivity(c, iUniqueId,
				bindIntent, 0);

		NotificationManager notificationManager = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder pushNotification = new NotificationCompat.Builder(c);

		pushNotification
				.setContentTitle(c.getString(R.string.app_name))
				.setContentIntent(pIntent)
				.setContentText(message)
				.setSmallIcon(R.drawable.icon).setAutoCancel(true)
				.setLargeIcon(BitmapFactory.decodeResource(c.getResources(),
						R.drawable.icon));

		pushNotification.setDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

		pushNotification.setLights(0xff00FF00, 300, 1000);

		Notification notification = pushNotification.build();
		notification.flags |= Notification.FLAG_NO_CLEAR
				| Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;

		notificationManager.notify(1, notification);

	}

	/**
	 * Opens a chooser for images that also offers the camera. A capture is written to
	 * <external>/<app_name>/images/<s_file_path>. The result goes to the fragment with request
	 * code 69. If no app can handle the chooser, an error bar is shown.
	 */
	public static void showFileChooser(Activity a, Fragment callback, String s_file_path) {

		
		String mediaStorageDir=Environment.getExternalStorageDirectory()+ "/"+a.getString(R.string.app_name)+ "/";
		
		
		List<Intent> cameraIntents = new ArrayList<Intent>();

		final String descrizione = "Choose a file to upload";

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

		intent.setType("image/*");

		File path = new File(mediaStorageDir+ "images");

		if (!path.exists())
			path.mkdirs();

		File file = new File(path, s_file_path);
		Uri mediaUri = Uri.fromFile(file);

		Intent captureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);

		cameraIntents.add(captureIntent);

		try {
			Intent chooserIntent = Intent.createChooser(intent, descrizione);

			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents
					.toArray(new Parcelable[] {}));
			callback.startActivityForResult(chooserIntent, 69);

		} catch (ActivityNotFoundException ex) {

			AppsBuilderApplication application = ((AppsBuilderApplication) a
					.getApplication());
			application
					.getAbMessageBar(a, true)
					.show("File manager not found. Please Install a file manager and try again",
							"OK", Color.WHITE, null);

		}

	}

	/**
	 * Shows the loader, then on a background thread sets the activity result with "homeLogout",
	 * hides the logout button and removes the stored auth timeout. Facebook sessions log out
	 * locally and finish. Otherwise the server logout runs, and the activity finishes only when
	 * the reply is "1".
	 */
	public static void confirmLogout(final Activity a) {

		final AppsBuilderApplication app = ((AppsBuilderApplication) a
				.getApplication());

		Runnable showLoading = new Runnable() {

			@Override
			public void run() {
				Utilities.showFragmentLoadingAnimation(a
						.findViewById(android.R.id.content));

			}
		};

		AppsBuilderApplication.prepareRunnableMainThread(a, showLoading);

		new Thread(new Runnable() {

			@Override
			public void run() {

				final Intent returnIntent = new Intent();
				returnIntent.putExtra("homeLogout",
						app.isButtonMenuLogoutHome(a));
				a.setResult(Activity.RESULT_OK, returnIntent);

				app.setButtonLogout(a, false, false);
				a.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().remove("auth_timeout").commit();

				if (app.getFacebookAuthenticate()) {

					app.onClickLogout(a);

					if (app.isButtonMenuLogoutHome(a)) {
						a.finish();
					} else
						a.finish();

				} else {

					app.logout(a, new OnAsyncDownloadCompleteListener() {

						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							if (response._result.equalsIgnoreCase("1"))

								if (app.isButtonMenuLogoutHome(a)) {
									a.finish();
								} else
									a.finish();
						}
					});
				}
			}
		}).start();

	}

	/**
	 * When infos.order is "geo" and a location is known, stores each item's distance in metres
	 * under "distance" and replaces items with a copy sorted nearest first. Null items are
	 * dropped. Otherwise the feed is returned unchanged.
	 */
	public static JSONObject orderItemFeed(Activity a, JSONObject feeds) {

		if (feeds.has("infos")) {
			JSONObject infos = feeds.optJSONObject("infos");

			if (infos != null) {
				String order = infos.optString("order");

				if (!TextUtils.isEmpty(order) && order.equalsIgnoreCase("geo")) {
					Location myLocation = getLocation(a);

					if (myLocation != null) {

						JSONArray items = feeds.optJSONArray("items");

						List<JSONObject> jItems = new ArrayList<JSONObject>();

						if (items != null) {

							for (int x = 0; x < items.length(); x++) {
								JSONObject item = items.optJSONObject(x);
								
								if(item!=null){
									JSONObject coords = item.optJSONObject("coords");

									double longitude = coords.optDouble("long");
									double latitude = coords.optDouble("lat");

									Location xLocation = new Location("");
									xLocation.setLatitude(latitude);
									xLocation.setLongitude(longitude);

									float xDistance = xLocation.distanceTo(myLocation);
									
									
									try {
										item.put("distance", xDistance);
									} catch (JSONException e) {
										e.printStackTrace();
									}

									jItems.add(item);
								}
								
							}
							
							
							Collections.sort(jItems,
									new Comparator<JSONObject>() {

										@Override
										public int compare(JSONObject a,
												JSONObject b) {

											double distA = a.optDouble("distance", 0);
											double distB = b.optDouble("distance", 0);
											
										    return (distA < distB ? -1 : (distA > distB ? 1 : 0));
										}
									});

							JSONArray itemOrdered = new JSONArray();

							for (JSONObject o : jItems)
								itemOrdered.put(o);

							try {
								feeds.put("items", itemOrdered);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

				}

			}

		}

		return feeds;

	}

	/**
	 * Truncates instead of rounding: 999.9 gives "999 m", and 1500 gives "1 km".
	 */
	public static String getDistanceString(double distance) {

		String sDistance;

		if (distance < 1000) {
			sDistance =  (int) distance + " m";
		} else {
			sDistance =  (int) (distance / 1000.0) + " km";
		}
		return sDistance;
	}

	/**
	 * Valid for numTries 0 to 2, since fib has five slots; these give 1000, 2000 and 3000 ms.
	 */
	private static int getNextTimeout(int numTries) {
		return fib[numTries + 2]*1000; // fibonacci backoff in seconds
	}

	/**
	 * Estimates beacon distance from the ratio rssi/txPower. Below 1 it returns ratio^10.
	 * Otherwise it returns 0.89976·ratio^7.7095 + 0.111, so a ratio of exactly 1 gives 1.01076. An
	 * rssi of 0 gives -1.
	 */
	public static double calculateDistance(int txPower, double rssi) {

		if (rssi == 0)
			return -1.0; // if we cannot determine accuracy, return -1.

		double ratio = rssi * 1.0 / txPower;
		if (ratio < 1.0)
			return Math.pow(ratio, 10);
		else {
			double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
			return accuracy;
		}

	}

	/**
	 * Reports a push as received on a background thread. The request has no body, so it is sent as
	 * GET, and the reply is not used.
	 */
	public static void setPushReceived(final Context c, final String pushId) {

		try {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					String sUrl = c.getString(R.string.baseurl)
							+ String.format(
									c.getString(R.string.set_push_received),
									pushId);

					HashMap<String, String> post = new HashMap<String, String>();

					getRemoteFile(c, sUrl, post,
							new OnAsyncDownloadCompleteListener() {

								@Override
								public void onAsyncDownloadComplete(
										DownloadData response) {
									if (response._result != null) {

									}
								}

							}, false);

				}
			});
			thread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Reports a push as read on a background thread, only for a non-null id. The reply is not
	 * used.
	 */
	public static void setPushRead(final Context c, final String pushId) {

		if (pushId != null) {

			try {
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {

						String sUrl = c.getString(R.string.baseurl)
								+ String.format(
										c.getString(R.string.set_push_read),
										pushId);

						HashMap<String, String> post = new HashMap<String, String>();

						getRemoteFile(c, sUrl, post,
								new OnAsyncDownloadCompleteListener() {

									@Override
									public void onAsyncDownloadComplete(
											DownloadData response) {
										if (response._result != null) {

										}
									}

								}, false);

					}
				});
				thread.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Posts a service and token on a background thread. The compiled app id is used unless the
	 * demo resource is "1".
	 */
	public static void setServiceEvent(final Context context,
			final String service, final String token) {

		
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				String sUrl = context.getString(R.string.baseurl)
						+ context.getString(R.string.set_service_event);

				HashMap<String, String> post = new HashMap<String, String>();

				post.put("service", service);
				post.put("token", token);

				getRemoteFile(context, sUrl, post,
						new OnAsyncDownloadCompleteListener() {

							@Override
							public void onAsyncDownloadComplete(
									DownloadData response) {
								if (response._result != null) {

								}
							}

						}, context.getString(R.string.demo).equals("0"));

			}
		});
		thread.start();
	}
	
	/**
	 * Returns the MD5 of the cached infos' "push" array text, a fingerprint that changes when that
	 * array changes. Returns null when nothing is cached or there is no "push" key.
	 */
	public static String getHashJson(final Context context) {

		String push = null;
		
		AppsBuilderApplication app = ((AppsBuilderApplication) context
				.getApplicationContext());
		String url;
		if (AppsBuilderApplication.isDemoApp())
			url = app.getServer()
					+ String.format(context.getString(R.string.app_info_demo),
							AppsBuilderApplication.getAppId(context));
		else
			url = app.getServer()
					+ String.format(context.getString(R.string.app_info),
							AppsBuilderApplication.getAppId(context));

		url += "/infos";

		File file = Utilities.getPathFile(context, "json", url);

		String cache = Utilities.readFromCacheFile(file);

		JSONObject js;
		try {
			js = new JSONObject(cache);
		} catch (JSONException e) {
			e.printStackTrace();
			js = new JSONObject();
		}

		if (js.has("push")) 
			push = js.optJSONArray("push").toString();

		if (push != null) {
			
			if (push.isEmpty()){
				push="1";
		
			}
			
				push= hash(push);
			
		}

		return push;
	}

	
	/**
	 * Result holder for getData. The request counter and the map keyed by original URL are both
	 * guarded by the map's monitor.
	 */
	public static class FileRequestQueue {

		private int request;
		private HashMap<String, QueueData> queue = new HashMap<String, QueueData>();

		public HashMap<String, QueueData> getQueue() {
			return queue;
		}
	}

	public static class QueueData {

		private String content;

		public QueueData(String c) {
			this.content = c;
		}

		public String getContent() {
			return content;
		}

	}

	/**
	 * Opens a share chooser with "Look at: <title>" as subject and the URL as text. A missing URL
	 * shows a message bar instead.
	 */
	public static void share(final Activity a, String title, final String url) {
		if (url != null && !TextUtils.isEmpty(url)) {

			final Intent sharingIntent = new Intent(Intent.ACTION_SEND);

			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Look at: " + title);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
			a.startActivity(Intent.createChooser(sharingIntent, "Share"));
		} else {

			AppsBuilderApplication application = ((AppsBuilderApplication) a
					.getApplication());
			application.getAbMessageBar(a, true).show(
					"There is no url to share!", "OK", Color.WHITE);

		}
	}
	
	
	  /**
	   * Loader loop. It waits while the stack is empty; otherwise it moves the newest request onto
	   * requestExecuting. A worker thread is started on every pass, and one that finds
	   * requestExecuting empty, such as after a plain wakeup, does nothing.
	   */
	  public static class requestQueueManager implements Runnable {

		    private Stack<RequestDescription> requestExecuting = new Stack<RequestDescription>();

		    public void run() {

		      try {
		        while (true) {

		          synchronized (requestQueue.requestDescription) {

		            if (requestQueue.requestDescription.size() == 0) {

		              requestQueue.requestDescription.wait();

		            } else {

		              // requestExecuting hands requests to workers and is guarded by the same
		              // monitor as the pending stack.
		              requestExecuting.push(requestQueue.requestDescription.pop());
		            }

		          }

		          new Thread(new Runnable() {
		            private RequestDescription reqDescription = null;

		            @Override
		            public void run() {
		              synchronized (requestQueue.requestDescription) {

		                if (requestExecuting.size() != 0)
		                  reqDescription = requestExecuting.pop();
		              }
		              if (reqDescription != null) {

		                Context context = reqDescription.getContext();
		                HashMap<String, String> datas = reqDescription.getDatas();

		                // Limits the whole retry sequence of a request: 5 s for statistics URLs,
		                // 60 s for cache checks that carry an md5, and 130 s for everything else.
		                final int timeout;

		                if (reqDescription.getUrl().startsWith(context.getString(R.string.baseurl_stats)))
		                  timeout = 5;
		                else if (datas != null && datas.containsKey("md5")
		                    && !TextUtils.isEmpty(datas.get("md5")))

		                  timeout = 60;
		                else
		                  timeout = 13 * 10;

		                // With no connected network the callback gets "" at once, without the
		                // "failed" flag.
		                if (Utilities.isNetworkAvailable(context)) {

		                  // Each request gets its own pool; shutdown after submit lets its thread
		                  // end when the task does.
		                  ExecutorService executor = Executors.newCachedThreadPool();

		                  Future<?> task = executor
		                      .submit(new Runnable() {
		                        public void run() {
		                          try {

		                            Utilities.getHTTPConnectionInputStream(reqDescription.getUrl(),
		                                Utilities.encodeParameters(reqDescription.getDatas(),
		                                    DEFAULT_PARAMS_ENCODING),

		                                Utilities.getGenericAppsBuilderHeaders(reqDescription
		                                    .getContext(), reqDescription.getAppIdNative()),
		                                reqDescription.getCallback());

		                          } catch (Exception ex) {
		                            throw new RuntimeException(ex);
		                          }
		                        }
		                      });

		                  executor.shutdown();
		                 

		                  try {
		                    // On timeout or any task error the task is interrupted, and the
		                    // callback gets "" with "failed" set. getData uses that flag to show
		                    // the slow-connection bar.
		                    task.get(timeout, TimeUnit.SECONDS);

		                  } catch (Exception ex) {
		                    DownloadData result = new DownloadData();

		                    task.cancel(true);
		                    result._args = new Bundle();
		                    result._args.putBoolean("failed", true);
		                    result._result = new String();
		                    reqDescription.getCallback().onAsyncDownloadComplete(result);
		                    
		                  }

		                } else {

		                  if (reqDescription.getCallback() != null) {
		                    DownloadData result = new DownloadData();
		                    result._result = new String();
		                    reqDescription.getCallback().onAsyncDownloadComplete(result);
		                  }
		                }}
		            }
		          }).start();

		        }
		      } catch (InterruptedException ex) {
		        // An interrupt ends the loop and clears the static field.
		        requestLoaderThread = null;
		      } 

		    }

		  }
	
	/**
	 * Holder for the pending-request stack that getRemoteFile and the loader share.
	 */
	public static class RemoteRequestQueue {

	    private Stack<RequestDescription> requestDescription = new Stack<RequestDescription>();

	    /**
	     * Removes queued entries made with the same url and datas objects; index i moves on only
	     * when nothing was removed.
	     */
	    public void Clean(String url, HashMap<String, String> datas) {

	      int i = 0;
	      while (i < requestDescription.size()) {

	        try {
	          if ((requestDescription.get(i).url == url) && requestDescription.get(i).datas == datas) {

	            requestDescription.remove(i);

	          } else
	            i++;
	        } catch (ArrayIndexOutOfBoundsException ex) {
	        }

	      }
	    }
	  }
	
	  /**
	   * Immutable record of one queued request. Its fields are passed unchanged to the HTTP call
	   * and the headers.
	   */
	  final static class RequestDescription {

		    private final Context context;

		    private final String url;
		    private final HashMap<String, String> datas;

		    private final OnAsyncDownloadCompleteListener callback;

		    private final boolean appIdNative;

		    public RequestDescription(Context c, String url,
		        HashMap<String, String> datas, OnAsyncDownloadCompleteListener callback,
		        boolean appIdNative) {

		      this.context = c;
		      this.url = url;
		      this.datas = datas;
		      this.callback = callback;
		      this.appIdNative = appIdNative;

		    }

		    private String getUrl() {
		      return url;
		    }

		    private HashMap<String, String> getDatas() {
		      return datas;
		    }

		    private OnAsyncDownloadCompleteListener getCallback() {
		      return callback;
		    }

		    private boolean getAppIdNative() {
		      return appIdNative;
		    }

		    private Context getContext() {
		      return context;
		    }

		  }



}
