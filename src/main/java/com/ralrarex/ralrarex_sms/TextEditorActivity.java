/*
 * An Android screen for composing an SMS message body. The text is restored from and saved back to
 * shared preferences under "smstext", and a live status line shows the character and SMS-part
 * count. Toolbar buttons transliterate the text, insert an unsubscribe link, insert address-book
 * variables, and mark the text to be saved as a template. Three AsyncTasks fetch templates, fetch
 * variables and add a template; each funnels its JSON into renderresultdata on the UI thread. On
 * pre-Lollipop devices a support action mode acts as the title bar, and closing it, like the home
 * button, runs the same save-and-leave sequence.
 */
package com.ralrarex.ralrarex_sms;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.Request;
import Classes.Translit;
import Classes.Utils;

import Models.EditTextMonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextEditorActivity extends ActionBarActivity {

	 public static final String APP_PREFERENCES = "AtomParksettings";
	 /**
	  * Preferences file APP_PREFERENCES. It holds the draft ("smstext") and is read for
	  * "recipiants_type" and "address_book" to decide whether variables are offered.
	  */
	 SharedPreferences mSettings;
	 LinearLayout my_toolbar;
	 TextView stattext;
	 EditTextMonitor editor;
	 ImageView translitbtn;
	 ImageView varsbtn;
	 /**
	  * Set to true whenever the action mode is (re)started and false when the editor's context
	  * menu opens, so onDestroyActionMode can tell a user close from a mode replaced by text
	  * selection.
	  */
	 public boolean isclose= true;
	 /**
	  * Toggled by the template checkbox dialog; when true, leaving the screen saves the text as a
	  * new template unless an identical one already exists.
	  */
	 public boolean addintemplateischeked=false;
	 /**
	  * The live action mode, recorded in onPrepareActionMode and cleared in onDestroyActionMode;
	  * null means a new mode may be started.
	  */
	 public  ActionMode amode;
	 ImageView templatebtn;
	 ImageView unlinkbtn;
	 /**
	  * Template maps with keys "text", "filtr" (the name), "id", "date", "cat" and "count", filled
	  * by parseTemplatesData; templatenames holds the names in the same order.
	  */
	 ArrayList<Map> mytemplates;
	 ArrayList<String> templatenames;
	 static ConnectionDetector ConnectionDetector;
	 public GAutils GAutils;
	 /**
	  * Variable names from the selected address book, offered in the dialog built by
	  * onCreateDialog.
	  */
	 ArrayList<String> variables;

		@Override
		  protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
			supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		 	setContentView(R.layout.activity_text_editor);
		 	setSupportProgressBarIndeterminateVisibility(false);
		 	// variables and mytemplates are created before prepereInterface, because the variables
		 	// button handler and showstattext read them.
		 	variables = new ArrayList<String>();
		 	mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		 	ConnectionDetector = new ConnectionDetector(getApplicationContext());
		 	if(getResources().getBoolean(R.bool.portrait_only)){
		 	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 	   }
		 	getSupportActionBar().setTitle(getString(R.string.textsms));
		 	mytemplates = new ArrayList<Map>();
		 	// Must run before the saved draft is restored below, since it looks up the editor and
		 	// attaches the text watcher that refreshes the status line.
		 	prepereInterface();
		 	
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			getSupportActionBar().setIcon(R.drawable.mainico);
			
			getSupportActionBar().setTitle(getResources().getString(R.string.textsms));
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			  // Before Lollipop the action mode takes the title bar's place; afterTextChanged
			  // restarts it whenever it has been closed.
			  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				  startSupportActionMode(mCallback);
			  }
			  

			String textsms = mSettings.getString("smstext", "");
			if(textsms.length()>0){
				// setText fires the text watcher, so the status line and, before Lollipop, the
				// action mode are updated here as well.
				editor.setText(textsms);
		    }
			showstattext();
			
			startgetTemplateRequest();
			  
			  GAutils = new GAutils(this);
			  GAutils.setscreen("Набор текста");

		}
	    public void startgetTemplateRequest(){
	    	// Replaced with an empty list before each fetch, because parseTemplatesData appends to
	    	// it rather than replacing it.
	    	mytemplates = new ArrayList<Map>();
	    	if(Main.ConnectionDetector.isConnectingToInternet()){
	    		new GetTemplatesthread().execute();
	    	} else {
	    		 Utils.showAlert(this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
	    		}	
	    }
		public boolean onOptionsItemSelected(MenuItem item) 
		  {
		  switch(item.getItemId())
		    {
		    case android.R.id.home:

		    	
		    	 // The draft is saved trimmed before any leave path, so it is restored next time
		    	 // even if a template save is started instead of finishing.
		    	 SharedPreferences.Editor meditor = mSettings.edit();
				 meditor.putString("smstext", editor.getText().toString().trim());
				 meditor.commit();
				 InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
		    	if(addintemplateischeked){
		    		boolean intemplates = checkinTemplatetext(editor.getText().toString().trim());
		    		// When the template save goes ahead, the activity is not finished here;
		    		// renderresultdata finishes it after the server reports no error.
		    		if(!intemplates){
		    			saveNewTemplate();
		    		} else {
		    			finish();
		    		}
		    	} else {
		    		finish();
		    	}
	    		

	        return true; 
		    default:
		    	return super.onOptionsItemSelected(item);
		    }
		    
		  }

		 public void startAmode(){
			 isclose= true;
			 if(amode == null) {
					startSupportActionMode(mCallback);
				}
		 }
	    
		private ActionMode.Callback mCallback = new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				
				// Returning false reports that the menu was not changed. The callback is still
				// used to capture the mode and to re-arm isclose.
				mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>" +  getResources().getString(R.string.textsms) + "</font>"));
				amode = mode;
				isclose= true;
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			    // amode is non-null only for a mode this callback prepared, and it is nulled at
			    // the end, so the save and close logic runs once per mode.
			    if(amode != null){
					 SharedPreferences.Editor meditor = mSettings.edit();
					 meditor.putString("smstext", editor.getText().toString().trim());
					 meditor.commit();
			    	
			    	InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
					// When isclose is false, the mode was dismissed because the editor opened its
					// context menu. The draft is then saved but the screen stays open.
					if(isclose){
						if(addintemplateischeked){
				    		boolean intemplates = checkinTemplatetext(editor.getText().toString().trim());
				    		if(!intemplates){
				    			saveNewTemplate();
				    		} else {
				    			finish();
				    		}
				    	} else {
				    		finish();
				    	}
					} 

					   
					amode= null;
					}
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.main, menu );
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
				// Always returns false, even after the settings item opened the popup.
				boolean returnvalue = false;
				Log.d("LOG", "v " + item.getItemId());
				if(item.getItemId() == R.id.action_settings){
					showPopup(item.getItemId());
				}
			
				
				return returnvalue;
			}
		};

		public void showPopup(int itemid) {
			// The popup is anchored to the view whose id equals the menu item id, so the overflow
			// item's view must exist in the layout.
			View view = findViewById(itemid);
		
			PopupMenu popupMenu = new PopupMenu(getSupportActionBar().getThemedContext(),view );
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					 String curr_page = mSettings.getString("curr_page", "");
					switch(item.getItemId()) {
		           
		             // Leaves without the template save offered by the other leave paths; this
		             // path itself writes nothing to preferences.
		             case R.id.discard:
		            
		            	 InputMethodManager imm = (InputMethodManager) getSystemService(
		         				INPUT_METHOD_SERVICE);
		         			imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
		           
		    				finish();
		            	 
		             break;
		            
		             default:
		                 break;
		            }
					return true;
				}
			});

			popupMenu.getMenuInflater().inflate(R.menu.discard_in_drop_down_menu,
					popupMenu.getMenu());
			popupMenu.show();
		}
	  public void prepereInterface(){
		  stattext = (TextView) findViewById(R.id.stattext);
		  editor = (EditTextMonitor) findViewById(R.id.texteditor);
		  editor.requestFocus();
		  
		  InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
          // Before Honeycomb the keyboard is forced open with toggleSoftInput; later versions ask
          // for it implicitly on the focused editor.
          if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
              imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
          } else {
              imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
          }

	
		  editor.addTextChangedListener(new TextWatcher() {
		        
  
		        @Override
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
		        }
		

			    @Override
			    public void beforeTextChanged(CharSequence s, int start, 
			            int count, int after) {
		
			    }
		
			    @Override
			    public void afterTextChanged(Editable arg0) {
			    	showstattext();
			    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				    	// Re-opens the title action mode after it was closed, for example by text
				    	// selection, so the screen keeps its title and menu.
				    	if(amode == null) {
				    		isclose= true;
				    		startSupportActionMode(mCallback);
				    		
				    		Log.d("LOG", "try start actiommode");
				    }
			    	}
			    }
		
			});
		  
		  editor.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Opening the context menu replaces the action mode; clearing isclose stops
				// onDestroyActionMode from finishing the activity.
				isclose = false;
			}
		  });
		  my_toolbar = (LinearLayout) findViewById(R.id.my_toolbar);
		  translitbtn = (ImageView) findViewById(R.id.translitbtn);
		  varsbtn= (ImageView) findViewById(R.id.varsbtn);
		  templatebtn = (ImageView) findViewById(R.id.templatebtn);
		  unlinkbtn = (ImageView) findViewById(R.id.unlinkbtn);
		  
		 
		  translitbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				translittext();
				
			}
		});
		 
		  // The transliterate button is shown for Russian or Ukrainian locales; showstattext also
		  // reveals it whenever the text is judged Cyrillic.
		  String lang = Locale.getDefault().getLanguage();
		    if(lang.equals("ru") || lang.equals("uk")){
		    	  translitbtn.setVisibility(View.VISIBLE);
		    } else {
		    	translitbtn.setVisibility(View.GONE);
		    }
		    
		    Bundle bundle = getIntent().getExtras();
			String type = null;
			if (bundle != null) {
				type = bundle.getString("editortype");
				}
			// "single" hides the unsubscribe and variable buttons; any other editortype value
			// enables the unsubscribe link.
			if(type.equals("single")){
				unlinkbtn.setVisibility(View.GONE);
				varsbtn.setVisibility(View.GONE);
			} else {
				unlinkbtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						insertUnsubscribelink();
						
					}
				});
			
				String recipiants_type = mSettings.getString("recipiants_type", "");
				// Variables are offered only when the recipients come from an address book. They
				// are fetched only if the stored address book id parses to a positive integer.
				if(recipiants_type != null && recipiants_type.equals("addrbook")){
					varsbtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(variables.size()>0){
							// Shows the dialog with id 1, built by onCreateDialog from the current
							// variables list.
							showDialog(1);
							} else {
								Utils.showAlert(TextEditorActivity.this, getString(R.string.novariables), getString(R.string.selectedaddrbookhavnotvars));
							}
							
						}
					});
					String address_book = mSettings.getString("address_book", "");
					if(address_book != null && address_book.length()>0 && Integer.parseInt(address_book)>0){
						getABVars();
					} 
				} else {
					varsbtn.setVisibility(View.GONE);
				}
			}
			templatebtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showAddintemplatesDialog();
					
				}
			});
			stattext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showchoosetemplatelist();
				}
			});
	  }
		  
	  public void showstattext(){
		  // Builds the status line: an adjusted character count and the number of SMS parts, or a
		  // "choose template" prompt when the text is empty.
		  String text= editor.getText().toString();
		  int charcount = text.length();
		  int linescount = Utils.countLines(text);
		  // Line breaks are one fewer than lines. Example: if Utils.countLines reports 2 for
		  // "ab\ncd", linescount is 1 and the count becomes 5 + 2 - 1 = 6.
		  linescount = linescount-1;
		  
		  // each line break is counted as one extra character
		  charcount = charcount + (linescount * 2);
		  
		  if(linescount > 0){
			  charcount = charcount - linescount;
		  }
		  // With empty text the line becomes a bold link-coloured prompt when templates are
		  // loaded, and is hidden otherwise. Tapping it calls showchoosetemplatelist.
		  if(charcount==0){
			  if(mytemplates != null && mytemplates.size()>0){
				  stattext.setText(getResources().getString(R.string.chosetemplate)); 
				  stattext.setTypeface(null, Typeface.BOLD);
				  stattext.setTextColor(getResources().getColor(R.color.termlink));
			  } else {
				  stattext.setVisibility(View.GONE);  
			  }
		  } else {
		  
		  stattext.setTextColor(getResources().getColor(R.color.section_border));
		  stattext.setTypeface(null, Typeface.NORMAL);
		  stattext.setVisibility(View.VISIBLE);
		    // Single and multi-part limits: 160/153 characters, or 70/67 when Utils.iskirilic
		    // reports Cyrillic.
		    int totalsmscountinone = 160;
		    int secondsmscount = 153;
		    if(Utils.iskirilic(text)){
		    	totalsmscountinone = 70;
		    	secondsmscount = 67;
		    	translitbtn.setVisibility(View.VISIBLE);
		    }
		  double totalsmscount = Math.ceil(Float.valueOf(charcount) / Float.valueOf(totalsmscountinone));
		  Log.d("LOG", "totalsmscount "  + (int) Math.round(totalsmscount));
		  // The per-part limit is switched only once more than one part is needed. Examples: 310
		  // Latin characters give ceil(310/160)=2, then ceil(310/153)=3; 140 Cyrillic characters
		  // give ceil(140/70)=2, then ceil(140/67)=3.
		  if((int) Math.round(totalsmscount) >=2){
			  totalsmscount = Math.ceil(Float.valueOf(charcount) / Float.valueOf(secondsmscount));
		  } 
		  String stat = charcount + " "  + getResources().getString(R.string.chars) + " (" + (int) Math.round(totalsmscount) + " SMS)";
		  stattext.setText(stat);
		  }
	  }
	  public void translittext(){
		  String text= editor.getText().toString();
		  // Empty input is skipped, and an empty transliteration result leaves the text unchanged.
		  if(text.length()>0){
			    String text2 = Translit.toTranslit(text);
			    if(text2.length()>0){
			    	editor.setText(text2);
			    }
			  }
	  }
	  public void insertUnsubscribelink(){
		  String text= editor.getText().toString();
		  String link = "http://optout.example/XXXXX";
		  // Appended only once: if the link already appears anywhere in the text, repeated taps
		  // change nothing.
		  if(!text.contains(link)){
		  if(text.length()>0){
			  text = text + " ";
			  }
		  text = text + getResources().getString(R.string.unsubscr) + " - " + link;
		  
		  editor.setText(text);
		  }
	  }
	  
	  @Override
		public Dialog onCreateDialog(int id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 // The item list is taken from variables when the dialog is first created; Activity's
			 // managed dialogs reuse that instance on later showDialog calls.
			 CharSequence[] charSequenceItems = variables.toArray(new CharSequence[variables.size()]);
			builder.setTitle(getString(R.string.variables)).setItems(
					charSequenceItems,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String var = variables.get(which);
							if(var !=null && var.length()>0){
								String text= editor.getText().toString();
								if(text.length()>0){
									text = text + " ";
								}
								// The chosen name is wrapped in percent signs and appended after a
								// space. Example: "Hello" with variable city becomes "Hello
								// %city%".
								text = text + "%" + var + "%";
								editor.setText(text);
							}
							
						}
					});
			return builder.create();
			
			}
	
	 /**
	  * Exact comparison of trimmed text against each template's trimmed "text". An empty template
	  * list returns false.
	  */
	 public boolean checkinTemplatetext(String text){
 		Boolean intemplates = false; 
 		Log.d("LOG", "mytemplates check " + mytemplates);
 		for(int j=0; j < mytemplates.size();j++){
 			Map tp = new HashMap();
 			tp=mytemplates.get(j);
 			Log.d("LOG", "ab " + tp);
			final String templatetext = tp.get("text").toString().trim();

			if(templatetext.equals(text)){
				intemplates = true;
				break;
			}
		}
 		return intemplates;
 	}

	 public void showAddintemplatesDialog() {

	   	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			boolean ischeked = false; 
			boolean intemplates = checkinTemplatetext(editor.getText().toString().trim());
			String dialogitem= getString(R.string.addtotemplate);;
			// If the text already matches a template, the single checkbox is shown checked with
			// the "in template" label. Clicking it re-checks it instead of toggling the flag.
			if(intemplates){
				Log.d("LOG", "intemplates true");
				ischeked = true;
				dialogitem= getString(R.string.intemplate);;
			} else {
		    	if(addintemplateischeked){
		    		ischeked =true;
				}
			}
			final boolean localintemplates = intemplates;
			boolean[] ischeckedstates = new boolean[] { ischeked };
			 CharSequence[] charSequenceItems = new CharSequence[] {dialogitem};
			builder.setTitle(getString(R.string.mytemplates)).setMultiChoiceItems(
					charSequenceItems, ischeckedstates,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog,
								int indexSelected, boolean isChecked) {
							
							if(localintemplates){
								AlertDialog d = (AlertDialog)dialog;
				                ListView lv = d.getListView();
				                lv.setItemChecked(0, true);
							} else {
								if(isChecked){
									addintemplateischeked = true;
								} else {
									 addintemplateischeked = false;
								}
							}
							// Any click on the checkbox closes the dialog, so each open allows one
							// toggle.
							dialog.dismiss();
							
						}
					}).setPositiveButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			// Create the AlertDialog
			AlertDialog dialog = builder.create();
			dialog.show();
			

		}
	  
	  public void getABVars(){
		  // Uses this activity's own ConnectionDetector, whereas the template calls check
		  // Main.ConnectionDetector.
		  if (ConnectionDetector.isConnectingToInternet()) {
		  new getvarsthread().execute();
		} else {
				Utils.showAlert(
						this,
						"",
						getResources().getString(
								R.string.nointernetconnection));
		}
	  }
	  public void renderresultdata(JSONObject result, String requestname) throws JSONException{
			// If the response has no "error" key, the JSONException is caught and error stays
			// empty, which every branch below treats as success.
			String error = "";
			try {
				error = result.get("error").toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(requestname.equals("getaddressbookvars")){
			if (error.length() > 0) {
				Utils.showAlert(this,  getResources().getString(R.string.confirmcodenotgen), getResources().getString(R.string.Pleasetryagainlater));
				
			} else {
				JSONArray result_sms = null;
				try{
					result_sms = (JSONArray) result.get("data");
				} catch(Exception excep){
					
				}
			 if(result_sms != null){
		
		    	 parsevariables(result_sms);
		     
			 }
				
			}
			} else if(requestname.equals("getsmstemplateslist")){
				if (error.length() == 0) {
					JSONArray result_sms = null;
					// Templates arrive under "result", unlike variables, which arrive under
					// "data". An empty array leaves mytemplates empty.
					result_sms = (JSONArray) result.get("result");
					if(result_sms.length()>0){	
				    	 parseTemplatesData(result_sms);
						}
				
				}
				
			} else if(requestname.equals("addtemplate")){
				if (error.length() == 0) {
					// The one place the add-template path finishes the screen; a reported error
					// leaves the user in the editor.
					finish();
				
				}
				
			}
	  }
public void parsevariables(JSONArray  result) throws JSONException{
	
	// Replaced on each call. Only values under the key "name" become variables, in array order; an
	// element that fails to parse is logged and skipped.
	variables = new ArrayList<String>();
	  for(int i =0; i < result.length(); i++) {
		  Map<String,String> al = new HashMap<String, String>();
	  try {
          JSONObject jo = (JSONObject)result.get(i);

          Iterator<String> iter = jo.keys();
          while(iter.hasNext()){
        	  String currentKey = iter.next();
              
              al.put(currentKey,jo.getString(currentKey));
              if(currentKey.equals("name")){
            	  variables.add(jo.getString(currentKey));
              }
          }
          
      } catch (JSONException e) {
          Log.e("JSON", e.getLocalizedMessage());
      }
	  
}
	  
}
	
public void parseTemplatesData(JSONArray  result) throws JSONException{
	
	
	  for(int i =0; i < result.length(); i++) {
		  

          JSONObject jObject = (JSONObject) result.get(i);	
        
          String date = jObject.getString("date");
          String id = jObject.getString("id");
          String text = jObject.getString("text");
          // The server's "name" is stored as "filtr". showTemplatessDialog and
          // getcounttemplatesybytitle read the name back from that key.
          String title = jObject.getString("name");

          Map<String,String> al = new HashMap<String, String>();
          al.put("cat", "");
          al.put("text",text);
          al.put("filtr",title);
          al.put("id",id);
          al.put("date",date);
          al.put("count", text.length()+"");
          mytemplates.add(al);
         
	  }
  if(mytemplates.size()>0){
	  // Rebuilt in mytemplates order so a dialog index maps straight to mytemplates.get(index).
	  templatenames = new ArrayList<String> ();
	  
	  for(int j=0; j < mytemplates.size();j++){
			Map tp = new HashMap();
			tp=mytemplates.get(j);
			final String name = (String) tp.get("filtr");
			templatenames.add(name);
		}
	  

  } 
  // Shows the prompt directly, because the text watcher may have run before templates finished
  // loading and hidden the status line.
  if(editor.getText().toString().length()==0){
	  stattext.setVisibility(View.VISIBLE);
	  stattext.setTextColor(getResources().getColor(R.color.termlink));
	  stattext.setTypeface(null, Typeface.BOLD);
	  stattext.setText(getString(R.string.chosetemplate)); 
  }
}

public void showchoosetemplatelist(){
	
	// Only offered while the editor is empty, so choosing a template never overwrites typed text.
	if(editor.getText().toString().length()==0 && mytemplates.size()>0){
		showTemplatessDialog();
	}
}
public void showTemplatessDialog() {

  	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
  			 CharSequence[] charSequenceItems = templatenames.toArray(new CharSequence[templatenames.size()]);
  			builder.setTitle(getString(R.string.chosetemplate));
  			builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int item) {
  					
  					Map ab = new HashMap();
  					ab=mytemplates.get(item);
  					String text = (String) ab.get("text");	
  					// setText fires the watcher, which recounts the status line for the inserted
  					// template.
  					editor.setText(text);
  					dialog.dismiss();
  				}
  			});
  			
  		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
  		    public void onClick(DialogInterface dialog, int which) {
  		        dialog.dismiss();
  		    }
  		});
  		builder.create();
		 builder.show();
}

public void saveNewTemplate(){
	 String text= editor.getText().toString();
  	if(Main.ConnectionDetector.isConnectingToInternet()){
		// The text is read again inside the task, trimmed; the local text above plays no part in
		// the request.
		new addTemplatesthread().execute();
	} else {
		Utils.showAlert(this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
	}
	
}
/**
 * Counts template names that contain ntitle, ignoring case. The background task uses it to number
 * titles created on the same day.
 */
public int getcounttemplatesybytitle(String ntitle){
	int tcount = 0;
	for(int j=0; j < mytemplates.size();j++){
		Map tp = new HashMap();
		tp=mytemplates.get(j);
		final String name = (String) tp.get("filtr");
		if(name.toLowerCase().contains(ntitle.toLowerCase())){
			tcount = tcount + 1;
		}
	}

	return tcount;
	
 }
private class addTemplatesthread extends
AsyncTask<Void, Integer, Void> {
JSONObject templatresult;

@Override
protected void onPreExecute() {
  super.onPreExecute();
  setSupportProgressBarIndeterminateVisibility(true);
}

@Override
protected Void doInBackground(Void... params) {
	String text= editor.getText().toString().trim();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	String currentDateandTime = sdf.format(new Date());
	// Title is "SMS template " plus a yyyy-MM-dd date. If two existing names contain it, tcount
	// becomes 3 and the title gets " (3)".
	String title = "SMS template " + currentDateandTime;
	int tcount = 0;
	if(mytemplates != null && mytemplates.size()>0){
		tcount = getcounttemplatesybytitle(title);
	}
	Log.d("LOG", "title " + title + " tcount " + tcount);
	if(tcount>0){
		tcount = tcount+1;
		title = title + " ("+tcount+")";
	}
	
	try {
		// Any network or parse failure leaves templatresult null, and onPostExecute then shows the
		// connection alert.
		templatresult = Request.addtemplate(title, text);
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

	try {
		setSupportProgressBarIndeterminateVisibility(false);
		// A null or empty JSON object is treated as a connection failure; anything else is handed
		// to renderresultdata under "addtemplate".
		if (templatresult != null && templatresult.length() > 0) {
			
			renderresultdata(templatresult, "addtemplate");
		} else {

	Utils.showAlert(TextEditorActivity.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection) );
						
		}
	} catch (JSONException e) {
		e.printStackTrace();
	}

}
}
	private class GetTemplatesthread extends
	AsyncTask<Void, Integer, Void> {
	JSONObject templatresult;

	@Override
	protected void onPreExecute() {
	  super.onPreExecute();
	  setSupportProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected Void doInBackground(Void... params) {

		try {
			// Runs off the UI thread; only the returned JSON object is kept for onPostExecute.
			templatresult = Request.getsmstemplateslist();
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

		try {
			setSupportProgressBarIndeterminateVisibility(false);
			if (templatresult != null && templatresult.length() > 0) {
				
				// Parsing and the status-line prompt happen here on the UI thread via
				// renderresultdata.
				renderresultdata(templatresult, "getsmstemplateslist");
			} else {

		Utils.showAlert(TextEditorActivity.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection) );
							
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}

		  private class getvarsthread extends
			AsyncTask<Void, Integer, Void> {
		 JSONObject varsresult;

			@Override
			protected void onPreExecute() {
			  super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				String address_book = mSettings.getString("address_book", "");
				// Repeats the positive-id check from prepereInterface. If it fails, varsresult
				// stays null and onPostExecute shows the connection alert.
				if(address_book != null && address_book.length()>0 && Integer.parseInt(address_book)>0){
					try {
						varsresult = Request.getaddressbookvars(address_book);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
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
			
				// Unlike the template tasks, this one never toggles the title-bar progress
				// indicator.
				if (varsresult != null && varsresult.length() > 0) {
					try {
						  renderresultdata(varsresult, "getaddressbookvars");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {

					Utils.showAlert(TextEditorActivity.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection) );
										
				}

			}
		}

}
