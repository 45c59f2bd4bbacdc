/*
 * Registers the device with Google Cloud Messaging on a background thread and passes the
 * registration ID to the shared Request object. It then stores the ID in private shared
 * preferences together with the app's version code. getRegistrationId reads the ID back and
 * returns an empty string when none is stored or when the stored version code differs from the
 * installed one, so callers see no ID after an app update. The context, the GCM instance, the ID
 * and the request are all static. A Notifications object must therefore be constructed before any
 * static method runs, because the preference and version lookups read that context.
 */
package Classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.ralrarex.ralrarex_sms.Main;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications  {

	public static final String APP_PREFERENCES = "AtomParksettings";
	AtomicInteger msgId = new AtomicInteger();
	SharedPreferences prefs; 
	static Map<String,String> account=new  HashMap<String,String>();
	/**
	 * This field is static, so each constructor call overwrites it, and every static method uses
	 * whichever context was set last.
	 */
	static Context context;
	
	public Notifications(Context c)
	{      context = c;

	}
    
	/***********      GOOGLE GCM   ************/
	static  GoogleCloudMessaging gcm;
	public static  Request request;
	static String SENDER_ID = "000000000000";
	static final String TAG = "GCMDemo";
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "googleregistration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	static String regid;
	
    /**
     * Saves the ID and the current version code in one edit, so getRegistrationId can later tell
     * whether the ID belongs to this build. commit() writes synchronously before it returns.
     */
    public static void storeRegistrationId(Context context, String regId) { 
        final SharedPreferences prefs = context.getSharedPreferences( APP_PREFERENCES,Context.MODE_PRIVATE);
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit(); 
    }
    
    /**
     * Reads the versionCode of this app's own package. The NameNotFoundException is rethrown as a
     * RuntimeException, so callers never have to handle it.
     */
    private static int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
	/**
	 * doInBackground registers the device, sends the ID and stores it. onPostExecute then runs on
	 * the UI thread and replaces request with one built from Main.getAccount(). As a result, the
	 * request used during registration is the one set before this task started, and the new one
	 * serves later calls.
	 */
	public static void registerInBackground() {
	    new AsyncTask<Object, Object, Object>() {
            JSONObject regresult;

            @Override
            protected void onPostExecute(Object msg) {
            	account = Main.getAccount();
                request = new Request(account);
			}

			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
			        try {
			            // The GCM instance is created on first use and kept in the static field
			            // for later calls.
			            if (gcm == null) {
			                gcm = GoogleCloudMessaging.getInstance(context);
			            }
			            // register blocks on the network, which is why it runs here. If it throws
			            // an IOException, both the server call and the store are skipped, and msg
			            // holds only the error text.
			            regid = gcm.register(SENDER_ID);
			             msg = "Device registered, registration ID=" + regid;				             				             
			             Log.d("LOG",msg); 
		
			                try {
								// Uses the shared static request. A JSONException is only
								// printed, and the ID is still stored below.
								regresult = request.addGoogleAppApiKey(regid);
				        		
							} catch (JSONException e) {
								e.printStackTrace();
							} 
			             
			        
			            storeRegistrationId(context, regid);
			        } catch (IOException ex) {
			            msg = "Error :" + ex.getMessage();  
			        }
					// onPostExecute receives this null. The msg string is only logged and is never
					// passed on.
					return null;
				

			}
	    }.execute(null, null, null);
	}
	
	public static String getRegistrationId() {
	    
		final SharedPreferences prefs = context.getSharedPreferences( APP_PREFERENCES,Context.MODE_PRIVATE);
	    String reguid = prefs.getString(PROPERTY_REG_ID, "");
	    if (reguid.isEmpty()) {
	        Log.i(TAG, "Registration not found."); 
	        reguid = "";
	    } else {
	        // An ID stored without a version reads as Integer.MIN_VALUE, which never equals a real
	        // versionCode, because those are positive. For example, with stored version 3 and
	        // installed version 4, the method returns "".
	        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	        int currentVersion = getAppVersion();
	        if (registeredVersion != currentVersion) {
	            Log.i(TAG, "App version changed."); 
	            reguid = "";
	        }
	    }

	    return reguid;
	}
}
