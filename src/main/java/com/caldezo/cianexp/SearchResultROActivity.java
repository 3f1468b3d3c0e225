/*
 * Shows a paged list of search results fetched by SearchParser, with a banner ad and a dialog that
 * saves the current search to the database. onCreate either starts MyTask for page 1 from the URL
 * and options in the Intent, or rebuilds its fields from the saved Bundle. MyTask fetches one page
 * into flats_temp in the background; onPostExecute copies it into flats, refreshes the adapter and
 * title, reports errors and advances page. The scroll listener starts the next task when the end
 * of the list is visible, gated by flag_loading and by page versus prev_page. A connectivity
 * receiver shows or hides the ad as the network comes and goes, and visible keeps dialogs from
 * showing while the activity is stopped.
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

public class SearchResultROActivity extends Activity {
    AdView adView;
    AlertDialog alertDialog;
    public String ed_summ_url;
    String [] options;
    /**
     * Adapter bound to flats; updateA is called after the contents of flats change so the ListView
     * redraws.
     */
    flatadapter flatadapter;
    public int i;
    public int j;
    public String saved_search_name;
    public String summ_result;
    /**
     * Rows the ListView shows and the list that item clicks index into, so after the adapter is
     * built it is only cleared and refilled, never reassigned.
     */
    ArrayList<flat> flats = new ArrayList<flat>();
    /**
     * Filled on the background thread by doInBackground and copied into flats only on the UI
     * thread in onPostExecute.
     */
    ArrayList<flat> flats_temp = new ArrayList<flat>();
    /**
     * One parser reused for every page; after each fetch its object count, status, status code and
     * status message are read back.
     */
    SearchParser sp = new SearchParser();
    final Context context = this;
    MyTask mt;
    /**
     * False between onStop and onResume; every dialog built here is shown only while this is true.
     */
    boolean visible=true;
    String options_string = "";
    String User_logged = "false";
    /**
     * Status from sp after the last fetch; onPostExecute treats below zero as a connection
     * failure, zero as no results and above zero as success.
     */
    public int bad=0;
    /**
     * Shows the ad when Wi-Fi or mobile data is connected and hides it when neither is, in both
     * cases only while Utils.rd_ad_active reports ads as active.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isWifi = false;
            boolean isMobile = false;


            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfoWiFi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // getNetworkInfo can return null when the device has no such network type, so each
            // flag stays false in that case.
            if (netInfoWiFi!= null)
            {
                isWifi = netInfoWiFi.isConnected();
            }

            NetworkInfo netInfoMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (netInfoMobile!= null)
            {
                isMobile = netInfoMobile.isConnected();
            }

            if (isMobile||isWifi){
                if (Utils.rd_ad_active(context)){
                    adView.setVisibility(View.VISIBLE);
                }
            }

            if ( (!isMobile) && (!isWifi) )   {
                if (Utils.rd_ad_active(context)){
                    adView.setVisibility(View.GONE);
                }
            }

        }
    };
    /**
     * Next page to fetch, 1-based; it is advanced only after a successful load that leaves more
     * results.
     */
    int page = 1;
    /**
     * Last page loaded successfully; the scroll listener loads only while page is greater than
     * this, so it stops once the last page is in.
     */
    int prev_page=0;
    /**
     * Result count reported by the parser; the title and the paging stop both compare it with page
     * times 50.
     */
    int total_elements=0;
    /**
     * Kept as the string "true" while a task runs; it starts as "true" so scrolling cannot start a
     * second load before the first one finishes.
     */
    String flag_loading = "true";
    /**
     * Cookie from LoginUtils passed to the parser; it stays null when the user is not logged in.
     */
    String[] login;
    final Activity activity = this;
    Document doc=null;

    String isitgood_temp = "";
    String isitgoodwhy_temp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to run before setContentView, otherwise Android throws, so this order
        // must stay.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_searchresult);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        adView = (AdView) findViewById(R.id.adView);
        // An ad is requested only while Utils.rd_ad_active is true; otherwise the view is hidden
        // at once.
        if (Utils.rd_ad_active(context)){
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("8FAAF2CF6D1EE54B45A2A90F6F63E5D0")
                    .build();
            adView.loadAd(adRequest);
        } else {adView.setVisibility(View.GONE);}


        adView.setAdListener(new AdListener()
        {
            @Override

            public void onAdClosed()
            {
                // Records the ad through Utils.wr_ad, reports an analytics event, shows a
                // thank-you dialog, hides the banner and reports the updated click count.
                super.onAdClosed();
                Counter.sharedInstance().reportEvent("SRRO: Ad clicked");
                Utils.wr_ad(context);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Большое спасибо! Реклама будет отключена на 24 часа.")
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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

            public void onAdFailedToLoad(int errorCode)
            {
                super.onAdFailedToLoad(errorCode);

            }

            @Override

            public void onAdLeftApplication()
            {
                super.onAdLeftApplication();
            }

            @Override

            public void onAdOpened()
            {
                super.onAdOpened();
            }

            @Override

            public void onAdLoaded()
            {
                super.onAdLoaded();
            }
        });
        // Registered here and unregistered in onDestroy; the pair must stay balanced or
        // unregisterReceiver throws.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager
                .CONNECTIVITY_ACTION));

        activity.setProgressBarIndeterminateVisibility(true);
        // When logged in, the parser gets User_logged "true" and the stored cookie; otherwise it
        // gets "false" and null.
        if (LoginUtils.login_state(this).equals("true")){
            User_logged = "true";
            login = LoginUtils.get_cookie(this);
        }

        // A fresh start reads the URL and options from the Intent and starts loading page 1; a
        // restart after a configuration change reads the same fields back from the Bundle instead.
        if (savedInstanceState == null){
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


            // The rows come back from the Bundle; a page that was still loading is requested
            // again, and further pages load through the scroll listener.
            activity.setProgressBarIndeterminateVisibility(false);
            if (flag_loading.equals("true")) { mt = new MyTask(); mt.execute(page); }
        }

        flatadapter = new flatadapter(this,flats);
        final ListView lv1 = (ListView) findViewById(R.id.listView);
        lv1.setAdapter(flatadapter);


        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                    long id) {
                // Copies every field of the tapped row into extras for FullOfficeRentActivity;
                // position indexes flats, which is the adapter's list.
                flat ChoosenFlat = flats.get(position);
                final Intent intent;

                intent = new Intent(SearchResultROActivity.this, FullOfficeRentActivity.class);
                intent.putExtra("flat_id",ChoosenFlat.flat_id);
                intent.putExtra("flat_price",ChoosenFlat.flat_price);
                intent.putExtra("flat_price_add",ChoosenFlat.flat_price_add);
                intent.putExtra("flat_metro",ChoosenFlat.flat_metro);
                intent.putExtra("flat_street",ChoosenFlat.flat_street);
                intent.putExtra("flat_dist",ChoosenFlat.flat_dist);
                intent.putExtra("flat_house",ChoosenFlat.flat_house);
                intent.putExtra("flat_type",ChoosenFlat.flat_type);
                intent.putExtra("flat_time",ChoosenFlat.flat_time);
                intent.putExtra("flat_floor",ChoosenFlat.flat_floor);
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

        // Only onScroll does work; onScrollStateChanged is left empty.
        lv1.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Load the next page once the end of the list is reached
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Example: firstVisibleItem 45 with 5 visible rows out of 50 gives lastInScreen
                // 50, so a load starts if no task is running and page is still ahead of prev_page.
                if((lastInScreen == totalItemCount) && (totalItemCount != 0) && (flag_loading.equals("false")) && (page>prev_page)){
                    flag_loading = "true";
                    mt = new MyTask();
                    mt.execute(page);

                }



            }

        });
        return;

    }


    /**
     * Tells the parser to stop, then cancels MyTask without interrupting its thread; a cancelled
     * AsyncTask does not run onPostExecute.
     */
    private void cancelTask(){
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

                Counter.sharedInstance().reportEvent("SR OR Act: Add to favorites");

                LayoutInflater li = LayoutInflater.from(context);
                View promptView = li.inflate(R.layout.save_search, null);
                StringBuilder builder = new StringBuilder();
                // Joins the options with a trailing separator, so {"a","b"} becomes "a||b||"; the
                // result is stored in the extra1 column.
                for (String details : options) {
                    builder.append(details + "||");
                }


                options_string = builder.toString();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                alertDialogBuilder.setTitle("Сохранение запроса");
                alertDialogBuilder.setView(promptView);

                final EditText input = (EditText) promptView.findViewById(R.id.editText);

                alertDialogBuilder
                        .setIcon(R.drawable.save32)
                        .setPositiveButton("Сохранить",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Inserts a SavedSearch row holding the result URL, the name typed
                                // into the dialog and the joined options, then closes the
                                // database.
                                DbOpenHelper dbOpenHelper = new DbOpenHelper(SearchResultROActivity.this);
                                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                                ContentValues cv = new ContentValues();
                                cv.put("url",ed_summ_url);
                                saved_search_name = input.getText().toString();
                                cv.put("name", saved_search_name);
                                cv.put("extra1",options_string);
                                db.insert("SavedSearch",null,cv);
                                db.close();
                                dialog.cancel();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                // The dialog is kept in the alertDialog field so onStop can dismiss it.
                if (visible){
                    alertDialog.show();
                }

                break;
            case android.R.id.home:
                // Stops any running load before leaving the screen, the same as the back key does.
                cancelTask();
                finish();
                break;
        }
        // Both handled items fall through to the superclass, which also receives items this switch
        // does not handle.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_result, menu);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // These keys must match the ones read in onCreate; flats and flats_temp travel as
        // Parcelable lists, so flat has to stay Parcelable.
        super.onSaveInstanceState(savedInstanceState);
        // Add the state of the UI to the saved bundle
        savedInstanceState.putParcelableArrayList ("flats", flats);
        savedInstanceState.putParcelableArrayList ("flats_temp", flats_temp);
        savedInstanceState.putString ("SummResult", summ_result);
        savedInstanceState.putInt ("page", page);
        savedInstanceState.putInt ("prev_page", prev_page);
        savedInstanceState.putInt ("total_elements", total_elements);
        savedInstanceState.putString ("flag_loading", flag_loading);
        savedInstanceState.putString ("ed_summ_url", ed_summ_url);
        savedInstanceState.putStringArray("options",options);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cancels the load on back and still lets the superclass handle the key, so the activity
        // closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelTask();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Re-enables dialogs and resumes the ad and analytics session paused in onPause.
        visible=true;
        Counter.sharedInstance().onResumeActivity(this);
        adView.resume();
    }

    @Override
    protected void onStop()
    {
        // Dialogs built after this point are created but not shown, and the open dialog is
        // dismissed so it is not left attached to a stopped window.
        visible=false;
        if (alertDialog!=null){
            alertDialog.dismiss();
        }
        super.onStop();
    };

    @Override
    protected void onPause()
    {
        // Paired with onResume: the ad and the analytics session are paused before the superclass
        // call.
        adView.pause();
        Counter.sharedInstance().onPauseActivity(this);
        super.onPause();
    };

    @Override
    public void onDestroy() {
        // Unregister the connectivity receiver.
        unregisterReceiver(mConnReceiver);
        // Releases the ad view after the receiver is removed; both were set up in onCreate.
        adView.destroy();
        super.onDestroy();
    }


    /**
     * Loads one results page; the single parameter is the page number, and results come back
     * through the shared fields rather than the return value.
     */
    class MyTask extends AsyncTask<Integer, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Locks the current orientation so a rotation cannot recreate the activity while the
            // background work writes into its fields; onPostExecute unlocks it.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            // Set here as well as by the scroll listener, so the first load from onCreate also
            // blocks scroll-triggered loads.
            flag_loading = "true";

            activity.setProgressBarIndeterminateVisibility(true);

        }

        @Override
        protected Void doInBackground(Integer... params) {
                int page_temp = params[0];
                // Appends the page as a query parameter, so page 2 gives ed_summ_url followed by
                // "&p=2".
                String page_url = ed_summ_url+"&p="+page_temp;
                // A new list, filled before it is assigned, so onSaveInstanceState never parcels a
                // list that this thread is still filling.
                flats_temp = new ArrayList<flat>(sp.GetORSR_list(context,page_url, page_temp, User_logged, login));
                // Read after the fetch, because the count and status describe the request that
                // GetORSR_list just made.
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

            // Lets the sensor choose the orientation again now that the fields are written.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // Replaces the rows with the parser's list, which holds every page loaded so far.
            flats.clear();
            flats.addAll(flats_temp);
            flatadapter.updateA();
            activity.setProgressBarIndeterminateVisibility(false);
            // Title counts the rows held, capped at the total, so a page that failed adds nothing:
            // page 1 with 120 results gives "50 из 120"; page 3 gives "120 из 120".
            if (flats.size() > total_elements){
                setTitle(total_elements + " из "+total_elements);
            } else {
                setTitle(flats.size() + " из "+total_elements);
            }

            // A failure on the first page shows the parser's status code and message; a failure on
            // a later page gets a shorter message without them.
            if ((bad<0)&&(page==1)) {
                Counter.sharedInstance().reportEvent("SR OR Act: Error");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!\nStatus Code: "+sp.GetStatusCode()+
                                " Status MSG: "+sp.GetStatusMsg())
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                if (visible){
                    alertDialog.show();
                }
            }

            if ((bad<0)&&(isitgood_temp.equals("Технический перерыв"))) {
                Counter.sharedInstance().reportEvent("SR SF Act: Error/TexPereriv");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(isitgood_temp);
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage(isitgoodwhy_temp)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                if (visible){
                    alertDialog.show();
                }
            }

            // Page and prev_page are left unchanged here, so the next scroll to the end retries
            // the same page.
            if ((bad<0)&&(page!=1)) {
                Counter.sharedInstance().reportEvent("SR OR Act: Error");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru.")
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                if (visible){
                    alertDialog.show();
                }
            }
            // No results is reported to analytics together with the status code and message, and
            // the user is told to change the search.
            if (bad==0){
                Counter.sharedInstance().reportEvent("SR OR Act: Search Result=0 Status Code: "+sp.GetStatusCode()+
                        " Status MSG: "+sp.GetStatusMsg());
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Поиск не дал результатов. Попробуйте поменять параметры поиска. Или проблема с сервером.\nStatus Code: "+sp.GetStatusCode()+
                                " Status MSG: "+sp.GetStatusMsg())
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                if (visible){
                    alertDialog.show();
                }
            }

            // Example with 120 results: after page 1, prev_page becomes 1 and page 2; after page
            // 3, prev_page becomes 3 but 150 < 120 fails, so page stays 3 and loading stops.
            if (bad>0) {
                prev_page = page;
                if (page*50 < total_elements){
                    page++;
                }
            }
            // Cleared after every outcome, failures included, so the scroll listener can start the
            // next or a repeated load.
            flag_loading = "false";
        }
        /**
         * After cancelTask, AsyncTask calls these instead of onPostExecute, so flats, the title
         * and the paging fields keep their previous values.
         */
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
