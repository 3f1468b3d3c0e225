/*
 * Looks up streets for the region passed in as obl_id while the user types, and lets the user tick
 * results and pass them to the host activity. Each text change bumps searchCount and posts a
 * delayed message tagged with it, so only the last change within a second starts a JSONParseNP
 * request. That task replaces the shown names and their NasPunkt records, and the confirm button
 * sends the ticked names and records through OnDataUpdateListener before clearing the ticks.
 */
package com.caldezo.cianexp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STRSearchFragment extends Fragment {

	/**
	 * Generation counter for the delayed search; SearchHandler compares it with Message.what.
	 */
	int searchCount = 0;
	String query;
	String obl_id;
	ArrayAdapter<String> adapter;
	ListView listView;
	/**
	 * NP_list backs the adapter and runs alongside settlements, which holds the full records for
	 * the same names.
	 */
	List<String> sel_NP_list = new ArrayList<String>();
	List<String> NP_list = new ArrayList<String>();
	ArrayList<NasPunkt> settlements = new ArrayList<NasPunkt>();
	ArrayList<NasPunkt> selectedSettlements = new ArrayList<NasPunkt>();
	ImageButton confirmButton;
	TextView searchEditText;
	OnDataUpdateListener dataUpdateListener;
	 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.str_search_fragment, container, false);
    obl_id = getActivity().getIntent().getStringExtra("obl_id");
    listView = (ListView) view.findViewById(R.id.list);
    adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_multiple_choice,NP_list);        
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    listView.setAdapter(adapter);
    confirmButton=(ImageButton) view.findViewById(R.id.testbutton);
    searchEditText = (TextView) view.findViewById(R.id.et);
	searchEditText.addTextChangedListener(new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {  	
        }

        @Override
        public void afterTextChanged(Editable s) {
        	query = s.toString();
        	// The counter is bumped even for an empty query, so a pending search from an earlier
        	// change is dropped without a new one being posted.
        	searchCount++; 
        	if (query.length() > 0){
        		// Example: typing "a" then "ab" within a second posts messages 1 and 2; message 1
        		// no longer matches searchCount and is ignored, and message 2 searches with the
        		// query field's value at that moment.
        		SearchHandler.sendMessageDelayed(SearchHandler.obtainMessage(searchCount), 1000);
        	}
        }
	});
	
	confirmButton.setOnClickListener(new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        sel_NP_list.clear();
        selectedSettlements.clear();
        // checked also keeps positions that were ticked and then unticked, so valueAt is tested to
        // skip them.
        for (int i = 0; i < checked.size(); i++) {
            int position = checked.keyAt(i);
            if (checked.valueAt(i)) {
            	sel_NP_list.add(adapter.getItem(position));
            	// Records are matched by name, so every settlement sharing a ticked name is added.
            	for(int j=0; j<settlements.size(); j++){
            		NasPunkt CNP = settlements.get(j);
            		if (CNP.name.equals(adapter.getItem(position))){
            			selectedSettlements.add(CNP);
            		}
            	}
            	
            }
        }
        dataUpdateListener.onDataUpdate(sel_NP_list, selectedSettlements);
        // Ticks are cleared after the host gets the selection, so the next confirm sends only new
        // picks.
        selectNone();
		}
		});
    return view;
	}
	
	private void selectNone() {
		for (int i = 0; i < listView.getCount(); i++) {
			listView.setItemChecked(i, false);
		}
	}   		

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	    	// The host activity must implement OnDataUpdateListener; otherwise attaching throws a
	    	// ClassCastException.
	    	dataUpdateListener = (OnDataUpdateListener) getActivity();
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement onButtonPressed");
	    }
	}
	
	private Handler SearchHandler = new Handler(){

	    @Override
	    public void handleMessage (Message msg){
	            // only the message from the latest text change starts a search
	            if (msg.what == searchCount) {
	                   // Arguments reach getJSONFromUrl_AC by position: the URL, then name and
	                   // value pairs for mode, city_id and query.
	                   new JSONParseNP().execute("https://www.cian.ru/nd/search/global/service/autocomplete.php", "mode", "streets", "city_id", obl_id, "query",query);}
	    }                             
	};    	
	
	private class JSONParseNP extends AsyncTask<String, String, String>{
		JSONArray NPArray = null;
		List<String> NP_list_found = new ArrayList<String>();
		ArrayList<NasPunkt> NP_found = new ArrayList<NasPunkt>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
    		// Names from the previous search are removed as soon as a request starts, so the list
    		// stays empty while it runs.
    		NP_list.clear();
    		settlements.clear();
    		adapter.notifyDataSetChanged();
		}
    
		@Override
		protected String doInBackground(String... args) {
		JSONParser jParser = new JSONParser();
		List<String> NP_list_temp = new ArrayList<String>();
		ArrayList<NasPunkt> NP_temp = new ArrayList<NasPunkt>();
		JSONArray json = jParser.getJSONFromUrl_AC(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
		try {
			NPArray = json;
			for (int i = 0; i < NPArray.length(); i++) {
			JSONObject np = NPArray.getJSONObject(i);
			String NPid = np.getString("id");
			String NPp_id = np.getString("p_id");
			String NPname = np.getString("name");
			// Entries named "problem" are skipped, but each record keeps i, its index in the JSON
			// array, so numbers can have gaps.
			if (!(NPname.equals("problem"))){
				NP_list_temp.add(NPname);
				NP_temp.add(new NasPunkt(i, NPid, NPp_id, NPname));
				}
			}
			// The rows are handed on; onPostExecute swaps them into the shared lists on the UI
			// thread and notifies the adapter.
			NP_list_found = NP_list_temp;
			NP_found = NP_temp;

		} catch (JSONException e) {
		// A JSONException skips the assignments above, so onPostExecute shows an empty list.
		e.printStackTrace();
		}
		return "True";
		}

		@Override
		protected void onPostExecute(String jsonitems) {		
			NP_list.clear();
			settlements.clear();
			NP_list.addAll(NP_list_found);
			settlements.addAll(NP_found);
      	  	adapter.notifyDataSetChanged();
      		// Ticks are cleared because the list positions now hold different names.
      		selectNone();
		}        
	}
}
