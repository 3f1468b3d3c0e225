/*
 * Lets the user search settlements by typing and tick several of them. Each edit increments
 * searchCount and posts a delayed message tagged with that count, and only the message matching
 * the latest count starts a JSONParseNP request. The request refills NP_list, the names shown, and
 * NP, the matching records. The button gathers the ticked names and every record with the same
 * name, passes both to the host through OnDataUpdateListener, and then clears the ticks. Loading
 * blocks the button while a request is running.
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
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class NPSearchFragment extends Fragment {
	OnDataUpdateListener DUL;
	/**
	 * Each message keeps the value it was posted with, so an older message no longer matches and
	 * is dropped.
	 */
	int searchCount = 0;
	
	static Toast mToast;
	
	boolean Loading = false;
	
	ImageButton tb;
	
	/**
	 * NP_list and NP are filled in the same loop, but selected records are later matched by name,
	 * not by position.
	 */
	List<String> sel_NP_list = new ArrayList<String>();
    List<String> NP_list = new ArrayList<String>();
    ArrayList<NasPunkt> NP = new ArrayList<NasPunkt>();
      
    ArrayList<NasPunkt> sel_NP = new ArrayList<NasPunkt>();
    	
	JSONParseNP mt;
	JSONParser jParser = new JSONParser();
	
	String obl_id;
	String query;
	
	TextView et; 
    ArrayAdapter<String> adapter;
    ListView listView;

    
	// starts the search only if no newer text change has arrived in the meantime
	private Handler SearchHandler = new Handler() {
	 @Override
	 public void handleMessage(Message msg) {
		
		// For example, typing "Mo" and then "Mos" within a second posts messages 1 and 2. When
		// message 1 arrives, searchCount is already 2, so only message 2 sends a request.
		if ((msg.what == searchCount))  {
			mt = new JSONParseNP();
 	    	 // The URL comes first, followed by key and value pairs that doInBackground passes on
 	    	 // by position to getJSONFromUrl_AC.
 	    	 mt.execute("https://www.cian.ru/nd/search/global/service/autocomplete.php", "mode", "cities", "obl_id", obl_id, "query", query);
			}
		}
	};
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	View view = inflater.inflate(R.layout.np_search_fragment, container, false);

	    	obl_id = getActivity().getIntent().getStringExtra("obl_id");
	    	
	    	listView = (ListView) view.findViewById(R.id.list);
	        adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_multiple_choice, NP_list);
	        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        listView.setAdapter(adapter);

	    	tb = (ImageButton) view.findViewById(R.id.testbutton);
	    	et = (TextView) view.findViewById(R.id.et);
		    
 	    	et.addTextChangedListener(new TextWatcher() {
@Override
public void beforeTextChanged(CharSequence s, int start, int count, int after) {
}

@Override
public void onTextChanged(CharSequence s, int start, int before, int count) {
}

public void afterTextChanged(Editable et) {
     query = et.toString();
     searchCount++;
     
	    // An empty query still increments the counter, which cancels any pending search, but it
	    // starts no new one and shows the list as it is.
	    if (query.length() > 0) {
 	    	 listView.setVisibility(View.GONE);
 	    	 
 	    	 // Stops a running request before queuing the next one, so two result sets never
 	    	 // overlap.
 	    	 if (Loading == true) { cancelTask(); }

             SearchHandler.sendMessageDelayed(SearchHandler.obtainMessage(searchCount), 1000);
	   }
	   else listView.setVisibility(View.VISIBLE);
   }
});
    
    tb.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
	    
	    // Ignored while a request runs, because NP and NP_list are being replaced at that time.
	    if  (Loading == false) {
		   SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();

		   sel_NP_list.clear();
		   sel_NP.clear();

		   Log.d("CIANEXP", "CHECKED SIZE " + checkedPositions.size() + " listview size = " + listView.getCount() + " adapter size = " + adapter.getCount());

	           int position;
	           // The checked array can hold entries whose value is false, so valueAt is tested. If
	           // two records share a name, ticking it adds both.
	           for (int j = 0; j < checkedPositions.size(); j++){
		           position = checkedPositions.keyAt(j);
		           // Add if it is checked

			       if(checkedPositions.valueAt(j) && adapter.getItem(position) != null )	            
			       {
			       sel_NP_list.add(adapter.getItem(position));
		           Log.d("CIANEXP", "CHECKED position " + position);

			       for (int k = 0; k < NP.size(); k++) {
		            	NasPunkt CNP = NP.get(k);
		            	
		            	if (CNP.name.equals(adapter.getItem(position))) {
		            		sel_NP.add(CNP);
		            	}
		           }
			       
			       }
	       }
		   
		   for (int j = 0; j < checkedPositions.size(); j++){
			   checkedPositions.put(j, false);
		   }
		   
		   // Passes the fragment's own list objects; the next button press clears them in place.
		   DUL.onDataUpdate(sel_NP_list, sel_NP);
		   selectNone();
		   
		   checkedPositions.clear();
	   }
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
	        	DUL = (OnDataUpdateListener) getActivity();
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement onButtonPressed");
	        }
		}
	    
		/**
		 * onPreExecute runs on the UI thread: it empties the lists and sets Loading.
		 * doInBackground fills temporary lists and hands them on as NP_list_found and NP_found.
		 * onPostExecute copies them into the shared ones, refreshes the adapter, clears Loading
		 * and shows the list.
		 */
		private class JSONParseNP extends AsyncTask<String, String, String> { 
			JSONArray NPArray = null;
			List<String> NP_list_found = new ArrayList<String>();
			ArrayList<NasPunkt> NP_found = new ArrayList<NasPunkt>();
			
			@Override
			protected void onPreExecute() {
			    super.onPreExecute();
			    
			    Loading = true;
			    
		    	NP_list.clear();
		        NP.clear();
	
		        selectNone();
		        adapter.notifyDataSetChanged();    
			}
			
			protected String doInBackground(String...args) {

				jParser = new JSONParser();
				
		    	// The results are copied only after the whole array parses. A JSONException
		    	// partway through skips the copy, leaving the lists as onPreExecute emptied them.
		    	List<String> NP_list_temp = new ArrayList<String>();
		    	ArrayList<NasPunkt> NP_temp = new ArrayList<NasPunkt>();

				JSONArray json = jParser.getJSONFromUrl_AC(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
												
				try {
		
		            if (json != null){
		            	NPArray = json; 
		            }
		            
		         // checking for not empty JSON node
		            if (NPArray != null) {
		            	
		                // looping through every NP found
		                for (int i = 0; i < NPArray.length(); i++) {
		                    JSONObject np = NPArray.getJSONObject(i);

		                    String NPid = np.getString("id"); 
		                    String NPp_id = np.getString("p_id");
		                    String NPname = np.getString("name");

		                    // Entries named "problem" are skipped, but the index i still advances,
		                    // so the numbers can have gaps. For example, skipping i=1 gives
		                    // numbers 0 and 2.
		                    if (!NPname.equals("problem")) {
		                    NP_list_temp.add(NPname); 			                    
		                    NP_temp.add(new NasPunkt(i, NPid, NPp_id, NPname));
		                    }

	                        // After a cancel request the loop stops early; a cancelled task gets no
	                        // onPostExecute, so nothing it parsed is shown.
	                        if (isCancelled()) break;
		                }
		                
		                NP_list_found = NP_list_temp;
		                NP_found = NP_temp;
		                
			            return "True";
		                
		            }
				}  		            
				catch (JSONException e) {       
				e.printStackTrace();
				}
			    return "True";
			} 
		
		    protected void onPostExecute(String jsonitems) {

		    	NP_list.clear();
		    	NP.clear();
		    	NP_list.addAll(NP_list_found);
		    	NP.addAll(NP_found);
		    	adapter.notifyDataSetChanged();
		        selectNone();
		        // Loading is reset only here, so the button responds again once the results are
		        // shown.
		        Loading = false;
		        listView.setVisibility(View.VISIBLE);
		    } 

		    protected void onCancelled() {
		         super.onCancelled();
		    } 
			}

	    /**
	     * cancel(false) does not interrupt the thread; the stopping is done by the isCancelled
	     * check inside the parse loop.
	     */
	    private void cancelTask() { 

	    	jParser.OnCancel();
	    	
	    	if (mt != null) {
	    		mt.cancel(false);
	    	} 
	    }
}
