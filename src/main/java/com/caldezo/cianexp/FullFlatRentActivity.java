/*
 * Shows one rental-flat listing. On a first start, onCreate runs GetLink to fetch and parse the
 * listing through ObjectParser, as after a recreation while it still loads; after any other
 * recreation, it rebuilds the screen from the saved Bundle.
 * Both paths fill the same header view, which sits above a photo ListView. The flat_* fields are
 * the shared state: GetLink copies them from op, onSaveInstanceState stores them, and the menu
 * actions read them to save the flat locally, share it, map it, dial a contact or post a note. The
 * Loading flag blocks those actions until the data is on screen, and on leaving, the caller gets
 * back the flat id with a delete flag.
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

public class FullFlatRentActivity extends Activity {
	/**
	 * Listing values as text, filled either from op after loading or from the saved Bundle. When
	 * flat_active is anything but "true", the title becomes the removed-listing message instead of
	 * the price.
	 */
	public String flat_price,flat_price_add, flat_metro,flat_street,flat_house, flat_comments,flat_contacts, flat_type,flat_time,flat_dist,flat_floor,flat_comm,flat_roomsquare,flat_dopsved,flat_have_foto,flat_id,SummUrl,flat_active;
	 /**
	  * Coordinates handed to MapObjectActivity; they stay {"0","0"} until GetLink copies op.GPS.
	  */
	 String[] GPS = {"0", "0"};
	 String flat_summ_square="",flat_room_square="",flat_live_square="",flat_kit_square="",flat_user_comment="",token="";
	 /**
	  * bad_inet is copied from op after loading; a negative value makes GetLink report a
	  * connection error and close the screen.
	  */
	 public int bad_inet,foto_urls_loaded=0;
	 /**
	  * Result of isGooglePlayServicesAvailable; the map item opens only when it is 0, the success
	  * code.
	  */
	 int play_status;
	 /**
	  * Cookie array from LoginUtils, assigned only when logged in and otherwise null; it is passed
	  * to every server query.
	  */
	 String[] login;
	 /**
	  * Set in onCreateOptionsMenu; infavor dereferences it, so infavor must not run before the
	  * menu exists.
	  */
	 MenuItem favor_menu;
	 /**
	  * Flags are kept as the strings "true"/"false" and compared with equals. Loading stays "true"
	  * from onCreate until the listing is shown, and it blocks map, favourites and share
	  * meanwhile. delete_flat is returned to the caller.
	  */
	 String User_logged="false",shareBody,user_comment_error="ok",delete_flat="false",Loading="false";
	 ListView list;
	 TextView text29;
	 /**
	  * True between onResume and onStop; dialogs are shown only while it holds.
	  */
	 boolean visible = true;
	 final Context context = this;
	 public String DB_exist="false";
	 /**
	  * Photo URLs for the list. GetLink appends op.urllist to it, and it is saved under "urllist"
	  * so a recreated activity shows the same photos.
	  */
	 ArrayList<String> urllist = new ArrayList<String>();
	 /**
	  * Filled on a background thread by GetLink and read only in its onPostExecute, after that
	  * work has finished.
	  */
	 ObjectParser op = new ObjectParser();
AdView adView;

		 
	 
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flat);
		getActionBar().setDisplayHomeAsUpEnabled(true);   		
		adView = (AdView) findViewById(R.id.adView);
		// Ads are requested only when Utils.rd_ad_active allows; otherwise the banner is removed
		// from the layout. The listener below is attached either way.
		if (Utils.rd_ad_active(context)) {
		AdRequest adRequest = new AdRequest.Builder()
	    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)        
		.addTestDevice("YOUR_TEST_DEVICE_ID") 	
	    .build();
		adView.loadAd(adRequest);
		} else {
		adView.setVisibility(View.GONE);	
		}
 		adView.setAdListener(new AdListener() {
		    // Closing the ad is reported as an ad click. It is recorded with Utils.wr_ad, a
		    // thank-you dialog is shown, the banner is hidden, and the running count from
		    // Utils.incr_click_count is reported.
		    @Override
		    public void onAdClosed() {
		    	super.onAdClosed();
		    	Counter.sharedInstance().reportEvent("Full FR Act: Ad clicked");
		    	Utils.wr_ad(context);
		 	   	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		 	   	alertDialogBuilder.setCancelable(false)
		        .setIcon(R.drawable.mountain_biking32)
		        .setMessage("Большое спасибо! Реклама будет отключена на 24 часа.")
		 	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		 	    public void onClick(DialogInterface dialog, int id) {	
		 	    	dialog.cancel();
		 	    	}
		 		});
		 	    AlertDialog alertDialog = alertDialogBuilder.create();
		 		alertDialog.show(); 
		 		adView.setVisibility(View.GONE);
		 		int click_count=Utils.incr_click_count(context);
	            Counter.sharedInstance().reportEvent("AD: Ad click count: "+click_count);		 		
		    }
		    @Override
		    public void onAdFailedToLoad(int error) {
		     super.onAdFailedToLoad(error);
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
		// Connectivity broadcasts toggle the banner; onDestroy unregisters this receiver, so every
		// onCreate is matched there.
		registerReceiver(mConnReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Menu actions stay blocked until one of the two paths below sets Loading back to "false".
		Loading="true";
        if (LoginUtils.login_state(this).equals("true")) {
        	User_logged="true";//залогинены
			login=LoginUtils.get_cookie(this);   
			}
		Counter.sharedInstance().reportEvent( "Full FR Act: Open" );       
		
		play_status=GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);	
		
		// A fresh start clears every listing field and takes only flat_id from the Intent. Photos
		// and active status start as "true" until the parsed page replaces them.
		if (savedInstanceState == null) { // если стартуем первый раз
	        Intent intent = getIntent();
	        flat_price="";flat_price_add="";flat_metro="";flat_street="";
	        flat_house="";flat_comments="";flat_contacts=""; flat_type="";flat_time="";
	        flat_dist="";flat_floor="";flat_comm="";flat_roomsquare="";flat_dopsved="";  
			flat_id= intent.getStringExtra("flat_id");
		    flat_dist="";
		    flat_summ_square="";flat_room_square="";flat_live_square="";flat_kit_square="";
			flat_have_foto="true";
			flat_active="true";
		} else {
		    // Every key read here must match what onSaveInstanceState writes, including "delete"
		    // and "gps", whose keys differ from the field names.
		    flat_price=savedInstanceState.getString("flat_price");
		    flat_price_add=savedInstanceState.getString("flat_price_add");
		    flat_metro=savedInstanceState.getString("flat_metro");
		    flat_street=savedInstanceState.getString("flat_street");
		    flat_house=savedInstanceState.getString("flat_house");
		    flat_comments=savedInstanceState.getString("flat_comments");
		    flat_contacts=savedInstanceState.getString("flat_contacts");
		    flat_type=savedInstanceState.getString("flat_type");
		    flat_time=savedInstanceState.getString("flat_time");
		    flat_dist=savedInstanceState.getString("flat_dist");
		    flat_floor=savedInstanceState.getString("flat_floor");
		    flat_comm=savedInstanceState.getString("flat_comm");
		    flat_roomsquare=savedInstanceState.getString("flat_roomsquare");
		    flat_dopsved=savedInstanceState.getString("flat_dopsved");
		    flat_id=savedInstanceState.getString("flat_id");
		    flat_have_foto=savedInstanceState.getString("flat_have_foto");
		    flat_active=savedInstanceState.getString("flat_active");
		    flat_summ_square=savedInstanceState.getString("flat_summ_square");
		    flat_room_square=savedInstanceState.getString("flat_room_square");
		    flat_live_square=savedInstanceState.getString("flat_live_square");
		    flat_kit_square=savedInstanceState.getString("flat_kit_square");
		    flat_user_comment=savedInstanceState.getString("flat_user_comment");
		    delete_flat=savedInstanceState.getString("delete");
		    GPS=savedInstanceState.getStringArray("gps");
		}		
		// Page address for this listing; GetLink fetches from it and shareIt puts it in the shared
		// text.
		SummUrl="https://www.cian.ru/rent/flat/"+flat_id;
		if (savedInstanceState == null || "true".equals(savedInstanceState.getString("loading"))) { // если стартуем первый раз
		// GetLink runs on the thread pool rather than the default serial executor, so it does not
		// queue behind the favourite or comment tasks started with execute().
		GetLink gl = new GetLink(); 
		gl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
		} else {
	    // The restored path rebuilds the whole screen from saved values without any network
	    // request.
	    if (flat_active.equals("true")) {setTitle(flat_price);} else {setTitle("Объявление снято");}	         		 
		urllist = savedInstanceState.getStringArrayList("urllist");
		String[] urlarray = urllist.toArray(new String[urllist.size()]); 
		// GetLink.onPostExecute builds the same header. The textView ids map one to one onto the
		// listing fields, so a layout change must be mirrored in both places.
		View vl = getLayoutInflater().inflate(R.layout.flat_item_header, null);	
		TextView text2 = (TextView) vl.findViewById(R.id.textView2);
	    TextView text3 = (TextView) vl.findViewById(R.id.textView3);
		TextView text4 = (TextView) vl.findViewById(R.id.textView4);
		TextView text5 = (TextView) vl.findViewById(R.id.textView5);
		TextView text9 = (TextView) vl.findViewById(R.id.textView9);
		TextView text11 = (TextView) vl.findViewById(R.id.textView11);
		TextView text13 = (TextView) vl.findViewById(R.id.textView13);
		TextView text17 = (TextView) vl.findViewById(R.id.textView17);
		TextView text19 = (TextView) vl.findViewById(R.id.textView19);
		TextView text15 = (TextView) vl.findViewById(R.id.textView15);
		TextView text25 = (TextView) vl.findViewById(R.id.textView25);
		TextView text23 = (TextView) vl.findViewById(R.id.textView23);
		TextView text22 = (TextView) vl.findViewById(R.id.textView22);
		TextView text24 = (TextView) vl.findViewById(R.id.textView24);
		TextView text27 = (TextView) vl.findViewById(R.id.textView27);
		TextView text28 = (TextView) vl.findViewById(R.id.textView28);
		// Kept in a field because the comment task updates it after a successful save, and the
		// call menu item passes it to calldialog.
		text29 = (TextView) vl.findViewById(R.id.textView29);
  
		text2.setText(flat_metro);
		text4.setText(flat_comments);
		text5.setText(flat_contacts);
		text9.setText(flat_street);
		text11.setText(flat_house);
		text13.setText(flat_type);
		text17.setText(flat_comm);
		text19.setText(flat_floor);
		text15.setText(flat_time);
		text25.setText(flat_price_add);
		text23.setText(flat_dopsved);
		text22.setText(flat_summ_square);
		text24.setText(flat_room_square);
		text27.setText(flat_live_square);
		text28.setText(flat_kit_square);
		text29.setText(flat_user_comment);
		
	   // Photo list with the flat details as header
	   list=(ListView)findViewById(R.id.list);
	   // The header is added before setAdapter, because older platform versions reject
	   // addHeaderView after an adapter is set.
	   LazyAdapter adapter = new LazyAdapter(this, urlarray);                
	   list.addHeaderView(vl);
	   list.setAdapter(adapter);
	  
	   // Click event for single list row
	   list.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			// position counts the header as row 0, so the first photo arrives as pos 1. The URL
			// array is rebuilt from urllist at click time.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String[] urlarray = urllist.toArray(new String[urllist.size()]);
				Intent intent = new Intent(FullFlatRentActivity.this,ImageViewActivity.class);
				intent.putExtra("imageurl",urlarray);		
				intent.putExtra("pos", position);
				startActivity(intent);
			}
			
		});
	   ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progressBar);	
	   mProgressBar.setVisibility(View.INVISIBLE); 
	   // Restoring is synchronous, so the actions are unblocked at once.
	   Loading="false";
		}
	    
	}
	

	
/**
 * Edits the private note in a dialog prefilled with flat_user_comment. Saving always updates the
 * field but posts to the server only when logged in. text29 changes only after the server accepts
 * the note, so a logged-out edit is kept and saved with the instance state without appearing in
 * the header.
 */
public void change_user_comment(View v) {

		  String temp_text=flat_user_comment;
		  LayoutInflater layoutInflater = LayoutInflater.from(context);
		  View promptView = layoutInflater.inflate(R.layout.save_search, null);
		  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		  alertDialogBuilder.setTitle("Комментарий..");
		  alertDialogBuilder.setView(promptView);
		  final EditText input = (EditText) promptView.findViewById(R.id.editText);       
	      input.setText(temp_text);
	      alertDialogBuilder
	      .setIcon(R.drawable.save32)
	      .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog,int id) {
	    	   flat_user_comment=input.getText().toString();
	    	   if (User_logged.equals("true")) {
	    	   new add_user_comment().execute(flat_user_comment);} 
	    	   dialog.cancel();
	      }
	    });       
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    // Skipped while the activity is stopped, so no dialog is shown for a screen that is not in
	    // front.
	    if (visible) alertDialog.show();
	}
	
	
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.flat, menu);
	// The star icon must match the database state as soon as the menu appears.
	favor_menu = menu.findItem(R.id.add_to_flatfavor);
	infavor();
	return true;
}
	   @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        // Up returns the same result as the back button: the flat id and whether it was
	        // removed from favourites.
	        case android.R.id.home:
				
				Intent intent2 =new Intent();
				intent2.putExtra("delete", delete_flat);
				intent2.putExtra("flat_id", flat_id);
				setResult(RESULT_OK,intent2);
				finish();
				break;

		case R.id.map: 
			// With any status other than 0 the error toast appears, even while still loading; with
			// 0, nothing happens until loading is done.
			if (play_status==ConnectionResult.SUCCESS) {
			if (Loading.equals("false")) {
			Intent intent1 = new Intent(this, MapObjectActivity.class);
			intent1.putExtra("GPS", GPS);
			intent1.putExtra("flat_type", flat_type);
			intent1.putExtra("flat_price", flat_price);
			startActivity(intent1);
			Counter.sharedInstance().reportEvent( "FR Act: Show map");
			}
			} else {
			Counter.sharedInstance().reportEvent( "Full FR Act: Show map ERROR");	
			Toast.makeText(context,
		    		"Ошибка: Не установлен Google Play или устаревшая версия, возможно не установлен Google Maps",Toast.LENGTH_LONG).show();
			}
			
			break;
		case R.id.add_to_flatfavor: 
			// Toggles the flat: if it is absent from "SavedFlat" it is added, otherwise removed.
			// The account's favourites follow when logged in, and delete_flat records the last
			// action for the caller.
			if (Loading.equals("false")) {
			if (Utils.db_exist(flat_id,"SavedFlat",this).equals("false")) {
			
			// Relative day words in flat_time become a day.month.year date before storing.
			// Example: "сегодня, 14:30" splits so its first piece is "сегодня", and with monthDay
			// 5 and month 2 it becomes "5.3.<year> , 14:30", since Time.month counts from 0. Only
			// a matching first comma piece triggers this. flat_time itself is changed, so later
			// shares and saves show the date.
			String[] datearray = flat_time.split(",");
			   Time today = new Time(Time.getCurrentTimezone());
		       today.setToNow();
		if (datearray[0].equalsIgnoreCase("сегодня")) {flat_time=flat_time.replace("сегодня",(((Integer) today.monthDay).toString()+"."+
			((Integer) (today.month+1)).toString()+"."+((Integer) today.year).toString())+" ");}
		if (datearray[0].equalsIgnoreCase("вчера"))   {
			// previous calendar day, rolling over month and year boundaries
			Time yesterday = new Time(today);
			yesterday.monthDay -= 1;
			yesterday.normalize(false);
			flat_time=flat_time.replace("вчера",((Integer) yesterday.monthDay).toString()+"."+
			((Integer) (yesterday.month+1)).toString()+"."+((Integer) yesterday.year).toString()+" ");}		   
			   
			   
			// Arguments are positional and must follow the parameter order of Utils.add_to_db.
			Utils.add_to_db(this,"SavedFlat",flat_id,flat_price,flat_price_add,flat_metro,flat_street,flat_house,flat_comments,
					flat_contacts,flat_time,flat_dist,flat_type,flat_floor,flat_comm,flat_roomsquare,flat_dopsved,flat_have_foto,flat_active);
			delete_flat="false";   
			if (User_logged.equals("true")) {
			   new add_flat_to_favor().execute(flat_id);	
			   }
			   // Refreshes the star icon from the database after the change.
			   infavor();
			
			} else {
				Utils.del_from_db(this,"SavedFlat",flat_id);
				delete_flat="true";
				if (User_logged.equals("true")) {
				new del_flat_from_favor().execute(flat_id);
				}
				infavor();
			}
			
			 }
			
		 break;
		case R.id.shareflat:
			Counter.sharedInstance().reportEvent( "Full FR Act: Share");
		
			// Sharing waits for the data, but the analytics event above is reported even when
			// sharing is blocked.
			if (Loading.equals("false")) {
			shareIt();
			}
		break;

		 
		// Only logged-in users get the note dialog; everyone else sees a notice. So, unlike
		// change_user_comment, this path never edits the note while logged out.
		case R.id.add_comment: 
			Counter.sharedInstance().reportEvent( "Full FR Act: Comment");
			String temp_text;
			   if (User_logged.equals("true")) {
					 temp_text=flat_user_comment;
					LayoutInflater layoutInflater = LayoutInflater.from(context);
					View promptView = layoutInflater.inflate(R.layout.save_search, null);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle("Комментарий..");
					alertDialogBuilder.setView(promptView);
					final EditText input = (EditText) promptView.findViewById(R.id.editText);       
				      input.setText(temp_text);
				      alertDialogBuilder
				      .setIcon(R.drawable.save32)
				      .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog,int id) {
				    	   flat_user_comment=input.getText().toString();
				    	   if (User_logged.equals("true")) {
				    	   new add_user_comment().execute(flat_user_comment);} 
				    	   dialog.cancel();
				    	  
				      }
				    });        
				    AlertDialog alertDialog = alertDialogBuilder.create();
				    if (visible && Loading.equals("false")) alertDialog.show();

				} 
			   else {
				   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				   alertDialogBuilder.setTitle("Внимание..");
				   alertDialogBuilder.setIcon(R.drawable.poo32)
			        .setCancelable(false)
			        .setMessage("Данная функция доступна только для зарегистрированных пользователей https://www.cian.ru....пока")
			 	   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 	   public void onClick(DialogInterface dialog, int id) {
			 		   dialog.cancel();
			 	     }
			 		});
			 	   AlertDialog alertDialog = alertDialogBuilder.create();
			 	  if (visible) alertDialog.show(); 
			   }
			break;
			case R.id.call:
								
				// Offers the numbers parsed from flat_contacts; calldialog does not use the view
				// it is given.
				calldialog(text29);
	 
			break;
			case R.id.browser:
				Counter.sharedInstance().reportEvent( "Full FR Act: Browse");

				// Opens the listing page in an external app, using the same address pattern as
				// SummUrl.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cian.ru/rent/flat/"+flat_id));
				startActivity(browserIntent); 
			
			break;
	        default:
	      	break;
	        }
	        // Every case breaks and falls through to the superclass call, so handled items also
	        // return its result.
	        return super.onOptionsItemSelected(item);
	    }	   
	
	
	/**
	 * Posts the note text, the listing id and token to the server. The query's return string lands
	 * in user_comment_error, written on the background thread and read in onPostExecute.
	 */
	class add_user_comment extends AsyncTask<String, Void, Void> {
		
	
		protected void onPreExecute() {
			super.onPreExecute();
 
		}

		/**
		 * text[0] is the note; only one value is expected.
		 */
		protected Void doInBackground(final String... text) {
		    user_comment_error=AccountUtils.execute_query4(context,"https://www.cian.ru/ajax/rent/flat/notes",
		    		"https://www.cian.ru/rent/flat/", login,
	    		"text", text[0],
	    		"action", "save",
	    		"oid", flat_id,
	    		"csrf_token", token
	    		);
		    return null;
		 
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// "error" shows a toast. Any other result puts flat_user_comment into the header,
			// which matches the sent text unless the note was edited again meanwhile.
			if (user_comment_error.equals("error")) { 
				Toast toast = Toast.makeText(context,"Ошибка при сохранении комментария.", Toast.LENGTH_SHORT);	
				toast.show();} else {text29.setText(flat_user_comment);}
			}

		protected void onCancelled(Void result) {
			super.onCancelled(result);
		}

		protected void onCancelled() {
			super.onCancelled();
		}
	 
	}
			
			
/**
 * Removes the flat from the logged-in account's favourites with mode "dda". The query result is
 * ignored and only an analytics event follows. The parameter named flat_id hides the field of the
 * same name.
 */
class del_flat_from_favor extends AsyncTask<String, Void, Void> {
		
		
	protected void onPreExecute() {
		super.onPreExecute();

	}

	protected Void doInBackground(final String... flat_id) {
	    
	    AccountUtils.execute_query(context,"https://www.cian.ru/js/cart.php",
	    		login,
	    		"object", "flat",
	    		"id_object", flat_id[0],
	    		"mode", "dda"
	    		);
	    return null;
	}

	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Counter.sharedInstance().reportEvent( "Full FR Act: del from favor");
		

	}

	protected void onCancelled(Void result) {
		super.onCancelled(result);
	}

	protected void onCancelled() {
		super.onCancelled();
	}
 
}
        /**
         * Same request as del_flat_from_favor but with mode "add"; its result is likewise ignored.
         */
        class add_flat_to_favor extends AsyncTask<String, Void, Void> {
	
	
	protected void onPreExecute() {
		super.onPreExecute();

	}

	protected Void doInBackground(final String... flat_id) {
	    
	    AccountUtils.execute_query(context,"https://www.cian.ru/js/cart.php",
	    		login,
	    		"object", "flat",
	    		"id_object", flat_id[0],
	    		"mode", "add"
	    		);
	    return null;
	}

	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Counter.sharedInstance().reportEvent( "Full FR Act: Add to favor");
		
		
	}

	protected void onCancelled(Void result) {
		super.onCancelled(result);
	}

	protected void onCancelled() {
		super.onCancelled();
	}
 
}
	    /**
	     * Builds a plain-text message from comments, extra details, address with metro, contacts
	     * and SummUrl, with type and price in the subject. The user then picks a target app
	     * through a chooser.
	     */
	    private void shareIt() {
	        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	        shareBody = flat_comments+
	        "Доп. сведения:"+flat_dopsved+	
	        	"Адрес:"+flat_street +" "+flat_house+" "+flat_metro+
	        " Контакты: "+ flat_contacts+". Link: "+
	        SummUrl ;
	        sharingIntent.setType("text/plain");
	        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Аренда: "+flat_type+" за "+flat_price+"!!");
	        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
	        startActivity(Intent.createChooser(sharingIntent, "Отправить.."));
	    }

	    /**
	     * Sets the star icon from the database. db_exist is queried twice, and a result other than
	     * "true" or "false" leaves the icon unchanged.
	     */
	    public void infavor() {
	    if (Utils.db_exist(flat_id,"SavedFlat",this).equals("true")) {favor_menu.setIcon(R.drawable.ic_rating_important);}
		if (Utils.db_exist(flat_id,"SavedFlat",this).equals("false")) {favor_menu.setIcon(R.drawable.ic_rating_not_important);}
	    }
		/**
		 * Splits flat_contacts on commas into one row per piece, so "a, b" gives "a" and " b".
		 * Tapping a row closes the dialog and opens the dialer with "tel:" plus that piece;
		 * ACTION_DIAL fills in the number without placing a call.
		 */
		public void calldialog(View v) {
			Counter.sharedInstance().reportEvent( "Full OS Act: Call");
		    final String[] phonearray = flat_contacts.split(",");
		    final Dialog dialogp=new Dialog(this);
	    	dialogp.setContentView(R.layout.save_search_list);
	    	dialogp.setTitle("Позвонить..");
	    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, phonearray);
	        final ListView srlist = (ListView)dialogp.findViewById(R.id.listView);
	        srlist.setAdapter(adapter);
	        registerForContextMenu(srlist);
	        srlist.setOnCreateContextMenuListener(this);
	        srlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
	        
	            dialogp.dismiss();
	            Intent intent = new Intent(Intent.ACTION_DIAL);
	        	intent.setData(Uri.parse("tel:"+phonearray[i]));
	        	context.startActivity(intent);
	            }

	        });
	        dialogp.show();
		}	
	
	/**
	 * Loads the listing: it locks orientation, fetches and parses into op on a background thread,
	 * then copies the result into the fields and builds the screen.
	 */
	class GetLink extends AsyncTask<Void, String,Void>  {
		
		/**
		 * Holds the current orientation, still allowing its reversed form, so a portrait/landscape
		 * switch cannot recreate the activity during the fetch. onPostExecute releases the lock.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			// keep the current orientation while loading
			if ((FullFlatRentActivity.this).getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			FullFlatRentActivity.this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    else
	    	FullFlatRentActivity.this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);		
		}
		
		protected Void doInBackground(Void... params) {
	      // Fills op's public fields; login is null when User_logged is "false".
	      op.GetFlatRentObject(context, SummUrl, User_logged, login);
 			
		    return null;
		 
		}

		/**
		 * Nothing here calls publishProgress, so this hook never does any work.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
		}
	 
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			FullFlatRentActivity.this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		    flat_price=op.flat_price;flat_price_add=op.flat_price_add;flat_metro=op.flat_metro;flat_street=op.flat_street;
	        flat_house=op.flat_house;flat_comments=op.flat_comments;flat_contacts=op.flat_contacts;
	        flat_type=op.flat_type;flat_time=op.flat_time;flat_dist=op.flat_dist;flat_floor=op.flat_floor;
	        flat_comm=op.flat_comm;flat_roomsquare=op.flat_roomsquare;flat_dopsved=op.flat_dopsved;
	        flat_have_foto=op.flat_have_foto;flat_active=op.flat_active;flat_summ_square=op.flat_summ_square;
	        flat_room_square=op.flat_room_square;flat_live_square=op.flat_live_square;flat_kit_square=op.flat_kit_square;
	        flat_user_comment=op.flat_user_comment;
	        GPS=op.GPS;	        
	        // Appended rather than replaced; urllist starts empty on this path, so it ends up
	        // holding just the fetched URLs.
	        urllist.addAll(op.urllist);
	        
	        bad_inet=op.bad_inet;
	    if (flat_active.equals("true")) {setTitle(flat_price);} else {setTitle("Объявление снято");}	
	    // Keeps the stored row's active column in step with the freshly parsed status whenever
	    // this flat is saved locally.
	    if (Utils.db_exist(flat_id,"SavedFlat",FullFlatRentActivity.this).equals("true")) {
	        				Utils.update_in_db(FullFlatRentActivity.this, "SavedFlat", flat_id, "active", flat_active);
	        			} 
			String[] urlarray = urllist.toArray(new String[urllist.size()]); 
			View vl = getLayoutInflater().inflate(R.layout.flat_item_header, null);	
			TextView text2 = (TextView) vl.findViewById(R.id.textView2);
		    TextView text3 = (TextView) vl.findViewById(R.id.textView3);
			TextView text4 = (TextView) vl.findViewById(R.id.textView4);
			TextView text5 = (TextView) vl.findViewById(R.id.textView5);
			TextView text9 = (TextView) vl.findViewById(R.id.textView9);
			TextView text11 = (TextView) vl.findViewById(R.id.textView11);
			TextView text13 = (TextView) vl.findViewById(R.id.textView13);
			TextView text17 = (TextView) vl.findViewById(R.id.textView17);
			TextView text19 = (TextView) vl.findViewById(R.id.textView19);
			TextView text15 = (TextView) vl.findViewById(R.id.textView15);
			TextView text25 = (TextView) vl.findViewById(R.id.textView25);
			TextView text23 = (TextView) vl.findViewById(R.id.textView23);
			TextView text22 = (TextView) vl.findViewById(R.id.textView22);
			TextView text24 = (TextView) vl.findViewById(R.id.textView24);
			TextView text27 = (TextView) vl.findViewById(R.id.textView27);
			TextView text28 = (TextView) vl.findViewById(R.id.textView28);
			text29 = (TextView) vl.findViewById(R.id.textView29);
	  
			text2.setText(flat_metro);
			text4.setText(flat_comments);
			text5.setText(flat_contacts);
			text9.setText(flat_street);
			text11.setText(flat_house);
			text13.setText(flat_type);
			text17.setText(flat_comm);
			text19.setText(flat_floor);
			text15.setText(flat_time);
			text25.setText(flat_price_add);
			text23.setText(flat_dopsved);
			text22.setText(flat_summ_square);
			text24.setText(flat_room_square);
			text27.setText(flat_live_square);
			text28.setText(flat_kit_square);
			text29.setText(flat_user_comment);
			
		
			// A negative bad_inet means the page could not be fetched; the user is told and the
			// activity is finished.
			if (bad_inet<0) {
			Counter.sharedInstance().reportEvent( "Full FR Act Error: bad_inet < 0");	
				Toast toast = Toast.makeText(context,"Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!", Toast.LENGTH_SHORT);
				toast.show();
				FullFlatRentActivity.this.finish();
			}
		   // Photo list with the flat details as header
		   list=(ListView)findViewById(R.id.list);
		   LazyAdapter adapter = new LazyAdapter(FullFlatRentActivity.this, urlarray);                
		   list.addHeaderView(vl);
		   list.setAdapter(adapter);
		   // Click event for single list row
		   list.setOnItemClickListener(new AdapterView.OnItemClickListener () {
	 			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	 				String[] urlarray = urllist.toArray(new String[urllist.size()]);
	 				Intent intent = new Intent(FullFlatRentActivity.this,ImageViewActivity.class);
	 				intent.putExtra("imageurl",urlarray);		
	 				intent.putExtra("pos", position);
	 				startActivity(intent);
	 			}
	 			
	 		});
		   ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progressBar);	
		   mProgressBar.setVisibility(View.INVISIBLE); 
		   // Unblocks the menu actions now that fields and views are filled.
		   Loading="false";

		}
		 
	}
	 /**
	  * Adds nothing; all saved state is read back in onCreate.
	  */
	 @Override
	    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	        super.onRestoreInstanceState(savedInstanceState);

	  	   
	    }//end onRestoreInstanceState	
	 /**
	  * Writes every listing field plus urllist, the delete flag and GPS so that onCreate can
	  * rebuild without a fetch. Keys must match those read in onCreate. bad_inet and token are not
	  * saved; Loading is, so a screen recreated while it still loads fetches again.
	  */
	 @Override
		protected void onSaveInstanceState(Bundle outState) {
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
		    outState.putString("flat_summ_square", flat_summ_square);
			outState.putString("flat_room_square", flat_room_square);
			outState.putString("flat_live_square", flat_live_square);
			outState.putString("flat_kit_square", flat_kit_square);
			outState.putString("delete", delete_flat);
			outState.putString("loading", Loading);
			outState.putString("flat_user_comment", flat_user_comment);
		    outState.putStringArray("gps", GPS);
		 	
		}
	 
	 
		/**
		 * Returns the same result as Up: the flat id and the delete flag.
		 */
		@Override
		public void onBackPressed() {
		 Intent intent =new Intent();
			intent.putExtra("delete", delete_flat);
			intent.putExtra("flat_id", flat_id);
			setResult(RESULT_OK,intent);
			FullFlatRentActivity.this.finish();
		 super.onBackPressed();
		}	 
	 
	 
	    @Override
		protected void onResume() {
		   super.onResume();
		   // Allows dialogs again once the screen is in front.
		   visible = true;
		   Counter.sharedInstance().onResumeActivity(this);
		   adView.resume();
		}
		@Override
		protected void onStop() {
		    // Stops dialogs from being shown while the screen is not visible.
		    visible = false;
		    super.onStop();
		}
		@Override
		protected void onPause() {
			// Paired with adView.resume and the Counter resume call in onResume.
			adView.pause();
			Counter.sharedInstance().onPauseActivity(this);
			super.onPause();
		}
	 
	 @Override
	 public void onDestroy() {
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(mConnReceiver);
		adView.destroy();
		super.onDestroy();
		
	}	
	 /**
	  * Shows the banner when Wi-Fi or mobile data is connected and ads are active, and hides it
	  * when neither is connected. When ads are inactive the banner is left as it is.
	  * getNetworkInfo returns null for a network type the device lacks, hence the null checks.
	  */
	 private BroadcastReceiver mConnReceiver =
		new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean isWifiConnected = false;
				boolean isMobileConnected = false;
				ConnectivityManager connMgr = 
						(ConnectivityManager) context.getSystemService 
						(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (networkInfo != null) {
					isWifiConnected = networkInfo.isConnected();
				}
				networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (networkInfo != null) {
					isMobileConnected = networkInfo.isConnected();
				}
				if ((isMobileConnected || isWifiConnected) && Utils.rd_ad_active(context)) {
					adView.setVisibility(View.VISIBLE); 
				}
				if (!isMobileConnected && !isWifiConnected && Utils.rd_ad_active(context)) {
					adView.setVisibility(View.GONE);
				}
				
			}
		};
	 
}
