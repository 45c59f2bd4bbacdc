/*
 * Checks the tariffs page opened from Main's drawer and the calculator screen it leads to, against
 * prices the api object serves. Tests read labels and rows through shown and HistoryTest.row and
 * compare whole strings, so wording, decimals and currency signs are all part of each check. The
 * helpers chain: tariffs opens the page, calculator goes on to TariffCalc, calculate types a count
 * and presses the screen's button, and pickCountry chooses from the country dialog.
 */
package com.ralrarex.ralrarex_sms;

import static com.ralrarex.ralrarex_sms.HistoryTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import Classes.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TariffsTest extends AppHarness {

	@Test
	public void tariffsShowTheDiscountTiersAllCountriesWithSearchTopUpAndTheCalculator() throws Exception {
		Main main = tariffs(newUser("ann@example.com", "380671234567", 50));
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertEquals("Ukraine", shown(tabs.getTabWidget().getChildAt(0)));
		assertEquals("Top-up amount Price per SMS, грн", shown(main.findViewById(R.id.amountrow)));
		ListView tiers = (ListView) main.findViewById(R.id.dlistview);
		assertEquals(3, tiers.getCount());
		// Each tier row shows a range and a price; the balance of 50 lies in the first range, the
		// row expected to carry the checkmark.
		assertEquals("1 грн - 4100 грн 1.025", shown(row(tiers, 0)));
		assertEquals(View.VISIBLE, row(tiers, 0).findViewById(R.id.checkmark).getVisibility());
		assertEquals("4100 грн - 20500 грн 0.923", shown(row(tiers, 1)));
		assertEquals(View.GONE, row(tiers, 1).findViewById(R.id.checkmark).getVisibility());
		assertEquals("20500 грн and more 0.820", shown(row(tiers, 2)));

		// The second tab lists every country, starting with the user's own.
		tabs.getTabWidget().getChildAt(1).performClick();
		settle();
		ListView countries = (ListView) main.findViewById(R.id.clistview);
		assertEquals("Ukraine 1.025", shown(row(countries, 0)));
		assertEquals(13 + 6, countries.getCount());
		// false in setQuery filters without submitting; the two rows left are a letter heading
		// with its column title, and Germany.
		search(main).setQuery("ger", false);
		settle();
		assertEquals(2, countries.getCount());
		assertEquals("G Price per SMS, грн", shown(row(countries, 0)));
		assertEquals("Germany 3.280", shown(row(countries, 1)));
		((android.support.v7.widget.Toolbar) main.findViewById(R.id.action_bar)).collapseActionView();
		settle();
		assertEquals(13 + 6, countries.getCount());

		main.findViewById(R.id.fillupbalance).performClick();
		// The top-up link logs in with the e-mail and the MD5 of the password, then carries
		// language, campaign parameters and the URL-encoded billing path /members/sms/billing/.
		assertEquals("https://sms-portal.example/members/login/index?login=ann@example.com&pass=" + Utils.MD5("secret1")
				+ "&l=en&utm_source=androidapp&utm_medium=mobileapp&utm_campaign=topup&rUrl=%2Fmembers%2Fsms%2Fbilling%2F",
				shadowOf(app).getNextStartedActivity().getDataString());
		main.findViewById(R.id.calcrow).performClick();
		next(TariffCalc.class);
	}

	@Test
	public void calculatorGivesTheCostTheDiscountHintAndFollowsCountryAndCurrency() throws Exception {
		TariffCalc calc = calculator(newUser("ann@example.com", "380671234567", 50));
		assertEquals("Ukraine", shown(calc, R.id.countrylabl));
		// 10000 SMS at 1.025 gives 10250.000. In each case in this test the saving in the hint is
		// a tenth of the total: 10250.000 to 1025.000, 14350.000 to 1435.000, 350.000 to 35.000.
		calculate(calc, "10000");
		assertEquals("At the tariff of 1.025 грн./SMS the total cost of sending 10000 SMS: 10250.000 грн.",
				shown(calc, R.id.resulttariftext) + " " + shown(calc, R.id.gsum) + " " + shown(calc, R.id.currbysum));
		assertEquals("By topping up 4100 грн you will save 1025.000 грн", shown(calc, R.id.discontrow));

		// Picking a country recalculates the count already typed: 10000 × 3.280 = 32800.000, and
		// for Germany no discount hint is shown.
		pickCountry(calc, "Germany");
		assertEquals("Germany", shown(calc, R.id.countrylabl));
		assertEquals("32800.000", shown(calc, R.id.gsum));
		assertEquals(View.GONE, calc.findViewById(R.id.discontrow).getVisibility());

		pickCountry(calc, "Russian Federation");
		calculate(calc, "10000");
		assertEquals("14350.000", shown(calc, R.id.gsum));
		assertEquals("By topping up 4100 грн you will save 1435.000 грн", shown(calc, R.id.discontrow));

		((Spinner) calc.findViewById(R.id.valutaspinner)).setSelection(0);
		settle();
		calculate(calc, "10000");
		assertEquals("At the tariff of $0.035 /SMS the total cost of sending 10000 SMS: $ 350.000",
				shown(calc, R.id.resulttariftext) + " " + shown(calc, R.id.currbysumleft) + " " + shown(calc, R.id.gsum));
		assertEquals("By topping up $100 you will save $35.000", shown(calc, R.id.discontrow));

		calc.findViewById(R.id.topuplink).performClick();
		// Only the prefix of the link is checked here.
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
				.startsWith("https://smsportal.example/members/login/index?login=ann@example.com&pass=" + Utils.MD5("secret1") + "&l=en&"));
	}

	@Test
	public void withoutTiersTheOwnCountryIsTheOnlyRowAndACurrencyChangeRepricesTheCalculator() throws Exception {
		// A US number: no tiers, so the single row is the own country at 0.012, and the column
		// title names the region and dollars.
		Main main = tariffs(newUser("bob@example.com", "12025550123", 50));
		ListView tiers = (ListView) main.findViewById(R.id.dlistview);
		assertEquals("Region Price per SMS, $", shown(main.findViewById(R.id.amountrow)));
		assertEquals(1, tiers.getCount());
		assertEquals("United States 0.012", shown(row(tiers, 0)));

		main.findViewById(R.id.calcrow).performClick();
		TariffCalc calc = next(TariffCalc.class);
		// 100 × 0.012 = 1.200 dollars; spinner position 1 switches to euro, 1.100 for the same
		// 100.
		calculate(calc, "100");
		assertEquals("$ 1.200", shown(calc, R.id.currbysumleft) + " " + shown(calc, R.id.gsum));
		((Spinner) calc.findViewById(R.id.valutaspinner)).setSelection(1);
		settle();
		calculate(calc, "100");
		assertEquals("€ 1.100", shown(calc, R.id.currbysumleft) + " " + shown(calc, R.id.gsum));

		// A zero or an empty count hides the result block.
		calculate(calc, "0");
		assertEquals(View.GONE, calc.findViewById(R.id.resultlayer).getVisibility());
		calculate(calc, "");
		assertEquals(View.GONE, calc.findViewById(R.id.resultlayer).getVisibility());
	}

	@Test
	@Config(qualifiers = "ru")
	public void inRussianCountriesHaveTheirRussianNames() throws Exception {
		// Under the ru qualifier, country labels and the first five dialog choices come in
		// Russian, in this order.
		TariffCalc calc = calculator(newUser("ann@example.com", "380671234567", 50));
		assertEquals("Украина", shown(calc, R.id.countrylabl));
		calc.findViewById(R.id.countrylabl).performClick();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Украина Россия Казахстан Молдова Беларусь", choices.getItemAtPosition(0) + " " + choices.getItemAtPosition(1)
				+ " " + choices.getItemAtPosition(2) + " " + choices.getItemAtPosition(3) + " " + choices.getItemAtPosition(4));
		ShadowDialog.getLatestDialog().dismiss();
		// Only the name changes: 10 × 3.280 = 32.800, the same German price.
		pickCountry(calc, "Германия");
		calculate(calc, "10");
		assertEquals("32.800", shown(calc, R.id.gsum));
	}

	@Test
	public void offlineTariffsAndCalculatorSayThereIsNoNetwork() throws Exception {
		Main main = newUser("ann@example.com", "380671234567", 50);
		offline(true);
		tariffs(main);
		assertEquals(app.getString(R.string.noaccesstonetwork), alert());
		// Either state passes: the tier list hidden, or shown with no rows.
		assertTrue(!main.findViewById(R.id.dlistview).isShown() || ((ListView) main.findViewById(R.id.dlistview)).getCount() == 0);

		// The calculator raises the same no-network alert on its own.
		main.findViewById(R.id.calcrow).performClick();
		next(TariffCalc.class);
		assertEquals(app.getString(R.string.noaccesstonetwork), alert());
	}

	private static Main tariffs(Main main) {
		// Drawer entry 5 is the tariffs page.
		drawer(main, 5);
		return main;
	}

	private TariffCalc calculator(Main main) {
		tariffs(main).findViewById(R.id.calcrow).performClick();
		return next(TariffCalc.class);
	}

	private static void calculate(TariffCalc calc, String count) {
		((EditText) calc.findViewById(R.id.smscount)).setText(count);
		// The count is typed first, then the Button that find returns from the window's views is
		// clicked.
		find(calc.getWindow().getDecorView(), Button.class).performClick();
	}

	private static void pickCountry(TariffCalc calc, String country) {
		calc.findViewById(R.id.countrylabl).performClick();
		// Every choice whose label matches is clicked, with a null row view; a label that matches
		// none clicks nothing and fails nothing here, so later asserts must catch it.
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < choices.getCount(); i++) {
			if (choices.getItemAtPosition(i).toString().equals(country)) {
				choices.performItemClick(null, i, i);
			}
		}
		settle();
	}
}
