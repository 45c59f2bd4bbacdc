/*
 * Screen for creating an address book: the user types a title and description, optionally picks
 * recipients in a child activity or imports them from Google, then saves. The child activities and
 * this one exchange data through the mSettings preferences: "rtype" is written before the picker
 * opens, and on return "recipiants_type" and the comma-separated "phones" are read into list.
 * Saving runs two AsyncTasks in a chain: saveAbthread creates the book, and only a positive
 * returned id triggers addrecipiantsthread, which uploads list and then closes the screen. Both
 * tasks toggle the indeterminate progress spinner and report failures with Utils.showAlert.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Request;
import Classes.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookAdd extends ActionBarActivity {
	
	/**
	 * Preferences file used as the hand-off channel with the child activities; keys written and
	 * read here include "rtype", "recipiants_type", "phones", "abdescription" and
	 * "isbookdeleting".
	 */
	public static final String APP_PREFERENCES = "AtomParksettingsAB";
	public static final String APP_PREFERENCES2 = "AtomParksettings";
	SharedPreferences mSettings;
	SharedPreferences mSettingsmain;
	
	/**
	 * Phone entries parsed from the "phones" preference; starts empty, so a book saved without
	 * choosing recipients skips the second request and the screen finishes right after creation.
	 */
	List<String> list;
	
	EditText title;
	EditText descr;
	TextView chosedrecipiantscount;
	Button savebtn;
	
	/**
	 * Request codes checked in onActivityResult; both cause the recipient count to be reread.
	 */
	protected static final int RECIPIANTS_WINDOW_REQUEST = 300;
	protected static final int RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST = 400;
	
	public GAutils GAutils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_address_book_add);
		
		// Spinner stays hidden until one of the save tasks starts.
		setSupportProgressBarIndeterminateVisibility(false);
		
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		mSettingsmain = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.createionaddrbook));
		getSupportActionBar().setIcon(R.drawable.mainico);
		
		list = new ArrayList<String>();
		
		prepereInterface();
		
		GAutils = new GAutils(this);
		GAutils.setscreen("Добавление адр. книги");
    	
		if(getResources().getBoolean(R.bool.portrait_only)){
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retValue = true;
	    switch (item.getItemId()) {
	        // The action bar home/up button leaves without saving anything.
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            retValue = super.onOptionsItemSelected(item);
	            break;
	    }
	    return retValue;
	}
	
	/**
	 * Takes a View so it can serve as a click handler; it only delegates to saveNewaddressbook.
	 */
	public void saveaddrbook(View v) {
		saveNewaddressbook();
	}
	
	public void prepereInterface() {
		savebtn = (Button)findViewById(R.id.button1);
		
		LinearLayout addrecipiantsrow = (LinearLayout)findViewById(R.id.addrecipiantsrow);
		addrecipiantsrow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
             	Intent intent = new Intent(AddressBookAdd.this, AddressBookRecipiants.class);
             	SharedPreferences.Editor meditor = mSettings.edit();
	    		meditor.putString("rtype", "abook");
	    		// commit() writes synchronously, so "rtype" is stored before the picker starts;
	    		// onActivityResult clears it again afterwards.
	    		meditor.commit();
	    		
             	startActivityForResult(intent, RECIPIANTS_WINDOW_REQUEST);
            }

        });
		
		// Google import is only offered when a Google account e-mail is stored
		LinearLayout importformgooglerow = (LinearLayout)findViewById(R.id.importformgooglerow);
		String googleemail = mSettingsmain.getString("mEmail", "");
		if(googleemail.length() > 0) {
			importformgooglerow.setOnClickListener(new OnClickListener() {

	            @Override
	            public void onClick(View v) {
	             	Intent intent = new Intent(AddressBookAdd.this, ImportGmailContactsActivity.class);
		    		
	             	startActivityForResult(intent, RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST);
	            }
	
	        });
		} else {
			importformgooglerow.setVisibility(View.GONE);
		}
		
		title = (EditText)findViewById(R.id.title);
		descr = (EditText)findViewById(R.id.description);
		chosedrecipiantscount = (TextView)findViewById(R.id.chosedrecipiantscount);
		
		TextView infotitle = (TextView)findViewById(R.id.infotitle);
		infotitle.setText(getString(R.string.infoaboutbook).toUpperCase());
		
		TextView reciptitle = (TextView)findViewById(R.id.reciptitle);
		reciptitle.setText(getString(R.string.recipients).toUpperCase());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Runs whatever the resultCode is, so a cancelled picker still rereads whatever the
		// preferences currently hold.
		if(requestCode == RECIPIANTS_WINDOW_REQUEST || requestCode == RECIPIANTS_IMPORTGOOGLE_WINDOW_REQUEST) {
			checkRecipiants();
		}
		
		// These keys are cleared after every returned result, including request codes not handled
		// above.
		SharedPreferences.Editor meditor = mSettings.edit();
		meditor.putString("abdescription", "");
		meditor.putString("rtype", "");
		meditor.commit();
	}
	
	public void checkRecipiants() {
		// Count starts hidden and is only shown when a type is set and "phones" splits into at
		// least one entry.
		chosedrecipiantscount.setText("");
		chosedrecipiantscount.setVisibility(View.GONE);
		
		String recipiants_type = mSettings.getString("recipiants_type", "");
		if(recipiants_type != null && recipiants_type.length() != 0) {
			
			String serialized = mSettings.getString("phones", null);
			if(serialized != null) {
				// TextUtils.split("111,222,333", ",") yields three entries, so the label reads the
				// chosedrecipiants text followed by 3; an empty string yields an empty array. If
				// "recipiants_type" is empty, list keeps its previous contents.
				list = Arrays.asList(TextUtils.split(serialized, ","));
				
				if(list.size() > 0) {
					Log.d("LOG", "recipiants "+list);
					chosedrecipiantscount.setText(getString(R.string.chosedrecipiants) + " " + list.size());
					chosedrecipiantscount.setVisibility(View.VISIBLE);
				} else {
					chosedrecipiantscount.setVisibility(View.GONE);
				}
			} else {
				chosedrecipiantscount.setVisibility(View.GONE);
			}
			
		}
	}
	
	public void saveNewaddressbook() {
		String abname = title.getText().toString();
		// An empty title makes the save button do nothing, with no message.
		if(abname.length() > 0) {
			boolean isInternetPresent = Main.ConnectionDetector.isConnectingToInternet();
			if(isInternetPresent) {
				// Disabled to prevent a second submission; it is re-enabled only on the failure
				// paths.
				savebtn.setEnabled(false);
				new saveAbthread().execute();
			} else {
				savebtn.setEnabled(true);
				Utils.showAlert(AddressBookAdd.this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
			}
		}
	}
	
	public class saveAbthread extends AsyncTask<Void, Integer, Void> {
    	JSONObject savebooksresult;
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSupportProgressBarIndeterminateVisibility(true);
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String abname = title.getText().toString();
			String abdescr = descr.getText().toString();
			
			try {
				// Exceptions are only logged, leaving savebooksresult null, which onPostExecute
				// reports as a connection error.
				savebooksresult = Request.addAddressbook(abname, abdescr);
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
		protected void onProgressUpdate(Integer... progress){
	        super.onProgressUpdate(progress);
	    }

	    @Override
		protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
	        try {
	        	setSupportProgressBarIndeterminateVisibility(false);
	        	// A null or empty JSON reply gets the connection alert and re-enables the button.
	        	if(savebooksresult != null && savebooksresult.length() > 0) {
		            renderresultdata(savebooksresult, "addAddressbook");
		        } else {
		        	Utils.showAlert(AddressBookAdd.this, AddressBookAdd.this.getResources().getString(R.string.connectionerror), AddressBookAdd.this.getResources().getString(R.string.checkinternetconnection));
		        	savebtn.setEnabled(true);
		        }
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	    }
	    
	    public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
	    	if(method.equals("addAddressbook")) {
	    		String error = "";
	    		// A reply with no "error" key throws here, is caught, and leaves error empty, so
	    		// it is treated as success.
	    		try {
				    error = jsonObject.get("error").toString();
				} catch (JSONException e) {
				    e.printStackTrace();
				}
	    		
	    		// A server error only re-enables the button; no message is shown.
	    		if(error.length() > 0) {
					savebtn.setEnabled(true);
		        } else {
		        	// The "result" value must be a JSON object for this cast to succeed.
		        	JSONObject addAddressbookres = (JSONObject)jsonObject.get("result");
		        	
		        	Log.d("LOG", "addAddressbookres: "+addAddressbookres);
		        	
		        	if(addAddressbookres.length() > 0) {
		        		String abid = addAddressbookres.getString("addressbook_id");
		        		// An id of "12" parses to 12 and proceeds; "0" or an empty id stops here
		        		// with the button still disabled and the screen open.
		        		if(abid.length() > 0 && Integer.parseInt(abid) > 0) {
		        		
		        			SharedPreferences.Editor meditor = mSettings.edit();
			    			// Written only after a positive id was returned, before the recipients
			    			// are uploaded.
			    			meditor.putString("isbookdeleting", "1");
			    			meditor.commit();
		        		
		        			addrecipiantsifneed(abid);
		        		}
		        	}
		        }
	    	}
	    }
	}
	
	public void addrecipiantsifneed(String abid)
	{
		// With no recipients there is nothing more to send, so the new book is final and the
		// screen closes.
		if(list.size() > 0) {
			boolean isInternetPresent = Main.ConnectionDetector.isConnectingToInternet();
			if(isInternetPresent) {
				new addrecipiantsthread().execute(abid);
			} else {
				// The book already exists on the server at this point; the recipients are not sent
				// and the save button stays disabled.
				Utils.showAlert(AddressBookAdd.this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
			}
		} else {
			finish();
		}
	}
	
	private class addrecipiantsthread extends AsyncTask<String, Integer, Void> {
		JSONObject addphonesresult;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The stored selection is cleared before the upload; the phones are already held in
			// list, so the request is unaffected.
			SharedPreferences.Editor editor = mSettings.edit();
    		editor.putString("recipiants_type", "");
    		editor.putString("phones", "");
    		editor.putString("recipiants_count", "");
    		editor.commit();
			
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			String abid = null;
			// The book id comes from the execute argument passed by addrecipiantsifneed.
			if(params.length > 0) {
				abid = params[0];
			}
			
			if(list != null)
			{
				if(list.size()>0){
					// Each phone is wrapped in its own one-element list: ["111","222"] becomes
					// [["111"],["222"]].
					ArrayList<ArrayList> putedphones = new ArrayList<ArrayList>();
					for(int i=0; i<list.size(); i++){
						ArrayList<String> phones = new ArrayList<String>();
						String phone = list.get(i);
						phones.add(phone);
						putedphones.add(phones);
					}
					
					if(putedphones.size() > 0) {
						Log.d("LOG", "putedphones "+ putedphones);
						try {
							addphonesresult = Request.addPhonesToAddressBook(abid, putedphones);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (JSONException e) {
						    e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress){
	        super.onProgressUpdate(progress);
	    }
		
		@Override
		protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
	        try {
	      
	        	// A null result shows the connection alert; a non-null but empty object does
	        	// nothing and leaves the screen open.
	        	if(addphonesresult != null) {
	    	    	Log.d("LOG", "addphonesresult "+addphonesresult);
	    	    	
	    	    	if(addphonesresult.length() > 0) {
	    	    		renderresultdata(addphonesresult, "addPhonesToAddressBook");
	    	    	}
	            } else {
	            	Utils.showAlert(AddressBookAdd.this, AddressBookAdd.this.getResources().getString(R.string.connectionerror), AddressBookAdd.this.getResources().getString(R.string.checkinternetconnection));
	            }
	        
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	    	
	    	// Outside the try block, so the spinner is hidden on every path, including after a
	    	// JSONException.
	    	setSupportProgressBarIndeterminateVisibility(false);
	    }
		
		public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
	    	if(method.equals("addPhonesToAddressBook")) {
	    		String error = "";
	    		try {
				    error = jsonObject.get("error").toString();
				} catch (JSONException e) {
				    e.printStackTrace();
				}
	    		
	    		// A server-reported error is shown as the generic connection alert and the screen
	    		// stays open.
	    		if(error.length() > 0) {
	    			Utils.showAlert(AddressBookAdd.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
		        } else {
		        	JSONObject updateMyDataresult = (JSONObject)jsonObject.get("result");
		        	// The screen closes only when the server returns a non-empty result object.
		        	if(updateMyDataresult.length() > 0) {
		        		finish();
		        	}
		        }
	    	}
	    }
	}
	
}
