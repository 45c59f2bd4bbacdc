/*
 * Sends an Android app's account and messaging requests to a remote SMS service as HTTP POSTs and
 * returns each reply parsed. Login posts a GETKEYS XML document and turns the XML reply into a
 * map. Three registration calls post plain form fields and parse a JSON reply. The constructor
 * copies the account's public and private keys into static fields, and every signed call reads
 * those fields. Each signed call builds a map of parameters, signs it with makeControlSum, adds
 * sum and key, and hands it to PostData, which adds userapp, posts the form and parses the JSON
 * reply.
 */
package Classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.ralrarex.ralrarex_sms.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	
	 final String LOG_TAG = "Request";
	 
	 JsonHelper jsonhelper = new JsonHelper();
	
	 /**
	  * Shared by all instances; Login uses it to turn the XML reply into a key/value map.
	  */
	 static Utils utils = new Utils();
	
	 
	 public SQLiteDatabase database;
	 
	 /**
	  * Account map given to the constructor; only its kpublic and kprivate entries are read here.
	  */
	 Map<String, String> account = new HashMap<String, String>();
	 
	 public static final String DB_NAME = "AtomPakrSms.sqlite";
	 /**
	  * Base address of the signed API; PostData appends the method name directly, so the trailing
	  * slash is needed, e.g. base plus sendSMS.
	  */
	 public static String requesturlapiv3 = "https://api.ralrarex.com/sms/3.0/";
	 /** Log-in (GETKEYS) address, and the base of the registration calls, which keep its trailing slash. */
	 public static String requesturllogin = "https://api.ralrarex.com/members/sms/xml.php?";
	 /**
	  * Base for the three unsigned registration calls; they append registr, confirmphone or
	  * newcode straight after its trailing slash.
	  */
	 public static String requesturlregistration = "https://myatompark.com/members/registration/";
	 
	 /**
	  * Static, so the static API methods can read it without an instance; the last constructed
	  * Request overwrites it for every caller. It is sent as the key field and is also hashed into
	  * each control sum.
	  */
	 static String kpub= "";
	 /**
	  * Private key appended after all parameter values before hashing; it is never sent as a field
	  * of its own.
	  */
	 static String kpriv = "";
	 
	 
	 /**
	  * Overwrites the static keys for all callers, not just this instance; a map without kpublic
	  * or kprivate leaves that key null.
	  */
	 public Request(Map<String, String> uaccount) {
		 account = uaccount;
		 kpub = account.get( "kpublic" );
		 kpriv = account.get( "kprivate" );
	}
	 
	 
	 /* Escapes XML special characters so user input cannot alter the request document */
	 private static String escapeXml(String s) {
		 // Null passes through unchanged, and the string concatenation in Login then writes it as
		 // the four letters null.
		 if (s == null) {
			 return null;
		 }
		 // htmlEncode turns &, <, >, and both quote characters into entities, e.g. a<b becomes
		 // a&lt;b, so the value stays text inside its element.
		 return TextUtils.htmlEncode(s);
	 }
	 
	 /**
	  * Builds the GETKEYS document with escaped credentials, posts it, reads the whole reply and
	  * parses it with utils.parseXml. An empty reply shows the no-connection alert and returns
	  * null. Network, protocol and encoding failures are thrown to the caller instead of reaching
	  * the alert.
	  */
	 public static Map<String, String> Login(String email, String password, Context context ) throws ClientProtocolException, IOException, JSONException {
		 
		 // Both credentials are escaped, so an & or < in a password stays inside the password
		 // element instead of ending or breaking it.
		 String xml = "<SMS><operations><operation>GETKEYS</operation></operations><authentification><username>"+escapeXml(email)+"</username><password>"+escapeXml(password)+"</password></authentification></SMS>";

		 // Limits of 10 seconds each for connecting, for any single socket read and for getting a
		 // pooled connection; they are set on this POST, not on the client.
		 HttpParams httpParams = new BasicHttpParams();
		 HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		 HttpConnectionParams.setSoTimeout(httpParams, 10000);
		 ConnManagerParams.setTimeout(httpParams, 10000);
		 HttpClient httpclient = getNewHttpClient();

		 HttpPost httppost = new HttpPost(requesturllogin);
		 httppost.setParams(httpParams);
		 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
   	
			 String key = "XML";
			 String value = xml;
				
			 nameValuePairs.add(new BasicNameValuePair(key, value));

		 // Posted as a single form field named XML, encoded as UTF-8 like the other calls.
		 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		
	     // Blocks until the whole exchange completes or one of the limits above throws.
	     HttpResponse response = httpclient.execute(httppost);
	     
		 // Reads 512 bytes at a time until read returns -1, so the complete reply is in memory
		 // before any parsing starts.
		 InputStream data = response.getEntity().getContent( );
		 ByteArrayOutputStream content = new ByteArrayOutputStream( );
		 int readBytes = 0;
		 byte[] sBuffer = new byte[ 512 ];
		
		while ((readBytes = data.read( sBuffer )) != -1) {
			content.write( sBuffer, 0, readBytes );
		}
		
		// Decodes the bytes with the platform default charset.
		String dataAsString = new String( content.toByteArray( ));
		Map<String, String> accountarr ;
		
		// A new String is never null, so only the length test matters: a zero-length reply is
		// treated as no connection.
		if( dataAsString != null && dataAsString.length() > 0 ){
			accountarr = utils.parseXml( dataAsString.toString() );
		}else{
			// Alert with an empty title and the localized no-connection message; it needs a
			// Context that can show a dialog.
			Utils.showAlert(context, "", context.getResources().getString(R.string.nointernetconnection));
			return null;
		}
		
		
		
		return accountarr;
	}

	 /**
	  * Posts the registration fields as form data to the registration base plus registr and
	  * returns the reply as JSON. The call is unsigned and sends no key. lastname is always empty,
	  * services is fixed to sms, and the caller's version goes out as userapp.
	  */
	 public static JSONObject sendRegistrarionRequest(String email,  String password, String telephone_number, String firstname, String version) throws ClientProtocolException, IOException, JSONException{
		 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("telephone_number", telephone_number);
		 items.put("email", email);
		 items.put("password", password);
		 items.put("services", "sms");
		 items.put("firstname", firstname);
		 items.put("lastname", "");
		 items.put("userapp", version);

		 HttpClient httpclient = getNewHttpClient();

		 HttpPost httppost = new HttpPost(requesturlregistration + "registr");
		 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
		 // HashMap iteration decides the order of fields in the body; the set of fields is the
		 // same either way.
		 for (Map.Entry<String, String> entry : items.entrySet()) {
			 String key = entry.getKey();
			 String value = entry.getValue();
			 nameValuePairs.add(new BasicNameValuePair(key, value));
		   }	
		
		 // Non-ASCII values such as names are percent-encoded as UTF-8 bytes.
		 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		 
		  
	     HttpResponse response = httpclient.execute(httppost);
	     
		 InputStream data = response.getEntity().getContent( );
		 ByteArrayOutputStream content = new ByteArrayOutputStream( );
		 int readBytes = 0;
		 byte[] sBuffer = new byte[ 512 ];
		
		while ((readBytes = data.read( sBuffer )) != -1) {
			content.write( sBuffer, 0, readBytes );
		}
		
		// Parse String to JSON object
		String dataAsString = new String( content.toByteArray( ));
		// The JSONObject constructor throws JSONException rather than returning null, so a reply
		// that is not a JSON object reaches the caller as that exception.
		JSONObject jsonObject = new JSONObject( dataAsString.toString() );
			
		// Writes the raw reply to the debug log before returning.
		Log.d("LOG:", "datastring: "+dataAsString.toString() );
		
		if( jsonObject == null ){
			return null;
		}
		return jsonObject;
		 
	 }
	 
	 
	 /**
	  * Posts email and code to the registration base plus confirmphone, unsigned, and parses the
	  * reply the same way as sendRegistrarionRequest.
	  */
	 public static JSONObject sendConfirmCode(String email, String code) throws IllegalStateException, IOException, JSONException{
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("email", email);
		 items.put("code", code);

		 HttpClient httpclient = getNewHttpClient();

		 HttpPost httppost = new HttpPost(requesturlregistration + "confirmphone");
		 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
		 for (Map.Entry<String, String> entry : items.entrySet()) {
			 String key = entry.getKey();
			 String value = entry.getValue();
			 nameValuePairs.add(new BasicNameValuePair(key, value));
		   }	
		
		 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		
	     HttpResponse response = httpclient.execute(httppost);
	     
		 InputStream data = response.getEntity().getContent( );
		 ByteArrayOutputStream content = new ByteArrayOutputStream( );
		 int readBytes = 0;
		 byte[] sBuffer = new byte[ 512 ];
		
		while ((readBytes = data.read( sBuffer )) != -1) {
			content.write( sBuffer, 0, readBytes );
		}
		
		// Parse String to JSON object
		String dataAsString = new String( content.toByteArray( ));
		JSONObject jsonObject = new JSONObject( dataAsString.toString() );
			
		Log.d("LOG:", "datastring: "+dataAsString.toString() );
		
		if( jsonObject == null ){
			return null;
		}
		return jsonObject;
	 }
	 
	 /**
	  * Posts uid under the name id with type fixed to phone to the registration base plus newcode,
	  * and parses the JSON reply.
	  */
	 public static  JSONObject genConfirmCode(String uid) throws ClientProtocolException, IOException, JSONException{
		 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("id", uid);
		 items.put("type", "phone");

		 HttpClient httpclient = getNewHttpClient();

		 HttpPost httppost = new HttpPost(requesturlregistration + "newcode");
		 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
		 for (Map.Entry<String, String> entry : items.entrySet()) {
			 String key = entry.getKey();
			 String value = entry.getValue();
			 nameValuePairs.add(new BasicNameValuePair(key, value));
		   }	
		
		 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		 
		  
	     HttpResponse response = httpclient.execute(httppost);
	     
		 InputStream data = response.getEntity().getContent( );
		 ByteArrayOutputStream content = new ByteArrayOutputStream( );
		 int readBytes = 0;
		 byte[] sBuffer = new byte[ 512 ];
		
		while ((readBytes = data.read( sBuffer )) != -1) {
			content.write( sBuffer, 0, readBytes );
		}
		
		// Parse String to JSON object
		String dataAsString = new String( content.toByteArray( ));
		JSONObject jsonObject = new JSONObject( dataAsString.toString() );
			
			
		if( jsonObject == null ){
			return null;
		}
		return jsonObject;
	 }
	
	 
	/**
	 * Shows the order every signed call follows: put the parameters, compute the sum from them,
	 * then add sum and key. sum must be absent while signing or it would be hashed too. key is
	 * added afterwards, but makeControlSum hashes kpub under key itself, so the signature still
	 * covers it.
	 */
	public static JSONObject getaddressbookvars( String idAddressBook ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getaddressbookvars"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("idAddressBook", idAddressBook);
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }

	/**
	 * An empty description is left out of both the body and the sum; description must not be null,
	 * since length is called on it.
	 */
	public static JSONObject addAddressbook( String name, String description ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "addAddressbook"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("name", name);
		 // An empty description is omitted here, so the server receives only the name.
		 if(description.length() > 0){
			 items.put("description", description);
		 }
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);

		return PostData( method, items );

	 }
	 
	public static JSONObject delAddressbook( String idAddressBook ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "delAddressbook"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("idAddressBook", idAddressBook);
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);

		return PostData( method, items );

	 }
	 
	/**
	 * newName is sent only when non-empty, but newDescr is sent whenever it is not null, so an
	 * empty newDescr is still posted and signed.
	 */
	public static JSONObject editAddressbook( String idAddressBook, String newName, String newDescr ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "editAddressbook"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("idAddressBook", idAddressBook);
		 
		 if(newName != null && newName.length() > 0){
			 items.put("newName", newName);
		 }
		 
		 if(newDescr != null){
			 items.put("newDescr", newDescr);
		 }
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
	 // Logs the signed map, sum and key included, before posting.
	 Log.d( "LOG", "eabitems "+ items);
		return PostData( method, items );

	 }
	 	
	/**
	 * All three arguments are optional, and empty means omitted. With all three empty, the sum
	 * covers only action, key and version. None of them may be null.
	 */
	public static JSONObject getAddressbook( String idAddressBook, String from, String offset ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getAddressbook"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(idAddressBook.length() > 0)
				 items.put("idAddressBook", idAddressBook);
		 if(from.length() > 0)
				 items.put("from", from);
		 if(offset.length() > 0)
				 items.put("offset", offset);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
	
		
		return PostData( method, items );

	 }
	 
	/**
	 * variables is optional and is left out when empty; the address book id and phone are always
	 * sent, even if empty.
	 */
	public static JSONObject addPhoneToAddressBook( String idAddressBook, String phone, String variables ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "addPhoneToAddressBook"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("idAddressBook", idAddressBook);
		 items.put("phone", phone);
		 	
		 if(variables.length() > 0)
			 items.put("variables", variables);
	
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);

	
		return PostData( method, items );

	 }
	
	/**
	 * Uses the same addPhoneToAddressBook action as the single-phone call, but sends the batch as
	 * a JSON string under data instead of a phone field. An empty list sends only the address book
	 * id.
	 */
	public static JSONObject addPhonesToAddressBook( String idAddressBook, ArrayList<ArrayList> phonesdata) throws ClientProtocolException, JSONException, IOException {
		 
		 // Same action name as addPhoneToAddressBook; only the field set differs.
		 String method = "addPhoneToAddressBook"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("idAddressBook", idAddressBook);
		 	
		 
				if(phonesdata.size() > 0){
					// The nested lists become JSON arrays of strings, so each phone is sent as given.
					JSONArray ja =	new JSONArray(phonesdata);
					// Stored as text, so the JSON string itself is what gets hashed into the sum.
					items.put("data", ja.toString());
				}
					
	
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);

	
		return PostData( method, items );

	 }
	
	/**
	 * idAddressBook is always sent; idPhone, phone, from and offset are sent only when non-empty,
	 * so a lookup can go by id, by number or by page.
	 */
	public static JSONObject getPhoneFromAddressBook( String idAddressBook, String idPhone, String phone, String from, String offset ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getPhoneFromAddressBook"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("idAddressBook", idAddressBook);
		 if(idPhone.length() > 0)
			 items.put("idPhone", idPhone);
		 
		 if(phone.length() > 0)
			 items.put("phone", phone);
		 
		 if(from.length() > 0)
			 items.put("from", from);
		 
		 if(offset.length() > 0)
			 items.put("offset", offset);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	 
	/**
	 * Both ids are always sent and signed, even when empty.
	 */
	public static JSONObject delPhoneFromAddressBook( String idAddressBook, String idPhone ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "delPhoneFromAddressBook"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("idAddressBook", idAddressBook);
		 items.put("idPhone", idPhone);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
		
	/**
	 * Only non-empty fields are sent, so a field left empty keeps the server's current value out
	 * of the request entirely; all three empty still posts a signed request.
	 */
	public static JSONObject editaccount( String country, String currency, String name ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "editaccount"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(country.length() > 0)
			 items.put("country", country);
		 
		 if(currency.length() > 0)
			 items.put("currency", currency);
		 
		 if(name.length() > 0)
			 items.put("name", name);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);

		
		return PostData( method, items );

	 }
	 
	/**
	 * Each of the three is optional, so the phone can be named by idPhone, by phone or by both.
	 */
	public static JSONObject addPhoneToExceptions( String idPhone, String phone, String reason ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "addPhoneToExceptions"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(idPhone.length() > 0)
			 items.put("idPhone", idPhone);
		 
		 if(phone.length() > 0)
			 items.put("phone", phone);
		 
		 if(reason.length() > 0)
			 items.put("reason", reason);

		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);

		
		return PostData( method, items );

	 }
	 
	/**
	 * reason is checked for null before its length, but idException is not, so a null idException
	 * throws NullPointerException before anything is sent.
	 */
	public static JSONObject editExceptions( String idException, String reason ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "editExceptions"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(idException.length() > 0)
			 items.put("idException", idException);
		 
		 if(reason != null && reason.length() > 0)
			 items.put("reason", reason);

		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	 
	/**
	 * The address book filter goes out under the key idAddresbook, spelled as it stands, and the
	 * sum is computed over that same key.
	 */
	public static JSONObject getException( String idException, String phone, String idAddresbook, String from, String offset ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getException"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(idException.length() > 0)
			 items.put("idException", idException);
		 
		 if(phone.length() > 0)
			 items.put("phone", phone);
		 
		 if(idAddresbook.length() > 0)
			 items.put("idAddresbook", idAddresbook);
		 
		 if(from.length() > 0)
			 items.put("from", from);
		 
		 if(offset.length() > 0)
			 items.put("offset", offset);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
			
	/**
	 * Both arguments are optional; count is sent as text, exactly as given.
	 */
	public static JSONObject getpricebycountrycode( String countrycode, String count ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getpricebycountrycode"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(countrycode.length() > 0)
			 items.put("countrycode", countrycode);
		 
		 if(count.length() > 0)
			 items.put("count", count);
		 
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }

	/**
	 * currency is always sent, even when empty, unlike the optional fields of the other calls.
	 */
	public static JSONObject getUserBalance( String currency ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getUserBalance"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("currency", currency);
		 
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * The campaign id is always sent as id.
	 */
	public static JSONObject getcampaigndeliverystatsgroup( String id ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getcampaigndeliverystatsgroup"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("id", id);
		 
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * Every argument except userapp is optional and left out when empty. userapp is put after
	 * signing, so it is not hashed, and it replaces the default that PostData would add.
	 */
	public static JSONObject createCampaign( String name, String sender, String text, String list_id, String datetime, String batch, String batchinterval, String sms_lifetime, String control_phone, String userapp, String type, String asender ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "createCampaign"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(name.length() > 0)
			 items.put("name", name);
		
		 if(sender.length() > 0)
			 items.put("sender", sender);
		 
		 if(text.length() > 0)
			 items.put("text", text);
		 
		 if(list_id.length() > 0)
			 items.put("list_id", list_id);
		 
		 if(datetime.length() > 0)
			 items.put("datetime", datetime);
		 
		 if(batch.length() > 0)
			 items.put("batch", batch);
		 
		 if(batchinterval.length() > 0)
			 items.put("batchinterval", batchinterval);
		
		 if(sms_lifetime.length() > 0)
			 items.put("sms_lifetime", sms_lifetime);
		 
		 if(control_phone.length() > 0)
			 items.put("control_phone", control_phone);
		 
		 if(type.length() > 0)
			 items.put("type", type);
		 
		 if(asender.length() > 0)
			 items.put("asender", asender);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		 
		 // Put after signing: userapp is never part of the sum (see PostData).
		 if(userapp.length() > 0)
			 items.put("userapp", userapp);
		
		return PostData( method, items );

	 }
	
	/**
	 * Sends one message to the number given in phone. Each argument is optional and omitted when
	 * empty, but a null argument throws NullPointerException before any request is made.
	 */
	public static JSONObject sendSMS( String sender, String text, String phone, String datetime, String sms_lifetime, String type, String asender ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "sendSMS"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(sender.length() > 0)
			 items.put("sender", sender);
		 
		 if(text.length() > 0)
			 items.put("text", text);
		 
		 if(phone.length() > 0)
			 items.put("phone", phone);
		 
		 if(datetime.length() > 0)
			 items.put("datetime", datetime);
		 
		 if(sms_lifetime.length() > 0)
			 items.put("sms_lifetime", sms_lifetime);
		 
		 if(type.length() > 0)
			 items.put("type", type);
		 
		 if(asender.length() > 0)
			 items.put("asender", asender);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * Group counterpart of sendSMS: adds a name and sends the recipients as a JSON array under
	 * phones instead of a single phone.
	 */
	public static JSONObject sendsmsgroup( String name, String sender, String text, ArrayList<ArrayList> phonesdata, String datetime, String sms_lifetime, String type, String asender ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "sendsmsgroup"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(name.length() > 0)
			 items.put("name", name);
		 
		 if(sender.length() > 0)
			 items.put("sender", sender);
		 
		 if(text.length() > 0)
			 items.put("text", text);
		 
		 if(phonesdata.size() > 0){
				// Nested lists become nested JSON arrays, e.g. a list holding one list of the
				// strings a and b becomes [["a","b"]].
				JSONArray ja =	new JSONArray(phonesdata);
				items.put("phones", ja.toString());
			}
		 
		 if(datetime.length() > 0)
			 items.put("datetime", datetime);
		 
		 if(sms_lifetime.length() > 0)
			 items.put("sms_lifetime", sms_lifetime);
		 
		 if(type.length() > 0)
			 items.put("type", type);
		 
		 if(asender.length() > 0)
			 items.put("asender", asender);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	
	/**
	 * An instance method, unlike most of the others, yet it still signs with the static keys; idc
	 * is sent under the name id.
	 */
	public JSONObject getCampaignInfo( String idc ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getCampaignInfo"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(idc.length() > 0)
			 items.put("id", idc);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * Takes the same sender, text, list and type fields as createCampaign, without the scheduling
	 * fields.
	 */
	public static JSONObject checkCampaignPrice( String sender, String text, String list_id, String type, String asender ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "checkCampaignPrice"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(sender.length() > 0)
			 items.put("sender", sender);
		 
		 if(text.length() > 0)
			 items.put("text", text);
		 
		 if(list_id.length() > 0)
			 items.put("list_id", list_id);
		 
		 if(type.length() > 0)
			 items.put("type", type);
		 
		 if(asender.length() > 0)
			 items.put("asender", asender);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	
	/**
	 * Same as checkCampaignPrice, but the recipients go out as a JSON array under phones instead
	 * of a list_id.
	 */
	public static JSONObject checkCampaignPriceGroup( String sender, String text, ArrayList<ArrayList> phonesdata, String type, String asender ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "checkCampaignPriceGroup"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(sender.length() > 0)
			 items.put("sender", sender);
		 
		 if(text.length() > 0)
			 items.put("text", text);
		 
		 if(type.length() > 0)
			 items.put("type", type);
		 
		 // Logs the raw recipient lists before they are encoded.
		 Log.d("LOG:", "phonesdata: "+phonesdata);
		 
		 if(phonesdata.size() > 0){
				JSONArray ja =	new JSONArray(phonesdata);
				items.put("phones", ja.toString());
			}
		 
		 if(asender.length() > 0)
			 items.put("asender", asender);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	
	/**
	 * Each identifier is optional, so an exception entry can be named by idPhone, by phone or by
	 * idException.
	 */
	public static JSONObject delPhoneFromExceptions( String idPhone, String phone, String idException ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "delPhoneFromExceptions"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(idPhone.length() > 0)
			 items.put("idPhone", idPhone);
		 
		 if(phone.length() > 0)
			 items.put("phone", phone);
		 
		 if(idException.length() > 0)
			 items.put("idException", idException);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * An empty key is left out, which leaves a signed request with no parameters.
	 */
	public static JSONObject addGoogleAppApiKey( String google_api_key ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "addGoogleAppApiKey"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(google_api_key.length() > 0)
			 items.put("google_api_key", google_api_key);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * Takes no parameters, so the sum covers only the sorted keys action, key and version: the
	 * hashed text is getCampaignList, then kpub, then 3.0, then kpriv.
	 */
	public static JSONObject getCampaignList() throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getCampaignList"; 
		 Map<String, String> items = new HashMap<String, String>();

		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * Paging and sort fields are each optional. search is turned into a JSON object string. If
	 * that conversion throws JSONException, the stack trace is printed and the request is still
	 * signed and sent without search.
	 */
	public static JSONObject getcampaignlistext( String offset, String limit, String orderfield, String direction, Map<String, String> search ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getcampaignlistext"; 
		 Map<String, String> items = new HashMap<String, String>();

		 if(offset.length() > 0)
			 items.put("offset", offset);
		 
		 if(limit.length() > 0)
			 items.put("limit", limit);
		 
		 if(orderfield.length() > 0)
			 items.put("orderfield", orderfield);
		 
		 if(direction.length() > 0)
			 items.put("direction", direction);
		 
		
		 if(search != null && search.size() > 0){
			 
			 try {
				 // The cast expects JsonHelper.toJSON to return a JSONObject for a map; any other
				 // result throws ClassCastException, which the catch does not handle.
				 items.put("search", ((JSONObject) JsonHelper.toJSON(search)).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
			 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
	
		return PostData( method, items );

	 }
	
	/**
	 * The ids passed as taskIds go out under the name companyId.
	 */
	public static JSONObject gettaskinfo( String taskIds ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "gettaskinfo"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("companyId", taskIds);
		
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * lang and currency are always sent, even when empty.
	 */
	public static JSONObject getcountryprices( String lang, String currency ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getcountryprices"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("lang", lang);
		 items.put("currency", currency);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * code and currency are always sent, even when empty.
	 */
	public static JSONObject getcountrypricesgrid( String code, String currency ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getcountrypricesgrid"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("code", code);
		 items.put("currency", currency);
		 
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * Takes no parameters; the signature covers only action, key and version.
	 */
	public static JSONObject getaccount() throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getaccount"; 
		 Map<String, String> items = new HashMap<String, String>();

		
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * Takes no parameters; signed like getaccount.
	 */
	public static JSONObject getsmstemplateslist() throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "getsmstemplateslist"; 
		 Map<String, String> items = new HashMap<String, String>();

		
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * The template id is always sent and signed.
	 */
	public static JSONObject deletetemplate( String templateid ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "deletetemplate"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("templateid", templateid);
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * name and text are always sent, even when empty.
	 */
	public static JSONObject addtemplate( String name, String text ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "addtemplate"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("name", name);
		 items.put("text", text);
		
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * All three fields are always sent; the order of the put calls does not affect the sum,
	 * because makeControlSum sorts the keys.
	 */
	public static JSONObject edittemplate( String templateid, String name, String text ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "edittemplate"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("name", name);
		 items.put("text", text);
		 items.put("templateid", templateid);
		
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		return PostData( method, items );

	 }
	
	/**
	 * Posts and discards the parsed reply; only exceptions reach the caller.
	 */
	public void addstat( String client ) throws ClientProtocolException, JSONException, IOException {
		 
		 String method = "addstat"; 
		 Map<String, String> items = new HashMap<String, String>();

		 items.put("client", client);
		
		 String sum =  makeControlSum( items, method );
		 items.put("sum", sum);
		 items.put("key", kpub);
		
		PostData(method, items );

	 }
	
		/**
		 * Signs a request. It merges the fixed fields version 3.0, action and key with the items,
		 * which take precedence on a name clash. It sorts the names in case-sensitive String
		 * order, joins only the values, appends kpriv and returns the MD5 digest as 32 lower-case
		 * hex digits. Example for deletetemplate with templateid 7: the keys are action, key,
		 * templateid and version, so the hashed text is deletetemplate, kpub, 7, 3.0 and kpriv
		 * joined.
		 */
		private static String makeControlSum( Map<String, String> items, String method ){
			Map<String, String>  params = new HashMap<String, String> ();
			params.put("version", "3.0");
			params.put("action", method);
			// kpub is hashed under key here, even though callers put key into items only after
			// signing.
			params.put("key", kpub);
			
			for (Map.Entry<String, String> entry : items.entrySet()) {
			 
			 String value = entry.getValue();
			 String key = entry.getKey();
			  
			 // An item named version, action or key replaces the fixed value above in the hashed
			 // text.
			 params.put(key, value);
		   }
			
			StringBuilder hexString = new StringBuilder();
			// create a TreeSet from the keys of the Map
			TreeSet<String> keys = new TreeSet<String>(params.keySet());
			
			String sumValue = new String();
			
			// Values are joined with no names or separators, so only the sorted key order ties
			// each value to its field.
			for(String key: keys) { // use the for-each loop to iterate over the sorted keys
			   String value = params.get(key); // get the value corresponding to the key
			   sumValue=sumValue.concat(value);
			 }
			
			// The private key always comes last, after every parameter value.
			sumValue=sumValue.concat(kpriv);
			
			try {
				//Create MD5 Hash
				MessageDigest md = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset, so non-ASCII values hash as that
				// charset's bytes.
				byte[] thedigest = md.digest(sumValue.getBytes());
				
			    for (int i = 0; i < thedigest.length; i++) {
			        // Adding 0x100 always gives three hex digits, e.g. byte 0x0a gives 10a, and
			        // substring(1) keeps 0a, so each byte yields exactly two digits.
			        hexString.append(Integer.toString((thedigest[i] & 0xff) + 0x100, 16).substring(1));
			    }
			    
			}catch (NoSuchAlgorithmException e) {
				return e.toString();
			}
			
			return hexString.toString();
		}
		
		
		
/**
 * Posts the signed items as UTF-8 form data to the API base plus method and returns the reply as a
 * JSONObject. It may add userapp to the caller's map, changing that map. A reply that is not a
 * JSON object throws JSONException.
 */
private static JSONObject PostData(String method, Map<String, String> items ) throws JSONException, ClientProtocolException, IOException{
			
			// Added after signing, so userapp is not part of the sum. A userapp a caller put in
			// items after signing is kept.
			if(!items.containsKey("userapp"))
				items.put("userapp", "mobileapp");
			
			HttpParams httpParams = new BasicHttpParams();
			// Allows 10 seconds to get a pooled connection and 50 seconds each for connecting and
			// for any single read, which is longer than Login allows; set on this POST only.
			ConnManagerParams.setTimeout(httpParams, 10000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
		    HttpConnectionParams.setSoTimeout(httpParams, 50000);
			
			HttpClient httpclient = getNewHttpClient();
			
			
			HttpPost httppost = new HttpPost(requesturlapiv3+""+method);
			httppost.setParams(httpParams);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Builds a query-style string used only for the debug log below; its values are not
			// URL-encoded, unlike the real body.
			String testurlstrparams = "";
			
			for (Map.Entry<String, String> entry : items.entrySet()) {
				 String key = entry.getKey();
				 String value = entry.getValue();
				 testurlstrparams = testurlstrparams+key+"="+value+"&";
				 nameValuePairs.add(new BasicNameValuePair(key, value));
			   }

				Log.d("LOG:", "nameValuePairs: "+nameValuePairs );
			 // The real body: UrlEncodedFormEntity percent-encodes each name and value as UTF-8.
			 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			
			
			// Logs the address and every parameter, the key and sum included.
			Log.d("LOG:", "url: "+requesturlapiv3+""+method+"?"+testurlstrparams );
		     HttpResponse response = httpclient.execute(httppost);
		     
			 // Reads the reply in 512-byte chunks until end of stream, then decodes it with the
			 // default charset.
			 InputStream data = response.getEntity().getContent( );
			 ByteArrayOutputStream content = new ByteArrayOutputStream( );
			 int readBytes = 0;
			 byte[] sBuffer = new byte[ 512 ];
			
			while ((readBytes = data.read( sBuffer )) != -1) {
				content.write( sBuffer, 0, readBytes );
			}
			
			// Parse String to JSON object
			String dataAsString = new String( content.toByteArray( ));
			JSONObject jsonObject = new JSONObject( dataAsString.toString() );
			
			if( jsonObject == null ){
				return null;
			}
			return jsonObject;
		}
	 
		/*Create new http client*/
	 public static HttpClient getNewHttpClient() {
	        // Builds an HTTP/1.1 client with a UTF-8 content charset and a registry that maps http
	        // to port 80 and https to port 443 using the default SSL socket factory. Every request
	        // method calls this again, so each request gets a new client and its own connection
	        // pool.
	        try {
	            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	            HttpParams params = new BasicHttpParams();
	            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	            HttpProtocolParams.setContentCharset(params, "UTF-8");

	            SchemeRegistry registry = new SchemeRegistry();
	            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	            registry.register(new Scheme("https", sf, 443));

	            // Thread-safe pooling manager shared by the schemes registered above.
	            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	            return new DefaultHttpClient(ccm, params);
	        } catch (Exception e) {
	            // If building the custom client throws, a default client is returned instead of an
	            // error, so callers always get a usable client.
	            return new DefaultHttpClient();
	        }
	}
}
