/*
 * Shows office-sale search results one page at a time in a list, loading each page in the
 * background. onCreate takes the search URL and options from the launching intent, or restores
 * them from saved state, then starts MyTask for the current page. MyTask asks SearchParser for
 * that page's items, the total count and a status, and its onPostExecute swaps the page into the
 * adapter's list, sets the title, shows a dialog on failure or empty results and moves page
 * forward. The scroll listener starts the next load once the end of the list is visible. The menu
 * stores the current search in the SavedSearch table, and a connectivity receiver shows or hides
 * the ad banner.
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

public class SearchResultSOActivity extends Activity {

    /**
     * List the adapter displays; the same object is handed to flatadapter, so loads change it in
     * place with clear and addAll instead of replacing it.
     */
    ArrayList<flat> flats = new ArrayList<flat>();
    /**
     * Filled with one page by the parser on the worker thread, then copied into flats on the UI
     * thread.
     */
    ArrayList<flat> flats_temp = new ArrayList<flat>();
    flatadapter flatadapter;
    /**
     * Search options from the intent; joined with "||" when the search is saved.
     */
    String[] options;
    SearchParser sp = new SearchParser();
    MyTask mt;
    AdView adView;
    public String summ_result;
    public String ed_summ_url;
    final Context context = this;
    AlertDialog alertDialog;
    /**
     * False between onStop and onResume; every dialog in this class is shown only while it is
     * true.
     */
    boolean visible = true;
    String options_string = "";
    public String saved_search_name;
    /**
     * Login state kept as the string "true" or "false" and passed as is to the parser.
     */
    String User_logged = "false";
    String[] login;

    /**
     * Parser status as onPostExecute reads it: below zero is a failure, zero means no results,
     * above zero means the page loaded.
     */
    public int bad = 0;
    public int i, j;
    String isitgood_temp = "";
    String isitgoodwhy_temp = "";
    final Activity activity = this;
    /**
     * Page number to request next, starting at 1; prev_page is the last page that loaded, and
     * scrolling loads more only while page is greater than prev_page.
     */
    int page = 1;
    int prev_page = 0;
    int total_elements = 0;
    /**
     * "true" while a load runs and "false" after it ends; it starts as "true" so scrolling cannot
     * start a load before the first page finishes.
     */
    String flag_loading = "true";
    Document doc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requests for actionBar's indeterminate progress ---------------------------------------------------
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order must stay.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.setContentView(R.layout.activity_searchresult);
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        adView = (AdView) this.findViewById(R.id.adView);
        // An ad is requested only when Utils.rd_ad_active allows it; otherwise the banner is
        // hidden from the start.
        if(Utils.rd_ad_active(context)){
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("8FAAF2CF6D1EE54B45A2A90F6F63E5D0")
                .build();
        adView.loadAd(adRequest);} else {adView.setVisibility(View.GONE);}
        // Closing the ad is treated as a click: it is recorded through Utils.wr_ad, the user is
        // told ads are off for 24 hours, the banner is hidden and the click counter is increased
        // and reported.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Counter.sharedInstance().reportEvent("SRSO: Ad clicked");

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

        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(mConnReceiver,new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        activity.setProgressBarIndeterminateVisibility(true);

        // The login cookie is read only when logged in; otherwise login stays null and is passed
        // to the parser as null.
        if (LoginUtils.login_state(this).equals("true")) {
            User_logged = "true";
            login = LoginUtils.get_cookie(this);
        }

        // A fresh start loads page 1; a restore relies on the list and counters saved by
        // onSaveInstanceState and fetches again only the page that was still loading.
        if (savedInstanceState == null) {
            //This block called every time your activity has going to create. Here we can get some packaged flat data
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

        // The adapter shares flats, so later changes to that list appear once updateA is called.
        flatadapter = new flatadapter(this, flats);
        ListView listview = (ListView) findViewById(R.id.listView);
        listview.setAdapter(flatadapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The position indexes flats directly, and every field of the chosen item is
                // passed as an extra so FullOfficeSaleActivity gets the whole listing.
                flat ChoosenFlat = flats.get(position);
                Intent intent = new Intent(SearchResultSOActivity.this, FullOfficeSaleActivity.class);
                intent.putExtra("flat_id", ChoosenFlat.flat_id);
                intent.putExtra("flat_price", ChoosenFlat.flat_price);
                intent.putExtra("flat_price_add",ChoosenFlat.flat_price_add);
                intent.putExtra("flat_metro", ChoosenFlat.flat_metro);
                intent.putExtra("flat_street", ChoosenFlat.flat_street);
                intent.putExtra("flat_dist", ChoosenFlat.flat_dist);
                intent.putExtra("flat_house", ChoosenFlat.flat_house);

                intent.putExtra("flat_type", ChoosenFlat.flat_type);
                intent.putExtra("flat_time", ChoosenFlat.flat_time);
                intent.putExtra("flat_floor", ChoosenFlat.flat_floor);
                intent.putExtra("flat_comm",ChoosenFlat.flat_comm);
                intent.putExtra("flat_roomsquare",ChoosenFlat.flat_roomsquare);
                intent.putExtra("flat_dopsved",ChoosenFlat.flat_dopsved);
                intent.putExtra("flat_comments",ChoosenFlat.flat_comments);
                intent.putExtra("flat_contacts",ChoosenFlat.flat_contacts);
                intent.putExtra("flat_have_foto",ChoosenFlat.flat_have_foto);
                intent.putExtra("flat_active",ChoosenFlat.flat_active);
                startActivity(intent);
            }
        });

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Load the next page once the end of the list is reached
                if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount != 0)
                        && (flag_loading.equals("false")) && (page > prev_page)) {
                    flag_loading = "true";

                    mt = new MyTask();
                    mt.execute(page);
                }


            }
        });



    }

    /**
     * One page load: the parameter is the page number, the parser runs in doInBackground and the
     * UI is updated in onPostExecute.
     */
    class MyTask extends AsyncTask<Integer, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Lock the current orientation while the page is loading
            if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            // Set here as well so the first load started from onCreate is also marked as running.
            flag_loading = "true";
            activity.setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            int page_temp = params[0];
            // The page number is appended to the search URL, so page 2 requests the search URL
            // followed by "&p=2".
            String page_url = ed_summ_url+"&p="+page_temp;

            // Runs on the worker thread: a new list with the parser's rows replaces the old one once
            // filled, so onSaveInstanceState never parcels a list that is still being filled.
            flats_temp = new ArrayList<flat>(sp.GetOSSR_list(context, page_url,page_temp, User_logged, login));

            // Count and status are read from the parser after the list call and kept in fields for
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
            // Releases the orientation lock set in onPreExecute.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            //Some things, called when thread finished

            flats.clear();
            flats.addAll(flats_temp);
            flatadapter.updateA();
            activity.setProgressBarIndeterminateVisibility(false);
            // The title counts the rows held, capped at the total, so a page that failed adds
            // nothing; page 2 with 120 total gives "50 из 120", and page 5 "120 из 120".
            if (flats.size() > total_elements) {
                setTitle(total_elements + " из " + total_elements);
            } else {
                setTitle(flats.size() + " из " + total_elements);
            }


            // A failure on the first page gets a message that also asks the user to retry; later
            // pages get the shorter text below. Every dialog is kept in alertDialog so onStop can
            // dismiss it.
            if ((bad < 0) && (page == 1)) {

                Counter.sharedInstance().reportEvent("SR OS Act: Error");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder
                        .setTitle("Что-то не так...");

                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!"+
                                "\nStatus Code: "+sp.GetStatusCode()+" Status MSG: "+sp.GetStatusMsg())
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();

                            }
                        });
                alertDialog = alertDialogBuilder.create();
                if (visible) alertDialog.show() ;

            }

            if ((bad < 0 ) && (isitgood_temp.equals("Технический перерыв"))) {

                Counter.sharedInstance().reportEvent("SR SF Act: Error/TexPereriv");

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder
                        .setTitle(isitgood_temp);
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
                if (visible) alertDialog.show() ;

            }

            if ((bad < 0) && (page != 1)) {

                Counter.sharedInstance().reportEvent("SR OS Act: Error");

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder
                        .setTitle("Что-то не так...");

                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru."+
                                "\nStatus Code: "+sp.GetStatusCode()+" Status MSG: "+sp.GetStatusMsg())
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();

                            }
                        });
                alertDialog = alertDialogBuilder.create();
                if (visible) alertDialog.show() ;

            }

            // Zero means the search returned nothing; the reported event and the dialog both
            // include the parser's status code and message.
            if (bad == 0) {
                Counter.sharedInstance().reportEvent("SR OS Act: Search result=0 Status Code: "+sp.GetStatusCode()+" Status MSG: "+sp.GetStatusMsg());
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        context);
                alertDialogBuilder.setTitle("Что-то не так...");

                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Поиск не дал результатов. Попробуйте поменять параметры поиска. Или проблема с сервером."+
                                "\nStatus Code: "+sp.GetStatusCode()+" Status MSG: "+sp.GetStatusMsg())
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                            }
                        });
                alertDialog = alertDialogBuilder.create();
                if (visible) alertDialog.show() ;

            }

            // Only a success moves on: prev_page records the page just loaded and page grows only
            // while items remain, so page 1 with 60 total becomes 2, but page 3 with 60 total
            // stays 3 and loading stops.
            if (bad > 0) {
                prev_page = page;
                if (page * 25 < total_elements) {
                    page++;
                }

            }
            // Cleared whatever the outcome, so scrolling can start the next load; after a failure
            // page and prev_page are unchanged, and the same page is requested next time.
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

    /**
     * Tells the parser to stop, then cancels the task without interrupting its thread; a cancelled
     * AsyncTask runs onCancelled instead of onPostExecute, so the list and title are left as they
     * were.
     */
    private void cancelTask() {
        sp.OnCancel();
        if (mt != null) mt.cancel(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button stops any running load before closing the screen.
            case android.R.id.home:
                cancelTask();
                finish();
                break;
            case R.id.add_to_favor:
                Counter.sharedInstance().reportEvent("SR OS Act: add to favor");
                View promptView = LayoutInflater.from(context).inflate(
                        R.layout.save_search, null);

                // build options_string
                StringBuilder sb = new StringBuilder();
                for (String s : options) {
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
                                    // Each save opens the database, inserts one SavedSearch row
                                    // with the search URL, the name typed in the dialog and the
                                    // joined options, then closes it; the shown code does not
                                    // check for duplicate names, so saving twice adds two rows.
                                    public void onClick(DialogInterface dialog, int id) {
                                        DbOpenHelper dbOpenHelper = new DbOpenHelper(
                                                SearchResultSOActivity.this);
                                        SQLiteDatabase db = dbOpenHelper
                                                .getWritableDatabase();

                                        ContentValues cv = new ContentValues();
                                        cv.put("url", ed_summ_url);

                                        saved_search_name = input.getText()
                                                .toString();
                                        cv.put("name", saved_search_name);

                                        cv.put("extra1", options_string);

                                        db.insert("SavedSearch", null, cv);

                                        db.close();
                                        dialog.cancel();
                                    }
                                });
                alertDialog = alertDialogBuilder.create();
                if (visible) alertDialog.show();

                break;
        }
        // Every item, handled or not, is also passed to the default handling.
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
        // Saves everything the restore branch of onCreate reads back; the keys here and there must
        // match.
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
        // Back cancels any running load before the default handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelTask();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dialogs may be shown again once the activity is in front.
        visible = true;
        Counter.sharedInstance().onResumeActivity(this);
        adView.resume();

    }

    @Override
    protected void onStop() {
        visible = false;
        // A dialog left open would be tied to a window that is no longer shown, so it is dismissed
        // when the activity stops.
        if (alertDialog != null) alertDialog.dismiss();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Ad and analytics pause with the activity and resume in onResume.
        adView.pause();
        Counter.sharedInstance().onPauseActivity(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate before the activity is destroyed.
        unregisterReceiver(mConnReceiver);
        adView.destroy();
        super.onDestroy();
    }

    // Shows or hides the ad when connectivity changes
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            // Wi-Fi and mobile are checked separately, and a missing NetworkInfo counts as not
            // connected. The banner is changed only while ads are active; otherwise its visibility
            // is left as it is.
            boolean isWifiConnected = false;
            boolean isMobileConnected = false;
            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo =
                    connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null)
                isWifiConnected = networkInfo.isConnected();
            networkInfo =
                    connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null)
                isMobileConnected = networkInfo.isConnected();

            if ((isMobileConnected || isWifiConnected) && Utils.rd_ad_active(context)) {
                adView.setVisibility(View.VISIBLE);
            }

            if ((!isMobileConnected && !isWifiConnected) && Utils.rd_ad_active(context)) {
                adView.setVisibility(View.GONE);

            }

        }
    };
}
