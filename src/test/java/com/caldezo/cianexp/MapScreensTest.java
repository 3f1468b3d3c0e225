/*
 * Drives the map screens: the area chooser, started with an options array, and the map search
 * opened from a form's menu. Gestures are performed on the GoogleMap the fragment returns, and
 * show() moves the camera, then advances the main looper one second so the screen's delayed
 * request for the objects in view goes out, after which Jobs.waitFor waits for markers. Two nested
 * Robolectric shadows are switched on per test with @Config: a geocoder that resolves a single
 * name, and a map fragment that yields no map.
 */
package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	/**
	 * The chooser takes a 32-slot string array; every slot is "NULL" except index 2, which is "0".
	 * One test puts an area into slot 27 and expects it back unchanged.
	 */
	static String[] options() {
		String[] options = new String[32];
		Arrays.fill(options, "NULL");
		options[2] = "0";
		return options;
	}

	/**
	 * Both the geocoder's only answer and the camera target that the go-to test expects.
	 */
	private static final LatLng ZELENOGRAD = new LatLng(55.9825, 37.1814);

	/** The host has no geocoding service: this one knows one place. */
	@Implements(Geocoder.class)
	public static class ShadowOnePlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			// Only the exact name "Зеленоград" gives one Address at ZELENOGRAD; any other name
			// gives an empty list, never null, and maxResults is not used.
			List<Address> found = new ArrayList<Address>();
			if (name.equals("Зеленоград")) {
				Address place = new Address(Locale.getDefault());
				place.setLatitude(ZELENOGRAD.latitude);
				place.setLongitude(ZELENOGRAD.longitude);
				found.add(place);
			}
			return found;
		}
	}

	/** The map is not ready yet: the map fragment has no map to give. */
	@Implements(MapFragment.class)
	public static class ShadowMapNotReady {
		@Implementation
		protected GoogleMap getMap() {
			// A null map makes the screens take their path for a map that is not available.
			return null;
		}

		@Implementation
		protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			// A plain empty View takes the place of the map's own view, so the fragment still has
			// a view to show.
			return new View(inflater.getContext());
		}
	}

	MapAreaChooser chooser() {
		// Builds a fresh options array on each call, so a test that edits one does not affect
		// another.
		return Jobs.start(MapAreaChooser.class, new Intent().putExtra("options", options()));
	}

	private static SearchMapActivity mapSearch(Activity form) {
		// The form's map-search item records an intent for SearchMapActivity, which follow then
		// starts.
		shadowOf(form).clickMenuItem(R.id.SearchMap);
		return Jobs.follow(form);
	}

	/** The user moves the map; a second later the screen asks for the objects in view. */
	private static void show(GoogleMap map, double lat, double lon, float zoom) {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
		// idleFor runs the tasks due within one second, which covers the screen's delay after a
		// camera move, so each call sends its own request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void areaDrawnOnTheMapIsReturnedAsPolygon() {
		MapAreaChooser chooser = chooser();
		GoogleMap map = Jobs.drawArea(chooser);
		// Three taps and a long press give exactly one polygon.
		assertEquals(1, map.getPolygons().size());
		shadowOf(chooser).clickMenuItem(R.id.Ok);
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals("MA-SELECT", result.getStringExtra("activity"));
		// Each vertex is written as longitude_latitude, the vertices are joined by commas in tap
		// order and POLYGON is appended: taps at (55.70, 37.50), (55.80, 37.50) and (55.80, 37.70)
		// give 37.5_55.7,37.5_55.8,37.7_55.8. The long-press point is not a vertex.
		assertEquals("37.5_55.7,37.5_55.8,37.7_55.8POLYGON", result.getStringExtra("polygons"));
	}

	@Test
	public void clearedOrEmptyMapReturnsNull() {
		MapAreaChooser chooser = chooser();
		GoogleMap map = Jobs.drawArea(chooser);
		shadowOf(chooser).clickMenuItem(R.id.ClearMap);
		assertTrue(map.getPolygons().isEmpty());
		shadowOf(chooser).clickMenuItem(R.id.Ok);
		// After clearing, OK still returns RESULT_OK, with "NULL" in place of the polygons.
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals("NULL", shadowOf(chooser).getResultIntent().getStringExtra("polygons"));
	}

	@Test
	@Config(shadows = ShadowMapNotReady.class, instrumentedPackages = "com.google.android.gms.maps")
	public void mapScreensOpenWithoutAMapAndTheChooserKeepsTheArea() {
		String[] options = options();
		options[27] = "37.5_55.7,37.5_55.8,37.7_55.8POLYGON";
		MapAreaChooser chooser = Jobs.start(MapAreaChooser.class, new Intent().putExtra("options", options));
		shadowOf(chooser).clickMenuItem(R.id.Ok);
		// With no map, the chooser returns the area it was given in slot 27 unchanged.
		assertEquals(options[27], shadowOf(chooser).getResultIntent().getStringExtra("polygons"));
		SearchMapActivity screen = mapSearch(Jobs.start(MainActivity.class, new Intent()));
		screen.onBackPressed();
		// The map search also opens with no map and still finishes on back.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void draggedVertexMovesThatCornerOfTheArea() {
		MapAreaChooser chooser = chooser();
		GoogleMap map = Jobs.map(chooser);
		map.performClick(new LatLng(55.70, 37.50));
		map.performClick(new LatLng(55.80, 37.50));
		map.performClick(new LatLng(55.80, 37.70));
		// The third tapped vertex is marker 2; dragging it to (55.75, 37.80) replaces that vertex,
		// so the last pair reads 37.8_55.75.
		map.performMarkerDrag(map.getMarkers().get(2), new LatLng(55.75, 37.80));
		map.performLongClick(new LatLng(55.75, 37.60));
		shadowOf(chooser).clickMenuItem(R.id.Ok);
		assertEquals("37.5_55.7,37.5_55.8,37.8_55.75POLYGON", shadowOf(chooser).getResultIntent().getStringExtra("polygons"));
	}

	@Test
	public void upLeavesTheFormWithoutAnArea() {
		MainActivity form = Jobs.start(MainActivity.class, new Intent());
		shadowOf(form).clickMenuItem(R.id.polygon);
		MapAreaChooser chooser = Jobs.follow(form);
		Jobs.drawArea(chooser);
		shadowOf(chooser).clickMenuItem(android.R.id.home);
		assertTrue(chooser.isFinishing());
		Jobs.deliver(form, chooser);
		// After Up and the delivered result, the item keeps its prompt to choose an area, so the
		// form has taken no area.
		assertEquals("Выбрать область на карте", Jobs.menu(form).findItem(R.id.polygon).getTitle().toString());
	}

	@Test
	public void mapSearchShowsTheObjectsInViewThatMatchTheFormAndOpensTheTappedOne() {
		MainActivityRentHouse form = Jobs.start(MainActivityRentHouse.class, new Intent());
		form.findViewById(R.id.multi_spin).performClick();
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		types.getListView().performItemClick(types.getListView(), 0, 0); // Дом
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Opens the multi-choice type dialog, ticks its first entry and confirms; idle runs what
		// the confirm left on the main looper before the map search reads the form.
		shadowOf(Looper.getMainLooper()).idle();
		SearchMapActivity screen = mapSearch(form);
		GoogleMap map = Jobs.map(screen);
		// The view holds two houses and a part of a house; with only the first type ticked, the
		// markers must open exactly the two houses.
		show(map, 55.893, 37.44, 14); // two houses and a part of a house
		Jobs.waitFor(() -> !map.getMarkers().isEmpty());
		Set<String> opened = new HashSet<String>();
		for (int i = 0; i < map.getMarkers().size(); i++) {
			map.performMarkerClick(map.getMarkers().get(i));
			map.performInfoWindowClick();
			// Each info-window click starts FullHouseRentActivity with the object's id in
			// "flat_id"; getNextStartedActivity consumes that intent, so each pass of the loop
			// reads its own.
			Intent page = shadowOf(screen).getNextStartedActivity();
			assertEquals(FullHouseRentActivity.class.getName(), page.getComponent().getClassName());
			opened.add(page.getStringExtra("flat_id"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("3001", "3011")), opened);
	}

	@Test
	public void clusterTapListsItsObjectsAndOpensTheChosenOne() {
		SearchMapActivity screen = mapSearch(Jobs.start(MainActivitySellFlat.class, new Intent()));
		GoogleMap map = Jobs.map(screen);
		show(map, 55.668, 37.55, 14); // six flats close together
		Jobs.waitFor(() -> !map.getMarkers().isEmpty());
		// Six flats this close together share one marker, so tapping it opens a list dialog
		// instead of an info window.
		map.performMarkerClick(map.getMarkers().get(0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Список объектов", shadowOf(dialog).getTitle().toString());
		ListView list = (ListView) dialog.findViewById(R.id.listView);
		assertEquals(6, list.getCount());
		// The sixth row is clicked; the test does not rely on list order, so it only asserts that
		// the id is one of the six.
		list.performItemClick(list.getChildAt(5), 5, 5);
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(FullFlatSaleActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(Arrays.asList("2001", "2003", "2013", "2017", "2018", "2025").contains(page.getStringExtra("flat_id")));
	}

	@Test
	public void zoomingOutAsksToZoomInAndClearsTheMarkersZoomingInLoadsThemAgain() {
		GoogleMap map = Jobs.map(mapSearch(Jobs.start(MainActivity.class, new Intent())));
		show(map, 55.7547, 37.6360, 16);
		Jobs.waitFor(() -> !map.getMarkers().isEmpty());
		show(map, 55.7547, 37.6360, 12);
		// At zoom 12 the screen shows a toast asking to zoom in and removes every marker; back at
		// 16 it loads them again.
		assertEquals("Для отображения меток недвижимости на карте увеличьте масштаб", ShadowToast.getTextOfLatestToast());
		assertTrue(map.getMarkers().isEmpty());
		show(map, 55.7547, 37.6360, 16);
		Jobs.waitFor(() -> !map.getMarkers().isEmpty());
	}

	@Test
	public void objectWhosePriceTheSiteLeavesEmptyIsShownAndOpens() {
		SearchMapActivity screen = mapSearch(Jobs.start(MainActivity.class, new Intent()));
		GoogleMap map = Jobs.map(screen);
		show(map, 56.8600, 60.5600, 17); // a flat in Yekaterinburg with no price
		Jobs.waitFor(() -> !map.getMarkers().isEmpty());
		map.performMarkerClick(map.getMarkers().get(0));
		map.performInfoWindowClick();
		// The object with no price still gets a marker, and its info window opens its page with id
		// 1073.
		assertEquals("1073", shadowOf(screen).getNextStartedActivity().getStringExtra("flat_id"));
	}

	@Test
	@Config(shadows = ShadowOnePlaceGeocoder.class)
	public void goToPlaceMovesTheMapAndBackKeepsItForTheNextMapSearch() {
		MainActivity form = Jobs.start(MainActivity.class, new Intent());
		SearchMapActivity screen = mapSearch(form);
		GoogleMap map = Jobs.map(screen);
		// A long press on the search map opens the go-to dialog.
		map.performLongClick(new LatLng(55.75, 37.62));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Перейти к ...", shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.editText)).setText("Зеленоград");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs what the confirm left on the main looper, so the camera has moved before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ZELENOGRAD, map.getCameraPosition().target);
		screen.onBackPressed();
		// A new map search from the same form starts at that place, so the position carries over
		// from the closed screen.
		assertEquals(ZELENOGRAD, Jobs.map(mapSearch(form)).getCameraPosition().target);
	}
}
