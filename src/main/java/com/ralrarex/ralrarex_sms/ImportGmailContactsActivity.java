/*
 * Lists the Google contact groups of the account saved under "mEmail" and opens one of them for
 * import. onCreate starts Authenticate, which fetches an OAuth token in the background. On success
 * it saves the token and starts GetGoogleGroups. That task queries the groups feed with the token
 * and turns each entry into an id/link/title map in the shared groups list; setGroupList then
 * binds the list and its click handler. Picking a group starts GoogleContacts for a result, and
 * onActivityResult either retries authentication after the consent screen or closes this screen
 * once the import left both address-book values set.
 */
package com.ralrarex.ralrarex_sms;

import Models.GoogleGroupsAdapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gdata.client.Query;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportGmailContactsActivity extends ActionBarActivity {
	 /**
	  * Name of the preferences file that holds the Google account address ("mEmail") and receives
	  * the fetched "Access Token".
	  */
	 public static final String APP_PREFERENCES = "AtomParksettings";
	 /**
	  * Name of the preferences file checked for "phones" and "recipiants_count" when
	  * GoogleContacts returns.
	  */
	 public static final String APP_PREFERENCES2 = "AtomParksettingsAB";
	 SharedPreferences mSettings;
	 SharedPreferences mSettingsAB;
	 GoogleGroupsAdapter adapter;
	 final String TAG = getClass().getName();
	 /**
	  * Only reset and logged here; the group list is built from groups, not from this field.
	  */
	 List<Map<String,String>> contacts = new ArrayList<Map<String,String>>();
	 private Dialog auth_dialog;
     /**
      * OAuth2 scope string passed to GoogleAuthUtil.getToken: basic profile plus read-only
      * contacts.
      */
     private static final String SCOPE =	"oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/contacts.readonly";
     /**
      * Set by Authenticate before GetGoogleGroups starts, and sent by that task as the Bearer
      * token.
      */
     String requesttoken = "";
     String authCode = "";
     /**
      * Request code for GoogleContacts; onActivityResult handles every code other than 1001 the
      * same way, so this value is not checked there.
      */
     protected static final int VIEW_CONTACTS = 100;
     /**
      * One HashMap per group with "id", "link" and "title"; the adapter and the click handler
      * share it, so list row n maps to groups index n minus one for the header.
      */
     ArrayList<Map> groups = new ArrayList<Map>();
     /** Groups feed base; the account address and "/full?v=2" are appended. */
     public static String requesturlgroups = "https://www.google.com/m8/feeds/groups/";
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
    	// The window feature has to be requested before setContentView or Android throws; the
    	// spinner then stays hidden until the groups fetch starts.
    	supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	setContentView(R.layout.activity_import_gmail_contacts);
    	setSupportProgressBarIndeterminateVisibility(false);
    	mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    	mSettingsAB = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);
    	 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         getSupportActionBar().setHomeButtonEnabled(true);
         getSupportActionBar().setTitle(getString(R.string.importfromgoogl));
         getSupportActionBar().setIcon(R.drawable.mainico);
         // Adds the header before any adapter is set, which older ListView versions require.
         prepereInterface();
         contacts = new ArrayList<Map<String,String>>();
    	String googleemail = mSettings.getString("mEmail","");
		 // Without a saved account address there is nothing to authenticate, so the screen closes
		 // at once.
		 if(googleemail.length() > 0){
			 // Starts from an empty list so GetGoogleGroups appends only the fetched groups.
			 groups = new ArrayList<Map>(); 
			 new Authenticate().execute();
		 }else{
			 finish();
		 }
    	
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    
    /**
     * The header is added as not selectable and shifts every group row down by one position; the
     * click handler undoes that shift.
     */
    public void prepereInterface() {
    	 LayoutInflater inflater = getLayoutInflater();
    	 list = (ListView) findViewById(R.id.list);
    	 View header = inflater.inflate(R.layout.googlecontacts_header, null);
		 TextView headername = (TextView) header.findViewById(R.id.textSeparator);
		 headername.setText(getString(R.string.contactgrouos).toUpperCase());
		 list.addHeaderView(header,null,false);
    }
    private ListView list;
    /**
     * Binds groups to a GoogleGroupsAdapter and opens the chosen group; called only from
     * GetGoogleGroups.onPostExecute when at least one group exists.
     */
    private void setGroupList() {
        adapter = new GoogleGroupsAdapter(this,groups);
        list.setAdapter(adapter);
        Log.d("LOG","contacts "+contacts);
        Log.d("LOG","contacts size: "+contacts.size());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            	// position 0 is the header row
            	if(position > 0){
            		// Example: tapping the third group arrives as position 3 and reads groups
            		// index 2.
            		position--;
            	}else{
            		if(position == 0){
            			return;   
            		}
            	}
            	Map<String, String> item = groups.get(position); 
            	Intent intent = new Intent(ImportGmailContactsActivity.this, GoogleContacts.class);
				Bundle extras = new Bundle();
				// Each item is a HashMap, which is Serializable, so the cast holds for every map
				// built in GetGoogleGroups.
				extras.putSerializable("googlegroup", (Serializable) item);
				intent.putExtras(extras);
				startActivityForResult(intent, VIEW_CONTACTS);
            }
            
        });

    } 
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
    	// Back from the consent screen: once access is granted, the token is asked for again.
    	if(requestCode == 1001){
    		if(resultCode == RESULT_OK){
    			new Authenticate().execute();
    		}
    		return;
    	}
    	// The screen closes once a group's contacts were imported (RESULT_OK) into both
    	// address-book values.
    	String serialized = mSettingsAB.getString("phones",null);
	 	String recipiants_count = mSettingsAB.getString("recipiants_count",null);
	 	// Both values must be non-null and non-empty and the result must be RESULT_OK; a cancelled
	 	// GoogleContacts leaves this screen open for another group.
	 	if(resultCode == RESULT_OK && serialized != null && recipiants_count != null && serialized.length() > 0 && recipiants_count.length() > 0 ){
    		finish(); 
	 	}
    }
    /**
     * Gets an access token for the saved account. It reads the address on the UI thread, calls
     * GoogleAuthUtil.getToken in the background, and on success stores the token and starts the
     * groups fetch. A null token from any caught failure ends the chain with nothing shown.
     */
    private class Authenticate extends AsyncTask<String, String, String> {
		String mEmail;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mEmail = mSettings.getString("mEmail",
					"");
		}
		@Override
		protected void onPostExecute(String token) {
			if (token != null) {
				SharedPreferences.Editor edit = mSettings.edit();
				edit.putString("Access Token", token);
				edit.commit();
				Log.i("Token", "Access Token retrieved");
				// requesttoken must be set before the next task runs, because its doInBackground
				// builds the Authorization header from it.
				requesttoken = token;
				new GetGoogleGroups(ImportGmailContactsActivity.this).execute();
			}
		}
		@Override
		protected String doInBackground(String... params) {
			String token = null;
			try {
				token = GoogleAuthUtil.getToken(ImportGmailContactsActivity.this,
						mEmail, SCOPE);
			} catch (IOException transientEx) {
				Log.e("IOException", transientEx.toString());
			} catch (UserRecoverableAuthException e) {
				// ask the user to grant access
				startActivityForResult(e.getIntent(), 1001);
				Log.e("AuthException", e.toString());
			} catch (GoogleAuthException e) {
				Log.e("GoogleAuthException", e.toString());
			}
			return token;
		}
	}
    /**
     * Loads the account's contact groups behind a progress dialog; a null or empty result leaves
     * the list unbound.
     */
    private class GetGoogleGroups extends AsyncTask<String, String, List<ContactGroupEntry>> {
        private ProgressDialog pDialog;
            private Context context;
            public GetGoogleGroups(Context context){
                this.context = context;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setSupportProgressBarIndeterminateVisibility(true);
                pDialog = new ProgressDialog(context);
                pDialog.setMessage("Authenticated. Getting Google Groups ...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(true);
                // Cancelling the dialog closes the whole screen, not just the fetch.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                		finish();
                    }
                });
                pDialog.show();
            }

            @Override
            protected List<ContactGroupEntry> doInBackground(String... args) {
                ContactsService contactsService = new ContactsService("RalraRex SMS");
                // Every request from this service carries the bearer token and asks for GData
                // protocol 2.0.
                contactsService.setHeader("Authorization", "Bearer " + requesttoken);
                contactsService.setHeader("GData-Version", "2.0");
                URL feedUrl = null;
                List<ContactGroupEntry> contactEntries = null;
                String googleemail = mSettings.getString("mEmail","");
                try {
                    // Example: an address X gives requesturlgroups + X + "/full?v=2".
                    feedUrl = new URL(requesturlgroups + googleemail
                            + "/full" + "?v=2");
                    Query myQuery = new Query(feedUrl);
                    ContactGroupFeed resultFeed = contactsService.query(myQuery,
                            ContactGroupFeed.class);
                    contactEntries = resultFeed.getEntries();
                } catch (Exception e) {
                	Log.e(TAG, e.toString());
                	pDialog.dismiss();
                }
                return contactEntries;
            }

            @Override
            protected void onPostExecute(List<ContactGroupEntry> googleGroups) {
                pDialog.dismiss(); 
                if (googleGroups != null && googleGroups.size() > 0) {
                	
                	 ArrayList<Map> persons = new ArrayList<Map>();
                    for (ContactGroupEntry contactEntry : googleGroups) {
                    	Map<String,String> item = new HashMap<String, String>(); 
                    	item.put("id", contactEntry.getId());
                    	item.put("link", contactEntry.getSelfLink().getHref());
                    	item.put("title", contactEntry.getTitle().getPlainText());
                    	// Appends to the field rather than to a local list, so setGroupList sees
                    	// these entries in feed order.
                    	groups.add(item);
                    }
                } else {
                    Log.e(TAG, "No groups Found.");
                }
                // Checked on the field, so an empty fetch shows only the header and hides the
                // spinner.
                if(groups.size() > 0){
                	setGroupList();
                }
                setSupportProgressBarIndeterminateVisibility(false); 
            }

    }
    
    
    
}
