package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TariffCalc extends ActionBarActivity {

    /**
     * Currency codes at the same index as their labels in currencyspinerlist; the spinner position
     * is used to look up the code here.
     */
    ArrayList<String> currencylist;
    /**
     * Localized currency labels shown in the spinner, in the same order as currencylist.
     */
    List<String> currencyspinerlist;
	/**
	 * Country names offered in the chooser dialog, built from the keys of cpricesdata.
	 */
	ArrayList<String> countryes;
	TextView countrylabl;	
	EditText smscount;
	Spinner valutaspinner;
	LinearLayout resultlayer;
	TextView gsum;
	TextView currbysum;
	TextView currbysumleft;
	TextView resulttariftext;
	TextView disconttext1;
	TextView discontsumm;
	LinearLayout discontrow;
	public GAutils GAutils;
	
    /**
     * Discount tiers, each a map with min, max, price, a curr flag ("1" marks the tier matching
     * the current price) and currency; the entry after the flagged one is taken as the next,
     * cheaper tier.
     */
    ArrayList <Map> disconts=new ArrayList<Map>();
    /**
     * Country name mapped to its per-SMS price; replaced wholesale by parseCountryPrices after
     * each price download.
     */
    Map <String, Object> cpricesdata = new TreeMap<String, Object>();
    
	/**
	 * Account data from Main; the keys read here are country, currency, tarif, email and password.
	 */
	static Map<String, String> account = new HashMap<String,String>();
	/**
	 * currtariff is the current per-SMS price; nexttariff stays 0 when there is no next tier,
	 * which disables the discount row in calculateTarif.
	 */
	public double currtariff;
	public double nexttariff=0;
	/**
	 * Minimum top-up of the next tier, rounded to 0 decimals before use.
	 */
	public String nextminsum;
	/**
	 * Currency code used for requests and formatting; null until setCurrCountryandCurrency or a
	 * spinner choice sets it.
	 */
	String currency=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature request has to come before setContentView, otherwise Android rejects
		// it.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_tariff_calc);
		this.setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mainico);
		if (getResources().getBoolean(R.bool.portrait_only)) {
	        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		// The account must be loaded here because setCurrCountryandCurrency reads country,
		// currency and tarif from it.
		account=Main.getAccount();
        countryes= new ArrayList <String>();
        Bundle bundle  = getIntent().getExtras();
        if(bundle!=null){
        	// Extras replace the empty default containers; a missing key leaves the field null,
        	// which the size checks below guard against.
        	disconts = (ArrayList <Map>)bundle.getSerializable("Disconts");  
        	cpricesdata= (Map <String, Object>)bundle.getSerializable("CountryPrives"); 
        }
        // Order matters: the country list uses cpricesdata, the interface needs the currency lists
        // for the spinner adapter, and setCurrCountryandCurrency needs the views.
        getCountryList();
		getSupportActionBar().setTitle(getString(R.string.calcoftarifs));
		prepereValutalists();
		prepereInteface();
		setCurrCountryandCurrency();
		
		GAutils = new GAutils(this);
        GAutils.setscreen("Экран Калькулятор тарифов");
	}
	
	/**
	 * Collects the price-map keys, sorts them ignoring case, then moves up to four preferred
	 * countries to the top; each is inserted at index 0, so the last one moved ends up first.
	 */
	public void getCountryList(){
		if(cpricesdata!=null && cpricesdata.size()>0){
			for (Map.Entry<String, Object> entry : cpricesdata.entrySet()) {
				Map <String, String> drow = new HashMap<String, String>(); 			        
				String key = entry.getKey();	
				countryes.add(key);
			}
			if(countryes!=null && countryes.size()>0){
				 Collections.sort(countryes,new Comparator<String>() {
			         public int compare(String obj1,String obj2)
			         {
			                return obj1.compareToIgnoreCase(obj2);
			         }
			     });
			}
			// The language decides which spelling of the preferred names to search for, since the
			// map keys are localized.
			String lang = Locale.getDefault().getLanguage();
			if(lang.equals("ru") || lang.equals("uk")){
				int index = countryes.indexOf("Молдова");
				if(index>=0){
					countryes.remove(index);
					countryes.add(0, "Молдова");
				}
				index = countryes.indexOf("Казахстан");
				if(index>=0){
					countryes.remove(index);
					countryes.add(0, "Казахстан");
				}
				index = countryes.indexOf("Россия");
				if(index>=0){
					countryes.remove(index);
					countryes.add(0, "Россия");
				}
				index = countryes.indexOf("Украина");
				if(index>=0){
					countryes.remove(index);
					countryes.add(0, "Украина");
				}
	        }else{
	        	int index = countryes.indexOf("Moldavia");
	        	Log.d("LOG","index "+index);
				if(index>=0){
					countryes.remove(index);
					countryes.add(0, "Moldavia");
				}
				index = countryes.indexOf("Kazakhstan");
				if(index>=0){
					countryes.remove(index);
					countryes.add(0, "Kazakhstan");
				}
				index = countryes.indexOf("Russian Federation");
				if(index>=0){
					countryes.remove(index);
					countryes.add(0, "Russian Federation");
				}
				index = countryes.indexOf("Ukraine");
				if(index>=0){
					countryes.remove(index);
					countryes.add(0, "Ukraine");
				}
	        }
		}
		Log.d("LOG","countryes "+countryes);	
	}
	
	/**
	 * Sets the country label from the account, then picks the tariff: from the tier flagged curr
	 * "1" when tiers exist, otherwise from the account tarif. For example, tiers priced 0.05 and
	 * 0.04 with the first flagged give currtariff 0.05 and nexttariff 0.04.
	 */
	public void setCurrCountryandCurrency(){
		String countrycode= account.get("country");
		String cname= Main.getCountryNamebyCode(countrycode);
		countrylabl.setText(cname);
		
		if(disconts!=null && disconts.size()>0){	
			
			for(int i=0;i<disconts.size();i++){
				Map <String, String> drow1 = new HashMap<String, String>(); 
				drow1=disconts.get(i);
				if(drow1.get("curr").equals("1")){
				    currency=drow1.get("currency");
					currtariff=Double.valueOf(drow1.get("price"));
					
					Map <String, String> drow2 = new HashMap<String, String>();
					// The following list entry, if any, supplies the next tier's price and minimum
					// sum.
					drow2=i+1<disconts.size() ? disconts.get(i+1) : null;
					if(drow2!=null && drow2.size()>0){
					  nexttariff=Double.valueOf(drow2.get("price"));
					  nextminsum=drow2.get("min");
					  nextminsum=Utils.roundString(nextminsum, 0);
					}
					break;
				}
			}
		}else if(countrycode.equals("RU") || countrycode.equals("UA")){
			currency=account.get("currency");
			currtariff=Double.valueOf(account.get("tarif"));
		}else{
			currency=account.get("currency");
			String tar=account.get("tarif");
			// Outside the two special countries an empty account tarif leaves the price at 0.
			if(tar!=null && tar.length()>0){
				currtariff=Double.valueOf(account.get("tarif"));
			}else{
				currtariff=0;
			}
		}
		
		// When tiers exist but none is flagged, currency is still null here, so the account values
		// are used as a fallback.
		if(currency==null){
			currency=account.get("currency");
			if(account.get("tarif")!=null){
				currtariff=Double.valueOf(account.get("tarif"));
			}
		}
		Log.d("LOG","calc currency "+currency);
		
		if (Main.ConnectionDetector.isConnectingToInternet()) {
			new GetCountryespricesthread().execute();
        }else{
        	Utils.showAlert(TariffCalc.this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
        }
		
		// Selecting the matching entry keeps the spinner listener quiet, because it only reacts
		// when the chosen code differs from currency.
		if(currency!=null && currency.length()>0){
			setValutaSpinnerSelectedItem(currency);
		}
		
	}
	
	public void setValutaSpinnerSelectedItem(String currency){
		// Looks up a string resource named after the currency code (for example "USD") and selects
		// the spinner row whose label equals it.
		int strId = this.getResources().getIdentifier(currency, "string", this.getPackageName());
		String valuta=this.getString(strId);
		for(int i=0;i<currencyspinerlist.size();i++){
			String listvaluta = currencyspinerlist.get(i);
			if(listvaluta.equals(valuta)){
				valutaspinner.setSelection(i);
				break;
			}
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {		 
	   switch (item.getItemId()) {
	   // The action-bar home arrow simply closes the screen.
	   case android.R.id.home:
		   this.finish();
	       return true;
	   default:
	       return super.onOptionsItemSelected(item);
	      }
	}
	
	/**
	 * Adding a currency needs an entry in both lists at the same position and a string resource
	 * named after its code.
	 */
	public void prepereValutalists(){
		currencyspinerlist = new ArrayList<String>();
		currencyspinerlist.add(getString(R.string.USD));
		currencyspinerlist.add(getString(R.string.EUR));
		currencyspinerlist.add(getString(R.string.GBP));
		currencyspinerlist.add(getString(R.string.UAH));
		currencyspinerlist.add(getString(R.string.RUB));
		
		currencylist = new ArrayList<String>();
		currencylist.add("USD");
		currencylist.add("EUR");
		currencylist.add("GBP");
		currencylist.add("UAH");
		currencylist.add("RUB");
	}
	
	public void prepereInteface(){
		TextView phonenumtitle = (TextView) findViewById(R.id.phonenumtitle);
		phonenumtitle.setText(getString(R.string.plannedvolumeofmailing)+", SMS");
		smscount = (EditText) findViewById(R.id.smscount);
		countrylabl = (TextView) findViewById(R.id.countrylabl);
		// Tapping the country label opens the country chooser.
		countrylabl.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				showCountyresDialog();
			}
		});
		valutaspinner = (Spinner) findViewById(R.id.valutaspinner);
		resultlayer = (LinearLayout) findViewById(R.id.resultlayer);
        resulttariftext = (TextView) findViewById(R.id.resulttariftext);
        gsum = (TextView) findViewById(R.id.gsum);
        currbysum = (TextView) findViewById(R.id.currbysum);
        currbysumleft = (TextView) findViewById(R.id.currbysumleft);
        discontrow = (LinearLayout) findViewById(R.id.discontrow);
        disconttext1=(TextView) findViewById(R.id.disconttext1);
        discontsumm=(TextView) findViewById(R.id.discontsumm);
        
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, currencyspinerlist);
        dataAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        valutaspinner.setAdapter(dataAdapter);
        valutaspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
			String chosedcurrency= currencylist.get(pos);
				Log.d("LOG","chosedcurrency "+chosedcurrency+" currency "+currency);
				// If tiers are loaded, a new currency refetches the discount grid, which then
				// refetches prices; otherwise only prices are fetched. currency is set first
				// because the tasks read it.
				if(!currency.equals(chosedcurrency)){
					if(disconts!=null && disconts.size()>0){
						currency=chosedcurrency;
						if (Main.ConnectionDetector.isConnectingToInternet()) {
							new GetDiscontsthread().execute();
			            }else{
			            	Utils.showAlert(TariffCalc.this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
			            }
					}else{
						currency=chosedcurrency;
						if (Main.ConnectionDetector.isConnectingToInternet()) {
							new GetCountryespricesthread().execute();
			            }else{
			            	Utils.showAlert(TariffCalc.this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
			            }
					}
				}
			}
			   public void onNothingSelected(AdapterView<?> arg0) {	          
			   }		
        });
        
        // The keyboard's Done action runs the calculation directly.
        smscount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
	        	if (actionId == EditorInfo.IME_ACTION_DONE) {
	        		calculateTarif();
	        		return true;
	        	}
	        	return false;
	        }
        });
        
        TextView topuplink = (TextView) findViewById(R.id.topuplink);
		topuplink.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				String login=account.get("email");
				String passwd=account.get("password");
				try {
					// The password is sent as its MD5 hash; the page language is ru for Russian or
					// Ukrainian locales and en for all others.
					passwd = Utils.MD5(passwd);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String lang = Locale.getDefault().getLanguage();
				lang=lang.trim();
				if(!lang.equals("ru") && !lang.equals("uk")){
					lang="en";
				}else{
					lang="ru";
				}
				// The top-up page receives the login, the hashed password and the language as
				// query parameters and is opened with ACTION_VIEW.
				String url="https://smsportal.example/members/login/index?login="+login+"&pass="+passwd+"&l="+lang+"&utm_source=androidapp&utm_medium=mobileapp&utm_campaign=topup&rUrl=%2Fmembers%2Fsms%2Fbilling%2F";
				Uri u = Uri.parse(url);
				i.setData(u);
				startActivity(i);
			}
		});
	}

	public void showCountyresDialog(){
        // indexOf gives -1 when the label is not in the list, so the dialog opens with no
        // preselected item.
        int chekedindex=countryes.indexOf(countrylabl.getText().toString());
        CharSequence [] charSequenceItems  = countryes.toArray(new CharSequence[countryes.size()]);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.country));
        builder.setSingleChoiceItems(charSequenceItems, chekedindex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	// Nothing is refetched when the same country is chosen again.
            	if(!countrylabl.getText().toString().equals(countryes.get(item))){
            		String ccode=Main.getCountryCodebyname(countryes.get(item));
            		if(ccode.equals("RU") || ccode.equals("UA")){
            			if (Main.ConnectionDetector.isConnectingToInternet()) {
            				// The label is set before the task starts because
            				// GetDiscontsthread.onPreExecute reads it to get the country code.
            				countrylabl.setText(countryes.get(item));
            				new GetDiscontsthread().execute();
            			}else{
            				Utils.showAlert(TariffCalc.this, getString(R.string.errorconnection), getString(R.string.noaccesstonetwork));
            			}
            		}else{
            			// Other countries have no tiers here, so nexttariff is reset to hide the
            			// discount row, and the price comes from cpricesdata; with no price the
            			// count field is cleared.
            			nexttariff=0;
            			String currcountyvalue=cpricesdata.get(countryes.get(item))!=null ? cpricesdata.get(countryes.get(item)).toString() : null;
            			if(currcountyvalue!=null && currcountyvalue.length()>0){
            				currtariff=Double.valueOf(currcountyvalue);
            				if(smscount.getText().toString().length()>0){
        						calculateTarif();
        					}
            			}else{
            				smscount.setText("");
            			}
            		}
            	}
            	// The label is always updated to the chosen country, including the offline case
            	// for the two special countries.
            	countrylabl.setText(countryes.get(item));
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
	
	/**
	 * Hides the keyboard, then multiplies currtariff by the entered count. Example: 0.05 per SMS
	 * and 1000 SMS give 50.0, shown rounded to 3 decimals.
	 */
	public void calculateTarif(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(smscount.getWindowToken(), 0);
		
		String smscnt = smscount.getText().toString();
		// The prefix is the localized currency label found by resource name, as in
		// setValutaSpinnerSelectedItem.
		int strId = this.getResources().getIdentifier(currency, "string", this.getPackageName());
		String prefix=this.getString(strId);
		
		if(smscnt.length()>0){
			int count = Integer.parseInt(smscnt);
			// A count of 0 hides the result block instead of showing a zero sum.
			if(count==0){
				resultlayer.setVisibility(View.GONE);
			}else{
				Double sum=currtariff*count;
				String sumstring=sum.toString();
				sumstring=Utils.roundString(sumstring, 3);
				gsum.setText(sumstring);
				String ctarifstr=currtariff+"";
				ctarifstr=Utils.roundString(ctarifstr, 3);
				String tariffcurr="";
				// Hryvnia and ruble amounts are written with the label after the number and a
				// trailing dot; other currencies put the label before it.
				if(!currency.equals("UAH") && !currency.equals("RUB")  && !currency.equals("RUR")){
					tariffcurr=prefix+ctarifstr+" /SMS";
					currbysum.setText("");
					currbysumleft.setText(prefix);
				}else{
					tariffcurr=ctarifstr+" "+prefix+"./SMS";
					currbysum.setText(prefix+".");
					currbysumleft.setText("");
				}
				resulttariftext.setText(getString(R.string.prytarife)+" "+tariffcurr+" "+getString(R.string.summarypriceofdeliv)+" "+count+" SMS:");		
				
				discontrow.setVisibility(View.GONE);
				// The saving row appears only when 70% of the sum exceeds the next tier's minimum.
				// Example: 10000 SMS at 0.05 is 500, 0.7 × 500 = 350 > 300 minimum, and at 0.04
				// the next tier costs 400, so the saving shown is 100.
				if(nexttariff!=0 && nextminsum!=null && nextminsum.length()>0){
					Double dt=sum*0.7;
					Log.d("LOG","nextminsum: "+nextminsum+" dt: "+dt);
					if(dt>Double.valueOf(nextminsum)){
				 		discontrow.setVisibility(View.VISIBLE);
				 		String sumcurrstr="";
						if(!currency.equals("UAH") && !currency.equals("RUB") && !currency.equals("RUR")){
							sumcurrstr=prefix+nextminsum;
						}else{
							sumcurrstr=nextminsum+" "+prefix;
						}
						disconttext1.setText(getString(R.string.pripopolnen)+" "+sumcurrstr+" "+getString(R.string.youeconomy));	
				 		
				 		Double economyres=nexttariff*count;
				 		Log.d("LOG","nexttariff "+nexttariff+" economy "+economyres);
				 		Double economy=sum-economyres;
						String economystring=economy.toString();
						economystring=Utils.roundString(economystring, 3);
						String esumcurrstr="";
						if(!currency.equals("UAH") && !currency.equals("RUB") && !currency.equals("RUR")){
							esumcurrstr=prefix+economystring;
						}else{
							esumcurrstr=economystring+" "+prefix;
						}
						discontsumm.setText(esumcurrstr);
				 	}
				}
				resultlayer.setVisibility(View.VISIBLE);
			}
		}else{
			resultlayer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only delegates to calculateTarif; takes a View so it can serve as a click handler.
	 */
	public void CalculateButtonAction(View v){
		calculateTarif();
	}
	
	/**
	 * Dispatches a server reply by the request name that produced it.
	 */
	public void renderresultdata(JSONObject jsonObject,String method) throws JSONException{
		Log.d("LOG","method "+method+" result: "+jsonObject);
		if(method.equals("getcountrypricesgrid")){
			String error="";
        	// A reply without an error field throws here, leaving error empty so the reply is
        	// treated as a success.
        	try{
				error = jsonObject.get("error").toString();
        	}catch (JSONException e) {
  			  	e.printStackTrace();
        	}
        	if(error.length()>0){
        		// "No discounts" clears the next tier and falls back to plain country prices; any
        		// other error text is ignored.
        		if(error.equals("No discounts")){
        			nextminsum="";
        			nexttariff=0;
        			Log.d("LOG","error no disconts");
        			new GetCountryespricesthread().execute();
        		}
        	}else{
        		JSONArray disc = (JSONArray) jsonObject.get("discounts");
    			if(disc.length()>0){
    				parseDiscountsData(disc);
    			}
        	}
		}else{
			if(method.equals("getcountryprices")){
				String error="";
	        	try{
					error = jsonObject.get("error").toString();
	        	}catch (JSONException e) {
	  			  	e.printStackTrace();
	        	}
	        	// Price replies are parsed only when they carry no error text.
	        	if(error.length()<=0){
	        		if(jsonObject.length()>0 || disconts.size()>0){
	        			parseCountryPrices(jsonObject);
	        		}
	        	}
			}
		}
	}
	
	/**
	 * Replaces cpricesdata with the reply and looks up the price for the country currently on the
	 * label. Tiers are matched by exact string equality of price, so "0.05" and "0.050" would not
	 * match.
	 */
	public void parseCountryPrices(JSONObject jsonObject) throws JSONException{
        	String countryname=countrylabl.getText().toString().trim();
        	cpricesdata = JsonHelper.toMap(jsonObject);
        	if(cpricesdata.size()>0){
        	   Log.d("LOG","cpricesdata: "+cpricesdata);
        	   Log.d("LOG","countryname: "+countryname);	
        	   String currcountyvalue=cpricesdata.get(countryname)!=null ? cpricesdata.get(countryname).toString() : null;
	           if(currcountyvalue!=null && currcountyvalue.length()>0){
	        	   currtariff=Double.valueOf(currcountyvalue);
	        	   if(disconts.size()>0){
				        for(int i=0;i<disconts.size();i++){
				        	Map <String, String> drow1 = new HashMap<String, String>(); 
				            drow1=disconts.get(i);
				            if(currcountyvalue.equals(drow1.get("price"))){
				                // The flag is set on the matching tier only; flags go back to "0"
				                // only when parseDiscountsData rebuilds the list.
				                drow1.put("curr", "1");
				                
				                Map <String, String> drow2 = new HashMap<String, String>();
				                drow2=i+1<disconts.size() ? disconts.get(i+1) : null;
								if(drow2!=null && drow2.size()>0){
									nexttariff=Double.valueOf(drow2.get("price"));
									nextminsum=drow2.get("min");
									nextminsum=Utils.roundString(nextminsum, 0);
								}
								break;
				               }
				            }
				    	}
	        	   // Recalculates only when a count is already entered, so the shown result
	        	   // follows the new price.
	        	   if(smscount.getText().toString().length()>0){
	        		   calculateTarif();
	        	   }
	        	}else{
    				// With no price for the selected country the count is cleared so no stale
    				// total is shown.
    				smscount.setText("");
    			}
        	}
	}
	
	/**
	 * Rebuilds the tier list from the reply, marking every tier as not current and stamping it
	 * with the current currency, then fetches country prices so parseCountryPrices can flag the
	 * tier matching the current price.
	 */
	public void parseDiscountsData(JSONArray discountsobj) throws JSONException{
			disconts= new ArrayList <Map>();
			for(int i=0;i<discountsobj.length();i++){
				JSONObject object = (JSONObject) discountsobj.get(i);
				Map <String, String> drow = new HashMap<String, String>(); 
				drow.put("min",object.getString("min"));
				drow.put("max",object.getString("max"));
				drow.put("price",object.getString("price"));
				drow.put("curr","0");
				drow.put("currency",currency);
				disconts.add(drow);
			}
			
			new GetCountryespricesthread().execute();	
	}

	private class GetDiscontsthread extends AsyncTask<Void, Integer, Void>{
	    
    	JSONObject discontresult;
    	String code;
    	
    	@Override
		protected void onPreExecute(){
			super.onPreExecute();
			code=Main.getCountryCodebyname(countrylabl.getText().toString());
			discontrow.setVisibility(View.GONE);
			resultlayer.setVisibility(View.GONE);
			gsum.setText("");
			currbysum.setText("");
			currbysumleft.setText("");
			TariffCalc.this.setSupportProgressBarIndeterminateVisibility(true);
		}
		
    	protected Void doInBackground(Void... params) {
    		Log.d("LOG","code "+code);
    		// Falls back to the account currency if none is chosen yet; RUB is sent to the server
    		// as RUR.
    		if(currency==null || currency.length()==0){
    			currency=account.get("currency");
    		}
    		String cur=currency;
    		if(currency.equals("RUB")){
    			cur="RUR";
    		}
			try {
				discontresult=Request.getcountrypricesgrid(code,cur);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
    	}	

    	protected void onProgressUpdate(Integer... progress){
    		super.onProgressUpdate(progress);
    	}

    	protected void onPostExecute(Void result){
    		super.onPostExecute(result);   
    		try {
    			TariffCalc.this.setSupportProgressBarIndeterminateVisibility(false);
    			if(discontresult!=null && discontresult.length()>0){
    				renderresultdata(discontresult,"getcountrypricesgrid");
    			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}	
    }
	
	private class GetCountryespricesthread extends AsyncTask<Void, Integer, Void>{
	    
    	JSONObject pricesresult;
    	
    	@Override
		protected void onPreExecute(){
			super.onPreExecute();
			discontrow.setVisibility(View.GONE);
			resultlayer.setVisibility(View.GONE);
			gsum.setText("");
			currbysum.setText("");
			currbysumleft.setText("");
			TariffCalc.this.setSupportProgressBarIndeterminateVisibility(true);
		}
		
    	protected Void doInBackground(Void... params) {
    		// Prices are requested in ru for Russian or Ukrainian locales and in en otherwise,
    		// with RUB sent as RUR.
    		String lang = Locale.getDefault().getLanguage();
    		String ln="en";
    		if(lang.equals("ru") || lang.equals("uk")){
    			ln="ru";
    		}
    		String cur=currency;
    		if(currency.equals("RUB")){
    			cur="RUR";
    		}
			try {
				pricesresult=Request.getcountryprices(ln,cur);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
    	}	

    	protected void onProgressUpdate(Integer... progress){
    		super.onProgressUpdate(progress);
    	}

    	protected void onPostExecute(Void result){
    		super.onPostExecute(result);
    		try {
    			TariffCalc.this.setSupportProgressBarIndeterminateVisibility(false);
    			// A null or empty reply, which includes every caught exception above, shows a
    			// connection alert instead of being parsed.
    			if(pricesresult!=null && pricesresult.length()>0){
    				renderresultdata(pricesresult,"getcountryprices");
    			}else{
    				Utils.showAlert(TariffCalc.this, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
    			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}	
    }
}
