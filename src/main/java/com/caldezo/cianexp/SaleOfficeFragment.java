/*
 * A fragment that lists saved office-sale listings and keeps them in step with the user's account
 * favourites. On a fresh start MyTask runs off the UI thread: if the user is logged in and the
 * session checks out, it pulls the favourites and either syncs them into the local
 * "SavedSaleOffice" table or clears that table. It then reads every row of the table and hands
 * each row back as strings to the UI thread, where it becomes a flat in the shared flats list
 * behind the adapter. Tapping a row opens FullOfficeSaleActivity. When that activity returns
 * delete set to "true", every matching entry is removed from the list.
 */
package com.caldezo.cianexp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.jsoup.nodes.Document;

public class SaleOfficeFragment extends Fragment {
	Context context;
	/**
	 * Backs the adapter and the click handler. It is changed only on the UI thread, in
	 * onPreExecute, onProgressUpdate and onActivityResult, and is replaced by the saved copy on
	 * recreation.
	 */
	private ArrayList<flat> flats = new ArrayList<flat>();
	/**
	 * Filled in the background with the latest account favourites and passed to the sync call.
	 */
	private ArrayList<flat> favor_flats = new ArrayList<flat>();
	private flatadapter flatadapter;
	public String saved_search_name;
    /**
     * bad is set to 1 at the end of every completed doInBackground and is read by onPostExecute to
     * pick a dialog; i counts the rows published in the current run.
     */
    public int j, i , bad = 0;
    String[] login;
    ProgressBar mProgressBar;
    boolean loaded=false;
    /**
     * Kept as the strings "true"/"false" and compared with equals; it is set only in onCreateView,
     * before the task starts.
     */
    String User_logged="false";
    MyTask loadTask;
	Document doc = null;

	public SaleOfficeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_sale_house_fragment, container, false);
		context = getActivity();
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		// The cookie is fetched only when logged in, so login stays null otherwise; the task reads
		// login only under the same User_logged check.
		if(LoginUtils.login_state(context).equals("true")) {
			User_logged = "true";
			login = LoginUtils.get_cookie(context);
		}

		// The task also starts when the bundle lacks "flats", which happens when the state was
		// saved while a load was still running.
		if (savedInstanceState == null || !savedInstanceState.containsKey("flats")) {
			
			loadTask =  new MyTask();
			loadTask.execute();
		} else {
			// On recreation a saved (loaded) list replaces the field and no load task starts, so
			// favourites are not synced again until a fresh start.
			flats = savedInstanceState.getParcelableArrayList("flats");
			mProgressBar.setVisibility(ProgressBar.INVISIBLE);
		}
		
		// Must come after the else branch, because the adapter is given whichever list object
		// flats holds at this point.
		flatadapter = new flatadapter(context, flats);
		ListView listview = (ListView) rootView
				.findViewById(R.id.listView);
		listview.setAdapter(flatadapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes flats directly, so flats must stay in the same order the
				// adapter shows.
				flat ChoosenFlat = flats.get(position);
				Intent intent = new Intent(context,
						FullOfficeSaleActivity.class);
				intent.putExtra("flat_id", ChoosenFlat.flat_id);
				intent.putExtra("flat_price", ChoosenFlat.flat_price);
				intent.putExtra("flat_price_add", ChoosenFlat.flat_price_add);
				intent.putExtra("flat_metro", ChoosenFlat.flat_metro);
				intent.putExtra("flat_street", ChoosenFlat.flat_street);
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
				// The dist value is not passed on. onActivityResult ignores the request code, so
				// any result carrying data is handled.
				startActivityForResult(intent, 1);
			}
		});
		this.getTag();
		return rootView;
	}

	/**
	 * cancel(false) does not interrupt the thread; the row loop sees isCancelled() and stops. A
	 * cancelled task skips onPostExecute.
	 */
	private void cancelTask() {
		if (loadTask != null)
			loadTask.cancel(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the row loop so no further rows are pushed to a fragment that is going away.
		cancelTask();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// flat must be Parcelable for this, and the key must match the one read in onCreateView.
		// A list still loading is not saved, so recreation loads it again.
		if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) outState.putParcelableArrayList("flats", flats);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String flat_for_delete;
		// Any non-null result must carry a "delete" extra, since equals is called on it directly.
		if (data != null)
			if (data.getStringExtra("delete").equals("true")) {
				flat_for_delete = data.getStringExtra("flat_id");
				for (int i = 0; i < flats.size(); i++) {
					flat ChoosenFlat = flats.get(i);
					if (ChoosenFlat.flat_id.equals(flat_for_delete)) {
						// i-- makes the loop recheck the element that shifted into this slot. For
						// ids [a,b,b], deleting b removes index 1, then the new index 1, leaving
						// [a].
						flats.remove(i--);
						flatadapter.updateA();
					}
				}
			}
	}

	class MyTask extends AsyncTask<Void, String, Void> {

		String equals_f = "false";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work, so a rerun starts from an empty
			// list rather than appending duplicates.
			flats.clear();
			mProgressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Узнаем список избранного и синх.
			if (User_logged.equals("true")) {

				// A server-side session check with the stored id. If it fails, the sync is skipped
				// and the local table is shown as it stands.
				if (LoginUtils.is_loged(login,
						LoginUtils.get_id(context)).equals("true")) {

					ArrayList<flat> temp_flats = new ArrayList<flat>();
					temp_flats.addAll(AccountUtils.getOfficeSaleFavor(login));
					//Если список избранного не пуст, добавить его в локальную БД
					if (temp_flats.size() > 0) {
						favor_flats.clear();
						// Both branches replace favor_flats with the fetched list, so it always
						// mirrors the latest fetch.
						favor_flats.addAll(temp_flats);
						AccountUtils.syncSaleOfficeFavor(context, favor_flats,
								login);
					}
					// Если список избранного пуст, очистить локальную БД
					if (temp_flats.size() == 0) {
						favor_flats.clear();
						favor_flats.addAll(temp_flats);
						// An empty account list clears the local table, so the rows read below
						// match the account.
						Utils.delete_cookie_db(context, "SavedSaleOffice");
					}
				}

			}
			// Грузим данные из локальной БД
			DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			// No filter or ordering, so every saved row is shown in the order the table returns
			// it.
			Cursor c = db.query("SavedSaleOffice", null, null, null, null, null, null);
			i = 0;


			if (c.moveToFirst()) {

				// определяем номера столбцов по имени в выборке
				int flatidColIndex = c.getColumnIndex("flat_id");
				int priceColIndex = c.getColumnIndex("price");
				int price_addColIndex = c.getColumnIndex("price_add");
				int metroColIndex = c.getColumnIndex("metro");
				int streetColIndex = c.getColumnIndex("street");
				int houseColIndex = c.getColumnIndex("house");
				int commentsColIndex = c.getColumnIndex("comments");
				int contactsColIndex = c.getColumnIndex("contacts");
				int typeColIndex = c.getColumnIndex("type");
				int timeColIndex = c.getColumnIndex("time");
				int distColIndex = c.getColumnIndex("dist");
				int floorColIndex = c.getColumnIndex("floor");
				int commColIndex = c.getColumnIndex("extra1");
				int roomsquareColIndex = c.getColumnIndex("extra2");
				int dopsvedColIndex = c.getColumnIndex("dopsved");
				int have_fotoColIndex = c.getColumnIndex("have_foto");
				int activeColIndex = c.getColumnIndex("active");



				do {
					// получаем значения по номерам столбцов
					String flat_id_temp = c.getString(flatidColIndex);
					String flat_price_temp = c.getString(priceColIndex);
					String flat_price_add_temp = c.getString(price_addColIndex);
					String flat_metro_temp = c.getString(metroColIndex);
					String flat_street_temp = c.getString(streetColIndex);
					String flat_house_temp = c.getString(houseColIndex);
					String flat_comments_temp = c.getString(commentsColIndex);
					String flat_contacts_temp = c.getString(contactsColIndex);
					String flat_type_temp = c.getString(typeColIndex);
					String flat_time_temp = c.getString(timeColIndex);
					String flat_dist_temp = c.getString(distColIndex);
					String flat_floor_temp = c.getString(floorColIndex);
					String flat_comm_temp = c.getString(commColIndex);
					String flat_roomsquare_temp = c.getString(roomsquareColIndex);
					String flat_dopsved_temp = c.getString(dopsvedColIndex);
					String flat_have_foto_temp = c.getString(have_fotoColIndex);
					String flat_active_temp = c.getString(activeColIndex);

					// These 18 strings must stay in the order the flat constructor in
					// onProgressUpdate expects. That method reads only indexes 0–16, so the
					// trailing "Избранное" at index 17 is not used there.
					publishProgress(flat_id_temp, flat_time_temp,
							flat_type_temp, flat_comments_temp,
							flat_price_temp, flat_price_add_temp,
							flat_metro_temp, flat_street_temp, flat_house_temp,
							flat_dist_temp, flat_contacts_temp,
							flat_have_foto_temp, flat_floor_temp,
							flat_comm_temp, flat_roomsquare_temp,
							flat_dopsved_temp, flat_active_temp, "Избранное");
					// Checked after publishing, so once the task is cancelled the loop stops at
					// the end of the current row.
					if (isCancelled())
						break;

					i++;
				} while (c.moveToNext());
			}
			// The cursor is closed before the database it reads from.
			c.close();

			db.close();
			bad=1;
			return null;
		}

		/**
		 * Публикация результатов выполнения фонового процесса.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Each row is added and the adapter refreshed one at a time on the UI thread, so the
			// list fills in as rows arrive.
			flats.add(new flat(values[0], values[1], values[2], values[3],
					values[4], values[5], values[6], values[7], values[8],
					values[9], values[10], values[11], values[12], values[13],
					values[14], values[15], values[16]) );
			flatadapter.updateA();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Both dialogs only inform the user: they cannot be dismissed by cancelling, and their
			// OK listeners do nothing beyond closing them.
			if (bad < 0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						context);
				alertDialogBuilder.setTitle("Что-то не так...");
				alertDialogBuilder
						.setCancelable(false)
						.setIcon(R.drawable.poo32)
						.setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
									}
								});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			
			if (bad == 0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						context);
				alertDialogBuilder.setTitle("Что-то не так...");
				alertDialogBuilder
						.setCancelable(false)
						.setIcon(R.drawable.mountain_biking32)
						.setMessage("Поиск не дал результатов. Попробуйте поменять параметры поиска.")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
									}
								});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}	
			
			
			// Set only on completion; the cancelled path in onCancelled leaves loaded false and
			// the progress bar untouched.
			loaded = true;
			mProgressBar.setVisibility(ProgressBar.INVISIBLE);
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
