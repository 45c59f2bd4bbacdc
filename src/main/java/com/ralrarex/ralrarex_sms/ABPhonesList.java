/*
 * Activity that lists the phones of one address book, chosen by the "abid" extra, as either
 * recipients or exceptions according to the "abphonestype" extra. onCreate starts
 * GetPhonesinAddressbooksthread, whose response flows through renderresultdata,
 * parseAddressboksData and renderResultList into a PhonesListAdapter. A long press opens a
 * contextual action mode in which taps toggle positions in removelist, which the adapter reads to
 * paint rows; the trash action runs delphonesthread, which deletes each selected phone and then
 * reloads. New recipients come back from AddressBookRecipiants through shared preferences, are
 * read by checkRecipiants and sent by addrecipiantsthread, which reloads on success.
 */
package com.ralrarex.ralrarex_sms;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.Request;
import Classes.Utils;

import Models.PhonesListAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABPhonesList extends ActionBarActivity{
	
	/**
	 * Name of the preference file behind mSettings; its "rtype", "phones" and "recipiants_type"
	 * keys are read or cleared around the recipients picker.
	 */
	public static final String APP_PREFERENCES = "AtomParksettingsAB";
	/**
	 * Request code matched in onActivityResult to decide whether new recipients should be read
	 * back.
	 */
	protected static final int RECIPIANTS_WINDOW_REQUEST = 100;
	/**
	 * Static field replaced on every onCreate; startRequest and deletephones check connectivity
	 * through it.
	 */
	static ConnectionDetector ConnectionDetector;
	SharedPreferences mSettings;

	String abid;
	String abphonestype;
	ListView listview;
	ArrayList<Map> phoneslist;
	public ActionMode amode;   
	 
	PhonesListAdapter adapter;
	public GAutils GAutils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // The window feature must be requested before setContentView, or the indeterminate
	    // progress spinner used by the tasks cannot be enabled.
	    supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_abphones_list);
   	    // The spinner starts hidden; each task shows it in onPreExecute and hides it in
   	    // onPostExecute.
   	    setSupportProgressBarIndeterminateVisibility(false);
		mSettings = getSharedPreferences(APP_PREFERENCES,Context.MODE_PRIVATE);
		ConnectionDetector = new ConnectionDetector(getApplicationContext()); 

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Bundle bundle = getIntent().getExtras();
		listview = (ListView)findViewById(R.id.abphoneslistView);
		
		// Without extras or with an empty abid the activity finishes, but finish() does not
		// return, so the lines after this block still run.
		if(bundle != null){
		  abid = bundle.getString("abid");	
		  abphonestype = bundle.getString("abphonestype");
		  
		  if(abid != null && abid.length()>0){
			// abphonestype must be non-null once abid is set; any value other than "recipiants" is
			// treated as an exceptions list, both here and in parseAddressboksData.
			if (abphonestype.equals("recipiants")) {  
			  getSupportActionBar().setTitle(getString(R.string.recipients));  
			}else{
			  getSupportActionBar().setTitle(getString(R.string.exceptions));
			} 
		    startRequest(); 
		  }else{   
			finish();  
		  } 
		}else{          		
		  finish();  		
		}
		

		getSupportActionBar().setIcon(R.drawable.mainico);

		if(getResources().getBoolean(R.bool.portrait_only)){
				    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}
		
	}
		
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; the menu is shown only for recipients
	    getMenuInflater().inflate(R.menu.main, menu);
	    // abphonestype is set only when onCreate found extras; a null value makes this equals call
	    // throw.
	    if(abphonestype.equals("recipiants")){
	    	return true; 
	    }else{
	    	return false; 
	    }
	}
	
	
	
	public boolean onOptionsItemSelected(MenuItem item) {
		 
		  // Stays true for the items handled here; other items take the superclass result.
		  boolean flag=true;
	  switch (item.getItemId()) {
	  case android.R.id.home:
		  finish();
		  break;
        case R.id.action_settings:
        	Log.d("LOG" ,"popuap"); 
        	showPopup(R.id.action_settings);
            break;	  
	  default:
		  flag = super.onOptionsItemSelected(item);
		  break;
	  }
	    return flag;
	  }
		
	 public void showPopup(int id) {
		  View view = findViewById(id);
		  // The themed context makes the popup match the action bar styling; the popup is anchored
		  // to the settings item's view.
		  PopupMenu popupMenu = new PopupMenu(getSupportActionBar().getThemedContext(), view);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { 
			 
			  @Override
			  public boolean onMenuItemClick(MenuItem item) { 
				  switch(item.getItemId()) {
				  case R.id.addrecipiants:
					  Intent intent = new Intent(ABPhonesList.this, AddressBookRecipiants.class);
					  // "rtype" is set to "abook" before the picker starts and cleared again in
					  // onActivityResult.
					  SharedPreferences.Editor meditor = mSettings.edit();
					  meditor.putString("rtype", "abook" );
					  meditor.commit();
					  startActivityForResult(intent, RECIPIANTS_WINDOW_REQUEST);
				  break;
				  }
				  // Every popup click is reported as handled, including ids with no case.
				  return true;         
			  }
			});   
			   
			popupMenu.getMenuInflater().inflate(R.menu.drop_down_phoneslist, popupMenu.getMenu());              
			popupMenu.show();           
		 }  
		
		
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);

            // Only the recipients request triggers checkRecipiants; the reset below runs for every
            // result, cancelled ones included, and after checkRecipiants so its reads come first.
            if(requestCode == RECIPIANTS_WINDOW_REQUEST) {
               checkRecipiants();
             }

            SharedPreferences.Editor meditor = mSettings.edit();
  		    meditor.putString("abdescription", "");
  			meditor.putString("rtype", "");
  		    meditor.commit();
  		    
	    } 		
		
		
	    public void checkRecipiants(){
	    	
	    	// An empty "recipiants_type" or a missing "phones" value ends the method without
	    	// sending anything.
	    	String recipiants_type = mSettings.getString("recipiants_type", "");
	    	 
	    	if(recipiants_type != null ){
		    	 if(recipiants_type.length() != 0){ 
		  	    	
		  	    	
				    	String serialized = mSettings.getString("phones", null);
				    	
				    	if(serialized != null){
				    	
				    	// "phones" is comma-separated: "100,200" becomes ["100","200"], while the
				    	// empty string that addrecipiantsthread stores yields an empty array, so a
				    	// repeated call sends nothing.
				    	List<String> array = Arrays.asList(TextUtils.split(serialized, ","));
				    	
				    	if(array.size() > 0){
				    		 
				    	  Log.d("LOG", "recipiants "+array);

				    	  // Connectivity here is checked through Main.ConnectionDetector, not this
				    	  // activity's own field.
				    	  if(Main.ConnectionDetector.isConnectingToInternet() ) { 
				   		    addrecipiantsthread task = new addrecipiantsthread();
				   		    task.execute(array);  
				           }else{
				        	 Utils.showAlert(ABPhonesList.this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
				           }   
				    	}
				    	
				      }
		    	  }
	    	}
	    	
	    }		
 
	 
	  public void startRequest(){
			
			// Each call starts a new load; when it finishes, phoneslist and the adapter are
			// replaced.
			if(ConnectionDetector.isConnectingToInternet() ) {  
				 new GetPhonesinAddressbooksthread().execute();
	        }else{
		       Utils.showAlert(this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
	        }  		  
	  }
	  
	  
		//Получаем список телефонов с адресной книге abid
		public void parseAddressboksData(JSONObject  result) throws JSONException{
		  // data is an array of rows, each itself an array in which index 0 is the id, 2 the phone
		  // and 4 the status; other shapes throw JSONException or ClassCastException.
		  JSONArray data =(JSONArray)result.get("data");	
		  Log.d("LOG", "data: " + data);
		  
		  // The list is rebuilt from scratch, so positions in removelist refer to the previous
		  // list until the action mode resets it.
		  phoneslist = new ArrayList<Map>();
				 
		  for(int i=0; i<data.length(); i++){
			 JSONArray item = (JSONArray)data.get(i);
			 String status = item.get(4).toString(); 
	
			 Map<String, String> ab= new HashMap <String, String>(); 
			 ab.put("id", item.get(0).toString());
			 ab.put("phone", item.get(2).toString());
			 ab.put("status", status); 
			 
			 // Exceptions list keeps only locked phones
			 if (!abphonestype.equals("recipiants")){
			   ab.put("type", "exception"); 
			   // Example: status "0" is dropped and "1" is kept; a non-numeric status throws
			   // NumberFormatException.
			   if (Integer.parseInt(status) > 0){
			    phoneslist.add(ab);  
			   }
			   
			 }else{
				 ab.put("type", "recipiants");
				 phoneslist.add(ab);	
			 } 
		   }
		  
		      renderResultList(phoneslist); 
		      
		      // The adapter is still set with the empty list; only the views' visibility switches
		      // to the empty label.
		      if (phoneslist.size() ==0 ){
		    	  listview.setVisibility(View.GONE);
		    	  TextView emptytw = (TextView)findViewById(R.id.emptylist);
		    	  emptytw.setVisibility(View.VISIBLE);
		      }    
		}   
		
		public void renderResultList(ArrayList<Map> data) {
			  
			  // A new adapter is made on every render and receives this activity so it can read
			  // removelist.
			  adapter=new PhonesListAdapter(this, data);
			  listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			  listview.setAdapter(adapter);			   
				 
			  listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    	   @Override
		    	   public boolean onItemLongClick(AdapterView<?> arg0, View abv, int position, long arg3) {
		    		 // cab is true while a mode is active, so a second long press starts nothing.
		    		 if(!cab){  
		    		 startSupportActionMode(phCallback);
		    		 }
				  	 return false;
		    	   }
		      });
		}	
		  
		  /**
		   * True between onCreateActionMode and onDestroyActionMode; it gates both the long press
		   * and the row clicks.
		   */
		  public boolean cab=false;
		  /**
		   * Positions in phoneslist, in the order they were selected, with no duplicates because
		   * taps toggle.
		   */
		  public ArrayList<Integer> removelist = new ArrayList<Integer>(); 
		  
		  public ActionMode.Callback phCallback = new ActionMode.Callback(){
		    	
			   @Override
			   public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				String selected = getString(R.string.selected);  
				selected = selected.toLowerCase();  
				// The title is white HTML showing a count of 1; returning false tells the
				// framework the menu was not changed.
				mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>1 "+selected+"</font>")); 
				
				amode = mode; 
				cab = true;  
				return false;
				   
			}		
			   
		      @Override
		      public void onDestroyActionMode(ActionMode mode) {
		        cab = false;
		        // A fresh empty list is assigned, so a delphonesthread already running keeps its
		        // own copy untouched.
		        removelist = new ArrayList<Integer>();
		        Log.d("LOG", "close removelist "+removelist);   
		        
		          // Only rows currently attached to the ListView are repainted here; rows scrolled
		          // out get white from getView, since removelist is now empty.
		          int count = listview.getChildCount();  
				    for (int i = 0; i < count; i++) {
				      View vv = listview.getChildAt(i);   
				      vv.setBackgroundColor(getResources().getColor(R.color.white));
				    } 
				    
				    amode = null;
		      }
		      
		      @Override
		      public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
		    	amode = mode; 
		        cab = true;
		        mode.getMenuInflater().inflate(R.menu.cap_menu, menu);
		         
		        // While the action mode is active a click toggles the row selection
		        listview.setOnItemClickListener(
			 			   new AdapterView.OnItemClickListener(){
							public void onItemClick(AdapterView<?> parent, View abv, int position, long arg3) {
	
								 if(cab){    
						  
							  HashMap<String, String> item = new HashMap<String, String>();
							  Map map = phoneslist.get(position);
				              
							  // Example: with removelist [3,5], tapping 5 leaves [3] and the title
							  // "1", while tapping 7 gives [3,7] and "2".
							  if(removelist.contains(position)){   
								  for(int i = 0; i < removelist.size(); i++) {
				                     // The index i is looked up first because remove(int) removes
				                     // by index, not by value; the Integer is unboxed for the
				                     // comparison.
				                     if(removelist.get(i) == position){
				                        removelist.remove(i);
				                        abv.setBackgroundColor(getResources().getColor(R.color.white));
				                        adapter.notifyDataSetChanged();
				                        break; 
				                     }   
								  }  
							  }else{
				                 removelist.add(position); 
				                 // The row is painted at once, and notifyDataSetChanged makes
				                 // getView repaint every visible row from removelist.
				                 abv.setBackgroundColor(getResources().getColor(R.color.selecetd));
				                 adapter.notifyDataSetChanged();
								  }  
				              String selected = getResources().getString(R.string.selected);  
				              selected = selected.toLowerCase();
			  				  mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+removelist.size()+" "+selected+"</font>"));
								 }
							}						  
			 			   } ); 
		              
		        return true;
		      }
		    	
		       @Override
		       public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		    	  boolean flag = false;   
		       	  // With an empty selection the trash does nothing and the mode stays open; every
		       	  // item returns false.
		       	  if (item.getItemId() == R.id.trash) {
		       		if(removelist.size() > 0) { 
		       			deletephones();
		       		} 
		       	  }  
		       	return flag;  
		       }  
		    };	
		    
		  //Удаляем телефоны 
		  public void deletephones(){ 
			  
			  if(ConnectionDetector.isConnectingToInternet() ) {
			      
					 new delphonesthread().execute();
			    }else{
			       Utils.showAlert(this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
		    } 
		  } 
	   
		  //Добавляем номера в адресную книгу
			private class addrecipiantsthread extends AsyncTask<List<String>, Integer, Void> {
				
				JSONObject addphonesresult;
				
				@Override
	            protected void onPreExecute() {
	                 super.onPreExecute();
	                 
		   			 // The picker's values are cleared before the request starts, so a later
		   			 // checkRecipiants cannot send the same phones again.
		   			 SharedPreferences.Editor editor = mSettings.edit();
		   		     editor.putString("recipiants_type", "");  
		   		     editor.putString("phones", "");  
		   		     editor.putString("recipiants_count", "");  
		   		     editor.putString("deletenumbers", "1");  
		   		     editor.commit();
		   		     
	        		setSupportProgressBarIndeterminateVisibility(true);   
			    }
				
				@Override
				protected Void doInBackground(List<String>... params) {
					
					// Example: ["100","200"] becomes [["100"],["200"]], one single-element list
					// per phone, sent in one request.
					List<String> list = null;
					if(params.length > 0){
						list = params[0];
					}
					
					if(list != null && list.size() > 0){
						ArrayList<ArrayList> putedphones = new ArrayList<ArrayList>();
						for(int i = 0; i < list.size(); i++) {
							ArrayList<String> phones = new ArrayList<String>();
							String phone = list.get(i);
							phones.add(phone);
							putedphones.add(phones);
						}
						
						if(putedphones.size() > 0){
							Log.d("LOG", "putedphones "+putedphones);
						   try {
							// On any caught exception addphonesresult stays null, and
							// onPostExecute then shows the connection alert.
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
					return null;
				}
				
				@Override
	            protected void onProgressUpdate(Integer... progress) {	  
	                 super.onProgressUpdate(progress);
	                
			    }
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
					try{
						// A non-null but empty response shows neither a result nor an alert.
						if( addphonesresult != null){ 
						 if(addphonesresult.length()>0){
							 renderresultdata(addphonesresult, "addPhonesToAddressBook");   
				           }
						 }else{  
							Utils.showAlert(ABPhonesList.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
					       }
					} catch (JSONException e) {
					  e.printStackTrace(); 
				     }
					
					setSupportProgressBarIndeterminateVisibility(false);
				}
				
				 public void renderresultdata(JSONObject jsonObject, String method) throws JSONException{
			      // The saved toast appears for every response reaching here; an error then adds
			      // an alert after it.
			      Utils.showToast(getString(R.string.saved), ABPhonesList.this);
			      
			       if (method.equals("addPhonesToAddressBook")){
			    	  
		               String error = "";
		               try { 
		            	  // A missing "error" key throws, is caught, and leaves error empty, which
		            	  // counts as success.
		            	  error =  jsonObject.get("error").toString();
		               } catch (JSONException e) {
		            	e.printStackTrace();
		               }  
		               
		               if(error.length() > 0){
		            	 Utils.showAlert(ABPhonesList.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
		               }else{
		            	 // "result" must be a JSONObject; only a non-empty one triggers the
		            	 // reload.
		            	 JSONObject  result = (JSONObject)jsonObject.get("result");
		            	 if(result.length() > 0){
		            		 Log.d("LOG:", "result: " + result);
		            		 startRequest();
		            	 }
		               }
			       }
				}
			}
			
		  //Удаляем номера 
			private class delphonesthread extends AsyncTask<Void, Integer, Void> {
				
				JSONObject delresult;
				ArrayList<Integer> removed;
				
				@Override
	            protected void onPreExecute() {
	                 super.onPreExecute();
	                 // Taken on the UI thread, so taps while the requests run change no position sent.
	                 removed = new ArrayList<Integer>(removelist);
	                 
		   			 SharedPreferences.Editor meditor = mSettings.edit();
		   			 //delete phone status
		   		     meditor.putString("deletenumbers", "1");  
		   		     meditor.commit();
		   		     
	        		setSupportProgressBarIndeterminateVisibility(true);   
	        		
			    }
				
				@Override
				protected Void doInBackground(Void... params) {
					
					if(removed.size() > 0){
						  // One request per selected phone, in selection order; delresult keeps
						  // the last response, or the first failed one, so a later success
						  // hides no failure.
						  for(int i = 0; i < removed.size(); i++) {
							 // Positions index phoneslist as it was loaded when the rows were
							 // selected; the String cast matches what parseAddressboksData stores
							 // under "id".
							 String abphonesid = (String) phoneslist.get(removed.get(i)).get("id");
							 JSONObject reply = null;
							 
						   try {
							reply = Request.delPhoneFromAddressBook(abid, abphonesid); 
						   } catch (ClientProtocolException e) {
								e.printStackTrace();
								} catch (JSONException e) {
								e.printStackTrace(); 
								} catch (IOException e) {
							     e.printStackTrace(); 
								}  
						   // Example: replies ok, error, ok keep ok at i=0, take error at i=1 and
						   // ignore i=2, leaving error. A thrown exception stores a null reply if
						   // the previous one was fine; once delresult is null nothing replaces
						   // it, and onPostExecute shows the alert.
						   if(i == 0 || (delresult != null && delresult.optString("error").length() == 0)){
							   delresult = reply;
						   }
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
					
					try{
						setSupportProgressBarIndeterminateVisibility(false);
						// A null or empty result shows the alert without reloading, and the action
						// mode stays open.
						if( delresult != null && delresult.length()>0){ 
							 renderresultdata(delresult, "delPhoneFromAddressBook");   
						 }else{  
							Utils.showAlert(ABPhonesList.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
					       }
					} catch (JSONException e) {
					  e.printStackTrace(); 
				     }
					
				}
				
				 public void renderresultdata(JSONObject jsonObject, String method) throws JSONException{
			      Log.d("LOG", "result: " + jsonObject);  
			      
			      TextView view = (TextView)findViewById(R.id.emptylist); 
			      
			      
			       if (method.equals("delPhoneFromAddressBook")){
			    	  
		               String error = "";
		               try { 
		            	  error =  jsonObject.get("error").toString();
		               } catch (JSONException e) {
		            	e.printStackTrace();
		               }  
					   
		               // Finishing the mode runs onDestroyActionMode, which clears removelist and
		               // repaints the visible rows.
		               if(amode != null) {
						   amode.finish(); 
		               }
		               
		               // The list is reloaded either way.
		               if(error.length() > 0){
		            	 Log.d("LOG", "error " +error);   
		            	 Utils.showAlert(ABPhonesList.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
		               } else {
		            	 Utils.showToast(getString(R.string.saved), ABPhonesList.this);
		               }        
		               
		               startRequest();
			       }
				}
			
			}
		  //Список телефонов в адресной книге
			private class GetPhonesinAddressbooksthread extends AsyncTask<Void, Integer, Void> {
				
				JSONObject booksresult;
				@Override
	            protected void onPreExecute() {
	                 super.onPreExecute();
	        		setSupportProgressBarIndeterminateVisibility(true);  
			    }
				
				@Override
				protected Void doInBackground(Void... params) {
					
					   try {
						 // Any caught exception leaves booksresult null, which onPostExecute
						 // reports with the connection alert.
						 booksresult = Request.getPhoneFromAddressBook(abid, "", "", "", ""); 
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
					try{
 
						setSupportProgressBarIndeterminateVisibility(false);
						if( booksresult != null && booksresult.length()>0){ 
							 renderresultdata(booksresult, "getPhoneFromAddressBook");
						 }else{  
							Utils.showAlert(ABPhonesList.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
					       }
					} catch (JSONException e) {
					  e.printStackTrace(); 
				     }
					
				}
				   
				
				
				//Выводим результат в таблицу 
				 public void renderresultdata(JSONObject jsonObject, String method) throws JSONException{
			      Log.d("LOG", "result: " + jsonObject);    
			 
			      TextView view = (TextView)findViewById(R.id.emptylist); 
			   
			       if (method.equals("getPhoneFromAddressBook")){
		               String error = "";
		               
		               try {
		            	  error =  jsonObject.get("error").toString();
		               } catch (JSONException e) {
		            	e.printStackTrace();
		               }
		               
		               if(error.length() > 0){
		            	   // The "No phone" error means an empty book: the empty label is shown
		            	   // instead of an alert.
		            	   if(error.equals("No phone")){
		            		   listview.setVisibility(ListView.GONE);
		            		   view.setVisibility(TextView.VISIBLE);   
		            	   }else{   
							 Utils.showAlert(ABPhonesList.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
		            	   } 
		               }else{      
		            	   // The list is made visible again in case an earlier load hid it;
		            	   // parseAddressboksData hides it again when every row is filtered out.
		            	   listview.setVisibility(ListView.VISIBLE);   
		            	   view.setVisibility(TextView.GONE);
		                JSONObject  result = (JSONObject)jsonObject.get("result");
		                 
		                parseAddressboksData(result);
		               }  
					}
				}
				
			}			
			
		}
