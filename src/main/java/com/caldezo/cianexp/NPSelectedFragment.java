/*
 * Shows the settlements already chosen. sel_NP holds the records, and sel_NP_list mirrors their
 * names for the adapter. The starting selection comes from the activity's "selNP" extra, or from
 * saved state when it is recreated. UpdateData merges in new picks and skips names already
 * present. Each change is reported to the host through OnUpdateSelected, and the button clears
 * everything. On creation the fragment passes its tag to NPSelectActivity.
 */
package com.caldezo.cianexp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class NPSelectedFragment extends Fragment {
	OnUpdateSelected OUS;
	ImageButton tb;
		
	List<String> sel_NP_list = new ArrayList<String>();
	
    ArrayList<NasPunkt> sel_NP = new ArrayList<NasPunkt>();   
    ArrayList<NasPunkt> sel_NP4del = new ArrayList<NasPunkt>(); 
    ArrayList<NasPunkt> temp2 = new ArrayList<NasPunkt>();
    
    ArrayAdapter<String> adapter;
    ListView listView;

    
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	View view = inflater.inflate(R.layout.np_selected_fragment, container, false);
	    	
	    	sel_NP = getActivity().getIntent().getParcelableArrayListExtra("selNP");
	    	
	    	// The saved list wins over the Intent's starting one when the fragment is recreated.
	    	if (savedInstanceState != null) {
	               sel_NP = savedInstanceState.getParcelableArrayList("sel_NP");
            }

		    // The host is told about the starting selection straight away.
		    OUS.onUpdateSelected(sel_NP);
		    sel_NP_list.clear();
		    if (sel_NP.size() != 0) {
		        for (int j = 0; j < sel_NP.size(); j++){
		           	NasPunkt CNP = sel_NP.get(j);
		           	sel_NP_list.add(CNP.name);
		           }
		    }
	    	
	    	listView = (ListView) view.findViewById(R.id.listView);
	        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, sel_NP_list);
	        listView.setAdapter(adapter);
	        
	    	tb = (ImageButton) view.findViewById(R.id.button);
		    
	    	tb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both lists are emptied in place, and the host receives the now-empty sel_NP.
					sel_NP.clear();
					sel_NP_list.clear();
					OUS.onUpdateSelected(sel_NP);
					adapter.notifyDataSetChanged();
				}
			});
	    	
	        String myTag = getTag();

	        ((NPSelectActivity) getActivity()).setTabSelectFrag(myTag);
	    	
	        return view;
	 }
	 
	 /**
	  * Merges by name. For example, with [A, B] selected and [B, C] arriving, only C is added,
	  * giving [A, B, C], and its number becomes 1, its index in the incoming list. When nothing is
	  * selected yet, every incoming record is copied with its original number, duplicates
	  * included. The name list is then rebuilt from sel_NP.
	  */
	 public void UpdateData(List<String> list, ArrayList<NasPunkt> sNP) {

	        sel_NP_list.clear();
			   
			ArrayList<NasPunkt> temp;
			temp = new ArrayList<NasPunkt>();

			    if (sel_NP.size() != 0) {
			    	
			    	temp.addAll(sNP);
			    	
			    	temp2.clear();
			    	
			        // add only those entries whose name is not selected yet
			        for (int j = 0; j < temp.size(); j++){
			           	// key counts the selected records with the same name; zero means the name
			           	// is new.
			           	int key = 0;
			           	NasPunkt nCNP = temp.get(j);

			           	for (int i = 0; i < sel_NP.size(); i++) {
			            	NasPunkt tCNP = sel_NP.get(i); 
			            	if (nCNP.name.equals(tCNP.name)) {
			            		key++;
			            	}
			           }
			           if (key == 0) {
			        		   sel_NP.add(new NasPunkt(j, nCNP.id, nCNP.p_id, nCNP.name));
		               }
			        }
			        
			    		OUS.onUpdateSelected(sel_NP);

			    } else {
			    	for (int x = 0; x < sNP.size(); x++) {
		           		NasPunkt nCNP = sNP.get(x);
		           		sel_NP.add(new NasPunkt(nCNP.number, nCNP.id, nCNP.p_id, nCNP.name));
			    	}
			    	OUS.onUpdateSelected(sel_NP);
			    }
			    
			    for (int j = 0; j < sel_NP.size(); j++){
		           	NasPunkt CNP = sel_NP.get(j);
		           	sel_NP_list.add(CNP.name);
		           }
    	
    	adapter.notifyDataSetChanged();
    }
	 
	    @Override
		public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        try {
	        	OUS = (OnUpdateSelected) getActivity();
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement onButtonPressed");
	        }
		}
	    
	    @Override
	    public void onSaveInstanceState(Bundle outState) {
	       super.onSaveInstanceState(outState);
	       // Stored under the same key that onCreateView reads back.
	       outState.putParcelableArrayList("sel_NP", sel_NP);
	    }
}
