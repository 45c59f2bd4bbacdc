/*
 * Robolectric tests drive the signed-in app the way a user does. Each test creates or logs in an
 * account through the harness, then taps views and menu items. It lets queued work run with
 * settle, and checks screens, alerts, toasts, started intents and the api helper's records. The
 * private helpers at the end turn gestures into calls: sideMenu and header open the drawer through
 * the home item, overflow clicks the action_settings item and then a popup entry, and returnTo
 * finishes a screen before its caller gets the result. Some tests point the static
 * Request.requesturlapiv3 at an address where requests fail, and restore it before the next steps
 * run.
 */
package com.ralrarex.ralrarex_sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import Classes.Request;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Main's side menu and overflow menu, the account screens, sender names, About and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHarness {

	/**
	 * Email of the account most tests create; it is also checked as the shown login and inside the
	 * top-up URLs.
	 */
	private static final String ANN = "ann@example.com";

	@Test
	public void sideMenuOpensEachPageAndTheHeaderTheSummary() {
		// The last argument is the starting balance: the same 50 shows as "50.00 грн." in the
		// overflow-menu test.
		Main main = newUser(ANN, "380671234567", 50);
		// Listed in side-menu order, so index i of this array is the page that drawer entry i must
		// open.
		Class<?>[] pages = { SmsCampainFragment.class, AddressBookListFragment.class, HistoryFragment.class,
				TemplatesFragment.class, ExceptionsFragment.class, TarifFragment.class };
		for (int i = 0; i < pages.length; i++) {
			sideMenu(main, i);
			assertEquals(pages[i], page(main).getClass());
		}
		// The drawer header, not an entry, leads back to the summary page, which shows the
		// signed-in email.
		header(main);
		assertEquals(FirstFragment.class, page(main).getClass());
		assertEquals(ANN, text(main, R.id.menu_user_email));
	}

	@Test
	public void unconfirmedAccountOpensOnlyExceptionsAndConfirmsWithANewCode() throws Exception {
		// Registered through Request but never confirmed, so the account logs in with the
		// confirmation view showing.
		Request.sendRegistrarionRequest("bob@example.com", "secret1", "380501112233", "Bob", "android_1.0");
		Main main = logIn("bob@example.com", "secret1");
		assertEquals(View.VISIBLE, main.findViewById(R.id.unconfirmview).getVisibility());
		// Entry 0 (campaigns) is refused for an unconfirmed account and the summary stays; entry 4
		// (exceptions) is the one that opens.
		sideMenu(main, 0);
		assertEquals(FirstFragment.class, page(main).getClass());
		sideMenu(main, 4);
		assertEquals(ExceptionsFragment.class, page(main).getClass());
		header(main);

		main.findViewById(R.id.requestcodelink).performClick();
		settle();
		assertEquals(app.getString(R.string.confirmcodesended), alert());
		// The api helper hands back the code it issued, so the test can type the right one later.
		String code = api.confirmCode("bob@example.com");

		enterCode(main, "");
		assertEquals(app.getString(R.string.invalidcode), alert());
		// Picks a code that surely differs from the issued one: if the code is "999" it types
		// "998", otherwise "999".
		enterCode(main, code.equals("999") ? "998" : "999");
		assertEquals(app.getString(R.string.invalidcode), alert());
		// The right code, then the exceptions page before the reply comes: the reply finds no summary page.
		main.findViewById(R.id.continuebutton).performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(code);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		drawer(main, 4);
		assertEquals(ExceptionsFragment.class, page(main).getClass());
		header(main);
		// Once the reply lands and the summary shows again, the main table replaces the
		// confirmation view, and entry 3 (templates), refused before, now opens.
		assertEquals(View.VISIBLE, main.findViewById(R.id.maintable).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.unconfirmview).getVisibility());
		sideMenu(main, 3);
		assertEquals(TemplatesFragment.class, page(main).getClass());
	}

	@Test
	public void overflowMenuRefreshesOpensAccountAboutTopUpAndLogsOut() throws Exception {
		Main main = newUser(ANN, "380671234567", 50);
		assertEquals("50.00 грн.", text(main, R.id.balancevalue));
		// A zero balance with the second amount set makes the rate title the test-SMS text; 75
		// with 0 brings back the normal rate title and the new balance.
		api.setFunds(ANN, 0, 5);
		overflow(main, R.id.update_data);
		assertEquals(app.getString(R.string.testsms), text(main, R.id.rateTitle));
		api.setFunds(ANN, 75, 0);
		overflow(main, R.id.update_data);
		assertEquals("75.00 грн.", text(main, R.id.balancevalue));
		assertEquals(app.getString(R.string.activity_first_rate), text(main, R.id.rateTitle));

		overflow(main, R.id.accountsettings);
		next(AccountSettings.class);
		overflow(main, R.id.reference);
		next(About.class);
		overflow(main, R.id.fillupbalance);
		// Top-up leaves the app through a VIEW intent whose URL carries the login as typed, the
		// MD5 of the password and the English language flag.
		Intent topUp = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, topUp.getAction());
		assertTrue(topUp.getDataString(), topUp.getDataString().startsWith(
				"https://sms-portal.example/members/login/index?login=" + ANN + "&pass=" + md5("secret1") + "&l=en&"));

		logOut(main);
	}

	@Test
	public void accountSettingsShowRefreshAndChangeCountryAndCurrencyOnTheServer() {
		// A balance of 41 shows as "41.00 грн." in Ukraine's currency; after switching the
		// currency to $, the same account shows "$ 2.00".
		Main main = newUser(ANN, "380671234567", 41);
		AccountSettings settings = openSettings(main);
		assertEquals(ANN, text(settings, R.id.username));
		assertEquals("41.00 грн.", text(settings, R.id.balancestr));
		assertEquals("Ukraine", text(settings, R.id.countryname));
		assertEquals("грн", text(settings, R.id.currencyrate));

		api.setFunds(ANN, 82, 0);
		overflow(settings, R.id.update_data);
		assertEquals("82.00 грн.", text(settings, R.id.balancestr));

		settings.findViewById(R.id.countryrow).performClick();
		choose("Poland");
		assertEquals("Poland", text(settings, R.id.countryname));
		settings.findViewById(R.id.currencyrow).performClick();
		choose("$");
		assertEquals("$", text(settings, R.id.currencyrate));
		assertEquals("$ 2.00", text(settings, R.id.balancestr));

		// Back on the summary, offline: the stored tariff is the one of the new country and currency.
		offline(true);
		returnTo(main, settings);
		assertEquals("$ 2.00", text(main, R.id.balancevalue));
		assertEquals("$ 0.04/sms", text(main, R.id.tarifvalue));
	}

	@Test
	public void accountSettingsLinksShareAndLogOut() throws Exception {
		// A single mail app registered for plain-text SEND, so the share provider has exactly one
		// target and shows it as its default button.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "com.example.mail";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		Main main = newUser(ANN, "380671234567", 50);
		AccountSettings settings = openSettings(main);
		// One app can take the text, so the share button offers it directly.
		settings.findViewById(android.support.v7.appcompat.R.id.default_activity_button).performClick();
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.mail.Compose", share.getComponent().getClassName());
		// Only the end of the shared text, the app name and its link, is checked.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" - SMS App http://link.example/smsapp"));

		settings.findViewById(R.id.fillupbalance).performClick();
		// From settings, the "@" of the login is percent-encoded as %40 and the host differs from
		// the Main overflow URL; both forms are pinned by the assertions.
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith(
				"https://members.example/members/login/index?login=ann%40example.com&pass=" + md5("secret1") + "&l=en&"));
		settings.findViewById(R.id.techsupportlink).performClick();
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("http://www.support-ua.example/support/"));

		logOut(settings);
	}

	@Test
	public void contactDetailsRenameOnTheServerOrDiscard() {
		// Opened without the account, the screen just closes.
		Intent noAccount = new Intent(app, AccountContact.class).putExtra("email", ANN);
		// Built without a signed-in account: setup runs the whole start, and by then the screen is
		// already finishing.
		assertTrue(Robolectric.buildActivity(AccountContact.class, noAccount).setup().get().isFinishing());
		Main main = newUser(ANN, "380671234567", 50);
		AccountSettings settings = openSettings(main);
		settings.findViewById(R.id.contactdata).performClick();
		AccountContact contact = next(AccountContact.class);
		assertEquals(ANN, text(contact, R.id.useremail));
		assertEquals("+380671234567", text(contact, R.id.userphone));

		// No name stored yet: a discarded name is not sent, and a refused one is not reported as saved.
		discard(contact, "Zed");
		assertEquals("", text(contact, R.id.username));
		assertTrue(api.calls("editaccount").isEmpty());
		// A blank name ("  ") draws the connection alert and no "saved" toast.
		rename(contact, "  ");
		assertEquals(app.getString(R.string.checkinternetconnection), alert());
		assertFalse(ShadowToast.showedToast(app.getString(R.string.saved)));

		rename(contact, "Anna");
		// The accepted name is confirmed with a toast and reaches settings through the returned
		// result.
		assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		returnTo(settings, contact);
		assertEquals("Anna", text(settings, R.id.username));

		settings.findViewById(R.id.contactdata).performClick();
		contact = next(AccountContact.class);
		// With "Anna" stored, a discarded edit puts "Anna" back in the field instead of leaving
		// "Zed".
		discard(contact, "Zed");
		assertEquals("Anna", text(contact, R.id.username));
		returnTo(settings, contact);
		assertEquals("Anna", text(settings, R.id.username));
	}

	@Test
	public void senderNamesAddPickDeleteAndTheRulesLink() {
		Main main = newUser(ANN, "380671234567", 50);
		AccountSettings settings = openSettings(main);
		settings.findViewById(R.id.defsendernamerow).performClick();
		AccountSenders senders = next(AccountSenders.class);
		// The empty-list view shows before any sender exists.
		assertEquals(View.VISIBLE, senders.findViewById(R.id.emptysenders).getVisibility());
		// The spaced phrase is refused with the rules alert and is not added: after two valid
		// names the list counts 2.
		addSender(senders, "not a valid sender name");
		assertEquals(app.getString(R.string.sendernameruls), alert());
		addSender(senders, "Shop");
		addSender(senders, "Cafe");
		ListView list = (ListView) senders.findViewById(R.id.ilistview);
		assertEquals(2, list.getCount());
		// The newest name, "Cafe", becomes the checked default, and settings shows it after the
		// return.
		assertEquals("Cafe", list.getItemAtPosition(list.getCheckedItemPosition()));
		returnTo(settings, senders);
		assertEquals("Cafe", text(settings, R.id.defsender));

		settings.findViewById(R.id.defsendernamerow).performClick();
		senders = next(AccountSenders.class);
		list = (ListView) senders.findViewById(R.id.ilistview);
		// A plain tap on row 0 makes "Shop" the default.
		shadowOf(list).performItemClick(0);
		settle();
		returnTo(settings, senders);
		assertEquals("Shop", text(settings, R.id.defsender));

		settings.findViewById(R.id.defsendernamerow).performClick();
		senders = next(AccountSenders.class);
		list = (ListView) senders.findViewById(R.id.ilistview);
		// A long press and then trash deletes row 0 ("Shop"); the remaining "Cafe" becomes the
		// default.
		longPress(list, 0);
		senders.findViewById(R.id.trash).performClick();
		settle();
		assertEquals(1, list.getCount());
		returnTo(settings, senders);
		assertEquals("Cafe", text(settings, R.id.defsender));

		settings.findViewById(R.id.defsendernamerow).performClick();
		senders = next(AccountSenders.class);
		// Deleting the last sender brings back the empty view and clears the default shown in
		// settings.
		longPress((ListView) senders.findViewById(R.id.ilistview), 0);
		senders.findViewById(R.id.trash).performClick();
		settle();
		assertEquals(View.VISIBLE, senders.findViewById(R.id.emptysenders).getVisibility());
		returnTo(settings, senders);
		assertEquals("", text(settings, R.id.defsender));

		settings.findViewById(R.id.defsendernamerow).performClick();
		senders = next(AccountSenders.class);
		senders.findViewById(R.id.readmorelink).performClick();
		assertEquals("http://portal.example/members/sms/restrictions", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void googleAccountConnectsDisconnectsAndAFailedTokenStaysDisconnected() {
		AccountManager accounts = AccountManager.get(app);
		// A device account of the Google type; it is added only after the first click has shown
		// that none exists.
		Account google = new Account("ann.g@gmail.com", "com.google");
		Main main = newUser(ANN, "380671234567", 50);
		AccountSettings settings = openSettings(main);
		settings.findViewById(R.id.googlebutton).performClick();
		assertEquals(app.getString(R.string.addgoogleaccount), alert());

		shadowOf(accounts).addAccount(google);
		// Settings is opened again after the account is added, so the new screen sees it.
		settings = openSettings(main);
		Button button = (Button) settings.findViewById(R.id.googlebutton);
		button.performClick();
		// Picking row 0 of the chooser connects: the text names the account and the button flips
		// to log-out.
		pickAccount(0);
		assertEquals("ann.g@gmail.com " + app.getString(R.string.isauthenticated), text(settings, R.id.googleacctext));
		assertEquals(app.getString(R.string.loguotfromaccount), button.getText().toString());
		// A second click disconnects at once, with a toast naming the account.
		button.performClick();
		assertEquals(app.getString(R.string.loginwithgoogle), button.getText().toString());
		assertEquals(app.getString(R.string.account) + " ann.g@gmail.com " + app.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());

		// The account leaves the device while the screen is open: no token, so no connection.
		button.performClick();
		accounts.removeAccountExplicitly(google);
		pickAccount(0);
		assertEquals(app.getString(R.string.loginwithgoogle), button.getText().toString());
		assertEquals(app.getString(R.string.googleimporttext), text(settings, R.id.googleacctext));
	}

	@Test
	public void aboutShowsTheVersionAndOpensTermsAndPrivacy() {
		Main main = newUser(ANN, "380671234567", 50);
		overflow(main, R.id.reference);
		About about = next(About.class);
		// Only the trailing " 1.0" of the version is checked; both links must end with the English
		// language flag.
		assertTrue(text(about, R.id.version).endsWith(" 1.0"));
		about.findViewById(R.id.termsrow).performClick();
		String terms = shadowOf(app).getNextStartedActivity().getDataString();
		assertTrue(terms, terms.contains("/members/sms/terms?") && terms.endsWith("&l=en"));
		about.findViewById(R.id.policyrow).performClick();
		String privacy = shadowOf(app).getNextStartedActivity().getDataString();
		assertTrue(privacy, privacy.contains("/members/privacy?") && privacy.endsWith("&l=en"));
	}

	@Test
	public void pushRegistersAndACampaignSentMessageOpensHistory() throws Exception {
		Main main = newUser(ANN, "380671234567", 50);
		AccountSettings settings = openSettings(main);
		// Notifications turned on while the API cannot be reached: the id is not sent, so Main sends it next start.
		String server = Request.requesturlapiv3;
		// Requests to this address fail; the real base saved above is put back right after settle,
		// before anything else talks to the API.
		Request.requesturlapiv3 = "http://127.0.0.1:9/sms/3.0/";
		((CheckBox) settings.findViewById(R.id.notificheckbox)).performClick();
		settle();
		Request.requesturlapiv3 = server;
		// No key has reached the api helper yet; starting through Lancher and then opening the
		// Main it launches sends the id.
		assertNull(api.googleKey(ANN));
		Robolectric.buildActivity(Lancher.class).setup();
		ActivityController<Main> restarted = Robolectric.buildActivity(Main.class, shadowOf(app).getNextStartedActivity()).setup();
		settle();
		assertNotNull(api.googleKey(ANN));

		// In the background, a campaign-sent message shows a notification; its tap opens the history.
		restarted.pause().stop();
		Notification shown = push("Spring sale");
		assertEquals(app.getString(R.string.smssendingsent), shadowOf(shown).getContentTitle().toString());
		assertEquals("Spring sale", shadowOf(shown).getContentText().toString());
		// The expanded text carries both the subtitle and the recipient count "3" that push puts
		// in the extras.
		assertTrue(shadowOf(shown).getBigText().toString().contains(" Spring sale ") && shadowOf(shown).getBigText().toString().contains(" 3 "));
		// The notification's content intent, replayed into a new Main, opens the history page.
		ActivityController<Main> tapped = Robolectric.buildActivity(Main.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
		settle();
		assertEquals(HistoryFragment.class, page(tapped.get()).getClass());

		// Notifications turned off: the next message shows nothing.
		((CheckBox) settings.findViewById(R.id.notificheckbox)).performClick();
		tapped.pause().stop();
		// Earlier notifications are cleared so that push's wait loop cannot stop on the old one,
		// and getNotification returns null when nothing new is shown.
		notifications().cancelAll();
		assertNull(push("Autumn sale"));
	}

	@Test
	public void offlineOrUnreachableApiGivesAlertsAndChangesNothing() throws Exception {
		Request.sendRegistrarionRequest("bob@example.com", "secret1", "380501112233", "Bob", "android_1.0");
		Main main = logIn("bob@example.com", "secret1");
		AccountSettings settings = openSettings(main);
		offline(true);
		// Offline, each action shows an alert: requesting a code, refreshing and renaming give
		// noaccesstonetwork, and entering the code gives nointernetconnection.
		main.findViewById(R.id.requestcodelink).performClick();
		assertEquals(app.getString(R.string.noaccesstonetwork), alert());
		enterCode(main, api.confirmCode("bob@example.com"));
		assertEquals(app.getString(R.string.nointernetconnection), alert());
		overflow(settings, R.id.update_data);
		assertEquals(app.getString(R.string.noaccesstonetwork), alert());
		settings.findViewById(R.id.contactdata).performClick();
		AccountContact contact = next(AccountContact.class);
		rename(contact, "Robert");
		assertEquals(app.getString(R.string.noaccesstonetwork), alert());

		offline(false);
		String server = Request.requesturlapiv3;
		// Back online but with the API base unreachable, the currency change fails with the
		// connection alert; after the restore, a refresh shows the account unchanged: name "Bob"
		// and a zero balance.
		Request.requesturlapiv3 = "http://127.0.0.1:9/sms/3.0/";
		settings.findViewById(R.id.currencyrow).performClick();
		choose("$");
		assertEquals(app.getString(R.string.checkinternetconnection), alert());
		Request.requesturlapiv3 = server;
		overflow(settings, R.id.update_data);
		assertEquals("Bob", text(settings, R.id.username));
		assertEquals("0.00 грн.", text(settings, R.id.balancestr));
	}

	@Test
	@Config(qualifiers = "ru")
	public void inRussianCountriesHaveRussianNamesWithTheirOwnFirst() {
		Main main = newUser(ANN, "380671234567", 41);
		AccountSettings settings = openSettings(main);
		assertEquals("Украина", text(settings, R.id.countryname));
		settings.findViewById(R.id.countryrow).performClick();
		// getItems lists the dialog's countries in display order; the first four must be the
		// account's own country and then three more, all in Russian.
		List<CharSequence> names = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		assertEquals(Arrays.asList("Украина", "Россия", "Казахстан", "Молдова"), names.subList(0, 4));
		choose("Польша");
		returnTo(main, settings);
		// Only the country changed, so the tariff stays in hryvnia: "1.44 грн./sms".
		assertEquals("1.44 грн./sms", text(main, R.id.tarifvalue));
		overflow(main, R.id.fillupbalance);
		// The top-up URL follows the Russian locale with l=ru.
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("&l=ru&"));
	}

	// ---- helpers: the screens as a user drives them ----

	/** A "campaign sent" push as GCM delivers it: the receiver hands it to the service, which may notify. */
	private Notification push(String subtitle) throws InterruptedException {
		// GCM's RECEIVE action with the app's package as category; type "1", subtitle and
		// recipiants_count are the extras the notification is built from.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("type", "1").putExtra("subtitle", subtitle).putExtra("recipiants_count", "3"));
		settle();
		// The receiver's part ends with starting the service; Robolectric only records the started
		// intent, so the test runs the service itself with it.
		Intent message = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), message.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);
		// Waits up to 40 rounds of 50 ms (about 2 seconds) for a notification, because the service
		// may post it off the test thread; it stops as soon as any notification is present.
		for (int i = 0; i < 40 && shadowOf(notifications()).size() == 0; i++) {
			Thread.sleep(50);
		}
		// Null when the service showed nothing under its notification id, which the
		// notifications-off case expects.
		return shadowOf(notifications()).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void openDrawer(Main main) {
		// The home item of the action bar opens the drawer, as a user's tap on it would.
		shadowOf(main).clickMenuItem(android.R.id.home);
		settle();
	}

	private static void header(Main main) {
		openDrawer(main);
		// A single touch-down at (1,1) inside the header, with no up event; the tests rely on this
		// alone to bring up the summary.
		main.findViewById(R.id.usernamearea).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		settle();
	}

	/** Opens the side menu as a user does (the home button), then taps the entry. */
	private static void sideMenu(Main main, int position) {
		openDrawer(main);
		drawer(main, position);
	}

	/** The action bar's "more" button, then the item of its popup. */
	private static void overflow(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		popup(itemId);
	}

	private AccountSettings openSettings(Main main) {
		// The image on the summary page is the way into account settings.
		main.findViewById(R.id.imageView1).performClick();
		return next(AccountSettings.class);
	}

	/** Log-out from the screen's "more" menu, confirmed: the screen closes and log-in shows, also at the next start. */
	private void logOut(Activity screen) {
		overflow(screen, R.id.exitaccount);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Peeked, not taken, so next() below can still consume the same log-in intent; its flags
		// are kept for the check after it.
		int flags = shadowOf(app).peekNextStartedActivity().getFlags();
		next(AuthActivity.class);
		assertTrue(screen.isFinishing());
		// No screen of the old account stays under log-in: Main closes itself, another screen clears the task.
		assertTrue(screen instanceof Main || (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// A fresh start through Lancher must land on log-in again, which shows the log-out was
		// stored and not only displayed.
		Robolectric.buildActivity(Lancher.class).setup();
		next(AuthActivity.class);
	}

	/** The screen closes (Up) and its caller gets the result, as the system delivers it. */
	private static void returnTo(Activity caller, Activity screen) {
		// finish comes first, so the caller sees a closed screen when its result arrives.
		screen.finish();
		back(caller, screen);
	}

	/** The Back key, as the system hands it to the screen's window. */
	private static void back(Activity activity) {
		// Down and then up: an activity acts on Back at key-up only after it has seen the matching
		// key-down, so both go through the window callback.
		activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Taps the name, types, and closes the edit with Back, which sends it. */
	private static void rename(AccountContact contact, String name) {
		EditText field = (EditText) contact.findViewById(R.id.username);
		// The tap starts the editing action mode that Back or the discard item then closes.
		field.performClick();
		field.setText(name);
		back(contact);
	}

	/** Taps the name, types, and discards the edit from the action mode's "more" menu. */
	private static void discard(AccountContact contact, String name) {
		EditText field = (EditText) contact.findViewById(R.id.username);
		field.performClick();
		field.setText(name);
		// Here action_settings is the action mode's more button, and its popup holds discard.
		contact.findViewById(R.id.action_settings).performClick();
		popup(R.id.discard);
	}

	private static void enterCode(Main main, String code) {
		// The continue button opens the code dialog; the code goes into the first EditText found
		// in it.
		main.findViewById(R.id.continuebutton).performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(code);
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	private static void addSender(AccountSenders senders, String name) {
		EditText edit = (EditText) senders.findViewById(R.id.addsenderedit);
		edit.performClick();
		edit.setText(name);
		// Done on the keyboard is what adds the name; settle lets the outcome reach the list or
		// the alert.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
	}

	/** Touch held on a row until the long press fires, then released. */
	private static void longPress(ListView list, int position) {
		// Children are indexed from the first visible row, so the position is shifted by it.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// 5 px inside the row's top-left corner, so the touch lands on that row.
		float x = row.getLeft() + 5, y = row.getTop() + 5;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The main looper's clock moves 2 seconds ahead, past the long-press timeout, so the
		// pending long press fires before the up event.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// The up event's time, 2000 ms, matches the time already passed.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Taps the entry with this label in the single-choice dialog showing last. */
	private static void choose(String label) {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Chosen by label rather than by index, so a test does not depend on where an item sits in
		// the dialog.
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(label));
		settle();
	}

	private static void pickAccount(int position) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Rows are picked by position in the chooser dialog shown last.
		shadowOf((ListView) dialog.findViewById(R.id.list)).performItemClick(position);
		settle();
	}

	private static String md5(String text) throws Exception {
		// Signum 1 keeps the digest positive, and %032x pads to 32 hex digits so leading zero
		// bytes stay: a digest starting with byte 0x0a prints "0a…", not "a…".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}
}
