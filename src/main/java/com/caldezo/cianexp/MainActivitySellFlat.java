package com.caldezo.cianexp;

/**
 * Flat sale search form, entry 1 of the action-bar dropdown: the flat rental form with the market
 * in spinner4 and price and floors in options slots 14 and 15.
 */
public class MainActivitySellFlat extends MainActivity {

	{
		tab = 1;
		deal = "2";
		layout = R.layout.activity_main_sell_flat;
		result_activity = SearchResultSFActivity2.class;
		counter = "MAFS";
		sel_type = new String[] {"Любой рынок", "Вторичное жилье", "Новостройки"};
		sel_type_ids = new String[] {"", "&object_type=1", "&object_type=2"};
		price_slot = 14;
		floor_slot = 15;
	}
}
