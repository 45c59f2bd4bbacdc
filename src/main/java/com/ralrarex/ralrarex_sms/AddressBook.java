/*
 * Shows one address book handed in as a map of string fields, and lets the user rename it, edit
 * its description, open its recipient and exception phone lists, add recipients, import from
 * Google, start an SMS campaign or delete it. The map ab is the shared state: prepereinterface
 * fills the views from it, and the AsyncTask inner classes read its id and write server results
 * back into it on the main thread. Child screens report back through the APP_PREFERENCES file
 * rather than through intents. onActivityResult reads those keys, may start a background task, and
 * then clears them. Every server call follows the same path: check connectivity, show the spinner
 * in onPreExecute, call Request in doInBackground, and handle the JSON in onPostExecute and
 * renderresultdata.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Request;
import Classes.Utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBook extends ActionBarActivity {
	
	/**
	 * Request codes for the child screens; onActivityResult tells their results apart by them.
	 */
	protected static final int VIEW_DESCR_EDITOR = 100;
	/**
	 * Both the recipient row and the exception row use this code, so onActivityResult treats their
	 * results the same way.
	 */
	protected static final int VIEW_NUMBERS = 200;
	protected static final int RECIPIANTS_WINDOW_REQUEST = 300;
	protected static final int RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST = 999;
    
    /**
     * Keys in use are "id", "name", "description", "phone", "exceptions" and "date". "phone" and
     * "exceptions" hold counts as decimal strings, which createsmscampainbybook parses as ints.
     */
    Map<String,String> ab;
    TextView bookdescription;
    TextView recipcount;
    TextView exceptcount;
    /**
     * Acts as a mailbox with the child screens. They leave keys such as "abdescription",
     * "deletenumbers", "recipiants_type" and "phones" here; this activity reads and then resets
     * them.
     */
    SharedPreferences mSettings;
    /**
     * Read for "mEmail" to decide whether Google import is offered, and written with the chosen
     * book when a campaign is started.
     */
    SharedPreferences mSettingsmain;
    public static final String APP_PREFERENCES = "AtomParksettingsAB";
    public static final String APP_PREFERENCES2 = "AtomParksettings";
    public GAutils GAutils;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // A window feature must be requested before setContentView adds content. The background
        // tasks then toggle this spinner.
        this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
        setContentView(R.layout.activity_address_book);
        this.setSupportProgressBarIndeterminateVisibility(false);
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        mSettingsmain = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);
       
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.mainico);
        ab= new HashMap<String, String>();
        Bundle b = getIntent().getExtras();
        if(b!=null) {
    		// The map must be non-empty. A missing extra makes getSerializable return null, and a
    		// null or empty map closes the screen.
    		ab = (Map<String, String>) b.getSerializable("HashMapadressbook");
    		Log.i("LOG", "item "+ab);
    		if(ab!=null&& ab.size()!=0){
    			getSupportActionBar().setTitle(ab.get("name"));
    		}else{
    			// finish() does not stop onCreate, so the return keeps prepereinterface from
    			// reading a null map.
    			finish();
    			return;
    		}
    	}else{
    		finish();
    		return;
    	}
        // This needs ab already set, because every row and label is filled from it.
        prepereinterface();
        
        GAutils = new GAutils(this);
        GAutils.setscreen("Экран Редактирование адр. книги");
        
        if (getResources().getBoolean(R.bool.portrait_only)) {
  	      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  	    }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen. Settings opens the popup anchored to that action view and still
		// passes the item to super.
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home : 
		        finish();
		      
		        result = true;
		break;
		case R.id.action_settings :
			showPopup(R.id.action_settings);
			result = super.onOptionsItemSelected(item);
		break;
		default : {
			result = super.onOptionsItemSelected(item);
		}
		}
		return result;
	}
	
	public void showPopup(int viewid) {
		// The popup is anchored to the view with this id, so that view must be on screen in the
		// action bar.
		View menuItemView = findViewById(viewid);
		PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), menuItemView);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only the rename item has an action; any other item is still reported as handled
				// by returning true.
				switch (item.getItemId()) {
				    case R.id.changetitle:
				    	showChangetitleForm();
				    break;
				}
				return true;
			}
		});
		popup.getMenuInflater().inflate(R.menu.drop_down_ab_page,  popup.getMenu());
		popup.show();
	}
	
	/**
	 * Builds a dialog whose single-line field is prefilled with the current name. The keyboard is
	 * forced open on show and hidden again by either button.
	 */
	public void showChangetitleForm(){
		 AlertDialog ad = new AlertDialog.Builder(this).create();  
		 ad.setTitle(getResources().getString(R.string.changetemplatetitle));
		 LinearLayout layout = new LinearLayout(this);
		 LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
    			LinearLayout.LayoutParams.WRAP_CONTENT);
    	 layout.setOrientation(LinearLayout.VERTICAL);
    	 layout.setLayoutParams ( parms );
    	 layout.setGravity(Gravity.CLIP_VERTICAL);
    	 layout.setPadding(2,2,2,2);
		 final EditText et = new EditText(this);
		 et.setText(ab.get("name"));
		 layout.addView(et, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
    			   android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		 et.requestFocus();
  		 et.setMaxLines(1);
		 et.setHint(getString(R.string.passwordplaceholder));
		 ad.setView(layout);
		 ad.setButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) { 
					String title =  et.getText().toString().trim();
					// A blank or whitespace-only title is ignored. A non-blank one is put into ab
					// and the title bar before the server answers; a refusal puts the old one back.
					if(title.length()>0){
						String oldname = ab.get("name");
						ab.put("name", title);
						getSupportActionBar().setTitle(ab.get("name"));
						// The current description is resent as the first parameter, so only the
						// name changes. The old name is the second, for rollback. Renaming "A" to
						// "B" sends "B"; if the reply carries an error, the name and title revert
						// to "A".
						new editdescrAbthread().execute(new String[]{ab.get("description"), oldname});
					}
					
					// The keyboard is hidden whether or not the title was accepted.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			        dialog.dismiss();
			        return; 
			    } 
		 }); 
		 ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
			    public void onClick(DialogInterface dialog, int which) { 
			    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			        dialog.dismiss(); 
			        return; 
			    } 
			}); 
		 ad.show();
		 et.requestFocus();
    	 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	 // SHOW_FORCED keeps the keyboard up until one of the button handlers hides it.
    	 imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
    
    @SuppressLint("SimpleDateFormat")
    @SuppressWarnings("deprecation")
	public void prepereinterface(){
    	LinearLayout descrrow = (LinearLayout) findViewById(R.id.descrrow);
    	LinearLayout reciprow = (LinearLayout) findViewById(R.id.reciprow);
    	LinearLayout exceptrow = (LinearLayout) findViewById(R.id.exceptrow);
    	LinearLayout addreciprow = (LinearLayout) findViewById(R.id.addreciprow);
    	LinearLayout sendbookrow = (LinearLayout) findViewById(R.id.sendbookrow);
    	LinearLayout delbookrow = (LinearLayout) findViewById(R.id.delbookrow);
    	bookdescription = (TextView) findViewById(R.id.bookdescription);
    	recipcount = (TextView) findViewById(R.id.recipcount);
    	exceptcount = (TextView) findViewById(R.id.exceptcount);
    	TextView createdate = (TextView) findViewById(R.id.createdate);
    	String descr = ab.get("description");
    	// With no description, the layout's default text is kept.
    	if(descr!=null&&descr.length()>0){
    		bookdescription.setText(descr);
    	}
    	recipcount.setText(ab.get("phone"));
    	exceptcount.setText(ab.get("exceptions"));
    	
    	// The server's "date" field is expected in this pattern; a ParseException leaves strDate
    	// null, so the label is set to null.
    	SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date date =null;
        String strDate = null;
        TimeZone mTimeZone = TimeZone.getDefault();                             
        
        // Offset in minutes for the current moment, not for the creation date. A zone three hours
        // ahead gives 10800000 ms / 1000 / 60 = 180.
        int timezone_offset = mTimeZone.getOffset(new Date().getTime()) / 1000 / 60;
        try {
            date = inputformat.parse(ab.get("date"));
            SimpleDateFormat outupformat;
            outupformat = new SimpleDateFormat("dd.MM.yyyy");
            strDate = outupformat.format(date);
            
            // The shift starts from the server's time of day, so the local day comes out.
            Calendar utcCalendar = Calendar.getInstance();
            utcCalendar.setTime(date);
            
            // shift by the local timezone offset in whole hours
            int hours = (timezone_offset/60);

            utcCalendar.add(Calendar.HOUR, hours);
            // The shift can change the shown day: a stored time of 22:30 plus 3 hours is formatted
            // as the next day.
            strDate = outupformat.format(utcCalendar.getTime());
           
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
    	createdate.setText(strDate);
    	
    	// The editor gets the current description in its extras. Its result comes back through
    	// mSettings "abdescription", not through the intent.
    	descrrow.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    		Intent intent = new Intent(AddressBook.this, AddressbookTexteditor.class);
	    		Bundle extras = new Bundle();
				extras.putString("abdescription", ab.get("description"));
				intent.putExtras(extras);
				startActivityForResult(intent,VIEW_DESCR_EDITOR);
    		}
    	});
    	// Both phone-list rows open ABPhonesList for the same book id; "abphonestype" selects
    	// recipients or exceptions.
    	reciprow.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(AddressBook.this, ABPhonesList.class);
	    		Bundle extras = new Bundle();
				extras.putString("abid", ab.get("id"));
				extras.putString("abphonestype", "recipiants");
				intent.putExtras(extras);
				startActivityForResult(intent,VIEW_NUMBERS);
    		}
    	});
    	exceptrow.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(AddressBook.this, ABPhonesList.class);
	    		Bundle extras = new Bundle();
				extras.putString("abid", ab.get("id"));
				extras.putString("abphonestype", "exceptions");
				intent.putExtras(extras);
				startActivityForResult(intent, VIEW_NUMBERS);
    		}
    	});
    	addreciprow.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(AddressBook.this, AddressBookRecipiants.class);
    			// commit() writes synchronously, so "rtype" is stored before the child starts.
    			// onActivityResult resets it afterwards.
    			SharedPreferences.Editor meditor = mSettings.edit();
    			meditor.putString("rtype", "abook");
    			meditor.commit();
    			startActivityForResult(intent, RECIPIANTS_WINDOW_REQUEST);
    		}
    	});
    	sendbookrow.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			createsmscampainbybook();
    		}
    	});
    	delbookrow.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			deleteAdressbook();
    		}
    	});
    	LinearLayout importformgooglerow = (LinearLayout) findViewById(R.id.importformgooglerow);
    	 // The Google import row works only when the main preferences hold a non-empty "mEmail";
    	 // otherwise it is hidden.
    	 if(mSettingsmain.getString("mEmail", "").length()>0){
	    	importformgooglerow.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			Intent intent = new Intent(AddressBook.this, ImportGmailContactsActivity.class);
	    			startActivityForResult(intent, RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST);
	    		}
	    	});
    	 }else importformgooglerow.setVisibility(View.GONE);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are read from mSettings; resultCode and data are not used, so these branches run
        // however the child closed.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==VIEW_DESCR_EDITOR){
        	String abdescription = mSettings.getString("abdescription", "");
        	Log.d("LOG:", "abdescription "+abdescription);
        	// An unchanged description returns here, before the keys are reset below, so that
        	// value stays stored until the next result.
        	if(abdescription.equals(ab.get("description"))){
        		return;
        	}
        	if (Main.ConnectionDetector.isConnectingToInternet()) {
				// Only one parameter is passed, so the task's oldname stays null and no title
				// rollback happens.
				new editdescrAbthread().execute(new String[]{abdescription});
			}
			else {
				Utils.showAlert(this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
			}
        }else if(requestCode==VIEW_NUMBERS){
        	String deleteok = mSettings.getString("deletenumbers", "");
        	// The phone list writes "1" here after deleting numbers; refetching the book updates
        	// both counts.
        	if(deleteok.equals("1")){
        		getCurrentAb();
        	}
        }else if(requestCode==RECIPIANTS_WINDOW_REQUEST){
        	// Both the recipients screen and Google import leave their phones in mSettings, so one
        	// method handles both.
        	checkRecipiants();
        }else if(requestCode==RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST){
        	checkRecipiants();
        }
        // Resetting the mailbox keys keeps a stale value from being acted on when a later child
        // screen returns.
        SharedPreferences.Editor meditor = mSettings.edit();
	    meditor.putString("abdescription", "");
	    meditor.putString("deletenumbers", "");
	    meditor.putString("rtype", "");
	    meditor.commit();
    }
    
    /**
     * Refreshes the two counts from the server through getAbthread, or shows a network alert when
     * offline.
     */
    public void getCurrentAb(){
    	getAbthread addrbooks;
    	if (Main.ConnectionDetector.isConnectingToInternet()) {
    		addrbooks = new getAbthread();
    		addrbooks.execute();
    	}else {
    		Utils.showAlert(this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
    	}
    }
    
    /**
     * Needs both a non-empty "recipiants_type" and a "phones" string. "111,222" splits into two
     * numbers; an empty string splits into no entries, so nothing is sent.
     */
    public void checkRecipiants(){
    	String recipiants_type = mSettings.getString("recipiants_type", "");
	    if(recipiants_type==null||recipiants_type.length()==0)
	    	return;
	    String serialized = mSettings.getString("phones", null);
	    if(serialized==null)
	    	return;
		List<String> list = Arrays.asList(TextUtils.split(serialized, ","));
		if(list.size()>0){
			Log.d("LOG", "recipiants "+list);
			addrecipiantsthread addrecn;
			
			if (Main.ConnectionDetector.isConnectingToInternet()) {
	    		addrecn = new addrecipiantsthread();
	    		// The task's onPreExecute resets "recipiants_type" and "phones", so the same
	    		// numbers are not sent again on a later return.
	    		addrecn.execute(list);
			}else {
				Utils.showAlert(this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
			}
		}
    }
    /**
     * Shows a confirmation that cannot be dismissed by back or by tapping outside; OK starts
     * delAbthread if the network is available.
     */
    public void deleteAdressbook(){
    	AlertDialog ad = new AlertDialog.Builder(this).create();  
    	 ad.setCancelable(false);
    	 ad.setTitle(getString(R.string.deletingaddrbook));
    	 ad.setMessage(getString(R.string.confirmdeladdrbook));
    	 ad.setButton("OK", new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int which) { 
    		    	delAbthread delbook;
    		    	if (Main.ConnectionDetector.isConnectingToInternet()) {
    		    		delbook = new delAbthread();
    		    		delbook.execute();
    				}
    				else {
    					Utils.showAlert(AddressBook.this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
    				}
		        	dialog.dismiss();
		        	return; 
    		    } 
    	 }); 
    	 ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
    		    public void onClick(DialogInterface dialog, int which) { 
    		        dialog.dismiss(); 
    		        return; 
    		    } 
    		}); 
    	 ad.show();	
    }
    
    public void createsmscampainbybook(){
    	this.setSupportProgressBarIndeterminateVisibility(true);
    	String phones = ab.get("phone");
    	String excepts = ab.get("exceptions");
    	// Recipients minus exceptions, for example "120" and "20" give 100. Both strings must
    	// parse as ints, or Integer.parseInt throws NumberFormatException.
    	int count = Integer.parseInt(phones)-Integer.parseInt(excepts);
    	if(count>0){
	    	// Main reads the chosen book from these main-preference keys. This screen is closed
	    	// once Main is started.
	    	Editor editor = mSettingsmain.edit();
		    editor.putString("recipiants_type", "addrbook");
		    editor.putString("address_book", ab.get("id"));
		    editor.putString("address_book_name", ab.get("name"));
		    editor.putString("recipiants_count", ""+count);
		    editor.putString("curr_page", "0");
		    editor.commit();
		    Intent mainpage = new Intent(this, Main.class);
		    startActivity(mainpage);
		    finish();
    	}else{
    		Utils.showAlert(AddressBook.this,"",getString(R.string.norealrecipiants));
    	}
    }
    
    /**
     * Sends the phones picked in a child screen to the server for this book, then refreshes the
     * counts on success.
     */
    private class addrecipiantsthread  extends AsyncTask<List<String>, Integer, Void>{
    	JSONObject addphonesresult;
    	
    	@Override
        protected void onPreExecute(){
    		super.onPreExecute();
    		// The mailbox keys are reset on the main thread before the request starts.
    		Editor editor = mSettings.edit();
    		editor.putString("recipiants_type", "");
    	    editor.putString("phones", "");
    	    editor.putString("recipiants_count", "");
    	    editor.commit();
    		setSupportProgressBarIndeterminateVisibility(true);
        }
    	
    	protected Void doInBackground(List<String>... str) {
    		List<String> arrphones = null;
    		if(str.length>0){
    			arrphones = str[0];
    		}
    		if(arrphones!=null && arrphones.size()>0){
	    		// Each phone is wrapped in its own one-element list: ["111","222"] becomes
	    		// [["111"],["222"]].
	    		ArrayList<ArrayList> putedphones = new ArrayList<ArrayList>();
	    		for(int i=0;i<arrphones.size();i++){
	    			ArrayList<String> phones = new ArrayList<String>();
	    			String phone = arrphones.get(i);
	    			phones.add(phone);
	    			putedphones.add(phones);
	    		}
	    		
	    		if(putedphones.size()>0){
	        		Log.d("LOG", "putedphones "+putedphones);
	        		try {
	    				// Any exception is only logged and leaves addphonesresult null, which
	    				// onPostExecute reports as a connection error.
	    				addphonesresult = Request.addPhonesToAddressBook(ab.get("id"), putedphones);
	    			} catch (ClientProtocolException e) {
	    				e.printStackTrace();
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    		}
    		}
    		return null;
    	}
    	 
       	protected void onProgressUpdate(Integer... progress) {
           	super.onProgressUpdate(progress);
           
       	}
       	 
       	protected void onPostExecute(Void v) {
    	    super.onPostExecute(v);
    	    try {
	    	    if(addphonesresult!=null){
	    	    	// A non-null but empty reply only turns the spinner off.
	    	    	if(addphonesresult.length()>0){
	    	    		renderresultdata(addphonesresult, "addPhonesToAddressBook");
	    	    	}
	    	    }else{
	    	    	Utils.showAlert(AddressBook.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
	    	    }
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}	    	
    	    setSupportProgressBarIndeterminateVisibility(false);
       	}
       	
    	public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
    		// The "saved" toast appears before the reply is checked for an error.
    		Utils.showToast(getString(R.string.saved), AddressBook.this);
	   	 		
   	 		if(method.equals("addPhonesToAddressBook")){
   	 			String error = "";
   	 			try{
    	 			// A reply without "error" throws here; the exception is caught and error stays
    	 			// "", so the reply counts as success. The other render methods use the same
    	 			// rule.
    	 			error = jsonObject.get("error").toString();
		   	 	}catch(JSONException e) {
	 				e.printStackTrace();
	 			}
   	 			if(error.length()>0){
   	 				Utils.showAlert(AddressBook.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
   	 			}else{
   	 				// A missing "result" throws JSONException, which is caught in onPostExecute. A
   	 				// value that is not a JSON object fails the cast instead.
   	 				JSONObject result = (JSONObject) jsonObject.get("result");

	   	 			if(result.length()>0){
	   	 				Log.d("LOG:", "result: "+result);
	   	 				// Only a non-empty result starts a refetch of the counts.
	   	 				getCurrentAb();
	   	 			}
   	 			}
   	 		}	
    	}
    }
    
    /**
     * Deletes the book by id. On an error-free reply it records the deletion and closes the
     * screen.
     */
    public class delAbthread extends AsyncTask<Void, Integer, Void>{
    	JSONObject delbooksresult;
    	
    	@Override
        protected void onPreExecute(){
    		super.onPreExecute();
    		setSupportProgressBarIndeterminateVisibility(true);
        }
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		String id = ab.get("id");
    		try {
    			delbooksresult = Request.delAddressbook(id);
    		} catch (ClientProtocolException e) {
    			e.printStackTrace();
    		} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		return null;
    	}
    	 
       	protected void onProgressUpdate(Integer... progress) {
           	super.onProgressUpdate(progress);
       	}
       	 
       	protected void onPostExecute(Void v) {
    	    super.onPostExecute(v);
    	    try {
    	    	setSupportProgressBarIndeterminateVisibility(false);
    	    	// A null reply (request failed) or an empty one both show the connection alert.
    	    	if(delbooksresult!=null && delbooksresult.length()>0){
		    	    renderresultdata(delbooksresult,"delAddressbook");
    	    	}else{
	    	    	Utils.showAlert(AddressBook.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
	    	    }
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
    	}
    	 
    	public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
    		Log.d("LOG", "jsonObject: "+jsonObject);
    		if(method.equals("delAddressbook")){
    			String error = "";
    			try{
	    			error = jsonObject.get("error").toString();
		   	 	}catch(JSONException e) {
	 				e.printStackTrace();
	 			}
    			if(error.length()<=0){
	    			Utils.showToast(getString(R.string.saved), AddressBook.this);
	    	 		JSONObject result = (JSONObject) jsonObject.get("result");
	    	 		Log.d("LOG", "result: "+result);
	    	 		Editor editor = mSettings.edit();
	    			// A deletion flag is written to mSettings before finish() closes the screen.
	    			editor.putString("isbookdeleting", "1");
	    			editor.commit();
	    			finish();
    			}
	    	}
    	}
    }
    
    /**
     * Fetches this book by id and copies its current recipient and exception counts into ab and
     * the two labels.
     */
    public class getAbthread extends AsyncTask<Void, Integer, Void>{
    	JSONObject getbooksresult;
    	
    	@Override
        protected void onPreExecute(){
    		super.onPreExecute();
    		setSupportProgressBarIndeterminateVisibility(true);
        }
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		try {
    			getbooksresult = Request.getAddressbook(ab.get("id"),"","");
    		} catch (ClientProtocolException e) {
    			e.printStackTrace();
    		} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		return null;
    	}
    	 
       	protected void onProgressUpdate(Integer... progress) {
           	super.onProgressUpdate(progress);
       	}
       	 
       	protected void onPostExecute(Void v) {
    	    super.onPostExecute(v);
    	    try {
    	    	setSupportProgressBarIndeterminateVisibility(false);
    	    	if(getbooksresult!=null && getbooksresult.length()>0){
	    	    	renderresultdata(getbooksresult,"getAddressbook");
    	    	}else{
	    	    	Utils.showAlert(AddressBook.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
	    	    }
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
    	}
    	 
    	public void renderresultdata(JSONObject jsonObject,String method) throws JSONException {
    		if(method.equals("getAddressbook")){
    			String error = "";
    	 		try{
    	 			error = jsonObject.get("error").toString();
	    	 	}catch(JSONException e) {
	 				e.printStackTrace();
	 			}
    			if(error.length()>0){
    				Log.d("LOG", "error: "+error);
    			}else{
    		 		// A missing "result" throws JSONException, which is caught in onPostExecute.
    		 		JSONObject result = (JSONObject) jsonObject.get("result");

    	 	    	Log.d("LOG", "getAddressbookres: "+result);
	    	    	if(result.length()>0){
	    	    		String exeptions = result.getString("exceptions");
	    	    		String phones = result.getString("phones");
	    	    		if(exeptions!=null&&phones!=null){
		    	    		ab.put("exceptions",exeptions);
		    	    		// The server's "phones" is stored under "phone", the key that
		    	    		// prepereinterface and createsmscampainbybook read.
		    	    		ab.put("phone",phones);
		    	    		recipcount.setText(ab.get("phone"));
		    	    		exceptcount.setText(exeptions);
	    	    		}
    	    		}
    			}
    	 	}
    	}
    }
    
    /**
     * Serves both rename and description edits: the name always comes from ab, and the description
     * from the first parameter.
     */
    public class editdescrAbthread extends AsyncTask<String, Integer, Void>{
    	JSONObject editbooksresult;
    	String newdescr;
    	String oldname;
    	
    	@Override
        protected void onPreExecute(){
    		super.onPreExecute();
    		setSupportProgressBarIndeterminateVisibility(true);
        }
    	
    	@Override
    	protected Void doInBackground(String... params) {
    		// Fields set in doInBackground are visible in onPostExecute, because AsyncTask orders
    		// the two calls.
    		newdescr = "";
    		if(params.length > 0) {
    			newdescr = params[0];
    		}
    		// A rename also passes the name to put back if the server refuses it.
    		if(params.length > 1) {
    			oldname = params[1];
    		}
    		
    		
    		try {
    			editbooksresult = Request.editAddressbook(ab.get("id"), ab.get("name"), newdescr);
    		} catch (ClientProtocolException e) {
    			e.printStackTrace();
    		} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		return null;
    	}
    	 
       	protected void onProgressUpdate(Integer... progress) {
           	super.onProgressUpdate(progress);
       	}
       	 
       	protected void onPostExecute(Void v) {
    	    super.onPostExecute(v);
    	    try {
    	    	setSupportProgressBarIndeterminateVisibility(false);
    	    	if(editbooksresult!=null && editbooksresult.length()>0){
		    	    renderresultdata(editbooksresult,"editAddressbook");
    	    	}else{
	    	    	Utils.showAlert(AddressBook.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
	    	    }
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
    	}
    	 
    	public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
    		if(method.equals("editAddressbook")){
    			String error = "";
    	 		try{
	    			error = jsonObject.get("error").toString();
		   	 	}catch(JSONException e) {
	 				e.printStackTrace();
	 			}
    			if(error.length()>0){
    				// oldname is set only by the rename dialog, so a failed description edit
    				// leaves the title alone.
    				if(oldname!=null){
    					ab.put("name", oldname);
    					getSupportActionBar().setTitle(oldname);
    				}
    				Utils.showAlert(AddressBook.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
    			}else{
    				Utils.showToast(getString(R.string.saved), AddressBook.this);
	    	 		JSONObject result = (JSONObject) jsonObject.get("result");
	    	 		
	    	 		// The description is stored only after an error-free reply. A rename already
	    	 		// changed ab's name before the request.
	    	 		ab.put("description",newdescr);
	    	 		Log.d("LOG", "ab "+ab);
	    	 		bookdescription.setText(newdescr);
	    	 		Log.d("LOG", "abdescription "+newdescr);
	    	 		Editor meditor = mSettings.edit();
	    	  	 	// Resets the editor's mailbox key, so a later return from the editor starts
	    	  	 	// from an empty value.
	    	  	 	meditor.putString("abdescription", "");
	    	 	    meditor.commit();
    	 		}
    		}
    	}
    }

}
