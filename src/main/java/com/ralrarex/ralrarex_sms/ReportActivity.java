/*
 * Shows one SMS campaign report passed in as a string map under the "HashMap" extra: status,
 * sender, text, per-state counts, start time shifted to local time, and cost. When the sent count
 * is exactly 1, it also shows the delivery delay in seconds. It first looks in the local taskinfo
 * table, and otherwise fetches task info in gettaskinfothread, whose result flows through
 * renderresultdata and parsetaskinfo into the view and into the table via saveTimedifftodb. Count
 * rows with a nonzero value open ReportPhones with the same map and a type code. onCreate opens
 * the database and loads the map and account before prepereInterface reads all three.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends ActionBarActivity {
	public static final String APP_PREFERENCES = "AtomParksettings";
    SharedPreferences mSettings;
    /**
     * Static, so it is shared by every instance of this activity. It is assigned in onCreate from
     * the db helper and used by gettimediff and saveTimedifftodb.
     */
    public static  SQLiteDatabase database;
    public GAutils GAutils;
    
	public String DB_NAME = "AtomPakrSms.sqlite";
	
	Map<String, String> historyitem;
	
	/**
	 * Replaced in onCreate by Main.getAccount(). Its "id" value scopes cached delays per account
	 * in the taskinfo table.
	 */
	static Map<String, String> account=new HashMap<>();
	/**
	 * Kept as a field so parsetaskinfo, which runs after the background fetch finishes, can fill
	 * the delay text found in prepereInterface.
	 */
	TextView ddelay;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The progress feature has to be requested before setContentView. The spinner is then hidden
    // until gettaskinfothread starts.
    supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    setContentView(R.layout.activity_report);
    setSupportProgressBarIndeterminateVisibility(false);
    
	 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	 getSupportActionBar().setHomeButtonEnabled(true);
	 getSupportActionBar().setIcon(R.drawable.mainico);
	 
	 if(getResources().getBoolean(R.bool.portrait_only)){
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
    
	// The database must be open before prepereInterface, because gettimediff queries it while the
	// interface is being filled.
	db dbOpenHelper = new db(this, DB_NAME);
	database= dbOpenHelper.openDataBase();
	

    mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    
    historyitem=new HashMap<>();
	
    Bundle bundle = getIntent().getExtras();
		if (bundle != null) {	
			// prepereInterface reads these keys of the map: status, from, body, sent, delivered,
			// waiting, notdelivered, begindate, price and currency; the background thread and the
			// cache read id.
			historyitem = (Map<String, String>)bundle.getSerializable("HashMap");
			Log.d("LOG","historyitem "+historyitem);
			String taskname = historyitem.get("taskname").toString();
			if(taskname==null||taskname.length()==0){
		    	taskname=getString(R.string.statistic);
		    }	
			 getSupportActionBar().setTitle(taskname);
		}else{
			// Without extras there is no report map to show, so the activity is closed.
			finish();
		}

		
    // Account
    account=Main.getAccount();

	// Runs after the map and account are set, since the delay lookup uses both the account id and
	// the task id.
	prepereInterface();
	
	GAutils=new GAutils(this);
	GAutils.setscreen("Экран Просмотр отчета по компании");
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

    public void prepereInterface(){
    	
    	Log.d("LOG","Rhistoryitem "+historyitem);
    		TextView statuslabl=(TextView)findViewById(R.id.statuslabl);
    		TextView sendernamelabl=(TextView)findViewById(R.id.sendernamelabl);
    		TextView smstext=(TextView)findViewById(R.id.smstext);
    		TextView sentcnt=(TextView)findViewById(R.id.sentcnt);
    		TextView deliveredcnt=(TextView)findViewById(R.id.deliveredcnt);
    		TextView waitingcnt=(TextView)findViewById(R.id.waitingcnt);
    		TextView errorscnt=(TextView)findViewById(R.id.errorscnt);
    		TextView reportdate=(TextView)findViewById(R.id.reportdate);
    		TextView costlabl=(TextView)findViewById(R.id.costlabl);
    		 ddelay=(TextView)findViewById(R.id.ddelay);
    		LinearLayout delayrow=(LinearLayout)findViewById(R.id.delayrow);

    		
    		// Status codes fall into three color groups: 3, 2 and 9 use gstatus; 1, 4, 6 and 7 use
    		// rstatus; any other code uses ystatus.
    		String status=historyitem.get("status");
    		int statuscolor;
    		if(status.equals("3")||status.equals("2")||status.equals("9"))
    			statuscolor=getResources().getColor(R.color.gstatus);
    		else if(status.equals("1")||status.equals("4")||status.equals("6")||status.equals("7"))
    			statuscolor=getResources().getColor(R.color.rstatus);
    		else
    			statuscolor=getResources().getColor(R.color.ystatus);

    		// Looks up the string resource named "s" plus the status code. For example, status "3"
    		// resolves to R.string.s3.
    		statuslabl.setText(getResources().getIdentifier("s"+status, "string", getPackageName()));
    		statuslabl.setTextColor(statuscolor);
    		sendernamelabl.setText(historyitem.get("from"));
    		smstext.setText(historyitem.get("body"));
    		String sentedcount=historyitem.get("sent");
    		// An empty or missing sent count leaves the layout's own text in place. The same check
    		// later decides whether the sent row is clickable.
    		if(sentedcount!=null&&sentedcount.length()>0){
    			sentcnt.setText(sentedcount);
    		}
    		deliveredcnt.setText(historyitem.get("delivered"));
    		String waitingcount=historyitem.get("waiting").toString();
    		waitingcnt.setText(waitingcount);
    		Log.d("LOG","waiting: "+waitingcount);
    		errorscnt.setText(historyitem.get("notdelivered"));
    		
    		String ddate=historyitem.get("begindate");
    		SimpleDateFormat inputformat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		String strDate=null;
    		GregorianCalendar gc1= new GregorianCalendar();
    		
    		TimeZone mTimeZone = TimeZone.getDefault();
    		// Current offset from UTC, in minutes, at the present moment, so daylight time is
    		// included. For UTC+3 it is 10800000 ms, which becomes 180.
    		int offset=mTimeZone.getOffset(new Date().getTime())/1000/60;
    		try {
    			 
    			Date date= inputformat.parse(ddate);
    			 // Formatting and re-parsing with the output pattern drops the seconds, so a time
    			 // of 10:20:45 becomes 10:20.
    			 SimpleDateFormat outupformat= new SimpleDateFormat("dd.MM.yyyy HH:mm");
    			 strDate=outupformat.format(date);
    			 Date ndate=outupformat.parse(strDate);
    			 Calendar cal = Calendar.getInstance();
    			 cal.setTime(ndate);
    			 // Adds the offset in whole hours through integer division. For example, 180
    			 // minutes adds 3 hours.
    			 cal.add(Calendar.HOUR, offset/60);
    			 Date newDate = cal.getTime();
    	
    	
                 Log.d("LOG","newdate "+ newDate.toGMTString());
    			 strDate=outupformat.format(newDate);
    		} catch (ParseException e1) {
    			e1.printStackTrace();
    		}
    		
    	
    		if(strDate!=null)
    			reportdate.setText(strDate);

    		String cost=historyitem.get("price");
    		cost=Utils.roundString(cost, 3);
    		String currency=historyitem.get("currency");

    		// The currency code is used as a string resource name; for example, "UAH" resolves to
    		// R.string.UAH.
    		int strId2=getResources().getIdentifier(currency, "string", getPackageName());
    		String prefix=getResources().getString(strId2);
    		// For these three codes the unit follows the amount with a period, as in "12.345 X.";
    		// for others it comes first, as in "X 12.345".
    		if(currency.equals("UAH")||currency.equals("RUB")||currency.equals("RUR"))
        		costlabl.setText(cost+" "+prefix+".");
    		else
    			costlabl.setText(prefix+" "+cost);
    		// The delay is shown only when exactly one message was sent. A cached value is used
    		// first; without one the task info is fetched if online, or an alert is shown. For any
    		// other sent count, the delay row is hidden.
    		if(sentedcount!=null&&sentedcount.length()>0&&Integer.parseInt(sentedcount)==1){
    			String delaytime=gettimediff();
    			if(delaytime!=null&&delaytime.length()>0){
    				ddelay.setText(delaytime+" "+getString(R.string.sec)+".");
        		}else{
    			if(Main.ConnectionDetector.isConnectingToInternet()){
        		    new gettaskinfothread().execute();
        		}else{
        			Utils.showAlert(this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
        		}
        		}

			
        }else{
        	delayrow.setVisibility(View.GONE);
        }
    		// The sent row opens ReportPhones with type "1" whenever a sent count is present.
    		LinearLayout setnrow=(LinearLayout)findViewById(R.id.setnrow);
    		if(sentedcount!=null&&sentedcount.length()>0){
    			setnrow.setOnClickListener(new View.OnClickListener() {
    	  		    public void onClick(View v) {
    	  		    	Intent intent = new Intent(ReportActivity.this, ReportPhones.class);
    	  		    	Bundle extras = new Bundle();
    	  		    	extras.putSerializable("HashMap", (Serializable) historyitem);
    	  		    	extras.putString("reportphonestype", "1");
    	  		    	intent.putExtras(extras); 
    	  		    	startActivity(intent);
    	  		    }
    	  		});
    		}
    		String notdelivered=historyitem.get("notdelivered");
    		LinearLayout errorsrow=(LinearLayout)findViewById(R.id.errorsrow);
    		TextView etitle=(TextView)findViewById(R.id.TextView09);
    		// The errors row gets the darker title color and a click handler only when its count
    		// is positive; it opens ReportPhones with type "3".
    		if(notdelivered.length()>0&& Integer.parseInt(notdelivered)>0){
    			etitle.setTextColor(getResources().getColor(R.color.blackrow));
    			errorsrow.setOnClickListener(new View.OnClickListener() {
    	  		    public void onClick(View v) {
    	  		    	Intent intent = new Intent(ReportActivity.this, ReportPhones.class);
    	  		    	Bundle extras = new Bundle();
    	  		    	extras.putSerializable("HashMap", (Serializable) historyitem);
    	  		    	extras.putString("reportphonestype", "3");
    	  		    	intent.putExtras(extras); 
    	  		    	startActivity(intent);
    	  		    }
    	  		});
    		}
    		String delivered=historyitem.get("delivered");
    		LinearLayout deliveredrow=(LinearLayout)findViewById(R.id.deliveredrow);
    		TextView dtitle=(TextView)findViewById(R.id.TextView05);
    		// The delivered row works the same way and opens ReportPhones with type "2".
    		if(delivered.length()>0&& Integer.parseInt(delivered)>0){
    			dtitle.setTextColor(getResources().getColor(R.color.blackrow));
    			deliveredrow.setOnClickListener(new View.OnClickListener() {
    	  		    public void onClick(View v) {
    	  		    	Intent intent = new Intent(ReportActivity.this, ReportPhones.class);
    	  		    	Bundle extras = new Bundle();
    	  		    	extras.putSerializable("HashMap", (Serializable) historyitem);
    	  		    	extras.putString("reportphonestype", "2");
    	  		    	intent.putExtras(extras); 
    	  		    	startActivity(intent);
    	  		    }
    	  		});
    		}
    		LinearLayout waitingsrow=(LinearLayout)findViewById(R.id.waitingsrow);
    		TextView waitingtw=(TextView)findViewById(R.id.waitingtw);
    		// The waiting row works the same way and opens ReportPhones with type "4".
    		if(waitingcount.length()>0&& Integer.parseInt(waitingcount)>0){
    			waitingtw.setTextColor(getResources().getColor(R.color.blackrow));
    			waitingsrow.setOnClickListener(new View.OnClickListener() {
    	  		    public void onClick(View v) {
    	  		    	Intent intent = new Intent(ReportActivity.this, ReportPhones.class);
    	  		    	Bundle extras = new Bundle();
    	  		    	extras.putSerializable("HashMap", (Serializable) historyitem);
    	  		    	extras.putString("reportphonestype", "4");
    	  		    	intent.putExtras(extras); 
    	  		    	startActivity(intent);
    	  		    }
    	  		});
    		}
    		
    }    
    
    /**
     * taskinforesult is written in doInBackground on a worker thread and read in onPostExecute on
     * the UI thread, where views may be touched.
     */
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
        		  // Any network or JSON failure is only logged and leaves taskinforesult null,
        		  // which onPostExecute reports as a connection error.
        		  taskinforesult=Request.gettaskinfo(historyitem.get("id"));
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
    	// A null or empty response shows the connection alert. A JSONException raised while
    	// rendering is only logged.
    	if(taskinforesult!=null&&taskinforesult.length()>0){
    	renderresultdata(taskinforesult,"gettaskinfo");
    	}else{
    		Utils.showAlert(ReportActivity.this, getResources().getString(R.string.connectionerror)
					  , getResources().getString(R.string.checkinternetconnection));
    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	}
    	
    	/**
    	 * Reads the "error" value. If the key is absent, the lookup throws, the exception is
    	 * caught, and the error stays empty, so the result is rendered. A non-empty error is only
    	 * logged, and the delay text stays blank.
    	 */
    	public void renderresultdata(JSONObject jsonObject,String method) throws JSONException{
    		Log.d("LOG","gettaskinfo jsonObject: "+jsonObject);
    		String error="";
    		if(method.equals("gettaskinfo")){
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
    			JSONArray result = (JSONArray) jsonObject.get("result");
    			Log.d("LOG", "result: " + result);
				parsetaskinfo(result);
    		}
    		}
    	}
    	}

    /**
     * Converts the result array with JsonHelper.toList and uses only the first element's donedate
     * and sentdate.
     */
    public void parsetaskinfo(JSONArray result) throws JSONException{
    	List data=JsonHelper.toList(result);
    	Map<String, Object> taskinfo2;
    	taskinfo2=new HashMap<>();
    	Map<String, String> map=(Map<String, String>) data.get(0);
    	String donedate=map.get("donedate");
    	String sentdate=map.get("sentdate");

    	SimpleDateFormat inputformat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date donedatedate=null;
    	Date sentdatedate=null;
    		try {
   			 donedatedate=inputformat.parse(donedate);
   			sentdatedate=inputformat.parse(sentdate);
   		} catch (ParseException | NullPointerException e1) {
   			// A missing or unparsable date leaves the delay blank and nothing cached, as a
   			// server error does.
   			e1.printStackTrace();
   			return;
   		}
    		
    	 long diff = donedatedate.getTime() - sentdatedate .getTime();
    	 // Whole seconds: a 90500 ms gap gives 90, shown and stored. Math.abs turns a done date
    	 // earlier than the sent date into a positive value.
    	 long delaysec=Math.abs(diff/1000);
    	    ddelay.setText(delaysec+" "+getString(R.string.sec)+".");
    	    saveTimedifftodb( delaysec+"");
    }

    /**
     * Each call inserts a new row rather than updating one. gettimediff copes with more than one
     * row by returning the last match.
     */
    public void saveTimedifftodb(String timediff) {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("uid",account.get("id").toString());
        updatedValues.put("taskid", historyitem.get("id"));
        updatedValues.put("`timediff`", timediff);
        database.insert("taskinfo", null, updatedValues);
    }
    
    /**
     * Walks every row for this account and task and keeps the timediff of the last one. It returns
     * null when there are none, which makes prepereInterface fetch from the server.
     */
    public String gettimediff(){
    	String timediff = null;
    	   Cursor c2 = database.rawQuery("SELECT * FROM taskinfo WHERE uid=? AND  taskid=?",
        		   new String[] {account.get("id"),historyitem.get("id")});
    		if (c2 != null && c2.moveToFirst()) {
    			do {
    			timediff=c2.getString(c2.getColumnIndex("timediff"));
    			}
    			while (c2.moveToNext());
    		}
    	return timediff;
    }
}
