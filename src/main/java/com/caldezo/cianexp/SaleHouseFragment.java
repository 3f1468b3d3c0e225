/*
 * Shows a list of house-sale flats read from the local SQLite table SavedSaleHouse, after an
 * optional sync with the server when a login is stored. onCreateView either restores a parcelled
 * list from the saved state or starts MyTask. When the stored login state is "true" and the server
 * confirms it, MyTask fetches the server list and syncs it into that table. It then reads every
 * row, and onProgressUpdate appends each one to flats on the UI thread and refreshes the adapter.
 * Tapping a row opens FullHouseSaleActivity, whose result can remove that flat by id.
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

public class SaleHouseFragment extends Fragment {

    /**
     * Backing list of the adapter; it is changed only on the UI thread (onProgressUpdate,
     * onActivityResult) or replaced from the bundle before the adapter is built.
     */
    private ArrayList<flat> flats = new ArrayList<>();
    /**
     * Holds the list last received from AccountUtils.getHouseSaleFavor; it is replaced on each
     * sync, or cleared when that list is empty.
     */
    private ArrayList<flat> favor_flats = new ArrayList<>();
    private flatadapter flatadapter;
    /**
     * Counts rows published by the current load.
     */
    public int i;
    public int j;
    MyTask task;
    public String saved_search_name;
    Context context;
    /**
     * Set to 1 at the end of doInBackground; onPostExecute picks its dialogs by this value.
     */
    public int bad = 0;
    /**
     * Set only in onPostExecute, so it is true only when this same fragment object rebuilds its
     * view after a finished load.
     */
    boolean loaded = false;
    ProgressBar mProgressBar;
    /**
     * Kept as the string "true" or "false" to match what LoginUtils.login_state returns.
     */
    String User_logged = "false";
    /**
     * Cookie data from LoginUtils.get_cookie, passed to every server call in MyTask; it is set
     * only when User_logged is "true".
     */
    String [] login;
    Document doc = null;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_sale_house_fragment, container, false);
        // The activity context is also used by MyTask on its background thread for the database
        // and LoginUtils.
        context = getActivity();

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);


        if(LoginUtils.login_state(context).equals("true"))
        {
            User_logged = "true";
            login = LoginUtils.get_cookie(context);
        }

        // A null bundle, or one without a list (it was still loading), means the list must be built
        // from the database or server. Otherwise the parcelled list saved in onSaveInstanceState is
        // restored and no task is started.
        if (savedInstanceState==null || !savedInstanceState.containsKey("flats")) { //это первая загрузка

            // When loaded is true, flats still holds the list from the earlier load, so only the
            // progress bar is hidden.
            if (!loaded) {
                task = new MyTask();
                task.execute();
                // пускаем таск
            }
            else{
                mProgressBar.setVisibility(ProgressBar.INVISIBLE);
            }
        }
        else {
            flats = savedInstanceState.getParcelableArrayList("flats");
            mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        }


        // Built after flats may have been replaced from the bundle; building it earlier would bind
        // the adapter to the discarded empty list.
        flatadapter = new flatadapter(context, flats);

        ListView listview = (ListView) rootView.findViewById(R.id.listView);
        listview.setAdapter(flatadapter);


        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Here you navigate to the new layout you want using Intent

                flat ChoosenFlat = flats.get(position);

                // Every field of the chosen flat travels as a separate extra, so the detail screen
                // needs no access to the list.
                Intent intent = new Intent(context, FullHouseSaleActivity.class);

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

                // Request code 1 routes the detail screen's reply to onActivityResult, where it
                // can ask for this flat's removal.
                startActivityForResult(intent, 1);
            }
        });

        this.getTag();

        return rootView;
    }




    /**
     * cancel(false) does not interrupt the thread; the read loop stops at its next isCancelled
     * check, and onPostExecute is then skipped.
     */
    private void cancelTask() {
        if (task != null) task.cancel(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the read loop so it no longer publishes rows to a fragment that is gone.
        cancelTask();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            default:
                // No item is handled here; every selection goes to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }




    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the loaded list so a recreated fragment can show it without reloading. This
        // relies on flat being Parcelable.
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) outState.putParcelableArrayList("flats", flats);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the detail screen closes without setting a result, so there is nothing
        // to delete.
        if (data == null) {
            return;
        }

        String delete_string = data.getStringExtra("delete");

        // The reply carries "delete" and "flat_id" extras; all entries with a matching id are
        // removed, duplicates included.
        if (delete_string.equals("true"))
        {
            String flat_for_delete = data.getStringExtra("flat_id");
            for(int i = 0; i < flats.size(); i++)
            {
                flat ChoosenFlat = flats.get(i);

                if(ChoosenFlat.flat_id.equals(flat_for_delete))
                {
                    // Removing by index moves later items down by one, so the index steps back to
                    // check the item moved into it.
                    flats.remove(i--);
                    flatadapter.updateA();
                }

            }
        }
    }









    /**
     * Runs the optional server sync and the database read off the UI thread, and streams each row
     * to the UI one at a time through publishProgress.
     */
    class MyTask extends AsyncTask<Void, String, Void> {
        String equals_f = "false";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The bar stays visible until onPostExecute hides it.
            mProgressBar.setVisibility(ProgressBar.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... params) {



            if (User_logged.equals("true")) {



                // The stored cookie is checked with the server first, so a stale login skips the
                // sync and only the local table is shown.
                String is_loged = LoginUtils.is_loged(login, LoginUtils.get_id(context));

                if (is_loged.equals("true")) {


                    ArrayList<flat> temp_flats = new ArrayList<>();


                    // The server list goes into a temporary list first, so favor_flats is touched
                    // only after the fetch returns.
                    temp_flats.addAll(AccountUtils.getHouseSaleFavor(login));


                    if (temp_flats.size() > 0)
                    {
                        favor_flats.clear();
                        favor_flats.addAll(temp_flats);


                        // A non-empty server list is written into the local table by AccountUtils
                        // before that table is read below.
                        AccountUtils.syncSaleHouseFavor(context, favor_flats, login);
                    }

                    if (temp_flats.size() == 0)
                    {
                        favor_flats.clear();
                        favor_flats.addAll(temp_flats);
                        // An empty server list clears the local SavedSaleHouse table, so the read
                        // below then finds no rows.
                        Utils.delete_cookie_db(context, "SavedSaleHouse");
                    }
                }
            }



            DbOpenHelper dbOpenHelper;
            SQLiteDatabase db;
            Cursor c;

            dbOpenHelper = new DbOpenHelper(context);
            db = dbOpenHelper.getWritableDatabase();

            // Reads all columns and rows of the table in storage order, with no filter or sort.
            c = db.query("SavedSaleHouse", null, null, null, null, null, null);

            //Добавляем в список полученные flats и publishProgress
            i=0;
            if (c.moveToFirst())
            {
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

                do
                {
                    // получаем значения по номеру столбца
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

                    // Values are sent in the positional order the flat constructor expects, which
                    // differs from the column order above; both must change together.
                    publishProgress(flat_id_temp, flat_time_temp, flat_type_temp, flat_comments_temp, flat_price_temp, flat_price_add_temp, flat_metro_temp, flat_street_temp, flat_house_temp, flat_dist_temp, flat_contacts_temp, flat_have_foto_temp, flat_floor_temp, flat_comm_temp, flat_roomsquare_temp, flat_dopsved_temp, flat_active_temp, "Избранное");

                    // Checked after each row, so a cancelled task still publishes the row just
                    // read before it stops.
                    if (isCancelled()) break;
                    i++;
                }
                while (c.moveToNext());
            }
            // Closing the cursor and database before returning frees them even when the loop
            // stopped early on cancellation.
            c.close();

            db.close();

            bad = 1;




            return null;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);


            // The first 17 values map to the constructor in the order sent by publishProgress.
            flat task_flat = new flat(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8], values[9], values[10], values[11], values[12], values[13], values[14], values[15], values[16]);


            flats.add(task_flat);

            // notify
            flatadapter.updateA();


        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Shows a dialog with a fixed message when bad is below zero.
            if (bad<0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // set title
                alertDialogBuilder.setTitle("Что-то не так...");
                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.poo32)
                        .setMessage("Не могу подключиться к cian.ru! Проверьте подключение к сети Интернет. Возможно проблема в самом cian.ru. Попробуйте еще раз!")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }

            // Shows a dialog with a fixed message when bad equals zero.
            if (bad==0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // set title
                alertDialogBuilder.setTitle("Что-то не так...");
                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(R.drawable.mountain_biking32)
                        .setMessage("Поиск не дал результатов. Попробуйте поменять параметры поиска.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }



            // Marks the load done so a view rebuilt by this same fragment object skips the task.
            loaded = true;
            mProgressBar.setVisibility(ProgressBar.INVISIBLE);

        }



        @Override
        protected void onCancelled(Void result){
            // No extra handling on cancel; the progress bar is left as it was.
            super.onCancelled(result);
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

}
