/*
 * Shows the user's saved sale flats from the local SavedSellFlat table in a list. When no list was
 * saved in the state, onCreateView starts MyTask. If the user is logged in, the task first fetches
 * the account favourites and hands them to AccountUtils, or calls Utils.delete_cookie_db when the
 * account has none. It then reads the table row by row and publishes each row to the UI thread,
 * where onProgressUpdate appends it to flats and refreshes the adapter. Tapping a row opens
 * FullFlatSaleActivity with that flat's fields, and its result can remove a flat from flats by id.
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

public class SaleFlatFragment extends Fragment {
    /**
     * The list the adapter shows, shared by the task callbacks, the click listener and
     * onActivityResult; it is changed only on the UI thread.
     */
    private ArrayList<flat> flats = new ArrayList<flat>();
    /**
     * Replaced as a whole with the account favourites during sync, before being passed to
     * AccountUtils.syncSaleFavor.
     */
    private ArrayList<flat> favor_flats = new ArrayList<flat>();
    Context context;
    /**
     * Stays null when the list was restored from the state; onSaveInstanceState treats null as a
     * list that is ready to save.
     */
    MyTask mt;
    private flatadapter flatadapter;
    public String saved_search_name;
    /**
     * Set only when login_state is "true"; otherwise it stays null, but the sync check
     * short-circuits on User_logged first.
     */
    String[] login;
    ProgressBar mProgressBar;
    /**
     * doInBackground sets this to 1 once the table has been read; onPostExecute shows a dialog
     * only for 0 or a negative value.
     */
    public int bad = 0;
    boolean loaded = false;
    /**
     * Holds the text "true" or "false" and is compared with equals, not as a boolean.
     */
    String User_logged = "false";
    /**
     * i counts the rows published by the current task run.
     */
    public int i,j;

    Document doc=null; //страница
    public SaleFlatFragment() {
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_sale_flat_fragment, container, false);

        context = getActivity();

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // The login state is read once per view creation, and the cookie stored here is what the
        // background sync uses.
        if (LoginUtils.login_state(context).equals("true")) {
            User_logged = "true";
            login = LoginUtils.get_cookie(context);
        }
        // On recreation a saved list is reused and no task is started. The database is therefore
        // not re-read, and the progress bar is hidden straight away. A list that was still loading
        // was not saved, and is loaded again.
        if (savedInstanceState == null || !savedInstanceState.containsKey("flats")) {
            mt = new MyTask();
            mt.execute();
        } else {
            flats = savedInstanceState.getParcelableArrayList("flats");
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        // The adapter must be built after the restore branch, because it wraps whatever object
        // flats points to at this moment; built earlier, it would keep showing the old empty list.
        flatadapter = new flatadapter(context, flats);

        final ListView listview = (ListView) rootView.findViewById(R.id.listView);
        listview.setAdapter(flatadapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                // The position indexes flats directly, which is valid only because the adapter
                // wraps this same list.
                flat ChoosenFlat = flats.get(position);
                Intent intent = new Intent(context, FullFlatSaleActivity.class);
                intent.putExtra("flat_id",ChoosenFlat.flat_id);
                intent.putExtra("flat_price",ChoosenFlat.flat_price);
                intent.putExtra("flat_price_add",ChoosenFlat.flat_price_add);
                intent.putExtra("flat_metro",ChoosenFlat.flat_metro);
                intent.putExtra("flat_street",ChoosenFlat.flat_street);
                intent.putExtra("flat_house",ChoosenFlat.flat_house);
                intent.putExtra("flat_type",ChoosenFlat.flat_type);
                intent.putExtra("flat_time",ChoosenFlat.flat_time);
                intent.putExtra("flat_floor",ChoosenFlat.flat_floor);
                intent.putExtra("flat_comm",ChoosenFlat.flat_comm);
                intent.putExtra("flat_roomsquare",ChoosenFlat.flat_roomsquare);
                intent.putExtra("flat_dopsved",ChoosenFlat.flat_dopsved);
                intent.putExtra("flat_comments",ChoosenFlat.flat_comments);
                intent.putExtra("flat_contacts",ChoosenFlat.flat_contacts);
                intent.putExtra("flat_have_foto",ChoosenFlat.flat_have_foto);
                intent.putExtra("flat_active",ChoosenFlat.flat_active);
                // Request code 1; onActivityResult does not check it and acts on any returned
                // data.
                startActivityForResult(intent,1);
            }
        });

        getTag();
        return rootView;
    }

    /**
     * cancel(false) does not interrupt doInBackground; the row loop sees isCancelled after its
     * next publishProgress, breaks, and still closes the cursor and database.
     */
    private void cancelTask() {

        if (mt != null)
            mt.cancel(false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops the task from adding more rows after the fragment is gone.
        cancelTask();
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();
        return super.onOptionsItemSelected(item);

    }
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the loaded list lets a recreated fragment skip the database reload in onCreateView.
        if (mt == null || mt.getStatus() == AsyncTask.Status.FINISHED) outState.putParcelableArrayList("flats", flats);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Data is null when the detail activity finishes without setting a result, and then the
        // list is left unchanged. When data is returned, it is expected to carry a "delete" extra.
        if(data!=null) {
            if (data.getStringExtra("delete").equals("true")) {
                String flat_for_delete = data.getStringExtra("flat_id");
                for (int i = 0; i < flats.size(); i++) {
                    flat ChoosenFlat = flats.get(i);
                    if (ChoosenFlat.flat_id.equals(flat_for_delete)) {
                        // Post-decrement keeps the index on the element that shifts into the
                        // removed slot. Example: ids [a,b,b,c], deleting b: i=1 removes, i goes 0
                        // then 1, the second b is now at 1 and is removed too, then c is checked.
                        flats.remove(i--);
                        flatadapter.updateA();
                    }
                }

            }
        }
    }

    /**
     * Each table row reaches the UI thread as one String array of progress values.
     */
    class MyTask extends AsyncTask<Void, String, Void> {
        String equals_f = "false";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before any row is published, so a restarted load never mixes
            // old and new rows.
            flats.clear();
            mProgressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            //синхронизация с личным избранным
            if ( ( User_logged.equals("true") ) && ( LoginUtils.is_loged( login, LoginUtils.get_id(context) ).equals("true") ) ) {

                // Fetching into a temporary list keeps favor_flats intact until the fetch has
                // returned.
                ArrayList<flat> temp_flats = new ArrayList<flat>();
                temp_flats.addAll(AccountUtils.getFlatSaleFavor(login));

                // A non-empty fetch is synced into local storage, and an empty one takes the next
                // branch, so exactly one of the two runs.
                if (temp_flats.size()>0) {
                    favor_flats.clear();
                    favor_flats.addAll(temp_flats);
                    AccountUtils.syncSaleFavor(context, favor_flats, login);
                }
                if (temp_flats.size()==0)   {
                    favor_flats.clear();
                    favor_flats.addAll(temp_flats);
                    Utils.delete_cookie_db(context, "SavedSellFlat");
                }
            }
            // The table is read after the sync step, so the list reflects whatever that step
            // wrote.
            DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Cursor c = db.query("SavedSellFlat", null, null, null, null, null, null);
            // Reset on each run because the counter is a fragment field shared across task runs.
            i=0;

            if (c.moveToFirst()) {
                // Column indices are looked up once, before the loop, rather than for every row.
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
                    // The order of these values must match the positional mapping in
                    // onProgressUpdate, where values[0] to values[16] go to the flat constructor
                    // in this order.
                    publishProgress(flat_id_temp, flat_time_temp, flat_type_temp, flat_comments_temp, flat_price_temp, flat_price_add_temp, flat_metro_temp, flat_street_temp, flat_house_temp, flat_dist_temp, flat_contacts_temp,flat_have_foto_temp,flat_floor_temp,flat_comm_temp,flat_roomsquare_temp , flat_dopsved_temp,flat_active_temp,"Избранное");

                    // The row just read has already been published, so cancellation stops after
                    // it, and the break skips i++.
                    if (isCancelled()) {
                        break;
                    }
                    i++;
                } while (c.moveToNext());
            }
            // Reached after a break as well, so the cursor and database are closed on cancellation
            // too.
            c.close();

            db.close();

            bad = 1;
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Adding here on the UI thread, not in doInBackground, keeps all changes to flats on
            // one thread; the adapter is refreshed once per row.
            flats.add(new flat(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8], values[9], values[10], values[11], values[12], values[13], values[14], values[15], values[16]));
            flatadapter.updateA();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A negative bad shows the connection-error dialog, and 0 shows the no-results dialog.
            // Both can only be closed with OK, which just dismisses them.
            if (bad<0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                // настраиваем сообщение
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!")
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {}
                        });

                // создаем диалог
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            if (bad==0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Что-то не так...");
                // настраиваем сообщение
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Поиск не дал результатов. Попробуйте поменять параметры поиска.")
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {}
                        });

                // создаем диалог
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            // loaded is only set here; after a cancellation onPostExecute does not run, so neither
            // this nor hiding the progress bar happens.
            loaded=true;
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
