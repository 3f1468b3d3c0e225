/*
 * Drives the banner of the result list opened from the flat rental form's Search. network() fakes
 * a mobile connection going up or down and broadcasts the change. The test checks the banner's
 * visibility after each change. It then clicks the banner and expects a thank-you dialog, a hidden
 * banner, and a hidden banner on the next screen opened from the list.
 */
package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The banner of every screen but the forms: connectivity shows and hides it, closing an ad turns ads off for a day. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private static void network(Activity screen, boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(connected
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, connected));
		// The broadcast changes nothing until the main looper is idled, which delivers it to the
		// screen's receiver before the caller asserts.
		screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bannerFollowsTheNetworkAndAClosedAdTurnsAdsOffForTheNextScreen() {
		MainActivity form = Jobs.start(MainActivity.class, new Intent());
		shadowOf(form).clickMenuItem(R.id.Search);
		Activity results = Jobs.follow(form);
		// A title holding "N из M" means the first page has loaded, so the list has a row to click
		// later.
		Jobs.waitFor(() -> results.getTitle().toString().contains(" из "));
		View banner = results.findViewById(R.id.adView);
		network(results, false);
		assertEquals(View.GONE, banner.getVisibility());
		network(results, true);
		assertEquals(View.VISIBLE, banner.getVisibility());

		banner.performClick(); // the user opens the ad and comes back
		assertEquals("Большое спасибо! Реклама будет отключена на 24 часа.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.GONE, banner.getVisibility());
		ListView list = (ListView) results.findViewById(R.id.listView);
		// Opens the first listing; the screen it starts must show its banner already hidden, since
		// ads were turned off by the click above.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(View.GONE, Jobs.follow(results).findViewById(R.id.adView).getVisibility());
	}
}
