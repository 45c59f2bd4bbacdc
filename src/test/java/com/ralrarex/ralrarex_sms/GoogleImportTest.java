/*
 * Imports Google contacts into address books through the app's screens. A local Google contacts
 * server stands in for the group and contact feeds, and the app's static feed URLs are pointed at
 * it. Every test links a device Google account in the account settings, then goes from an address
 * book to the group list and on to one group's contacts. Ticked numbers return through activity
 * results to the book, and the book's numbers are read back from the SMS API server. The feed
 * server is stopped after each test that started one.
 */
package com.ralrarex.ralrarex_sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import Classes.Request;
import Classes.Utils;

import com.google.android.gms.auth.GoogleAuthUtil;

import gcontacts.GContactsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Google contacts import (G1, G2) from a new (D2) and an existing (D3) address book. */
@RunWith(RobolectricTestRunner.class)
public class GoogleImportTest extends AppHarness {

	private static final String GMAIL = "ann.lee@gmail.com";
	/**
	 * The token is requested with this scope. The feed server is built from that same token, so
	 * only a request carrying the device's token is served.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/contacts.readonly";
	/**
	 * Null until userWithGoogleAccount runs, which is why stopGoogle checks it.
	 */
	private GContactsServer google;

	@After
	public void stopGoogle() {
		if (google != null) {
			google.stop();
		}
	}

	/** A Google account on the device, its feeds served with the token the device issues (or with another one). */
	private Main userWithGoogleAccount(String serverToken) throws Exception {
		Account account = new Account(GMAIL, "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		// With null the server accepts the token the device issues for this account and scope. Any
		// other token makes the server refuse the device's requests, as the "ya29.expired" test
		// relies on.
		google = new GContactsServer(GMAIL, serverToken != null ? serverToken : GoogleAuthUtil.getToken(app, GMAIL, SCOPE));
		google.start();
		ImportGmailContactsActivity.requesturlgroups = google.baseUrl() + "groups/";
		GoogleContacts.requesturlcontacts = google.baseUrl() + "contacts/default/full";
		String friends = google.addGroup("Friends");
		// Bob has two numbers and Carl has an empty one. Each number gets its own row, so Friends
		// offers three numbers to tick.
		google.addContact("Bob Stone", "bob@example.com", Arrays.asList(friends), "+380 (67) 123-45-67", "0501112233");
		google.addContact("Carl", null, Arrays.asList(friends), "");
		google.addContact("Dan Ray", null, Arrays.asList(friends), "8 912 345 67 89");

		Main main = newUser("ann@example.com", "380671234567", 50);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		popup(main.getString(R.string.account));
		AccountSettings settings = next(AccountSettings.class);
		settings.findViewById(R.id.googlebutton).performClick();
		ListView accounts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// The account picker lists device accounts, and position 0 is the one added above.
		accounts.performItemClick(null, 0, 0);
		settle();
		assertEquals(GMAIL + " " + main.getString(R.string.isauthenticated), text(settings, R.id.googleacctext));
		settings.finish();
		return main;
	}

	/** Address books → "+" → the new book's Google import row; returns the book screen. */
	private AddressBookAdd newBook(Main main) {
		drawer(main, 1);
		shadowOf(main).clickMenuItem(R.id.plus_btn);
		return next(AddressBookAdd.class);
	}

	/** Taps the book's Google import row; returns the group list. */
	private ImportGmailContactsActivity googleGroups(Activity book) {
		book.findViewById(R.id.importformgooglerow).performClick();
		return next(ImportGmailContactsActivity.class);
	}

	/** The group list shows no groups, says nothing and stays open. */
	private static void assertNoGroups(ImportGmailContactsActivity groups) {
		// No adapter is set on the list when the group feed could not be loaded.
		assertNull(((ListView) groups.findViewById(R.id.list)).getAdapter());
		assertNull(alert());
		assertFalse(groups.isFinishing());
	}

	/** The "more" menu's entry that ticks all contacts or none. */
	private static void toggleAll(GoogleContacts contacts) {
		shadowOf(contacts).clickMenuItem(R.id.action_settings);
		popup(contacts.getString(R.string.googlecontacts_drop_down_menu_mark));
	}

	private GoogleContacts openGroup(ImportGmailContactsActivity groups, String title) {
		ListView list = (ListView) groups.findViewById(R.id.list);
		// Position 0 is skipped and group titles are matched from position 1. With Friends and
		// Family the adapter counts three entries.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			if (title.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
				list.performItemClick(null, i, i);
				// The first group with a matching title is opened. The contacts screen started for
				// it is returned.
				return next(GoogleContacts.class);
			}
		}
		// No row had this title, so the test fails here.
		throw new AssertionError("no group " + title);
	}

	/** The contacts' import button: the ticked numbers go to the book, both import screens close. */
	private static void importTicked(Activity book, ImportGmailContactsActivity groups, GoogleContacts contacts) {
		contacts.findViewById(R.id.importcontactslbl).performClick();
		back(groups, contacts);
		back(book, groups);
	}

	private static View row(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Adapter positions are turned into child indexes by adding the header rows and
		// subtracting the first visible position. With one header and no scrolling, position 1 is
		// child 2.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static void tick(Activity screen, int position) {
		row(screen, position).findViewById(R.id.checkBox).performClick();
		settle();
	}

	/** The numbers the server holds in the address book of this name. */
	private static List<String> bookPhones(String name) throws Exception {
		List<String> phones = new ArrayList<String>();
		// Each book is an array of the form [id, name, ...], and each of its rows holds the number
		// at index 2.
		JSONArray books = Request.getAddressbook("", "", "").getJSONObject("result").getJSONArray("data");
		for (int i = 0; i < books.length(); i++) {
			if (books.getJSONArray(i).getString(1).equals(name)) {
				JSONArray rows = Request.getPhoneFromAddressBook(books.getJSONArray(i).getString(0), "", "", "", "")
						.getJSONObject("result").getJSONArray("data");
				for (int r = 0; r < rows.length(); r++) {
					phones.add(rows.getJSONArray(r).getString(2));
				}
			}
		}
		return phones;
	}

	@Test
	public void newBookSavesTheTickedNumbersOfAGoogleGroup() throws Exception {
		AddressBookAdd book = newBook(userWithGoogleAccount(null));
		google.addGroup("Family");
		ImportGmailContactsActivity groups = googleGroups(book);
		// Two groups plus the entry at position 0, which openGroup does not search.
		assertEquals(3, ((ListView) groups.findViewById(R.id.list)).getAdapter().getCount());

		GoogleContacts contacts = openGroup(groups, "Friends");
		assertEquals("Bob Stone", ((TextView) row(contacts, 1).findViewById(R.id.name)).getText().toString());
		assertEquals("+380501112233", ((TextView) row(contacts, 1).findViewById(R.id.phone)).getText().toString());
		// Every valid number starts ticked, so the label counts three. Carl's empty number is not
		// counted.
		assertEquals("Import contacts (3)", text(contacts, R.id.importcontactslbl));
		// Row 1 is Bob's second number, shown as +380501112233. Unticking it leaves two.
		tick(contacts, 1);
		assertEquals("Import contacts (2)", text(contacts, R.id.importcontactslbl));
		importTicked(book, groups, contacts);
		assertEquals("Recipients chosen: 2", text(book, R.id.chosedrecipiantscount));

		((EditText) book.findViewById(R.id.title)).setText("Friends book");
		book.findViewById(R.id.button1).performClick();
		settle();
		assertTrue(book.isFinishing());
		// Saved in local form: "+380 (67) 123-45-67" becomes 380671234567 and "8 912 345 67 89"
		// becomes 79123456789.
		assertEquals(Arrays.asList("380671234567", "79123456789"), bookPhones("Friends book"));
	}

	@Test
	public void bookTakesTheFoundContactAfterSelectingNone() throws Exception {
		Main main = userWithGoogleAccount(null);
		// The book is made on the server directly, so it is the first row of the list.
		Request.addAddressbook("Team", "");
		drawer(main, 1);
		ListView books = (ListView) main.findViewById(R.id.listView1);
		books.performItemClick(null, 0, 0);
		AddressBook book = next(AddressBook.class);
		ImportGmailContactsActivity groups = googleGroups(book);
		GoogleContacts contacts = openGroup(groups, "Friends");

		// The menu entry flips between none and all: none (no count), then all three, then none
		// again.
		toggleAll(contacts);
		assertEquals("Import contacts", text(contacts, R.id.importcontactslbl));
		toggleAll(contacts);
		assertEquals("Import contacts (3)", text(contacts, R.id.importcontactslbl));
		toggleAll(contacts);

		search(contacts).setQuery("dan", false);
		settle();
		// One is subtracted for the header row, so "dan" leaves exactly one contact.
		assertEquals(1, ((ListView) contacts.findViewById(R.id.list)).getAdapter().getCount() - 1);
		assertEquals("Dan Ray", ((TextView) row(contacts, 0).findViewById(R.id.name)).getText().toString());
		tick(contacts, 0);
		assertEquals("Import contacts (1)", text(contacts, R.id.importcontactslbl));
		importTicked(book, groups, contacts);
		// An existing book saves the import right away and shows its new count.
		assertEquals("1", text(book, R.id.recipcount));
		assertEquals(Arrays.asList("79123456789"), bookPhones("Team"));
	}

	@Test
	public void groupListStaysEmptyWhenTheFeedIsRefused() throws Exception {
		AddressBookAdd book = newBook(userWithGoogleAccount("ya29.expired"));
		// A token mismatch leaves the group list empty, without a message, and the screen stays
		// open.
		assertNoGroups(googleGroups(book));
	}

	@Test
	public void groupListStaysEmptyWithoutTheAccountOnTheDevice() throws Exception {
		AddressBookAdd book = newBook(userWithGoogleAccount(null));
		// With the account gone from the device no token is issued, so no groups load.
		AccountManager.get(app).removeAccountExplicitly(new Account(GMAIL, "com.google"));
		assertNoGroups(googleGroups(book));
	}

	@Test
	public void groupsLoadWhenTheUserComesBackFromGrantingAccess() throws Exception {
		AddressBookAdd book = newBook(userWithGoogleAccount(null));
		Account account = new Account(GMAIL, "com.google");
		AccountManager.get(app).removeAccountExplicitly(account);
		ImportGmailContactsActivity groups = googleGroups(book);
		assertNoGroups(groups);
		// Access granted on the consent screen: a token is now issued, and the screen gets the consent result.
		shadowOf(AccountManager.get(app)).addAccount(account);
		// 1001 is passed as the request code of the consent screen. With RESULT_OK the groups are
		// fetched again.
		groups.onActivityResult(1001, Activity.RESULT_OK, null);
		settle();
		// Friends plus the entry at position 0.
		assertEquals(2, ((ListView) groups.findViewById(R.id.list)).getAdapter().getCount());
		assertFalse(groups.isFinishing());
	}

	@Test
	public void groupWithoutContactsSaysSoAndOffersNoSearch() throws Exception {
		AddressBookAdd book = newBook(userWithGoogleAccount(null));
		google.addGroup("Empty");
		GoogleContacts contacts = openGroup(googleGroups(book), "Empty");
		String none = contacts.getString(R.string.novalidcontactswithphones);
		// An empty group shows its notice as the only row.
		assertEquals(none, ((TextView) row(contacts, 0)).getText().toString());
		search(contacts);
		// Opening the search in an empty group shows the same notice as a dialog.
		assertEquals(none, alert());
	}

	@Test
	public void contactsScreenWithoutAGroupCloses() {
		assertTrue(Robolectric.buildActivity(GoogleContacts.class).create().get().isFinishing());
	}

	@Test
	public void rowsShowTheirOwnNumberAndOnlyNumbersCanBeTicked() throws Exception {
		AddressBookAdd book = newBook(userWithGoogleAccount(null));
		String club = google.addGroup("Club");
		google.addContact("Hal", null, Arrays.asList(club), "380671112233");
		google.addContact("Ida", null, Arrays.asList(club), "380671112233");
		google.addContact("Eve", null, Arrays.asList(club), "12345");
		google.addContact("Gus", null, Arrays.asList(club), "12-34");
		// Eight more valid, distinct numbers, so the list runs past one screen and its rows get
		// reused while scrolling.
		for (int i = 1; i <= 8; i++) {
			google.addContact("Member " + i, null, Arrays.asList(club), "38067000000" + i);
		}
		google.addContact("Zed", null, Arrays.asList(club), "");
		GoogleContacts contacts = openGroup(googleGroups(book), "Club");
		// Nine numbers start ticked. Zed has no number and is not counted.
		assertEquals("Import contacts (9)", text(contacts, R.id.importcontactslbl));
		tick(contacts, 0);
		assertEquals("Import contacts (8)", text(contacts, R.id.importcontactslbl));
		// Ticking row 0 lowers the count by one and also leaves row 1 unticked.
		assertFalse(((CheckBox) row(contacts, 1).findViewById(R.id.checkBox)).isChecked());

		ListView list = (ListView) contacts.findViewById(R.id.list);
		// Scrolls 40 pixels at a time until the last row shows, with at most 30 steps.
		for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(40);
		}
		// Past position 4 the rows on screen are reused views, which is what the checks below look
		// at.
		assertTrue(list.getFirstVisiblePosition() > 4);
		for (int i = 0; i < list.getChildCount(); i++) {
			String name = ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString();
			String phone = ((TextView) list.getChildAt(i).findViewById(R.id.phone)).getText().toString();
			CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.checkBox);
			// Each reused row must show its own contact's number, with a plus and only digits.
			// Zed's row shows nothing.
			assertEquals(name, name.equals("Zed") ? "" : "+" + Utils.clearPhoneNum(phone), phone);
			// Only Zed's row, which has no number, has a disabled, unticked box.
			assertEquals(name, !name.equals("Zed"), box.isEnabled());
			assertEquals(name, !name.equals("Zed"), box.isChecked());
		}
	}

	@Test
	public void tickAfterClearingTheSearchTicksTheTappedContact() throws Exception {
		AddressBookAdd book = newBook(userWithGoogleAccount(null));
		GoogleContacts contacts = openGroup(googleGroups(book), "Friends");
		// Everything is unticked before the search.
		toggleAll(contacts);
		SearchView search = search(contacts);
		search.setQuery("dan", false);
		search.setQuery("", false);
		settle();
		// After clearing the search, position 0 is again the first contact of the full list.
		tick(contacts, 0);
		search.setQuery("bob", false);
		settle();
		// The tap ticked that contact: "bob" finds it ticked, while "dan", which was at position 0
		// during the cleared search, stays unticked.
		assertTrue(((CheckBox) row(contacts, 0).findViewById(R.id.checkBox)).isChecked());
		search.setQuery("dan", false);
		settle();
		assertFalse(((CheckBox) row(contacts, 0).findViewById(R.id.checkBox)).isChecked());
	}

	@Test
	public void backingOutOfAGroupKeepsTheGroupList() throws Exception {
		AddressBookAdd book = newBook(userWithGoogleAccount(null));
		ImportGmailContactsActivity groups = googleGroups(book);
		GoogleContacts contacts = openGroup(groups, "Friends");
		// Importing with nothing changed brings in all three ticked numbers.
		importTicked(book, groups, contacts);
		assertEquals("Recipients chosen: 3", text(book, R.id.chosedrecipiantscount));

		groups = googleGroups(book);
		contacts = openGroup(groups, "Friends");
		// The action bar's home button closes the contacts screen. The group list stays open for
		// another pick.
		shadowOf(contacts).clickMenuItem(android.R.id.home);
		back(groups, contacts);
		assertFalse(groups.isFinishing());
	}
}
