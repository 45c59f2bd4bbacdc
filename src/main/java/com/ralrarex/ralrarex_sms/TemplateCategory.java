/*
 * Lists the message templates of one category, read from a local SQLite file, and opens
 * TemplatePage for the one the user taps. The category name arrives as the "cat" extra; without it
 * the screen finishes at once. getCategoryList fills categorylist from the static databaset, and
 * the action-bar SearchView narrows that list into categorylistsearch by a case-insensitive
 * substring of each template's text. Item clicks index into categorylistsearch when it has entries
 * and into categorylist otherwise. The chosen row map is passed on as the serializable
 * "HashMapTemplate" extra.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.db;

import Models.TemplateListAdapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class TemplateCategory  extends ActionBarActivity  implements SearchView.OnQueryTextListener{

    public String DB_NAME_T = "AtomParktpl.sqlite";
    /**
     * Static, so one handle is shared by every instance; each onCreate replaces it with a newly
     * opened database before getCategoryList reads it.
     */
    public static SQLiteDatabase databaset;
    /**
     * Each entry is a HashMap with the keys cat, text and filtr from one message_tpl row;
     * categorylistsearch holds the subset matching the current search.
     */
    ArrayList<Map> categorylist,categorylistsearch;
	protected static final int VIEW_TEMPLATE_PAGE = 10;
	String category = "";
	MenuItem searchItem = null;
	public boolean issearch = false;
    public GAutils GAutils;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_category);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.mainico);
		db dbOpenHelpert = new db(this, DB_NAME_T);
		TemplateCategory.databaset = dbOpenHelpert.openDataBase();
		// The portrait_only resource decides whether the orientation is locked to portrait.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 }
		  Bundle bundle = getIntent().getExtras();
		  
		  // finish() only schedules closing, so each call returns before the category is loaded.
		  if (bundle != null){
			  category = bundle.getString("cat");
			  if (category != null && category.length() > 0){
				  getSupportActionBar().setTitle(category);
			  } else {
				  finish();
				  return;
			  }
		  } else {
			  finish(); 
			  return;
		  }

		  // listview and both lists must exist before getCategoryList runs, since it clears the
		  // lists and renderResultList sets the adapter on the view.
		  listview = (ListView)findViewById(R.id.listView1);
		  
		  categorylist = new ArrayList<Map>();
		  categorylistsearch = new ArrayList<Map>();
		  getCategoryList(category);
		  GAutils = new GAutils(this);
		  GAutils.setscreen("\u042d\u043a\u0440\u0430\u043d \u043a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u0438 \u0438\u0437 \u0448\u0430\u0431\u043b\u043e\u043d\u043e\u0432 \u043f\u043e\u0437\u0434\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0439");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
		switch (item.getItemId()) {
			case android.R.id.home:
		        finish();
				ret = true;
				break;
		default:
		ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.only_search, menu);
		searchItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Returning true consumes the touch after requesting focus, so the search field takes
		// focus on touch.
		searchView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            searchView.requestFocusFromTouch();
	            return true;
	        }
	    });
        ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text)).setTextColor(Color.WHITE);
        searchView.setQueryHint(getString(R.string.search));
		searchView.setOnQueryTextListener(this);
	    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
	        @Override
	        public boolean onMenuItemActionExpand(MenuItem item) {
	        	   issearch=true;
	            return true;
	        }

	        @Override
	        public boolean onMenuItemActionCollapse(MenuItem item) {
	        	   issearch=false;
	        	getCategoryList(category);
	            return true;
	        }
	    });
		return true;
	}
	
	public void getCategoryList(String cat){
	// reloading must not append duplicates or leave stale search results
	categorylist.clear();
	categorylistsearch.clear();
	// The category is passed as a bound argument rather than joined into the SQL text.
	Cursor c2 = TemplateCategory.databaset.rawQuery("SELECT * FROM message_tpl WHERE cat=? ORDER BY cat", new String[] {cat} );
	
	   // moveToFirst is false for an empty cursor, so the loop body never runs when there are no
	   // rows.
	   if (c2 != null && c2.moveToFirst()){
	        do {
	        	Map<String, String> h = new HashMap<String, String>();
	        	h.put("cat",c2.getString(c2.getColumnIndex("cat")));
	        	h.put("text",c2.getString(c2.getColumnIndex("text")));
	        	h.put("filtr",c2.getString(c2.getColumnIndex("filtr")));
	        	categorylist.add(h);
	        } while (c2.moveToNext());
	   }
	   if (c2 != null) c2.close();

	   // With no rows, renderResultList is not called and the list view keeps its previous
	   // adapter.
	   if (categorylist.size()>0 ){
    	   renderResultList(categorylist);
       }
	}
	
	ListView listview;
	TemplateListAdapter adapter;
    /**
     * Each call builds a new adapter and installs a new click listener on the same list view.
     */
    public void renderResultList(ArrayList<Map> data){
    	adapter = new TemplateListAdapter(TemplateCategory.this, data);
    	listview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    	listview.setAdapter(adapter);

    	 listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
         	public void onItemClick(AdapterView<?> av, View v, int index, long arg) {
         		Log.d("LOG", "cleced at addrbook "+index);
         		ArrayList<Map> newvec = new ArrayList<Map>();
         		
              // Indices match whichever list is shown. For example, if the search matched rows 2
              // and 5, tapping index 0 opens row 2.
              if (categorylistsearch.size() > 0){
         		// clone is shallow, so newvec holds the same map objects as the source list.
         		newvec =  (ArrayList<Map>)categorylistsearch.clone();
              } else {
            	  newvec =  (ArrayList<Map>)categorylist.clone();
              }
                Map<String, String> ab = new HashMap<String, String>();
               ab = newvec.get(index);
             
                Intent intent = new Intent(TemplateCategory.this, TemplatePage.class);
            	
    	
        		 	Bundle extras = new Bundle();
                	// The cast holds because getCategoryList builds each row as a HashMap, which
                	// is Serializable.
                	extras.putSerializable("HashMapTemplate", (Serializable)ab);
        
    		  		intent.putExtras(extras);
    		  		setSupportProgressBarIndeterminateVisibility(true); 

    		  		startActivityForResult(intent, VIEW_TEMPLATE_PAGE);
         	}
     });
    }

    public boolean onQueryTextChange(String newText) {
    	search(newText);
    	return true;
    }
   
    public  boolean onQueryTextSubmit(String query){
    	
    	search(query);	 
    
    	return true;
    }
    
    
    public void search(String searchtext){
    	  // An empty query reloads the category from the database instead of filtering.
    	  if (searchtext.length() == 0){
    		  getCategoryList(category);
    	  } else {
    		  // A new list replaces the previous results, so each query filters the full
    		  // categorylist, not the last matches.
    		  categorylistsearch = new ArrayList<Map>();
        	  // newvec is the same list object as categorylist, not a copy.
        	  ArrayList<Map> newvec = categorylist;
        	  for (int i=0; i < newvec.size(); i++){
        		  Map<String, String> ab = new HashMap<String, String>();
        		 
        		  ab = newvec.get(i);	
        		  
        		  String templatetext = ab.get("text");
        			// Only the template text is matched, lowercased with the default locale on
        			// both sides.
        			if (templatetext.toLowerCase().contains(searchtext.toLowerCase())){
        				categorylistsearch.add(ab);
        			}
        		}
        	  // With no matches a toast appears, and the empty result list is still rendered.
        	  if (categorylistsearch.size() == 0){
        		  Toast.makeText(this, getResources().getString(R.string.searchresultno), Toast.LENGTH_SHORT).show();
        		 
        	  }
        	  renderResultList(categorylistsearch);
    	  }

    }
    
    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	  // The page result is not read; only the spinner shown before launching TemplatePage is
    	  // hidden.
    	  super.onActivityResult(requestCode, resultCode, data); 
    	  setSupportProgressBarIndeterminateVisibility(false); 
  
    }


    
}
