/*
 * Shows the streets chosen so far, starting from the intent's selNP list or from the saved state,
 * and tells the host through OnUpdateSelected after each change. UpdateData merges newly confirmed
 * picks by name, and the clear button empties the selection. sel_NP holds the records and
 * sel_NP_list their names for the adapter, kept in step with each other. The host must implement
 * OnUpdateSelected and be an STRSelectActivity, which receives this fragment's tag.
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

public class STRSelectedFragment extends Fragment {
	
	List<String> sel_NP_list = new ArrayList<String>();
	ArrayList<NasPunkt> sel_NP = new ArrayList<NasPunkt>();
	ArrayAdapter<String> adapter;
	ListView listView;
	ImageButton clearButton;
	OnUpdateSelected selectionListener;
	ArrayList<NasPunkt> sel_NP4del = new ArrayList<NasPunkt>();
	ArrayList<NasPunkt> temp2 = new ArrayList<NasPunkt>();
	
	 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.str_selected_fragment, container, false);
		// The saved state wins over the selection passed in the intent when the fragment is
		// recreated.
		sel_NP = getActivity().getIntent().getParcelableArrayListExtra("selNP");
		if (savedInstanceState!=null){
			sel_NP = savedInstanceState.getParcelableArrayList("sel_NP");
			}
		// The host is told of the starting selection before the list view exists.
		selectionListener.onUpdateSelected(sel_NP);
		sel_NP_list.clear();
		if(sel_NP.size()!=0){
			for(int j=0;j<sel_NP.size();j++){
		   		NasPunkt CNP = sel_NP.get(j);
		   		sel_NP_list.add(CNP.name);
		   		}
			}
		
		listView = (ListView) view.findViewById(R.id.listView);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, sel_NP_list);		
		listView.setAdapter(adapter);
		clearButton = (ImageButton) view.findViewById(R.id.button);
		clearButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Both lists are cleared in place, so the adapter, which wraps sel_NP_list, sees
				// the change.
				sel_NP.clear();
				sel_NP_list.clear();
				selectionListener.onUpdateSelected(sel_NP);
				adapter.notifyDataSetChanged();
			}
			});
		
			
		// The tag is passed to STRSelectActivity.setTabSelectFrag; the cast throws if the fragment
		// sits in another activity.
		String myTag = getTag(); 
		((STRSelectActivity)getActivity()).setTabSelectFrag(myTag);
		return view;
	}

	/**
	 * Adds incoming records whose name is not yet selected. When sel_NP already has entries, each
	 * incoming record is checked against sel_NP as it grows, so duplicates within sNP are dropped
	 * too, and new records get number j, their index in sNP. For example, sel_NP {A} and sNP {A,
	 * B, B} give {A, B}, with B numbered 1. When sel_NP is empty, all of sNP is copied with its
	 * own numbers and no name check.
	 */
	public void UpdateData(List<String> list, ArrayList<NasPunkt> sNP) {
		sel_NP_list.clear();
		ArrayList<NasPunkt> temp = new ArrayList<NasPunkt>();
		if (sel_NP.size()!=0) {
			temp.addAll(sNP);
			temp2.clear();
		for (int j = 0;j < temp.size();j++) { 
			int key = 0;
			NasPunkt nCNP = temp.get(j);
			for (int i = 0;i < sel_NP.size();i++) { 
				NasPunkt tCNP = sel_NP.get(i);
				if (nCNP.name.equals(tCNP.name)){
					key++;
				}
			}
			if(key==0) {
				sel_NP.add(new NasPunkt(j,nCNP.id,nCNP.p_id,nCNP.name));
			}
		} 
		selectionListener.onUpdateSelected(sel_NP);
		} else {
			for (int i = 0;i < sNP.size();i++) { 
				NasPunkt nCNP = sNP.get(i);
				sel_NP.add(new NasPunkt(nCNP.number,nCNP.id,nCNP.p_id,nCNP.name));
			}
			selectionListener.onUpdateSelected(sel_NP);
		}
		
		// The names list is rebuilt from sel_NP, so the adapter shows the merged selection in its
		// order.
		for(int j=0;j<sel_NP.size();j++){
			NasPunkt CNP = sel_NP.get(j);
			sel_NP_list.add(CNP.name);
			}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	    	// The host activity must implement OnUpdateSelected; otherwise attaching throws a
	    	// ClassCastException.
	    	selectionListener = (OnUpdateSelected) getActivity();
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement onButtonPressed");
	    }
	}


	/**
	 * sel_NP is saved so a recreated fragment can restore it.
	 */
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("sel_NP",sel_NP);        
    }
	
}
