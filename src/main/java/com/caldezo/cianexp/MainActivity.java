/*
 * Flat rental search form, entry 0 of the action-bar dropdown and the launcher screen. Works like
 * MainActivityRentHouse: the widgets write sel_* query fragments and the 32-slot options array, and
 * Search joins the fragments into one search URL. MainActivitySellFlat, MainActivityRentOffice and
 * MainActivitySellOffice extend it and set the fields below the options array (the office forms
 * also choose_id).
 */
package com.caldezo.cianexp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

/**
 * MultiSpinnerListener brings multi-select choices to onItemsSelected. OnNavigationListener brings
 * dropdown picks to onNavigationItemSelected, which swaps the whole screen for another form.
 */
public class MainActivity extends Activity implements MultiSpinner.MultiSpinnerListener,ActionBar.OnNavigationListener{
	Spinner spinner, spinner3, spinner4, spinner5;
	RelativeLayout layout1;
	TextView textView2, edittext3, edittext4, edittext5, edittext6;
	MultiSpinner multiSpinner;
	CustomSpinner multiSpinner4;
	CustomSpinner multiSpinner5;
	public Dialog dialog1;
	/**
	 * Query fragments, each "" while its filter is off. sel_deal_id has no leading "&" because it
	 * comes first in summ_url.
	 */
	public String sel_deal_id = "";
	public String sel_objects = "";
	public String sel_reg_id = "";
	public String sel_city_id = "";
	public String sel_street_id = "";
	public String sel_type_id = "";
	public String sel_price_curr = "";
	public String sel_price_min = "";
	public String sel_price_max = "";
	public String sel_minfloor = "";
	public String sel_maxfloor = "";
	public String sel_set_foto = "";
	public String sel_time_id = "";
	public String summ_url = "";
	String sel_polygon = "";
	String sel_choose_final = "";
	/**
	 * The login flag is kept as the strings "true" and "false", matching LoginUtils.login_state.
	 */
	String User_logged = "false";
	/**
	 * Session cookies, taken from LoginUtils.get_cookie at start or from LoginActivity's result.
	 * The field is null until one of them sets it.
	 */
	String login[];
	/**
	 * Set in onCreateOptionsMenu. polygon_title and the LOGIN result need it to retitle items.
	 */
	private Menu menu;
	ActionBar actionBar;
	/**
	 * The region position the listener last handled. A callback for the same position is taken as
	 * a repeat and keeps the localities, streets, choices and map area.
	 */
	int spinner_flag;
	// 0 deal, 1 category, 2 region position, 3/4 localities/streets "id::name,,", 6 rooms "j::",
	// 7 rent term, 11 photo, 28 time positions, 12 price and 14 floor "min::max", 27 polygons, 31 "TRUE" when loaded.
	String[] options = new String[32];
	/**
	 * Holds a set from a saved search or another form, handed on when the dropdown switches forms.
	 * onCreate replaces it with the launch intent's extra, so it can be null.
	 */
	String[] options_loaded = new String[32];
	// Dropdown position, options[0] deal and options[1] category codes, layout, result screen and
	// Counter event prefix of the form.
	int tab = 0;
	String deal = "1";
	String category = "1";
	int layout = R.layout.activity_main;
	Class<?> result_activity = SearchResultActivity.class;
	String counter = "MAFR";
	// spinner4 (rent term here): names, URL fragments and options slot
	String[] sel_type = {"Любой срок", "Посуточно", "От месяца и более", "несколько месяцев", "Длительный срок"};
	/**
	 * Parallel to sel_type: position 2 puts "&type=4" in the URL, and position 0 adds nothing.
	 */
	String[] sel_type_ids = {"", "&type=2", "&type=4", "&type=3", "&type=-2"};
	int type_slot = 7;
	// the multi-select (rooms here): names, mark and options slot; choose_id gives the URL fragments
	String[] sel_choose = {"Студия", "1-комнатная", "2-комнатная", "3-комнатная", "4-комнатная", "5-комнатная", "6 и более комнат"};
	/**
	 * onItemsSelected acts only on callbacks that carry this mark.
	 */
	String choose_mark = "rooms";
	int choose_slot = 6;
	// options slots of price and floor "min::max"; floor_slot 0: the form has no floor fields
	int price_slot = 12;
	int floor_slot = 14;
	/**
	 * Chosen localities and streets. Streets can be picked only while exactly one locality is
	 * chosen.
	 */
	ArrayList<NasPunkt> NPs = new ArrayList<NasPunkt>();
	ArrayList<NasPunkt> STR = new ArrayList<NasPunkt>();
	/**
	 * Context menu items get their index as their id: 0 deletes and 1 edits.
	 */
	public String context_menu[] = {"Удалить","Редактировать"};
	// options[0]+options[1] and screen of each dropdown position
	String[] form_codes = {"11", "21", "12", "22", "13", "23"};
	/**
	 * The position of a code in form_codes picks the form here. Options "2" and "1" give "21",
	 * which is position 1, MainActivitySellFlat.
	 */
	Class<?>[] forms = {MainActivity.class, MainActivitySellFlat.class, MainActivityRentHouse.class, MainActivitySellHouse.class, MainActivityRentOffice.class, MainActivitySellOffice.class};
	final Context context = this;
	/**
	 * Created with the activity on the UI thread, so the delayed LoadOptions runs there too.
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
		setContentView(layout);
		Counter.sharedInstance().reportEvent(counter + ":Open");

		// Every slot starts as the "NULL" marker that all readers test for. Slots 0 and 1 then get
		// this form's codes.
		for(int i=0; i < options.length; i++) options[i]="NULL";
		for(int i=0; i < options_loaded.length; i++) options_loaded[i]="NULL";
		options[0]=deal;
		options[1]=category;
		sel_deal_id = "deal_type=" + deal;

		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		String[] dropdownValues = {"Квартиры - Аренда","Квартиры - Продажа","Дома, участки - Аренда","Дома,участки - Продажа","Офисы - Аренда","Офисы - Продажа"};
		ArrayAdapter<String> aSpinner = new ArrayAdapter<String>(actionBar.getThemedContext(), android.R.layout.simple_spinner_item, android.R.id.text1, dropdownValues);
		aSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		actionBar.setListNavigationCallbacks(aSpinner,this);
		// Showing this form's own position makes onNavigationItemSelected do nothing for it.
		actionBar.setSelectedNavigationItem(tab);
		// The launcher start (form 0) reopens the form used last; onNavigationItemSelected switches to it.
		if(tab == 0 && savedInstanceState == null && !getIntent().hasExtra("options_loaded")) actionBar.setSelectedNavigationItem(LoginUtils.read_main_tab(this));

		String[] sel_foto = {"Можно без фото", "С фото", "Без фото"};
		String[] sel_recent = {"За любую дату", "за сегодня", "за 5 мин.", "за 10 мин.", "за 15 мин.", "за 20 мин.", "за 30 мин.", "за 1 час", "за 2 часа", "за 3 часа", "за 4 часа", "за 5 часов", "за 6 часов", "за 12 часов", "за 18 часов", "за сутки", "за 36 часов", "за 2 дня", "за 3 дня", "за 5 дней", "за 10 дней", "за месяц"};
		// Parallel to sel_recent, in seconds from position 2 on. Position 7 ("за 1 час") gives
		// "&totime=3600".
		final String[] sel_totime = {"", "-2", "300", "600", "900", "1200", "1800", "3600", "7200", "10800", "14400", "18000", "21600", "43200", "64800", "86400", "129600", "172800", "259200", "432200", "864000", "2592000"};
		// Parallel to sel_foto: any, with photos, without photos.
		final String[] sel_foto_ids = {"", "&wp=1", "&wp=-1"};

		spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setAdapter(adapter(getResources().getStringArray(R.array.str_array_cities)));
		spinner3 = (Spinner) findViewById(R.id.spinner3);
		spinner3.setAdapter(adapter(sel_recent));
		spinner4 = (Spinner) findViewById(R.id.spinner4);
		spinner4.setAdapter(adapter(sel_type));
		spinner5 = (Spinner) findViewById(R.id.spinner5);
		spinner5.setAdapter(adapter(sel_foto));
		layout1 = (RelativeLayout) findViewById(R.id.layout1);
		textView2 = (TextView) findViewById(R.id.textView2);
		multiSpinner = (MultiSpinner) findViewById(R.id.multi_spin);
		multiSpinner.setItems(new ArrayList<String>(Arrays.asList(sel_choose)), "Не важно", choose_mark, this);
		multiSpinner4 = (CustomSpinner) findViewById(R.id.multi_spin4);
		multiSpinner5 = (CustomSpinner) findViewById(R.id.multi_spin5);
		// Stays off until exactly one locality is chosen, as in the region listener and
		// LoadOptions.
		multiSpinner5.setEnabled(false);
		edittext3 = (TextView) findViewById(R.id.editText3);
		edittext4 = (TextView) findViewById(R.id.editText4);
		edittext5 = (TextView) findViewById(R.id.editText5);
		edittext6 = (TextView) findViewById(R.id.editText6);

		// A stored login is checked against the site in the background, and login_status may turn
		// it off.
		if(LoginUtils.login_state(this).equals("true")) {
			User_logged = "true";
			login = LoginUtils.get_cookie(this);
			new login_status().execute();
		}

		if (savedInstanceState != null){
			options = savedInstanceState.getStringArray("options");
			STR = savedInstanceState.getParcelableArrayList("STR");
			NPs = savedInstanceState.getParcelableArrayList("NPs");
			spinner_flag = savedInstanceState.getInt("spinner_flag");
			// A choice string "1::3::" splits to "1" and "3", because split drops the trailing
			// empty part.
			if(options[choose_slot].length() > 0 && !options[choose_slot].equals("NULL")) multiSpinner.checkItems(options[choose_slot].split("::"));
		}
		// The extended panel starts hidden every time, even after rotation.
		layout1.setVisibility(View.GONE);

		if (savedInstanceState == null) {
			options_loaded = getIntent().getStringArrayExtra("options_loaded");
			// The loaded set is used only if it is marked "TRUE" and was made for this deal and
			// category. The length test guards the read of slot 31.
			if(options_loaded != null && options_loaded.length > 30 && options_loaded[31].equals("TRUE") && options_loaded[0].equals(deal) && options_loaded[1].equals(category)) ApplyLoaded();
		}

		// A real region change drops the localities, streets, multi-select choices and the map area.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				options[2]=""+position;
				// The region id goes into the URL, while options[2] keeps the position for
				// restoring.
				sel_reg_id = "&obl_id=" + obl_id(position);
				if(spinner_flag != position) {
					NPs.clear();
					STR.clear();
					multiSpinner.checkItems(new String[0]);
					options[27]="NULL";
					polygon_title();
				}
				// Each call rebinds the pickers to the region. Streets get the single locality's
				// id when exactly one locality is chosen, and the region id otherwise.
				multiSpinner4.setItems(NPs, "NP", obl_id(position), "cities", "Населенный пункт");
				multiSpinner5.setItems(STR, "STR", NPs.size() == 1 ? NPs.get(0).id : obl_id(position), "streets", "Улица");
				multiSpinner5.setEnabled(NPs.size() == 1);
				spinner_flag = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				options[28]=""+position;
				// Position 0 means any date and adds no fragment.
				sel_time_id = position > 0 ? "&totime=" + sel_totime[position] : "";
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				options[type_slot]=""+position;
				sel_type_id = sel_type_ids[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinner5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				options[11]=""+position;
				sel_set_foto = sel_foto_ids[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Spinners in the hidden panel get no callback from their restored state, so set them again.
		if (savedInstanceState != null) LoadSpinners(options);
	}

	/**
	 * A spinner adapter that uses the app's own layout for the closed row.
	 */
	ArrayAdapter<String> adapter(String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spin, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Positions 0 to 5 use the fixed ids, and later positions use the id resource at the same
	 * position. For example, position 3 gives "11".
	 */
	String obl_id(int position) {
		String[] obl = {"1", "10", "2", "11", "15", "43"};
		return position > 5 ? getResources().getStringArray(R.array.str_array_cities_id)[position] : obl[position];
	}

	/**
	 * Shows or hides the extended panel with a slide animation and swaps the toggle's label.
	 */
	public void toggle_contents(View v){
		if(layout1.getVisibility() == View.VISIBLE){
			layout1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
			layout1.setVisibility(View.GONE);
			textView2.setText("Расширенный поиск >>");
		}
		else {
			layout1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
			layout1.setVisibility(View.VISIBLE);
			textView2.setText("<< Меньше параметров");
		}
	}

	// Takes options_loaded into options; LoadOptions fills the widgets a second later, after the
	// region spinner's callback.
	public void ApplyLoaded(){
		// spinner_flag is set before the selection so the region callback sees no change and
		// leaves the loaded map area and choices alone.
		if(!options_loaded[2].equals("NULL")) {
			spinner_flag = Integer.parseInt(options_loaded[2]);
			spinner.setSelection(spinner_flag);
		}
		Utils.loadOpt(options_loaded, options);
		OptionsHandler.sendMessageDelayed(OptionsHandler.obtainMessage(0), 1000);
	}

	/**
	 * A "NULL" slot leaves that spinner as it is. Other slots hold list positions.
	 */
	public void LoadSpinners(String[] opt){
		if(!opt[type_slot].equals("NULL")) spinner4.setSelection(Integer.parseInt(opt[type_slot]));
		if(!opt[11].equals("NULL")) spinner5.setSelection(Integer.parseInt(opt[11]));
		if(!opt[28].equals("NULL")) spinner3.setSelection(Integer.parseInt(opt[28]));
	}

	public void LoadOptions(String[] opt){
		if(!opt[2].equals("NULL")) spinner_flag = Integer.parseInt(opt[2]);
		LoadSpinners(opt);
		// Slot 3 holds "id::name,," pairs. "5::Town,," gives one locality with id "5" and name
		// "Town".
		if(opt[3].length() > 0) {
			NPs.clear();
			String[] NPl = opt[3].split(",,");
			for(int j=0; j < NPl.length; j++){
				String[] NPL = NPl[j].split("::");
				NPs.add(new NasPunkt(j, NPL[0], NPL[1], NPL[1]));
			}
			multiSpinner4.setItems(NPs, "NP", obl_id(spinner_flag), "cities", "Населенный пункт");
		}
		// Streets are restored only for a single locality. The length test skips slot 4 when it is
		// "", since "".split gives one empty part.
		if(NPs.size() == 1) {
			STR.clear();
			String[] STRl = opt[4].split(",,");
			for(int j=0; opt[4].length() > 0 && j < STRl.length; j++){
				String[] STRL = STRl[j].split("::");
				STR.add(new NasPunkt(j, STRL[0], STRL[1], STRL[1]));
			}
			multiSpinner5.setEnabled(true);
			multiSpinner5.setItems(STR, "STR", NPs.get(0).id, "streets", "Улица");
		}
		if(opt[choose_slot].length() > 0 && !opt[choose_slot].equals("NULL")) multiSpinner.checkItems(opt[choose_slot].split("::"));
		// A "0" half stands for a blank field, as range writes it, so "0::5000" fills only the max
		// field.
		if(opt[price_slot].length() > 0 && !opt[price_slot].equals("NULL")) {
			String[] metr = opt[price_slot].split("::");
			if(!metr[0].equals("0")) edittext3.setText(metr[0]);
			if(!metr[1].equals("0")) edittext4.setText(metr[1]);
		}
		if(floor_slot > 0 && opt[floor_slot].length() > 0 && !opt[floor_slot].equals("NULL")) {
			String[] metr = opt[floor_slot].split("::");
			if(!metr[0].equals("0")) edittext5.setText(metr[0]);
			if(!metr[1].equals("0")) edittext6.setText(metr[1]);
		}
	}

	/**
	 * Resets the pickers, lists, spinners and text fields before another saved set is loaded into
	 * this form. The region spinner and the options slots are left as they are.
	 */
	public void ClearOptions(){
		NPs.clear();
		STR.clear();
		multiSpinner4.setItems(NPs, "NP", obl_id(spinner_flag), "cities", "Населенный пункт");
		multiSpinner5.setItems(STR, "STR", obl_id(spinner_flag), "streets", "Улица");
		multiSpinner5.setEnabled(false);
		multiSpinner.checkItems(new String[0]);
		spinner3.setSelection(0);
		spinner4.setSelection(0);
		spinner5.setSelection(0);
		edittext3.setText("");
		edittext4.setText("");
		if(floor_slot > 0) {
			edittext5.setText("");
			edittext6.setText("");
		}
	}

	// Reads the pickers, the map area and the text fields into their fragments and slots.
	public void ReadFields(){
		String option_city = "";
		String option_str = "";
		sel_city_id = "";
		sel_street_id = "";
		// Localities 5 and 9 give "&city[0]=5&city[1]=9", and slot 3 becomes "5::A,,9::B,," for
		// names A and B.
		for(int j=0; j < NPs.size(); j++){
			sel_city_id = sel_city_id + "&city["+j+"]=" + NPs.get(j).id;
			option_city = option_city + NPs.get(j).id + "::" + NPs.get(j).name + ",,";
		}
		for(int j=0; j < STR.size(); j++){
			sel_street_id = sel_street_id + "&street["+j+"]=" + STR.get(j).id;
			option_str = option_str + STR.get(j).id + "::" + STR.get(j).name + ",,";
		}
		options[3] = option_city;
		options[4] = option_str;
		sel_polygon = "";
		// Areas are joined by "POLYGON" and numbered from 1, so "APOLYGONB" gives
		// "&in_polygon[1]=A&in_polygon[2]=B".
		if(options[27].length() > 0 && !options[27].equals("NULL")) {
			String[] polyg = options[27].split("POLYGON");
			for(int j=0; j < polyg.length; j++) sel_polygon = sel_polygon + "&in_polygon[" + (j+1) +"]=" + polyg[j];
		}
		sel_price_min = param("minprice", edittext3);
		sel_price_max = param("maxprice", edittext4);
		// The currency fragment goes in only when a price bound is given.
		sel_price_curr = (sel_price_min + sel_price_max).length() > 0 ? "&currency=2" : "";
		options[price_slot] = range(edittext3, edittext4);
		if(floor_slot > 0) {
			sel_minfloor = param("minfloor", edittext5);
			sel_maxfloor = param("maxfloor", edittext6);
			options[floor_slot] = range(edittext5, edittext6);
		}
	}

	/**
	 * A blank field gives "". The text "30000" under minprice gives "&minprice=30000".
	 */
	String param(String name, TextView t) {
		return t.getText().toString().equals("") ? "" : "&" + name + "=" + t.getText().toString();
	}

	/**
	 * Blank halves become "0", so a blank min and a max of 50 give "0::50".
	 */
	String range(TextView min, TextView max) {
		String s_min = min.getText().toString();
		String s_max = max.getText().toString();
		return (s_min.equals("") ? "0" : s_min) + "::" + (s_max.equals("") ? "0" : s_max);
	}

	void polygon_title() {
		// Counts the areas as the parts split on "POLYGON". This needs menu to exist.
		if(options[27].length() > 0 && !options[27].equals("NULL")) menu.findItem(R.id.polygon).setTitle("Выделено областей: " + options[27].split("POLYGON").length);
		else menu.findItem(R.id.polygon).setTitle("Выбрать область на карте");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.main, menu);
		// The login item's title follows User_logged, so invalidateOptionsMenu refreshes it.
		menu.findItem(R.id.login1).setTitle(User_logged.equals("true") ? "Разлогиниться" : "Войти");
		polygon_title();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.Search: {
			Counter.sharedInstance().reportEvent(counter + ":Search");
			// ReadFields builds the locality, street, area, price and floor fragments now. The
			// other fragments were kept current by the widget callbacks.
			ReadFields();
			// On this form, region position 0 with only "С фото" set gives the query
			// deal_type=1&obl_id=1&wp=1.
			summ_url = "https://www.cian.ru/cat.php?" + sel_deal_id + sel_objects + sel_reg_id + sel_city_id + sel_street_id + sel_type_id
					+ sel_price_curr + sel_price_min + sel_price_max + sel_minfloor + sel_maxfloor + sel_set_foto + sel_time_id
					+ sel_choose_final + sel_polygon;
			Intent intent = new Intent(this, result_activity);
			intent.putExtra("ed_summ_url", summ_url);
			intent.putExtra("options", options);
			startActivity(intent);
			break;
		}
		case R.id.SearchMap:
			ReadFields();
			// The map screen gets only the options slots, which ReadFields filled just above.
			if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
				Intent mapintent = new Intent(this, SearchMapActivity.class);
				mapintent.putExtra("options", options);
				startActivity(mapintent);
			}
			else Toast.makeText(context, "Ошибка: Не установлен Google Play или устаревшая версия, возможно не установлен Google Maps", Toast.LENGTH_LONG).show();
			break;
		case R.id.login1:
			Counter.sharedInstance().reportEvent(counter + ":Login");
			if(User_logged.equals("false")) {
				Intent intent = new Intent(this, LoginActivity.class);
				// Request code 1 is shared with the area chooser. onActivityResult tells the
				// results apart by their "activity" extra.
				startActivityForResult(intent, 1);
			}
			else {
				// Logout runs in the background with the old cookies, while the local state and
				// the menu title switch at once.
				new logout().execute();
				LoginUtils.set_not_logged(this);
				User_logged = "false";
				item.setTitle("Войти");
			}
			break;
		case R.id.SearchList: {
			Counter.sharedInstance().reportEvent(counter + ":Search list");
			ArrayList<String> namelist = new ArrayList<String>();
			SQLiteDatabase db = new DbOpenHelper(this).getWritableDatabase();
			// Rows come in no set order. saved_search repeats this query and moves to the same
			// position, so a list position finds its row only if both queries return rows in the
			// same order.
			Cursor c = db.query("SavedSearch", null, null, null, null, null, null);
			while (c.moveToNext()) namelist.add(c.getString(c.getColumnIndex("name")));
			c.close();
			db.close();
			// dialog1 is a field because the click handler and the context-menu handlers dismiss
			// it.
			dialog1 = new Dialog(this);
			dialog1.setContentView(R.layout.save_search_list);
			dialog1.setTitle("Список запросов");
			ListView srlist = (ListView) dialog1.findViewById(R.id.listView);
			srlist.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, namelist));
			// Registers the list for the delete/edit context menu built in onCreateContextMenu.
			registerForContextMenu(srlist);
			// Runs the saved search in the result screen its URL names: deal_type, then offices,
			// houses or (anything else) flats.
			srlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String[] row = saved_search(position);
					dialog1.dismiss();
					// extra1 keeps the options slots joined by "||". A row without it falls back
					// on this form's current options.
					String[] options_extra = row[2] != null ? row[2].split("\\|\\|") : options;
					// The query's first two parameters pick the screen: "deal_type=2&offices=yes"
					// opens SearchResultSOActivity, and any other deal_type opens nothing.
					String[] deal = row[1].replaceFirst("https?://www\\.cian\\.ru/cat\\.php\\?", "").split("&");
					Class<?> result = null;
					if(deal[0].equals("deal_type=1")) result = deal[1].equals("suburbian=yes") ? SearchResultHRActivity.class : deal[1].equals("offices=yes") ? SearchResultROActivity.class : SearchResultActivity.class;
					if(deal[0].equals("deal_type=2")) result = deal[1].equals("suburbian=yes") ? SearchResultHSActivity.class : deal[1].equals("offices=yes") ? SearchResultSOActivity.class : SearchResultSFActivity2.class;
					// dialog1 is already dismissed, so an unknown URL just closes the list.
					if(result != null) {
						Intent intent = new Intent(MainActivity.this, result);
						intent.putExtra("ed_summ_url", row[1]);
						intent.putExtra("options", options_extra);
						startActivity(intent);
					}
				}
			});
			dialog1.show();
			break;
		}
		case R.id.polygon: {
			Intent intent = new Intent(this, MapAreaChooser.class);
			intent.putExtra("options", options);
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.FavorList: {
			Intent intent = new Intent(this, FavoriteRentActivity.class);
			// The favourites screen gets the cookies and the login flag, which may be null and
			// "false".
			intent.putExtra("cookie", login);
			intent.putExtra("User_logged", User_logged);
			startActivity(intent);
			break;
		}
		case R.id.about:
			Counter.sharedInstance().reportEvent(counter + ":About");
			new AlertDialog.Builder(context)
				.setCancelable(false)
				.setIcon(R.drawable.mountain_biking32)
				.setMessage("v " + getResources().getString(R.string.appver) + " by AppAuthor. Спасибо Icons8(http://icons8.com) за предоставленные иконки.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create().show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// _id, url and extra1 of the saved search at the list position
	String[] saved_search(int position) {
		SQLiteDatabase db = new DbOpenHelper(this).getWritableDatabase();
		Cursor c = db.query("SavedSearch", null, null, null, null, null, null);
		// This is the row returned when the position has no record: empty _id and url, and no
		// extra1.
		String[] row = {"", "", null};
		if(c.moveToPosition(position)) row = new String[] {c.getString(0), c.getString(c.getColumnIndex("url")), c.getString(c.getColumnIndex("extra1"))};
		c.close();
		db.close();
		return row;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the saved-search list gets this menu.
		if (v.getId() != R.id.listView) return;
		menu.setHeaderTitle("?");
		for(int i = 0; i<context_menu.length; i++) menu.add(Menu.NONE, i, i, context_menu[i]);
		menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
				// The long-pressed row's position finds its _id through the same query the list
				// used.
				String id_ = saved_search(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position)[0];
				SQLiteDatabase db = new DbOpenHelper(MainActivity.this).getWritableDatabase();
				db.delete("SavedSearch", "_id = ?", new String[] {id_});
				db.close();
				// The dialog closes, so the next open rebuilds the list without the deleted row.
				dialog1.dismiss();
				return true;
			}
		});
		// Edit: this form loads the saved set in place, another form gets it through the dropdown.
		menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
				String extra1 = saved_search(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position)[2];
				if (extra1 != null) {
					options_loaded = extra1.split("\\|\\|");
					// Marked "TRUE" so the target form's onCreate accepts the set.
					options_loaded[31] = "TRUE";
					// Slots 0 and 1 name the form: "1" and "3" give "13", which is position 4,
					// MainActivityRentOffice.
					int position = Arrays.asList(form_codes).indexOf(options_loaded[0] + options_loaded[1]);
					if(position == tab) {
						ClearOptions();
						ApplyLoaded();
						// Retitles the area item from the freshly loaded slots.
						polygon_title();
					}
					else actionBar.setSelectedNavigationItem(position);
				}
				else Toast.makeText(context, "Редактирование доступно только для запросов сохраненных начиная с версии 0.8.6.", Toast.LENGTH_LONG).show();
				dialog1.dismiss();
				return true;
			}
		});
	}

	@Override
	public void onItemsSelected(boolean[] selected, String str, String mark) {
		// Checking items 1 and 3 gives "&room1=1&room3=1" here and the slot value "1::3::". key
		// counts the checked items, which this form's choose_id ignores.
		if (mark.equals(choose_mark)) {
			String b_options = "";
			sel_choose_final = "";
			int key = 0;
			for(int j=0; j < selected.length; j++){
				if(selected[j]) {
					sel_choose_final = sel_choose_final + choose_id(j, key);
					key++;
					b_options = b_options + j + "::";
				}
			}
			options[choose_slot] = b_options;
		}
	}

	// URL fragment of choice j, the key-th checked one
	String choose_id(int j, int key) {
		return "&room" + j + "=1";
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate reads NPs, STR, spinner_flag and options back from these keys.
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("NPs", NPs);
		outState.putParcelableArrayList("STR", STR);
		outState.putInt("spinner_flag", spinner_flag);
		outState.putStringArray("options_loaded", options_loaded);
		outState.putStringArray("options", options);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when a child screen ends without setting a result. The "activity" extra
		// says which screen answered.
		if (data != null) {
			String activity = data.getStringExtra("activity");
			if(activity.equals("NP-SELECT")) {
				// The old single locality is noted so its streets survive only if the same
				// locality stays alone. Going from 5 to 5 keeps them, and going from 5 to 7 clears
				// them.
				String np_id = NPs.size() == 1 ? NPs.get(0).id : "";
				NPs = data.getParcelableArrayListExtra("selNP");
				multiSpinner4.setItems(NPs, "NP", data.getStringExtra("obl_id"), "cities", "Населенный пункт");
				if(NPs.size() == 1) {
					if(!NPs.get(0).id.equals(np_id)) STR.clear();
					multiSpinner5.setEnabled(true);
					multiSpinner5.setItems(STR, "STR", NPs.get(0).id, "streets", "Улица");
				}
				else {
					STR.clear();
					multiSpinner5.setEnabled(false);
				}
			}
			if(activity.equals("STR-SELECT")) {
				// Streets arrive as a whole list and replace the previous one.
				STR = data.getParcelableArrayListExtra("selNP");
				multiSpinner5.setEnabled(true);
				multiSpinner5.setItems(STR, "STR", data.getStringExtra("obl_id"), "streets", "Улица");
			}
			if(activity.equals("LOGIN")) {
				login = data.getStringArrayExtra("login");
				User_logged = "true";
				// Needs menu, which exists by the time the login item can be tapped.
				menu.findItem(R.id.login1).setTitle("Разлогиниться");
			}
			// "NULL" means no area is chosen.
			if(activity.equals("MA-SELECT")) {
				options[27] = data.getStringExtra("polygons");
				polygon_title();
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		// Another form is started with options_loaded and no animation, and this one finishes, so
		// the forms replace each other instead of stacking.
		if(position != tab) {
			Intent intent = new Intent(this, forms[position]);
			intent.putExtra("options_loaded", options_loaded);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counter session tracking, paired with onPause.
		Counter.sharedInstance().onResumeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Counter.sharedInstance().onPauseActivity(this);
	}

	@Override
	public void onBackPressed() {
		// Saves the dropdown position that the next launcher start reopens.
		LoginUtils.wr_main_tab(this, getActionBar().getSelectedNavigationIndex());
		super.onBackPressed();
	}

	class login_status extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The network check runs on a worker. Only a negative answer changes User_logged,
			// which onPostExecute then reads on the UI thread.
			if(LoginUtils.is_loged(login, LoginUtils.get_id(MainActivity.this)).equals("false")) User_logged = "false";
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(User_logged.equals("false")) {
				LoginUtils.set_not_logged(MainActivity.this);
				// Rebuilding the menu retitles the login item to "Войти".
				invalidateOptionsMenu();
			}
		}
	}

	class logout extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Nothing is done with the outcome.
			LoginUtils.try_logout(login);
			return null;
		}
	}
}
