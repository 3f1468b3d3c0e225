/*
 * Shows one listing on a map: the launching Intent supplies coordinates, price and type, the title
 * becomes "type price", and a price-labelled marker is placed with the camera zoomed in on it. The
 * ad banner loads only while Utils.rd_ad_active is true and is hidden otherwise. Closing an opened
 * ad is counted as a click: it records the event, shows a thank-you dialog and hides the banner. A
 * connectivity receiver, registered in onCreate and unregistered in onDestroy, shows or hides the
 * banner as the network comes and goes.
 */
package com.caldezo.cianexp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.yandex.metrica.Counter;

public class MapObjectActivity extends Activity {
	private GoogleMap map;
	AdView adView;
	/**
	 * Latitude at index 0 and longitude at index 1, as decimal strings parsed in onCreate.
	 */
	String [] GPS;
	String flat_type = "";
	String flat_price = "";
	/**
	 * Kept so the anonymous listeners and the dialog builder can reach the activity.
	 */
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_object);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		adView = (AdView) this.findViewById(R.id.adView);

		// When ads are off, the view is only hidden, not removed, so the resume, pause and destroy
		// calls below still apply to it.
		if (Utils.rd_ad_active(context) == true) {
		    AdRequest adRequest = new AdRequest.Builder()
	        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	        .addTestDevice("8FAAF2CF6D1EE54B45A2A90F6F63E5D0")
	        .build();
		    adView.loadAd(adRequest);
		} else {
			adView.setVisibility(View.GONE);
		}

		// onAdClosed runs when the user returns from an opened ad, so this handler treats it as a
		// completed click.
		adView.setAdListener(new AdListener() {
	    	@Override
	    	public void onAdClosed() {
	    	    super.onAdClosed();
	    	    Counter.sharedInstance().reportEvent("Map: Object: Ad clicked");

	    	    Utils.wr_ad(context);
	    	    
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context); 
	    		
	    		alertDialogBuilder
	    			.setCancelable(false)
	    			.setIcon(R.drawable.mountain_biking32)
	    			.setMessage("Большое спасибо! Реклама будет отключена на 24 часа.")
	    			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
	    		    public void onClick(DialogInterface dialog,int id) {
	    				dialog.cancel();
	    		    }
	    		});
	    			AlertDialog alertDialog = alertDialogBuilder.create();
	    			alertDialog.show();

	    		// The receiver below can show the banner again only while rd_ad_active returns
	    		// true.
	    		adView.setVisibility(View.GONE);
	    		
	    		int click_count = Utils.incr_click_count(context);
	    	    Counter.sharedInstance().reportEvent("AD: Ad click count: " + click_count);
	    	}

	    	@Override
	    	public void onAdFailedToLoad(int errorCode) {
	    	    super.onAdFailedToLoad(errorCode);
	    	}

	    	@Override
	    	public void onAdLeftApplication() {
	    	    super.onAdLeftApplication();
	    	}

	    	@Override
	    	public void onAdOpened() {
	    	    super.onAdOpened();    	
	    	}

	    	@Override
	    	public void onAdLoaded() {
	    	    super.onAdLoaded();
	    	}   
		});
		
        // This must stay paired with unregisterReceiver in onDestroy, because unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        registerReceiver(mConnReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Counter.sharedInstance().reportEvent("Map: Object: show");
		
        // Expected extras are "GPS" (a two-element array), "flat_price" and "flat_type". A missing
        // price or type appears as "null" in the title through string concatenation.
        Intent intent = getIntent();
        GPS = intent.getStringArrayExtra("GPS");
        flat_price = intent.getStringExtra("flat_price");
        flat_type = intent.getStringExtra("flat_type");

		setTitle(flat_type + " " + flat_price);
		
	        // getMap can return null when the map is not available, so the marker setup is
	        // guarded.
	        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
	        
	        if (map!=null){
	                // set coordinates
	                LatLng objectPosition = new LatLng(Double.parseDouble(GPS[0]), Double.parseDouble(GPS[1]));
	                
	                IconGenerator iconFactory = new IconGenerator(this);
	                iconFactory.setStyle(IconGenerator.STYLE_BLUE);
	                
	                MarkerOptions markerOptions = new MarkerOptions().
	                        icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(flat_price))).title(flat_type + " " + flat_price).
	                        position(objectPosition);
	                
	                map.addMarker(markerOptions);
	                
	                // moveCamera jumps straight to the position without animating.
	                map.moveCamera(CameraUpdateFactory.newLatLngZoom(objectPosition, 15));           //Перемещаем камеру
	        };
	        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map_object, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Both cases still fall through to the superclass. The home case finishes the activity so
	    // the up arrow acts like back.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            break;
	    }

	    return super.onOptionsItemSelected(item);
	}

    protected void onResume() {
    	super.onResume();
    	adView.resume();
        Counter.sharedInstance().onResumeActivity(this);
    }
    
    /**
     * The ad view and the counter are paused before the superclass, the reverse of the order in
     * onResume.
     */
    protected void onPause() {
    	adView.pause();
    	Counter.sharedInstance().onPauseActivity(this);
    	super.onPause();
    }    
    
    @Override
    public void onDestroy() {
    	unregisterReceiver(mConnReceiver);
    	adView.destroy();
        super.onDestroy();
    }

    /**
     * Wi-Fi and mobile are checked separately. If either is connected the banner is shown, and if
     * neither is, it is hidden. Both actions happen only while ads are active, so with ads off the
     * visibility set in onCreate stays as it is.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isWifi = false;
            boolean isMobile = false;

            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // getNetworkInfo returns null on devices without that network type, which is why each
            // result is checked before use.
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
            	isWifi = networkInfo.isConnected();
            }
            networkInfo = connMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
            	isMobile = networkInfo.isConnected();
            }

            if ((isWifi || isMobile) && Utils.rd_ad_active(context)) {
                adView.setVisibility(View.VISIBLE);
            }
            if (!isWifi && !isMobile && Utils.rd_ad_active(context)) {
                adView.setVisibility(View.GONE);
            }
        }
    };
}
