/*
 * Turns a Spinner into a multi-select. setItems installs the entries, a fresh all-false tick array
 * and the listener, and shows the default text. A tap builds an AlertDialog over that same array,
 * and each tick writes into it through onClick. OK cancels the dialog, so onCancel runs update,
 * which joins the ticked names, shows them as the spinner's only row and reports array, text and
 * mark to the listener. checkItems reaches the same update without a dialog. setItems must come
 * before any tap or checkItems, since both read items and selected.
 */
package com.caldezo.cianexp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * Spinner whose tap opens a multi-choice dialog; it shows a single row with the chosen names, or
 * the default text when none is chosen, and tells its listener when the dialog closes.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    private List<String> items;
    /**
     * One flag per entry, replaced by setItems and checkItems; the dialog writes into this array
     * itself, and the listener receives the array itself.
     */
    private boolean[] selected;
    private String defaultText, mark;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
            super(context, attrs);
    }

    public interface MultiSpinnerListener {
            public void onItemsSelected(boolean[] selected, String text, String mark);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    	selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    	update();
    }

    @Override
    public boolean performClick() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	builder.setMultiChoiceItems(items.toArray(new String[items.size()]), selected, this);
    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// OK only cancels, and the cancel listener is the single path to update, so OK,
    			// back and a tap outside the dialog all report the choice the same way.
    			dialog.cancel();
    		}
    	});
    	builder.setOnCancelListener(this);
    	builder.show();
    	return true;
    }

    public void setItems(List<String> items, String defaultText, String mark, MultiSpinnerListener listener) {
    	this.items = items;
    	this.defaultText = defaultText;
    	this.mark = mark;
    	this.listener = listener;
    	// Every call clears all ticks, so calling setItems again drops the current choice.
    	selected = new boolean[items.size()];
    	show(defaultText);
    }

    // Ticks exactly the given positions ("0", "2", ...) and tells the listener, as a closed dialog does.
    public void checkItems(String[] positions) {
    	selected = new boolean[items.size()];
    	for (String p:positions) {
    		// Empty strings are skipped and positions not below the item count are ignored, so
    		// with three items the positions "0", "", "5" tick only entry 0.
    		if (p.length() > 0 && Integer.parseInt(p) < selected.length) selected[Integer.parseInt(p)] = true;
    	}
    	update();
    }

    private void update() {
    	String text = "";
    	for (int i = 0; i < items.size(); i++) {
    		// Example: items Офис, Торговая площадь, Склад with 0 and 2 ticked give "Офис, Склад".
    		// With none ticked the default text is shown, but the listener still gets the empty
    		// text.
    		if (selected[i]) text += (text.length() > 0 ? ", " : "") + items.get(i);
    	}
    	show(text.length() > 0 ? text : defaultText);
    	listener.onItemsSelected(selected, text, mark);
    }

    private void show(String text) {
    	// A one-row adapter, so the spinner's face is only this text and never the list of
    	// entries.
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
    			R.layout.spin, new String[] {text});
    	setAdapter(adapter);
    }
}
