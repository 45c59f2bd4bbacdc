/*
 * Signs a user in: the screen checks the email and password, runs a network login in a background
 * task, and on success stores the account in the local SQLite users table before opening the main
 * screen. Both text fields call checkfields on every change, which dims the login button until
 * both are non-blank. The background task calls Request.Login, and onPostExecute inspects the
 * returned key map; the public and private keys decide between an unknown-account alert, a
 * connection alert, or saveUserandEnter. The database handle is static and opened in onCreate, so
 * checkexistuserindb relies on onCreate having run first.
 */
package com.ralrarex.ralrarex_sms;

import Classes.ConnectionDetector;
import Classes.GAutils;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class AuthActivity extends Activity  {

    /**
     * Static, assigned in onCreate; StartLoginRequest uses it to test connectivity.
     */
    static ConnectionDetector ConnectionDetector;

    EditText logininput, passwordinput;

    Button loginbtn;

    /**
     * Collects email, password and both keys along the success path; saveUserandEnter reads all
     * four entries.
     */
    Map<String,String> userdata;

    ProgressDialog barProgressDialog;

    /**
     * Static so that the static lookup checkexistuserindb can query it.
     */
    public static SQLiteDatabase database;

    public String DB_NAME = "AtomPakrSms.sqlite";

    /**
     * Set by the exit confirmation; onResume finishes again if the activity comes back while this
     * is set.
     */
    boolean isclosing = false;

    public GAutils GAutils;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        db dbOpenHelper = new db(this, DB_NAME);
        database = dbOpenHelper.openDataBase();

        ConnectionDetector = new ConnectionDetector(getApplicationContext());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        prepereinterface();

        // Sets the starting button alpha, half opacity when either field is blank.
        checkfields();

        userdata=new HashMap();

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        GAutils  = new GAutils(this);
        GAutils.setscreen("Экран входа в приложение");


    }

    public void prepereinterface() {

        logininput = (EditText) findViewById(R.id.logininput);
        passwordinput = (EditText) findViewById(R.id.passwordinput);

        logininput.clearFocus();

        loginbtn=(Button) findViewById(R.id.loginbtn) ;

        View v = findViewById(R.id.logininputrow);
        // Focus goes to the row container rather than the input, which together with the hidden
        // soft input mode keeps the keyboard closed on entry.
        v.requestFocus();

        LinearLayout fogotpassrow = (LinearLayout) findViewById(R.id.fogotpassrow);
        LinearLayout regrow = (LinearLayout) findViewById(R.id.regrow);

        fogotpassrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the password-recovery page in a browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                String url="http://sms-portal.example/members/forgot?utm_source=androidapp&utm_medium=mobileapp&utm_campaign=forgot";

                Uri u = Uri.parse(url);
                i.setData(u);
                startActivity(i);


            }
        });

        regrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AuthActivity.this, Registration.class);
                startActivity(intent);

            }
        });

        logininput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {

                // Re-evaluates the button opacity after every edit of either field.
                checkfields();
            }
        });

        passwordinput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {

                checkfields();
            }
        });


    }


    /**
     * Does nothing when either field is blank, matching the dimmed button; a login that fails the
     * email check shows an alert instead of sending a request.
     */
    public void LoginClic(View v) {


        String login=logininput.getText().toString().trim();
        String password=passwordinput.getText().toString().trim();


        if (login.length()>0 && password.length()>0){

            if (Utils.isValidEmail(login)){
                StartLoginRequest(login, password);
            }else {
                Utils.showAlert(AuthActivity.this, "", getResources().getString(R.string.emailformatwrong));
            }

        }

    }

    public void checkfields(){

        String login=logininput.getText().toString().trim();
        String password=passwordinput.getText().toString().trim();

        if (login.length()>0 && password.length()>0){

            loginbtn.getBackground().setAlpha(255);

        }else{

            loginbtn.getBackground().setAlpha(128);
        }

    }


    /**
     * Checks connectivity first, so the offline case gets an alert without the task being started.
     */
    public void StartLoginRequest(String login, String passw) {

        if (ConnectionDetector.isConnectingToInternet()) {

            new Loginhread().execute();
        }else {
            Utils.showAlert(this, "", getResources().getString(R.string.nointernetconnection));
        }
    }


    private class Loginhread extends AsyncTask<Void, Integer, Void> {

        /**
         * Key map returned by the server for this login attempt.
         */
        Map<String, String> keys;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            barProgressDialog = ProgressDialog.show(AuthActivity.this, getString(R.string.pleasewait)+"...",getString(R.string.signing)+ "...", true);
            barProgressDialog.setCancelable(true);

            // Starting from an empty map means a request that throws leaves keys non-null but
            // empty, which onPostExecute reports through its missing-keys branch; a null return
            // from Request.Login reaches the outer else with the same message.
            keys= new HashMap();

            // Dims the button while the request runs; onPostExecute restores full opacity.
            loginbtn.getBackground().setAlpha(128);

        }

        @Override
        protected Void doInBackground(Void... params) {


            String login= logininput.getText().toString().trim();
            String password= passwordinput.getText().toString().trim();

            try {
                keys = Request.Login(login, password, AuthActivity.this);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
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

            barProgressDialog.dismiss();



            loginbtn.getBackground().setAlpha(255);

            Log.d("LOG","keys "+ (keys!=null));
            if (keys!=null){

                String login=logininput.getText().toString().trim();
                String password=passwordinput.getText().toString().trim();

                userdata.put("email",login);
                userdata.put("password",password);

                String pk=null;
                String prk=null;

                // Both keys must be present; the public key is read under the exact key
                // "publickkey".
                if (keys.get("privatekey")!=null && keys.get("publickkey")!=null){
                    pk=keys.get("publickkey");
                    prk=keys.get("privatekey");

                }

                if (pk!=null && prk!=null){

                    // "0" keys mean the account does not exist
                    if (prk.equals("0") || pk.equals("0")){

                        Utils.showAlert(AuthActivity.this, "", getResources().getString(R.string.notexistuser));
                    }else{

                        userdata.put("pubkey",pk);
                        userdata.put("privkey",prk);

                        // For example, keys "abc" and "def" pass both checks and are stored with
                        // the email and password before the main screen opens.
                        saveUserandEnter();
                    }

                }else{
                    Utils.showAlert(AuthActivity.this, "", getResources().getString(R.string.checkinternetconnection));
                }


            }else{
                Utils.showAlert(AuthActivity.this, "", getResources().getString(R.string.checkinternetconnection));
            }

        }

    }

    /**
     * Inserts or updates the users row for this email, marking it active, then moves to the main
     * screen.
     */
    public void saveUserandEnter(){
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("email", userdata.get("email").toString());
        updatedValues.put("password", userdata.get("password").toString());
        updatedValues.put("kpublic", userdata.get("pubkey").toString());
        updatedValues.put("kprivate", userdata.get("privkey").toString());


        updatedValues.put("active", "1");

        String existid="";

        existid=checkexistuserindb(userdata.get("email").toString());

        // An empty id means no row matched; a non-empty id such as "3" above zero gives the clause
        // id=3 and updates that row. parseInt runs only on a non-empty id.
        if (existid.length()>0 && Integer.parseInt(existid) > 0){

            String where = "id" + "=" + existid;

            database.update("users", updatedValues, where, null);

        }else{

            database.insert("users", null, updatedValues);

        }

        GAutils.sendEvent("Вход в приложение","button_press",1L);

        // Finishing after starting Main keeps this screen out of the back stack.
        Intent intent = new Intent(this, Main.class);
        this.startActivity(intent);
        this.finish();

    }

    /**
     * Returns the id of the last row matching the email, or an empty string when the email is null
     * or empty or no row matches.
     */
    public static String  checkexistuserindb(String email) {

        String id="";
        if (email!=null && email.length()!=0) {

            Log.d("LOG", "reg email is " + email);

            Map<String, String> registrationdtat = new HashMap();


            Cursor c2 = database.rawQuery("SELECT * FROM users WHERE email=? ", new String[]{email});
            if (c2 != null) {
                if (c2.moveToFirst()) {
                    do {

                        id=c2.getString(c2.getColumnIndex("id"));

                    } while (c2.moveToNext());
                }

            }

        }
        return id;


    }

    protected void onResume() {

        // Finishes before the superclass call when an exit was already confirmed.
        if (isclosing==true){
            finish();
        }

        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back opens a non-cancelable confirmation, so the user must choose OK or cancel.
        if (keyCode==KeyEvent.KEYCODE_BACK) {

            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setCancelable(false);
            ad.setMessage(getString(R.string.confirmexitapptext));
            ad.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    isclosing=true;
                    finish();


                }
            });
            ad.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
            // Returning true consumes the back key, so the default handling does not also close
            // the activity.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
