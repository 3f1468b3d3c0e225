/*
 * Drives a search form for houses and land plots for sale. Spinner, picker and text-field choices
 * become query-string fragments in the sel_* fields, and are also stored as strings in the 32-slot
 * options array so a search can be saved, restored or handed to other screens. Search joins the
 * fragments into one URL and starts SearchResultHSActivity with both the URL and options. Other
 * menu items open a map search, a polygon chooser, login, favourites and saved searches from the
 * SavedSearch table. Loaded options reach the widgets a second later, through OptionsHandler and
 * LoadOptions, and action-bar navigation swaps to sibling screens.
 */
package com.caldezo.cianexp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.yandex.metrica.Counter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements MultiSpinner.MultiSpinnerListener so the building-type picker reports its checks to
 * onItemsSelected, and ActionBar.OnNavigationListener so the list navigation can swap screens.
 * State lives in instance fields that listeners, menu handlers and onActivityResult read and write
 * on the UI thread. The one exception is User_logged, which login_status also writes from its
 * background thread.
 */
public class MainActivitySellHouse extends Activity implements MultiSpinner.MultiSpinnerListener, ActionBar.OnNavigationListener {

    /**
     * Each sel_* string is a query fragment that is either empty or starts with "&", so any
     * combination can be concatenated. sel_deal_id alone has no leading "&" because it comes first
     * after the "?".
     */
    public String sel_reg_id="";
    public String sel_city_id="";
    public String sel_time_id="";
    /**
     * sel_deal_id and sel_objects never change in this class. They fix the first two query
     * parameters, deal_type=2 then suburbian=yes, which saved-search routing later reads back to
     * pick SearchResultHSActivity.
     */
    public String sel_deal_id="deal_type=2";
    public String sel_long_id="";
    public String sel_objects="&suburbian=yes";
    String sel_dist_id ="";
    public String sel_dist_min="";
    public String sel_street_id="";
    public String sel_dist_max ="";
    public String sel_price_min="";
    public String sel_price_max="";
    public String sel_price_curr="";
    /**
     * Holds only a default until Search rebuilds it from the fragments; no other code here assigns
     * it.
     */
    public String summ_url="deal_type=1&obl_id=1&city[0]=1";
    public String sel_set_foto="";
    /**
     * String flag, "true" or "false", always compared with equals. It decides the login menu title
     * and whether the login item logs in or logs out.
     */
    String User_logged="false";
    String sel_commision="";
    String sel_wm="";
    String selected_view="rent_flat";
    String sel_minkarea="";
    String sel_maxkarea="";
    String sel_minlarea="";
    String sel_maxlarea="";
    String sel_minarea="";
    String sel_maxarea="";
    /**
     * polygons keeps the raw area selection returned by MapAreaChooser, with areas separated by
     * the word POLYGON. sel_polygon is the in_polygon query fragment that Search rebuilds from it.
     */
    String sel_polygon="";
    String polygons="";
    /**
     * Tracks whether the advanced panel is expanded, as "true"/"false". It only chooses the toggle
     * label; layout1's own visibility decides which animation runs.
     */
    String isVisible ="false";

    /**
     * Scratch lists rebuilt on every Search or building-type change, then joined into sel_city_id,
     * sel_street_id and sel_choose_build_final.
     */
    List<String> sel_choose_city = new ArrayList<String>();
    List<String> sel_choose_street = new ArrayList<String>();
    List<String> sel_choose_build = new ArrayList<String>();
    List<String> sel_build = new ArrayList<String>();
    String sel_choose_build_final="";
    /**
     * Slot layout used below. Slots 0 and 1 hold deal and category ("2","2" here). Slot 2 is the
     * region position, 3 and 4 are settlement and street lists in id::name,, form, and 5 holds
     * building-type positions. Slots 10, 12, 14 and 15 are distance, price, area and plot area as
     * min::max. Slots 11 and 28 are the photo and recency positions, 27 holds polygons, and 31 is
     * "TRUE" when loaded. "NULL" marks an unset slot.
     */
    String[] options=new String[32];
    /**
     * Options received from the intent or from an edited saved search. They are kept apart from
     * options so LoadOptions can apply them after a delay, and so navigation can forward them
     * unchanged to the next screen.
     */
    String[] options_loaded=new String[32];
    public Dialog dialog1;
    String extra1="";
    /**
     * Selected settlements and streets as NasPunkt items. Both are Parcelable lists, so they go
     * into the saved-instance Bundle and come back in activity results. Streets are offered only
     * while NPs holds exactly one settlement.
     */
    ArrayList<NasPunkt> NPs=new ArrayList<NasPunkt>();
    ArrayList<NasPunkt> STR=new ArrayList<NasPunkt>();

    TextView edittext;
    TextView edittext2;
    TextView edittext3;
    TextView edittext4;
    TextView edittext7;
    TextView edittext8;
    TextView edittext9;
    TextView edittext10;

    Spinner spinner;
    Spinner spinner3;
    Spinner spinner5;
    String[] login;
    ImageView imageView6;
    ImageView imageView7;
    ImageView imageView8;
    ImageView imageView12;
    RelativeLayout layout1;

    MultiSpinner multiSpinner;
    CustomSpinner multiSpinner4;
    CustomSpinner multiSpinner5;
    TextView textView;
    TextView textView2;

    ActionBar actionBar;
    /**
     * Captured in onCreateOptionsMenu so later code can retitle the login and polygon items; it
     * stays null until the options menu has been created.
     */
    private Menu menu;

    /**
     * Labels for the saved-search context menu. Each label's index becomes its item id, so 0 is
     * delete and 1 is edit, matching getItem(0) and getItem(1) in onCreateContextMenu.
     */
    public String [] context_menu=new String [] {"Удалить", "Редактировать"};

    final Context context = this;
    /**
     * Region spinner position handled last. The region listener compares the new position with it
     * to tell a real change of region, which wipes dependent choices, from a re-selection of the
     * same region after restore or load.
     */
    int spinner_flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_sell_house);

        // Reports the screen opening to the Counter analytics SDK; onResume and onPause also
        // report the lifecycle to it.
        Counter.sharedInstance().reportEvent("MAHS:Open");

        // Every slot starts as the sentinel "NULL". Slots 0 and 1 are then set to "2" to mark the
        // array as belonging to this sell/house screen, the same pair that incoming options must
        // carry to be accepted.
        for (int i=0;i<options.length;i++)
        {
            options[i]="NULL";
        }
        for (int i=0;i<options_loaded.length;i++)
        {
            options_loaded[i]="NULL";
        }
        options[0]="2";
        options[1]="2";


            actionBar=getActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            // List navigation turns the action bar into a dropdown of the six search screens.
            // Selecting an entry calls onNavigationItemSelected.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            String[] dropdownValues = {"Квартиры - Аренда","Квартиры - Продажа","Дома, участки - Аренда","Дома,участки - Продажа","Офисы - Аренда","Офисы - Продажа"};
            ArrayAdapter<String> ABspinner=null;
            ABspinner = new ArrayAdapter<String>(actionBar.getThemedContext(), android.R.layout.simple_spinner_item,android.R.id.text1, dropdownValues);

            ABspinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            actionBar.setListNavigationCallbacks(ABspinner, this);
            // Selects this screen's own entry, index 3. onNavigationItemSelected has no branch for
            // 3, so this starts no other activity.
            actionBar.setSelectedNavigationItem(3);

            String[] sel_build_type = {"Дом","Часть дома","Таунхаус","Участок"};

            String[] ss = {"Не важно", "Да", "Нет"};
            String[] ss1 = {"Любая комиссия", "Эксклюзивная комиссия", "Без комиссии"};
            String[] sel_foto = {"Можно без фото", "С фото", "Без фото"};
            String[] ss2 = {"Не важно", "По карте пешком(мин.)", "По карте транспортом(мин.)"};
            String[] sel_recent = {"За любую дату", "за сегодня", "за 5 мин.", "за 10 мин.", "за 15 мин.", "за 20 мин.", "за 30 мин.", "за 1 час", "за 2 часа", "за 3 часа", "за 4 часа",
                    "за 5 часов", "за 6 часов", "за 12 часов", "за 18 часов", "за сутки", "за 36 часов", "за 2 дня", "за 3 дня", "за 5 дней", "за 10 дней", "за месяц"};
            String[] ss3 = {"Любой срок", "Посуточно", "От месяца и более", "несколько месяцев", "Длительный срок"};

            // Region labels and region ids come from two resource arrays read by the same index,
            // so both must stay aligned. The listener and LoadOptions use the id array for every
            // position above 5.
            String[] sel_reg = getResources().getStringArray(R.array.str_array_cities);
            String[] sel_regid = getResources().getStringArray(R.array.str_array_cities_id);

        sel_build=new ArrayList<String>(Arrays.asList(sel_build_type));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spin, sel_reg);
            ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,  R.layout.spin, sel_recent);
            ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(this,  R.layout.spin, sel_foto);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner = (Spinner)findViewById(R.id.spinner);
            spinner.setAdapter(adapter);
            spinner3 = (Spinner) findViewById(R.id.spinner3);
            spinner3.setAdapter(adapter3);
            spinner5 = (Spinner) findViewById(R.id.spinner5);
            spinner5.setAdapter(adapter5);
            imageView6 = (ImageView)findViewById(R.id.imageView6);
            imageView7 = (ImageView)findViewById(R.id.imageView7);
            imageView8 = (ImageView)findViewById(R.id.imageView8);
            imageView12 = (ImageView)findViewById(R.id.imageView12);
            layout1 = (RelativeLayout)findViewById(R.id.layout1);

            textView = (TextView) findViewById(R.id.label);
            textView2 = (TextView) findViewById(R.id.textView2);

            multiSpinner = (MultiSpinner) findViewById(R.id.multi_spin);
            // Fills the building-type picker with the four labels. Its checks come back through
            // onItemsSelected with the mark "build".
            multiSpinner.setItems(sel_build, "Тип", "build", this);

            multiSpinner4 = (CustomSpinner) findViewById(R.id.multi_spin4);
            multiSpinner5 = (CustomSpinner) findViewById(R.id.multi_spin5);
            // The street picker starts disabled and is enabled only once exactly one settlement is
            // selected, because it is bound to that settlement's id.
            multiSpinner5.setEnabled(false);

            edittext2 = (TextView) findViewById(R.id.editText2);
            edittext = (TextView) findViewById(R.id.editText);

            edittext3 = (TextView) findViewById(R.id.editText3);
            edittext4 = (TextView) findViewById(R.id.editText4);
            edittext7 = (TextView) findViewById(R.id.editText7);
            edittext8 = (TextView) findViewById(R.id.editText8);

            edittext9 = (TextView) findViewById(R.id.editText9);
            edittext10 = (TextView) findViewById(R.id.editText10);
            // A stored login is assumed at first: User_logged becomes "true" and the saved cookie
            // is loaded. login_status then asks the server in the background and resets the state
            // if the session is gone.
            if (LoginUtils.login_state(this).equals("true")) {
                User_logged="true";
                this.login = LoginUtils.get_cookie(this);
                new login_status().execute();
            }

        // After recreation, the saved options, settlements, streets and region position replace
        // the defaults and both pickers are refilled. Restoring spinner_flag keeps the region
        // listener, when it fires for the same position, from treating it as a change and clearing
        // these lists. The spinners of the collapsed panel fire no listener when restored, so they
        // are selected again from options once the screen is up.
        if (savedInstanceState!=null)
        {
            options = savedInstanceState.getStringArray("options");
            polygons=options[27];
            STR=savedInstanceState.getParcelableArrayList("STR");
            NPs=savedInstanceState.getParcelableArrayList("NPs");
            spinner_flag=savedInstanceState.getInt("spinner_flag");
            multiSpinner4.setItems(NPs,"NP","1","cities","Населенный пункт");
            multiSpinner5.setItems(STR,"STR","1","streets", "Улица");
            OptionsHandler.post(new Runnable() {
                public void run() {
                    if (!options[28].equals("NULL")) spinner3.setSelection(Integer.parseInt(options[28]));
                    if (!options[11].equals("NULL")) spinner5.setSelection(Integer.parseInt(options[11]));
                }
            });
        }

            // The advanced panel always starts collapsed, matching isVisible's initial "false".
            layout1.setVisibility(View.GONE);

        // Options come from the intent only on a fresh start. They are taken only when slot 31 is
        // "TRUE" and slots 0 and 1 are both "2", so arrays built for another deal or category are
        // ignored here.
        if (savedInstanceState==null) {
            options_loaded = getIntent().getStringArrayExtra("options_loaded");
            if (options_loaded != null && options_loaded.length > 30 && options_loaded[31].equals("TRUE") && options_loaded[0].equals("2") && options_loaded[1].equals("2")) {
                // Copies the loaded values into options, so slots the widgets do not show are
                // already in place before the delayed LoadOptions refills the widgets.
                for (int i = 0; i < options_loaded.length; i++) {
                    options[i] = options_loaded[i];
                }
                // Setting spinner_flag before setSelection makes the region listener see no
                // change, so it keeps rather than clears the settlements and streets loaded next.
                if (!options_loaded[2].equals("NULL")) {
                    int obl_id_int = Integer.parseInt(options_loaded[2]);
                    spinner_flag = obl_id_int;
                    spinner.setSelection(obl_id_int);
                }
                // LoadOptions is deferred by one second instead of called directly. It then runs
                // after onCreate returns, after the region listener's first callback, and after
                // menu (needed for the polygon title) has been assigned in onCreateOptionsMenu.
                OptionsHandler.sendMessageDelayed(OptionsHandler.obtainMessage(0), 1000);
            }
        }


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int spinner_pos, long rowid) {
                // Stores the position in options[2], sets the region fragment and rebinds both
                // pickers to that region's id. Positions 0 to 5 use ids written in the code, and
                // only position 0 also presets a city fragment; later positions read sel_regid.
                // For example, position 1 gives "&obl_id=10" and "&city[0]=11622", and Search
                // later replaces the city part from NPs.
                options[2]=spinner_pos+"";
                if (spinner_pos == 0) {sel_reg_id="&obl_id=1"; sel_city_id="&city[0]=1";
                    // A change of region clears the building types, polygons, settlements and
                    // streets chosen for the old region; re-selecting the same region keeps them.
                    if (spinner_flag!=spinner_pos)
                    {
                        options[5]="NULL";
                        options[27]="NULL";
                        NPs.clear();
                        STR.clear();
                    }
                    multiSpinner4.setItems(NPs,"NP","1","cities","Населенный пункт");
                    multiSpinner5.setItems(STR,"STR","1","streets", "Улица");
                    // Streets stay available only while exactly one settlement is chosen; with
                    // none or several, the street picker is disabled.
                    if (NPs.size()!=1) {
                        multiSpinner5.setEnabled(false);
                    }
                }

                if (spinner_pos == 2) {sel_reg_id="&obl_id=2"; sel_city_id="";
                    if (spinner_flag!=spinner_pos)
                    {
                        options[5]="NULL";
                        options[27]="NULL";
                        NPs.clear();
                        STR.clear();
                    }
                    multiSpinner4.setItems(NPs,"NP","2","cities","Населенный пункт");
                    multiSpinner5.setItems(STR,"STR","2","streets", "Улица");
                    if (NPs.size()!=1) {
                        multiSpinner5.setEnabled(false);
                    }
                }

                if (spinner_pos == 1) {sel_reg_id="&obl_id=10"; sel_city_id="&city[0]=11622";
                    if (spinner_flag!=spinner_pos)
                    {
                        options[5]="NULL";
                        options[27]="NULL";
                        NPs.clear();
                        STR.clear();
                    }
                    multiSpinner4.setItems(NPs,"NP","10","cities","Населенный пункт");
                    multiSpinner5.setItems(STR,"STR","10","streets", "Улица");
                    if (NPs.size()!=1) {
                        multiSpinner5.setEnabled(false);
                    }
                }

                if (spinner_pos == 3) {sel_reg_id="&obl_id=11"; sel_city_id="";
                    if (spinner_flag!=spinner_pos)
                    {
                        options[5]="NULL";
                        options[27]="NULL";
                        NPs.clear();
                        STR.clear();
                    }
                    multiSpinner4.setItems(NPs,"NP","11","cities","Населенный пункт");
                    multiSpinner5.setItems(STR,"STR","11","streets", "Улица");
                    if (NPs.size()!=1) {
                        multiSpinner5.setEnabled(false);
                    }
                }

                if (spinner_pos == 4) {sel_reg_id = "&obl_id=15";sel_city_id = "";
                    if (spinner_flag!=spinner_pos)
                    {
                        options[5]="NULL";
                        options[27]="NULL";
                        NPs.clear();
                        STR.clear();
                    }
                    multiSpinner4.setItems(NPs, "NP", "15", "cities", "Населенный пункт");
                    multiSpinner5.setItems(STR, "STR", "15", "streets", "Улица");
                    if (NPs.size() != 1) {
                        multiSpinner5.setEnabled(false);
                    }
                }

                if (spinner_pos == 5) {sel_reg_id="&obl_id=43"; sel_city_id="";
                    if (spinner_flag!=spinner_pos)
                    {
                        options[5]="NULL";
                        options[27]="NULL";
                        NPs.clear();
                        STR.clear();
                    }
                    multiSpinner4.setItems(NPs,"NP","43","cities","Населенный пункт");
                    multiSpinner5.setItems(STR,"STR","43","streets", "Улица");
                    if (NPs.size()!=1) {
                        multiSpinner5.setEnabled(false);
                    }
                }

                // Positions beyond the hard-coded six take their id from the resource array, e.g.
                // position 7 uses sel_regid[7] for both the fragment and the pickers.
                if (spinner_pos>5)
                    {
                        sel_reg_id="&obl_id="+sel_regid[spinner_pos]; sel_city_id="";
                        if (spinner_flag!=spinner_pos)
                        {
                            options[5]="NULL";
                            options[27]="NULL";
                            NPs.clear();
                            STR.clear();
                        }
                        multiSpinner4.setItems(NPs,"NP",sel_regid[spinner_pos],"cities","Населенный пункт");
                        multiSpinner5.setItems(STR,"STR",sel_regid[spinner_pos],"streets","Улица");
                        if (NPs.size()!=1) {
                            multiSpinner5.setEnabled(false);
                          }
                    }
                // Only after a restore, and only for the unchanged region, the building-type
                // checks are rebuilt from options[5]. For example "0::3::" splits into "0" and
                // "3", and String.split drops the trailing empty piece. One chosen settlement gets
                // its street picker back.
                if (savedInstanceState!=null && spinner_flag==spinner_pos)
                {
                    if (options[5].length()>0 && !options[5].equals("NULL")) {
                        String[] metr = options[5].split("::");
                        multiSpinner.checkItems(metr);
                    }
                    if (NPs.size()==1) {
                        multiSpinner5.setEnabled(true);
                        multiSpinner5.setItems(STR,"STR",NPs.get(0).id,"streets","Улица");
                    }
                }
                // Any real region change drops the polygon selection and resets the polygon item's
                // title to its default.
                if (spinner_flag!=spinner_pos)
                {
                        options[27] = "NULL";
                        polygons = "";
                    if (options[27].equals("NULL")) {
                        menu.findItem(R.id.polygon).setTitle("Выбрать область на карте");
                    }
                }
                // Updated last so every comparison above used the previously selected region.
                spinner_flag=spinner_pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int spinner_pos, long rowid) {
                // Stores the position in options[28] and maps it to a totime value in seconds that
                // matches the label. Position 2, "за 5 мин.", gives 300, and position 7, one hour,
                // gives 3600. Position 0 adds no parameter, and position 1 ("today") uses -2.
                options[28]=spinner_pos+"";
                if (spinner_pos == 0) {sel_time_id="";}
                if (spinner_pos == 1) {sel_time_id="&totime=-2";}
                if (spinner_pos == 2) {sel_time_id="&totime=300";}
                if (spinner_pos == 3) {sel_time_id="&totime=600";}
                if (spinner_pos == 4) {sel_time_id="&totime=900";}
                if (spinner_pos == 5) {sel_time_id="&totime=1200";}
                if (spinner_pos == 6) {sel_time_id="&totime=1800";}
                if (spinner_pos == 7) {sel_time_id="&totime=3600";}
                if (spinner_pos == 8) {sel_time_id="&totime=7200";}
                if (spinner_pos == 9) {sel_time_id="&totime=10800";}
                if (spinner_pos == 10) {sel_time_id="&totime=14400";}
                if (spinner_pos == 11) {sel_time_id="&totime=18000";}
                if (spinner_pos == 12) {sel_time_id="&totime=21600";}
                if (spinner_pos == 13) {sel_time_id="&totime=43200";}
                if (spinner_pos == 14) {sel_time_id="&totime=64800";}
                if (spinner_pos == 15) {sel_time_id="&totime=86400";}
                if (spinner_pos == 16) {sel_time_id="&totime=129600";}
                if (spinner_pos == 17) {sel_time_id="&totime=172800";}
                if (spinner_pos == 18) {sel_time_id="&totime=259200";}
                if (spinner_pos == 19) {sel_time_id="&totime=432200";}
                if (spinner_pos == 20) {sel_time_id="&totime=864000";}
                if (spinner_pos == 21) {sel_time_id="&totime=2592000";}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        spinner5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int spinner_pos, long rowid) {
                // Stores the position in options[11]. Position 0 adds nothing; positions 1 and 2,
                // "with photo" and "without photo", give wp=1 and wp=-1.
                options[11]=spinner_pos+"";
                if (spinner_pos == 0) {sel_set_foto="";}
                if (spinner_pos == 1) {sel_set_foto="&wp=1";}
                if (spinner_pos == 2) {sel_set_foto="&wp=-1";}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

    }

    /**
     * Expands or collapses the advanced panel and flips isVisible, so the toggle label reads
     * "less" while open and "advanced" while closed.
     */
    public void toggle_contents(View v){
        if (isVisible.equals("false")) {isVisible="true";} else {isVisible="false";}
        // The direction comes from layout1's current visibility, not from isVisible. Each branch
        // starts the slide animation and then sets the final visibility.
        if(layout1.isShown()){
            slide_up(this, layout1);
            layout1.setVisibility(View.GONE);
        }
        else {
            slide_down(this, layout1);
            layout1.setVisibility(View.VISIBLE);
        }

        if (isVisible.equals("true")) {textView2.setText("<< Меньше параметров");} else {textView2.setText("Расширенный поиск >>");}

    }

    /**
     * Created during field initialisation on the UI thread, so its messages, and LoadOptions, run
     * there. Every message applies options_loaded, whatever its what value.
     */
    private Handler OptionsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadOptions(options_loaded);
        }};

    /**
     * Pushes a stored options array back into the widgets: photo spinner, polygons, settlement and
     * street pickers, building types and the four min::max text pairs. It reads opt, but writes
     * polygons, options[27], options_loaded[27], NPs, STR and spinner_flag. It needs at least 16
     * slots, and every filled min::max slot must contain "::".
     */
    public void LoadOptions (String[] opt)
    {
        String obl_id ="";
        // Turns the region position back into the id the pickers need, using the same mapping as
        // the region listener, and records the position in spinner_flag. A "NULL" position leaves
        // obl_id empty.
        if (!opt[2].equals("NULL"))
        {
            int obl_id_int = Integer.parseInt(opt[2]);
            spinner_flag=obl_id_int;
            if (obl_id_int==0) {obl_id="1";}
            if (obl_id_int==1) {obl_id="10";}
            if (obl_id_int==2) {obl_id="2";}
            if (obl_id_int==3) {obl_id="11";}
            if (obl_id_int==4) {obl_id="15";}
            if (obl_id_int==5) {obl_id="43";}
            if (obl_id_int>5)
            {
                obl_id=getResources().getStringArray(R.array.str_array_cities_id)[obl_id_int];
            }
        }
        // Of all slots, only 11 (photo spinner), 28 (recency spinner) and 27 (polygons) are acted
        // on inside this loop; the rest are handled after it.
        for (int i=0;i<opt.length;i++)
        {
            if (i==3) {
                    if (opt[i].length()>0) {
                    }
                }
            if (i==11) {
                if (!opt[i].equals("NULL")) {
                    spinner5.setSelection(Integer.parseInt(opt[i]));
                }
            }
            if (i==28 && !opt[i].equals("NULL")) spinner3.setSelection(Integer.parseInt(opt[i]));
            if (i==27) {
                if (!opt[i].equals("NULL")) {
                    polygons=opt[i];
                    options[27]=opt[i];
                    options_loaded[27]=options[27];
                    if (!options[27].equals("NULL"))
                    {
                        // The polygon title counts the pieces split on "POLYGON", so "aPOLYGONb"
                        // shows 2 areas.
                        String[] option_temp = options[27].split("POLYGON");
                        if (option_temp.length>0)
                        {
                            MenuItem item = menu.findItem(R.id.polygon);
                            item.setTitle("Выделено областей: "+option_temp.length);
                        }
                    }
                }
                else menu.findItem(R.id.polygon).setTitle("Выбрать область на карте");
            }
        }

        // "5::A,,7::B,," splits on ",," into two entries, with the trailing empty piece dropped,
        // and each entry splits on "::" into id and name. The index j is the first NasPunkt
        // argument, and the name fills both of the last two.
        if (opt[3].length() > 0) {
            NPs.clear();
            String[] NPl = opt[3].split(",,");
            for (int j = 0; j < NPl.length; j++) {
                String[] NPL = NPl[j].split("::");
                NPs.add(new NasPunkt(j, NPL[0], NPL[1],NPL[1]));
            }
            multiSpinner4.setItems(NPs, "NP", obl_id, "cities", "Населенный пункт");
        }

        // Streets are restored only when exactly one settlement was restored. The street picker is
        // then enabled and bound to that settlement's id, as onActivityResult does.
        if (NPs.size()==1) {
            if (opt[4].length() > 0) {
                STR.clear();
                String[] STRl = opt[4].split(",,");
                for (int j = 0; j < STRl.length; j++) {
                    String[] STRL = STRl[j].split("::");
                    STR.add(new NasPunkt(j, STRL[0], STRL[1], STRL[1]));
                }
            }
            NasPunkt CNP=NPs.get(0);
            multiSpinner5.setEnabled(true);
            multiSpinner5.setItems(STR,"STR",CNP.id,"streets","Улица");
        }
                // Re-checks building types from opt[5], split on "::" as when they were stored.
                if (opt[5].length() > 0 && !opt[5].equals("NULL"))
                {
                    String[] metr=opt[5].split("::");
                    multiSpinner.checkItems(metr);
                }

                // A "0" half means the field was empty when saved, so that field is left blank.
                // For example "0::30" fills only edittext, the maximum.
                if (opt[10].length() > 0 && !opt[10].equals("NULL"))
                {
                    String[] metr=opt[10].split("::");
                    if (!metr[0].equals("0")) edittext2.setText(metr[0]);
                    if (!metr[1].equals("0")) edittext.setText(metr[1]);
                }

                if (opt[12].length() > 0 && !opt[12].equals("NULL"))
                {
                    String[] metr=opt[12].split("::");
                    if (!metr[0].equals("0")) edittext3.setText(metr[0]);
                    if (!metr[1].equals("0")) edittext4.setText(metr[1]);
                }

                if (opt[14].length() > 0 && !opt[14].equals("NULL"))
                {
                    String[] metr=opt[14].split("::");
                    if (!metr[0].equals("0")) edittext7.setText(metr[0]);
                    if (!metr[1].equals("0")) edittext8.setText(metr[1]);
                }

                if (opt[15].length() > 0 && !opt[15].equals("NULL"))
                {
                    String[] metr=opt[15].split("::");
                    if (!metr[0].equals("0")) edittext9.setText(metr[0]);
                    if (!metr[1].equals("0")) edittext10.setText(metr[1]);
                }
    }

    /**
     * Resets the settlement and street lists, photo spinner, polygons and text fields before a
     * saved search is applied in place. The pickers are rebound to region id "1"; the region and
     * recency spinners and the building types are not touched.
     */
    public void ClearOptions ()
    {
        NPs.clear();
        STR.clear();
        multiSpinner4.setItems(NPs,"NP","1","cities","Населенный пункт");
        multiSpinner5.setItems(STR,"STR","1","streets", "Улица");
        spinner5.setSelection(0);
        polygons="";
        options[27]="";
        edittext2.setText("");
        edittext.setText("");
        edittext3.setText("");
        edittext4.setText("");
        edittext7.setText("");
        edittext8.setText("");
        edittext9.setText("");
        edittext10.setText("");
    }

    /**
     * Loads the animation, rewinds it, cancels anything still running on the view and starts the
     * new one. A null view or a null animation makes it do nothing.
     */
    public static void slide_down(Context ctx, View v){

        Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);
        if(animation != null){
            animation.reset();
            if(v != null){
                v.clearAnimation();
                v.startAnimation(animation);
            }
        }
    }

    /**
     * Same as slide_down but with R.anim.slide_up, used when the panel collapses.
     */
    public static void slide_up(Context ctx, View v){

        Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_up);
        if(animation != null){
            animation.reset();
            if(v != null){
                v.clearAnimation();
                v.startAnimation(animation);
            }
        }
    }

    /**
     * Keeps the menu for later retitling. It then sets the login title from User_logged and the
     * polygon title from options[27], so restored or loaded state shows after recreation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu=menu;
        getMenuInflater().inflate(R.menu.main, menu);

        if (User_logged.equals("true"))
        {
            (menu.findItem(R.id.login1)).setTitle("Разлогиниться");
        } else {
            (menu.findItem(R.id.login1)).setTitle("Войти");
        }

        if (!options[27].equals("NULL")) {
            String option_temp[]=options[27].split("POLYGON");
            if (option_temp.length>0) {
                MenuItem item = menu.findItem(R.id.polygon);
                item.setTitle("Выделено областей: "+option_temp.length);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Rebuilds every fragment from the current widgets and writes the same values into
            // options, so the result screen gets both the URL and a matching options array.
            case R.id.Search:
                Counter.sharedInstance().reportEvent("MAHS:Search");
                // Areas are numbered from 1: "aPOLYGONb" becomes
                // "&in_polygon[1]=a&in_polygon[2]=b".
                sel_polygon = "";
                if (polygons != null && polygons.length() > 0 && !polygons.equals("NULL")) {
                    String polyg[] = polygons.split("POLYGON");
                    for (int j = 0; j < polyg.length; j++) {
                        sel_polygon = sel_polygon + "&in_polygon["+(j+1)+"]="+polyg[j];
                    }
                }
                String option_city="";
                String option_str="";
                sel_choose_city.clear();
                sel_choose_street.clear();
                // Settlement parameters are indexed from 0, and options[3] gets the id::name,,
                // form that LoadOptions parses. Ids 5 and 7 named A and B give
                // "&city[0]=5&city[1]=7" and "5::A,,7::B,,". With no settlements the city fragment
                // is cleared, including any preset from the region listener.
                if (NPs.size()!=0) {
                    String city;
                    for (int j = 0; j < NPs.size(); j++) {
                        NasPunkt CNP = NPs.get(j);
                        city = "&city[" + (j) + "]=" + CNP.id;
                        sel_choose_city.add(city);
                        option_city = option_city + CNP.id + "::" + CNP.name + ",,";
                    }
                    StringBuilder sb;
                    sb = new StringBuilder();
                    for (String s : sel_choose_city) {
                        sb.append(s);
                    }
                    sel_city_id = sb.toString();
                } else {sel_city_id="";}
                // Streets follow the same scheme with street[n], and options[4] gets the
                // id::name,, list.
                if (STR.size()!=0) {
                    String street;
                    for (int j = 0; j < STR.size(); j++) {
                        NasPunkt CSTR = STR.get(j);
                        street = "&street[" + (j) + "]=" + CSTR.id;
                        sel_choose_street.add(street);
                        option_str = option_str + CSTR.id + "::" + CSTR.name + ",,";

                    }

                    StringBuilder sb;
                    sb = new StringBuilder();
                    for (String s : sel_choose_street) {
                        sb.append(s);
                    }
                    sel_street_id = sb.toString();
                } else {sel_street_id ="";}
                options[3]=option_city;
                options[4]=option_str;

                // An empty field adds no parameter and stores "0" in its half of the pair, which
                // LoadOptions reads as empty.
                String option_dist_min;
                if (edittext2.getText().toString().equals("")) {
                    sel_dist_min="";
                    option_dist_min="0";
                } else {sel_dist_min = "&minmcad="+edittext2.getText().toString();
                    option_dist_min = edittext2.getText().toString();
                }

                String option_dist_max;
                if (edittext.getText().toString().equals("")) {
                    sel_dist_max="";
                    option_dist_max="0";

                } else {sel_dist_max = "&maxmcad="+edittext.getText().toString();
                    option_dist_max = edittext.getText().toString();
                }

                // options[10] holds min then max: edittext2 is the minimum and edittext the
                // maximum, so empty and 30 give "0::30".
                options[10]=option_dist_min+"::"+option_dist_max;

                String option_price_min;
                String option_price_max;
                String option_area_min;
                String option_area_max;
                String option_uarea_min;
                String option_uarea_max;

                // non-zero when any price or area bound is set
                int i=0;
                if (edittext3.getText().toString().equals("")) {
                    sel_price_min="";
                    option_price_min="0";
                    i=0;
                } else {sel_price_min = "&minprice="+edittext3.getText().toString();
                    option_price_min = edittext3.getText().toString();
                    i=1;}

                if (edittext4.getText().toString().equals("")) {
                    sel_price_max="";
                    option_price_max="0";
                } else {sel_price_max = "&maxprice="+edittext4.getText().toString();
                    option_price_max = edittext4.getText().toString();
                    i=i+2;
                }

                if (edittext7.getText().toString().equals("")) {
                    sel_minarea="";
                    option_area_min="0";
                } else {sel_minarea = "&minarea="+edittext7.getText().toString();
                    option_area_min = edittext7.getText().toString();
                    i=i+1;}

                if (edittext8.getText().toString().equals("")) {
                    sel_maxarea="";
                    option_area_max="0";
                } else {sel_maxarea = "&maxarea="+edittext8.getText().toString();
                    option_area_max = edittext8.getText().toString();
                    i=i+2;
                }
                if (edittext9.getText().toString().equals("")) {
                    sel_minkarea="";
                    option_uarea_min="0";
                } else {sel_minkarea = "&minsite="+edittext9.getText().toString();
                    option_uarea_min = edittext9.getText().toString();
                    i=i+1;}

                if (edittext10.getText().toString().equals("")) {
                    sel_maxkarea="";
                    option_uarea_max="0";
                } else {sel_maxkarea = "&maxsite="+edittext10.getText().toString();
                    option_uarea_max = edittext10.getText().toString();
                    i=i+2;
                }

                // Price, area and plot area are stored in the same min::max form, with "0" for
                // empty fields.
                options[12]=option_price_min+"::"+option_price_max;
                options[14]=option_area_min+"::"+option_area_max;
                options[15]=option_uarea_min+"::"+option_uarea_max;

                // Only whether i is above 0 matters: any filled price or area field adds
                // &currency=2.
                if (i>0) sel_price_curr="&currency=2";
                // Fragments are joined in a fixed order with deal type first and sel_objects
                // second, which saved-search routing relies on. Empty fragments add nothing.
                summ_url = "https://www.cian.ru/cat.php?" + sel_deal_id + sel_objects + sel_reg_id + sel_city_id + sel_street_id + sel_long_id +
                        sel_wm + sel_dist_max + sel_dist_min + sel_dist_id + sel_price_curr + sel_price_min + sel_price_max +
                        sel_set_foto + sel_time_id + sel_commision + sel_minarea + sel_maxarea + sel_minlarea + sel_maxlarea +sel_minkarea
                        +sel_maxkarea+ sel_choose_build_final + sel_polygon;
                    // The URL and the full options array both go to the result screen.
                    Intent intent=new Intent(this,SearchResultHSActivity.class);
                    intent.putExtra("ed_summ_url",summ_url);
                    intent.putExtra("options",options);
                    startActivity(intent);
                    break;

            // Only the price and area pairs are refreshed into options before handing options to
            // SearchMapActivity. Settlements, streets, distance and polygons go as last stored by
            // Search, loading or the area chooser, and no URL is built.
            case R.id.SearchMap:
                String loption_price_min;
                String loption_price_max;
                String loption_area_min;
                String loption_area_max;
                String loption_uarea_min;
                String loption_uarea_max;

                if (edittext3.getText().toString().equals("")) {
                    sel_price_min="";
                    loption_price_min="0";
                } else {sel_price_min = "&minprice="+edittext3.getText().toString();
                    loption_price_min = edittext3.getText().toString();
                }

                if (edittext4.getText().toString().equals("")) {
                    sel_price_max="";
                    loption_price_max="0";
                } else {sel_price_max = "&maxprice="+edittext4.getText().toString();
                    loption_price_max = edittext4.getText().toString();
                }

                if (edittext7.getText().toString().equals("")) {
                    sel_minarea="";
                    loption_area_min="0";
                } else {sel_minarea = "&minarea="+edittext7.getText().toString();
                    loption_area_min = edittext7.getText().toString();
                }

                if (edittext8.getText().toString().equals("")) {
                    sel_maxarea="";
                    loption_area_max="0";
                } else {sel_maxarea = "&maxarea="+edittext8.getText().toString();
                    loption_area_max = edittext8.getText().toString();
                }

                if (edittext9.getText().toString().equals("")) {
                    sel_minkarea="";
                    loption_uarea_min="0";
                } else {sel_minkarea = "&minsite="+edittext9.getText().toString();
                    loption_uarea_min = edittext9.getText().toString();
                }

                if (edittext10.getText().toString().equals("")) {
                    sel_maxkarea="";
                    loption_uarea_max="0";
                } else {sel_maxkarea = "&maxsite="+edittext10.getText().toString();
                    loption_uarea_max = edittext10.getText().toString();
                }

                options[12]=loption_price_min+"::"+loption_price_max;
                options[14]=loption_area_min+"::"+loption_area_max;
                options[15]=loption_uarea_min+"::"+loption_uarea_max;

                // The map screen opens only when Google Play services reports SUCCESS; otherwise a
                // toast explains that Play services or Maps is missing or outdated.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
                                {
                                    Intent mapintent =new Intent(this,SearchMapActivity.class);
                                    mapintent.putExtra("options",options);
                                    startActivity(mapintent);
                                } else
                                {
                                    Toast.makeText(context,"Ошибка: Не установлен Google Play или устаревшая версия, возможно не установлен Google Maps",3000).show();
                                }
                                break;
            // Login goes through LoginActivity, whose result returns as activity "LOGIN" in
            // onActivityResult. Logout runs the server call in the logout task, while the local
            // flag and the title change at once.
            case R.id.login1: Counter.sharedInstance().reportEvent("MAHS:Login");
                if (User_logged.equals("false"))
                        {
                            Intent intent3=new Intent(this,LoginActivity.class);
                            startActivityForResult(intent3,1);
                        } else {
                            new logout().execute();
                            LoginUtils.set_not_logged(this);
                            User_logged="false";
                            item.setTitle("Войти");
                        }
                break;
            // Lists the names of all SavedSearch rows in query order. Clicks, deletes and edits
            // later find their row by counting through the same unordered query, so all these
            // reads rely on the rows coming back in the same order.
            case R.id.SearchList: Counter.sharedInstance().reportEvent("MAHS:Search list");
                ArrayList<String> namelist=new ArrayList<String>();
                DbOpenHelper dbOpenHelper = new DbOpenHelper(this);
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                Cursor c = db.query("SavedSearch", null, null, null, null, null, null);
                if (c.moveToFirst()) {
                    int nameColIndex = c.getColumnIndex("name");

                    do {
                        namelist.add(c.getString(nameColIndex));
                    } while (c.moveToNext());
                }
                c.close();
                db.close();
                dialog1 = new Dialog(this);
                dialog1.setContentView(R.layout.save_search_list);
                dialog1.setTitle("Список запросов");
                // The name list becomes the adapter's array; an empty table shows an empty dialog.
                String [] namearray=namelist.toArray(new String[namelist.size()]);
                ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, namearray);
                ListView srlist=(ListView)dialog1.findViewById(R.id.listView);
                srlist.setAdapter(adapter);
                registerForContextMenu(srlist);
                srlist.setOnCreateContextMenuListener(this);
                // Finds the clicked row by counting to position i, takes its URL and its extra1
                // options (split on "||"), then picks the result screen from the URL's first two
                // parameters. A query starting deal_type=2&suburbian=yes opens
                // SearchResultHSActivity; deal_type=1 with offices=yes opens
                // SearchResultROActivity. A null extra1 falls back to the current options.
                srlist.setOnItemClickListener(new ListView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int i, long l) {
                        String [] opt_array;
                        String url_from_db="";
                        String opt_extra="";
                        DbOpenHelper dbOpenHelper = new DbOpenHelper(MainActivitySellHouse.this);
                        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                        Cursor c = db.query("SavedSearch", null, null, null, null, null, null);
                        int k=0;
                        if (c.moveToFirst()) {
                            int nameColIndex = c.getColumnIndex("name");
                            int urlColIndex = c.getColumnIndex("url");
                            int optColIndex = c.getColumnIndex("extra1");
                            do {
                                if (i==k) {
                                    url_from_db=c.getString(urlColIndex);
                                    opt_extra=c.getString(optColIndex);
                                }
                                k++;
                            } while (c.moveToNext());
                        }
                        c.close();
                        db.close();
                        dialog1.dismiss();
                        // The fixed URL prefix is removed and the query split on "&", so deal[0]
                        // and deal[1] are the first two parameters in the order Search wrote them.
                        String[] deal = url_from_db.replaceFirst("https?://www\\.cian\\.ru/cat\\.php\\?", "").split("&");
                                if (opt_extra!=null) {
                                    opt_array = opt_extra.split("\\|\\|");
                                }  else opt_array=options;
                                if (deal[0].equals("deal_type=1")) {
                                    if (!deal[1].equals("suburbian=yes") && !deal[1].equals("offices=yes")) {
                                        Intent intent = new Intent(MainActivitySellHouse.this, SearchResultActivity.class);
                                        intent.putExtra("ed_summ_url", url_from_db);
                                        intent.putExtra("options", opt_array);
                                        startActivity(intent);
                                    }
                                    if (deal[1].equals("suburbian=yes")) {
                                        Intent intent = new Intent(MainActivitySellHouse.this, SearchResultHRActivity.class);
                                        intent.putExtra("ed_summ_url", url_from_db);
                                        intent.putExtra("options", opt_array);
                                        startActivity(intent);
                                    }
                                    if (deal[1].equals("offices=yes")) {
                                        Intent intent = new Intent(MainActivitySellHouse.this, SearchResultROActivity.class);
                                        intent.putExtra("ed_summ_url", url_from_db);
                                        intent.putExtra("options", opt_array);
                                        startActivity(intent);
                                    }
                                }
                                if (deal[0].equals("deal_type=2")) {
                                    if (!deal[1].equals("suburbian=yes") && !deal[1].equals("offices=yes")) {
                                        Intent intent = new Intent(MainActivitySellHouse.this, SearchResultSFActivity2.class);
                                        intent.putExtra("ed_summ_url", url_from_db);
                                        intent.putExtra("options", opt_array);
                                        startActivity(intent);
                                    }
                                    if (deal[1].equals("suburbian=yes")) {
                                        Intent intent = new Intent(MainActivitySellHouse.this, SearchResultHSActivity.class);
                                        intent.putExtra("ed_summ_url", url_from_db);
                                        intent.putExtra("options", opt_array);
                                        startActivity(intent);
                                    }
                                    if (deal[1].equals("offices=yes")) {
                                        Intent intent = new Intent(MainActivitySellHouse.this, SearchResultSOActivity.class);
                                        intent.putExtra("ed_summ_url", url_from_db);
                                        intent.putExtra("options", opt_array);
                                        startActivity(intent);
                                    }
                                }

                    }
                });
                dialog1.show();
                break;
            // The chooser receives the current options, and its answer comes back as activity
            // "MA-SELECT".
            case R.id.polygon:
                Intent intentP=new Intent(this,MapAreaChooser.class);
                intentP.putExtra("options",options);
                startActivityForResult(intentP,1);
            break;
            // Favourites receive the cookie array and the login flag string as extras.
            case R.id.FavorList:
                Intent intent2=new Intent(this,FavoriteRentActivity.class);
                intent2.putExtra("cookie",login);
                intent2.putExtra("User_logged",User_logged);
                startActivity(intent2);
            break;
            case R.id.about:
                Counter.sharedInstance().reportEvent("MAHS:About");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setCancelable(false).setIcon(R.drawable.mountain_biking32)
                        .setMessage("v "+getResources().getString(R.string.appver)+" by Sample Dev. Спасибо Icons8(http://icons8.com) за предоставленные иконки.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
        }
        // Every handled case falls through to the superclass call, so the method returns whatever
        // it does.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the menu only for the saved-search list. Item ids equal the label index, and each
     * item gets its own click listener. Returning false from those listeners lets
     * onContextItemSelected run as well, and it just returns true.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId()==R.id.listView) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle("?");
            for (int i = 0; i < context_menu.length; i++) {
                menu.add(Menu.NONE, i, i, context_menu[i]);
            }

                menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Deletes the row at the long-pressed position, found by counting through the
                    // same query that filled the list, with column 0 used as _id. Dismissing the
                    // dialog means the list is rebuilt from the table the next time it opens.
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    int menuItemIndex = item.getItemId();
                    DbOpenHelper dbOpenHelper = new DbOpenHelper(MainActivitySellHouse.this);
                    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                    Cursor c = db.query("SavedSearch", null, null, null, null, null, null);
                    if (c.moveToFirst()) {
                        int k=0;
                        int nameColIndex = c.getColumnIndex("name");
                        int urlColIndex = c.getColumnIndex("url");
                        ContentValues cv = new ContentValues();
                        do {
                            if (k==info.position) {
                                String name_ = c.getString(nameColIndex);
                                String url_ = c.getString(urlColIndex);
                                String id_ = c.getString(0);
                                        db.delete("SavedSearch","_id = " + id_, null);
                            }
                            k++;
                        } while (c.moveToNext());
                    }
                    c.close();
                    db.close();
                    dialog1.dismiss();
                    return false;
                }
            });
                menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Reads the chosen row's extra1 into the extra1 field and, when present,
                        // splits it on "||" into options_loaded.
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        int menuItemIndex = item.getItemId();
                        DbOpenHelper dbOpenHelper = new DbOpenHelper(MainActivitySellHouse.this);
                        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                        Cursor c = db.query("SavedSearch", null, null, null, null, null, null);
                        if (c.moveToFirst()) {
                            int k=0;
                            int nameColIndex = c.getColumnIndex("name");
                            int urlColIndex = c.getColumnIndex("url");
                            int extra1ColIndex = c.getColumnIndex("extra1");
                            do {
                                if (k==info.position) {
                                    String name_ = c.getString(nameColIndex);
                                    String url_ = c.getString(urlColIndex);
                                    String id_ = c.getString(0);
                                    extra1 = c.getString(extra1ColIndex);
                                }
                                k++;
                            } while (c.moveToNext());
                        }
                        c.close();
                        db.close();
                        if (extra1 != null) {
                            options_loaded = extra1.split("\\|\\|");
                            for (int i=0;i<options_loaded.length;i++)
                            {
                            }
                            // Slots 0 and 1 choose the screen: deal 1 with category 1, 2 or 3 goes
                            // to navigation 0, 2 or 4, and deal 2 to 1, 3 or 5. Slot 31 is set to
                            // "TRUE" before the switch; navigation then starts that screen with
                            // options_loaded and finishes this one.
                            if (options_loaded[0].equals("1")) {
                                if (options_loaded[1].equals("1"))
                                        {
                                            options_loaded[31] = "TRUE";
                                            actionBar.setSelectedNavigationItem(0);
                                        }
                                if (options_loaded[1].equals("2"))
                                        {
                                            options_loaded[31] = "TRUE";
                                            actionBar.setSelectedNavigationItem(2);
                                        }
                                        if (options_loaded[1].equals("3"))
                                        {
                                            options_loaded[31] = "TRUE";
                                            actionBar.setSelectedNavigationItem(4);
                                        }
                            }
                            if (options_loaded[0].equals("2"))  {
                                        if (options_loaded[1].equals("1"))
                                        {
                                            options_loaded[31] = "TRUE";
                                            actionBar.setSelectedNavigationItem(1);
                                        }
                                        // For this screen's own deal and category the options are
                                        // applied in place. The region is selected with
                                        // spinner_flag set first so nothing is cleared,
                                        // ClearOptions empties the widgets, Utils.loadOpt receives
                                        // the loaded and current arrays, and LoadOptions follows a
                                        // second later.
                                        if (options_loaded[1].equals("2"))
                                        {
                                            options_loaded[31] = "TRUE";
                                            if (!options_loaded[2].equals("NULL")) {
                                                int obl_id_int = Integer.parseInt(options_loaded[2]);
                                                spinner_flag=obl_id_int;
                                                spinner.setSelection(obl_id_int);
                                            }
                                            ClearOptions();
                                            Utils.loadOpt(options_loaded,options);
                                            OptionsHandler.sendMessageDelayed(OptionsHandler.obtainMessage(0), 1000);
                                        }
                                        if (options_loaded[1].equals("3")){
                                            options_loaded[31] = "TRUE";
                                            actionBar.setSelectedNavigationItem(5);
                                        }
                            }
                        } else {
                            // Without extra1 the row holds only a URL and cannot refill the form,
                            // so the user gets a toast instead.
                            Toast toast = Toast.makeText(context,
                                    "Редактирование доступно только для запросов сохраненных начиная с версии 0.8.6.", 1000);
                            toast.show();
                        }
                        dialog1.dismiss();
                        return false;
                    }
                });
        }
    }

    /**
     * The real work for both items happens in their own click listeners set in
     * onCreateContextMenu; this only consumes the event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int menuItemIndex = item.getItemId();
        final String menuItemName = context_menu[menuItemIndex];
        return true;
    }

    /**
     * Rebuilds the building-type fragment from the checked flags. Checking positions 0 and 3 gives
     * "&object_type[0]=1&object_type[1]=3" and options[5] = "0::3::".
     */
    @Override
    public void onItemsSelected(boolean[] selected, String text, String mark){
        if (mark.equals("build")) {
            sel_choose_build.clear();
            int key=0;
            String b_house = "";
            for (int j = 0; j < selected.length; j++) {
                if (selected[j]) {
                    // key counts only checked items, so parameter indexes stay dense from 0. The
                    // codes follow the positions except that positions 2 and 3 send 4 and 3.
                    if (j == 0) { sel_choose_build.add("&object_type[" + (key) + "]=1");key++;}
                    if (j == 1) { sel_choose_build.add("&object_type[" + (key) + "]=2");key++;}
                    if (j == 2) { sel_choose_build.add("&object_type[" + (key) + "]=4");key++;}
                    if (j == 3) { sel_choose_build.add("&object_type[" + (key) + "]=3");key++;}
                    b_house = b_house + j + "::";
                }
            }
            // options[5] keeps picker positions, not the object_type codes, because checkItems
            // later re-checks by position.
            options[5] = b_house;
            StringBuilder sb;
            sb = new StringBuilder();
            for (String s : sel_choose_build) {
                sb.append(s);
            }
            sel_choose_build_final = sb.toString();
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the options array, the settlement and street lists and the region position that
     * onCreate restores, plus options_loaded.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("NPs",NPs);
        outState.putParcelableArrayList("STR",STR);
        outState.putInt("spinner_flag",spinner_flag);
        outState.putStringArray("options_loaded",options_loaded);
        outState.putStringArray("options",options);
    }

    /**
     * Results are told apart by their "activity" extra rather than requestCode, since the login
     * and polygon requests both use 1. A null intent, as from an activity closed without a result,
     * changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        if(data!=null) {
            // Replaces NPs with the returned list and rebinds the settlement picker with the
            // returned region id.
            if (data.getStringExtra("activity").equals("NP-SELECT")) {
                String np_id = NPs.size()==1 ? NPs.get(0).id : "";
                if (data.getStringExtra("obl_id").equals("1")) {
                    NPs = data.getParcelableArrayListExtra("selNP");
                    multiSpinner4.setItems(NPs, "NP", "1", "cities", "Населенный пункт");
                }
                if (data.getStringExtra("obl_id").equals("10")) {
                    NPs = data.getParcelableArrayListExtra("selNP");
                    multiSpinner4.setItems(NPs, "NP", "10", "cities", "Населенный пункт");
                }

                if (data.getStringExtra("obl_id").equals("2")) {
                    NPs = data.getParcelableArrayListExtra("selNP");
                    multiSpinner4.setItems(NPs, "NP", "2", "cities", "Населенный пункт");
                }

                if (data.getStringExtra("obl_id").equals("15")) {
                    NPs = data.getParcelableArrayListExtra("selNP");
                    multiSpinner4.setItems(NPs, "NP", "15", "cities", "Населенный пункт");
                }

                if (data.getStringExtra("obl_id").equals("43")) {
                    NPs = data.getParcelableArrayListExtra("selNP");
                    multiSpinner4.setItems(NPs,"NP","43","cities","Населенный пункт");
                } else {
                    NPs = data.getParcelableArrayListExtra("selNP");
                    multiSpinner4.setItems(NPs, "NP", data.getStringExtra("obl_id"), "cities", "Населенный пункт");
                }

                // With exactly one settlement, the street picker is enabled and bound to that
                // settlement's id. Any other count clears the streets and disables the picker.
                if (NPs.size()==1) {
                        if (!NPs.get(0).id.equals(np_id)) STR.clear();
                        String cityid;
                        for (int j = 0; j < NPs.size(); j++) {
                            NasPunkt CNP=NPs.get(j);
                            cityid=CNP.id;
                            multiSpinner5.setEnabled(true);
                            multiSpinner5.setItems(STR,"STR",cityid,"streets","Улица");
                        }
                            } else
                            { STR.clear();
                                multiSpinner5.setEnabled(false);
                            }
            }
            // Replaces STR with the returned list. The obl_id extra is passed where a settlement
            // id goes elsewhere, and the picker stays enabled.
            if (data.getStringExtra("activity").equals("STR-SELECT")) {
                STR = data.getParcelableArrayListExtra("selNP");
                String cityid=data.getStringExtra("obl_id");
                multiSpinner5.setEnabled(true);
                multiSpinner5.setItems(STR,"STR",cityid,"streets","Улица");
            }
            // A successful login stores the returned cookie array, sets the flag and switches the
            // item to "log out".
            if (data.getStringExtra("activity").equals("LOGIN")) {
                login = data.getStringArrayExtra("login");
                User_logged="true";
                (menu.findItem(R.id.login1)).setTitle("Разлогиниться");

            }
            // The chooser returns "NULL" for no selection, which restores the default title.
            // Otherwise the title shows how many areas were split on "POLYGON".
            if (data.getStringExtra("activity").equals("MA-SELECT")) {
                polygons=data.getStringExtra("polygons");
                options[27]=polygons;
                if (!options[27].equals("NULL")) {
                    String option_temp[]=options[27].split("POLYGON");
                    if (option_temp.length>0) {
                        MenuItem item = menu.findItem(R.id.polygon);
                        item.setTitle("Выделено областей: "+option_temp.length);
                    }
                } else
                {
                            (menu.findItem(R.id.polygon)).setTitle("Выбрать область на карте");
                }
            }
        } //если запрос в Интент не пустой
    }

    /**
     * Runs LoginUtils.try_logout with the current cookie off the UI thread; the result is not
     * used.
     */
    class logout extends AsyncTask<Void, Void, Void>  {
        protected void onPreExecute(){
            super.onPreExecute();

        }
        @Override
        protected Void doInBackground(Void... params) {
            LoginUtils.try_logout(login);
            return null;
        }

        protected void onPostExecute(Void result){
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
     * Asks the server whether the stored cookie still has a session. A "false" answer flips
     * User_logged in the background, and onPostExecute on the UI thread clears the stored login
     * and retitles the item.
     */
    class login_status extends AsyncTask<Void, Void, Void>  {
        protected void onPreExecute(){
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            if (User_logged.equals("true"))
            {
                if(LoginUtils.is_loged(login,LoginUtils.get_id(MainActivitySellHouse.this)).equals("false"))
                {
                    User_logged="false";
                }
            }
            return null;
        }

        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            if (User_logged.equals("false"))
            {
                LoginUtils.set_not_logged(MainActivitySellHouse.this);
                invalidateOptionsMenu();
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
     * Each other category opens its own activity with options_loaded, without animation, and
     * finishes this one so it does not stay behind. Position 3, this screen, does nothing.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        if (position==1) {
            Intent intent2 = new Intent(this, MainActivitySellFlat.class);
            intent2.putExtra("options_loaded", options_loaded);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent2);
            overridePendingTransition(0, 0);
            finish();
        }
        if (position==0) {
            Intent intent2 = new Intent(this, MainActivity.class);
            intent2.putExtra("options_loaded", options_loaded);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent2);
            overridePendingTransition(0, 0);
            finish();
        }
        if (position==2) {
            Intent intent2 = new Intent(this, MainActivityRentHouse.class);
            intent2.putExtra("options_loaded", options_loaded);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent2);
            overridePendingTransition(0, 0);
            finish();
        }
        if (position==4) {
            Intent intent2 = new Intent(this, MainActivityRentOffice.class);
            intent2.putExtra("options_loaded", options_loaded);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent2);
            overridePendingTransition(0, 0);
            finish();
        }
        if (position==5) {
            Intent intent2 = new Intent(this, MainActivitySellOffice.class);
            intent2.putExtra("options_loaded", options_loaded);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent2);
            overridePendingTransition(0, 0);
            finish();
        }

        return false;
    }

    /**
     * Lifecycle calls are forwarded to the Counter SDK together with onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Counter.sharedInstance().onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Counter.sharedInstance().onPauseActivity(this);
    }

    /**
     * Records the selected navigation index through LoginUtils.wr_main_tab before the default back
     * handling runs.
     */
    public void onBackPressed() {
        int tabNum = getActionBar().getSelectedNavigationIndex();
        LoginUtils.wr_main_tab(this,tabNum);
        super.onBackPressed();
    }

}
