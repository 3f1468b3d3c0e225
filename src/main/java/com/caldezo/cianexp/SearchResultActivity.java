/*
 * Shows search results (flats) for a search URL passed in the Intent, one page at a time, and
 * loads the next page when the user scrolls to the end of the list. onCreate either starts the
 * first load or restores the paging state from the saved Bundle. MyTask's onPreExecute,
 * doInBackground and onPostExecute share flats_temp, page, prev_page, total_elements, bad and
 * flag_loading with the scroll listener, which uses them to decide when another load may start.
 * Each result leads to an error dialog, an empty-result dialog or a page advance, and the action
 * bar can store the search in the SavedSearch table. A connectivity receiver and an AdListener
 * decide whether the banner ad is visible.
 */
package com.caldezo.cianexp;

import android.app.ActionBar;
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

public class SearchResultActivity extends Activity {

    /**
     * The list given to the adapter. After onCreate it is only cleared and refilled in place, so
     * the adapter keeps working on the same object.
     */
    ArrayList<flat> flats = new ArrayList<flat>();
    /**
     * Filled by doInBackground on the worker thread, then copied into flats by onPostExecute on
     * the UI thread.
     */
    ArrayList<flat> flats_temp = new ArrayList<flat>();
    flatadapter flatadapter;
    ListView listview;
    final Context context = this;
    String options_string = "";
    String[] options;
    public String summ_result;
    /**
     * Set from GetStatus after each load. onPostExecute treats a value below zero as failure, zero
     * as no results and above zero as success.
     */
    public int bad = 0;
    String isitgood_temp = "";
    String isitgoodwhy_temp = "";
    /**
     * Holds the most recently created dialog so that onStop can dismiss it.
     */
    AlertDialog alertDialog;
    public String saved_search_name;
    final Activity activity = this;
    public int i, j;
    String User_logged = "false";
    String[] login;
    /**
     * False from onStop until onResume. Dialogs are shown only while it is true.
     */
    boolean visible = true;
    MyTask mt;
    SearchParser sp = new SearchParser();
    /**
     * The next page number to request. The title arithmetic assumes 50 items per page.
     */
    int page = 1;
    /**
     * The last page that loaded successfully. A scroll load starts only while page is greater than
     * this, so once page stops advancing on the final page, no more loads fire.
     */
    int prev_page = 0;
    int total_elements = 0;
    AdView adView;
    /**
     * Holds the string "true" or "false". It starts as "true" so the scroll listener cannot start
     * a load before the first load finishes.
     */
    String flag_loading = "true";
    public String ed_summ_url;
    Document doc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must be called before setContentView. It enables the title-bar spinner
        // that setProgressBarIndeterminateVisibility toggles throughout this class.
        getWindow().requestFeature(
                Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_searchresult);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        adView = (AdView) findViewById(R.id.adView);
        // The banner loads only when Utils.rd_ad_active returns true. Otherwise it is hidden at
        // once.
        if(Utils.rd_ad_active(context)) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // When an opened ad is closed, this reports the event, calls Utils.wr_ad, shows a
                // thank-you dialog and hides the banner. It then increments the stored click count
                // and reports the new count.
                super.onAdClosed();
                Counter.sharedInstance().reportEvent("SRFR: Ad clicked");
                Utils.wr_ad(context);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Большое спасибо! Реклама будет отключена на 24 часа.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                adView.setVisibility(View.GONE);
                int click_count = Utils.incr_click_count(context);
                Counter.sharedInstance().reportEvent("AD: Ad click count: " + click_count);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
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
        // Registered here and unregistered in onDestroy. The calls must stay paired, because
        // unregistering a receiver that is not registered throws.
        IntentFilter intentft = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnReceiver, intentft);

        activity.setProgressBarIndeterminateVisibility(true);

        // When login_state is "true", the cookie from get_cookie and the "true" flag are passed
        // with every page request in doInBackground.
        if (LoginUtils.login_state(this).equals("true")) {
            User_logged = "true";
            login = LoginUtils.get_cookie(this);
        }

        // On a fresh start, the URL and options come from the Intent and page 1 is requested. On a
        // recreation, each value written in onSaveInstanceState is read back under the same key,
        // and a load that was still running is started again.
        if (savedInstanceState == null) {
            //Принимаем данные из Intent и запускаем парсинг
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

        // The adapter is built after the restore branch so that it receives the restored flats
        // list, not the initial empty one.
        flatadapter = new flatadapter(this, flats);
        listview = (ListView) findViewById(R.id.listView);
        listview.setAdapter(flatadapter);

        //Нажатие на элемент
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // position indexes flats directly, the same list handed to the adapter, and each
                // field of the chosen flat is passed to FullFlatRentActivity as an extra.
                flat ChoosenFlat = flats.get(position);
                Intent intent = new Intent(SearchResultActivity.this, FullFlatRentActivity.class);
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
        
        //Скролл ListView
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            int mLastFirstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // True when the last row is visible. Example: first 45, 5 visible and 50 total
                // gives 45 + 5 == 50. onScroll fires repeatedly while scrolling, so flag_loading
                // is set to "true" before execute to stop a second task starting for the same
                // page.
                if ((firstVisibleItem + visibleItemCount == totalItemCount)
                        && totalItemCount != 0
                        && flag_loading.equals("false")
                        && page > prev_page) {
                    flag_loading = "true";
                    mt = new MyTask();
                    mt.execute(page);
                }
            }


        });
    }

    /**
     * Calls OnCancel on sp, then cancels the task with false. A running doInBackground is
     * therefore not interrupted, but AsyncTask then calls onCancelled instead of onPostExecute, so
     * the list, title and page state are left unchanged.
     */
    private void cancelTask() {
        sp.OnCancel();
        if (mt != null) {
            mt.cancel(false);
        }
    }

    //Обработка нажатий на кнопки ActionBar'а
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // A pending load is cancelled before the activity finishes.
                cancelTask();
                finish();
                break;
            case R.id.add_to_favor: {
                Counter.sharedInstance().reportEvent("SR FR Act: Add search to favor");
                LayoutInflater li = LayoutInflater.from(context);
                View promptView = li.inflate(R.layout.save_search, null);
                StringBuilder sb = new StringBuilder();

                // Joins options with "||" after every element, including the last. Example:
                // {"a","b"} gives "a||b||", which is stored as extra1 beside the URL.
                for (String s : options) {
                    sb.append(s + "||");
                }
                options_string = sb.toString();
                //Создадим, настроим и покажем диалог с вводом имени поиска для сохранения
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Сохранение запроса");
                alertDialogBuilder.setView(promptView);
                final EditText input = (EditText) promptView
                        .findViewById(R.id.editText);
                // set dialog message
                alertDialogBuilder
                        .setIcon(R.drawable.save32)
                        .setPositiveButton("Сохранить",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //Добавляем в БД новые строки
                                        DbOpenHelper dbOpenHelper = new DbOpenHelper(SearchResultActivity.this);
                                        // Each Save click opens the database, inserts the URL, the
                                        // typed name and the joined options as one SavedSearch
                                        // row, and closes it again.
                                        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                                        ContentValues cv = new ContentValues();
                                        cv.put("url", ed_summ_url);
                                        saved_search_name = input.getText().toString();
                                        cv.put("name", saved_search_name);
                                        cv.put("extra1", options_string);
                                        db.insert("SavedSearch", null, cv);
                                        db.close();
                                        //Закрываем диалог
                                        dialog.cancel();
                                    }
                                });
                alertDialog = alertDialogBuilder.create();
                // The dialog is not shown if the activity has already stopped.
                if (visible) {
                    alertDialog.show();
                }
            }
            break;

            default:
                break;
        }

        // The superclass is called for every item, including the handled ones, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    //Создание Меню с проверкой на автоматическое добавление элементов в ActionBar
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys here must match those read in onCreate's restore branch. flats and flats_temp
        // go in as Parcelable lists, which requires flat to implement Parcelable.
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
        // Back cancels the load before the default handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelTask();
        }
        return super.onKeyDown(keyCode, event);
    }

    //Остановка работы ресивера о подключении к сети
    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate. The banner is destroyed along with the
        // activity.
        unregisterReceiver(mConnReceiver);
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        Counter.sharedInstance().onResumeActivity(this);
        adView.resume();
    }

    @Override
    protected void onStop() {
        // visible is cleared before the dismiss, so a task that finishes while the activity is
        // stopped will not show a new dialog.
        visible = false;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The banner and the Counter session are paused here and resumed in onResume, keeping them
        // in step with the activity.
        adView.pause();
        Counter.sharedInstance().onPauseActivity(this);
        super.onPause();
    }

    //Класс для подгрузки результатов
    class MyTask extends AsyncTask<Integer, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Locks the current orientation for as long as the task runs, so a rotation does not
            // recreate the activity mid-load. onPostExecute releases the lock with UNSPECIFIED.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            flag_loading = "true";
            activity.setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Void doInBackground(Integer... pages) {
            // The page number comes from execute. Example: page 3 requests ed_summ_url + "&p=3".
            int page_temp = pages[0];
            String page_url = ed_summ_url + "&p=" + page_temp;
            // A new list, filled before it is assigned, so onSaveInstanceState never parcels a list
            // that this thread is still filling.
            flats_temp = new ArrayList<flat>(sp.GetFRSR_list(context, page_url, page_temp, User_logged, login));
            // total_elements and bad are written on the worker thread and read in onPostExecute,
            // which runs after doInBackground returns.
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

            // Replaces the contents with the parser's list, which holds every page loaded so far.
            flats.clear();
            flats.addAll(flats_temp);

            flatadapter.updateA();

            activity.setProgressBarIndeterminateVisibility(false);
            // The title counts the rows held, capped at the total, so a page that failed adds
            // nothing. Example with 130 results: page 2 shows "100 из 130", page 3 "130 из 130".
            if (flats.size() > total_elements)
                setTitle(total_elements + " из " + total_elements);
            else
                setTitle(flats.size() + " из " + total_elements);

            // A failed first page leaves nothing to show, so its OK button finishes the activity.
            // A later page failure, handled below, only dismisses its dialog.
            if (bad < 0 && page == 1) {
                Counter.sharedInstance().reportEvent("SR FR Act: IO Error");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                alertDialogBuilder.setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!\nStatus Code: " + sp.GetStatusCode() + " Status MSG: " + sp.GetStatusMsg())
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                alertDialog = alertDialogBuilder.create();
                if (visible) {
                    alertDialog.show();
                }

            }

            if (bad < 0 && isitgood_temp.equals("Технический перерыв")) {
                Counter.sharedInstance().reportEvent("SR FR Act: Error/TexPereriv");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(isitgood_temp);
                alertDialogBuilder.setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage(isitgoodwhy_temp)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                alertDialog = alertDialogBuilder.create();
                if (visible) {
                    alertDialog.show();
                }
            }

            // After a failed later page, page and prev_page are left as they were, so the same
            // page is requested again the next time the user scrolls to the end.
            if (bad < 0 && page != 1) {
                Counter.sharedInstance().reportEvent("SR FR Act: IO Error");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                alertDialogBuilder.setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru.\nStatus Code: " + sp.GetStatusCode() + " Status MSG: " + sp.GetStatusMsg())
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                });

                alertDialog = alertDialogBuilder.create();
                if (visible) {
                    alertDialog.show();
                }
            }

            // Zero means the search returned nothing. OK closes the activity.
            if (bad == 0) {
                Counter.sharedInstance().reportEvent("SR FR Act: Results=0 Status Code: " + sp.GetStatusCode() + " Status MSG: " + sp.GetStatusMsg());
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                alertDialogBuilder.setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Поиск не дал результатов. Попробуйте поменять параметры поиска. Или проблема с сервером.\nStatus Code: " + sp.GetStatusCode() + " Status MSG: " + sp.GetStatusMsg())
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                alertDialog = alertDialogBuilder.create();
                if (visible) {
                    alertDialog.show();
                }
            }

            // Example with 130 results: after page 2, prev_page becomes 2 and 100 < 130, so page
            // becomes 3. After page 3, prev_page becomes 3 but 150 < 130 is false, so page stays
            // 3, page > prev_page no longer holds, and scrolling loads nothing more.
            if (bad > 0) {
                prev_page = page;
                if (page * 50 < total_elements) {
                    page++;
                }
            }

            // Reset only after all of the above, so the scroll listener can start the next load
            // only once this result is fully handled.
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

    //Прием широковещательных сообщений, в данном случае - о подключении к сети или об отключении
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isWifiConnected and isMobileConnected are true when that network is connected. If
            // ads are active, the banner is shown when either network is connected and hidden when
            // neither is. If ads are inactive, its visibility is left untouched.
            boolean isWifiConnected = false;
            boolean isMobileConnected = false;
            // Get connect mangager
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Get network info - WIFI internet access
            NetworkInfo netInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // getNetworkInfo returns null when the device lacks that network type, in which case
            // the flag stays false.
            if (netInfo != null)
                isWifiConnected = netInfo.isConnected();

            // Get network info - Mobile internet access
            netInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null)
                isMobileConnected = netInfo.isConnected();

            if ((isMobileConnected || isWifiConnected)&& Utils.rd_ad_active(context))
                adView.setVisibility(View.VISIBLE);

            if (!isMobileConnected && !isWifiConnected && Utils.rd_ad_active(context))
                adView.setVisibility(View.GONE);
        }
    };
}
