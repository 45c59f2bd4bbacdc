/*
 * Shows the user's address books from the server in a list, with search, swipe-to-refresh and
 * multi-select deletion in a contextual action bar. startRequest either starts
 * GetAddressbooksthread or loads the cached list. A fetched reply goes through renderresultdata
 * into parseAddressboksData, which builds one map per book, renders the rows and writes the cache.
 * The handlers share addressbooks (the full list), searchata (the filtered list, empty when no
 * search is shown), removelist (selected positions) and cab. Taps and deletions index searchata
 * when it is non-empty and addressbooks otherwise, so that rule must match whatever list was last
 * rendered.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;
import Classes.JsonHelper;
import Classes.Request;
import Classes.Utils;

import Models.AddressBookAdapter;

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
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookListFragment extends Fragment implements
		SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {
	Context context;
	ListView listview;
	static Map<String, String> account = new HashMap<String, String>();
	static JsonHelper jsonhelper = new JsonHelper();
	AddressBookAdapter adapter;
	/**
	 * Full list of books; each map holds the string keys id, name, phone, date and description,
	 * and exceptions when the server sent a sixth field.
	 */
	ArrayList<Map> addressbooks;
	/**
	 * Rows of the current search result. Non-empty means the list shows this result, so click and
	 * delete code index into it instead of addressbooks.
	 */
	ArrayList<Map> searchata;
	/**
	 * Static, so showPopup and the inner tasks can reach the inflated layout through it.
	 */
	static View v;
	/**
	 * Passed when opening a book; onActivityResult ignores request codes and reloads on any
	 * return.
	 */
	protected static final int VIEW_ADDRESBOOK = 100;
	SwipeRefreshLayout swipeLayout;
	private static final int ADD_ADDRESBOOK = 200;
	/**
	 * List positions picked in action mode, in tap order; onDestroyActionMode replaces it with an
	 * empty list.
	 */
	ArrayList<Integer> removelist = new ArrayList<Integer>();
	/**
	 * True while the contextual action bar is open; it turns taps into selection toggles and makes
	 * swipe refresh do nothing.
	 */
	public boolean cab = false;
	/**
	 * Kept so delAbthread can close the action bar once deletion finishes.
	 */
	public ActionMode amode;
	public GAutils GAutils;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		v = inflater.inflate(R.layout.activity_addressbooks, container, false);

		addressbooks = new ArrayList<Map>();
		searchata = new ArrayList<Map>();

		setHasOptionsMenu(true);

		// The list view must be found before the click handler is set and before startRequest can
		// render into it.
		listview = (ListView) v.findViewById(R.id.listView1);

		setaddrbookclicable();
		prepereSwipeDown();
		startRequest();

		GAutils = new GAutils(context);
		GAutils.setscreen("Экран Адресные книги");

		return v;
	}

	public void prepereSwipeDown() {
		swipeLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
	}

	@Override
	public void onRefresh() {
		// While rows are selected or a search result is shown, a reload would replace the rows
		// those positions refer to, so the spinner is just stopped.
		if (cab || (searchata.size() != 0)) {
			swipeLayout.setRefreshing(false);
		} else {
			// The request starts after a 1000 ms delay.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeLayout.setRefreshing(false);
					// The user may have left the list during the delay.
					if (isAdded()) {
						startRequest();
					}
				}
			}, 1000);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {

		case R.id.plus_btn:
			Intent intent = new Intent(getActivity(), AddressBookAdd.class);
			startActivityForResult(intent, ADD_ADDRESBOOK);
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Installs the normal tap handler; onCreateActionMode replaces it with a selection toggle and
	 * onDestroyActionMode calls this again to restore it.
	 */
	public void setaddrbookclicable() {
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!cab) {
					Log.d("LOG", "cleced at addrbook " + position);
					ArrayList<Map> data = new ArrayList<Map>();

					// The adapter was built from whichever list is displayed, so the tapped
					// position indexes that same list.
					if (searchata.size() > 0) {
						data = (ArrayList<Map>) searchata.clone();
					} else {
						data = (ArrayList<Map>) addressbooks.clone();
					}

					Map<String, String> ab = new HashMap<String, String>();
					ab = data.get(position);

					Intent intent = new Intent(getActivity(),
							AddressBook.class);
					
					Bundle extras = new Bundle();
					// The book's map goes to AddressBook as a Serializable extra under the key
					// "HashMapadressbook".
					extras.putSerializable("HashMapadressbook",
							(Serializable) ab);
					intent.putExtras(extras);
					
					startActivityForResult(intent, VIEW_ADDRESBOOK);
				}
			}
		});
	}

	@Override
	public boolean onQueryTextChange(String text) {
		this.search(text);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		this.search(text);
		return true;
	}

	/**
	 * Empty text or an empty list returns early and leaves the shown rows and searchata as they
	 * were; the full list comes back only when the search view collapses.
	 */
	public void search(String text) {
		if (addressbooks == null || text.length() == 0
				|| addressbooks.size() == 0) {
			return;
		}

		searchata = new ArrayList<Map>();

		for (int i = 0; i < addressbooks.size(); i++) {
			Map<String, String> ab = new HashMap<String, String>();
			ab = addressbooks.get(i);

			String name = ab.get("name");
			String descr = ab.get("description");

			// Case-insensitive substring match on name or description, e.g. "WORK" matches a book
			// named "work phones".
			if (name.toLowerCase().contains(text.toLowerCase())
					|| descr.toLowerCase().contains(text.toLowerCase())) {
				searchata.add(ab);
			}
		}

		// With no match a toast is shown and an empty list is rendered.
		if (searchata.size() == 0) {
			Toast.makeText(context, getActivity().getResources().getString(R.string.searchresultno),
					Toast.LENGTH_SHORT).show();
		}

		renderResultList(searchata);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(com.ralrarex.ralrarex_sms.R.menu.withsearch_plus, menu);

		MenuItem searchItem = menu
				.findItem(com.ralrarex.ralrarex_sms.R.id.action_search);

		final SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);

		EditText searchPlate = (EditText) searchView
				.findViewById(R.id.search_src_text);
		searchPlate.setTextColor(Color.WHITE);

		searchView.setQueryHint(getString(R.string.search));
		searchView.setOnQueryTextListener(this);

		// Collapsing the search restores the full list and empties searchata, so positions index
		// addressbooks again.
		MenuItemCompat.setOnActionExpandListener(searchItem,
				new MenuItemCompat.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {

						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						renderResultList(addressbooks);
						searchata = new ArrayList<Map>();
						return true;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads after any returning activity, whatever the request or result code.
		startRequest();
	}
	
	/**
	 * First clears the "recipiants_count" and "phones" values in Main.mSettingsab by setting them
	 * to empty strings. It then fetches online, or falls back to the cached list and shows a
	 * no-network alert.
	 */
	public void startRequest(){
			//clean cache data
			SharedPreferences.Editor editor = Main.mSettingsab.edit();
			editor.putString("recipiants_count", "");
			editor.putString("phones", "");
			editor.commit();

			if (Main.ConnectionDetector.isConnectingToInternet()) {
				new GetAddressbooksthread().execute();
			} else {
				getAddressBooksFromCache();
				Utils.showAlert(
						context,
						getActivity().getString(R.string.errorconnection),
						getActivity().getString(R.string.noaccesstonetwork));
			}
	}

	/**
	 * Expects result.data to be an array of arrays read by position: 0 id, 1 name, 2 phone, 3
	 * date, 4 description, optional 5 exceptions. Every value is stored through toString, so a
	 * numeric id 7 becomes "7".
	 */
	public void parseAddressboksData(JSONObject result) throws JSONException {
		JSONArray data = (JSONArray) result.get("data");

		Log.d("LOG", "data: " + data);

		addressbooks = new ArrayList<Map>();

		for (int i = 0; i < data.length(); i++) {
			JSONArray item = (JSONArray) data.get(i);

			Map<String, String> ab = new HashMap<String, String>();
			ab.put("id", item.get(0).toString());
			ab.put("name", item.get(1).toString());
			ab.put("phone", item.get(2).toString());
			ab.put("date", item.get(3).toString());
			ab.put("description", item.get(4).toString());
			if (item.length() > 5) {
				ab.put("exceptions", item.get(5).toString());
			}

			addressbooks.add(ab);
		}

		// The full list is shown again, so taps and deletions must index it, not an old search.
		searchata = new ArrayList<Map>();
		renderResultList(addressbooks);

		try {
			// The cache file "addressbooksList" is what getAddressBooksFromCache reads offline; a
			// write failure is only logged and the list stays shown.
			Utils.writeObject(context, "addressbooksList", addressbooks);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new adapter is built on every call. A long press opens the action bar if it is not already
	 * open and marks the pressed row checked.
	 */
	public void renderResultList(ArrayList<Map> data) {
		adapter = new AddressBookAdapter(context, data);

		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listview.setAdapter(adapter);
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View abv,
					int position, long id) {
				if (cab == false) {
					((ActionBarActivity) getActivity())
							.startSupportActionMode(abCallback);

					listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					listview.setItemChecked(position, true);
				}

				return false;
			}

		});
	}

	/**
	 * Reads the list saved by parseAddressboksData. An empty cached list leaves the current view
	 * untouched, and read errors are only logged.
	 */
	public void getAddressBooksFromCache() {
		try {
			addressbooks = (ArrayList<Map>) Utils.readObject(context,
					"addressbooksList");

			if (addressbooks.size() > 0) {
				searchata = new ArrayList<Map>();
				renderResultList(addressbooks);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void deleteadrbooks() {
		// Not cancelable, so the user must press OK or cancel.
		AlertDialog ad = new AlertDialog.Builder(context).create();
		ad.setCancelable(false);
		ad.setTitle(getActivity().getString(R.string.deletingaddrbook));
		ad.setMessage(getActivity().getString(R.string.confirmdeladdrbook));
		ad.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The network check happens only after OK; when offline only an alert is shown,
				// and the selection and action bar stay open.
				if (Main.ConnectionDetector.isConnectingToInternet()) {
					new delAbthread().execute();
				} else {
					Utils.showAlert(
							context,
							getActivity().getString(
									R.string.errorconnection),
							getActivity().getString(
									R.string.noaccesstonetwork));
				}

				dialog.dismiss();
			}
		});
		ad.setButton2(getActivity().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		ad.show();
	}

	/**
	 * Anchors a popup at the view with itemId, searched from the root of the layout. Its discard
	 * entry finishes the action mode, which clears the selection through onDestroyActionMode.
	 */
	public void showPopup(int itemId, final ActionMode mode) {
		View v = AddressBookListFragment.this.v.getRootView()
				.findViewById(itemId);

		PopupMenu popupMenu = new PopupMenu(((ActionBarActivity) getActivity())
				.getSupportActionBar().getThemedContext(), v);

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.discard:
					Log.d("LOG", "cancel");

					mode.finish();
					break;
				}

				return true;
			}
		});

		popupMenu.getMenuInflater().inflate(R.menu.discard_in_drop_down_menu,
				popupMenu.getMenu());
		popupMenu.show();
	}

	// action mode settings
	public ActionMode.Callback abCallback = new ActionMode.Callback() {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			String selected = context.getResources().getString(R.string.selected).toLowerCase();
			mode.setTitle(Html
					.fromHtml("<font color='#FFFFFF'>1 " + selected + "</font>"));

			amode = mode;
			cab = true;

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			cab = false;

			removelist = new ArrayList<Integer>();

			Log.d("LOG", "close removelist " + removelist);

			// getChildCount counts only the row views currently on screen, so only those are
			// repainted to the normal background.
			int count = listview.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = listview.getChildAt(i);
				child.setBackgroundColor(context.getResources().getColor(
						R.color.viewbg));
			}

			amode = null;

			setaddrbookclicable();
		}

		// While the bar is open, this swaps the tap handler for one that toggles the tapped
		// position in removelist, recolours the row and updates the count in the title.
		@Override
		public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
			String selected = context.getResources().getString(R.string.selected).toLowerCase();
			mode.setTitle(Html
					.fromHtml("<font color='#FFFFFF'>1 " + selected + "</font>"));

			amode = mode;
			cab = true;

			mode.getMenuInflater().inflate(R.menu.cap_menu, menu);

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View abv,
						int position, long id) {
					Log.d("LOG", "onItemClick " + position);
					if (cab) {
						Log.d("LOG", "test 1");
						if (removelist.contains(position)) {
							Log.d("LOG", "test 2");
							for (int i = 0; i < removelist.size(); i++) {
								// Integer is unboxed against int here, so values are compared.
								// remove(i) removes by index; e.g. with [2, 5], tapping row 2
								// leaves [5] and the title "1 selected".
								if (removelist.get(i) == position) {
									removelist.remove(i);
									abv.setBackgroundColor(context
											.getResources().getColor(
													R.color.viewbg));

									adapter.notifyDataSetChanged();
									break;
								}
							}
						} else {
							Log.d("LOG", "test 3");
							removelist.add(position);
							abv.setBackgroundColor(context.getResources()
									.getColor(R.color.selecetd));

							adapter.notifyDataSetChanged();
						}

						String selected = context.getResources()
								.getString(R.string.selected).toLowerCase();
						mode.setTitle(Html.fromHtml("<font color='#FFFFFF'>"
								+ removelist.size() + " " + selected
								+ "</font>"));

						Log.d("LOG", "removelist " + removelist);
					}
				}
			});

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean ret = false;

			switch (item.getItemId()) {
			case R.id.trash:
				// The trash action only asks for confirmation when at least one row is selected;
				// the method returns false in every case.
				if (removelist.size() > 0) {
					deleteadrbooks();
				}
				break;
			}

			return ret;
		}
	};

	// connections and requests
	private class GetAddressbooksthread extends AsyncTask<Void, Integer, Void> {
		JSONObject booksresult;

		protected void onPreExecute() {
			super.onPreExecute();
			((ActionBarActivity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(true);
		}

		protected Void doInBackground(Void... params) {
			try {
				booksresult = Request.getAddressbook("", "", "");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;

		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The task can finish after the fragment is detached, when getActivity would return
			// null, so the UI is only touched while the fragment is added.
			if (isAdded()) {
				try {
					((ActionBarActivity) getActivity())
							.setSupportProgressBarIndeterminateVisibility(false);

					if ((booksresult != null) && (booksresult.length() > 0)) {
						renderresultdata(booksresult, "getAddressbook");
					} else {
						Utils.showAlert(context,
								getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));

						getAddressBooksFromCache();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * A reply with no "error" key throws inside the try, leaving error empty, so it is handled
		 * as success.
		 */
		public void renderresultdata(JSONObject jsonObject, String method)
				throws JSONException {

			TextView emptytw = (TextView) v.findViewById(R.id.emptylist);
			String error = "";

			if (method.equals("getAddressbook")) {
				try {
					error = jsonObject.get("error").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (error.length() > 0) {
					// The server's "No addressbook" error hides the list and swipe layout and
					// shows the empty-list text. Any other error shows a connection alert.
					if (error.equals("No addressbook")) {
						listview.setVisibility(View.GONE);
						swipeLayout.setVisibility(View.GONE);
						emptytw.setVisibility(View.VISIBLE);
					} else {
						Utils.showAlert(context,
								getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
					}
				} else {
					// On success the list is made visible again in case an earlier empty reply hid
					// it, and "result" is parsed.
					listview.setVisibility(View.VISIBLE);
					swipeLayout.setVisibility(View.VISIBLE);
					emptytw.setVisibility(View.GONE);

					JSONObject result = (JSONObject) jsonObject.get("result");
					parseAddressboksData(result);
				}
			}
		}
	}

	public class delAbthread extends AsyncTask<Void, Integer, Void> {
		JSONObject delbooksresult;

		protected void onPreExecute() {
			super.onPreExecute();
			((ActionBarActivity) getActivity())
					.setSupportProgressBarIndeterminateVisibility(true);
		}

		protected Void doInBackground(Void... params) {
			// removelist holds positions in the displayed list, so ids are taken from the same
			// list the taps indexed.
			ArrayList<Map> data = new ArrayList<Map>();

			if (searchata.size() > 0) {
				data = (ArrayList<Map>) searchata.clone();
			} else {
				data = (ArrayList<Map>) addressbooks.clone();
			}

			if (removelist.size() > 0) {
				// Each selected book is deleted with its own request, one after another;
				// delbooksresult keeps the last response, or the first failed one.
				for (int i = 0; i < removelist.size(); i++) {
					String id = (String) data.get(removelist.get(i)).get("id");
					JSONObject reply = null;

					try {
						reply = Request.delAddressbook(id);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The first reply is always stored. A later one replaces it only while the
					// stored reply exists and has no "error" (optString gives "" for a missing
					// key). E.g. if the second of three deletions returns an error, that reply
					// stays and the third is ignored. A null reply stored after an exception also
					// stops replacement and leads to the connection alert.
					if (i == 0 || (delbooksresult != null && delbooksresult.optString("error").length() == 0)) {
						delbooksresult = reply;
					}
				}
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (isAdded()) {
				// Finishing the action bar clears removelist and restores normal taps now that the
				// background loop has read the selection.
				if (amode != null) {
					amode.finish();
				}

				try {
					((ActionBarActivity) getActivity())
							.setSupportProgressBarIndeterminateVisibility(false);

					if ((delbooksresult != null)
							&& (delbooksresult.length() > 0)) {
						renderresultdata(delbooksresult, "delAddressbook");
					} else {
						Utils.showAlert(context,
								getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Success shows a toast and calls the activity's showFragment(1, true); an error in the
		 * stored reply shows the connection alert.
		 */
		public void renderresultdata(JSONObject jsonObject, String method)
				throws JSONException {
			Log.d("LOG", "jsonObject: " + jsonObject);

			if (method.equals("delAddressbook")) {
				String error = "";

				try {
					error = jsonObject.get("error").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (error.length() > 0) {
					Log.d("LOG", "error: " + error);
					Utils.showAlert(context,
							getResources().getString(R.string.connectionerror), getResources().getString(R.string.checkinternetconnection));
				} else {
					Utils.showToast(getString(R.string.saved), context);
					JSONObject result = (JSONObject) jsonObject.get("result");
					Log.d("LOG", "result: " + result);

					((Main) getActivity()).showFragment(1, true);
				}
			}
		}
	}
}
