/*
 * Lets the user pick SMS recipients in three tabs: server address books, phone contacts and typed
 * numbers. The choice is saved to shared preferences before the activity finishes. Switching tabs
 * loads that tab's data on demand, restores earlier picks from the stored "phones" list and closes
 * the other tab's contextual action bar. The contacts and typed-number tabs each run a contextual
 * bar; closing it writes the picks out and, unless iscancelclicekd was set first, finishes the
 * activity. The search view filters the address-book or contacts list of whichever tab tabposition
 * holds, and address books arrive from a background task that parses positional JSON rows into
 * maps.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Request;
import Classes.Utils;

import Models.AddressBookAdapter;
import Models.ContactsAdapter;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recipiants extends ActionBarActivity implements SearchView.OnQueryTextListener {
	
	/**
	 * Name of the private preferences file that holds the choice under recipiants_type, phones,
	 * recipiants_count and the address_book keys.
	 */
	public static final String APP_PREFERENCES = "AtomParksettings";
	
	ListView ablistview;
	ListView clistview;
	ListView ilistview;
	
	LinearLayout addressbooksview;
	LinearLayout contactsview;
	LinearLayout inputview;
	
	TabHost tabs;
	
	/**
	 * Parsed address books, one map per book with id, name, phone, date, description and, when the
	 * server sent it, exceptions. Empty means not fetched yet, which tab 0 uses to decide whether
	 * to fetch.
	 */
	ArrayList<Map> addressbooks;
	
	/**
	 * Books matching the current search text; reset when the search view collapses.
	 */
	ArrayList<Map> addressbookssearchata;
	
	AddressBookAdapter adapter;
	private ContactsAdapter cAdapter;
	
	SharedPreferences mSettings;
	
	public int tabposition;
	
	/**
	 * Phone contacts by section key, each list holding maps with at least phone and checked ("1"
	 * or "0"). The maps are edited in place, so checked flags survive re-rendering and searching.
	 */
	Map<String,ArrayList> contactsdata = new TreeMap<String, ArrayList>();
	Map<String,ArrayList> searchcontactsdata = new TreeMap<String, ArrayList>();
	
	/**
	 * Phones checked on the contacts tab, kept free of repeats because onContactCheked toggles
	 * each phone in or out.
	 */
	ArrayList<String> contackchosedPhones;
	
	/**
	 * True while the contacts bar is showing; ICAB is the same for the typed-numbers bar.
	 */
	public boolean CAB=false;
	public boolean ICAB=false;
	/**
	 * Set just before code closes a bar on purpose (tab change, discard, list emptied), so that
	 * bar's destroy callback saves but does not finish the activity; the callback clears it again.
	 */
	public boolean iscancelclicekd=false;
	/**
	 * True while the search view is expanded; onContactCheked does not open the contacts bar
	 * during a search.
	 */
	public boolean issearch=false;
	
	ArrayAdapter<String> inputadapter;
	
    public GAutils GAutils;
	
	MenuItem searchItem=null;
	
	/**
	 * The open action modes, or null when none is showing.
	 */
	ActionMode contactsmode=null;
	ActionMode inputmode=null;
	
	ActionBar ab;
	
	/**
	 * Typed numbers in their formatted display form, backing the list adapter directly.
	 */
	ArrayList<String> inputPhones;
	
	/**
	 * Positions in inputPhones marked for deletion while the typed-numbers bar is open.
	 */
	ArrayList<Integer> removelist=new ArrayList<Integer>();
	
	
	/**
	 * Contextual bar for the contacts tab: its title counts checked phones, its menu opens the
	 * discard popup, and closing it saves the checked phones as type "phones".
	 */
	private ActionMode.Callback contactCallback = new ActionMode.Callback() {
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+contackchosedPhones.size()+" "+getResources().getString(R.string.selected).toLowerCase()+"</font>"));
			contactsmode = mode;
			CAB=true;
			// The title is refreshed on every prepare; returning false reports that the menu
			// itself did not change.
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Only a non-empty pick overwrites the saved choice, so closing with nothing checked
			// leaves the earlier saved data in place.
			if(contackchosedPhones.size()>0){
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putString("recipiants_type", "phones");
				editor.putString("phones",  TextUtils.join(",", contackchosedPhones));
				editor.putString("recipiants_count", contackchosedPhones.size()+"");
				editor.commit();
			}
			CAB=false;
			contactsmode=null;
		    // A close by the user ends the activity with the pick saved; closes started by code
		    // have set iscancelclicekd, so only the flag is reset and the screen stays.
		    if(!iscancelclicekd){
		    	finish();
		    }else{
		    	iscancelclicekd=false;
		    }
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			contactsmode = mode;
			CAB=true;
		    mode.getMenuInflater().inflate(R.menu.main, menu);
		    return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean ret = false;
			// The settings item opens the discard popup anchored at that item's view.
			if(item.getItemId() == R.id.action_settings){
				showCancelPopup(item.getItemId());
			}
			return ret;
		}
	};
	
	/**
	 * Contextual bar for typed numbers: its title counts the numbers, rows can be marked, and the
	 * trash item deletes the marked rows.
	 */
	private ActionMode.Callback InputCallback = new ActionMode.Callback() {
		
		MenuItem trash;
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+inputPhones.size()+" "+getResources().getString(R.string.added).toLowerCase()+"</font>")); 
			inputmode = mode;
			ICAB=true;
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if(inputPhones.size()>0){
				Log.d("LOG", "inputPhones1 "+ inputPhones);
				// Numbers are shown formatted but stored after Utils.clearPhoneNum, from a copy so
				// the list on screen stays formatted. Tab 2 formats them again when it reads them back.
				ArrayList<String> cleared = new ArrayList<String>();
				for (int i = 0; i < inputPhones.size(); i++) {
					String phone=inputPhones.get(i);
					phone= Utils.clearPhoneNum(phone);
					cleared.add(phone);
				}
				Log.d("LOG", "inputPhones2 "+ cleared);
				//saving data
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putString("recipiants_type", "inputphones");
				editor.putString("phones", TextUtils.join(",", cleared));
				// The count comes from inputPhones, which has the same length as the cleared copy.
				editor.putString("recipiants_count", inputPhones.size()+"");
				editor.commit();
			}
			ICAB=false;
			inputmode=null;
			// Marks belong to this bar; the rows show unmarked when it opens again.
			removelist=new ArrayList<Integer>();
		    if(!iscancelclicekd){
		    	finish();
		    }else{
		    	iscancelclicekd=false;
		    }
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		    // Trash stays hidden until at least one row is marked.
		    mode.getMenuInflater().inflate(R.menu.cap_menu, menu);
		    trash = menu.findItem(R.id.trash);
			trash.setVisible(false);
			
			// Both list listeners are installed each time the bar is created, so row marking only
			// works while this bar exists.
			ilistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			
			ilistview.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View abv, int position, long id) {
					if(ICAB){
						trash.setVisible(true);
					}
					return false;
				}
			});
			ilistview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View abv, int position, long arg3) {
					// Tapping a row toggles its position in removelist and paints it selected or
					// back to the normal background; tapping rows 1 and 3 gives [1, 3], and
					// tapping 1 again leaves [3].
					if(ICAB && inputPhones.size()!=0){
						if(removelist.contains(position)){
							// The loop finds the index holding this position and removes by that
							// index, because remove(int) on an Integer list removes by index, not
							// by value.
							for(int i=0;i<removelist.size();i++){
								if(removelist.get(i)==position){
									removelist.remove(i);
									abv.setBackgroundColor(getResources().getColor(R.color.viewbg));
									inputadapter.notifyDataSetChanged();
									break;
								}
							}
						}else{
							removelist.add(position);
							abv.setBackgroundColor(getResources().getColor(R.color.selecetd));
							inputadapter.notifyDataSetChanged();
						}
						
						Log.d("LOG", "removelist "+ removelist);
						
						// Trash is visible exactly while at least one row is marked.
						if(removelist.size()>0){
							trash.setVisible(true);
						}else{
							trash.setVisible(false);
						}
					}
				}
			});
			
		    return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean ret = false;
			if(item.getItemId() == R.id.trash){
				Log.d("LOG", "delete "+ removelist);
				// Deletion runs only when something is marked.
				if(removelist.size()>0){
					deleteInputphones(); 
				}
			}
			return ret;
		}
	};
	
	
	//-------------LIFECYCLE----------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipiants);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mainico);//----------------"R.drawable.mainico" - app logo
				
		// The recipient lists are created before the tabs, since the tab setup can switch tab and
		// read them at once.
		prepereobject();
		
		//Actionbar
		getSupportActionBar().setTitle(getResources().getString(R.string.recipients));
		
		//settings
	    mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	    
	    // A resource flag can lock the screen to portrait.
	    if(getResources().getBoolean(R.bool.portrait_only)){
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    
	    // Views are looked up before prepereTabs because its tab listener can fire during setup
	    // and use them.
	    prepereInterface();// AFTER THIS BLOCK YOU CAN FIND objects 
	    
	    prepereTabs();//SETING UP TABS 
	    
	    //analitycs
        GAutils=new GAutils(this);
	    // Reports this screen to the analytics helper.
	    GAutils.setscreen("Выбор получателей для отправки");
	    //analitycs end
	    
	}
	
	//sub method for onCreate
	public void prepereobject(){
		//for tabs data
	    addressbooks = new ArrayList<Map>();//all addressbooks
	    // Every list starts empty on each creation, so earlier picks return only through the
	    // preferences read in the tab listener.
	    addressbookssearchata= new ArrayList<Map>();//search if found
	    contackchosedPhones = new ArrayList<String>();
	    contactsdata = new TreeMap<String, ArrayList>();
	    inputPhones = new ArrayList<String>();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search item is kept in a field so the tab listener can show or hide it.
		getMenuInflater().inflate(R.menu.only_search, menu);
		searchItem = menu.findItem(R.id.action_search);
		
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		
		// A touch on the search view asks for focus and consumes the event.
		searchView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
            searchView.requestFocusFromTouch();
                    return true;
            }
        });
		
		// The search text field is found by its support-library id to make the typed text white.
		AutoCompleteTextView text = (AutoCompleteTextView)searchView.findViewById(R.id.search_src_text);
        text.setTextColor(Color.WHITE);
        
        searchView.setQueryHint(getString(R.string.search));
		searchView.setOnQueryTextListener(this);
		
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
		    public boolean onMenuItemActionExpand(MenuItem item) {
				issearch=true;
		        return true;
		    }
		
			@Override
		    public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing restores the full list. Tab 0 re-renders all books. Tab 1 reopens the
				// contacts bar, which was not opened while searching, and re-renders all contacts
				// with their kept checked flags.
				issearch=false;
		        if(tabposition==0){
		        	renderABList(addressbooks);
		        	addressbookssearchata= new ArrayList<Map>();
		        }else if(tabposition==1){
		        	Log.d("LOG", "contackchosedPhones "+ contackchosedPhones);
		        	if(contackchosedPhones.size()>0 && !CAB){
						startSupportActionMode(contactCallback);
					}//--------------SELECTED ITEM BAR
					if(contactsdata!=null && contactsdata.size()>0){
						 new renderContactsData().execute(contactsdata);
					}
		        }
		        return true;
		    }
		});
		return true;
	}
	
	//sub method for onCreate
	public void prepereInterface(){
		//Store here every interface elements, which used in procedures
		
		//for address books
		ablistview= (ListView) findViewById(R.id.ablistview);
		//for phone contacts
		clistview= (ListView) findViewById(R.id.clistview);
		//for input phones
		ilistview =(ListView) findViewById(R.id.ilistview);
		
		//container for address books
		addressbooksview = (LinearLayout) findViewById(R.id.addressbooksview);
		//container for contacts
		contactsview = (LinearLayout) findViewById(R.id.contactsview);
		//container for inoput
		inputview = (LinearLayout) findViewById(R.id.inputview);
	}

	//sub method for onCreate
	public void prepereTabs(){
		// setup() is required before adding tabs when the TabHost is found by id.
		tabs=(TabHost)findViewById(android.R.id.tabhost);
        tabs.setup();
        TabHost.TabSpec spec;
        
        	// Tab tags "0", "1" and "2" are parsed as numbers by the change listener and stored in
        	// tabposition.
        	spec=tabs.newTabSpec("0");
        	spec.setContent(R.id.addressbooksview);
        	spec.setIndicator(getResources().getString(R.string.addrbook).toUpperCase());
        	tabs.addTab(spec);
        	
        
        	spec=tabs.newTabSpec("1");
        	spec.setContent(R.id.contactsview);
        	spec.setIndicator(getResources().getString(R.string.fromphone));
        	tabs.addTab(spec);
        	
        	
        	spec=tabs.newTabSpec("2");
        	spec.setContent(R.id.inputview);
        	spec.setIndicator(getResources().getString(R.string.vvod));
        	tabs.addTab(spec);
        	
               
        // Tab 0 is selected before the listener is attached, so this call runs no tab logic.
        tabs.setCurrentTab(0);      
        
        // при нажатии на табы 
        tabs.setOnTabChangedListener(new OnTabChangeListener() {
				
			@Override
			public void onTabChanged(String tabId) {
				// Search is shown on every tab switch; case 2 hides it again.
				if(searchItem!=null){
					searchItem.setVisible(true);
				}
				switch (Integer.parseInt(tabId)) {
				//address book
				case 0:
					// Going to tab 0 closes any open bar with the flag set, so the activity stays
					// open.
					if(contactsmode!=null){
						iscancelclicekd=true;
						contactsmode.finish();
					}
					if(inputmode!=null){
						iscancelclicekd=true;
						inputmode.finish();
					}
					
					// Books are fetched only once; later visits reuse the list already shown.
					if(addressbooks.size()==0){//No need to fetch data if addressbooks already fetched
						setAdressbooksList();
						
					}
					break;
				//phone contacts
				case 1:
					TextView cemptylist = (TextView) findViewById(R.id.cemptylist);
					contactsview.setVisibility(View.VISIBLE);
					/* ------------------------------------
					 * START FETCH CONTACTS DATA		
					 */
					if(contactsdata==null || (contactsdata!=null && contactsdata.size()==0)){
						//Starting contacts loading frrom phone 
						contactsdata=Utils.getPhoneContacts(getContentResolver());
					}
					/* END FETCH CONTACTS DATA
					 ---------------------------*/
					if(contactsdata!=null && contactsdata.size()>0){
						//see if need to highlight items after serialization
						String serialized = mSettings.getString("phones", null);
						// A saved "phones" list (not typed numbers) is matched against the loaded
						// contacts. Matches get checked="1" and are added to the pick list.
						if(serialized!=null && !mSettings.getString("recipiants_type", "").equals("inputphones")){
							// The stored value is a comma-joined list of phones.
							List<String> clist = Arrays.asList(TextUtils.split(serialized, ","));
							Log.d("LOG", "choosedlist "+ clist);
							if(clist.size()>0){
								// The pick list is rebuilt from matches only, so stored phones
								// that are not among the loaded contacts are dropped.
								contackchosedPhones=new ArrayList<String>();
								//мапим
								for (Entry<String, ArrayList> entry : contactsdata.entrySet()) {
									ArrayList<Map> section = new ArrayList<Map>();
									section = entry.getValue();
									for (int i = 0; i < section.size(); i++) {
										if(clist.size()==0){
											 break;
										}
										Map<String,String> personamap = new HashMap<String, String>();
										personamap= section.get(i);
										String ph=personamap.get("phone");
										if(clist.contains(ph)){
											personamap.put("checked", "1");
											contackchosedPhones.add(ph);
										}
									}
								}
								Log.d("LOG", "contactsdata "+ contactsdata);
								 
								// The stored list is emptied once applied, so later visits do not
								// apply it again; an empty string splits to no items and skips
								// this block. The picks now live in the checked flags and
								// contackchosedPhones.
								SharedPreferences.Editor editor = mSettings.edit();
								editor.putString("recipiants_count", "");
								editor.putString("phones", "");
								editor.commit();
							}
						}
						
						cemptylist.setVisibility(View.GONE);
						// The adapter is built by the background task and attached when it ends.
						new renderContactsData().execute(contactsdata);
						// Restored or earlier picks reopen the contacts bar unless it is already
						// showing.
						if(contackchosedPhones.size()>0 && !CAB){
							startSupportActionMode(contactCallback);
						}//--------------SELECTED ITEM BAR
					}else{
						clistview.setVisibility(View.GONE);
						cemptylist.setVisibility(View.VISIBLE);
					}
					// Leaving the typed-numbers tab closes its bar without finishing the activity.
					if(inputmode!=null){
						Log.d("LOG", "clic to contacts");
						iscancelclicekd=true;
						inputmode.finish();
					}
					break;
				//input
				case 2:
					// Search is hidden here because search() handles only tabs 0 and 1.
					if(searchItem!=null){
						searchItem.setVisible(false);
					}
					if(contactsmode!=null){
						iscancelclicekd=true;
						contactsmode.finish();
					}
					// Saved numbers are restored only when the stored type is inputphones. The
					// stored list is then emptied, as on tab 1, so it is applied once.
					if(Main.mSettings.getString("recipiants_type", "").equals("inputphones")){
						String serialized = mSettings.getString("phones", null);
						if(serialized!=null ){
							List<String> clist = Arrays.asList(TextUtils.split(serialized, ","));
							Log.d("LOG", "clist "+ clist);
							if(clist.size()>0){
								inputPhones=new ArrayList<String>();
								for (int i = 0; i < clist.size(); i++) {
									//format numbers
									inputPhones.add(Utils.formatPhonenum(clist.get(i)));
								}
								
								SharedPreferences.Editor editor = mSettings.edit();
								editor.putString("recipiants_count", "");
								editor.putString("phones", "");
								editor.commit();
							}
						}
					}
					
					// Cleared so that a later close of the typed-numbers bar by the user finishes
					// the activity.
					iscancelclicekd=false;
					Log.d("LOG", "inputPhones "+ inputPhones);
					TextView iemptylist = (TextView) findViewById(R.id.iemptylist);
					if(inputPhones.size()>0){
						iemptylist.setVisibility(View.GONE);
						ilistview.setVisibility(View.VISIBLE);
						// This also opens the typed-numbers bar.
						UpdateListInputPhones();
					}else{
						iemptylist.setVisibility(View.VISIBLE);
						ilistview.setVisibility(View.GONE);
					}
					
					// The add row opens the number dialog; its listener is set again on each
					// visit.
					LinearLayout addedrow = (LinearLayout) findViewById(R.id.addedrow);
					addedrow.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showAddnumberForm();
						}
					});
										
					break;
				}
				// tabposition is updated after the switch, so code inside the cases still sees the
				// previous tab.
				tabposition=Integer.parseInt(tabId);
				Log.d("LOG", "tabposition "+ tabposition);
			}
		});
        TabWidget widget = tabs.getTabWidget();
        // Each tab indicator loses focusability and gets the custom background.
        for(int i = 0; i < widget.getChildCount(); i++) {
               View v =  widget.getChildAt(i);
               v.setFocusable(false);//. for tab focus bug
               
               TextView tv = (TextView) v.findViewById(android.R.id.title);
                // Indicators without a title view are left unstyled.
                if(tv == null)continue;
                v.setBackgroundResource(R.drawable.tab_indicator_ab_example); //tab color
        }
        
      //choose tabon page stoping)
		String recipiants_type=mSettings.getString("recipiants_type", "");
		if(recipiants_type!=null && recipiants_type.length()>0){
			if(recipiants_type.equals("addrbook")){
				// Tab 0 is already current, so the change listener does not fire and the book
				// fetch is started here directly.
				tabs.setCurrentTab(0);
				if(addressbooks.size()==0){
					//GET AddressBooks list
					setAdressbooksList();
				}
			}else if(recipiants_type.equals("phones")){
				tabs.setCurrentTab(1);
			}else if(recipiants_type.equals("inputphones")){
				tabs.setCurrentTab(2);
			}
		}else{
			// With no saved type the screen stays on tab 0, so its books are fetched here.
			if(addressbooks.size()==0){
				//GET AddressBooks list
				setAdressbooksList();
			}
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; every other item goes to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
	        case android.R.id.home:// Press Back Icon
	        	finish();
	        	break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
	            break;
        }
        return handled;
    }
	//-------------LIFECYCLE----------------------
	
	public void showAddnumberForm(){
    	// Dialog with one phone-type field. OK cleans, completes, validates and formats the
    	// number, then adds it if it is new.
    	AlertDialog ad = new AlertDialog.Builder(this).create();
    	ad.setTitle(getResources().getString(R.string.enternumber));
    	LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(parms);
        layout.setGravity(Gravity.CLIP_VERTICAL);
        layout.setPadding(2, 2, 2, 2);        
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_PHONE);
        et.setHint(getString(R.string.pnonenumplaceholder));
        et.setText("");
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layout.addView(et, p1);
    	ad.setView(layout);
    	ad.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String phoneNumber = et.getText().toString().trim();
				// The raw text is cleaned with Utils.clearPhoneNum and then passed to
				// Utils.autovalidatePhone before it is checked.
				phoneNumber = Utils.autovalidatePhone(Utils.clearPhoneNum(phoneNumber));
				//validating phone
				if(Utils.validatephone(phoneNumber)){
					phoneNumber = Utils.formatPhonenum(phoneNumber);
					// Duplicates are compared in the formatted form, so two spellings that format
					// alike are added once; a duplicate closes the dialog with nothing added.
					if(!inputPhones.contains(phoneNumber)){
						inputPhones.add(phoneNumber);
						//for hiding keybord automatically
						InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
	        			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	        			UpdateListInputPhones();
					}
				}else{
					//show message that number is wrong and suggest to repeat or cancel;
					showWrongNumberAlert();
				}
				dialog.dismiss();
			}
		});
    	ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        		//for hiding keybord automatically
        		InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        	}
        });
    	ad.show();
    	
    	
    	
    	//for showing keybord automatically
    	et.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
	
	public void showWrongNumberAlert(){
    	// Not cancelable, so the user must choose repeat or cancel.
    	AlertDialog ad2 = new AlertDialog.Builder(this).create();
    	ad2.setCancelable(false);
    	ad2.setTitle(getString(R.string.phonenovalid));
    	ad2.setButton(getString(R.string.repeat), new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which) {
    			showAddnumberForm();
    			dialog.dismiss();
        	}
    	});
    	ad2.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
        	}
    	});
    	ad2.show();
    }
	
	/**
	 * Re-binds the typed-numbers list and keeps the bar in step: a non-empty list opens the bar if
	 * needed and updates its count, and an empty list closes it without finishing the activity.
	 */
	public void UpdateListInputPhones(){
		TextView iemptylist = (TextView) findViewById(R.id.iemptylist);
		
		if(inputPhones.size()>0){
			iemptylist.setVisibility(View.GONE);
			ilistview.setVisibility(View.VISIBLE);
			// A new adapter over inputPhones itself is made on each call, so the list shows its
			// current contents.
			inputadapter=new ArrayAdapter<String>(Recipiants.this, android.R.layout.simple_list_item_1, inputPhones);
			
			
			
			ilistview.setAdapter(inputadapter);
			if(!ICAB){
				startSupportActionMode(InputCallback);
			}
			if(inputmode!=null)
				inputmode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+inputPhones.size()+" "+getResources().getString(R.string.added).toLowerCase()+"</font>"));
		}else{
			iemptylist.setVisibility(View.VISIBLE);
			ilistview.setVisibility(View.GONE);
			// ICAB is true only while inputmode is set, so finish is called on the open bar.
			if(ICAB){
				iscancelclicekd=true;
				inputmode.finish();
			}
		}
	}
	
	//-------------ADDRESSBOOKS TAB----------------------
	//sub method for taps "address books"
	public void setAdressbooksList(){
		// Books are fetched only when a connection is reported; otherwise an error alert is shown.
		if(Main.ConnectionDetector.isConnectingToInternet()){
	        //getting  addressbooks from server
	        new GetAddressbooksthread().execute();
		}else{
			Utils.showAlert(this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
		}
	}
	
	/**
	 * Binds the given list, either all books or search results. The click handler reads from the
	 * same list, so positions match what is shown.
	 */
	public void renderABList(final ArrayList<Map> data){
		adapter = new AddressBookAdapter(Recipiants.this, data);    
        ablistview.setAdapter(adapter);
        ablistview.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Map<String,String> abook = data.get(position);
                if(abook.size()!=0){
                	String phones=abook.get("phone");
                	String exceptions=abook.get("exceptions");
                	if(phones!=null && exceptions!=null){
                		// Real recipients are the phone count minus exceptions, for example "120"
                		// and "20" give 100. A book without an exceptions entry is ignored on
                		// click.
                		int totalphones = Integer.parseInt(phones) - Integer.parseInt(exceptions);
                		// Zero or fewer real recipients shows an alert instead of saving.
                		if(totalphones>0){
                			String aid=abook.get("id");
                			String aname=abook.get("name");
                			if(aid!=null && aname!=null){
                				SharedPreferences.Editor editor = mSettings.edit();
                				editor.putString("recipiants_type", "addrbook");
                				editor.putString("address_book", aid);
                				editor.putString("address_book_name", aname);
                				editor.putString("recipiants_count", totalphones+"");
                				editor.commit();
                				// The book is saved as the choice and the activity ends.
                				finish();//------------
                			}
                		}else{
                			//show alert that recipiants no real (exceptions>phones)
                			Utils.showAlert(Recipiants.this, "", getString(R.string.norealrecipiants));
                		}//end if real phones >0
                	}//end if null phones
                }//end if null phones
            }
        });
	}

	//-------------ADDRESSBOOKS TAB----------------------
	
	
	//--------CONTACTS FROM PHONE---------
	//sub method for rendering contacts at tap "Contact" from phone and for 
	class renderContactsData extends AsyncTask<Map<String,ArrayList>, Integer, Void>{
		
		/**
		 * Builds the contacts adapter in the background and attaches it when done, showing the
		 * progress spinner meanwhile.
		 */
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute(); 
	        setSupportProgressBarIndeterminateVisibility(true);
	    }

		@Override 
	    protected Void doInBackground(Map<String,ArrayList>... params ) {
			//map for contatc from phone before render
			Map<String,ArrayList> data =  new TreeMap<String,ArrayList>(Collections.reverseOrder());
			//checking params
			if(params.length>0){
				// The reverse-ordered empty map is used only when no map is passed.
				data=params[0];
			}
			if(data.size()>0){
				renderContactList(data);
			}
			
			return null;	
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress)
	    {
	        super.onProgressUpdate(progress);
	    }

	    @Override
	    protected void onPostExecute(final Void result) {
	        super.onPostExecute(result);
	        // cAdapter is a field, so the adapter from the latest renderContactList is the one
	        // attached.
	        clistview.setAdapter(cAdapter);	
	        setSupportProgressBarIndeterminateVisibility(false);
	    }
	}
	
	public void renderContactList(Map<String,ArrayList> data){
		// Adds a header per section key and one item per contact keyed "section_index"; a section
		// "A" with 3 contacts gives A_0, A_1 and A_2, in the map's key order.
		cAdapter = new ContactsAdapter(Recipiants.this);
		//passing data to adapter
		cAdapter.addData(data);
		//adding items   
		for (Entry<String, ArrayList> entry : data.entrySet()) {
			//adding header
			cAdapter.addSectionHeaderItem(entry.getKey());
			
			ArrayList<Map> historytmpdata = new ArrayList<Map>();
			historytmpdata = entry.getValue();
			for (int i = 0; i < historytmpdata.size(); i++) {
				cAdapter.addItem(entry.getKey()+"_"+i);
			}
		}
	}
	
	//chek /uncheck items
	public void onContactCheked(String section, int pos, String userphone) {
		// Toggles the checked flag of every contact in the section with this phone, toggles the
		// phone in the pick list, then opens, retitles or closes the contacts bar.
		Log.d("LOG", "Cheked_userphone: "+userphone+"section "+section+" pos "+pos);
		if(contactsdata.size()!=0){
			if(section!=null){
				ArrayList<Map> list = new ArrayList<Map>();
				list = contactsdata.get(section);					
				if(list.size()!=0){
					Log.d("LOG", "chosed_section "+list);
					for (int i = 0; i < list.size(); i++) {
						Map<String,String> item = new HashMap<String, String>();
						item = list.get(i);
						String ph = item.get("phone");
						if(ph.equals(userphone)){
							// A flag of "0" becomes "1"; any other value becomes "0".
							if(item.get("checked").equals("0")){
								item.put("checked", "1");
							}else{
								item.put("checked", "0");
							}
						}
					}
					
					// A phone already picked is removed; otherwise it is added.
					if(contackchosedPhones.contains(userphone)){
						for (int i = 0; i < contackchosedPhones.size(); i++) {
							if(contackchosedPhones.get(i).equals(userphone)){
								contackchosedPhones.remove(i);
							}
						}
					}else{
						contackchosedPhones.add(userphone);
					}
					
					// While searching the bar is not opened; collapsing the search opens it.
					if(contackchosedPhones.size()>0){
						if(!CAB){
							if(!issearch){
								startSupportActionMode(contactCallback);
							}
						}
						if(contactsmode!=null)
							contactsmode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+contackchosedPhones.size()+" "+getResources().getString(R.string.selected).toLowerCase()+"</font>"));
					}else{
						// Removing the last pick closes the bar with the flag set, so the activity
						// stays open.
						if(CAB){
							iscancelclicekd=true;
							contactsmode.finish();
						}
					}
				}
			}
		}
	}
	//--------CONTACTS FROM PHONE---------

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
	 * Tab 0 matches the text case-insensitively against book name or description, and an empty
	 * text shows all books. Tab 1 passes the text to Utils.searchInContacts. Other tabs and empty
	 * data do nothing.
	 */
	public void search(String text){
		if(tabposition==0 && addressbooks.size()>0){//for addressbooks
			if(text.length()==0){
				//if nothin real etered
				renderABList(addressbooks);
			}else{
				addressbookssearchata = new ArrayList<Map>();
				for (int i = 0; i < addressbooks.size(); i++) {
					Map<String,String> ab = new HashMap<String, String>();
					ab=addressbooks.get(i);
					String name=ab.get("name");
					String descr=ab.get("description");
					if(name.toLowerCase().contains(text.toLowerCase()) || descr.toLowerCase().contains(text.toLowerCase())){
						addressbookssearchata.add(ab);
					}
				}
				
				if(addressbookssearchata.size()==0){
					// A toast reports no matches, and the empty result is still rendered.
					Toast.makeText(this, getResources().getString(R.string.searchresultno), Toast.LENGTH_SHORT).show();
				}
				
				renderABList(addressbookssearchata);
				
				
			}
		}else if(tabposition==1 && contactsdata.size()>0){//contacts from phone
			
			if(text.length()==0){
				//if nothin real etered
				new renderContactsData().execute(contactsdata);
			}else{
				searchcontactsdata = new TreeMap<String, ArrayList>();
				searchcontactsdata = Utils.searchInContacts(text, contactsdata);
					Log.d("LOG", "search contacts "+ searchcontactsdata);
					// With no contact matches the previous list stays on screen.
					if(searchcontactsdata.size()>0){
						new renderContactsData().execute(searchcontactsdata);
					}
			}
		}
	}
	
	
	
	
	
	
	
	//--------------Discard campaign btn ----------
	public void showCancelPopup(int id){
		// The popup is anchored at the view that has the given menu item id.
		View view = findViewById(id);
	    PopupMenu popupMenu = new PopupMenu(getSupportActionBar().getThemedContext(), view);
	    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	    	
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.discard:
						// The flag is set and the pick list emptied before the bar closes, so its
						// destroy callback neither saves nor finishes.
						iscancelclicekd=true;
						if(tabposition==1 && contactsmode!=null){
							contackchosedPhones=new ArrayList<String>();
							contactsmode.finish();
							//make all unchecked
							for (Entry<String, ArrayList> entry : contactsdata.entrySet()) {
								ArrayList<Map> section = new ArrayList<Map>();
								section = entry.getValue();
								Log.d("LOG", "secion "+ section);
								for (int i = 0; i < section.size(); i++) {
									Map<String,String> personamap = new HashMap<String, String>();
									personamap= section.get(i);
									// Every contact is unchecked, and the list is rendered again
									// without checks.
									personamap.put("checked", "0");
								}
							}
							new renderContactsData().execute(contactsdata);
						}
					break;	
					default:
					break;
				}
				return true;
			}
		});
	    popupMenu.getMenuInflater().inflate(R.menu.discard_in_drop_down_menu, popupMenu.getMenu());
	    popupMenu.show();
	}
	//------------Discard campaign btn----------
	
	//------------Delete input phones selected----------
	public void deleteInputphones(){
		// walk backwards so removals don't shift the indexes still to be checked
		for (int i = inputPhones.size() - 1; i >= 0; i--) {
			// Removal is by index; for four numbers marked [1, 3], index 3 goes first and then
			// index 1, leaving the old rows 0 and 2.
			if(removelist.contains(i)){
				inputPhones.remove(i);
			}
		}
		// Marks are cleared before re-binding, since their positions no longer match the list.
		removelist=new ArrayList<Integer>();
		UpdateListInputPhones();
	}
	//------------Delete input phones selected----------
	
	
	private class GetAddressbooksthread extends AsyncTask<Void, Integer, Void>{
		/**
		 * Written by the background step and read in onPostExecute; it stays null when the request
		 * throws.
		 */
		JSONObject booksresult;
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute(); 
	        setSupportProgressBarIndeterminateVisibility(true);
	    }

		@Override 
	    protected Void doInBackground(Void... params ) {
			try {
		    	//getting books from server
				booksresult= Request.getAddressbook("", "", "");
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
	    protected void onPostExecute(final Void result) {
	        super.onPostExecute(result);
	        try {
	        	setSupportProgressBarIndeterminateVisibility(false);
				//checking networkresponse
				if(booksresult!=null && booksresult.length()>0){
					renderresultdata(booksresult,"getAddressbook");
				}else{
					//show error that show that no adressbooks
					Utils.showAlert(Recipiants.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
	  //this method show loaded adressbooks
	    public void renderresultdata(JSONObject jsonObject, String method) throws JSONException {
			
			// Shows the books on success, or the empty-list text when the server reports that
			// there are none.
			TextView emptytw = (TextView) findViewById(R.id.abemptylist);
	    	
			if(method.equals("getAddressbook")){
				
				String error="";
	    		try {
	    			// A response without an "error" key throws here, which leaves error empty and
	    			// treats the response as a success.
	    			error= jsonObject.get("error").toString();
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
			   	if(error.length()>0){
			   		// "No addressbook" shows the empty-list text; any other error shows a
			   		// connection alert.
			   		if(error.equals("No addressbook")){
			   			ablistview.setVisibility(View.GONE);
			   			emptytw.setVisibility(View.VISIBLE);
			   		}else {
			   			Utils.showAlert(Recipiants.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
			   		}
			   	}else{
			   		ablistview.setVisibility(View.VISIBLE);
		   			emptytw.setVisibility(View.GONE);
		   			//here showin addressbooks is
		   			JSONObject result = (JSONObject) jsonObject.get("result");
			   		parseAddressboksData(result);
			   	}
	    	}
	    }//END renderresultdata
	    
	    
	    public void parseAddressboksData(JSONObject result) throws JSONException{
			// Each row is a positional array of id, name, phone count, date, description and an
			// optional sixth exceptions value. The parsed rows replace addressbooks, which are
			// then rendered.
			JSONArray data=(JSONArray) result.get("data");
			addressbooks=new ArrayList<Map>();
			for (int i = 0; i < data.length(); i++) {
				JSONArray item = (JSONArray) data.get(i);
				Map<String,String> ab = new HashMap<String,String>();
				ab.put("id", item.get(0).toString());
				ab.put("name", item.get(1).toString());
				ab.put("phone", item.get(2).toString());
				ab.put("date", item.get(3).toString());
				ab.put("description", item.get(4).toString());
				if(item.length()>5){
					ab.put("exceptions", item.get(5).toString());
				}
				addressbooks.add(ab);
			}
			
			renderABList(addressbooks);
		}
	    
	}//end GetAddressbooksthread 
	
}
