/*
 * Shows the account's list of exception phone numbers and lets the user search it, add a number
 * through a dialog and delete several rows at once through a contextual action mode. onCreateView
 * wires the views and calls startRequest, which either runs GetExceptionsthread to fetch and parse
 * the list or falls back to the copy cached under "exceptionsList". Every handler shares two
 * lists: exceptions holds the full list and searchata the current search hits, and a non-empty
 * searchata means row positions index it instead of exceptions. While the action mode is open, cab
 * is true, taps toggle positions in removelist, and refresh and the detail screen are blocked;
 * delExceptthread then sends one delete request per selected row.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import Models.ExceptionsListAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionsFragment extends Fragment implements SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener{

	Context context;
	 static Map<String, String> account = new HashMap<String, String>();
	 static JsonHelper jsonhelper = new JsonHelper();
	 /**
	  * Full list as parsed or read from cache, in reversed server order; each map holds the string
	  * values id, phone, date, description and candalete.
	  */
	 ArrayList<Map> exceptions;
	 /**
	  * Root view of the fragment. It is static, so the inner tasks and every instance of this
	  * class read the same field.
	  */
	 static View v;
	 ListView listview;
	 /**
	  * Positions of the rows picked in action mode, indexed in whichever list is shown at the
	  * time; replaced by an empty list when the mode ends.
	  */
	 ArrayList<Integer> removelist = new ArrayList<Integer>();
	 public GAutils GAutils;
	 ExceptionsListAdapter adapter;
	 /**
	  * Rows matching the last non-empty search. Empty means the full list is shown and positions
	  * index exceptions.
	  */
	 ArrayList<Map> searchata;
	 SwipeRefreshLayout swipeLayout ;
		/**
		 * True from onCreateActionMode or onPrepareActionMode until onDestroyActionMode; while
		 * set, refresh, the detail screen and new long presses are ignored.
		 */
		public boolean cab = false;
		public ActionMode amode;
	 /**
	  * Request code passed with the ExceptionVeiw launch and checked in onActivityResult.
	  */
	 protected static final int VIEW_EXCEPTION = 100;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			   Bundle savedInstanceState) {
		context = getActivity();
		 v = 
		    inflater.inflate(R.layout.activity_exceptions, container, false);
		 setHasOptionsMenu(true);
		 // Both lists must exist before startRequest, because the offline path and onRefresh read
		 // searchata.
		 exceptions = new ArrayList<Map>();
		 searchata = new ArrayList<Map>();
		 
		 prepereInterface();
		 // Needs listview, so it runs after prepereInterface has found it.
		 setListlicable();
		startRequest(); 
		GAutils =new GAutils(context);
		GAutils.setscreen("Экран Список исключений");
		// Runs after startRequest, but the fetch result is delivered on the main thread only after
		// onCreateView returns, so swipeLayout is set before GetExceptionsthread touches it.
		prepereSwipeDown();
		 return v;
	}
	
	/**
	 * Finds the list view and makes the add row open the add-number dialog.
	 */
	public void prepereInterface() {
		listview =(ListView) v.findViewById(R.id.listView1);

		 LinearLayout addexceptrow = (LinearLayout) v.findViewById(R.id.addexceptrow);
		 addexceptrow.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAddnumberForm();
			}
		});
	
	}

	public void prepereSwipeDown(){
		
		 swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
	        swipeLayout.setOnRefreshListener(this);
	        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
	                android.R.color.holo_green_light, 
	                android.R.color.holo_orange_light, 
	                android.R.color.holo_red_light);
	}
	
	/**
	 * Reloads only when no action mode is open and no search is active, since a reload replaces
	 * exceptions and would shift the positions held in removelist or searchata. On reload, the
	 * spinner stops and the request goes out after a 1000 ms delay; otherwise the spinner stops at
	 * once.
	 */
	@Override
	public void onRefresh() {
		if(!cab && searchata.size()==0){
			   new Handler().postDelayed(new Runnable() {
		            @Override public void run() {
		                swipeLayout.setRefreshing(false);
		                startRequest();
		            }
		        }, 1000);
		}else{
			swipeLayout.setRefreshing(false);
		}
	   
	}
	/**
	 * Normal tap handler: opens ExceptionVeiw for the tapped row and passes its map as a
	 * serializable extra under HashMapexceptionintem. onDestroyActionMode reinstalls it after the
	 * action mode has replaced it.
	 */
	public void setListlicable(){
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			  @Override
			  public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			    long arg3) {
				  if(!cab){
				  ArrayList<Map> data;
				  // With a search active the adapter shows searchata, so the tapped position
				  // indexes that list and not exceptions.
				  if(searchata!=null && searchata.size()>0){
					  data = (ArrayList<Map>) searchata.clone();
				  }else{
					  data = (ArrayList<Map>) exceptions.clone(); 
				  }
				  Map item = new HashMap();
				  item = data.get(position);
				  Intent intent = new Intent(getActivity(), ExceptionVeiw.class);
				  Bundle extras = new Bundle();
				  extras.putSerializable("HashMapexceptionintem", (Serializable) item);
				  intent.putExtras(extras);

				  startActivityForResult(intent, VIEW_EXCEPTION);
				  }
			  }
			});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("LOG:", "requestCode "+requestCode);
		// The list is refetched only when returning from the detail screen with the
		// isexceptdeleting preference set to "1".
		if (requestCode == VIEW_EXCEPTION) {
			if(Main.mSettings.getString("isexceptdeleting", "").equals("1")){
				startRequest();
			}
			
		}
		// The flag is reset to "0" after every result, whatever the request code.
		SharedPreferences.Editor editor = Main.mSettings.edit();
		editor.putString("isexceptdeleting", "0");
		editor.commit();
	}
	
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
	 * Case-insensitive substring match on phone or description over the full list; the hits are
	 * then rendered. For example, "12" matches phone "+71234" and description "Room 12". Empty
	 * text returns without any change, so clearing the query keeps the last hits on screen until
	 * the search view collapses.
	 */
	public void search(String text){
		
    	if(text.length()!=0){
    		 searchata = new ArrayList<Map>();
    		for(int i=0;i<exceptions.size();i++){
        		Map<String, String> ab = new HashMap<String, String>();
        		 ab = exceptions.get(i);
        		 String phone = ab.get("phone");
        		 String descr = ab.get("description");
        		 if(phone.toLowerCase().contains(text.toLowerCase()) || descr.toLowerCase().contains(text.toLowerCase()))  searchata.add(ab);
        	}
    		// When nothing matches, a toast is shown and the empty result list is still rendered.
    		if(searchata.size()==0){
    			Toast.makeText(context, getActivity().getResources().getString(R.string.searchresultno), Toast.LENGTH_SHORT).show();
    			
    		}
    		renderResultList(searchata);
    	}
	}
	
	/**
	 * Sends the search view's query events to this fragment. Collapsing the view shows the full
	 * list again and empties searchata, so positions go back to indexing exceptions.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.withsearch, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		
		 SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		    
		 // The white text colour is set on the inner text field, found by the support library's
		 // search_src_text id.
		 SearchView.SearchAutoComplete  searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		 searchTextView.setTextColor(Color.WHITE);
		    searchView.setQueryHint(getString(R.string.search));
		    
		   
		    searchView.setOnQueryTextListener(this);
		    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

	            @Override
	            public boolean onMenuItemActionExpand(MenuItem item) {
	                return true;
	            }

	            @Override
	            public boolean onMenuItemActionCollapse(MenuItem item) {
	            	renderResultList(exceptions);
            		searchata= new ArrayList<Map>();
	                
	                return true;
	            }
		    });
		    
		    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                
                @Override
                public void onFocusChange(View view, boolean queryTextFocused) {
                	
                }
            });

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item opens the popup menu anchored on the item's own view.
		if (item.getItemId() == R.id.action_settings) {
			showPopup(R.id.action_settings);
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Online, the list is fetched in the background. Offline, the cached list is shown at once,
	 * followed by a no-network alert.
	 */
	public void startRequest(){
		if (Main.ConnectionDetector.isConnectingToInternet()) {
			new GetExceptionsthread().execute();
		}else{
			
			getexceptionsListFromCache();
			Utils.showAlert(context, getActivity().getString(R.string.errorconnection),
					getActivity().getString(R.string.noaccesstonetwork));
		}
	}
	
	/**
	 * Expects result.data to be an array of rows, each a JSON array read by position: 0 id, 1
	 * phone, 2 date, 3 description, 4 candalete. Every value is stored in its string form.
	 */
	public void parseData(JSONObject result) throws JSONException {
		JSONArray data = (JSONArray) result.get("data");
		exceptions = new ArrayList<Map>();
		for(int i=0;i<data.length();i++){
			JSONArray item = (JSONArray) data.get(i);

			Map ab = new HashMap();
			
			 ab.put("id", item.get(0).toString());
			 ab.put("phone", item.get(1).toString());
			 ab.put("date", item.get(2).toString());
			 ab.put("description", item.get(3).toString());
			 ab.put("candalete", item.get(4).toString());
			 exceptions.add(ab);
		}
		// Reversal puts the server's last row first: rows with ids 5, 6, 7 are shown as 7, 6, 5.
		Collections.reverse(exceptions);
		// The full list is shown again, so taps and deletions must index it, not an old search.
		searchata = new ArrayList<Map>();
		renderResultList(exceptions);
		
		 try {
				// The cache feeds the offline path in startRequest and the failure path of
				// GetExceptionsthread. A write error is only logged.
				Utils.writeObject(context, "exceptionsList", exceptions);
			} catch (IOException e) {
				e.printStackTrace();
			}
		Log.d("LOG", "exceptions: "+exceptions);
	}
	
	/**
	 * Builds a new adapter over data and binds the long-press handler to that same list, so a
	 * long-pressed position indexes exactly what is displayed.
	 */
	public void renderResultList(final ArrayList<Map> data){
		adapter = new ExceptionsListAdapter(context,data);
		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listview.setAdapter(adapter);
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		   public boolean onItemLongClick(AdapterView<?> arg0, View abv, int position,
             long arg3) {
			   // Only rows whose candalete is "0" start the action mode. Other rows, or any press
			   // while the mode is open, are ignored, and returning false leaves the press
			   // unconsumed.
			   if(!cab){
		        Map item = new HashMap();
		        item = data.get(position);
		        if(item.get("candalete").equals("0")){
		        	((ActionBarActivity) getActivity()).startSupportActionMode(exCallback);
		        }
			  
			   }
		        return false;
		   }
		});
	}
	
	 /**
	  * Callbacks of the multi-select action mode. Together they keep cab, amode, removelist and
	  * the list's tap handler in step.
	  */
	 public ActionMode.Callback exCallback = new ActionMode.Callback() {
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				String selected = context.getResources().getString(R.string.selected).toLowerCase();
				mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>1 "+selected+"</font>"));
				amode = mode;
				cab =true;
				return false;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				cab =false;
				removelist = new ArrayList<Integer>();
				Log.d("LOG", "close removelist "+removelist);
				int count = listview.getChildCount();
				for(int i = 0;i < count;i++) {
				    View v = listview.getChildAt(i);
				    v.setBackgroundColor(context.getResources().getColor(R.color.viewbg));
				}
				amode = null;
				setListlicable();
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				amode = mode;
				cab =true;
				  MenuInflater inflater = mode.getMenuInflater();
			        inflater.inflate(R.menu.cap_menu, menu);
			        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			  			  @Override
			  			  public void onItemClick(AdapterView<?> arg0, View abv, int position,
			  			    long arg3) {
			  						Log.d("LOG", "cliced et "+position);
			  				if(cab){
			  					Log.d("LOG", "ex1 ");
			  						ArrayList<Map> data;
			  				  // Uses the same list choice as the normal tap handler, so the
			  				  // position indexes the displayed rows.
			  				  if(searchata!=null && searchata.size()>0){
			  					  data = (ArrayList<Map>) searchata.clone();
			  				  }else{
			  					  data = (ArrayList<Map>) exceptions.clone(); 
			  				  }
			  				  Map item = new HashMap();
			  				  item = data.get(position);
			  				
			  				  // Rows whose candalete is "1" cannot be selected; taps on them
			  				  // change nothing.
			  				  if(!item.get("candalete").equals("1")){
			  					  if(removelist.contains(position) ){
			  						  // Looks up the index of position in removelist and removes
			  						  // by that index. Because i is an int, List.remove(int) is
			  						  // chosen and not removal by value.
			  						  for(int i=0;i<removelist.size();i++){
			  							  if(removelist.get(i)==position){
			  								removelist.remove(i);
			  								abv.setBackgroundColor(context.getResources().getColor(R.color.viewbg));
			  								adapter.notifyDataSetChanged();
			  								break;
			  							  }
			  						  }
			  					  }else{
			  						  removelist.add(position);
			  						  abv.setBackgroundColor(context.getResources().getColor(R.color.selecetd));
			  						  adapter.notifyDataSetChanged();
			  						  Log.d("LOG", "select "+position);
			  					  }
				  					String selected = context.getResources().getString(R.string.selected).toLowerCase();
				  					// The title shows the current count. For example, three rows
				  					// toggled on and one toggled off gives "2 selected".
				  					mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+removelist.size()+" "+selected+"</font>"));
				  					Log.d("LOG", "removelist "+removelist);
			  				  }
			  			  }
			  			  }
			  			});
				return true;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean ret = false;
	            if (item.getItemId() == R.id.trash && removelist.size()>0) {
	            	deleteexceptions();
	            } 
				
				return ret;
			}
		};
	
	
	/**
	 * Replaces exceptions with the cached list. A non-empty cache clears the search and is
	 * rendered; an empty one is kept without redrawing. A read error is logged, and exceptions and
	 * the view stay as they were.
	 */
	public void getexceptionsListFromCache() {
		try {
		
		 exceptions = (ArrayList<Map>) Utils.readObject(context, "exceptionsList");
		 if(exceptions.size()>0){
			 
			 searchata = new ArrayList<Map>();
			 renderResultList(exceptions);
		 }
		} catch (ClassNotFoundException e) {
			 e.printStackTrace();
		 } catch (IOException e) {
			 e.printStackTrace();
		 }
		}
	/**
	 * Confirmation dialog that the back key cannot cancel. OK starts delExceptthread only when
	 * online, and otherwise shows the no-network alert. removelist is left untouched until the
	 * task copies it.
	 */
	public void deleteexceptions(){
		
		AlertDialog ad = new AlertDialog.Builder(context).create();
		ad.setCancelable(false);
		ad.setTitle(getActivity().getString(R.string.deletingexception));
		ad.setMessage(getActivity().getString(R.string.confirmdeleteexception));

		ad.setButton("OK", new DialogInterface.OnClickListener() {
	  	  public void onClick(DialogInterface dialog, int which) {
	  		  
	  		  	if (Main.ConnectionDetector.isConnectingToInternet()) {
	  		  		new delExceptthread().execute();
				}else{
					Utils.showAlert(context, getActivity().getString(R.string.errorconnection),
							getActivity().getString(R.string.noaccesstonetwork));
				}
	  		  
	  		    dialog.dismiss();
	  		  
	  	    }
	  	});

		ad.setButton2(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	  	  public void onClick(DialogInterface dialog, int which) {
	  	   
	  		dialog.dismiss();
	  	  }
	  	});

		ad.show();

		
	}
	
	public void showPopup(int id) {
        
	    // The anchor is looked up from the root view, because the action bar item is outside the
	    // fragment's own view v.
	    View view = v.getRootView().findViewById(id);

	    //creating a popup menu
	    PopupMenu popupMenu = new PopupMenu(((ActionBarActivity) getActivity()).getSupportActionBar().getThemedContext(), view);
	 
	    //adding click listener
	    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        @Override
	        public boolean onMenuItemClick(MenuItem item) {

	            switch (item.getItemId()) {
	               
	            // Shows the help text in an alert with an empty title.
	            case R.id.referenceshow:
	            	
	            	
	            	String help = context.getString(R.string.exceptionhelptext);
	            	Utils.showAlert(context, "", help);
	            	
	            
	                
	            	break;
	              
	            
	            	
	            	
	            case R.id.addexception:
	            	Log.d("LOG", "addexeption");
	            	showAddnumberForm();
	            	
	            	
	                  
	                // Both menu entries report the click as handled.
	                return true;
	               
	            default:
	                break;
	            }
	            return true;
	        }
	    });
	    
	   

	    popupMenu.getMenuInflater().inflate(R.menu.drop_down_exceptions, popupMenu.getMenu());
	    
	    
	    
	    //displaying the popup
	    popupMenu.show();
	  }
	
	/**
	 * Dialog with a phone-type field. OK cleans the input with clearPhoneNum and then
	 * autovalidatePhone, and sends it only if validatephone accepts it. Otherwise the wrong-number
	 * alert offers to reopen this form.
	 */
	public void showAddnumberForm(){
		AlertDialog ad = new AlertDialog.Builder(context).create();
		ad.setTitle(getResources().getString(R.string.enterexception));

		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout.setLayoutParams(parms);
	    layout.setGravity(Gravity.CLIP_VERTICAL);
	    layout.setPadding(2,2,2,2);

		final EditText et = new EditText(context);
		et.setInputType(InputType.TYPE_CLASS_PHONE);
		et.setText("");
		
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(et,layoutparams);
		et.requestFocus();
		et.setHint(getString(R.string.pnonenumplaceholder));
		
		ad.setView(layout);
		ad.setButton("OK", new DialogInterface.OnClickListener() {
	  	  public void onClick(DialogInterface dialog, int which) {
	  		  
	  		  String phoneNumber = et.getText().toString().trim();
	  		phoneNumber = Utils.autovalidatePhone(Utils.clearPhoneNum(phoneNumber));
	  		  if(Utils.validatephone(phoneNumber)){
	  			  Log.d("LOG", "number "+phoneNumber);
	  			 InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		  		 imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		  		
	  			  new addExceptthread().execute(phoneNumber);
	  		  }else{
	  			  showWrongNumberAlert();
	  		  }
	  		  // The keyboard is hidden again here, whichever branch ran above.
	  		  InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	  		  imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	  		  
	  		  dialog.dismiss();
	  	    }
	  	});
	    
		ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	  	  public void onClick(DialogInterface dialog, int which) {
	  		  
	  		 InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	  		 imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	  	   
	  		 dialog.dismiss();
	  	  }
	  	});
		
		
		
		ad.show();
		et.requestFocus();
		
		// Forces the soft keyboard open once the dialog is shown, so the user can type at once.
		InputMethodManager imgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	/**
	 * Alert that cannot be cancelled by the back key. Repeat opens a new, empty add form.
	 */
	public void showWrongNumberAlert(){
		AlertDialog ad2 = new AlertDialog.Builder(context).create();
		ad2.setCancelable(false);
		ad2.setTitle(getString(R.string.phonenovalid));

		ad2.setButton(getString(R.string.repeat), new DialogInterface.OnClickListener() {
	  	  public void onClick(DialogInterface dialog, int which) {
	  		showAddnumberForm();
	  		    dialog.dismiss();
	  		  
	  	    }
	  	});

		ad2.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	  	  public void onClick(DialogInterface dialog, int which) {
	  	    
	  	dialog.dismiss();
	  	  }
	  	});

		ad2.show();
	}
	
	/**
	 * Sends one number to the server, taking the phone as its only parameter. A missing or empty
	 * parameter skips the request, which leaves addexceptresult null so that onPostExecute shows
	 * the connection alert.
	 */
	public class addExceptthread  extends AsyncTask<String, Integer, Void>{

		JSONObject addexceptresult;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			 String phone = "";
			if(params.length>0){
				phone = params[0];
			}

			if(phone.length()>0){
				
				try {
					addexceptresult = Request.addPhoneToExceptions("",phone,"");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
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
		  	// The fragment may have been detached while the request ran. The isAdded check keeps
		  	// getActivity and getResources from being used without a host.
		  	if(isAdded()){
				 try {
		  			  ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		  			if(addexceptresult!=null && addexceptresult.length()>0){
		  				
		      			renderresultdata(addexceptresult,"addPhoneToExceptions");
		  			}else{
			  			Utils.showAlert(context, getResources().getString(R.string.connectionerror),
			  					getResources().getString(R.string.checkinternetconnection));
			  		}
		  		} catch (JSONException e) {
		  			e.printStackTrace();
		  		}
		  	}
		  }
		
		
		/**
		 * A reply with no error key throws inside the inner try, leaving error empty, so that
		 * reply counts as success. On success the saved toast is shown and Main.showFragment(4,
		 * true) is called.
		 */
		public void renderresultdata(JSONObject jsonObject,String method) throws JSONException{
			if(method.equals("addPhoneToExceptions")){
				String error = "";
				 try {
					error = jsonObject.get("error").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 if(error.length()>0){
					Log.d("LOG", "error: "+error);
					Utils.showAlert(context, getResources().getString(R.string.connectionerror),
							getResources().getString(R.string.checkinternetconnection));
				}else{
					Utils.showToast(getString(R.string.saved), context);
					JSONObject object = (JSONObject) jsonObject.get("result");
					((Main)getActivity()).showFragment(4,true);
				}
				
			}
		}
	}
	
	/**
	 * Fetches the exception list. A null or empty reply shows the connection alert and then falls
	 * back to the cache.
	 */
	private class GetExceptionsthread extends AsyncTask<Void, Integer, Void>{

		JSONObject exresult;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			 
			try {
				exresult = Request.getException("","","","","");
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
		  	if(isAdded()){
				 try {
		  			  ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		  			if(exresult!=null && exresult.length()>0){
		  				
		      			renderresultdata(exresult,"getException");
		  			}else{
			  			Utils.showAlert(context, getResources().getString(R.string.connectionerror),
			  					getResources().getString(R.string.checkinternetconnection));
			  			getexceptionsListFromCache();
			  		}
		  		} catch (JSONException e) {
		  			e.printStackTrace();
		  		}
		  	}
		  }
		
		
		/**
		 * A reply with no error key counts as success, the same way as in the add task.
		 */
		public void renderresultdata(JSONObject jsonObject,String method) throws JSONException{
			TextView emptytw =  (TextView) v.findViewById(R.id.emptylist);
			if(method.equals("getException")){
				String error = "";
				 try {
					error = jsonObject.get("error").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 if(error.length()>0){
					 // The server error "No exceptions" means an empty list: the list and the
					 // swipe layout are hidden and the empty-state text is shown. Any other error
					 // only raises the alert.
					 if(error.equals("No exceptions")){
						 listview.setVisibility(View.GONE);
						 swipeLayout.setVisibility(View.GONE);
						 emptytw.setVisibility(View.VISIBLE);
					 }else{
						Utils.showAlert(context, getResources().getString(R.string.connectionerror),
								getResources().getString(R.string.checkinternetconnection));
					 }
				}else{
					// Makes the list visible again before parsing, because an earlier empty reply
					// may have hidden it.
					listview.setVisibility(View.VISIBLE);
					swipeLayout.setVisibility(View.VISIBLE);
					emptytw.setVisibility(View.GONE);
					JSONObject result = (JSONObject) jsonObject.get("result");
					
					parseData(result);
				}
				
			}
		}
	}
	
	/**
	 * Deletes the rows whose positions were selected in action mode, one request per row, and
	 * reports a single reply.
	 */
	public class delExceptthread  extends AsyncTask<Void, Integer, Void>{

		JSONObject delexceptresult;
		ArrayList<Integer> positions;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			// The selection is copied on the UI thread, so taps while the task runs change nothing here.
			positions = new ArrayList<Integer>(removelist);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			 ArrayList<Map> data = new ArrayList<Map>();

			 // Picks the same list the selected positions were taken from: searchata when a search
			 // is active, otherwise exceptions.
			 if(searchata.size()>0){
				 data =  (ArrayList<Map>) searchata.clone();
			 }else{
				 data = (ArrayList<Map>) exceptions.clone();
			 }
			 if(positions.size()>0){
				 for(int i=0; i<positions.size();i++){
					 // Each entry of positions is a row position, not an id. The id is read from
					 // the row map at that position.
					 String id = (String) data.get(positions.get(i)).get("id");
					 Log.d("LOG", "id "+id);
					 JSONObject reply = null;
					 try {
						 // Each selected id gets its own request. onPostExecute sees the first
						 // failed response, otherwise the final one.
						 reply = Request.delPhoneFromExceptions("", "", id);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}	
					 // With three ids whose replies are ok, error, ok, the second reply is kept;
					 // with ok, ok, ok, the third is kept. If the first call threw, the kept reply
					 // stays null and the alert is shown even when later deletes succeed.
					 if(i == 0 || (delexceptresult != null && delexceptresult.optString("error").length()==0)) delexceptresult = reply;
				 }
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
		  	if(isAdded()){
		  		 // Finishing the action mode first clears removelist and restores the normal tap
		  		 // handler, whether or not the deletes succeeded.
		  		 if (amode!=null) amode.finish();
				 try {
		  			  ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		  			if(delexceptresult!=null && delexceptresult.length()>0){
		  				
		      			renderresultdata(delexceptresult,"delAddressbook");
		  			}else{
			  			Utils.showAlert(context, getResources().getString(R.string.connectionerror),
			  					getResources().getString(R.string.checkinternetconnection));
			  		}
		  		} catch (JSONException e) {
		  			e.printStackTrace();
		  		}
		  	}
		  }
		
		
		/**
		 * A reply with no error key counts as success. On success the saved toast is shown and
		 * Main.showFragment(4, true) is called, as in the add task.
		 */
		public void renderresultdata(JSONObject jsonObject,String method) throws JSONException{
			
			if(method.equals("delAddressbook")){
				String error = "";
				 try {
					error = jsonObject.get("error").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 if(error.length()>0){
					Log.d("LOG", "error: "+error);
					Utils.showAlert(context, getResources().getString(R.string.connectionerror),
							getResources().getString(R.string.checkinternetconnection));
				}else{
					Utils.showToast(getString(R.string.saved), context);
					JSONObject result = (JSONObject) jsonObject.get("result");
					Log.d("LOG", "result: "+result);
		      		((Main)getActivity()).showFragment(4,true);
				}
				
			}
		}
	}
	

}
