/*
 * Chooses the app's first real screen and then closes itself. A missing SQLite file counts as a
 * first run: it logs an analytics event and opens the intro. Otherwise it opens the database into
 * the static database field, clears temporary data, and opens Main when an active user row exists
 * or AuthActivity when none does. getAccount reads that static field, so it works only after this
 * onCreate has opened it.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Utils;
import Classes.db;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class  Lancher extends ActionBarActivity{
	public GAutils GAutils; 
	private static final int VIEW_MAIN = 100;
	private static final int VIEW_AUTH = 200;
	public static String DB_PATH;
	public String DB_NAME = "AtomPakrSms.sqlite";
	/**
	 * Shared open database handle that getAccount queries.
	 */
	public static SQLiteDatabase database;
	static Map<String,String> account = new HashMap<String, String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lancher);
		// the app's databases directory, wherever the system keeps it
		DB_PATH = getDatabasePath(DB_NAME).getParent() + "/";
		File dbFile = new File(DB_PATH + DB_NAME);
	    boolean dbexist = false;
	    if(dbFile.exists()) {
	    	dbexist = true; 
	    }
	    // no database yet means first run: show the intro
	    if(!dbexist){
	    	Log.d("LOG","intro");
	    	GAutils = new GAutils(this);
		 	GAutils.sendEvent("Первый вход в приложение", "First_run", 1l);
	    	Intent intent = new Intent(this, IntroActivity.class);
			startActivityForResult(intent, VIEW_AUTH);
			finish();
	    }else{
	    	// db opens the existing file; its handle becomes the static field that getAccount
	    	// reads just below.
	    	db dbOpenHelper = new db(this,DB_NAME);
	    	Log.d("LOG","notintro");
	    	database = dbOpenHelper.openDataBase();
	    	Utils.clearTmpData(this);
	    	account = getAccount(); 
	    	// An empty map means no row has active = 1.
	    	if(account.size()>0){
	    		Log.d("LOG","main");
	    		Intent intent = new Intent(this, Main.class);
				startActivityForResult(intent, VIEW_MAIN);
	    	}else{
	    		Log.d("LOG","auth");
	    		Intent intent = new Intent(this, AuthActivity.class);
				startActivityForResult(intent, VIEW_AUTH);
	    	}
	    	// Runs in both branches, so the launcher never stays in the back stack.
	    	finish();
	    }
		
	}
	
	/**
	 * Returns the users row with active = 1 as a map from column name to string value, or an empty
	 * map when none matches. With several active rows each pass overwrites the same keys, so the
	 * last row read wins.
	 */
	public static Map<String,String> getAccount(){
		Map<String,String> user = new HashMap<String, String>();
		Cursor cursor = Lancher.database.rawQuery("SELECT * FROM users WHERE active=? ", new String[]{"1"});
		if (cursor != null && cursor.moveToFirst()) {
			   do { 
				   user.put("email", cursor.getString(cursor.getColumnIndex("email")));
				   user.put("active", cursor.getString(cursor.getColumnIndex("active")));
				   user.put("kpublic", cursor.getString(cursor.getColumnIndex("kpublic")));
				   user.put("kprivate", cursor.getString(cursor.getColumnIndex("kprivate")));
				   user.put("name", cursor.getString(cursor.getColumnIndex("name")));
				   user.put("phone", cursor.getString(cursor.getColumnIndex("phone")));
				   user.put("currency", cursor.getString(cursor.getColumnIndex("currency")));
				   user.put("country", cursor.getString(cursor.getColumnIndex("country")));
				   user.put("sms_credits_trial", cursor.getString(cursor.getColumnIndex("sms_credits_trial")));
				   user.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
				   user.put("balance", cursor.getString(cursor.getColumnIndex("balance")));
				   user.put("tarif", cursor.getString(cursor.getColumnIndex("tarif")));
				   user.put("id", cursor.getString(cursor.getColumnIndex("id")));
				   user.put("password",cursor.getString(cursor.getColumnIndex("password")));
			   } while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return user;
	}
}
