/*
 * Shows a paged, sectioned history list with pull-to-refresh and search. A request (plain, or with
 * a search map) runs in GetDatathread, which fetches one page at the current limit offset.
 * renderresultdata checks the response's error field and hands the result object to
 * parseHistoryData, which merges the page into historydata. renderHistoryData then feeds
 * historydata to the adapter on the UI thread. Refresh, a new search and closing the search view
 * each reset limit to 0 and replace historydata before asking again. The first page is also
 * written to a local cache, which is shown when offline or when a request returns nothing.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import Models.HistoryAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment implements SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener{
	
     SwipeRefreshLayout swipeLayout;
	 Context context;
	 /**
	  * Maps each key from the response to the list of item maps under it, with keys in reverse
	  * natural order, so a key "b" is iterated before "a". Resets put a new map in place rather
	  * than clearing this one.
	  */
	 Map <String, ArrayList> historydata = new TreeMap<String, ArrayList>(Collections.reverseOrder());;
	 /**
	  * Paging offset sent with each request; each bottom hit that starts a load adds perpage, so
	  * after two such hits it is 40 and the request asks for 20 items from offset 40.
	  */
	 int limit = 0;
	 /**
	  * Set in GetDatathread.onPreExecute and cleared in its onPostExecute; while true,
	  * startRequest, SearchRequest and the bottom-scroll trigger start nothing.
	  */
	 boolean running = false;
	 int perpage = 20;
	 ListView lv;
	 public GAutils GAutils;
	 /**
	  * The inflated root that prepereInterface, prepereSwipeDown and renderresultdata search for
	  * views; being static, each newly created view of any instance replaces it.
	  */
	 static View v;
	 private HistoryAdapter mAdapter;
	 /**
	  * Set when the search action expands and cleared when it collapses; decides whether a bottom
	  * scroll loads the next search page or the next plain page.
	  */
	 boolean issearching = false;
	 String searchquery;
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
		 // context must be set before startRequest, because the offline path reads the cache and
		 // builds a dialog with it.
		 context = getActivity();
		 v = inflater.inflate(R.layout.activity_history, container, false);
		 
		    setHasOptionsMenu(true);
	        
	        
	        // lv and mAdapter are created before the first request, since rendering and the scroll
	        // listener use both.
	        prepereInterface();
	        
	        startRequest(); 
		 
		    GAutils = new GAutils(context);
		    GAutils.setscreen("Экран Отчеты");
		    
		    // renderresultdata uses swipeLayout, but it runs on the UI thread only after this
		    // method returns, so swipeLayout is set by then.
		    prepereSwipeDown();
	        
	        return v;
	    }
	 
	 /**
	  * Binds the list to an empty HistoryAdapter; renderresultdata may later swap in a new one
	  * when there are no tasks.
	  */
	 public void prepereInterface(){
	 
    	 lv = (ListView) v.findViewById(R.id.listView1);
   	     mAdapter = new HistoryAdapter(getActivity());
   	     lv.setAdapter(mAdapter);
    }
    
    /**
     * Installed again after every render, each call replacing the previous listener on lv.
     */
    public void setononScrolltoBottomEvent(){
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// True only when no load is running, loaded (not cached) rows are shown, the last row
				// is the last adapter item and its bottom edge is inside the list, meaning the list
				// is fully scrolled down. A loaded page reaches the adapter only when it is rendered,
				// so until then the list may have no rows at all.
				if(running == false && historydata.size()>0 && visibleItemCount>0 &&
						lv.getLastVisiblePosition() == lv.getAdapter().getCount() -1 &&
		                lv.getChildAt(lv.getChildCount() - 1).getBottom() <= lv.getHeight())
		            {
					
		                //It is scrolled all the way down here
					limit = limit+perpage;
					
					// The next page repeats the current search only while the search view is open
					// with a non-empty query; otherwise it loads the plain list.
					if(issearching == true && searchquery != null && searchquery.length()>0)
					{
						SearchRequest(searchquery);
					}else{
						startRequest();
					}
					
		            }
		 
            }
		});
	}
    
    public void prepereSwipeDown()
	{
		   swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		   swipeLayout.setOnRefreshListener(this);
           swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
	                android.R.color.holo_green_light, 
	                android.R.color.holo_orange_light, 
	                android.R.color.holo_red_light);
	}

	@Override
	public void onRefresh() {
		// While searching, a pull only stops the spinner and loads nothing.
		if(issearching == true)
		{
			swipeLayout.setRefreshing(false);
		}else{
			// After a one-second delay the spinner stops, paging restarts at offset 0 and the map
			// is emptied, so the first page is cached again and may trigger the rating prompt.
			new Handler().postDelayed(new Runnable() {
		        @Override
		         public void run() {
		            swipeLayout.setRefreshing(false);
		           
		            limit = 0;
		            historydata =  new TreeMap<String, ArrayList>(Collections.reverseOrder());
		            startRequest();
		        }
		     }, 1000);
	   }
	}
    
     /**
      * Reads the map that parseHistoryData saved under "historydata"; read failures are printed
      * and otherwise ignored, so nothing is shown.
      */
     public void getHistroyFromCache()
    {
    	try {
			// Shown for the first page only, and historydata stays as it is, so a later load does
			// not add to the cached rows.
			Map<String, ArrayList> cache = (Map<String, ArrayList>)Utils.readObject(context,"historydata");
			
			if(limit == 0 && cache.size()>0)
			{
				new renderHistoryData().execute(cache);
			}
			
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    }

 	@Override
	public boolean onQueryTextChange(String text_new) {
		// Only stores the trimmed text for later paging; typing sends no request.
		searchquery = text_new.trim();
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		// Whitespace-only queries are ignored; searchinhistory receives the untrimmed text, which
		// becomes the search value.
		if(text.trim().length()>0)
		{
		   searchinhistory(text);
		}		
		return true;
	}
	   
    public void searchinhistory(String text)
    {
    	if(text.length()!=0)
		{
		     // Jumps to the top before the reset, so the list does not sit at a stale scroll
		     // position while the first search page loads.
		     lv.setSelectionAfterHeaderView();

			 limit = 0;
			 historydata = new TreeMap<String, ArrayList>(Collections.reverseOrder());
    		 SearchRequest(text);
		}
    }
   
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		  inflater.inflate(R.menu.only_search, menu);
    	  
    	  MenuItem searchItem = menu.findItem(R.id.action_search);

    	  SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
    	  // Sets the query text to white, looked up through the support library's own text view
    	  // id.
    	  SearchView.SearchAutoComplete searchAutoCompleteTextView =  (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
    	  searchAutoCompleteTextView.setTextColor(Color.WHITE);
    	  
    	  searchView.setQueryHint(getString(R.string.search));
    	  
    	  searchView.setOnQueryTextListener(this);
    	  MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
    	    @Override
    	    public boolean onMenuItemActionExpand(MenuItem item) {
    	      issearching = true;
    	      return true;
    	    }

    	    @Override
    	    public boolean onMenuItemActionCollapse(MenuItem item) {
    	      // Closing search returns to the unfiltered list, starting again from the first page
    	      // with an empty map.
    	      issearching = false;
    	      
    	      limit = 0;
    		  historydata = new TreeMap<String, ArrayList>(Collections.reverseOrder());
    		  
    		  startRequest(); 
    	      
    	      return true;
    	    }
    	  });
    	
    }
    
    
	/**
	 * Merges one page into historydata: for each key, the existing list is cloned, each item is
	 * converted to a string map and appended, then a copy is stored. For example, a key with 20
	 * items from the first page and 5 more on the next page ends with 25. The whole map, not just
	 * the new page, is then rendered; the first page is cached and may schedule the rating prompt.
	 */
	public void parseHistoryData(JSONObject result) throws JSONException
	{

		    boolean isgoodstatuspresent = false;
		
		    Iterator<?> keys = result.keys();
		    
		    SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    
		    while( keys.hasNext() )
		    {
		        String key = (String)keys.next();
		        
		        JSONArray items = (JSONArray) result.get(key);
		        
		        ArrayList historytmpdata = new ArrayList();
		        ArrayList<Map> tmparr = new ArrayList<Map>();
		        
		        ArrayList<Map> oldhistorytmpdata = historydata.get(key);
		        
		        if(oldhistorytmpdata!=null && oldhistorytmpdata.size()>0)
		        {
		        	historytmpdata = (ArrayList)oldhistorytmpdata.clone();
		        }
		        
		        for(int i=0; i<items.length();i++)
		        {
		        	JSONObject item = (JSONObject) items.get(i);
		        	
		        	Map<String, String> historyitem = JsonHelper.toStringMap(item);
		        	
		        	String id = historyitem.get("id").toString();
		        
		        	// Status "3" on any item of the page sets the flag; it is used only to decide
		        	// whether to offer the rating dialog.
		        	if(historyitem.get("status").toString().equals("3")){
		        		if(isgoodstatuspresent == false)
		        		{
		       				isgoodstatuspresent = true;
		        		}
		        	}else{
		        		
		        	}
		        	
		        	// Each item gets a "recipiants" entry, looked up by its id.
		        	String  recipiants = Main.getHistoryrecipiantsbyId(id);
		        	
		        	
		        	historyitem.put("recipiants", recipiants);
		        	
		        	historytmpdata.add(historyitem);
		        }
		        // A copy is stored so historytmpdata and the stored list are separate objects.
		        historydata.put(key, (ArrayList) historytmpdata.clone());  
		    }
		    
		    if(historydata.size()>0)
		    {
		        Log.d("LOG:", "historydata: "+historydata);	
		    }
		    
		    new renderHistoryData().execute(historydata);
		
		try {
			// Only the first page is cached, so the cache never holds later pages appended by
			// scrolling.
			if(limit == 0)
			{
				Utils.writeObject(context, "historydata", (Map) historydata);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The prompt needs the app not yet rated, an item with status "3" and the first page; five
		// seconds later it still shows only if the "curr_page" setting is "2".
		if(!Utils.isAppRated(context) && isgoodstatuspresent == true && limit == 0)
		{		
			Handler handler = new Handler(); 
	        handler.postDelayed(new Runnable() { 
	             public void run() { 
	            	String curr_page = Main.mSettings.getString("curr_page", "");
			  		
			  		if(curr_page.equals("2"))
			  		{
	            	 
	            	     showRateDialog();
	            	 }
	               } 
	          }, 5000); 	 
		}
	}
	
	
	/**
	 * doInBackground just returns the given map, or an empty one if none is passed; all the work
	 * is in onPostExecute on the UI thread. There the map goes to the adapter, then each key adds
	 * a section header followed by one item per list entry. A key K with 3 items adds header K,
	 * then K_0, K_1 and K_2.
	 */
	class renderHistoryData extends AsyncTask<Map<String, ArrayList>, Integer, Map<String, ArrayList>>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Map<String, ArrayList> doInBackground(Map<String, ArrayList>... params) {
				
			Map<String, ArrayList> data = new TreeMap<String, ArrayList>(Collections.reverseOrder());
			
			 if(params.length > 0)
		    {
				 data = params[0];    
		    }
			 
			return data;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Map<String, ArrayList> data) {
			super.onPostExecute(data);
			
			  // The fragment may be detached by the time the task ends; the UI is touched only
			  // while it is still added. The adapter and the shared map are only touched here,
			  // on the UI thread.
			  if(isAdded())
			  {
			mAdapter.addHistoryData(data);
			
			for (Map.Entry<String, ArrayList> entry : data.entrySet())
		    {
				Log.d("LOG", "add section header item "+entry.getKey());
		    	mAdapter.addSectionHeaderItem(entry.getKey());
			    
			    ArrayList<Map> historytmpdata = new ArrayList<Map>();
		          
	            historytmpdata = entry.getValue();
		        
	            for(int i = 0;i<historytmpdata.size();i++)
		        {
		        	 // Item ids join the section key and the list index with "_".
		        	 mAdapter.addItem(entry.getKey()+"_"+i);	 
		        }        
			   
		    }		 
			 
				  mAdapter.notifyDataSetChanged();			
				  
				  // The click listener is set again on every render; a position for which the
				  // adapter returns no item does nothing.
				  lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> arg0, View v,
							int position, long arg3) {
						
						Map<String, String> historyitem = new HashMap<String, String>();

						historyitem = mAdapter.getHistoryItem(position);
						
						if(historyitem!=null)
						{
						
						    Intent intent = new Intent(getActivity(),ReportActivity.class);
						     
				            Bundle extras = new Bundle();
			                // The whole item map, including "recipiants", is passed to
			                // ReportActivity as a Serializable extra named "HashMap".
			                extras.putSerializable("HashMap",(Serializable)historyitem);
			                intent.putExtras(extras);
			                
			                startActivity(intent);
						}
					}
					  
				  });
				  
				  // Re-arms paging, so a bottom scroll can only start a load after some data has
				  // been rendered.
				  setononScrolltoBottomEvent();
				  
				  ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			}
		}
		
	}
	    
    /**
     * Online, this starts a plain page load unless one is running, in which case the call does
     * nothing. Offline, it shows the cache and a dialog that cannot be cancelled, whose check
     * button calls startRequest again.
     */
    public void startRequest()
	{
		if(Main.ConnectionDetector.isConnectingToInternet())
		{
			if(running == false)
			{
				new GetDatathread().execute();
			}
		}else{
			
			getHistroyFromCache();
			
			AlertDialog ad = new AlertDialog.Builder(context).create();  
			ad.setCancelable(false); // This blocks the 'BACK' button  
			ad.setTitle(getActivity().getString(R.string.errorconnection));
			ad.setMessage(getActivity().getString(R.string.noaccesstonetwork)); 

			ad.setButton(getActivity().getString(R.string.check), new DialogInterface.OnClickListener() {  
			    public void onClick(DialogInterface dialog, int which) {  
			        startRequest();
			        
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
	}
	
    /**
     * Sends the text under the "all" key as the search filter; unlike startRequest, the offline
     * path only shows an alert and does not read the cache.
     */
    public void SearchRequest(String searchtext)
	{
		if(Main.ConnectionDetector.isConnectingToInternet())
		{
			Map <String, String> search = new HashMap<String, String>();
			
			search.put("all", searchtext);
			
			if(running == false)
			{
				new GetDatathread().execute(search);
			}
		}else{
			
			Utils.showAlert(context, getActivity().getString(R.string.errorconnection),
					getActivity().getString(R.string.noaccesstonetwork));
		}
	}
	    
    /**
     * Loads one page in the background. The result is kept in historyresult for onPostExecute to
     * read on the UI thread.
     */
    private class GetDatathread extends AsyncTask<Map <String, String>, Integer, Void>
    {
    	JSONObject historyresult;

		        @Override
		        protected void onPreExecute() {
		            super.onPreExecute();
		            ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		            running = true;
		        }

				@Override
				protected Void doInBackground(Map <String, String>... params) {
					
					Map <String, String> search = null;
					
					 if(params.length > 0)
				     {
					     search = params[0];
				     }
					
					 try {
						// limit and perpage are read when the task runs, so a scroll that has just
						// raised limit fetches the next page; any exception leaves historyresult
						// null.
						historyresult = Request.getcampaignlistext(""+limit,""+perpage,"date","0",search);
					} catch (ClientProtocolException e1) {
						e1.printStackTrace();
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
		        	
		        	if(isAdded())
		        	{
			           try {
			        	    ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
							// A null or empty response counts as a failure: an alert is shown and
							// the cached first page is rendered instead.
							if(historyresult!=null && historyresult.length()>0)
							{
								renderresultdata(historyresult,"getCampaignList");
							}else{
								   
								   Utils.showAlert(context,getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
								   getHistroyFromCache();
							}
					   } catch (JSONException e) {
						  e.printStackTrace();
					   }
		        	}
		        	// Cleared even when the fragment is no longer added, so later requests are not
		        	// blocked.
		        	running=false;

		        }
		        
		    /**
		     * A missing "error" key makes get throw; the exception is caught and error stays
		     * empty, which counts as success. "error_no_tasks" shows the empty view only when
		     * nothing is loaded yet. Any other error shows an alert. On success the list is shown
		     * again and the "result" object is parsed.
		     */
		    public void renderresultdata(JSONObject jsonObject, String method) throws JSONException
		    {
		    	Log.d("LOG", "result json "+jsonObject.toString());
		    	
		    	 TextView emptytw = (TextView) v.findViewById(R.id.emptylist);
			    
		    	if(method.equals("getCampaignList"))
					{	
					   	 String error = "";
					   	 
					   	  try {
							 error = jsonObject.get("error").toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
				   	                                       
				   	      if(!error.isEmpty())   	    	 
				   	       {
				   	    	   if(error.equals("error_no_tasks"))
				   	    	   {
				   	    	       // When a later page runs past the end, historydata already has
				   	    	       // rows, so the list stays as it is and only paging stops
				   	    	       // yielding new rows.
				   	    	       if(historydata.size()==0)
				   	    	       {
				   	    	    	   lv.setVisibility(ListView.GONE);
				   	    	    	   swipeLayout.setVisibility(SwipeRefreshLayout.GONE);
				   	    	    	   emptytw.setVisibility(TextView.VISIBLE);
				   	    	    	   
				   	    	    	    // A fresh empty adapter drops any rows shown from the
				   	    	    	    // cache.
				   	    	    	    mAdapter = new HistoryAdapter(getActivity());
				   	    	    	    lv.setAdapter(mAdapter);
				   	    	       }
				   	    	   }else{
			   		               
				   		            Utils.showAlert(context,getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));			      
				   	    	   }
				   	       }else{
				   	    	        
				   	    	   swipeLayout.setVisibility(SwipeRefreshLayout.VISIBLE);
				   	    	   lv.setVisibility(ListView.VISIBLE);
			   	    	       emptytw.setVisibility(TextView.GONE);
			   	    	       
				   	    		JSONObject result = (JSONObject) jsonObject.get("result");
				   	    		
				   	    		parseHistoryData(result);
				   	    		
				   	       }    
					}
		    	   
		    }
    }

      /**
       * Builds a three-button rating dialog that cannot be cancelled, with choices stored in
       * Main.mSettings. The first button stores "rated" as "1" and opens the app's store page with
       * an ACTION_VIEW intent. The second stores "0" and the current day. The third stores "1"
       * without opening anything.
       */
      public void showRateDialog()
      {  
          AlertDialog ad = new AlertDialog.Builder(context).create();
          
          ad.setCancelable(false); // This blocks the 'BACK' button  
          ad.setTitle(getActivity().getString(R.string.ratetitle));
          ad.setMessage(getActivity().getString(R.string.ratetext)); 

          ad.setButton(getActivity().getString(R.string.ratebtn1), new DialogInterface.OnClickListener() {  
              public void onClick(DialogInterface dialog, int which) {  
                 
            	  
        	       SharedPreferences.Editor editor = Main.mSettings.edit();
        	       editor.putString("rated","1");
    	    	   editor.commit();
            	  
            	 
		    	   Intent intent = new Intent(Intent.ACTION_VIEW);
	               intent.setData(Uri.parse("market://details?id=com.ralrarex.ralrarex_sms"));
	               startActivity(intent);
                  
            	  dialog.dismiss();    
                  
              }  
          });
          
          ad.setButton2(getActivity().getString(R.string.ratebtn2), new DialogInterface.OnClickListener() {
        	  public void onClick(DialogInterface dialog, int which) {
        	
		    	  Date d = new Date();
				  // The day is stored as yyyy-MM-dd under "rateday", next to "rated" set to "0".
				  String strDate = new SimpleDateFormat("yyyy-MM-dd").format(d);
		   
				  SharedPreferences.Editor editor = Main.mSettings.edit();
		    	  editor.putString("rated","0");
		    	  editor.putString("rateday",strDate);
		    	  editor.commit();
            
		    	  dialog.dismiss();
        	  }
          });
 

          ad.setButton3(getActivity().getString(R.string.ratebtn3), new DialogInterface.OnClickListener() {
        	  public void onClick(DialogInterface dialog, int which) {
        	
		    	  SharedPreferences.Editor editor = Main.mSettings.edit();
		    	  editor.putString("rated","1");
	    		  editor.commit();
	    		   
	    		  dialog.dismiss();
        	
        	  }
          });
          
          ad.show();

      }
   
}
