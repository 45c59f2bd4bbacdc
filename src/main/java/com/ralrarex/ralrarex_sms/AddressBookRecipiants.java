/*
 * Lets the user pick SMS recipients in two tabs: contacts read from the phone (tab 0) or numbers
 * typed in by hand (tab 1). The choice is handed back through SharedPreferences. Contacts live in
 * contactsdata, a map from section key to a list of per-contact maps. renderContactsData draws
 * them through a ContactsAdapter, and onContactCheked keeps each map's "checked" flag and
 * contackchosedPhones in step. Each tab has its own contextual action bar. When a bar is destroyed
 * it saves its list, then finishes the activity unless iscancelclicekd was set just before. Saved
 * "phones" are read back once to pre-check contacts or refill the typed list.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Utils;

import Models.AddressBookAdapter;
import Models.ContactsAdapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AddressBookRecipiants extends ActionBarActivity implements SearchView.OnQueryTextListener{
	ListView ablistview;
	ListView clistview;
	ListView ilistview;
	AddressBookAdapter adapter;
	LinearLayout addressbooksview;
	LinearLayout contactsview;
	LinearLayout inputview;
	TabHost tabs;
	private ContactsAdapter cAdapter;
	/**
	 * Name of the private preferences file; this screen reads and writes the keys
	 * "recipiants_type", "phones" and "recipiants_count" in it.
	 */
	public static final String APP_PREFERENCES = "AtomParksettingsAB";
	SharedPreferences mSettings;
	/**
	 * Maps a section key to a list of contact maps, each holding a "phone" and a "checked" value
	 * of "0" or "1". Those maps are edited in place, so the check state survives re-renders.
	 */
	Map<String,ArrayList> contactsdata = new TreeMap<String, ArrayList>();
	/**
	 * Phones currently checked on the contacts tab. Its size is shown in the contacts bar title
	 * and decides whether that bar saves anything when it closes.
	 */
	ArrayList<String> contackchosedPhones;
	/**
	 * Result of the last non-empty search query. It is rendered in place of contactsdata but never
	 * edited.
	 */
	Map<String,ArrayList> searchcontactsdata = new TreeMap<String, ArrayList>();
	
	/**
	 * Index of the current tab, set at the end of each tab change. search() and the
	 * search-collapse handler act only when it is 0.
	 */
	public int tabposition;
	/**
	 * CAB is true while the contacts action bar is open and ICAB while the typed-number bar is
	 * open. Both are checked before starting a bar so a second one is not started.
	 */
	public boolean CAB = false;
	public boolean ICAB = false;
	/**
	 * Set to true just before a bar is finished from code, so that bar's onDestroyActionMode keeps
	 * the activity open. The destroy handler resets it to false.
	 */
	public boolean iscancelclicekd = false;
	/**
	 * True while the search item is expanded. onContactCheked does not open the contacts bar
	 * during a search; collapsing the search opens it if needed.
	 */
	public boolean issearch = false;
	MenuItem searchItem = null;
	ActionBar ab;
	ActionMode contactsmode = null;
	ActionMode inputmode = null;
	ArrayList<String> inputPhones;
	ArrayAdapter<String> inputadapter;
	/**
	 * Positions in ilistview marked for deletion on the typed-number tab. It is emptied when that
	 * bar closes and after a delete.
	 */
	ArrayList<Integer> removelist =  new ArrayList<Integer>();
	public GAutils GAutils;
	/**
	 * Sets up the screen in a fixed order, since prepereTabs may switch to tab 1 at once and that
	 * reads inputPhones, mSettings and the view fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipiants);	
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
 		getSupportActionBar().setHomeButtonEnabled(true);
 		getSupportActionBar().setIcon(R.drawable.mainico);
	        
		Bundle bundle = getIntent().getExtras();  
        if (bundle != null) {
            String rtype = bundle.getString("rtype");
            Log.d("LOG", "rtype " + rtype);
   
        } 
	    
	    // The lists must exist before prepereTabs and getContactlist, which read inputPhones and
	    // contackchosedPhones straight away.
	    prepereobject();
	    getSupportActionBar().setTitle(getResources().getString(R.string.recipients));
	    // Opened before prepereTabs and getContactlist, which both read saved values from it.
	    mSettings = getSharedPreferences(APP_PREFERENCES,Activity.MODE_PRIVATE);
	    
	    prepereInterface();
	    prepereTabs();
	    
	  
	    
	    // From Android 6.0, READ_CONTACTS is a runtime permission. If it is not yet granted, the
	    // contact load waits for onRequestPermissionsResult. Older versions load the contacts
	    // straight away.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	 if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
	             requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
	         } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED) {
	                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
	         } else {
	        	 getContactlist();
	         }

	   }  else {
	    	getContactlist();
	   }
	   
	  
	    
	    GAutils = new GAutils(this);
	    GAutils.setscreen("\u042d\u043a\u0440\u0430\u043d \u0412\u044b\u0431\u043e\u0440 \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u0435\u0439 \u0434\u043b\u044f \u0430\u0434\u0440\u0435\u0441\u043d\u043e\u0439 \u043a\u043d\u0438\u0433\u0438");

	    // A boolean resource decides whether the screen is locked to portrait.
	    if (getResources().getBoolean(R.bool.portrait_only)) {
            // Only portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
	}
	
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
	/**
	 * Handles only the READ_CONTACTS request. An empty grantResults, as for a cancelled request,
	 * counts as a refusal: the user gets a toast and the contacts are not loaded.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
	    // if request is cancelled, the result arrays are empty
	    if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            // Permission is granted
	        	getContactlist();
	        } else {
	            // Permission is not granted
	        	Utils.showToast("Until you grant the permission, we canot display the contacts", AddressBookRecipiants.this);
	        }
	    }
	}
	
	/**
	 * Resets the chosen-contacts list, the typed-number list and the contact map. Leaving
	 * contactsdata empty makes the next getContactlist load from the phone.
	 */
	public void prepereobject() {
		contackchosedPhones = new ArrayList<String>();
		contactsdata = new TreeMap<String, ArrayList>();
		inputPhones = new ArrayList<String>();
	}
	

	  /**
	   * Adds the search action. Its expand and collapse listeners keep issearch up to date, and
	   * this activity receives the query text.
	   */
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		  getMenuInflater().inflate(R.menu.only_search, menu);
		  searchItem = menu.findItem(R.id.action_search);
		  final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		  // The touch is consumed here after focus is asked for, so a touch on the view itself
		  // focuses its text field.
		  searchView.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View view, MotionEvent motionEvent) {

	                searchView.requestFocusFromTouch();
	                return true;
	            }
	        });
		  
		  SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		  // White text for the search field.
		  searchAutoComplete.setTextColor(Color.WHITE);
		  
		  searchView.setQueryHint(getString(R.string.search));
		  searchView.setOnQueryTextListener(this);
	
	        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
	            @Override
	            public boolean onMenuItemActionExpand(MenuItem item) {
	            	issearch = true;
	                return true;
	            }
	
	            @Override
	            public boolean onMenuItemActionCollapse(MenuItem item) {
	            	// On the contacts tab, collapsing the search opens the contacts bar if
	            	// contacts are checked and no bar is open, since onContactCheked does not open
	            	// it during a search. It then re-renders the full contactsdata in place of the
	            	// search results.
	            	issearch = false;
	            	
	            	if (tabposition == 0 ) {
                		Log.d("LOG", "contackchosedPhones " + contackchosedPhones);
                    	if (contackchosedPhones.size() > 0 && !CAB) {

    	            		startSupportActionMode(contactCallback);
    	            		
    	            	}
        	            if (contactsdata != null && contactsdata.size() > 0) {
        	            	new renderContactsData().execute(contactsdata);
        	            }
                	} 
	                return true;
	            }
	        });
	        return true;
	    }
	  
	  public void prepereInterface() {
		  ablistview = (ListView)findViewById(R.id.ablistview);
		  clistview = (ListView)findViewById(R.id.clistview);
		  ilistview = (ListView)findViewById(R.id.ilistview);
		  addressbooksview = (LinearLayout)findViewById(R.id.addressbooksview);
		  contactsview = (LinearLayout)findViewById(R.id.contactsview);
		  inputview = (LinearLayout)findViewById(R.id.inputview);   
	  }

	  /**
	   * Reads the phone's contacts only when contactsdata is null or empty, so later calls from
	   * tab switches reuse the map and its checked flags. A saved "phones" list is then merged in.
	   * For example, with "111,222" saved and a contact whose phone is "222", that contact gets
	   * "checked"="1" and contackchosedPhones becomes ["222"]. Afterwards "phones" and
	   * "recipiants_count" are blanked, so later calls find an empty list and skip the merge.
	   */
	  public void getContactlist () {
		  TextView cemptylist = (TextView)findViewById(R.id.cemptylist);
		  if (contactsdata == null || (contactsdata != null && contactsdata.size() == 0)) {
 	  			contactsdata = Utils.getPhoneContacts(getContentResolver());
 	  	}
		  
		  if (contactsdata != null && contactsdata.size() > 0 ) {
  			  
			  	String serialized = mSettings.getString("phones", null);
	    		
		    	if (serialized != null) {
		        	List<String> clist = Arrays.asList(TextUtils.split(serialized, ","));
		        	if (clist.size() > 0) {
		        		// Replaced only when the saved list has entries; otherwise the current
		        		// selection is kept.
		        		contackchosedPhones = new ArrayList<String>();
		        		
		        		for (Map .Entry<String, ArrayList> entry : contactsdata.entrySet()) {
		      	            
		      	            ArrayList<Map<String, String>> sectiondata = new ArrayList<Map<String, String>>();
		      	          	ArrayList<Map> itemdata = new ArrayList<Map>(); 
		      	          	
		      	          	itemdata = (ArrayList<Map>) entry.getValue();
		      	          	
		      	          	for (int i = 0; i < itemdata.size(); i++) {
		      	          		if (clist.size() == 0) {
		      	          			break;
		      	          		}
		      	          		Map<String,String> tmp = new HashMap<String, String>();
		      	          		
		      	          		tmp = (Map<String, String>) itemdata.get(i);
		      	              
		      	          		String phone = tmp.get("phone");
		      	          			      	          		
			      	          	// A phone shared by several contacts is checked on each of them
			      	          	// and added once per contact.
			      	          	if (clist.contains(phone)) {
			      	          		
			      	          		tmp.put("checked", "1");
			      	          		
			      	          		contackchosedPhones.add(phone);
			      	          		
			      	          	}
		      	          	}	
		      	          
  			  			}
		        
		        		Log.d("LOG", "contactsdata " + contactsdata);
		        		
		        		// Blanks the saved values so they are merged only this once. The bar's
		        		// destroy handler writes them again.
		        		SharedPreferences.Editor editor = mSettings.edit();
		       			editor.putString("recipiants_count", "");
		       			editor.putString("phones", "");
		       			editor.commit();
		        	}
		    	}
			  		
		    	cemptylist.setVisibility(View.GONE);
  			 
	  			// Rendered off the main thread. The list adapter is set when the task finishes.
	  			new renderContactsData().execute(contactsdata);
	  			// Opens the contacts bar at once when the saved selection restored any contacts.
	  			if (contackchosedPhones.size() > 0 && !CAB) {
		    		startSupportActionMode(contactCallback);
		    	}
			  	
  		  } else {
		    	clistview.setVisibility(View.GONE);
		    	cemptylist.setVisibility(View.VISIBLE);
		  }
		  
		  // Closes a typed-number bar left open while tab 0 is shown. The flag set first keeps the
		  // activity open.
		  if (inputmode != null && tabs.getCurrentTab() == 0) {
				Log.d("LOG", "clic to contacts");
				iscancelclicekd = true;
				inputmode.finish();
		  }
	  }  

	  /**
	   * Builds the two tabs, tagged "0" and "1"; the change listener parses the tag as the tab
	   * index. The saved "recipiants_type" is read first so the screen can open on the tab
	   * matching the last saved recipients.
	   */
	  public void prepereTabs() {
			String recipiants_type = mSettings.getString("recipiants_type", "");
		    
			
			tabs = (TabHost)findViewById(android.R.id.tabhost);
			tabs.setup();
			
			TabHost.TabSpec spec;
		    
		    spec = tabs.newTabSpec("0");
		    spec.setContent(R.id.contactsview);
		    spec.setIndicator(getResources().getString(R.string.fromphone));
		    tabs.addTab(spec);
		    
		    spec = tabs.newTabSpec("1");
		    spec.setContent(R.id.inputview);
		    spec.setIndicator(getResources().getString(R.string.vvod));
		    tabs.addTab(spec);
		    
		    // Tab 0 is selected before the change listener is attached.
		    tabs.setCurrentTab(0);
		    tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		      @Override
		      public void onTabChanged(String tabId) {
		    	  	
		    	  	// All panels and the add-number row are hidden first; then only the chosen
		    	  	// tab's parts are shown.
		    	  	addressbooksview.setVisibility(View.GONE);
		    	  	contactsview.setVisibility(View.GONE);
		    		inputview.setVisibility(View.GONE);
		    		
		    		
		    		LinearLayout addedrow = (LinearLayout)findViewById(R.id.addedrow);
		    		addedrow.setVisibility(View.GONE);
		    		
		    		// Search is shown by default and hidden again in case 1, so it only appears on
		    		// the contacts tab.
		    		if (searchItem != null) {
		    			searchItem.setVisible(true);
		    		}
		    		switch (Integer.parseInt(tabId)) {
		    			case 0:
		    				contactsview.setVisibility(View.VISIBLE);
		    				getContactlist();
		    				break;
		    			case 1:
		    				addedrow.setVisibility(View.VISIBLE);
		    				inputview.setVisibility(View.VISIBLE);
		    				
		    				if (searchItem != null) {
		    					searchItem.setVisible(false);
		    				}
		    				// Leaving the contacts tab closes its bar with iscancelclicekd set.
		    				// That saves any checked contacts and keeps the activity open.
		    				if (contactsmode != null) {
		    					iscancelclicekd = true;
		    					contactsmode.finish();
		    				}
		    				
		    				String recipiants_type = mSettings.getString("recipiants_type", "");
		    				
		    				// The saved numbers are restored only when the saved type is
		    				// "inputphones". Each one is formatted into a new inputPhones list,
		    				// and then the saved keys are blanked so this happens once.
		    				if (recipiants_type.equals("inputphones")) {
		    			    	String serialized = mSettings.getString("phones", null);
		    		    		
		    			    	if (serialized != null) {
		    			        	List<String> clist = Arrays.asList(TextUtils.split(serialized, ","));
		    			        	Log.d("LOG", "clist " + clist);
		    			        	if (clist.size() > 0) {
		    			        		inputPhones = new ArrayList<String>();
		    		        			for (int i = 0; i < clist.size(); i++) {
		    		            			 inputPhones.add(Utils.formatPhonenum(clist.get(i)));     
		    		            	  	}
		    			        		SharedPreferences.Editor editor = mSettings.edit();
		    			       			editor.putString("recipiants_count", "");
		    			       			editor.putString("phones", "");
		    			       			editor.commit();
		    			        	}
		    			    	}
		    			    	
		    				}
		    				
		    				TextView iemptylist = (TextView)findViewById(R.id.iemptylist);
		    		    	// An empty list shows the empty-list text. UpdateListInputPhones also
		    		    	// opens the typed-number bar.
		    		    	if (inputPhones.size() > 0) {
		    		    		iemptylist.setVisibility(View.GONE);
		    		    		ilistview.setVisibility(View.VISIBLE);
		    		    		UpdateListInputPhones();
		    		    	} else {
		    		    		iemptylist.setVisibility(View.VISIBLE);
		    		    		ilistview.setVisibility(View.GONE);
		    		    	}
		    				
		    		    	// The add-number row opens the entry dialog.
		    		    	addedrow.setOnClickListener(new View.OnClickListener() {
		    		            public void onClick(View v) {
		    		            	showAddnumberForm();
		    		            }
		    		        });
		    				
		    				break;
		    		} 
		    		
		    	  // Updated only after the switch has run, so code in the cases still sees the
		    	  // previous tab index.
		    	  tabposition = Integer.parseInt(tabId);
		      }
		    });
		    
		    TabWidget widget = tabs.getTabWidget();

		    // Gives every tab indicator the custom background and makes it non-focusable. Children
		    // without a title view are skipped.
		    for(int i = 0; i < widget.getChildCount(); i++){
		        View v = widget.getChildAt(i);

		        // Look for the title view to ensure this is an indicator and not a divider.
		        v.setFocusable(false);
		        TextView tv = (TextView)v.findViewById(android.R.id.title);
		        if(tv == null){
		            continue;
		        }
		        
		        v.setBackgroundResource(R.drawable.tab_indicator_ab_example);
		    }
		    
		    // Only "inputphones" opens the typed-number tab; an empty value, "phones" or any other
		    // value stays on the contacts tab.
		    if (recipiants_type == null || recipiants_type.length() == 0) {
		    	tabs.setCurrentTab(0);
		    } else {
		    	if (recipiants_type.equals("phones")) {
		    		tabs.setCurrentTab(0);
		    	} else if (recipiants_type.equals("inputphones")) {
		    		tabs.setCurrentTab(1);
		    	}
		    	
		    }
		}
	  
	  /**
	   * The Up arrow finishes the activity; other items go to the default handling.
	   */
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
	        	break;
	       }
	       return handled;
	    }
	 
	  /**
	   * Shows a dialog with a phone-type field. On OK the input is trimmed, cleaned with
	   * clearPhoneNum, adjusted with autovalidatePhone and checked with validatephone. A valid
	   * number is formatted and appended unless the list already has that formatted form, then the
	   * list is refreshed. A duplicate is dropped without a message. An invalid number opens the
	   * wrong-number alert, which can reopen this form.
	   */
	  public void showAddnumberForm() {
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		 
		ad.setTitle(getResources().getString(R.string.enternumber));
				 
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(parms);
		layout.setGravity(Gravity.CLIP_VERTICAL);
		layout.setPadding(2, 2, 2, 2);
		 
		final EditText et = new EditText(this);    	      
		et.setInputType(InputType.TYPE_CLASS_PHONE);
		et.setHint(getString(R.string.pnonenumplaceholder));
		 
		et.setText("");
		layout.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ad.setView(layout);
		   
		ad.setButton("OK", new DialogInterface.OnClickListener() {
			   
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String phoneNumber = et.getText().toString().trim();
					
					phoneNumber = Utils.clearPhoneNum( phoneNumber);
					
					phoneNumber = Utils.autovalidatePhone(phoneNumber);
					
				    if (Utils.validatephone(phoneNumber)) {
				    	phoneNumber = Utils.formatPhonenum(phoneNumber);
				    	
				    	// The check uses the formatted form, the same form that is stored, so a
				    	// number entered twice is kept once.
				    	if (!inputPhones.contains(phoneNumber)) {
				    		Utils.showToast(getString(R.string.saved), AddressBookRecipiants.this);
						    inputPhones.add(phoneNumber);
						    
						    InputMethodManager imm = (InputMethodManager) getSystemService( AddressBookRecipiants.this.INPUT_METHOD_SERVICE);
					    	imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
						    					    
						    UpdateListInputPhones();
				    	}
					} else {
						showWrongNumberAlert();
					}
				   
					// The dialog is closed and the keyboard hidden on every OK path, valid or not.
					dialog.dismiss();
					InputMethodManager imm = (InputMethodManager) getSystemService( AddressBookRecipiants.this.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				}
		 });
		 
		ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			 @Override
					 public void onClick(DialogInterface dialog, int which) {					
					dialog.dismiss();
					InputMethodManager imm = (InputMethodManager) getSystemService( AddressBookRecipiants.this.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				}
		 });
		   
		ad.show();
		et.requestFocus();
		// Forces the soft keyboard open so the user can type into the focused field at once.
		InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		  
	  }

	  /**
	   * A dialog the user cannot cancel, offering only "repeat" or cancel. "Repeat" opens a fresh,
	   * empty entry form.
	   */
	  public void showWrongNumberAlert() {
		  final AlertDialog wrongDialog = new AlertDialog.Builder(this).create();
		  wrongDialog.setCancelable(false);
		  wrongDialog.setTitle(getString(R.string.phonenovalid));
		  wrongDialog.setButton(getString(R.string.repeat), new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
				  showAddnumberForm();
   			      dialog.dismiss();
			  }
		  });
        	
		  wrongDialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
				  dialog.dismiss();
			  }
		  });
        	
		  wrongDialog.show();
	  }
	  
	  /**
	   * Builds a new ArrayAdapter over inputPhones and sets it on the list. With entries, it opens
	   * the typed-number bar if none is open and shows the count in its title, for example "3
	   * added". With an empty list it closes the bar with iscancelclicekd set, so the activity
	   * stays open; the empty list is not saved.
	   */
	  public void UpdateListInputPhones() {
		
		  TextView iemptylist = (TextView)findViewById(R.id.iemptylist);
		  if (inputPhones.size() > 0) {
			  iemptylist.setVisibility(View.GONE);
			  ilistview.setVisibility(View.VISIBLE);
			  
			  inputadapter = new ArrayAdapter<String>(this,
				        android.R.layout.simple_list_item_1, inputPhones);
			  ilistview.setAdapter(inputadapter); 
			  
			  if (!ICAB) {
	            	startSupportActionMode(InputCallback);
	              }
			  if (inputmode != null) {
	            	inputmode.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + inputPhones.size() + " " + getResources().getString(R.string.added).toLowerCase() + "</font>" ));	
	              }
		  } else {
			  iemptylist.setVisibility(View.VISIBLE);
			  ilistview.setVisibility(View.GONE);
			    
			  if (ICAB) {
					iscancelclicekd = true;
					inputmode.finish();
			  }
		  }
		  
	  }
	  
	  /**
	   * Fills a new ContactsAdapter with a header for each section, followed by one item per
	   * contact keyed as section plus "_" plus index. For example, section "A" with two contacts
	   * gives the header "A" and the items "A_0" and "A_1". addData hands over the whole map so
	   * the adapter can look up those keys.
	   */
	  public void renderContactList(Map<String,ArrayList> data) {
			
			cAdapter = new ContactsAdapter(AddressBookRecipiants.this);
	  		
	  		cAdapter.addData(data);
	    
	  		
	  		
	  		for (Map .Entry<String, ArrayList> entry : data.entrySet()) {
	  			cAdapter.addSectionHeaderItem(entry.getKey());
	  			
	  			ArrayList<Map<String, String>> sectiondata = new ArrayList<Map<String, String>>();
	          	ArrayList<Map> historytmpdata = new ArrayList<Map>(); 
	          	
	          	historytmpdata = (ArrayList<Map>) entry.getValue();
	          	
	          	for (int i = 0; i < historytmpdata.size(); i++) {
	  				cAdapter.addItem(entry.getKey() + "_" + i);	      
	  			
	  	          				
	          	}
	            
	  		}		    	
	  }
	  
	  /**
	   * Contextual bar for the contacts tab. It saves the checked phones when it closes and offers
	   * a discard option.
	   */
	  private ActionMode.Callback contactCallback = new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// The title shows the number of checked phones. Returning false tells the bar its
				// menu was not changed.
				mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + contackchosedPhones.size()  + " " + getResources().getString(R.string.selected).toLowerCase() + "</font>" ));	
	        	contactsmode = mode;	
	        	CAB = true;
				return false;
			}
			
		    @Override
		    public void onDestroyActionMode(ActionMode mode) {
		    			    	
		    	// An empty selection writes nothing, so earlier saved values stay as they are.
		    	if (contackchosedPhones.size() > 0) {
		    		SharedPreferences.Editor editor = mSettings.edit();
		   			editor.putString("recipiants_type", "phones");
		   			editor.putString("phones", TextUtils.join(",", contackchosedPhones));
		   			editor.putString("recipiants_count", "" + contackchosedPhones.size());
		   			editor.commit();
		    	}
		    	
		    	CAB = false;
		    	contactsmode = null;
		    	
		    	// Closing the bar through its own button confirms the choice and leaves the
		    	// screen. Closing it from code, with the flag set, only resets the flag.
		    	if (iscancelclicekd == false) {
		    		finish();
	    		} else {
	    			iscancelclicekd=false;
	    		}
		    }
		    
		    @Override
		    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		    	contactsmode = mode;
		    	CAB = true;
		    	
		    	MenuInflater inflater = mode.getMenuInflater();
		    	inflater.inflate(R.menu.main, menu);
		      return true;
		    }
		 
		    @Override
		    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
		    	boolean ret = false;
		    	switch (item.getItemId()) {
			    	// The only handled item opens the discard popup. Returning false leaves the
			    	// event unmarked.
			    	case R.id.action_settings:
			    		showCancelPopup(item.getItemId());
			    		break;
		      
		    	}
		    	return ret;
		    }
	};
	
	/**
	 * Contextual bar for the typed-number tab. It handles marking rows for deletion, the trash
	 * action and saving the numbers when it closes.
	 */
	private ActionMode.Callback InputCallback = new ActionMode.Callback() {
		// Trash item, hidden until a row is marked or long-pressed.
		MenuItem trash; 
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			 mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + inputPhones.size()   + " " + getResources().getString(R.string.added).toLowerCase() + "</font>" ));
			 inputmode = mode;
			 ICAB = true;
			return false;
		}
		
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    	
	    	
	    	// Formatting added on entry is stripped with clearPhoneNum before saving, into a
	    	// copy, so the list on screen keeps its formatted numbers.
	    	if (inputPhones.size() > 0 ) {
	    		Log.d("LOG", "inputPhones1 "  + inputPhones);
	    		ArrayList<String> cleared = new ArrayList<String>();
		    	for (int i = 0; i < inputPhones.size(); i++) {
		    		String phone = inputPhones.get(i);
		    		
		    		phone = Utils.clearPhoneNum(phone);
		    		
		    		cleared.add(phone);
		    	}
		    	Log.d("LOG", "inputPhones2 "  + cleared);
		    	SharedPreferences.Editor editor = mSettings.edit();
	   			editor.putString("recipiants_type", "inputphones");
	   			editor.putString("phones", TextUtils.join(",", cleared));
	   			// The saved count is the list size; duplicates were already refused when numbers
	   			// were added.
	   			editor.putString("recipiants_count", "" + inputPhones.size());
	   			editor.commit();
	    	}
	    	
	    	ICAB = false;
	    	inputmode = null;
	    	// Marks belong to this bar; the rows show unmarked when it opens again.
	    	removelist = new ArrayList<Integer>();

		    // As with the contacts bar, an ordinary close finishes the activity; a close started
		    // from code keeps it open.
		    if (iscancelclicekd == false) {
		    	finish();
	    	} else {
	    		iscancelclicekd=false;
	    	}
	    }
	    
	    // Inflates the bar menu and puts the list in multiple-choice mode. The click listeners
	    // installed here stay on the list after the bar closes, so each one checks ICAB first.
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    	  MenuInflater inflater = mode.getMenuInflater();
		      inflater.inflate(R.menu.cap_menu, menu);
		      trash = menu.findItem(R.id.trash);
		      trash.setVisible(false);
			  ICAB = true;
		      
		      ilistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			    ilistview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				  		if ( ICAB  ) {
				  			// A long press shows the trash item even when nothing is marked. Trash
				  			// then does nothing while removelist is empty.
				  			trash.setVisible(true);
				  		}
				  		
				        return false;
				      }
			    });
			    
			    ilistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				    	  
				    	// A tap toggles the row's position in removelist and colours the row to
				    	// match. For example, tapping row 2 twice gives [2] and then [] again,
				    	// which hides the trash item.
				    	if (ICAB == true && inputPhones.size()!=0) {
				    		if (removelist.contains(position)) {
				    			for (int i = 0; i < removelist.size(); i++) {
				    				
				    				if (removelist.get(i) == position) {
				    					// Removes by index i, not by value, so the entry that
				    					// matched is the one taken out.
				    					removelist.remove(i);
						    			view.setBackgroundColor(getResources().getColor(R.color.viewbg));
						    			inputadapter.notifyDataSetChanged();
						    			break;
					    			}
				    				
				    			}	
				    		} else {
				    			removelist.add(position);
					    		view.setBackgroundColor(getResources().getColor(R.color.selecetd));
					    		inputadapter.notifyDataSetChanged();
				    		}
				    		
				    		Log.d("LOG", "removelist " + removelist);
				    		if (removelist.size() > 0) {
				    			trash.setVisible(true);
				    		} else {
				    			trash.setVisible(false);
				    		}
				    	}			    	
				      }	    
			    });
	    	
	      return true;
	    }
	  
	    @Override
	    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
	    		boolean ret = false;
		    	switch (item.getItemId()) {
			    	case R.id.trash:
			    		
			    		Log.d("LOG", "delete " + removelist);
			    		// Deletes only when rows are marked.
			    		if (removelist.size() > 0) {
			    			deleteInputphones();
			    		}
			    		
			    		break;
		    	}
	    	return ret;
	    }
	};
	/**
	 * Both typing and submitting run the same search, so results update on each keystroke.
	 */
	@Override
	public boolean onQueryTextChange(String text) {
		search(text);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		search(text);
		return true;
	}

	/**
	 * Acts only on the contacts tab. Empty text re-renders all contacts. Other text renders the
	 * sections returned by Utils.searchInContacts. If nothing matches, the list keeps showing its
	 * previous content.
	 */
	public void search(String text) {
		if (tabposition == 0 ) {
	            if (contactsdata.size() > 0) {
	            	if (text.length() == 0) {
	            		new renderContactsData().execute(contactsdata);
	            	} else {
	            		searchcontactsdata = new TreeMap<String, ArrayList>();
	            		
	            		searchcontactsdata = Utils.searchInContacts(text, contactsdata);
	            		Log.d("LOG", "search contacts " + searchcontactsdata);
		            	if (searchcontactsdata.size() > 0) {
		            		new renderContactsData().execute(searchcontactsdata);
		            	}
	            	}
	            	
	            }
	        }
	}
	
	/**
	 * Flips the "checked" value for every contact in the section whose phone equals userphone; pos
	 * is only logged. The phone is then added to contackchosedPhones, or removed if it was there.
	 * The contacts bar opens when the first phone is chosen outside a search, and its title shows
	 * the count. When the selection becomes empty, the bar is closed with iscancelclicekd set so
	 * the activity stays.
	 */
	public void onContactCheked(String section, int pos, String userphone) {

		Log.d("LOG", "section " + section + " pos " + pos);
		
		// Nothing changes before contacts are loaded or when no section is given.
		if (contactsdata.size() == 0 || section == null) {
			return;
		}
		
		
		ArrayList<Map<String, String>> sectiondata = new ArrayList<Map<String, String>>();
      	ArrayList<Map> itemdata = new ArrayList<Map>(); 
      	
      	itemdata = (ArrayList<Map>) contactsdata.get(section);
      	
      	if (itemdata.size() == 0) {
      		return;
      	}
      	
      	for (int j = 0; j < itemdata.size(); j++) {
      		Map<String,String> tmp = new HashMap<String, String>();
      		
      		tmp = (Map<String, String>) itemdata.get(j);
      		
      		String ph = tmp.get("phone");
      		
      		if (ph.equals(userphone)) {
      			if (tmp.get("checked").equals("0")) {
      				tmp.put("checked", "1");
      			} else {
      				tmp.put("checked", "0");
      			}
      		}
      		
      	}
      	
		if (contackchosedPhones.contains(userphone)) {
			for (int i = 0; i< contackchosedPhones.size() ; i++) {
				if (contackchosedPhones.get(i).equals(userphone)) {
					contackchosedPhones.remove(i);
				} 
			}
		} else {
			contackchosedPhones.add(userphone);
		}
	
		if (contackchosedPhones.size() > 0) {
			if ( !CAB && !issearch) {
				startSupportActionMode(contactCallback);
        	}
            if ( contactsmode != null) {
            	contactsmode.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + contackchosedPhones.size()   + " " + getResources().getString(R.string.selected).toLowerCase() + "</font>" ));
            }
		} else {
			if ( CAB) {
				iscancelclicekd = true;
				contactsmode.finish();
        	}
		}
		
		
	}
	
	
	
	/**
	 * Shows a popup menu anchored to the bar's item view. Discard clears the selection before
	 * finishing the bar, so onDestroyActionMode finds it empty and saves nothing, and the flag
	 * keeps the activity open. Every contact is then unchecked and the list re-rendered.
	 */
	public void showCancelPopup(int itemId) {
	
		 View view = findViewById(itemId);
	        PopupMenu popupMenu = new PopupMenu(getSupportActionBar().getThemedContext(), view);
	        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item) {
	                switch (item.getItemId()) {
	                    case R.id.discard: {	
        					iscancelclicekd = true;
        					
        					// The reset applies only on the contacts tab and only while its bar is
        					// open.
        					if (tabposition == 0) {
        						if (contactsmode != null) {
        							contackchosedPhones = new ArrayList<String>();
        							contactsmode.finish();
                        		
        							for (Map .Entry<String, ArrayList> entry : contactsdata.entrySet()) {
	                        	  			
	                        	  			ArrayList<Map<String, String>> sectiondata = new ArrayList<Map<String, String>>();
	                        	          	ArrayList<Map> itemdata = new ArrayList<Map>(); 
	                        	          	
	                        	          	itemdata = (ArrayList<Map>) entry.getValue();
	                        	          	Log.d("LOG", "secion " + itemdata);
	                        	          	
	                        	          	for (int i = 0; i < itemdata.size(); i++) {
	                        	          		
	                        	          		Map<String,String> tmp = new HashMap<String, String>();
	                        	          		
	                        	          		tmp = (Map<String, String>) itemdata.get(i);
	                        	              
	                        	          		tmp.put("checked", "0");      
	                        	                
	                        	          	}      		
                        	  			}
                        		
                        			new renderContactsData().execute(contactsdata);
        						}
        						
							}
        					
	                        break;  
	                    }    
	                }
	                return true;
	            }
	        });
	        
	        popupMenu.getMenuInflater().inflate(R.menu.discard_in_drop_down_menu, popupMenu.getMenu());
	        
	        popupMenu.show();
	        
		
	}
	
	/**
	 * Removes the marked rows, clears the marks and refreshes the list; if no number is left, the
	 * refresh closes the bar. For example, with [a, b, c] and marks [0, 2], the list becomes [b].
	 */
	public void deleteInputphones() {
		// walk backwards so removals don't shift the indices still to check
		for (int i = inputPhones.size() - 1; i >= 0; i--) {
			if (removelist.contains(i)) {
				inputPhones.remove(i);	
			}
		}
		
		removelist = new ArrayList<Integer>();
		
		UpdateListInputPhones();
	}
	
	/**
	 * Rebuilds the contacts adapter for a given map. The progress spinner is shown before the work
	 * starts, and the adapter is set on the list once the work is done.
	 */
	class renderContactsData extends AsyncTask<Map<String, ArrayList>, Integer, Void> {

		 @Override
		 protected void onPreExecute() {
		 super.onPreExecute();

		 setSupportProgressBarIndeterminateVisibility(true);
		 
		
		 }

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Map<String, ArrayList>... params) {
			// An empty default that is replaced whenever a map is passed in. With an empty map no
			// adapter is built, and onPostExecute sets the current cAdapter again.
			Map<String,ArrayList> data = new TreeMap<String, ArrayList>(Collections.reverseOrder());
			
			if (params.length > 0) {
				data = params[0];
			}
			if (data.size() > 0) {	  
				renderContactList(data);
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
		// Runs on the main thread, where the list view can be changed.
		clistview.setAdapter(cAdapter);
		setSupportProgressBarIndeterminateVisibility(false);

		}
		}
}
