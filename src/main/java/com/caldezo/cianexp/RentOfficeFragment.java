/*
 * Shows the user's saved office-rental listings, read from the local SavedRentOffice table by a
 * background task that first, when a login is stored, refreshes that table from the account. Rows
 * reach the UI one at a time through publishProgress, which appends each to the shared flats list
 * and refreshes flatadapter, while a progress bar stays visible until onPostExecute. Tapping a row
 * opens FullOfficeRentActivity with that listing's fields as extras, and a returned delete flag
 * removes the matching rows. The task is cancelled in onDestroy, and a fully loaded list survives
 * recreation through the instance state.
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

public class RentOfficeFragment extends Fragment{
    /**
     * Backing list of the adapter; onPreExecute clears it and onProgressUpdate fills it, both on
     * the UI thread, so the adapter only sees changes made there.
     */
    ArrayList<flat> flats = new ArrayList<flat>();
    /**
     * Receives the account's favourites inside doInBackground; it is written on the background
     * thread and handed to AccountUtils.syncRentOfficeFavor.
     */
    ArrayList<flat> favor_flats = new ArrayList<flat>();
    flatadapter flatadapter;
    MyTask loadTask;
    Context context;
    /**
     * Stored login cookie from LoginUtils.get_cookie; only set when the stored login state is
     * "true", otherwise it stays null.
     */
    String[] login;    
    /**
     * Counts rows of the current load; reset to 0 before the cursor is read.
     */
    public int i;
    public int j;
    /**
     * Status read by onPostExecute: a value below zero shows one alert and exactly zero shows
     * another; doInBackground stores 1 once the table has been read.
     */
    public int bad = 0;
    boolean loaded = false;
    ProgressBar mProgressBar;
    /**
     * Login flags are kept as the strings "true" or "false", as LoginUtils returns them, and
     * compared with equals.
     */
    String User_logged = "false";
    public String saved_search_name;
    Document doc = null;
    
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {            
            View rootView = inflater.inflate(R.layout.activity_rent_office_fragment, container, false);
            context = getActivity();
            mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            // The stored state only decides whether to try the account; doInBackground asks
            // LoginUtils.is_loged again before the cookie is used.
            if(LoginUtils.login_state(context).equals("true")){
                User_logged = "true";
                login = LoginUtils.get_cookie(context);
            }
        // On a fresh start the list is loaded; after a restore a saved list is reused and no
        // task runs, and a list that was still loading (not saved) is loaded again.
        if (savedInstanceState == null || !savedInstanceState.containsKey("flats")) {     
            loadTask = new MyTask();
            loadTask.execute();
        }else {
            flats = savedInstanceState.getParcelableArrayList("flats");
                mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        }
        // The adapter wraps the same list object that the task and the click handler use, so after
        // this point flats must be changed in place rather than reassigned.
        flatadapter=new flatadapter(context, flats);

        ListView listview= (ListView) rootView.findViewById(R.id.listView);
        listview.setAdapter(flatadapter);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {            
                    // The clicked position is used directly as an index into flats, the list given
                    // to the adapter.
                    flat ChoosenFlat = flats.get(position);
                    Intent intent = new Intent(context, FullOfficeRentActivity.class);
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
                    // Request code 1 is passed, but onActivityResult does not check it and only
                    // looks at the returned data.
                    startActivityForResult(intent, 1);
                }
            });
        getTag();
        return rootView;        
    }
        /**
         * cancel(false) does not interrupt the background thread; doInBackground sees isCancelled
         * after each published row and leaves the loop.
         */
        private void cancelTask() {
            if (loadTask != null)
                loadTask.cancel(false);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            cancelTask();
        }
        

        /**
         * Saves the loaded list so recreation can skip reloading; while the task still runs nothing
         * is saved, so recreation loads the list again.
         */
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) outState.putParcelableArrayList("flats",flats);
            
        }
            
        /**
         * Loads the list in three stages: onPreExecute empties flats and shows the bar,
         * doInBackground optionally syncs with the account and then publishes each SavedRentOffice
         * row, and onPostExecute hides the bar and sets loaded.
         */
        class MyTask extends AsyncTask<Void, String, Void>{
            String equals_f = "false";                
                @Override
            protected void onPreExecute() {
                super.onPreExecute();
                flats.clear(); 
                mProgressBar.setVisibility(ProgressBar.VISIBLE);
            }
            
            @Override
            protected Void doInBackground(Void... params) {
                // Account sync runs only when the stored state says logged in and
                // LoginUtils.is_loged confirms the cookie with the user's id; otherwise the local
                // table is read as it stands.
                if(User_logged.equals("true")){
                    if (LoginUtils.is_loged(login, LoginUtils.get_id(context)).equals("true")){
                        ArrayList<flat> temp_flats = new ArrayList<flat>();
                        // The account's list is fetched into a temporary list first, so
                        // favor_flats is only replaced after the call returns.
                        temp_flats.addAll(AccountUtils.getOfficeRentFavor(login));
                        // A non-empty result replaces favor_flats and goes to syncRentOfficeFavor;
                        // an empty one clears favor_flats and calls Utils.delete_cookie_db for
                        // SavedRentOffice. Either step finishes before the table is queried below.
                        if(temp_flats.size() > 0) {
                            favor_flats.clear();
                            favor_flats.addAll(temp_flats);
                            AccountUtils.syncRentOfficeFavor(context, favor_flats, login);
                        }
                        if(temp_flats.size() == 0) {
                            favor_flats.clear();
                            favor_flats.addAll(temp_flats);
                            Utils.delete_cookie_db(context, "SavedRentOffice");                
                        }
                    }
                }
                
                DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                // Reads every column of every row of SavedRentOffice with no selection or
                // ordering, so rows arrive in the order SQLite returns them.
                Cursor c = db.query("SavedRentOffice", null, null, null, null, null, null);
                i = 0;

                if (c.moveToFirst()) {
                    // Column indexes are looked up by name once, before the loop, rather than for
                    // each row.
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

                        // onProgressUpdate builds the flat from values[0] to values[16] by
                        // position, so this argument order must match the flat constructor's
                        // parameter order.
                        publishProgress(
                                flat_id_temp,
                                flat_time_temp,
                                flat_type_temp,
                                flat_comments_temp,
                                flat_price_temp,                                
                                flat_price_add_temp,
                                flat_metro_temp,
                                flat_street_temp,
                                flat_house_temp,
                                flat_dist_temp,
                                flat_contacts_temp,
                                flat_have_foto_temp,
                                flat_floor_temp,
                                flat_comm_temp,
                                flat_roomsquare_temp,
                                flat_dopsved_temp,
                                flat_active_temp,
                                "\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435");
                        // Cancellation is checked after the row is published, so a cancelled task
                        // still delivers the row it was on, and i is not incremented for that row.
                        if (isCancelled()) break;
                                        i++;          
                        } while (c.moveToNext());
                    }
                    // Cursor and database are closed after the loop, including after a cancel
                    // break.
                    c.close();
                    db.close();
                    bad = 1;
                 return null;
                }
     
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                    // Runs on the UI thread, so flats is only changed there; updateA refreshes the
                    // view after every single row.
                    flats.add(new flat(values[0], values[1], values[2], values[3], values[4], values[5],
                            values[6], values[7], values[8], values[9], values[10], values[11], values[12], values[13],
                            values[14], values[15], values[16]));
                    flatadapter.updateA();
            }
     
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (bad < 0){
                      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                      alertDialogBuilder.setTitle("\u0427\u0442\u043e-\u0442\u043e \u043d\u0435 \u0442\u0430\u043a...");
                      alertDialogBuilder
                      .setCancelable(false)
                      .setIcon(R.drawable.poo32)
                      .setMessage("\u041d\u0435 \u043c\u043e\u0433\u0443 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a cian.ru! \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0441\u0435\u0442\u0438 \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442. \u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043f\u0440\u043e\u0431\u043b\u0435\u043c\u0430 \u0432 \u0441\u0430\u043c\u043e\u043c cian.ru. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 \u0440\u0430\u0437!")
                      .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog,int id) {
                              }
                      });
                      AlertDialog alertDialog = alertDialogBuilder.create();
                      alertDialog.show();
                }
                if (bad==0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("\u0427\u0442\u043e-\u0442\u043e \u043d\u0435 \u0442\u0430\u043a...");
                    alertDialogBuilder
                    .setCancelable(false)
                    .setIcon(R.drawable.mountain_biking32)
                    .setMessage("\u041f\u043e\u0438\u0441\u043a \u043d\u0435 \u0434\u0430\u043b \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u043e\u0432. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u043c\u0435\u043d\u044f\u0442\u044c \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u043f\u043e\u0438\u0441\u043a\u0430.")
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    
                }
                // loaded is set and the bar hidden only here; a cancelled task gets onCancelled
                // instead, which leaves the bar as it is.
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
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // data is null when the activity finished without a result intent, for example on
                // back with no setResult; the list is then left unchanged.
                if (null != data) {
                    // Only a "delete" extra equal to "true" triggers removal, and every row whose
                    // flat_id equals the returned id is removed, not just the first.
                    if(data.getStringExtra("delete").equals("true")) {
                        String flat_for_delete = data.getStringExtra("flat_id");
                        // After a removal the next element shifts into index i, and the index
                        // steps back so that element is checked too.
                        for(int i=0; i<flats.size(); i++){
                         flat ChoosenFlat = flats.get(i);
                            if (ChoosenFlat.flat_id.equals(flat_for_delete)){
                                flats.remove(i--);
                                // The adapter is refreshed once for each removed row.
                                flatadapter.updateA();
                            }
                        }
                    }
            
                }
            }
            
}
