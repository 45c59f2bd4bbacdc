/*
 * Handles the sign-up form. RegisterClic checks that all four fields are filled, the e-mail format
 * and connectivity before starting Registrationthread. The task shows a progress dialog, sends the
 * request off the main thread with the app's version name, and turns any failure into a null
 * result. On a reply without "error", the task stores the e-mail and password with saveUser and
 * opens Confirmcode with e-mail, password and phone.
 */
package com.ralrarex.ralrarex_sms;

import Classes.ConnectionDetector;
import Classes.Request;
import Classes.Utils;
import Classes.db;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New account form. On success the user row is stored (not active) and Confirmcode takes over.
 */
public class Registration extends ActionBarActivity {

    /**
     * The field has the same name as its class. In RegisterClic the field name takes precedence,
     * so ConnectionDetector.isConnectingToInternet() is an instance call on this object.
     */
    ConnectionDetector ConnectionDetector;

    EditText emailinput, passwordinput, phoneinput, nameinput;

    /**
     * A single read-write handle, opened in onCreate and written by saveUser after the request
     * succeeds.
     */
    SQLiteDatabase database;

    /**
     * Shown in onPreExecute and dismissed in onPostExecute; it is kept on the activity so both
     * callbacks reach the same dialog.
     */
    ProgressDialog barProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        database = new db(this, Request.DB_NAME).openDataBase();

        ConnectionDetector = new ConnectionDetector(getApplicationContext());

        getSupportActionBar().setTitle(getString(R.string.activity_registration_title));
        getSupportActionBar().setIcon(R.drawable.mainico);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        emailinput = (EditText) findViewById(R.id.emailinput);
        passwordinput = (EditText) findViewById(R.id.passwordinput);
        phoneinput = (EditText) findViewById(R.id.phoneinput);
        nameinput = (EditText) findViewById(R.id.nameinput);
    }

    public void RegisterClic(View v) {

        String email = emailinput.getText().toString().trim();
        String password = passwordinput.getText().toString().trim();
        // Only digits are kept, so "+38 (050) 123" becomes "38050123". An entry made only of
        // symbols becomes empty and fails the fill-all check.
        String phone = Utils.clearPhoneNum(phoneinput.getText().toString());
        String firstname = nameinput.getText().toString().trim();

        if (email.length() > 0 && password.length() > 0 && phone.length() > 0 && firstname.length() > 0) {

            if (!Utils.isValidEmail(email)) {
                Utils.showAlert(this, "", getString(R.string.emailformatwrong));
            } else if (ConnectionDetector.isConnectingToInternet()) {
                // Parameters travel by position: doInBackground reads email, password, phone and
                // name as params[0] to params[3].
                new Registrationthread().execute(email, password, phone, firstname);
            } else {
                Utils.showAlert(this, "", getString(R.string.nointernetconnection));
            }

        } else {
            Utils.showAlert(this, "", getString(R.string.activity_registration_fillall));
        }
    }

    private class Registrationthread extends AsyncTask<String, Integer, JSONObject> {

        /**
         * Kept from doInBackground for use in onPostExecute; the name goes straight into the
         * request and is not kept.
         */
        String email, password, phone;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            barProgressDialog = ProgressDialog.show(Registration.this, getString(R.string.pleasewait) + "...", getString(R.string.activity_registration_progress) + "...", true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            email = params[0];
            password = params[1];
            phone = params[2];

            // Stays empty if the package lookup fails, so the client tag sent is then just
            // "android_".
            String appver = "";
            try {
                appver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // A network or JSON failure falls through to the null return, which onPostExecute
            // reports as a connection problem.
            try {
                return Request.sendRegistrarionRequest(email, password, phone, params[3], "android_" + appver);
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
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Dismissed first, so none of the outcomes below leaves the dialog showing.
            barProgressDialog.dismiss();

            if (result == null) {
                Utils.showAlert(Registration.this, "", getString(R.string.checkinternetconnection));
            } else if (result.has("error")) {
                Utils.showAlert(Registration.this, "", result.optString("error"));
            } else {
                // The row is saved before Confirmcode starts, so it already exists when that
                // screen completes it.
                saveUser(email, password);

                Intent intent = new Intent(Registration.this, Confirmcode.class);
                intent.putExtra("email", email);
                intent.putExtra("password", password);
                intent.putExtra("phone", phone);
                startActivity(intent);
            }
        }
    }

    /**
     * Stores e-mail and password; Confirmcode later adds the keys to this row and makes it active.
     */
    public void saveUser(String email, String password) {
        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("password", password);

        // Updates first and inserts only when no row matched, so registering the same e-mail again
        // overwrites its password instead of adding a second row.
        if (database.update("users", values, "email=?", new String[]{email}) == 0) {
            database.insert("users", null, values);
        }
    }
}
