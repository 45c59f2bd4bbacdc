/*
 * Robolectric tests of sending a single SMS or a campaign and of choosing its recipients, send
 * time and text, plus filling an address book's recipients. Each test drives the real screens and
 * checks the dialogs shown and the requests the harness's api recorded. A test first calls
 * campaign, single or newUser to log in a funded account, which sets the shared field main.
 * Helpers then click, type and call settle so the main looper runs before the next assertion,
 * while open, next and back pass control between Main and each child screen. The Contacts
 * provider, installed before every test together with the contacts permission, supplies the phone
 * book read by contact picking and the contacts tabs.
 */
package com.ralrarex.ralrarex_sms;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import Classes.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sending: single SMS, campaigns, their recipients, send time and text, and recipients for an address book. */
@RunWith(RobolectricTestRunner.class)
public class SendingTest extends AppHarness {

	static final String EMAIL = "ann@example.com";

	/** The phone's contacts: rows header A, Alice 1, header B, Bob 3, header Z, Zed 5 (a number that cannot be sent to). */
	public static class Contacts extends ContentProvider {
		/**
		 * Each row is id, name, number. query ignores the projection and sort order and always
		 * returns these three columns. Zed's 123 is the number the screens refuse.
		 */
		static final String[][] ROWS = { { "1", "Bob", "+7 916 123-45-67" }, { "2", "Alice", "8 (916) 765-43-21" },
				{ "3", "Zed", "123" } };

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER });
			for (String[] row : ROWS) {
				// With selection args, only the row whose id equals the first arg is returned, so
				// a picked contact's URI resolves to that row; without args every row comes back.
				if (args == null || args[0].equals(row[0])) {
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	Main main;

	@Before
	public void phoneContacts() {
		// Registering under the ContactsContract authority makes Phone.CONTENT_URI queries reach
		// Contacts. READ_CONTACTS is granted so the screens can read them.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
	}

	/** A new user (balance in the account's currency, free trial SMS) logs in and opens the campaign screen. */
	void campaign(String phone, double balance, int trial) {
		// The account's phone sets the country in these tests: a 380 number prices in hryvnia, a
		// 79 number in roubles with two channels.
		api.addAccount(EMAIL, "secret1", phone);
		api.setFunds(EMAIL, balance, trial);
		main = logIn(EMAIL, "secret1");
		drawer(main, 0);
	}

	void single(String phone, double balance, int trial) {
		campaign(phone, balance, trial);
		// The single-SMS form is item 1 of the action bar's list.
		navigate(1);
	}

	/** The action bar's list: 0 campaign, 1 single SMS. */
	void navigate(int position) {
		main.getSupportActionBar().setSelectedNavigationItem(position);
		settle();
	}

	String s(int id) {
		return app.getString(id);
	}

	String texts(int... ids) {
		// Each text is followed by '|', so three fields read, for example,
		// "Shop|380501234567|Hi|", and three empty ones read "|||".
		StringBuilder texts = new StringBuilder();
		for (int id : ids) {
			texts.append(text(main, id)).append('|');
		}
		return texts.toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
	}

	<T extends Activity> T open(Activity from, int row, Class<T> screen) {
		// The settle inside click lets the new activity start before next takes it.
		click(from, row);
		return next(screen);
	}

	/** Leaves the screen with the Done of its action mode. */
	static void done(Activity parent, Activity child) {
		// Done is the action mode's close button; back then returns control to the parent screen.
		click(child, android.support.v7.appcompat.R.id.action_mode_close_button);
		back(parent, child);
	}

	static void home(Activity parent, Activity child) {
		// The action bar's Up arrow; writeText relies on it carrying the typed text back to the
		// form.
		shadowOf(child).clickMenuItem(android.R.id.home);
		settle();
		back(parent, child);
	}

	void writeText(String sms) {
		TextEditorActivity editor = open(main, R.id.textsmsrow, TextEditorActivity.class);
		type(editor, R.id.texteditor, sms);
		home(main, editor);
	}

	Recipiants openRecipients() {
		return open(main, R.id.recipiantsrow, Recipiants.class);
	}

	/** The campaign's recipients: an address book, from the first tab of Recipiants. */
	void pickBook(int row) {
		Recipiants recipients = openRecipients();
		shadowOf(list(recipients, R.id.ablistview)).performItemClick(row);
		back(main, recipients);
	}

	void pickContact(String id) {
		click(main, R.id.addphone);
		// The add-phone button starts an ACTION_PICK. The test answers it with Phone.CONTENT_URI
		// plus the contact id, which Contacts resolves to that one row.
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, id)));
		settle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void choose(ListView list, int position) {
		// getChildAt counts visible children, so the position doubles as a child index only while
		// the list starts at its top row.
		list.performItemClick(list.getChildAt(position), position, 0);
		settle();
	}

	/** Opens the screen's "more" menu and picks its only entry (clean or discard). */
	static void more(Activity a) {
		click(a, R.id.action_settings);
		// The more menu is a popup whose content holds a ListView, and row 0 is its only entry.
		choose(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class), 0);
	}

	/** The visible texts of the main screen's page. */
	String page() {
		StringBuilder texts = new StringBuilder();
		collect(main.findViewById(R.id.content_frame), texts);
		return texts.toString();
	}

	static void collect(View v, StringBuilder texts) {
		// The walk is depth-first, and each shown TextView (EditText included, as a subclass) adds
		// its text and a '|'. Tests therefore look for "|text|" with a bar on both sides.
		if (v instanceof TextView && v.isShown()) {
			texts.append(((TextView) v).getText()).append('|');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), texts);
		}
	}

	/** Robolectric's TabHost draws no tab indicators; a tap on one ends in setCurrentTab. */
	static void tab(Activity a, int index) {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		settle();
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	static CheckBox box(Activity a, int row) {
		// row is a visible child index with headers counted, so per Contacts row 1 is Alice, 3 is
		// Bob and 5 is Zed.
		return (CheckBox) list(a, R.id.clistview).getChildAt(row).findViewById(R.id.checkBox);
	}

	static void check(Activity a, int row) {
		box(a, row).performClick();
		settle();
	}

	static List<Object> typed(Activity a) {
		List<Object> numbers = new ArrayList<Object>();
		for (int i = 0; i < list(a, R.id.ilistview).getCount(); i++) {
			numbers.add(list(a, R.id.ilistview).getItemAtPosition(i));
		}
		return numbers;
	}

	static void mark(Activity a, int row) {
		// populateItems lays out the ilistview's children so performItemClick finds a view at the
		// row.
		shadowOf(list(a, R.id.ilistview)).populateItems();
		shadowOf(list(a, R.id.ilistview)).performItemClick(row);
		settle();
	}

	static void enterNumber(Activity a, String number) {
		click(a, R.id.addedrow);
		// The add dialog's EditText is found through its decor view, and the positive answer
		// submits it.
		find(dialog().getWindow().getDecorView(), EditText.class).setText(number);
		answer(BUTTON_POSITIVE);
	}

	static void search(Activity a, String text) {
		// Passing false leaves the query unsubmitted, so these screens must filter as the text
		// changes.
		search(a).setQuery(text, false);
		settle();
	}

	// ---- C1 single SMS

	@Test
	public void singleSmsToATypedNumberIsQuotedSentAndListedInHistory() {
		single("380671234567", 50, 0);
		type(main, R.id.sendername, "Shop");
		type(main, R.id.recipiantstv, "0501234567");
		// A local 0501234567 gains the account's 380 code and becomes 380501234567.
		assertEquals("380501234567", text(main, R.id.recipiantstv));
		writeText("Hello there");
		// 11 characters of Latin text fit in one SMS.
		assertEquals("11 characters, 1 SMS", text(main, R.id.stattext));
		click(main, R.id.sendbutton);
		assertEquals("The delivery will be sent to 1 number. \nCost of sending: 1.03 грн.", alert());
		answer(BUTTON_POSITIVE);
		assertEquals(s(R.string.delivercreated1), alert());
		answer(BUTTON_POSITIVE);
		assertTrue(page(), page().contains("|Hello there|"));
		// The api records one sendSMS with exactly these fields.
		assertEquals("[{phone=380501234567, sender=Shop, text=Hello there}]", api.calls("sendSMS").toString());
		drawer(main, 0);
		navigate(1);
		// Back on the form the sender is kept and the text is cleared.
		assertEquals("Shop", text(main, R.id.sendername));
		assertEquals("", text(main, R.id.textsms));
	}

	@Test
	public void singleSmsToAContactOfARussianAccountGoesByTheChosenChannel() {
		single("79161234567", 5000, 0);
		type(main, R.id.sendername, "Shop");
		pickContact("2");
		// Alice's 8 (916) 765-43-21 becomes 79167654321: only the digits remain, and the leading 8
		// is replaced by 7.
		assertEquals("79167654321", text(main, R.id.recipiantstv));
		writeText("Hi");
		click(main, R.id.sendbutton);
		// A rouble account is quoted both channels, each priced through checkCampaignPriceGroup,
		// type 2 (direct) first and type 3 (indirect) second.
		assertEquals("The delivery will be sent to 1 number. \nCost of sending: direct connection 3.22 руб. "
				+ "indirect connection 2.76 руб.", alert());
		assertEquals("[{phones=[[\"79167654321\"]], sender=Shop, text=Hi, type=2}, {phones=[[\"79167654321\"]], sender=Shop, "
				+ "text=Hi, type=3}]", api.calls("checkCampaignPriceGroup").toString());
		// The negative button picks the indirect channel, so sendSMS carries type=3.
		answer(BUTTON_NEGATIVE);
		assertEquals(s(R.string.delivercreated1), alert());
		assertEquals("[{phone=79167654321, sender=Shop, text=Hi, type=3}]", api.calls("sendSMS").toString());
	}

	@Test
	public void singleSmsOfATrialUserIsSentFree() {
		// With a zero balance and three trial SMS, sending goes through the test-sending prompt
		// instead of a price quote.
		single("380671234567", 0, 3);
		type(main, R.id.sendername, "Shop");
		type(main, R.id.recipiantstv, "380501234567");
		writeText("Hi");
		click(main, R.id.sendbutton);
		assertEquals(s(R.string.testsmssendingtexttitle), alert());
		answer(BUTTON_POSITIVE);
		assertEquals(s(R.string.delivercreated1), alert());
		assertEquals(1, api.calls("sendSMS").size());
	}

	@Test
	public void singleSmsRefusesBadInputAndASendWithoutMoney() {
		single("380671234567", 0, 0);
		click(main, R.id.sendbutton);
		// With an empty form, the send button raises no alert.
		assertNull(alert());
		pickContact("3");
		// Contact 3, Zed's 123, is refused and the field stays empty.
		assertEquals(s(R.string.phonenovalid), alert());
		assertEquals("", text(main, R.id.recipiantstv));
		type(main, R.id.sendername, "Bad name!");
		type(main, R.id.recipiantstv, "12345");
		writeText("Hi");
		// Moving focus off the sender field checks the name, so the bad name alerts before any
		// send.
		main.findViewById(R.id.sendername).requestFocus();
		main.findViewById(R.id.recipiantstv).requestFocus();
		assertEquals(s(R.string.sendernameruls), alert());
		dialog().dismiss();
		click(main, R.id.sendbutton);
		assertEquals(s(R.string.sendernameruls), alert());
		type(main, R.id.sendername, "Shop");
		click(main, R.id.sendbutton);
		assertEquals(s(R.string.phonenovalid), alert());
		type(main, R.id.recipiantstv, "380501234567");
		click(main, R.id.sendbutton);
		// With valid input but no balance and no trial, the not-enough-money dialog appears.
		assertEquals(s(R.string.not_enough_money), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void singleSmsKeepsItsDraftUntilTheFormIsCleared() {
		single("380671234567", 50, 0);
		type(main, R.id.sendername, "Shop");
		type(main, R.id.recipiantstv, "380501234567");
		writeText("Hi");
		// Switching to the campaign form and back keeps the single-SMS draft; the more menu's
		// entry then clears all three fields.
		navigate(0);
		navigate(1);
		assertEquals("Shop|380501234567|Hi|", texts(R.id.sendername, R.id.recipiantstv, R.id.textsms));
		more(main);
		assertEquals("|||", texts(R.id.sendername, R.id.recipiantstv, R.id.textsms));
	}

	// ---- C2 campaign, C4 send time

	@Test
	public void campaignToTypedNumbersIsScheduledAndListedInHistory() {
		campaign("380671234567", 50, 0);
		type(main, R.id.sendername, "Shop");
		Recipiants recipients = openRecipients();
		tab(recipients, 2);
		// 0501234567 becomes 380501234567, and "+44 7700 900123" loses its plus and spaces, as the
		// recorded phones show.
		enterNumber(recipients, "0501234567");
		enterNumber(recipients, "+44 7700 900123");
		done(main, recipients);
		assertEquals("2 recipients", text(main, R.id.recipiants));
		DataPickerActivity picker = open(main, R.id.chosetimerow, DataPickerActivity.class);
		click(picker, R.id.row2);
		// The send time is two days ahead at the picker's current hour and minute, built in the
		// default zone. The request carries it formatted in UTC.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 2);
		((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker1);
		Date at = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH),
				time.getHour(), time.getMinute()).getTime();
		done(main, picker);
		writeText("Sale today");
		click(main, R.id.sendbutton);
		// Two numbers, quoted in hryvnia.
		assertEquals("The delivery will be sent to 2 numbers. \nCost of sending: 2.67 грн.", alert());
		answer(BUTTON_POSITIVE);
		assertEquals(s(R.string.delivercreated2), alert());
		answer(BUTTON_POSITIVE);
		// After a scheduled send the app asks about notifications, and agreeing stores status "1"
		// for the user.
		assertEquals(s(R.string.askgettingnotifimessage), alert());
		answer(BUTTON_POSITIVE);
		assertEquals("1", Utils.getuserNotifistatus(app, EMAIL));
		assertTrue(page(), page().contains("|Sale today|"));
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The campaign is named "Sent From App" plus today's local date, and sms_lifetime is 0.
		assertEquals("[{datetime=" + utc.format(at) + ", name=Sent From App " + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
				+ ", phones=[[\"380501234567\"],[\"447700900123\"]], sender=Shop, sms_lifetime=0, text=Sale today}]",
				api.calls("sendsmsgroup").toString());
	}

	@Test
	public void campaignToAnAddressBookOfARussianAccountGoesByTheDirectChannel() {
		campaign("79161234567", 5000, 0);
		// addBook returns the book's id, which the price and create requests carry as list_id.
		String book = api.addBook(EMAIL, "Clients", "regulars", "79161111112", "79162222223");
		type(main, R.id.sendername, "Shop");
		pickBook(0);
		assertEquals("Clients (2)", text(main, R.id.recipiants));
		writeText("Hi");
		click(main, R.id.sendbutton);
		// Two numbers double the one-number prices of the single-SMS test: 6.44 = 2 × 3.22 and
		// 5.52 = 2 × 2.76.
		assertEquals("The delivery will be sent to 2 phone numbers. \nCost of sending: direct connection 6.44 руб. "
				+ "indirect connection 5.52 руб.", alert());
		assertEquals("[{list_id=" + book + ", sender=Shop, text=Hi, type=2}, {list_id=" + book + ", sender=Shop, text=Hi, type=3}]",
				api.calls("checkCampaignPrice").toString());
		// The neutral button picks the direct channel, so createCampaign is sent with type=2.
		// Declining notifications later stores "0".
		answer(BUTTON_NEUTRAL);
		answer(BUTTON_POSITIVE);
		assertEquals(s(R.string.askgettingnotifimessage), alert());
		answer(BUTTON_NEGATIVE);
		assertEquals("0", Utils.getuserNotifistatus(app, EMAIL));
		assertTrue(page(), page().contains("|Hi|"));
		String sent = api.calls("createCampaign").get(0);
		assertTrue(sent, sent.contains("list_id=" + book + ", name=") && sent.endsWith("sender=Shop, sms_lifetime=0, text=Hi, type=2}"));
	}

	@Test
	public void campaignRefusesABadSenderNoNetworkAndNoValidRecipients() {
		campaign("380671234567", 50, 0);
		// The book's only number, 99912345678, is one the app will not send to.
		api.addBook(EMAIL, "Abroad", "", "99912345678");
		pickBook(0);
		writeText("Hi");
		// Without a sender name the send button stays disabled.
		assertFalse(main.findViewById(R.id.sendbutton).isEnabled());
		type(main, R.id.sendername, "Bad name!");
		click(main, R.id.sendbutton);
		assertEquals(s(R.string.sendernameruls), alert());
		type(main, R.id.sendername, "Shop");
		offline(true);
		click(main, R.id.sendbutton);
		assertEquals(s(R.string.nointernetconnection), alert());
		offline(false);
		click(main, R.id.sendbutton);
		// Only once the name and the network are fine is the book's lack of sendable numbers
		// reported.
		assertEquals(s(R.string.norealrecipiants), alert());
	}

	@Test
	public void campaignToABookStillSendsAfterTheContactsTabWasVisitedAndDiscarded() {
		campaign("380671234567", 50, 0);
		api.addBook(EMAIL, "Clients", "", "380501111112", "380502222223");
		type(main, R.id.sendername, "Shop");
		Recipiants recipients = openRecipients();
		// The recipients go from a checked contact to a picked book. The contacts tab is then
		// opened, cleared and left with Up, and the send that follows must still go through.
		tab(recipients, 1);
		check(recipients, 1);
		done(main, recipients);
		recipients = openRecipients();
		tab(recipients, 0);
		shadowOf(list(recipients, R.id.ablistview)).performItemClick(0);
		back(main, recipients);
		recipients = openRecipients();
		tab(recipients, 1);
		more(recipients);
		home(main, recipients);
		writeText("Hi");
		click(main, R.id.sendbutton);
		answer(BUTTON_POSITIVE);
		assertEquals(s(R.string.delivercreated1), alert());
	}

	@Test
	public void campaignKeepsItsDraftUntilTheFormIsCleared() {
		campaign("380671234567", 50, 0);
		type(main, R.id.sendername, "Shop");
		Recipiants recipients = openRecipients();
		tab(recipients, 2);
		enterNumber(recipients, "380501234567");
		done(main, recipients);
		writeText("Hi");
		navigate(1);
		navigate(0);
		// The draft survives switching forms; clearing also hides the recipients label.
		assertEquals("Shop|1 recipient|Hi|", texts(R.id.sendername, R.id.recipiants, R.id.textsms));
		more(main);
		assertEquals("|||", texts(R.id.sendername, R.id.recipiants, R.id.textsms));
		assertFalse(main.findViewById(R.id.recipiants).isShown());
	}

	@Test
	public void sendTimeIsNowOrAChosenFutureTimeAndDiscardKeepsTheLastChoice() {
		campaign("380671234567", 50, 0);
		assertEquals(s(R.string.instantly), text(main, R.id.senddatestr));
		DataPickerActivity picker = open(main, R.id.chosetimerow, DataPickerActivity.class);
		assertEquals(s(R.string.chosetime), text(picker, R.id.chosedtime));
		// The picker's date form stays hidden until its second row, a chosen time, is picked.
		assertFalse(picker.findViewById(R.id.date_form).isShown());
		click(picker, R.id.row2);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		String chosen = text(picker, R.id.chosedtime);
		// The chosen-time label begins with the two-digit day of the month.
		assertTrue(chosen, chosen.startsWith(new SimpleDateFormat("dd").format(day.getTime()) + " "));
		done(main, picker);
		assertEquals(s(R.string.send) + " " + chosen, text(main, R.id.senddatestr));
		picker = open(main, R.id.chosetimerow, DataPickerActivity.class);
		assertTrue(((RadioButton) picker.findViewById(R.id.radioButton2)).isChecked());
		assertEquals(chosen, text(picker, R.id.chosedtime));
		// Picking row 1 and then discarding keeps the last saved choice, the future time.
		click(picker, R.id.row1);
		more(picker);
		back(main, picker);
		assertEquals(s(R.string.send) + " " + chosen, text(main, R.id.senddatestr));
		picker = open(main, R.id.chosetimerow, DataPickerActivity.class);
		// Row 1 confirmed with Done switches back to instant sending.
		click(picker, R.id.row1);
		done(main, picker);
		assertEquals(s(R.string.instantly), text(main, R.id.senddatestr));
	}

	@Test
	public void aSendTimeThatHasPassedShowsAsInstantAgain() throws Exception {
		campaign("380671234567", 50, 0);
		// A stored send time 2 s ahead shows as Send …. Once it has passed, reopening the picker
		// and discarding resets the label to instant.
		long at = System.currentTimeMillis() + 2000;
		Main.mSettings.edit().putLong("sendeddate", at).commit();
		((SmsCampainFragment) page(main)).setsendeddate();
		assertTrue(text(main, R.id.senddatestr).startsWith(s(R.string.send)));
		Thread.sleep(Math.max(0, at - System.currentTimeMillis()) + 100);
		DataPickerActivity picker = open(main, R.id.chosetimerow, DataPickerActivity.class);
		more(picker);
		back(main, picker);
		assertEquals(s(R.string.instantly), text(main, R.id.senddatestr));
	}

	@Test
	@Config(qualifiers = "ar")
	public void sendTimeNamesTheMonthWhereTheLocaleHasItsOwnDigits() {
		// 86400000 ms is one day. The preference is written before the picker is built, so the
		// picker reads it on creation.
		Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
		app.getSharedPreferences(DataPickerActivity.APP_PREFERENCES, 0).edit().putLong("sendeddate", tomorrow.getTime()).commit();
		DataPickerActivity picker = Robolectric.buildActivity(DataPickerActivity.class).setup().get();
		SimpleDateFormat month = new SimpleDateFormat("MMMM", Locale.US);
		// Under the ar qualifier both labels are still expected to contain the English month name,
		// for today and for tomorrow.
		assertTrue(text(picker, R.id.currtime).contains(month.format(new Date())));
		assertTrue(text(picker, R.id.chosedtime).contains(month.format(tomorrow)));
	}

	// ---- C3 recipients of a campaign

	@Test
	public void recipientsFromAnAddressBookFoundBySearch() {
		campaign("380671234567", 50, 0);
		Recipiants recipients = openRecipients();
		// With no books yet, the empty view shows.
		assertEquals(View.VISIBLE, recipients.findViewById(R.id.abemptylist).getVisibility());
		home(main, recipients);
		api.addBook(EMAIL, "Clients", "regulars", "380501111112", "380502222223");
		api.addBook(EMAIL, "Staff", "team", "380503333334");
		recipients = openRecipients();
		ListView books = list(recipients, R.id.ablistview);
		assertEquals(2, books.getCount());
		search(recipients, "zzz");
		// A search with no match raises a toast. "TEA" then finds only Staff through its
		// description "team", matching regardless of case.
		assertEquals(s(R.string.searchresultno), ShadowToast.getTextOfLatestToast());
		search(recipients, "TEA");
		assertEquals(1, books.getCount());
		shadowOf(books).performItemClick(0);
		back(main, recipients);
		// A picked book shows as its name followed by its count of numbers.
		assertEquals("Staff (1)", text(main, R.id.recipiants));
	}

	@Test
	public void recipientsFromPhoneContactsArePickedDiscardedAndRestored() {
		campaign("380671234567", 50, 0);
		Recipiants recipients = openRecipients();
		tab(recipients, 1);
		// Zed's 123 cannot be sent to, so his box at row 5 is disabled.
		assertFalse(box(recipients, 5).isEnabled());
		check(recipients, 1);
		check(recipients, 3);
		// The more entry clears both checks but leaves the screen open.
		more(recipients);
		assertFalse(recipients.isFinishing());
		assertFalse(box(recipients, 1).isChecked() || box(recipients, 3).isChecked());
		check(recipients, 3);
		done(main, recipients);
		assertEquals("1 recipient", text(main, R.id.recipiants));
		recipients = openRecipients();
		// Reopening restores Bob's saved check.
		assertTrue(box(recipients, 3).isChecked());
		search(recipients, "ali");
		assertEquals(2, list(recipients, R.id.clistview).getCount());
	}

	@Test
	public void typedRecipientsAreCheckedAddedDeletedAndSaved() {
		campaign("380671234567", 50, 0);
		Recipiants recipients = openRecipients();
		tab(recipients, 2);
		// A two-digit number is refused with phonenovalid. After answering, the latest dialog
		// again holds an input, whose number is corrected and accepted.
		enterNumber(recipients, "12");
		assertEquals(s(R.string.phonenovalid), shadowOf(dialog()).getTitle().toString());
		answer(BUTTON_POSITIVE);
		find(dialog().getWindow().getDecorView(), EditText.class).setText("0501234567");
		answer(BUTTON_POSITIVE);
		enterNumber(recipients, "380501234567");
		enterNumber(recipients, "447700900123");
		// Three entries give two rows, because 0501234567 and 380501234567 are the same number
		// once the code is added. Each row is shown with a + prefix.
		assertEquals("[+380501234567, +447700900123]", typed(recipients).toString());
		// Marking row 0 and trashing removes +380501234567 before Done saves the list.
		mark(recipients, 0);
		click(recipients, R.id.trash);
		done(main, recipients);
		assertEquals("1 recipient", text(main, R.id.recipiants));
		recipients = openRecipients();
		assertEquals("[+447700900123]", typed(recipients).toString());
		mark(recipients, 0);
		click(recipients, R.id.trash);
		// Deleting the last typed number does not close the screen, and a contact (Bob, row 3) can
		// still be picked.
		assertFalse(recipients.isFinishing());
		tab(recipients, 1);
		check(recipients, 3);
		done(main, recipients);
		assertEquals("1 recipient", text(main, R.id.recipiants));
	}

	@Test
	public void typedRecipientsMarkedBeforeATabSwitchAreNotDeletedLater() {
		campaign("380671234567", 50, 0);
		Recipiants recipients = openRecipients();
		tab(recipients, 2);
		enterNumber(recipients, "380501234567");
		enterNumber(recipients, "447700900123");
		// The mark on row 0 is dropped by the tab switch, so the trash deletes only the row marked
		// afterwards.
		mark(recipients, 0);
		tab(recipients, 1);
		tab(recipients, 2);
		mark(recipients, 1);
		click(recipients, R.id.trash);
		assertEquals("[+380501234567]", typed(recipients).toString());
	}

	// ---- C6 recipients of an address book

	@Test
	public void addressBookGetsThePhoneContactsPickedForIt() {
		// Starts from newUser and drawer item 1, the address books page, instead of the campaign
		// form.
		main = newUser(EMAIL, "380671234567", 50);
		api.addBook(EMAIL, "Clients", "regulars", "380501111112");
		drawer(main, 1);
		shadowOf(list(main, R.id.listView1)).performItemClick(0);
		settle();
		AddressBook book = next(AddressBook.class);
		AddressBookRecipiants recipients = open(book, R.id.addreciprow, AddressBookRecipiants.class);
		check(recipients, 1);
		check(recipients, 3);
		done(book, recipients);
		// Alice's and Bob's numbers, normalized to 79167654321 and 79161234567, are appended after
		// the book's own number.
		assertEquals("[Clients: regulars [380501111112, 79167654321, 79161234567]]", api.books(EMAIL).toString());
	}

	@Test
	public void newAddressBookKeepsTypedNumbersAndDiscardClearsContactPicks() {
		main = newUser(EMAIL, "380671234567", 50);
		drawer(main, 1);
		click(main, R.id.plus_btn);
		AddressBookAdd add = next(AddressBookAdd.class);
		AddressBookRecipiants recipients = open(add, R.id.addrecipiantsrow, AddressBookRecipiants.class);
		check(recipients, 1);
		// As on Recipiants, the more entry clears the contact checks without closing the screen.
		more(recipients);
		assertFalse(recipients.isFinishing());
		assertFalse(box(recipients, 1).isChecked());
		search(recipients, "bo");
		assertEquals(2, list(recipients, R.id.clistview).getCount());
		// On this screen tab 1 holds the typed numbers, which are on tab 2 in Recipiants.
		tab(recipients, 1);
		enterNumber(recipients, "0501234567");
		enterNumber(recipients, "0501234568");
		done(add, recipients);
		assertEquals("Recipients chosen: 2", text(add, R.id.chosedrecipiantscount));
		recipients = open(add, R.id.addrecipiantsrow, AddressBookRecipiants.class);
		// Typed numbers persist across reopenings, and a third added later brings the count to 3.
		assertEquals(2, typed(recipients).size());
		done(add, recipients);
		recipients = open(add, R.id.addrecipiantsrow, AddressBookRecipiants.class);
		enterNumber(recipients, "0501234569");
		done(add, recipients);
		assertEquals("Recipients chosen: 3", text(add, R.id.chosedrecipiantscount));
	}

	// ---- C5 text editor

	@Test
	public void editorCountsLatinAndCyrillicAndTransliterates() {
		single("380671234567", 50, 0);
		TextEditorActivity editor = open(main, R.id.textsmsrow, TextEditorActivity.class);
		// An empty editor hides the counter and the translit, unsubscribe and variables buttons.
		assertFalse(editor.findViewById(R.id.stattext).isShown() || editor.findViewById(R.id.translitbtn).isShown()
				|| editor.findViewById(R.id.unlinkbtn).isShown() || editor.findViewById(R.id.varsbtn).isShown());
		type(editor, R.id.texteditor, "Hello\nthere");
		// The newline counts as a character, giving 12.
		assertEquals("12 chars (1 SMS)", text(editor, R.id.stattext));
		type(editor, R.id.texteditor, new String(new char[161]).replace('\0', 'a'));
		// 161 Latin characters exceed the 160 of one SMS, and 71 Cyrillic ones exceed the 70
		// allowed in the 16-bit encoding, so both take 2 SMS.
		assertEquals("161 chars (2 SMS)", text(editor, R.id.stattext));
		type(editor, R.id.texteditor, new String(new char[71]).replace('\0', 'я'));
		assertEquals("71 chars (2 SMS)", text(editor, R.id.stattext));
		type(editor, R.id.texteditor, "Привет, мир");
		// Translit turns the Cyrillic text into Latin, and Up carries the result to the form.
		click(editor, R.id.translitbtn);
		assertEquals("Privet, mir", text(editor, R.id.texteditor));
		home(main, editor);
		assertEquals("Privet, mir", text(main, R.id.textsms));
	}

	@Test
	public void editorChoosesATemplateAndAddsTheTextToTemplates() throws Exception {
		single("380671234567", 50, 0);
		api.addTemplate(EMAIL, "Greeting", "Hello friend");
		TextEditorActivity editor = open(main, R.id.textsmsrow, TextEditorActivity.class);
		// With an empty text and a saved template, the counter line offers templates and opens a
		// list of them.
		assertEquals(s(R.string.chosetemplate), text(editor, R.id.stattext));
		click(editor, R.id.stattext);
		choose(dialog().getListView(), 0);
		assertEquals("Hello friend", text(editor, R.id.texteditor));
		click(editor, R.id.templatebtn);
		// For a text equal to a template the template button offers intemplate. New text gets
		// addtotemplate and is saved as "SMS template" plus today's date.
		assertEquals(s(R.string.intemplate), dialog().getListView().getItemAtPosition(0));
		dialog().dismiss();
		type(editor, R.id.texteditor, "New offer");
		click(editor, R.id.templatebtn);
		assertEquals(s(R.string.addtotemplate), dialog().getListView().getItemAtPosition(0));
		choose(dialog().getListView(), 0);
		home(main, editor);
		assertEquals("[Greeting: Hello friend, SMS template " + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
				+ ": New offer]", api.templates(EMAIL).toString());
	}

	@Test
	public void campaignEditorInsertsTheBooksVariablesAndTheUnsubscribeLinkAndDiscards() {
		campaign("380671234567", 50, 0);
		String book = api.addBook(EMAIL, "Clients", "", "380501111112");
		pickBook(0);
		TextEditorActivity editor = open(main, R.id.textsmsrow, TextEditorActivity.class);
		click(editor, R.id.varsbtn);
		// Inserting variables needs a book that has them, and this one has none yet.
		assertEquals(s(R.string.selectedaddrbookhavnotvars), alert());
		home(main, editor);
		api.setVariables(EMAIL, book, "name", "city");
		editor = open(main, R.id.textsmsrow, TextEditorActivity.class);
		type(editor, R.id.texteditor, "Dear");
		// Choosing variable 0 inserts %name%, and pressing the unsubscribe button twice still
		// leaves a single link.
		click(editor, R.id.varsbtn);
		choose(dialog().getListView(), 0);
		click(editor, R.id.unlinkbtn);
		click(editor, R.id.unlinkbtn);
		assertEquals("Dear %name% Unsubscribe - http://optout.example/XXXXX", text(editor, R.id.texteditor));
		home(main, editor);
		editor = open(main, R.id.textsmsrow, TextEditorActivity.class);
		// An edit and a paste discarded through the more menu leave the form's text as last saved.
		type(editor, R.id.texteditor, "Changed");
		((EditText) editor.findViewById(R.id.texteditor)).onTextContextMenuItem(android.R.id.paste);
		more(editor);
		back(main, editor);
		assertEquals("Dear %name% Unsubscribe - http://optout.example/XXXXX", text(main, R.id.textsms));
	}
}
