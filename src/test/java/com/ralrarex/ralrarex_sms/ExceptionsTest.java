/*
 * Drives the blocked-numbers page of the main screen (side-menu entry 4) and its detail screen
 * against the local SMS API server. Each test seeds numbers with api.addException, acts through
 * the screens, then checks both the rows on screen and what the server now holds. Server-side
 * failures are staged by removing a number through Request behind the screen's back, so the
 * screen's next call on it fails. Shared steps such as rows, press, tap, dialog and searchFor come
 * from AddressBooksTest.
 */
package com.ralrarex.ralrarex_sms;

import static com.ralrarex.ralrarex_sms.AddressBooksTest.ANN;
import static com.ralrarex.ralrarex_sms.AddressBooksTest.action;
import static com.ralrarex.ralrarex_sms.AddressBooksTest.dialog;
import static com.ralrarex.ralrarex_sms.AddressBooksTest.press;
import static com.ralrarex.ralrarex_sms.AddressBooksTest.rows;
import static com.ralrarex.ralrarex_sms.AddressBooksTest.searchFor;
import static com.ralrarex.ralrarex_sms.AddressBooksTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import Classes.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExceptionsTest extends AppHarness {

	@Test
	public void exceptionListLoadsRefreshesSearchesAddsANumberAndHelps() {
		Main main = newUser(ANN, "380671234567", 50);
		api.addException(ANN, "380671111111", "moved", false);
		Fragment list = drawer(main, 4);
		// Rows show the stored digits with a leading plus.
		assertEquals("[+380671111111]", rows(list));

		api.addException(ANN, "380672222222", "", false);
		((ExceptionsFragment) list).onRefresh();
		// The refreshed list only shows once time has passed on the main looper, so one second is
		// let pass before checking.
		later(1000);
		// The list puts the newest number first, while api.exceptions keeps them in the order they
		// were added.
		assertEquals("[+380672222222, +380671111111]", rows(list));
		action(main, R.id.action_search);
		// The search also matches the reason: "mov" hits the row whose reason is "moved", not the
		// one with an empty reason.
		searchFor(main, "mov");
		assertEquals("[+380671111111]", rows(list));

		list.getView().findViewById(R.id.addexceptrow).performClick();
		// The local form "067 333 33 33" is stored as 380673333333, with the 380 prefix added and
		// the spaces dropped.
		dialog("067 333 33 33", AlertDialog.BUTTON_POSITIVE);
		assertEquals("[380671111111: moved, 380672222222: , 380673333333: ]", api.exceptions(ANN).toString());
		assertEquals("[+380673333333, +380672222222, +380671111111]", rows(page(main)));

		action(main, R.id.action_settings);
		popup(R.id.referenceshow);
		assertEquals(main.getString(R.string.exceptionhelptext), alert());
	}

	@Test
	public void selectedExceptionsAreRemovedAfterConfirmation() {
		Main main = newUser(ANN, "380671234567", 50);
		api.addException(ANN, "380671111111", "", false);
		api.addException(ANN, "380672222222", "", false);
		api.addException(ANN, "380673333333", "", false);
		ListView list = (ListView) drawer(main, 4).getView().findViewById(R.id.listView1);
		// A long press on row 0 starts a selection and the tap adds row 2. Newest first, these are
		// 380673333333 and 380671111111, so only 380672222222 is left.
		press(list, 0);
		tap(list, 2);
		action(main, R.id.trash);
		// The confirmation has no text field, so null only presses the positive button.
		dialog(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals("[380672222222: ]", api.exceptions(ANN).toString());
		assertEquals("[+380672222222]", rows(page(main)));
	}

	@Test
	public void anAddOrDeleteTheServerRefusesIsReportedAsFailed() throws Exception {
		Main main = newUser(ANN, "380671234567", 50);
		api.addException(ANN, "380671111111", "", false);
		Fragment list = drawer(main, 4);
		list.getView().findViewById(R.id.addexceptrow).performClick();
		// This number is already on the list, so the add fails, and the failure is reported with
		// the connection message.
		dialog("067 111 11 11", AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.checkinternetconnection), alert());
		ShadowDialog.getLatestDialog().dismiss();

		press((ListView) list.getView().findViewById(R.id.listView1), 0);
		// The pressed number is removed on the server first, so the screen's own delete of it
		// fails.
		Request.delPhoneFromExceptions("", "380671111111", "");
		action(main, R.id.trash);
		dialog(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.checkinternetconnection), alert());
	}

	@Test
	public void exceptionScreenShowsTheNumberEditsTheReasonAndDeletesIt() {
		Main main = newUser(ANN, "380671234567", 50);
		api.addException(ANN, "380671111111", "moved", false);
		Fragment list = drawer(main, 4);
		tap(list, 0);
		ExceptionVeiw exception = next(ExceptionVeiw.class);
		assertEquals("+380671111111", text(exception, R.id.phonenum));
		assertEquals("moved", text(exception, R.id.exdescript));
		// The date field starts with today's date as dd.MM.yyyy. Only its first ten characters are
		// compared, because more text may follow.
		assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()),
				text(exception, R.id.datestring).substring(0, 10));

		exception.findViewById(R.id.editdescrrow).performClick();
		((EditText) exception.findViewById(R.id.exdescredit)).setText("typo");
		action(exception, R.id.action_settings);
		// Discarding the edit sends nothing: the server still has the old reason.
		popup(R.id.discard);
		assertEquals("[380671111111: moved]", api.exceptions(ANN).toString());

		exception.findViewById(R.id.editdescrrow).performClick();
		((EditText) exception.findViewById(R.id.exdescredit)).setText("new number");
		// Closing the action mode saves the edited reason to the server.
		exception.findViewById(R.id.action_mode_close_button).performClick();
		settle();
		assertEquals("new number", text(exception, R.id.exdescript));
		assertEquals("[380671111111: new number]", api.exceptions(ANN).toString());
		exception.onBackPressed();
		// The detail screen's result goes back to the main screen, which shows the list again.
		back(main, exception);

		tap(list, 0);
		exception = next(ExceptionVeiw.class);
		assertEquals("new number", text(exception, R.id.exdescript));
		// The delete button asks for confirmation first. Once the last number is gone, the list's
		// empty view shows.
		exception.findViewById(R.id.button1).performClick();
		dialog(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals("[]", api.exceptions(ANN).toString());
		back(main, exception);
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.emptylist).getVisibility());
	}

	@Test
	public void aReasonTheServerRefusesIsNotShownAsSaved() throws Exception {
		Main main = newUser(ANN, "380671234567", 50);
		api.addException(ANN, "380671111111", "moved", false);
		tap(drawer(main, 4), 0);
		ExceptionVeiw exception = next(ExceptionVeiw.class);
		// The number is deleted on the server before the edit, so saving the new reason fails.
		Request.delPhoneFromExceptions("", "380671111111", "");
		exception.findViewById(R.id.editdescrrow).performClick();
		((EditText) exception.findViewById(R.id.exdescredit)).setText("new number");
		exception.findViewById(R.id.action_mode_close_button).performClick();
		settle();
		assertEquals(main.getString(R.string.checkinternetconnection), alert());
		// After the failure the screen keeps the old reason instead of the typed one.
		assertEquals("moved", text(exception, R.id.exdescript));

		// Started with no intent, the detail screen closes itself as soon as it is created.
		assertTrue(Robolectric.buildActivity(ExceptionVeiw.class).create().get().isFinishing());
	}

	@Test
	public void afterAReloadATapOpensTheExceptionShownNotTheOldSearchHit() {
		Main main = newUser(ANN, "380671234567", 50);
		api.addException(ANN, "380671111111", "moved", false);
		api.addException(ANN, "380672222222", "", false);
		Fragment list = drawer(main, 4);
		action(main, R.id.action_search);
		searchFor(main, "mov");
		tap(list, 0);
		ExceptionVeiw exception = next(ExceptionVeiw.class);
		exception.findViewById(R.id.editdescrrow).performClick();
		((EditText) exception.findViewById(R.id.exdescredit)).setText("moved away");
		exception.findViewById(R.id.action_mode_close_button).performClick();
		settle();
		exception.onBackPressed();
		back(main, exception);
		// After coming back, the list is reloaded without the "mov" filter.
		assertEquals("[+380672222222, +380671111111]", rows(list));
		tap(list, 0);
		// Position 0 now opens the newest number, so the tap follows the reloaded rows rather than
		// the earlier search hit.
		assertEquals("+380672222222", text(next(ExceptionVeiw.class), R.id.phonenum));
	}

	@Test
	public void anInvalidNumberIsRefusedAndTheFormOffersARetry() {
		Main main = newUser(ANN, "380671234567", 50);
		Fragment list = drawer(main, 4);
		list.getView().findViewById(R.id.addexceptrow).performClick();
		dialog("12345", AlertDialog.BUTTON_POSITIVE);
		// "12345" is refused as not a valid number, and the dialog title says so.
		assertEquals(main.getString(R.string.phonenovalid), title());
		dialog(null, AlertDialog.BUTTON_POSITIVE);
		// Confirming the refusal brings the entry form back for another try, and nothing reaches
		// the server.
		assertEquals(main.getString(R.string.enterexception), title());
		assertEquals("[]", api.exceptions(ANN).toString());
	}

	@Test
	public void aNumberThatUnsubscribedItselfCannotBeRemoved() {
		Main main = newUser(ANN, "380671234567", 50);
		// The last argument marks a number that unsubscribed itself. Its row gets a lock icon.
		api.addException(ANN, "380671111111", "", true);
		ListView list = (ListView) drawer(main, 4).getView().findViewById(R.id.listView1);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.lockincon).getVisibility());
		press(list, 0);
		// For a locked row, a long press opens the detail screen instead of starting a selection.
		// There the delete button is disabled and a notice is shown.
		ExceptionVeiw exception = next(ExceptionVeiw.class);
		assertFalse(exception.findViewById(R.id.button1).isEnabled());
		assertEquals(View.VISIBLE, exception.findViewById(R.id.textView4).getVisibility());
	}

	private static String title() {
		// The title of the newest dialog, which must be an AlertDialog.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}
}
