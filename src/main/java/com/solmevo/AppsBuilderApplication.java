/*
 * Holds app-wide state for the application process and runs its startup and first-screen steps.
 * init picks the launch mode from the launching intent and string resources and reports PUSH, DEMO
 * or RELEASE to the caller. Later steps such as checkAuthApp, mailingList, promoPopup and beacons
 * each report back through a listener, so callers can chain them. Settings persist in one private
 * SharedPreferences file, while the parsed app JSON, app id, demo flag, image queue and loader sit
 * in static fields shared by every activity. The app JSON's nested "categories" and "child" arrays
 * form a tree addressed by index paths.
 */
package com.solmevo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.solmevo.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Application subclass that is also the status callback for Facebook sessions it opens, so call()
 * runs against the activity and listener stored by the latest facebookLoginClicked.
 */
@SuppressWarnings("unused")
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	private static final String TAG = AppsBuilderApplication.class.getSimpleName();
	public static final String AB_BROADCAST = "com.solmevo.intent.action.broadcast";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_SERVICES = "com.solmevo.intent.action.services";
	public static final String AB_BEACONS_SERVICES = "com.solmevo.intent.action.beacons_services";
	/**
	 * Name of the preferences file that every getter and setter in this class reads and writes;
	 * mode 0 used in the timeout methods equals MODE_PRIVATE, so it is the same file.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.solmevo.AB_SHARED_PREFERENCES";

	// System button if you are logged
	public static final int MENU_LOGOUT = 0xFFFFF1;
	public static final int MENU_PROFILE = 0xFFFFF2;

	// User location service
	public static LocationClient mLocationClient;

	/**
	 * Created lazily by getMediaPlayer, so each application object holds one player.
	 */
	private FFmpegMediaPlayer player;

	/**
	 * Zero means unset; getAppId then parses the app_id string resource, while setAppId overrides
	 * it.
	 */
	private static int APP_ID;
	/**
	 * Static so isDemoApp works without an instance; only init sets it, so before init runs in a
	 * process it reads false.
	 */
	private static boolean demo;

	private boolean noLandscape;
	private boolean gpsEnabled;

	/**
	 * init resets these three layout flags and noLandscape to false on every non-push launch; only
	 * the setters change them afterwards.
	 */
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;

	static public final int AB_NOTIFICATION_AUDIO = 0;
	static public final int AB_NOTIFICATION_PUSH = 1;
	/**
	 * Intent extra key; when the launching intent carries any string under it, init reports PUSH
	 * and skips all other setup.
	 */
	static public final String AB_NOTIFICATION_PUSH_INTENT = "com.solmevo.PUSH_INTENT";

	public AppsBuilderApplication() {
	}

	/**
	 * Within this class only checkForIntegrity returns FAILED; the other steps pass SUCCESS even
	 * on their error paths.
	 */
	public enum ABResult {
		SUCCESS, FAILED
	}

	/**
	 * Launch modes reported by init to its OnABModeListener.
	 */
	public enum ABMode {
		DEMO, RELEASE, PUSH
	}

	// Callback
	public interface OnSuccessListener {
		/**
		 * In beacons the result is ignored and the chain continues either way.
		 */
		public void callback(boolean result);
	}

	public interface ABSwipeToRefreshListener {
		void onRefresh();
	}

	public interface OnABAuthListener {
		void onAuthListener(ABResult result);
	}

	public interface OnJobCompleteListener {
		void callback(ABResult result);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Register to the external push service
		registerToExternalPushService(getApplicationContext());
	}

	public void registerToExternalPushService(Context context) {
		getParseInfo(context);
	}

	/**
	 * Must run from the launching activity before getServer and getAppId are relied on, because it
	 * sets the static demo flag and stores the server.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {
		if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			callback.callback(ABMode.PUSH);
		} else {

			// Layout and orientation flags start false each launch; screens that need them set
			// them later.
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			// Demo only when the resource is exactly "1"; any other text, such as "true", counts
			// as release.
			setAppDemo(getString(R.string.demo).equals("1") ? true : false);
			// A null host makes setServer fall back to the baseurl resource and overwrite the
			// stored "server" value.
			setServer(activity, null);
			setGpsEnabled((getString(R.string.gps).equals("1")) ? true : false);

			AppsBuilderExtra ext = new AppsBuilderExtra();
			ext.initUserLocationRetrieve(activity, this);

			Utilities.registerDevice(activity);
			// Bluetooth notifications are switched on at every non-push launch, replacing any
			// earlier false.
			this.enableBluetoothNotification(this.getApplicationContext(), true);

			if (isDemoApp()) {
				callback.callback(ABMode.DEMO);
			} else {
				// Integer.parseInt throws NumberFormatException if the app_id resource is not a
				// plain integer.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
		}
	}

	/**
	 * True only when the app JSON, loaded on first use by getJsonApp, holds a non-empty "beacons"
	 * array.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean beacons = false;
		if (getJsonApp(activity).has("beacons")) {
			JSONArray b;
			b = getJsonApp(activity).optJSONArray("beacons");
			if (b.length() > 0)
				beacons = true;
		}
		return beacons;
	}

	public MessageBar getAbMessageBar(Activity activity, boolean fixed) {
		// The bar is re-initialised with the given activity and fixed flag on every call.
		MessageBar messageBar = MessageBar.getInstance(activity);
		messageBar.init(activity, fixed);
		return messageBar;
	}

	/**
	 * When no client exists yet, asks AppsBuilderExtra to set one up and then returns whatever the
	 * static field holds.
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		if (mLocationClient == null) {
			AppsBuilderExtra ext = new AppsBuilderExtra();
			ext.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}

	private void setAppDemo(boolean demo) {
		AppsBuilderApplication.demo = demo;
	}

	public static boolean isDemoApp() {
		return AppsBuilderApplication.demo;
	}

	public boolean noLandscape() {
		return this.noLandscape;
	}

	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}

	private void setGpsEnabled(Boolean b) {
		this.gpsEnabled = b;
	}

	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	/**
	 * Both flags default to false when read back before this has ever been called.
	 */
	public void setButtonLogout(Context context, boolean value, boolean homeEnabled) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", value).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", homeEnabled).commit();
	}

	public boolean getButtonLogoutEnabled(Context context) {
		return context.getSharedPreferences(
			AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(Context context) {
		return context.getSharedPreferences(
			AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogoutHome", false);
	}

	/**
	 * Stored flag; isEnabledBluetoothNotification reads false until it is first written.
	 */
	public void enableBluetoothNotification(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", value).commit();
	}

	public boolean isEnabledBluetoothNotification(Context context) {
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.getBoolean("enabled_bluetooth_notification", false);
	}

	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean b) {
		this.isLayoutFixedMenu = b;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean b) {
		this.isLayoutTab = b;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean b) {
		this.isLayoutTabSlide = b;
	}

	/**
	 * Serialises the three values into one JSON string under a single key; org.json's put with a
	 * null value removes that name, so null arguments are left out of the stored object.
	 */
	public static void setUrbanairshipInfo(Context context, String gcmSenderId, String applicationKey, String applicationSecret) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (gcmSenderId == null && applicationKey == null && applicationSecret == null) {
			editor.remove("urbanairship").commit();
		}
		JSONObject infos = new JSONObject();
		try {
			infos.put("gcm_sender", gcmSenderId);
			infos.put("app_key", applicationKey);
			infos.put("app_secret", applicationSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString("urbanairship", infos.toString()).commit();
	}

	/**
	 * A missing key yields an empty object, but a stored string that fails to parse yields null.
	 */
	public JSONObject getUrbanairshipInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject value = null;
		try {
			value = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Parse push service
	 * 
	 * @param context
	 * @param applicationId
	 * @param clientKey
	 */
	public static void setParseInfo(Context context, String applicationId, String clientKey) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Both null clears the entry; if only one is null, put drops that name and the stored JSON
		// holds just the other.
		if (applicationId == null && clientKey == null) {
			editor.remove("parse").commit();
		} else {
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", applicationId);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString("parse", infos.toString()).commit();
		}
	}

	/**
	 * Unlike getUrbanairshipInfo, a parse failure returns an empty object, so callers never get
	 * null.
	 */
	public JSONObject getParseInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject value = null;
		try {
			value = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
			value = new JSONObject();
		}
		return value;
	}

	/*
	 * Manage authentication - login timestamp
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Records the login moment as epoch milliseconds; getTimeoutAuthentication returns -1 when
		// none was stored.
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	public long getTimeoutAuthentication(Context context) {
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).getLong("auth_timeout", -1);
	}

	/**
	 * Returns true only once per install: the first call flips the stored flag, so a second call
	 * in the same launch already returns false.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean firstStart = settings.getBoolean("first_start", true);
		if (firstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return firstStart;
	}

	public static void setAppsBuilderId(Context context, String value) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", value).commit();
	}

	/**
	 * Returns an empty string when no id has been stored.
	 */
	public static String getAppsBuilderId(Context context) {
		String appsbuilderid = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(
			"appsbuilderid", "");
		return appsbuilderid;
	}

	/**
	 * The activity argument is not used; the value replaces the static id for all later getAppId
	 * calls.
	 */
	public void setAppId(Activity activity, int app_id) {
		APP_ID = app_id;
	}

	/**
	 * Server prefix cached in memory; for demo apps it mirrors the stored "server" preference.
	 */
	private String server;

	/**
	 * A null or empty host falls back to the baseurl resource; the result is cached and persisted
	 * so a demo app can reload it later.
	 */
	public void setServer(Activity activity, String host) {
		String prefix;
		if (host != null && !TextUtils.isEmpty(host)) {
			prefix = host;
		} else {
			prefix = activity.getString(R.string.baseurl);
		}
		this.server = prefix;
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", server).commit();
	}

	/**
	 * Release apps always get the baseurl resource, ignoring setServer. Demo apps use the cached
	 * value, or on a null cache the stored one, or the resource when nothing is stored.
	 */
	public String getServer() {
		if (!AppsBuilderApplication.isDemoApp()) {
			server = this.getString(R.string.baseurl);
		} else if (server == null) {
			SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			server = settings.getString("server", this.getString(R.string.baseurl));
		}
		return server;
	}

	/**
	 * Init's release path sets the id first; in demo mode the first call here parses the resource
	 * instead.
	 */
	public static int getAppId(Context context) {
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		}
		return APP_ID;
	}

	/**
	 * Hands a JSON object between activities through preferences under a key built from the
	 * current time in milliseconds; two calls in the same millisecond get the same key, so the
	 * later one replaces the earlier.
	 */
	public String setNextFeed(Activity context, JSONObject feeds) {
		String sessionId = String.valueOf(System.currentTimeMillis());
		try {
			context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(sessionId, feeds.toString()).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sessionId;
	}

	/**
	 * Holds the last feed parsed by getFeed.
	 */
	private JSONObject feeds;

	/**
	 * One-shot read: the entry is removed before parsing, so a second getFeed with the same
	 * session key finds nothing stored.
	 */
	public JSONObject getFeed(Activity context, String session) {
		String sFeeds = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(session,
			"");
		context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(session).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}

	/**
	 * Process-wide cache of the app JSON; setJsonApp also persists it under the "json" preference.
	 */
	private static JSONObject jsonApp;

	/**
	 * A null argument is ignored, leaving both the cached and the stored copy unchanged.
	 */
	public static void setJsonApp(Context context, JSONObject json) {
		if (json != null) {
			jsonApp = json;
			SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("json", json.toString()).commit();
		}
	}

	/**
	 * Loads lazily from the "json" preference, then from the cache file via Utilities when that is
	 * empty. If parsing fails the field stays null and setJsonApp ignores it, so the next call
	 * tries again.
	 */
	public static JSONObject getJsonApp(Context context) {
		if (jsonApp == null) {
			String sInfos = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(
				"json", "");
			if (TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(context);
			}
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// getAppId parses the resource when unset, so the loaded JSON is written back to
			// preferences unless the id is zero.
			if (getAppId(context) != 0) {
				setJsonApp(context, jsonApp);
			}
		}
		return jsonApp;
	}

	/**
	 * Facebook session status.
	 */
	public boolean facebookSessionStarted = false;

	/**
	 * Set Facebook authentication.
	 * 
	 * @param auth
	 */
	public void setFacebookPreferences(boolean auth) {
		SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", auth).commit();
	}

	/**
	 * Get Facebook authentication.
	 */
	public boolean getFacebookAuthenticate() {
		return this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.getBoolean("facebookAuth", false);
	}

	/**
	 * Set true both when the user submits and when they decline, so mailingList prompts at most
	 * once.
	 */
	public void setMailingListRegistered(boolean value) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", value).commit();
	}

	public boolean getMailingListRegistered() {
		return getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("mailing_list", false);
	}

	public FFmpegMediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new FFmpegMediaPlayer();
		}
		return player;
	}

	/**
	 * Integrity check.
	 * 
	 * @param context
	 * @param json
	 * @return
	 */
	public ABResult checkForIntegrity(Activity context, JSONObject json) {
		// SUCCESS only for a non-null object with a non-empty "categories" array; an empty array
		// or missing key gives FAILED.
		if (json != null && json.has("categories") && json.optJSONArray("categories").length() > 0) {
			return ABResult.SUCCESS;
		}
		return ABResult.FAILED;
	}

	/**
	 * Shared by all activities; built once from the first activity passed to getRequestImgQueue.
	 */
	private static RequestQueue requestImgQueue;

	public static RequestQueue getRequestImgQueue(Activity context) {
		if (requestImgQueue == null) {
			// The second argument is the path_cache pattern filled with the app_id resource, plus
			// "/images".
			requestImgQueue = Volley.newRequestQueue(context, String.format(context.getString(R.string.path_cache),
				String.valueOf(context.getString(R.string.app_id))) + "/images");
		}
		return requestImgQueue;
	}

	public static void addImageRequest(Activity context, ImageRequest req) {
		getRequestImgQueue(context).add(req);
	}

	private static ImageLoader mImageLoader;

	private static ImageLoader.ImageCache mImageCache;
	/**
	 * Default amount of memory to allocate to the memory cache.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;

	/**
	 * Created once on the shared image queue with an LRU cache sized by MEMORY_CACHE; later calls
	 * ignore the context.
	 */
	public static ImageLoader getImageLoader(Activity context) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(context), mImageCache);
		}
		return mImageLoader;
	}

	public void logout(final Activity context, final OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(context, callback);
	}

	/*
	 * Check if there is authentication at the beginning of the application
	 */
	public void checkAuthApp(final Activity context, final View view, JSONObject json,
		final OnABAuthListener listener, final boolean isHome) {
		JSONObject auth = null;
		boolean enable = false;

		// Catches the NullPointerException raised when "pageoption" is present but not an object.
		try {
			if (json != null && json.has("pageoption")) {
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			}

			if (auth != null) {
				// An auth block without an "enable" key counts as enabled.
				enable = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}


		// When auth is enabled the check runs on the UI thread; otherwise the listener gets
		// SUCCESS at once on the caller's thread. A null context makes prepareRunnableMainThread
		// drop the runnable, so the listener is not called.
		if (auth != null && enable) {
			prepareRunnableMainThread(context, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(context, view, listener, isHome);
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}

	/**
	 * runOnUiThread runs the runnable at once when already on the UI thread and posts it
	 * otherwise.
	 */
	public static void prepareRunnableMainThread(final Activity activity, Runnable stuff) {
		if (activity != null) {
			activity.runOnUiThread(stuff);
		}
	}

	/**
	 * Clears both logout flags only when "pageoption" exists without "auth"; with no "pageoption"
	 * they are left as they are, and any exception is logged.
	 */
	public void checkForAuth(final Activity activity) {
		JSONObject entity = getJsonApp(activity);
		try {
			JSONObject pageoption = entity.optJSONObject("pageoption");
			if (pageoption != null) {
				if (!pageoption.has("auth")) {
					setButtonLogout(activity, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void mailingList(final Activity context, final OnJobCompleteListener callback) {
		JSONObject mailing_list = Utilities.getMailingListEnabled(context);
		// The prompt appears only when the mailing list is enabled and not yet answered; otherwise
		// the callback gets SUCCESS at once.
		if (mailing_list != null && mailing_list.optBoolean("enable", false)
			&& !this.getMailingListRegistered()) {
			final String mailingListMessageThanks = mailing_list.optString("message_thx", "");
			final String mailingListMessage = mailing_list.optString("message", "");
			final Runnable yesClick = new Runnable() {
				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(context);
					boolean cancel = false;
					EditText mView = (EditText) context.findViewById(R.id.email);
					String email = mView.getText().toString();
					EmailValidator validator = EmailValidator.getInstance();
					// An empty string or one EmailValidator rejects cancels the submit.
					if (TextUtils.isEmpty(email) || !validator.isValid(email)) {
						cancel = true;
					}

					MessageBar mMessageBar = getAbMessageBar(context, false);
					if (cancel) {
						// On invalid input the bar's click does nothing and the callback is not
						// called, so the chain waits until the user submits a valid address or
						// declines.
						mMessageBar.show("Please insert a valid email.", "RETRY", -1,
							new MessageBar.OnMessageClickListener() {
								@Override
								public void onMessageClick() {
								}
							});
					} else {
						// Marked registered before the request is sent; the null listener means
						// the server reply is not examined.
						AppsBuilderApplication.this.setMailingListRegistered(true);
						// Hide email
						context.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = AppsBuilderApplication.this.getServer()
							+ context.getString(R.string.mailing_list_register);
						data.put("email", email);
						Utilities.getRemoteFile(context, sUrl, data, null, false);
						// The callback fires only when the user taps OK on the thank-you bar.
						mMessageBar.show(mailingListMessageThanks, "OK", -1,
							new MessageBar.OnMessageClickListener() {
								@Override
								public void onMessageClick() {
									callback.callback(ABResult.SUCCESS);
								}
							});
					}
				}
			};

			final Runnable noClick = new Runnable() {
				@Override
				public void run() {
					// Declining also marks the list as answered, so the prompt is not shown again.
					AppsBuilderApplication.this.setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};

			// The dialog is built on the UI thread; yesClick and noClick are passed to Utilities
			// to run when the user answers.
			prepareRunnableMainThread(context, new Runnable() {
				@Override
				public void run() {
					View view = Utilities.inflateLoginView(context);
					Utilities.prepareDialogStyle(context, view);
					TextView message = (TextView) view.findViewById(R.id.message);
					EditText email = (EditText) view.findViewById(R.id.email);
					message.setText(mailingListMessage);
					email.setHint("email@");
					email.setText("");
					email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					email.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(context, view, yesClick, noClick, false);
				}
			});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	public void promoPopup(final Activity context, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(context);
		AppsBuilderApplication app = ((AppsBuilderApplication) context.getApplication());
		// The app id is formatted into the get_promo_popup path and appended to the server prefix.
		String url = app.getServer() + String.format(context.getString(R.string.get_promo_popup), getAppId(context));
		Utilities.getRemoteFile(context, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					JSONObject json = new JSONObject(response._result);
					final String data = json.optString("message");

					// An empty or missing "message" means no popup, and the chain continues at
					// once.
					if (TextUtils.isEmpty(data)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = (ViewGroup) context.findViewById(android.R.id.content);
						// Posting to the content root runs the view work on the UI thread, since
						// the download listener may not.
						container.post(new Runnable() {
							@Override
							public void run() {
								final AppsBuilderApplication app = ((AppsBuilderApplication) context
									.getApplication());
								LayoutInflater inflater = context.getLayoutInflater();
								// Inflating with a non-null root attaches the layout to the
								// content root and returns that root, which is searched for the
								// popup container.
								View views = inflater.inflate(R.layout.promopopup, container);
								View mContainer = views
									.findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								final View mContainerFinal = mContainer;
								mButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Hides the popup but leaves it attached before continuing
										// the chain.
										mContainerFinal.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
								// The server prefix is the base URL, so relative links in the
								// message resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), data, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// Any failure, including a reply that is not JSON, still reports SUCCESS, so
					// the startup chain is not blocked.
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}

	/**
	 * Walks the category tree through every index but the last, then sets the last node's "child"
	 * array. For index [2, 0] it sets categories[2].child[0].child to jsonArray. Only the cached
	 * JSON changes; the stored copy is not rewritten, and a null or empty index changes nothing.
	 */
	public void addContentToTree(Activity context, ArrayList<Integer> index, JSONArray jsonArray) {
		AppsBuilderApplication application = ((AppsBuilderApplication) context.getApplication());
		if (index == null || index.size() == 0)
			return;
		JSONArray tempCategories;
		try {
			tempCategories = getJsonApp(context).getJSONArray("categories");
			int i = 0;
			for (; i < index.size() - 1; ++i) {
				tempCategories = tempCategories.getJSONObject(index.get(i)).getJSONArray("child");
			}
			tempCategories.getJSONObject(index.get(i)).put("child", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same walk as addContentToTree but returns the node: [1] gives categories[1] and [1, 3] gives
	 * categories[1].child[3]. An empty or null index returns the whole app JSON; an index out of
	 * range returns null.
	 */
	public static JSONObject getABCategory(Activity context, ArrayList<Integer> index) {
		JSONObject json = getJsonApp(context);
		JSONArray tempCategories;
		if (index == null || index.size() == 0)
			return json;
		try {
			try {
				tempCategories = json.getJSONArray("categories");
				int i = 0;
				for (; i < index.size() - 1; ++i) {
					tempCategories = tempCategories.getJSONObject(index.get(i)).getJSONArray("child");
				}
				json = tempCategories.getJSONObject(index.get(i));
			} catch (NullPointerException exception) {
				exception.printStackTrace();
				json = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	/**
	 * Set by facebookLoginClicked and called by facebookView, so only the latest login's listener
	 * is kept.
	 */
	private OnABAuthListener authCallback;

	private Activity activity;

	/**
	 * Manage Facebook login in the application.
	 * 
	 * @param activity
	 */
	public void facebookLoginClicked(final Activity activity, String app_id, Bundle savedInstanceState,
		final OnABAuthListener callback) {
		// get facebook
		this.activity = activity;
		this.authCallback = callback;

		// Shared session
		Session session = null;

		// restore session if one not already exist
		if (session == null) {
			// A session saved in the activity's bundle is restored first, with this object as its
			// status callback.
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}

			if (session == null) {
				// With nothing restored, a new session is built for the given Facebook app id.
				session = new Session.Builder(activity).setApplicationId(app_id).build();
			}

			Session.setActiveSession(session);
			// A session with a cached token is opened for reading without further user input.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}

		// Created, failed or closed sessions need an interactive login, which is attempted only
		// with network access.
		if (session.getState().equals(SessionState.CREATED)
			|| session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
			|| session.getState().equals(SessionState.CLOSED)) {

			if (Utilities.isNetworkAvailable(activity)) {
				// A session that is neither opened nor closed is opened directly; a closed one
				// cannot reopen, so openActiveSession builds and opens a new active session.
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, AppsBuilderApplication.this);
					facebookSessionStarted = true;
				}
			} else {
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true)
					.show("Check your internet connection", "OK", -1, null);
			}
		}
	}

	/*
	 * If session has changed a call back method will fire
	 * 
	 * @see com.facebook.Session.StatusCallback#call(com.facebook.Session, com.facebook.SessionState, java.lang.Exception)
	 */
	@Override
	public void call(final Session session, SessionState state, Exception exception) {
		// Every session state change is routed to facebookView.
		AppsBuilderApplication.this.facebookView(session);
	}

	/**
	 * On an open session it stores the login flag, then sends the access token to the server on a
	 * background thread and saves the returned "user_profile". The listener gets SUCCESS at once,
	 * without waiting for that reply.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					HashMap<String, String> data = new HashMap<String, String>();
					String url = app.getServer()
						+ String.format(AppsBuilderApplication.this.getString(R.string.facebook_register),
							getAppId(activity));
					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data,
						new OnAsyncDownloadCompleteListener() {
							@Override
							public void onAsyncDownloadComplete(DownloadData response) {
								String sResponse = response._result;
								try {
									JSONObject jResponse = new JSONObject(sResponse);
									// A reply without "user_profile" or that is not JSON throws
									// inside the try, and the stored profile keeps its old value.
									app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
								} catch (Exception ex) {
								}
							}
						}, false);
				}
			}).start();

			authCallback.onAuthListener(ABResult.SUCCESS);
		} else {
			if (facebookSessionStarted && session.isClosed()) {
			}
		}
	}

	/**
	 * Closes and clears the active session's token if one is still open; the stored login flag is
	 * set false either way.
	 */
	public void onClickLogout(final Activity activity) {
		AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
		app.setFacebookPreferences(false);
	}

	/**
	 * Syncs the app JSON's beacons into the local database, then asks Utilities to verify
	 * Bluetooth. Example: stored ids {1, 2} and JSON ids {2, 3} leave beacon 1 disabled, update 2
	 * and add 3.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if (!AppsBuilderApplication.hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject json = AppsBuilderApplication.getJsonApp(this.getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				// Disabling every row first means beacons no longer in the JSON stay disabled,
				// while listed ones get their state from "enabled".
				dbHelper.disableAllBeacons();
				Cursor c = dbHelper.getAllBeacons();
				while (c.moveToNext()) {
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				for (int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					// ids holds Integer values, so contains boxes the int and compares by value.
					if (ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"),
							ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
							ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"),
							ibeacon.optString("message"), ibeacon.optString("redirect_url"),
							ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					} else {
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"),
							ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
							ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"),
							ibeacon.optString("message"), ibeacon.optString("redirect_url"),
							ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}
				}
				dbHelper.close();

				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					@Override
					public void callback(boolean result) {
						// The Bluetooth result is ignored; the chain always continues with
						// SUCCESS.
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
		}
	}

	public void setUserProfile(Context context, String value) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", value).commit();
	}

	public String getUserProfile(Context context) {
		String user_profile = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(
			"user_profile", "");
		return user_profile;
	}

	/**
	 * True only for a stored profile longer than three characters: the empty default and "{}"
	 * (length 2) both give false.
	 */
	public boolean enabledUserProfile(Context context) {
		String profile = getUserProfile(context);
		return profile.length() > 3 ? true : false;
	}

	/**
	 * ASYNC methods
	 */
	static final class DownloadData {
		/**
		 * Raw response body as returned by Utilities.getRemoteFile, parsed by the listeners in
		 * this class.
		 */
		public String _result;
		public Bundle _args;
	}

	public interface OnAsyncDownloadCompleteListener {
		void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response);
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		void onAsyncDownloadComplete(JSONObject response);
	}

	public interface OnAsyncDownloadQueueCompleteListener {
		void onAsyncDownloadComplete(Utilities.FileRequestQueue mQueue);
	}

}
