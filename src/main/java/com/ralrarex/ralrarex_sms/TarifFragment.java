/*
 * Shows the SMS tariff screen with two tabs: price bands for the account's own country, and a
 * searchable price list for all countries. onCreateView builds the views and tabs, then starts
 * background requests for the discount grid and for country prices. Their results meet in
 * renderresultdata: the grid fills disconts, and the price map fills cpricesdata and
 * currcountyvalue. renderDisconts then shows the first tab's rows, and renderCountryList builds
 * the all-countries adapter. The account map supplies the email, password, country and currency
 * for every request and label.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import Models.CountryesAdapter;
import Models.DiscontListAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the SearchView's query listener in onCreateOptionsMenu, so typing or submitting a
 * query filters the all-countries tab.
 */
public class TarifFragment extends Fragment implements SearchView.OnQueryTextListener {
	
	public GAutils GAutils;
	View v;
	TabHost tabs;
	Context context;
	LinearLayout discontview,countrylistview;
	/**
	 * Replaced with Main.getAccount() on each onCreateView; every method here reads country,
	 * currency, email and password from it.
	 */
	static Map<String, String> account = new HashMap<String,String>();
	
	LinearLayout calcrow,amountrow;
	TextView amounttitle;
	
	ListView dlistview,clistview;
	/**
	 * Country-name-to-price map from the prices request; stays empty until that request succeeds,
	 * which several places use as the "not loaded yet" test.
	 */
	Map<String,Object> cpricesdata;
	/**
	 * Price-band rows with min, max, price, curr and currency keys; empty means the account's
	 * country has no band grid.
	 */
	ArrayList<Map> disconts;
	DiscontListAdapter adapter;
	/**
	 * Price for the account's own country, compared as a string with each band's price to mark the
	 * current band.
	 */
	String currcountyvalue = "";
	
	ActionBar ab;
	MenuItem searchItem = null;
	
	private CountryesAdapter cAdapter;
	
	/**
	 * Full grouped country list, built lazily from cpricesdata the first time it is needed;
	 * searchclist holds a filtered copy of the same shape.
	 */
	Map<String,ArrayList> clist = new TreeMap<String,ArrayList>();
	Map<String,ArrayList> searchclist = new TreeMap<String,ArrayList>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		context = getActivity();
		account = Main.getAccount();
		
		v = inflater.inflate(R.layout.activity_tarif, container, false);

		((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		
		// Without this the fragment's onCreateOptionsMenu is never called and the search item
		// never appears.
		setHasOptionsMenu(true);    

		// Both collections are reset so results from an earlier view do not survive recreation.
		disconts = new ArrayList();
        cpricesdata = new TreeMap<String,Object>();
		
		prepereInteface();
		prepereTabs();
		// Discount and price requests run in parallel; GetDiscontsthread may start a further
		// prices request if cpricesdata is still empty when it finishes.
		getDiscontsRequest();
		if (Main.ConnectionDetector.isConnectingToInternet()) {
			new GetCountryespricesthread().execute();
        } else {
        	Utils.showAlert(context, getActivity().getString(R.string.errorconnection), getActivity().getString(R.string.noaccesstonetwork));
        }
		
		//Report the screen view to google analytics
		GAutils = new GAutils(context);
		GAutils.setscreen("Экран Тарифы");
		
		return v;
	}
	
	public void prepereInteface(){
		
		discontview  = (LinearLayout)v.findViewById(R.id.discontview);
		countrylistview  = (LinearLayout)v.findViewById(R.id.countrylistview);
		
		dlistview  =(ListView)v.findViewById(R.id.dlistview);
		
		//set curency prefix
		TextView cenazasmslbl = (TextView)v.findViewById(R.id.cenazasmslbl);
		// Requests use "RUR" but string resources are named "RUB", so the code is mapped before
		// the lookup; a resource named after each currency code must exist for getString to
		// succeed.
		String currency = account.get("currency");
		if(currency.equals("RUR")){
			currency = "RUB";
		}

		int strID = context.getResources().getIdentifier(currency, "string", context.getPackageName());
		String prefix = context.getString(strID);
		cenazasmslbl.setText(context.getString(R.string.cenazasms)+" "+prefix);
		
		amountrow = (LinearLayout)v.findViewById(R.id.amountrow);
		amounttitle = (TextView)v.findViewById(R.id.amounttitle);
		
		calcrow = (LinearLayout)v.findViewById(R.id.calcrow);
		clistview =(ListView)v.findViewById(R.id.clistview);
		
		setCalcEnable();
		
        TextView fillupbalance = (TextView)v.findViewById(R.id.fillupbalance);
        
		// The top-up link opens a browser rather than an in-app screen.
		fillupbalance.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showFillbalanceUrl();	
			}
		}); 
	}
	
	/**
	 * Builds a login URL carrying the email and the MD5 of the stored password, so the browser
	 * lands signed in on the billing page.
	 */
	public void showFillbalanceUrl(){
		Intent i = new Intent(Intent.ACTION_VIEW);
		String login = account.get("email");
		String passwd = account.get("password");
		try {
			// If hashing fails, the exception is only printed and the raw password stays in
			// passwd.
			passwd = Utils.MD5(passwd);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String lang = Locale.getDefault().getLanguage();
        lang = lang.trim();
        String ln = "en";
        // Only Russian and Ukrainian locales get the "ru" site; every other language falls back to
        // "en".
        if (lang.equals("ru") || lang.equals("uk")) {
            ln = "ru";
        }
		String url = "https://sms-portal.example/members/login/index?login="+login+"&pass="+passwd+"&l="+ln+"&utm_source=androidapp&utm_medium=mobileapp&utm_campaign=topup&rUrl=%2Fmembers%2Fsms%2Fbilling%2F";
		Uri u = Uri.parse(url);
		i.setData(u);
		startActivity(i);
		
	}
	
	/**
	 * Passes the current disconts and cpricesdata to TariffCalc as extras. Whatever has loaded by
	 * the time of the click is sent, so either may still be empty.
	 */
	public void setCalcEnable(){
		calcrow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
					Intent intent = new Intent(getActivity(), TariffCalc.class);
					Bundle extras = new Bundle();
					extras.putSerializable("Disconts", disconts);
					extras.putSerializable("CountryPrives", (Serializable) cpricesdata);
					
					intent.putExtras(extras);
					startActivity(intent);
			}
		});
	}
	
	/**
	 * Tab ids are the strings "0" and "1" because the change listener parses them back to ints to
	 * pick the visible panel.
	 */
	public void prepereTabs(){
		
		String countrycode = account.get("country");
		
		String cname = Main.getCountryNamebyCode(countrycode);
		
		tabs = (TabHost)v.findViewById(android.R.id.tabhost);
		
		tabs.setup();
 
		TabHost.TabSpec spec = tabs.newTabSpec("0");
		spec.setContent(R.id.discontview);
		// The first tab is labelled with the account country's name, matching the key later looked
		// up in cpricesdata.
		spec.setIndicator(cname);
		tabs.addTab(spec);
 
		spec = tabs.newTabSpec("1");
		spec.setContent(R.id.countrylistview);
		spec.setIndicator(getResources().getString(R.string.allcountryes));
		tabs.addTab(spec);
 
		tabs.setCurrentTab(0);
		
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				
				// Both panels are hidden first, so only the one matching the new tab is shown.
				discontview.setVisibility(View.GONE);
				countrylistview.setVisibility(View.GONE);
				
				int currentTab = Integer.parseInt(tabId);
				switch (currentTab) {
				case 0:
					// Search applies only to the all-countries list, so the menu item is hidden on
					// the first tab and shown on the second.
					if(searchItem!=null)
						searchItem.setVisible(false);
					discontview.setVisibility(View.VISIBLE);
					break;
				case 1:
					if(searchItem!=null)
						searchItem.setVisible(true);
					countrylistview.setVisibility(View.VISIBLE);
					// Opening the list tab before prices arrive triggers another fetch; otherwise
					// clist is built and rendered once and reused on later visits.
					if((cpricesdata==null)||(cpricesdata.size()==0)){
						new GetCountryespricesthread().execute();
					}else{
						if(clist.size()==0){
							clist = Utils.getCountryListfromData(cpricesdata);
							renderCountryList(clist);
						}
					}
					break;
				default:
					break;
				}
			}
		});
 
 
		TabWidget widget = tabs.getTabWidget();
		// Each tab view gets the custom indicator background, but only if it has a standard title
		// view; focus is turned off on every tab view.
		for (int i = 0; i < widget.getChildCount(); i++) {
			View v = widget.getChildAt(i);
			v.setFocusable(false);
			// Look for the title view
			TextView tv = (TextView) v.findViewById(android.R.id.title); //for Tab Title
			if(tv!=null){
				v.setBackgroundResource(R.drawable.tab_indicator_ab_example);
			}
		}
		
	}

	public boolean onQueryTextChange(String text) {
		search(text);
		return true;
	}
	
	/**
	 * Shows a connection alert instead of requesting when the device is offline.
	 */
	public void getDiscontsRequest(){
    	if (Main.ConnectionDetector.isConnectingToInternet()) {
         	new GetDiscontsthread().execute();
         } else {
        	Utils.showAlert(context, getActivity().getString(R.string.errorconnection), getActivity().getString(R.string.noaccesstonetwork));
         }	
	}
	
	public void renderCountryList(Map<String,ArrayList> cclist) {
		new renderCountryesthread().execute(cclist);
	}
	
	@Override
	public boolean onQueryTextSubmit(String text) {
		Log.d("QUERY", "HSearch text is "+text);
		search(text);
		return true;
	}
	
	/**
	 * Empty text is ignored, so clearing the box leaves the last filtered list; the full list
	 * comes back only when the search item collapses.
	 */
	public void search(String text){
		if(text.length()!=0){
			searchclist = new TreeMap<String,ArrayList>();
			
	        // Always filters the full clist, not the previous result, so each keystroke starts
	        // from all countries.
	        searchclist = Utils.searchInCountryes(text,clist);
	        Log.d("LOG", "search contacts "+searchclist);
			renderCountryList(searchclist);
		}		
	}	    

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    
		inflater.inflate(R.menu.only_search, menu);
		
        searchItem = menu.findItem(R.id.action_search);
        
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Consumes the touch and asks for focus so the query field takes input at the first tap.
        searchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                searchView.requestFocusFromTouch();
				return true;
			}
        	
        });
		// Query text is set white to stay readable on the action bar.
		SearchView.SearchAutoComplete searchFind = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		searchFind.setTextColor(Color.WHITE);
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);
             
        MenuItemCompat.setOnActionExpandListener(searchItem,new MenuItemCompat.OnActionExpandListener() {
          @Override
          public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
          }
    
          @Override
          public boolean onMenuItemActionCollapse(MenuItem item) {
        	Log.d("LOG", "onMenuItemActionCollapse "+item.getItemId());
        	
        	if(clist!=null){
        		if(clist.size()>0)
        			renderCountryList(clist);
        	}
        	searchclist = new TreeMap<String,ArrayList>();
            return true;
          }
        });
    	
    	// Starts hidden because tab 0 is current when the menu is first made.
    	if(searchItem!=null){
    		searchItem.setVisible(false);
    	}
	}
	
	/**
	 * Routes a response by method name. If "error" is absent, get throws, the exception is
	 * printed, error stays empty, and the response counts as a success.
	 */
	public void renderresultdata(JSONObject jsonObject,String method) throws JSONException{
		Log.d("LOG", "method "+method+" result: "+jsonObject);
        	
        	TextView emptytw = (TextView)v.findViewById(R.id.emptylist);
        	
        	if(method.equals("getcountrypricesgrid")){
        		String error = "";
            	try {
        			error= jsonObject.get("error").toString();
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        	
        		if(error.length()<=0){
	                // A JSONException from a missing "discounts" key is not caught here and
	                // reaches the caller's catch.
	                JSONArray discounts = (JSONArray)jsonObject.get("discounts");
	                if(discounts.length()>0){
	                	parseDiscountsData(discounts);
	                }
        		}
        	}else if(method.equals("getcountryprices")){
        		
            	String error = "";
            	try {
        			error= jsonObject.get("error").toString();
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
            	
                	if(error.length()>0){
                		// The server text "No exceptions" means no special pricing, so the
                		// empty-list message is shown instead of an alert.
                		if(error.equals("No exceptions")){
                    		dlistview.setVisibility(View.GONE);
                			emptytw.setVisibility(View.VISIBLE);
                		}else{
                			Utils.showAlert(context, getResources().getString(R.string.connectionerror),getResources().getString(R.string.checkinternetconnection));
                		}
                	}else{
                    	// Any non-empty response, or one with already-loaded bands, is parsed and
                    	// rendered; otherwise the empty message is shown.
                    	if((jsonObject.length()>0) || (disconts.size()>0)){
                        	parseCountryPrices(jsonObject);
                        	renderDisconts();
                    		dlistview.setVisibility(View.VISIBLE);
                    		emptytw.setVisibility(View.GONE);
                    	}else{
                			dlistview.setVisibility(View.GONE);
                			emptytw.setVisibility(View.VISIBLE);
                    	}      
                	}

        		
        	}
	}
	

	public void parseCountryPrices(JSONObject jsonObject) throws JSONException{
		// Replaces the whole map, so a second prices response discards the first.
		cpricesdata = JsonHelper.toMap(jsonObject);
		
		if(cpricesdata.size()>0){
			String countrycode = account.get("country");
			String cname = Main.getCountryNamebyCode(countrycode);
			// currcountyvalue keeps its previous value if the country name is missing or maps to
			// null.
			if(cpricesdata.containsKey(cname)){
				if(cpricesdata.get(cname)!=null)
					currcountyvalue = cpricesdata.get(cname).toString();
			}
			Log.d("LOG", "currcountyvalue "+currcountyvalue);
		}else
			currcountyvalue ="";
		
		// The country list is rendered right away only if its tab is open; otherwise the tab
		// listener builds it on first visit.
		if(tabs.getCurrentTab()==1){
			if(clist.size()==0){
				clist = Utils.getCountryListfromData(cpricesdata);
			}
			renderCountryList(clist);
		}
	}
	
	/**
	 * Rebuilds disconts from the grid; getString throws if an entry lacks min, max or price, and
	 * the caller catches it.
	 */
	public void parseDiscountsData(JSONArray discounts) throws JSONException{
		
		String currency = account.get("currency");
		if(currency.equals("RUB")){
			currency = "RUR";
		}
		
		Log.d("LOG", "discounts "+discounts);
		disconts = new ArrayList<Map>();
		for (int i = 0; i < discounts.length(); i++) {
		    JSONObject object = (JSONObject) discounts.get(i);

		    Map<String,String> drow = new HashMap<String,String>();

		    drow.put("min",object.getString("min"));
		    drow.put("max",object.getString("max"));
		    drow.put("price",object.getString("price")); 
		    // Every band starts unmarked; renderDisconts sets curr to "1" on the band whose price
		    // matches the country price.
		    drow.put("curr","0");
		    drow.put("currency",currency); 
		    
		    disconts.add(drow);
		}
		Log.d("LOG", "New disconts: "+disconts);
	}
	
	public void renderDisconts(){
		ArrayList<Map> data = new  ArrayList<Map>();
		// With no bands, one row shows the country and its flat price with blank limits, and the
		// column title switches to region.
		if(disconts.size()==0){
			
			String countrycode = account.get("country");
			String cname = Main.getCountryNamebyCode(countrycode);
			Map<String,String> object = new HashMap<String,String>();
			
			object.put("country",cname);
			object.put("price",currcountyvalue);
			object.put("min","");
			object.put("max","");
			data.add(object);
			amounttitle.setText(context.getString(R.string.region));
		}else{
			// ArrayList.clone is shallow, so the curr changes below also change the maps held in
			// disconts. Example: currcountyvalue "0.35" with band prices "0.40" and "0.35" marks
			// only the second band's curr "1".
			data = (ArrayList<Map>) disconts.clone();
			for(int i=0;i<data.size();i++){
				Map<String,String> drow = new HashMap<String,String>();
				drow = data.get(i);
				if(currcountyvalue.equals(drow.get("price"))){
					drow.put("curr","1");
				}else{
					drow.put("curr","0");
				}
			}
			amounttitle.setText(context.getString(R.string.amountofpayment));
		}
		
		adapter = new DiscontListAdapter(context, data);
        dlistview.setAdapter(adapter);
	}
	
	
	/**
	 * Builds a sectioned CountryesAdapter off the UI thread and attaches it to clistview
	 * afterwards. Each call replaces cAdapter.
	 */
	private class renderCountryesthread extends AsyncTask<Map<String,ArrayList>, Integer, Void> {
	      JSONObject pricesresult;
	      
			@Override
			protected void onPreExecute() {
			  super.onPreExecute();
			  ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			}
			
	      
	      @Override
	      protected Void doInBackground(Map<String,ArrayList>...params) {
	    	  
	  		String currency = account.get("currency");
	  		if(currency.equals("RUR")){
	  			currency = "RUB";
	  		}
	  		
			int strID = context.getResources().getIdentifier(currency, "string", context.getPackageName());
			String currencyprefix = context.getString(strID);
			
			Map<String,ArrayList> cclist = null;
			if(params.length>0)
				cclist = params[0]; 
			
			if(cclist!=null){
	        
	            cAdapter = new CountryesAdapter(context);
	            
	            cAdapter.addData(cclist);
	            cAdapter.setCurrency(currencyprefix);
	            
	            Iterator cit = cclist.entrySet().iterator();
		        while (cit.hasNext()) {
		            Map.Entry pair = (Map.Entry)cit.next();
		            // Keys are taken in TreeMap order; key "1" gets no section header, so its rows
		            // appear without a header.
		            if(!pair.getKey().equals("1")){
		            	cAdapter.addSectionHeaderItem((String) pair.getKey());
		            }
		            
		            ArrayList<Map> letterlist = new ArrayList();
		            letterlist = (ArrayList<Map>) pair.getValue();
		            
		            for(int i=0;i<letterlist.size();i++){
		            	// Items are ids of the form key_index; a key "A" with three entries adds
		            	// "A_0", "A_1" and "A_2", which the adapter resolves against the data
		            	// given in addData.
		            	cAdapter.addItem(pair.getKey()+"_"+i);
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
	          
			// Skips UI work if the fragment was detached while the task ran, since getActivity
			// would then be null.
			if (isAdded()) {
			    ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			    if(cAdapter!=null)
			    	clistview.setAdapter(cAdapter);
	       	}
	      }
	}
	
	private class GetCountryespricesthread extends AsyncTask<Void, Integer, Void> {
	      JSONObject pricesresult;
	      
			@Override
			protected void onPreExecute() {
			  super.onPreExecute();
			  ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			}
			
	      
	      @Override
	      protected Void doInBackground(Void... params) {
	          // Any network or parse failure leaves pricesresult null, which onPostExecute reports
	          // as a connection error.
	          try {
	    			
	    			String currency = account.get("currency");
	    			if(currency.equals("RUB")){
	    				currency = "RUR";
	    			}
	    			
	    			String lang = Locale.getDefault().getLanguage();
	    	        String ln = "en";
	    	        if (lang.equals("ru") || lang.equals("uk")) {
	    	            ln = "ru";
	    	        } 
	    			// Sends the site language and the "RUR"-mapped currency code.
	    			pricesresult = Request.getcountryprices(ln,currency);
	    		}catch (ClientProtocolException e) {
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
	          
			if (isAdded()) {
				    try {
			          ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
	   
			    		// A null or empty response brings up the connection alert instead of
			    		// clearing the list.
			    		if ((pricesresult != null) && (pricesresult.length()>0)) {
					        renderresultdata(pricesresult,"getcountryprices");
					    }else{
					        Utils.showAlert(context, getResources().getString(R.string.connectionerror),getResources().getString(R.string.checkinternetconnection));
					    }
		          } catch (JSONException e) {
			  			e.printStackTrace();
		          }
	       	}
	      }
	}
	
	private class GetDiscontsthread extends AsyncTask<Void, Integer, Void> {
	      JSONObject discontresult;
	      
			@Override
			protected void onPreExecute() {
			  super.onPreExecute();
			  ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			}
			
	      
	      @Override
	      protected Void doInBackground(Void... params) {
	          try {
	        	// The grid is requested for the account's country code, not its display name.
	        	String code = account.get("country");	
	      		String currency = account.get("currency");
	      		if(currency.equals("RUB")){
	      			currency = "RUR";
	      		}
	      		discontresult = Request.getcountrypricesgrid(code,currency);
	    		}catch (ClientProtocolException e) {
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
	          
			if (isAdded()) {
				    try {
			          ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			          
					   // Starts another prices fetch whenever prices have not loaded yet; this can
					   // overlap the one started in onCreateView.
					   if(cpricesdata.size()==0){
							new GetCountryespricesthread().execute();
					   }
	   
			    		// An empty or failed grid response is ignored silently, leaving disconts
			    		// empty so renderDisconts shows the flat-price row.
			    		if ((discontresult != null)&&(discontresult.length()>0)) {
			    			renderresultdata(discontresult,"getcountrypricesgrid");
					    }
		          } catch (JSONException e) {
			  			e.printStackTrace();
		          }
	       	}
	      }
	}
}
