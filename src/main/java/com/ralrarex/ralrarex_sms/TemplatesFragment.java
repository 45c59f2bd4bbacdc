/*
 * Shows the user's SMS templates in a list that can be searched, refreshed by pulling down, and
 * edited in bulk. GetTemplatesthread fetches the list, renderresultdata checks the reply, and
 * parseTemplatesData turns each JSON object into a row map, caches the rows and renders them. When
 * the network is down, the last cached rows are shown instead. A search fills searchata from
 * mytemplates, and whichever of the two lists is non-empty decides what a list position means for
 * taps and deletions. A long press opens an action mode in which taps collect positions in
 * removelist, and the trash item deletes them through deltemplatethread after the user confirms.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Request;
import Classes.Utils;

import Models.TemplateListAdapter;
import Models.TemplatesCategoryAdapter;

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
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatesFragment extends Fragment implements SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener{ 
	
	/**
	 * Replaced with Main.getAccount() on every onCreateView; prepereTabs reads its "country"
	 * entry.
	 */
	static Map<String,String> account = new HashMap<String, String>();
	public GAutils GAutils;
	ListView clistview;
	ListView mytemplateslistview;
	TemplateListAdapter adapter;
	LinearLayout mytemplatesview;
	LinearLayout congratelationsview;
	/**
	 * VIEW_CATALOG shares the value 10, so a return from TemplateCategory also passes the
	 * VIEW_TEMPLATE_PAGE check in onActivityResult.
	 */
	protected static final int VIEW_TEMPLATE_PAGE = 10;
	protected static final int VIEW_CATALOG = 10;
	private static final int VIEW_ADD_FORM = 20;
	TabHost tabs;
	private TemplatesCategoryAdapter cAdapter;
	MenuItem searchItem;
	ActionBar ab;
	/**
	 * Full template list of row maps with keys cat, text, filtr, id, date and count. startRequest
	 * replaces it with a new empty list, and parseTemplatesData or the cache then fills it.
	 */
	ArrayList<Map> mytemplates;
	ArrayList<String> categories = new ArrayList<String>();
	/**
	 * Filtered search results; while non-empty, list positions index this list instead of
	 * mytemplates. It is reset to empty whenever the full list is rendered.
	 */
	ArrayList<Map> searchata;
	public ActionMode amode;
	/**
	 * True only while the contextual action mode is open; it blocks pull-to-refresh and stops a
	 * second long press from starting another mode.
	 */
	public boolean cab = false; 
	View v;
	Context context;
	/**
	 * Positions in the displayed list, not template ids; deltemplatethread resolves them against
	 * searchata or mytemplates when it runs.
	 */
	ArrayList<Integer> removelist = new ArrayList<Integer>();
	SwipeRefreshLayout  swipeLayout;
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Setup order matters: views are looked up before tabs and the tab listener use them, and
    	// the swipe layout exists before any result handler toggles its visibility.
    	context = getActivity();
    	account = Main.getAccount();
        v = inflater.inflate(R.layout.activity_templates, container, false);
        ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility (false);
        setHasOptionsMenu(true);
        mytemplates = new ArrayList<Map>();
        searchata = new ArrayList<Map>();
        
        prepereInteface();
        
        String lang = Locale.getDefault().getLanguage();
    	Log.d("LOG", "lang "+lang);

    	((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.mytemplates));
        
        // Only Russian and Ukrainian locales get the two-tab layout with the congratulations
        // categories; other locales keep the bare TabHost with no tabs added.
        if(lang.equals("ru") || lang.equals("uk")){
        	prepereTabs();
	    }
	    else{
	    	tabs = (TabHost) v.findViewById(android.R.id.tabhost);
	    	tabs.setBackgroundDrawable(null);
	    }
        prepereSwipeDown();

        // The first load starts here: a network fetch, or the cache plus an alert when offline.
        startRequest();
     
       
        // Records this screen under a fixed screen name through GAutils.
        GAutils = new GAutils(context);
        GAutils.setscreen("Экран Шаблоны SMS");
        return v;
    }
    
    /**
     * Reads back the list that parseTemplatesData stored under the key "mytemplateslist" and
     * renders it only if it has rows. On an IO or class error the trace is printed, and
     * mytemplates keeps the empty list that startRequest just assigned.
     */
    public void getTemplatesFromCache(){
		try {
			mytemplates = (ArrayList<Map>) Utils.readObject(context, "mytemplateslist");
			if(mytemplates.size()>0){
				searchata = new ArrayList<Map>();
				renderResultList(mytemplates);
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    }
    /**
     * Binds this fragment as the pull-to-refresh listener and sets the four colours the spinner
     * cycles through.
     */
    public void prepereSwipeDown(){
    	swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
    	swipeLayout.setOnRefreshListener(this);
    	swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);
    }
    @Override
    public void onRefresh() {
    	// Refreshing would replace the list that searchata and removelist positions refer to, so
    	// during a search or selection the spinner is just stopped. Otherwise, after a 1000 ms
    	// delay the spinner is hidden and the action-bar progress of the new request takes over.
    	if(!cab && searchata.size() == 0){
	    	new Handler().postDelayed(new Runnable() {
	            @Override public void run() {
	            	swipeLayout.setRefreshing(false);
	            	startRequest();
	            }
	        }, 1000);
    	}
    	else{
    		 swipeLayout.setRefreshing(false);
    	}
    }
    
    public void prepereInteface(){
    	mytemplatesview = (LinearLayout) v.findViewById(R.id.mytemplatesview);
        congratelationsview = (LinearLayout) v.findViewById(R.id.congratelationsview);
        clistview = (ListView) v.findViewById(R.id.clistview);
        mytemplateslistview = (ListView) v.findViewById(R.id.mytemplateslistview);
        setMytemplateListviewClicable();

    }
    /**
     * The tab tags "0" and "1" are parsed back to ints in the change listener, so they must stay
     * numeric.
     */
    public void prepereTabs(){
    	String s = account.get("country");

    	
    	tabs = (TabHost) v.findViewById(android.R.id.tabhost);
    	tabs.setup();
    	
    	TabHost.TabSpec spec=tabs.newTabSpec("0");
       	spec.setContent(R.id.mytemplatesview);
       	spec.setIndicator(getResources().getString(R.string.mytemplates));
       	tabs.addTab(spec);
       	
       	spec=tabs.newTabSpec("1");
       	spec.setContent(R.id.congratelationsview);
       	spec.setIndicator(getResources().getString(R.string.pozdravlen));
       	tabs.addTab(spec);
       	
        		 
       	tabs.setCurrentTab(0);
		
		// On each switch, both panes are hidden and then only the chosen one is shown. The
		// templates tab reloads only when its list is empty. The categories tab fetches categories
		// once and builds their adapter in the background; an empty category list is fetched again
		// on each visit.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				mytemplatesview.setVisibility(View.GONE);
				congratelationsview.setVisibility(View.GONE);
				
				switch (Integer.parseInt(tabId)) {
				case 0:
					if(searchItem != null)
						searchItem.setVisible(true);
					mytemplatesview.setVisibility(View.VISIBLE);
					if(mytemplates.size() ==0){
						startRequest();
					}
					break;

				case 1:
					if(searchItem != null)
						searchItem.setVisible(false);
					if(categories.size() ==0){
						categories = Main.getCongrTemplatesCategories();
						new renderCategoryesthread().execute(categories);
					}
					congratelationsview.setVisibility(View.VISIBLE);
					break;
				}
			}});


		// Each tab indicator is made non-focusable and given the custom indicator background.
		TabWidget widget = tabs.getTabWidget();
		for(int i = 0; i < widget.getChildCount(); i++) {
			View v = widget.getChildAt(i);
			
			v.setFocusable(false);
			// Look for the title view to ensure this is an indicator and not a divider.
			TextView tv = (TextView)v.findViewById(android.R.id.title);
			if(tv == null) {
				continue;
			}
			else{
				v.setBackgroundResource(R.drawable.tab_indicator_ab_example);
				
			}
		}
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search field text is set to white, and this fragment receives both typing and submit
        // events.
        inflater.inflate(R.menu.withsearch_plus, menu);
        searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchView.SearchAutoComplete searchPlate = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchPlate.setTextColor(Color.WHITE);
		searchView.setQueryHint(getString(R.string.search));
		searchView.setOnQueryTextListener(this);
		// Expanding search switches to the first tab, so results show in the templates pane.
		// Collapsing restores the full list and empties searchata, so positions index mytemplates
		// again.
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
	        @Override
	        public boolean onMenuItemActionExpand(MenuItem item) {
	        	tabs.setCurrentTab(0);
	            return true;
	        }
	        @Override
	        public boolean onMenuItemActionCollapse(MenuItem item) {
	            renderResultList(mytemplates);
	        	searchata = new ArrayList<Map>();
	            return true;
	        }
	    });
    }
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case R.id.plus_btn:
	            showaddedView();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }

	}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
          super.onActivityResult(requestCode, resultCode, data);
          ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility (false);
          
         String textsms = Main.mSettings.getString("templatechanged", ""); 
         // The "templatechanged" flag is read from shared settings and must be exactly "1".
         // Reloading happens unless the congratulations tab is shown; without tabs the index is -1.
         if( ( requestCode == VIEW_TEMPLATE_PAGE ||  requestCode == VIEW_ADD_FORM ) && tabs.getCurrentTab() != 1 && textsms.equals("1") ){
        	 startRequest();
         }
         
        // The flag is cleared after every result, reloaded or not, so a later return cannot act on
        // an old change.
        SharedPreferences.Editor meditor = Main.mSettings.edit();
 	    meditor.putString("templatechanged", "");
 	    meditor.commit();
    }
    /**
     * The action-bar progress shown here stays on until onActivityResult hides it.
     */
    public void showaddedView() {       
    	   Intent intent = new Intent(getActivity(), TemplateAdd.class);
    	    ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility (true);
           startActivityForResult(intent, VIEW_ADD_FORM);
    }

    @Override
	public boolean onQueryTextChange(String newText) {
    	search(newText);
		return true;
	}
    @Override
	public boolean onQueryTextSubmit(String query) {
    	search(query);
		return true;
	}
    /**
     * Matching is a case-insensitive substring test on the name (filtr) or the text of each row.
     * For example, the query "BIRTH" matches a row whose text is "Happy birthday". With no
     * mytemplates, or an empty one, nothing happens.
     */
    public void search(String text){
    	if(mytemplates != null){
    		if(mytemplates.size()!=0){
    			searchata = new ArrayList<Map>();

	    		if(text.length() == 0){
	    			// An empty query shows the full list; searchata stays empty, so positions index
	    			// mytemplates and pull-to-refresh reloads.
	    			renderResultList(mytemplates);
	    			return;
	    		}
	    		else{
	    			for (int i = 0; i < mytemplates.size(); i++) {
		    			Map<String, String> ab = new HashMap<String, String>();
		    			ab = mytemplates.get(i);
		    			String name = ab.get("filtr");
		    			String descr = ab.get("text");
		                if (name.toLowerCase().contains(text.toLowerCase())  || descr.toLowerCase().contains(text.toLowerCase()) )     
		                	searchata.add(ab);
	    			}

	    		}
    			// With no match a toast is shown and the empty list is rendered; searchata stays
    			// empty, which again allows pull-to-refresh.
    			if(searchata.size()==0){
    		      	Toast.makeText(context, getActivity().getResources().getString(R.string.searchresultno), Toast.LENGTH_SHORT).show();
    			}
	    		renderResultList(searchata);
		}
    	}
	}
    /**
     * The list is emptied first, because parseTemplatesData appends to it rather than replacing
     * it.
     */
    public void startRequest(){
    	 mytemplates = new ArrayList<Map>();
    	if(Main.ConnectionDetector.isConnectingToInternet())
    	    new GetTemplatesthread().execute();
    	else{
    		getTemplatesFromCache();
    		Utils.showAlert(context, getActivity().getString(R.string.errorconnection), getActivity().getString(R.string.noaccesstonetwork));
    	}
    		
    }
/**
 * Each object must carry date, id, text and name; a missing key throws JSONException out to the
 * caller's catch. The name is stored under "filtr", the key that search matches on.
 */
public void parseTemplatesData(JSONArray templatesresult) throws JSONException {
   		
   		Log.d("LOG", "templatesresult: "+templatesresult);
   		
            for (int i = 0; i < templatesresult.length(); i++) {
                JSONObject object = (JSONObject) templatesresult.get(i); 
                
                String date = object.getString("date");
                String id = object.getString("id");
                String text = object.getString("text");
                String title = object.getString("name");
                
                Map<String, String> row = new HashMap<String, String>();
                row.put("cat", "");
                row.put("text",text);
                row.put("filtr", title);
                row.put("id", id);
                row.put("date", date);
                
                // The count is text.length() plus one for each line after the first. If countLines
                // gives 3 for a 20-char text, length is 2, charcount is 20 + 4 = 24, and after
                // subtracting 2 it is 22.
                int length = Utils.countLines(text);
    			length--;
    			int charcount = text.length() + length*2;

    			if(length > 0)
    				charcount = charcount - length;
                
                row.put("count",charcount+"");

                
                mytemplates.add(row);
            }
	    Log.d("LOG", "mytemplates: "+mytemplates);
        // The cache is written only when there are rows, so an empty reply never overwrites the
        // last good cached list.
        if(mytemplates.size()>0){
        	// The full list is shown again, so taps and deletions must index it, not an old search.
        	searchata = new ArrayList<Map>();
        	renderResultList(mytemplates);
        	try {
				Utils.writeObject(context, "mytemplateslist", mytemplates);
	        } catch (IOException e) {
				e.printStackTrace();
			}
        }
        else{
            TextView emptytw = (TextView) v.findViewById(R.id.emptytemplatelist);
        	mytemplateslistview.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.GONE);
        	emptytw.setVisibility(View.VISIBLE);
        }
}
/**
 * A new adapter is built for every render, so the caller's list becomes the data that the tap and
 * delete handlers must match.
 */
public void renderResultList(ArrayList<Map> data){
        adapter = new TemplateListAdapter(context, data);
        mytemplateslistview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mytemplateslistview.setAdapter(adapter);
        // The long press is reported as not consumed (false). Once the mode is open, cab stops
        // further presses from starting another one.
        mytemplateslistview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
        	public boolean onItemLongClick(AdapterView<?> arg0, View abv, int position, long arg3) {
        		if(!cab)
        			((ActionBarActivity) getActivity()).startSupportActionMode(abCallback);
        		return false;
        	}
		});

}
/**
 * A normal tap opens TemplatePage with the tapped row map as the "HashMapTemplate" extra. This
 * listener is installed again when the action mode ends, because onCreateActionMode replaces it.
 */
public void setMytemplateListviewClicable(){
    mytemplateslistview.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
        {
            Log.d("LOG","cleced at addrbook "+position);
            ArrayList<Map> data = new ArrayList<Map>();
            
            // The same list choice as deletion: search results while any exist, otherwise the full
            // list. clone gives a shallow copy of the list.
            if(searchata.size() > 0)
            	data = (ArrayList<Map>) searchata.clone();
			else
				data = (ArrayList<Map>) mytemplates.clone();

            Map<String, String> ab = new HashMap<String, String>();
            ab = data.get(position);
            Intent intent = new Intent(getActivity(), TemplatePage.class);
            Bundle extras = new Bundle();
            extras.putSerializable("HashMapTemplate", (Serializable) ab);
            intent.putExtras(extras);
            ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility (true);
            startActivityForResult(intent, VIEW_TEMPLATE_PAGE);
        }
    });
    }

    /**
     * Drives bulk selection: creating the mode swaps the tap handler for a toggle, and destroying
     * it restores normal taps and clears the selection.
     */
    public ActionMode.Callback abCallback = new ActionMode.Callback() {
    	@Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    		// The title starts at "1 selected"; taps then set it from removelist.size(). The mode
    		// is kept in amode so deltemplatethread can finish it.
    		String selected = context.getResources().getString(R.string.selected).toLowerCase();
			mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+1+" "+selected+"</font>"));
        	amode = mode;
        	cab = true;
        	return false;
    	}
    	
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	cab = false;
            removelist = new ArrayList<Integer>();
        	Log.d("LOG","close removelist "+removelist);
			// Only the rows now on screen are child views, so only their highlight is reset here.
			int count = mytemplateslistview.getChildCount();

			  for(int x = 0; x < count; x++) {
			    View child = mytemplateslistview.getChildAt(x);  
			    child.setBackgroundColor(context.getResources().getColor(R.color.viewbg) );
			  }
        	amode = null;
			setMytemplateListviewClicable();
        }

		@Override
		public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.cap_menu, menu);
	        
	        mytemplateslistview.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    	{
	    		@Override
	    		public void onItemClick(AdapterView<?> parent, View abv, int position, long arg3){
	    			if(cab){
	        			// A selected position is found by index and removed with remove(int); the
	        			// loop stops after the first match, so each position is listed at most
	        			// once.
	        			if (removelist.contains(position)) {
	        				for (int i = 0; i < removelist.size(); i++) {
	        					if(removelist.get(i) == position){
	        						removelist.remove(i);
	        						abv.setBackgroundColor(context.getResources().getColor(R.color.viewbg) );
	        	    				adapter.notifyDataSetChanged();	
	        	    				break;
	        					}
							}
	    				}
	    				else{
	    					removelist.add(position);
	        				abv.setBackgroundColor(context.getResources().getColor(R.color.selecetd) );
	        	    		adapter.notifyDataSetChanged();	
	    				}
	    				String selected = context.getResources().getString(R.string.selected).toLowerCase();
	        			mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+removelist.size()+" "+selected+"</font>"));
	    				Log.d("LOG","removelist "+removelist);
	    			}
	    		}
	    	});
		return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean ret = false; 
			 // The trash item does nothing with an empty selection; the mode stays open until the
			 // deletion finishes or the user closes it.
			 if (item.getItemId() == R.id.trash) {
				 if(removelist.size()>0){
					 deletemytemplate(); 
				 }
			}
			 return ret;
		}

    };
    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must choose OK or
     * Cancel. OK starts deletion only when a connection exists; otherwise it shows an alert and
     * nothing is deleted.
     */
    public void deletemytemplate(){
    	AlertDialog ad = new AlertDialog.Builder(context).create();
	    ad.setCancelable(false);
	    ad.setTitle(getActivity().getString(R.string.deletetemplate));
	    ad.setMessage(getActivity().getString(R.string.confirmdelatemplate));
	    ad.setButton("OK", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   if(Main.ConnectionDetector.isConnectingToInternet()){
				   new deltemplatethread().execute();
			   }
			   else
				   Utils.showAlert(context, getActivity().getString(R.string.errorconnection), getActivity().getString(R.string.noaccesstonetwork));
			   dialog.dismiss();
	    	}
		});
	    ad.setButton2(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				return;
			}
		});
	    ad.show();
    }
    /**
     * A missing "error" key throws, is caught, and leaves error empty, so the reply is treated as
     * a success. Any non-empty error hides the list and shows the empty-list message.
     */
    public void renderresultdata(JSONObject jsonObject,String method) throws JSONException{
        TextView emptytw = (TextView) v.findViewById(R.id.emptytemplatelist);
    	if(method.equals("getsmstemplateslist")){
	    	String error = "";
	    	try {
				error = jsonObject.get("error").toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(error.length() > 0 ){
				mytemplateslistview.setVisibility(View.GONE);
	            swipeLayout.setVisibility(View.GONE);
	        	emptytw.setVisibility(View.VISIBLE);
			}
			else{
		    	mytemplateslistview.setVisibility(View.VISIBLE);
	            swipeLayout.setVisibility(View.VISIBLE);
	        	emptytw.setVisibility(View.GONE);
	        	 
		    	// The "result" value is read as a JSONArray; an empty array shows the empty-list
		    	// message instead of parsing.
		    	JSONArray templatesresult = (JSONArray) jsonObject.get("result");

	            if (templatesresult.length() > 0) {
	            	parseTemplatesData(templatesresult);

	            }
	            else{
	            	mytemplateslistview.setVisibility(View.GONE);
		            swipeLayout.setVisibility(View.GONE);
		        	emptytw.setVisibility(View.VISIBLE);
	            }
			}
    	}
    	else if(method.equals("deltemplates")){
        	String error = "";
        	try {
				error = jsonObject.get("error").toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(error.length() > 0 ){
				Log.d("LOG", "error: "+error);
			}
			else{
				((Main) getActivity()).showFragment(3, true);
			}
    	}
    }
    /**
     * Deletes the selected templates one request at a time, then closes the action mode and
     * reports the outcome.
     */
    public class deltemplatethread extends AsyncTask<Void, Integer, Void> {
        JSONObject deltemplatesresult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility (true);
        }
        @Override
        protected Void doInBackground(Void... params) {
        	String id;
        	ArrayList<Map> data = new ArrayList<Map>();
        	
        	// Positions are resolved against the list that was shown when they were picked: search
        	// results if any, otherwise the full list.
        	if(searchata.size() > 0)
            	data = (ArrayList<Map>) searchata.clone();
			else
				data = (ArrayList<Map>) mytemplates.clone();
			
			// A failed request is printed and the loop moves on. deltemplatesresult keeps only the
			// last reply, so the outcome shown depends on the final deletion.
			if(removelist.size() >0)
				for (int i = 0; i < removelist.size(); i++) {
					id = (String) data.get(removelist.get(i)).get("id");
					Log.d("LOG","deleting id " +id);

			    	try {
			    		deltemplatesresult = Request.deletetemplate(id);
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
            // The fragment may be detached by the time the task ends; without this check
            // getActivity() and getResources() would fail. Finishing the mode also clears
            // removelist.
            if(isAdded()){
            	if(amode != null)
            		amode.finish();
	            try {
					((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility (false);
					
					if( deltemplatesresult != null && deltemplatesresult.length() > 0 ){
	                	renderresultdata(deltemplatesresult,"deltemplates");
	                }else{
	                	Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
	                }
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
            }
        }
    }
/**
 * Builds the categories adapter: the full category list, a header row, then one item per category,
 * named with its index.
 */
private class renderCategoryesthread extends AsyncTask<ArrayList<String>, Integer, Void> {
    JSONObject pricesresult;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility (true);
    }
    @Override
    protected Void doInBackground(ArrayList<String>... params) {
    	ArrayList<String> cclist = null;
    	if(params.length > 0)
    		cclist = params[0];
		if(cclist != null){
			cAdapter = new TemplatesCategoryAdapter(context);
			cAdapter.addData(cclist);
			cAdapter.addSectionHeaderItem(getResources().getString(R.string.categor));
			
	        for (int i = 0; i < cclist.size(); i++) {
	        	// For categories ["Birthday", "New Year"] the items after the header are
	        	// "Birthday_0" and "New Year_1".
	        	cAdapter.addItem(cclist.get(i) +"_"+i);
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
        	
        	((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility (false);

			// The adapter is null if no category list was passed in, and then the view keeps no
			// adapter or click handler.
			if(cAdapter != null){
				clistview.setAdapter(cAdapter);
		        clistview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		        {
		            @Override
		            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
		            {
		                // Row 0 is the header, so row n shows categories[n-1].
		                String catname = categories.get(position - 1);
		                Intent intent = new Intent(getActivity(), TemplateCategory.class);
		                Bundle extras = new Bundle();
		                extras.putString("cat", catname );
		                intent.putExtras(extras);
		                ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility (true);
		                // The chosen category name goes to TemplateCategory in the "cat" extra.
		                startActivityForResult(intent, VIEW_CATALOG);
		            }
		        });

				
			}
	    }
    }
}

/**
 * Fetches the template list in the background and hands any non-empty reply to renderresultdata.
 */
private class GetTemplatesthread extends AsyncTask<Void, Integer, Void> {
    JSONObject templatresult;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility (true);
    }
    @Override
    protected Void doInBackground(Void... params) {

    	// Any failure is printed and leaves templatresult null, which onPostExecute reports with a
    	// connection alert.
    	try {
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
        if(isAdded()){
            try {
				((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility (false);
				
				// A null or empty JSON reply counts as a connection problem, not as an empty list.
				if( templatresult != null && templatresult.length() > 0 ){
                	renderresultdata(templatresult,"getsmstemplateslist");
                }else{
                	Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
}
