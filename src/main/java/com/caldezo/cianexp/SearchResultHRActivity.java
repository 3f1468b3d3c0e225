/*
 * Shows one page of rental search results at a time, fetched in the background by MyTask through a
 * SearchParser and shown in a ListView through an adapter that wraps the flats list. The first
 * page loads from onCreate. Scrolling to the bottom of the list starts the next page once the
 * previous load has finished, which the string flag_loading and the page and prev_page counters
 * control. Tapping a row opens a detail screen with that row's fields, and the menu can store the
 * search URL and options in the SavedSearch table. onSaveInstanceState and onCreate pass the list
 * and paging state across recreation, and a connectivity receiver shows or hides the ad view.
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

public class SearchResultHRActivity extends Activity {

    /**
     * Backing list of the adapter built in onCreate; loads clear and refill it in place rather
     * than replacing it, so the adapter keeps seeing the same object.
     */
    ArrayList<flat> flats = new ArrayList<flat>();
    flatadapter flatadapter;
    /**
     * Filled on the background thread by doInBackground and copied into flats on the UI thread in
     * onPostExecute, so it holds only the most recent page.
     */
    ArrayList<flat> flats_temp = new ArrayList<flat>();
    public String summ_result;
    SearchParser searchParser = new SearchParser();
    final Context context = this;
    public int i;
    public int j;
    /**
     * Cleared in onStop and set in onResume; every dialog checks it before show() so a result that
     * arrives while the activity is stopped opens no dialog.
     */
    boolean visible = true;
    String options_string = "";
    String[] login;

    /**
     * Kept as the text "true" or "false" because it is passed on to the parser in that form.
     */
    String User_logged = "false";
    /**
     * Parser status after the last load: onPostExecute reads a positive value as success, zero as
     * no results and a negative value as an error.
     */
    public  int bad = 0;
    String isitgood_temp = "";
    String isitgoodwhy_temp = "";
    final Activity activity = this;
    /**
     * Next page to request, starting at 1; it only advances after a successful load that leaves
     * more results on the server.
     */
    int page = 1;
    /**
     * Last page loaded successfully; 0 means none yet, so the first scroll check page > prev_page
     * holds.
     */
    int prev_page = 0;
    int total_elements = 0;
    /**
     * Starts as "true" so the scroll listener cannot start a second load before the first task has
     * finished.
     */
    String flag_loading = "true";
    String[] options;
    /**
     * Base search URL; each request appends "&p=" and the page number, so it is expected to
     * already hold a query string.
     */
    public String ed_summ_url;
    Document doc = null;
    public String saved_search_name;
    AdView adView;
    MyTask loadTask;
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_searchresult);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);
        // Ads are requested only while Utils.rd_ad_active reports them active; otherwise the view
        // is removed from the layout.
        if (Utils.rd_ad_active (this) == true) {

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("8FAAF2CF6D1EE54B45A2A90F6F63E5D0")
                    .build();

            adView.loadAd(adRequest);
        } else {
              adView.setVisibility(View.GONE);
         }

        // The listener is attached whether or not an ad was requested; only onAdClosed does any
        // work, the other callbacks just call super.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // On closing an ad the code reports the event, calls Utils.wr_ad, shows a
                // thank-you dialog, hides the view and reports the updated click count.
                Counter.sharedInstance().reportEvent("SRHR: Ad clicked");
                Utils.wr_ad (context);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Большое спасибо! Реклама будет отключена на 24 часа.")
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }});

                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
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
                super.onAdLoaded();    }
        });
        // Registered here and unregistered in onDestroy; both calls must stay paired or the
        // receiver leaks or unregistering throws.
        registerReceiver(mConnReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        activity.setProgressBarIndeterminateVisibility(true);

        //---  Проверим залогинен ли пользователь?

        if (LoginUtils.login_state(this).equals("true")) {
            // login is filled only for a logged-in user; otherwise it stays null and is passed to
            // the parser as null.
            User_logged = "true";
            login = LoginUtils.get_cookie(this);

        }

        // A null bundle means a fresh launch, which reads the search from the intent and starts
        // loading page 1. A non-null bundle restores the state that onSaveInstanceState wrote and
        // starts again a load that was still running.
        if (savedInstanceState == null) {
            //---  SrarhFrag

            Intent intent2 = getIntent();

            ed_summ_url = intent2.getStringExtra("ed_summ_url");
            options = intent2.getStringArrayExtra("options");
            activity.setProgressBarIndeterminateVisibility(true);
            loadTask = new MyTask();
            // page is 1 here, so the first request asks for page 1 of the search.
            loadTask.execute(page);

        }   else {

            // flats is reassigned before the adapter is created, so the adapter wraps the restored
            // list and not the empty initial one.
            flats = savedInstanceState.getParcelableArrayList("flats");

            flats_temp = savedInstanceState.getParcelableArrayList("flats_temp");
            summ_result = savedInstanceState.getString("SummResult");
            flag_loading = savedInstanceState.getString ("flag_loading");
            ed_summ_url = savedInstanceState.getString ("ed_summ_url");
            page = savedInstanceState.getInt("page");
            prev_page = savedInstanceState.getInt("prev_page");
            total_elements = savedInstanceState.getInt ("total_elements");
            options = savedInstanceState.getStringArray("options");

            // The new parser gets the restored rows, as it returns every page it loaded; the
            // title counts the rows.
            searchParser.flats_temp.addAll(flats);
            setTitle(flats.size() + " из " + total_elements);

            activity.setProgressBarIndeterminateVisibility(false);
            if (flag_loading.equals("true")) { loadTask = new MyTask(); loadTask.execute(page); }

        }

        //---  Конец SrarhFrag а здесь адаптер

        flatadapter = new flatadapter(this,flats);
        // The adapter holds the flats reference, which is why later loads mutate that list instead
        // of assigning a new one.
        ListView listview = (ListView) findViewById(R.id.listView);
        listview.setAdapter(flatadapter);

        //---  Обработчик клика на элемент списка

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()   {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id){
                // The position indexes flats directly, which works because the adapter shows
                // exactly that list in the same order.
                flat ChoosenFlat=flats.get(position);
                // Every field of the chosen flat is copied into extras, so the detail screen can
                // render without parsing the page again.
                Intent intent = new Intent(SearchResultHRActivity.this, FullHouseRentActivity.class);
                intent.putExtra ("flat_id", ChoosenFlat.flat_id);
                intent.putExtra ("flat_price", ChoosenFlat.flat_price);
                intent.putExtra ("flat_price_add", ChoosenFlat.flat_price_add);
                intent.putExtra ("flat_metro", ChoosenFlat.flat_metro);
                intent.putExtra ("flat_street", ChoosenFlat.flat_street);
                intent.putExtra ("flat_dist", ChoosenFlat.flat_dist);
                intent.putExtra ("flat_house", ChoosenFlat.flat_house);
                intent.putExtra ("flat_type", ChoosenFlat.flat_type);
                intent.putExtra ("flat_time", ChoosenFlat.flat_time);
                intent.putExtra ("flat_floor", ChoosenFlat.flat_floor);
                intent.putExtra ("flat_comm", ChoosenFlat.flat_comm);
                intent.putExtra ("flat_roomsquare", ChoosenFlat.flat_roomsquare);
                intent.putExtra ("flat_dopsved", ChoosenFlat.flat_dopsved);
                intent.putExtra ("flat_comments", ChoosenFlat.flat_comments);
                intent.putExtra ("flat_contacts", ChoosenFlat.flat_contacts);
                intent.putExtra ("flat_have_foto", ChoosenFlat.flat_have_foto);
                intent.putExtra ("flat_active", ChoosenFlat.flat_active);

                startActivity(intent);
            }
        });

        //---  Обработчик скрола списка для пейджинга

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView v, int s) {
            }

            public void onScroll (AbsListView view,
                                  int FirstVisible, int VisibleCount,
                                  int TotalCount) {

                // Fires when the last row is visible, the list is not empty and no load is
                // running. onScroll is called often, and flag_loading keeps it from starting
                // duplicate tasks.
                if(FirstVisible+VisibleCount==TotalCount && TotalCount != 0
                        && (flag_loading.equals("false"))) {
                    // After the last page, onPostExecute sets prev_page equal to page without
                    // advancing page, so this check stops further requests. After a failed load
                    // page is not advanced either, but prev_page stays lower, so scrolling again
                    // retries the same page.
                    if (page > prev_page) {
                    {
                        flag_loading = "true";
                        loadTask = new MyTask();
                        loadTask.execute(page);
                    }
                }
            }

        }});

    }
    //---  End onCreate ---
    //---------------------------------------------------
    //---  Отмена таска и отмена парсера ---
    //---------------------------------------------------

    private void cancelTask() {

        // Tells the parser to stop and then cancels the task, which leaves the current load
        // unfinished.
        searchParser.OnCancel();
        if (loadTask != null)  {
            // Passing false lets a running doInBackground continue without an interrupt; after
            // cancel, AsyncTask calls onCancelled instead of onPostExecute, so the list, the title
            // and flag_loading are not updated.
            loadTask.cancel(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                cancelTask();
                // The task is cancelled before finish so a late result is not applied to a
                // finishing activity.
                finish();
                break;

            //---  Добавление в избранное ---
            case R.id.add_to_favor:
                Counter.sharedInstance().reportEvent("SR FR Act: Add to favor");
                View promptView = LayoutInflater.from(context).inflate(R.layout.save_search, null);
                    //---  Составить строку с параметрами ---
                StringBuilder sb = new StringBuilder();
                // Each option is followed by "||", including the last, so {"a","b"} becomes
                // "a||b||".
                for (String s : options)
                {
                    sb.append(s + "||");
                }
                options_string = sb.toString();


                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                alertDialogBuilder.setTitle("Сохранение запроса");
                alertDialogBuilder.setView(promptView);

                final EditText input = (EditText) promptView.findViewById(R.id.editText);


                // setup a dialog window
                alertDialogBuilder
                        .setIcon(R.drawable.save32)
                        .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                //---  Запись сохраняемого поиска ---
                                DbOpenHelper dbOpenHelper = new DbOpenHelper(SearchResultHRActivity.this);
                                // The URL, the entered name and the joined options go into one
                                // SavedSearch row; the database is closed right after the insert.
                                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                                ContentValues cv = new ContentValues();
                                cv.put("url", ed_summ_url);

                                saved_search_name = input.getText().toString();

                                cv.put("name", saved_search_name);
                                cv.put("extra1", options_string);

                                db.insert("SavedSearch", null, cv);
                                db.close();
                                dialog.cancel();

                            }
                        });

                alertDialog = alertDialogBuilder.create();

                // The dialog is created in any case but shown only while the activity is visible.
                if (visible) {alertDialog.show();}

                break;
        }
        // super is called even for handled items, so the result comes from the base class rather
        // than from this switch.
        return super.onOptionsItemSelected(item);
    }

    //---  Главное меню ---
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_result, menu);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        }

    //---  Метод вызывается при уничтожении активности системой
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the getters in onCreate exactly, or the restored fields come back
        // null or zero.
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back cancels the load and then lets super handle the key, which normally finishes
            // the activity.
            cancelTask();
        }

        return super.onKeyDown(keyCode, event);
    }


    //---------------------------------------------------
    //---  MyTask ---
    //---------------------------------------------------


    class MyTask extends AsyncTask<Integer, String, Void>  {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //---  Запретить поворот ---

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Orientation is locked while loading so a rotation does not recreate the activity
                // mid-task; onPostExecute releases it.
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            //---
            flag_loading = "true";
            //---
            activity.setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The page number comes from the execute argument, so a task always fetches the page
            // that was current when it started.
            int page_temp = params[0];

            String page_url = ed_summ_url + "&p=" + page_temp;
            // flats_temp is replaced by a new list filled on the background thread before it is
            // assigned, so onSaveInstanceState never parcels a list that is still being filled.
            flats_temp = new ArrayList<flat>(searchParser.GetHRSR_list(context,  page_url, page_temp,User_logged, login));

            // total_elements and bad are written here off the UI thread and read in onPostExecute,
            // which AsyncTask runs after this method completes.
            total_elements = searchParser.GetObjCount();
            bad = searchParser.GetStatus();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //---  Разрешить поворот

            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // The displayed list is replaced by the parser's list, which holds every page loaded
            // so far.
            flats.clear();
            flats.addAll(flats_temp);
            // The adapter is told about the change, since the list was modified behind its back.
            flatadapter.updateA();
            activity.setProgressBarIndeterminateVisibility(false);

            // The title counts the rows held, capped at the total, so a page that failed adds
            // nothing. Example: total 120, after page 3 "120 из 120"; after page 1 "50 из 120".
            if (flats.size() > total_elements) {setTitle(total_elements + " из " + total_elements);} else {
                setTitle(flats.size() + " из " + total_elements);}

            //---  ToDO: Общий обработчик ошибок парсера

            if (bad < 0 && page == 1) {
                // A failure on the first page shows a message that suggests trying again; a
                // failure on a later page gets its own dialog below.
                Counter.sharedInstance().reportEvent("SR HR Act: Error");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. " +
                                "Возможно проблема в самом cian.ru. Попробуйте еще раз!\nStatus Code: "
                                + searchParser.GetStatusCode() + " Status MSG: " + searchParser.GetStatusMsg())
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }});

                alertDialog = alertDialogBuilder.create();
                if (visible) {alertDialog.show();}
            }

            if (bad < 0 && isitgood_temp.equals("Технический перерыв")) {
                Counter.sharedInstance().reportEvent("SR SF Act: Error/TexPereriv");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(isitgood_temp);
                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage(isitgoodwhy_temp)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }});

                alertDialog = alertDialogBuilder.create();
                if (visible) {alertDialog.show();}
            }
            // Same error dialog for pages after the first, without the suggestion to try again.
            if (bad < 0 && page != 1) {
            Counter.sharedInstance().reportEvent("SR HR Act: Error");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle("Что-то не так...");
                // set dialog message
            alertDialogBuilder
                    .setCancelable(false)
                    .setIcon(R.drawable.poo32)
                    .setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. " +
                            "Возможно проблема в самом cian.ru.\nStatus Code: "
                            + searchParser.GetStatusCode() + " Status MSG: " + searchParser.GetStatusMsg())
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.dismiss();
                                }});

                alertDialog = alertDialogBuilder.create();
                 if (visible) {alertDialog.show();}
            }
            // Zero is treated as an empty result on any page and also reports the parser's status
            // code and message.
            if (bad == 0) {
                Counter.sharedInstance().reportEvent("SR HR Act: Search Result=0 Status Code: "
                        + searchParser.GetStatusCode() + " Status MSG: " + searchParser.GetStatusMsg());
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Поиск не дал результатов. Попробуйте поменять параметры поиска. " +
                                "Или проблема с сервером.\nStatus Code: "
                                + searchParser.GetStatusCode() + " Status MSG: " + searchParser.GetStatusMsg())
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }});

                alertDialog = alertDialogBuilder.create();
                if (visible) {alertDialog.show();}
            }

            //---  Пейджинг ---

            if (bad > 0) {
                 // Paging only moves on success. Example with 120 results: page 1 gives prev 1 and
                 // page 2, page 2 gives prev 2 and page 3, page 3 gives prev 3 but 150 < 120 is
                 // false, so page stays 3 and the scroll check stops.
                 prev_page = page;
                 if ((page * 50) < total_elements) {
                     page = page + 1;
                 }
            }
            // Re-enables the scroll listener after every completed load, successful or not.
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

    //---------------------------------------------------
    //--- End MyTask ---
    //---------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Dialogs may be shown again from here on.
        visible = true;
        Counter.sharedInstance().onResumeActivity(this);
        adView.resume();
    }

    @Override
    protected void onStop() {
        visible = false;
        // The last dialog created is dismissed on stop so it does not stay attached to a hidden
        // window.
        if (alertDialog != null) {alertDialog.dismiss();}
        super.onStop();

    }

    @Override
    protected void onPause() {
        adView.pause();
        Counter.sharedInstance().onPauseActivity(this);
        super.onPause();
    }

    //---------------------------------------------------
    //--- Метод при уничтожении активности ---
    //---------------------------------------------------

    @Override
    public void onDestroy() {

        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mConnReceiver);
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Reacts to connectivity broadcasts: when Wi-Fi or mobile data is connected the ad view is
     * shown, and when neither is connected it is hidden, both only while ads are active.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isWifiConnected = false;
            boolean isMobileConnected = false;



            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo;
            // getNetworkInfo can return null on devices without that network type, so each result
            // is checked before it is used.
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                isWifiConnected = networkInfo.isConnected();
            }

            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                isMobileConnected = networkInfo.isConnected();
            }

            // The two conditions are exclusive, so at most one branch changes the visibility.
            if ((isMobileConnected) || (isWifiConnected)) {
                if (Utils.rd_ad_active (context) == true) {adView.setVisibility(View.VISIBLE);}
            } if ((!isMobileConnected) && (!isWifiConnected)) {
                if (Utils.rd_ad_active (context) == true) {adView.setVisibility(View.GONE);}

            }


        }
    };
}
