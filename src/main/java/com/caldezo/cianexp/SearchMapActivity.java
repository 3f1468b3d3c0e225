/*
 * Shows property listings on a map and loads the listings inside the visible area from a server as
 * the camera moves. onCreate turns the positional options array, taken from the launching intent
 * or from saved state, into a map centre and a set of URL query fragments held in fields. It then
 * sets up the map, a ClusterManager and the listeners. Each qualifying camera move posts a delayed
 * message to SearchHandler, which builds a request from those fragments, the centre and the
 * visible corners and runs JSONParseNP; its background step merges listings into items under that
 * list's lock, and its UI step hands items to the ClusterManager. Tapping an info window or a
 * cluster entry opens a detail screen chosen by deal type and object type, and the last centre is
 * kept through instance state and through Utils.wr_gps on back press.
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
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.yandex.metrica.Counter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in fields shared by the UI thread and the AsyncTask background thread. items is
 * the only one guarded by synchronized blocks; status, map_xy and map_title are written in the
 * background and read only after it finishes.
 */
public class SearchMapActivity extends Activity {

    /**
     * Static, so it outlives this activity and is shared by every instance;
     * onClusterItemInfoWindowClick appends each opened item and nothing in this class removes one.
     */
    public static List<MyItem> seen_items = new ArrayList<MyItem>();
    /**
     * Camera target used as the search centre. It is set in onCreate before the map-null return,
     * updated on every camera change, and written out by onSaveInstanceState and onBackPressed.
     */
    LatLng Center_Pos;
    /**
     * Target of the previous camera change, compared against the new one to decide whether a
     * zoom-in can skip the server request; it starts at the same coordinates as MSK's default.
     */
    LatLng Old_Pos = new LatLng(55.757075, 37.623928);
    AlertDialog alertDialog;
    String[] GPS = {"0", "0"};
    String flat_type = "";
    String flat_price = "";
    String map_xy = "";
    String map_title = "";
    final Activity activity = this;
    /**
     * This 32-slot array is replaced in onCreate by the intent extra or the saved array. The code
     * reads indexes 0, 1, 2, 5, 6, 7, 11, 12, 14 and 15 directly, so the array needs at least 16
     * non-null entries; index 28 is read only when present. An empty entry or "NULL" means the
     * setting is unset.
     */
    String[] options = new String[32];
    /**
     * "1" or "2"; it becomes "2" only when options[0] is "2". It selects the decoding block in
     * onCreate, the URL branch in SearchHandler and the detail screen that is opened.
     */
    String options_deal_type = "1";
    /**
     * One of "flats", "suburban" or "offices", taken from options[1]. The value also serves as a
     * query parameter name, so "flats" is sent as "&flats=yes".
     */
    String options_obj_type = "flats";
    /**
     * Also holds the house-type fragments for suburban searches and the office-type fragments for
     * offices searches, not only room codes.
     */
    String options_flat_rooms = "";
    /**
     * Holds the rent-term fragment for flats rent, the object_type fragment for flats sale and the
     * b_type fragment for offices.
     */
    String options_flat_rent_srok = "";
    String options_foto = "";
    /**
     * Both price fields are either empty or a complete "&minprice=…" or "&maxprice=…" fragment, so
     * the URL builder can append them without checks; the floor fields follow the same rule.
     */
    String options_price_min = "";
    String options_price_max = "";
    /**
     * Sent after "&totime=". It stays empty unless options[28] holds a known code, in which case
     * the parameter is still sent, only with no value.
     */
    String options_time = "";
    String options_flat_floor_min = "";
    String options_flat_floor_max = "";
    /**
     * Result of the last response: written in doInBackground and read in onPostExecute. "false"
     * means the parser returned no JSON at all; "toomuch" still has its points parsed.
     */
    String status = "ok";
    /**
     * Debounce token. Each camera change that needs a search increments it and posts a message
     * carrying the new value, and SearchHandler acts only when msg.what still equals it.
     */
    int searchCount = 0;
    float oldZoom = 12;
    JSONParser jParser = new JSONParser();
    static Toast mToast;
    Marker lastOpened = null;
    Context context = this;
    ArrayList<flat> flats_ = new ArrayList<flat>();
    Dialog dialog1;
    /**
     * True from onPreExecute until onPostExecute. SearchHandler starts no request while it is set,
     * so at most one JSONParseNP from this class runs at a time.
     */
    boolean loading = false;
    /**
     * Starting map centre. onCreate may overwrite it from the saved bundle, from the options[2]
     * table or from the stored record, and the long-press geocoder search overwrites it later.
     */
    LatLng MSK = new LatLng(55.757075, 37.623928);
    GoogleMap map;
    /**
     * Listings cached for the map, oldest first. The background parser and the UI-thread listeners
     * lock this list itself before reading or changing it.
     */
    List<MyItem> items = new ArrayList<MyItem>();
    /**
     * Four corners of the visible map area. Refreshed on each camera change and sent as
     * in_polygon[0].
     */
    VisibleRegion visibleRegion;
    ClusterManager<MyItem> mClusterManager;
    /**
     * Upper bound used when adding parsed listings; the camera listener resets it by zoom before
     * each search.
     */
    int cacheSize = 1000;
    AdView adView;

    /**
     * Order matters here: the options are read and decoded into the centre and the URL fragments
     * before the map is created and moved to MSK, because the camera move and every later search
     * read those fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);//окно для полосы прогресса
        setContentView(R.layout.activity_map_object);
        Counter.sharedInstance().reportEvent("Map: Search: OPEN");
        adView = (AdView) findViewById(R.id.adView);
        // Utils.rd_ad_active decides whether a banner is requested at all; when it returns false
        // the view is hidden and no request is made.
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
            // Closing the ad after it was opened counts as a click here. Utils.wr_ad records it, a
            // thank-you dialog is shown, the banner is hidden, and Utils.incr_click_count returns
            // an updated stored count that is reported to Counter.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Counter.sharedInstance().reportEvent("Map: Search: Ad clicked");
                Utils.wr_ad(context);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Большое спасибо! Реклама будет отключена на 24 часа.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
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

        //вызываем обработчик смены состояния сети в активити
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // A fresh start takes the options from the launching intent. A recreation takes both the
        // options and the last camera target from the bundle written by onSaveInstanceState,
        // falling back to fixed coordinates when the keys are missing. The receiver registered
        // just above is unregistered in onDestroy.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            options = intent.getStringArrayExtra("options");
        } else {
            options = savedInstanceState.getStringArray("options");
            MSK = new LatLng(savedInstanceState.getDouble("lastlat", 55.757075), savedInstanceState.getDouble("lastlan", 37.623928));
        }

        // Each recognised index sets one field. Any other index or unknown value leaves the
        // defaults, so options[1] = "1" keeps "flats" and options[0] = "1" keeps deal type "1".
        for (int i = 0; i < options.length; i++) {//init from saved options
            if (i == 0 && options[i].equals("2")) options_deal_type = "2";
            if (i == 1) {
                if (options[i].equals("2")) options_obj_type = "suburban";
                if (options[i].equals("3")) options_obj_type = "offices";
            }
            // options[2] picks a fixed map centre from this table. The loop runs after the bundle
            // restore, so a code found here also replaces a restored centre. A code not listed,
            // such as "2", keeps the current MSK.
            if (i == 2) {
                if (options[i].equals("1")) MSK = new LatLng(59.935997, 30.312055);
                if (options[i].equals("3")) MSK = new LatLng(59.935997, 30.312055);
                if (options[i].equals("4")) MSK = new LatLng(50.598095, 36.588955);
                if (options[i].equals("5")) MSK = new LatLng(56.839015, 60.609876);
                if (options[i].equals("6")) MSK = new LatLng(56.139479, 40.407987);
                if (options[i].equals("7")) MSK = new LatLng(54.545731, 36.278906);
                if (options[i].equals("8")) MSK = new LatLng(54.611294, 39.712495);
                if (options[i].equals("9")) MSK = new LatLng(54.784688, 32.052146);
                if (options[i].equals("10")) MSK = new LatLng(56.853439, 35.913503);
                if (options[i].equals("11")) MSK = new LatLng(54.203293, 37.617147);
                if (options[i].equals("12")) MSK = new LatLng(57.635922, 39.864517);
                if (options[i].equals("13")) MSK = new LatLng(50.290367, 127.530309);
                if (options[i].equals("14")) MSK = new LatLng(64.540835, 40.532649);
                if (options[i].equals("15")) MSK = new LatLng(46.336065, 48.036158);
                if (options[i].equals("16")) MSK = new LatLng(53.266684, 34.406700);
                if (options[i].equals("17")) MSK = new LatLng(48.712573, 44.515694);
                if (options[i].equals("18")) MSK = new LatLng(59.215716, 39.895191);
                if (options[i].equals("19")) MSK = new LatLng(51.684630, 39.196339);
                if (options[i].equals("20")) MSK = new LatLng(57.001498, 40.969059);
                if (options[i].equals("21")) MSK = new LatLng(52.282638, 104.287757);
                if (options[i].equals("22")) MSK = new LatLng(54.711014, 20.512595);
                if (options[i].equals("23")) MSK = new LatLng(53.017229, 158.650520);
                if (options[i].equals("24")) MSK = new LatLng(55.355775, 86.063431);
                if (options[i].equals("25")) MSK = new LatLng(58.603611, 49.666119);
                if (options[i].equals("26")) MSK = new LatLng(57.765836, 40.929213);
                if (options[i].equals("27")) MSK = new LatLng(55.466623, 65.349791);
                if (options[i].equals("28")) MSK = new LatLng(51.710518, 36.161682);
                if (options[i].equals("29")) MSK = new LatLng(52.614077, 39.591327);
                if (options[i].equals("30")) MSK = new LatLng(59.566412, 150.804121);
                if (options[i].equals("31")) MSK = new LatLng(68.961295, 33.078926);
                if (options[i].equals("32")) MSK = new LatLng(56.296818, 43.944825);
                if (options[i].equals("33")) MSK = new LatLng(58.528783, 31.269176);
                if (options[i].equals("34")) MSK = new LatLng(55.005828, 82.923312);
                if (options[i].equals("35")) MSK = new LatLng(54.982330, 73.379485);
                if (options[i].equals("36")) MSK = new LatLng(51.769486, 55.101050);
                if (options[i].equals("37")) MSK = new LatLng(52.965522, 36.066749);
                if (options[i].equals("38")) MSK = new LatLng(53.201117, 45.029247);
                if (options[i].equals("39")) MSK = new LatLng(58.001207, 56.318046);
                if (options[i].equals("40")) MSK = new LatLng(57.815616, 28.332885);
                if (options[i].equals("41")) MSK = new LatLng(47.236538, 39.709024);
                if (options[i].equals("42")) MSK = new LatLng(53.204601, 50.150012);
                if (options[i].equals("43")) MSK = new LatLng(51.532136, 46.001901);
                if (options[i].equals("44")) MSK = new LatLng(46.966446, 142.729609);
                if (options[i].equals("45")) MSK = new LatLng(52.726562, 41.452390);
                if (options[i].equals("46")) MSK = new LatLng(56.501093, 84.981165);
                if (options[i].equals("47")) MSK = new LatLng(57.159753, 65.538354);
                if (options[i].equals("48")) MSK = new LatLng(54.312179, 48.371462);
                if (options[i].equals("49")) MSK = new LatLng(55.162822, 61.414064);
                if (options[i].equals("50")) MSK = new LatLng(52.049277, 113.463357);
                if (options[i].equals("51")) MSK = new LatLng(53.350253, 83.775039);
                if (options[i].equals("52")) MSK = new LatLng(51.948889, 85.971371);
                if (options[i].equals("53")) MSK = new LatLng(44.600427, 40.087774);
                if (options[i].equals("54")) MSK = new LatLng(54.737091, 55.979675);
                if (options[i].equals("55")) MSK = new LatLng(51.823330, 107.603118);
                if (options[i].equals("56")) MSK = new LatLng(42.966704, 47.501366);
                if (options[i].equals("57")) MSK = new LatLng(43.216433, 44.765265);
                if (options[i].equals("58")) MSK = new LatLng(43.483742, 43.617904);
                if (options[i].equals("59")) MSK = new LatLng(46.315184, 44.263998);
                if (options[i].equals("60")) MSK = new LatLng(44.216659, 42.049651);
                if (options[i].equals("61")) MSK = new LatLng(61.782637, 34.348265);
                if (options[i].equals("62")) MSK = new LatLng(61.665071, 50.835524);
                if (options[i].equals("63")) MSK = new LatLng(56.632673, 47.879141);
                if (options[i].equals("64")) MSK = new LatLng(54.181484, 45.187325);
                if (options[i].equals("65")) MSK = new LatLng(62.033079, 129.740524);
                if (options[i].equals("66")) MSK = new LatLng(43.036159, 44.685402);
                if (options[i].equals("67")) MSK = new LatLng(55.789711, 49.113128);
                if (options[i].equals("68")) MSK = new LatLng(51.719807, 94.443555);
                if (options[i].equals("69")) MSK = new LatLng(56.837339, 53.194455);
                if (options[i].equals("70")) MSK = new LatLng(53.716043, 91.397094);
                if (options[i].equals("71")) MSK = new LatLng(43.313294, 45.695360);
                if (options[i].equals("72")) MSK = new LatLng(56.146988, 47.233669);
                if (options[i].equals("73")) MSK = new LatLng(45.032443, 38.972797);
                if (options[i].equals("74")) MSK = new LatLng(56.012722, 92.891826);
                if (options[i].equals("75")) MSK = new LatLng(44.680652900000, 33.639395400000);
                if (options[i].equals("76")) MSK = new LatLng(43.131377, 131.899195);
                if (options[i].equals("77")) MSK = new LatLng(45.048662, 41.983041);
                if (options[i].equals("78")) MSK = new LatLng(48.500573, 135.066735);
                if (options[i].equals("79")) MSK = new LatLng(48.795344, 132.927792);
                if (options[i].equals("80")) MSK = new LatLng(67.670147, 53.109083);
                if (options[i].equals("81")) MSK = new LatLng(61.008071, 69.039797);
                if (options[i].equals("82")) MSK = new LatLng(64.733017, 177.517768);
                if (options[i].equals("83")) MSK = new LatLng(66.533205, 66.600321);

            }
//28 TIME
            if (i == 28) {
                // options[28] selects the totime value by exact match. "0" and unknown codes give
                // an empty string; for example "7" gives "3600".
                if (options[i].equals("0")) options_time = "";
                if (options[i].equals("1")) options_time = "-2";
                if (options[i].equals("2")) options_time = "300";
                if (options[i].equals("3")) options_time = "600";
                if (options[i].equals("4")) options_time = "900";
                if (options[i].equals("5")) options_time = "1200";
                if (options[i].equals("6")) options_time = "1800";
                if (options[i].equals("7")) options_time = "3600";
                if (options[i].equals("8")) options_time = "7200";
                if (options[i].equals("9")) options_time = "10800";
                if (options[i].equals("10")) options_time = "14400";
                if (options[i].equals("11")) options_time = "18000";
                if (options[i].equals("12")) options_time = "21600";
                if (options[i].equals("13")) options_time = "43200";
                if (options[i].equals("14")) options_time = "64800";
                if (options[i].equals("15")) options_time = "86400";
                if (options[i].equals("16")) options_time = "129600";
                if (options[i].equals("17")) options_time = "172800";
                if (options[i].equals("18")) options_time = "259200";
                if (options[i].equals("19")) options_time = "432200";
                if (options[i].equals("20")) options_time = "864000";
                if (options[i].equals("21")) options_time = "2592000";
            }
//EOF TIME
//11
            if (i == 11 && options[11].length() > 0 && !options[11].equals("NULL")) {
                // "1" yields "&wp=1" and "2" yields "&wp=-1". Any other non-empty value stores an
                // empty fragment, so no photo filter is sent.
                String foto = "";
                if (options[11].equals("1")) foto = "&wp=1";
                if (options[11].equals("2")) foto = "&wp=-1";
                options_foto = foto;
            }
        }
        // Utils.read_gps returns the record that onBackPressed stores through Utils.wr_gps. Only
        // on a fresh start, and only when entries 0 to 2 equal options[0..2], are entries 3 and 4
        // parsed as doubles and used as the centre. A different combination of those three options
        // starts from the table centre instead.
        String[] tmp_opt = Utils.read_gps(context);
        if (savedInstanceState == null) {
            if (tmp_opt[0].equals(options[0]) && tmp_opt[1].equals(options[1]) && tmp_opt[2].equals(options[2])) {
                MSK = new LatLng(Double.parseDouble(tmp_opt[3]), Double.parseDouble(tmp_opt[4]));
            }
        }
        // Flats rent reads rooms from options[6], rent term from [7], price from [12] and floor
        // from [14]. The sale block below reads price from [14] and floor from [15].
        if (options_obj_type.equals("flats") && options_deal_type.equals("1")) {//По аренде квартир
            if (options[6].length() > 0 && !options[6].equals("NULL")) {
                String sel_room0 = "";
                String sel_room1 = "";
                String sel_room2 = "";
                String sel_room3 = "";
                String sel_room4 = "";
                String sel_room5 = "";
                String sel_room6 = "";
                // options[6] is a "::"-separated list of room codes 0 to 6. Each code owns one
                // slot, so duplicates collapse and the output order is fixed: "3::0::3" gives
                // "&room0=1&room3=1". The concatenation is redone on every pass, and the value
                // after the last pass is the one kept.
                String[] metr = options[6].split("::");
                for (int j = 0; j < metr.length; j++) {
                    if (metr[j].equals("0")) sel_room0 = "&room0=1";
                    if (metr[j].equals("1")) sel_room1 = "&room1=1";
                    if (metr[j].equals("2")) sel_room2 = "&room2=1";
                    if (metr[j].equals("3")) sel_room3 = "&room3=1";
                    if (metr[j].equals("4")) sel_room4 = "&room4=1";
                    if (metr[j].equals("5")) sel_room5 = "&room5=1";
                    if (metr[j].equals("6")) sel_room6 = "&room6=1";
                    options_flat_rooms = sel_room0 + sel_room1 + sel_room2 + sel_room3 + sel_room4 + sel_room5 + sel_room6;
                }
            }
//7
            if (options[7].length() > 0 && !options[7].equals("NULL")) {
                // Codes 1 to 4 map to fixed &type values by exact match. An unknown code stores an
                // empty fragment.
                String srok = "";
                if (options[7].equals("1")) srok = "&type=2";
                if (options[7].equals("2")) srok = "&type=4";
                if (options[7].equals("3")) srok = "&type=3";
                if (options[7].equals("4")) srok = "&type=-2";
                options_flat_rent_srok = srok;
            }
//12
            if (options[12].length() > 0 && !options[12].equals("NULL")) {
                // options[12] is "min::max" with "0" meaning no bound, so "20000::0" gives
                // "&minprice=20000" and leaves the max empty. The value has to contain "::" so
                // that metr has a second entry.
                String[] metr = options[12].split("::");
                if (!metr[0].equals("0")) options_price_min = "&minprice=" + metr[0];
                if (!metr[1].equals("0")) options_price_max = "&maxprice=" + metr[1];
            }
//14
            if (options[14].length() > 0 && !options[14].equals("NULL")) {//floor
                // Uses the same "min::max" format for floors: "2::9" gives "&minfloor=2" and
                // "&maxfloor=9", and "0::5" gives only "&maxfloor=5".
                String[] metr = options[14].split("::");
                if (!metr[0].equals("0")) options_flat_floor_min = "&minfloor=" + metr[0];
                if (!metr[1].equals("0")) options_flat_floor_max = "&maxfloor=" + metr[1];
            }
        }
        ////по продажа квартир
        if (options_obj_type.equals("flats") && options_deal_type.equals("2")) {
            // Room decoding is the same as in the rent block.
            if (options[6].length() > 0 && !options[6].equals("NULL")) {
                String sel_room0 = "";
                String sel_room1 = "";
                String sel_room2 = "";
                String sel_room3 = "";
                String sel_room4 = "";
                String sel_room5 = "";
                String sel_room6 = "";
                String[] metr = options[6].split("::");
                for (int j = 0; j < metr.length; j++) {
                    if (metr[j].equals("0")) sel_room0 = "&room0=1";
                    if (metr[j].equals("1")) sel_room1 = "&room1=1";
                    if (metr[j].equals("2")) sel_room2 = "&room2=1";
                    if (metr[j].equals("3")) sel_room3 = "&room3=1";
                    if (metr[j].equals("4")) sel_room4 = "&room4=1";
                    if (metr[j].equals("5")) sel_room5 = "&room5=1";
                    if (metr[j].equals("6")) sel_room6 = "&room6=1";
                    options_flat_rooms = sel_room0 + sel_room1 + sel_room2 + sel_room3 + sel_room4 + sel_room5 + sel_room6;
                }
            }
//7
            if (options[7].length() > 0 && !options[7].equals("NULL")) {
                // For flats sale, options[7] maps "1" and "2" to an object_type fragment. It is
                // stored in the field that holds the rent term in the rent block.
                String srok = "";
                if (options[7].equals("1")) srok = "&object_type=1";
                if (options[7].equals("2")) srok = "&object_type=2";
                options_flat_rent_srok = srok;
            }
//14
            if (options[14].length() > 0 && !options[14].equals("NULL")) {//price
                // Flats sale keeps the price in options[14] and the floor in options[15], one slot
                // later than the rent block's floor.
                String[] metr = options[14].split("::");
                if (!metr[0].equals("0")) options_price_min = "&minprice=" + metr[0];
                if (!metr[1].equals("0")) options_price_max = "&maxprice=" + metr[1];
            }
//15
            if (options[15].length() > 0 && !options[15].equals("NULL")) {//floor
                String[] metr = options[15].split("::");
                if (!metr[0].equals("0")) options_flat_floor_min = "&minfloor=" + metr[0];
                if (!metr[1].equals("0")) options_flat_floor_max = "&maxfloor=" + metr[1];
            }
        }
        //****************/по аренде дачи********************
        if (options_obj_type.equals("suburban") && options_deal_type.equals("1")) {
//12
            if (options[12].length() > 0 && !options[12].equals("NULL")) {
                // Price is decoded the same way as for flats rent.
                String[] metr = options[12].split("::");
                if (!metr[0].equals("0")) options_price_min = "&minprice=" + metr[0];
                if (!metr[1].equals("0")) options_price_max = "&maxprice=" + metr[1];
            }
//6
            if (options[6].length() > 0 && !options[6].equals("NULL")) {
                // options[6] lists house-type codes 0 to 3. The bracket index is the code's
                // position in the list, not the code itself, and the output follows slot order:
                // "2::0" gives "&object_type[1]=1&object_type[0]=4".
                String options_house_type0 = "";
                String options_house_type1 = "";
                String options_house_type2 = "";
                String options_house_type3 = "";
                String[] metr = options[6].split("::");
                for (int i = 0; i < metr.length; i++) {
                    if (metr[i].equals("0")) options_house_type0 = "&object_type[" + i + "]=1";
                    if (metr[i].equals("1")) options_house_type1 = "&object_type[" + i + "]=2";
                    if (metr[i].equals("2")) options_house_type2 = "&object_type[" + i + "]=4";
                    if (metr[i].equals("3")) options_house_type3 = "&object_type[" + i + "]=3";
                }
                options_flat_rooms = options_house_type0 + options_house_type1 + options_house_type2 + options_house_type3;
            }
        }
//****************/по продажа дачи********************
        if (options_obj_type.equals("suburban") && options_deal_type.equals("2")) {
//12
            if (options[12].length() > 0 && !options[12].equals("NULL")) {
                String[] metr = options[12].split("::");
                if (!metr[0].equals("0")) options_price_min = "&minprice=" + metr[0];
                if (!metr[1].equals("0")) options_price_max = "&maxprice=" + metr[1];
            }
//5
            if (options[5].length() > 0 && !options[5].equals("NULL")) {
                // Suburban sale reads the house types from options[5] instead of [6], with the
                // same encoding.
                String options_house_type0 = "";
                String options_house_type1 = "";
                String options_house_type2 = "";
                String options_house_type3 = "";
                String[] metr = options[5].split("::");
                for (int i = 0; i < metr.length; i++) {
                    if (metr[i].equals("0")) options_house_type0 = "&object_type[" + i + "]=1";
                    if (metr[i].equals("1")) options_house_type1 = "&object_type[" + i + "]=2";
                    if (metr[i].equals("2")) options_house_type2 = "&object_type[" + i + "]=4";
                    if (metr[i].equals("3")) options_house_type3 = "&object_type[" + i + "]=3";
                }
                options_flat_rooms = options_house_type0 + options_house_type1 + options_house_type2 + options_house_type3;
            }
        }
//********************по аренде коммерц*********************************/
        if (options_obj_type.equals("offices") && options_deal_type.equals("1")) {
//12
            if (options[12].length() > 0 && !options[12].equals("NULL")) {
                String[] metr = options[12].split("::");
                if (!metr[0].equals("0")) options_price_min = "&minprice=" + metr[0];
                if (!metr[1].equals("0")) options_price_max = "&maxprice=" + metr[1];
            }
//5
            if (options[5].length() > 0 && !options[5].equals("NULL")) {
                // options[5] lists office-type codes 0 to 10, each mapped to a fixed server value.
                // As with houses, the bracket index is the list position: "3::0" gives
                // "&office_type[1]=1&office_type[0]=5".
                String options_house_type0 = "";
                String options_house_type1 = "";
                String options_house_type2 = "";
                String options_house_type3 = "";
                String options_house_type4 = "";
                String options_house_type5 = "";
                String options_house_type6 = "";
                String options_house_type7 = "";
                String options_house_type8 = "";
                String options_house_type9 = "";
                String options_house_type10 = "";
                String[] metr = options[5].split("::");
                for (int i = 0; i < metr.length; i++) {
                    if (metr[i].equals("0")) options_house_type0 = "&office_type[" + i + "]=1";
                    if (metr[i].equals("1")) options_house_type1 = "&office_type[" + i + "]=2";
                    if (metr[i].equals("2")) options_house_type2 = "&office_type[" + i + "]=3";
                    if (metr[i].equals("3")) options_house_type3 = "&office_type[" + i + "]=5";
                    if (metr[i].equals("4")) options_house_type4 = "&office_type[" + i + "]=4";
                    if (metr[i].equals("5")) options_house_type5 = "&office_type[" + i + "]=6";
                    if (metr[i].equals("6")) options_house_type6 = "&office_type[" + i + "]=7";
                    if (metr[i].equals("7")) options_house_type7 = "&office_type[" + i + "]=9";
                    if (metr[i].equals("8")) options_house_type8 = "&office_type[" + i + "]=11";
                    if (metr[i].equals("9")) options_house_type9 = "&office_type[" + i + "]=12";
                    if (metr[i].equals("10")) options_house_type10 = "&office_type[" + i + "]=8";
                }
                options_flat_rooms = options_house_type0 + options_house_type1 + options_house_type2 + options_house_type3 + options_house_type4 + options_house_type5 + options_house_type6 + options_house_type7 + options_house_type8 + options_house_type9 + options_house_type10;
            }

//6
            if (options[6].length() > 0 && !options[6].equals("NULL")) {
                // Here options[6] is a single code, not a list. "1" or "2" becomes a b_type
                // fragment, anything else an empty one.
                String options_house_type0 = "";
                String options_house_type1 = "";
                if (options[6].equals("1")) options_house_type0 = "&b_type[1]=1";
                if (options[6].equals("2")) options_house_type1 = "&b_type[1]=2";
                options_flat_rent_srok = options_house_type0 + options_house_type1;
            }
        }
//**********************************по продажа коммерц**********************************/
        if (options_obj_type.equals("offices") && options_deal_type.equals("2")) {
//12
            if (options[12].length() > 0 && !options[12].equals("NULL")) {
                String[] metr = options[12].split("::");
                if (!metr[0].equals("0")) options_price_min = "&minprice=" + metr[0];
                if (!metr[1].equals("0")) options_price_max = "&maxprice=" + metr[1];
            }
//5
            if (options[5].length() > 0 && !options[5].equals("NULL")) {
                // Offices sale also accepts code "11"; otherwise the encoding matches the rent
                // block.
                String options_house_type0 = "";
                String options_house_type1 = "";
                String options_house_type2 = "";
                String options_house_type3 = "";
                String options_house_type4 = "";
                String options_house_type5 = "";
                String options_house_type6 = "";
                String options_house_type7 = "";
                String options_house_type8 = "";
                String options_house_type9 = "";
                String options_house_type10 = "";
                String options_house_type11 = "";
                String[] metr = options[5].split("::");
                for (int i = 0; i < metr.length; i++) {
                    if (metr[i].equals("0")) options_house_type0 = "&office_type[" + i + "]=1";
                    if (metr[i].equals("1")) options_house_type1 = "&office_type[" + i + "]=2";
                    if (metr[i].equals("2")) options_house_type2 = "&office_type[" + i + "]=3";
                    if (metr[i].equals("3")) options_house_type3 = "&office_type[" + i + "]=5";
                    if (metr[i].equals("4")) options_house_type4 = "&office_type[" + i + "]=4";
                    if (metr[i].equals("5")) options_house_type5 = "&office_type[" + i + "]=6";
                    if (metr[i].equals("6")) options_house_type6 = "&office_type[" + i + "]=7";
                    if (metr[i].equals("7")) options_house_type7 = "&office_type[" + i + "]=9";
                    if (metr[i].equals("8")) options_house_type8 = "&office_type[" + i + "]=11";
                    if (metr[i].equals("9")) options_house_type9 = "&office_type[" + i + "]=12";
                    if (metr[i].equals("10")) options_house_type10 = "&office_type[" + i + "]=8";
                    if (metr[i].equals("11")) options_house_type11 = "&office_type[" + i + "]=10";
                }
                options_flat_rooms = options_house_type0 + options_house_type1 + options_house_type2 + options_house_type3 + options_house_type4 + options_house_type5 + options_house_type6 + options_house_type7 + options_house_type8 + options_house_type9 + options_house_type10 + options_house_type11;
            }

//6
            if (options[6].length() > 0 && !options[6].equals("NULL")) {
                String options_house_type0 = "";
                String options_house_type1 = "";
                if (options[6].equals("1")) options_house_type0 = "&b_type[1]=1";
                if (options[6].equals("2")) options_house_type1 = "&b_type[1]=2";
                options_flat_rent_srok = options_house_type0 + options_house_type1;
            }
        }
        // getMap() is deprecated and returns null while Play Services are not ready. Without a
        // map the screen keeps MSK as its centre and sets up nothing more; the lines after the
        // guard use map and mClusterManager directly.
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(MSK, 15));
            mClusterManager = new ClusterManager<MyItem>(this, map);
            // setRenderer replaces the manager's default renderer with MyClusterRenderer before
            // any items are added.
            mClusterManager.setRenderer(new MyClusterRenderer(this, map, mClusterManager));
        }
        // Set before the null check so that onSaveInstanceState and onBackPressed have a centre
        // even when no map was obtained.
        Center_Pos = MSK;
        if (map == null) return;
        // Read once here so SearchHandler has a region and a centre even before the first camera
        // change arrives.
        visibleRegion = map.getProjection().getVisibleRegion();
        Center_Pos = map.getCameraPosition().target;
        mClusterManager.setAlgorithm(new NonHierarchicalDistanceBasedAlgorithm<MyItem>());

        //******************events*****************************
        final Context context = this;
        // Fires after each camera move, including the programmatic moves from onCreate and from
        // the geocoder search. It decides between re-clustering the cache, scheduling a server
        // search, or clearing everything when zoomed out.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {


                Center_Pos = map.getCameraPosition().target;
                visibleRegion = map.getProjection().getVisibleRegion();
                // cacheSize caps how many items stay in the list: 500 above zoom 15, 1000 at or
                // below it.
                if (cameraPosition.zoom > 15 && cameraPosition.zoom <= 17) {
                    cacheSize = 500;
                } else if (cameraPosition.zoom > 17) {
                    cacheSize = 500;
                } else {
                    cacheSize = 1000;
                }
                //показываем всегда не более cacheSize - закешированых
                if (cameraPosition.zoom > 13) {
                    // A zoom-in around an unchanged target from zoom 13 or more only re-clusters
                    // the cached items. For example, going from oldZoom 14 to 15 at the same
                    // target sends no request. A pan, a zoom-out, or the first step above 13
                    // schedules a search.
                    if (Center_Pos.equals(Old_Pos) && (cameraPosition.zoom - oldZoom) > 0 && (oldZoom > 13 || oldZoom == 13)) {
                        mClusterManager.cluster();
                    } else {
                        searchCount++;
                        // Schedules a search one second later. Moves at 0 s and 0.5 s post
                        // messages 5 and 6; message 5 fires at 1 s but searchCount is already 6,
                        // so only message 6 at 1.5 s searches.
                        SearchHandler.sendMessageDelayed(
                                SearchHandler.obtainMessage(searchCount),
                                1 * 1000);
                    }
                } else {
                    // At zoom 13 or less the cached list, the manager's items and every map marker
                    // are dropped, so the next search above 13 starts from an empty cache.
                    synchronized (items) { items.clear(); }
                    mClusterManager.clearItems();
                    mClusterManager.cluster();
                    map.clear();
                    showToast(context, "Для отображения меток недвижимости на карте увеличьте масштаб");
                }
                // Stored last so that the next change compares against this camera.
                oldZoom = cameraPosition.zoom;
                Old_Pos = Center_Pos;
            }
        });
        // A long press opens a place-name prompt; its "Найти" button geocodes the text and moves
        // the camera there.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                LayoutInflater li = LayoutInflater.from(context);
                View promptView = li.inflate(R.layout.save_search, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Перейти к ...");

                alertDialogBuilder.setView(promptView);

                final EditText input = (EditText) promptView.findViewById(R.id.editText);

                // setup a dialog window
                alertDialogBuilder.setIcon(R.drawable.save32)
                        .setPositiveButton("Найти", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String place_name = input.getText().toString();

                                Geocoder geoCoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                                if (geoCoder != null) {
                                    try {
                                        // Asks for at most one match. Moving the camera to it
                                        // fires the camera listener, which searches around the new
                                        // centre at zoom 15.
                                        List<Address> loc = geoCoder.getFromLocationName(place_name, 1);
                                        if (loc != null && loc.size() != 0) {
                                            Address location = loc.get(0);
                                            MSK = new LatLng(location.getLatitude(), location.getLongitude());
                                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(MSK, 15));
                                            Counter.sharedInstance().reportEvent("Map: Search: Search loc: succses");
                                        } else {
                                            Counter.sharedInstance().reportEvent("Map: Search: Search loc: not found");
                                        }
                                    } catch (IOException e) {
                                        // An IOException from the geocoder is reported to Counter,
                                        // the camera stays put, and the dialog still closes below.
                                        e.printStackTrace();
                                        Counter.sharedInstance().reportEvent("Map: Search: Search loc: error");
                                    }
                                }
                                dialog.cancel();
                            }
                        });

                alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();

            }
        });


        // Marker and info-window events go to the ClusterManager, which passes them on to the
        // cluster and item listeners registered below.
        map.setOnMarkerClickListener(mClusterManager);
        map.setOnInfoWindowClickListener(mClusterManager);


        mClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<MyItem>() {
            @Override
            public void onClusterItemInfoWindowClick(MyItem clusItem) {
                Intent mapintent;
                if (clusItem != null) {
                    // The opened item is recorded in the static seen_items, and the manager is
                    // refilled from items under its lock and re-clustered before the detail screen
                    // starts.
                    seen_items.add(clusItem);
                    mClusterManager.clearItems();
                    synchronized (items) { mClusterManager.addItems(items); }
                    mClusterManager.cluster();

                    // Exactly one of the six branches matches, because the deal type and object
                    // type each hold one value. Each branch passes the item's obj_id as "flat_id".
                    if (options_obj_type.equals("flats") && options_deal_type.equals("1")) {
                        mapintent = new Intent(SearchMapActivity.this, FullFlatRentActivity.class);
                        mapintent.putExtra("flat_id", clusItem.obj_id);             //передаем id
                        startActivity(mapintent);
                    }
                    if (options_obj_type.equals("flats") && options_deal_type.equals("2")) {
                        mapintent = new Intent(SearchMapActivity.this, FullFlatSaleActivity.class);
                        mapintent.putExtra("flat_id", clusItem.obj_id);             //передаем id
                        startActivity(mapintent);
                    }
                    if (options_obj_type.equals("suburban") && options_deal_type.equals("1")) {
                        mapintent = new Intent(SearchMapActivity.this, FullHouseRentActivity.class);
                        mapintent.putExtra("flat_id", clusItem.obj_id);             //передаем id
                        startActivity(mapintent);
                    }
                    if (options_obj_type.equals("suburban") && options_deal_type.equals("2")) {
                        mapintent = new Intent(SearchMapActivity.this, FullHouseSaleActivity.class);
                        mapintent.putExtra("flat_id", clusItem.obj_id);             //передаем id
                        startActivity(mapintent);
                    }
                    if (options_obj_type.equals("offices") && options_deal_type.equals("1")) {
                        mapintent = new Intent(SearchMapActivity.this, FullOfficeRentActivity.class);
                        mapintent.putExtra("flat_id", clusItem.obj_id);             //передаем id
                        startActivity(mapintent);
                    }
                    if (options_obj_type.equals("offices") && options_deal_type.equals("2")) {
                        mapintent = new Intent(SearchMapActivity.this, FullOfficeSaleActivity.class);
                        mapintent.putExtra("flat_id", clusItem.obj_id);             //передаем id
                        startActivity(mapintent);
                    }
                }
            }
        });

        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MyItem>() {
            @Override
            public boolean onClusterClick(Cluster<MyItem> cluster) {
                // Collects the title text and id of every item in the tapped cluster and shows
                // them as a list in a dialog.
                ArrayList<String> namelist = new ArrayList<String>();
                final ArrayList<String> idlist = new ArrayList<String>();
                for (MyItem item : cluster.getItems()) {
                    namelist.add(item.getInfo());
                    idlist.add(item.getId());
                }
                dialog1 = new Dialog(SearchMapActivity.this);
                dialog1.setContentView(R.layout.save_search_list);
                dialog1.setTitle("Список объектов");

                // namearray and idarray share indexes, so the row position picked in the list is
                // also the index of the id to open.
                final String[] namearray = namelist.toArray(new String[namelist.size()]);
                final String[] idarray = idlist.toArray(new String[idlist.size()]);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(SearchMapActivity.this, android.R.layout.simple_list_item_1, namearray);
                ListView srlist = (ListView) dialog1.findViewById(R.id.listView);
                srlist.setAdapter(adapter);
                srlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        Intent mapintent;
                        if (options_obj_type.equals("flats") && options_deal_type.equals("1")) {
                            mapintent = new Intent(SearchMapActivity.this, FullFlatRentActivity.class);
                            mapintent.putExtra("flat_id", idarray[position]);
                            startActivity(mapintent);
                        }
                        if (options_obj_type.equals("flats") && options_deal_type.equals("2")) {
                            mapintent = new Intent(SearchMapActivity.this, FullFlatSaleActivity.class);
                            mapintent.putExtra("flat_id", idarray[position]);             //передаем id
                            startActivity(mapintent);
                        }
                        if (options_obj_type.equals("suburban") && options_deal_type.equals("1")) {
                            mapintent = new Intent(SearchMapActivity.this, FullHouseRentActivity.class);
                            mapintent.putExtra("flat_id", idarray[position]);             //передаем id
                            startActivity(mapintent);
                        }
                        if (options_obj_type.equals("suburban") && options_deal_type.equals("2")) {
                            mapintent = new Intent(SearchMapActivity.this, FullHouseSaleActivity.class);
                            mapintent.putExtra("flat_id", idarray[position]);             //передаем id
                            startActivity(mapintent);
                        }
                        if (options_obj_type.equals("offices") && options_deal_type.equals("1")) {
                            mapintent = new Intent(SearchMapActivity.this, FullOfficeRentActivity.class);
                            mapintent.putExtra("flat_id", idarray[position]);             //передаем id
                            startActivity(mapintent);
                        }
                        if (options_obj_type.equals("offices") && options_deal_type.equals("2")) {
                            mapintent = new Intent(SearchMapActivity.this, FullOfficeSaleActivity.class);
                            mapintent.putExtra("flat_id", idarray[position]);             //передаем id
                            startActivity(mapintent);
                        }
                        // Closes the list after the detail screen is started, so a second pick
                        // needs another cluster tap.
                        dialog1.dismiss();
                    }
                });
                dialog1.show();
                // Returning false reports the click as not consumed by this listener.
                return false;
            }
        });
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyItem>() {
            @Override
            public boolean onClusterItemClick(MyItem item) {
                // Single-item clicks are not consumed, so they keep the default marker behaviour,
                // which includes showing the info window whose click opens the detail screen.
                return false;
            }
        });


    }

    /**
     * One Toast is kept in a static field and reused, created with the first context passed in. A
     * message that arrives while the toast is on screen is dropped, not queued.
     */
    public static void showToast(final Context cnt, final String msg) {
        if (mToast == null)
            mToast = Toast.makeText(cnt, msg, Toast.LENGTH_SHORT);
        if (!mToast.getView().isShown()) {
            mToast.setText(msg);
            mToast.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_object, menu);

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read in onCreate, where the centre is restored only when the
        // bundle is non-null.
        outState.putStringArray("options", options);
        // Center_Pos is set in onCreate, so it is non-null here.
        outState.putDouble("lastlat", Center_Pos.latitude);
        outState.putDouble("lastlan", Center_Pos.longitude);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
        Counter.sharedInstance().onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        // The banner and Counter are paused before the superclass call here and resumed after it
        // in onResume.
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

    @Override
    public void onBackPressed() {
        // Stores the first three options together with the camera centre. onCreate reuses that
        // centre on the next fresh start only when those three entries match.
        String[] wrgps = {options[0], options[1], options[2]};
        Utils.wr_gps(context, wrgps, Center_Pos.latitude + "", Center_Pos.longitude + "");

        super.onBackPressed();
    }

    /**
     * Shows or hides the banner on connectivity changes, checking the Wi-Fi and mobile networks
     * separately; a missing NetworkInfo counts as not connected.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isWifiConnected = false;
            boolean isMobileConnected = false;

            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni;

            ni = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (ni != null) isWifiConnected = ni.isConnected();

            ni = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ni != null) isMobileConnected = ni.isConnected();

            // When Utils.rd_ad_active returns false, neither branch runs and the banner keeps its
            // current visibility.
            if ((isMobileConnected || isWifiConnected) && Utils.rd_ad_active(context))
                adView.setVisibility(View.VISIBLE);
            if ((!isMobileConnected && !isWifiConnected) && Utils.rd_ad_active(context))
                adView.setVisibility(View.GONE);
        }
    };

    /**
     * Each run loads one URL. onPreExecute and onPostExecute run on the UI thread, doInBackground
     * on a worker thread, and loading spans the whole run.
     */
    private class JSONParseNP extends AsyncTask<String, String, String> {//load map objects from server
        JSONObject NPObject = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // execute() calls this before returning, so loading is already true when the next
            // check in SearchHandler runs.
            activity.setProgressBarIndeterminateVisibility(true);
            loading = true;
        }

        @Override
        protected String doInBackground(String... args) {
            // A new parser per run replaces the field, and onPostExecute reads the connection
            // outcome from this same instance.
            jParser = new JSONParser();

            ArrayList<String> namelist = new ArrayList<String>();
            ArrayList<String> idlist = new ArrayList<String>();

            JSONObject json = jParser.getJSONFromUrl_MAP(args[0]);
            try {
                NPObject = json;
                status = "ok";
                // A null result sets status to "false", which skips parsing and is reported below
                // as not ok.
                if (NPObject != null) status = NPObject.getString("status");
                else status = "false";
                if (status.equals("ok") || status.equals("toomuch")) {
                    // Response shape read here: data.points maps a coordinate key "lat lon" to an
                    // object. That object's "title" entry holds text, and its keys shorter than
                    // four characters hold listings.
                    JSONObject points = NPObject.getJSONObject("data").getJSONObject("points");
                    for (Iterator<String> iter = points.keys(); iter.hasNext(); ) {
                        map_xy = iter.next();
                        //getting root object
                        JSONObject currentDynamicValue = points.getJSONObject(map_xy);
                        // Counts the listings seen at this point, so only the first one is placed
                        // on the exact coordinate.
                        int key = 0;
                        for (Iterator<String> iter2 = currentDynamicValue.keys(); iter2.hasNext(); ) {
                            String currentDynamicKey = iter2.next();
                            JSONObject flat_item;
                            // Keys of four or more characters other than "title" are skipped.
                            if (currentDynamicKey.equals("title") == false && currentDynamicKey.length() < 4) {
                                boolean exist = false;
                                flat_item = currentDynamicValue.getJSONObject(currentDynamicKey);//getting i object
                                if (flat_item.getString("id") != null) {

                                    // Strips sup tags and "см.", and turns "|" into a space; for
                                    // example "a|b" becomes "a b".
                                    String flat_prop = flat_item.getString("link_text").replace("<sup>", "").replace("</sup>", "").replace("|", " ").replace("см.", "");
                                    // point[0] is used as latitude and point[1] as longitude.
                                    String[] point = map_xy.split("\\s+");
                                    // A listing whose id is already in items is not added again.
                                    // This scan runs once per listing, so parsing costs about
                                    // listings × cached items comparisons. The check and the add
                                    // hold the lock of items, which the UI thread also takes.
                                    synchronized (items) {
                                    for (int i = 0; i < items.size(); i++) {
                                        MyItem itm = items.get(i);
                                        String itm_id = itm.getId();
                                        if (itm_id != null) {
                                            if (flat_item.getString("id").equals(itm_id)) {
                                                exist = true;
                                            }
                                        }
                                    }
                                    // Numeric prices are formatted by Utils.price; other values
                                    // fall through to the catch below and keep the raw text.
                                    String obj_price_temp = flat_item.getString("price_rur");
                                    // A price that is empty or not a number is shown as the
                                    // site gives it.
                                    String obj_price = obj_price_temp;
                                    try { obj_price = Utils.price(Double.parseDouble(obj_price_temp)); } catch (NumberFormatException e) { }
                                    if (!exist) {
                                        double postfix_lat = 0;
                                        double postfix_lon = 0;
                                        // The first listing at a point keeps the exact coordinate;
                                        // later ones are offset so their markers do not overlap.
                                        if (key == 0) {
                                            items.add(new MyItem(Double.parseDouble(point[0]), Double.parseDouble(point[1]), flat_item.getString("id"), obj_price, flat_item.getString("property_type"), flat_prop));
                                        } else {
                                            // остальные объекты той же точки слегка смещаем, чтобы метки не совпадали
                                            double max = 0.00040;
                                            // Each offset is min plus a random share of the
                                            // 0.00005 gap, so it lies between 0.00035 and 0.00040;
                                            // with Math.random() = 0.5 it is 0.000375. Latitude
                                            // and longitude get separate draws, and both offsets
                                            // are always positive.
                                            double min = 0.00035;
                                            double a = Math.random();
                                            double bigmax = max - min;
                                            a = a * bigmax;
                                            a = min + a;
                                            postfix_lat += a;
                                            a = Math.random();
                                            a = a * bigmax;
                                            a = min + a;
                                            postfix_lon += a;
                                            items.add(new MyItem(Double.parseDouble(point[0]) + postfix_lat, Double.parseDouble(point[1]) + postfix_lon, flat_item.getString("id"), obj_price, flat_item.getString("property_type"), flat_prop));
                                        }
                                        // Removes the single oldest item per add. With cacheSize
                                        // 500 and 500 items, an add makes 501 and then drops back
                                        // to 500. A list already longer than a lowered cap keeps
                                        // its length rather than shrinking.
                                        if (items.size() > cacheSize) items.remove(0);
                                    }
                                    }
                                    // Incremented for already cached listings too, so when the
                                    // first listing at a point is a duplicate, the next new one is
                                    // still offset.
                                    key++;
                                } else {
                                    Counter.sharedInstance().reportEvent("Map: Search: " + Center_Pos.toString());
                                }
                            }
                            // The title text of each point is kept in map_title, which is
                            // overwritten point by point.
                            if (currentDynamicKey.equals("title")) {
                                flat_item = currentDynamicValue.getJSONObject(currentDynamicKey);
                                map_title = flat_item.getString("text");
                            }
                        }
                    }
                }
                // Both reports only go to Counter; the toast for "toomuch" is shown later in
                // onPostExecute.
                if (status.equals("toomuch")) {
                    Counter.sharedInstance().reportEvent("Map: Search: JSONPARS status too much");
                }
                if (!status.equals("ok") && !status.equals("toomuch")) {
                    Counter.sharedInstance().reportEvent("Map: Search: JSONPARS status not ok");
                }

            } catch (JSONException e) {
                // A malformed response stops parsing where it failed. Items added before that
                // point stay, and onPostExecute still runs.
                e.printStackTrace();
            }
            // The returned string is not read; onPostExecute decides from jParser and status.
            return "True";
        }


        @Override
        protected void onPostExecute(String jsonitems) {
            // A GetStatus below zero shows the connection message; zero shows GetStatusCode and
            // GetStatusMsg; other values show nothing.
            if (jParser.GetStatus() < 0) {
                showToast(context, "Не удается подключиться.");
            }
            if (jParser.GetStatus() == 0) {
                showToast(context, "Не могу получить данные. Status:" + jParser.GetStatusCode() + " " + jParser.GetStatusMsg());
            }
            if (status.equals("toomuch")) {
                showToast(context, "Слишком большое кол-во объектов, увеличьте масштаб или добавьте фильтров.");
            }
            // The manager is rebuilt from the whole cache even after a failure, so markers from
            // earlier searches stay visible.
            loading = false;
            mClusterManager.clearItems();
            mClusterManager.addItems(items);
            mClusterManager.cluster();
            activity.setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Created with the activity, so its messages are handled on the UI thread, where loading,
     * searchCount and the option fields are also read.
     */
    private Handler SearchHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages superseded by a later camera change are ignored here.
            if (msg.what == searchCount) {
                if (!loading && options_obj_type.equals("flats") && options_deal_type.equals("1")) {
                    // Query order is deal type, object flag, price, currency, term or type, floors
                    // (flats only), rooms or types, photo filter, totime, centre, then polygon.
                    String url = "http://map.cian.ru/js/get_roundabout2.php";
                    url += "?deal_type=" + options_deal_type;
                    url += "&" + options_obj_type + "=yes";
                    url += options_price_min + options_price_max;
                    url += "&currency=2";
                    url += options_flat_rent_srok;
                    url += options_flat_floor_max + options_flat_floor_min;
                    url += options_flat_rooms + options_foto;
                    url += "&totime=" + options_time;
                    url += "&center=" + Center_Pos.latitude + "," +
                            Center_Pos.longitude;
                    // Corners go in the order far-left, far-right, near-right, near-left as
                    // "lat_lon" pairs, for example
                    // in_polygon[0]=55.8_37.5,55.8_37.7,55.7_37.7,55.7_37.5.
                    url += "&in_polygon[0]=" +
                            visibleRegion.farLeft.latitude + "_" +
                            visibleRegion.farLeft.longitude + "," +
                            visibleRegion.farRight.latitude + "_" +
                            visibleRegion.farRight.longitude + "," +
                            visibleRegion.nearRight.latitude + "_" +
                            visibleRegion.nearRight.longitude + "," +
                            visibleRegion.nearLeft.latitude + "_" +
                            visibleRegion.nearLeft.longitude;

                    // Since onPreExecute sets loading synchronously, the remaining branches in
                    // this call see loading as true and start nothing.
                    new JSONParseNP().execute(url);
                }
                if (!loading && options_obj_type.equals("flats") && options_deal_type.equals("2")) {
                    String url = "http://map.cian.ru/js/get_roundabout2.php";
                    url += "?deal_type=" + options_deal_type;
                    url += "&" + options_obj_type + "=yes";
                    url += options_price_min + options_price_max;
                    url += "&currency=2";
                    url += options_flat_rent_srok;
                    url += options_flat_floor_max + options_flat_floor_min;
                    url += options_flat_rooms + options_foto;
                    url += "&totime=" + options_time;
                    url += "&center=" + Center_Pos.latitude + "," +
                            Center_Pos.longitude;
                    url += "&in_polygon[0]=" +
                            visibleRegion.farLeft.latitude + "_" +
                            visibleRegion.farLeft.longitude + "," +
                            visibleRegion.farRight.latitude + "_" +
                            visibleRegion.farRight.longitude + "," +
                            visibleRegion.nearRight.latitude + "_" +
                            visibleRegion.nearRight.longitude + "," +
                            visibleRegion.nearLeft.latitude + "_" +
                            visibleRegion.nearLeft.longitude;

                    new JSONParseNP().execute(url);
                }
                // Suburban and offices requests omit the floor bounds; otherwise their URLs match
                // the flats branches.
                if (!loading && options_obj_type.equals("suburban") && options_deal_type.equals("1")) {
                    String url = "http://map.cian.ru/js/get_roundabout2.php";
                    url += "?deal_type=" + options_deal_type;
                    url += "&" + options_obj_type + "=yes";
                    url += options_price_min + options_price_max;
                    url += "&currency=2";
                    url += options_flat_rent_srok;
                    url += options_flat_rooms + options_foto;
                    url += "&totime=" + options_time;
                    url += "&center=" + Center_Pos.latitude + "," +
                            Center_Pos.longitude;
                    url += "&in_polygon[0]=" +
                            visibleRegion.farLeft.latitude + "_" +
                            visibleRegion.farLeft.longitude + "," +
                            visibleRegion.farRight.latitude + "_" +
                            visibleRegion.farRight.longitude + "," +
                            visibleRegion.nearRight.latitude + "_" +
                            visibleRegion.nearRight.longitude + "," +
                            visibleRegion.nearLeft.latitude + "_" +
                            visibleRegion.nearLeft.longitude;

                    new JSONParseNP().execute(url);
                }
                if (!loading && options_obj_type.equals("suburban") && options_deal_type.equals("2")) {
                    String url = "http://map.cian.ru/js/get_roundabout2.php";
                    url += "?deal_type=" + options_deal_type;
                    url += "&" + options_obj_type + "=yes";
                    url += options_price_min + options_price_max;
                    url += "&currency=2";
                    url += options_flat_rent_srok;
                    url += options_flat_rooms + options_foto;
                    url += "&totime=" + options_time;
                    url += "&center=" + Center_Pos.latitude + "," +
                            Center_Pos.longitude;
                    url += "&in_polygon[0]=" +
                            visibleRegion.farLeft.latitude + "_" +
                            visibleRegion.farLeft.longitude + "," +
                            visibleRegion.farRight.latitude + "_" +
                            visibleRegion.farRight.longitude + "," +
                            visibleRegion.nearRight.latitude + "_" +
                            visibleRegion.nearRight.longitude + "," +
                            visibleRegion.nearLeft.latitude + "_" +
                            visibleRegion.nearLeft.longitude;

                    new JSONParseNP().execute(url);
                }
                if (!loading && options_obj_type.equals("offices") && options_deal_type.equals("1")) {
                    String url = "http://map.cian.ru/js/get_roundabout2.php";
                    url += "?deal_type=" + options_deal_type;
                    url += "&" + options_obj_type + "=yes";
                    url += options_price_min + options_price_max;
                    url += "&currency=2";
                    url += options_flat_rent_srok;
                    url += options_flat_rooms + options_foto;
                    url += "&totime=" + options_time;
                    url += "&center=" + Center_Pos.latitude + "," +
                            Center_Pos.longitude;
                    url += "&in_polygon[0]=" +
                            visibleRegion.farLeft.latitude + "_" +
                            visibleRegion.farLeft.longitude + "," +
                            visibleRegion.farRight.latitude + "_" +
                            visibleRegion.farRight.longitude + "," +
                            visibleRegion.nearRight.latitude + "_" +
                            visibleRegion.nearRight.longitude + "," +
                            visibleRegion.nearLeft.latitude + "_" +
                            visibleRegion.nearLeft.longitude;

                    new JSONParseNP().execute(url);
                }
                if (!loading && options_obj_type.equals("offices") && options_deal_type.equals("2")) {
                    String url = "http://map.cian.ru/js/get_roundabout2.php";
                    url += "?deal_type=" + options_deal_type;
                    url += "&" + options_obj_type + "=yes";
                    url += options_price_min + options_price_max;
                    url += "&currency=2";
                    url += options_flat_rent_srok;
                    url += options_flat_rooms + options_foto;
                    url += "&totime=" + options_time;
                    url += "&center=" + Center_Pos.latitude + "," +
                            Center_Pos.longitude;
                    url += "&in_polygon[0]=" +
                            visibleRegion.farLeft.latitude + "_" +
                            visibleRegion.farLeft.longitude + "," +
                            visibleRegion.farRight.latitude + "_" +
                            visibleRegion.farRight.longitude + "," +
                            visibleRegion.nearRight.latitude + "_" +
                            visibleRegion.nearRight.longitude + "," +
                            visibleRegion.nearLeft.latitude + "_" +
                            visibleRegion.nearLeft.longitude;

                    new JSONParseNP().execute(url);
                }
            }
        }
    };

}
