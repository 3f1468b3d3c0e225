/*
 * Shows one commercial-sale listing by id. On a fresh start, onCreate runs GetLink, which has
 * ObjectParser fetch and parse the listing off the UI thread and then builds the header view and
 * photo list, as after a recreation while it still loads; after any other recreation, onCreate
 * rebuilds the same views from the values onSaveInstanceState stored, with no new fetch. The flat_* String fields are the shared state:
 * GetLink.onPostExecute, the saved Bundle and the menu actions all read or write them, and Loading
 * stays "true" until one of the two paths has built the views. Favorites are kept in the local
 * SavedSaleOffice table through Utils and, for a logged-in user, mirrored to the server by the
 * small AsyncTask classes; the delete flag and id go back to the caller when the screen is left. A
 * banner ad, analytics events and a connectivity receiver that shows or hides the banner run
 * alongside.
 */
package com.caldezo.cianexp;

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
import android.widget.AdapterView.OnItemClickListener;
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
 * Flags such as Loading, User_logged, delete_flat and flat_active are kept as the strings
 * "true"/"false" and compared with equals, so every writer must store exactly those spellings.
 */
public class FullOfficeSaleActivity extends Activity {
	public int foto_urls_loaded;
	public String DB_exist;
	/**
	 * GetLink's worker thread fills this parser's public fields, and GetLink.onPostExecute reads
	 * them only after doInBackground has returned, so the two never touch it at the same time.
	 */
	ObjectParser op;
	
	/**
	 * Comes from the launching intent's "flat_id" extra or the saved Bundle; it builds SummUrl,
	 * keys the SavedSaleOffice rows and is sent back in the result intent.
	 */
	public String flat_id;
	public String flat_price;
	public String flat_price_add;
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
	public String flat_have_foto;
	/**
	 * Decides the title: the price while "true", otherwise a text saying the listing was
	 * withdrawn.
	 */
	public String flat_active;
	String flat_house_type;
	String flat_sell_type;
	
	String flat_summ_square;
	String flat_room_square;
	String flat_live_square;
	String flat_kit_square;
	String flat_sanuzel;
	String flat_balcon;
	String flat_lift;
	String flat_window;
	
	String flat_user_comment;
	
	/**
	 * Returned to the caller under "delete": set to "true" after the listing is removed from
	 * favorites here and "false" after it is added, so the caller can drop or keep its own row.
	 */
	String delete_flat;
	/**
	 * Copied from the parser in GetLink.onPostExecute; a negative value makes the activity report
	 * an error and finish.
	 */
	public int bad_inet;
	
	/**
	 * Listing page address built from flat_id in onCreate; both the background fetch and the share
	 * text use it.
	 */
	public String SummUrl;
	MenuItem favor_menu;
	String User_logged;
	/**
	 * "true" from onCreate until the header and photo list are built; map, favorites and share do
	 * nothing while it is "true".
	 */
	String Loading;
		
	/**
	 * Cookie values from LoginUtils; only set when the user is logged in, and passed to the parser
	 * and to every account request.
	 */
	String[] login;
	/**
	 * Photo URLs shown by LazyAdapter and opened in ImageViewActivity; saved in the Bundle so the
	 * restore path can rebuild the list without fetching again.
	 */
	ArrayList<String> urllist;
	/**
	 * Play services status, read once in onCreate; the map item opens MapObjectActivity only when
	 * it equals ConnectionResult.SUCCESS.
	 */
	int play_status;
	
	String shareBody;
	
	String token;
	/**
	 * Result of the last comment upload; only the exact value "error" is treated as a failure.
	 */
	String user_comment_error;
	/**
	 * The header's comment view, kept as a field so add_user_comment can refresh it after an
	 * upload and the call menu item can pass it to calldialog.
	 */
	TextView text39;
	/**
	 * True between onResume and onStop; the comment dialogs are shown only while it is true, so
	 * none is shown on a stopped activity.
	 */
	boolean visible;
	
	
	AdView adView;// cоздаем переменную
	final Context context = this;
	/**
	 * Two-element coordinate array passed to MapObjectActivity; stays {"0","0"} until the parser
	 * or the saved Bundle replaces it.
	 */
	String[] GPS;
	
	/**
	 * The defaults below are assigned before the savedInstanceState branch, so fields that branch
	 * does not set, such as flat_user_comment on a fresh start, start as empty strings rather than
	 * null.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flat);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
	    adView = (AdView)findViewById(R.id.adView);
	    
	    // An ad is requested only while Utils.rd_ad_active allows it; otherwise the banner is
	    // hidden and no request is made.
	    if (Utils.rd_ad_active(context)) {
	    AdRequest adRequest = new AdRequest.Builder()
	    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    .addTestDevice("8FAAF2CF6D1EE54B45A2A90F6F63E5D0")
	    .build();
	    adView.loadAd(adRequest);
	    } else {
	    	adView.setVisibility(View.GONE);
	    }
	    
	    // The listener is attached whether or not an ad was requested.
	    adView.setAdListener(new AdListener() {
	    	 @Override
	    	 public void onAdClosed() {
	    		super.onAdClosed();
	    		Counter.sharedInstance().reportEvent("Full OS Act: Ad clicked");
	    		
	    		Utils.wr_ad(context);
	    		
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	    		alertDialogBuilder.setCancelable(false)
			    .setIcon(R.drawable.mountain_biking32)
			    .setMessage("Большое спасибо! Реклама будет отключена на 24 часа.")
			    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			            dialog.cancel();
			                }
			            });
			    AlertDialog alertDialog = alertDialogBuilder.create();
			    alertDialog.show();
			    
			    adView.setVisibility(View.GONE);
	    		
			    int click_count = Utils.incr_click_count(context);
			    Counter.sharedInstance().reportEvent("AD: Ad click count: " + click_count);
			}
			@Override 
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}
			@Override public void onAdLeftApplication() {
				super.onAdLeftApplication();		
			}
			@Override public void onAdOpened() {
				super.onAdOpened();
			}
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
	   });
	    
        // Paired with unregisterReceiver in onDestroy; removing either call leaks the receiver or
        // makes onDestroy throw for an unregistered receiver.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		User_logged = "false";
		Loading = "false";
		delete_flat = "false";
		foto_urls_loaded = 0;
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
		flat_user_comment = "";
		user_comment_error = "ok";
		
		token = "";
		visible = true;
		
		
		GPS = new String[] {"0","0"};
		DB_exist = "false";
		op = new ObjectParser();
		urllist = new ArrayList<String>();
		
		// Cleared again only at the end of the restore branch below or in GetLink.onPostExecute,
		// after the views exist.
		Loading = "true";
		
		// login is filled only for a logged-in user; every server call below is also gated on
		// User_logged, so they run only when login has been set.
		if (LoginUtils.login_state(this).equals("true")) {
			User_logged = "true";
			login = LoginUtils.get_cookie(this);}
		
		Counter.sharedInstance().reportEvent("Full OS Act: Open");
		play_status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		
		// Fresh start: only the id comes from the intent, and every other listing field stays
		// blank until GetLink fills it.
		if (savedInstanceState == null) {
        Intent intent = getIntent();
        
		flat_price = "";
		flat_price_add = "";
		flat_metro = "";
		flat_street = "";
		flat_house = "";
		flat_comments = ""; 
		flat_contacts = ""; 
		flat_type = ""; 
		flat_time = "";
		flat_dist = "";
		flat_floor = "";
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
		
			
        } else {
        	// Each key read here must match the key written in onSaveInstanceState; "delete" and
        	// "gps" are the two that differ from their field names.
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
	    
		
		// Set after both branches so it uses the final flat_id, whichever source supplied it.
		SummUrl = "https://www.cian.ru/sale/commercial/" + flat_id;
		
		// Only a fresh start, or a recreation while the page still loads, fetches; another recreated
		// activity relies entirely on the saved Bundle.
		// THREAD_POOL_EXECUTOR runs the fetch in parallel instead of queuing it behind other
		// AsyncTasks on the default serial executor.
		if (savedInstanceState == null || "true".equals(savedInstanceState.getString("loading"))) {
		
        GetLink gl = new GetLink();
        gl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
    	} else {
    				
	    	if (flat_active.equals("true")) {setTitle(flat_price);} else {setTitle("Объявление снято");}
	    	
	    	// Replaces the empty list made above, so urllist keeps the photos saved before
	    	// recreation.
	    	urllist = savedInstanceState.getStringArrayList("urllist");
	    			
			String[] urlarray = urllist.toArray(new String[urllist.size()]);
			
	    	// Builds the same header as GetLink.onPostExecute, from the restored fields instead of
	    	// the parser; a change to one of the two copies needs the same change in the other.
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
			
				// The header is added before setAdapter, which older ListView versions require.
				ListView list = (ListView)findViewById(R.id.list);
				LazyAdapter adapter = new LazyAdapter(FullOfficeSaleActivity.this, urlarray);
				list.addHeaderView(vl); 
				list.setAdapter(adapter);
			
				// The ListView position counts the header as row 0 and is passed unchanged as
				// "pos" along with the full URL array.
				list.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view,
							int position, long id) {
						
						String[] urlarra = urllist.toArray(new String[urllist.size()]);	
						
						Intent i = new Intent(FullOfficeSaleActivity.this, ImageViewActivity.class);
						i.putExtra("imageurl", urlarra);
						i.putExtra("pos", position);
						startActivity(i);
						}
					});
			
			
			// Hiding the progress bar and clearing Loading mark the restored screen as ready, just
			// as GetLink.onPostExecute does after a fetch.
			ProgressBar mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
			mProgressBar.setVisibility(View.INVISIBLE);
			
			Loading = "false";
    		
    	}
		}
	
	
	/**
	 * Opens the save_search layout as a prompt prefilled with the current comment. Save stores the
	 * text in flat_user_comment and, for a logged-in user, uploads it with add_user_comment;
	 * text39 is rewritten only by that task's onPostExecute, after a result other than "error".
	 */
	public void change_user_comment(View v) {
		
		String temp_text;
		temp_text = flat_user_comment;
		
	    LayoutInflater layoutInflater
	      = LayoutInflater.from(context);
	    View promptView = layoutInflater.inflate(R.layout.save_search, null);
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    alertDialogBuilder.setTitle("Сохранение запроса");
	    alertDialogBuilder.setView(promptView);

	    final EditText input = (EditText) promptView.findViewById(R.id.editText);
	    
	    input.setText(temp_text);
	    
	    alertDialogBuilder
		    .setIcon(R.drawable.save32)
		    .setPositiveButton("Сохранить",new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int id) {
		    	flat_user_comment = input.getText().toString();
		    	
		    	if(User_logged.equals("true")){
		    		new add_user_comment().execute(flat_user_comment);
		    	}		    	
		            dialog.cancel();
		        }
		    });
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    if(visible){alertDialog.show();}
	}
	
	/**
	 * favor_menu must be set before infavor runs, because infavor sets the icon on it; calling
	 * infavor here gives the star its first state.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.flat, menu);
		
		favor_menu = menu.findItem(R.id.add_to_flatfavor);
		
		infavor();
		return true;
	}

	/**
	 * Every branch ends with break, so the method always returns the base class result, whatever
	 * item was handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
		switch (item.getItemId()) {
		// Sends the same result as onBackPressed, so the caller learns about a favorites removal
		// whichever way the screen is left.
		case android.R.id.home:
			intent = new Intent();
			intent.putExtra("delete", delete_flat);
			intent.putExtra("flat_id", flat_id);
			
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.map:
			if (play_status==ConnectionResult.SUCCESS) {
				
				if (Loading.equals("false")) {
			intent = new Intent(this, MapObjectActivity.class);
			intent.putExtra("GPS", GPS); 
			intent.putExtra("flat_type", flat_type);
			intent.putExtra("flat_price", flat_price);
			
			startActivity(intent);
			Counter.sharedInstance().reportEvent("Full OS Act: Show map");
				}
			} else {
				Counter.sharedInstance().reportEvent("OS Act: Show map ERROR");
				
				Toast toast = Toast.makeText(context, "Ошибка: Не установлен Google Play или устаревшая версия, возможно не установлен Google Maps",Toast.LENGTH_LONG);
				toast.show();
			}
			break;
			
		case R.id.add_to_flatfavor:
			
			Counter.sharedInstance().reportEvent("Full OS Act: Add/Remove Favorites");
			if (Loading.equals("false")) {
			// Whether the listing is already in the local SavedSaleOffice table decides whether
			// this press adds it or removes it.
			if (Utils.db_exist(flat_id, "SavedSaleOffice", this).equals("false")){
				
			Time today = new Time(Time.getCurrentTimezone()); 
			today.setToNow();
			// Only the text before the first comma is compared; without a comma the whole string
			// is compared. For example "сегодня, 14:30" becomes "D.M.Y , 14:30", with that day's
			// numbers in place of D, M and Y, so the stored time stays readable later.
			String[] datearray = flat_time.split(",");
			
			if (datearray[0].equalsIgnoreCase("сегодня")) {
				// Time.month runs from 0 to 11, hence the +1; monthDay and year are used as they
				// are.
				flat_time = flat_time.replace("сегодня", today.monthDay + "." + (today.month+1) + "." + today.year + " ");}
			if (datearray[0].equalsIgnoreCase("вчера")) {
				// step back one day, rolling over month and year boundaries
				today.monthDay--;
				// Day 1 becomes day 0, and normalize rolls it back to the last day of the previous
				// month, also moving the year back when month 0 rolls back to month 11.
				today.normalize(true);
				flat_time = flat_time.replace("вчера", today.monthDay + "." + (today.month+1) + "." + today.year + " ");}

				// The local row is written before the server request starts, so the table reflects
				// the press even if that request fails.
				Utils.add_to_saledb(this, "SavedSaleOffice", flat_id, flat_price, flat_price_add, flat_metro, flat_street,
							flat_house, flat_comments, flat_contacts, flat_time, flat_dist, flat_type, "", flat_comm, "", flat_dopsved, flat_have_foto, flat_active);
					
					delete_flat = "false";
					
					// For a logged-in user the same change is sent to the account's server-side
					// favorites; infavor then redraws the icon from the table.
					if(User_logged.equals("true")){
						new add_flat_to_favor().execute(flat_id);
					}
					
					infavor();
					
				} else {
					Utils.del_from_db(this,  "SavedSaleOffice", flat_id);
					delete_flat = "true";
					
					if(User_logged.equals("true")){
						new del_flat_from_favor().execute(flat_id);
					}
					
					infavor();
				}
			}
			break;
			
		case R.id.shareflat:
			Counter.sharedInstance().reportEvent("Full OS Act: Share");
			if (Loading.equals("false")) {shareIt();}
			break;		
			
		case R.id.add_comment:
			Counter.sharedInstance().reportEvent("Full OS Act: Comment");
			if(User_logged.equals("true")) {
				String temp_text;
				temp_text = flat_user_comment;

			    LayoutInflater layoutInflater
			      = LayoutInflater.from(context);
			    View promptView = layoutInflater.inflate(R.layout.save_search, null);
			    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			    alertDialogBuilder.setTitle("Комментарий..");
			    alertDialogBuilder.setView(promptView);

		        final EditText input = (EditText) promptView.findViewById(R.id.editText);
		        
		        input.setText(temp_text);
		        
		        alertDialogBuilder
			        .setIcon(R.drawable.save32)
			        .setPositiveButton("Сохранить",new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		            	flat_user_comment = input.getText().toString();
		            	
		            	if(User_logged.equals("true")){
		            		new add_user_comment().execute(flat_user_comment);
		            	}
		            	
		                dialog.cancel();
		            }
			    });
			    AlertDialog alertDialog = alertDialogBuilder.create();
			    if(visible && Loading.equals("false")){alertDialog.show();}
			    
			} else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				
				 alertDialogBuilder.setTitle("Внимание..");
				 
				 alertDialogBuilder.setIcon(R.drawable.poo32)
			    .setCancelable(false)
			    .setMessage("Данная функция доступна только для зарегистрированных пользователей https://www.cian.ru....пока")
			    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			            dialog.cancel();
			                }
			            });
			    AlertDialog alertDialog = alertDialogBuilder.create();
			    if(visible){alertDialog.show();}
			    
			}
			break;
		
		case R.id.call:
		// calldialog does not use its View argument; the numbers come from flat_contacts.
		calldialog(text39);
		break;

			
		case R.id.browser:
			
			Counter.sharedInstance().reportEvent("Full OS Act: Browse");
			
            // Opens the listing page in an external browser and works even while Loading is
            // "true".
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cian.ru/sale/commercial/" + flat_id));
            startActivity(browserIntent);
			break;
			}
		return super.onOptionsItemSelected(item);
	}

	
	
	/**
	 * Builds a plain-text share from the loaded fields and SummUrl; the caller runs it only after
	 * Loading is "false", so the fields have been filled.
	 */
	private void shareIt() {
	    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);	
	    shareBody = flat_type+" за "+flat_price+" // "+flat_street+" "+flat_house+" Контакты: "+flat_contacts+". Link: "+SummUrl;
	    sharingIntent.setType("text/plain");
	    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Продажа Офиса: "+flat_type+" за "+flat_price+"!");
	    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
	    startActivity(Intent.createChooser(sharingIntent, "Отправить.."));
	}
	
	
	/**
	 * Reads the table twice and sets the filled or empty star; if Utils.db_exist returns neither
	 * "true" nor "false", the icon is left unchanged.
	 */
	public void infavor() {
		
		if (Utils.db_exist(flat_id, "SavedSaleOffice", this).equals("true")) {
			favor_menu.setIcon(R.drawable.ic_rating_important);
		}
		
		if (Utils.db_exist(flat_id, "SavedSaleOffice", this).equals("false")) {
			favor_menu.setIcon(R.drawable.ic_rating_not_important);
		}
		
	}
	
	/**
	 * Splits flat_contacts on commas into one dialer row per piece; for example "A,B" gives the
	 * two rows "A" and "B". A click dismisses the dialog and starts ACTION_DIAL, which only opens
	 * the dialer with the number filled in, so no call is placed from here.
	 */
	public void calldialog(View v) {
		Counter.sharedInstance().reportEvent("Full OS Act: Call");
		String [] phonearray = flat_contacts.split(",");		
		
		final Dialog dialogp = new Dialog(this);

		dialogp.setContentView(R.layout.save_search_list);
		dialogp.setTitle("Позвонить..");
          
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, phonearray);
        
        ListView srlist = (ListView) dialogp.findViewById(R.id.listView);
        
        srlist.setAdapter(adapter);
        this.registerForContextMenu(srlist);
        srlist.setOnCreateContextMenuListener(this);
        		
		srlist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				dialogp.dismiss();
				
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// phonearray is captured by this anonymous class, which is allowed because it is
				// never reassigned.
				intent.setData(Uri.parse("tel:" + phonearray[position]));
				context.startActivity(intent);
				
			}
		});        
          
        dialogp.show();
		
	}


	/**
	 * Only calls super; all listing state is restored in onCreate from the same Bundle.
	 */
	@Override 
	 protected void onRestoreInstanceState(Bundle savedInstanceState) {
	 super.onRestoreInstanceState(savedInstanceState);
	  }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.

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
	
	/**
	 * The result is set before finishing, so the caller gets the "delete" flag and the id on a
	 * back press as well.
	 */
	public  void onBackPressed() {
		Intent intent;
		intent = new Intent();
		intent.putExtra("delete", delete_flat);
		intent.putExtra("flat_id", flat_id);
		
		setResult(RESULT_OK, intent);
		finish();
		super.onBackPressed();
	}
	
 
 	/**
 	 * Loads the listing: the worker thread fills op, then onPostExecute copies op into the fields
 	 * and builds the header and photo list on the UI thread.
 	 */
 	class GetLink extends AsyncTask<Void, String, Void> {
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	// lock the current orientation while loading
	    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		        } else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		        }
 	    }
	 
	    @Override
		protected Void doInBackground(Void... params) {
	    	// Runs off the UI thread, so it must not touch views; its results stay in op until
	    	// onPostExecute.
	    	op.GetOfficeSaleObject(context, SummUrl, User_logged, login);    	
	 	return null;
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... values) {
	    	super.onProgressUpdate(values);
	      }

	    @Override
	    protected void onPostExecute(Void result) {
	    	super.onPostExecute(result);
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
	    	// Appends to the existing list, which is empty on a fresh start.
	    	urllist.addAll(op.urllist);
	    	bad_inet = op.bad_inet;
	    	
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    	
	    	if (flat_active.equals("true")) {setTitle(flat_price);} else {setTitle("Объявление снято");}
	    	
	    	 if (Utils.db_exist(flat_id, "SavedSaleOffice", FullOfficeSaleActivity.this).equals("true")) {
		    	Utils.update_in_db(FullOfficeSaleActivity.this, "SavedSaleOffice", flat_id, "active", flat_active);
		    	}
			
			String[] urlarray = urllist.toArray(new String[urllist.size()]);			
	    			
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
			
			// finish only schedules the close, so the rest of this method still runs after the
			// error toast.
			if (bad_inet < 0) {
				Counter.sharedInstance().reportEvent("Full OS Act: Error bad<0");
				Toast toast = Toast.makeText(context, "Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!",Toast.LENGTH_SHORT);
				toast.show();
				
				FullOfficeSaleActivity.this.finish();
			}
			
			ListView list = (ListView)findViewById(R.id.list);
			LazyAdapter adapter = new LazyAdapter(FullOfficeSaleActivity.this, urlarray);
			list.addHeaderView(vl);
			list.setAdapter(adapter);
			
			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					
					String[] urlarra = urllist.toArray(new String[urllist.size()]);	
					
					Intent i = new Intent(FullOfficeSaleActivity.this, ImageViewActivity.class);
					i.putExtra("imageurl", urlarra);
					i.putExtra("pos", position);
					startActivity(i);
					}
				});
			
			ProgressBar mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
			// Hiding the progress bar and clearing Loading enable the map, favorites and share
			// actions.
			mProgressBar.setVisibility(ProgressBar.INVISIBLE);
			Loading = "false";
	      }
	  }
	
	
	/**
	 * Uploads flat_user_comment with the listing id and token. The result string goes into
	 * user_comment_error; exactly "error" shows a toast, and any other value writes the current
	 * flat_user_comment into text39.
	 */
	class add_user_comment extends AsyncTask<String, Void, Void> {
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    }
	    
	    @Override
	    protected Void doInBackground(String... params) {
	    	// params[0] is the comment text given to execute; "oid" sends the listing id and
	    	// "csrf_token" the token field.
	    	user_comment_error = AccountUtils.execute_query4(context, "https://www.cian.ru/ajax/sale/commercial/notes", "https://www.cian.ru/sale/commercial/", 
	    				login, "text", params[0], "action", "save", "oid", flat_id, "csrf_token", token);
	    	return null;
	      }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	super.onPostExecute(result);
	    	if (user_comment_error.equals("error")) {
	    		Toast toast = Toast.makeText(context,
		    			"Ошибка при сохранении комментария.", Toast.LENGTH_SHORT);
			    	toast.show();
	    	} else {text39.setText(flat_user_comment);}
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
	
	
	
/**
 * Adds the listing to the account's server favorites; the response is ignored, and the local table
 * has already been changed by the time this runs.
 */
class add_flat_to_favor extends AsyncTask<String, Void, Void> {
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
			
	    }
	    
	    @Override
	    protected Void doInBackground(String... params) {
	    	AccountUtils.execute_query(context, "https://www.cian.ru/js/cart.php", login, "object", 
	    				"office2","id_object", params[0], "mode", "add");
	    	return null;
	      }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	super.onPostExecute(result);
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
	
	
	/**
	 * Counterpart of add_flat_to_favor; it sends mode "dda" for the same object and id, and its
	 * response is also ignored.
	 */
	class del_flat_from_favor extends AsyncTask<String, Void, Void> {
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
			
	    }
	    
	    @Override
	    protected Void doInBackground(String... params) {
	    	AccountUtils.execute_query(context, "https://www.cian.ru/js/cart.php", login, "object", 
	    				"office2", "id_object", params[0], "mode", "dda");
	    	return null;
	      }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	super.onPostExecute(result);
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
	
	
	
	/**
	 * Sets visible back to true so dialogs can show again, and resumes analytics and the banner
	 * that onPause paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		
		Counter.sharedInstance().onResumeActivity(this);

		adView.resume();// дозапускаем обновление
	}
	  @Override
	protected void onStop() {
		// Cleared before super.onStop, so dialog requests made from then on are not shown.
		visible = false;
		super.onStop();
	}
	  
	  @Override
	protected void onPause() {
			
		// The banner is paused before super.onPause, mirroring onResume, which resumes it after
		// super.onResume.
		adView.pause();// приостанавливаем обновление
		Counter.sharedInstance().onPauseActivity(this);
		super.onPause();
	}
	
	 @Override
	 public void onDestroy() {
		// Undoes the registerReceiver call made in onCreate before the banner is destroyed.
		unregisterReceiver(mConnReceiver);
		adView.destroy();
		 super.onDestroy(); 	   
	 }
	
	 // shows the ad when a network is connected and hides it when none is
	 private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            boolean isWifiAvail = false;
	            boolean isMobileAvail = false;
	            
	            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            // getNetworkInfo returns null for a network type the device lacks, so each result
	            // is null-checked before isConnected is read.
	            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	            if (networkInfo != null)
	            isWifiAvail = networkInfo.isConnected();
	            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	            if (networkInfo != null)
	            isMobileAvail = networkInfo.isConnected();
	            
	            if ((isMobileAvail || isWifiAvail) && Utils.rd_ad_active(context)) {adView.setVisibility(View.VISIBLE);}
	            
	            if ((!isMobileAvail && !isWifiAvail) && Utils.rd_ad_active(context)) {adView.setVisibility(View.GONE);}
	            }
	        };
}
