// Replacement for the SMS web API: tariffs and currencies of the stand-in server, not the real service.
package smsapi;

import static smsapi.SmsApiServer.error;
import static smsapi.SmsApiServer.result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/** Per-country prices in one base currency, converted by a rate table; discount tiers for UA and RU. */
final class Tariffs {

	/** Units of each currency per 1 USD, the base currency of prices and balances. */
	static final Map<String, Double> RATES = Map.of("USD", 1.0, "EUR", 0.92, "GBP", 0.79, "UAH", 41.0, "RUB", 92.0);

	/** Code, English name, Russian name, dialling prefixes, currency of new accounts, USD per SMS part. */
	static final String[][] COUNTRIES = {
			{ "UA", "Ukraine", "Украина", "380", "UAH", "0.025" },
			{ "RU", "Russian Federation", "Россия", "7", "RUB", "0.035" },
			{ "KZ", "Kazakhstan", "Казахстан", "76 77", "USD", "0.04" },
			{ "MD", "Moldavia", "Молдова", "373", "USD", "0.05" },
			{ "BY", "Belarus", "Беларусь", "375", "USD", "0.06" },
			{ "US", "United States", "США", "1", "USD", "0.012" },
			{ "GB", "United Kingdom", "Великобритания", "44", "GBP", "0.04" },
			{ "DE", "Germany", "Германия", "49", "EUR", "0.08" },
			{ "PL", "Poland", "Польша", "48", "EUR", "0.035" },
			{ "LV", "Latvia", "Латвия", "371", "EUR", "0.06" },
			{ "GE", "Georgia", "Грузия", "995", "USD", "0.07" },
			{ "UZ", "Uzbekistan", "Узбекистан", "998", "USD", "0.09" },
			{ "IL", "Israel", "Израиль", "972", "USD", "0.05" } };

	/** USD per part to Russian numbers on channel "3" (indirect); channel "2" (direct) pays the table price. */
	private static final double RU_INDIRECT = 0.03;

	/** Tiers of UA and RU by the account's balance in USD: from, to (0 = no limit), price factor. */
	private static final double[][] TIERS = { { 0, 100, 1 }, { 100, 500, 0.9 }, { 500, 0, 0.8 } };

	private Tariffs() {
	}

	/** The currency code, RUR read as RUB; null when unknown. */
	static String currency(String code) {
		String c = "RUR".equals(code) ? "RUB" : code;
		return RATES.containsKey(c) ? c : null;
	}

	static String[] country(String code) {
		for (String[] c : COUNTRIES) {
			if (c[0].equals(code)) {
				return c;
			}
		}
		return null;
	}

	/** The country whose dialling prefix is the longest one the number starts with, or null. */
	static String[] countryOfPhone(String digits) {
		String[] best = null;
		int length = 0;
		for (String[] c : COUNTRIES) {
			for (String prefix : c[3].split(" ")) {
				if (digits.startsWith(prefix) && prefix.length() > length) {
					best = c;
					length = prefix.length();
				}
			}
		}
		return best;
	}

	private static boolean tiered(String code) {
		return code.equals("UA") || code.equals("RU");
	}

	private static double factor(Account a, String code) {
		double factor = 1;
		for (double[] t : TIERS) {
			if (tiered(code) && a.balance >= t[0]) {
				factor = t[2];
			}
		}
		return factor;
	}

	/** USD for one SMS part to the country, on channel type ("3" indirect, else direct). */
	static double price(Account a, String code, String type) {
		double base = code.equals("RU") && "3".equals(type) ? RU_INDIRECT : Double.parseDouble(country(code)[5]);
		return base * factor(a, code);
	}

	/** A USD amount in the currency, as plain text with at most 4 decimals ("0" for nothing). */
	static String money(double usd, String currency) {
		return BigDecimal.valueOf(usd * RATES.get(currency)).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros()
				.toPlainString();
	}

	/** SMS parts of a text: 160/153 characters when all are 7-bit, else 70/67. */
	static int parts(String text) {
		boolean plain = text.chars().allMatch(ch -> ch < 128);
		int single = plain ? 160 : 70;
		int multi = plain ? 153 : 67;
		return text.length() <= single ? 1 : (text.length() + multi - 1) / multi;
	}

	/** Country name (lang "ru": Russian, else English) to the price per SMS, and nothing else. */
	static JSONObject countryPrices(Account a, Map<String, String> f) throws JSONException {
		String currency = currency(f.get("currency"));
		if (currency == null) {
			return error("Unknown currency");
		}
		JSONObject prices = new JSONObject();
		for (String[] c : COUNTRIES) {
			prices.put("ru".equals(f.get("lang")) ? c[2] : c[1], money(price(a, c[0], ""), currency));
		}
		return prices;
	}

	static JSONObject grid(Account a, Map<String, String> f) throws JSONException {
		String currency = currency(f.get("currency"));
		String[] c = country(f.get("code"));
		if (currency == null || c == null) {
			return error("Unknown country or currency");
		}
		if (!tiered(c[0])) {
			return error("No discounts");
		}
		JSONArray discounts = new JSONArray();
		for (double[] t : TIERS) {
			discounts.put(new JSONObject().put("min", money(t[0], currency)).put("max", money(t[1], currency))
					.put("price", money(Double.parseDouble(c[5]) * t[2], currency)));
		}
		return new JSONObject().put("discounts", discounts);
	}

	/** credits: the price of count SMS to the country, in the account's currency. */
	static JSONObject priceByCountryCode(Account a, Map<String, String> f) throws JSONException {
		String[] c = country(f.get("countrycode"));
		if (c == null) {
			return error("Unknown country");
		}
		int count = Integer.parseInt(f.getOrDefault("count", "1"));
		return result(new JSONObject().put("credits", money(price(a, c[0], "") * count, a.currency)));
	}
}
