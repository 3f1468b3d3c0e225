/*
 * The selected-list fragment uses this callback to report its whole current selection to its host.
 */
package com.caldezo.cianexp;

import java.util.ArrayList;

public interface OnUpdateSelected {
	public void onUpdateSelected(ArrayList<NasPunkt> sNP);
}
