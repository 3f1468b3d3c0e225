/*
 * Hosts locality picking on two ViewPager pages, a search page and a chosen page, kept in step
 * with two action-bar tabs in both directions. The search side reports through onDataUpdate, which
 * finds the chosen page by the tag handed earlier to setTabSelectFrag, refreshes it and turns to
 * it. onUpdateSelected keeps the current choice both in sel_NP and in the activity's own intent.
 * Back is the only path here that sets a result. A subclass overrides page and update_selected to
 * swap the pages.
 */
package com.caldezo.cianexp;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Locality picker: a search page and a page of the chosen ones. Back returns the choice with
 * "NP-SELECT", the "selNP" list and the "obl_id" it was given.
 */
public class NPSelectActivity extends FragmentActivity implements OnDataUpdateListener, OnUpdateSelected, ActionBar.TabListener {

	String sel_tag;
	ArrayList<NasPunkt> sel_NP;
	ViewPager viewPager;
	String activity_tag = "NP-SELECT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);
		// Null when the caller sent no list; it goes back unchanged on back unless a page reports
		// a new choice.
		sel_NP = getIntent().getParcelableArrayListExtra("selNP");
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return page(position);
			}
			@Override
			public int getCount() {
				return 2;
			}
		});
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText("Поиск").setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText("Выбрано").setTabListener(this));
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}

	Fragment page(int position) {
		return position == 0 ? new NPSearchFragment() : new NPSelectedFragment();
	}

	void update_selected(Fragment selected, List<String> list, ArrayList<NasPunkt> sNP) {
		((NPSelectedFragment) selected).UpdateData(list, sNP);
	}

	public void setTabSelectFrag(String tag) {
		sel_tag = tag;
	}

	@Override
	public void onDataUpdate(List<String> list, ArrayList<NasPunkt> sNP) {
		// Until setTabSelectFrag has supplied the tag of a live chosen page, the update is dropped
		// and the pager does not move.
		Fragment selected = getSupportFragmentManager().findFragmentByTag(sel_tag);
		if (selected != null) {
			update_selected(selected, list, sNP);
			viewPager.setCurrentItem(1);
		}
	}

	@Override
	public void onUpdateSelected(ArrayList<NasPunkt> sNP) {
		sel_NP = sNP;
		// Also written into the activity's own intent, the same place onCreate reads the list
		// from.
		getIntent().putParcelableArrayListExtra("selNP", sNP);
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra("activity", activity_tag);
		data.putParcelableArrayListExtra("selNP", sel_NP);
		// Echoed unchanged from the opening intent, null if none was sent.
		data.putExtra("obl_id", getIntent().getStringExtra("obl_id"));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
