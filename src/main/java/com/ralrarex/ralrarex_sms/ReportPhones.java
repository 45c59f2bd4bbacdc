/*
 * Lists the phone numbers of one campaign that fall into a delivery category chosen in
 * ReportActivity. onCreate reads the report map and a type code from the extras, sets the action
 * bar title from the code, finds the list views, and starts gettaskinfothread when online. The
 * thread fetches grouped delivery stats; renderresultdata checks the error field and passes the
 * result to parsetaskinfo. parsetaskinfo filters the parallel phone and status arrays by type and
 * fills the list, or shows the empty view. A long press on a number copies it to the clipboard.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Request;
import Classes.Utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportPhones extends ActionBarActivity {
	public static final String APP_PREFERENCES = "AtomParksettings";
    SharedPreferences mSettings;
    public static  SQLiteDatabase database;
    public GAutils GAutils;
	public String DB_NAME = "AtomPakrSms.sqlite";
	
	Map<String, String> historyitem;

	static Map<String, String> account=new HashMap<>();
	TextView ddelay;
	ListView lv;
	/**
	 * Set from the extras. "1" keeps every phone, "2" keeps status delivered, "3" keeps
	 * not_delivered, and "4" keeps status "0". Both the title and parsetaskinfo read it.
	 */
	String reportphonestype;
	TextView empty;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    setContentView(R.layout.activity_report_phones);
    setSupportProgressBarIndeterminateVisibility(false);
    
	 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	 getSupportActionBar().setHomeButtonEnabled(true);
	 getSupportActionBar().setIcon(R.drawable.mainico);
	 
	 if(getResources().getBoolean(R.bool.portrait_only)){
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} 

    mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    
    historyitem=new HashMap<>();
	
    Bundle bundle = getIntent().getExtras();
		if (bundle != null) {	
			historyitem = (Map<String, String>)bundle.getSerializable("HashMap");
			Log.d("LOG","historyitem "+historyitem);
			String taskname = historyitem.get("taskname").toString();
			if(taskname==null||taskname.length()==0){
		    	taskname=getString(R.string.statistic);
		    }
			reportphonestype=bundle.getString("reportphonestype");

			// A code outside 1 to 4 keeps the default title.
			if(reportphonestype.equals("1"))
				 getSupportActionBar().setTitle(getString(R.string.s3));//sent
			else if(reportphonestype.equals("2"))
				getSupportActionBar().setTitle(getString(R.string.delivered2));//delivered
			else if(reportphonestype.equals("3"))
				getSupportActionBar().setTitle(getString(R.string.errorofdelivery));//error
			else if(reportphonestype.equals("4"))
				getSupportActionBar().setTitle(getString(R.string.s0));//in queue
				
				

		}else{
			finish();
		}


	// This must run before getPhonenums, because parsetaskinfo writes into lv and empty once the
	// fetch completes.
	prepereInterface();

	getPhonenums();
    }


    public void prepereInterface(){
    	lv = (ListView) findViewById(R.id.phoneslistView);
    	empty=(TextView)findViewById(R.id.emptylist);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
			boolean result=false;
			   switch (item.getItemId()) {
			      case android.R.id.home: 
			    	  finish();
			    	  result=true;
			         break;
			      default:
			    	  result=super.onOptionsItemSelected(item);
			   }
			   return result;
		 }


    /**
     * When offline, only an alert is shown, and the list stays unfilled.
     */
    public void getPhonenums(){
        if(Main.ConnectionDetector.isConnectingToInternet()){
            new gettaskinfothread().execute();
        }else{
            Utils.showAlert(this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
        }
    }

    
    public class gettaskinfothread extends AsyncTask<Void, Integer, Void> {
    	JSONObject taskinforesult;
    	@Override
    	protected void onPreExecute() {
    	super.onPreExecute();

    	setSupportProgressBarIndeterminateVisibility(true);
    	
    	}
    	@Override
    	protected Void doInBackground(Void... params) {
        	  try {
        		  // Failures are only logged and leave taskinforesult null, so onPostExecute shows
        		  // the connection alert.
        		  taskinforesult=Request.getcampaigndeliverystatsgroup(historyitem.get("id"));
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
    	@SuppressWarnings("deprecation")
		@Override
    	protected void onPostExecute(Void result) {
    	super.onPostExecute(result);
    	try {
    	setSupportProgressBarIndeterminateVisibility(false);
    	// Both a missing response and a JSONException during rendering end in the same connection
    	// alert.
    	if(taskinforesult!=null&&taskinforesult.length()>0){
    	renderresultdata(taskinforesult,"getcampaigndeliverystatsgroup");
    	}else{
    		Utils.showAlert(ReportPhones.this, getResources().getString(R.string.connectionerror)
					  , getResources().getString(R.string.checkinternetconnection));
    	}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.showAlert(ReportPhones.this, getResources().getString(R.string.connectionerror)
					  , getResources().getString(R.string.checkinternetconnection));
		}
    	}
    	
    	/**
    	 * A missing "error" key is caught and leaves the error empty, so the result is parsed. A
    	 * non-empty error is only logged, and the list stays unfilled.
    	 */
    	public void renderresultdata(JSONObject jsonObject,String method) throws JSONException{
    		Log.d("LOG","jsonObject: "+jsonObject);
    		String error="";
    		if(method.equals("getcampaigndeliverystatsgroup")){
    		try {
    			error = jsonObject.get("error").toString();
    			Log.d("LOG", "error: " + error);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}

    		if (error.length() > 0) {
    			Log.d("LOG", "error: "+error);

    		}else{
    			//render
    			JSONObject result = (JSONObject) jsonObject.get("result");
    			Log.d("LOG", "result: " + result);
				parsetaskinfo(result);
    		}
    		}
    	}
    	}

    public void parsetaskinfo(JSONObject result) throws JSONException{
    	JSONArray phones = (JSONArray) result.get("phone");
    	JSONArray statuses = (JSONArray) result.get("status");
    	ArrayList<String> phonesdata= new ArrayList<>();
    	
    	// phone and status are parallel arrays indexed together. Status is lowercased, so
    	// "DELIVERED" also matches "delivered".
    	for(int i=0;i<phones.length();i++){
    		String phone= phones.getString(i);
    		// Numbers are formatted before filtering, so the list shows the formatted form.
    		phone= Utils.formatPhonenum(phone);
    		String status=statuses.getString(i).toLowerCase();
    		
    		// For example, with type "3" and statuses [delivered, NOT_DELIVERED], only the second
    		// phone is added.
    		if(reportphonestype.equals("1")||(reportphonestype.equals("2")&&status.equals("delivered"))
    				||(reportphonestype.equals("3")&&status.equals("not_delivered"))
    				||(reportphonestype.equals("4")&&status.equals("0")))
    		phonesdata.add(phone);
    		
    	}

    	if(phonesdata.size()>0){
    	final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    	        android.R.layout.simple_list_item_1, phonesdata);
    	lv.setAdapter(adapter);
    	    // The long-press copy is registered only on HONEYCOMB or later, where
    	    // android.content.ClipboardManager is available.
    	    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
    	    	lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
   		        @Override
			public boolean onItemLongClick(AdapterView <?> av, View   arg1, int pos, long id) {
    		            
				        // Reads the phone from the adapter at the pressed position, so the copied
				        // text matches the filtered, formatted list.
				        final String  phone = adapter.getItem(pos);
    		            Log.d("LOG", "Received: " + phone);
    		              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
    		                  ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
    		                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		                      clipboard.setText(phone);
    		                  
    		                  Utils.showToast(getString(R.string.copiedtoclipboard), ReportPhones.this);
    		              }
    		            return true;
    		        }   
    		    });
    	}else{
    		// When no phone matches the type, the list is hidden and the empty-list text is shown
    		// instead.
    		lv.setVisibility(View.GONE);
    		empty.setVisibility(View.VISIBLE);
    	}
    }
}
