/*
 * Runs the house-and-plot rental search form. Each spinner, the building-type multi-select, the
 * city and street pickers and the distance, price and area fields write a query-string fragment
 * into a sel_ field, and the Search action joins those fragments into one search URL. Each choice
 * is also stored as text in the 32-slot options array, so LoadOptions can rebuild the same form
 * from a saved search, a sibling screen or a restored state. Picker, login and map-area screens
 * report back through onActivityResult, tagged by an "activity" extra. The action-bar dropdown
 * swaps to sibling search screens, and two AsyncTasks check or end the login session off the main
 * thread.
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
 * Receives building-type picks through MultiSpinnerListener and dropdown changes through
 * OnNavigationListener; in the dropdown, item 2 is this screen.
 */
public class MainActivityRentHouse extends Activity implements MultiSpinner.MultiSpinnerListener,ActionBar.OnNavigationListener{
	Spinner spinner, spinner3, spinner4, spinner5, spinner6;
	ImageView imageView6, imageView7, imageView8, imageView12;
	RelativeLayout layout1;
	TextView textView, textView2, edittext, edittext2, edittext3, edittext4, edittext7, edittext8, edittext9, edittext10;
	MultiSpinner multiSpinner;
	CustomSpinner multiSpinner4;
	CustomSpinner multiSpinner5;
	public Dialog dialog1;
	public String sel_reg_id = "";
	public String sel_city_id = "";
	public String sel_time_id = "";
	/**
	 * Has no leading "&" because it comes right after the "?" in summ_url; every other fragment is
	 * either empty or starts with "&".
	 */
	public String sel_deal_id = "deal_type=1";
	public String sel_long_id = "";
	/**
	 * Fixed category token; the saved-search click handler looks for this same "suburbian=yes" in
	 * the second query part to pick SearchResultHRActivity.
	 */
	public String sel_objects = "&suburbian=yes";
	String sel_dist_id = "";
	public String sel_dist_min = "";
	public String sel_street_id = "";
	public String sel_dist_max = "";
	public String sel_price_min = "";
	public String sel_price_max = "";
	public String sel_price_curr = "";
	/**
	 * Default query only; the Search action rebuilds it in full each time.
	 */
	public String summ_url = "deal_type=1&obl_id=1&city[0]=1";
	public String sel_set_foto = "";
	/**
	 * Login state is kept as the strings "true"/"false" and compared with equals, not as a
	 * boolean.
	 */
	String User_logged = "false";
	String login[];
	String sel_commision = "";
	String sel_wm = "";
	String selected_view = "rent_flat";
	String sel_minkarea = "";
	String sel_maxkarea = "";
	String sel_minlarea = "";
	String sel_maxlarea = "";
	String sel_minarea = "";
	String sel_maxarea = "";
	String sel_polygon = "";
	String polygons = "";
	/**
	 * Tracks which label the extended-search toggle shows, separately from the actual visibility
	 * of layout1.
	 */
	String isVisible = "false";
	List<String> sel_choose_city = new ArrayList<String>();
	List<String> sel_choose_street = new ArrayList<String>();
	List<String> sel_choose_build = new ArrayList<String>();
	List<String> sel_build = new ArrayList<String>();
	String sel_choose_build_final = "";
	private Menu menu;
	/**
	 * Region spinner position handled last; when a new position differs from it, the city, street,
	 * building-type and polygon state is reset.
	 */
	int spinner_flag;
	/**
	 * Slot layout as used here: 0 and 1 identify the screen ("1","2" for this one), 2 region
	 * position, 3 and 4 cities and streets as "id::name,," pairs, 5 duration, 11 photo, 13
	 * commission and 28 time spinner positions, 6 building indices "j::", 10/12/14/15
	 * distance/price/area/plot as "min::max", 27 polygons, 31 "TRUE" when a loaded set is ready to
	 * apply; "NULL" marks an unset slot.
	 */
	String[] options = new String[32];
	/**
	 * Set received from an intent or a saved search; handed on unchanged to a sibling screen when
	 * the dropdown switches.
	 */
	String[] options_loaded = new String[32];
	String extra1 = "";
	
	/**
	 * Chosen localities and streets; they feed multiSpinner4 and multiSpinner5 and are serialized
	 * into options[3] and options[4] on search.
	 */
	ArrayList<NasPunkt> NPs = new ArrayList<NasPunkt>();
	ArrayList<NasPunkt> STR = new ArrayList<NasPunkt>();
	
	/**
	 * The array index of each label becomes its context-menu item id: 0 deletes, 1 edits.
	 */
	public String context_menu[] = {"Удалить","Редактировать"};
	final Context context = this;
	 /**
	  * Created with the activity on the main thread, so the delayed message runs LoadOptions on
	  * the UI thread after spinner selections have settled.
	  */
	 private Handler OptionsHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	LoadOptions(options_loaded);
		    }
	 };
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_rent_house);
		// Reports the screen-open event to the metrics counter; the other actions report their own
		// events the same way.
		Counter.sharedInstance().reportEvent("MAHR:Open");
		
		for(int i=0; i < options.length; i++) options[i]="NULL";  //Cookies Init
		for(int i=0; i < options_loaded.length; i++) options_loaded[i]="NULL";
		// These two slots identify this screen; an incoming options_loaded set is applied only
		// when its slots 0 and 1 match them.
		options[0]="1";
		options[1]="2";

		// The title is hidden so the dropdown takes its place; the order of dropdownValues gives
		// the positions that onNavigationItemSelected switches on.
		actionBar = getActionBar();
	    actionBar.setDisplayShowTitleEnabled(false); 
	    actionBar.setNavigationMode(actionBar.NAVIGATION_MODE_LIST);
	    String[] dropdownValues = {"Квартиры - Аренда","Квартиры - Продажа","Дома, участки - Аренда","Дома,участки - Продажа","Офисы - Аренда","Офисы - Продажа"};
	    ArrayAdapter<String> aSpinner = new ArrayAdapter<String>(actionBar.getThemedContext(), android.R.layout.simple_spinner_item, android.R.id.text1, dropdownValues);
	    aSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
	    actionBar.setListNavigationCallbacks(aSpinner,this); 
	    // Selecting position 2 fires onNavigationItemSelected(2), which has no branch for it, so
	    // this activity stays open.
	    actionBar.setSelectedNavigationItem(2);
		
		String[] sel_build_type = { "Дом", "Часть дома", "Таунхаус", "Участок" };
		String[] ss = {"Не важно", "Да", "Нет"}; 
		String[] sel_comm = {"Любая комиссия", "Эксклюзивная комиссия", "Без комиссии"};
		String[] sel_foto = { "Можно без фото", "С фото", "Без фото" };
		String[] ss1 = { "Не важно", "По карте пешком(мин.)",
			        "По карте транспортом(мин.)" };
		String[] sel_recent = { "За любую дату", "за сегодня", "за 5 мин.", "за 10 мин.", "за 15 мин.", "за 20 мин.", "за 30 мин.", "за 1 час", "за 2 часа", "за 3 часа", "за 4 часа", "за 5 часов", "за 6 часов", "за 12 часов", "за 18 часов", "за сутки", "за 36 часов", "за 2 дня", "за 3 дня", "за 5 дней", "за 10 дней", "за месяц" };
		String sel_long[] = {"Любой срок", "Посуточно", "От месяца и более", "несколько месяцев", "Длительный срок" };
		
		 // Parallel arrays indexed by the region spinner position; for positions above 5 the
		 // region id is read from sel_regid.
		 String[] sel_reg = getResources().getStringArray(R.array.str_array_cities);
		 String[] sel_regid =  getResources().getStringArray(R.array.str_array_cities_id);
        
		// The order of this list matters: onItemsSelected maps index 0..3 to object_type codes 1,
		// 2, 4, 3.
		sel_build = new ArrayList<String>(Arrays.asList(sel_build_type));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spin, sel_reg);
		
		 ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, R.layout.spin, sel_recent);
		ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(this, R.layout.spin, sel_foto);
		ArrayAdapter<String> adapter6 = new ArrayAdapter<String>(this, R.layout.spin, sel_comm);
		ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this, R.layout.spin, sel_long);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setAdapter(adapter);
		
		spinner3 = (Spinner) findViewById(R.id.spinner3);
		spinner3.setAdapter(adapter3);
		
		spinner4 = (Spinner) findViewById(R.id.spinner4);
		spinner4.setAdapter(adapter4);
		
		spinner5 = (Spinner) findViewById(R.id.spinner5);
		spinner5.setAdapter(adapter5);
		
		spinner6 = (Spinner) findViewById(R.id.spinner6);
		spinner6.setAdapter(adapter6);
		
		imageView6 = (ImageView) findViewById(R.id.imageView6);
		imageView7 = (ImageView) findViewById(R.id.imageView7);
		imageView8 = (ImageView) findViewById(R.id.imageView8);
		imageView12 = (ImageView) findViewById(R.id.imageView12);
		layout1 = (RelativeLayout) findViewById(R.id.layout1);
		textView = (TextView) findViewById(R.id.label);
		textView2 = (TextView) findViewById(R.id.textView2);
		multiSpinner = (MultiSpinner) findViewById(R.id.multi_spin);
		// The "build" mark is the tag onItemsSelected checks before handling the callback.
		multiSpinner.setItems(sel_build, "Тип", "build", MainActivityRentHouse.this);
		
		multiSpinner4 = (CustomSpinner) findViewById(R.id.multi_spin4);
		multiSpinner5 = (CustomSpinner) findViewById(R.id.multi_spin5);
		// The street picker stays disabled until exactly one locality is chosen.
		multiSpinner5.setEnabled(false);
		edittext2 = (TextView) findViewById(R.id.editText2);
		edittext = (TextView) findViewById(R.id.editText);
		edittext3 = (TextView) findViewById(R.id.editText3);
		edittext4 = (TextView) findViewById(R.id.editText4);
		edittext7 = (TextView) findViewById(R.id.editText7);
		edittext8 = (TextView) findViewById(R.id.editText8);
		edittext9 = (TextView) findViewById(R.id.editText9);
		edittext10 = (TextView) findViewById(R.id.editText10);
		
		// With a stored login, the cookie is loaded and login_status checks the session in the
		// background; it may switch the screen back to logged out.
		if(LoginUtils.login_state(MainActivityRentHouse.this).equals("true")) {
			User_logged = "true";
		    login = LoginUtils.get_cookie(MainActivityRentHouse.this);
		    new login_status().execute();
		}
		
		// After recreation, options, both lists and spinner_flag come back before the listeners
		// are attached, and the pickers are refilled from the restored lists. The spinners of the
		// collapsed panel fire no listener when restored, so they are selected again from options
		// once the screen is up.
		if (savedInstanceState != null){
			options = savedInstanceState.getStringArray("options");
			polygons = options[27];
			STR = savedInstanceState.getParcelableArrayList("STR");
			NPs = savedInstanceState.getParcelableArrayList("NPs");
			spinner_flag = savedInstanceState.getInt("spinner_flag");
			multiSpinner4.setItems(NPs, "NP", "1", "cities", "Населенный пункт");
			multiSpinner5.setItems(STR, "STR", "1", "streets", "Улица");
			OptionsHandler.post(new Runnable() {
				public void run() {
					if(!options[28].equals("NULL")) spinner3.setSelection(Integer.parseInt(options[28]));
					if(!options[11].equals("NULL")) spinner5.setSelection(Integer.parseInt(options[11]));
					if(!options[13].equals("NULL")) spinner6.setSelection(Integer.parseInt(options[13]));
				}
			});
		}
		// The extended-search panel always starts hidden, even after recreation.
		layout1.setVisibility(View.GONE);
		
  	  if (savedInstanceState == null) {
  		  Intent intent = getIntent();
      	  options_loaded = intent.getStringArrayExtra("options_loaded");
      	  // A set from the intent is used only when it is marked "TRUE" in slot 31 and slots 0 and
      	  // 1 match this screen; otherwise the form keeps its defaults.
      	  if(options_loaded != null && options_loaded.length > 30 && options_loaded[31].equals("TRUE") && options_loaded[0].equals("1") && options_loaded[1].equals("2")) {
      		  // Copies every slot, so a later Search from this form also carries the loaded values
      		  // it does not display.
      		  for(int i=0; i < options_loaded.length; i++) {
      			  options[i]=options_loaded[i];
      		  }
      		  if(!options_loaded[2].equals("NULL")) {
				   // Setting spinner_flag to the same position before setSelection makes the
				   // region listener treat it as no change, so it does not clear the loaded
				   // cities, streets, building types and polygons.
				   int obl_id_int = Integer.parseInt(options_loaded[2]);
				   spinner_flag = obl_id_int;
				   spinner.setSelection(obl_id_int);
			   }
      		  // The one-second delay lets the selection callbacks triggered by setSelection run
      		  // first, so their setItems calls do not overwrite what LoadOptions fills in.
      		  OptionsHandler.sendMessageDelayed(OptionsHandler.obtainMessage(0), 1000);
      	  }
        }
		
		// Positions 0 to 5 use fixed obl_id values and positions above 5 use sel_regid; only 0 and
		// 1 add a default city fragment (position 1 gives "&obl_id=10&city[0]=11622"). Every
		// branch clears the dependent state only on a real region change, then rebinds both
		// pickers with the region id.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                
            	options[2]=""+position;
            	
            	if(position == 0) {
            		sel_reg_id = "&obl_id=1";
            		sel_city_id = "&city[0]=1";
            		if(spinner_flag != position) {
            			options[6]="NULL";
            			options[27]="NULL";
            			NPs.clear();
            			STR.clear();
            		}
            		multiSpinner4.setItems(NPs, "NP", "1", "cities", "Населенный пункт");
            		multiSpinner5.setItems(STR, "STR", "1", "streets", "Улица");
            		// The street picker works inside one locality, so it stays enabled only when
            		// exactly one is chosen.
            		if(NPs.size() != 1) multiSpinner5.setEnabled(false);
            	}
            	if(position == 2) {
            		sel_reg_id = "&obl_id=2";
            		sel_city_id = "";
            		if(spinner_flag != position) {
            			options[6]="NULL";
            			options[27]="NULL";
            			NPs.clear();
            			STR.clear();
            		}
            		multiSpinner4.setItems(NPs, "NP", "2", "cities", "Населенный пункт");
            		multiSpinner5.setItems(STR, "STR", "2", "streets", "Улица");
            		if(NPs.size() != 1) multiSpinner5.setEnabled(false);
            	}
            	if(position == 1) {
            		sel_reg_id = "&obl_id=10";
            		sel_city_id = "&city[0]=11622";
            		if(spinner_flag != position) {
            			options[6]="NULL";
            			options[27]="NULL";
            			NPs.clear();
            			STR.clear();
            		}
            		multiSpinner4.setItems(NPs, "NP", "10", "cities", "Населенный пункт");
            		multiSpinner5.setItems(STR, "STR", "10", "streets", "Улица");
            		if(NPs.size() != 1) multiSpinner5.setEnabled(false);
            	}
            	if(position == 3) {
            		sel_reg_id = "&obl_id=11";
            		sel_city_id = "";
            		if(spinner_flag != position) {
            			options[6]="NULL";
            			options[27]="NULL";
            			NPs.clear();
            			STR.clear();
            		}
            		multiSpinner4.setItems(NPs, "NP", "11", "cities", "Населенный пункт");
            		multiSpinner5.setItems(STR, "STR", "11", "streets", "Улица");
            		if(NPs.size() != 1) multiSpinner5.setEnabled(false);
            	}
            	if(position == 4) {
            		sel_reg_id = "&obl_id=15";
            		sel_city_id = "";
            		if(spinner_flag != position) {
            			options[6]="NULL";
            			options[27]="NULL";
            			NPs.clear();
            			STR.clear();
            		}
            		multiSpinner4.setItems(NPs, "NP", "15", "cities", "Населенный пункт");
            		multiSpinner5.setItems(STR, "STR", "15", "streets", "Улица");
            		if(NPs.size() != 1) multiSpinner5.setEnabled(false);
            	}
            	if(position == 5) {
            		sel_reg_id = "&obl_id=43";
            		sel_city_id = "";
            		if(spinner_flag != position) {
            			options[6]="NULL";
            			options[27]="NULL";
            			NPs.clear();
            			STR.clear();
            		}
            		multiSpinner4.setItems(NPs, "NP", "43", "cities", "Населенный пункт");
            		multiSpinner5.setItems(STR, "STR", "43", "streets", "Улица");
            		if(NPs.size() != 1) multiSpinner5.setEnabled(false);
            	}
            	if(position > 5) {
            		sel_reg_id = "&obl_id=" + sel_regid[position];
            		sel_city_id = "";
            		if(spinner_flag != position) {
            			options[6]="NULL";
            			options[27]="NULL";
            			NPs.clear();
            			STR.clear();
            		}
            		multiSpinner4.setItems(NPs, "NP", sel_regid[position], "cities", "Населенный пункт");
            		multiSpinner5.setItems(STR, "STR", sel_regid[position], "streets", "Улица");
            		if(NPs.size() != 1) multiSpinner5.setEnabled(false);
            	}
            	// After recreation with the region unchanged, the building-type checks are
            	// restored from options[6]; this relies on the "::" format written by
            	// onItemsSelected. One chosen locality gets its street picker back.
            	if(savedInstanceState != null){
            		if(spinner_flag == position)
            		{
            			if(options[6].length() > 0 && !options[6].equals("NULL"))
            			{
            				String[] metr = options[6].split("::");
            				multiSpinner.checkItems(metr);
            			}
            			if(NPs.size() == 1) {
            				multiSpinner5.setEnabled(true);
            				multiSpinner5.setItems(STR, "STR", NPs.get(0).id, "streets", "Улица");
            			}
            		}
            	} 
            	// On a region change, the polygon menu title is reset; this needs
            	// onCreateOptionsMenu to have already stored menu.
            	if(spinner_flag != position) {
            		options[27]="NULL";
            		polygons = "";
            		if(options[27].equals("NULL")) menu.findItem(R.id.polygon).setTitle("Выбрать область на карте");
            	}
            	// Recorded after all branches, so the next callback can tell whether the region
            	// really changed.
            	spinner_flag = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Values are seconds that match the labels, such as position 7, "1 hour", giving 3600.
        // Position 0 leaves out the parameter and position 1 ("today") sends -2. The position is
        // also stored in options[28].
        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	options[28]=""+position;
            	if(position == 0) sel_time_id = "";
            	if(position == 1) sel_time_id = "&totime=-2";
            	if(position == 2) sel_time_id = "&totime=300";
            	if(position == 3) sel_time_id = "&totime=600";	
            	if(position == 4) sel_time_id = "&totime=900";
            	if(position == 5) sel_time_id = "&totime=1200";
            	if(position == 6) sel_time_id = "&totime=1800";
            	if(position == 7) sel_time_id = "&totime=3600";
            	if(position == 8) sel_time_id = "&totime=7200";
            	if(position == 9) sel_time_id = "&totime=10800";
            	if(position == 10) sel_time_id = "&totime=14400";
            	if(position == 11) sel_time_id = "&totime=18000";
            	if(position == 12) sel_time_id = "&totime=21600";
            	if(position == 13) sel_time_id = "&totime=43200";
            	if(position == 14) sel_time_id = "&totime=64800";
            	if(position == 15) sel_time_id = "&totime=86400";
            	if(position == 16) sel_time_id = "&totime=129600";
            	if(position == 17) sel_time_id = "&totime=172800";
            	if(position == 18) sel_time_id = "&totime=259200";
            	if(position == 19) sel_time_id = "&totime=432200";
            	if(position == 20) sel_time_id = "&totime=864000";
            	if(position == 21) sel_time_id = "&totime=2592000";
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // The type codes do not follow list order: position 2 sends type=4 and position 3 sends
        // type=3; the position itself goes into options[5] for LoadOptions.
        spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	options[5]=""+position;
            	if(position == 0) sel_long_id = "";
            	if(position == 1) sel_long_id = "&type=2";
            	if(position == 2) sel_long_id = "&type=4";
            	if(position == 3) sel_long_id = "&type=3";
            	if(position == 4) sel_long_id = "&type=-2";
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // Position 1 sends wp=1 and position 2 sends wp=-1; position 0 sends no filter.
        spinner5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	options[11]=""+position;
            	if(position == 0) sel_set_foto = "";
            	if(position == 1) sel_set_foto = "&wp=1";
            	if(position == 2) sel_set_foto = "&wp=-1";
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });     
        
        // Position 1 sends zerocom=1 and position 2 sends zerocom=-1; the position is saved in
        // options[13].
        spinner6.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	options[13]=""+position;
            	if(position == 0) sel_commision = "";
            	if(position == 1) sel_commision = "&zerocom=1";
            	if(position == 2) sel_commision = "&zerocom=-1";
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
	}
	/**
	 * Assigned in onCreate; the saved-search edit handler uses it to jump to another screen's
	 * dropdown entry.
	 */
	ActionBar  actionBar;

    
    /**
     * The View parameter lets this bind as a click handler. isShown is read before visibility
     * changes, so a shown panel slides up and hides, and a hidden one slides down and shows; the
     * label follows the flipped isVisible flag.
     */
    public void toggle_contents(View v){
    	if(isVisible.equals("false")) {
    		isVisible="true";
    	}
    	else {
    		isVisible="false";
    	}
        if(layout1.isShown()){
            slide_up(this,layout1);
            layout1.setVisibility(View.GONE);
        }
        else {
            slide_down(this,layout1);
            layout1.setVisibility(View.VISIBLE);
        }
        if(isVisible.equals("true")) {
    		textView2.setText("<< Меньше параметров");
    	}
    	else {
    		textView2.setText("Расширенный поиск >>");
    	}
      }
    /**
     * Applies an options set to the widgets. The region slot is turned back into an obl_id with
     * the same mapping the region listener uses (position 1 gives "10"). Slots 2 to 15 are read
     * directly, so opt needs at least 16 entries, and those slots must not be null.
     */
    public void LoadOptions(String[] opt){
    	String obl_id = "";
    	if(!opt[2].equals("NULL")) {
    	   int obl_id_int = Integer.parseInt(opt[2]);
    	   spinner_flag = obl_id_int;
    	   if(obl_id_int==0) obl_id = "1";
    	   if(obl_id_int==1) obl_id = "10";
    	   if(obl_id_int==2) obl_id = "2";
    	   if(obl_id_int==3) obl_id = "11";
    	   if(obl_id_int==4) obl_id = "15";
    	   if(obl_id_int==5) obl_id = "43";
    	   if(obl_id_int>5) obl_id = getResources().getStringArray(R.array.str_array_cities_id)[obl_id_int];
    	}	
    	// Spinner slots hold positions as decimal text; Integer.parseInt throws on anything else,
    	// so only "NULL" is skipped.
    	for(int i=0; i < opt.length; i++) {
    		if(i==3 && opt[i].length() > 0) {
    		}
    		if(i==5 && !opt[i].equals("NULL") ) {
    			spinner4.setSelection(Integer.parseInt(opt[i]));
    		}
    		if(i==11 && !opt[i].equals("NULL") ) {
    			spinner5.setSelection(Integer.parseInt(opt[i]));
    		}
    		if(i==13 && !opt[i].equals("NULL") ) {
    			spinner6.setSelection(Integer.parseInt(opt[i]));
    		}
    		if(i==28 && !opt[i].equals("NULL") ) spinner3.setSelection(Integer.parseInt(opt[i]));
    		// Polygons go to three places: polygons for Search, options for saving, and
    		// options_loaded so a sibling screen receives them too.
    		if(i==27 && !opt[i].equals("NULL")) {
    			polygons = opt[i];
    				options[27] = opt[i];
    				options_loaded[27] = options[27];
    				menu.findItem(R.id.polygon).setTitle("Выделено областей: " + opt[i].split("POLYGON").length);
    		}
    		else if(i==27) menu.findItem(R.id.polygon).setTitle("Выбрать область на карте");
    	}
    	// Example: "5::Name,,7::Other,," splits into two entries (String.split drops the trailing
    	// empty one), giving NasPunkt(0,"5","Name","Name") and NasPunkt(1,"7","Other","Other");
    	// each entry needs both the id and the name part.
    	if(opt[3].length() > 0) {
			NPs.clear();
    		String[] NPl = opt[3].split(",,");
    		for(int j=0; j < NPl.length; j++){
    			String[] NPL = NPl[j].split("::");
    			NPs.add(new NasPunkt(j, NPL[0], NPL[1], NPL[1]));
    		}
    		multiSpinner4.setItems(NPs, "NP", obl_id, "cities", "Населенный пункт");
    	}
    	// Streets are restored only when exactly one locality is loaded, because the street picker
    	// is bound to that locality's id; the picker is enabled then, with or without saved streets.
    	if(NPs.size() == 1) {
    		if(opt[4].length() > 0) {
			STR.clear();
    		String[] STRl = opt[4].split(",,");
    		for(int j=0; j < STRl.length; j++){
    			String[] STRL = STRl[j].split("::");
    			STR.add(new NasPunkt(j, STRL[0], STRL[1], STRL[1]));
    		}
    		}
    		NasPunkt CNP = NPs.get(0);
    		multiSpinner5.setEnabled(true);
			multiSpinner5.setItems(STR, "STR", CNP.id, "streets", "Улица");
    	}
    	// Example: "0::2::" gives ["0","2"], so the first and third building types are checked.
    	if(opt[6].length() > 0 && !opt[6].equals("NULL")) {
    		String[] metr = opt[6].split("::");
    		multiSpinner.checkItems(metr);
    	}
    	// Each pair is "min::max" with "0" for blank; "0::30" fills only the max-distance field,
    	// and a "0" never overwrites existing text.
    	if(opt[10].length() > 0 && !opt[10].equals("NULL")) {
    		String[] metr = opt[10].split("::");
    		if(!metr[0].equals("0")) edittext2.setText(metr[0]);
    		if(!metr[1].equals("0")) edittext.setText(metr[1]);
    	}
    	if(opt[12].length() > 0 && !opt[12].equals("NULL")) {
    		String[] metr = opt[12].split("::");
    		if(!metr[0].equals("0")) edittext3.setText(metr[0]);
    		if(!metr[1].equals("0")) edittext4.setText(metr[1]);
    	}
    	if(opt[14].length() > 0 && !opt[14].equals("NULL")) {
    		String[] metr = opt[14].split("::");
    		if(!metr[0].equals("0")) edittext7.setText(metr[0]);
    		if(!metr[1].equals("0")) edittext8.setText(metr[1]);
    	}
    	if(opt[15].length() > 0 && !opt[15].equals("NULL")) {
    		String[] metr = opt[15].split("::");
    		if(!metr[0].equals("0")) edittext9.setText(metr[0]);
    		if(!metr[1].equals("0")) edittext10.setText(metr[1]);
    	}
    }
    /**
     * Resets the locality and street pickers (bound to region id "1"), the duration, photo and
     * commission spinners, the polygons and all text fields; it leaves the region, time and
     * building-type selections unchanged.
     */
    public void ClearOptions(){
    	NPs.clear();
    	STR.clear();
		multiSpinner4.setItems(NPs, "NP", "1", "cities", "Населенный пункт");
		multiSpinner5.setItems(STR, "STR", "1", "streets", "Улица");
		
    	spinner4.setSelection( 0 );
		spinner5.setSelection( 0 );
		spinner6.setSelection( 0 );
	
    	polygons = "";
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
     * Loads the slide animation and restarts it on the view; if either is null, nothing happens.
     * The caller sets visibility itself.
     */
    public static void slide_down(Context ctx, View v){
    	
        Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);
        if(a != null){
            a.reset();
            if(v != null){
                v.clearAnimation();
                v.startAnimation(a);
            }
        }
    }
    public static void slide_up(Context ctx, View v){
    	
        Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_up);
        if(a != null){
            a.reset();
            if(v != null){
                v.clearAnimation();
                v.startAnimation(a);
            }
        }
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored so the region listener and onActivityResult can later retitle
		// items; they depend on this having run.
		this.menu = menu;
		getMenuInflater().inflate(R.menu.main, menu);
		if(User_logged.equals("true"))	menu.findItem(R.id.login1).setTitle("Разлогиниться");
		else menu.findItem(R.id.login1).setTitle("Войти");
		if(options[27].equals("NULL")) {
			
		}
		else {
			// Shows the count of "POLYGON"-separated parts; "aPOLYGONb" gives the title with 2.
			String[] option_temp = options[27].split("POLYGON");
			if(option_temp.length > 0) {
				MenuItem item = menu.findItem(R.id.polygon);
				item.setTitle("Выделено областей: " + option_temp.length);
			}
		}
		
		return true;
	}

@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	   
    	// Every case breaks out of the switch, so the superclass result is always returned.
    	switch (item.getItemId()) {
//----------SEARCH BUTTON----------------		
    	   case R.id.Search:  
   			
    		Counter.sharedInstance().reportEvent("MAHR:Search");
			
			// Example: polygons "xPOLYGONy" gives "&in_polygon[1]=x&in_polygon[2]=y".
	    	sel_polygon = "";
			if(polygons != null && polygons.length() > 0 && !polygons.equals("NULL")) {
				String[] polyg = polygons.split("POLYGON");
				for(int j=0; j < polyg.length; j++) {
	    		sel_polygon = sel_polygon + "&in_polygon[" + (j+1) +"]=" + polyg[j];
				}
			}
			
			String option_city = "";
    		String option_str = "";
    		sel_choose_city.clear();
    		sel_choose_street.clear();
			
    		// Replaces the region listener's default city with one "&city[j]=id" per chosen
    		// locality, so ids 5 and 7 give "&city[0]=5&city[1]=7". With none chosen, sel_city_id
    		// becomes empty even for regions that had a default city.
    		if (NPs.size() != 0) {
    			for(int j=0; j < NPs.size(); j++){
    				NasPunkt CNP = NPs.get(j);
    				final String city = "&city["+j+"]=" + CNP.id;
    				sel_choose_city.add(city);
    				 option_city = option_city + CNP.id + "::" + CNP.name + ",,";
    			}
    			final StringBuilder sb = new StringBuilder();
    			for (String s : sel_choose_city) {
    				sb.append(s);
    			}
    			sel_city_id = sb.toString();
    		}
    		else sel_city_id="";
    		if (STR.size() != 0) {
    			for(int j=0; j < STR.size(); j++){
    				NasPunkt CSTR = STR.get(j);
    				final String street = "&street["+j+"]=" + CSTR.id;
    				sel_choose_street.add(street);
    				option_str = option_str + CSTR.id + "::" + CSTR.name + ",,";
    			}
    			final StringBuilder sb = new StringBuilder();
    			for (String s : sel_choose_street) {
    				sb.append(s);
    			}
    			sel_street_id = sb.toString();
    		}
    		else sel_street_id="";
    		
    		// Written in the "id::name,," format that LoadOptions parses back.
    		options[3] = option_city;
    		options[4] = option_str;
    			
    		String option_dist_min;
    		String option_dist_max;
			// Set to a positive value when any price, area or plot field is filled; only i>0 is
			// tested, so which value it ends with does not matter.
			int i=0;
    		
    		if (edittext2.getText().toString().equals("")) {
    			sel_dist_min = "";
    			option_dist_min = "0";
    		} else {
    			sel_dist_min = "&minmcad=" + edittext2.getText().toString();
    			option_dist_min = edittext2.getText().toString();
    		}
    		if (edittext.getText().toString().equals("")) {
    			sel_dist_max = "";
    			option_dist_max = "0";
    		} else {
    			sel_dist_max = "&maxmcad=" + edittext.getText().toString();
    			option_dist_max = edittext.getText().toString();
    		}
    		// Example: a blank min and a max of 40 store "0::40".
    		options[10] = option_dist_min + "::" + option_dist_max;
    		
    		String option_price_min, option_price_max, option_area_min, option_area_max, option_uarea_min, option_uarea_max;
    		
			
    		if (edittext3.getText().toString().equals("")) {
    			sel_price_min = "";
    			option_price_min = "0";
    		} else {
    			sel_price_min = "&minprice=" + edittext3.getText().toString();
    			option_price_min = edittext3.getText().toString();
    			i=1;
    		}
    		if (edittext4.getText().toString().equals("")) {
    			sel_price_max = "";
    			option_price_max = "0";
    		} else {
    			sel_price_max = "&maxprice=" + edittext4.getText().toString();
    			option_price_max = edittext4.getText().toString();
    			i=2;
    		}
    		if (edittext7.getText().toString().equals("")) {
    			sel_minarea = "";
    			option_area_min = "0";
    		} else {
    			sel_minarea = "&minarea=" + edittext7.getText().toString();
    			option_area_min = edittext7.getText().toString();
    			i=1;
    		}
    		if (edittext8.getText().toString().equals("")) {
    			sel_maxarea = "";
    			option_area_max = "0";
    		} else {
    			sel_maxarea = "&maxarea=" + edittext8.getText().toString();
    			option_area_max = edittext8.getText().toString();
    			i=2;
    		}
    		if (edittext9.getText().toString().equals("")) {
    			sel_minkarea = "";
    			option_uarea_min = "0";
    		} else {
    			sel_minkarea = "&minsite=" + edittext9.getText().toString();
    			option_uarea_min = edittext9.getText().toString();
    			i=1;
    		}
    		if (edittext10.getText().toString().equals("")) {
    			sel_maxkarea = "";
    			option_uarea_max = "0";
    		} else {
    			sel_maxkarea = "&maxsite=" + edittext10.getText().toString();
    			option_uarea_max = edittext10.getText().toString();
    			i=2;
    		}
    		
    		options[12] = option_price_min + "::" + option_price_max;
    		options[14] = option_area_min + "::" + option_area_max;
    		options[15] = option_uarea_min + "::" + option_uarea_max;
    		
    		// The currency fragment is added once any of the six fields is filled; this branch
    		// never sets it back to empty.
    		if(i>0) sel_price_curr = "&currency=2";
    		
    		// Fragments are joined in this fixed order; an unset one adds nothing, because each is
    		// either empty or a complete "&name=value" piece.
    		summ_url = "https://www.cian.ru/cat.php?" + sel_deal_id + sel_objects + sel_reg_id + sel_city_id + sel_street_id
    				+ sel_long_id + sel_wm + sel_dist_max + sel_dist_min + sel_dist_id + sel_price_curr + sel_price_min + sel_price_max
    				+ sel_set_foto + sel_time_id + sel_commision + sel_minarea + sel_maxarea + sel_minlarea + sel_maxlarea
    				+ sel_minkarea + sel_maxkarea + sel_choose_build_final + sel_polygon;
    	 	
    		{
    			// The result screen gets both the URL and this snapshot of the form state.
    			Intent intent = new Intent(this, SearchResultHRActivity.class);
		    	intent.putExtra("ed_summ_url", summ_url);
		    	intent.putExtra("options", options);
		    	startActivity(intent);
    		}
    		
    	break;
//----------SEARCH MAP BUTTON------------------    		
    	case R.id.SearchMap:    
    		// Recomputes only the price and area fragments and slots 12, 14 and 15. City, street
    		// and distance slots keep whatever the last Search or load stored, and the map screen
    		// receives only options.
    		String loption_price_min, loption_price_max, loption_area_min, loption_area_max, loption_uarea_min, loption_uarea_max;
			
    		if (edittext3.getText().toString().equals("")) {
    			sel_price_min = "";
    			loption_price_min = "0";
    		} else {
    			sel_price_min = "&minprice=" + edittext3.getText().toString();
    			loption_price_min = edittext3.getText().toString();
    		}
    		if (edittext4.getText().toString().equals("")) {
    			sel_price_max = "";
    			loption_price_max = "0";
    		} else {
    			sel_price_max = "&maxprice=" + edittext4.getText().toString();
    			loption_price_max = edittext4.getText().toString();
    		}
    		if (edittext7.getText().toString().equals("")) {
    			sel_minarea = "";
    			loption_area_min = "0";
    		} else {
    			sel_minarea = "&minarea=" + edittext7.getText().toString();
    			loption_area_min = edittext7.getText().toString();
    		}
    		if (edittext8.getText().toString().equals("")) {
    			sel_maxarea = "";
    			loption_area_max = "0";
    		} else {
    			sel_maxarea = "&maxarea=" + edittext8.getText().toString();
    			loption_area_max = edittext8.getText().toString();
    		}
    		if (edittext9.getText().toString().equals("")) {
    			sel_minkarea = "";
    			loption_uarea_min = "0";
    		} else {
    			sel_minkarea = "&minsite=" + edittext9.getText().toString();
    			loption_uarea_min = edittext9.getText().toString();
    		}
    		if (edittext10.getText().toString().equals("")) {
    			sel_maxkarea = "";
    			loption_uarea_max = "0";
    		} else {
    			sel_maxkarea = "&maxsite=" + edittext10.getText().toString();
    			loption_uarea_max = edittext10.getText().toString();
    		}
    		options[12] = loption_price_min + "::" + loption_price_max;
    		options[14] = loption_area_min + "::" +  loption_area_max;
    		options[15] = loption_uarea_min + "::" + loption_uarea_max;
    		// The map screen opens only when Play services reports SUCCESS; any other status shows
    		// a toast instead.
    		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
    			Intent mapintent = new Intent(this, SearchMapActivity.class); 
    			mapintent.putExtra("options", options);
	    		startActivity(mapintent);
    		}
    		else Toast.makeText(context, "Ошибка: Не установлен Google Play или устаревшая версия, возможно не установлен Google Maps", 3000).show();
	    	break;
//----------LOGIN BUTTON-----------------------
    	case R.id.login1:    
    		
    		Counter.sharedInstance().reportEvent("MAHR:Login");
    		
    		// When logged out, LoginActivity starts with request code 1 and its result comes back
    		// as "LOGIN". When logged in, the server logout runs in the background while local
    		// state and the title change at once.
    		if(User_logged.equals("false")) {
    			Intent intent = new Intent(this, LoginActivity.class);
    			startActivityForResult(intent, 1);
    		}
    		else {
    			new logout().execute();
    			LoginUtils.set_not_logged(MainActivityRentHouse.this);
    			User_logged="false";
    			item.setTitle("Войти");
    		}
	    	break;	
//--------SAVED SEARCHES LIST BUTTON------------------- 
        case R.id.SearchList:    
        	
        	Counter.sharedInstance().reportEvent("MAHR:Search list");
    		
        	ArrayList<String> namelist = new ArrayList<String>();
        	// Names are read in cursor order. The click handler queries again and picks the row
        	// with the same index, so both depend on the unsorted query returning rows in the same
        	// order.
        	SQLiteDatabase db = new DbOpenHelper(this).getWritableDatabase();
        	Cursor c = db.query("SavedSearch", null, null, null, null, null, null);       	
        	if (c.moveToFirst()) {
        	    // определяем номера столбцов по имени в выборке
        	    int nameColIndex = c.getColumnIndex("name");
        	    do {
        	    	namelist.add(c.getString(nameColIndex));
        	    	// переход на следующую строку
        	    	// а если следующей нет (текущая - последняя), то false - выходим из цикла
        	    	} while (c.moveToNext());
	    	} 
        	c.close();
        	db.close();
    		
    		// Kept in a field so the item-click and context-menu handlers can dismiss it.
    		dialog1 = new Dialog(this);
    		dialog1.setContentView(R.layout.save_search_list);
            dialog1.setTitle("Список запросов");
            
    		String[] namearray = namelist.toArray(new String[namelist.size()]);
            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, namearray);
            final ListView srlist = (ListView)dialog1.findViewById(R.id.listView);
            srlist.setAdapter(adapter1);
            
            // A long press on a saved search opens the menu built in onCreateContextMenu.
            registerForContextMenu(srlist);
            srlist.setOnCreateContextMenuListener(this);
            
            srlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long id) {
    				// Walks the whole cursor and keeps the url and extra1 of the row at the
    				// clicked index.
    				DbOpenHelper dbOpenHelper = new DbOpenHelper(MainActivityRentHouse.this);
    		    	SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
    		    	Cursor c = db.query("SavedSearch", null, null, null, null, null, null);
    		    	
    		    	String url_from_db = "";
    		    	String opt_extra = "";
    		    	if (c.moveToFirst()) {
    		    	    int nameColIndex = c.getColumnIndex("name");
    		    	    int urlColIndex = c.getColumnIndex("url");
    		    	    int optColIndex = c.getColumnIndex("extra1");
    		    	    int i = 0;
    		    	    do {
    		    	    	if(position == i) {
    		    	    		url_from_db = c.getString(urlColIndex);
    		    	    		opt_extra = c.getString(optColIndex);
    		    	    	}
    		    	    	i++;
    		    	    	} while (c.moveToNext());
    		    	} 
    		    	c.close();
    		    	db.close();	
    				dialog1.dismiss();
    				
    				// strip the base address to read the deal parameters
    				String delete_begin=url_from_db.replaceFirst("https?://www\\.cian\\.ru/cat\\.php\\?", "");
    				String[] options_extra;
    				// A row with a null extra1 falls back to the current form's options.
    				if (opt_extra!=null) {
    					options_extra=opt_extra.split("\\|\\|");
    				} else {
    					options_extra=options;
    				}
    				// Example: "deal_type=2&suburbian=yes&..." opens SearchResultHSActivity. The
    				// first part picks rent or sale, and the second picks offices, houses or, for
    				// any other value, flats.
    				String[] deal= delete_begin.split("&");
    				
    				if (deal[0].equals("deal_type=1")) {
    					if(!deal[1].equals("suburbian=yes") &&!deal[1].equals("offices=yes")) {
    						
	    				Intent intent = new Intent(MainActivityRentHouse.this, SearchResultActivity.class);
	    		    	intent.putExtra("ed_summ_url", url_from_db);
	    		    	intent.putExtra("options", options_extra);
	    		    	startActivity(intent);
	    		    	
    					}
    					
    					if(deal[1].equals("suburbian=yes")) {
    						
    						Intent intent = new Intent(MainActivityRentHouse.this, SearchResultHRActivity.class);
		    		    	intent.putExtra("ed_summ_url", url_from_db);
		    		    	intent.putExtra("options", options_extra);
		    		    	startActivity(intent);
		    		    	
    					}
    					
    					if(deal[1].equals("offices=yes")) {
    						
    						Intent intent = new Intent(MainActivityRentHouse.this, SearchResultROActivity.class);
		    		    	intent.putExtra("ed_summ_url", url_from_db);
		    		    	intent.putExtra("options", options_extra);
		    		    	startActivity(intent);
		    		    	
    					}
    				}
    				
    				if (deal[0].equals("deal_type=2")) {
    					if(!deal[1].equals("suburbian=yes") &&!deal[1].equals("offices=yes")) {
    						
				    		
				    		Intent intent = new Intent(MainActivityRentHouse.this, SearchResultSFActivity2.class);
				    		intent.putExtra("ed_summ_url", url_from_db);
				    		intent.putExtra("options", options_extra);
				    		startActivity(intent);
    					}
    					
    					if(deal[1].equals("suburbian=yes")) {
    						
    						Intent intent = new Intent(MainActivityRentHouse.this, SearchResultHSActivity.class);
		    		    	intent.putExtra("ed_summ_url", url_from_db);
		    		    	intent.putExtra("options", options_extra);
		    		    	startActivity(intent);
		    		    	
    					}
    					
    					if(deal[1].equals("offices=yes")) {
    						
    						Intent intent = new Intent(MainActivityRentHouse.this, SearchResultSOActivity.class);
		    		    	intent.putExtra("ed_summ_url", url_from_db);
		    		    	intent.putExtra("options", options_extra);
		    		    	startActivity(intent);
		    		    	
    					}
    					
    				}
    			}
    		}); 
    		dialog1.show();
	       	break;
//-------AREA BUTTON----------
        case R.id.polygon:
        	
        	// The chosen polygons come back through onActivityResult tagged "MA-SELECT".
        	Intent intentP = new Intent(this, MapAreaChooser.class);
			intentP.putExtra("options", options);
			startActivityForResult(intentP,1);
        	
        	break;	
//-------FAVORITES BUTTON----------
        case R.id.FavorList:
        	
        	// The favorites screen gets the cookie array and the "true"/"false" login string.
        	Intent intent2 = new Intent(this, FavoriteRentActivity.class);
    		intent2.putExtra("cookie",login);
    		intent2.putExtra("User_logged",User_logged);
    		startActivity(intent2);
		    	
        	break;
//----ABOUT BUTTON---
        case R.id.about:
    		Counter.sharedInstance().reportEvent("MAHR:About");
        	
        	// Shows the version string from the appver resource; setCancelable(false) means only
        	// OK closes the dialog.
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    		alertDialogBuilder
    			.setCancelable(false)
    			.setIcon(R.drawable.mountain_biking32)
    			.setMessage("v " + getResources().getString(R.string.appver) + " by AppAuthor. Спасибо Icons8(http://icons8.com) за предоставленные иконки.")
    			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,int id) {
    					dialog.cancel();
    				}
    			  });
    		AlertDialog alertDialog = alertDialogBuilder.create();
    		alertDialog.show();
    	break;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the saved-search list gets this menu; item ids are the indices of context_menu.
		if (v.getId() != R.id.listView) {
		       return;
		}
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		menu.setHeaderTitle("?");
		for(int i = 0; i<context_menu.length; i++){
         menu.add(Menu.NONE, i, i, context_menu[i]);
		}
		
		// Delete: walks to the pressed row and deletes it by the value in column 0, used as _id.
		// The dialog is closed, and the list shows the change the next time it is opened.
		menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
       	public boolean onMenuItemClick(MenuItem item) {
       	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        
        DbOpenHelper dbOpenHelper2 = new DbOpenHelper(MainActivityRentHouse.this);
    	SQLiteDatabase db2 = dbOpenHelper2.getWritableDatabase();
    	Cursor c2 = db2.query("SavedSearch", null, null, null, null, null, null);
    	
    	if (c2.moveToFirst()) {
    	    int nameColIndex = c2.getColumnIndex("name");
    	    int urlColIndex = c2.getColumnIndex("url");
    	    int i = 0;
    	    ContentValues cv = new ContentValues();
    	    do {
    	    	if(i == info.position) {
    	    	String name_from_db = c2.getString(nameColIndex);
    	    	String url_from_db = c2.getString(urlColIndex);
    	    	String id_ = c2.getString(0);
    	    	int delCount = db2.delete("SavedSearch", "_id = " + id_, null);
    	    	}
    	    i++;
    	    } while (c2.moveToNext());
    	} 
    	c2.close();
    	db2.close();
    	dialog1.dismiss();
       	return false;
       }	
		});
		// Edit: extra1 is split on "||", and slots 0 and 1 pick the target: ("1","1") goes to
		// dropdown 0, ("1","2") reloads this screen in place, ("1","3") goes to 4, ("2","1") to 1,
		// ("2","2") to 3, ("2","3") to 5. A dropdown change runs onNavigationItemSelected, which
		// passes options_loaded, marked "TRUE" in slot 31, to that screen.
		menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
          	public boolean onMenuItemClick(MenuItem item) {
          	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
           	int menuItemIndex = item.getItemId();
           	DbOpenHelper dbOpenHelper2 = new DbOpenHelper(MainActivityRentHouse.this);
	    	SQLiteDatabase db2 = dbOpenHelper2.getWritableDatabase();
	    	Cursor c2 = db2.query("SavedSearch", null, null, null, null, null, null);
	    	
	    	if (c2.moveToFirst()) {
	    	    int nameColIndex = c2.getColumnIndex("name");
	    	    int urlColIndex = c2.getColumnIndex("url");
	    	    int extra1ColIndex = c2.getColumnIndex("extra1");
	    	    int i = 0;
	    	    do {
	    	    	if(i == info.position) {
	    	    	String name_from_db = c2.getString(nameColIndex);
	    	    	String url_from_db = c2.getString(urlColIndex);
	    	    	String id_ = c2.getString(0);
	    	    	extra1 = c2.getString(extra1ColIndex);
	    	    	}
	    	    i++;
	    	    } while (c2.moveToNext());
	    	} 
	    	c2.close();
	    	db2.close();
	    	// The returned set is stored in the options_loaded field, so it is what a later
	    	// dropdown switch hands on.
	    	if (extra1!=null) {
				options_loaded=extra1.split("\\|\\|");
			
	    	  if(options_loaded[0].equals("1")) {
	    		  if(options_loaded[1].equals("1")) {
	    			  options_loaded[31] = "TRUE";
	    			  actionBar.setSelectedNavigationItem(0);
	    		  }
	    		  if(options_loaded[1].equals("2")) {
	    			  options_loaded[31] = "TRUE";
	    			  
	    			  // Same order as onCreate: spinner_flag is set before setSelection, the form
	    			  // is cleared and handed with the set to Utils.loadOpt, and LoadOptions then
	    			  // runs one second later.
	    			  if(!options_loaded[2].equals("NULL")) {
	    				   int obl_id_int = Integer.parseInt(options_loaded[2]);
	    				   spinner_flag = obl_id_int;
	    				   spinner.setSelection(obl_id_int);
	    			  }
	    			  ClearOptions();
	    			  Utils.loadOpt(options_loaded, options);
	    			  OptionsHandler.sendMessageDelayed(OptionsHandler.obtainMessage(0), 1000);
	    			  
	    		  }
	    		  if(options_loaded[1].equals("3")) {
	    			  options_loaded[31] = "TRUE";  
	    			  actionBar.setSelectedNavigationItem(4);
	    		  }
	    	  }
	    	  if(options_loaded[0].equals("2")) {
	    		  if(options_loaded[1].equals("1")) {
	    			  options_loaded[31] = "TRUE";  
	    			  actionBar.setSelectedNavigationItem(1);
	    		  }
	    		  if(options_loaded[1].equals("2")) {
	    			  options_loaded[31] = "TRUE";
	    			  actionBar.setSelectedNavigationItem(3);
	    		  }
	    		  if(options_loaded[1].equals("3")) {
	    			  options_loaded[31] = "TRUE";  
	    			  actionBar.setSelectedNavigationItem(5);
	    		  }
	    	  }
	    	}
	    	else  {
	    		// A saved search with no extra1 cannot be edited, so a toast says so and nothing
	    		// changes.
	    		Toast toast = Toast.makeText(context,"Редактирование доступно только для запросов сохраненных начиная с версии 0.8.6.", 1000);
	    	    toast.show();
	    	}
			
	    	dialog1.dismiss();
	       	return false;
          	}
       });
	}
	
    /**
     * Both item listeners return false, so the framework then passes the item here; returning true
     * ends the handling.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		  int menuItemIndex = item.getItemId();
		  String listItemName = context_menu[menuItemIndex];
		  return true;
	}	
	
	/**
	 * Example: checks on indices 0 and 2 give "&object_type[0]=1&object_type[1]=4" and
	 * options[6]="0::2::". The key counter keeps the query indices contiguous whichever types are
	 * picked.
	 */
	@Override
	public void onItemsSelected(boolean[] selected, String str,String mark) {
		if (mark.equals("build")){
			sel_choose_build.clear();
			String b_options = "";
			int key = 0;
			for(int j=0; j < selected.length; j++){
				if(selected[j]) {
					if(j==0){
						sel_choose_build.add("&object_type["+key+"]=1");
                    	key++;
					}
					if(j==1) {
						sel_choose_build.add("&object_type["+key+"]=2");
                    	key++;
					}
					if(j==2) {
						sel_choose_build.add("&object_type["+key+"]=4");
                    	key++;
					}
					if(j==3) {
						sel_choose_build.add("&object_type["+key+"]=3");
                    	key++;
			}
					b_options = b_options + j + "::";
			}
			}
			options[6] = b_options;
			final StringBuilder sb = new StringBuilder();
            for (String s : sel_choose_build) {
              sb.append(s);
            }
            sel_choose_build_final = sb.toString();
		}
	}
	 @Override
	    protected void onRestoreInstanceState(Bundle savedInstanceState)
	    {
	        super.onRestoreInstanceState(savedInstanceState);
	    }
	@Override
	protected void onSaveInstanceState(Bundle outState) {   
	    // Saves the lists, spinner_flag and both option arrays; onCreate reads the lists,
	    // spinner_flag and options back.
	    super.onSaveInstanceState(outState);
	    outState.putParcelableArrayList("NPs", NPs);
	    outState.putParcelableArrayList("STR", STR);
	    outState.putInt("spinner_flag", spinner_flag);
	    outState.putStringArray("options_loaded", options_loaded);
	    outState.putStringArray("options", options);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child screen may return null data, which is ignored; every returned intent
		// must carry an "activity" tag.
		if (data != null) {
			String activity = data.getStringExtra("activity");
			
			// Replaces the locality list with "selNP" and rebinds multiSpinner4 with the returned
			// region id.
			if(activity.equals("NP-SELECT")) {
				String np_id = NPs.size() == 1 ? NPs.get(0).id : "";
				if(data.getStringExtra("obl_id").equals("1")) {
					NPs = data.getParcelableArrayListExtra("selNP");
					multiSpinner4.setItems(NPs, "NP", "1", "cities", "Населенный пункт");
				}
				if(data.getStringExtra("obl_id").equals("10")) {
					NPs = data.getParcelableArrayListExtra("selNP");
					multiSpinner4.setItems(NPs, "NP", "10", "cities", "Населенный пункт");
				}
				if(data.getStringExtra("obl_id").equals("2")) {
					NPs = data.getParcelableArrayListExtra("selNP");
					multiSpinner4.setItems(NPs, "NP", "2", "cities", "Населенный пункт");
				}
				if(data.getStringExtra("obl_id").equals("15")) {
					NPs = data.getParcelableArrayListExtra("selNP");
					multiSpinner4.setItems(NPs, "NP", "15", "cities", "Населенный пункт");
				}
				if(data.getStringExtra("obl_id").equals("43")) {
					NPs = data.getParcelableArrayListExtra("selNP");
					multiSpinner4.setItems(NPs, "NP", "43", "cities", "Населенный пункт");
				}
				else	{
					NPs = data.getParcelableArrayListExtra("selNP");
					multiSpinner4.setItems(NPs, "NP", data.getStringExtra("obl_id"), "cities", "Населенный пункт");
				}
				// With exactly one locality, the street picker is enabled and bound to its id.
				// Otherwise streets are cleared and the picker is disabled, since street lists
				// work within one locality.
				if(NPs.size() == 1) {
					if(!NPs.get(0).id.equals(np_id)) STR.clear();
					for(int j=0; j < NPs.size(); j++){
	    				NasPunkt CNP = NPs.get(j);
	    				String cityid = CNP.id;
	    				multiSpinner5.setEnabled(true);
	    				multiSpinner5.setItems(STR, "STR", cityid, "streets", "Улица");
	    			}
				}
				else {
					STR.clear();
					multiSpinner5.setEnabled(false);
				}
			}
			
			// Streets come back under the same "selNP" key; "obl_id" here carries the locality id
			// the streets belong to.
			if(activity.equals("STR-SELECT")) {
				STR = data.getParcelableArrayListExtra("selNP");
				String cityid = data.getStringExtra("obl_id");
				multiSpinner5.setEnabled(true);
    			multiSpinner5.setItems(STR, "STR", cityid, "streets", "Улица");
			
			}
			if(activity.equals("LOGIN")) {
				login = data.getStringArrayExtra("login");
				User_logged = "true";
	    		menu.findItem(R.id.login1).setTitle("Разлогиниться");
			}
			// "NULL" means no area is selected; otherwise the title shows how many
			// "POLYGON"-separated parts there are, and Search sends them as in_polygon parameters.
			if(activity.equals("MA-SELECT")) {
				polygons = data.getStringExtra("polygons");
				options[27] = polygons;
				if(options[27].equals("NULL")) {
					menu.findItem(R.id.polygon).setTitle("Выбрать область на карте");
				}
				else {
					String[] option_temp = options[27].split("POLYGON");
					if(option_temp.length > 0) {
						MenuItem item = menu.findItem(R.id.polygon);
						item.setTitle("Выделено областей: " + option_temp.length);
					}
				}
				
			}
			
		}
	}
	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
    	// Each branch opens the matching screen with options_loaded, turns off the transition
    	// animation and finishes this one, so only one search screen stays on the stack. Position
    	// 2 is this screen and does nothing.
    	if(position == 1) {
    		Intent intent = new Intent(this, MainActivitySellFlat.class);
    		intent.putExtra("options_loaded", options_loaded);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
    	}
    	if(position == 0) {
    		Intent intent = new Intent(this, MainActivity.class);
    		intent.putExtra("options_loaded", options_loaded);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
    	}
    	if(position == 3) {
    		Intent intent = new Intent(this, MainActivitySellHouse.class);
    		intent.putExtra("options_loaded", options_loaded);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
    	}
    	if(position == 4) {
    		Intent intent = new Intent(this, MainActivityRentOffice.class);
    		intent.putExtra("options_loaded", options_loaded);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
    	}
    	if(position == 5) {
    		Intent intent = new Intent(this, MainActivitySellOffice.class);
    		intent.putExtra("options_loaded", options_loaded);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
    	}
        return false;
	}
	@Override
	protected void onResume()
	{
	    super.onResume();
	    // The metrics counter pairs onResumeActivity here with onPauseActivity in onPause to track
	    // time on the screen.
	    Counter.sharedInstance().onResumeActivity(this);
	}

	// Метод onPause() вызовется при следующем нажатии на кнопку "Домой"
	@Override
	protected void onPause()
	{
	    super.onPause();
	    Counter.sharedInstance().onPauseActivity(this);
	}
	@Override
	public void onBackPressed()
	{ 
		// Saves the current dropdown index with LoginUtils.wr_main_tab before the default back
		// handling closes the activity.
		int tab_num = getActionBar().getSelectedNavigationIndex();
		LoginUtils.wr_main_tab(MainActivityRentHouse.this,tab_num);
	    super.onBackPressed();
	}
    /**
     * Session check started from onCreate. doInBackground asks LoginUtils.is_loged with the cookie
     * and stored id, and onPostExecute on the UI thread clears the stored login and retitles the
     * menu item when the answer is "false".
     */
    class login_status extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
        	if(User_logged.equals("true")) {
        		String make_logout = LoginUtils.is_loged(login, LoginUtils.get_id(MainActivityRentHouse.this));
        		if(make_logout.equals("false")) User_logged = "false";
        	}
            return null;
        }

		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(User_logged.equals("false")) {
            	LoginUtils.set_not_logged(MainActivityRentHouse.this);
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
     * Sends the logout request with the current cookie off the main thread; the caller has already
     * updated local state and does not wait for the result.
     */
    class logout extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
        }

        @Override
        protected Void doInBackground(Void... params) {
        	LoginUtils.try_logout(login);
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
}
