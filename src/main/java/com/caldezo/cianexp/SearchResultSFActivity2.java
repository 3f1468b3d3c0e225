/*
 * Shows flat-sale search results one page at a time, fetched from a search URL, and lets the user
 * open a listing, save the search, or load the next page by scrolling to the end of the list.
 * MyTask runs SearchParser in the background for the current page number and fills flats_temp.
 * Back on the UI thread it copies those rows into flats, which backs the list adapter. The shared
 * fields page, prev_page, total_elements and flag_loading decide when the scroll listener may
 * start the next load, and they travel through the saved instance state so a recreated activity
 * rebuilds and requests again only a page that was still loading. A connectivity receiver shows or hides the banner ad, and the
 * visible flag keeps dialogs from being shown while the activity is stopped.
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

public class SearchResultSFActivity2 extends Activity {

	/**
	 * Adapter bound to flats; onPostExecute calls its updateA after replacing the list contents,
	 * so flats must stay the same list object once the adapter holds it.
	 */
	flatadapter flatadapter;
	
	// задание переменных
	ArrayList<flat> flats = new ArrayList<flat>();
	/**
	 * Filled on the background thread by doInBackground, then copied into flats on the UI thread;
	 * the adapter never reads this list directly.
	 */
	ArrayList<flat> flats_temp = new ArrayList<flat>();
	
	/**
	 * One parser instance serves every page load; after each fetch its object count, status,
	 * status code and status message are read back, so they describe only the most recent request.
	 */
	SearchParser sp = new SearchParser();
	
	public String ed_summ_url, saved_search_name, summ_result;
    final Context context = this;
    /**
     * True from onResume until onStop; dialogs are only shown while it is true, so a result that
     * arrives while the activity is stopped produces no dialog.
     */
    boolean visible = true;
    
    /**
     * Built from options when saving a search, with each entry followed by "||".
     */
    String options_string = "";
    /**
     * Holds the last dialog created, so onStop can dismiss it.
     */
    AlertDialog alertDialog;
    
    MyTask mt;
    AdView adView;
    
    /**
     * Holds "true" or "false" as a string; when "true", login holds the cookie values passed to
     * the parser with each page request.
     */
    String User_logged = "false";
	String [] options;
	String [] login;

	/**
	 * bad holds the parser status after each load: negative means an error, zero means no results,
	 * positive means results were found; onPostExecute chooses its dialog and paging step from it.
	 */
	public int bad = 0, i, j;
    String isitgood_temp = "", isitgoodwhy_temp = "";
    
    final Activity activity = this;
    
	/**
	 * page is the next page to request, counting from 1, and prev_page is the last page loaded
	 * successfully; the scroll listener only loads when page is larger than prev_page. Results are
	 * counted at 25 per page against total_elements.
	 */
	int page = 1, prev_page = 0, total_elements = 0;
	/**
	 * Kept as the string "true" or "false" and compared with equals; starting at "true" stops the
	 * scroll listener from firing before the first load finishes.
	 */
	String flag_loading = "true";
	Document doc = null;	// global doc
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The indeterminate progress feature must be requested before setContentView; it backs the
		// setProgressBarIndeterminateVisibility calls made while loading.
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_searchresult);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		// bnr
		adView = (AdView)this.findViewById(R.id.adView);		
		// Utils.rd_ad_active decides whether the banner is requested at all; when it returns false
		// the view is hidden and no request is made.
		if (Utils.rd_ad_active(context)) {
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("8FAAF2CF6D1EE54B45A2A90F6F63E5D0")
			.build();
			adView.loadAd(adRequest);	
		}else {
			adView.setVisibility(View.GONE);
		}
		
		adView.setAdListener(new AdListener() {
			public void onAdFailedToLoad(int error) {
				super.onAdFailedToLoad(error);
			}
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}
			public void onAdOpened() {
				super.onAdOpened();

			}
			public void onAdLoaded() {
				super.onAdLoaded();
			}
			// Runs when the user returns from an opened ad: records the event, calls Utils.wr_ad,
			// shows a thank-you dialog whose text announces ads off for 24 hours, hides the banner
			// and reports the running click count.
			@Override
			public void onAdClosed() {
				super.onAdClosed();
		    	Counter.sharedInstance().reportEvent("SRSF: Ad clicked");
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
		});

        // Registered here and unregistered in onDestroy; its callbacks show or hide the banner as
        // connectivity changes.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		activity.setProgressBarIndeterminateVisibility(true);

		//  user
		if ( LoginUtils.login_state(this).equals("true")==true ) {
			User_logged="true";
			login = LoginUtils.get_cookie(this);
		}
		
		// A fresh start reads the search URL and options from the launching intent and fetches
		// page 1; a recreation restores the list and paging counters from the bundle instead and
		// requests again only the page that was still loading.
		if(savedInstanceState==null){
	        // init get data

			Intent intent2 = getIntent();
			ed_summ_url = intent2.getStringExtra("ed_summ_url");
			options = intent2.getStringArrayExtra("options");

			// first async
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
			options= savedInstanceState.getStringArray("options");
		   	// The new parser gets the restored rows, as it returns every page it loaded; the
		   	// title counts the rows.
		   	sp.flats_temp.addAll(flats);
		   	setTitle(flats.size() + " из " + total_elements);
		   	activity.setProgressBarIndeterminateVisibility(false);
		   	if (flag_loading.equals("true")) { mt = new MyTask(); mt.execute(page); }
		}

		flatadapter = new flatadapter(this, flats);

		final ListView listview = (ListView) findViewById(R.id.listView);
		listview.setAdapter(flatadapter);
		
	    // лисенер на нажатие для итемов
	    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	
	        	// position indexes flats directly, which matches because the adapter was built on
	        	// the same list.
	        	flat ChoosenFlat = flats.get(position);
	        	
	        	// The detail screen receives the listing field by field as extras rather than as
	        	// the flat object.
	        	Intent intent = new Intent(SearchResultSFActivity2.this, FullFlatSaleActivity.class);

	        	intent.putExtra("flat_id", ChoosenFlat.flat_id);
	            intent.putExtra("flat_price", ChoosenFlat.flat_price);
	            intent.putExtra("flat_price_add", ChoosenFlat.flat_price_add);
	            intent.putExtra("flat_metro", ChoosenFlat.flat_metro);
	            intent.putExtra("flat_street", ChoosenFlat.flat_street);
	            intent.putExtra("flat_dist", ChoosenFlat.flat_dist);
	            intent.putExtra("flat_house", ChoosenFlat.flat_house);
	            intent.putExtra("flat_type", ChoosenFlat.flat_type);
	            intent.putExtra("flat_time", ChoosenFlat.flat_time);
	            intent.putExtra("flat_floor", ChoosenFlat.flat_floor);
	            intent.putExtra("flat_comm", ChoosenFlat.flat_comm);
	            intent.putExtra("flat_roomsquare", ChoosenFlat.flat_roomsquare);
	            intent.putExtra("flat_dopsved", ChoosenFlat.flat_dopsved);
	            intent.putExtra("flat_comments", ChoosenFlat.flat_comments);
	            intent.putExtra("flat_contacts", ChoosenFlat.flat_contacts);
	            intent.putExtra("flat_have_foto", ChoosenFlat.flat_have_foto);
	            intent.putExtra("flat_active", ChoosenFlat.flat_active);
	            startActivity(intent);
	        	
	        }
	    });
	    
        listview.setOnScrollListener(new AbsListView.OnScrollListener (){
    		
    			@Override
    			public void onScrollStateChanged(AbsListView view, int scrollState) {
    				
    			}
    			
    			@Override
    			public void onScroll(AbsListView view, int firstVisibleItem,
    					int visibleItemCount, int totalItemCount) {
    				
    				// Fires when the last row is on screen, the list is not empty, no load is
    				// running and paging has a further page; flag_loading is set to "true" at once
    				// so later scroll callbacks cannot start a second task.
    				if ( firstVisibleItem + visibleItemCount == totalItemCount 
    					&& totalItemCount != 0 
    					&& flag_loading.equals("false") 
    					&& page > prev_page) {
    					// last item			
    					flag_loading="true";
    					mt = new MyTask();
    					// попробуем выполнить ее опять
    					mt.execute(page);
    				}
    			}
        });

	    
	}

    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		ConnectivityManager connMgr = (ConnectivityManager) 
    		context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		// Both start false, so a network type whose info is null counts as disconnected.
    		boolean isWifiConn = false;
    		boolean isMobileConn = false;
    		NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    		if ( networkInfo != null ) { isWifiConn = networkInfo.isConnected(); }
    		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    		if ( networkInfo != null ) { isMobileConn = networkInfo.isConnected(); }
    		
    		// работа с баннером
    		if ( ( isMobileConn || isWifiConn ) && Utils.rd_ad_active(context) ) {
    			adView.setVisibility(View.VISIBLE);
    		}

    		if ( ( !isMobileConn && !isWifiConn ) && Utils.rd_ad_active(context) ) {
    			adView.setVisibility(View.GONE);
    		}
    	}
    };
    
	/**
	 * Tells the parser to stop, then cancels the task without interrupting its thread; once
	 * cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the list and paging
	 * counters are left unchanged.
	 */
	private void cancelTask() {
		sp.OnCancel();
		if (mt != null) {
			mt.cancel(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		switch (item.getItemId()) {
           case R.id.add_to_favor:
	           	Counter.sharedInstance().reportEvent("SR SF Act: add to favor");
	            LayoutInflater li = LayoutInflater.from(context);
	            View promptsView = li.inflate(R.layout.save_search, null);   
	            	
	            // Joins the options with a separator after each entry, for example {"a","b"} gives
	            // "a||b||", which is stored in the extra1 column.
	            StringBuilder sb = new StringBuilder();
	            for( String s : options ){
	                sb.append(s+"||");
	            }
	            options_string = sb.toString();
	            
	            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	    			 
	    			alertDialogBuilder.setTitle("Сохранение запроса");

	    			// set save_search.xml to alertdialog builder
	    			alertDialogBuilder.setView(promptsView);
	    		 
	    			final EditText input = (EditText) promptsView.findViewById(R.id.editText);
	    			// set dialog message
	    			alertDialogBuilder
	    				.setIcon(R.drawable.save32)
	    				.setPositiveButton("Сохранить",new DialogInterface.OnClickListener() {
	    					// Inserts one SavedSearch row holding the search URL, the name typed
	    					// in the dialog and the joined options, opening and closing the
	    					// database inside the click.
	    					public void onClick(DialogInterface dialog,int id) {

	    					   // материализируем базу данных (DbOpenHelper) 
	    					   DbOpenHelper dbOpenHelper = new DbOpenHelper(SearchResultSFActivity2.this);
	    					   SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

	    					   ContentValues cv = new ContentValues();
	    		 
	    					   // все переменные занесены во временные строки
	    					   // с последующим их сохранением в базу данных
	    		 
	    					   cv.put("url", ed_summ_url);
	    					   
	    					   saved_search_name = input.getText().toString();

	    					   cv.put("name", saved_search_name);
	    					   
	    					   cv.put("extra1", options_string);

	    					   db.insert("SavedSearch", null, cv);
	    					   
	    					   db.close();
	    					
	    					   dialog.cancel();
	    					}
	    				  })
	    			;
	    		 
	    			// create alert dialog
	    			alertDialog = alertDialogBuilder.create();
	    			// show it
	    			if(visible){
	    				// Shown only while visible is true; onStop dismisses it through
	    				// alertDialog.
	    				alertDialog.show();
	    			}
            	break;
            // Up navigation cancels a running load before finishing, the same as the back key in
            // onKeyDown.
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                cancelTask();
                finish();
            	break;
        }

        // Every item, handled or not, still passes to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_result, menu);

        return true;
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the list contents and every paging counter so onCreate can rebuild the screen
		// without a network request; page is saved after any increment made by onPostExecute.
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
        // Back cancels a running load first; the default handling then finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelTask();
        }
        return super.onKeyDown(keyCode, event);
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
    	visible=true;
    	Counter.sharedInstance().onResumeActivity(this);
		adView.resume();

    }

    @Override
    protected void onStop() {
    	visible=false;
    	// Dismissing here keeps a dialog from staying attached to a window that is no longer
    	// shown.
    	if (alertDialog!=null) alertDialog.dismiss();
    	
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
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mConnReceiver);
		adView.destroy();
		super.onDestroy();
	}

    /**
     * Loads one result page: onPreExecute locks orientation and marks loading, doInBackground
     * fetches into flats_temp and reads the parser status, and onPostExecute moves the rows into
     * flats, updates the title, shows any error dialog and advances the page counters.
     */
    class MyTask extends AsyncTask<Integer, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Locks the screen to its current orientation while loading so a rotation does not
            // recreate the activity mid-load; onPostExecute releases the lock.
            if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

			flag_loading="true";
    		activity.setProgressBarIndeterminateVisibility(true);
        }
        
        // Определяем, что нужно делать в фоновом потоке
		@Override
		protected Void doInBackground(Integer... params) {
	        int page_temp = params[0];
			// The page number is appended as a further query parameter, for example page 2 adds
			// "&p=2", so ed_summ_url must already contain a query string.
			String page_url = ed_summ_url+"&p="+page_temp;
			// A new list, filled before it is assigned, so onSaveInstanceState never parcels a list
			// that this thread is still filling.
			flats_temp = new ArrayList<flat>(sp.GetFSSR_list(context, page_url, page_temp, User_logged, login));
			// update total element count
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
            
            // The list is replaced by the parser's list, which holds every page loaded so far.
            flats.clear();			            	
        	flats.addAll(flats_temp);
        	
        	flatadapter.updateA();
        	
        	activity.setProgressBarIndeterminateVisibility(false);
        	// The title counts the rows held, capped at the total, so a page that failed adds
        	// nothing; page 2 with 40 total gives the title "40 из 40".
        	if (flats.size() > total_elements) {
            	setTitle(total_elements + " из " + total_elements);
            }else{
            	setTitle(flats.size() + " из " + total_elements);
            }        	

            // at first time bad is negative -> sp error message
            if ( bad < 0 && page == 1){
    			// sp error message

            	   Counter.sharedInstance().reportEvent("SR SF Act: Error");
		           // An error on the first page adds a suggestion to try again; the later-page
		           // error dialog below is otherwise the same, and both show the parser's status
		           // code and message.
		           AlertDialog.Builder builder = new AlertDialog.Builder(context);
			 
		 			builder.setTitle("Что-то не так...");
		 			
		 			builder
		 				.setCancelable(false)
		 				.setIcon(R.drawable.poo32)
		 				.setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!\nStatus Code: "+sp.GetStatusCode()+" Status MSG: "+sp.GetStatusMsg())
		 				.setPositiveButton("OK",
				 				new DialogInterface.OnClickListener() {
					 				public void onClick(DialogInterface dialog, int id) {
					 					dialog.dismiss();

					 				}
				 				});
        			
        			AlertDialog alert11 = builder.create();
        			alertDialog = alert11;
        			if(visible){
        				alertDialog.show();
        			}

			}
            
            // err tech per from isitgood
            if ( bad < 0 && isitgood_temp.equals("Технический перерыв") ){
    			// err

            	   Counter.sharedInstance().reportEvent("SR SF Act: Error/TexPereriv");
		           // Shown when the load failed and isitgood_temp holds the technical-break title,
		           // with isitgood_temp and isitgoodwhy_temp as title and text; it can follow the
		           // first-page dialog and replaces it in alertDialog.
		           AlertDialog.Builder builder = new AlertDialog.Builder(context);
			 
		 			builder.setTitle(isitgood_temp);
		 			
		 			builder
		 				.setCancelable(false)
		 				.setIcon(R.drawable.poo32)
		 				.setMessage(isitgoodwhy_temp)
		 				.setPositiveButton("OK",
				 				new DialogInterface.OnClickListener() {
					 				public void onClick(DialogInterface dialog, int id) {
					 					dialog.dismiss();

					 				}
				 				});
        			
        			AlertDialog alert11 = builder.create();
        			alertDialog = alert11;
        			if(visible){
        				alertDialog.show();
        			}

			}
            
            
            // at time bad is negative -> unknown error
            if ( bad < 0 && page != 1){
    			// sp error message
            	   Counter.sharedInstance().reportEvent("SR SF Act: Error");
		           AlertDialog.Builder builder = new AlertDialog.Builder(context);
			 
		 			builder.setTitle("Что-то не так...");
		 			
		 			builder
		 				.setCancelable(false)
		 				.setIcon(R.drawable.poo32)
		 				.setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru.\nStatus Code: "+sp.GetStatusCode()+" Status MSG: "+sp.GetStatusMsg())
		 				.setPositiveButton("OK",
				 				new DialogInterface.OnClickListener() {
					 				public void onClick(DialogInterface dialog, int id) {
					 					dialog.dismiss();

					 				}
				 				});
        			
        			AlertDialog alert11 = builder.create();
        			alertDialog = alert11;
        			if(visible){
        				alertDialog.show();
        			}

			}

			if ( bad == 0 ){
    			// result null

            	   Counter.sharedInstance().reportEvent("SR SF Act: Search result=0");
		           // Zero means the search returned nothing; the dialog still shows the parser's
		           // status code and message.
		           AlertDialog.Builder builder = new AlertDialog.Builder(context);
			 
		 			builder.setTitle("Что-то не так...");
		 			
		 			builder
		 				.setCancelable(false)
		 				.setIcon(R.drawable.mountain_biking32)
		 				.setMessage("Поиск не дал результатов. Попробуйте поменять параметры поиска. Или проблема с сервером.\nStatus Code: "+sp.GetStatusCode()+" Status MSG: "+sp.GetStatusMsg())
		 				.setPositiveButton("OK",
				 				new DialogInterface.OnClickListener() {
					 				public void onClick(DialogInterface dialog, int id) {
					 					dialog.dismiss();

					 				}
				 				});
        			
        			AlertDialog alert11 = builder.create();
        			alertDialog = alert11;
        			if(visible){
        				alertDialog.show();
        			}

			}
			            
            // Paging only advances on success: prev_page takes the loaded page, and page moves on
            // while page*25 is below the total, so with 60 results page 1 goes to 2 and page 2
            // goes to 3, but page 3 stays 3; prev_page then equals page and the scroll listener
            // stops loading.
            if ( bad > 0 ) {
            	prev_page = page;
            	if ( ( page*25 ) < total_elements ) page++;
            }
            // Reset on every outcome, errors included, so after a failed load scrolling retries
            // the same page as long as page still exceeds prev_page.
            flag_loading="false";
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
	
}
