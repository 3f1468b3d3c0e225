/*
 * Shows one for-sale flat listing from cian.ru, picked by the id passed in the intent. On first
 * launch, or after a recreation during a fetch, onCreate starts GetLink: ObjectParser reads the
 * page off the UI thread, then onPostExecute copies its fields into the activity and builds a
 * header view plus a photo list. Otherwise onCreate rebuilds the same screen from the Bundle
 * written by onSaveInstanceState. The string flag Loading stays "true" until the screen is built
 * and blocks the map, favourite, share and comment actions meanwhile. Favourites live in the local
 * "SavedSellFlat" table and, for logged-in users, are mirrored to the site by add_flat_to_favor
 * and del_flat_from_favor; home and back return the flat id and a delete flag to the caller.
 */
package com.caldezo.cianexp;

import android.annotation.SuppressLint;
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

public class FullFlatSaleActivity extends Activity {

    /**
     * Rebuilt on every shareIt call, so it only ever holds the last text handed to the share
     * chooser.
     */
    private String shareBody;
    /**
     * Looked up each time the screen is built and hidden then; the layout shows it while the page
     * loads.
     */
    ProgressBar mProgressBar;
    AdView adView;
    /**
     * Result of the one Play services check in onCreate; the map menu item opens the map only when
     * this equals ConnectionResult.SUCCESS.
     */
    int play_status;
    /**
     * Set in onCreateOptionsMenu; infavor dereferences it, so infavor must not run before the
     * options menu exists.
     */
    MenuItem favor_menu;
    /**
     * Holds "true" or "false" as text and is compared with equals. It becomes "true" in onCreate
     * only when LoginUtils reports a login, and only then is login filled and are the site
     * requests started.
     */
    String User_logged = "false";
    /**
     * "true" from onCreate until the header and photo list are built. It is saved under "loading",
     * so a recreation in the middle of a fetch starts a new fetch instead of rebuilding from
     * placeholders.
     */
    String Loading = "false";
    /**
     * "true" after this screen removed the flat from favourites, "false" after it added it;
     * returned to the caller under "delete" and kept across recreation.
     */
    String delete_flat = "false";
    /**
     * Listing fields shown in the header view; each starts as "" on first launch and is
     * overwritten by the parser's values or by the saved Bundle.
     */
    public String       flat_metro;
    public String       flat_street;
    public String       flat_house;
    public String       flat_dist;
    public String       flat_comments;
    public String       flat_contacts;
    public String       flat_time;
    public String       flat_type;
    public String       flat_price;
    public String       flat_price_add;
    public String       flat_floor;
    public String       flat_comm;
    public String       flat_roomsquare;
    public String       flat_dopsved;
    public String       flat_have_foto;
    /**
     * Comes from the intent extra "flat_id" and is the key for the local table, the page URL and
     * every site request.
     */
    public String       flat_id;
    /**
     * "true" makes the price the title; any other value shows the removed-listing title. It is
     * also written into the local table for a saved flat.
     */
    public String       flat_active;
    /**
     * Listing page URL built from flat_id; used for the fetch and appended to shared text.
     */
    public String SummUrl;
    public int foto_urls_loaded =0;
    String flat_house_type ="";
    String flat_sell_type ="";
    String flat_summ_square ="";
    String flat_room_square ="";
    String flat_live_square ="";
    String flat_kit_square ="";
    String flat_sanuzel ="";
    String flat_balcon ="";
    String flat_lift ="";
    String flat_window ="";
    /**
     * The user's own note, shown in text39. The edit dialog stores the typed text here before the
     * site request, so reopening the dialog shows it even if saving fails.
     */
    String flat_user_comment ="";
    /**
     * Written by add_user_comment in the background and read in its onPostExecute; the value
     * "error" triggers a toast.
     */
    String user_comment_error ="ok";
    String token="";
    /**
     * Cookie data from LoginUtils, passed to the parser and to each site request; it stays null
     * when the user is not logged in.
     */
    String[] login;
    /**
     * True from onResume until onStop; dialogs are shown only while it is true, so none is opened
     * over a stopped activity.
     */
    boolean visible= true;
    /**
     * Two strings handed to MapObjectActivity; they keep their initial values until the parser
     * supplies coordinates.
     */
    String[] GPS = {"0","0"};
    public String       DB_exist = "false";
    /**
     * The activity itself, kept final so inner tasks and listeners can use it.
     */
    final Context context = this;
    /**
     * Comment view of the header, kept as a field so add_user_comment can update it after a save;
     * also passed to calldialog, which does not use its argument.
     */
    TextView text39;
    /**
     * Photo URLs: appended from the parser or replaced by the saved list; a photo tap passes the
     * whole list to ImageViewActivity.
     */
    ArrayList<String> urllist = new ArrayList<String>();
    /**
     * Parser whose public fields hold the result of GetFlatSaleObject; they are read only in
     * GetLink.onPostExecute, after the background call has returned.
     */
    ObjectParser op = new ObjectParser();
    /**
     * Copied from the parser; a negative value makes GetLink show a connection error and finish
     * the activity.
     */
    public int bad_inet;
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flat);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        this.adView = (AdView)this.findViewById(R.id.adView);
        // The ad request is built only when Utils.rd_ad_active reports ads as on; otherwise the
        // banner is set to GONE so it takes no layout space.
        if (Utils.rd_ad_active(context))
        {
            // The emulator and the one listed device are registered to receive test ads.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("8FAAAFCF95370844C5C1D9E9CE1AD9D5")
                    .build();
            adView.loadAd(adRequest);
        } else {adView.setVisibility(View.GONE);}

        // Only onAdClosed does any work; the other overrides just call the superclass.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // After an ad has been opened and closed, the event is reported, Utils.wr_ad is
                // called with the context, a thank-you dialog is shown and the banner is hidden.
                Counter.sharedInstance().reportEvent("Full FS Act: Ad clicked");
                Utils.wr_ad(context);
                AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(context);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(false).setIcon(R.drawable.mountain_biking32)
                        .setMessage("Большое спасибо! Реклама будет отключена на 24 часа.")
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                adView.setVisibility(View.GONE);
                // Utils.incr_click_count returns the new count, which is reported as part of the
                // event name.
                int click_count = Utils.incr_click_count(context);
                Counter.sharedInstance().reportEvent("AD: Ad click count "+click_count);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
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
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        // Registered here and unregistered in onDestroy; every connectivity broadcast may show or
        // hide the banner.
        context.registerReceiver(mConnReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Set before either branch; the restore branch clears it at its end, the fetch branch only
        // in GetLink.onPostExecute.
        Loading = "true";
        // login is read only in the logged-in state, so in the other state it stays null and the
        // site tasks are never started.
        if (LoginUtils.login_state(this).equals("true")) {
            User_logged = "true";
            login = LoginUtils.get_cookie(this);
        }
        Counter.sharedInstance().reportEvent("Full FS Act: Open");
        // Checked once per creation; the map menu item relies on this stored value.
        play_status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // First launch: fields start as "" so setText and the string building in shareIt never see
        // null before the fetch completes, while flat_have_foto and flat_active default to "true".
        if (savedInstanceState == null)
        {
            Intent intent2 = getIntent();
            flat_price  ="";
            flat_price_add = "";
            flat_metro = "";
            flat_street ="";
            flat_house = "";
            flat_comments = "";
            flat_contacts = "";
            flat_type = "";
            flat_time = "";
            flat_dist = "";
            flat_floor = "";
            flat_comm = "";
            flat_roomsquare ="";
            flat_dopsved = "";
            // flat_id is the only value taken from the intent; all other fields come from the
            // parsed page.
            flat_id = intent2.getStringExtra("flat_id");
            flat_house_type = "";
            flat_sell_type = "";
            flat_summ_square ="";
            flat_room_square = "";
            flat_live_square = "";
            flat_kit_square = "";
            flat_sanuzel = "";
            flat_balcon = "";
            flat_lift = "";
            flat_window = "";
            flat_have_foto = "true";
            flat_active = "true";
        }
        else
        {
            // Recreation: each field is read back under the key written in onSaveInstanceState. A
            // key renamed in one place and not the other brings that field back as null.
            flat_price  =savedInstanceState.getString("flat_price");
            flat_price_add = savedInstanceState.getString("flat_price_add");
            flat_metro = savedInstanceState.getString("flat_metro");
            flat_street =savedInstanceState.getString("flat_street");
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
        // Built after both branches so flat_id is already set, whichever path ran.
        SummUrl = "https://www.cian.ru/sale/flat/"+flat_id;
        // A fetch runs on first launch, or when the previous instance was saved while still
        // loading, since its saved fields then hold only the empty placeholders. Otherwise the
        // saved fields rebuild the screen without any network access.
        if (savedInstanceState == null || "true".equals(savedInstanceState.getString("loading")))
        {
            // executeOnExecutor keeps the fetch off the serial executor that AsyncTask.execute
            // uses, so it does not queue behind the favourite and comment tasks started with
            // execute.
            GetLink gl = new GetLink();
            /* Выполняем в обычном ThreadPool. */
            gl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else   {
            // This branch repeats the view building of GetLink.onPostExecute field for field; a
            // view or field added to one must be added to the other as well.
            if (flat_active.equals("true")) {setTitle(flat_price);} else {setTitle("Объявление снято");}
            // The saved list replaces the field's empty list, and the array for the adapter is
            // made from it.
            urllist = savedInstanceState.getStringArrayList("urllist");
            String[] urlarray = urllist.toArray(new String[urllist.size()]);
            // Inflated with no parent, which the SuppressLint on onCreate covers; the view becomes
            // the first row of the photo list.
            View vl = getLayoutInflater().inflate(R.layout.flat_sell_item_header, null);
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
            // Stored in the field rather than a local, so later comment saves can update it.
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
            text36.setText(flat_balcon);
            text37.setText(flat_lift);
            text38.setText(flat_window);
            text39.setText(flat_user_comment);
            ListView list = (ListView)findViewById(R.id.list);
            final LazyAdapter adapter = new LazyAdapter(this, urlarray);
            // The header is added before setAdapter, which older ListView versions require.
            list.addHeaderView(vl);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new ListView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> parent, View view, int position,
                                                                                                                                                        long id) {

                                  // position counts the header as row 0, so the first photo
                                  // arrives as 1; the array is rebuilt from urllist when the tap
                                  // happens.
                                  String[] urlarra = urllist.toArray(new String[urllist.size()]);
                                  Intent intent = new Intent(FullFlatSaleActivity.this, ImageViewActivity.class);
                                  intent.putExtra("imageurl", urlarra);
                                  intent.putExtra("pos",position);
                                  startActivity(intent);

                      }
            });
            // The spinner is hidden and Loading cleared only once the screen is fully built.
            mProgressBar = (ProgressBar)this.findViewById(R.id.progressBar);
            mProgressBar.setVisibility(View.INVISIBLE);
            Loading = "false";
        }
    }

    /**
     * Posts the comment text given as the first argument, together with flat_id, token and the
     * login cookie, to the site's notes endpoint. It is started only when the user is logged in,
     * and the outcome is read on the UI thread.
     */
    class add_user_comment extends AsyncTask<String, Void,Void > {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... text) {
            // The result goes into a field, which onPostExecute reads; AsyncTask runs
            // onPostExecute only after doInBackground has returned.
            user_comment_error = AccountUtils.execute_query4(context,"https://www.cian.ru/ajax/sale/flat/notes","https://www.cian.ru/sale/flat/",login,"text",text[0],"action","save","oid", flat_id,"csrf_token",token);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // On "error" the header keeps its old text while flat_user_comment already holds the
            // typed one; any other result shows the new comment in text39.
            if (user_comment_error.equals("error"))
            {
                CharSequence text = "Ошибка при сохранении комментария.";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
            else {text39.setText(flat_user_comment);}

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
     * Opens the same comment editor as the add_comment menu item, pre-filled with the current
     * note; Save stores the text and posts it when logged in. The View argument is not used, and
     * unlike the menu path this one does not wait for Loading to clear.
     */
    public void change_user_comment (View v)
    {
        String temp_text = flat_user_comment;
        LayoutInflater layoutInflater= LayoutInflater.from(context);

        View promptView = layoutInflater.inflate(R.layout.save_search, null);
        AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Сохранение запроса");
        alertDialogBuilder.setView(promptView);
        // Если есть сообщение уже, то чтобы увидеть его можно включить и поредактировать его
        final EditText input = (EditText) promptView.findViewById(R.id.editText);
        input.setText(temp_text);

        // set dialog message
        alertDialogBuilder
                .setIcon(R.drawable.save32)

                .setPositiveButton("Сохранить",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        flat_user_comment = input.getText().toString();
                        if (User_logged.equals("true"))
                        {new add_user_comment().execute(flat_user_comment);}
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        if (visible) {alertDialog.show();}
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /* Inflate the menu; this adds items to the action bar if it is present.*/
        getMenuInflater().inflate(R.menu.flat, menu);
        // The item is captured first, because infavor sets its icon from the local table.
        favor_menu = menu.findItem(R.id.add_to_flatfavor);
        infavor();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each case breaks out of the switch, and every path then reaches the superclass call at
        // the end.
        switch (item.getItemId()){
            case android.R.id.home: {
                // Same result as onBackPressed: RESULT_OK with the delete flag and the flat id.
                Intent intent2 = new Intent();
                intent2.putExtra("delete", delete_flat);
                intent2.putExtra("flat_id", flat_id);
                setResult(RESULT_OK, intent2);
                finish();
                break;
            }
            case R.id.map:{
                // With Play services available, a tap while loading does nothing; without them an
                // error toast is shown whatever the loading state.
                if (play_status == ConnectionResult.SUCCESS) {
                    if (Loading.equals("false")) {
                        Intent intent1 = new Intent(FullFlatSaleActivity.this, MapObjectActivity.class);
                        intent1.putExtra("GPS", GPS);
                        intent1.putExtra("flat_type", flat_type);
                        intent1.putExtra("flat_price", flat_price);
                        startActivity(intent1);
                        Counter.sharedInstance().reportEvent("Full FS Act: Show map");
                    }
                }  else
                {
                    Counter.sharedInstance().reportEvent("Full FS Act: Show map ERROR");
                    CharSequence text = "Ошибка: Не установлен Google Play или устаревшая версия, возможно не установлен Google Maps";
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
                break;
            }
            case R.id.add_to_flatfavor: {
                if (Loading.equals("false"))
                {          /* Избранное - смотрим, если есть в бд, удаляем, иначе добавляем */
                    if (Utils.db_exist(flat_id, "SavedSellFlat", this).equals("false")) {
                        // Relative dates are turned into absolute ones before saving, so a later
                        // view of the saved flat does not read "today". Time.month is zero-based,
                        // hence +1. Example: "сегодня, 14:30" splits at the comma, its first part
                        // matches, and the word becomes "D.M.YYYY ".
                        Time today = new Time(Time.getCurrentTimezone());
                        today.setToNow();
                        String[] datearray = flat_time.split(",");
                        if (datearray[0].equalsIgnoreCase("сегодня")) {
                            flat_time = flat_time.replace("сегодня", today.monthDay + "." + (today.month + 1) + "." + today.year + " ");
                        }
                        if (datearray[0].equalsIgnoreCase("вчера")) {
                            // Шаг на день назад с переносом через границу месяца и года
                            today.monthDay--;
                            // normalize turns monthDay 0 on the first of a month into the last day
                            // of the previous month, and in January also steps the year back.
                            today.normalize(false);
                            flat_time = flat_time.replace("вчера", today.monthDay + "." + (today.month + 1) + "." + today.year + " ");
                        }
                        // The rewritten flat_time stays in the field, so later shares and saves
                        // also use the absolute date; two columns are filled with "empty".
                        Utils.add_to_saledb(this, "SavedSellFlat", flat_id, flat_price, flat_price_add, flat_metro, flat_street, flat_house, flat_comments, flat_contacts, flat_time, flat_dist, flat_type, flat_floor, "empty", "empty", flat_dopsved, flat_have_foto, flat_active);
                        // Tells the caller not to drop this flat from its list.
                        delete_flat = "false";
                        // The local table changes in either state; the site copy is updated only
                        // for a logged-in user.
                        if (User_logged.equals("true")) {
                            add_flat_to_favor add_fl = new add_flat_to_favor();
                            add_fl.execute(flat_id);
                        }
                        // infavor reads the table again, so the icon follows what was actually
                        // stored.
                        infavor();
                    } else {
                        // Removal path: the row is deleted locally and the caller is told through
                        // delete_flat.
                        Utils.del_from_db(this, "SavedSellFlat", flat_id);
                        delete_flat = "true";
                        if (User_logged.equals("true")) {
                            del_flat_from_favor del_fl = new del_flat_from_favor();
                            del_fl.execute(flat_id);
                        }
                        infavor();
                    }
                }
                break;
            }
            case R.id.shareflat : {
                // The event is reported on every tap, while sharing itself waits until loading has
                // finished.
                Counter.sharedInstance().reportEvent("Full FS Act: Share");
                if (Loading.equals("false"))
                {
                    shareIt();
                }
                break;
            }
            case R.id.add_comment : {
                Counter.sharedInstance().reportEvent("Full FS Act: Comment");
                // Logged-in users get the comment editor; others get a notice dialog that can only
                // be closed with OK.
                if (User_logged.equals("true"))
                {
                    String temp_text = flat_user_comment;
                    LayoutInflater layoutInflater= LayoutInflater.from(context);

                    View promptView = layoutInflater.inflate(R.layout.save_search, null);
                    AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Комментарий..");
                    alertDialogBuilder.setView(promptView);
                    // Если есть сообщение уже, то чтобы увидеть его можно включить и поредактировать его
                    final EditText input = (EditText) promptView.findViewById(R.id.editText);
                    input.setText(temp_text);

                    // set dialog message
                    alertDialogBuilder
                            .setIcon(R.drawable.save32)

                            .setPositiveButton("Сохранить",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    flat_user_comment = input.getText().toString();
                                    if (User_logged.equals("true"))
                                    {new add_user_comment().execute(flat_user_comment);}
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    if (visible && Loading.equals("false")) {alertDialog.show();}
                } else
                {
                    AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(context);

// set title
                    alertDialogBuilder.setTitle("Внимание..");
// set dialog message
                    alertDialogBuilder
                            .setIcon(R.drawable.poo32)
                            .setCancelable(false)
                            .setMessage("Данная функция доступна только для зарегистрированных пользователей https://www.cian.ru....пока")
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            });
// create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
// show it
                    if (visible) {alertDialog.show();}
                }
            break;}
            case R.id.call :{
            // text39 only fills the View parameter, which calldialog ignores.
            calldialog(text39);
            break;
        }
        // Открыть в браузере
            case R.id.browser :{
                Counter.sharedInstance().reportEvent("Full FS Act: Browse");
                // Opens the listing page, the same address as SummUrl, in whatever app handles the
                // URL.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cian.ru/sale/flat/"+flat_id));
                startActivity(browserIntent);
            break;
            }


    }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds a plain-text message from the current fields and offers it through the system
     * chooser. Example: type "X" and price "Y" give the subject "Продажа: X за Y!".
     */
    private  void shareIt() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareBody = flat_type+" за "+flat_price+" // "+ flat_street + " " + flat_house + " Контакты: "+ flat_contacts+ ". Link: " + SummUrl;
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Продажа: "+flat_type+" за "+flat_price+"!");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Отправить.."));
    }
    /**
     * Two table lookups: "true" sets the filled icon, "false" the outline one; any other reply
     * leaves the icon as it is.
     */
    public void infavor ()
    {
        if (Utils.db_exist(flat_id,"SavedSellFlat",this).equals("true")) {favor_menu.setIcon(R.drawable.ic_rating_important);}
        if (Utils.db_exist(flat_id,"SavedSellFlat",this).equals("false")) {favor_menu.setIcon(R.drawable.ic_rating_not_important);}
    }

    /**
     * Sends the site request with mode "dda" for the flat id given as the first argument; the
     * reply is not read, only an event is reported.
     */
    class del_flat_from_favor extends AsyncTask<String, Void,Void > {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... id) {
            AccountUtils.execute_query(context,"https://www.cian.ru/js/cart.php",login,"object","flat2","id_object",id[0],"mode","dda");
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Counter.sharedInstance().reportEvent("Full FS Act: del from favor");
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
     * Same request as del_flat_from_favor but with mode "add"; only started for a logged-in user
     * after the local insert.
     */
    class add_flat_to_favor extends AsyncTask<String, Void,Void > {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... id) {
            AccountUtils.execute_query(context,"https://www.cian.ru/js/cart.php",login,"object","flat2","id_object",id[0],"mode","add");
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Counter.sharedInstance().reportEvent("Full FS Act: Add to favor");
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
     * The page fetch: onPreExecute locks orientation, doInBackground has the parser fill op, and
     * onPostExecute copies op into the activity and builds the screen on the UI thread.
     */
    class GetLink extends AsyncTask<Void, String,Void > {
        @SuppressLint("NewApi")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Фиксируем текущую ориентацию на время загрузки
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Locking stops a rotation from recreating the activity mid-fetch, since
                // onPostExecute works on this instance's views; the sensor variants still allow a
                // flip within the same orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);}

        }
        @Override
        protected Void doInBackground(Void... params) {
            // The only work done off the UI thread; it touches no views.
            op.GetFlatSaleObject(context, SummUrl, User_logged, login);
            return null;
        }
        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Copied on the UI thread after the background call returned, so no field is read
            // half-written.
            flat_price = op.flat_price;
            flat_price_add = op.flat_price_add;
            flat_metro = op.flat_metro;
            flat_street =op.flat_street;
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
            flat_sanuzel = op.flat_sanuzel ;
            flat_balcon  = op.flat_balcon;
            flat_lift  = op.flat_lift;
            flat_window  = op.flat_window;
            flat_house_type = op.flat_house_type;
            flat_sell_type= op.flat_sell_type;
            GPS = op.GPS;
            // addAll appends, so the list must be empty when the fetch starts, as it is on first
            // launch and when the saved state is ignored.
            urllist.addAll(op.urllist);
            bad_inet = op.bad_inet;
            // Rotation is unlocked as soon as the result is in.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (flat_active.equals("true")) {setTitle(flat_price);} else {setTitle("Объявление снято");}
            // Only a flat already saved locally has its active flag refreshed, so the saved copy
            // marks listings that were taken down.
            if (Utils.db_exist(flat_id,"SavedSellFlat",context).equals("true")) {
                Utils.update_in_db(context, "SavedSellFlat", flat_id, "active", flat_active);
            }
            String[] urlarray = urllist.toArray(new String[urllist.size()]);
            View vl = getLayoutInflater().inflate(R.layout.flat_sell_item_header, null);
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
            text36.setText(flat_balcon);
            text37.setText(flat_lift);
            text38.setText(flat_window);
            text39.setText(flat_user_comment);
            // A negative bad_inet shows the error toast and finishes the activity; the list setup
            // below still runs on the finishing instance.
            if (bad_inet < 0){
                Counter.sharedInstance().reportEvent("Full FS Act Error: bad_inet < 0");
                CharSequence text = "Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
                finish();
            }
            // Same list setup as the restore branch in onCreate; tap positions include the header
            // row.
            ListView list = (ListView)findViewById(R.id.list);
            final LazyAdapter adapter = new LazyAdapter(FullFlatSaleActivity.this, urlarray);
            list.addHeaderView(vl);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position,
                                        long id) {

                    String[] urlarra = urllist.toArray(new String[urllist.size()]);
                    Intent intent = new Intent(FullFlatSaleActivity.this, ImageViewActivity.class);
                    intent.putExtra("imageurl", urlarra);
                    intent.putExtra("pos", position);
                    startActivity(intent);

                }
            });
            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
            mProgressBar.setVisibility(View.INVISIBLE);
            // Cleared last, which re-enables the menu actions once every view holds the parsed
            // data.
            Loading = "false";
        }
    }


    /**
     * Shows one row per comma-separated entry in flat_contacts; a tap closes the dialog and opens
     * the dialer with that entry. ACTION_DIAL only pre-fills the number and does not place the
     * call. Example: "A,B" gives the rows "A" and "B". The View argument is not used.
     */
    public void calldialog(View v)
    {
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
        srlist.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                dialogp.dismiss();
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phonearray[i]));
                context.startActivity(intent);
            }
        });
        dialogp.show();

    }

    /**
     * Only the superclass runs here; the fields are restored in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Every key here must match the one read in onCreate. "loading" decides there whether to fetch
     * again, and "delete" keeps the flag that is returned to the caller.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("flat_price",flat_price);
        outState.putString("flat_price_add", flat_price_add);
        outState.putString("flat_metro",flat_metro);
        outState.putString("flat_street", flat_street);
        outState.putString("flat_house", flat_house);
        outState.putString("flat_comments", flat_comments);
        outState.putString("flat_contacts", flat_contacts);
        outState.putString("flat_type",flat_type);
        outState.putString("flat_time",flat_time);
        outState.putString("flat_dist",flat_dist);
        outState.putString("flat_floor",flat_floor);
        outState.putString("flat_comm", flat_comm);
        outState.putString("flat_roomsquare",flat_roomsquare);
        outState.putString("flat_dopsved",flat_dopsved);
        outState.putString("flat_have_foto",flat_have_foto);
        outState.putString("flat_id", flat_id);
        outState.putString("flat_active", flat_active);
        outState.putStringArrayList("urllist",urllist);
        outState.putString("flat_house_type",flat_house_type);
        outState.putString("flat_sell_type", flat_sell_type);
        outState.putString("flat_summ_square",flat_summ_square);
        outState.putString("flat_room_square",flat_room_square);
        outState.putString("flat_live_square",flat_live_square);
        outState.putString("flat_kit_square",flat_kit_square);
        outState.putString("flat_sanuzel",flat_sanuzel);
        outState.putString("flat_balcon",flat_balcon);
        outState.putString("flat_lift",flat_lift);
        outState.putString("flat_window",flat_window);
        outState.putString("delete",delete_flat);
        outState.putString("loading",Loading);
        outState.putString("flat_user_comment", flat_user_comment);
        outState.putStringArray("gps", GPS);
    }

    /**
     * Returns the same result as the home button before closing.
     */
    @Override
    public void onBackPressed() {
        Intent intent2 = new Intent();
        intent2.putExtra("delete",delete_flat);
        intent2.putExtra("flat_id", flat_id);
        setResult(RESULT_OK,intent2);
        this.finish();
        super.onBackPressed();
    }

    /**
     * Shows the banner when Wi-Fi or mobile data is connected and hides it when neither is, in
     * both cases only while ads are active; a null NetworkInfo counts as not connected.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isWifiConn = false;
            boolean isMobileConn = false;
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {isWifiConn = networkInfo.isConnected();}
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {isMobileConn = networkInfo.isConnected();}
            if ((isMobileConn||isWifiConn)&&Utils.rd_ad_active(context)) {adView.setVisibility(View.VISIBLE);}
            if ((isMobileConn==false && isWifiConn==false)&&Utils.rd_ad_active(context)) {adView.setVisibility(View.GONE);}
        }
    };

    /**
     * visible becomes true again here, so dialogs may be shown once the activity is back in front.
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
        // Cleared before the superclass call, so any dialog requested from now on is skipped.
        visible = false;
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The banner and the analytics counter are paused in step with the activity and resumed in
        // onResume.
        adView.pause();
        Counter.sharedInstance().onPauseActivity(this);
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the registerReceiver call in onCreate; the banner is then released.
        this.unregisterReceiver(mConnReceiver);
        adView.destroy();
        super.onDestroy();
    }
}
