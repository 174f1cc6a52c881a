package com.talrifen.view.googlemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.obtalor.ers.pentaone.AppStart;
import com.obtalor.ers.pentaone.R;
import com.obtalor.ers.pentaone.TalrifenActivityExt;
import com.talrifen.plugin.TalrifenPluginUtils;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.view.TalrifenLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The GoogleMap plugin over the maps stand-in, and its geocoding over the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private static final long HANDLE = 21;
	private static final String LOAD = "{\"bUseSensor\":%s,\"nLatitude\":37.5665,\"nLongitude\":126.978,\"constViewMode\":0,\"nZoomLevel\":15}";

	/** The engine's GoogleMap plugin view inside the main window. */
	private static TalrifenMapManager map() throws Exception {
		TalrifenLayout layout = AppStart.runtime().findViewById(R.id.talrifen_layout);
		return (TalrifenMapManager) layout.createPluginView("GoogleMap", HANDLE, 1, new Rect(0, 0, 300, 200), layout.getMainView());
	}

	/** The JSON of the next GoogleMap event with the given eventid since the mark. */
	private static JSONObject event(String eventId) throws Exception {
		String line = AppStart.engine("SendWapperEvent " + HANDLE + " _on_plugin_event GoogleMap {\"eventid\":\"" + eventId + "\"");
		return new JSONObject(line.substring(line.indexOf('{')));
	}

	private static void call(TalrifenPluginView map, String method, String json) throws Exception {
		TalrifenPluginUtils.callMethod(map, method, json, true);
	}

	@Test
	public void mapLoadsDrawsItemsAndReportsEvents() throws Exception {
		TalrifenMapManager map = map();
		AppStart.mark();
		call(map, "load", "not json"); // ignored
		call(map, "load", String.format(LOAD, false));
		JSONObject onload = event("onload");
		assertEquals(37.5665, onload.getJSONObject("centerlocation").getDouble("latitude"), 1e-9);
		assertEquals(15, onload.getInt("zoomlevel"));
		TalrifenMapView view = ReflectionHelpers.getField(map, "talrifenMapView");
		GoogleMap google = ReflectionHelpers.getField(view, "googleMap");

		call(map, "Marker", "{\"itemName\":\"m1\",\"nLatitude\":37.56,\"nLongitude\":126.97,\"text\":\"Depot\",\"visible\":true,\"imageurl\":\"\",\"draggable\":false}");
		assertEquals(37.56, event("oncenterchanged").getJSONObject("centerlocation").getDouble("latitude"), 1e-9);
		call(map, "Marker", "{\"itemName\":\"m2\",\"nLatitude\":37.5,\"nLongitude\":127.0,\"text\":\"Site\",\"visible\":true,\"imageurl\":\"\",\"draggable\":true}");
		call(map, "Circle", "{\"itemName\":\"c1\",\"nLatitude\":37.5,\"nLongitude\":127.0,\"radius\":300,\"visible\":true}");
		String shape = "{\"itemName\":\"%s\",\"nLatitude\":[37.1,37.2,37.3],\"nLongitude\":[127.1,127.2,127.3],\"visible\":true,"
				+ "\"linecolor\":\"#FF0000\",\"linewidth\":3,\"fillbrushcolor\":\"#3300FF00\"}";
		call(map, "Polygon", String.format(shape, "p1"));
		call(map, "Polygon", String.format(shape, "p2"));
		call(map, "Polyline", String.format(shape, "l1"));
		AppStart.waitFor(() -> view.PolylineItemList.size() == 1, "the items");
		List<?> markers = ReflectionHelpers.getField(google, "markers");
		assertEquals(2, markers.size());
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(google, "circles")).size());
		// each polygon has its own three points
		for (Polygon polygon : ((List<Polygon>) ReflectionHelpers.getField(google, "polygons"))) {
			assertEquals(3, ((List<?>) ReflectionHelpers.getField(polygon, "points")).size());
		}

		// an unknown name removes nothing and leaves the named items removable
		call(map, "removeItem", "{\"item\":\"marker\",\"itemname\":\"nope\"}");
		assertEquals(2, markers.size());
		call(map, "removeItem", "{\"item\":\"marker\",\"itemname\":\"m2\"}");
		assertEquals(1, markers.size());
		call(map, "removeItem", "{\"item\":\"polygon\",\"itemname\":\"p1\"}");
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(google, "polygons")).size());

		GoogleMap.OnMapClickListener click = ReflectionHelpers.getField(google, "mapClickListener");
		click.onMapClick(new LatLng(37.51, 127.01));
		assertEquals(127.01, event("onclick").getJSONObject("location").getDouble("longitude"), 1e-9);

		TalrifenPluginUtils.setProperty(map, "viewmode", "{\"value\":1}", true);
		TalrifenPluginUtils.setProperty(map, "showcompass", "{\"value\":true}", true);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, google.getMapType());
		assertEquals(1, map.getMapViewMode());
		assertTrue(map.isMapShowCompass());

		TalrifenPluginUtils.hideView(map);
		assertEquals(View.INVISIBLE, map.getVisibility());
		TalrifenPluginUtils.showView(map);
		assertEquals(View.VISIBLE, map.getVisibility());
	}

	@Test
	public void sensorLoadWaitsForTheLocationPermission() throws Exception {
		TalrifenActivityExt activity = AppStart.runtime();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TalrifenMapManager map = map();
		call(map, "load", String.format(LOAD, true));
		AppStart.idle();
		assertFalse(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SupportMapFragment));
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_GRANTED});
		AppStart.idle();
		assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SupportMapFragment).count());
	}

	@Test
	public void geocodingAnswersFromTheServer() throws Exception {
		TalrifenMapManager map = map();
		AppStart.mark();
		call(map, "getAddress", "{\"nLatitude\":37.5665,\"nLongitude\":126.978,\"nMaxResultCount\":2,\"strLocale\":\"en\"}");
		JSONObject address = event("onrecvsuccess");
		JSONArray found = address.getJSONArray("addresses");
		assertEquals(2, found.length());
		assertTrue(found.getJSONObject(0).getString("formatted_address").startsWith("110 Sejong-daero"));
		assertEquals(37.5665, address.getJSONObject("centerlocation").getDouble("latitude"), 1e-9);

		AppStart.mark();
		call(map, "getCoordinates", "Gangnam-daero");
		assertEquals(37.497942, event("onrecvsuccess").getJSONObject("coordinates").getDouble("latitude"), 1e-9);
	}

	@Test
	public void geocodingErrorsAreReported() throws Exception {
		TalrifenMapManager map = map();
		AppStart.mark();
		call(map, "getCoordinates", "Seoul@home");
		assertEquals(1504, event("onerror").getInt("errorcode"));
		AppStart.mark();
		call(map, "getCoordinates", "Nowhere street");
		assertEquals(1503, event("onerror").getInt("errorcode"));
	}
}
