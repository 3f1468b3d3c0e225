/*
 * The search fragment uses this callback to pass the ticked names and their matching records to
 * its host.
 */
package com.caldezo.cianexp;

import java.util.ArrayList;
import java.util.List;

public interface OnDataUpdateListener {
	public void onDataUpdate(List<String> list, ArrayList<NasPunkt> sNP);
}
