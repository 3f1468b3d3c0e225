package com.caldezo.cianexp;

/**
 * Office and commercial sale search form, entry 5 of the action-bar dropdown: the office rental
 * form with one more office type, "Готовый бизнес".
 */
public class MainActivitySellOffice extends MainActivityRentOffice {

	{
		tab = 5;
		deal = "2";
		layout = R.layout.activity_main_sell_office;
		result_activity = SearchResultSOActivity.class;
		counter = "MAOS";
		sel_choose = new String[] {"Офис", "Торговая площадь", "Склад", "Общепит", "Свободного назначения", "Гараж", "Производство", "Автосервис", "Здание", "Бытовые услуги", "Юридический адрес", "Готовый бизнес"};
		office_codes = new String[] {"1", "2", "3", "5", "4", "6", "7", "9", "11", "12", "8", "10"};
	}
}
