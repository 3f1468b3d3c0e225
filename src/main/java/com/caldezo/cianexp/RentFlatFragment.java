/*
 * Shows the user's saved rental flats in a list. A background AsyncTask reads the SavedFlat table
 * of the local database and adds each row to the shared flats list through publishProgress, so the
 * adapter fills in as rows arrive. When the user is logged in and LoginUtils confirms the session,
 * the task first fetches the account's favourites and passes them to AccountUtils.syncRentFavor,
 * or, if the account has none, passes the table name to Utils.delete_cookie_db. Tapping a row
 * opens FullFlatRentActivity with the flat's fields as extras, and a returned result flagged for
 * deletion removes that flat from the list.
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

public class RentFlatFragment extends Fragment {
    Context context;
    private flatadapter flatadapter;
    /**
     * Backing list of the adapter. It is changed in place on the UI thread (onPreExecute,
     * onProgressUpdate, onActivityResult), or replaced from the bundle before the adapter is
     * built.
     */
    private ArrayList<flat> flats = new ArrayList<flat>();
    /**
     * Account favourites from the last logged-in load; written in doInBackground on the worker
     * thread and handed to syncRentFavor.
     */
    private ArrayList<flat> favor_flats = new ArrayList<flat>();
    public String saved_search_name;
    /**
     * i counts the rows read by the task, and bad is the status that onPostExecute checks;
     * doInBackground sets bad to 1 when it finishes.
     */
    public int i, j, bad=0;
    boolean loaded = false;
    String[] login;
    ProgressBar mProgressBar;
    MyTask mt;
    /**
     * Login flag kept as the string "true" or "false", matching what LoginUtils.login_state
     * returns; only "true" lets the task contact the account.
     */
    String User_logged="false";
    Document doc = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_rent_flat_fragment, container, false);
        context = getActivity();
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The cookie is only fetched when logged in, so login stays null otherwise. doInBackground
        // reads it only behind the same "true" check.
        if(LoginUtils.login_state(context).equals("true")){
            User_logged = "true";
            login = LoginUtils.get_cookie(context);
        }
        // A fresh creation, or a restore of a list that was still loading, loads from the
        // database. After a rotation or restore of a loaded list, the parcelled list from
        // onSaveInstanceState is reused and the spinner is hidden straight away.
        if (savedInstanceState == null || !savedInstanceState.containsKey("flats")) {
        mt = new MyTask();
        mt.execute();
        }
        else
        {
           flats = savedInstanceState.getParcelableArrayList("flats");
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        // Built after flats holds its final list object, because the task and the delete handling
        // change that same list in place instead of replacing it.
        flatadapter = new flatadapter(context, flats);
        ListView listview = (ListView) rootView.findViewById(R.id.listView);
        listview.setAdapter(flatadapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // position indexes flats directly because the adapter is built over this list.
                flat ChoosenFlat = flats.get(position);
                Intent intent = new Intent(context, FullFlatRentActivity.class);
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
                // Request code 1 routes the detail screen's result back to onActivityResult, which
                // ignores the code and acts only on the delete extra.
                startActivityForResult(intent, 1);

            }
        });
        getTag();
        return rootView;
    }



    /**
     * cancel(false) does not interrupt the worker. The row loop sees isCancelled after each
     * publish and stops, and AsyncTask then calls onCancelled instead of onPostExecute.
     */
    private void cancelTask() {
        if (mt != null)
            mt.cancel(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the database loop and skips onPostExecute, so no dialog is built on a context that
        // is going away.
        cancelTask();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the loaded list so a recreated fragment can skip the database read. A list still
        // loading is not stored, so the recreated fragment loads it again.
        if (mt == null || mt.getStatus() == AsyncTask.Status.FINISHED) outState.putParcelableArrayList("flats", flats);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if(data!=null){
        // Only a result whose delete extra is "true" changes the list; the flat_id extra names the
        // flat to drop.
        if (data.getStringExtra("delete").equals("true")) {
            String flat_for_delete = data.getStringExtra("flat_id");
            for (int i = 0; i < flats.size(); i++) {
                flat ChoosenFlat = flats.get(i);
                if(ChoosenFlat.flat_id.equals(flat_for_delete)){
                    // Decrementing i re-checks the element that shifted into this slot, so
                    // duplicate ids are all removed. For ids [a,b,b,c] with b deleted, index 1 is
                    // removed and i drops to 0, then 1, so the second b, now at index 1, is
                    // removed too.
                    flats.remove(i--);
                    flatadapter.updateA();
                }
            }
        }
            }
    }

      // open favorite
    class MyTask extends AsyncTask<Void, String, Void> {
        String equals_f = "false";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing on the UI thread before any row arrives means a rerun does not duplicate
            // entries.
            flats.clear();
            mProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Short-circuit: is_loged is called with the stored cookie and LoginUtils.get_id only
            // when the local flag is "true".
            if(User_logged.equals("true")&&LoginUtils.is_loged(login, LoginUtils.get_id(context)).equals("true"))
            {
                ArrayList<flat> temp_flats = new ArrayList<flat>();
                // Fetched into a temporary list first, so favor_flats is replaced only once the
                // result size is known; exactly one of the two branches below runs.
                temp_flats.addAll(AccountUtils.getFlatRentFavor(login));
                // Non-empty result: the favourites are passed to syncRentFavor before the local
                // table is read.
                if(temp_flats.size()>0) {
                    favor_flats.clear();
                    favor_flats.addAll(temp_flats);
                    AccountUtils.syncRentFavor(context, favor_flats, login);
                }

                // Empty result: favor_flats is emptied and the SavedFlat table name goes to
                // Utils.delete_cookie_db before the read below.
                if(temp_flats.size()==0){
                    favor_flats.clear();
                    favor_flats.addAll(temp_flats);
                    Utils.delete_cookie_db(context, "SavedFlat");
                }

            }
            // The local table is read whether or not the account step ran, so a logged-out user
            // still gets the rows stored on the device.
            DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor c = db.query("SavedFlat", null, null, null, null, null, null);
            i = 0;
            if (c.moveToFirst()) {
                // Column indices are looked up once, outside the row loop.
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


                    // Arguments follow the order the flat constructor takes in onProgressUpdate,
                    // not the column order above: id, time, type, comments, price, price_add,
                    // metro, street, house, dist, contacts, have_foto, floor, comm, roomsquare,
                    // dopsved, active. Moving one value shifts every later field of the flat.
                    publishProgress(flat_id_temp, flat_time_temp, flat_type_temp, flat_comments_temp, flat_price_temp, flat_price_add_temp, flat_metro_temp, flat_street_temp, flat_house_temp, flat_dist_temp, flat_contacts_temp, flat_have_foto_temp,
                            flat_floor_temp, flat_comm_temp, flat_roomsquare_temp, flat_dopsved_temp,
                            flat_active_temp, "Избранное");

                    // Cancellation is checked after the row is published, so one more row can be
                    // posted after cancel is requested.
                    if (isCancelled())
                        break;
                    // After a full pass, i equals the number of rows published.
                    i++;
                } while (c.moveToNext());
            }
            // A break on cancellation also lands here, so the cursor and database are closed in
            // both cases.
            c.close();
            db.close();
            // Marks completion for the checks in onPostExecute.
            bad = 1;
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread. It builds a flat from the first 17 published values in the
            // order set in doInBackground, then refreshes the adapter for each row so the list
            // grows during loading.
            flats.add(new flat(values[0], values[1], values[2], values[3], values[4], values[5], values[6],
                    values[7], values[8], values[9], values[10], values[11], values[12],
                    values[13], values[14], values[15], values[16]));
            flatadapter.updateA();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A negative bad shows the connection-error dialog, and zero shows the empty-search
            // dialog. Both have an OK button that does nothing, and setCancelable(false) stops the
            // back key from dismissing them.
            if (bad < 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                alertDialogBuilder
                        .setCancelable(false)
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
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Поиск не дал результатов. Попробуйте поменять параметры поиска.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            // Set only on normal completion; a cancelled task ends in onCancelled, which leaves
            // loaded and the spinner unchanged.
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
