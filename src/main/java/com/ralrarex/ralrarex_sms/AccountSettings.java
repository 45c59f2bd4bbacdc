/*
 * Runs the account settings screen for the signed-in SMS account. It takes the account map from
 * the intent, binds name, balance, currency, country and default sender, and lets the user change
 * the country or currency through single-choice dialogs. Each change is sent on a background task
 * whose result goes to renderresultdata, which saves it through Main, reloads the account map and
 * refreshes the views. A successful account reload chains into a balance and tariff fetch. The
 * screen also keeps the per-email notification opt-in in step with push registration, links a
 * Google account by fetching an OAuth token, and handles logout; the static database, the account
 * map and the shared preferences are the state these paths share.
 */
package com.ralrarex.ralrarex_sms;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.Notifications;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be started with a non-empty map under the extra "HashMapaccount"; otherwise onCreate closes
 * the screen before any view is bound.
 */
public class AccountSettings extends ActionBarActivity {

	/**
	 * Opened in onCreate and kept static; getCountryNamebyCode, getCountryList and
	 * setaccountnotactive all go through it, so none of them may run before onCreate has opened
	 * it.
	 */
	public static SQLiteDatabase database;
	/**
	 * File name handed to the helper in onCreate when the database is opened.
	 */
	public String DB_NAME = "AtomPakrSms.sqlite";
	public  GAutils GAutils;
	/**
	 * Preference file holding mEmail, the Access Token entry and the contactchanged and
	 * senderchanged flags that onActivityResult reads and then clears.
	 */
	public static final String APP_PREFERENCES = "AtomParksettings";
	SharedPreferences mSettings;
	static ConnectionDetector ConnectionDetector;

	/**
	 * Account fields keyed by name (id, email, name, password, balance, currency, country). It is
	 * replaced from the intent in onCreate and again from Main.getAccount after each successful
	 * server reply, and it is passed on to the contact and sender screens.
	 */
	static Map<String, String> account = new HashMap<String, String>();

	Context context;

	ShareActionProvider actionProvider;
	TextView username;
	TextView balancestr;
	/**
	 * Country display names in the current language, filled by getCountryList; showCountyresDialog
	 * matches the shown country label against these strings.
	 */
	ArrayList<String> countryes;
	/**
	 * Currency codes sent to the server. The code at index i belongs to the label at index i of
	 * currencyspinerlist, and showValutaDialog relies on that pairing.
	 */
	ArrayList<String> currencylist;
	List<String> currencyspinerlist;
	TextView currencyrate;
	TextView countryname;
	TextView defsender;

	
	Dialog accountDialog;
	
	
	
	ListView accountslist;
	
	 private AccountManager mAccountManager;
	 ArrayAdapter<String> adapter;
	
	 /**
	  * Scope requested by Authenticate: basic profile plus read-only contacts.
	  */
	 private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile"
	            + " https://www.googleapis.com/auth/contacts.readonly";
	 
	 /**
	  * Request codes that let onActivityResult tell the contact screen's return from the sender
	  * screen's.
	  */
	 protected static final int CONTACT_WINDOW_REQUEST = 100;
	 protected static final int SENDERS_WINDOW_REQUEST = 200;
	 
	 
	Button googlebutton;
	TextView googleacctext;
	String mEmail;
	
	/**
	 * Request code for the Play services error dialog shown by checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	GoogleCloudMessaging gcm;
    String regid;
    
    AtomicInteger msgId = new AtomicInteger();
    
	public Notifications Notifications;

	CheckBox notificheckbox;
	
	/**
	 * The order matters: preferences and the database must be ready before prepereInterface, which
	 * reads both. The Google account names must exist before the adapter that wraps them, and the
	 * currency lists must be built before either dialog can open.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView. It provides the action bar
		// spinner that the background tasks switch on and off.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_account);
		setSupportProgressBarIndeterminateVisibility(false);

		
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		
		ConnectionDetector = new ConnectionDetector(getApplicationContext());
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.account));

		db dbOpenHelper = new db(this, DB_NAME);
		database = dbOpenHelper.openDataBase();

		// Reset first so that a map left in this static field by an earlier instance is never
		// reused.
		account = new HashMap<String, String>();
		
		Notifications = new Notifications(this);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			// If the extra is absent or the map is empty, the screen closes, so the code after
			// this block can assume account has entries.
			account = (Map<String, String>) bundle.getSerializable("HashMapaccount");
			Log.d("LOG", "account is"+(account==null ? null : account.get("id")));
			
			if(account==null || account.size()==0){
				finish();
				return;
			}
			
		}else{
			finish();
			return;
		}
		
		 // Taken once per creation. The adapter wraps this array, so Google accounts added while
		 // the screen is open do not show up until it is created again.
		 avail_accounts = getAccountNames();
		 adapter = new ArrayAdapter<String>(AccountSettings.this,
		            android.R.layout.simple_list_item_1, avail_accounts);
		
		prepereValutalists();
		
		prepereInterface();
		getCountryList();
		
		GAutils = new GAutils(this);
		// Screen name reported through GAutils.
		GAutils.setscreen("Экран Аккаунт");
		
		getSupportActionBar().setIcon(R.drawable.mainico);
		
		if(getResources().getBoolean(R.bool.portrait_only)){
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Runs last because it reads account, which is only valid after the extras have been
		// checked.
		checknotifistatus();
		
	}
	
	/**
	 * Brings push registration in line with the saved per-email preference. Status "1" with no
	 * stored registration id starts a background registration. Status "0" stores the value "1"
	 * through storeRegistrationId. Any other status, including "" when account is empty, changes
	 * nothing. If the Play services check fails, nothing happens here, and checkPlayServices may
	 * itself show a dialog or close the screen.
	 */
	public void checknotifistatus(){
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = Notifications.getRegistrationId();

            Log.d("LOG", "Notifications regid " + regid);
            
            String nstatus = "";
            if(account.size()>0){
            	nstatus = Utils.getuserNotifistatus(this,account.get("email"));
            }
            
            if (regid.isEmpty() && nstatus.equals("1")) {
                Notifications.registerInBackground();
            }else if(nstatus.equals("0")){
            	Notifications.storeRegistrationId(this, "1");
            }
        }
	}
	
	/**
	 * Returns the names of all accounts of type com.google, or an empty array when there are none;
	 * pickUserAccount turns the empty case into an alert.
	 */
	private String[] getAccountNames() {
        mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager
                .getAccountsByType("com.google");
        String[] names = new String[accounts.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }
    
	public void handleException(UserRecoverableAuthException e) {
	}
	
	/**
	 * Lists the device's Google accounts in a dialog. Picking one saves it as mEmail before
	 * Authenticate starts, because Authenticate reads the address from these preferences in its
	 * onPreExecute.
	 */
	private void pickUserAccount() {

		if(avail_accounts.length!=0){
		accountDialog = new Dialog(AccountSettings.this);

		accountDialog.setContentView(R.layout.accounts_dialog);
		accountDialog.setTitle(getString(R.string.selectgoogleaccount));
		accountslist = (ListView) accountDialog.findViewById(R.id.list);
		
		accountslist.setAdapter(adapter);
		
		accountslist.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				SharedPreferences.Editor meditor = mSettings.edit();
				meditor.putString("mEmail", avail_accounts[position]);
				meditor.commit();
				accountDialog.cancel();
				
				new Authenticate().execute();
				
			}
			
		});
		
		accountDialog.show();
		}else{
			Utils.showAlert(AccountSettings.this, getString(R.string.nogoogleacfound), getString(R.string.addgoogleaccount));
		}
	
	}

	/**
	 * Binds every view from account and the preferences and installs all click handlers. It is
	 * called once from onCreate; later refreshes go through setUpuserInfo, which redoes only the
	 * name and balance.
	 */
	public void prepereInterface(){
		
		notificheckbox = (CheckBox)findViewById(R.id.notificheckbox);
		
		String status = Utils.getuserNotifistatus(this,account.get("email"));
		
		// The box is checked before the listener is attached, so restoring the saved state does
		// not start a registration.
		if(status.equals("1")){
			notificheckbox.setChecked(true);
		}
		
		notificheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				
				// Checking saves "1" for this email and registers only if Play services are
				// usable. Unchecking stores "1" as the registration id and saves "0", the same
				// pair of values checknotifistatus writes for status "0".
				if(isChecked){
					Utils.setUserNotifistatus(AccountSettings.this,"1",account.get("email"));
		            if (checkPlayServices()) {
						Notifications.registerInBackground();
		            }
				}else{
					Notifications.storeRegistrationId(AccountSettings.this, "1");
					Utils.setUserNotifistatus(AccountSettings.this,"0",account.get("email"));
				}
			}
		});
		
		String defaultsendername = Main.getDefaultSenderName();
		
		defsender = (TextView)findViewById(R.id.defsender);
		
		// An empty sender name leaves the layout's own text in place.
		if(defaultsendername.length()>0){
			defsender.setText(defaultsendername);
		}
		
		username = (TextView)findViewById(R.id.username);
		String name = account.get("name");
		
		// If the account has no name, the email is shown instead.
		if(name!=null && name.length()>0){
			username.setText(account.get("name"));
		}else{
			username.setText(account.get("email"));
		}
		
		balancestr = (TextView)findViewById(R.id.balancestr);
		
		String balance = account.get("balance");

		String currency = account.get("currency");
		final String country = account.get("country");
		
		// The currency code is used as a string resource name to get its label, so every code the
		// server returns must have a matching string resource. For example, with a rounded balance
		// R and a label P, UAH, RUB and RUR give "R P." and USD gives "P R".
		if(balance!=null && balance.length()>0){
			int strId = getResources().getIdentifier(currency, "string", getPackageName());
			String prefix = getString(strId);
			
			if(balance!=null && balance.length()>0){
				balance = Utils.roundString(balance,2);
			}
			
		 if(currency.equals("UAH") || currency.equals("RUB")  || currency.equals("RUR")){
			 balance = balance + " " + prefix + ".";
		 }else{
			 balance = prefix + " " + balance;
		 }
	 
			balancestr.setText(balance);
		}else{
			balancestr.setText("");
			}
	
		TextView fillupbalance = (TextView)findViewById(R.id.fillupbalance);
		
		fillupbalance.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
			
				
				showFillbalanceUrl();
				
			}

			
		});
		
		currencyrate = (TextView)findViewById(R.id.currencyrate);
		
		if(currency!=null && currency.length()>0){
			
			 // RUR is shown under the RUB label, so both codes match the same entry of
			 // currencyspinerlist when showValutaDialog looks up the shown label.
			 if(currency.equals("RUR")){
				 currency = "RUB";
				 
				
			 }
			

			 
				int strId = getResources().getIdentifier(currency, "string", getPackageName());
				 String prefix = getString(strId);
				
				 currencyrate.setText(prefix);

		}else{
			currencyrate.setText("");
		}
		
		
		countryname = (TextView)findViewById(R.id.countryname);
		
		// The country code is turned into a localized name from the countryes table; an unknown
		// code gives "".
		if(country!=null && country.length()>0){

			String countryn = getCountryNamebyCode(country);
			
			
			countryname.setText(countryn);

		}else{
			countryname.setText("");	
			
		}
		
		LinearLayout countryrow = (LinearLayout)findViewById(R.id.countryrow);
		LinearLayout currencyrow = (LinearLayout)findViewById(R.id.currencyrow);
		
		// Both rows open single-choice dialogs, and a changed choice is sent to the server at
		// once.
		countryrow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

				showCountyresDialog();
	
			}
		});
		
		currencyrow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

				showValutaDialog();
	
			}
		});
		
		
		TextView techsupportlink = (TextView)findViewById(R.id.techsupportlink);
		techsupportlink.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				  	  // The support page depends on the account's country code: UA and RU each
				  	  // have their own page, and every other code, including an empty one, gets
				  	  // the default page.
				  	  Intent i = new Intent(Intent.ACTION_VIEW);
				      String techlink = "http://www.support-intl.example/support/?utm_source=androidapp&utm_medium=mobileapp&utm_campaign=support";
					      
					  if(country!=null && country.length()>0){
					      if(country.equals("UA")){
					    	  techlink = "http://www.support-ua.example/support/?utm_source=androidapp&utm_medium=mobileapp&utm_campaign=support" ;
					      }else if(country.equals("RU")){
					    	  techlink = "http://www.support-ru.example/support/?utm_source=androidapp&utm_medium=mobileapp&utm_campaign=support" ;
					      }
					        	  
					      }
				      
				      Uri u = Uri.parse(techlink);
				      i.setData(u);
				      startActivity(i);	
				
				
			}


		
		});
		
		LinearLayout contactdata = (LinearLayout)findViewById(R.id.contactdata);
		
		contactdata.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The child screen gets the account map. On return, onActivityResult checks the
				// contactchanged flag in the preferences to decide whether to reload.
				Intent aintent = new Intent(AccountSettings.this, AccountContact.class);
				Bundle extras = new Bundle();
				extras.putSerializable("HashMapaccount", (Serializable) account);
				aintent.putExtras(extras);
				startActivityForResult(aintent,CONTACT_WINDOW_REQUEST);
			}
			
		
		});
		
		LinearLayout defsendernamerow = (LinearLayout)findViewById(R.id.defsendernamerow);
		defsendernamerow.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// On return from this screen, onActivityResult checks the senderchanged flag in
				// the preferences and refreshes the sender label if it is "1".
				Intent aintent = new Intent(AccountSettings.this, AccountSenders.class);
				Bundle extras = new Bundle();
				extras.putSerializable("HashMapaccount", (Serializable) account);
				aintent.putExtras(extras);
				startActivityForResult(aintent,SENDERS_WINDOW_REQUEST);
			}
			
		
		});
		
		
		googlebutton = (Button)findViewById(R.id.googlebutton);
		googleacctext = (TextView)findViewById(R.id.googleacctext);

		// A non-empty mEmail means a Google account is linked, and the button then unlinks;
		// otherwise the button opens the account picker.
		if(mSettings.getString("mEmail", "").length()>0){
			googlebutton.setText(getString(R.string.loguotfromaccount));
			googleacctext.setText(mSettings.getString("mEmail", "") + " " + getString(R.string.isauthenticated));
		}else{
			googlebutton.setText(getString(R.string.loginwithgoogle));
			googleacctext.setText(getString(R.string.googleimporttext));
			
		}
			

		
		googlebutton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				String googleemail = mSettings.getString("mEmail", "");
				if(googleemail.length()>0){
					SharedPreferences.Editor meditor = mSettings.edit();
					meditor.putString("mEmail", "");
					meditor.commit();
					
					googlebutton.setText(getString(R.string.loginwithgoogle));
					googleacctext.setText(getString(R.string.googleimporttext));
					Utils.showToast(getString(R.string.account) + " " + googleemail + " " + getString(R.string.disconnected), AccountSettings.this);					

				}else{
					pickUserAccount();
				}
				
				
			}
		});
		
	}
	
	/**
	 * A contact change triggers a full account reload through startRequest. A sender change only
	 * refreshes the sender label from Main.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==CONTACT_WINDOW_REQUEST){
            //  проверим - изменились ли контактные данные
            String contactchanged = mSettings.getString("contactchanged", "");

            Log.d("LOG", "contactchanged=" + contactchanged);

            if(contactchanged.equals("1")){
                //contact data changed
                startRequest();
            }
        }else if(requestCode==SENDERS_WINDOW_REQUEST){
            if(mSettings.getString("senderchanged", "").equals("1")){
                //sender changed
                String defaultsendername = Main.getDefaultSenderName();

                defsender.setText(defaultsendername);
            }
        }

        // Both flags are cleared after every result, whatever the request code, so a leftover "1"
        // cannot trigger another reload on a later return.
        SharedPreferences.Editor meditor = mSettings.edit();
        meditor.putString("contactchanged", "");
        meditor.putString("senderchanged", "");
        meditor.commit();

	}
	
	/**
	 * Looks up rows whose ctrShortName equals the code and takes ctrRuName for Russian or
	 * Ukrainian locales, otherwise ctrName. If several rows match, the last one wins; if none
	 * match, it returns "".
	 */
	public String getCountryNamebyCode(String code){
		String cname = "";
		Map<String, String> countryinfo = new HashMap<String, String>();
		
		Cursor c2 = database.rawQuery("SELECT * FROM countryes WHERE ctrShortName=? ", new String[] {code});
		
	    if (c2 != null ) {
	        if  (c2.moveToFirst()) {
	            do {
	            	
	            	String lang = Locale.getDefault().getLanguage();
	        		
	        		if(lang.equals("ru") || lang.equals("uk")){
	        			cname = c2.getString(c2.getColumnIndex("ctrRuName"));
	        		}else{
	        			cname = c2.getString(c2.getColumnIndex("ctrName"));
	        		}

	            }while (c2.moveToNext());
	        }
	    }
	    
	    return cname;	
	}

	/**
	 * Builds the members login URL that opens the top-up page in a browser. The email is
	 * URL-encoded, the password goes through Utils.MD5, and the language is "ru" for Russian or
	 * Ukrainian locales and "en" for all others. The rUrl value is already percent-encoded, so it
	 * is appended as it is.
	 */
	public void showFillbalanceUrl(){
		  Intent i = new Intent(Intent.ACTION_VIEW);
	      String login = account.get("email");
	      String passwd = account.get("password");
	      
	      try {
	    	  passwd = Utils.MD5(passwd);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	      
	      String lang = Locale.getDefault().getLanguage();
	      
	      String ln = "en";
	      
	      if(lang.equals("ru") || lang.equals("uk")){
	    	  ln = "ru";
	      }
	      
	      String url = "https://members.example/members/login/index?login=" + Uri.encode(login) + "&pass=" + passwd +"&l=" +  ln + "&utm_source=androidapp&utm_medium=mobileapp&utm_campaign=topup&rUrl=%2Fmembers%2Fsms%2Fbilling%2F";
	      Uri u = Uri.parse(url);
	      i.setData(u);
	      startActivity(i);
	}

	 /**
	  * Home closes the screen. The settings item opens a popup anchored on that item's view, and
	  * any other item goes to the superclass.
	  */
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean consumed = false;
	        switch (item.getItemId()) {
	            case android.R.id.home:
	          	  
	          	finish();
	          	consumed = true;
	          	
	              break;

	              case R.id.action_settings:
	            	  
	            	  showPopup(R.id.action_settings);
	            	  
	            	  consumed = true;

	              return true;

	            	  
	            default:
	                consumed = super.onOptionsItemSelected(item);
	                break;
	        }
	        return consumed;
	    }

	 /**
	  * Anchors a popup menu on the view with the given id. "update_data" reloads the account and
	  * "exitaccount" asks for logout confirmation. The listener reports every click as handled.
	  */
	 public void showPopup(int id){

 	    View view = AccountSettings.this.findViewById(id);
 	    PopupMenu popupMenu = new PopupMenu(getSupportActionBar().getThemedContext(), view);
 	    
 	    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){						
 	        @Override
 	        public boolean onMenuItemClick(MenuItem item) 
 	        {
 	            switch (item.getItemId())
 	            {
 	                case R.id.update_data:
 	            	startRequest();
 	            	
 	                    break;
 	                    
 	                case R.id.exitaccount:

 	            	   showexitdialog();
  	            	  
 		                    break;

 	                default:
 	                    break;
 	            }
 	            return true;
 	        }
 	    });
 	    MenuInflater inflater = popupMenu.getMenuInflater();
 	    inflater.inflate(R.menu.acdrop_down_menu, popupMenu.getMenu());
 	    popupMenu.show();
 	    
 	}
	 
		/**
		 * Asks before logging out. On yes, it clears temporary data, marks the account inactive
		 * and starts AuthActivity in a cleared task so that nothing from this session stays on the
		 * back stack. Calling finish() first only schedules the close, so the steps after it still
		 * run.
		 */
		public void showexitdialog(){

			AlertDialog ad = new AlertDialog.Builder(AccountSettings.this).create();  
			ad.setCancelable(false); // This blocks the 'BACK' button  
			ad.setMessage(getString(R.string.confirmexittext));  
			ad.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {  
			    @Override  
			    public void onClick(DialogInterface dialog, int which) {  
			      
			    	finish();
			    
					Utils.clearTmpData(AccountSettings.this);
					
					setaccountnotactive();

					    Intent intent = new Intent(AccountSettings.this,AuthActivity.class);
					    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        
			    }  
			});  
			ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
			    @Override  
			    public void onClick(DialogInterface dialog, int which) {
			    	
			    	dialog.dismiss();
			    	
			    	
			    }  
			});  
			ad.show();  
			
		}
	 
	 /**
	  * Attaches a fixed plain-text share intent to the share action in the menu.
	  */
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {		        
	        getMenuInflater().inflate(R.menu.accountmenu, menu);

	        MenuItem actionItem = menu.findItem(R.id.action_share);
	        actionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(actionItem);
	        Intent shareintent = getDefaultShareIntent();
	        if (shareintent != null) {
	        actionProvider.setShareIntent(shareintent);
	        }
	        
	        return true;
	    }
	 
    /**
     * Builds a plain-text share intent with its subject and text taken from string resources,
     * followed by a fixed app link.
     */
    private Intent getDefaultShareIntent() {
    	Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharesubject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharetext) + " - SMS App http://link.example/smsapp");
        return intent;
    }
    
	
	/**
	 * Reloads the account only when Main's connection detector reports a network. The action bar
	 * spinner shown here is hidden again in GetuserDatathread.onPostExecute.
	 */
	public void startRequest(){
		  if(Main.ConnectionDetector.isConnectingToInternet()){
				setSupportProgressBarIndeterminateVisibility(true);

			  	new GetuserDatathread().execute();
		  	}else{
		  		Utils.showAlert(this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
		  	}
	}
	
	/**
	 * Repeats the name and balance formatting of prepereInterface for the refreshed account map.
	 * It does not touch the currency label, the country or the default sender.
	 */
	public void setUpuserInfo(){
		
		String name = account.get("name");
		
		if(name!=null && name.length()>0){
			username.setText(account.get("name"));
		}else{
			username.setText(account.get("email"));
		}
		
		String balance = account.get("balance");

		String currency = account.get("currency");
		
		if(balance!=null && balance.length()>0){
			int strId = getResources().getIdentifier(currency, "string", getPackageName());
			String prefix = getString(strId);
			
			if(balance!=null && balance.length()>0){
				balance = Utils.roundString(balance,2);
			}
			
		 if(currency.equals("UAH") || currency.equals("RUB")  || currency.equals("RUR")){
			 balance = balance + " " + prefix + ".";
		 }else{
			 balance = prefix + " " + balance;
		 }
	 
			balancestr.setText(balance);
		}else{
			balancestr.setText("");
		}
		
	}
	
	/**
	 * Handles a server reply according to the method name. For getaccount, getUserBalance and
	 * editaccount, an error is any non-empty "error" value: a missing key makes get throw, the
	 * catch leaves error as "", and the reply counts as a success, as does {"error":""}.
	 * getpricebycountrycode treats any "error" key as failure.
	 */
	public void renderresultdata(JSONObject jsonObject, String method) throws JSONException{
		if (method.equals("getaccount")){
			
			String error = "";
			
			   try {
				   error = jsonObject.get("error").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
				if(error.length()>0){
	                Utils.showAlert(this,this.getResources().getString(R.string.connectionerror), this.getResources().getString(R.string.checkinternetconnection));
				}else{
			
					// The reply is saved first and then read back through Main.getAccount, so the
					// map that is shown always matches what was stored.
					Main.saveUserAccountdatatoDB(jsonObject);
					
					account = Main.getAccount();
					
					if(account.size()>0){
						setUpuserInfo();
					}
					
					Log.d("LOG", "account "+account.get("id"));
					
					String currency = account.get("currency");
					
					// The balance and tariff fetch only starts when the reloaded account has a
					// currency.
					if(currency!=null && currency.length()>0){
						new Getbalancethread().execute();
					}
				}
					
		}else if(method.equals("getUserBalance")){
			String error = "";
			
			   try {
				   error = jsonObject.get("error").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
				if(error.length()>0){
	                Utils.showAlert(AccountSettings.this,this.getResources().getString(R.string.connectionerror), this.getResources().getString(R.string.checkinternetconnection));
				}else{
	
					// If "result" is missing, JSONException propagates to the caller's catch in
					// onPostExecute, and no alert is shown.
					JSONObject result = (JSONObject)jsonObject.get("result");
					String bal = result.getString("balance_currency");
	
					Main.updateUserBalance(bal);
					account = Main.getAccount();
					Log.d("LOG", "bal account "+account.get("id"));
					
					if(account.size()>0){
						setUpuserInfo();
					}

				}
				
	}else if(method.equals("getpricebycountrycode")){
		if(jsonObject.has("error")){
			Utils.showAlert(AccountSettings.this, getString(R.string.connectionerror), getString(R.string.checkinternetconnection));
		}else{
			Main.updateUserTarif(((JSONObject)jsonObject.get("result")).getString("credits"));
		}
	}else if(method.equals("editaccount")){

		
		String error = "";
		
		   try {
			   error = jsonObject.get("error").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
			if(error.length()>0){
                Utils.showAlert(AccountSettings.this,AccountSettings.this.getResources().getString(R.string.connectionerror), AccountSettings.this.getResources().getString(R.string.checkinternetconnection));
			}else{
				// After a successful edit, the whole account is reloaded. A country or currency
				// change therefore runs edit, then getaccount, then the balance and tariff fetch.
				Utils.showToast(getString(R.string.saved), AccountSettings.this);

				if(Main.ConnectionDetector.isConnectingToInternet()){
					setSupportProgressBarIndeterminateVisibility(true);
					
				  	new GetuserDatathread().execute();
				}else{
					Utils.showAlert(AccountSettings.this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
				}

			}
				
		
	}
		
	}
	
	/**
	 * Sets active to "0" on the users row with this account's id, stores an empty registration id
	 * and unlinks the Google account by clearing mEmail.
	 */
	public void setaccountnotactive(){
		
		  ContentValues updatedValues = new ContentValues();
	      
		  updatedValues.put("active", "0");

	      String where="id="+account.get("id");
	      
	      database.update("users",updatedValues, where, null);
	      
	      Notifications.storeRegistrationId(this, "");
	      
	      SharedPreferences.Editor meditor = mSettings.edit();

	      meditor.putString("mEmail", "");
	      meditor.commit();

	}

	/**
	 * Fetches the account from the server in the background and hands the reply to
	 * renderresultdata on the UI thread. A null reply, which is what is left after any caught
	 * exception, shows a connection alert. An empty object shows nothing, but the spinner is still
	 * hidden.
	 */
	private class GetuserDatathread extends AsyncTask<Void, Integer, Void>
    {
		JSONObject accountresult;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
           
        }
               	
		@Override
        protected Void doInBackground(Void... params)
        {


        	try {
        		
        		accountresult = Request.getaccount();


			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 


            return null;
        }
 
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
           
            super.onProgressUpdate(progress);
        }
 
        @Override
        protected void onPostExecute(Void result)
        {
           super.onPostExecute(result);

			setSupportProgressBarIndeterminateVisibility(false);
			
			
			try {
				
				if(accountresult!=null){

					if(accountresult.length()>0){
					
					renderresultdata(accountresult, "getaccount");
				}
					
				}else{
					
	                Utils.showAlert(AccountSettings.this,AccountSettings.this.getResources().getString(R.string.connectionerror), AccountSettings.this.getResources().getString(R.string.checkinternetconnection));
					
				}
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
           
        }
 
    }
	
	/**
	 * Loads every country name in the locale's language; the parameter "1" makes the WHERE clause
	 * true for all rows. Four countries are then moved to the top, each removed and reinserted at
	 * index 0. Because of that, the last one moved ends up first: Ukraine, Russian Federation,
	 * Kazakhstan, Moldavia, followed by the rest in sorted order. Each of the four names must
	 * appear in the loaded list.
	 */
	public void getCountryList(){
		
		countryes = new ArrayList<String>();
		
		String lang = Locale.getDefault().getLanguage();
		
		String order = "ctrName";
		
		if(!lang.equals("ru")){
			order = "ctrName";
		}else{
			order = "ctrRuName";
		}
		
		// the sort column is one of two fixed names, so it is written into the query
		Cursor c2 = database.rawQuery("SELECT * FROM countryes WHERE ? ORDER BY " + order, new String[] {"1"});
		
        if (c2 != null ) {
            if  (c2.moveToFirst()) {
                do {
                	
                	String cname = "";
                	
                	if(lang.equals("ru") || lang.equals("uk")){
                		cname = c2.getString(c2.getColumnIndex("ctrRuName"));
                	}else{
                		cname = c2.getString(c2.getColumnIndex("ctrName"));
                	}
                	
                	countryes.add(cname);

                } while (c2.moveToNext());
            }
        }

        if(countryes!=null && countryes.size()>0){
        	int index;
        if(!lang.equals("ru") && !lang.equals("uk")){
        	index = countryes.indexOf("Moldavia");
        	Log.d("LOG", "index " + index);
        	countryes.remove(index);
        	countryes.add(0, "Moldavia");
        	
        	index = countryes.indexOf("Kazakhstan");
        	countryes.remove(index);
        	countryes.add(0, "Kazakhstan");
        	
        	index = countryes.indexOf("Russian Federation");
        	countryes.remove(index);
        	countryes.add(0, "Russian Federation");
        	
        	index = countryes.indexOf("Ukraine");
        	countryes.remove(index);
        	countryes.add(0, "Ukraine");
        
        }else{
        	index = countryes.indexOf("Молдова");
        	countryes.remove(index);
        	countryes.add(0, "Молдова");
        	
        	index = countryes.indexOf("Казахстан");
        	countryes.remove(index);
        	countryes.add(0, "Казахстан");
        	
        	index = countryes.indexOf("Россия");
        	countryes.remove(index);
        	countryes.add(0, "Россия");
        	
        	index = countryes.indexOf("Украина");
        	countryes.remove(index);
        	countryes.add(0, "Украина");
        	}
        }
        
        Log.d("LOG", "countryes " + countryes);

	}
	
	/**
	 * Builds two parallel lists of five entries each: display labels from string resources and the
	 * matching codes, both in the same order.
	 */
	public void prepereValutalists(){
		
		currencyspinerlist = new ArrayList<String>();
        currencyspinerlist.add(getString(R.string.USD));
        currencyspinerlist.add(getString(R.string.EUR));
        currencyspinerlist.add(getString(R.string.GBP));
        currencyspinerlist.add(getString(R.string.UAH));
        currencyspinerlist.add(getString(R.string.RUB));
        
        currencylist = new ArrayList<String>();
        currencylist.add("USD");
        currencylist.add("EUR");
        currencylist.add("GBP");
        currencylist.add("UAH");
        currencylist.add("RUB");
        
	}
	
	/**
	 * Preselects the entry that equals the shown country label; if there is no match, indexOf
	 * gives -1 and no entry is checked. Choosing a different name looks up its code through
	 * Main.getCountryCodebyname and sends it. The label changes at once, before the server has
	 * answered.
	 */
	public void showCountyresDialog(){

		  int chekedindex = countryes.indexOf(countryname.getText().toString());

		  //Create sequence of items
		  final CharSequence[] charSequenceItems = countryes.toArray(new CharSequence[countryes.size()]);
		 
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setTitle(getString(R.string.country));
		  

		  builder.setSingleChoiceItems(charSequenceItems, chekedindex , new DialogInterface.OnClickListener() {

		   public void onClick(DialogInterface dialog, int item) {

			   if(!countryname.getText().toString().equals(countryes.get(item))){
				   String ccode = Main.getCountryCodebyname(countryes.get(item));
				   new EditCountrythread().execute(ccode);
			   }
			   
			  countryname.setText(countryes.get(item));

			  
		    dialog.dismiss();
		   }
		  });

		  builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			    }
			});
		  
		  
		  AlertDialog alert = builder.create();
		  builder.show();
	}
	
	/**
	 * Matches the shown label to an index and sends the code at that same index of currencylist.
	 * For example, picking the fourth entry sends "UAH". As with the country, the label is updated
	 * before the reply arrives.
	 */
	public void showValutaDialog(){

		  int chekedindex = currencyspinerlist.indexOf(currencyrate.getText().toString());

		  //Create sequence of items
		  final CharSequence[] charSequenceItems = currencyspinerlist.toArray(new CharSequence[currencyspinerlist.size()]);
		 
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setTitle(getString(R.string.valuta));
		  

		  builder.setSingleChoiceItems(charSequenceItems, chekedindex , new DialogInterface.OnClickListener() {

		   public void onClick(DialogInterface dialog, int item) {

			   if(!currencyrate.getText().toString().equals(currencyspinerlist.get(item))){
				   
				   String newcurrency = currencylist.get(item);
				   new EditCurrencythread().execute(newcurrency);
				   
				   }
			   
			  currencyrate.setText(currencyspinerlist.get(item));

			  
		    dialog.dismiss();
		   }
		  });

		  builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			    }
			});
		  
		  
		  AlertDialog alert = builder.create();
		  builder.show();
	}
	
	/**
	 * Sends a currency change and passes the reply to renderresultdata as editaccount. The code
	 * goes in the second argument of Request.editaccount, while EditCountrythread uses the first.
	 * A null reply shows a connection alert.
	 */
	private class EditCurrencythread extends AsyncTask<String, Integer, Void>
    {
		JSONObject editresult;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
			setSupportProgressBarIndeterminateVisibility(true);

        }
               	
		@Override
        protected Void doInBackground(String... params)
        {
			String cc = null;

		    if (params.length > 0) {
		    	cc = params[0];
		    }

        	try {
        		editresult = Request.editaccount("" , cc,"");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 


            return null;
        }
 
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
           
            super.onProgressUpdate(progress);
        }
 
        @Override
        protected void onPostExecute(Void result)
        {
           super.onPostExecute(result);

			setSupportProgressBarIndeterminateVisibility(false);

			try {
				
				if(editresult!=null){

					if((editresult!=null) && (editresult.length()>0)){
					
					renderresultdata(editresult, "editaccount");
					}
					
				}else{
	                Utils.showAlert(AccountSettings.this,AccountSettings.this.getResources().getString(R.string.connectionerror), AccountSettings.this.getResources().getString(R.string.checkinternetconnection));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			
           
        }
 
    }
	
	/**
	 * Sends a country code as the first argument of Request.editaccount and handles the reply the
	 * same way EditCurrencythread does.
	 */
	private class EditCountrythread extends AsyncTask<String, Integer, Void>
    {
		JSONObject editresult;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
			setSupportProgressBarIndeterminateVisibility(true);

        }
               	
		@Override
        protected Void doInBackground(String... params)
        {
			String cc = null;

		    if (params.length > 0) {
		    	cc = params[0];
		    }

        	try {
        		editresult = Request.editaccount(cc, "","");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 


            return null;
        }
 
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
           
            super.onProgressUpdate(progress);
        }
 
        @Override
        protected void onPostExecute(Void result)
        {
           super.onPostExecute(result);

			setSupportProgressBarIndeterminateVisibility(false);

			try {
				
				if(editresult!=null){

					if((editresult!=null) && (editresult.length()>0)){
					
					renderresultdata(editresult, "editaccount");
					}
					
				}else{
	                Utils.showAlert(AccountSettings.this,AccountSettings.this.getResources().getString(R.string.connectionerror), AccountSettings.this.getResources().getString(R.string.checkinternetconnection));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			
           
        }
 
    }
	
	
	/**
	 * Fetches the balance for the account's currency and the tariff for its country, both in the
	 * background. If either reply is null, a single alert is shown and neither is rendered.
	 * Otherwise the balance is rendered before the tariff.
	 */
	private class Getbalancethread extends AsyncTask<Void, Integer, Void>
    {
		JSONObject balanceresult;
		JSONObject rateresult;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
			setSupportProgressBarIndeterminateVisibility(true);

        }
               	
		@Override
        protected Void doInBackground(Void... params)
        {



        	try {
        		
        		// account is read from the worker thread here. It is replaced on the UI thread
        		// only inside renderresultdata, so this task sees the map that was current when it
        		// started.
        		String currency = account.get("currency");

        		if(currency!=null && currency.length()>0){
        		
        		balanceresult = Request.getUserBalance(account.get("currency"));
        		rateresult = Request.getpricebycountrycode(account.get("country"),"1");
        		}
        		

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 


            return null;
        }
 
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
           
            super.onProgressUpdate(progress);
        }
 
        @Override
        protected void onPostExecute(Void result)
        {
           super.onPostExecute(result);

			setSupportProgressBarIndeterminateVisibility(false);
			
			try {
				
				if(balanceresult!=null && rateresult!=null){

					if((balanceresult!=null) && (balanceresult.length()>0)){
					
					renderresultdata(balanceresult, "getUserBalance");
					}
					if((rateresult!=null) && (rateresult.length()>0)){
						
						renderresultdata(rateresult, "getpricebycountrycode");
						}
					
				}else{
	                Utils.showAlert(AccountSettings.this,AccountSettings.this.getResources().getString(R.string.connectionerror), AccountSettings.this.getResources().getString(R.string.checkinternetconnection));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			
           
        }
 
    }
	
	//Authenticate user to get a permission to use Google APIs
	private class Authenticate extends AsyncTask<String, String, String> {

	    ProgressDialog pDialog;
	    /**
	     * Shadows the activity's mEmail. It is set from the preferences in onPreExecute so that
	     * doInBackground does not touch the preferences itself.
	     */
	    String mEmail;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pDialog = new ProgressDialog(AccountSettings.this);
	        pDialog.setMessage(getString(R.string.authenticating) + "...");
	        pDialog.setIndeterminate(false);
	        pDialog.setCancelable(true);
	        mEmail = mSettings.getString("mEmail", "");
	        pDialog.show();
	    }

	    @Override
	    protected void onPostExecute(String token) {
	    	// A null token, whether from an I/O failure, an auth error or a recoverable error,
	    	// unlinks the account by clearing mEmail and shows a toast.
	    	pDialog.dismiss();
	        if(token != null) {
	            SharedPreferences.Editor edit = mSettings.edit();
	            edit.putString("Access Token", token);
	            edit.commit();
	            Log.i("Token", "Access Token retrieved");
	            Utils.showToast(mSettings.getString("mEmail", "") + " " + getString(R.string.isauthenticated), AccountSettings.this);

	            googlebutton.setText(getString(R.string.loguotfromaccount));
				googleacctext.setText(mSettings.getString("mEmail", "") + " " + getString(R.string.isauthenticated));

	        } else {
	        	SharedPreferences.Editor edit = mSettings.edit();
	        	edit.putString("mEmail", "");
	        	edit.commit();
	        	Utils.showToast(getString(R.string.account) + " " + mEmail + " " + getString(R.string.disconnected), AccountSettings.this);
	        }
	    }

	    @Override
	    protected String doInBackground(String... arg0) {
	        String token = null;
	        try {
	            token = GoogleAuthUtil.getToken(AccountSettings.this, mEmail, SCOPE);
	        } catch (IOException e) {
	            Log.e("IOException", e.toString());
	        } catch (UserRecoverableAuthException e) {

	            // The recovery intent is started with request code 1001, and in this case the task
	            // still returns a null token.
	            startActivityForResult(e.getIntent(), REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
	            Log.e("AuthException", e.toString());
	        } catch (GoogleAuthException e) {
	            Log.e("GoogleAuthException", e.toString());
	        }
	        return token;
	    }

	}
	
	static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1001;
    private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1002;
    /**
     * Google account names captured in onCreate and read by pickUserAccount and its list listener.
     */
    String[] avail_accounts;
	
	
	
	/**
	 * Returns true only when Play services report SUCCESS. For a recoverable error it shows the
	 * platform's error dialog; otherwise it logs and closes the screen. It returns false in both
	 * failure cases.
	 */
	private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("LOG", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
	
}
