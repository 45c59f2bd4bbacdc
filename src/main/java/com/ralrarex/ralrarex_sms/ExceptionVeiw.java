/*
 * Shows one entry from an exception list of phone numbers and lets the user edit its description
 * or delete it on the server. onCreate reads the entry as a string map from the intent, then
 * prepereInteface fills the views from it. Editing runs inside a support action mode: closing that
 * mode calls finisheditingdescr, which starts editExceptthread when the trimmed text has changed.
 * Deletion goes through a confirmation dialog and delExceptthread. Both tasks set the
 * "isexceptdeleting" preference on success.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Request;
import Classes.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionVeiw extends ActionBarActivity {
	
	/**
	 * Entry shown on this screen, with the keys "id", "phone", "description", "date" and
	 * "candalete". A successful edit updates its "description" value.
	 */
	Map<String,String> exceptionintem;
	TextView exdescript;
	EditText exdescredit;
	public GAutils GAutils;
	public static final String APP_PREFERENCES = "AtomParksettings";
	/**
	 * Preferences file named by APP_PREFERENCES. Used only to store the "isexceptdeleting" flag
	 * after a server call succeeds.
	 */
	SharedPreferences mSettings;
	
	LinearLayout editdescrrow;
	 
	  /**
	   * Action mode shown while the description is being edited. Its destruction is the single
	   * point where an edit is committed.
	   */
	  private ActionMode.Callback mCallback = new ActionMode.Callback() {
		    @Override
		    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		    	mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+getString(R.string.description)+"</font>"));
		    	// Keeps the running mode so the discard entry in showPopup can finish it.
		    	amode = mode;
		    	return false;
		    }
	 
		    @Override
		    public void onDestroyActionMode(ActionMode mode) {
		    	// Fires however the mode ends (back, done, or amode.finish() from discard), so
		    	// every exit path goes through the save check.
		    	finisheditingdescr();
		    	amode = null;
		    }
	 
		    @Override
		    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		        MenuInflater inflater = mode.getMenuInflater();
		        inflater.inflate(R.menu.main, menu);
		        return true;
		    }
	 
		    @Override
		    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		        final int id = item.getItemId();
		        boolean value = false;
		        if(id==R.id.action_settings){
		            // The popup is anchored to the view whose id equals this menu item id.
		            showPopup(id); 
		        }
		        // Always returns false, so the mode treats the click as unhandled.
		        return value;
		    }
		};
		public ActionMode amode;
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, because window features must be set before the content
		// is added. The spinner starts hidden and is shown by the tasks.
		this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_exception);
		 this.setSupportProgressBarIndeterminateVisibility(false);
		 
		 mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 getSupportActionBar().setHomeButtonEnabled(true);
		 getSupportActionBar().setTitle( getString(R.string.exception));
		 getSupportActionBar().setIcon(R.drawable.mainico);
		 
		 if(getResources().getBoolean(R.bool.portrait_only)){
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    }
	

		 

		 // Replaced by the map from the extras. A missing bundle, a null map or an empty map
		 // closes the screen before prepereInteface runs, so later code can assume the map has
		 // entries.
		 exceptionintem = new HashMap<String, String>();
		 Bundle bundle = getIntent().getExtras();
		    if(bundle != null){
		    	exceptionintem = (Map<String, String>) bundle.getSerializable("HashMapexceptionintem");
		    	 Log.i("LOG", "item "+ exceptionintem);
		    	 if(exceptionintem == null || exceptionintem.size()==0){
		    		 finish();
		    		 return;
		    	 }
		    }else{
		    	finish();
		    	return;
		    }
		    
		    prepereInteface();
		    GAutils = new GAutils(this);
		    GAutils.setscreen("Экран Редактирование исключения");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean val = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	        	val = super.onOptionsItemSelected(item);
	            break;
	    }
	    return val;
	}
	
	/**
	 * Fills the screen from exceptionintem. It must run after the map is loaded, and it sets the
	 * fields exdescript, exdescredit and editdescrrow that the editing methods use later.
	 */
	public void prepereInteface(){
		
		TextView phonenumtitle = (TextView)findViewById(R.id.phonenumtitle);
		phonenumtitle.setText(getString(R.string.phoneofexception).toUpperCase());
		
		TextView resontitle = (TextView)findViewById(R.id.resontitle);
		resontitle.setText(getString(R.string.reasonforunsubscribing).toUpperCase());
		
		TextView addedtitle = (TextView)findViewById(R.id.addedtitle);
		addedtitle.setText(getString(R.string.added).toUpperCase());
		
		TextView phonenum = (TextView)findViewById(R.id.phonenum);
		
		String phone = exceptionintem.get("phone");
		phone = Utils.formatPhonenum(phone);
		phonenum.setText(phone);
		
		exdescript = (TextView)findViewById(R.id.exdescript);
		String descr = exceptionintem.get("description");
		// An empty description leaves exdescript with its layout text.
		if(descr.length()>0){
			exdescript.setText(descr);
		}
		
		String exdate = exceptionintem.get("date");
		
		SimpleDateFormat inputformat;
		inputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String strDate =null;
		final GregorianCalendar cal = new GregorianCalendar();
		TimeZone mTimeZone = TimeZone.getDefault();
		// mGMTOffset is not used. TTM is the device offset at the current moment, in minutes and
		// including DST. For example, +3h gives 10800000/1000/60 = 180.
		int mGMTOffset = mTimeZone.getRawOffset();
		int DSTOffset = mTimeZone.getOffset(new Date().getTime());
		int TTM = DSTOffset/1000/60;
		
		try {
			// The stored "yyyy-MM-dd HH:mm:ss" value is parsed in the device zone and printed as
			// "dd.MM.yyyy HH:mm", which drops the seconds. It is then parsed again and shifted by
			// TTM. With TTM = 180, a stored 10:00:00 is shown as 13:00.
			Date date = inputformat.parse(exdate);
			SimpleDateFormat outupformat;
			outupformat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			strDate = outupformat.format(date);
			Date ndate;
			ndate = outupformat.parse(strDate);
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(ndate);
			
			 // The whole offset is added in minutes, so half-hour and 45-minute zones show the
			 // right time.
			 cal1.add(Calendar.MINUTE,TTM);
			 Log.d("LOG", "newdate "+ cal1.getTime().toGMTString());
			strDate = outupformat.format(cal1.getTime());
		} catch (ParseException e) {
			// On a parse failure strDate may still be null, or may hold the formatted time without
			// the shift, and that value is what gets displayed.
			e.printStackTrace();
		}
		
		TextView datestring = (TextView)findViewById(R.id.datestring);
		datestring.setText(strDate);
		
		exdescredit = (EditText)findViewById(R.id.exdescredit);
		exdescredit.setText(descr);
		
		editdescrrow = (LinearLayout)findViewById(R.id.editdescrrow);
		editdescrrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showdescreditor();
			}
		});
		
		Button delbtn = (Button)findViewById(R.id.button1);
		TextView cannotdeletetext = (TextView)findViewById(R.id.textView4);
		
		//candel (1 - не удаляем)
		String candel = exceptionintem.get("candalete");
		// Null, empty or "0" hides the "cannot delete" note and leaves the button enabled. "1"
		// keeps the note and disables the button. Any other value leaves both unchanged.
		if(candel == null || candel.length()==0 || candel.equals("0")) {
			cannotdeletetext.setVisibility(View.GONE);
		} else if(candel.equals("1")){
			delbtn.setEnabled(false);
		}
		
		
	}
	
	/**
	 * Hides the keyboard and swaps back to the read-only row. A request is sent only when the
	 * trimmed text differs from the stored description and a network connection is available.
	 * Otherwise the edit is dropped or an alert is shown.
	 */
	public void finisheditingdescr(){
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(exdescredit.getWindowToken(), 0);

    	editdescrrow.setVisibility(View.VISIBLE);
		exdescredit.setVisibility(View.GONE);
		String newdescr = exdescredit.getText().toString().trim();
		if(!newdescr.equals(exceptionintem.get("description"))){
			if (Main.ConnectionDetector.isConnectingToInternet()){
				new editExceptthread().execute(newdescr);
			} else {
				Utils.showAlert(ExceptionVeiw.this, getString(R.string.errorconnection),getString(R.string.noaccesstonetwork)); 
			}
		}
    }
    
	/**
	 * Swaps the read-only row for the edit box and focuses it before asking for the keyboard.
	 * Before Honeycomb, showSoftInput alone may not open it, so a forced toggle is used there
	 * instead.
	 */
	public void showdescreditor(){
    	editdescrrow.setVisibility(View.GONE);
		exdescredit.setVisibility(View.VISIBLE);
		
		
		exdescredit.requestFocus();
		
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
		} else {
			imm.showSoftInput(exdescredit, InputMethodManager.SHOW_IMPLICIT);
		}
		
		// Starting the mode is what later brings the user back through finisheditingdescr.
		startSupportActionMode(mCallback);
    }
    
	public void showPopup(final int id) {
		View v = findViewById(id);
        PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.discard:
                	// The stored text is restored before finishing the mode. That way
                	// finisheditingdescr finds no change and sends nothing.
                	exdescredit.setText(exceptionintem.get("description"));
                	amode.finish();
                break;

            default:
                break;
        }        
        return true;
    }
            });        
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.discard_in_drop_down_menu, popup.getMenu());
        popup.show();
    }

	  /**
	   * Sends the new description for the entry's id. editresult stays null if any request
	   * exception is caught.
	   */
	  public class editExceptthread extends AsyncTask<String, Integer, Void> {
			JSONObject editresult;
			/**
			 * Holds the sent text so onPostExecute can store it in exceptionintem once the server
			 * accepts it.
			 */
			String newdescr;
			
			@Override
	        protected void onPreExecute() {
				super.onPreExecute();
				setSupportProgressBarIndeterminateVisibility(true);
			}

			@Override
		protected Void doInBackground(final String... params) {
				 newdescr = null;
				if(params.length>0){
					newdescr = params[0];
				}
				try {
					editresult = Request.editExceptions(exceptionintem.get("id"),newdescr);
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
	        protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
				
			}

		@Override
	        protected void onPostExecute(Void result){
			super.onPostExecute(result);
			try {
				setSupportProgressBarIndeterminateVisibility(false);
				// A null or empty reply is reported as a connection error.
				if(editresult != null && editresult.length()>0 ){
			        renderresultdata(editresult,"editExceptions");
				}else{
			        Utils.showAlert(ExceptionVeiw.this,getResources().getString(R.string.connectionerror),getResources().getString(R.string.checkinternetconnection)); 
			    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public void renderresultdata(JSONObject jsonObject,String method) throws JSONException{
			Log.d("LOG", "editExceptions jsonObject: "+ jsonObject);
			
			if(method.equals("editExceptions")){
				String error ="";
				// A reply without an "error" key throws here. The exception is caught, error stays
				// "", and the reply is treated as a success.
				try {  error = jsonObject.get("error").toString(); Log.d("LOG", "error: "+ error); } catch (JSONException e) { e.printStackTrace(); }
				if(error.length()>0 ){
					Log.d("LOG", "error: "+ error);
					Utils.showAlert(ExceptionVeiw.this,getResources().getString(R.string.connectionerror),getResources().getString(R.string.checkinternetconnection)); 
				}else{
					Utils.showToast(getString(R.string.saved), ExceptionVeiw.this);
					// The map and label are updated only after "result" is read as a JSONObject.
					// If that read throws, onPostExecute catches it after the toast has already
					// been shown.
					JSONObject result = (JSONObject) jsonObject.get("result");
					Log.d("LOG", "result: "+ result);
					exceptionintem.put("description", newdescr);
					exdescript.setText(newdescr);
					// The list reloads on return, so it shows the new reason.
					SharedPreferences.Editor editor = mSettings.edit();
					editor.putString("isexceptdeleting", "1");
					editor.commit();
				}
			}
		}
	}
	  
	  public void delexeptionclick(final View view){
		  deleteexceptions();
		 }
	  
	  /**
	   * Shows a confirmation dialog that cannot be dismissed by tapping outside it. The delete
	   * task starts only from OK, and only when a connection is available.
	   */
	  public void deleteexceptions(){
		  
		  final AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setCancelable(false);
			
			ad.setTitle(getString(R.string.deletingexception));
			ad.setMessage(getString(R.string.confirmdeleteexception));
		
			ad.setButton("OK",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
				dialog.dismiss();  
					if (Main.ConnectionDetector.isConnectingToInternet()){
						new delExceptthread().execute();
					} else {
						Utils.showAlert(ExceptionVeiw.this, getString(R.string.errorconnection),getString(R.string.noaccesstonetwork)); 
					}
			     }
			});
			ad.setButton2(getString(R.string.cancel),new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					dialog.dismiss();
					
			       }
			});
			
			ad.show();
	 }
	  
	  /**
	   * Deletes the entry by its id. The two empty strings fill the other arguments of
	   * Request.delPhoneFromExceptions.
	   */
	  public class delExceptthread extends AsyncTask<Void, Integer, Void> {
			JSONObject delexceptresult;
			
			@Override
		    protected void onPreExecute() {
				super.onPreExecute();
				setSupportProgressBarIndeterminateVisibility(true);
			}

			@Override
		protected Void doInBackground(final Void... urls)   {
				
				try {
					delexceptresult = Request.delPhoneFromExceptions("","",exceptionintem.get("id"));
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
	        protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
				
			}

		@Override
	        protected void onPostExecute(Void result){
			super.onPostExecute(result);
			 try {
				 setSupportProgressBarIndeterminateVisibility(false);
				 if(delexceptresult != null && delexceptresult.length()>0 ){
			            renderresultdata(delexceptresult,"delAddressbook");
				 }else{
			            Utils.showAlert(ExceptionVeiw.this,getResources().getString(R.string.connectionerror),getResources().getString(R.string.checkinternetconnection)); 
				 }
			    
			 } catch (JSONException e) {
				 e.printStackTrace();
			 }
		}
		
		public void renderresultdata(JSONObject jsonObject,String method) throws JSONException{
			Log.d("LOG", "jsonObject: "+ jsonObject);
			if(method.equals("delAddressbook")){
				String error ="";
				try {  error = jsonObject.get("error").toString(); Log.d("LOG", "error: "+ error); } catch (JSONException e) { e.printStackTrace(); }
				// A server-reported error is only logged here, with no alert, and the screen stays
				// open.
				if(error.length()>0 ){
					Log.d("LOG", "error: "+ error);
				}else{
					JSONObject result = (JSONObject) jsonObject.get("result");
					Log.d("LOG", "result: "+ result);
					SharedPreferences.Editor editor = mSettings.edit();
					editor.putString("isexceptdeleting", "1");
		            editor.commit();
					// The screen closes only after the flag is committed, so the list can see it
					// when it regains focus.
					finish();
				}
			}
		}
	}
}
