/*
 * A Spinner whose tap opens a selection activity instead of a dropdown, and whose only adapter
 * entry is all chosen names joined by tabs. setItems must run first: it sets the mark that
 * performClick reads to choose NPSelectActivity or STRSelectActivity, along with the list and ids
 * that the Intent carries, and results come back to the host Activity under request code 1.
 */
package com.caldezo.cianexp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class CustomSpinner extends Spinner {

	private String mode, mode_id, mark, defaultText;
    private boolean[] selected;
    private List<String> items = new ArrayList<String>();
    ArrayList<NasPunkt> NPs =new ArrayList<NasPunkt>();
    private Context cont;

    public CustomSpinner(Context context) {
            super(context);
            cont = context;
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
            super(context, attrs);
            cont = context;
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            cont = context;
    }

    public interface CustomSpinnerListener {
            public void onItemsSelected(boolean[] selected, String newtext, String s);
    }

    @Override
    public boolean performClick() {
    	// mark stays null until setItems or update runs, so a click before that throws
    	// NullPointerException. The context must be an Activity because of the cast below.
    	if (mark.equals("NP")) { // работаем с населенными пунктами
    		Intent intent = new Intent(cont, NPSelectActivity.class);
    		intent.putParcelableArrayListExtra("selNP", NPs);
    		intent.putExtra("obl_id", mode_id);
    		// Both keys get the same mode_id.
    		intent.putExtra("obl_id_main", mode_id);
    		intent.putExtra("mode", mode);
    		((Activity) cont).startActivityForResult(intent, 1);
    	}	
    	if (mark.equals("STR")) { // работаем с мкр и улицами
    		Intent intent = new Intent(cont, STRSelectActivity.class);
    		intent.putParcelableArrayListExtra("selNP", NPs);
    		intent.putExtra("obl_id", mode_id);
    		intent.putExtra("obl_id_main", mode_id);
    		intent.putExtra("mode", mode);
    		((Activity) cont).startActivityForResult(intent, 1);
    	}		
    
		// Returning true without calling super keeps the built-in dropdown closed; a mark other
		// than NP or STR starts nothing but still counts as handled.
		return true;
    }

    
    
    /**
     * selNPs is kept by reference, so later edits to that list show up in the next Intent sent by
     * performClick.
     */
    public void setItems(ArrayList<NasPunkt> selNPs, String Flag, String obl_id, String modes, String DT) {
    mode = modes;
	NPs = selNPs;
    mode_id = obl_id;
    mark = Flag;
    items.clear();
    defaultText = DT;
    // An empty list shows defaultText as the single entry.
    if (NPs.size()>0) {
        for (int i = 0; i < NPs.size(); i++) {
        	NasPunkt np = NPs.get(i);
        	items.add(np.name);
        }
    } else items.add(defaultText);
    	
    // For names A and B this gives "A\tB\t", with a trailing tab.
    String title = ""; 
    for (String s:items){ // собираем все имена в одну строку через табуляцию
    	title += s + "\t";  
    }
    // This local array shadows the field; the adapter holds one string, so the spinner always
    // shows one row.
    String[] items = new String[] {title};
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), 
            R.layout.spin, items);
    setAdapter(adapter);
    }

    // apply the new string array.
    public void update(List<String> newitems, String newmark) {
    	items.clear();
        // update changes which activity the next click opens but never rebuilds the adapter, so
        // the shown text stays as setItems left it.
        items = newitems;
        mark = newmark;
    }
    


}
