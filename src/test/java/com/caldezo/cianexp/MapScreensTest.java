package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	static String[] options() {
		String[] options = new String[32];
		Arrays.fill(options, "NULL");
		options[2] = "0";
		return options;
	}

	MapAreaChooser chooser() {
		return Jobs.start(MapAreaChooser.class, new Intent().putExtra("options", options()));
	}

	@Test
	public void areaDrawnOnTheMapIsReturnedAsPolygon() {
		MapAreaChooser chooser = chooser();
		GoogleMap map = Jobs.drawArea(chooser);
		assertEquals(1, map.getPolygons().size());
		shadowOf(chooser).clickMenuItem(R.id.Ok);
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals("MA-SELECT", result.getStringExtra("activity"));
		assertEquals("37.5_55.7,37.5_55.8,37.7_55.8POLYGON", result.getStringExtra("polygons"));
	}

	@Test
	public void clearedOrEmptyMapReturnsNull() {
		MapAreaChooser chooser = chooser();
		GoogleMap map = Jobs.drawArea(chooser);
		shadowOf(chooser).clickMenuItem(R.id.ClearMap);
		assertTrue(map.getPolygons().isEmpty());
		shadowOf(chooser).clickMenuItem(R.id.Ok);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals("NULL", shadowOf(chooser).getResultIntent().getStringExtra("polygons"));
	}

	@Test
	public void objectMapShowsItsMarker() {
		MapObjectActivity screen = Jobs.start(MapObjectActivity.class, new Intent()
				.putExtra("GPS", new String[] {"55.75", "37.62"})
				.putExtra("flat_price", "50 000 руб.").putExtra("flat_type", "2-комн. кв."));
		Marker marker = Jobs.map(screen).getMarkers().get(0);
		assertEquals(new LatLng(55.75, 37.62), marker.getPosition());
		assertEquals("2-комн. кв. 50 000 руб.", marker.getTitle());
	}
}
