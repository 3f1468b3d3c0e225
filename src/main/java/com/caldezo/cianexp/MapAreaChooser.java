/*
 * Lets the user outline one or more areas on a Google map and returns them to the calling activity
 * as a single string. The intent's options array supplies the starting camera centre through index
 * 2 and previously chosen areas through index 27, which are parsed and redrawn. Taps add draggable
 * markers joined by a live polyline, and a long press with three or more markers turns them into a
 * filled polygon whose vertices are recorded in latlonlist. The Ok menu item joins latlonlist into
 * the result, and latlonlist, options and the last camera target are kept across recreation
 * through the saved-state bundle. A banner ad is shown or hidden according to Utils.rd_ad_active
 * and network connectivity.
 */
package com.caldezo.cianexp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.yandex.metrica.Counter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The fields below are shared by the map listeners and the menu handler, and all of them are
 * called on the main thread, so each sees the others' changes in order.
 */
public class MapAreaChooser extends Activity {

    /**
     * Both branches of onCreate replace this array with the intent extra or the saved bundle
     * before any read. Indexes 2 and 27 are read, so a replacement needs at least 28 entries.
     */
    String[] options = new String[32];
    Context context = this;
    /**
     * The camera centre for the first frame. It starts at a default point and is then taken from
     * options[2] or from the saved camera target before the map is moved.
     */
    LatLng MSK = new LatLng(55.757075,37.623928);
    /**
     * Updated on every camera change so that onSaveInstanceState can store where the user was
     * looking. It starts equal to the default centre, so a save made before any camera event
     * stores that point.
     */
    LatLng LastPosition = new LatLng(55.757075,37.623928);
    PolygonOptions po1 = new PolygonOptions();
    private GoogleMap map;
    /**
     * Markers placed since the last polygon, each mapped to its position. LinkedHashMap keeps
     * insertion order, which becomes the vertex order of both the polyline and the polygon.
     * Putting a dragged marker again updates its position without moving it in that order.
     */
    private Map<Marker, LatLng> MarkerMap = new LinkedHashMap<Marker, LatLng>();
    /**
     * Polygons drawn on the map, keyed by PolyCount. Both drawing methods write to it and ClearMap
     * empties it.
     */
    private Map<Integer, Polygon> PolMap = new LinkedHashMap<Integer, Polygon>();
    /**
     * Holds one entry per finished polygon in the form "lon_lat,lon_lat,...", longitude first.
     * This list is what is saved, restored and returned to the caller.
     */
    ArrayList<String> latlonlist = new ArrayList<String>();
    /**
     * The next key for PolMap, which is also the number of polygons drawn since the last ClearMap.
     */
    int PolyCount = 0;
    Polygon polygon;
    /**
     * The single in-progress line through the current markers. It is kept so it can be removed
     * before a replacement is drawn.
     */
    Polyline polyline;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_object);

        // The up button is handled in onOptionsItemSelected, where it finishes the activity.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // admob
        adView = (AdView) findViewById(R.id.adView);
        // An ad is requested only when Utils.rd_ad_active returns true. Otherwise the view is set
        // to GONE so it takes no layout space.
        if(Utils.rd_ad_active(context)){
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("8FAAF2CF6D1EE54B45A2A90F6F63E5D0")
                    .build();
            adView.loadAd(adRequest);
        } else{
            adView.setVisibility(View.GONE);
        }

        // The listener is attached in both cases. Only onAdClosed adds behaviour; the other
        // overrides just defer to the base class.
        adView.setAdListener(new AdListener(){
            // Runs when the user comes back from an opened ad. It reports the event, lets
            // Utils.wr_ad record it and shows a dialog that can only be dismissed with its button.
            // It then hides the banner and reports the running count returned by
            // Utils.incr_click_count.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Counter.sharedInstance().reportEvent("Map: Object: Ad clicked");
                Utils.wr_ad(context);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Большое спасибо! Реклама будет отключена на 24 часа.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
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

        // Internet listener
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy, and the two calls must stay paired.
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(mConnReceiver, intentFilter);

        Counter.sharedInstance().reportEvent("Map: AreaChoo: show");

        // A null bundle means a fresh start, so the state comes from the intent. Otherwise it
        // comes from what onSaveInstanceState stored.
        if (savedInstanceState == null) {
            // options[2] is compared against numeric strings. Each check is independent and each
            // code appears once, so at most one line sets MSK, and a code matching none of them
            // leaves the default centre.
            options = getIntent().getStringArrayExtra("options");
            if(options[2].equals("1"))MSK=new LatLng(59.935997,30.312055);

            if(options[2].equals("3"))MSK=new LatLng(59.935997,30.312055);
            if(options[2].equals("4"))MSK=new LatLng(50.598095,36.588955);
            if(options[2].equals("5"))MSK=new LatLng(56.839015,60.609876);
            if(options[2].equals("6"))MSK=new LatLng(56.139479,40.407987);
            if(options[2].equals("7"))MSK=new LatLng(54.545731,36.278906);
            if(options[2].equals("8"))MSK=new LatLng(54.611294,39.712495);
            if(options[2].equals("9"))MSK=new LatLng(54.784688,32.052146);

            if(options[2].equals("10"))MSK=new LatLng(56.853439,35.913503);
            if(options[2].equals("11"))MSK=new LatLng(54.203293,37.617147);
            if(options[2].equals("12"))MSK=new LatLng(57.635922,39.864517);
            if(options[2].equals("13"))MSK=new LatLng(50.290367,127.530309);
            if(options[2].equals("14"))MSK=new LatLng(64.540835,40.532649);
            if(options[2].equals("15"))MSK=new LatLng(46.336065,48.036158);
            if(options[2].equals("16"))MSK=new LatLng(53.266684,34.406700);
            if(options[2].equals("17"))MSK=new LatLng(48.712573,44.515694);
            if(options[2].equals("18"))MSK=new LatLng(59.215716,39.895191);
            if(options[2].equals("19"))MSK=new LatLng(51.684630,39.196339);
            if(options[2].equals("20"))MSK=new LatLng(57.001498,40.969059);
            if(options[2].equals("21"))MSK=new LatLng(52.282638,104.287757);
            if(options[2].equals("22"))MSK=new LatLng(54.711014,20.512595);
            if(options[2].equals("23"))MSK=new LatLng(53.017229,158.650520);
            if(options[2].equals("24"))MSK=new LatLng(55.355775,86.063431);
            if(options[2].equals("25"))MSK=new LatLng(58.603611,49.666119);
            if(options[2].equals("26"))MSK=new LatLng(57.765836,40.929213);
            if(options[2].equals("27"))MSK=new LatLng(55.466623,65.349791);
            if(options[2].equals("28"))MSK=new LatLng(51.710518,36.161682);
            if(options[2].equals("29"))MSK=new LatLng(52.614077,39.591327);
            if(options[2].equals("30"))MSK=new LatLng(59.566412,150.804121);
            if(options[2].equals("31"))MSK=new LatLng(68.961295,33.078926);
            if(options[2].equals("32"))MSK=new LatLng(56.296818,43.944825);
            if(options[2].equals("33"))MSK=new LatLng(58.528783,31.269176);
            if(options[2].equals("34"))MSK=new LatLng(55.005828,82.923312);
            if(options[2].equals("35"))MSK=new LatLng(54.982330,73.379485);
            if(options[2].equals("36"))MSK=new LatLng(51.769486,55.101050);
            if(options[2].equals("37"))MSK=new LatLng(52.965522,36.066749);
            if(options[2].equals("38"))MSK=new LatLng(53.201117,45.029247);
            int x = 2;
            if(options[x].equals("39"))MSK=new LatLng(58.001207,56.318046);
            if(options[x].equals("40"))MSK=new LatLng(57.815616,28.332885);
            if(options[x].equals("41"))MSK=new LatLng(47.236538,39.709024);
            if(options[x].equals("42"))MSK=new LatLng(53.204601,50.150012);
            if(options[x].equals("43"))MSK=new LatLng(51.532136,46.001901);
            if(options[x].equals("44"))MSK=new LatLng(46.966446,142.729609);
            if(options[x].equals("45"))MSK=new LatLng(52.726562,41.452390);
            if(options[x].equals("46"))MSK=new LatLng(56.501093,84.981165);
            if(options[x].equals("47"))MSK=new LatLng(57.159753,65.538354);
            if(options[x].equals("48"))MSK=new LatLng(54.312179,48.371462);
            if(options[x].equals("49"))MSK=new LatLng(55.162822,61.414064);
            if(options[x].equals("50"))MSK=new LatLng(52.049277,113.463357);
            if(options[x].equals("51"))MSK=new LatLng(53.350253,83.775039);
            if(options[x].equals("52"))MSK=new LatLng(51.948889,85.971371);
            if(options[x].equals("53"))MSK=new LatLng(44.600427,40.087774);
            if(options[x].equals("54"))MSK=new LatLng(54.737091,55.979675);
            if(options[x].equals("55"))MSK=new LatLng(51.823330,107.603118);
            if(options[x].equals("56"))MSK=new LatLng(42.966704,47.501366);
            if(options[x].equals("57"))MSK=new LatLng(43.216433,44.765265);
            if(options[x].equals("58"))MSK=new LatLng(43.483742,43.617904);
            if(options[x].equals("59"))MSK=new LatLng(46.315184,44.263998);
            if(options[x].equals("60"))MSK=new LatLng(44.216659,42.049651);
            if(options[x].equals("61"))MSK=new LatLng(61.782637,34.348265);
            if(options[x].equals("62"))MSK=new LatLng(61.665071,50.835524);
            if(options[x].equals("63"))MSK=new LatLng(56.632673,47.879141);
            if(options[x].equals("64"))MSK=new LatLng(54.181484,45.187325);
            if(options[x].equals("65"))MSK=new LatLng(62.033079,129.740524);
            if(options[x].equals("66"))MSK=new LatLng(43.036159,44.685402);
            if(options[x].equals("67"))MSK=new LatLng(55.789711,49.113128);
            if(options[x].equals("68"))MSK=new LatLng(51.719807,94.443555);
            if(options[x].equals("69"))MSK=new LatLng(56.837339,53.194455);
            if(options[x].equals("70"))MSK=new LatLng(53.716043,91.397094);
            if(options[x].equals("71"))MSK=new LatLng(43.313294,45.695360);
            if(options[x].equals("72"))MSK=new LatLng(56.146988,47.233669);
            if(options[x].equals("73"))MSK=new LatLng(45.032443,38.972797);
            if(options[x].equals("74"))MSK=new LatLng(56.012722,92.891826);
            if(options[x].equals("75"))MSK=new LatLng(44.6806529,33.6393954);
            if(options[x].equals("76"))MSK=new LatLng(43.131377,131.899195);
            if(options[x].equals("77"))MSK=new LatLng(45.048662,41.983041);
            if(options[x].equals("78"))MSK=new LatLng(48.500573,135.066735);
            if(options[x].equals("79"))MSK=new LatLng(48.795344,132.927792);
            if(options[x].equals("80"))MSK=new LatLng(67.670147,53.109083);
            if(options[x].equals("81"))MSK=new LatLng(61.008071,69.039797);
            if(options[x].equals("82"))MSK=new LatLng(64.733017,177.517768);
            if(options[x].equals("83"))MSK=new LatLng(66.533205,66.600321);

        }else{
            // Restores the polygon strings, the options and the camera target, so after recreation
            // the map reopens where the user was looking. The getDouble defaults apply only when a
            // key is absent.
            latlonlist=savedInstanceState.getStringArrayList("latlonlist");
            options = savedInstanceState.getStringArray("options");
            MSK = new LatLng(savedInstanceState.getDouble("lastlat",55.757075), savedInstanceState.getDouble("lastlan", 37.623928));
        }

        // getMap can return null when the map is not ready, so the camera move, the drawing and
        // the listeners are guarded. The centre is shown at zoom level 15.
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                .getMap();
        if (map != null) {
            //Определяем отображения по умолчанию, при загрузке map
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(MSK, 15));
        }

        // After recreation the polygons come from latlonlist. On a fresh start they come from
        // options[27] unless it holds "NULL", the value the Ok handler writes when there are no
        // polygons.
        if(savedInstanceState!=null){
            if(latlonlist!=null && latlonlist.size()>0){
                DrawPolygByVertex(latlonlist);
            }
        }else{
            if(!options[27].equals("NULL")){
                // Polygons arrive joined, each followed by the word POLYGON. String.split drops
                // trailing empty strings, so "aPOLYGONbPOLYGON" splits into ["a", "b"] and no
                // empty polygon is left over.
                String[] polyg = options[27].split("POLYGON");
                // The list is emptied first so that it holds exactly the parsed strings, matching
                // the polygons about to be drawn.
                latlonlist.clear();
                for (int i = 0; i < polyg.length; i++) {
                    latlonlist.add(polyg[i]);
                }
                if(latlonlist!=null && latlonlist.size()>0){
                    DrawPolygByVertex(latlonlist);
                }
            }
        }

        if (map == null) return;
        // Each tap adds a draggable blue marker, records it in MarkerMap and redraws the polyline
        // through all current markers in tap order.
        map.setOnMapClickListener(new OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Marker tmpMarker;
                tmpMarker = map.addMarker(new MarkerOptions().position(latLng));
                tmpMarker.setDraggable(true);
                tmpMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bubble_blue));
                MarkerMap.put(tmpMarker, latLng);
                DrawPolyline(MarkerMap);
            }
        });

        // A long press closes the outline only when more than two markers exist; with fewer it
        // does nothing, and the pressed point itself is never added. The polyline and the markers
        // are removed from the map first, but MarkerMap still holds the positions DrawPolyg needs,
        // and DrawPolyg empties it afterwards.
        map.setOnMapLongClickListener(new OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                if(MarkerMap.size() > 2){
                    if(polyline!=null)polyline.remove();
                    Set<Entry<Marker, LatLng>> maps = MarkerMap.entrySet();
                    Entry<Marker, LatLng> e;
                    Iterator<Entry<Marker, LatLng>> it = maps.iterator();
                    while (it.hasNext()) {
                        e = it.next();
                        e.getKey().remove();
                    }
                    DrawPolyg(MarkerMap);
                }
            }
        });

        map.setOnMarkerDragListener(new OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            // After a drag, the new position replaces the value for the same marker key. The
            // vertex therefore keeps its place in the order, and the polyline is redrawn through
            // it.
            @Override
            public void onMarkerDragEnd(Marker marker) {
                LatLng latLng = marker.getPosition();
                MarkerMap.put(marker, latLng);
                DrawPolyline(MarkerMap);
            }
        });

        // Only the latest camera target is kept, and only onSaveInstanceState reads it.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                LastPosition=cameraPosition.target;
            }
        });

    }

    /**
     * Resets all drawing state together: pending markers, polygons, stored vertex strings and the
     * PolMap key counter. map.clear then removes every marker, line and polygon from the map.
     */
    public void ClearMap (){
        MarkerMap.clear();
        PolMap.clear();
        latlonlist.clear();
        PolyCount=0;
        if (map != null) map.clear();
    }

    /**
     * Builds a translucent polygon from the values of mp in iteration order, so with MarkerMap the
     * outline follows the tap order. It then serialises the vertices, appends the string to
     * latlonlist and always empties MarkerMap, so the next tap starts a new outline.
     */
    public void DrawPolyg (Map mp) {
        PolygonOptions po2 = new PolygonOptions();
        // An alpha of 50 out of 255 keeps the fill translucent so the map stays readable beneath
        // it.
        po2.fillColor(Color.argb(50, 46, 154, 254));
        Set<Entry<Marker, LatLng>> maps = mp.entrySet();
        Entry<Marker, LatLng> e;
        Iterator<Entry<Marker, LatLng>> it = maps.iterator();
        while (it.hasNext()) {
            e = it.next();
            po2.add(e.getValue());
        }
        Polygon polygon = map.addPolygon(po2);
        PolMap.put(PolyCount, polygon);
        //Составляем строку latlon
        String vert_str = "";
        // The points are read back from the polygon and written longitude first, joined by an
        // underscore and separated by commas, with none after the last. For example, (lat 50.1,
        // lon 30.5) followed by (lat 50.2, lon 30.6) gives "30.5_50.1,30.6_50.2".
        for (int j = 0; j < polygon.getPoints().size(); j++) {
            LatLng vertex = polygon.getPoints().get(j);
            if (j!=(polygon.getPoints().size() - 1)) vert_str = vert_str + vertex.longitude + "_" + vertex.latitude + ",";
            if (j==(polygon.getPoints().size() - 1)) vert_str = vert_str + vertex.longitude + "_" + vertex.latitude;
        }
        latlonlist.add(vert_str);
        MarkerMap.clear();
        PolyCount++;
        Counter.sharedInstance().reportEvent("Map: AreaChoo: DrawPolyg");
    }

    /**
     * Reverses the format built in DrawPolyg. Each entry becomes one polygon, split on commas into
     * vertices and on underscores into longitude then latitude, so "30.5_50.1" becomes
     * LatLng(50.1, 30.5). Nothing is appended to latlonlist, because callers pass that list
     * itself. An entry without an underscore throws ArrayIndexOutOfBoundsException, and
     * non-numeric text throws NumberFormatException.
     */
    public void DrawPolygByVertex (ArrayList<String> polygons) {
        if (map == null) return;

        for (int i = 0; i < polygons.size(); i++) {
            PolygonOptions po2 = new PolygonOptions();
            po2.fillColor(Color.argb(50, 46, 154, 254));
            String[] poly = polygons.get(i).split(",");
            for (int j=0; j<poly.length; j++){
                String[] poly_vert = poly[j].split("_");
                po2.add(new LatLng(Double.parseDouble(poly_vert[1]), Double.parseDouble(poly_vert[0])));
            }
            Polygon polygon = map.addPolygon(po2);
            // Keys continue from PolyCount, so polygons added later by DrawPolyg get fresh keys
            // and do not overwrite these entries.
            PolMap.put(PolyCount, polygon);
            PolyCount++;
        }
        Counter.sharedInstance().reportEvent("Map: AreaChoo: DrawPolygByVertex");
    }

    /**
     * Removes the previous line and then draws a new one through mp's values in iteration order.
     * With a single marker the line has one point and shows nothing.
     */
    public void DrawPolyline (Map mp) {
        if(polyline!=null)polyline.remove();
        PolylineOptions po2 = new PolylineOptions();
        LatLng f=new LatLng(55.757075,37.623928);
        LatLng l=new LatLng(55.757075,37.623928);
        int i=0;
        Set<Entry<Marker, LatLng>> maps = mp.entrySet();
        Entry<Marker, LatLng> e;
        Iterator<Entry<Marker, LatLng>> it = maps.iterator();
        while (it.hasNext()) {
            e = it.next();
            if(i==0)f=e.getValue();
            if(i==mp.size()-1)l=e.getValue();
            po2.add(e.getValue());
            i++;
        }
        polyline=map.addPolyline(po2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_area_chooser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home case finishes without calling setResult, so the caller receives RESULT_CANCELED
        // and no polygons.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.ClearMap:
                ClearMap();
                break;
            // Each polygon string is appended and followed by POLYGON, which is the inverse of the
            // split in onCreate. Two polygons "a" and "b" give "aPOLYGONbPOLYGON". An empty list
            // gives "NULL", which onCreate treats as having no polygons. The result goes under the
            // polygons key, tagged with activity MA-SELECT.
            case R.id.Ok:
                String output="";
                if(latlonlist!=null && latlonlist.size()>0){
                    for (int i=0; i<latlonlist.size(); i++){
                        output=output+latlonlist.get(i)+"POLYGON";
                    }
                }else{
                    output="NULL";
                }

                Intent myIntent = new Intent();
                myIntent.putExtra("activity", "MA-SELECT");
                myIntent.putExtra("polygons", output);
                setResult(RESULT_OK, myIntent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the finished polygon strings, the options and the last camera target under the keys
     * that onCreate reads back, so renaming a key means changing both places. Markers not yet
     * closed into a polygon are not stored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("latlonlist", latlonlist);
        outState.putStringArray("options", options);
        outState.putDouble("lastlat", LastPosition.latitude);
        outState.putDouble("lastlan", LastPosition.longitude);
    }

    /**
     * The ad view and the analytics counter follow the activity lifecycle. They are resumed after
     * super.onResume here, and paused before super.onPause below.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
        Counter.sharedInstance().onResumeActivity(this);
    }
    @Override
    protected void onPause() {
        adView.pause();
        Counter.sharedInstance().onPauseActivity(this);
        super.onPause();
    }
    @Override
    public void onDestroy() {
        unregisterReceiver(mConnReceiver);
        adView.destroy();
        super.onDestroy();
    }

    /**
     * On each connectivity broadcast this checks Wi-Fi and mobile networks, and missing network
     * info counts as disconnected. When Utils.rd_ad_active returns true, the banner is shown if
     * either network is connected and hidden if neither is. When it returns false, the visibility
     * set in onCreate is left unchanged.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isWifiConnected = false;
            boolean isMobileConnected = false;
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(networkInfo!=null) isWifiConnected = networkInfo.isConnected();
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(networkInfo!=null)isMobileConnected = networkInfo.isConnected();
            if(isMobileConnected || isWifiConnected)
                if(Utils.rd_ad_active(context)) adView.setVisibility(View.VISIBLE);
            if(!isMobileConnected && !isWifiConnected)
                if(Utils.rd_ad_active(context)) adView.setVisibility(View.GONE);
        }
    };

}
