/*
 * Shows the phone numbers of the contacts in one Google contact group and lets the user choose
 * which of them to import as message recipients. onCreate reads the group map from the intent
 * extras and builds the list header; the Authenticate task then gets an OAuth token for the stored
 * account, and its onPostExecute starts GetGoogleContacts. That task turns each feed entry into
 * one map per phone number, pre-selects every valid number and shows the list. The contacts list
 * and the selected-phone list are shared by the adapter, the search filter and the mark/unmark
 * actions. Tapping the import label writes the chosen numbers to the second preferences file and
 * finishes with RESULT_OK.
 */
package com.ralrarex.ralrarex_sms;

import Classes.Utils;

import Models.GoogleContactAdapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.Name;
import com.google.gdata.data.extensions.PhoneNumber;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleContacts extends ActionBarActivity implements android.support.v7.widget.SearchView.OnQueryTextListener
{	
	/**
	 * Two space-separated scopes behind the "oauth2:" prefix, the scope-string form
	 * GoogleAuthUtil.getToken takes.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile"+
			" https://www.googleapis.com/auth/contacts.readonly";
	private Dialog auth_dialog;
	/**
	 * Holds the account under "mEmail" and, once fetched, the token under "Access Token".
	 */
	public static final String APP_PREFERENCES = "AtomParksettings";
	/**
	 * Receives the import result: recipient type, comma-joined phones and their count.
	 */
	public static final String APP_PREFERENCES2 = "AtomParksettingsAB";
	private ListView list;
	/**
	 * One map per phone number (keys "name", "email", "phone"), so a contact with two numbers
	 * gives two rows.
	 */
	ArrayList<Map> contacts = new ArrayList<Map>();
	
	/**
	 * Rebuilt on each non-empty query; holds references to maps in contacts, not copies.
	 */
	ArrayList<Map> searchcontacts = new ArrayList<Map>();
	/**
	 * requesttoken is set by Authenticate.onPostExecute and read by GetGoogleContacts, which only
	 * runs after that point.
	 */
	String requesttoken ="", authCode="";
	SharedPreferences mSettings, mSettingsAB;
	MenuItem searchItem = null;
	/**
	 * True while the search view is expanded.
	 */
	public boolean issearch = false;
	GoogleContactAdapter adapter;
	/**
	 * Comes from the "googlegroup" extra; "title" fills the list header and "id" filters the feed.
	 */
	Map<String,String> group;
	/**
	 * Numbers chosen for import; the adapter gets this same list object, so it must be rebuilt
	 * whenever the field is reassigned.
	 */
	ArrayList<String> contackchosedPhones;
	TextView importcontactslbl;
	/** Contacts feed address; the group filter query is appended to it. */
	public static String requesturlcontacts = "https://www.google.com/m8/feeds/contacts/default/full";
	
	protected void onCreate(Bundle savedInstanceState)
    {
		
        super.onCreate(savedInstanceState);
        // The progress window feature has to be requested before setContentView, or the support
        // library throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_gmail_contacts_list);
        setSupportProgressBarIndeterminateVisibility(false);
        
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        mSettingsAB = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);
       
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.contactgrouos));
        getSupportActionBar().setIcon(R.drawable.mainico);
        
        contackchosedPhones = new ArrayList<String>();
        contacts = new ArrayList<Map>();
        group= new HashMap<String,String>();
        
        Bundle extras_mes = getIntent().getExtras();
		
		if(extras_mes != null)
		{
			
			// A missing or empty group ends the activity before prepereInterface, which reads
			// group.get("title").
			group = (Map<String,String>) extras_mes.getSerializable("googlegroup");
			Log.i("LOG", "item "+group);
            if(group == null || group.size() == 0){
              finish();
              return;
            }
        }else{
        	finish();
        	return;
        }
		
        prepereInterface();
       
		String googleemail = mSettings.getString("mEmail", "");
		 
		// With no stored account there is nothing to authenticate, so the screen closes at once.
		if(googleemail.length() > 0)
		{
			Authenticate auth = new Authenticate();
			auth.execute();
        }else{
        	
        	finish();
        }
    }

 
	
	/**
	 * Returns true for the two handled items and otherwise the superclass result.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean isExecuted = true;
        switch (item.getItemId())
        {    
        
        case android.R.id.home:
            finish();
        break;
        
        case R.id.action_settings:
        	showPopup(R.id.action_settings);
        	break;
        
        default:
        	isExecuted = super.onOptionsItemSelected(item);
        }
        
		return isExecuted;
    }  

	
	/**
	 * The popup is anchored to the menu item's view, which is looked up by the id passed in.
	 */
	public void showPopup(int id)
    {
		View menuItemView = findViewById(id); 

				
		android.support.v7.widget.PopupMenu popup = 
				new android.support.v7.widget.PopupMenu(getSupportActionBar().getThemedContext(), 
						menuItemView); 

				
		popup.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
					 
			@Override
				public boolean onMenuItemClick(MenuItem item) {
									
						switch (item.getItemId()) {
	
                        // Works as a toggle: any existing selection is cleared, otherwise every
                        // valid number is selected. setContactList follows both branches because
                        // demarkall replaces the list object that the current adapter holds.
                        case R.id.mark:
                        	if(contackchosedPhones.size()>0)
                        	{
                        		demarkall();
                        		setContactList(contacts);
                        	}else{
                        		markall();
                        		setContactList(contacts);
                        	}
							break;							
						}
						return true;

				}

			});

				
		popup.getMenuInflater().inflate(R.menu.googlecontacts_drop_down_menu, popup.getMenu());

					
		popup.show();
				
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
      
        // Returning true lets the menu be shown.
        getMenuInflater().inflate(R.menu.withsearch, menu);
        
        searchItem = menu.findItem(R.id.action_search);
	        final android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(searchItem);

		     searchView.setOnTouchListener(new android.view.View.OnTouchListener()
		     {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					 searchView.requestFocusFromTouch();
				        return true;
				}

	        });
		     EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
		     searchEditText.setTextColor(Color.WHITE); 
		     searchView.setQueryHint(getString(R.string.search));
		     searchView.setOnQueryTextListener(this);
		     
		     // Expanding is refused, with an alert, while no contact rows are loaded. Collapsing
		     // always restores the full list.
		     MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
		            @Override
		            public boolean onMenuItemActionExpand(MenuItem item) {
		            	
		            	
		            	if(contacts !=null && contacts.size() > 0)
		            	{
		                    issearch = true;
		                    return true; 
		            	}else{
		            		
		            		Utils.showAlert(GoogleContacts.this,"",getString(R.string.novalidcontactswithphones));
		            		return false;
		            	}
		               
		            }

		            @Override
		            public boolean onMenuItemActionCollapse(MenuItem item) {
		                issearch = false;
		                if(contacts !=null && contacts.size() > 0)
		                 setContactList(contacts);
		                
		                return true; // Return true to collapse action view
		            }
		        });
		     return true;
    }

	/**
	 * Must run after group is set and before any contacts load, since it creates the header and
	 * the import label that setrecipiantscount updates.
	 */
	public void prepereInterface()
	{
		LayoutInflater inflater = GoogleContacts.this.getLayoutInflater();
		list = (ListView)findViewById(R.id.list);
		View header = inflater.inflate(R.layout.googlecontacts_header, null);
		TextView headername = (TextView) header.findViewById(R.id.textSeparator);
		headername.setText(group.get("title").toUpperCase());
		// Passing false makes the header row non-selectable.
		list.addHeaderView(header, null, false);
		importcontactslbl = (TextView)findViewById(R.id.importcontactslbl);
		importcontactslbl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			 
				// Nothing happens while the selection is empty. commit writes synchronously, so
				// the values are stored before the caller receives RESULT_OK.
				if(contackchosedPhones.size() > 0)
				{
					Editor ed = mSettingsAB.edit();
					ed.putString("recipiants_type", "phones");
				    ed.putString("phones", TextUtils.join(",", contackchosedPhones));
				    ed.putString("recipiants_count", ""+contackchosedPhones.size());
					ed.commit();
					setResult(RESULT_OK);
					GoogleContacts.this.finish();
				}
				
			}
		});
	    
	}
	
	/**
	 * A new adapter is made on every call, bound to the given rows and the current selection list.
	 */
	public void setContactList(ArrayList<Map> data)
	{
		adapter = new GoogleContactAdapter(GoogleContacts.this, data, contackchosedPhones);
		list.setAdapter(adapter);
		
	}
	
	/**
	 * Only non-null, non-empty numbers that pass Utils.validatephone are added; for example, 5
	 * rows where one has no number and two share a number give 3 selections.
	 */
	public void markall()
	{
		// Two contacts with the same valid number put it in the selection once.
		for(int i=0; i<contacts.size(); i++)
		{
			String phone = (String)contacts.get(i).get("phone");
			
			if(phone != null && phone.length() > 0 && Utils.validatephone(phone) && !contackchosedPhones.contains(phone)){
				contackchosedPhones.add(phone);
			}
		}
		
		setrecipiantscount();
	}
	
	/**
	 * A new empty list replaces the old one instead of clearing it, so callers rebind the adapter
	 * afterwards.
	 */
	public void demarkall()
	{
		contackchosedPhones = new ArrayList<String>();
		setrecipiantscount();
	}
	
    /**
     * Replaces the contact adapter with a one-row text list that shows the message.
     */
    public void showemptyrow(String message)
    {
    	    	
    	String[] values = new String[] {message};
    	ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, values);
    	list.setAdapter(adapter);
    	
    }
    
	/**
	 * The token request blocks, so it runs off the UI thread; the email is read in onPreExecute,
	 * before doInBackground starts.
	 */
	private class Authenticate extends AsyncTask<String, String, String> {
		
		String mEmail;

		@Override
		 protected void onPreExecute() 
		{
			 super.onPreExecute();
			 mEmail = mSettings.getString("mEmail", "");

		}

		@Override
		protected void onPostExecute(String token) 
		{
		  // A null token, from any caught exception, ends the flow here and no contacts are
		  // fetched.
		  if(token!=null)
		  {
			  Editor ed = mSettings.edit();
		       ed.putString("Access Token", token);
		       ed.commit();
		       Log.i("Token", "Access Token retrieved");
		       requesttoken  = token;
		       GetGoogleContacts  GetGoogleContacts  = new GetGoogleContacts (GoogleContacts.this);
		       GetGoogleContacts.execute(group.get("id"));
		  }
		}

		@Override
		protected String doInBackground(String... args)
		{
		  String token = null;
		  try {
		      token = GoogleAuthUtil.getToken(GoogleContacts.this, mEmail, SCOPE);
		      } catch (IOException e) {
		        Log.e("IOException", e.toString());
		      } catch (UserRecoverableAuthException e) {
          	
		    	    // Starts the consent screen the exception supplies, with request code 1001;
		    	    // this run still returns null.
		    	    startActivityForResult(e.getIntent(), 1001);
		    	    Log.e("AuthException", e.toString());

		      } catch (GoogleAuthException e) {
          	
		        Log.e("GoogleAuthException", e.toString());
		      }

		  return token;
		}
	 }
	
	/**
	 * The row is looked up in the current adapter, then the count label is refreshed.
	 */
	public void onContactCheked(int position)
	{
		Map<String,String> item = new HashMap<String,String>();
        
		// position indexes the list the shown adapter holds (search results or all contacts).
		item = (Map<String,String>) adapter.getItem(position);
        String phone = item.get("phone");
        
        // Tapping toggles the number in or out of the selection; rows sharing the number follow.
        if(contackchosedPhones.size() > 0)
    	{
    		if(contackchosedPhones.contains(phone))
    		{
    			contackchosedPhones.remove(phone);
    		}else{
    			contackchosedPhones.add(phone);
    		}
    		
    	}else{
    		
    		contackchosedPhones.add(phone);
    	}
        
        adapter.notifyDataSetChanged();
        setrecipiantscount();
	}
	
	/**
	 * For example, 3 selected numbers show the import text followed by " (3)"; with none, only the
	 * text is shown.
	 */
	public void setrecipiantscount()
	{
		int coount = contackchosedPhones.size();
		if(coount > 0)
			importcontactslbl.setText(getString(R.string.importcontacts)+" ("+coount+")");
		else
			importcontactslbl.setText(getString(R.string.importcontacts));
	}

	/**
	 * Filters on every keystroke; returning true marks the event handled.
	 */
	@Override
	public boolean onQueryTextChange(String s) {
		
		search(s);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		
		search(s);
		return true;
	}

	
	public void search(String text)
	{
		
		// An empty query restores the full list.
		if(text.length() == 0){
			setContactList(contacts);
		}else{
			
			searchcontacts = new ArrayList<Map>();
			
			 // Matching is a case-insensitive substring test on name or phone, so "an" matches a
			 // contact named "Ann".
			 for(int i=0; i<contacts.size();i++)
		     {
				 Map<String,String> item = contacts.get(i);
				 String name  = item.get("name");
				 String phone = item.get("phone");
				 // contacts with an empty number have no "phone" entry
				 if (name.toLowerCase().contains(text.toLowerCase()) || (phone != null && phone.toLowerCase().contains(text.toLowerCase())))
				 {
					searchcontacts.add(item);
				 }
			}
			
			if(searchcontacts.size() > 0)
			{
				setContactList(searchcontacts);
			}else{
				
				showemptyrow(getString(R.string.searchresultno));
			}
		}
		
	}
	
	
	/**
	 * Downloads the group's contact feed in the background, then on the UI thread fills contacts,
	 * pre-selects its numbers and shows the list.
	 */
	private class GetGoogleContacts extends AsyncTask<String, String, List<ContactEntry>>
	{
		private ProgressDialog pDialog;
	    private Context context;
	    
	    public GetGoogleContacts(Context context)
	    {
	          this.context = context;
	    }
	 
	    @Override
	    protected void onPreExecute() {
	         super.onPreExecute();
	         pDialog = new ProgressDialog(context);
	         pDialog.setMessage("Getting Google Contacts ...");
	         pDialog.setIndeterminate(false);
	         pDialog.setCancelable(true);
	         pDialog.show();
	     }
	 
	    @Override
	    protected List<ContactEntry> doInBackground(String... args)
	    {
	     ContactsService contactsService = new ContactsService("test");
	      	  // The OAuth token goes in as a Bearer header, and the feed is asked for in GData
	      	  // version 2.0.
	      	  contactsService.setHeader("Authorization", "Bearer " + requesttoken);
	          contactsService.setHeader("GData-Version", "2.0");
	         
	         List<ContactEntry> results = null; 
	          
	          try 
	          {
		              
	        	  String email= mSettings.getString("mEmail", "");
	        	  URL feedUrl;
	        	  // A non-empty group id adds "?v=2&group=<id>" to the feed address; an empty id
	        	  // requests the whole contact feed.
	        	  if(group.get("id").length() > 0)
	        	  {
	      	    	 feedUrl = new URL(requesturlcontacts + "?v=2&group="+group.get("id")); 
	        	  }else{
	        		  feedUrl = new URL(requesturlcontacts);
	        	  }
		              
		          Log.d("LOG","feedUrl "+feedUrl);
		          // On any exception results stays null, and onPostExecute then shows the
		          // no-contacts row.
		          ContactFeed resultFeed = contactsService.getFeed(feedUrl, ContactFeed.class);
		          
		          results = resultFeed.getEntries();
	          }catch(Exception e) {
	        	  pDialog.dismiss();
		     	
	          }

	          return results;
	    } 

	    @Override
	    protected void onPostExecute(List<ContactEntry> results) 
	    {
	    	             
	       // Rows are appended to contacts rather than replacing it.
	       if(results!=null && results.size()>0)
	       {    	    	  
	          
	    	  for(ContactEntry contact:results)
	            {
	            String name = ""; 
	            String email = "";
	            // The full name is used when present. Otherwise the given name is used, each yomi
	            // reading is added in parentheses, and the family name is appended with no
	            // separator; a contact with no name keeps "".
	            if (contact.hasName()) 
	            {
	               Name tmpName = contact.getName();
	               if (tmpName.hasFullName()) 
	               {
	            	   name = tmpName.getFullName().getValue();
	               }else if (tmpName.hasGivenName()) 
	               {
	            	   name = tmpName.getGivenName().getValue();
	            	   if (tmpName.getGivenName().hasYomi()) 
	            	   {
	            		   name = name+" ("+tmpName.getGivenName().getYomi()+")";
	            	    }
	            	   if (tmpName.hasFamilyName()) 
	            	   {
	            		  name = name+tmpName.getFamilyName().getValue();
	            	      if (tmpName.getFamilyName().hasYomi()) 
	            	      {
	            	    	  name = name+" ("+tmpName.getFamilyName().getYomi()+")";
	            	      }
	            	   }
	               }
	            }
	            
	            // Only the first email address is kept.
	            if (contact.hasEmailAddresses()){                    
	                List<Email> emails = contact.getEmailAddresses();
	                if(emails!=null && emails.size()>0){
	                Email tempEmail = emails.get(0);
	                email = tempEmail.getAddress();
	                }
	            }
	              
              if (contact.hasPhoneNumbers())
              { 
                 
                  List<PhoneNumber> phones = contact.getPhoneNumbers();
                  // Each number gets its own map with the contact's name and email; entries
                  // without numbers add no rows.
                  for(int i=0; i<phones.size(); i++)
                  {
                    String tempphones = phones.get(i).getPhoneNumber();
                    Map<String,String> contact2 = new HashMap<String,String>();
                    contact2.put("name", name);
                    contact2.put("email", email);
                    // Non-empty numbers are cleaned with Utils.clearPhoneNum and then
                    // Utils.autovalidatePhone. An empty number leaves the "phone" key out, but the
                    // row is still added.
                    if(tempphones != null && tempphones.length() > 0){
                   	 tempphones = Utils.autovalidatePhone(Utils.clearPhoneNum(tempphones));
                   	 contact2.put("phone", tempphones);
                     }
                    contacts.add(contact2);
                  }
              }
              
	           }
	            
	            // Loading pre-selects every valid number, so the import label already shows a
	            // count.
	            if (contacts.size() >0)
	   	     	{
	   	     		markall();
	   	     		 setContactList(contacts);
	   	     	}else{
	   	     		showemptyrow(getString(R.string.novalidcontactswithphones));
	   	     	}
	          
	        } else{
	          // Reached when the fetch failed or the feed had no entries.
	          Log.e("LOG", "No Contact Found.");
	          showemptyrow(getString(R.string.novalidcontactswithphones));
	        }

	        pDialog.dismiss();
	    }
	}
	
}
