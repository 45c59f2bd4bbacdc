// Replacement for the SMS web API: address books and exceptions of the stand-in server, not the real service.
package smsapi;

import static smsapi.SmsApiServer.digits;
import static smsapi.SmsApiServer.error;
import static smsapi.SmsApiServer.newId;
import static smsapi.SmsApiServer.now;
import static smsapi.SmsApiServer.result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Address books with their phones, and the account's exceptions (numbers never sent to). */
final class AddressBooks {

	static final class Book {
		final String id = newId();
		final String date = now();
		String name;
		String description;
		/** Phone id to number. */
		final Map<String, String> phones = new LinkedHashMap<String, String>();
		/** Names of the book's variables; only the web site can give a book any. */
		final List<String> variables = new ArrayList<String>();
	}

	static final class Exclusion {
		final String id = newId();
		final String date = now();
		String phone;
		String reason;
		boolean locked;
	}

	private AddressBooks() {
	}

	static boolean excepted(Account a, String phone) {
		for (Exclusion e : a.exceptions.values()) {
			if (e.phone.equals(phone)) {
				return true;
			}
		}
		return false;
	}

	private static int exceptionsIn(Account a, Book b) {
		int count = 0;
		for (String phone : b.phones.values()) {
			if (excepted(a, phone)) {
				count++;
			}
		}
		return count;
	}

	/** All books as rows [id, name, phones, date, description, exceptions]; with idAddressBook one book as an object. */
	static JSONObject get(Account a, Map<String, String> f) throws JSONException {
		if (f.containsKey("idAddressBook")) {
			Book b = a.books.get(f.get("idAddressBook"));
			if (b == null) {
				return error("No addressbook");
			}
			return result(new JSONObject().put("id", b.id).put("name", b.name).put("description", b.description)
					.put("date", b.date).put("phones", String.valueOf(b.phones.size()))
					.put("exceptions", String.valueOf(exceptionsIn(a, b))));
		}
		if (a.books.isEmpty()) {
			return error("No addressbook");
		}
		JSONArray data = new JSONArray();
		for (Book b : a.books.values()) {
			data.put(new JSONArray().put(b.id).put(b.name).put(String.valueOf(b.phones.size())).put(b.date)
					.put(b.description).put(String.valueOf(exceptionsIn(a, b))));
		}
		return result(new JSONObject().put("data", data));
	}

	static JSONObject add(Account a, Map<String, String> f) throws JSONException {
		if (f.getOrDefault("name", "").isEmpty()) {
			return error("Name is required");
		}
		return result(new JSONObject().put("addressbook_id", addBook(a, f.get("name"), f.getOrDefault("description", ""))));
	}

	static JSONObject edit(Account a, Map<String, String> f) throws JSONException {
		Book b = a.books.get(f.get("idAddressBook"));
		if (b == null) {
			return error("No addressbook");
		}
		if (f.containsKey("newName")) {
			b.name = f.get("newName");
		}
		if (f.containsKey("newDescr")) {
			b.description = f.get("newDescr");
		}
		return result(new JSONObject().put("id", b.id));
	}

	static JSONObject delete(Account a, Map<String, String> f) throws JSONException {
		Book b = a.books.remove(f.get("idAddressBook"));
		return b == null ? error("No addressbook") : result(new JSONObject().put("id", b.id));
	}

	/** data: [[phone], ...]; numbers already in the book or not valid are skipped. */
	static JSONObject addPhones(Account a, Map<String, String> f) throws JSONException {
		Book b = a.books.get(f.get("idAddressBook"));
		if (b == null) {
			return error("No addressbook");
		}
		int added = 0;
		for (String phone : SmsApiServer.phoneList(f.get("data"))) {
			if (SmsApiServer.valid(phone) && !b.phones.containsValue(phone)) {
				b.phones.put(newId(), phone);
				added++;
			}
		}
		return result(new JSONObject().put("added", String.valueOf(added)));
	}

	/** Rows [id, book id, phone, variables, status]; status "1" when the number is in exceptions. */
	static JSONObject getPhones(Account a, Map<String, String> f) throws JSONException {
		Book b = a.books.get(f.get("idAddressBook"));
		if (b == null || b.phones.isEmpty()) {
			return error("No phone");
		}
		JSONArray data = new JSONArray();
		for (Map.Entry<String, String> p : b.phones.entrySet()) {
			data.put(new JSONArray().put(p.getKey()).put(b.id).put(p.getValue()).put("")
					.put(excepted(a, p.getValue()) ? "1" : "0"));
		}
		return result(new JSONObject().put("data", data));
	}

	static JSONObject deletePhone(Account a, Map<String, String> f) throws JSONException {
		Book b = a.books.get(f.get("idAddressBook"));
		if (b == null || b.phones.remove(f.get("idPhone")) == null) {
			return error("No phone");
		}
		return result(new JSONObject().put("id", f.get("idPhone")));
	}

	/** The book's variables as data [{name}, ...]. */
	static JSONObject variables(Account a, Map<String, String> f) throws JSONException {
		Book b = a.books.get(f.get("idAddressBook"));
		if (b == null) {
			return error("No addressbook");
		}
		JSONArray data = new JSONArray();
		for (String name : b.variables) {
			data.put(new JSONObject().put("name", name));
		}
		return new JSONObject().put("data", data);
	}

	/** The number given as phone, or as idPhone (a phone of one of the books). */
	private static String phoneOf(Account a, Map<String, String> f) {
		for (Book b : a.books.values()) {
			if (b.phones.containsKey(f.get("idPhone"))) {
				return b.phones.get(f.get("idPhone"));
			}
		}
		return digits(f.get("phone"));
	}

	/** Rows [id, phone, date, reason, candalete], oldest first; candalete "1" for a locked number. */
	static JSONObject getExceptions(Account a) throws JSONException {
		if (a.exceptions.isEmpty()) {
			return error("No exceptions");
		}
		JSONArray data = new JSONArray();
		for (Exclusion e : a.exceptions.values()) {
			data.put(new JSONArray().put(e.id).put(e.phone).put(e.date).put(e.reason).put(e.locked ? "1" : "0"));
		}
		return result(new JSONObject().put("data", data));
	}

	static JSONObject addException(Account a, Map<String, String> f) throws JSONException {
		String phone = phoneOf(a, f);
		if (!SmsApiServer.valid(phone)) {
			return error("Invalid phone");
		}
		if (excepted(a, phone)) {
			return error("Phone is already in exceptions");
		}
		return result(new JSONObject().put("id", addException(a, phone, f.getOrDefault("reason", ""), false)));
	}

	/** A missing reason clears it: the client leaves an empty one out. */
	static JSONObject editException(Account a, Map<String, String> f) throws JSONException {
		Exclusion e = a.exceptions.get(f.get("idException"));
		if (e == null) {
			return error("No exceptions");
		}
		e.reason = f.getOrDefault("reason", "");
		return result(new JSONObject().put("id", e.id));
	}

	/** By idException, or by the number (phone or idPhone). */
	static JSONObject deleteException(Account a, Map<String, String> f) throws JSONException {
		String phone = phoneOf(a, f);
		int deleted = 0;
		for (Iterator<Exclusion> it = a.exceptions.values().iterator(); it.hasNext();) {
			Exclusion e = it.next();
			if (!e.locked && (e.id.equals(f.get("idException")) || e.phone.equals(phone))) {
				it.remove();
				deleted++;
			}
		}
		return deleted == 0 ? error("No exceptions") : result(new JSONObject().put("deleted", String.valueOf(deleted)));
	}

	static String addBook(Account a, String name, String description, String... phones) {
		Book b = new Book();
		b.name = name;
		b.description = description;
		for (String phone : phones) {
			b.phones.put(newId(), phone);
		}
		a.books.put(b.id, b);
		return b.id;
	}

	static String addException(Account a, String phone, String reason, boolean locked) {
		Exclusion e = new Exclusion();
		e.phone = phone;
		e.reason = reason;
		e.locked = locked;
		a.exceptions.put(e.id, e);
		return e.id;
	}

	static List<String> books(Account a) {
		List<String> lines = new ArrayList<String>();
		for (Book b : a.books.values()) {
			lines.add(b.name + ": " + b.description + " " + b.phones.values());
		}
		return lines;
	}

	static List<String> exceptions(Account a) {
		List<String> lines = new ArrayList<String>();
		for (Exclusion e : a.exceptions.values()) {
			lines.add(e.phone + ": " + e.reason);
		}
		return lines;
	}
}
