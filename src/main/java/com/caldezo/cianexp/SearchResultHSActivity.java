/*
 * Shows one search's houses for sale as a list of up to 25 listings per page, fetched by
 * SearchParser on a background MyTask. The first page loads in onCreate, and later pages load when
 * the list is scrolled to its last row. flag_loading, page and prev_page stop overlapping or
 * repeated fetches. The fetched list, counters, URL and options go into the saved instance state,
 * so a recreated activity rebuilds its list and fetches again only a page that was still loading. The menu can save the query to
 * the SavedSearch table, and a connectivity receiver and ad listener show or hide the banner.
 */
package com.caldezo.cianexp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.yandex.metrica.Counter;

import java.util.ArrayList;

import org.jsoup.nodes.Document;

public class SearchResultHSActivity extends Activity {

/**
 * Activity shows houses for sale from the search result in a list view, loading the next page when the list is scrolled to the end.
 */

	public String summ_result;
	
	/**
	 * Built in onCreate around the flats list, which is why flats is always refilled in place and
	 * never reassigned afterwards.
	 */
	flatadapter flatadapter;
	ArrayList<flat> flats = new ArrayList<flat>();
	/**
	 * Filled on the background thread by MyTask and then copied into flats on the UI thread in
	 * onPostExecute.
	 */
	ArrayList<flat> flats_temp = new ArrayList<flat>();
	
	SearchParser sp = new SearchParser();
	
	/**
	 * Holds the dialog shown most recently so that onStop can dismiss it before the window goes
	 * away.
	 */
	AlertDialog alertDialog;
	
	public String ed_summ_url;
	
	final Context context = this;
	
	/**
	 * Cleared in onStop and set again in onResume; every dialog checks it, so none is shown while
	 * the activity is stopped.
	 */
	boolean visible = true;	
	
	String options_string = "";
	String[] options, login;
	
	/**
	 * Kept as a string and handed to the parser together with the cookie array in login.
	 */
	String User_logged = "false";
	
	/**
	 * Status copied from SearchParser after each fetch: a negative value shows an error dialog,
	 * zero shows a no-results dialog, and a positive value moves paging forward.
	 */
	public int bad = 0;
	public int i,j;
	String isitgood_temp = "";
	String isitgoodwhy_temp = "";
	
	MyTask mt;
	
	final Activity activity = this;
	
	AdView adView;
	
	public String saved_search_name;

	/**
	 * page is the next page to request and prev_page the last one loaded; a scroll fetch starts
	 * only while page is greater than prev_page.
	 */
	int page = 1;
	int prev_page = 0;
	int total_elements=0;
	
	/**
	 * Starts as "true" so that scrolling cannot start a second fetch before the first page's
	 * MyTask has finished.
	 */
	String flag_loading="true";  //means we can't call for new house search data...
	
	Document doc = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.activity_searchresult);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		
		adView = (AdView) findViewById(R.id.adView);
		// The banner gets a request only while Utils reports ads as active, and otherwise it is
		// hidden from the start.
		if (Utils.rd_ad_active(context)) {
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("8FAAF2CF6D1EE54B45A2A90F6F63E5D0")
			.build();
			adView.loadAd(adRequest);
		} else {
			adView.setVisibility(View.GONE);
		}
		
		adView.setAdListener(new AdListener() {
			
			// When the ad closes, the ad state is recorded through Utils.wr_ad, a thank-you dialog
			// appears, the banner is hidden and the click counter is increased and reported.
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				
				 Counter.sharedInstance().reportEvent("SRHS: Ad clicked");
				 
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
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					adView.setVisibility(View.GONE);
					
					int click_count = Utils.incr_click_count(context);
					
					Counter.sharedInstance().reportEvent("AD: Ad click count: "+click_count);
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
		
		// The receiver is registered here and unregistered in onDestroy, and the two calls must
		// stay paired.
		this.registerReceiver(this.mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		activity.setProgressBarIndeterminateVisibility(true);
		
		
		// When a login is stored, its cookie is read once here and sent with every page request.
		if (LoginUtils.login_state(this).equals("true")) {
			User_logged = "true";
			login = LoginUtils.get_cookie(this);
		}
		
		// A fresh start takes the query URL and options from the Intent and fetches page 1. A
		// recreated activity restores everything from the bundle instead and fetches again only
		// the page that was still loading.
		if (savedInstanceState == null) {
			Intent intent2 = getIntent();
			ed_summ_url = intent2.getStringExtra("ed_summ_url");
			options = intent2.getStringArrayExtra("options");
			
			activity.setProgressBarIndeterminateVisibility(true);
			
			 mt = new MyTask();
			 mt.execute(page);
		} else {
			flats = savedInstanceState.getParcelableArrayList("flats");
			flats_temp = savedInstanceState.getParcelableArrayList("flats_temp");
			summ_result = savedInstanceState.getString("SummResult");
			flag_loading = savedInstanceState.getString("flag_loading");
			
			ed_summ_url = savedInstanceState.getString("ed_summ_url");
			page = savedInstanceState.getInt("page");
			prev_page = savedInstanceState.getInt("prev_page");
			total_elements = savedInstanceState.getInt("total_elements");
			options = savedInstanceState.getStringArray("options");
			
		    // The new parser gets the restored rows, as it returns every page it loaded; the
		    // title counts the rows.
		    sp.flats_temp.addAll(flats);
		    setTitle(flats.size() + " из " + total_elements);
			    
			activity.setProgressBarIndeterminateVisibility(false);
			if (flag_loading.equals("true")) { mt = new MyTask(); mt.execute(page); }
		}
		
		flatadapter = new flatadapter(this, flats);
		
		ListView listview = (ListView)findViewById(R.id.listView);
		listview.setAdapter(flatadapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view,
		                            int position, long id) {
		    	// The list and the adapter share the same indices, so position picks the clicked
		    	// listing directly.
		    	flat ChoosenFlat = flats.get(position);
		    	
		    	Intent i = new Intent(SearchResultHSActivity.this,FullHouseSaleActivity.class);
    			i.putExtra("flat_id", ChoosenFlat.flat_id);
		    	i.putExtra("flat_price", ChoosenFlat.flat_price);
    			i.putExtra("flat_price_add", ChoosenFlat.flat_price_add);
    			i.putExtra("flat_metro", ChoosenFlat.flat_metro);
    			i.putExtra("flat_street", ChoosenFlat.flat_street);
    			i.putExtra("flat_dist", ChoosenFlat.flat_dist);
    			i.putExtra("flat_house", ChoosenFlat.flat_house);
    			i.putExtra("flat_type", ChoosenFlat.flat_type);
    			i.putExtra("flat_time", ChoosenFlat.flat_time);
    			i.putExtra("flat_floor", ChoosenFlat.flat_floor);
    			i.putExtra("flat_comm", ChoosenFlat.flat_comm);
    			i.putExtra("flat_roomsquare", ChoosenFlat.flat_roomsquare);
    			i.putExtra("flat_dopsved", ChoosenFlat.flat_dopsved);
    			i.putExtra("flat_comments", ChoosenFlat.flat_comments);
    			i.putExtra("flat_contacts", ChoosenFlat.flat_contacts);
    			i.putExtra("flat_have_foto", ChoosenFlat.flat_have_foto);
    			i.putExtra("flat_active", ChoosenFlat.flat_active);
    			startActivity(i);
		    	
		    	
		    }
		  });
		
// Scrolled down
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// The check is true once the last row is visible. The totalItemCount check stops
				// an empty list from starting a fetch, because 0+0==0.
				if ((firstVisibleItem+visibleItemCount)==totalItemCount) {
					
					if (totalItemCount!=0) {
					   if (flag_loading.equals("false")) {
					       if (page>prev_page) {
					    	   // The flag is set before execute so that the scroll callbacks that
					    	   // follow see a load already in progress.
					    	   flag_loading = "true";
					    	   
					    	   mt = new MyTask();
					    	   mt.execute(page);
					       }
					   }				
					}
				}
				
				
			}
		});
	}
	
	/**
	 * The parser is told to stop first, then the task is cancelled without interrupting its
	 * thread. AsyncTask then calls onCancelled instead of onPostExecute, so a cancelled load never
	 * updates the list.
	 */
	private void cancelTask() {
		sp.OnCancel();
		if (mt!=null) mt.cancel(false);	
	}
	
	class MyTask extends AsyncTask<Integer, String, Void> {

				
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Screen orientation is locked to the current one while loading, so a rotation cannot
			// recreate the activity mid-fetch. onPostExecute releases the lock.
			if (getResources()
                  .getConfiguration()
                  .orientation == Configuration.ORIENTATION_LANDSCAPE)
			    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

			
			flag_loading = "true";
			activity.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			int page_temp = params[0];	
			
		
			// The page number is added as the p parameter; ed_summ_url must already contain a
			// query string for the "&" to join correctly.
			String page_url = ed_summ_url + "&p="+page_temp;
			
			// A new list, filled before it is assigned, so onSaveInstanceState never parcels a list
			// that this thread is still filling.
			flats_temp = new ArrayList<flat>(sp.GetHSSR_list(context,page_url,page_temp,User_logged,login));
			
			// These fields are written on the worker thread and read only after it finishes, in
			// onPostExecute.
			total_elements = sp.GetObjCount();
			bad = sp.GetStatus();
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		
			super.onProgressUpdate(values);
		}
			
		@Override
		protected void onPostExecute(Void result) {
		
			super.onPostExecute(result);

			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
			 // Cleared and refilled in place so that the list object given to the adapter in
			 // onCreate is still the one updated.
			 flats.clear();
			 flats.addAll(flats_temp);
			 flatadapter.updateA();
			 
			 activity.setProgressBarIndeterminateVisibility(false);
			 
			 // The title counts the rows held, capped at the total, so a page that failed adds
			 // nothing. For example, page 1 with total 60 shows "25 из 60".
			 if (flats.size() > total_elements) {
			    setTitle(total_elements + " из " + total_elements);
			    } else setTitle(flats.size() +" из " + total_elements);

			 
			 // On failure the first page gets a retry hint, later pages get the same message
			 // without it, and both show the parser's status code and message.
			 if ((bad < 0) && (page ==1)) {
					Counter.sharedInstance().reportEvent("SR HS Act: Error");	
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			        alertDialogBuilder.setTitle("Что-то не так...");
			        alertDialogBuilder
					.setCancelable(false)
					.setIcon(R.drawable.poo32)
					.setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!\nStatus Code: "+sp.GetStatusCode()+" Status MSG: "+sp.GetStatusMsg())
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
					}
			     });
				 alertDialog = alertDialogBuilder.create();  
				 if (visible) alertDialog.show();					
	  		}
			 
			 if ((bad < 0) && (isitgood_temp.equals("Технический перерыв"))) {
					Counter.sharedInstance().reportEvent("SR SF Act: Error/TexPereriv");	
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			        alertDialogBuilder.setTitle(isitgood_temp);
			        alertDialogBuilder
					.setCancelable(false)
					.setIcon(R.drawable.poo32)
					.setMessage(isitgoodwhy_temp)
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
					}
			     });
				 alertDialog = alertDialogBuilder.create();  
				 if (visible) alertDialog.show();				
	  		}							
			
			 if ((bad <0) && (page!=1)) {
					Counter.sharedInstance().reportEvent("SR HS Act: Error");	
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				        alertDialogBuilder.setTitle("Что-то не так...");
				        alertDialogBuilder
						.setCancelable(false)
						.setIcon(R.drawable.poo32)
						.setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru.\nStatus Code: "+sp.GetStatusCode()+" Status MSG: "+sp.GetStatusMsg())
						.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
						}
				     });
					 alertDialog = alertDialogBuilder.create();  
					 if (visible) alertDialog.show();					
		  		}	 
			 
			 // Zero means the query returned nothing, which is reported to analytics along with
			 // the parser status.
			 if (bad == 0) {
				 	Counter.sharedInstance().reportEvent("SR HS Act: Search Result=0 Status Code: "+sp.GetStatusCode()+" Status MSG: "+sp.GetStatusMsg());	
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				        alertDialogBuilder.setTitle("Что-то не так...");
				        alertDialogBuilder
						.setCancelable(false)
						.setIcon(R.drawable.mountain_biking32)
						.setMessage("Поиск не дал результатов. Попробуйте поменять параметры поиска. Или проблема с сервером.\nStatus Code: "+sp.GetStatusCode()+" Status MSG: "+sp.GetStatusMsg())
						.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
						}
				     });
					 alertDialog = alertDialogBuilder.create();  
					 if (visible) alertDialog.show();					
		  		}	   			 
			 
			 // Paging moves forward only after a successful load. With total 60: page 1 loads and
			 // page becomes 2, page 2 loads and page becomes 3, page 3 loads and page stays 3, so
			 // page equals prev_page and scrolling stops fetching.
			 if (bad>0) {
				 
				 prev_page = page;
				 
				 if ((page*25 < total_elements)) page++;  //Макс 25 объявлений на страницу.
			 }
			 
			 // Cleared on every outcome, failures included, so the next scroll can retry a failed
			 // page, since page is still greater than prev_page.
			 flag_loading = "false";
			 
		}

		@Override
		protected void onCancelled(Void result) {			
			super.onCancelled(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    
	    // Respond to the action on menu bar
	        case android.R.id.home:
	        	// Any running load is cancelled before finishing, so no result arrives for a
	        	// closed activity.
	        	cancelTask();  
	            finish();
		        break;

	        case R.id.add_to_favor:
	        	Counter.sharedInstance().reportEvent("SR HS Act: Add to favorites");
	        	
	        	LayoutInflater li = LayoutInflater.from(context);
				View promptView = li.inflate(R.layout.save_search, null);
				
				// Each option is followed by "||", including the last one, so ["a","b"] is stored
				// as "a||b||".
				StringBuilder sb = new StringBuilder();
				for (String s : options)
				{
				    sb.append(s+"||");
				}
				options_string = sb.toString();
						
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

				alertDialogBuilder.setTitle("Сохранение запроса");
				alertDialogBuilder.setView(promptView);
		
				
				final EditText input = (EditText) promptView
						.findViewById(R.id.editText);
				
				alertDialogBuilder
						.setIcon(R.drawable.save32)
						.setPositiveButton("Сохранить",
								new DialogInterface.OnClickListener() {
									// The query URL, the name typed in the prompt and the joined
									// options become one new row in SavedSearch. The database is
									// opened and closed inside this click.
									public void onClick( DialogInterface dialog, int id) {
										// Открываем бд, добавляем запрос с параметрами, закрываем бд
										
										  DbOpenHelper dbOpenHelper = new DbOpenHelper(SearchResultHSActivity.this);
										  SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
										  ContentValues cv = new ContentValues();

										  cv.put("url", ed_summ_url);
										  saved_search_name  = input.getText().toString();
										  cv.put("name", saved_search_name);				  
										  cv.put("extra1", options_string);

										  db.insert("SavedSearch", null, cv);
										
										  db.close();
										  
										  dialog.cancel();
									}

								});
				alertDialog = alertDialogBuilder.create();
				if (visible)
					alertDialog.show();

	        	
	        	
	        	
	        	break;

	        default:
	            break;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.search_result, menu);
			return true;
	    }
		
	/**
	 * The restore work is done in onCreate from the same bundle, so nothing more happens here.
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
          super.onRestoreInstanceState(savedInstanceState);
          
	  }
	
	/**
	 * These keys must match the ones read in onCreate. flag_loading is saved too, so a restored
	 * activity requests again a page that was still loading.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("flats", flats);
		outState.putParcelableArrayList("flats_temp", flats_temp);
		outState.putString("SummResult", summ_result);
		outState.putInt("page", page);
		outState.putInt("prev_page", prev_page);		
		outState.putInt("total_elements", total_elements);
		outState.putString("flag_loading", flag_loading);
		outState.putString("ed_summ_url", ed_summ_url);
		outState.putStringArray("options", options);
	}
	
	   @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // The back key cancels the current load and then falls through to the default
	        // handling.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	cancelTask();
	        }
	        return super.onKeyDown(keyCode, event);
	    }
	   
	   /**
	    * The banner, the analytics counter and the visible flag are resumed here, and onPause and
	    * onStop undo them.
	    */
	   @Override
	    protected void onResume() {
	    super.onResume();
	    visible = true;
	    Counter.sharedInstance().onResumeActivity(this);
	    adView.resume();
	    
	    
	   }
	   
	   @Override
	    protected void onStop() {
	    visible = false;
	    // Dismissing here stops a dialog from staying attached to a window that is no longer
	    // shown.
	    if( alertDialog != null ){
	    	
	       alertDialog.dismiss();
	    }
	    super.onStop();
	    }
	    
	    
	    @Override
	    protected void onPause() {
	        adView.pause();
	        Counter.sharedInstance().onPauseActivity(this);
	        
	        super.onPause();
	    }
		
		 @Override
		    public void onDestroy() {
		        // Unregister Broadcast Receiver
		        this.unregisterReceiver(this.mConnReceiver);	
		        adView.destroy();
		        super.onDestroy();
		    }
		 
		 /**
		  * Checks both the Wi-Fi and mobile networks on every connectivity change. The banner is
		  * shown when either is connected and hidden when neither is, in both cases only while ads
		  * are active.
		  */
		 private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            boolean isWifiConn = false;
		            boolean isMobileConn = false;
		            
		            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		            NetworkInfo networkInfo;
		            
		            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		            // getNetworkInfo can return null for a network type the device lacks, so that
		            // type then counts as not connected.
		            if (networkInfo != null) isWifiConn = networkInfo.isConnected();
		            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		            if (networkInfo != null) isMobileConn = networkInfo.isConnected();
		            
		            if (isMobileConn || isWifiConn) if (Utils.rd_ad_active(context)) adView.setVisibility(View.VISIBLE);
		            if (!(isMobileConn || isWifiConn)) if (Utils.rd_ad_active(context)) adView.setVisibility(View.GONE);
		            
		        }
		    };	
		 
}
