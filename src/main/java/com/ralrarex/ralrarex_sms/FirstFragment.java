/*
 * Builds and drives the app's main screen. It inflates the layout, wires its taps to navigation
 * calls on the host `Main` activity, and shows the cached account (name, balance, rate) from
 * `Main.getAccount()`. When an account exists it refreshes it over the network along this chain:
 * `GetuserDatathread`, then `renderresultdata("getaccount")`, which saves the data through `Main`
 * and redraws; if a currency is known, `GetbalanceTariffthread` then fetches the balance and
 * tariff, and each result is stored and redrawn in turn. If neither email nor phone is confirmed,
 * a panel replaces the menu table, and the user can request a code (`GetNewCodethread`) or enter
 * one (`confirmCodeThread`). The view, the name label and the account map are static, so they are
 * shared with the background tasks, and `account` is reassigned after every save.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstFragment extends Fragment {
	/**
	 * Host activity, set first in onCreateView; used for every dialog and alert and for resource
	 * package lookups.
	 */
	Context context;
	/**
	 * Root of the inflated layout. Every view lookup in this class goes through it, so it must be
	 * assigned before any prepare method runs; each new onCreateView replaces it.
	 */
	static View v;
	TableLayout maintable;
	static TextView username;
	protected static final int ACCOUNT_WINDOW = 1000;
	/**
	 * Snapshot of the account map from Main. It is reassigned after every save so that redraws and
	 * the background tasks (email, uid, currency, country) read the latest values.
	 */
	static Map<String,String> account = new HashMap<String,String> ();
	static JsonHelper jsonhelper = new JsonHelper();
	/**
	 * The field has the same name as its class; in onCreateView the `new GAutils(context)`
	 * expression still resolves to the class, and the result is stored here.
	 */
	public GAutils GAutils;
	/**
	 * Panel shown instead of the main table when neither email nor phone is confirmed.
	 */
	LinearLayout unconfirmview;
	
	/*
		init first screen
	*/
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		context = getActivity();
		// Order matters: v must exist before prepereInterface, PrepereUserData and
		// prepereTableRowsClicks, because all three look up views through it.
		v = inflater.inflate(R.layout.activity_first, container, false);
		prepereInterface();
		// May start the network refresh; the method ignores its parameter and reads the static v.
		PrepereUserData(v);
		setHasOptionsMenu(true);
		prepereTableRowsClicks();
		GAutils = new GAutils(context);
		GAutils.setscreen("Главный экран");
		return v;
	}	
	/*
		init elements
	*/
	public void prepereInterface(){
		// Tapping the avatar asks the host to open the account page; the cast assumes the host
		// activity is Main.
		ImageView userpick = (ImageView)v.findViewById(R.id.imageView1);
		userpick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Main)getActivity()).showAccountpage();
		    }
		});
		username  = (TextView)v.findViewById(R.id.UserName);
		maintable = (TableLayout)v.findViewById(R.id.maintable);
		
		unconfirmview = (LinearLayout)v.findViewById(R.id.unconfirmview);
		
		// Tapping the balance block asks the host to open the balance top-up address.
		LinearLayout balanceblock = (LinearLayout)v.findViewById(R.id.balanceblock);
		balanceblock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Main)getActivity()).showFillbalanceUrl();
		    }
		});
	}
	/*
		method work on each start screen
		create menu
	*/
	  @Override
	  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		  // inflate the select menu
	    inflater.inflate(R.menu.main, menu);
	  }
	public void PrepereUserData(View v){
		// An empty map means there is no account, so nothing is drawn and no request is made;
		// cached data is drawn before the refresh starts.
		account = Main.getAccount();
		Log.d("LOG","account: "+account.get("id"));
	    if(account.size()>0) {
	    	setUpuserInfoonmain();
			startRequest();
	    }
	}
	/*
		start request if all looks good (aceess,internet)
	*/
	public void startRequest(){
		// When offline, shows a dialog that cannot be cancelled by tapping outside; its check
		// button calls this method again, so the user can retry until a connection exists or press
		// cancel, which keeps the cached values.
		if(Main.ConnectionDetector.isConnectingToInternet()){
			((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			// GetuserDatathread shows no spinner itself, so it is turned on here and turned off in
			// that task's onPostExecute.
			new GetuserDatathread().execute();
		}
		else{
			AlertDialog ad = new AlertDialog.Builder(context).create();  
			ad.setCancelable(false);  
			ad.setTitle(getActivity().getString(R.string.errorconnection)); 
			ad.setMessage(getActivity().getString(R.string.noaccesstonetwork)); 
			   
			// setButton registers the positive button and setButton2 the negative one.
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
	/*
		put data from account on main page for UI
	*/
    public void setUpuserInfoonmain(){
        // Can run several times per refresh (after the account, balance and tariff results), each
        // time redrawing from the current map.
        if(account.size()>0) {
            TextView balancetext = (TextView) v.findViewById(R.id.balancevalue);
            TextView tariftext = (TextView) v.findViewById(R.id.tarifvalue);

            String name = account.get("name");
            // Shows the name; when it is null or empty, the email is shown instead.
            if(name!=null && name.length()>0){
                username.setText(name);
            }
            else if(account.get("email").length()>0) {
                username.setText(account.get("email"));
            }

            String balance = account.get("balance");
            String tarif = account.get("tarif");
            String currency = account.get("currency");

            // Balance and rate labels change only when both values are present; otherwise they
            // keep their previous text.
            if (balance != null && tarif != null) {
                if (currency != null && currency.length()>0) {
                    // The currency code is used as a string resource name, so "UAH" looks up
                    // R.string.UAH, and that text becomes the prefix.
                    int strId = getResources().getIdentifier(currency, "string", context.getPackageName());
                    String prefix = getString(strId);

                    if (balance != null && balance.length() > 0) {
                        balance = Utils.roundString(balance, 2);
                    }
                    if (tarif != null && tarif.length() > 0) {
                        tarif = Utils.roundString(tarif,2);
                    }
                    // For these three codes the symbol follows the number: a rounded balance B and
                    // tariff T become "B prefix." and "T prefix./sms". Any other currency puts the
                    // symbol first: "prefix B" and "prefix T/sms".
                    if (currency.equals("UAH") || currency.equals("RUB") || currency.equals("RUR") ) {
                        balance = balance + " " + prefix +".";
                        tarif = tarif + " " + prefix +"./sms";
                    }
                    else{
                        balance = prefix + " " + balance ;
                        tarif = prefix + " " + tarif+"/sms";
                    }
                }
                ((TextView) v.findViewById(R.id.rateTitle)).setText(R.string.activity_first_rate);
                // The first test is made on the formatted balance string; the second passes the
                // raw balance and tariff from the map to Utils. If either says paid sending is not
                // possible and trial credits exist, the rate field shows the credit count instead
                // of the price.
                if(balance.equals("0") || !Utils.canusersendPaidsms(account.get("balance"),account.get("tarif")) ) {	//если нельзя было отправить входящую смс на балансе, то вывод пробных.
                    String sms_credits_trial = account.get("sms_credits_trial");
                    if (sms_credits_trial != null && sms_credits_trial.length() > 0) {
                        tarif = sms_credits_trial;
						TextView rateTitle = (TextView) v.findViewById(R.id.rateTitle);
						rateTitle.setText(getActivity().getString(R.string.testsms));
                    }
                }

                if(balance!=null && tarif!=null) {
                    balancetext.setText(balance);
                    tariftext.setText(tarif);
                }
            }
        }
    }
	/*
		Check validate and render response data on UI
	*/
    public void renderresultdata (JSONObject jsonObject,String method) throws JSONException{
    	
    	// Handles a parsed response according to the request name given by the caller. Most
    	// branches read an "error" field.
    	if(method.equals("genConfirmCode")){
    		String error= "";
    		try {
				// A missing key throws and is caught, leaving error empty, so the response is
				// treated as a success.
				error = jsonObject.get("error").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		if(error.length()>0){
    			Utils.showAlert(context, getResources().getString(R.string.confirmcodenotgen), getResources().getString(R.string.Pleasetryagainlater) );
    		}
    		else{	// show info about receive confirm code on email or phone (or both)
    			// An empty error means the code was sent; the alert has no title.
    			Utils.showAlert(context, "", getResources().getString(R.string.confirmcodesended) );
    		}
    	}	
    	else if(method.equals("confirm")){	//confirm request
    		String error= "";
    		try {
				// The confirm response reports failure in "code", not "error"; when that key is
				// missing the code is empty, and the result check below runs.
				error = jsonObject.get("code").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		// With no code, only a result of "1" or "true" moves to the main frame; any other
    		// result shows nothing.
    		if(error==null || error.length()<=0){
    			String result= "";
        		try {
    				result = jsonObject.get("result").toString();
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
        		
        		if(result.equals("1") || result.equals("true")){ //если подтверждено, перейти на гл. страницу
        			((Main)getActivity()).showmainframe();
        		}
    		}
    		else if(Integer.parseInt(error)==-3){
    			Utils.showAlert(context, "", getResources().getString(R.string.invalidcode));
        	}
        	else if(Integer.parseInt(error)==-2){
        		Utils.showAlert(context, "", getResources().getString(R.string.confirmerr));
        	}
        	else if(Integer.parseInt(error)==-1){
        		Utils.showAlert(context, "", getResources().getString(R.string.usernotfound));
        	}
    		else if(error.length()>0){
        		Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
        	}
    	}
    	else if(method.equals("getaccount")){
    		String error= "";
    		String email_confirmed="",phone_confirmed="";
    		try {
				error = jsonObject.get("error").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		if(error.length()>0){
    			Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
    		}
    		else{
    			// These reads are not caught here; a missing key sends a JSONException to the
    			// task's catch, which also skips the save below.
    			email_confirmed  = jsonObject.get("email_confirmed").toString();
    			phone_confirmed = jsonObject.get("phone_confirmed").toString();
	    		
	    		if(email_confirmed!=null && phone_confirmed!=null) {    			
	    			// Only the string "0" in both fields shows the unconfirmed panel; the data is
	    			// still saved and drawn afterwards.
	    			if(email_confirmed.equals("0") && phone_confirmed.equals("0")){    			
	    				showunconfirmedview();
	    			}	    			
	    		}
    			
				// Save first, then reload, so the static map matches what Main stored before the
				// redraw.
				Main.saveUserAccountdatatoDB(jsonObject);
				account = Main.getAccount();
			    if (account.size() > 0) {
			    	setUpuserInfoonmain();
			    }
    		
				String currency = account.get("currency");	//если аккаунт загружен, получить и баланс пользователя и тариф для его страны.   		
				// Balance and tariff are fetched only with a currency, because the balance request
				// passes the account currency.
				if(currency!= null && currency.length()>0){
					new GetbalanceTariffthread().execute();
				}
        	}
    	}
    	else if(method.equals("getUserBalance")){
    		
    		String error= "";
    		try {
				error = jsonObject.get("error").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		if(error.length()>0){
    			Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
    		}
    		else{
    			// The balance is nested under result.balance_currency; a missing key throws to the
    			// caller's catch.
    			String bal  = ((JSONObject) jsonObject.get("result")).getString("balance_currency");
    		    
    			Main.updateUserBalance(bal);
    			
    			account = Main.getAccount();
                if (account.size() > 0) {
                	setUpuserInfoonmain();
                }
    		}	
    	} 
    	else if(method.equals("getpricebycountrycode")){
    		
    		String error= "";
    		try {
				error = jsonObject.get("error").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		if(error.length()>0){
    			Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
    		}
    		else{
    			// The tariff comes from result.credits and is stored through Main before the
    			// redraw.
    			String tarif = ((JSONObject) jsonObject.get("result")).getString("credits");
    			
    			Main.updateUserTarif(tarif);

                account = Main.getAccount();
                if (account.size() > 0) {
                	setUpuserInfoonmain();
                }
    		}
    		
    	}
	    else{
	    	// Any other request name: a result of "false" logs the error; otherwise the result
	    	// object is passed to JsonHelper.toMap.
	    	String isresult = "";
	    	isresult = jsonObject.get("result").toString();
	    	Log.d("LOG:","isresult: "+isresult);
	    	
	    	if(isresult.equals("false")){
	    		String error ="";
	    		error = jsonObject.get("error").toString();
	    		Log.d("LOG:","error: "+error);
	    	}	
	    	else{
		    	JSONObject result = (JSONObject) jsonObject.get("result");
		    	
		    	JsonHelper.toMap(result);
		   }
	   }	
	    
    }
   /* 
	prepare table rows for ui and its clicks
   */
 	public void prepereTableRowsClicks(){

		// The first two rows call showFragment with indices 2 and 0, whose meaning lies in Main;
		// the single row has its own host call.
		TableRow historyrow = (TableRow)v.findViewById(R.id.historyrow);
		TableRow masssmsrow = (TableRow)v.findViewById(R.id.masssmsrow);
		TableRow singlesmsrow = (TableRow)v.findViewById(R.id.singlesmsrow);

		historyrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Main)getActivity()).showFragment(2, false);
		    }
		});
		
		masssmsrow.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				((Main)getActivity()).showFragment(0, false);
		     }
		});
		
		singlesmsrow.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	((Main)getActivity()).showSingleSmsFragment();
		    }
		});
	}
	 
	/**
	 * Hides the menu table and shows the confirmation panel. The listeners are attached again on
	 * each call, replacing the earlier ones.
	 */
	public void showunconfirmedview(){
		maintable.setVisibility(View.GONE);
		unconfirmview.setVisibility(View.VISIBLE);
		
		TextView requestcodelink = (TextView)v.findViewById(R.id.requestcodelink);
		requestcodelink.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	requestNewCode();
		    }
		});
		
		Button continuebutton = (Button)v.findViewById(R.id.continuebutton);
		continuebutton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	showConfirmCodeAlert();
		    }
		});
	}
	
	
	
	public void requestNewCode(){
		if(Main.ConnectionDetector.isConnectingToInternet()){
			// Requests a new confirmation code for the account uid; offline, only an alert is
			// shown.
			new GetNewCodethread().execute();
		}
		else
			Utils.showAlert(context, getActivity().getString(R.string.errorconnection), getActivity().getString(R.string.noaccesstonetwork));
	}
		
	public void showConfirmCodeAlert(){
		AlertDialog ad = new AlertDialog.Builder(context).create();  
		ad.setTitle( getResources().getString(R.string.confirmcodealertitle));
		
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(parms);
		layout.setGravity(Gravity.CLIP_VERTICAL);
		layout.setPadding(2,2,2,2);
		
		TextView tv = new TextView(context);
		tv.setText( getResources().getString(R.string.sixcharsfromsms));
		tv.setPadding(5, 5, 5, 10);
		tv.setTextColor(getResources().getColor(R.color.blackrow));
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(16);
		
		// Declared final so the OK listener can read the entered code.
		final EditText et = new EditText(context);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		int maxLength = 6;
		// The input accepts digits only, and the length filter stops input after six characters.
		et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		
		LinearLayout.LayoutParams tv1Params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tv1Params.bottomMargin = 5;

		layout.addView(tv,tv1Params);
		layout.addView(et,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
   
		ad.setView(layout);
		
		ad.setButton("OK", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {    
					Log.d("LOG","code entered");
					// The trimmed text is checked for emptiness in sendnewconfirmcode before any
					// request.
					sendnewconfirmcode(et.getText().toString().trim());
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
	
	 public void sendnewconfirmcode(String code){
		// Empty input shows the invalid-code alert; offline shows the no-connection alert;
		// otherwise the confirm task runs with the code.
		if(code.length()>0){
			if(Main.ConnectionDetector.isConnectingToInternet()){
				new confirmCodeThread().execute(code);
			}
			else
				Utils.showAlert(context, "", getResources().getString(R.string.nointernetconnection) );	
		}
		else
			Utils.showAlert(context, "", getResources().getString(R.string.invalidcode) );
	 }
	
	 /**
	  * Sends the entered code with the account email. Any network or parse exception is only
	  * logged and leaves confirmresult null, and a null result makes onPostExecute show nothing.
	  */
	 private class confirmCodeThread extends AsyncTask<String, Integer, Void>
		{		
			JSONObject confirmresult;
			protected void  onPreExecute() {
				super.onPreExecute();
				((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			}
			protected Void doInBackground(String... params) {
				String code = null;
					try {
						if(params.length>0){
							code = params[0];
						}
						String email = account.get("email");
						// No request is made without an email or a code, which leaves the result
						// null.
						if (email!=null && code!=null) {
							confirmresult = Request.sendConfirmCode(account.get("email"),code);
						}
					}
					catch (ClientProtocolException e) {
						e.printStackTrace();
					} 
					catch (IOException e) {
						e.printStackTrace();
					} 
					catch (JSONException e) {
						e.printStackTrace();
					}	
				return null;
			}

		    protected void  onProgressUpdate(Integer... progress) {
		        super.onProgressUpdate(progress);

		    }
		    protected void  onPostExecute(Void result) {
		        super.onPostExecute(result);
		        // Skips all UI work once the fragment is detached, because getActivity and
		        // resources would no longer be available.
		        if(isAdded()){
		        	((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		       
		        	if(confirmresult!=null){
		        		try {
		        			renderresultdata(confirmresult,"confirm");
		        		} 
		        		catch (JSONException e) { e.printStackTrace();  }   
		        	}
		        }
		        	
		    }
		}
	
	 /**
	  * Requests a new confirmation code for the account uid and passes a non-empty reply to the
	  * genConfirmCode branch.
	  */
	 private class GetNewCodethread extends AsyncTask<Void, Integer, Void>
		{		
			JSONObject coderesult;
			protected void  onPreExecute() {
				super.onPreExecute();
				((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			}
			protected Void doInBackground(Void... params) {
				
					try {
						coderesult = Request.genConfirmCode(account.get("uid"));
						
					}
					catch (ClientProtocolException e) {
						e.printStackTrace();
					} 
					catch (JSONException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				
				return null;
			}

		    protected void  onProgressUpdate(Integer... progress) {
		        super.onProgressUpdate(progress);

		    }
		    protected void  onPostExecute(Void result) {
		        super.onPostExecute(result);
		        if(isAdded()){
	        		
			       ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
	        	 	try {
	        	 		if(coderesult!=null){
				           	// length() counts keys, so a reply with no fields shows the connection
				           	// alert, while a null reply shows nothing.
				           	if(coderesult.length()>0){
				           		renderresultdata(coderesult,"genConfirmCode");
				        	}
				           else{
				           		Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
				           }
	        	 		}
					} catch (JSONException e) { e.printStackTrace(); }
	        	}
		        
		    }
		}
		
	/**
	 * Runs the balance request and then the tariff request one after the other on the same worker;
	 * the tariff request passes the account country and the literal "1".
	 */
	private class GetbalanceTariffthread extends AsyncTask<Void, Integer, Void>
	{		
		JSONObject balanceresult;
		JSONObject rateresult;

		protected void  onPreExecute() {
			super.onPreExecute();
			((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		}
		protected Void doInBackground(Void... params) {			
				try {
					String currency = account.get("currency");	//получить баланс
					if (currency!= null && currency.length()>0 ) {
						balanceresult = Request.getUserBalance(account.get("currency"));
						rateresult = Request.getpricebycountrycode( account.get("country") ,"1");	//получить тариф для своей страны.
					}	
				}
				catch (ClientProtocolException e) {
					e.printStackTrace();
				} 
				catch (JSONException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			return null;
		}

	    protected void  onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);

	    }
	    protected void  onPostExecute(Void result) {
	        super.onPostExecute(result);

	        if(isAdded()){
	        			       
	        	((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
	        	 try {
	        		 // Both replies must be present; if either is null, only one alert is shown
	        		 // and neither result is applied.
	        		 if(balanceresult!=null && rateresult!=null){
	        	         	// Both renders share one try, so a JSONException while applying the
	        	         	// balance also skips the tariff.
	        	         	if(balanceresult!=null && balanceresult.length()>0)   renderresultdata(balanceresult,"getUserBalance");   //сохранить баланс
	        	         	if(rateresult!=null && rateresult.length()>0)   renderresultdata(rateresult,"getpricebycountrycode");	//сохранить тариф	
	        	         }   
	        	         else{
	        	        	 Utils.showAlert(context, getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
	        	         }
	        		}  catch (JSONException e) { e.printStackTrace();  }   
	        	}
	        
	    }
	}
		
	/**
	 * Loads the account; the spinner for this task is turned on in startRequest, not in
	 * onPreExecute.
	 */
	private class GetuserDatathread extends AsyncTask<Void, Integer, Void>
	{		
		JSONObject accountresult;
		
		protected void  onPreExecute() {
            super.onPreExecute();

		}
		protected Void doInBackground(Void... params) {			
				try {					
					accountresult	= Request.getaccount();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}  catch (IOException e) {
					e.printStackTrace();
				}
			
			return null;
		}

	    protected void  onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);

	    }
	    protected void  onPostExecute(Void result) {
	        super.onPostExecute(result);

	        if(isAdded()){
	        			       
	        	((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
	        	 try {
	        		 // A null reply shows the connection alert; an empty object is silently
	        		 // ignored.
	        		 if(accountresult!=null){
	        			 if(accountresult.length()>0)	
	        				 renderresultdata(accountresult,"getaccount");
	        		 }
	        		 else{
	        			 Utils.showAlert(context, getResources().getString(R.string.connectionerror),  getResources().getString(R.string.checkinternetconnection));
	        		 }
	        	 }
	        	 catch (JSONException e) { e.printStackTrace();  }   
	        }
	        
	    }
	}
	
	
}
