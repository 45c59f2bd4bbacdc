// Replacement for the SMS web API: one account's data in the stand-in server, not the real service.
package smsapi;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An account and everything it owns. The balance is kept in USD, the base of Tariffs.RATES. */
final class Account {

	final String id;
	final String email;
	final String pub;
	final String priv;
	String password;
	String phone;
	String firstName;
	String country;
	String currency;
	String code;
	String googleKey;
	boolean confirmed;
	double balance;
	int trial;

	final Map<String, AddressBooks.Book> books = new LinkedHashMap<String, AddressBooks.Book>();
	final Map<String, AddressBooks.Exclusion> exceptions = new LinkedHashMap<String, AddressBooks.Exclusion>();
	final Map<String, JSONObject> templates = new LinkedHashMap<String, JSONObject>();
	final List<Sending.Campaign> campaigns = new ArrayList<Sending.Campaign>();

	Account(String id, String email, String pub, String priv) {
		this.id = id;
		this.email = email;
		this.pub = pub;
		this.priv = priv;
	}

	/** getaccount: a flat object. Only the phone is confirmed by code; e-mail confirmation has no path here. */
	JSONObject toJson() throws JSONException {
		return new JSONObject().put("id", id).put("email", email).put("phone", phone).put("firstName", firstName)
				.put("country", country).put("currency", currency).put("sms_credits_trial", String.valueOf(trial))
				.put("email_confirmed", "0").put("phone_confirmed", confirmed ? "1" : "0");
	}
}
