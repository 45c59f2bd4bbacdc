/*
 * Confirms a phone number by a three-digit SMS code for an account whose email, password and phone
 * arrive as intent extras. onCreate opens the local SQLite database and, when extras are present,
 * either sends the user back to AuthActivity or starts a background login whose returned key pair
 * is saved to the users table. The code field is prefilled from the SMS log, and every edit
 * re-runs checkfields, which gates the continue button. Continue posts the code in
 * confirmCodeThread, and renderresultdata turns the reply into an alert or opens Main. The static
 * database field is shared with the static checkexistuserindb, so onCreate must open it before any
 * save or lookup.
 */
package com.ralrarex.ralrarex_sms;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class Confirmcode extends ActionBarActivity {
	static ConnectionDetector ConnectionDetector;
	public static SQLiteDatabase database;
	String email="",password="",phone="";
	Button continuebutton;
	EditText codeinput; 
	public GAutils GAutils;
	 public  String DB_NAME = "AtomPakrSms.sqlite";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		setContentView(R.layout.activity_confirmcode);
		db dbOpenHelper = new db(this,DB_NAME);
		database = dbOpenHelper.openDataBase();
		ConnectionDetector = new ConnectionDetector(getApplicationContext()); 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.smscode));
		getSupportActionBar().setIcon(R.drawable.mainico);
		if(getResources().getBoolean(R.bool.portrait_only)){
		     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Bundle b = getIntent().getExtras();
		if(b != null){
			email=(String) b.get("email");
			password=(String) b.get("password");
			phone=(String) b.get("phone");
			// A bundle without an email or password, or with an empty email, sends the user back
			// to AuthActivity; otherwise the login starts at once, before the code is entered.
			if(email==null || password==null || email.length()==0 ){
				Intent intent = new Intent(this, AuthActivity.class);
				startActivity(intent);
				finish();
			}
			else{
				loginuser();
			}
		}
		// prepereinterface must run before checkfields because it assigns the codeinput and
		// continuebutton fields that checkfields reads.
		prepereinterface();
		checkfields();
		GAutils = new GAutils(this);
		GAutils.setscreen("Экран подтверждения кода");
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	        break;
	        default:
	            result=super.onOptionsItemSelected(item);
	        break;
	    }
	    return result;
	}
	
	public void loginuser(){
		if (ConnectionDetector.isConnectingToInternet()) { 
    		new Loginhread().execute();
    	}
    	else{
    		Utils.showAlert(this, "", getResources().getString(R.string.nointernetconnection));
    	}
	}
	public void prepereinterface(){
		// A code already found in the SMS log fills the field; checkfields then enables continue
		// straight away if that code is valid.
		String code=Utils.getConfirmCodeSmsLogs(Confirmcode.this);
		codeinput=(EditText) findViewById(R.id.codeinput);
		if(code!=null && code.length()>0){
			codeinput.setText(code);
		}
		codeinput.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Before Honeycomb the keyboard is forced open by toggling; later versions request it
		// implicitly for the focused field.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
		    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		else{
		    imm.showSoftInput(codeinput, InputMethodManager.SHOW_IMPLICIT);
		}
		codeinput.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    @Override
		    public void afterTextChanged(Editable arg0) {
		    	checkfields();
		    }
		});
		continuebutton=(Button) findViewById(R.id.continuebutton); 
		String confirmtext1=getResources().getString(R.string.confirmcodetext1);
		// The resource text holds the placeholder "+%n", which becomes "+" followed by the phone
		// extra, so phone "123" gives "+123".
		confirmtext1=confirmtext1.replace("+%n", "+"+phone);
		TextView confirmtext1tw=(TextView) findViewById(R.id.confirmtext1tw);
		confirmtext1tw.setText(confirmtext1);
		TextView activetelaterlink = (TextView) findViewById(R.id.activetelaterlink);
		activetelaterlink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new showMainThread().execute();
			}
		});
	}
	/**
	 * Enables continue and greens the text only for exactly three characters parsing above zero:
	 * "007" gives 7 and enables, "000" gives 0 and disables, "12" fails the length check.
	 */
	public void checkfields(){
		String code=codeinput.getText().toString();
		if(code.length()==3 && Integer.parseInt(code)>0){
			continuebutton.getBackground().setAlpha(255);
			continuebutton.setEnabled(true);
			codeinput.setTextColor(getResources().getColor(R.color.greenbtn));
		}
		else{
			continuebutton.getBackground().setAlpha(128);
			continuebutton.setEnabled(false);
			codeinput.setTextColor(getResources().getColor(R.color.black));
		}
	}
	 public void ContinueClic(View v) {
		 String code=codeinput.getText().toString();
		 // Only emptiness is checked here; the three-digit rule is enforced by the button's
		 // enabled state from checkfields.
		 if(code.length()>0){
			 if (ConnectionDetector.isConnectingToInternet()) { 
		    		new confirmCodeThread().execute();
		    	}
		    	else{
		    		Utils.showAlert(this, "", getResources().getString(R.string.nointernetconnection));
		    	} 
		 }
	 }
	 /**
	  * Sends the current code with the email; any network or JSON exception leaves confirmresult
	  * null, which onPostExecute reports with the notexistuser alert.
	  */
	 private class confirmCodeThread extends AsyncTask<Void, Integer, Void>{
			JSONObject confirmresult;
			protected void onPreExecute() {
				super.onPreExecute();
				setSupportProgressBarIndeterminateVisibility(true);
			}
			protected Void doInBackground(Void... params) {
				try {
					String code=codeinput.getText().toString();
					confirmresult=Request.sendConfirmCode(email, code);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress); 
			}
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				setSupportProgressBarIndeterminateVisibility(false);
				if (confirmresult!=null){
					 try {
						 renderresultdata(confirmresult,"confirm");
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
				else{
					Utils.showAlert(Confirmcode.this, "", getResources().getString(R.string.notexistuser));
				}
			}
		} 
	 /**
	  * Logs in with the extras to fetch the user's key pair, which is stored locally only when
	  * both keys are real.
	  */
	 private class Loginhread extends AsyncTask<Void, Integer, Void>{
			Map<String,String> keys;
			protected void onPreExecute() {
				super.onPreExecute();
				// keys starts as an empty map, so if Login throws, onPostExecute sees no keys and
				// shows no alert at all.
				keys = new HashMap<String, String>();
				setSupportProgressBarIndeterminateVisibility(true);
			}
			protected Void doInBackground(Void... params) {
				try {
					keys=Request.Login(email, password,Confirmcode.this);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress); 
			}
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				setSupportProgressBarIndeterminateVisibility(false);
				if (keys!=null && email!=null){
					String pk=null;
					String prk=null;
					// Both keys must be present (the public key is read under "publickkey"); if
					// either is missing nothing is saved and no alert is shown.
					if(keys.get("privatekey")!=null && keys.get("publickkey")!=null){
						
						pk=keys.get("publickkey");
						prk=keys.get("privatekey");
					}
					if(pk!=null && prk!=null){
						// A "0" in either key is the server's sign of an unknown user.
						if(!prk.equals("0") && !pk.equals("0")){
							saveUserData(pk,prk);
						}
						else{
							Utils.showAlert(Confirmcode.this, "", getResources().getString(R.string.notexistuser));
						}
					}
				}
				else{
					Utils.showAlert(Confirmcode.this, "", getResources().getString(R.string.notexistuser));
				}
			}
		}
	 private class showMainThread extends AsyncTask<Void, Integer, Void>{
			JSONObject confirmresult;
			protected void onPreExecute() {
				super.onPreExecute();
				setSupportProgressBarIndeterminateVisibility(true);
			}
			protected Void doInBackground(Void... params) {
				Intent intent = new Intent(Confirmcode.this, Main.class);
				startActivity(intent);
				return null;
			}
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress); 
			}
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				setSupportProgressBarIndeterminateVisibility(false);
			}
		} 
	/**
	 * Upserts the row for the current email with both keys and active "1"; an existing row keeps
	 * its stored password, while a new row also receives email and password.
	 */
	public void saveUserData(String kpublic,String kprivate) {
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("kpublic", kpublic);
		updatedValues.put("kprivate", kprivate);
		updatedValues.put("active", "1");
		if(email!=null && email.length()!=0){
			 String id=checkexistuserindb(email);
			 // The length check short-circuits before parseInt, so the empty id for a missing user
			 // goes to the insert branch instead of throwing.
			 if(id.length()>0 && Integer.parseInt(id)>0 ){
				 String where = "email=?"; 
				 Log.d("LOG", "update "+updatedValues);
				 database.update("users", updatedValues, where, new String[]{email});
			 }
			 else{
				 Log.d("LOG", "insert "+updatedValues);
				 updatedValues.put("email", email);
				 updatedValues.put("password", password);
				 database.insert("users", null, updatedValues);
			 }
		}
	}
	/**
	 * Returns the id of the last users row matching the email, or "" when the email is null or
	 * empty or no row matches; it needs the static database opened by onCreate.
	 */
	public static String checkexistuserindb(String email){
		String id="";
		if(email==null||email.length()==0){
			return "";
		}
		else{
			Log.d("LOG", "reg email is "+email);
			@SuppressWarnings("unused")
			Map<String, String> res =new HashMap<String, String>();
			 Cursor cursor = database.rawQuery("SELECT * FROM users WHERE email=? ", new String[]{email});
			  if(cursor != null) {
				  if (cursor.moveToFirst()) {
		              do {
		            	  id=cursor.getString(cursor.getColumnIndex("id"));
		              } while (cursor.moveToNext());
		          }
			  }
		}
		return id;
	}
	public void renderresultdata(JSONObject jsonObject, String method)
			throws JSONException {
		Log.d("LOG:", "jsonObject: " + jsonObject);
		// Only the "confirm" method is handled; any other value does nothing.
		if(method.equals("confirm")){
		    String error="";
		    try {
		     	// A missing "code" key is caught here and leaves error empty, which sends the
		     	// reply to the success branch below.
		     	error= jsonObject.get("code").toString();
		    } catch (JSONException e) {
		    	e.printStackTrace();
		    }
		    if(error!=null && error.length()>0){
		    	// Server codes map to alerts: -3 invalid code, -2 confirmation error, -1 user not
		    	// found, and any other value to the connection-error alert.
		    	if(Integer.parseInt(error)==-3){
		    		Utils.showAlert(this, "", getResources().getString(R.string.invalidcode));
		    	}
		    	else if(Integer.parseInt(error)==-2){
		    		Utils.showAlert(this, "", getResources().getString(R.string.confirmerr));
		    	}
		    	else if(Integer.parseInt(error)==-1){
		    		Utils.showAlert(this, "", getResources().getString(R.string.usernotfound));
		    	}
		    	else{ 
		    		Utils.showAlert(this, getResources().getString(R.string.connectionerror) , getResources().getString(R.string.checkinternetconnection));
		    	}
		    }
		    else{
		   	    String result="";
			    try {
			    	result= jsonObject.get("result").toString();
			    } catch (JSONException e) {
			    	e.printStackTrace();
			    }
			    // Main opens only for a true result; a false or missing one leaves the screen as is.
			    if(result.equals("1") || result.equals("true")){
			    	new showMainThread().execute();
			    }
		    }
	   } 
	}
}
