/*
 * Tests of map sections: launch builds an app from one sample category plus map pages, and open
 * taps a page and polls the map fragment's private markers list through reflection. open stores
 * the current activity in a, which back and map use, so either one needs open (or a set by hand)
 * first. The tests check KML placemarks becoming markers, their icons and fitted camera bounds,
 * menu items changing map type, traffic and location, and feed, address, empty, missing and
 * login-protected maps. The MilanGeocoder shadow makes geocoding find one address only.
 */
package com.solmevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * A new runner is made in launch, and stop() ends it after each test.
	 */
	private AppRunner run;
	/**
	 * The activity of the page opened last; set by open, or by hand behind the login page.
	 */
	private Activity a;

	/** A device's geocoder that knows one address; for others it answers null, as the platform may. */
	@Implements(Geocoder.class)
	public static class MilanGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address milan = new Address(Locale.ITALY);
			milan.setLatitude(45.4642);
			milan.setLongitude(9.19);
			return name.equals("Via Roma 1, Milan") ? Arrays.asList(milan) : null;
		}
	}

	@After
	public void stop() {
		run.stop();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there and not inherited.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Launches an app whose sections are the sample's News and these map pages ("name", option as JSON, ...). */
	private void launch(String... pages) throws Exception {
		run = new AppRunner(AppRunner.SAMPLE);
		JSONObject infos = run.json("apps/1000/infos.json");
		// Keeps only the sample's third category (index 2), then adds the map pages after it.
		JSONArray cats = new JSONArray().put(infos.getJSONArray("categories").get(2));
		// Arguments come in pairs of name and option JSON; page_id is "12" followed by the pair's
		// index, giving "120", "122" and so on.
		for (int i = 0; i < pages.length; i += 2)
			cats.put(new JSONObject().put("name", pages[i]).put("page_id", "12" + i).put("pageoption", new JSONObject(pages[i + 1]).opt("pageoption"))
				.put("option", new JSONObject(pages[i + 1]).put("type", "text").put("itype", "map")));
		run.write("apps/1000/infos.json", infos.put("categories", cats));
		run.launchHome();
	}

	/** Opens a map page from the home and waits for its markers (title to marker). */
	private Map<String, Marker> open(String page, int markers) throws Exception {
		run.tap(page);
		Map<String, Marker> byTitle = new TreeMap<String, Marker>();
		// Each poll reads the current activity and rebuilds the map from scratch, so an old
		// activity or a half-loaded list never counts.
		run.until(() -> {
			a = run.current();
			AppsBuilderSupportMapFragment f = (AppsBuilderSupportMapFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map);
			byTitle.clear();
			if (f != null && f.getMap() != null)
				for (Object m : (List<?>) field(f.getMap(), "markers"))
					byTitle.put(((Marker) m).getTitle(), (Marker) m);
			// With zero markers expected the wait can never succeed, so it just runs its shorter
			// limit of 5 and returns whatever is found, normally nothing.
			return byTitle.size() == markers && markers > 0;
		}, markers > 0 ? 20 : 5);
		return byTitle;
	}

	private void back() throws Exception {
		a.onBackPressed();
		run.step();
	}

	private GoogleMap map() {
		// Assumes the current activity holds the map fragment under R.id.map.
		return ((AppsBuilderSupportMapFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void kmlPlacemarksBecomeMarkersAndTheMenuSwitchesTheMap() throws Exception {
		launch("Places", "{maptype:'kml',kml:'/files/maps/mine.kml'}");
		// The KML file is written after launch but before the page is opened.
		Files.write(new File(run.data, "files/maps/mine.kml").toPath(), ("<kml xmlns='http://www.opengis.net/kml/2.2'><Document>"
			+ "<Style id='shop'><IconStyle><Icon><href>http://localhost:18765/files/img/photo1.png</href></Icon></IconStyle></Style>"
			+ "<Placemark><name>Milan shop</name><description><![CDATA[<b>Via</b> Roma 1]]></description><styleUrl>#shop</styleUrl>"
			+ "<Point><coordinates>9.19,45.4642,0</coordinates></Point></Placemark>"
			+ "<Placemark><name>Rome &amp; office</name><Point><coordinates>12.4964,41.9028,0</coordinates></Point></Placemark>"
			+ "</Document></kml>").getBytes("UTF-8"));
		Map<String, Marker> markers = open("Places", 2);
		// A TreeMap sorts titles, and the &amp; entity is decoded to &.
		assertEquals("[Milan shop, Rome & office]", markers.keySet().toString());
		Marker milan = markers.get("Milan shop");
		// The CDATA description is kept as raw HTML in the snippet.
		assertEquals("<b>Via</b> Roma 1", milan.getSnippet());
		// KML gives longitude first: "9.19,45.4642" yields latitude 45.4642 and longitude 9.19.
		assertEquals(45.4642, milan.getPosition().latitude, 1e-9);
		assertEquals(9.19, milan.getPosition().longitude, 1e-9);
		// The placemark with a styleUrl gets a bitmap icon loaded from the style's href; the one
		// without a style falls back to the icn_location resource.
		assertTrue(field(field(milan, "icon"), "source") instanceof Bitmap);
		assertEquals(R.drawable.icn_location, field(field(markers.get("Rome & office"), "icon"), "source"));
		// The camera fits both points: the southwest latitude is Rome's 41.9028, the smaller, and
		// the northeast longitude Rome's 12.4964, the larger.
		LatLngBounds fit = (LatLngBounds) field(field(map(), "camera"), "bounds");
		assertEquals(41.9028, fit.southwest.latitude, 1e-9);
		assertEquals(12.4964, fit.northeast.longitude, 1e-9);

		int[][] menu = { { R.id.satellite, GoogleMap.MAP_TYPE_SATELLITE }, { R.id.hibrid, GoogleMap.MAP_TYPE_HYBRID },
			{ R.id.terrain, GoogleMap.MAP_TYPE_TERRAIN }, { R.id.normal, GoogleMap.MAP_TYPE_NORMAL } };
		for (int[] item : menu) {
			// clickMenuItem must report each item as handled, and the map type must match it.
			assertTrue(shadowOf(a).clickMenuItem(item[0]));
			assertEquals(item[1], map().getMapType());
		}
		// Traffic and my-location toggle together: the first click turns them on, the second off.
		for (boolean on : new boolean[] { true, false }) {
			shadowOf(a).clickMenuItem(R.id.traffic);
			shadowOf(a).clickMenuItem(R.id.location);
			assertEquals(on, map().isTrafficEnabled());
			assertEquals(on, map().isMyLocationEnabled());
		}
	}

	@Test
	@Config(shadows = MilanGeocoder.class)
	public void feedAddressAndEmptyOrMissingKml() throws Exception {
		// Six map pages: a feed, a geocoded address with a route, an empty KML, a KML that is
		// never written, an address the geocoder cannot find, and a KML behind a login.
		launch("News map", "{maptype:'feed',feed:'103'}", "Shop", "{maptype:'address',address:'Via Roma 1, Milan',route:true}",
			"Empty", "{maptype:'kml',kml:'/files/maps/empty.kml'}", "Missing", "{maptype:'kml',kml:'/files/maps/none.kml'}",
			"Nowhere", "{maptype:'address',address:'Atlantis'}", "Members map", "{maptype:'kml',kml:'/files/maps/places.kml',pageoption:{auth:{}}}");
		// A KML document with no placemarks at all.
		Files.write(new File(run.data, "files/maps/empty.kml").toPath(), "<kml><Document/></kml>".getBytes("UTF-8"));
		// Each of the feed's three located items becomes a marker, titled by the item.
		assertEquals("[Market in Turin, New shop in Milan, Summer concert in Rome]", open("News map", 3).keySet().toString());
		back();
		// An address marker is titled with the address itself and placed where the geocoder puts
		// it.
		Marker shop = open("Shop", 1).get("Via Roma 1, Milan");
		assertEquals(45.4642, shop.getPosition().latitude, 1e-9);
		((GoogleMap.InfoWindowAdapter) field(map(), "infoWindowAdapter")).getInfoContents(shop);
		((GoogleMap.OnInfoWindowClickListener) field(map(), "onInfoWindowClickListener")).onInfoWindowClick(shop);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Navigator, with no location fix yet
		run.step();
		// The newest intent sent out of the app carries the marker's coordinates as the
		// destination.
		assertTrue(run.outside.get(run.outside.size() - 1).getDataString().endsWith("daddr=45.4642,9.19"));
		back();
		// The login page comes up instead of the map, so a is set by hand rather than through
		// open.
		run.tap("Members map");
		assertTrue(run.until(() -> run.texts().contains("Login"), 20));
		a = run.current();
		shadowOf(a).clickMenuItem(R.id.satellite); // the map waits behind the login
		back();
		// Each of these opens with no markers, yet the map exists and its type menu still works.
		for (String page : new String[] { "Empty", "Missing", "Nowhere" }) {
			assertTrue(open(page, 0).isEmpty());
			assertTrue(shadowOf(a).clickMenuItem(R.id.satellite));
			assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
			shadowOf(a).clickMenuItem(R.id.normal);
			back();
		}
	}
}
