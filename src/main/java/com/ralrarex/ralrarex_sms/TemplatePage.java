/*
 * Shows one SMS template, passed in as the "HashMapTemplate" extra, with its title, date, text and
 * a character and SMS count. Tapping the text or the pencil opens TemplateTextEditor. When the
 * editor returns, setTextfromEditor takes the new text from the "template_text" preference and,
 * for a template of more than three entries, sends it to the server through editTemplatesthread.
 * The action-bar popup renames the template through the same task or deletes it through
 * deltemplatethread. Both tasks report to renderresultdata, which sets the "templatechanged"
 * preference on success. A map of exactly three entries is treated as a congratulation template,
 * with no menu, date row or pencil.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Request;
import Classes.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatePage extends ActionBarActivity {

	/**
	 * Preferences file that this screen reads "template_text" from and writes "smstext",
	 * "curr_page" and "templatechanged" into.
	 */
	SharedPreferences mSettingsmain;
	public static final String APP_PREFERENCES2 = "AtomParksettings";
	
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	protected static final int VIEW_TEXT_EDITOR = 10;
	public GAutils GAutils;
	TextView statistic;
	public String template_text;
	TextView template_textview;
	/**
	 * Keys read here are "filtr", "cat", "text", "date" and "id". Its size also selects the
	 * congratulation layout (exactly 3) or the editable layout (more than 3).
	 */
	Map<String, String> template;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_template_page);
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mainico);
		
		mSettingsmain = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);
		
		template = new HashMap<String, String>();
		Bundle extras = getIntent().getExtras(); 
		// With no extras, or a null or empty map, the activity finishes. The return stops the rest
		// of onCreate from using the missing map.
		if (extras != null){
			@SuppressWarnings("unchecked")
			Map<String, String> titem = (Map<String, String>) extras.getSerializable("HashMapTemplate");
			template = titem;
			Log.i("LOG", "item " + titem);
			if (template == null || template.size() == 0){
				this.finish();
				return;
			}
		} else {
			this.finish();
			return;
		}
		
		// A three-entry map gets a title built from "filtr" and "cat". Any other size uses "filtr"
		// alone as the title.
		if (template.size() == 3){ // кол-во элементов в массиве
			setCongratilationtitle();
		} else {
			getSupportActionBar().setTitle(template.get("filtr"));
		}
		
		GAutils = new GAutils(this);
		GAutils.setscreen("Экран просмотра шаблона");
		
		prepereInterface();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The settings menu, which holds rename and delete, is only inflated for maps with more
		// than three entries. Congratulation templates therefore get no menu.
		if (template != null && template.size() > 3){
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.main, menu);
		}
		
		
		return true;
	}

	
	/**
	 * An empty "filtr" or the literal "NULL" falls back to the general label. For example, "" with
	 * cat "X" becomes "Общие на X".
	 */
	public void setCongratilationtitle(){
    	String filrt = template.get("filtr");
		if (filrt.length() == 0 || filrt.equals("NULL")){
			filrt = "Общие";
		}
		String cat = template.get("cat");
		getSupportActionBar().setTitle(filrt + " на " + cat);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()){
        case android.R.id.home:
            // app icon in action bar clicked; goto parent activity.
            this.finish();
            handled = true;
        break;
        // Opens the popup anchored to this item's action-bar view, then still lets the superclass
        // produce the return value.
        case R.id.action_settings:
            showPopup(R.id.action_settings);
            handled = super.onOptionsItemSelected(item);
        break;
        default:
        	handled = super.onOptionsItemSelected(item);
        break;
		}
		return handled;
	}
	
	/**
	 * Anchors a PopupMenu to the view found by resourceId and uses the action bar's themed
	 * context. Only the rename and delete items trigger an action, but every click returns true.
	 */
	public void showPopup(int resourceId) {
	    // Get reference to the view of Button
	    final View vButton = findViewById(resourceId);
	    // Creating a popup menu
	    PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), vButton);
	    // Setting menu item click listener for the popup menu
	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        public boolean onMenuItemClick(MenuItem item) {
	            switch (item.getItemId()){
					case R.id.changetitle:
						showChangetitleForm();
					break;
					case R.id.deltemplate:
						deletemytemplate();
					break;
	            }
	            return true;
	        }
	    });
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(R.menu.drop_down_templatepage, popup.getMenu());
	    // Showing the popup menu
	    popup.show();
	}
	
	
	/**
	 * Finds the views and fills them from the map. The pencil and the text both open the editor
	 * with the text shown now. Each turns the spinner on, and onActivityResult turns it off.
	 */
	public void prepereInterface(){
		template_textview = (TextView)findViewById(R.id.template_text);
		LinearLayout addedtimerow = (LinearLayout)findViewById(R.id.addedtimerow);
		TextView datestring = (TextView)findViewById(R.id.datestring);
		ImageView pencil = (ImageView)findViewById(R.id.imageView1);
		statistic = (TextView)findViewById(R.id.statistic);
		
		
		String ttext = template.get("text");
		
		// Congratulation templates hide the date row and the pencil, so only tapping the text
		// opens the editor.
		if (template.size() == 3){
			addedtimerow.setVisibility(TextView.GONE);
			pencil.setVisibility(TextView.GONE);
		}  else {
			String date = template.get("date");
			
			// A missing or empty date leaves the date view as set in the layout.
			if (date != null && date.length() > 0){
				date = getCorrectDate(date);
				datestring.setText(date);
			}
		}
		
		template_textview.setText(ttext);
		
		// подсчитаем количество отправляемых собщений из данного шаблона
		String stat = getStatistic(ttext);
		statistic.setText(stat);
		
		
		// делаем кликабельной кнопку редактирования
		pencil.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Reads the displayed text rather than the map's "text", so edits already applied
				// are passed back into the editor.
				template_text = template_textview.getText().toString();
				
				Intent intent = new Intent(TemplatePage.this, TemplateTextEditor.class);
				Bundle bundle = new Bundle();
				bundle.putString("template_text", template_text );
				intent.putExtras(bundle);
				Log.d("LOG", "template_text" + template_text);
				setSupportProgressBarIndeterminateVisibility(true);
				startActivityForResult(intent, VIEW_TEXT_EDITOR);
			}
			
		});

		// делаем кликабельной строчку с текстом
				template_textview.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						
						template_text = template_textview.getText().toString();
						
						Intent intent = new Intent(TemplatePage.this, TemplateTextEditor.class);
						Bundle bundle = new Bundle();
						bundle.putString("template_text", template_text );
						intent.putExtras(bundle);
						
						
						setSupportProgressBarIndeterminateVisibility(true);
						startActivityForResult(intent, VIEW_TEXT_EDITOR);
					}
					
				});
		
	}
	
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss", reformats it as "dd.MM.yyyy HH:mm" (dropping seconds), then
	 * adds the device's current UTC offset in whole hours. If the first parse fails, strDate stays
	 * null and the input string is returned unchanged.
	 */
	public String getCorrectDate(String origndate){
		SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		String strDate = null;
		TimeZone mTimeZone = TimeZone.getDefault();
		// The offset is taken for the present moment, not for the parsed time. For example, +3h
		// gives 10800000 ms, which becomes 180 minutes.
		int minoffset = mTimeZone.getOffset(new Date().getTime());
		minoffset = minoffset/1000/60;
		try {
			date = inputformat.parse(origndate);
			SimpleDateFormat outupformat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			strDate = outupformat.format(date);
			Date ndate = outupformat.parse(strDate);
		
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(ndate);
			// Integer division keeps whole hours only. For example, 180 minutes gives 3 hours and
			// "10:15:30" becomes "13:15", while a 330-minute offset adds just 5 hours.
			int minutes = minoffset/60;
			calendar.add(Calendar.HOUR, minutes);
			Log.d("LOG", "newdate " + calendar.getTime().toGMTString() );
			strDate = outupformat.format(calendar.getTime());
			
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (strDate == null){
			strDate = origndate;
		}
		return strDate;
	}
	
	
	
	/**
	 * Builds the "N chars (M SMS)" label. The character count is the string length plus one per
	 * line break, where breaks are one less than Utils.countLines. For example, 100 characters
	 * over 3 lines gives 102.
	 */
	public String getStatistic(String text){
		int linebreaks = Utils.countLines(text);
		linebreaks = linebreaks -1;
		int charscount = text.length() + linebreaks *2;
		if (linebreaks > 0){
			charscount = charscount - linebreaks;
		}
		
		double totalsmscount = 0;
		
		
		// Single-message and per-part limits are 160 and 153, or 70 and 67 when Utils.iskirilic
		// reports Cyrillic text.
		int totalsmscountinone = 160;
		int secondsmscount = 153;
		
		if (Utils.iskirilic(text)){
			totalsmscountinone = 70;
			secondsmscount = 67;
		}
		int stringlength = charscount;
		
		
		
		
		
		// First assumes a single message. When that gives 2 or more, it recounts with the smaller
		// per-part size. For example, 140 Cyrillic characters give ceil(140/70)=2, then
		// ceil(140/67)=3. Empty text gives "(0 SMS)".
		totalsmscount = Math.ceil(Float.valueOf(stringlength) / Float.valueOf(totalsmscountinone));
		Log.d("LOG", "totalsmscount " + (int) Math.round(totalsmscount));
		if ( (int) Math.round(totalsmscount) >= 2){
			totalsmscount =  Math.ceil(Float.valueOf(stringlength) / Float.valueOf(secondsmscount));
		}
		
		String stat = charscount + " " + getResources().getString(R.string.chars) + " (" + (int) Math.round(totalsmscount) + " SMS)";
		return stat;
		
	}
	
	
	/**
	 * Uses the displayed text, which may have been edited, as the new campaign text. It commits
	 * "smstext" and resets "curr_page" to "0" before starting Main, then closes this screen.
	 */
	public void createsmscampainbyTemplate(){
		setSupportProgressBarIndeterminateVisibility(true);
		String templatetext = template.get("text");
		String translittext = template_textview.getText().toString();
		
		//создаем кампанию с текстом который не передается в форму
		final Editor editor = mSettingsmain.edit();		
		editor.putString("smstext", translittext);
		editor.putString("curr_page", "0");
		editor.commit();
		
		Intent intent = new Intent(TemplatePage.this, Main.class );
		startActivity(intent);
		
		TemplatePage.this.finish();
	}
	
	/**
	 * Has the single View parameter that Android's android:onClick attribute requires, and only
	 * forwards to createsmscampainbyTemplate.
	 */
	public void selecttemplate(View v){
		createsmscampainbyTemplate();
	}
	
	
	/**
	 * The result code and the returned Intent are ignored. Any return from the editor, even a
	 * cancelled one, reloads text from preferences. The spinner is cleared for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		 Log.d("LOG:", "requestCode "+ requestCode);
	    if(requestCode == VIEW_TEXT_EDITOR )
	    {
	        setTextfromEditor();
	    }
	    
	    setSupportProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * Takes the edited text from the "template_text" preference rather than from the result
	 * Intent. An empty value hides the statistic line and its border and keeps the current text.
	 */
	public void setTextfromEditor(){
		LinearLayout statisticborder = (LinearLayout) findViewById(R.id.statisticborder);
		String textsms = mSettingsmain.getString("template_text", "");
		if (textsms.length() > 0){
			template_textview.setText(textsms);
			String stat = getStatistic(textsms);
			statistic.setText(stat);
			statistic.setVisibility(statistic.VISIBLE);
			statisticborder.setVisibility(statisticborder.VISIBLE);
			
			//обновляем текст на сервере
			editTemplatesthread etthread =  new editTemplatesthread();
			// A congratulation template (three entries) has no id on the server: only its shown text changes.
			if (template.size() > 3)
				etthread.execute();

		} else {
			statistic.setText("");
			statistic.setVisibility(statistic.GONE);
			statisticborder.setVisibility(statisticborder.GONE);
		}
	}
	
	/**
	 * Shows a confirmation dialog that cannot be dismissed with Back. OK starts the delete task
	 * only when Main.ConnectionDetector reports a connection, otherwise it shows a no-network
	 * alert.
	 */
	public void deletemytemplate(){

		AlertDialog ad = new AlertDialog.Builder(this).create();  
		ad.setCancelable(false); // This blocks the 'BACK' button  
		ad.setTitle(getString(R.string.deletetemplate));
		ad.setMessage(getString(R.string.confirmdelatemplate));
		ad.setButton("OK", new DialogInterface.OnClickListener() {  
		@Override  
		public void onClick(DialogInterface dialog, int which) {  
			
			if (Main.ConnectionDetector.isConnectingToInternet()){
				new deltemplatethread().execute();
			} else {
				Utils.showAlert(TemplatePage.this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
			}
			dialog.dismiss();  

		}});

		ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
		@Override  
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();                      
		}}); 

		ad.show();  
	}
	
	/**
	 * Deletes the template by its "id" on a background thread. Any caught exception leaves
	 * deltemplatesresult null, and onPostExecute reports that as a connection error, the same as
	 * an empty JSON object.
	 */
	public class deltemplatethread extends AsyncTask<Void, Integer, Void> {

		JSONObject deltemplatesresult;
        
		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			
			setSupportProgressBarIndeterminateVisibility(true);
        }


        @Override
        protected Void doInBackground(Void... arg0) {
        	
        	String id = template.get("id");
        	
        	Log.d("LOG", "deleting id " + id);
        	
        	
			try {
				deltemplatesresult = Request.deletetemplate(id);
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
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
    		try {
    			setSupportProgressBarIndeterminateVisibility(false);
    			if(deltemplatesresult != null &&  deltemplatesresult.length() > 0 ){
					renderresultdata(deltemplatesresult, "deltemplates");
				}else {
					Utils.showAlert(TemplatePage.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

    }
	
	/**
	 * Reads "error" as a string, and a missing key leaves it empty, which counts as success. Any
	 * non-empty error shows the same connection alert for both methods. On success, both methods
	 * set "templatechanged" to "1". An edit then shows a toast, while a delete closes the screen.
	 * Any other method string does nothing.
	 */
	public void renderresultdata(JSONObject jsonObject, String method) throws JSONException{
		
		String error = "";
		try {
			error = jsonObject.get("error").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (method.equals("edittemplate")){
			if (error.length() > 0){
				Log.d("LOG", "error: " + error);
				Utils.showAlert(TemplatePage.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
			} else {
				//устанавливаем флаг для того чтоб перезагрузить шаблоны
				final Editor Meditor = mSettingsmain.edit();		
				Meditor.putString("templatechanged", "1");
				Meditor.commit();
				Utils.showToast(getString(R.string.saved), TemplatePage.this);
			}
		} else if (method.equals("deltemplates")){
			if (error.length() > 0){
				Log.d("LOG", "error: " + error);
				Utils.showAlert(TemplatePage.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
			} else {
				//устанавливаем флаг для того чтоб перезагрузить шаблоны
				final Editor Meditor = mSettingsmain.edit();		
				Meditor.putString("templatechanged", "1");
				Meditor.commit();
				this.finish();
			}
		}
	}
	
	/**
	 * Sends the template's "id", its "filtr" as the name, and the displayed text. A rename
	 * therefore also resends the current text, and a text edit resends the current name. Failure
	 * handling follows the delete task: a null or empty result shows the connection alert.
	 */
	private class editTemplatesthread extends AsyncTask<Void, Integer, Void> {

		JSONObject templatresult;
        
		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			
			setSupportProgressBarIndeterminateVisibility(true);
        }


        @Override
        protected Void doInBackground(Void... arg0) {
        	try {
        	
        	String text = template_textview.getText().toString();
        	String name = template.get("filtr");
        	String id = template.get("id");
        	
        	Log.d("LOG", "edittemplate id: " + id + " name " + name + " text " + text);
        	
        	templatresult = Request.edittemplate(id, name, text);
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
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
    		try {
    			setSupportProgressBarIndeterminateVisibility(false);
    			if(templatresult != null &&  templatresult.length() > 0 ){
					renderresultdata(templatresult, "edittemplate");
				}else {
					Utils.showAlert(TemplatePage.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

    }
	
	/**
	 * Builds a dialog around a single-line EditText prefilled with the current "filtr". The soft
	 * keyboard is forced open after show(), and both buttons hide it again before dismissing.
	 */
	public void showChangetitleForm(){
		AlertDialog ad = new AlertDialog.Builder(this).create();   

		ad.setTitle(getResources().getString(R.string.titleoftemplate));

		
		final LinearLayout layout = new LinearLayout(this);
		// Set parameters for the view:
		android.widget.LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
		         LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(parms);
		layout.setGravity(Gravity.CLIP_VERTICAL);
		layout.setPadding(2, 2, 2, 2);

		// Add the EditText box to the view
		final EditText et = new EditText(this);
		et.setText(template.get("filtr"));
		layout.addView( et, 
		       new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ));
		et.requestFocus();
		
		et.setHint(getString(R.string.passwordplaceholder));
		et.setMaxLines(1);
		// Associate the view with the Alert Dialog
		
		
		ad.setView(layout);
		ad.setButton("OK", new DialogInterface.OnClickListener() {  
		@Override  
		public void onClick(DialogInterface dialog, int which) {  
			String title = et.getText().toString().trim();
			// A blank or whitespace-only title is ignored. A non-blank one updates the map first,
			// so the action bar and editTemplatesthread both use the new name.
			if (title.length() > 0){
				template.put("filtr", title);
				getSupportActionBar().setTitle(template.get("filtr"));
				editTemplatesthread etthread = new editTemplatesthread();
				etthread.execute();
			}
			
			
			//скрываем клавиатуру
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			dialog.dismiss();  

		}});

		ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
		@Override  
			public void onClick(DialogInterface dialog, int which) { 
				
				//скрываем клавиатуру
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				
				dialog.dismiss();                      
		}}); 

		ad.show();  
		
		//показываем клавиатуру
		et.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	
	
}
