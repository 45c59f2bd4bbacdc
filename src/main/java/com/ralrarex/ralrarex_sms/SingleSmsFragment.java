/*
 * A single-SMS send screen: the user enters a sender name and one recipient phone, and the message
 * text comes from preferences under "smstext", written by TextEditorActivity. The send button runs
 * sendSmsAction, which validates the fields and the account. checkCostofDelivery then starts
 * getCostthread to fetch the price, and a confirm dialog shows it. On confirm, confirmSendSms
 * starts SendSMSthread, which sends the message and shows the result. The account map, the root
 * view v and the delivery currency and price fields are shared state across these steps. Sender
 * and recipient are written to Main.mSettings on pause and read back when the view is rebuilt.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleSmsFragment extends Fragment implements ActionBar.OnNavigationListener {
	
	
	 private static final int RESULT_OK = 0;
	/**
	 * Request code for TextEditorActivity; onActivityResult reloads the text and its statistics on
	 * this code whatever the result code is.
	 */
	protected static final int TEXT_WINDOW_REQUEST = 200;
	 /**
	  * Request code for the contact picker; onActivityResult reads the picked number only when the
	  * result is Activity.RESULT_OK.
	  */
	 private static final int REQUEST_CONTACTPICKER = 100;
	 Context context;
	 ActionBar ab;
	 /**
	  * Replaced by Main.getAccount() in onCreateView. The keys read are id, country, balance,
	  * tarif, sms_credits_trial and email.
	  */
	 static Map<String, String> account = new HashMap<String, String>();
	 EditText campainname, sendername, recipiantstv;
	 TextView textsmstv, stattext, senddatestr;
	 LinearLayout statrow;
	 /**
	  * Root of the inflated layout, set in onCreateView; prepereInterface looks up every view
	  * through it, and showPopup uses its root view to find the menu item anchor.
	  */
	 static View v;
	 Button sendbtn;
	 static JsonHelper jsonhelper = new JsonHelper();
     /**
      * Set when a price check succeeds and read later by sendEcommerce. Choosing the indirect
      * channel in the channel dialog overwrites delivary_price with the second price, so the
      * reported amount matches the chosen channel.
      */
     String delivary_currency = null;
	 String delivary_price = null;
	 /**
	  * Created in onCreateView, so the analytics calls in SendSMSthread and sendEcommerce depend
	  * on onCreateView having run first.
	  */
	 public GAutils GAutils;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// context and account must be set before prepereSpinner and prepereInterface, which read
		// both.
		context = getActivity();
		account = Main.getAccount();
		Log.d("LOG", "account: "+account.get("id"));
		v = inflater.inflate(R.layout.activity_singlesms, container, false);
		// Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
		prepereSpinner();
		((ActionBarActivity) this.getActivity())
				.setSupportProgressBarIndeterminateVisibility(false); 
		// Binds every view field. It must run before cheksmstext, showStatsmstext and
		// checktextfields, which read textsmstv, stattext, statrow and sendbtn.
		prepereInterface();
		// The stored text is loaded first so that the statistics and the button state below are
		// computed from it.
		cheksmstext();
		showStatsmstext();
		checktextfields();
		GAutils = new GAutils(context);
		GAutils.setscreen("Отправка одиночного SMS");
		return v;
	}
	 
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 inflater.inflate(R.menu.smsmenu, menu);
		}
	 
	 /**
	  * Only action_settings is handled, by opening the popup anchored at that item. Every path
	  * still returns super's result.
	  */
	 public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		  case R.id.action_settings:
 
		   showPopup(item.getItemId());
		   break;
		  default:
		   break;
		 }
		 return super.onOptionsItemSelected(item);
		}
	 
     public  void showPopup(int itemid){

          // The menu item id is looked up in the whole window because the item's view lives in the
          // action bar, not inside v.
          View view = v.getRootView().findViewById(itemid);
          @SuppressWarnings("deprecation")
          PopupMenu popupMenu = new PopupMenu(((ActionBarActivity) this.getActivity()).getSupportActionBar().getThemedContext(), view);

          popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                  @Override
                  public boolean onMenuItemClick(MenuItem item) {
                          switch (item.getItemId()) {
                          // "clean" empties the temporary sending data and both fields. It also
                          // blanks "sname" and "cname" in storage, because prepereInterface would
                          // otherwise restore the old sender when Main rebuilds this screen.
                          case R.id.clean:
                                 Utils.clearSendingTmpData(context);
                                 sendername.setText("");
                                 recipiantstv.setText("");
                                 SharedPreferences.Editor meditor = Main.mSettings.edit();
         						 meditor.putString("sname", "");
         						 meditor.putString("cname", "");
         						 meditor.commit();
                                 ((Main)getActivity()).showSingleSmsFragment();
                                 break;
                          default:
                                  break;
                           }
                           return true;
                      }
               });

                popupMenu.getMenuInflater().inflate(R.menu.drop_down_sms_clean, popupMenu.getMenu());
                popupMenu.show();
      }

    /**
     * Position 0 of the list navigation switches Main to fragment 0. Position 1 is this screen, so
     * selecting it does nothing. The method always returns false.
     */
    public boolean onNavigationItemSelected(int pos, long arg1) {
		if (pos==0){
				((Main) getActivity()).showFragment(0, false);
                }
		return false;
	}

	/**
	 * Puts the action bar into list navigation with two entries, the campaign screen and this
	 * single-message screen, and registers this fragment as the listener.
	 */
	public void prepereSpinner() {
		ab = ((ActionBarActivity) context).getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		String[] screens = {context.getResources().getString(R.string.smscampain),
				context.getResources().getString(R.string.singlesmsmessage)};
		ArrayAdapter<String> sp_adapter = new ArrayAdapter<String>(context, R.layout.menu_drop_down_list_item, screens);
		// API 11 and up use the platform single-choice row for the drop-down; older versions use
		// the app's own checked-item layout.
		if (Build.VERSION.SDK_INT > 10)
			sp_adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		else
			sp_adapter.setDropDownViewResource(R.layout.simple_list_item_checked);
		ab.setListNavigationCallbacks(sp_adapter, this);
		// Marks entry 1 as current so the list shows this screen. onNavigationItemSelected ignores
		// position 1, so this does not trigger a screen switch.
		ab.setSelectedNavigationItem(1);
	}

	/**
	 * Background price check for the current fields. A field stays null if its request threw;
	 * onPostExecute reads that as a connection failure.
	 */
	private class getCostthread extends AsyncTask<Void, Integer, Void> {
		JSONObject costresult;
		JSONObject costresult2;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((ActionBarActivity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(true); 
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				 String sender = sendername.getText().toString();
			     String phone = recipiantstv.getText().toString();
			     String textsms = textsmstv.getText().toString();
			     ArrayList<String> phones = new ArrayList<String>();
			     phones.add(phone);
			     // The single phone is wrapped as one group holding one number, which is the
			     // list-of-lists shape that checkCampaignPriceGroup takes.
			     ArrayList<ArrayList> putedphones = new ArrayList<ArrayList>();
			     putedphones.add(phones);
			     // RU accounts get two quotes, with channel argument "2" and "3". The same codes
			     // are later passed to sendSMS for the direct and indirect connection. Other
			     // countries get one quote with no channel.
			     if (account.get("country").equals("RU")){
					 costresult = Request.checkCampaignPriceGroup(sender, textsms, putedphones, "2", "");
					 costresult2 = Request.checkCampaignPriceGroup(sender, textsms, putedphones, "3", "");
				 }
				 else{
					 costresult = Request.checkCampaignPriceGroup(sender, textsms, putedphones, "", "");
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
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// All UI work, including hiding the progress indicator, is skipped if the fragment is
			// no longer attached to an activity when the task finishes.
			if (isAdded()){
			((ActionBarActivity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(false); 
			try {
				// A null result (for RU, either of the two) means a request threw, since exceptions
				// are only logged, and the connection alert is shown. A non-null but empty object
				// shows nothing.
				if (costresult!=null && (costresult2!=null || !account.get("country").equals("RU"))){
					if (account.get("country").equals("RU")){
						 Log.d("LOG", "costresult "+ costresult + " costresult2 " + costresult2);
						 // An empty response object is ignored silently, with no alert and no
						 // dialog.
						 if (costresult.length()>0){
						 renderresultdataru(costresult,costresult2,"checkCampaignPriceGroup");
						 }
					}
					else{
							 if (costresult.length()>0){
								 renderresultdata(costresult,"checkCampaignPriceGroup");
							 }
				}
			}
			else{
				Utils.showAlert(context,getResources().getString(R.string.connectionerror),getResources().getString(R.string.checkinternetconnection));
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		}

		/**
		 * Reads the non-RU price response. If the "error" key is absent, get throws, the exception
		 * is caught and error stays empty, so the response counts as a success. Any non-empty
		 * error shows the connection alert. On success, the currency and price from "result" are
		 * stored and the confirm dialog opens. A missing "result" key throws back into
		 * onPostExecute's catch.
		 */
		public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
			 Log.d("LOG:", "checkCampaignPriceGroup jsonObject: "+jsonObject);
				if (method.equals("checkCampaignPriceGroup")){
						  String error = "";
							try {
								error = jsonObject.get("error").toString();
								
							} catch (JSONException e) {
								e.printStackTrace();
							} 
							if (error.length()>0){
								Utils.showAlert(context,getResources().getString(R.string.connectionerror),getResources().getString(R.string.checkinternetconnection));
							}
							else{
							JSONObject result = (JSONObject) jsonObject.get("result");
							if (result.length()>0){
								  delivary_currency = result.getString("currency");
								  delivary_price = result.getString("price");
								  showConfirmSendDialog(delivary_currency, delivary_price);
							      }
						     }
				}
			
		}
		
		/**
		 * Reads the two RU quotes; only the first object's "error" is checked. If the two price
		 * strings are exactly equal, the plain dialog sends with no channel. Otherwise the user
		 * picks a channel, for example price "1.50" against "2.10" offers both.
		 */
		public void renderresultdataru(JSONObject jsonObject, JSONObject jsonObject2, String method) throws JSONException {
			 Log.d("LOG:", "checkCampaignPriceGroup jsonObject: "+jsonObject);
				if (method.equals("checkCampaignPriceGroup")){
						  String error = "";
							try {
								error = jsonObject.get("error").toString();
								
							} catch (JSONException e) {
								e.printStackTrace();
							} 
							if (error.length()>0){
								Utils.showAlert(context,getResources().getString(R.string.connectionerror),getResources().getString(R.string.checkinternetconnection));
							}
							else{
							JSONObject result = (JSONObject) jsonObject.get("result");
							JSONObject result2 = (JSONObject) jsonObject2.get("result");
							// Both result objects must be non-empty; otherwise no dialog appears.
							if ((result.length()>0)&&(result2.length()>0)){
								  delivary_currency = result.getString("currency");
								  delivary_price = result.getString("price");
								  String delivary_price2 = result2.getString("price");
								  if (delivary_price2.equals(delivary_price)){
									  showConfirmSendDialog(delivary_currency, delivary_price);
								  }
						          else{
									  showConfirmSendDialogconfirmchannel(delivary_currency, delivary_price,delivary_price2);
								  }
							      }
						     }
				}
			
		}

        }
	
	 /**
	  * Sender and recipient are persisted here as well as in onPause. prepereInterface restores
	  * them from the same keys. The text is not saved here because it already lives under
	  * "smstext".
	  */
	 @Override
		public void onSaveInstanceState(Bundle extra){
			 super.onSaveInstanceState(extra);
		        SharedPreferences.Editor meditor = Main.mSettings.edit();
				meditor.putString("sname", sendername.getText().toString());
				meditor.putString("recipiantphone", recipiantstv.getText().toString());

				
				meditor.commit();
				Log.d("LOG", "sname1 "+sendername.getText().toString());
		}
	    @Override
	    public void onPause() {
	        super.onPause();
	        SharedPreferences.Editor meditor = Main.mSettings.edit();
			meditor.putString("sname", sendername.getText().toString());
			meditor.putString("recipiantphone", recipiantstv.getText().toString());

			
			meditor.commit();
	    }

	
	
	 public void prepereInterface(){
		 ImageView addphone = (ImageView) v.findViewById(R.id.addphone);
		 sendbtn = (Button) v.findViewById(R.id.sendbutton);
		 sendername = (EditText) v.findViewById(R.id.sendername);
		 recipiantstv = (EditText) v.findViewById(R.id.recipiantstv);
		 String sname = Main.mSettings.getString("sname", "");
		 String recipiantphone = Main.mSettings.getString("recipiantphone", "");
		 if (sname!=null)
             sendername.setText(sname);
		 if (recipiantphone!=null)
             recipiantstv.setText(recipiantphone);

		 textsmstv = (TextView) v.findViewById(R.id.textsms);
		 stattext = (TextView) v.findViewById(R.id.stattext);
		 statrow = (LinearLayout) v.findViewById(R.id.statrow);
		 // Alpha 128 gives the button a disabled look until checktextfields raises it to 255. The
		 // button stays clickable, so sendSmsAction repeats the checks itself.
		 sendbtn.getBackground().setAlpha(128);//делаем прозрачность 50%
		
		 // The default sender name is used only when no sender name was restored from storage.
		 String defaultsendername = Main.getDefaultSenderName();
		 if ((defaultsendername.length()>0)&&(sendername.getText().toString().length()==0))
			 sendername.setText(defaultsendername);
		 sendername.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				checktextfields();
			}
		});
		 
		 // Sender rules are checked when the field loses focus, but only after it had gained
		 // focus, tracked by starteditsender. A blank name is not checked here, and an invalid one
		 // only shows the rules alert.
		 sendername.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			 @Override
			    public void onFocusChange(View v, boolean hasfocus) {
				 if (hasfocus)
					 starteditsender= true;
				 else{
					 if (starteditsender){
						 String sender = sendername.getText().toString().trim();
						 if (sender.length()>0){
								if (!(Utils.validateSenderName(sender))){
									Utils.showAlert(context,"",context.getString(R.string.sendernameruls));
								}
							}
					 }
					 starteditsender = false;
				 }
			 }
		 });
		 
		// checktextfields runs on both onTextChanged and afterTextChanged. Its setText re-enters
		// this watcher, and the nested call writes the field again only if normalization changes
		// the text once more.
		recipiantstv.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checktextfields();
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				checktextfields();
			}
		});
		 
		 addphone.setOnClickListener(new View.OnClickListener() {
		    	
				@Override
				public void onClick(View v) {
					showContactPicker();
				}
			});
			
		 sendbtn.setOnClickListener(new View.OnClickListener() {
			 
				@Override
				public void onClick(View v) {
					sendSmsAction();
				}  
			});
		 
		 // Opens the text editor in "single" mode. Its result returns through onActivityResult
		 // with TEXT_WINDOW_REQUEST, which rereads "smstext".
		 LinearLayout textsmsrow = (LinearLayout) v.findViewById(R.id.textsmsrow);
		 textsmsrow.setOnClickListener(new View.OnClickListener() {
			 
				@Override
				public void onClick(View v) {
					 Intent intent = new Intent(getActivity(), TextEditorActivity.class);
					 Bundle extras = new Bundle();
					 extras.putString("editortype", "single");
					 intent.putExtras(extras);
					 startActivityForResult(intent, TEXT_WINDOW_REQUEST);
				}  
			});
	 }
	 // check editing fields and change btn create alpha
	 boolean starteditsender = false;
	 /**
	  * Updates the send button's look. The phone is normalized in place once it reaches 10
	  * characters. The button turns opaque only when sender, phone and text are non-blank and the
	  * phone passes validatephone. Sender rules are not checked here.
	  */
	 public void checktextfields(){
		 String sender = sendername.getText().toString();
		 String phone = recipiantstv.getText().toString();
		 String textsms = textsmstv.getText().toString();

			// The 10-character threshold applies to the raw typed text, including any spaces or
			// symbols that clearPhoneNum strips.
			if (phone.length()>=10){
				String newphone = Utils.clearPhoneNum(phone);
				Log.d("LOG", "newphone "+newphone);
				newphone = Utils.autovalidatePhone(newphone);
				Log.d("LOG", "newphone1 "+newphone);
				// An empty normalization result leaves the typed text as it is, so a partly typed
				// number is not erased.
				if (!newphone.equals(phone)&&(newphone.length()>0)){
					phone = newphone;
					Log.d("LOG", "newphone2 "+phone);
					recipiantstv.setText(phone);
				}

			}
       
        if ((sender.trim().length()>0)&&(phone.trim().length()>0)&&(textsms.trim().length() >0 )&&(Utils.validatephone(phone))) {
              sendbtn.getBackground().setAlpha(255);
          
        } else {
        	sendbtn.getBackground().setAlpha(128);
       }
	 }
	 
	 /**
	  * Shows the character count and the number of SMS parts, or hides the row when the count is
	  * not positive. lines is one less than Utils.countLines, and each such line adds one
	  * character net, so charcount is the length plus lines.
	  */
	 public void showStatsmstext(){
		 String textsms = textsmstv.getText().toString();
		  int lines = Utils.countLines(textsms);
		  lines = lines-1;
			int charcount = textsms.length()+lines*2;
			// Together with the line above, each extra line adds 2 and then subtracts 1. For
			// example, 10 characters with lines = 2 gives 10 + 4 - 2 = 12.
			if (lines>0)
				charcount = charcount - lines;
		 if (charcount>0){
			 int totalsmscountinone = 160;
			 int secondsmscount = 153;
			 // Cyrillic text fits 70 characters in one SMS and 67 per part once it is split. Other
			 // text fits 160 and 153.
			 if (Utils.iskirilic(textsms)){
			  totalsmscountinone = 70;
			  secondsmscount = 67;
			 }
			  
			 double totalsmscount = Math.ceil(Float.valueOf(charcount)/Float.valueOf(totalsmscountinone));
			 Log.d("LOG", "totalsmscount "+(int) Math.round(totalsmscount));
			 // The first estimate only decides whether the text splits. For example, with lines at
			 // 0, 140 Cyrillic characters give ceil(140/70) = 2, so the count is redone as
			 // ceil(140/67) = 3 parts.
			 if ((int) Math.round(totalsmscount)>=2){
				  totalsmscount = Math.ceil(Float.valueOf(charcount)/Float.valueOf(secondsmscount));
			 }
			 
					 String end = Utils.getEndofword1(charcount, context);
					 String stat = charcount+" "+context.getResources().getString(R.string.simbols)+end+", "+(int) Math.round(totalsmscount) +" SMS";
			 stattext.setText(stat);
			 statrow.setVisibility(View.VISIBLE);
		 }
		 else
			 statrow.setVisibility(View.GONE);
	 }
	
	 /**
	  * Opens the system picker over phone-number rows; the chosen row comes back to
	  * onActivityResult under REQUEST_CONTACTPICKER.
	  */
	 public void showContactPicker(){
		 Intent intent = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
		 startActivityForResult(intent, REQUEST_CONTACTPICKER);
	 }
	
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		   super.onActivityResult(requestCode, resultCode, data);
		   if (requestCode == REQUEST_CONTACTPICKER)
		   {
			   if (resultCode == Activity.RESULT_OK)
		       {
		           // The last path segment of the returned URI is the phone row's _ID, which is
		           // queried back to read its number column.
		           Uri result = data.getData();
		           String id = result.getLastPathSegment(); // получить id
		           Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, null, Phone._ID + "=?", new String[]{id}, null);
		           int phoneIdx = c.getColumnIndex(Phone.DATA); 
		           // The number is used only when exactly one row matches. An invalid number shows
		           // an alert and leaves the field unchanged.
		           if (c.getCount() == 1) {
		               if (c.moveToFirst()) {
		                   String phone = c.getString(phoneIdx); // получен номер 
		                   phone = Utils.autovalidatePhone(Utils.clearPhoneNum(phone));
		                   if (!(Utils.validatephone(phone))){
		               			Utils.showAlert(context,"",context.getResources().getString(R.string.phonenovalid));
		               		}
		               		else{
		                   recipiantstv.setText(phone);  
		               		}
		               }
		           } 
		           c.close();
		        }
		   }
		   else if (requestCode == TEXT_WINDOW_REQUEST){
			   cheksmstext();
			   showStatsmstext();
		   }
        // Runs for every request code, including a cancelled picker, to refresh the button state.
        checktextfields();
		 }
	 
	 
	 /**
	  * Copies "smstext" from preferences into the text view; a missing or empty value clears the
	  * view.
	  */
	 public void cheksmstext(){
			String textsms = Main.mSettings.getString("smstext", "");
		 if (textsms.length()>0)
			 textsmstv.setText(textsms);
		 else
			 textsmstv.setText("");
	 }
	 
	//send sms
	 
	 public void sendSmsAction(){
		 // Blank fields make the tap do nothing, with no message. The sender is validated before
		 // the phone. An account that cannot send paid SMS goes to the price check only if it has
		 // trial credits; otherwise Main shows dialog 1.
		 String sender = sendername.getText().toString();
		 String phone = recipiantstv.getText().toString();
		 String textsms = textsmstv.getText().toString();
		 if ((sender.trim().length()>0)&&(phone.trim().length()>0)&&(textsms.trim().length() >0))
	        {
			if (!(Utils.validateSenderName(sender))){
				Utils.showAlert(context,"",context.getString(R.string.sendernameruls));
			}
			else if (!(Utils.validatephone(phone))){
       			Utils.showAlert(context,"",context.getResources().getString(R.string.phonenovalid));
       		}
       		else{
                 	  if (!Utils.canusersendPaidsms(account.get("balance"), account.get("tarif"))){
	    	    		   //test user
	    	    		   String smstrial = account.get("sms_credits_trial");
	    	    		   if ((smstrial!=null)&&(Integer.parseInt(smstrial)>0)){
	    	    			   checkCostofDelivery();
	    	    		   }
	    	    		   else{
	    	    			   ((Main)getActivity()).showDialog(1);
	    	    		   } 
	    	    	   }
	    	    	   else{
	    	    		   checkCostofDelivery();
	    	    	   }      		
       		}
	        }
	 }
	 
	 
	 
	 /**
	  * Connectivity is checked before the task starts. Every call starts a new getCostthread.
	  */
	 public void checkCostofDelivery(){
			 if (Main.ConnectionDetector.isConnectingToInternet()){
				 new getCostthread().execute();
			 }
			 else{
				 Utils.showAlert(context,"",getResources().getString(R.string.nointernetconnection));
			 }
		 }
	 
	 /**
	  * The currency code is used as the name of a string resource to get its display prefix, so
	  * each currency the server returns needs a matching string. A trial account sees the
	  * test-sending title. An account that can neither pay nor use trial credits gets an empty
	  * message. A paying account gets the generated text for one recipient.
	  */
	 public void showConfirmSendDialog(String currency, String price){
		 int strId = getResources().getIdentifier(currency, "string" , context.getPackageName());
		 String prefix = getString(strId);
		 AlertDialog ad = new AlertDialog.Builder(context).create();  
		 ad.setCancelable(false);
		 String title = "";
		    if (!(Utils.canusersendPaidsms(account.get("balance"), account.get("tarif")))){//test user
		    	   String smstrial = account.get("sms_credits_trial");
		    	       if ((smstrial!=null)&&(Integer.parseInt(smstrial)>0)){
		    	    	   title = context.getResources().getString(R.string.testsmssendingtexttitle);
		    	       }
		    }
		 else{
		 title = Utils.generateConfirmSendString(1, price, prefix,context);
		    }
		 ad.setMessage(title);
		 ad.setButton(context.getResources().getString(R.string.begindelivery), new android.content.DialogInterface.OnClickListener() {  
		        @Override  
		        public void onClick(DialogInterface dialog, int which) {  
		             dialog.dismiss();
		             // An empty channel type sends without choosing a connection.
		             confirmSendSms("");
		         }  
		        });  
		 ad.setButton2(context.getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {  
		        @Override  
		        public void onClick(DialogInterface dialog, int which) {  
		             dialog.dismiss();  
		         } }); 
		 ad.show();
	 }
	 
/**
 * Dialog used when the two RU quotes differ. A trial account sees confirm and cancel, sending with
 * no channel. A paying account sees both rounded prices and three buttons: direct sends with "2",
 * indirect sends with "3", and the positive slot cancels.
 */
public void showConfirmSendDialogconfirmchannel(String currency, String price, final String price2){
		 
		 int strId = getResources().getIdentifier(currency, "string" , context.getPackageName());
		 String prefix = getString(strId);
		 AlertDialog ad = new AlertDialog.Builder(context).create();  
		 ad.setCancelable(false);
			 
		 String title = "";
		    if (!(Utils.canusersendPaidsms(account.get("balance"), account.get("tarif")))){//test user
	    	   String smstrial = account.get("sms_credits_trial");
	    	       if ((smstrial!=null)&&(Integer.parseInt(smstrial)>0)){
	    	    	   title = context.getResources().getString(R.string.testsmssendingtexttitle);
	    	       }
			 ad.setMessage(title);
			    ad.setButton(context.getResources().getString(R.string.begindelivery), new android.content.DialogInterface.OnClickListener() {  
				        @Override  
				        public void onClick(DialogInterface dialog, int which) {  
				             dialog.dismiss();
				             confirmSendSms("");
				         }  
				        });
		    
			    ad.setButton2(context.getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {  
				        @Override  
				        public void onClick(DialogInterface dialog, int which) {  
				             dialog.dismiss();  
				         } }); 
			    
		    }

		    else{
		       String roundedprice = Utils.round(price, 2);
			   String roundedprice2 = Utils.round(price2, 2);
		      String end = Utils.getEndofword1(1, context);
              String result = context.getResources().getString(R.string.smsdeliverywillsentto)+" "+ 1+" "+context.getResources().getString(R.string.nomer)+end+". \n"+context.getResources().getString(R.string.costofsending);
			   // The $, £ and € symbols go before the amount; any other prefix follows it.
			   if ((prefix.equals("$"))||(prefix.equals("£"))||(prefix.equals("€")))
				   result = result+" "+getString(R.string.direct_connection)+" "+prefix+" "+roundedprice+" "+getString(R.string.indirect_connection)+" "+prefix+" "+roundedprice2;
			   else
			   result = result+" "+getString(R.string.direct_connection)+" "+roundedprice+" "+prefix+". "+getString(R.string.indirect_connection)+" "+roundedprice2+" "+prefix+".";
			   title = result;
			    ad.setMessage(title);
			    ad.setButton3(context.getResources().getString(R.string.begindelivery)+" "+getString(R.string.via)+" "+getString(R.string.direct_connection),
			    		new android.content.DialogInterface.OnClickListener() {  
						    @Override  
						    public void onClick(DialogInterface dialog, int which) { 
						         dialog.dismiss();
						         confirmSendSms("2");
						     }  
						   });
			    
			    ad.setButton2(context.getResources().getString(R.string.begindelivery)+" "+getString(R.string.via)+" "+getString(R.string.indirect_connection), new android.content.DialogInterface.OnClickListener() {  
			        @Override  
			        public void onClick(DialogInterface dialog, int which) {  
			             dialog.dismiss();
			             // The indirect price replaces the stored price so that sendEcommerce
			             // reports what this channel costs.
			             delivary_price = price2;
			             confirmSendSms("3");
			         }  
			        });
			    
			    ad.setButton(context.getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {  
			        @Override  
			        public void onClick(DialogInterface dialog, int which) {  
			             dialog.dismiss();  
			         } }); 
			    
		    }
		    
		 ad.show();
	 }
	 
	 /**
	  * type is "", "2" or "3" as chosen in the dialogs. Connectivity is checked again here because
	  * time may have passed since the price check.
	  */
	 public void confirmSendSms(String type){
		 if (Main.ConnectionDetector.isConnectingToInternet()){
				 new SendSMSthread().execute(type);
		 }
		 else{
			 Utils.showAlert(context,"",getResources().getString(R.string.nointernetconnection));
		 }
	 }
	 
	 /**
	  * If the name is already in Main's sender list, it becomes the default after the old defaults
	  * are updated. Otherwise it is saved as a new sender. A null field or empty name is skipped.
	  */
	 public void saveSenderName(){
		 if (sendername!=null){
			 String sender = sendername.getText().toString();
			  if ((sender!=null)&&(sender.length()>0)){
				  Log.d("LOG", "saved sender name " + sender );
				  boolean isexist = ((Main) getActivity()).issenderexists(sender);
				  if (isexist){
					  ((Main) getActivity()).updateolddefaultnames();
					  ((Main) getActivity()).setsendernamedefaultbyname(sender);
				  }
				  else{
					  ((Main) getActivity()).savenewSenderName(sender);
				  }
			  }
	 }
	 }

	 
	 /**
	  * Background send of the current fields. sendsmsresult stays null if the request threw, and
	  * onPostExecute treats that as a connection failure.
	  */
	 private class SendSMSthread extends AsyncTask<String, Integer, Void>{
			JSONObject sendsmsresult;
			   
			    @Override
				protected void onPreExecute(){
			    	super.onPreExecute();
			    	((ActionBarActivity) getActivity())
			    				.setSupportProgressBarIndeterminateVisibility(true);  
			   }
				@Override
			  	protected Void doInBackground(String...params) {
			  		// With no argument the channel type stays empty, the same as the plain confirm
			  		// dialog's value.
			  		String type = "";
			  		if (params.length>0)
			  		    type = params[0];
			  		String sender = sendername.getText().toString();
			    	String phone = recipiantstv.getText().toString();
			    	String textsms = textsmstv.getText().toString();
			      // The analytics event is sent only for accounts that can send paid SMS. Trial
			      // sends are reported later by sendEcommerce.
			      if (Utils.canusersendPaidsms(account.get("balance"), account.get("tarif"))){
						 GAutils.sendEvent("Отправка одиночного SMS", "button_press", 1L);
			     }
				try {
					sendsmsresult = Request.sendSMS(sender, textsms, phone,"","",type,"");
					
				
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
	                // The progress indicator is hidden only inside this attached check, after the
	                // response has been handled.
	                if (isAdded()){
						try {
							if (sendsmsresult!=null){  
								if (sendsmsresult.length()>0){
									renderresultdata(sendsmsresult, "sendSMS");
								}
					}
							else{
								Utils.showAlert(context,getResources().getString(R.string.connectionerror),getResources().getString(R.string.checkinternetconnection));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						((ActionBarActivity) getActivity())
								.setSupportProgressBarIndeterminateVisibility(false);
		            }

				}
				
				 /**
				  * The "error" key is read the same way as in the price check, so an absent key
				  * means success. "no_good_recipients" gets its own alert, and any other error
				  * gets the connection alert. Success requires result.id to be a positive integer.
				  * Otherwise, for example with id "0", nothing is shown.
				  */
				 public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
					 Log.d("LOG:", "jsonObject: "+jsonObject);
					if (method.equals("sendSMS")){
						String error = "";
					    try {
							error = jsonObject.get("error").toString();
						} catch (JSONException e) {
							e.printStackTrace();
						} 
					    if (error.length()>0){
							if (error.equals("no_good_recipients"))
								Utils.showAlert(context,"",getResources().getString(R.string.norealrecipiants));
							else
								Utils.showAlert(context,getResources().getString(R.string.connectionerror),getResources().getString(R.string.checkinternetconnection));
						}
					    else{
					    	JSONObject result = (JSONObject) jsonObject.get("result");
					    if (result.length()>0){
							String id = result.getString("id");
							if ((id.length()>0)&&(Integer.parseInt(id)>0)){
								    // Reported before the dialog opens, using the price and
								    // currency stored during the price check.
								    sendEcommerce();
								    AlertDialog ad = new AlertDialog.Builder(context).create();  
								    ad.setCancelable(false);
									String finalmessage = context.getResources().getString(R.string.delivercreated1);
									ad.setMessage(finalmessage); 
									ad.setButton("OK", new android.content.DialogInterface.OnClickListener() {  
										        @Override  
										        public void onClick(DialogInterface dialog, int which) { 										   
										        	 // saveSenderName reads the sender field before the
										        	 // temporary data is cleared. Main then switches to
										        	 // fragment 2.
										        	 saveSenderName();
										             Utils.clearSendingTmpData(context);
												 	 ((Main)getActivity()).showFragment(2, true);
									                 }  
										        }); 
									ad.show();
							}
							}  
					    }
				        }
					}
				}

	//send transaction and event
				public void sendEcommerce(){
	 	    	 // A trial account with credits logs a free-SMS event. A paying account logs a
	 	    	 // transaction only if a price was stored. Its id is the account email, an
	 	    	 // underscore and the current time in whole seconds, and the price string is
	 	    	 // parsed as a double.
	 	    	 if (!(Utils.canusersendPaidsms(account.get("balance"), account.get("tarif")))){
	    	    	   //test user
	    	    	   String smstrial = account.get("sms_credits_trial");
	    	    	   if ((smstrial!=null)&&(Integer.parseInt(smstrial)>0)){
	    	    			 GAutils.sendEvent("Отправка бесплатных смс", "button_press", 1L);
	    	    	   }
	    	       } 
	    	   else{
	    	    	   if ((delivary_currency!=null)&&(delivary_price!=null)){
	    	    		   long unixTime = System.currentTimeMillis() / 1000L; 
	    	    		   String tid = account.get("email")+"_"+unixTime;
						   GAutils.sendTransaction(tid, "Отправка SMS", Double.parseDouble(delivary_price),delivary_currency);
	    	    	   }
	    	       }    
				}

	
	
	
	
}
