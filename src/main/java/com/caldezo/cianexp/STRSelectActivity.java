package com.caldezo.cianexp;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Street picker of one locality: the locality picker with the street pages; back returns
 * "STR-SELECT".
 */
public class STRSelectActivity extends NPSelectActivity {

	{
		activity_tag = "STR-SELECT";
	}

	@Override
	Fragment page(int position) {
		return position == 0 ? new STRSearchFragment() : new STRSelectedFragment();
	}

	@Override
	void update_selected(Fragment selected, List<String> list, ArrayList<NasPunkt> sNP) {
		((STRSelectedFragment) selected).UpdateData(list, sNP);
	}
}
