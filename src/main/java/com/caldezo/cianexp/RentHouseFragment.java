/*
 * Shows the saved rental listings from the local SavedRentHouse table in a list, loading them on a
 * background AsyncTask. For a logged-in user, that task first fetches the account's favourites
 * through AccountUtils and either syncs them into the table or clears it when the account has
 * none. Each table row is sent to the main thread through publishProgress, turned into a flat and
 * added to the flats list that the adapter shares, so the list fills in row by row. Tapping an
 * item opens FullHouseRentActivity with that flat's fields, and a result marked for deletion
 * removes the flat from the list.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.jsoup.nodes.Document;

public class RentHouseFragment extends Fragment {

    /**
     * Built in onCreateView over the same flats list object, so every change to flats has to be
     * followed by updateA for the list view to show it.
     */
    private flatadapter flatadapter;
    Context context;
    /**
     * Rows shown in the list: replaced by the restored list on recreation, cleared in onPreExecute
     * and filled one item per progress update, all on the main thread.
     */
    private ArrayList<flat> flats = new ArrayList<flat>();
    /**
     * Account favourites from the last successful fetch; doInBackground replaces its contents
     * whether the fetch returned items or none.
     */
    private ArrayList<flat> favor_flats = new ArrayList<flat>();
    ProgressBar mProgressBar;
    MyTask mt;
    boolean loaded = false;
    public String saved_search_name;
    /**
     * Read by onPostExecute: below zero shows the connection-error dialog and zero shows the
     * no-results dialog; doInBackground sets it to 1 once it has read the table.
     */
    public int bad = 0;
    String[] login;
    /**
     * Holds the string "true" or "false"; it becomes "true" together with login being read, so
     * doInBackground only uses login when it was loaded.
     */
    String User_logged = "false";

    Document doc = null;
    Context cont;
    /**
     * i counts the table rows read by doInBackground.
     */
    public int i, j;

    @Override
    public View onCreateView(LayoutInflater inflater,
                               ViewGroup container,
                               Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_rent_house_fragment, container, false);

        context = getActivity();
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        if (LoginUtils.login_state(context).equals("true")) {
            User_logged = "true";
            login = LoginUtils.get_cookie(context);
        }

        // On a fresh start the list is loaded from the database. On recreation a loaded list comes
        // from the saved bundle instead, so the task is not rerun and the progress bar is hidden
        // straight away; a list that was still loading was not saved and is loaded again.
        if (savedInstanceState == null || !savedInstanceState.containsKey("flats")) {
            mt = new MyTask();
            // execute runs onPreExecute right here, before the adapter exists, but the progress
            // updates are posted to the main thread and so run only after onCreateView has
            // returned and the adapter is set.
            mt.execute();
        } else {
            flats = savedInstanceState.getParcelableArrayList("flats");
            mProgressBar.setVisibility(View.INVISIBLE);
        }


        // Must follow the branch above, because restoring replaces the flats reference; an adapter
        // built earlier would keep showing the old, empty list.
        flatadapter = new flatadapter(context, flats);
        ListView listview = (ListView) rootView.findViewById(R.id.listView);
        listview.setAdapter(flatadapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // position indexes flats directly because the adapter was given this same list.
                flat ChoosenFlat = flats.get(position);
                Intent intent = new Intent(context, FullHouseRentActivity.class);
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
                // The activity's result comes back to onActivityResult, which acts on the data
                // alone and does not check this request code.
                startActivityForResult(intent, 1);
            }
        });
        getTag();
        return rootView;
    }

    private void cancelTask() {
        if (mt != null) {
            // cancel(false) does not interrupt the thread; doInBackground sees isCancelled after
            // the row it is on and leaves the loop.
            mt.cancel(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTask();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The loaded list is saved so that onCreateView can restore it without querying the
        // database again; this requires flat to be Parcelable.
        super.onSaveInstanceState(outState);
        //Сохраняем список в outState
        if (mt == null || mt.getStatus() == AsyncTask.Status.FINISHED) outState.putParcelableArrayList("flats", flats);
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        // Only a result whose data carries delete set to "true" changes the list; a result with no
        // data is ignored.
        if (data != null && data.getStringExtra("delete").equals("true")) {
            String flat_for_delete = data.getStringExtra("flat_id");
            for (int i = 0; i < flats.size(); i++) {
                flat ChoosenFlat = flats.get(i);
                if (ChoosenFlat.flat_id.equals(flat_for_delete)) {
                    // The index is stepped back so the element shifted into slot i is checked too:
                    // with flats [A, B, B] and id B, removing index 1 makes i 0, the loop raises
                    // it to 1 and the second B is found.
                    flats.remove(i--);
                    flatadapter.updateA();
                }
            }
        }
    }

    /**
     * Runs in three stages: it clears the list on the main thread, syncs favourites and reads the
     * table in the background while publishing each row, then shows any dialog and hides the
     * progress bar.
     */
    class MyTask extends AsyncTask<Void, String, Void> {

        String flat_id_temp, flat_price_temp, flat_price_add_temp,
                flat_metro_temp, flat_street_temp, flat_house_temp,
                flat_type_temp, flat_time_temp, flat_dist_temp, flat_comments_temp,
                flat_contacts_temp, flat_have_foto_temp, flat_floor_temp,
                flat_comm_temp, flat_roomsquare_temp, flat_dopsved_temp,
                flat_active_temp;
        String equals_f = "false";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing first keeps a rerun from appending the same rows a second time.
            flats.clear();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        protected Void doInBackground(Void... params) {

            if (User_logged.equals("true")) {
                // The account is contacted only when is_loged returns the string "true" for the
                // saved cookie and id.
                String if_logged = LoginUtils.is_loged(login, LoginUtils.get_id(context));
                if (if_logged.equals("true")) {
                    ArrayList<flat> temp_flats = new ArrayList<flat>();
                    temp_flats.addAll(AccountUtils.getHouseRentFavor(login));
                    // The two checks together cover every size: a non-empty result is synced into
                    // the local table, an empty one clears it.
                    if (temp_flats.size() > 0) {
                        favor_flats.clear();
                        favor_flats.addAll(temp_flats);
                        AccountUtils.syncRentHouseFavor(context, favor_flats, login);
                    }
                    if (temp_flats.size() == 0) {
                        favor_flats.clear();
                        favor_flats.addAll(temp_flats);
                        Utils.delete_cookie_db(context, "SavedRentHouse");

                    }
                }
            }


            DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

            // Reads every column of every row, after the sync above, so the list reflects the
            // account's favourites when that sync ran.
            Cursor c = db.query("SavedRentHouse", null, null, null, null, null, null);
            i = 0;
            if (c.moveToFirst()) {
                // Column indices are looked up once, before the loop, and reused for every row.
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
                int commColIndex = c.getColumnIndex("comm");
                int roomsquareColIndex = c.getColumnIndex("roomsquare");
                int dopsvedColIndex = c.getColumnIndex("dopsved");

                int have_fotoColIndex = c.getColumnIndex("have_foto");
                int activeColIndex = c.getColumnIndex("active");
                do {

                    flat_id_temp = c.getString(flatidColIndex);
                    flat_price_temp = c.getString(priceColIndex);
                    flat_price_add_temp = c.getString(price_addColIndex);
                    flat_metro_temp = c.getString(metroColIndex);
                    flat_street_temp = c.getString(streetColIndex);
                    flat_house_temp = c.getString(houseColIndex);
                    flat_comments_temp = c.getString(commentsColIndex);
                    flat_contacts_temp = c.getString(contactsColIndex);
                    flat_type_temp = c.getString(typeColIndex);
                    flat_time_temp = c.getString(timeColIndex);
                    flat_dist_temp = c.getString(distColIndex);
                    flat_floor_temp = c.getString(floorColIndex);
                    flat_comm_temp = c.getString(commColIndex);
                    flat_roomsquare_temp = c.getString(roomsquareColIndex);
                    flat_dopsved_temp = c.getString(dopsvedColIndex);
                    flat_have_foto_temp = c.getString(have_fotoColIndex);
                    flat_active_temp = c.getString(activeColIndex);

                    // The first 17 values must keep this order, since onProgressUpdate passes
                    // progress[0] to progress[16] to the flat constructor by position.
                    publishProgress(flat_id_temp, flat_time_temp, flat_type_temp, flat_comments_temp, flat_price_temp,
                            flat_price_add_temp, flat_metro_temp, flat_street_temp, flat_house_temp, flat_dist_temp,
                            flat_contacts_temp, flat_have_foto_temp, flat_floor_temp, flat_comm_temp,
                            flat_roomsquare_temp, flat_dopsved_temp, flat_active_temp, "Избранное");

                    // Checked after publishing, so the row just read is still added before the
                    // loop stops.
                    if (isCancelled())
                        break;
                    i++;
                } while (c.moveToNext());
            }
            // Reached both after a full pass and after a cancel break, and also when the table is
            // empty and moveToFirst returns false.
            c.close();
            db.close();
            bad = 1;
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Runs on the main thread, so flats and the adapter are only changed from that thread
            // while the background loop keeps reading.
            flats.add(new flat(progress[0], progress[1], progress[2], progress[3], progress[4], progress[5],
                    progress[6], progress[7], progress[8], progress[9], progress[10], progress[11], progress[12],
                    progress[13], progress[14], progress[15], progress[16]));
            flatadapter.updateA();
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Both dialogs just show a message; the OK handlers do nothing beyond the dialog
            // closing.
            if (bad < 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                alertDialogBuilder.setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            if (bad == 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                alertDialogBuilder.setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Поиск не дал результатов. Попробуйте поменять параметры поиска.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            // AsyncTask calls onCancelled instead of this method after a cancel, so in that case
            // loaded stays false and the progress bar is not hidden here.
            loaded = true;
            mProgressBar.setVisibility(View.INVISIBLE);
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
