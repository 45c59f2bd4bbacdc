// Replacement for the SMS web API: a stand-in for tests and the app's start, not the real service.
package smsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP on a free loopback port, accounts (registration, confirmation code, GETKEYS log-in), the
 * signature check of every signed call, and dispatch by action to AddressBooks, Sending and
 * Tariffs. All data is in memory.
 */
public class SmsApiServer {

	private static final String API = "/sms/3.0/";
	private static final String LOGIN = "/members/sms/xml.php";
	private static final String REGISTRATION = "/members/registration/";
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final AtomicInteger IDS = new AtomicInteger(1000);

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private long reportMillis = 3000;
	private final List<String> calls = new ArrayList<String>();

	private SmsApiServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
	}

	public static SmsApiServer start() throws IOException {
		SmsApiServer server = new SmsApiServer();
		server.http.start();
		return server;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The current confirmation code of the account, or null for an unknown e-mail. */
	public synchronized String confirmCode(String email) {
		Account a = accounts.get(email);
		return a == null ? null : a.code;
	}

	/** Makes a confirmed account directly and returns its {public key, private key}. */
	public synchronized String[] addAccount(String email, String password, String phone) {
		Account a = register(email, password, phone, "");
		a.confirmed = true;
		return new String[] { a.pub, a.priv };
	}

	/** The push registration id the account's device sent last (addGoogleAppApiKey), or null. */
	public synchronized String googleKey(String email) {
		return accounts.get(email).googleKey;
	}

	/** Simulated time from sending to the delivery report, per number (3 s unless set). */
	public synchronized void setReportTime(long millisPerNumber) {
		reportMillis = millisPerNumber;
	}

	/** Sets the balance, in the account's currency, and the number of free trial SMS. */
	public synchronized void setFunds(String email, double balance, int trialCredits) {
		Account a = accounts.get(email);
		a.balance = balance / Tariffs.RATES.get(a.currency);
		a.trial = trialCredits;
	}

	/** A book of the account holding these numbers; returns its id. */
	public synchronized String addBook(String email, String name, String description, String... phones) {
		return AddressBooks.addBook(accounts.get(email), name, description, phones);
	}

	/** Gives the book variables, as the web site does. */
	public synchronized void setVariables(String email, String bookId, String... names) {
		accounts.get(email).books.get(bookId).variables.addAll(List.of(names));
	}

	/** The account's books, one line each: "name: description [phone, ...]". */
	public synchronized List<String> books(String email) {
		return AddressBooks.books(accounts.get(email));
	}

	/** Stores a template of the account as addtemplate would; returns its id. */
	public synchronized String addTemplate(String email, String name, String text) throws JSONException {
		String id = newId();
		accounts.get(email).templates.put(id, new JSONObject().put("id", id).put("name", name).put("text", text)
				.put("date", now()));
		return id;
	}

	/** The account's templates as "name: text", in the order they were added. */
	public synchronized List<String> templates(String email) throws JSONException {
		List<String> list = new ArrayList<String>();
		for (JSONObject t : accounts.get(email).templates.values()) {
			list.add(t.getString("name") + ": " + t.getString("text"));
		}
		return list;
	}

	/** A number in the account's exceptions; a locked one (unsubscribed by itself) cannot be removed. */
	public synchronized void addException(String email, String phone, String reason, boolean locked) {
		AddressBooks.addException(accounts.get(email), phone, reason, locked);
	}

	/** The account's exceptions, one line each: "phone: reason". */
	public synchronized List<String> exceptions(String email) {
		return AddressBooks.exceptions(accounts.get(email));
	}

	/** The signed calls of this action received so far, each as its fields in key order (without key and sum). */
	public synchronized List<String> calls(String action) {
		List<String> list = new ArrayList<String>();
		for (String call : calls) {
			if (call.startsWith(action + " ")) {
				list.add(call.substring(action.length() + 1));
			}
		}
		return list;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String reply;
		try {
			synchronized (this) {
				if (path.startsWith(API)) {
					reply = api(path.substring(API.length()), form(body)).toString();
				} else if (path.equals(LOGIN)) {
					reply = login(form(body).get("XML"));
				} else if (path.startsWith(REGISTRATION)) {
					String call = path.substring(REGISTRATION.length());
					reply = registration(call, form(body)).toString();
				} else {
					reply = error("Unknown address").toString();
				}
			}
		} catch (JSONException | RuntimeException e) {
			reply = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (path.equals(LOGIN) ? "text/xml" : "application/json") + "; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	private Account register(String email, String password, String phone, String firstName) {
		String digits = digits(phone);
		String[] country = Tariffs.countryOfPhone(digits);
		Account a = new Account(String.valueOf(IDS.incrementAndGet()), email, hex(16), hex(16));
		a.password = password;
		a.phone = digits;
		a.firstName = firstName;
		a.country = country == null ? "US" : country[0];
		a.currency = country == null ? "USD" : country[4];
		a.code = String.valueOf(100 + random.nextInt(900));
		accounts.put(email, a);
		return a;
	}

	private JSONObject registration(String call, Map<String, String> f) throws JSONException {
		if (call.equals("registr")) {
			for (String field : new String[] { "email", "password", "telephone_number" }) {
				if (f.getOrDefault(field, "").isEmpty()) {
					return error("Field " + field + " is required").put("code", "-1");
				}
			}
			if (accounts.containsKey(f.get("email"))) {
				return error("This e-mail is already registered").put("code", "-1");
			}
			Account a = register(f.get("email"), f.get("password"), f.get("telephone_number"), f.getOrDefault("firstname", ""));
			return result(new JSONObject().put("id", a.id));
		}
		if (call.equals("confirmphone")) {
			Account a = accounts.get(f.get("email"));
			if (a == null) {
				return new JSONObject().put("code", "-1");
			}
			if (!a.code.equals(f.get("code"))) {
				return new JSONObject().put("code", "-3");
			}
			a.confirmed = true;
			return result("1");
		}
		if (call.equals("newcode")) {
			for (Account a : accounts.values()) {
				if (a.id.equals(f.get("id"))) {
					a.code = String.valueOf(100 + random.nextInt(900));
					return result("1");
				}
			}
			return error("Unknown user");
		}
		return error("Unknown address");
	}

	/** GETKEYS: the account's key pair, or "0" for both when the e-mail or password is wrong. */
	private String login(String xml) {
		Account a = xml == null ? null : accounts.get(tag(xml, "username"));
		boolean ok = a != null && "GETKEYS".equals(tag(xml, "operation")) && a.password.equals(tag(xml, "password"));
		return "<RESPONSE><publickkey>" + (ok ? a.pub : "0") + "</publickkey><privatekey>" + (ok ? a.priv : "0")
				+ "</privatekey></RESPONSE>";
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find()) {
			return null;
		}
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&");
	}

	private JSONObject api(String action, Map<String, String> f) throws JSONException {
		Account a = null;
		for (Account each : accounts.values()) {
			if (each.pub.equals(f.get("key"))) {
				a = each;
			}
		}
		if (a == null) {
			return error("Invalid key");
		}
		// The sum as the client makes it: fixed fields overlaid with the posted ones, values in key order, private key last.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("version", "3.0");
		params.put("action", action);
		params.put("key", a.pub);
		params.putAll(f);
		params.remove("sum");
		params.remove("userapp");
		StringBuilder text = new StringBuilder();
		for (String value : params.values()) {
			text.append(value);
		}
		if (!md5(text.append(a.priv).toString()).equals(f.get("sum"))) {
			return error("Invalid control sum");
		}
		params.keySet().removeAll(List.of("version", "action", "key"));
		calls.add(action + " " + params);
		switch (action) {
		case "getaccount":
			return a.toJson();
		case "editaccount":
			return editAccount(a, f);
		case "getUserBalance": {
			String currency = Tariffs.currency(f.get("currency"));
			return currency == null ? error("Unknown currency")
					: result(new JSONObject().put("balance_currency", Tariffs.money(a.balance, currency)));
		}
		case "addstat":
			return result("1");
		case "addGoogleAppApiKey":
			a.googleKey = f.get("google_api_key");
			return result("1");
		case "getsmstemplateslist":
			return result(new JSONArray(a.templates.values()));
		case "addtemplate":
			return result(new JSONObject().put("id", addTemplate(a.email, f.getOrDefault("name", ""), f.getOrDefault("text", ""))));
		case "edittemplate": {
			JSONObject template = a.templates.get(f.get("templateid"));
			if (template == null) {
				return error("No template");
			}
			template.put("name", f.getOrDefault("name", "")).put("text", f.getOrDefault("text", ""));
			return result(new JSONObject().put("id", f.get("templateid")));
		}
		case "deletetemplate":
			return a.templates.remove(f.get("templateid")) == null ? error("No template")
					: result(new JSONObject().put("id", f.get("templateid")));
		case "getcountryprices":
			return Tariffs.countryPrices(a, f);
		case "getcountrypricesgrid":
			return Tariffs.grid(a, f);
		case "getpricebycountrycode":
			return Tariffs.priceByCountryCode(a, f);
		case "getAddressbook":
			return AddressBooks.get(a, f);
		case "addAddressbook":
			return AddressBooks.add(a, f);
		case "editAddressbook":
			return AddressBooks.edit(a, f);
		case "delAddressbook":
			return AddressBooks.delete(a, f);
		case "addPhoneToAddressBook":
			return AddressBooks.addPhones(a, f);
		case "getPhoneFromAddressBook":
			return AddressBooks.getPhones(a, f);
		case "delPhoneFromAddressBook":
			return AddressBooks.deletePhone(a, f);
		case "getaddressbookvars":
			return AddressBooks.variables(a, f);
		case "getException":
			return AddressBooks.getExceptions(a);
		case "addPhoneToExceptions":
			return AddressBooks.addException(a, f);
		case "editExceptions":
			return AddressBooks.editException(a, f);
		case "delPhoneFromExceptions":
			return AddressBooks.deleteException(a, f);
		case "checkCampaignPrice":
			return Sending.checkPrice(a, f);
		case "checkCampaignPriceGroup":
			return Sending.checkPriceGroup(a, f);
		case "sendSMS":
			return Sending.sendSms(a, f);
		case "sendsmsgroup":
			return Sending.sendGroup(a, f);
		case "createCampaign":
			return Sending.createCampaign(a, f);
		case "getcampaignlistext":
			return Sending.history(a, f);
		case "gettaskinfo":
			return Sending.taskInfo(a, f, reportMillis);
		case "getcampaigndeliverystatsgroup":
			return Sending.deliveryStats(a, f);
		default:
			return error("Unknown action");
		}
	}

	private static JSONObject editAccount(Account a, Map<String, String> f) throws JSONException {
		String country = f.get("country");
		String currency = f.get("currency");
		if (country != null && Tariffs.country(country) == null) {
			return error("Unknown country");
		}
		if (currency != null && Tariffs.currency(currency) == null) {
			return error("Unknown currency");
		}
		if (f.containsKey("name") && f.get("name").trim().isEmpty()) {
			return error("Field name is required");
		}
		if (country != null) {
			a.country = country;
		}
		if (currency != null) {
			a.currency = Tariffs.currency(currency);
		}
		if (f.containsKey("name")) {
			a.firstName = f.get("name");
		}
		return result(new JSONObject().put("id", a.id));
	}

	static JSONObject result(Object value) throws JSONException {
		return new JSONObject().put("result", value);
	}

	static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static String newId() {
		return String.valueOf(IDS.incrementAndGet());
	}

	static String now() {
		return date(System.currentTimeMillis());
	}

	/** Server dates are UTC, "yyyy-MM-dd HH:mm:ss". */
	static String date(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC).format(DATE);
	}

	static long millis(String date) {
		return LocalDateTime.parse(date, DATE).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	static String digits(String phone) {
		return phone == null ? "" : phone.replaceAll("\\D", "");
	}

	/** An international number is 10 to 15 digits. */
	static boolean valid(String digits) {
		return digits.length() >= 10 && digits.length() <= 15;
	}

	/** The numbers of a [[phone], [phone], ...] JSON list as the client sends it (numbers or strings). */
	static List<String> phoneList(String json) throws JSONException {
		List<String> phones = new ArrayList<String>();
		JSONArray rows = new JSONArray(json == null ? "[]" : json);
		for (int i = 0; i < rows.length(); i++) {
			Object row = rows.get(i);
			phones.add(digits(String.valueOf(row instanceof JSONArray ? ((JSONArray) row).get(0) : row)));
		}
		return phones;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	private static String md5(String text) {
		try {
			StringBuilder s = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				s.append(String.format("%02x", x));
			}
			return s.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
