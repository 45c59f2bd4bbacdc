package Classes;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Patterns;
import android.util.Xml;
import android.widget.Toast;

import com.ralrarex.ralrarex_sms.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shared helpers: dialogs, number and phone formatting, preference drafts, offline cache files,
 * and the grouping of country prices and phone contacts into lettered sections.
 */
public class Utils {

	/** Pinned to section "1" of the price list, in this order (English and Russian names). */
	static final List<String> TOP_COUNTRIES = Arrays.asList("Ukraine", "Russian Federation", "Kazakhstan", "Moldavia",
			"Украина", "Россия", "Казахстан", "Молдова");

	public Utils() {
	}

	/**
	 * An empty title shows no title. Safe from any thread: off the main thread the dialog is
	 * posted to the main looper.
	 */
	public static void showAlert(final Context context, final String title, final String message) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					showAlert(context, title, message);
				}
			});
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	public static void showToast(String text, Context context) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** Lowercase hex MD5 of the UTF-8 bytes; null counts as "". */
	public static String MD5(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** Plain decimal text (dot, no grouping) rounded half up; text that is no number comes back as is. */
	public static String roundString(String num, int places) {
		try {
			return new BigDecimal(num.trim()).setScale(places, RoundingMode.HALF_UP).toPlainString();
		} catch (RuntimeException e) {
			return num;
		}
	}

	public static String round(String num, int places) {
		return roundString(num, places);
	}

	/** Display form "+<digits>"; clearPhoneNum turns it back into the digits. */
	public static String formatPhonenum(String phone) {
		if (phone == null || !phone.matches("\\d+")) {
			return phone;
		}
		return "+" + phone;
	}

	public static String clearPhoneNum(String phone) {
		return phone.replaceAll("\\D", "");
	}

	/**
	 * Local numbers to international digits: a leading 00 goes; UA 0XXXXXXXXX → 380XXXXXXXXX,
	 * BY 80XXXXXXXXX → 375XXXXXXXXX, RU/KZ 8XXXXXXXXXX → 7XXXXXXXXXX, MD 0XXXXXXXX → 373XXXXXXXX.
	 * Anything else is returned unchanged, so a result maps to itself.
	 */
	public static String autovalidatePhone(String phone) {
		phone = phone.replaceFirst("^(00)+", "");
		if (phone.matches("0\\d{9}")) {
			return "38" + phone;
		}
		if (phone.matches("80\\d{9}")) {
			return "375" + phone.substring(2);
		}
		if (phone.matches("8\\d{10}")) {
			return "7" + phone.substring(1);
		}
		if (phone.matches("0\\d{8}")) {
			return "373" + phone.substring(1);
		}
		return phone;
	}

	/** International number: 10 to 15 digits only. */
	public static boolean validatephone(String phone) {
		return phone != null && phone.matches("\\d{10,15}");
	}

	/** Up to 11 Latin letters, digits, spaces, dots, dashes or underscores, or up to 15 digits. */
	public static boolean validateSenderName(String name) {
		return name != null && (name.matches("[A-Za-z0-9 ._-]{1,11}") || name.matches("\\d{1,15}"));
	}

	public static boolean iskirilic(String text) {
		return Pattern.compile("[\\u0400-\\u04FF]").matcher(text).find();
	}

	/** Line breaks + 1, so "" has one line. */
	public static int countLines(String text) {
		return text.split("\n", -1).length;
	}

	/** Plural endings of English words: "" for 1, "s" otherwise. */
	public static String getEndofword1(int n, Context context) {
		return n == 1 ? "" : "s";
	}

	public static String getEndofword2(int n, Context context) {
		return n == 1 ? "" : "s";
	}

	public static String getEndofword3(int n, Context context) {
		return n == 1 ? "" : "s";
	}

	public static String getEndofwordnomer(int n, Context context) {
		return n == 1 ? "" : "s";
	}

	/** The paid-send confirmation: count of numbers and the cost, $ £ € before the amount, other labels after. */
	public static String generateConfirmSendString(int count, String price, String currency, Context context) {
		String result = context.getString(R.string.smsdeliverywillsentto) + " " + count + " "
				+ context.getString(R.string.nomer) + getEndofword1(count, context) + ". \n"
				+ context.getString(R.string.costofsending);
		if (currency.equals("$") || currency.equals("£") || currency.equals("€")) {
			return result + " " + currency + " " + round(price, 2);
		}
		return result + " " + round(price, 2) + " " + currency + ".";
	}

	/** True when the balance pays for one SMS at the tariff; false for missing or unparsable values. */
	public static boolean canusersendPaidsms(String balance, String tarif) {
		try {
			double b = Double.parseDouble(balance);
			return b > 0 && b >= Double.parseDouble(tarif);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** "1" on, "0" off, "" never chosen. */
	public static String getuserNotifistatus(Context context, String email) {
		SharedPreferences prefs = context.getSharedPreferences(Notifications.APP_PREFERENCES, Context.MODE_PRIVATE);
		return prefs.getString("notifistatus_" + email, "");
	}

	public static void setUserNotifistatus(Context context, String status, String email) {
		SharedPreferences prefs = context.getSharedPreferences(Notifications.APP_PREFERENCES, Context.MODE_PRIVATE);
		prefs.edit().putString("notifistatus_" + email, status).commit();
	}

	/** Clears the drafts, the saved page and the cached lists; the database is left alone. */
	public static void clearTmpData(Context context) {
		clearSendingTmpData(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(Notifications.APP_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.remove("sname");
		editor.remove("cname");
		editor.remove("curr_page");
		editor.remove("rtype");
		editor.commit();
		context.deleteFile("exceptionsList");
		context.deleteFile("addressbooksList");
		context.deleteFile("mytemplateslist");
		context.deleteFile("historydata");
	}

	/** Clears the send draft; sender and campaign names are cleared by the callers. */
	public static void clearSendingTmpData(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(Notifications.APP_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.remove("smstext");
		editor.remove("phones");
		editor.remove("recipiants_type");
		editor.remove("recipiants_count");
		editor.remove("address_book");
		editor.remove("address_book_name");
		editor.remove("sendeddate");
		editor.remove("recipiantphone");
		editor.commit();
	}

	/** Serializes the object to the private file named key. */
	public static void writeObject(Context context, String key, Object object) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}

	/** A missing file throws FileNotFoundException. */
	public static Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/** Rated ("1"), or postponed ("0") less than 7 days before. */
	public static boolean isAppRated(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Notifications.APP_PREFERENCES, Context.MODE_PRIVATE);
		String rated = prefs.getString("rated", "");
		if (rated.equals("1")) {
			return true;
		}
		if (rated.equals("0")) {
			try {
				long day = new SimpleDateFormat("yyyy-MM-dd").parse(prefs.getString("rateday", "")).getTime();
				return System.currentTimeMillis() - day < 7 * 24 * 3600 * 1000L;
			} catch (ParseException e) {
				return false;
			}
		}
		return false;
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** The newest inbox SMS holding a 3-digit code gives the code; "" when none or unreadable. */
	public static String getConfirmCodeSmsLogs(Context context) {
		Pattern code = Pattern.compile("(?<!\\d)\\d{3}(?!\\d)");
		try {
			Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "body" }, null, null, "date DESC");
			if (cursor == null) {
				return "";
			}
			try {
				while (cursor.moveToNext()) {
					String body = cursor.getString(cursor.getColumnIndex("body"));
					Matcher m = code.matcher(body == null ? "" : body);
					if (m.find()) {
						return m.group();
					}
				}
			} finally {
				cursor.close();
			}
		} catch (RuntimeException e) {
			// no SMS provider or no permission to read it
		}
		return "";
	}

	/** Section key → rows {name, price}; section "1" holds TOP_COUNTRIES, the others the first letter. */
	public static Map<String, ArrayList> getCountryListfromData(Map<String, Object> cprices) {
		Map<String, ArrayList> list = new TreeMap<String, ArrayList>();
		for (String name : TOP_COUNTRIES) {
			addCountry(list, "1", name, cprices.get(name));
		}
		for (String name : new TreeSet<String>(cprices.keySet())) {
			if (!TOP_COUNTRIES.contains(name) && name.length() > 0) {
				addCountry(list, name.substring(0, 1).toUpperCase(), name, cprices.get(name));
			}
		}
		return list;
	}

	private static void addCountry(Map<String, ArrayList> list, String section, String name, Object price) {
		if (price == null) {
			return;
		}
		if (!list.containsKey(section)) {
			list.put(section, new ArrayList<Map<String, String>>());
		}
		Map<String, String> row = new HashMap<String, String>();
		row.put("name", name);
		row.put("price", price.toString());
		list.get(section).add(row);
	}

	/** Rows whose name contains the text, ignoring case; empty sections are dropped. */
	public static Map<String, ArrayList> searchInCountryes(String text, Map<String, ArrayList> clist) {
		return search(text, clist, false);
	}

	/** Rows whose name or phone contains the text; the row maps are the same objects. */
	public static Map<String, ArrayList> searchInContacts(String text, Map<String, ArrayList> data) {
		return search(text, data, true);
	}

	private static Map<String, ArrayList> search(String text, Map<String, ArrayList> data, boolean phone) {
		String t = text.toLowerCase();
		Map<String, ArrayList> found = new TreeMap<String, ArrayList>();
		for (Map.Entry<String, ArrayList> entry : data.entrySet()) {
			ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (Object o : entry.getValue()) {
				Map<String, String> row = (Map<String, String>) o;
				if (row.get("name").toLowerCase().contains(t) || (phone && row.get("phone").contains(t))) {
					rows.add(row);
				}
			}
			if (rows.size() > 0) {
				found.put(entry.getKey(), rows);
			}
		}
		return found;
	}

	/**
	 * Phone-book numbers grouped by the first letter of the name ("#" if not a letter); rows
	 * {name, phone (international digits), valid "1"/"0", checked "0"}.
	 */
	public static Map<String, ArrayList> getPhoneContacts(ContentResolver cr) {
		Map<String, ArrayList> contacts = new TreeMap<String, ArrayList>();
		Cursor cursor = cr.query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null,
				Phone.DISPLAY_NAME + " ASC");
		if (cursor == null) {
			return contacts;
		}
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
			String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
			if (number == null) {
				continue;
			}
			name = name == null ? "" : name;
			String phone = autovalidatePhone(clearPhoneNum(number));
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", name);
			row.put("phone", phone);
			row.put("valid", validatephone(phone) ? "1" : "0");
			row.put("checked", "0");
			String section = name.length() > 0 && Character.isLetter(name.charAt(0)) ? name.substring(0, 1).toUpperCase() : "#";
			if (!contacts.containsKey(section)) {
				contacts.put(section, new ArrayList<Map<String, String>>());
			}
			contacts.get(section).add(row);
		}
		cursor.close();
		return contacts;
	}

	/** Flattens an XML reply to element name → text; malformed XML throws IOException. */
	public Map<String, String> parseXml(String xml) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			String name = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getName();
				} else if (event == XmlPullParser.TEXT && name != null) {
					map.put(name, parser.getText().trim());
				} else if (event == XmlPullParser.END_TAG) {
					name = null;
				}
			}
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
		return map;
	}
}
