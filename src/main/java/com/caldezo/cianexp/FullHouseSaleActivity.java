/*
 * Displays one house-for-sale listing. On a fresh start it takes the listing id from the launching
 * intent, builds the listing URL and runs GetLink, which parses the page through op on a worker
 * thread and then fills the header view and photo list on the UI thread. After a recreation the
 * parsed fields come back from the saved Bundle instead, unless the earlier parse had not
 * finished. The options menu acts on the loaded data: it toggles a local favorites table (mirrored
 * to the account when logged in), shares, opens the map, edits a user note, dials and opens the
 * browser. String flags such as Loading, User_logged and delete_flat hold "true" or "false" and
 * gate these actions, and delete_flat goes back to the caller with the id as the activity result.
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

/**
 * Fields prefixed flat_ hold the parsed listing text. They are filled by GetLink or from the saved
 * Bundle and written back by onSaveInstanceState, so any new field needs all three places.
 */
public class FullHouseSaleActivity extends Activity {
    /**
     * Listing page URL, built from flat_id in onCreate. GetLink fetches it and shareIt appends it
     * to the shared text.
     */
    public String SummUrl;
    AdView adView;
    /**
     * Copied from op after parsing. A negative value makes GetLink show a connection error and
     * finish the activity.
     */
    public int bad_inet;
    MenuItem favor_menu;
    /**
     * "true" while the listing is live. For any other value the title becomes the
     * withdrawn-listing text, and the value is also written into a saved favorite's row.
     */
    public String flat_active;
    public String flat_have_foto;
    public String flat_id;

    /**
     * Session cookie from LoginUtils, set only when the user is logged in. It is passed to the
     * parser and to every account request, and those requests start only for logged-in users.
     */
    String[] login;
    /**
     * Result of the Google Play services check made once in onCreate. The map item opens only when
     * it equals ConnectionResult.SUCCESS.
     */
    int play_status;
    String shareBody;
    TextView text29;
    /**
     * Set to "true" once LoginUtils reports a login. It enables favorites sync with the account
     * and saving user notes.
     */
    String User_logged = "false";
    /**
     * Becomes "true" when the listing is removed from the favorites table here and "false" when it
     * is added. It is returned under "delete" so the caller can update its own list.
     */
    String delete_flat = "false";
    /**
     * "true" from onCreate until the header and list are built. While it is "true" the map,
     * favorites, share and note actions do nothing, and it is saved so that a recreation mid-load
     * restarts the fetch.
     */
    String Loading = "false";
    public int foto_urls_loaded = 0;
    public String flat_price = "";
    public String flat_price_add = "";
    public String flat_street = "";
    public String flat_house = "";
    public String flat_type = "";
    String flat_metro = "";
    public String flat_dist = "";
    public String flat_comm = "";
    public String flat_dopsved = "";
    public String flat_time = "";
    public String flat_comments = "";
    public String flat_contacts = "";
    /**
     * False between onStop and onResume. Dialogs are shown only while it is true, so none is
     * opened on a stopped activity.
     */
    boolean visible = true;
    /**
     * Coordinates as two strings, passed unchanged to the map screen. It stays "0","0" until
     * parsing or a restore replaces it.
     */
    String[] GPS = {"0", "0"};
    String flat_summ_square = "";
    String flat_user_comment = "";
    /**
     * Result of the last note request. add_user_comment treats "error" as failure and any other
     * value as success.
     */
    String user_comment_error = "ok";
    String token = "";
    public String DB_exist = "false";
    /**
     * The activity itself, kept final so the anonymous listeners and AsyncTasks can use it as a
     * Context.
     */
    final Context context = this;
    /**
     * Photo URLs shown by the list. It is filled from op after parsing or from the Bundle, and
     * handed to ImageViewActivity on a click.
     */
    ArrayList<String> urllist = new ArrayList<String>();
    /**
     * Parser shared between GetLink's background step, which calls it, and its onPostExecute,
     * which copies the parsed fields into this activity.
     */
    ObjectParser op = new ObjectParser();

    /**
     * Sets up ads, the connectivity receiver, login state and the Play services check, then either
     * starts a fetch or rebuilds the screen from the Bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flat);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Add ADs
        adView = (AdView) this.findViewById(R.id.adView);
        // Ads load only while Utils.rd_ad_active allows them. Otherwise the banner is hidden here,
        // and the connectivity receiver only changes its visibility while ads are active.
        if (Utils.rd_ad_active(context)) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("8FAAAFCF95370844C5C1D9E9CE1AD9D5").build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
        adView.setAdListener(new AdListener() {

            // When an opened ad is closed, this records it through Utils.wr_ad, shows a thank-you
            // dialog saying ads are off for 24 hours, hides the banner and counts the click.
            public void onAdClosed() {
                super.onAdClosed();
                Counter.sharedInstance().reportEvent("Full HS Act: Ad clicked");
                Utils.wr_ad(context);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        context);
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage(
                                "Большое спасибо! Реклама будет отключена на 24 часа.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                adView.setVisibility(View.GONE);
                // incr_click_count returns the new total, which is put into the analytics event
                // name.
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
                super.onAdLoaded();
            }
        });
        // End adds
        this.registerReceiver(this.mConnReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        // Marks a load as in progress before any menu action can use the fields.
        // onSaveInstanceState stores this value, so a recreation before GetLink finishes triggers
        // a new fetch.
        Loading = "true";
        // cookie check
        if (LoginUtils.login_state(this).equals("true")) {
            // login_state returns a string, so the check compares it against "true". The cookie is
            // read only for a logged-in user.
            User_logged = "true";
            login = LoginUtils.get_cookie(this);
        }
        Counter.sharedInstance().reportEvent("Full HS Act: Open");
        // check Google Play services
        play_status = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(context);

        // A null Bundle means a fresh launch. Only the id comes from the intent, and the photo and
        // active flags start as "true" until the parser sets them.
        if (savedInstanceState == null) {
            Intent intent2 = getIntent();
            flat_id = intent2.getStringExtra("flat_id");
            flat_have_foto = "true";
            flat_active = "true";
        } else {
            // Restores each value that onSaveInstanceState wrote, under the same keys. A key
            // missing from the Bundle gives null here.
            flat_price = savedInstanceState
                    .getString("flat_price");
            flat_price_add = savedInstanceState
                    .getString("flat_price_add");
            flat_metro = savedInstanceState
                    .getString("flat_metro");
            flat_street = savedInstanceState
                    .getString("flat_street");
            flat_house = savedInstanceState.getString("flat_house");
            flat_comments = savedInstanceState
                    .getString("flat_comments");
            flat_contacts = savedInstanceState
                    .getString("flat_contacts");
            flat_type = savedInstanceState.getString("flat_type");
            flat_time = savedInstanceState.getString("flat_time");
            flat_dist = savedInstanceState.getString("flat_dist");
            flat_comm = savedInstanceState.getString("flat_comm");
            flat_dopsved = savedInstanceState
                    .getString("flat_dopsved");
            flat_id = savedInstanceState.getString("flat_id");
            flat_have_foto = savedInstanceState
                    .getString("flat_have_foto");
            flat_active = savedInstanceState
                    .getString("flat_active");
            flat_summ_square = savedInstanceState
                    .getString("flat_summ_square");
            flat_user_comment = savedInstanceState
                    .getString("flat_user_comment");
            // The key is "delete", not "delete_flat", matching onSaveInstanceState.
            delete_flat = savedInstanceState.getString("delete");
            GPS = savedInstanceState.getStringArray("gps");
        }
        // Built after both branches so that flat_id is already set. The restored path still needs
        // it for sharing.
        SummUrl = "https://www.cian.ru/sale/suburban/" + flat_id;
        // Fetches on a fresh launch. It also fetches again when the saved "loading" value is
        // "true", because the parsed fields would then be incomplete.
        if (savedInstanceState == null || "true".equals(savedInstanceState.getString("loading"))) {
            GetLink gl = new GetLink();
            gl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // parse complete go ahead
            if (flat_active.equals("true")) {
                // Restored path: the listing data is already complete, so the title and header are
                // set straight from the fields.
                setTitle(flat_price);
            } else {
                setTitle("Объявление снято");
            }
            // Photo URLs were saved as an ArrayList and are converted to an array for LazyAdapter.
            urllist = savedInstanceState.getStringArrayList("urllist");
            String[] urlarray = urllist.toArray(new String[0]);
            // set header listener && text

            View vl = getLayoutInflater().inflate(
                    R.layout.house_sell_item_header, null);
            // Same header building as in GetLink.onPostExecute, mapping the same view ids to the
            // same fields, so a layout change needs both copies edited. Several views are looked
            // up but never filled.
            TextView textView2, textView3, textView11, textView13, textView17, textView19, textView15, t, t2, t3;
            TextView textView25;
            textView2 = (TextView) vl.findViewById(R.id.textView2);
            textView3 = (TextView) vl.findViewById(R.id.textView3);
            t = (TextView) vl.findViewById(R.id.textView4);
            t2 = (TextView) vl.findViewById(R.id.textView5);
            t3 = (TextView) vl.findViewById(R.id.textView9);
            textView11 = (TextView) vl.findViewById(R.id.textView11);
            textView13 = (TextView) vl.findViewById(R.id.textView13);
            textView17 = (TextView) vl.findViewById(R.id.textView17);
            textView19 = (TextView) vl.findViewById(R.id.textView19);
            textView15 = (TextView) vl.findViewById(R.id.textView15);
            textView25 = (TextView) vl.findViewById(R.id.textView25);
            TextView dopsved = (TextView) vl.findViewById(R.id.textView23);
            TextView summsq = (TextView) vl.findViewById(R.id.textView22);
            TextView textView24 = (TextView) vl.findViewById(R.id.textView24);
            TextView textView27 = (TextView) vl.findViewById(R.id.textView27);
            TextView textView28 = (TextView) vl.findViewById(R.id.textView28);
            // text29 is kept as a field because add_user_comment updates it after saving and the
            // call menu item passes it to calldialog.
            text29 = (TextView) vl.findViewById(R.id.textView29);
            t.setText(flat_comments);
            t2.setText(flat_contacts);
            t3.setText(flat_street);
            textView11.setText(flat_house);
            textView15.setText(flat_time);
            textView25.setText(flat_price_add);
            dopsved.setText(flat_dopsved);
            summsq.setText(flat_summ_square);
            text29.setText(flat_user_comment);
            ListView list = (ListView) findViewById(R.id.list);
            LazyAdapter adapter = new LazyAdapter(this, urlarray);
            // The header is added before setAdapter, which older ListView versions require. It
            // becomes row 0 of the list.
            list.addHeaderView(vl);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String[] urlarray = urllist.toArray(new String[urllist.size()]);
                    Intent intent = new Intent(FullHouseSaleActivity.this, ImageViewActivity.class);
                    intent.putExtra("imageurl", urlarray);
                    // The position counts the header as row 0, so the first photo arrives at the
                    // image screen as position 1.
                    intent.putExtra("pos", position);
                    startActivity(intent);
                }
            });
            // Stop animated icon

            ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
            // Hiding the spinner and clearing Loading together mark the screen as ready for menu
            // actions.
            mProgressBar.setVisibility(View.INVISIBLE);
            Loading = "false";
        }
    }

    /**
     * Opens the note editor prefilled with the current note. On save the field is updated at once,
     * and for logged-in users add_user_comment sends it and refreshes text29 unless the request
     * reports an error.
     */
    public void change_user_comment(View v) {
        String temp_text = flat_user_comment;
        LayoutInflater layoutInflater = LayoutInflater
                .from(context);
        View promptView = layoutInflater.inflate(
                R.layout.save_search, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);
        alertDialogBuilder.setTitle("Комментарий..");
        alertDialogBuilder.setView(promptView);
        final EditText input = (EditText) promptView
                .findViewById(R.id.editText);
        input.setText(temp_text);
        alertDialogBuilder
                .setIcon(R.drawable.save32)
                .setPositiveButton("Сохранить",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // For a guest the new text is stored in the field, and therefore
                                // in the saved state, but no request runs and text29 is not
                                // updated.
                                flat_user_comment = input.getText()
                                        .toString();
                                if (User_logged.equals("true")) {
                                    add_user_comment
                                            auc = new add_user_comment();
                                    auc.execute(flat_user_comment);
                                }
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Skipped while the activity is stopped.
        if (visible) {
            alertDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.flat, menu);
        // favor_menu is captured here so infavor can switch its icon, and infavor relies on this
        // having run.
        favor_menu = menu.findItem(R.id.add_to_flatfavor);
        infavor();
        return true;
    }

    /**
     * Every branch falls through to the superclass call, whose value is what this method returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent2;
        intent2 = new Intent();
        switch (item.getItemId()) {
            // Up navigation returns the same result as the back key: the id and whether the
            // listing was removed from favorites.
            case android.R.id.home:
                intent2.putExtra("delete", delete_flat);
                intent2.putExtra("flat_id", flat_id);
                setResult(RESULT_OK, intent2);
                finish();
                break;
            case R.id.map:
                // The map screen needs Play services. When they are missing, a toast explains this
                // whatever the Loading state.
                if (play_status == ConnectionResult.SUCCESS) {
                    if (Loading.equals("false")) {
                        Intent intent1 = new Intent(FullHouseSaleActivity.this, MapObjectActivity.class);
                        intent1.putExtra("GPS", GPS);
                        intent1.putExtra("flat_type", flat_type);
                        intent1.putExtra("flat_price", flat_price);
                        startActivity(intent1);
                        Counter.sharedInstance().reportEvent("Full HS Act: Show map");
                    }
                } else {
                    Counter.sharedInstance().reportEvent("Full HS Act: Show map ERROR");
                    Toast.makeText(
                            context,
                            "Ошибка: Не установлен Google Play или устаревшая " +
                                    "версия, возможно не установлен Google Maps",
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles the favorite. If the id is not in SavedSaleHouse, the listing is added with
            // its current fields; otherwise it is deleted. The icon is refreshed after either
            // change.
            case R.id.add_to_flatfavor:
                Counter.sharedInstance().reportEvent("Full HS Act: Add/Remove Favorites ");
                if (Loading.equals("false")) {
                    if (Utils.db_exist(flat_id, "SavedSaleHouse",
                            FullHouseSaleActivity.this).equals("false")) {
                        Time today = new Time(Time.getCurrentTimezone());
                        today.setToNow();
                        // Relative dates are turned into absolute ones before saving, so the
                        // stored time stays correct on later days. Only the text before the first
                        // comma is checked.
                        String[] datearray = flat_time.split(",");
                        // Example: for "сегодня, 14:05" on day D of month M in year Y, the saved
                        // text becomes "D.M.Y , 14:05". Time.month counts from 0, hence the +1.
                        if (datearray[0].equalsIgnoreCase("сегодня")) {
                            flat_time = flat_time.replace("сегодня",
                                    today.monthDay + "." + (today.month + 1)
                                            + "." + today.year + " ");
                        }
                        if (datearray[0].equalsIgnoreCase("вчера")) {
                            // For "вчера" the day is stepped back by one. On the first of a month
                            // this makes monthDay 0 before normalize runs.
                            today.monthDay--;
                            // roll back over month and year boundaries
                            today.normalize(true);
                            flat_time = flat_time.replace("вчера",
                                    today.monthDay + "." + (today.month + 1)
                                            + "." + today.year + " ");
                        }
                        // The two empty strings fill columns this screen does not provide. The
                        // argument order must match the parameter list of add_to_saledb.
                        Utils.add_to_saledb(FullHouseSaleActivity.this,
                                "SavedSaleHouse", flat_id, flat_price,
                                flat_price_add, flat_metro, flat_street,
                                flat_house, flat_comments, flat_contacts,
                                flat_time, flat_dist, flat_type, "", flat_comm,
                                "", flat_dopsved, flat_have_foto, flat_active);
                        delete_flat = "false";
                        // The account's favorites are changed only for logged-in users, and the
                        // request's result is not checked.
                        if (User_logged.equals("true")) {
                            add_flat_to_favor af = new add_flat_to_favor();
                            af.execute(flat_id);
                        }
                        infavor();
                    } else {
                        Utils.del_from_db(FullHouseSaleActivity.this,
                                "SavedSaleHouse", flat_id);
                        delete_flat = "true";
                        if (User_logged.equals("true")) {
                            del_flat_from_favor df = new del_flat_from_favor();
                            df.execute(flat_id);
                        }
                        infavor();
                    }
                }
                break;
            case R.id.shareflat:
                Counter.sharedInstance().reportEvent("Full HS Act: Share");
                if (Loading.equals("false")) {
                    shareIt();
                }
                break;
            case R.id.add_comment:
                Counter.sharedInstance().reportEvent("Full HS Act: Comments");
                // Same editor as change_user_comment, but it also waits for Loading to clear
                // before showing. Guests get a notice instead.
                if (User_logged.equals("true")) {
                    String temp_text = flat_user_comment;
                    LayoutInflater layoutInflater = LayoutInflater
                            .from(context);
                    View promptView = layoutInflater.inflate(
                            R.layout.save_search, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            this);
                    alertDialogBuilder.setTitle("Комментарий..");
                    alertDialogBuilder.setView(promptView);
                    final EditText input = (EditText) promptView
                            .findViewById(R.id.editText);
                    input.setText(temp_text);
                    alertDialogBuilder
                            .setIcon(R.drawable.save32)
                            .setPositiveButton("Сохранить",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            flat_user_comment = input.getText()
                                                    .toString();
                                            if (User_logged.equals("true")) {
                                                add_user_comment
                                                        auc = new add_user_comment();
                                                auc.execute(flat_user_comment);
                                            }
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    if (visible && Loading.equals("false")) {
                        alertDialog.show();
                    }
                } else {
                    // Guest notice that notes need an account; only an OK button is offered.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            context);
                    alertDialogBuilder.setTitle("Внимание..");
                    alertDialogBuilder
                            .setIcon(R.drawable.poo32)
                            .setCancelable(false)
                            .setMessage(
                                    "Данная функция доступна только для зарегистрированных пользователей https://www.cian.ru....пока")
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    if (visible) {
                        alertDialog.show();
                    }
                }
                break;
            case R.id.call:
                // text29 is passed only because calldialog takes a View. The numbers come from
                // flat_contacts.
                calldialog(text29);
                break;
            case R.id.browser:
                Counter.sharedInstance().reportEvent("Full HS Act: Browse");
                // Opens the same page as SummUrl in an external browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.cian.ru/sale/suburban/" + flat_id));
                startActivity(browserIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds plain text from the description, extra details, address, contacts and listing URL,
     * puts the type and price in the subject, and lets the user pick the target app.
     */
    private void shareIt() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        shareBody = flat_comments + "Доп. сведения:" + flat_dopsved
                + "Адрес:" + flat_street + " " + flat_house + "  Контакты: "
                + flat_contacts + ". Link: " + SummUrl;
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Продажа дома/участка: "
                + flat_type + " за " + flat_price + "!!");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Отправить.."));
    }

    /**
     * Makes two separate lookups: a filled icon when the id is in SavedSaleHouse, an empty one
     * when db_exist returns "false". Any other answer leaves the icon unchanged.
     */
    public void infavor() {
        if (Utils.db_exist(flat_id, "SavedSaleHouse",
                FullHouseSaleActivity.this).equals("true")) {
            favor_menu.setIcon(R.drawable.ic_rating_important);
        }
        if (Utils.db_exist(flat_id, "SavedSaleHouse",
                FullHouseSaleActivity.this).equals("false")) {
            favor_menu
                    .setIcon(R.drawable.ic_rating_not_important);
        }
    }

    /**
     * Registered in onCreate for connectivity changes and unregistered in onDestroy. While ads are
     * active it shows the banner when Wi-Fi or mobile data is connected and hides it when neither
     * is.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            boolean wifiConnected = false;
            boolean mobileConnected = false;
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // getNetworkInfo can return null for a network type the device lacks, and that type
            // then counts as disconnected.
            if (info != null) {
                wifiConnected = info.isConnected();
            }
            info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null) {
                mobileConnected = info.isConnected();
            }
            if ((mobileConnected || wifiConnected)
                    && Utils.rd_ad_active(context)) {
                adView.setVisibility(View.VISIBLE);
            }
            if (!(mobileConnected || wifiConnected)
                    && Utils.rd_ad_active(context)) {
                adView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Lists each comma-separated part of flat_contacts. A tap closes the dialog and opens the
     * dialer with that number, so the user still confirms before calling.
     */
    public void calldialog(View v) {
        Counter.sharedInstance().reportEvent("Full OS Act: Call");
        // For contacts "A,B" the dialog shows two rows, A and B, and the tapped row's index
        // selects the number.
        final String[] phonearray = flat_contacts.split(",");
        final Dialog dialogp = new Dialog(this);
        dialogp.setContentView(R.layout.save_search_list);
        dialogp.setTitle("Позвонить..");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, phonearray);
        ListView srlist = (ListView) dialogp.findViewById(R.id.listView);
        srlist.setAdapter(adapter);
        registerForContextMenu(srlist);
        srlist.setOnCreateContextMenuListener(this);
        srlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0,
                                    View v, int position, long id) {
                dialogp.dismiss();
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phonearray[position]));
                context.startActivity(intent);
            }
        });
        dialogp.show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here must match those read in onCreate. "loading" tells onCreate whether to
     * fetch again.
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
        outState.putString("flat_comm", flat_comm);
        outState.putString("flat_dopsved", flat_dopsved);
        outState.putString("flat_have_foto", flat_have_foto);
        outState.putString("flat_id", flat_id);
        outState.putString("flat_active", flat_active);
        outState.putStringArrayList("urllist", urllist);
        outState.putString("flat_summ_square", flat_summ_square);
        outState.putString("delete", delete_flat);
        outState.putString("loading", Loading);
        outState.putString("flat_user_comment", flat_user_comment);
        outState.putStringArray("gps", GPS);
    }

    /**
     * Sets the same result as the Up button before finishing.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("delete", delete_flat);
        intent.putExtra("flat_id", flat_id);
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again so that dialogs may be shown. Resuming the ad and the analytics counter pairs
        // with the calls in onPause.
        visible = true;
        Counter.sharedInstance().onResumeActivity(this);
        adView.resume();
    }

    @Override
    protected void onStop() {
        // Cleared before super so that no dialog is opened from this point on.
        visible = false;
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
        // Unregisters the receiver registered in onCreate and releases the ad view.
        this.unregisterReceiver(mConnReceiver);
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Sends the note text from params[0] with the listing id and session cookie, then reports the
     * outcome on the UI thread.
     */
    class add_user_comment extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // The returned string is stored in a field so that onPostExecute, running on the UI
            // thread, can read it.
            user_comment_error = AccountUtils.execute_query4(context,
                    "https://www.cian.ru/ajax/sale/suburban/notes",
                    "https://www.cian.ru/sale/suburban/", login, "text",
                    params[0], "action", "save", "oid", flat_id, "csrf_token",
                    token);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // On success the header shows the note. On "error" only a toast appears, while the
            // field keeps the new text.
            if (user_comment_error.equals("error")) {
                Toast toast = Toast.makeText(context,
                        "Ошибка при сохранении комментария.", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                text29.setText(flat_user_comment);
            }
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
     * Removes the listing from the account's favorites. The listing id comes from flat_id, not
     * from params, and the response is ignored.
     */
    class del_flat_from_favor extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            AccountUtils.execute_query3(context,
                    "https://www.cian.ru/ajax/sale/suburban/favorites",
                    "https://www.cian.ru/sale/suburban/", login, "action",
                    "remove", "oid", flat_id, "csrf_token", token);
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
     * Same request as del_flat_from_favor but with action "assign", which adds the listing to the
     * account's favorites.
     */
    class add_flat_to_favor extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            AccountUtils.execute_query3(context,
                    "https://www.cian.ru/ajax/sale/suburban/favorites",
                    "https://www.cian.ru/sale/suburban/", login, "action",
                    "assign", "oid", flat_id, "csrf_token", token);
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
     * Fetches and parses the listing on a worker thread, then on the UI thread copies the results
     * into the fields and builds the screen.
     */
    class GetLink extends AsyncTask<Void, String, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Locks the current orientation so that rotation cannot recreate the activity while
            // the fetch runs. onPostExecute releases the lock.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // Landscape
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread. The results are read from op's fields only in onPostExecute,
            // after this returns.
            op.GetHouseSaleObject(context, SummUrl, User_logged, login);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Copies each parsed field from op. These are the values that onSaveInstanceState
            // later stores.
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
            flat_comm = op.flat_comm;
            flat_dopsved = op.flat_dopsved;
            flat_have_foto = op.flat_have_foto;
            flat_active = op.flat_active;
            flat_summ_square = op.flat_summ_square;
            flat_user_comment = op.flat_user_comment;
            GPS = op.GPS;
            // addAll appends to the existing list rather than replacing it.
            urllist.addAll(op.urllist);
            bad_inet = op.bad_inet;
            // Loading is done, so the user may rotate the screen again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (flat_active.equals("true")) {
                setTitle(flat_price);
            } else {
                setTitle("Объявление снято");
            }
            // A listing already saved as a favorite has its active flag refreshed, so the stored
            // row records whether it was withdrawn.
            if (Utils.db_exist(flat_id, "SavedSaleHouse",
                    FullHouseSaleActivity.this).equals("true")) {
                Utils.update_in_db(FullHouseSaleActivity.this, "SavedSaleHouse", flat_id,
                        "active", flat_active);
            }

            String[] urlarray = urllist.toArray(new String[urllist.size()]);
            // set header listener && text

            View vl = getLayoutInflater().inflate(
                    R.layout.house_sell_item_header, null);
            TextView textView2, textView3, textView11, textView13, textView17, textView19, textView15, t, t2, t3;
            TextView textView25;
            textView2 = (TextView) vl.findViewById(R.id.textView2);
            textView3 = (TextView) vl.findViewById(R.id.textView3);
            t = (TextView) vl.findViewById(R.id.textView4);
            t2 = (TextView) vl.findViewById(R.id.textView5);
            t3 = (TextView) vl.findViewById(R.id.textView9);
            textView11 = (TextView) vl.findViewById(R.id.textView11);
            textView13 = (TextView) vl.findViewById(R.id.textView13);
            textView17 = (TextView) vl.findViewById(R.id.textView17);
            textView19 = (TextView) vl.findViewById(R.id.textView19);
            textView15 = (TextView) vl.findViewById(R.id.textView15);
            textView25 = (TextView) vl.findViewById(R.id.textView25);
            TextView dopsved = (TextView) vl.findViewById(R.id.textView23);
            TextView summsq = (TextView) vl.findViewById(R.id.textView22);
            TextView textView24 = (TextView) vl.findViewById(R.id.textView24);
            TextView textView27 = (TextView) vl.findViewById(R.id.textView27);
            TextView textView28 = (TextView) vl.findViewById(R.id.textView28);
            text29 = (TextView) vl.findViewById(R.id.textView29);
            t.setText(flat_comments);
            t2.setText(flat_contacts);
            t3.setText(flat_street);
            textView11.setText(flat_house);
            textView15.setText(flat_time);
            textView25.setText(flat_price_add);
            dopsved.setText(flat_dopsved);
            summsq.setText(flat_summ_square);
            text29.setText(flat_user_comment);
            // A negative bad_inet means the page could not be loaded, so the user is told and the
            // activity is finished.
            if (bad_inet < 0) {
                Counter.sharedInstance().reportEvent("Full HS Act: Error: Bad_inet<0");
                Toast toast = Toast.makeText(context, "Не могу подключиться " +
                        "к cian.ru! Проверьте подключение к сети Интернет. " +
                        "Возможно проблема в самом cian.ru. Попробуйте еще раз!", Toast.LENGTH_SHORT);
                toast.show();
                finish();
            }

            // Same wiring as the restored path in onCreate: the header first, then a LazyAdapter
            // over the photo URLs, with clicks opening ImageViewActivity.
            ListView list = (ListView) findViewById(R.id.list);
            LazyAdapter adapter = new LazyAdapter(FullHouseSaleActivity.this, urlarray);
            list.addHeaderView(vl);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String[] urlarray = urllist.toArray(new String[urllist.size()]);
                    Intent intent = new Intent(FullHouseSaleActivity.this, ImageViewActivity.class);
                    intent.putExtra("imageurl", urlarray);
                    intent.putExtra("pos", position);
                    startActivity(intent);
                }
            });
            // Stop animated icon

            ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
            mProgressBar.setVisibility(View.INVISIBLE);
            // From here on, the menu actions guarded by Loading are enabled.
            Loading = "false";
        }
    }
}
