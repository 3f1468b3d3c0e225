/*
 * Shows six favourites lists as swipeable pages under matching action-bar tabs and keeps the two
 * in step. A tab tap moves the pager, and a swipe selects the tab. Either path ends in
 * onTabSelected, which saves the position with LoginUtils. On start the saved position is selected
 * once every tab exists, which both opens that page and writes the position back.
 */
package com.caldezo.cianexp;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Favourites: one page for each kind, in the order of the forms' dropdown. The page last shown is
 * remembered; results of the object screens reach the pages through FragmentActivity.
 */
public class FavoriteRentActivity extends FragmentActivity implements ActionBar.TabListener {

	ViewPager viewPager;
	/**
	 * Tab titles. Their count sets the page count, so the adapter's positions 0 to 5 match these
	 * entries by index.
	 */
	static final String[] tabs = {"Квартиры - Аренда", "Квартиры - Продажа", "Дома - Аренда", "Дома - Продажа", "Офисы - Аренда", "Офисы - Продажа"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls getItem only for a page it has not created yet.
				// Position 5 falls to the default branch.
				switch (position) {
				case 0: return new RentFlatFragment();
				case 1: return new SaleFlatFragment();
				case 2: return new RentHouseFragment();
				case 3: return new SaleHouseFragment();
				case 4: return new RentOfficeFragment();
				default: return new SaleOfficeFragment();
				}
			}
			@Override
			public int getCount() {
				return tabs.length;
			}
		});
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		int last = LoginUtils.read_favor_tab(this);
		// Tabs are added unselected so that no tab is chosen before the saved one.
		for (String tab:tabs) actionBar.addTab(actionBar.newTab().setText(tab).setTabListener(this), false);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Swipes reach onTabSelected through this call, so a swiped-to page is saved as
				// well.
				actionBar.setSelectedNavigationItem(position);
			}
		});
		actionBar.setSelectedNavigationItem(last);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
		LoginUtils.wr_favor_tab(this, tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
