package com.caldezo.cianexp;

/**
 * Office and commercial rental search form, entry 4 of the action-bar dropdown: the flat rental
 * form with office types in the multi-select (options slot 5), the building type in spinner4
 * (slot 6) and no floor fields.
 */
public class MainActivityRentOffice extends MainActivity {

	// office_type code of each multi-select entry
	String[] office_codes = {"1", "2", "3", "5", "4", "6", "7", "9", "11", "12", "8"};

	{
		tab = 4;
		category = "3";
		layout = R.layout.activity_main_rent_office;
		result_activity = SearchResultROActivity.class;
		counter = "MAOR";
		// The saved-search list opens the office result screen by this second parameter.
		sel_objects = "&offices=yes";
		sel_type = new String[] {"Любое здание", "Бизнес-центр", "Торговый центр"};
		sel_type_ids = new String[] {"", "&b_type[1]=1", "&b_type[1]=2"};
		type_slot = 6;
		sel_choose = new String[] {"Офис", "Торговая площадь", "Склад", "Общепит", "Свободного назначения", "Гараж", "Производство", "Автосервис", "Здание", "Бытовые услуги", "Юридический адрес"};
		choose_mark = "office";
		choose_slot = 5;
		floor_slot = 0;
	}

	// Example: checks on 0 and 3 give "&office_type[0]=1&office_type[1]=5" and options[5]="0::3::".
	@Override
	String choose_id(int j, int key) {
		return "&office_type[" + key + "]=" + office_codes[j];
	}
}
