/*
 * An Android activity that acts as the app's main screen. At startup it opens two SQLite
 * databases, loads the active user's row into a static map, and builds a navigation drawer whose
 * items swap fragments into one content frame. The "curr_page" preference records what is on
 * screen: "main", "singlesms" or a drawer position written as a number. Creation, the refresh menu
 * item, the back key and the return from account settings all read it to restore or choose the
 * screen. The static helpers query and update the users, sender_names, countryes and message_tpl
 * tables through static handles, so onCreate must have opened the databases before they are
 * called. The activity also handles push registration and sends a background stat call when a user
 * is logged in.
 */
package com.ralrarex.ralrarex_sms;

import Classes.ConnectionDetector;
import Classes.JsonHelper;
import Classes.Notifications;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

public class Main  extends ActionBarActivity{
    /**
     * Active user's columns keyed by column name, or an empty map when no active row exists;
     * several methods replace it with a fresh getAccount() result, and the static helpers read its
     * "id".
     */
    static Map<String, String> account = new HashMap<String, String>();
    Context context;
    
    public static final String APP_PREFERENCES = "AtomParksettings";
    public static final String APP_PREFERENCES2 = "AtomParksettingsAB";
    public static  SharedPreferences mSettings;
    public static  SharedPreferences mSettingsab;
	/**
	 * Set in onCreate from DB_NAME; used by every static helper except
	 * getCongrTemplatesCategories.
	 */
	public static SQLiteDatabase database;
	/**
	 * Opened from DB_NAME_T; read only by getCongrTemplatesCategories.
	 */
	public static SQLiteDatabase databaset;	
    FragmentTransaction ft;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private LinearLayout mDrawer;
    private List<HashMap<String,String>> mList;
    static ConnectionDetector ConnectionDetector;
    public  Request Request;
    public Notifications Notifications;
    
    public String DB_NAME = "AtomPakrSms.sqlite";
    public String DB_NAME_T = "AtomParktpl.sqlite";
    int mPosition = -1;
   String[] MainManuItems; 
   /**
    * Indexed in step with the main_menu_items string array, so it needs at least one entry per
    * drawer item, six here.
    */
   int[] menuIcons =  {
		   R.drawable.m_write,		   
		   R.drawable.m_list,
		   R.drawable.m_stat,
		   R.drawable.m_templ,
		   R.drawable.m_exceptions,  		   
		   R.drawable.m_label,
    };
   /**
    * Set by the back-key exit dialog and checked in onResume; onCreate resets it to false.
    */
   boolean isclosing=false;
   
   static JsonHelper jsonhelper = new JsonHelper();
   
   
   static Menu menu;
   GoogleCloudMessaging gcm;
   ActionBar ab;
   /**
    * True between onStart and onStop of this activity.
    */
   static boolean isActive = false;
  
   AtomicInteger msgId = new AtomicInteger();
   
   String regid;
   SharedPreferences prefs;
   
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Both preference files must be loaded before prepereSideMenu reads curr_page.
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		mSettingsab = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);	
		
		 ConnectionDetector = new ConnectionDetector(getApplicationContext());
		
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		
		
		// Both databases are opened before getAccount, which returns an empty map while database
		// is null.
		db dbOpenHelper = new db(this, DB_NAME);
		db dbOpenHelpert = new db(this, DB_NAME_T);
		database = dbOpenHelper.openDataBase();
		databaset = dbOpenHelpert.openDataBase();		
		account = getAccount();	
		
		// Request gets the account snapshot taken just above; the stat call is only made when an
		// active user row was found.
		Request = new Request(account);
		if(account.size()>0){
			sendStat();
		}
		
		// Besides building the drawer, this restores the last screen from curr_page.
		prepereSideMenu();
		
		
		
		isclosing=false;
		
		
		
		/* Orientation */
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		
		// Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
		context = getApplicationContext();
		Notifications = new Notifications(context);
		// checkPlayServices shows an error dialog or finishes the activity when Play Services is
		// unavailable, and in both cases push setup is skipped.
		if (checkPlayServices()) {
			
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = Notifications.getRegistrationId();
			Log.d("LOG","Notifications regid "+regid);
			// nstatus stays empty when there is no account, so neither branch below acts; with an
			// account, status "1" plus an empty stored id triggers registration, and status "0"
			// overwrites the stored id with "1".
			String nstatus="";   
			if(account.size()>0)		{   
				nstatus = Utils.getuserNotifistatus(context,account.get("email"));
			}
		   if (regid.isEmpty() && nstatus.equals("1")) {
			   Notifications.registerInBackground();
		   }else{
				if(nstatus.equals("0")){
					//дезакотивируем подписку
					Notifications.storeRegistrationId(context, "1");
				}
		   }
		   
		  
		}
		
	    // The launch intent goes through the same path as later intents, so a notification that
	    // started the app still opens the history screen.
	    onNewIntent(getIntent());
		
		
	}
	
	

	

	 /**
	  * A "notification_sms" extra opens position 2 (history) with a forced rebuild, but only when
	  * an account is loaded.
	  */
	 @Override
	     public void onNewIntent(Intent intent) {
		 Bundle extras = intent.getExtras();
		 if(extras!=null){
			 if (extras.containsKey("notification_sms")) {
			     
			     if(account!=null && account.size()>0){
			    	 showFragment(2, true); //hisotry pid
			     }
			 }
		 }
	 }
	 
	 
	
	/**
	 * Reads every row with active = '1' into one map; each row overwrites the same keys, so if
	 * several rows are active the last one wins, and with no row or no database the map is empty.
	 */
	public static Map<String, String> getAccount() {
		Map<String, String> user = new HashMap<String, String>();
		if(database!=null){
			Cursor cursor = database.rawQuery("SELECT * FROM users WHERE active=? ",
					new String[] { "1" });
			if (cursor != null && cursor.moveToFirst()) {
				do {
		
					user.put("email", cursor.getString(cursor.getColumnIndex("email")));
					user.put("active", cursor.getString(cursor.getColumnIndex("active")));
					user.put("kpublic", cursor.getString(cursor.getColumnIndex("kpublic")));
					user.put("kprivate", cursor.getString(cursor.getColumnIndex("kprivate")));
					user.put("name", cursor.getString(cursor.getColumnIndex("name")));
					user.put("phone", cursor.getString(cursor.getColumnIndex("phone")));
					user.put("currency", cursor.getString(cursor.getColumnIndex("currency")));
					user.put("confirmed", cursor.getString(cursor.getColumnIndex("confirmed")));
					user.put("country", cursor.getString(cursor.getColumnIndex("country")));
					user.put("sms_credits_trial", cursor.getString(cursor.getColumnIndex("sms_credits_trial")));
					user.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
					user.put("balance", cursor.getString(cursor.getColumnIndex("balance")));
					user.put("tarif", cursor.getString(cursor.getColumnIndex("tarif")));
					user.put("id", cursor.getString(cursor.getColumnIndex("id")));
					user.put("password", cursor.getString(cursor.getColumnIndex("password")));
		
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return user;
	}
	
	/**
	 * Returns the recipiants value of the last history row whose did matches, or "" when none
	 * match.
	 */
	public static String getHistoryrecipiantsbyId(String id) {
		String recipiants="";
		Cursor cursor = database.rawQuery("SELECT * FROM history WHERE did=? ",
				new String[] { id });
		if (cursor != null && cursor.moveToFirst()) {
			do {
	
				
				recipiants = cursor.getString(cursor.getColumnIndex("recipiants"));
				

			} while (cursor.moveToNext());
		}
		return recipiants;
	}
	
	
	
	
	/**
	 * The popup is anchored to the view with the given id, normally the action_settings menu item.
	 */
	public  void showPopup(int id) {
		
		View v = findViewById(id);
		
		PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), v);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	            public boolean onMenuItemClick(MenuItem item) {

	            	String curr_page = mSettings.getString("curr_page", "");
	            	switch (item.getItemId()) {
	                case R.id.update_data:
	                	// From onOptionsItemSelected this is reached only when curr_page is
	                	// "main", empty, "2", "3" or "5", so the else branch covers main and empty
	                	// and Integer.parseInt gets a numeric position.
	                	if(!curr_page.equals("main")&& curr_page.length() != 0){
	                		showFragment( Integer.parseInt(curr_page), true ); 
	                	}else{
	                		showmainframe();
	                	}
	                	break;
	                case R.id.accountsettings:
	                	Log.d("MENU","Cliced MenuItem is accountsettings");
	                	showAccountpage();
	                    break;
	                case R.id.reference:
	                	Log.d("MENU","Cliced MenuItem is reference");
	                	Intent intent  = new Intent(Main.this, About.class);
	                    startActivity(intent);
	                	break;
	                case R.id.fillupbalance:
	                	showFillbalanceUrl();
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

		popup.getMenuInflater().inflate(R.menu.drop_down_menu, popup.getMenu());
	    popup.show();
	    
	}
	
	
	public void showexitdialog(){
		final Context context = this;
        // On "yes" the order matters: setaccountnotactive needs account.get("id") before the
        // activity is replaced by AuthActivity and finished.
        AlertDialog ad = new AlertDialog.Builder(this).create();  
        ad.setCancelable(false); // This blocks the 'BACK' button  
        ad.setMessage(getString(R.string.confirmexittext));
        ad.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
            	
            	 //clear last saved data
            	Utils.clearTmpData(context);
            	
            	//set active flag = 0 for account
            	Main.this.setaccountnotactive();
            	
            	
            	Intent intent = new Intent(Main.this, AuthActivity.class);
                startActivity(intent);
                finish();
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
 * Marks the current user's row inactive, so later getAccount calls return an empty map, then
 * clears the stored push registration id and the saved "mEmail" preference; the static account map
 * itself is left as it is.
 */
public void setaccountnotactive() {
        
        
      ContentValues updatedValues = new ContentValues();
	  updatedValues.put("active", "0");
	 
	  String where="id="+account.get("id");
	  database.update("users", updatedValues, where, null);
	  
	  //clear client registered id
	  Notifications.storeRegistrationId(context, "");
	  
	  //clear saved email
      SharedPreferences.Editor editor = mSettings.edit();
      editor.putString("mEmail","");
      editor.commit();
	  
	}
	
	public void showAccountpage(){
		
		Intent aintent  = new Intent(this, AccountSettings.class);
		
		Bundle extras = new Bundle();
		
        // The account is re-read so AccountSettings receives the current database values; a
        // HashMap is Serializable, so the cast holds.
        account = getAccount();
        
        
        extras.putSerializable("HashMapaccount",
        (Serializable) account);
	    
       aintent.putExtras(extras);
	    
		startActivityForResult( aintent,ACCOUNT_WINDOW );
		
		
	}
	
	/**
	 * Request code that lets onActivityResult recognise the return from AccountSettings.
	 */
	protected static final int ACCOUNT_WINDOW = 1000;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// Whatever the resultCode, the main frame is rebuilt only when it was the screen in
			// view, so edited account data shows there; other screens are left untouched.
			switch(requestCode) {
		      case (ACCOUNT_WINDOW) : {
		          
		        String curr_page = mSettings.getString("curr_page", "");
		       
				if(curr_page.equals("main") || curr_page.length() == 0){			
					showmainframe();	
				}
		          
		        break;
		      }
			}
			
	}
	
	
	
	
	
	/**
	 * Builds the drawer adapter, toggle and listeners, restores the last screen from curr_page and
	 * fills the drawer header with the user's name and email.
	 */
	public void prepereSideMenu(){

		LinearLayout usernamearea = (LinearLayout) findViewById(R.id.usernamearea);
		    
			//Set titles and icons in the ListView
			MainManuItems = getResources().getStringArray(R.array.main_menu_items);
			
			
			
			
	        mDrawerList = (ListView) findViewById(R.id.drawer_list);
	        mDrawer = (LinearLayout) findViewById(R.id.drawer);

	         mList = new ArrayList<HashMap<String,String>>();

	         // SimpleAdapter binds string-keyed maps, so each icon's resource id is stored as its
	         // decimal string under "menuicon".
	         for(int i = 0; i< MainManuItems.length; i++ ){
	         HashMap<String, String> hm = new HashMap<String,String>();
	         hm.put("menuname", MainManuItems[i]);
	         hm.put("menuicon", Integer.toString(menuIcons[i]) );
	         mList.add(hm);
	         }

	         String[] from ={"menuicon","menuname"};
	           int[] to = {R.id.menuicon,R.id.menuname};
	           SimpleAdapter mAdapter = new SimpleAdapter(this, mList,  R.layout.drawer_layout, from,to);
	           mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	           // Alpha 230 out of 255 makes the drawer background slightly translucent.
	           mDrawerList.getBackground().setAlpha(230); 
	           mDrawerToggle = new ActionBarDrawerToggle( this, mDrawerLayout,R.drawable.drawer, R.string.drawer_open,    R.string.drawer_close){

	               // Any drag, open or close of the drawer hides the soft keyboard so it does not
	               // cover the menu.
	               public void onDrawerStateChanged(int arg){
	            	   InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(mDrawerLayout.getWindowToken(), 0);
						Log.d("LOG", "STATE_DRAGGING");
	            
	               }

	               public void onDrawerClosed(View view) {
	                  supportInvalidateOptionsMenu();
	                  Log.d("LOG", "menu close ");
	               }

	               public void onDrawerOpened(View drawerView) {
	                  supportInvalidateOptionsMenu();
	                  Log.d("LOG", "menu open "); 
	                  
	                  // The name header is refreshed from the database only while the main screen
	                  // is shown.
	                  String curr_page = mSettings.getString("curr_page", "");
	                  
	            	  if(curr_page.equals("main")){
	            		  
	            		  account = new HashMap<String, String>();
	            		  account = getAccount();
	            		  
	            		  if(account.size()>0){
	        		      	TextView username = (TextView) findViewById(R.id.menu_user_name);
	        		      	String usern = account.get("name");
	        		     
	        					if(usern!=null && usern.length()>0 ){
	        						username.setText(usern);
	        						username.setVisibility(View.VISIBLE);
	        					}else{
	        						username.setVisibility(View.GONE);
	        					}
	        		     
	        		     }
	            		  
	            	  }
	                
	                
	               }
	               
	           };

	        mDrawerLayout.setDrawerListener(mDrawerToggle);

	         
	         // The list position is passed straight to showFragment, so list order must match the
	         // position cases there.
	         mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener(){
	             @Override
	             public void onItemClick(AdapterView<?>parent, View view, int position, long id){
	                   
	            	 showFragment(position, false);
	                
	                 mDrawerLayout.closeDrawer(mDrawer);     
	             }
	         });
	         
	         
	         
	         // Touching the user header goes back to the main screen unless it is already shown,
	         // closes the drawer and unchecks the selected item; returning true consumes the
	         // touch.
	         usernamearea.setOnTouchListener(new View.OnTouchListener()
	            { 
	              @Override 
	              public boolean onTouch(View arg0, MotionEvent arg1)
	              { 
	            	  String curr_page = mSettings.getString("curr_page", "");
	            	  
	            	  if(!curr_page.equals("main")){
	            		  showmainframe();
	            	  }
	              
					mDrawerLayout.closeDrawer(mDrawer);
					final int toClear2 = mDrawerList.getCheckedItemPosition();
					 if(toClear2 >= 0)
					 {
						 mDrawerList.setItemChecked(toClear2, false);
					 }
	                               return true;    
	                }   
	             });
	         
	         
	         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	         getSupportActionBar().setDisplayShowHomeEnabled(true);
	         getSupportActionBar().setHomeAsUpIndicator(R.drawable.drawer);
	         
			mDrawerList.setAdapter(mAdapter);

			//show last screen while rotate or autoclose app
			 String curr_page = mSettings.getString("curr_page", "");
			 
			 Log.d("LOG:","curr "+curr_page);
			 
			 // A saved "singlesms" screen is restored as position 0, the campaign screen, and not
			 // as the single SMS fragment.
			 if(curr_page!=null && curr_page.equals("singlesms"))curr_page="0";
			 
			 
			 // "main" or an empty value restores the main frame; any other value is parsed as a
			 // drawer position and rebuilt with showmode true.
			 if(curr_page.equals("main") || curr_page.length() == 0 ){
				 showmainframe();
			 
			 }else{
			 
				 if( curr_page!=null && curr_page.length() > 0 ){
					 showFragment( Integer.parseInt(curr_page), true ); 
				 }else{
					 
					 showmainframe();
					 
				 }
			 }
			 
			 getSupportActionBar().setIcon(R.drawable.mainico);

	          //Update the UI with account info
	         if(account.size()>0){
	        	
	      		TextView username = (TextView) findViewById(R.id.menu_user_name);
	      		String usern = account.get("name");
	      		
				if(usern!=null && usern.length()>0 ){
					username.setText(usern);
					username.setVisibility(View.VISIBLE);
				}else{
					username.setVisibility(View.GONE);
				}
	      		
	      		
	      		TextView useremail = (TextView) findViewById(R.id.menu_user_email);
	      		useremail.setText(account.get("email"));
	                   
	        }

	}
	/**
	 * Replaces the content with FirstFragment, records "main" as the current page and hides the
	 * search item when the static menu reference is set.
	 */
	public void showmainframe() {
		
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		FirstFragment cFragment = new FirstFragment();
 		FragmentManager fragmentManager = getSupportFragmentManager();
 		FragmentTransaction ft = fragmentManager.beginTransaction();
 		ft.replace(R.id.content_frame, cFragment);
 		ft.commit();

 		
 		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString("curr_page","main");
		editor.commit();
		
		if(menu!=null){
			MenuItem searchItem = menu.findItem(R.id.action_search);
			searchItem.setVisible(false);
		}
		getSupportActionBar().setTitle(getString(R.string.app_name));
		
		
		
	}
	
	
	@Override           
	protected void onPostCreate(Bundle savedInstanceState) {
	             super.onPostCreate(savedInstanceState);
	             // Runs after state restoration so the drawer indicator matches whether the drawer
	             // is open.
	             mDrawerToggle.syncState();         
	}
	
	public void showFragment( int position,  boolean showmode){
		
          int toClear = mDrawerList.getCheckedItemPosition();
		
		// Position 4 keeps the account map already in memory; every other position re-reads it
		// first.
		if(position!=4){
			account = new HashMap<String, String>();
			account = getAccount(); 
		}
		
		
		
		 String confirmed = account.get("confirmed");
		 
		 
		 
		 
		 
		 Log.d("LOG","confirmed "+confirmed);
		 
		 // When an account has confirmed = "0", only position 4 can be opened: any other position
		 // just unchecks the current item and returns without changing screen or curr_page.
		 if(confirmed!=null && confirmed.equals("0") && position!=4){
			   if(toClear >= 0)
			   {
				   mDrawerList.setItemChecked(toClear, false);
			   }
		 }else{
			 
		 
		
		String curr_page = mSettings.getString("curr_page", "");
		Log.d("LOG","curr_page "+curr_page);
		//  showmode - show fragment agane
		if(!curr_page.equals(""+position+"")|| showmode){
		
		    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		    // The title comes from MainManuItems[position], so position must be below the number
		    // of drawer items.
		    getSupportActionBar().setTitle(MainManuItems[position]);
		    getSupportActionBar().removeAllTabs();
	    // Only position 0 switches the action bar to list navigation and clears the title; the
	    // others keep standard mode with the item's title.
	    if(position==0){
		  
	    	 getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	    	 
	    	 SmsCampainFragment cFragment = new SmsCampainFragment();
	    		Bundle args = new Bundle();
	    		FragmentManager fragmentManager = getSupportFragmentManager();
	    		FragmentTransaction ft = fragmentManager.beginTransaction();
	    		ft.replace(R.id.content_frame, cFragment);
	    		ft.commit();
	    		  
	    		getSupportActionBar().setTitle("");
  	  
    }else if(position==1){
    	AddressBookListFragment cFragment = new AddressBookListFragment();
  		FragmentManager fragmentManager = getSupportFragmentManager();
  		FragmentTransaction ft = fragmentManager.beginTransaction();
  		ft.replace(R.id.content_frame, cFragment);
  		ft.commit();
			
  		
    }else if(position==2){
    	HistoryFragment cFragment = new HistoryFragment();
  		FragmentManager fragmentManager = getSupportFragmentManager();
  		FragmentTransaction ft = fragmentManager.beginTransaction();
  		
  		ft.replace(R.id.content_frame, cFragment);
  		ft.commit();
    	
    	
    }else if(position==3){
    	TemplatesFragment cFragment = new TemplatesFragment();
  		FragmentManager fragmentManager = getSupportFragmentManager();
  		FragmentTransaction ft = fragmentManager.beginTransaction();
  		ft.replace(R.id.content_frame, cFragment);
  		ft.commit();
    	
    }else if(position==4){
    	ExceptionsFragment cFragment = new ExceptionsFragment();
  		FragmentManager fragmentManager = getSupportFragmentManager();
  		FragmentTransaction ft = fragmentManager.beginTransaction();
  		ft.replace(R.id.content_frame, cFragment);
  		ft.commit();
    	
    }else if(position==5){
    	
    	TarifFragment cFragment = new TarifFragment();
  		FragmentManager fragmentManager = getSupportFragmentManager();
  		FragmentTransaction ft = fragmentManager.beginTransaction();
  		ft.replace(R.id.content_frame, cFragment);
  		ft.commit();
	  
    }
	
		    }
			// The previously checked item is cleared before the new one is checked, so only one
			// item shows as selected.
			if(toClear >= 0)
			{
				mDrawerList.setItemChecked(toClear, false);
			}
			
			mDrawerList.setItemChecked(position, true);
			
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putString("curr_page",""+position+"");
			editor.commit();

			
		}
		
	}
	
	
	/**
	 * Records "singlesms", which prepereSideMenu maps back to position 0 on restore, and clears
	 * the action bar title.
	 */
	public void showSingleSmsFragment() {
		
		SingleSmsFragment cFragment = new SingleSmsFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
  		FragmentTransaction ft = fragmentManager.beginTransaction();
  		ft.replace(R.id.content_frame, cFragment);
  		ft.commit();
		
  		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString("curr_page","singlesms");
		editor.commit();

  		getSupportActionBar().setTitle("");
		
		
	}
	
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		
		String curr_page = mSettings.getString("curr_page", "").toString();
		
		// The drawer toggle handles the home button first. On "singlesms", "0", "1" and "4" every
		// other item goes straight to the superclass, so the popup only opens on the remaining
		// pages.
		if (mDrawerToggle.onOptionsItemSelected(item)){
			 return true;
		}else if(
				curr_page.equals("singlesms") ||	  
				curr_page.equals("0") ||
				curr_page.equals("1") ||
				curr_page.equals("4")   
			){
			return super.onOptionsItemSelected(item);
			
		}else if (item.getItemId() == R.id.action_search) {
			  Log.d("MENU","Cliced MenuItem is "+item.getItemId());
		}else if (item.getItemId() == R.id.action_settings) {
			  showPopup(R.id.action_settings);
		}
		return super.onOptionsItemSelected(item);
		 }
	
	
	/**
	 * Copies the server's user JSON into the active row: "id" becomes uid and "firstName" becomes
	 * name. JSONObject.get throws JSONException for a missing key, so each key read here must be
	 * present.
	 */
	public static void saveUserAccountdatatoDB(JSONObject jsonObject) throws JSONException   {
		
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("uid", 	jsonObject.get("id").toString() );
		
		updatedValues.put("sms_credits_trial", jsonObject.get("sms_credits_trial").toString() );
		updatedValues.put("phone", jsonObject.get("phone").toString() );		
		updatedValues.put("country", jsonObject.get("country").toString() );
		updatedValues.put("currency", jsonObject.get("currency").toString() );
		updatedValues.put("email", jsonObject.get("email").toString() );
		updatedValues.put("name", jsonObject.get("firstName").toString() );
		
		String email_confirmed = jsonObject.get("email_confirmed").toString();
		String phone_confirmed = jsonObject.get("phone_confirmed").toString();
		
		// confirmed is "0" only when both flags are "0". For example, email_confirmed "0" with
		// phone_confirmed "1" stores "1".
		if(email_confirmed!=null && phone_confirmed!=null){
			if((email_confirmed.equals("0")) && (phone_confirmed.equals("0"))){
				updatedValues.put("confirmed", "0");
			}else{
				updatedValues.put("confirmed", "1");
			}
		}else{
			updatedValues.put("confirmed", "1");
		}
		
		
		 String where="active=1";
		 database.update("users", updatedValues, where, null);
		
		
		
		
	}
	
	
	/**
	 * The stat call is started only when ConnectionDetector reports internet; otherwise an alert
	 * with the no-connection text is shown.
	 */
	public void sendStat() {
		if (ConnectionDetector.isConnectingToInternet()) {
			new sendStatthread().execute();
		}else{
			Utils.showAlert(this, "", getResources().getString(R.string.nointernetconnection) );
		}
	}
	
	/**
	 * Sends the app version to Request.addstat off the UI thread; every failure is printed and
	 * otherwise ignored.
	 */
	private class sendStatthread extends AsyncTask<Void, Integer, Void> {
		String appver="";
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				
			}
	
			@Override
			protected Void doInBackground(Void... params) {
				
				 try {
					 // If the package lookup fails, appver stays "", so "android_" is sent on its
					 // own.
					 appver = Main.this.getPackageManager().getPackageInfo(Main.this.getPackageName(), 0).versionName;
					
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				
				 appver = "android_"+appver;
				 try {
					 Request.addstat(appver);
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
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		}
	

	/**
	 * Updates only the database row for the current account id; the static account map keeps its
	 * old balance until getAccount is called again.
	 */
	public static void updateUserBalance(String balance) {	
		
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("balance", balance);
		 
		String where="id="+account.get("id");
		database.update("users", updatedValues, where, null);
		
	}

	/**
	 * Same pattern as updateUserBalance, for the tarif column.
	 */
	public static void updateUserTarif(String tarif) {	
		
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("tarif", tarif);
		 
		String where="id="+account.get("id");
		database.update("users", updatedValues, where, null);
		
	}
	
	/**
	 * Dialog id 1 is the not-enough-money dialog whose text opens the top-up page when tapped and
	 * whose OK button only closes it; any other id yields an empty dialog from the bare builder.
	 */
	@SuppressWarnings("deprecation")
	public Dialog onCreateDialog( int id){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	if (id==1) {
    	
    	builder.setTitle(getResources().getString(R.string.not_enough_money));
    	final TextView input = new TextView(this);
    	
    	input.setText(getResources().getString(R.string.addfundswhen));
    	 input.setPadding(20, 20, 20, 20);
    	 input.setOnClickListener(new View.OnClickListener() {

    	     @Override
    	     public void onClick(View v) {
    	    	 showFillbalanceUrl();
    	     }
    	 });
    	builder.setView(input);

    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    	}
    	});
    	
    	}
    	;
        return builder.create();
	}
	
	public void showFillbalanceUrl() {
		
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
		
		
		
		// Russian and Ukrainian locales get the "ru" page language; every other locale gets "en".
		String lang = Locale.getDefault().getLanguage();
		String ln = "en";
		if(lang.equals("ru") || lang.equals("uk")){
			ln = "ru";
		}
		
		String url = "https://sms-portal.example/members/login/index?login="+login+"&pass="+passwd+"&l="+ln+"&utm_source=androidapp&utm_medium=mobileapp&utm_campaign=topup&rUrl=%2Fmembers%2Fsms%2Fbilling%2F";
		

		Uri u = Uri.parse(url);

		i.setData(u);

		// ACTION_VIEW hands the URL to whatever app handles it, normally a browser.
		startActivity(i);
		
		
	}
	
	
	
	
	
	@Override
    protected void onResume() {
		// Set by the exit confirmation, so returning to this activity finishes it instead of
		// showing it again; super.onResume is still called.
		if(isclosing){
			finish();
		}
        super.onResume();
    }
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Returns true only on SUCCESS. A user-recoverable error shows the Play Services dialog with
	 * request code 9000; any other error finishes the activity; both return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean ret=true;
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("LOG", "This device is not supported.");
                finish();
            }
			ret=false;
        }
        return ret;
	    }
	
	
	   public boolean onKeyDown( int keyCode, KeyEvent event  )
	     { 
	         boolean res = true;
	         String curr_page = mSettings.getString("curr_page", "");
	         if (keyCode == KeyEvent.KEYCODE_BACK)
	         {
	        	  // Back on the main screen asks for confirmation before closing; back on any
	        	  // other screen returns to the main frame. Both cases return true, so the system
	        	  // never handles this back press.
	        	  if(curr_page.equals("main")){
	                  
                AlertDialog ad = new AlertDialog.Builder(this).create();  
                ad.setCancelable(false); // This blocks the 'BACK' button  
                ad.setMessage(getString(R.string.confirmexitapptext));
                ad.setButton("OK", new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {  
                    	 isclosing=true;
                         finish();
                    }  
                });  
                
                ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {  
                        dialog.dismiss(); 
                    }  
                });  
                
                ad.show();  
	                  
	                  

	              } else {
	                  showmainframe();
	              }
	              res = true;
	         }
	         else if (keyCode == KeyEvent.KEYCODE_MENU) {
	        	 
	        	 
	        	 // The menu key toggles the drawer and is then still passed to the superclass.
	        	 if (mDrawerLayout.isDrawerOpen(mDrawer)) {
			        	 mDrawerLayout.closeDrawer(mDrawer);
			          } else {
			        	  mDrawerLayout.openDrawer(mDrawer);
			          }
	        	 
	        	res = super.onKeyDown(keyCode, event); 
	         }
	         else 
	               res = super.onKeyDown(keyCode, event);


	     return res;
	     }
	
	/**
	 * Returns the Russian name column for ru or uk locales and the English one otherwise, taken
	 * from the last matching row, or "" when the code is not found.
	 */
	public static String getCountryNamebyCode(String code) {
		
		String cname = "";
		
		Map<String, String> clist = new HashMap<String, String>();
		Cursor cursor = database.rawQuery("SELECT * FROM countryes WHERE ctrShortName=? ",
				new String[] { code });
		if (cursor != null && cursor.moveToFirst()) {
			do {
	
				String lang = Locale.getDefault().getLanguage();
				if(lang.equals("ru") || lang.equals("uk")){
					cname =  cursor.getString(cursor.getColumnIndex("ctrRuName"));
				}else{
					cname =  cursor.getString(cursor.getColumnIndex("ctrName"));
				}
	
			} while (cursor.moveToNext());
		}
	
		return cname;
	}
	
	
	
	/**
	 * Matches the name against both the English and Russian columns, so either language's name
	 * resolves to the same short code.
	 */
	public static String getCountryCodebyname(String name) {
		
		String ccode = "";
		
		Map<String, String> clist = new HashMap<String, String>();
		Cursor cursor = database.rawQuery("SELECT * FROM countryes WHERE ctrName=? OR ctrRuName=?",
				new String[] { name,name });
		if (cursor != null && cursor.moveToFirst()) {
			do {
	
				ccode =  cursor.getString(cursor.getColumnIndex("ctrShortName"));
				
			
	
			} while (cursor.moveToNext());
		}
	
		return ccode;
	}
	
	
	
	/**
	 * Looks up the default sender for the current account id; returns "" when no id is loaded or
	 * no default row exists, and the last row when several are flagged.
	 */
	public static String getDefaultSenderName() {
		String sendername = "";
		 String id = account.get("id");
		 
		if(id!=null && id.length()!=0 ){
			 
		 
		Cursor cursor = database.rawQuery("SELECT * FROM sender_names WHERE uid=? AND `default`=1 ",
		new String[] { account.get("id") });
		if (cursor != null && cursor.moveToFirst()) {
		do {
		
		sendername =  cursor.getString(cursor.getColumnIndex("name"));
		
		} while (cursor.moveToNext());
		}
		}else{
			sendername = "";
		}
		
		return sendername;
	}
	
	
	public static ArrayList<String> getCongrTemplatesCategories() {
		ArrayList<String> categories = new ArrayList<String>();
		
		// The bound "1" makes the WHERE clause true for every row, so this returns each distinct
		// category in sorted order.
		Cursor cursor = databaset.rawQuery("SELECT cat FROM message_tpl WHERE ? GROUP BY cat ORDER BY cat",
				new String[] { "1" });
		if (cursor != null && cursor.moveToFirst()) {
			do {
	 
				String category =  cursor.getString(cursor.getColumnIndex("cat"));
				categories.add(category);
				
			
	 
			} while (cursor.moveToNext());
		}
		
		return categories;
		
	}
	

	
	public void updateolddefaultnames() {
		
		ContentValues updatedValues = new ContentValues();
		// default is an SQL keyword, so the column name is quoted with backticks here and in the
		// queries.
		updatedValues.put("`default`", "0");
		String where="uid="+account.get("id");
		database.update("sender_names", updatedValues, where, null);
	}
	
	public void savenewSenderName(String name)   {
		//drop all default names flag
		updateolddefaultnames();
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("uid", account.get("id").toString() );
		updatedValues.put("name", name );
		updatedValues.put("`default`", 1);
		database.insert("sender_names",  null, updatedValues);
		
	}
	
	
	public boolean issenderexists(String name) {
		
		Log.d("LOG", "sender name "+name);
		
		// Matches the name across all users' rows, and any matching row gives true.
		Cursor cursor = database.rawQuery("SELECT * FROM sender_names WHERE name=? ",
		new String[] { name });
		if (cursor != null && cursor.getCount()>0) {
			return true;
		}else{
			return false;
		}
		
	
	}
	
	/** 
	 * set default sender name by name exists in name list 
	 * 
	 * **/
	public void setsendernamedefaultbyname(String name) {
		
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("`default`", "1");
		// Only sets the flag on the named row; the user's other names keep theirs, so calling
		// updateolddefaultnames first leaves a single default.
		String where="uid="+account.get("id")+" AND name=?";
		database.update("sender_names", updatedValues, where, new String[] { name });
	}
	

    
	@Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop so isActive reflects whether this activity is started.
        isActive = true;
    }
     
    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }
    
    
}
