package com.caldezo.cianexp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SiteRulesTest {

	static final String SITE = Jobs.SITE;

	final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void withdrawnListingsParseAsWithdrawn() {
		ObjectParser fr = new ObjectParser(), fs = new ObjectParser(), hr = new ObjectParser(),
				hs = new ObjectParser(), or = new ObjectParser(), os = new ObjectParser();
		fr.GetFlatRentObject(context, SITE + "rent/flat/1061", "false", null);
		fs.GetFlatSaleObject(context, SITE + "sale/flat/2031", "false", null);
		hr.GetHouseRentObject(context, SITE + "rent/suburban/3013", "false", null);
		hs.GetHouseSaleObject(context, SITE + "sale/suburban/4029", "false", null);
		or.GetOfficeRentObject(context, SITE + "rent/commercial/5011", "false", null);
		os.GetOfficeSaleObject(context, SITE + "sale/commercial/6007", "false", null);
		for (ObjectParser op : new ObjectParser[] {fr, fs, hr, hs, or, os}) {
			assertEquals(1, op.bad_inet);
			assertEquals("false", op.flat_active);
		}
	}

	@Test
	public void pagesCarryTheTotalAndEndWithNothingFound() {
		SearchParser sp = new SearchParser();
		String query = SITE + "cat.php?deal_type=2&suburbian=yes&obl_id=2&p=";
		List<flat> rows = sp.GetHSSR_list(context, query + 2, 2, "false", null);
		assertEquals(1, sp.GetStatus());
		assertEquals(28, sp.GetObjCount());
		assertEquals(3, rows.size());
		sp.GetHSSR_list(context, query + 3, 3, "false", null);
		assertEquals(0, sp.GetStatus());
	}

	@Test
	public void unreachableSiteGivesMinusOne() {
		SearchParser sp = new SearchParser();
		sp.GetFRSR_list(context, "http://127.0.0.1:9/cat.php?deal_type=1&p=1", 1, "false", null);
		assertEquals(-1, sp.GetStatus());
		ObjectParser op = new ObjectParser();
		op.GetFlatRentObject(context, "http://127.0.0.1:9/rent/flat/1016", "false", null);
		assertEquals(-1, op.bad_inet);
	}
}
