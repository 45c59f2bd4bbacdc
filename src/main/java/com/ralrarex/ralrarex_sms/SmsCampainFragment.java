/*
 * Drives a screen for composing and sending a bulk SMS campaign from a campaign name, a sender
 * name, a message text, a recipient set and an optional send time. Text, recipients and send time
 * are edited in separate activities; on return, onActivityResult re-reads Main.mSettings into the
 * labels, and checktextfields enables sending only when all four values are non-blank. Pressing
 * send checks the sender name and the account's balance or trial credits. Then getCostthread asks
 * Request for a price, or two channel prices when the account country is RU, and a confirmation
 * dialog offers the matching choices. The chosen channel goes to SendSMSthread, which creates the
 * campaign from an address book or a phone list and, on success, may ask about push notifications
 * before Main switches fragment.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Notifications;
import Classes.Request;
import Classes.Utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the action bar's list navigation so the drop-down built in prepereSpinner can switch
 * to the single-message screen. Message text, recipients and send time are read from
 * Main.mSettings rather than held in fields, so values written by the editor activities reach this
 * fragment through preferences.
 */
public class SmsCampainFragment extends Fragment implements ActionBar.OnNavigationListener{
	 	GoogleCloudMessaging gcm;
	    AtomicInteger msgId = new AtomicInteger();
	    String regid;
	    public Notifications Notifications;
	    
	    /**
	     * Request codes for the three editor activities; onActivityResult picks which label to
	     * refresh by comparing against them, so each must stay distinct.
	     */
	    static final int PICK_DATETIME_REQUEST = 100;
	    protected static final int RECIPIANTS_WINDOW_REQUEST = 300;
	    protected static final int TEXT_WINDOW_REQUEST = 200;
	    Context context;
	    ActionBar ab;
	    /**
	     * Static, so the root view from the latest onCreateView is shared by every instance;
	     * prepereInterface and showPopup look up children through it.
	     */
	    static View v;
	    
	    /**
	     * Replaced with Main.getAccount() in onCreateView; the send, confirmation and analytics
	     * paths read its balance, tarif, sms_credits_trial, country and email entries by key.
	     */
	    static Map<String, String> account = new HashMap<String, String>();
	    static JsonHelper jsonhelper = new JsonHelper();
	    Button sendbtn;
	    TextView textsmstv;
	    TextView recipiantstv;
	    TextView senddatestr;
	    LinearLayout statrow;
	    TextView stattext;
	    EditText campainname;
	    EditText sendername;
	    /**
	     * Set from the price response in getCostthread. The indirect-channel button overwrites the
	     * price with the second quote, and sendEcommerce skips the transaction while either field
	     * is still null.
	     */
	    String delivary_currency = null;
	    String delivary_price = null;
	    public GAutils GAutils;
	    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
		private static final int DIALOG_LOGIN = 1;
		/**
		 * Set when the sender field gains focus and cleared on every loss of focus, so the
		 * name-rules alert only follows a focus gain that this listener saw.
		 */
		boolean starteditsender = false;
	    
	    @SuppressWarnings("deprecation")
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	    	// context and account must be set first: prepereSpinner and prepereInterface both use
	    	// context, and the send checks read account.
	    	context = getActivity();
	    	account = Main.getAccount();
	    	v = inflater.inflate(R.layout.activity_smscampain, container, false);
	    	setHasOptionsMenu(true);
	    	prepereSpinner();
		    // Binds every view field; the calls after it read textsmstv, recipiantstv, senddatestr
		    // and sendbtn, so it must run before them.
		    prepereInterface();
		    ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		    // Runs before chekSmsText fills textsmstv from preferences, so the counter first
		    // reflects whatever textsmstv holds now; chekSmsText recounts afterwards.
		    showStatsmstext();
		    // Each refresh reads Main.mSettings, so values left by an earlier visit reappear;
		    // checktextfields runs last because it depends on the labels filled here.
		    checkRecipiants();
		    setsendeddate();
		    chekSmsText();
		    checktextfields();
		    // Created after the views; the success dialog and askUserForNotify use Notifications,
		    // and SendSMSthread and sendEcommerce use GAutils, so neither may be used before this
		    // point.
		    Notifications = new Notifications(context);
		    GAutils = new GAutils(context);
		    // Reports a fixed screen label through GAutils.
		    GAutils.setscreen("Экран Массовой SMS кампании");
	        return v;
	    }
	    
	    
	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    	// Adds the menu whose settings item opens the clean-up popup from
	    	// onOptionsItemSelected.
	    	inflater.inflate(R.menu.smsmenu, menu);
		}
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	// Only the settings item is handled here; every item, handled or not, is still passed
	    	// on to the superclass.
	    	if(item.getItemId() == R.id.action_settings){
	    		showPopup(R.id.action_settings);
	    	}
	    	return super.onOptionsItemSelected(item);
	    }
	   
	   
	  
	    public void showPopup(int item) {
	        // Searches from the window's root rather than this fragment's layout, because the
	        // anchor is an action bar item view that sits outside v.
	        View menuItemView = v.getRootView().findViewById(item);
	       
	        // Uses the action bar's themed context so the popup takes the action bar's styling.
	        PopupMenu popupMenu = new PopupMenu(
	        		((ActionBarActivity)getActivity()).getSupportActionBar().getThemedContext(), 
	        		menuItemView);

	        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        	public boolean onMenuItemClick(MenuItem item) {
	        		switch (item.getItemId()) {
	        		// Resets the campaign: Utils.clearSendingTmpData handles the temporary sending
	        		// data, the sender field and the saved sname and cname are emptied, then Main
	        		// shows fragment 0.
	        		case R.id.clean:
	        			Utils.clearSendingTmpData(context);
	        			sendername.setText("");
	        			SharedPreferences.Editor meditor = Main.mSettings.edit();
	                	meditor.putString("sname", "");
	                	meditor.putString("cname", "");
	                	// commit writes synchronously, so the emptied names are stored before the
	                	// fragment is switched.
	                	meditor.commit();
	        			((Main) getActivity()).showFragment(0, true);
	        			break;
					}
	                return true;
	            }
	        });
	        popupMenu.getMenuInflater().inflate(R.menu.drop_down_sms_clean, popupMenu.getMenu());
	        popupMenu.show();
  }
	    
	    @Override
	    public boolean onNavigationItemSelected(int pos, long arg1) {
	    	// Position 0 is this screen, so only position 1 acts; returning false reports the
	    	// event as not handled.
	    	if(pos == 1){
		    	((Main) getActivity()).showSingleSmsFragment();
		    }
	    	return false;
	    }
	    
	    public void prepereSpinner() {
	        // Puts the action bar into list navigation; without it the adapter set below has no
	        // drop-down to fill.
	        ab = ((ActionBarActivity)context).getSupportActionBar();
	        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	        // Order matters: index 0 must be this screen and index 1 the single-message screen,
	        // matching onNavigationItemSelected.
	        String[] screens = {context.getResources().getString(R.string.smscampain), context.getResources().getString(R.string.singlesmsmessage)};
	        ArrayAdapter<String> sp_adapter = new ArrayAdapter<String>(context, R.layout.menu_drop_down_list_item, screens);
	        // API levels above 10 use the platform single-choice row; level 10 and below use the
	        // app's own checked layout.
	        if (Build.VERSION.SDK_INT > 10) {
	        	sp_adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
			}else{
				sp_adapter.setDropDownViewResource(R.layout.simple_list_item_checked);
			}
	        ab.setListNavigationCallbacks(sp_adapter, this);
	        // Marks index 0 so the drop-down shows this screen as current.
	        ab.setSelectedNavigationItem(0);
	     }
	    
	    @Override
	    public void onSaveInstanceState(Bundle extra){
	    	// Stores the sender and campaign names in Main.mSettings rather than the Bundle;
	    	// prepereInterface reads them back from there.
	    	super.onSaveInstanceState(extra);
	    	SharedPreferences.Editor meditor = Main.mSettings.edit();
        	meditor.putString("sname", sendername.getText().toString());
        	meditor.putString("cname", campainname.getText().toString());
        	meditor.commit();
	    }
	    
	    
	    /**
	     * Same save as onSaveInstanceState, so the names are kept even when the fragment is paused
	     * without saving instance state.
	     */
	    public void onPause(){
	        super.onPause();
	        SharedPreferences.Editor meditor = Main.mSettings.edit();
        	meditor.putString("sname", sendername.getText().toString());
        	meditor.putString("cname", campainname.getText().toString());
        	meditor.commit();
	    }
	    
	    @SuppressLint("ClickableViewAccessibility")
		public void prepereInterface() {
	    	sendbtn = (Button) v.findViewById(R.id.sendbutton);
	    	campainname = (EditText) v.findViewById(R.id.campainname);
	    	sendername = (EditText) v.findViewById(R.id.sendername);
	    	// Restores the names saved by onPause or onSaveInstanceState, falling back to empty
	    	// text on a first visit.
	    	String sname = Main.mSettings.getString("sname", "");
	    	String cname = Main.mSettings.getString("cname", "");
	    	Log.d("LOG", "sname "+sname);
	    	if(sname!=null){
	    		sendername.setText(sname);
	    	}
	    	Log.d("LOG", "sname "+sname);
	    	if(cname!=null){
	    		campainname.setText(cname);
	    	}
	    	
	    	recipiantstv = (TextView) v.findViewById(R.id.recipiants);
	    	textsmstv = (TextView) v.findViewById(R.id.textsms);
	    	senddatestr = (TextView) v.findViewById(R.id.senddatestr);
	    	stattext = (TextView) v.findViewById(R.id.stattext);
	    	statrow = (LinearLayout) v.findViewById(R.id.statrow);
	    	setsendeddate();
	    	// The default sender name only fills an empty field, so a restored name is kept over
	    	// the default.
	    	String defaultsendername = Main.getDefaultSenderName();
	    	if(defaultsendername.length() > 0 && sendername.getText().toString().length() == 0){
	    		sendername.setText(defaultsendername);
	    	}
	    	// The handler runs sendMassSms, which repeats the non-blank checks of checktextfields
	    	// before anything else.
	    	sendbtn.setOnClickListener(new View.OnClickListener() {
	    	    public void onClick(View v) {
	    	    	sendMassSms();
	    	    }
	    	});
	    	// Starts half transparent; checktextfields switches between alpha 128 and 255 together
	    	// with the enabled state.
	    	sendbtn.getBackground().setAlpha(128);
	    	
	    	// Each edit of the campaign name re-evaluates whether the send button may be enabled.
	    	campainname.addTextChangedListener(new TextWatcher() { 
		           
		         public void afterTextChanged(Editable arg0) { 
		        	 checktextfields();
		         } 
		          
		         public void beforeTextChanged(CharSequence s, int start, 
		           int count, int after) { 
		         } 
		          
		         public void onTextChanged(CharSequence s, int start, 
		           int before, int count) { 
		         } 
		     }); 
	    	
	    	
	    	// Validates the sender name when the field loses focus, and only for non-blank trimmed
	    	// text; blank names are left to the send-time checks.
	    	sendername.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			    @Override
			    public void onFocusChange(View v, boolean hasFocus) {
			        if (hasFocus) {
			        	starteditsender = true;
			        } else {
			        	if(starteditsender){
			        		String sender = sendername.getText().toString().trim();
			        		if(sender.length() > 0 && !Utils.validateSenderName(sender)){
				        		Utils.showAlert(context, "", context.getString(R.string.sendernameruls));
				        	}
			        	}
			        	// Reset after every loss of focus so the next alert needs a fresh focus
			        	// gain.
			        	starteditsender = false;
			        }
			    }
			});
	    	
	    	
	    	// Each edit of the sender name re-evaluates whether the send button may be enabled.
	    	sendername.addTextChangedListener(new TextWatcher() { 
		           
		         public void afterTextChanged(Editable arg0) { 
		        	 checktextfields();
		         } 
		          
		         public void beforeTextChanged(CharSequence s, int start, 
		           int count, int after) { 
		         } 
		          
		         public void onTextChanged(CharSequence s, int start, 
		           int before, int count) { 
		         } 
		     }); 
	    	
	    	// Default campaign name built from today's date in yyyy-MM-dd; set on every view
	    	// creation after the restore above, so it replaces the restored campaign name.
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(new Date());
	    	campainname.setText("Sent From App "+date);
	    	LinearLayout chosetimerow = (LinearLayout) v.findViewById(R.id.chosetimerow);
	    	// Opens the date-time picker. onActivityResult ignores the returned Intent and
	    	// re-reads sendeddate from Main.mSettings.
	    	chosetimerow.setOnClickListener(new View.OnClickListener() {  
		        public void onClick(View v) {  
		        	InputMethodManager m;
			          m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			          // toggleSoftInput flips the keyboard's current state rather than only hiding
			          // it.
			          m.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); 
		        	startActivityForResult(new Intent(getActivity(), DataPickerActivity.class), PICK_DATETIME_REQUEST);
		        }  
		    }); 
	    	
	    	LinearLayout textsmsrow = (LinearLayout) v.findViewById(R.id.textsmsrow);
	    	// Opens the text editor with editortype set to mass; on return chekSmsText reloads the
	    	// text from the smstext preference.
	    	textsmsrow.setOnClickListener(new View.OnClickListener() {  
		        public void onClick(View v) { 
		        	InputMethodManager m;
			          m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			          m.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); 
		        	Intent myIntent = new Intent(getActivity(), TextEditorActivity.class);
					Bundle extras = new Bundle();
		            extras.putString("editortype", "mass");
		            myIntent.putExtras(extras);
					startActivityForResult(myIntent, TEXT_WINDOW_REQUEST);
		        }  
		    }); 
	    	
	    	final LinearLayout recipiantsrow = (LinearLayout) v.findViewById(R.id.recipiantsrow);
	    	// Recipient selection goes through ShowRecipiantsthread, which marks rtype and starts
	    	// the Recipiants activity with RECIPIANTS_WINDOW_REQUEST.
	    	recipiantsrow.setOnClickListener(new View.OnClickListener() {  
		        public void onClick(View v) { 
		        	recipiantsrow.requestFocus();
		        	InputMethodManager m;
			          m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			          m.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		        	ShowRecipiantsthread showrecipiantsthread = new ShowRecipiantsthread();
		        	showrecipiantsthread.execute();
		        }  
		    }); 
	    }
	    
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	// Runs for every result code, including a cancelled editor, so the label is refreshed
	    	// from preferences whether or not anything was saved.
	    	Log.d("LOG:", "requestCode " + requestCode);
	        if (requestCode == PICK_DATETIME_REQUEST) {
	        	setsendeddate();
	        }else if(requestCode == TEXT_WINDOW_REQUEST){
	        	chekSmsText();
	        }else if(requestCode == RECIPIANTS_WINDOW_REQUEST){
	        	checkRecipiants();
	        }
	        // Re-evaluated after any request, since any one of the labels may have changed.
	        checktextfields();
	        // Clears rtype, which ShowRecipiantsthread sets to sms before opening Recipiants,
	        // after every returning activity.
	        SharedPreferences.Editor meditor = Main.mSettings.edit();
        	meditor.putString("rtype", "");
        	meditor.commit();
	    }
	    
	    public void chekSmsText(){
	    	String textsms = Main.mSettings.getString("smstext", "");
	    	// Both branches leave textsmstv holding the stored text, empty when none was saved;
	    	// showStatsmstext then recounts for it.
	    	if(textsms.length() > 0){
	    		textsmstv.setText(textsms);
	    	}else{
	    		textsmstv.setText("");
	    	}
	    	showStatsmstext();
	    }
	    
	    /**
	     * recipiantstv doubles as the "recipients chosen" flag: checktextfields and sendMassSms
	     * treat its empty text as none, so every branch that hides the label also empties it.
	     */
	    public void checkRecipiants(){
	    	String recipiants_type = Main.mSettings.getString("recipiants_type", "");
	    	//addrbook phones inputphones
	    	Log.d("LOG", "recipiants_type "+recipiants_type);
	    	if(recipiants_type == null || recipiants_type.length() == 0){
	    		recipiantstv.setVisibility(View.GONE);
	    		recipiantstv.setText("");;
	    	}else{
	    		// Address-book recipients are shown as name (count) from stored strings; the count
	    		// is not recomputed here.
	    		if(recipiants_type.equals("addrbook")){
		    		String addrbookid = Main.mSettings.getString("address_book", "");
		    		String address_book_name = Main.mSettings.getString("address_book_name", "");
		    		String recipiants_count = Main.mSettings.getString("recipiants_count", "");
		    		Log.d("LOG", "recipiants_count "+recipiants_count);
		    		recipiantstv.setText(address_book_name+" ("+recipiants_count+")");
		    		// The saved toast appears on every refresh with recipients set, including the
		    		// one run from onCreateView.
		    		Utils.showToast(getString(R.string.saved), context);
		    		recipiantstv.setVisibility(View.VISIBLE);
		    	}else{
		    		String serialized = Main.mSettings.getString("phones", null);
		    		if(serialized != null){
		    			// TextUtils.split returns an empty array for an empty string, so a stored
		    			// empty value reaches the size-0 branch. For example "a,b,c" gives 3,
		    			// shown as 3, the recipients text and the ending Utils.getEndofword2 picks
		    			// for 3.
		    			List<String> list = Arrays.asList(TextUtils.split(serialized, ","));
		    			if(list.size()>0){
		    				String word = Utils.getEndofword2(list.size(), context);
		    				recipiantstv.setText(list.size()+" "+context.getString(R.string.recipiantstemp)+word);
		    				Utils.showToast(getString(R.string.saved), context);
		    				recipiantstv.setVisibility(View.VISIBLE);
		    			}else{
		    				recipiantstv.setText("");
		    				recipiantstv.setVisibility(View.GONE);
		    			}
		    		}else{
		    			recipiantstv.setText("");
		    			recipiantstv.setVisibility(View.GONE);
		    		}
		    		Log.d("LOG", "serialized "+serialized);
		    	}
	    	}
	    	
	    }
	    
	    @SuppressLint("SimpleDateFormat")
		public void setsendeddate(){
	    	// A stored 0 means send immediately. A time already past is written back as 0, so
	    	// later reads, including SendSMSthread, also treat it as immediate.
	    	long senddatemillis = Main.mSettings.getLong("sendeddate", 0);
	    	if(senddatemillis > 0){
	    		Date currdate =  new Date(); 
	    		Date sendDate = new Date(senddatemillis);
	    		if (currdate.after(sendDate)) {
	    			SharedPreferences.Editor editor = Main.mSettings.edit();
		        	editor.putLong("sendeddate", 0);
		        	editor.commit();
		        	senddatestr.setText(context.getResources().getString(R.string.instantly));
				}else{
					// Day, month token, year and time; for example day 07 of month 03 at 09:05
					// first formats as "07 _03", the four-digit year, then ", 09:05", before the
					// token is replaced.
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd _MM yyyy, HH:mm");
		    		String datetime = dateFormat.format(sendDate);
		    		// mm uses the default locale so it matches the digits dateFormat wrote into
		    		// datetime; the replace only finds the token when both use the same digits.
		    		SimpleDateFormat dateFormatm = new SimpleDateFormat("MM");
		    		String mm = dateFormatm.format(sendDate);
		    		// The pattern keeps "_MM" as literal text plus month digits, for example
		    		// "_03". That token, in Latin digits, names a string resource and is replaced by
		    		// its text. So string resources named _01 through _12 must exist, or getString
		    		// receives 0 and throws.
		    		int strId = this.getResources().getIdentifier("_"+new SimpleDateFormat("MM", Locale.US).format(sendDate), "string", context.getPackageName());
		    		String month = getString(strId);
		    		datetime = datetime.replace("_"+mm, month);
		    		senddatestr.setText(context.getResources().getString(R.string.send) +" "+datetime);
		    		Utils.showToast(getString(R.string.saved), context);
				}
	    	}else{
	    		senddatestr.setText(context.getResources().getString(R.string.instantly));
	    	}
	    }
	    
	    public void checktextfields(){
	    	String campain = campainname.getText().toString();
	    	String sender = sendername.getText().toString();
	    	String recipiants = recipiantstv.getText().toString();
	    	String textsms = textsmstv.getText().toString();
	    	// All four values must be non-blank after trimming. Recipients and text come from the
	    	// labels, so they count as set only when checkRecipiants and chekSmsText wrote
	    	// non-empty text.
	    	if(campain.trim().length() > 0 && sender.trim().length() > 0 && recipiants.trim().length() > 0 && textsms.trim().length() > 0){
	    		sendbtn.getBackground().setAlpha(255);
	    		sendbtn.setEnabled(true);
	    	}else{
	    		sendbtn.getBackground().setAlpha(128);
	    		sendbtn.setEnabled(false);
	    	}
	    	
	    }
	    
	    public void showStatsmstext(){
	    	String textsms = textsmstv.getText().toString();
	    	int linecount = Utils.countLines(textsms);
	    	int textlong = textsms.length();
	    	// linecount becomes the number of line breaks, one less than the line count
	    	// Utils.countLines reports.
	    	linecount = linecount-1;
	    	// For one or more breaks the net is length plus breaks: +2 per break, then -1 per
	    	// break. For "Hello\nWorld", length 11, if countLines reports 2, clearlen = 11 + 2 - 1
	    	// = 12. At 0 or fewer breaks the subtraction is skipped.
	    	int clearlen = textlong+(linecount*2); 
	    	if(linecount > 0){
	    		clearlen = clearlen - linecount;
	    	}
	    	int smscount = 0;
	    	// One message holds 160 characters and each part of a split message 153; text that
	    	// Utils.iskirilic flags switches these to 70 and 67.
	    	int maxsmscount = 160;
	    	int morethenonemax = 153;
	    	if(clearlen > 0){
	    		if (Utils.iskirilic(textsms)){
	        		maxsmscount = 70;
	        		morethenonemax = 67;
	        	}
	        	// The count first assumes single-message size and is recomputed with the smaller
	        	// part size only at 2 or more. For example 310 Latin characters give ceil(310/160)
	        	// = 2, then ceil(310/153) = 3; 140 Cyrillic give ceil(140/70) = 2, then
	        	// ceil(140/67) = 3.
	        	smscount = (int) (Math.ceil((float) clearlen / maxsmscount));
	        	Log.d("LOG", "totalsmscount "+smscount);
	        	if(smscount >= 2){
	        		smscount = (int) (Math.ceil((float) clearlen / morethenonemax));
	        	}
	        	String word = Utils.getEndofword1(clearlen, context);
	        	String stattextstr = clearlen+" "+context.getResources().getString(R.string.simbols)+word+", "+smscount+" SMS";
	        	stattext.setText(stattextstr);
	        	statrow.setVisibility(View.VISIBLE);
	    	}else{
	    		statrow.setVisibility(View.GONE);
	    	}
	    }
	    
	    /**
	     * With any value blank it returns without a message; checktextfields keeps the button
	     * disabled in that state.
	     */
	    public void sendMassSms(){
	    	String campain = campainname.getText().toString();
	    	String sender = sendername.getText().toString();
	    	String recipiants = recipiantstv.getText().toString();
	    	String textsms = textsmstv.getText().toString();
	    	if(campain.trim().length() > 0 && sender.trim().length() > 0 && recipiants.trim().length() > 0 && textsms.trim().length() > 0){
	    		if(Utils.validateSenderName(sender)){
	    			// Missing balance or tarif entries show the connection-error alert instead of
	    			// checking permission to send.
	    			if(account.get("balance") != null && account.get("tarif") != null){
	    				boolean canusersendpaidsms = Utils.canusersendPaidsms(account.get("balance"), account.get("tarif"));
	    				// Without paid access, a positive sms_credits_trial still allows a price
	    				// check; otherwise Main shows its DIALOG_LOGIN dialog. The trial value
	    				// must be a decimal integer string, or Integer.parseInt throws
	    				// NumberFormatException.
	    				if(!canusersendpaidsms){
	    					String smstrial = account.get("sms_credits_trial");
	    					if(smstrial != null && Integer.parseInt(smstrial)>0){
	    						checkCostofDelivery();
	    					}else{
	    						((Main) getActivity()).showDialog(DIALOG_LOGIN);
	    					}
	    				}else{
	    					checkCostofDelivery();
	    				}
	    			}else{
	    				Utils.showAlert(context, "", context.getString(R.string.errorconnection));
	    			}
	    		}else{
	    			Utils.showAlert(context, "", context.getString(R.string.sendernameruls));
	    		}
	    	}
	    }
	    
	    /**
	     * Shows the action bar progress spinner while it runs; the Recipiants activity is started
	     * from doInBackground and its result arrives in onActivityResult under
	     * RECIPIANTS_WINDOW_REQUEST.
	     */
	    private class ShowRecipiantsthread extends AsyncTask<Void, Integer, Void> {
	    	 
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			}
		    @Override
		    protected Void doInBackground(Void... params) {
		    	
		    	final Intent myIntent = new Intent(getActivity(), Recipiants.class);
				SharedPreferences.Editor meditor = Main.mSettings.edit();
				// Marks rtype as sms before Recipiants opens; onActivityResult clears it again.
				meditor.putString("rtype", "sms");
				meditor.commit();
				startActivityForResult(myIntent, RECIPIANTS_WINDOW_REQUEST);
				  
		        return null;
		    }
		 
		    protected void onProgressUpdate(Integer... progress) {
		        super.onProgressUpdate(progress);
		    }
		 
		    protected void onPostExecute(Void result) {
		        super.onPostExecute(result);
		        ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		    }
	    }
	    
	    public void checkCostofDelivery(){
	    // The price check only starts with a connection; otherwise the no-internet alert is shown
	    // and the flow stops.
	    boolean realconnection = Main.ConnectionDetector.isConnectingToInternet();
	    	if (realconnection){
	    		Log.d("LOG", "check cost start");
	    		getCostthread costthread = new getCostthread();
				costthread.execute();
			}else{
				Log.d("LOG", "realy not internet");
				Utils.showAlert(context, "", getResources().getString(R.string.nointernetconnection));
			}
	    }
	    
	    /**
	     * currency is a string-resource name resolved through getIdentifier; an unknown name gives
	     * id 0, and getString then throws Resources.NotFoundException.
	     */
	    public void showConfirmSendDialogconfirmchannel(String currency, final String price, final String pricevia2, String phones){
	    	int strId = this.getResources().getIdentifier(currency, "string", context.getPackageName());
			String zname = getString(strId);
	    	 final AlertDialog ad=new AlertDialog.Builder(context).create();
	    	 ad.setCancelable(false);
	    	 // When phones is null no dialog is built or shown.
	    	 if(phones != null){
	    	   String message ="";
	    	   boolean canusersendpaidsms = Utils.canusersendPaidsms(account.get("balance"), account.get("tarif"));
	    	   // Trial-only accounts get one start button that sends with an empty channel; the
	    	   // message stays empty when there are no trial credits either.
	    	   if(!canusersendpaidsms){
	    		   String smstrial = account.get("sms_credits_trial");
    					if(smstrial != null && Integer.parseInt(smstrial)>0){
    						message = context.getResources().getString(R.string.testsmssendingtexttitle);
    					}
	    		   ad.setMessage(message);
	    		   ad.setButton(context.getResources().getString(R.string.begindelivery), new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int which) {
		            			dialog.dismiss();
		            			confirmSendSms("");
		            		}
		            	} );
		           	ad.setButton2(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int which) {
		            			dialog.dismiss();
		            		}
		            	} );
	    	   }else{
	    		    // Both quotes are rounded to 2 places by Utils.round; phones must parse as an
	    		    // integer for the ending word.
	    		    String price1 = Utils.round(price, 2);
	    		    String price2 = Utils.round(pricevia2, 2);
	    		    String word = Utils.getEndofword1(Integer.parseInt(phones), context);
	    		    message = context.getResources().getString(R.string.smsdeliverywillsentto)+" "+phones+" "+getString(R.string.phonenumbers)+" "+context.getResources().getString(R.string.nomer)+word+". \n";
	    		    message = message+context.getResources().getString(R.string.costofsending);
	    		    // The symbols $, £ and € go before the amount; any other currency text follows
	    		    // it.
	    		    if(zname.equals("$") || zname.equals("£") || zname.equals("€")){
	    		    	message = message + " "+getString(R.string.direct_connection)+" "+zname+" "+price1+" "+getString(R.string.indirect_connection)+" "+zname+" "+price2;
	    		    }else{
	    		    	message = message + " "+getString(R.string.direct_connection)+" "+price1+" "+zname+". "+getString(R.string.indirect_connection)+" "+price2+" "+zname+".";
	    		    }
	    		   
	    		    ad.setMessage(message);
	    		    // The neutral button sends through channel 2 at the first quote. The negative
	    		    // button first replaces delivary_price with the second quote, then sends
	    		    // through channel 3, so sendEcommerce records the price the user chose.
	    		    ad.setButton3(context.getResources().getString(R.string.begindelivery)+" "+getString(R.string.via)+" "+getString(R.string.direct_connection), new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int which) {
		            			dialog.dismiss();
		            			confirmSendSms("2");
		            		}
		            	} );
	            	ad.setButton2(context.getResources().getString(R.string.begindelivery)+" "+getString(R.string.via)+" "+getString(R.string.indirect_connection), new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which) {
	            			dialog.dismiss();
	            			delivary_price = pricevia2;
	            			confirmSendSms("3");
	            		}
	            	} );
	            	ad.setButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which) {
	            			dialog.dismiss();
	            		}
	            	} );
	    	   }
            	ad.show();
	    	}
	    }
	    
	  /**
	   * Single-price confirmation, used for non-RU accounts and for RU accounts whose two quotes
	   * match; its start button sends with an empty channel.
	   */
	  public void showConfirmSendDialog(String currency, String price, String phones){
		  int strId = this.getResources().getIdentifier(currency, "string", context.getPackageName());
		  String zname = getString(strId);
		  final AlertDialog ad=new AlertDialog.Builder(context).create();
	      ad.setCancelable(false);
		  if(phones != null){
	    	   String message ="";
	    	   boolean canusersendpaidsms = Utils.canusersendPaidsms(account.get("balance"), account.get("tarif"));
	    	   if(!canusersendpaidsms){
	    		    String smstrial = account.get("sms_credits_trial");
					if(smstrial != null && Integer.parseInt(smstrial)>0){
						message = context.getResources().getString(R.string.testsmssendingtexttitle);
					}
	    	   }else{
	    		   // Paid accounts get the text Utils.generateConfirmSendString builds from the
	    		   // phone count, price and currency text; phones must parse as an integer.
	    		   message = Utils.generateConfirmSendString(Integer.parseInt(phones), price, zname, context);
	    	   }
	    	   ad.setMessage(message);
	    	   ad.setButton(context.getResources().getString(R.string.begindelivery), new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which) {
	            			dialog.dismiss();
	            			confirmSendSms("");
	            		}
	            	} );
	           	ad.setButton2(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which) {
	            			dialog.dismiss();
	            		}
	            	} );
	    	   
	    	   ad.show();
	    	}
	  }
	    
	    /**
	     * chanel reaches Request unchanged: empty from the single-price dialog, 2 or 3 from the RU
	     * channel choice.
	     */
	    public void confirmSendSms(String chanel){
	    	boolean realconnection = Main.ConnectionDetector.isConnectingToInternet();
	    	if (realconnection){
		    	SendSMSthread SendSMSthread = new SendSMSthread();
				SendSMSthread.execute(chanel);
			}else{
				Utils.showAlert(context, "", getResources().getString(R.string.nointernetconnection));
			}
	    }
	    
	    /**
	     * Posts the campaign off the main thread and keeps the parsed response in sendsmsresult
	     * for onPostExecute.
	     */
	    private class SendSMSthread extends AsyncTask<String, Integer, Void> {
	    	
			JSONObject sendsmsresult;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			}
			
			@Override
		    protected Void doInBackground(String... params) {
			    // Calling execute with no arguments leaves the channel empty.
			    String chanel = "";
				if(params.length>0){
					chanel =params[0]; 
				}
		    	String campain = campainname.getText().toString();
		    	String sender = sendername.getText().toString();
		    	String recipiants = recipiantstv.getText().toString();
		    	String textsms = textsmstv.getText().toString();
		    	// Empty datetime means immediate sending. Otherwise the stored epoch millis are
		    	// formatted in UTC as yyyy-MM-dd HH:mm:ss, so the sent time does not depend on the
		    	// phone's time zone.
		    	String datetime = "";
		    	long senddatemillis = Main.mSettings.getLong("sendeddate", 0);
		    	if(senddatemillis > 0){
		    		Date sendDate = new Date(senddatemillis);
		    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		    		datetime = dateFormat.format(sendDate);
		    	}
		    	String recipiants_count = Main.mSettings.getString("recipiants_count", "");
		    	// The analytics value is the stored count, which must parse as a long; an empty
		    	// count skips the event.
		    	if(recipiants_count.length() > 0){
		    		GAutils.sendEvent("Отправка SMS кампании", "button_press", Long.parseLong(recipiants_count));
		    	}
		    	try {
		    		String recipiants_type = Main.mSettings.getString("recipiants_type", "");
		    		// Address-book campaigns send the stored book id with the UTC time and
		    		// channel; the remaining arguments are fixed values.
		    		if(recipiants_type.equals("addrbook")){
		    			String addrbookid = Main.mSettings.getString("address_book", "");
		    			sendsmsresult = Request.createCampaign(campain, sender, textsms, addrbookid, datetime, "", "", "0","", "", chanel, "");
				    }else if(recipiants_type.equals("phones") || recipiants_type.equals("inputphones")){
				    	String serialized = Main.mSettings.getString("phones", null);
			    		if(serialized != null){
			    			List<String> list = Arrays.asList(TextUtils.split(serialized, ","));
			    			// Each phone is wrapped in its own one-element list, so putedphones
			    			// holds one list per recipient; for example "a,b" becomes [[a], [b]].
			    			ArrayList<ArrayList> putedphones = new ArrayList<ArrayList>();
			    			for(int i=0; i<list.size(); i++) {
			    				ArrayList<String> phones = new ArrayList<String>();
			    				String phone = list.get(i);
			    				phones.add(phone);
			    				putedphones.add(phones);
			    			}
			    			// An empty list sends nothing and leaves sendsmsresult null.
			    			if(putedphones.size()>0){
			    				sendsmsresult = Request.sendsmsgroup(campain, sender, textsms, putedphones, datetime, "0", chanel,"");
			    			}
			    		}
					}
		    	} catch (ClientProtocolException e) {
						// Network and JSON failures are only printed, leaving sendsmsresult null
						// so onPostExecute reports a connection error; a recipients type outside
						// the three handled ones also leaves it null.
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
		    protected void onPostExecute(Void result) {
		        super.onPostExecute(result);
		        // Skips all UI work, including hiding the progress spinner, once the fragment is
		        // no longer attached to an activity.
		        if (isAdded()) {
			        try {
			        	if(sendsmsresult != null){
		        			Log.d("LOG", "sendsmsresult "+sendsmsresult);
			        		// A non-null but empty JSON object shows nothing.
			        		if(sendsmsresult.length() > 0){
			        			renderresultdata(sendsmsresult, "createCampaign");
			        		}
		        		}else{
		        			Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
		        		}
					} catch (JSONException e) {
					
						e.printStackTrace();
					}
			        
			        ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		        }
		    }
			
	  
			/**
			 * A response with no error key throws inside get; the catch leaves error empty, which
			 * is read as success.
			 */
			public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
				if(method.equals("createCampaign")){
					String error = "";
    				try {
    			        error = jsonObject.get("error").toString();
    			    } catch (JSONException e) {
    					e.printStackTrace();
    				}
    				if(error.length() > 0){
    				  if(error.equals("no_good_recipients")){
	    				  Utils.showAlert(context, "", getResources().getString(R.string.norealrecipiants));
	    			  }else{
	    				  Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
	    			  }
    				}else{
						   // result must be a JSON object with a positive integer id; anything
						   // else shows no dialog.
						   JSONObject innerObject = (JSONObject) jsonObject.get("result");
						   if(innerObject.length() > 0){
							   String sendcampignid = innerObject.getString("id");
							   if(sendcampignid.length()>0 && Integer.parseInt(sendcampignid)>0){
								   String deliveredmessage = context.getResources().getString(R.string.delivercreated1);
								   long senddatemillis = Main.mSettings.getLong("sendeddate", 0);
								   // A scheduled send (sendeddate above 0) shows the second
								   // created message instead of the first.
								   if(senddatemillis>0){
									 deliveredmessage = context.getResources().getString(R.string.delivercreated2);
								   }
								   final AlertDialog ad=new AlertDialog.Builder(context).create();
								   ad.setCancelable(false);
								   ad.setMessage(deliveredmessage);
					        	   ad.setButton("OK", new DialogInterface.OnClickListener() {
					            		public void onClick(DialogInterface dialog, int which) {
					            			// Saves the sender name and clears the temporary
					            			// sending data, then chooses navigation: with a
					            			// registration id Main shows fragment 2; with an empty
					            			// one the notification question is asked only when
					            			// Play services are available, and otherwise no
					            			// navigation happens here.
					            			saveSenderName();
					            			Utils.clearSendingTmpData(context);  
											regid = Notifications.getRegistrationId();
							        		Utils.getuserNotifistatus(context, account.get("email"));
									        Log.d("LOG", "DEVICE REG ID: "+regid);
									        if (regid.isEmpty()) {
									            if (checkPlayServices()) {
									                gcm = GoogleCloudMessaging.getInstance(context);
									                askUserForNotify();
									            }
									        }else{
									        	((Main) getActivity()).showFragment(2, true);
									        }
					            		}
					            	} );
					    	   ad.show();
							   }
						   }
    				}
				}
			}
		}
	    
	    
	    /**
	     * Returns true only on SUCCESS; a user-recoverable error also shows the Play services
	     * resolution dialog, still returning false.
	     */
	    private boolean checkPlayServices() {
	        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	        if (resultCode != ConnectionResult.SUCCESS) {
	            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            	GooglePlayServicesUtil.getErrorDialog(
	                        resultCode,
	                        getActivity(),
	                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
	            }
	            return false;
	        }
	        return true;
	    }
	    
	    
	    /**
	     * Not cancelable, so one button must be pressed. Both record the answer with the account
	     * email through Utils.setUserNotifistatus and move Main to fragment 2; Yes starts
	     * background registration and No stores "1" through Notifications.storeRegistrationId.
	     */
	    public void askUserForNotify(){
		  	 final AlertDialog ad=new AlertDialog.Builder(context).create();
		  	 ad.setCancelable(false);
	  		 ad.setMessage(getString(R.string.askgettingnotifimessage));
	  		 	ad.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which) {
	            			Notifications.registerInBackground();
		  					Utils.setUserNotifistatus(context, "1", account.get("email"));
		  					((Main) getActivity()).showFragment(2, true);
	            		}
	            	} );
	            	
	            	ad.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which) {
	            			Notifications.storeRegistrationId(context, "1");
			  				Utils.setUserNotifistatus(context, "0", account.get("email"));
			  				((Main) getActivity()).showFragment(2, true);
	            		}
	            	} );
	    	   ad.show();
	  	}
	    
	    /**
	     * An existing name becomes the default through Main's two helpers, called in this order; a
	     * new name is handed to savenewSenderName instead.
	     */
	    public void saveSenderName(){
	    	if(sendername != null){
	    		String sender = sendername.getText().toString();
		    	if(sender != null && sender.length() > 0){
			    	boolean isexist = ((Main) getActivity()).issenderexists(sender);
			    	if(isexist){
			    		((Main) getActivity()).updateolddefaultnames();
			    		((Main) getActivity()).setsendernamedefaultbyname(sender);
			    	}else{
			    		((Main) getActivity()).savenewSenderName(sender);
			    	}
			    }
	    	}
	    }
	    
	    
	    /**
	     * Trial sends log an event valued at the stored recipient count, which must parse as a
	     * long; paid sends log a transaction only after a price check has set both delivary
	     * fields.
	     */
	    public void sendEcommerce(){
	    	String recipiants_count = Main.mSettings.getString("recipiants_count", "");
	    	boolean canusersendpaidsms = Utils.canusersendPaidsms(account.get("balance"), account.get("tarif"));
	    	if(!canusersendpaidsms){
	    		  String smstrial = account.get("sms_credits_trial");
				  if(smstrial != null && Integer.parseInt(smstrial)>0){
					  GAutils.sendEvent("Отправка бесплатных смс", "button_press", Long.parseLong(recipiants_count));
				  }
	    	}else{
	    		if(delivary_currency != null && delivary_price != null){
	    			long unixTime = System.currentTimeMillis() / 1000L;
	    			// The transaction id joins the account email and the current Unix time in
	    			// seconds with an underscore.
	    			String tid = account.get("email")+"_"+unixTime;
	    			// delivary_price must parse as a double, or Double.parseDouble throws
	    			// NumberFormatException.
	    			GAutils.sendTransaction(tid, "Отправка SMS", Double.parseDouble(delivary_price), delivary_currency);
	    		}
	    	}
	    }
	 
		/**
		 * Fetches the delivery price off the main thread into costresult and, for RU accounts,
		 * costresult2, then opens the matching confirmation dialog.
		 */
		private class getCostthread extends AsyncTask<Void, Integer, Void> {
	    	
			JSONObject costresult;
			JSONObject costresult2;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			}
			
			@Override
		    protected Void doInBackground(Void... params) {
				
				Log.d("LOG", "check price sms do in bg ");
		    	try {
		    		String sender = sendername.getText().toString();
			    	String textsms = textsmstv.getText().toString();
		    		String recipiants_type = Main.mSettings.getString("recipiants_type", "");
		    		
		    		// RU accounts ask for two quotes, channel 2 into costresult and channel 3 into
		    		// costresult2; others ask once with an empty channel and leave costresult2
		    		// null. account must hold a country entry here.
		    		if(recipiants_type.equals("addrbook")){
		    			String addrbookid = Main.mSettings.getString("address_book", "");
		    			if(account.get("country").equals("RU")){
		    				costresult = Request.checkCampaignPrice(sender, textsms, addrbookid, "2","");
		    				costresult2 = Request.checkCampaignPrice(sender, textsms, addrbookid, "3","");
		    			}else{
		    				costresult = Request.checkCampaignPrice(sender, textsms, addrbookid, "","");
		    			}
				    }else if(recipiants_type.equals("phones") || recipiants_type.equals("inputphones")){
				    	String serialized = Main.mSettings.getString("phones", null);
			    		if(serialized != null){
			    			List<String> list = Arrays.asList(TextUtils.split(serialized, ","));
			    			ArrayList<ArrayList> putedphones = new ArrayList<ArrayList>();
			    			for(int i=0; i<list.size(); i++) {
			    				ArrayList<String> phones = new ArrayList<String>();
			    				String phone = list.get(i);
			    				phones.add(phone);
			    				putedphones.add(phones);
			    			}
			    			Log.d("LOG", "putedphones "+putedphones);
			    			if(putedphones.size()>0){
			    				Log.d("LOG", "check price putedphones "+putedphones);
			    				if(account.get("country").equals("RU")){
			    					costresult = Request.checkCampaignPriceGroup(sender, textsms, putedphones, "2","");
			    					costresult2 = Request.checkCampaignPriceGroup(sender, textsms, putedphones, "3","");
			    				}else{
			    					costresult = Request.checkCampaignPriceGroup(sender, textsms, putedphones, "","");
			    				}
			    			}
			    		}
					}
		    	} catch (ClientProtocolException e) {
						// Failures are only printed; the null results make onPostExecute show the
						// connection error.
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
		    protected void onPostExecute(Void result) {
		        super.onPostExecute(result);
		        // Unlike SendSMSthread, the spinner is hidden before the response is examined, but
		        // still only while the fragment is attached.
		        if (isAdded()) {
		        	 ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
				        try {
				        	// A null costresult (or, for RU, a null costresult2) means a request
				        	// failed or nothing was asked, and both are reported as a connection error.
				        	if(costresult != null && (costresult2 != null || !account.get("country").equals("RU"))){
				        		if(account.get("country").equals("RU")){
				        			Log.d("LOG", "costresult "+costresult+" costresult2 "+costresult2);
					        		// An empty JSON object shows nothing, neither a dialog nor an
					        		// error.
					        		if(costresult.length() > 0){
					        			renderresultdataru(costresult, costresult2,"checkCampaignPrice");
					        		}
				        		}else{
				        			if(costresult.length() > 0){
					        			renderresultdata(costresult, "checkCampaignPrice");
					        		}
				        		}
			        	}else{
		        				Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
		        		}
					} catch (JSONException e) {
					
						e.printStackTrace();
					}
		       
		        }
		    }
			
			/**
			 * Stores currency and price into the fragment fields before opening the dialog, so
			 * sendEcommerce can read them later; phones is passed on as a string.
			 */
			public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
				Log.d("LOG:", "jsonObject: " + jsonObject);
				if(method.equals("checkCampaignPrice")){
					String error = "";
    				try {
    			        error = jsonObject.get("error").toString();
    			    } catch (JSONException e) {
    					e.printStackTrace();
    				}
    				if(error.length() > 0){
    					 if(error.equals("no_good_recipients")){
	    				  Utils.showAlert(context, "", getResources().getString(R.string.norealrecipiants));
	    			  }else{
	    				  Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
	    			  }
    				}else{
						   JSONObject innerObject = (JSONObject) jsonObject.get("result");
						   if(innerObject.length() > 0){
							   delivary_currency = innerObject.getString("currency");
							   delivary_price = innerObject.getString("price");
							   String phones = innerObject.getString("phones");
							   showConfirmSendDialog(delivary_currency, delivary_price, phones);
						   }
    				}
				}
			}
			
			/**
			 * Error handling uses the channel 2 response; the channel 3 response contributes only
			 * its result price.
			 */
			public void renderresultdataru(JSONObject jsonObject, JSONObject jsonObject2, String method) throws JSONException {
				Log.d("LOG:", "jsonObject: " + jsonObject);
				if(method.equals("checkCampaignPrice")){
					String error = "";
    				try {
    			        error = jsonObject.get("error").toString();
    			    } catch (JSONException e) {
    					e.printStackTrace();
    				}
    				if(error.length() > 0){
    					 if(error.equals("no_good_recipients")){
	    				  Utils.showAlert(context, "", getResources().getString(R.string.norealrecipiants));
	    			  }else{
	    				  Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
	    			  }
    				}else{
						   JSONObject innerObject = (JSONObject) jsonObject.get("result");
						   JSONObject innerObject2 = (JSONObject) jsonObject2.get("result");
						   if(innerObject.length() > 0){
							   delivary_currency = innerObject.getString("currency");
							   delivary_price = innerObject.getString("price");
							   String pricevia2 = innerObject2.getString("price");
							   String phones = innerObject.getString("phones");
							   // Equal quotes collapse to the single-button dialog; different
							   // quotes offer the channel choice. Prices are compared as strings,
							   // so 1.5 and 1.50 count as different.
							   if(pricevia2.equals(delivary_price)){
								   showConfirmSendDialog(delivary_currency, delivary_price, phones);
							   }else{
								 showConfirmSendDialogconfirmchannel(delivary_currency, delivary_price, pricevia2, phones);
							   }
						   }
    				}
				}
			}
		}
	    
	  
	    
}
