// Replacement for the SMS web API: price quotes, sending and history of the stand-in server, not the real service.
package smsapi;

import static smsapi.SmsApiServer.date;
import static smsapi.SmsApiServer.digits;
import static smsapi.SmsApiServer.error;
import static smsapi.SmsApiServer.millis;
import static smsapi.SmsApiServer.newId;
import static smsapi.SmsApiServer.phoneList;
import static smsapi.SmsApiServer.result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Quotes and sends (single SMS, phone lists, address books). A send is charged at once (balance, else
 * trial SMS) and kept as a campaign; when its time has come each number gets a delivery status.
 */
final class Sending {

	static final class Campaign {
		final String id = newId();
		String name;
		String sender;
		String text;
		String recipients;
		String currency;
		String price;
		String begindate;
		/** "0" waiting for its time, "3" sent. */
		String status = "0";
		final List<String> phones = new ArrayList<String>();
		/** Per number: "0" waiting, "delivered" or "not_delivered". */
		final List<String> statuses = new ArrayList<String>();
	}

	private Sending() {
	}

	/**
	 * Sends a due campaign. The delivery status follows the number: one ending in 0 is not delivered,
	 * one ending in 1 stays waiting, the others are delivered.
	 */
	private static void settle(Campaign c) {
		if (c.status.equals("0") && millis(c.begindate) <= System.currentTimeMillis()) {
			c.status = "3";
			for (int i = 0; i < c.phones.size(); i++) {
				String phone = c.phones.get(i);
				c.statuses.set(i, phone.endsWith("0") ? "not_delivered" : phone.endsWith("1") ? "0" : "delivered");
			}
		}
	}

	/** Numbers that can be sent to: valid, of a known country, not in exceptions, each once. */
	private static List<String> good(Account a, List<String> raw) {
		List<String> good = new ArrayList<String>();
		for (String phone : raw) {
			if (SmsApiServer.valid(phone) && Tariffs.countryOfPhone(phone) != null
					&& !AddressBooks.excepted(a, phone) && !good.contains(phone)) {
				good.add(phone);
			}
		}
		return good;
	}

	/** USD for the text to all the numbers on the channel in field type. */
	private static double cost(Account a, List<String> phones, Map<String, String> f) {
		double usd = 0;
		for (String phone : phones) {
			usd += Tariffs.price(a, Tariffs.countryOfPhone(phone)[0], f.get("type"));
		}
		return usd * Tariffs.parts(f.getOrDefault("text", ""));
	}

	private static JSONObject quote(Account a, Map<String, String> f, List<String> raw) throws JSONException {
		List<String> phones = good(a, raw);
		if (phones.isEmpty()) {
			return error("no_good_recipients");
		}
		return result(new JSONObject().put("currency", a.currency).put("price", Tariffs.money(cost(a, phones, f), a.currency))
				.put("phones", String.valueOf(phones.size())));
	}

	static JSONObject checkPrice(Account a, Map<String, String> f) throws JSONException {
		AddressBooks.Book b = a.books.get(f.get("list_id"));
		return b == null ? error("No addressbook") : quote(a, f, new ArrayList<String>(b.phones.values()));
	}

	static JSONObject checkPriceGroup(Account a, Map<String, String> f) throws JSONException {
		return quote(a, f, phoneList(f.get("phones")));
	}

	static JSONObject sendSms(Account a, Map<String, String> f) throws JSONException {
		String phone = digits(f.get("phone"));
		return send(a, f, phone, "", Collections.singletonList(phone));
	}

	static JSONObject sendGroup(Account a, Map<String, String> f) throws JSONException {
		return send(a, f, f.getOrDefault("name", ""), "", phoneList(f.get("phones")));
	}

	static JSONObject createCampaign(Account a, Map<String, String> f) throws JSONException {
		AddressBooks.Book b = a.books.get(f.get("list_id"));
		return b == null ? error("No addressbook") : send(a, f, f.getOrDefault("name", ""), b.name, new ArrayList<String>(b.phones.values()));
	}

	/** datetime (UTC "yyyy-MM-dd HH:mm:ss") schedules the campaign; without it, it goes now. */
	private static JSONObject send(Account a, Map<String, String> f, String name, String recipients, List<String> raw)
			throws JSONException {
		String text = f.getOrDefault("text", "");
		if (f.getOrDefault("sender", "").isEmpty() || text.isEmpty()) {
			return error("Sender and text are required");
		}
		List<String> phones = good(a, raw);
		if (phones.isEmpty()) {
			return error("no_good_recipients");
		}
		String datetime = f.getOrDefault("datetime", "");
		double cost = cost(a, phones, f);
		int messages = phones.size() * Tariffs.parts(text);
		if (a.balance >= cost) {
			a.balance -= cost;
		} else if (a.trial >= messages) {
			a.trial -= messages;
			cost = 0;
		} else {
			return error("not_enough_money");
		}
		Campaign c = new Campaign();
		c.name = name;
		c.sender = f.get("sender");
		c.text = text;
		c.recipients = recipients;
		c.currency = a.currency;
		c.price = Tariffs.money(cost, a.currency);
		c.begindate = datetime.isEmpty() ? SmsApiServer.now() : date(millis(datetime));
		c.phones.addAll(phones);
		c.statuses.addAll(Collections.nCopies(phones.size(), "0"));
		settle(c);
		a.campaigns.add(c);
		return result(new JSONObject().put("id", c.id));
	}

	private static Campaign campaign(Account a, String id) {
		for (Campaign c : a.campaigns) {
			if (c.id.equals(id)) {
				settle(c);
				return c;
			}
		}
		return null;
	}

	/**
	 * A page (offset, limit) of the campaigns by date, newest first unless direction is "1", found by
	 * search {"all": text}; grouped by month "yyyy-MM". Past the last one: error_no_tasks.
	 */
	static JSONObject history(Account a, Map<String, String> f) throws JSONException {
		String search = f.containsKey("search") ? new JSONObject(f.get("search")).optString("all").trim().toLowerCase() : "";
		List<Campaign> found = new ArrayList<Campaign>();
		for (Campaign c : a.campaigns) {
			settle(c);
			if ((c.name + "\n" + c.text + "\n" + c.sender + "\n" + c.recipients).toLowerCase().contains(search)) {
				found.add(c);
			}
		}
		Comparator<Campaign> order = Comparator.comparing((Campaign c) -> c.begindate).thenComparing(c -> Integer.parseInt(c.id));
		found.sort("1".equals(f.get("direction")) ? order : order.reversed());
		int offset = Integer.parseInt(f.getOrDefault("offset", "0"));
		int limit = Integer.parseInt(f.getOrDefault("limit", "20"));
		if (offset >= found.size()) {
			return error("error_no_tasks");
		}
		JSONObject months = new JSONObject();
		for (Campaign c : found.subList(offset, Math.min(found.size(), offset + limit))) {
			String month = c.begindate.substring(0, 7);
			if (!months.has(month)) {
				months.put(month, new JSONArray());
			}
			months.getJSONArray(month).put(new JSONObject().put("id", c.id).put("status", c.status).put("taskname", c.name)
					.put("body", c.text).put("from", c.sender).put("recipiants", c.recipients).put("begindate", c.begindate)
					.put("sent", String.valueOf(c.status.equals("3") ? c.phones.size() : 0))
					.put("delivered", String.valueOf(Collections.frequency(c.statuses, "delivered")))
					.put("notdelivered", String.valueOf(Collections.frequency(c.statuses, "not_delivered")))
					.put("waiting", String.valueOf(Collections.frequency(c.statuses, "0")))
					.put("price", c.price).put("currency", c.currency));
		}
		return result(months);
	}

	/** For each finished campaign of companyId (ids, comma-separated): sentdate and donedate, reportMillis per number later. */
	static JSONObject taskInfo(Account a, Map<String, String> f, long reportMillis) throws JSONException {
		JSONArray info = new JSONArray();
		for (String id : f.getOrDefault("companyId", "").split(",")) {
			Campaign c = campaign(a, id.trim());
			if (c != null && c.status.equals("3") && !c.statuses.contains("0")) {
				long done = millis(c.begindate) + reportMillis * c.phones.size();
				info.put(new JSONObject().put("id", c.id).put("sentdate", c.begindate).put("donedate", date(done)));
			}
		}
		return info.length() == 0 ? error("No finished task") : result(info);
	}

	/** The numbers of a campaign and, in the same order, their delivery statuses. */
	static JSONObject deliveryStats(Account a, Map<String, String> f) throws JSONException {
		Campaign c = campaign(a, f.get("id"));
		return c == null ? error("No task")
				: result(new JSONObject().put("phone", new JSONArray(c.phones)).put("status", new JSONArray(c.statuses)));
	}
}
