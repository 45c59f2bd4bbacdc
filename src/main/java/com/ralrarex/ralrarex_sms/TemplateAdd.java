/*
 * Lets the user compose a new message template and send it to the server. Tapping the text area or
 * the edit icon opens TemplateTextEditor for a result. On return, the edited text is read back
 * from the shared preferences key "template_text", not from the result intent, and is shown with a
 * character and SMS count. savetemplate checks both fields and network access, then starts
 * addTemplatesthread, which calls Request.addtemplate off the UI thread and passes the reply to
 * renderresultdata. A reply without an error sets the "templatechanged" preference to "1" and
 * closes the screen.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Request;
import Classes.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateAdd extends ActionBarActivity {

	TextView statistic,template_textview;
	EditText templatetitle;
	Map<String, String> template;
	/**
	 * Preferences file that carries the edited template text back from the editor and receives the
	 * templatechanged flag.
	 */
	public static final String APP_PREFERENCES2 = "AtomParksettings";
	SharedPreferences mSettingsmain;	
    public String template_text;
	/**
	 * Request code for the editor launch; onActivityResult reloads the text only when this code
	 * comes back.
	 */
	protected static final int VIEW_TEXT_EDITOR = 10;
	LinearLayout statisticborder;
	public GAutils GAutils;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The progress window feature must be requested before setContentView or the call throws.
        // The spinner then stays hidden until an editor launch or a save shows it.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_template_add);
        setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.mainico);
        getSupportActionBar().setTitle(getString(R.string.newtemplate));
        mSettingsmain = getSharedPreferences(APP_PREFERENCES2, Context.MODE_PRIVATE);
        GAutils = new GAutils(this);
        GAutils.setscreen("\u042d\u043a\u0440\u0430\u043d \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u0448\u0430\u0431\u043b\u043e\u043d\u0430");
		prepereInterface();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// Hides the keyboard that prepereInterface opened for the title field before the
				// screen closes.
				if (templatetitle != null){
			        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(templatetitle.getWindowToken(), 0);
				}
		        finish();
				ret = true;
				
				break;
		default:
		ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
    public void prepereInterface() {
    	statisticborder = (LinearLayout)findViewById(R.id.statisticborder);
    	templatetitle = (EditText)findViewById(R.id.templatetitle);
    	 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Before Honeycomb the keyboard is toggled with SHOW_FORCED; later versions ask for it on
    	// the title field with SHOW_IMPLICIT.
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                  imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                  imm.showSoftInput(templatetitle, InputMethodManager.SHOW_IMPLICIT);
            }
		
    	template_textview = (TextView)findViewById(R.id.template_text);
    	
        ImageView editdescrimage = (ImageView)findViewById(R.id.editdescrimage);
    	statistic = (TextView)findViewById(R.id.statistic);
    	
      
    	// The icon and the text view both start the editor the same way: the current text goes in
    	// as the "template_text" extra, and the spinner stays on until onActivityResult hides it.
    	editdescrimage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				    template_text = template_textview.getText().toString();	
	
	            	Intent intent = new Intent(TemplateAdd.this, TemplateTextEditor.class);
			  		Bundle extras = new Bundle();
			  		extras.putString("template_text", template_text);
			  		intent.putExtras(extras);
   	                setSupportProgressBarIndeterminateVisibility(true);   

			  		startActivityForResult(intent, VIEW_TEXT_EDITOR);
				
				
			}
    	});
    	
    	template_textview.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
	
				    template_text = template_textview.getText().toString();	
	
	            	Intent intent = new Intent(TemplateAdd.this, TemplateTextEditor.class);
	        	
			  		Bundle extras = new Bundle();
			  		extras.putString("template_text", template_text);
			  		intent.putExtras(extras);
   	                setSupportProgressBarIndeterminateVisibility(true);   

			  		startActivityForResult(intent, VIEW_TEXT_EDITOR);
				
			}
    		
    	});
    		
    }
    
    

@Override  
public void onActivityResult(int requestCode, int resultCode, Intent data) {  
	// resultCode and data are ignored, so a cancelled editor still reloads the text from
	// preferences, and the spinner is hidden for any request code.
	Log.d("LOG:", "requestCode "+requestCode);
	if (requestCode == VIEW_TEXT_EDITOR) {
		setTextfromEditor();
	}
	 setSupportProgressBarIndeterminateVisibility(false); 
}

public void setTextfromEditor(){
	// An empty or absent stored text hides the count and its border, while the template text view
	// keeps whatever it showed before.
	String textsms = mSettingsmain.getString("template_text", "");
	if (textsms.length() > 0){
		template_textview.setText(textsms);
		String stat = getStatistic(textsms);
		statistic.setText(stat);
		statistic.setVisibility(View.VISIBLE);
		statisticborder.setVisibility(View.VISIBLE);
	}else{
		statistic.setText("");
		statistic.setVisibility(View.GONE);
		statisticborder.setVisibility(View.GONE);
	}
		
}

/**
 * Builds the "N chars (M SMS)" label. Each line after the first adds one character to the count: a
 * 20-character text whose countLines result is 3 gives 20 + 2*2 - 2 = 22. A single message holds
 * 160 characters, or 70 when Utils.iskirilic is true. Once more than one message is needed, the
 * count is redone with the smaller per-part size of 153 or 67.
 */
public String getStatistic(String str){
	int linescount;
	int charcount;
	
	int totalsmscountinone, secondsmscount;
	linescount = Utils.countLines(str);
	
	charcount = str.length();
	linescount = linescount -1;
	charcount = charcount + 2*linescount;
	if (linescount > 0)
		charcount = charcount  - linescount;

	totalsmscountinone = 160;
	secondsmscount = 153;

	if (Utils.iskirilic(str)){
		 totalsmscountinone = 70;
		 secondsmscount = 67;
	}
	
	float chcount, totalsmscountinonel;
	chcount = charcount;
	totalsmscountinonel = totalsmscountinone;
	
	// Float division keeps the remainder, so ceil rounds a partial message up. For example, 320
	// Latin characters give ceil(2.0) = 2 here and then ceil(320/153) = 3 below.
	double totalsmscount = Math.ceil(chcount/totalsmscountinonel);
	Log.d("LOG","totalsmscount "+(int)Math.round(totalsmscount));
	if ((int)Math.round(totalsmscount) >= 2){
		float secondsmscountl = secondsmscount;
		totalsmscount = Math.ceil(chcount/secondsmscountl);
	}
	
	String stat = charcount+" "+getResources().getString(R.string.chars)+" ("+(int)Math.round(totalsmscount)+" SMS)";
	return stat;
}

	
    
    public void savetemplate(View v){
     
    	// When either the text or the title is empty, nothing happens and no message is shown.
    	if (template_textview.getText().toString().length() > 0 && templatetitle.getText().toString().length() > 0){
		        if (Main.ConnectionDetector.isConnectingToInternet()){
		        	new addTemplatesthread().execute();
                } else {
                	Utils.showAlert(TemplateAdd.this,getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
			    }
    	}
	}
    
    public void renderresultdata(JSONObject jsonObject, String method) throws JSONException{
    
    	 // Only the "addtemplate" method is handled; any other value returns without effect.
    	 if (method.equals("addtemplate")){
    		 
    		 String error = "";
    		    try {
					// A missing "error" key throws here and leaves error empty, so such a reply
					// counts as success.
					error = jsonObject.get("error").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		
    	 if (error.length() > 0){
             Log.d("LOG", "error: " + error);
             Utils.showAlert(TemplateAdd.this,
                     getResources().getString(R.string.connectionerror),
                     getResources().getString(R.string.checkinternetconnection));
         }else{
        	 SharedPreferences.Editor meditor = mSettingsmain.edit();
        	 // commit writes synchronously, so the flag is stored before finish runs.
        	 meditor.putString("templatechanged", "1");
        	 meditor.commit();
        	 finish();
			    }
    	 }
    	 
    }
   
	 private class addTemplatesthread extends AsyncTask<Void, Integer, Void> {
	    	/**
	    	 * templatresult is written by the worker and read in onPostExecute; it stays null if
	    	 * any of the caught exceptions occurs.
	    	 */
	    	JSONObject templatresult;
	    	String txt, title;
	    	@Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            setSupportProgressBarIndeterminateVisibility(true);
	            // The views are read here, on the UI thread, not by the worker.
	            txt = template_textview.getText().toString();
	            title = templatetitle.getText().toString();
	        }
	    	
	        @Override
	        protected Void doInBackground(Void... unused) {
	        	try {
	    			 templatresult = Request.addtemplate(title, txt);
	    	   }  catch (ClientProtocolException e1) {
	    			e1.printStackTrace();
	    		} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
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
	        	// A null or empty reply, as after a caught exception in doInBackground, shows the
	        	// connection-error alert instead of rendering.
	        	if (templatresult != null && templatresult.length() > 0){
	        		renderresultdata(templatresult, "addtemplate");
	        	} else {
	        		 Utils.showAlert(TemplateAdd.this,
	                         getResources().getString(R.string.connectionerror),
	                         getResources().getString(R.string.checkinternetconnection));
	        	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    }//end   onPostExecute
	}    

}
