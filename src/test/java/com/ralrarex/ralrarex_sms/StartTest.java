/*
 * Drives the app's first screens through Robolectric, one test per flow: where the launcher sends
 * the user, the intro pager that turns its own pages, sign-up with a code check, log-in refusals,
 * Back confirmations, the account summary offline and log-out. Each test starts a screen with
 * Robolectric.buildActivity or by clicking a view, calls settle after each action before reading
 * results, and uses next to get the screen the click started. The api object is given accounts,
 * funds and codes before the screens ask for them, and offline switches the network for the steps
 * that follow.
 */
package com.ralrarex.ralrarex_sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start, intro, sign-up, code confirmation, log-in and log-out, and the account summary on Main. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

	@Test
	public void launchShowsTheIntroOnANewInstallAndMainOnceLoggedIn() {
		// A fresh launch with no account goes to the intro; the same launcher, started again after
		// newUser, goes to Main instead.
		Robolectric.buildActivity(Lancher.class).setup();
		next(IntroActivity.class);

		Main main = newUser("ann@example.com", "380671234567", 50);
		assertEquals("ann@example.com", text(main, R.id.UserName));
		Robolectric.buildActivity(Lancher.class).setup();
		main = next(Main.class);
		// The balance comes from the account set up with 50, shown with two decimals and the
		// hryvnia suffix.
		assertEquals("50.00 грн.", text(main, R.id.balancevalue));
	}

	@Test
	public void introAdvancesUntilTouchedAndLeadsToSignUpAndLogIn() {
		Robolectric.buildActivity(Lancher.class).setup();
		IntroActivity intro = next(IntroActivity.class);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		// The pager is expected to move on by itself: page 1 after 10 seconds of clock, page 2
		// five seconds later; passSeconds moves the clock, so no real time passes.
		passSeconds(10);
		assertEquals(1, pager.getCurrentItem());
		passSeconds(5);
		assertEquals(2, pager.getCurrentItem());
		// A tap, down and up at one point and time, stops the turning. The page is read after the
		// tap, so the check holds whichever page the tap left, and 15 more seconds must not change
		// it.
		long now = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		int touched = pager.getCurrentItem();
		passSeconds(15);
		assertEquals(touched, pager.getCurrentItem());

		// Page 3 is the last of the 4. Its sign-up button opens Registration but leaves the intro
		// running, while its log-in link finishes the intro as it opens AuthActivity.
		pager.setCurrentItem(3);
		intro.findViewById(R.id.regbtn4).performClick();
		next(Registration.class);
		assertFalse(intro.isFinishing());
		intro.findViewById(R.id.loginlink4).performClick();
		next(AuthActivity.class);
		assertTrue(intro.isFinishing());
	}

	@Test
	public void newUserSignsUpConfirmsTheCodeAndSeesNameBalanceAndTariff() {
		Robolectric.buildActivity(Lancher.class).setup();
		next(IntroActivity.class).findViewById(R.id.regbtn1).performClick();
		// The phone is typed with a plus and spaces; the code screen is expected to quote it as
		// +380677654321, digits only after the plus.
		Confirmcode confirm = signUp(next(Registration.class), "bob@example.com", "+380 67 765 43 21");
		assertTrue(text(confirm, R.id.confirmtext1tw).contains("+380677654321"));
		// Funds are set after sign-up but before the code is sent, so the 120 shown below must
		// come from loading the account after confirmation.
		api.setFunds("bob@example.com", 120, 0);

		((EditText) confirm.findViewById(R.id.codeinput)).setText(api.confirmCode("bob@example.com"));
		confirm.findViewById(R.id.continuebutton).performClick();
		settle();
		Main main = next(Main.class);
		assertNull(alert());
		assertEquals("Bob", text(main, R.id.UserName));
		assertEquals("120.00 грн.", text(main, R.id.balancevalue));
		assertEquals("1.03 грн./sms", text(main, R.id.tarifvalue));
		assertEquals(View.GONE, main.findViewById(R.id.unconfirmview).getVisibility());
	}

	@Test
	public void confirmationTakesThreeDigitsRefusesAWrongCodeAndCanWait() {
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		auth.findViewById(R.id.regrow).performClick();
		Confirmcode confirm = signUp(next(Registration.class), "cy@example.com", "375291234567");
		EditText code = (EditText) confirm.findViewById(R.id.codeinput);
		// Two digits keep the continue button disabled; the code needs three.
		code.setText("12");
		assertFalse(confirm.findViewById(R.id.continuebutton).isEnabled());
		// Always a wrong code: if the real one is 999 it types 998, otherwise 999.
		code.setText(api.confirmCode("cy@example.com").equals("999") ? "998" : "999");
		confirm.findViewById(R.id.continuebutton).performClick();
		settle();
		assertEquals(confirm.getString(R.string.invalidcode), alert());

		// Putting confirmation off still reaches Main, but with the unconfirmed notice shown and
		// the main table hidden.
		confirm.findViewById(R.id.activetelaterlink).performClick();
		settle();
		Main main = next(Main.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.unconfirmview).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.maintable).getVisibility());
	}

	@Test
	public void codeScreenWithoutAnAccountLeadsToLogInAndItsLogInStoresTheEmail() {
		// With only a phone extra and no account, the code screen finishes at once and sends the
		// user to log-in.
		Intent extras = new Intent(app, Confirmcode.class).putExtra("phone", "380671234567");
		assertTrue(Robolectric.buildActivity(Confirmcode.class, extras).setup().get().isFinishing());
		next(AuthActivity.class);

		// An account with no stored row yet: the log-in stores it under its e-mail.
		api.addAccount("hal@example.com", "secret1", "380671234567");
		// putExtra changes the same Intent, so this second start carries phone, e-mail and
		// password together.
		extras.putExtra("email", "hal@example.com").putExtra("password", "secret1");
		Confirmcode confirm = Robolectric.buildActivity(Confirmcode.class, extras).setup().get();
		settle();
		confirm.findViewById(R.id.activetelaterlink).performClick();
		settle();
		assertEquals("hal@example.com", text(next(Main.class), R.id.UserName));
	}

	@Test
	public void signUpShowsTheServersRefusal() {
		api.addAccount("dee@example.com", "secret1", "380501112233");
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		auth.findViewById(R.id.regrow).performClick();
		Registration form = next(Registration.class);
		// The server refuses a duplicate e-mail, and its own message is the alert text.
		fill(form, "dee@example.com", "pw12345", "380501112233", "Dee");
		form.findViewById(R.id.registerbtn).performClick();
		settle();
		assertEquals("This e-mail is already registered", alert());
		// getNextStartedActivity returns and removes the oldest started Intent, so null means the
		// refusal started no screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void logInRefusesEmptyFieldsBadEmailUnknownUserAndOffline() {
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		// An empty e-mail is refused without any alert.
		logInWith(auth, "", "secret1");
		assertNull(alert());
		logInWith(auth, "ann.example.com", "secret1");
		assertEquals(auth.getString(R.string.emailformatwrong), alert());
		logInWith(auth, "nobody@example.com", "secret1");
		assertEquals(auth.getString(R.string.notexistuser), alert());
		// With the network off, the same unknown user gets the no-connection alert instead.
		offline(true);
		logInWith(auth, "nobody@example.com", "secret1");
		assertEquals(auth.getString(R.string.nointernetconnection), alert());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordOpensTheBrowserAndBackAsksBeforeLeaving() {
		Robolectric.buildActivity(Lancher.class).setup();
		IntroActivity intro = next(IntroActivity.class);
		// Back on the intro asks first; the negative answer keeps it open.
		back(intro);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(intro.isFinishing());

		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		auth.findViewById(R.id.fogotpassrow).performClick();
		// Forgot-password opens a VIEW Intent whose address holds the forgot path.
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().contains("/members/forgot"));
		back(auth);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(auth.isFinishing());

		// Main asks on Back too, and the positive answer finishes it.
		Main main = newUser("eve@example.com", "380671234567", 10);
		back(main);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void summaryOfflineOffersARetryThatLoadsTheAccount() {
		newUser("fay@example.com", "380671234567", 50);
		// The server now holds 80, but the offline launch shows the 50 known before, with the
		// no-network alert offering a retry.
		api.setFunds("fay@example.com", 80, 0);
		offline(true);
		Robolectric.buildActivity(Lancher.class).setup();
		Main main = next(Main.class);
		assertEquals(main.getString(R.string.noaccesstonetwork), alert());
		assertEquals("50.00 грн.", text(main, R.id.balancevalue));

		// Back online, the alert's positive button retries and the summary shows the server's 80.
		offline(false);
		answer(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals("80.00 грн.", text(main, R.id.balancevalue));
	}

	@Test
	public void logOutFromTheOverflowMenuReturnsToLogIn() {
		Main main = newUser("gus@example.com", "380671234567", 10);
		// Exit is picked from the overflow popup by its label; confirming it opens log-in and
		// finishes Main.
		main.findViewById(R.id.action_settings).performClick();
		popup(main.getString(R.string.drop_down_menu_exit));
		assertEquals(main.getString(R.string.confirmexittext), alert());
		answer(DialogInterface.BUTTON_POSITIVE);
		next(AuthActivity.class);
		assertTrue(main.isFinishing());

		// After log-out the launcher goes to log-in rather than Main.
		Robolectric.buildActivity(Lancher.class).setup();
		next(AuthActivity.class);
	}

	/** Fills the sign-up form, sends it and returns the code screen it leads to. */
	private Confirmcode signUp(Registration form, String email, String phone) {
		// A non-Latin password: sign-up, the automatic log-in and the code all post it as UTF-8.
		fill(form, email, "Сонце-5", phone, "Bob");
		// settle lets the sign-up finish before next looks for the code screen.
		form.findViewById(R.id.registerbtn).performClick();
		settle();
		return next(Confirmcode.class);
	}

	/**
	 * Sets the four sign-up fields only; the caller presses the button.
	 */
	private static void fill(Registration form, String email, String password, String phone, String name) {
		((EditText) form.findViewById(R.id.emailinput)).setText(email);
		((EditText) form.findViewById(R.id.passwordinput)).setText(password);
		((EditText) form.findViewById(R.id.phoneinput)).setText(phone);
		((EditText) form.findViewById(R.id.nameinput)).setText(name);
	}

	private static void logInWith(AuthActivity auth, String email, String password) {
		((EditText) auth.findViewById(R.id.logininput)).setText(email);
		((EditText) auth.findViewById(R.id.passwordinput)).setText(password);
		// Taps log-in and settles, so any alert is up before the caller reads it.
		auth.findViewById(R.id.loginbtn).performClick();
		settle();
	}

	private static void passSeconds(int seconds) {
		// idleFor moves the paused main looper's clock forward and runs each task that falls due,
		// so delayed posts fire without waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void back(Activity screen) {
		// Only a key-down is sent; the screen's answer to it is what the tests check.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
