/*
 * Shows one commercial-rent listing with its photos and action-bar tools. On a fresh start GetLink
 * downloads and parses the listing page through ObjectParser. It then copies the parsed fields
 * into this activity's string fields and builds a ListView whose header shows the text and whose
 * rows are photo addresses from urllist. After a rotation the same fields come back from the saved
 * Bundle and the list is rebuilt without a new request, so onSaveInstanceState and the restore
 * branch of onCreate must use the same keys. Map, favorites and share do nothing while the Loading
 * flag is not "false". Account requests (favorites, notes) are sent only when User_logged is
 * "true".
 */
package com.caldezo.cianexp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.yandex.metrica.Counter;

import java.util.ArrayList;

/**
 * Flags are kept as strings and tested with equals("true") or equals("false"), so any other value
 * counts as neither state.
 */
public class FullOfficeRentActivity extends Activity{
	/**
	 * The flat_* strings hold the listing as display text. They start empty, or from intent
	 * extras, are replaced from ObjectParser after loading, and are saved in the Bundle under keys
	 * equal to their names.
	 */
	public String flat_price;
	public String flat_metro;
	public String flat_street;
	public String flat_house;
	public String flat_comments;
	public String flat_contacts;
	public String flat_type;
	public String flat_time;
	public String flat_dist;
	public String flat_floor;
	public String flat_comm;
	public String flat_roomsquare;
	public String flat_dopsved;
	public String flat_id;
	public String flat_have_foto;
	public String flat_active;
	/**
	 * Set to "true" in onCreate only when LoginUtils reports an exact "true"; every account
	 * request and the note dialog depend on it.
	 */
	String User_logged = "false";
	/**
	 * "true" from early in onCreate until the photo list is built at the end of loading or
	 * restoring.
	 */
	String Loading = "false";
	/**
	 * Becomes "true" after the listing is removed from favorites here and "false" after it is
	 * added. It is returned to the caller under the extra "delete" together with flat_id.
	 */
	String delete_flat = "false";
	/**
	 * Copied from the parser after loading; a negative value makes GetLink show a connection error
	 * toast and finish the activity.
	 */
	public int bad_inet;
	public int foto_urls_loaded = 0;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private BroadcastReceiver mConnReceiver;
	public String flat_price_add;
	String flat_house_type = "";
	String flat_sell_type = "";
	String flat_summ_square = "";
	String flat_room_square = "";
	String flat_live_square = "";
	String flat_kit_square = "";
	String flat_sanuzel = "";
	String flat_balcon = "";
	String flat_lift = "";
	String flat_window = "";
	String flat_user_comment = "";
	/**
	 * Written by add_user_comment on its background thread and read in its onPostExecute; the
	 * exact value "error" means the note was not saved.
	 */
	String user_comment_error = "ok";
	/**
	 * Cookie data from LoginUtils, assigned only when logged in. It is passed to the parser and to
	 * every AccountUtils request.
	 */
	String[] login;
	String token = "";
	
	String shareBody;
	/**
	 * Header view that shows the user's note. It is reassigned each time a header is inflated, so
	 * later updates reach the header that is on screen.
	 */
	TextView text39;
	
	/**
	 * True between onResume and onStop; dialogs are created but only shown while this is true.
	 */
	boolean visible = true;
	
	/**
	 * Listing page address built from flat_id; used both for loading and in the shared text.
	 */
	public String SummUrl;
	
	/**
	 * Two coordinate strings handed to the map screen; they stay "0","0" until parsed or restored.
	 */
	String[] GPS = {"0","0"};
	
	public String DB_exist = "false";
	
	
	final Context context = this;
	
	/**
	 * Photo addresses. Filled once by addAll after loading or replaced from the Bundle, then
	 * turned into an array for the adapter and the image viewer.
	 */
	ArrayList<String> urllist = new ArrayList<String>();
	
	/**
	 * Its public fields hold the parsed listing; they are read only in GetLink.onPostExecute,
	 * after doInBackground has returned.
	 */
	ObjectParser op = new ObjectParser();
	
	/**
	 * Assigned in onCreateOptionsMenu; infavor dereferences it, so infavor must not run before the
	 * menu exists.
	 */
	MenuItem favor_menu;
	
	AdView adView;

	/**
	 * Result of the Play services availability check; the map opens only when it is 0, the success
	 * code.
	 */
	int play_status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flat);
		ActionBar actionBar = getActionBar(); 
		actionBar.setDisplayHomeAsUpEnabled(true); 
		
		//Ad
		adView = (AdView) findViewById(R.id.adView);
		
		// The banner is requested only while Utils.rd_ad_active allows ads. Otherwise it is set to
		// GONE so it takes no layout space.
		if (Utils.rd_ad_active(context)) {
			//Request ad
			AdRequest adRequest = new AdRequest.Builder()
		    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		    .addTestDevice("8FAAF2CF6D1EE54B45A2A90F6F63E5D0")
		    .build();
			
			adView.loadAd(adRequest);
		}else{
			adView.setVisibility(View.GONE);
		}
		
		// Closing the ad is treated as a click. It records the click time with Utils.wr_ad, shows
		// a thank-you dialog, hides the banner and reports the running click count to analytics.
		// The other callbacks only delegate to the base class.
		AdListener adListener = new AdListener() {
		    
		    public void onAdClosed() {
		    	super.onAdClosed();	
		    	Counter.sharedInstance().reportEvent("Full OR Act: Ad clicked");
		    	//Записываем время клика
				Utils.wr_ad(context);
				//Показываем сообщение
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder
				.setCancelable(false)
				.setIcon(R.drawable.mountain_biking32)
				.setMessage("Большое спасибо! Реклама будет отключена на 24 часа.")	
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				adView.setVisibility(View.GONE);
				int click_count = Utils.incr_click_count(context);
				Counter.sharedInstance().reportEvent("AD: Ad click count: "+click_count);
			}

			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}

			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

			public void onAdOpened() {
				super.onAdOpened();
			}

			public void onAdLoaded() {
				super.onAdLoaded();
				//New Ad loaded
			}
		};
		
		adView.setAdListener(adListener);
       
        // Reacts to every connectivity broadcast. The banner is shown when Wi-Fi or mobile is
        // connected and hidden when neither is. While rd_ad_active returns false the receiver
        // leaves the banner's visibility as it is.
        this.registerReceiver(this.mConnReceiver = new BroadcastReceiver() {
        
            public void onReceive(Context context, Intent intent) {
                boolean isWifiConn = false;
                boolean isMobileConn = false;
                ConnectivityManager connMgr =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getNetworkInfo can return null when the device lacks that network type, so each
                // result is null-checked and the flags default to false.
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null) {
                  isWifiConn = networkInfo.isConnected();
                }
                networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkInfo != null) {
                  isMobileConn = networkInfo.isConnected();
                }
                
                if(isMobileConn == true || isWifiConn == true){
                	if(Utils.rd_ad_active(context)){
                		adView.setVisibility(View.VISIBLE);	
                	}
                }
                
                if(isMobileConn != true && isWifiConn != true){
                	if(Utils.rd_ad_active(context)){
                		adView.setVisibility(View.GONE);
                	}	
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		
		// Raised before any menu action can run; cleared at the end of the list build, in either
		// the restore branch or GetLink.onPostExecute.
		Loading = "true";
		
		// Only the exact string "true" counts as logged in; in any other case login stays null and
		// no account request is made.
		String login_state = LoginUtils.login_state(this);
		
		if(login_state.equals("true")){
			User_logged = "true";
			login = LoginUtils.get_cookie(this);
		}
		Counter.sharedInstance().reportEvent("Full OR Act: Open");
		
		//Проверяем есть ли Google-play для использования с картой
		play_status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		
		// Fresh start: only flat_id and flat_contacts come from the launching intent. The other
		// fields stay empty until GetLink fills them, and flat_have_foto and flat_active start as
		// "true".
		if(savedInstanceState==null){
			Intent intent = getIntent();
			flat_price = "";
			flat_price_add = "";
			flat_metro = "";
			flat_street = "";
			flat_house = "";
			flat_comments = "";
			flat_contacts = intent.getStringExtra("flat_contacts");
			flat_type = "";
			flat_time = "";
			flat_dist = "";
			flat_comm = "";
			flat_roomsquare = "";
			flat_dopsved = "";
			flat_id = intent.getStringExtra("flat_id");
			flat_have_foto = "true";
			flat_active = "true";
			flat_house_type = "";
			flat_sell_type = "";
			flat_summ_square = "";
			flat_room_square = "";
			flat_live_square = "";
			flat_kit_square = "";
			flat_sanuzel = "";
			flat_balcon = "";
			flat_lift = "";
			flat_window = "";
		}else{
			flat_price = savedInstanceState.getString("flat_price");
			flat_price_add = savedInstanceState.getString("flat_price_add");
			flat_metro = savedInstanceState.getString("flat_metro");
			flat_street = savedInstanceState.getString("flat_street");
			flat_house = savedInstanceState.getString("flat_house");
			flat_comments = savedInstanceState.getString("flat_comments");
			flat_contacts = savedInstanceState.getString("flat_contacts");
			flat_type = savedInstanceState.getString("flat_type");
			flat_time = savedInstanceState.getString("flat_time");
			flat_dist = savedInstanceState.getString("flat_dist");
			flat_floor = savedInstanceState.getString("flat_floor");
			flat_comm = savedInstanceState.getString("flat_comm");
			flat_roomsquare = savedInstanceState.getString("flat_roomsquare");
			flat_dopsved = savedInstanceState.getString("flat_dopsved");
			flat_id = savedInstanceState.getString("flat_id");
			flat_have_foto = savedInstanceState.getString("flat_have_foto");
			flat_active = savedInstanceState.getString("flat_active");
			flat_house_type = savedInstanceState.getString("flat_house_type");
			flat_sell_type = savedInstanceState.getString("flat_sell_type");
			flat_summ_square = savedInstanceState.getString("flat_summ_square");
			flat_room_square = savedInstanceState.getString("flat_room_square");
			flat_live_square = savedInstanceState.getString("flat_live_square");
			flat_kit_square = savedInstanceState.getString("flat_kit_square");
			flat_sanuzel = savedInstanceState.getString("flat_sanuzel");
			flat_balcon = savedInstanceState.getString("flat_balcon");
			flat_lift = savedInstanceState.getString("flat_lift");
			flat_window = savedInstanceState.getString("flat_window");
			flat_user_comment = savedInstanceState.getString("flat_user_comment");
			delete_flat = savedInstanceState.getString("delete");
			GPS = savedInstanceState.getStringArray("gps");
		}
				
		// Built after flat_id is known on both paths, because loading and sharing both use it.
		SummUrl = "https://www.cian.ru/rent/commercial/" + flat_id;	
		
		// Only a fresh start, or a recreation while the page still loads, downloads. After a rotation
		// the saved data is drawn at once, so the page is not fetched twice. THREAD_POOL_EXECUTOR lets the load run beside other
		// AsyncTasks instead of queuing behind them.
		if(savedInstanceState == null || "true".equals(savedInstanceState.getString("loading"))){
			GetLink gl = new GetLink();
			gl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else{
			
			// The title is the price while the listing is active, otherwise a "listing removed"
			// text; GetLink.onPostExecute applies the same rule.
			if(flat_active.equals("true")){
				setTitle(flat_price);	
			}else{
				setTitle("Объявление снято");	
			}
			
			// The saved list replaces the field, so the click handler below, which reads urllist
			// on each tap, sees the restored photos.
			urllist = savedInstanceState.getStringArrayList("urllist");
			String[] urlarray = urllist.toArray(new String[urllist.size()]);
			
			//Header
			
			View vl = getLayoutInflater().inflate(R.layout.office_rent_item_header, null);
		    TextView text2 = (TextView) vl.findViewById(R.id.textView2);
		    TextView text3 = (TextView) vl.findViewById(R.id.textView3);
		    TextView text4 = (TextView) vl.findViewById(R.id.textView4);
		    TextView text5 = (TextView) vl.findViewById(R.id.textView5);

		    TextView text9 = (TextView) vl.findViewById(R.id.textView9);
		    TextView text11 = (TextView) vl.findViewById(R.id.textView11);
		    TextView text13 = (TextView) vl.findViewById(R.id.textView13);
		    TextView text19 = (TextView) vl.findViewById(R.id.textView19);
		    TextView text15 = (TextView) vl.findViewById(R.id.textView15);
		    TextView text25 = (TextView) vl.findViewById(R.id.textView25);
		    TextView text23 = (TextView) vl.findViewById(R.id.textView23);
		    
		    TextView text29 = (TextView) vl.findViewById(R.id.textView29);
		    TextView text30 = (TextView) vl.findViewById(R.id.textView30);
		    
		    TextView text31 = (TextView) vl.findViewById(R.id.textView31);
		    TextView text32 = (TextView) vl.findViewById(R.id.textView32);
		    TextView text33 = (TextView) vl.findViewById(R.id.textView33);
		    TextView text34 = (TextView) vl.findViewById(R.id.textView34);
		    TextView text35 = (TextView) vl.findViewById(R.id.textView35);
		    
		    TextView text36 = (TextView) vl.findViewById(R.id.textView36);
		    TextView text37 = (TextView) vl.findViewById(R.id.textView37);
		    TextView text38 = (TextView) vl.findViewById(R.id.textView38);
		    text39 = (TextView) vl.findViewById(R.id.textView39);
		        
		    text2.setText(flat_metro);
		    text4.setText(flat_comments);
		    text5.setText(flat_contacts);
		    text9.setText(flat_street);
		    text11.setText(flat_house);
		    text13.setText(flat_type);
		    text19.setText(flat_floor);
		    text15.setText(flat_time);
		    text25.setText(flat_price_add);
		    text23.setText(flat_dopsved);
		    text29.setText(flat_house_type);
		    text30.setText(flat_sell_type);
		    text31.setText(flat_summ_square);
		    text32.setText(flat_room_square);
		    text33.setText(flat_live_square);
		    text34.setText(flat_kit_square);
		    text35.setText(flat_sanuzel);
		    text39.setText(flat_user_comment);
		    
		    //RealList
		    ListView list;
			LazyAdapter adapter;
			list = (ListView)findViewById(R.id.list);
			adapter = new LazyAdapter(this, urlarray);
			list.addHeaderView(vl);
			list.setAdapter(adapter);
			
			// ListView positions count the header as row 0, so tapping the first photo passes
			// position 1 together with the full address array.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int position, long id ) {
					
					String[] urlarra = urllist.toArray(new String[urllist.size()]);

					Intent intent = new Intent(FullOfficeRentActivity.this, ImageViewActivity.class); 
					intent.putExtra("imageurl", urlarra);
					intent.putExtra("pos", position);
					startActivity(intent);
				}
			});
			
			//Progress bar
			ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
			// 4 is View.INVISIBLE: the bar disappears but keeps its layout space.
			mProgressBar.setVisibility(View.INVISIBLE);
			Loading = "false";	
		}
	}
	
	/**
	 * Opens an edit dialog prefilled with the current note. Saving stores the text in
	 * flat_user_comment at once and, when logged in, sends it with add_user_comment. The header
	 * shows the new text only after a successful reply, and the dialog is shown only while visible
	 * is true.
	 */
	public void change_user_comment(View v){
		String temp_text = flat_user_comment;
		LayoutInflater li = LayoutInflater.from(context);
		
		View promptView = li.inflate(R.layout.save_search, null);

		AlertDialog.Builder AD = new AlertDialog.Builder(this);
		
		AD.setTitle("Сохранение запроса");
		
		AD.setView(promptView);

		final EditText input = (EditText) promptView.findViewById(R.id.editText);
		
		input.setText(temp_text);
 
		// setup a dialog window
		AD.setIcon(R.drawable.save32)
			.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					flat_user_comment = input.getText().toString();
					if(User_logged.equals("true")){
						new add_user_comment().execute(flat_user_comment);
					}
					dialog.cancel();
				}
			});

		AlertDialog alertDialog = AD.create();
		
		if(visible){
			alertDialog.show();
		}
	}
	
	/**
	 * After inflating the menu, favor_menu is captured and infavor picks the star icon from the
	 * local favorites table.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.flat, menu);
		
		//Проверяем, есть ли объявление среди избранных
		favor_menu = menu.findItem(R.id.add_to_flatfavor);
		
		infavor();
		
		return true;
	}
	
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) { 
    // Every case breaks out to the single call to the base class at the end, so the base handler
    // also sees each item.
    switch (item.getItemId()) { 
     case android.R.id.home:
    	// Up behaves like Back: it returns the delete flag and the listing id with RESULT_OK and
    	// then finishes.
    	Intent intent2 = new Intent();
    	intent2.putExtra("delete", delete_flat);
    	intent2.putExtra("flat_id", flat_id);
    	setResult(RESULT_OK,intent2);
        finish();
        break;
     case R.id.map:
    	//Если проверка значения не ноль, то структура Google Play не работоспособна и карту не показываем
    	 if(play_status == ConnectionResult.SUCCESS){
	    	//Если контент не загружается, то просто идем дальше(продолжаем слушать action_bar)
	    	 if(Loading.equals("false")){
	 	    	// Reached only when Play services report success and loading has ended. While
	 	    	// loading, the tap is ignored without a message; a failed check shows a toast
	 	    	// instead.
	 	    	Intent intent1 = new Intent(FullOfficeRentActivity.this, MapObjectActivity.class);
	 	    	intent1.putExtra("GPS", GPS);
	 	    	intent1.putExtra("flat_type", flat_type);
	 	    	intent1.putExtra("flat_price", flat_price);
	 	    	startActivity(intent1);	
	 	    	Counter.sharedInstance().reportEvent("Full OR Act: Show map");	
	    	 }
    	 }else{
    		Counter.sharedInstance().reportEvent("Full OR Act: Show map ERROR");
 		    Toast toast = Toast.makeText(context,"Ошибка: Не установлен Google Play или устаревшая версия, возможно не установлен Google Maps", Toast.LENGTH_LONG);
 		    toast.show();
    	 }
             break;
     // Toggles the listing in the local SavedRentOffice table: absent means add, present means
     // delete. Each branch mirrors the change to the account when logged in, sets delete_flat and
     // refreshes the star with infavor.
     case R.id.add_to_flatfavor:
    	Counter.sharedInstance().reportEvent("Full OR Act: Add/Remove Favorites");
    	//Если контент не загружается, то просто идем дальше(продолжаем слушать action_bar)
        if(Loading.equals("false")){
        	//Check if exist already in db
        	if(Utils.db_exist(flat_id,"SavedRentOffice",this).equals("false")){
        		//Заменяем "сегодня"/"вчера" на дату
        		Time today = new Time(Time.getCurrentTimezone());
        		// Relative dates are made absolute before saving. flat_time is split on commas,
        		// and if the first piece is "сегодня" (case-insensitive) that word becomes
        		// day.month.year plus a space. For example, "сегодня, 10:15" turns into "D.M.YYYY
        		// , 10:15". Time.month is zero-based, hence the +1.
        		today.setToNow();
        		String[] datearray = flat_time.split(",");
                if(datearray[0].equalsIgnoreCase("сегодня")){
    				flat_time = flat_time.replace("сегодня",today.monthDay+"."+(today.month+1)+"."+today.year+" ");    	                					
    			}
                if(datearray[0].equalsIgnoreCase("вчера")){
                	// For "вчера" the day is decremented and normalize rolls it over. On day 1 the
                	// day becomes 0, which normalize turns into the last day of the previous
                	// month, and into the previous year in January.
                	today.monthDay = today.monthDay - 1;
                	today.normalize(true);
    				flat_time = flat_time.replace("вчера",today.monthDay+"."+(today.month+1)+"."+today.year+" ");    	                					
    			}
            	// Stores the current field values under flat_id, with flat_time already rewritten
            	// so the saved copy keeps an absolute date.
            	Utils.add_to_db(this,"SavedRentOffice",flat_id,flat_price,flat_price_add,flat_metro,flat_street,flat_house,flat_comments,flat_contacts,flat_time,flat_dist,flat_type,flat_floor,"empty", "empty",flat_dopsved,flat_have_foto, flat_active); 
            	delete_flat = "false";
            	if(User_logged.equals("true")){
            		new add_flat_to_favor().execute(flat_id);
            	}
            	infavor();
            	}else{
            		Utils.del_from_db(this,"SavedRentOffice",flat_id);	
            		delete_flat = "true";
            		if(User_logged.equals("true")){
                		new del_flat_from_favor().execute(flat_id);
                	}
                	infavor();
            	}   
        	}
       break;
     case R.id.shareflat:
    	Counter.sharedInstance().reportEvent("Full OR Act: Share");
    	//Если контент не загружается, то просто идем дальше(продолжаем слушать action_bar)
        if(Loading.equals("false")){
        	shareIt();
        }
     break;
     
    // Logged-in users get the same note dialog as change_user_comment under a different title;
    // guests get a dialog saying the feature needs registration.
    case R.id.add_comment:
    	Counter.sharedInstance().reportEvent("Full OR Act: Comment");
			if(User_logged.equals("true")){
				String temp_text = flat_user_comment;
				LayoutInflater li = LayoutInflater.from(context);
				
				View promptView = li.inflate(R.layout.save_search, null);

				AlertDialog.Builder AD = new AlertDialog.Builder(this);
				
				AD.setTitle("Комментарий..");
				
				AD.setView(promptView);

				final EditText input = (EditText) promptView.findViewById(R.id.editText);
				
				input.setText(temp_text);
		 
				// setup a dialog window
				AD.setIcon(R.drawable.save32)
					.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							flat_user_comment = input.getText().toString();
							if(User_logged.equals("true")){
								new add_user_comment().execute(flat_user_comment);
							}
							dialog.cancel();
						}
					});

				AlertDialog alertDialog = AD.create();
				
				if(visible && Loading.equals("false")){
					alertDialog.show();
				}
	    	}else{
	        	// Get builder class to show an OK alertbox
	      		AlertDialog.Builder adb = new AlertDialog.Builder(context);
			    adb.setTitle("Внимание..");
			    adb.setIcon(R.drawable.poo32);
			    adb.setCancelable(false);
			    adb.setMessage("Данная функция доступна только для зарегистрированных пользователей https://www.cian.ru....пока");
			    
			    //Объяснение
			    	adb.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});	
			    
			    AlertDialog alertDialog = adb.create();
			    
			    //Только если на экране высвечивается
			    if(visible){
			    	alertDialog.show();
			    }
	    	}
        break;		
     case R.id.call:
    	 // text39 is passed only to fill the View parameter; calldialog does not read it.
    	 calldialog(text39);
         break;		
     case R.id.browser:
    	Counter.sharedInstance().reportEvent("Full OR Act: Browse");
     	// Opens the listing page for flat_id in whatever app handles ACTION_VIEW for that address.
     	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cian.ru/rent/commercial/"+flat_id));
     	startActivity(browserIntent);
      break;	
    	default: 
             break;  
    	 }
	return super.onOptionsItemSelected(item);
	}
	
  /**
   * Builds a plain-text message from type, price, street, house, contacts and SummUrl and lets the
   * user choose the sending app through a chooser.
   */
  private void shareIt() {
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      shareBody = flat_type +" за "+ flat_price + " // " +flat_street+" "+flat_house+" Контакты: "+flat_contacts+". Link: "+SummUrl;
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Аренда Офиса: "+flat_type+" за "+ flat_price +"!");
      sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
      startActivity(Intent.createChooser(sharingIntent, "Отправить.."));
  }
	
	//Change favorites icon
	public void infavor(){
		//If to favorites exist in DB
		if(Utils.db_exist(flat_id,"SavedRentOffice",this).equals("true")){	
			// Filled star when flat_id is in SavedRentOffice.
			favor_menu.setIcon(R.drawable.ic_rating_important);
		}
		
		// Checked with a second query rather than an else, so a result other than exactly "true"
		// or "false" leaves the icon unchanged.
		if(Utils.db_exist(flat_id,"SavedRentOffice",this).equals("false")){	
			favor_menu.setIcon(R.drawable.ic_rating_not_important);
		}	
	}
	
	/**
	 * Splits flat_contacts on commas and lists one number per row. Tapping a row closes the dialog
	 * and opens the dialer prefilled with "tel:" plus that piece; the call is not placed. For
	 * example, "a, b" gives the rows "a" and " b", with the leading space kept.
	 */
	public void calldialog(View v){
		Counter.sharedInstance().reportEvent("Full OS Act: Call");
		final String[] phonearray = flat_contacts.split(",");
		
		final Dialog dialogp = new Dialog(this);
		
		dialogp.setContentView(R.layout.save_search_list);
		dialogp.setTitle("Позвонить..");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, phonearray);
		
		ListView srlist = (ListView)dialogp.findViewById(R.id.listView);
		srlist.setAdapter(adapter);
		registerForContextMenu(srlist);
		srlist.setOnCreateContextMenuListener(this);
		srlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				dialogp.dismiss(); 
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + phonearray[i]));
				context.startActivity(intent);
			}
		});
		
		dialogp.show();
	}

	@Override
	// Called when screen rotated
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Nothing extra is restored here; all fields are read from the Bundle in onCreate.
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	// Called when screen rotating
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Every key written here must match the key read in onCreate's restore branch, including
		// urllist, "delete" and "gps". A field left out here comes back null after rotation.
		super.onSaveInstanceState(outState);
		outState.putString("flat_price", flat_price); 
		outState.putString("flat_price_add", flat_price_add);
	    outState.putString("flat_metro", flat_metro);
	    outState.putString("flat_street", flat_street);
	    outState.putString("flat_house", flat_house);
	    outState.putString("flat_comments", flat_comments);
	    outState.putString("flat_contacts", flat_contacts);
	    outState.putString("flat_type", flat_type);
	    outState.putString("flat_time", flat_time);
	    outState.putString("flat_dist", flat_dist);
	    outState.putString("flat_floor", flat_floor);
	    outState.putString("flat_comm", flat_comm);
	    outState.putString("flat_roomsquare", flat_roomsquare);
	    outState.putString("flat_dopsved", flat_dopsved);
	    outState.putString("flat_have_foto", flat_have_foto);
	    outState.putString("flat_id", flat_id);
	    outState.putString("flat_active", flat_active);
	    outState.putStringArrayList("urllist", urllist);
	    outState.putString("flat_house_type", flat_house_type);
	    outState.putString("flat_sell_type", flat_sell_type);
	    outState.putString("flat_summ_square", flat_summ_square);
	    outState.putString("flat_room_square", flat_room_square);
	    outState.putString("flat_live_square", flat_live_square);
	    outState.putString("flat_kit_square", flat_kit_square);
	    outState.putString("flat_sanuzel", flat_sanuzel);
	    outState.putString("flat_balcon", flat_balcon);
	    outState.putString("flat_lift", flat_lift);
	    outState.putString("flat_window", flat_window);
	    outState.putString("delete", delete_flat);
	    outState.putString("loading", Loading);
	    outState.putString("flat_user_comment", flat_user_comment);
	    outState.putStringArray("gps", GPS);
	}
	
	//go back button
    @Override
	public void onBackPressed() {
		// Returns the same result as the Up button so the caller learns whether the listing left
		// the favorites.
		Intent intent2 = new Intent();
		intent2.putExtra("delete", delete_flat);
    	intent2.putExtra("flat_id", flat_id);
    	setResult(RESULT_OK,intent2);
        finish();
		super.onBackPressed();
	}
	
	/**
	 * Removes the listing from the account's favorites with mode "dda" and object type "office".
	 * The reply is ignored and local state was already changed, so a failed request is not
	 * reported. It is started only when logged in, since it sends login.
	 */
	class del_flat_from_favor extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
	    }
		  
		@Override
		protected Void doInBackground(String... arg0) {
			AccountUtils.execute_query(context,"https://www.cian.ru/js/cart.php",login,"object","office","id_object",arg0[0],"mode","dda");
			return null;
		}
	  
		@Override
		protected void onPostExecute(Void nothing)
		{
			super.onPostExecute(nothing);
		}
	
		@Override
		protected void onCancelled(Void nothing) {
			super.onCancelled(nothing);
		} 
	
		@Override
		protected void onCancelled() {
		    super.onCancelled();
		}
	   
	}
	
	/**
	 * Adds the listing to the account's favorites with mode "add". As with removal, the reply is
	 * ignored and the local table was already updated before the request starts.
	 */
	class add_flat_to_favor extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
	    }
		  
		@Override
		protected Void doInBackground(String... arg0) {
			
			AccountUtils.execute_query(context,"https://www.cian.ru/js/cart.php",login,"object","office","id_object",arg0[0],"mode","add");
			return null;
		}
	  
		@Override
		protected void onPostExecute(Void nothing)
		{
			super.onPostExecute(nothing);
		}
	
		@Override
		protected void onCancelled(Void nothing) {
			super.onCancelled(nothing);
		} 
	
		@Override
		protected void onCancelled() {
		    super.onCancelled();
		}
	   
	}
	
	/**
	 * Sends the note text with action "save", the listing id as oid and the token field. The reply
	 * string goes into user_comment_error for onPostExecute to check on the UI thread.
	 */
	class add_user_comment extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
	    }
		  
		@Override
		protected Void doInBackground(String... arg0) {
			user_comment_error = AccountUtils.execute_query4(context,"https://www.cian.ru/ajax/rent/commercial/notes","https://www.cian.ru/rent/commercial/",login,"text",arg0[0],"action","save","oid",flat_id,"csrf_token",token);
			return null;
		}
	  
		@Override
		protected void onPostExecute(Void nothing)
		{
			super.onPostExecute(nothing);
			// On "error" a toast appears and the header keeps its old text, although
			// flat_user_comment already holds the new note; any other reply shows the new note in
			// text39.
			if(user_comment_error.equals("error")){
				Toast toast = Toast.makeText(context, "Ошибка при сохранении комментария.", Toast.LENGTH_SHORT);
				toast.show();
			}else{
				text39.setText(flat_user_comment);
			}
		}
	
		@Override
		protected void onCancelled(Void nothing) {
			super.onCancelled(nothing);
		} 
	
		@Override
		protected void onCancelled() {
		    super.onCancelled();
		}
	   
	}

	/**
	 * Loads the listing once per fresh start, or recreation while it still loads. The screen orientation is locked before the work and
	 * unlocked afterwards, so no rotation can recreate the activity while the parser is still
	 * running.
	 */
	class GetLink extends AsyncTask<Void, String, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			int orientation = getResources().getConfiguration().orientation;

		      // The sensor variants still allow a 180-degree flip but keep the current portrait or
		      // landscape class.
		      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
		        	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		      } else {
		        	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		      }
		  
		}
		  
		@Override
		protected Void doInBackground(Void... args) {
			
			// Runs on a pool thread and only fills op's fields; all view work waits for
			// onPostExecute.
			op.GetOfficeRentObject(context, SummUrl, User_logged, login);
		    
			return null;
		}
		 
		@Override
		protected void onProgressUpdate(String... string) {
		            super.onProgressUpdate(string);
		}

		@Override
		protected void onPostExecute(Void nothing)
		{
			
			super.onPostExecute(nothing);
			
			// Copied on the UI thread after the parse, so the menu actions and onSaveInstanceState
			// see the loaded values.
			flat_price = op.flat_price;
			flat_price_add = op.flat_price_add;
			flat_metro = op.flat_metro;
			flat_street = op.flat_street;
			flat_house = op.flat_house;
			flat_comments = op.flat_comments;
			flat_contacts = op.flat_contacts;
			flat_type = op.flat_type;
			flat_time = op.flat_time;
			flat_dist = op.flat_dist;
			flat_floor = op.flat_floor;
			flat_comm = op.flat_comm;
			flat_roomsquare = op.flat_roomsquare;
			flat_dopsved = op.flat_dopsved;
			flat_have_foto = op.flat_have_foto;
			flat_active = op.flat_active;
			flat_summ_square = op.flat_summ_square;
			flat_room_square = op.flat_room_square;
			flat_live_square = op.flat_live_square;
			flat_kit_square = op.flat_kit_square;
			flat_user_comment = op.flat_user_comment;
			flat_sanuzel = op.flat_sanuzel;
			flat_balcon = op.flat_balcon;
			flat_lift = op.flat_lift;
			flat_window = op.flat_window;
			flat_house_type = op.flat_house_type;
			flat_sell_type = op.flat_sell_type;
			GPS = op.GPS;
			// addAll appends to the list. That is enough here because GetLink runs only once per
			// activity instance, on the fresh-start path.
			urllist.addAll(op.urllist);
			bad_inet = op.bad_inet;
			
			
			// Unlocks rotation; a rotation from now on takes the restore path in onCreate with the
			// data just copied.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				
			if(flat_active.equals("true")){
				setTitle(flat_price);	
			}else{
				setTitle("Объявление снято");	
			}
				
			//Если объявление проходило по базе уже
		 	if(Utils.db_exist(flat_id,"SavedRentOffice",FullOfficeRentActivity.this).equals("true")){
		 		//Обновлем колонку активности
		 		Utils.update_in_db(FullOfficeRentActivity.this,"SavedRentOffice",flat_id,"active",flat_active);
			}
			
			String[] urlarray = urllist.toArray(new String[urllist.size()]);
			
			//Header
			
			View vl = getLayoutInflater().inflate(R.layout.office_rent_item_header, null);
		   		   		   		    
		    TextView text2 = (TextView) vl.findViewById(R.id.textView2);
		    TextView text3 = (TextView) vl.findViewById(R.id.textView3);
		    TextView text4 = (TextView) vl.findViewById(R.id.textView4);
		    TextView text5 = (TextView) vl.findViewById(R.id.textView5);

		    TextView text9 = (TextView) vl.findViewById(R.id.textView9);
		    TextView text11 = (TextView) vl.findViewById(R.id.textView11);
		    TextView text13 = (TextView) vl.findViewById(R.id.textView13);
		    TextView text19 = (TextView) vl.findViewById(R.id.textView19);
		    TextView text15 = (TextView) vl.findViewById(R.id.textView15);
		    TextView text25 = (TextView) vl.findViewById(R.id.textView25);
		    TextView text23 = (TextView) vl.findViewById(R.id.textView23);
		    
		    TextView text29 = (TextView) vl.findViewById(R.id.textView29);
		    TextView text30 = (TextView) vl.findViewById(R.id.textView30);
		    
		    TextView text31 = (TextView) vl.findViewById(R.id.textView31);
		    TextView text32 = (TextView) vl.findViewById(R.id.textView32);
		    TextView text33 = (TextView) vl.findViewById(R.id.textView33);
		    TextView text34 = (TextView) vl.findViewById(R.id.textView34);
		    TextView text35 = (TextView) vl.findViewById(R.id.textView35);
		    
		    TextView text36 = (TextView) vl.findViewById(R.id.textView36);
		    TextView text37 = (TextView) vl.findViewById(R.id.textView37);
		    TextView text38 = (TextView) vl.findViewById(R.id.textView38);
		    text39 = (TextView) vl.findViewById(R.id.textView39);
		        
		    text2.setText(flat_metro);
		    text4.setText(flat_comments);
		    text5.setText(flat_contacts);
		    text9.setText(flat_street);
		    text11.setText(flat_house);
		    text13.setText(flat_type);
		    text19.setText(flat_floor);
		    text15.setText(flat_time);
		    text25.setText(flat_price_add);
		    text23.setText(flat_dopsved);
		    text29.setText(flat_house_type);
		    text30.setText(flat_sell_type);
		    text31.setText(flat_summ_square);
		    text32.setText(flat_room_square);
		    text33.setText(flat_live_square);
		    text34.setText(flat_kit_square);
		    text35.setText(flat_sanuzel);
		    text39.setText(flat_user_comment);
		    
		    // A negative bad_inet shows a toast and calls finish. The rest of this method still
		    // runs, so the list is built before the activity closes.
		    if(bad_inet < 0){
		    	
		    	Counter.sharedInstance().reportEvent("Full OR Act: Error bad < 0");
		    	
				Toast toast = Toast.makeText(context, "Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!", Toast.LENGTH_SHORT);
				toast.show();
				finish();
			}
		    
		    //RealList
		    ListView list;
			LazyAdapter adapter;
			list = (ListView)findViewById(R.id.list);
			adapter = new LazyAdapter(FullOfficeRentActivity.this, urlarray);
			list.addHeaderView(vl);
			list.setAdapter(adapter);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int position, long id ) {
					
					String[] urlarra = urllist.toArray(new String[urllist.size()]);

					Intent intent = new Intent(FullOfficeRentActivity.this, ImageViewActivity.class); 
					intent.putExtra("imageurl", urlarra);
					intent.putExtra("pos", position);
					startActivity(intent);
				}
			});
			
			//Progress bar
			ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
			// Same hiding and flag reset as in the restore branch; only after this do map,
			// favorites and share respond.
			mProgressBar.setVisibility(View.INVISIBLE);
			Loading = "false";	

		}
	   
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Allows dialogs again and resumes the analytics session and the banner, mirroring
		// onPause.
		visible = true;
		Counter.sharedInstance().onResumeActivity(this);
		adView.resume();
	}
	
	@Override
	protected void onStop() {
		// Dialogs requested after this point are created but not shown.
		visible = false;
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		// Banner and analytics are paused here and resumed in onResume; the calls must stay
		// paired.
		adView.pause();
		Counter.sharedInstance().onPauseActivity(this);
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Unregisters the receiver registered in onCreate, then destroys the banner.
		this.unregisterReceiver(this.mConnReceiver);
		adView.destroy();
		super.onDestroy();		
	}
}
