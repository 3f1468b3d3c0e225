/*
 * Shows a swipeable gallery of the image URLs passed in the launching intent, next to a banner ad
 * whose visibility depends on both Utils.rd_ad_active and the network state. onCreate loads the ad
 * only when rd_ad_active returns true, attaches a listener for when the user comes back from the
 * ad, registers a connectivity receiver, and builds the pager. onResume, onPause and onDestroy
 * pass the lifecycle on to the ad view. onDestroy also unregisters the receiver that onCreate
 * registered, so the two calls must stay paired.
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
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.caldezo.cianexp.util.SystemUiHider;
import com.yandex.metrica.Counter;

public class ImageViewActivity extends Activity {
    private ViewPager pager = null;
    private ImagePagerAdapter pagerAdapter = null;
    /**
     * Filled from the intent extras "imageurl" and "pos" in onCreate; poss is 0 when the "pos"
     * extra is absent.
     */
    String[] imageurl;
    int poss;
	/**
	 * Kept so the anonymous ad listener and dialog builder can reach the activity; inside the
	 * receiver, the onReceive parameter also named context hides this field.
	 */
	Context context = this;
    /**
     * Set in onCreate and then used by every lifecycle method and by the receiver, so none of
     * those may run before onCreate has assigned it.
     */
    AdView adView;
    /**
     * Whether or not the system UI should be auto-hidden after
     * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
     */
    private static final boolean AUTO_HIDE = true;

    /**
     * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after
     * user interaction before hiding the system UI.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    /**
     * If set, will toggle the system UI visibility upon interaction. Otherwise,
     * will show the system UI visibility upon interaction.
     */
    @SuppressWarnings("unused")
	private static final boolean TOGGLE_ON_CLICK = true;


    @SuppressWarnings("unused")
	private static final int HIDER_FLAGS = 6;

    /**
     * The instance of the {@link SystemUiHider} for this activity.
     */
    private SystemUiHider mSystemUiHider;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

		Counter.sharedInstance().reportEvent("Image Act: OPEN");

		// The view is looked up unconditionally because the listener, the receiver and the
		// lifecycle methods all use it even when no ad is requested.
		adView = (AdView) findViewById(R.id.adView);
		//получаем, видна ли она всем
		if(Utils.rd_ad_active(context)){
			//запрос к рекламе
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("8FAAAFCF95370844C5C1D9E9CE1AD9D5")
			.build();
			adView.loadAd(adRequest);
		}else{
			// With ads inactive no request is made; the receiver changes visibility only while
			// rd_ad_active is true, so the view stays hidden.
			adView.setVisibility(View.GONE);
		}
		//end реклама
	
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				// Closing the ad counts as a click: the event is reported, wr_ad is called, a
				// dialog that cannot be cancelled thanks the user, the banner is hidden, and the
				// count returned by incr_click_count is reported.
				Counter.sharedInstance().reportEvent("Img Act: Ad clicked");
		   		 //срок отключения рекламы +24ч
		   		 Utils.wr_ad(context);
				//используем сообщение об отключении рекламы
				//создаем диалог
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	 
				// set dialog message
				alertDialogBuilder
					.setCancelable(false)
					.setIcon(R.drawable.mountain_biking32)
					.setMessage("Большое спасибо! Реклама будет отключена на 24 часа.")
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
	 
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
	 
					// show it
					alertDialog.show();
					
					// show() does not block, so the banner is hidden right away rather than after
					// OK is pressed.
					adView.setVisibility(View.GONE);
			   		 int click_count = Utils.incr_click_count(context);
			   		 Counter.sharedInstance().reportEvent("AD: Ad click count: " + click_count);
			}
			// The remaining callbacks only delegate to the base listener.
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
		
		 // Connectivity changes drive the banner's visibility through mConnReceiver;
		 // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver also gets the current state
		 // soon after registration.
		 registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
	    Intent intent = getIntent();
	    imageurl = intent.getStringArrayExtra("imageurl");
	    poss = intent.getIntExtra("pos", 0);

	    ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager1);
	    // The adapter is given both the URL array and the raw position.
	    ImagePagerAdapter adapter = new ImagePagerAdapter (this, imageurl, poss);
	    viewPager.setAdapter(adapter);
	    // The position is treated as one-based: a "pos" extra of 3 opens page index 2.
	    viewPager.setCurrentItem(poss - 1);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    
    protected void onResume() {
		super.onResume();
		adView.resume();
		Counter.sharedInstance().onResumeActivity(this);
    }

    
    protected void onPause() {
		// The ad and the counter are paused before super.onPause, the reverse of the order in
		// onResume.
		adView.pause();
		Counter.sharedInstance().onPauseActivity(this);
		super.onPause();
	}

	// Extend BroadcastReceiver to define receiver
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        // Override onReceive to define action when received broadcast
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean isConnected = false;
        	boolean isWifiConnected = false;
        	boolean isMobileConnected = false;
            
            // A null NetworkInfo, as on a device without that radio, leaves its flag false, so the
            // device counts as connected only if Wi-Fi or mobile reports a connection.
            ConnectivityManager connMgr =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork != null) {
                isWifiConnected = wifiNetwork.isConnected();
            }

            NetworkInfo mobileNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetwork != null) {
            	isMobileConnected = mobileNetwork.isConnected();
            }
            
            isConnected = (isMobileConnected || isWifiConnected);

            // Both branches require rd_ad_active: while ads are active the banner follows
            // connectivity, and otherwise the receiver leaves the view as it is.
            if (isConnected && Utils.rd_ad_active(context)){
                 adView.setVisibility(View.VISIBLE);
    		}
            
            if (!isConnected && Utils.rd_ad_active(context)){
            	adView.setVisibility(View.GONE);
            }
        }
    };
   
    @Override
    public void onDestroy() {
    	// Pairs with registerReceiver in onCreate; the ad view is destroyed before the base class
    	// finishes tearing down.
    	unregisterReceiver(mConnReceiver);
		adView.destroy();
    	super.onDestroy();
    }

}
