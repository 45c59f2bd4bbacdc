/*
 * Shows one account's email, phone and editable name, and sends a changed name to the server. The
 * caller must pass a map under the extra "HashMapaccount"; without it, or with an empty map, the
 * activity closes. Touching the name field opens a contextual action mode. When that mode ends,
 * saveNewname compares the field with the stored name and, if the field differs and is not empty,
 * starts editUserNamethread. That task marks contactchanged in preferences, calls
 * Request.editaccount off the main thread and, when the server reports no error, writes the new
 * name into the account map.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.Request;
import Classes.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountContact extends ActionBarActivity {
	/**
	 * Static, so every instance shares it and it keeps its value between launches; onCreate
	 * replaces it with the map from the intent extras.
	 */
	static Map<String, String> account = new HashMap<String, String>();
	public GAutils GAutils;
	/**
	 * True while the action mode is open; it stops the focus and click listeners from starting a
	 * second mode.
	 */
	public boolean cab = false;
	EditText username;
	/**
	 * Set in onPrepareActionMode and cleared on destroy; the discard popup uses it to end the
	 * mode.
	 */
	public ActionMode amode;
	/**
	 * Name of the preferences file in which the save task records contactchanged.
	 */
	public static final String APP_PREFERENCES = "AtomParksettings";
	SharedPreferences mSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature has to be requested before setContentView; the spinner starts
		// hidden and is shown only while a save runs.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_account_contact);
		setSupportProgressBarIndeterminateVisibility(false);
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.contactdetails));
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			account = (Map<String, String>) bundle.getSerializable("HashMapaccount");
			Log.d("LOG", "account is" + (account == null ? null : account.get("id")));
			// finish() only schedules closing, so onCreate returns at once.
			if (account == null || account.size() == 0) {
				finish();
				return;
			}
		} else {
			finish();
			return;
		}
		prepereInterface();
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getSupportActionBar().setIcon(R.drawable.mainico);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			ret = true;
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	public void prepereInterface() {
		TextView useremail = (TextView) findViewById(R.id.useremail);
		TextView userphone = (TextView) findViewById(R.id.userphone);
		// A missing or empty value leaves whatever the layout already shows in that field.
		if (account.get("email") != null && account.get("email").length() > 0) {
			useremail.setText(account.get("email"));
		}
		if (account.get("phone") != null && account.get("phone").length() > 0) {
			String phone = account.get("phone");
			String formatedphone = Utils.formatPhonenum(phone);
			userphone.setText(formatedphone);
		}
		username = (EditText) findViewById(R.id.username);
		if (account.get("name") != null && account.get("name").length() > 0) {
			String uname = account.get("name");
			username.setText(uname);
		}
		// Moving focus to the root keeps the name field unfocused when the screen opens, so the
		// action mode starts only when the user touches the field.
		username.clearFocus();
		findViewById(R.id.rootl).requestFocus();
		username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (hasFocus) {
					if (!cab) {
						startSupportActionMode(mCallback);
					}
				}
			}
		});
		// Clicks are handled as well as focus because tapping a field that already has focus
		// brings no focus change.
		username.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!cab) {
					startSupportActionMode(mCallback);
				}
			}
		});
	}

	private ActionMode.Callback mCallback = new ActionMode.Callback() {
		public boolean onCreateActionMode(ActionMode am, Menu menu) {
			MenuInflater menuinflater = am.getMenuInflater();
			menuinflater.inflate(R.menu.main, menu);
			return true;
		}

		public void onDestroyActionMode(ActionMode am) {
			// The framework calls this whenever the mode ends, so the save check runs after
			// discard as well as after a normal close.
			saveNewname();
			amode = null;
			cab = false;
		}

		public boolean onActionItemClicked(ActionMode arg0, MenuItem menuitem) {
			boolean ret = false;
			
			switch (menuitem.getItemId()) {
			case R.id.action_settings:
				showPopup(menuitem.getItemId());
				break;
			}
			return ret;
		}

		public boolean onPrepareActionMode(ActionMode am, Menu menu) {
			am.setTitle(Html.fromHtml("<font color='#FFFFFF'>"
					+ getString(R.string.name) + "</font>"));

			// cab and amode are set here rather than in onCreateActionMode; returning false tells
			// the framework the menu was not changed.
			amode = am;
			cab = true;
			return false;
		}
	};

	public void showPopup(int itemId) {
		// The menu item id is used as a view id, so the popup is anchored to the settings action
		// item's view.
		View view = findViewById(itemId);
		PopupMenu popupMenu = new PopupMenu(getSupportActionBar()
				.getThemedContext(), view);
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.discard:
							// Restoring the stored name (an empty field when there is none) first
							// makes the save in onDestroyActionMode send nothing.
							String uname = account.get("name");
							username.setText(uname);
							amode.finish();
							break;
						default:
							break;
						}
						return true;
					}
				});
		popupMenu.getMenuInflater().inflate(
				R.menu.discard_in_drop_down_menu, popupMenu.getMenu());
		popupMenu.show();
	}

	public void saveNewname() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden first, whatever the outcome of the check.
		imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
		String newname = username.getText().toString();
		Log.d("LOG", "new name " + newname);
		// Example: with stored name "Ann", a field of "Bob" sends a request, "Ann" sends nothing,
		// and an empty field is reset to "Ann" without a request.
		if (newname.length() > 0) {
			String uname = account.get("name");
			if (uname == null || uname.length() == 0) {
				uname = "";
			}
			if (!newname.equals(uname)) {
				saveUserName(newname);
			}
		} else {
			String uname = account.get("name");
			if (uname != null && uname.length() > 0) {
				username.setText(uname);
			}
		}
	}

	public void saveUserName(String newname) {
		// Without a connection only an alert is shown, and the edited text stays in the field
		// unsaved.
		if (Main.ConnectionDetector.isConnectingToInternet()) {
			new editUserNamethread().execute(newname);
		} else {
			Utils.showAlert(AccountContact.this,
					getString(R.string.errorconnection),
					getString(R.string.noaccesstonetwork));
		}
	}

	public class editUserNamethread extends AsyncTask<String, Integer, Void> {
		JSONObject editresult;
		String newusername;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The flag is written before the request runs, so it is set even when the save later
			// fails.
			SharedPreferences.Editor meditor = mSettings.edit();
			 meditor.putString("contactchanged", "1");
			 meditor.commit();
			 Log.d("LOG", "contactchanged!");

			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(String... params) {
			String newname = null;
			if (params.length > 0) {
				newname = params[0];
			}
			// The sent name is kept so that onPostExecute can copy it into account on success.
			newusername = newname;

			try {
				// Any exception leaves editresult null, and onPostExecute reports that as a
				// connection error.
				editresult = Request.editaccount("", "", newname);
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

			try {
				setSupportProgressBarIndeterminateVisibility(false);
				// A null or empty JSON object is treated as a failed connection.
				if (editresult != null && editresult.length() > 0) {
					renderresultdata(editresult, "editaccount");
				} else {
					Utils.showAlert(
							AccountContact.this,
							getResources().getString(R.string.connectionerror),
							getResources().getString(R.string.checkinternetconnection));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void renderresultdata(JSONObject jsonObject, String method)
				throws JSONException {
			Log.d("LOG", "editaccount jsonObject: " + jsonObject);
			if (method.equals("editaccount")) {
				String error = "";
				try {
					// JSONObject.get throws when the response has no "error" key; error then stays
					// empty, which counts as success.
					error = jsonObject.get("error").toString();
					Log.d("LOG", "error: " + error);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (error.length() > 0) {
					Log.d("LOG", "error: " + error);
					Utils.showAlert(
							AccountContact.this,
							getResources().getString(R.string.connectionerror),
							getResources().getString(R.string.checkinternetconnection));
				} else {
					Utils.showToast(getString(R.string.saved), AccountContact.this);
					// Updating the shared map means a later saveNewname with the same text sends
					// nothing.
					account.put("name", newusername);
					username.setText(newusername);
				}
			}
		}
	}
}
