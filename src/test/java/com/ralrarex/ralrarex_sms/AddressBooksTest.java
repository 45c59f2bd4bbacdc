/*
 * Robolectric tests for the address books: the list page at drawer entry 1, a book's screen, its
 * phone lists, the new-book form and the recipient picker. Each test checks what the screen shows
 * and what the api helper holds after a request, including refused, offline and unreachable cases.
 * The static helpers at the end act as a user on any screen. They find views by walking the view
 * tree from a window's decor view, read list rows by building each adapter view, and click rows,
 * action items and dialog buttons, with settle calls before and after so queued work has run.
 */
package com.ralrarex.ralrarex_sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import Classes.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddressBooksTest extends AppHarness {

	static final String ANN = "ann@example.com";

	@Test
	public void bookListLoadsRefreshesSearchesAndOpensABook() {
		Main main = newUser(ANN, "380671234567", 50);
		// api.addBook takes the owner, title, description and numbers; the list shows titles only.
		api.addBook(ANN, "Friends", "old friends", "380671111111", "380672222222");
		Fragment list = drawer(main, 1);
		assertEquals("[Friends]", rows(list));

		// A book added on the server shows only after the refresh, which is started by hand; rows
		// are read after later(1000).
		api.addBook(ANN, "Work", "", "380673333333");
		((AddressBookListFragment) list).onRefresh();
		later(1000);
		assertEquals("[Friends, Work]", rows(list));

		action(main, R.id.action_search);
		// The query "wor" narrows the list to "Work", so the match ignores case.
		searchFor(main, "wor");
		assertEquals("[Work]", rows(list));
		tap(list, 0);
		AddressBook book = next(AddressBook.class);
		assertEquals("Work", book.getSupportActionBar().getTitle());
	}

	@Test
	public void aRefreshOutlivingTheListDoesNotCrash() {
		Main main = newUser(ANN, "380671234567", 50);
		((AddressBookListFragment) drawer(main, 1)).onRefresh();
		// The refresh is still pending while the page switches to entry 2; when it completes it
		// finds no list and must not crash.
		drawer(main, 2);
		later(1000);
		assertFalse(page(main) instanceof AddressBookListFragment);
	}

	@Test
	public void selectedBooksAreDeletedAfterConfirmation() {
		Main main = newUser(ANN, "380671234567", 50);
		api.addBook(ANN, "Friends", "", "380671111111");
		api.addBook(ANN, "Work", "", "380672222222");
		api.addBook(ANN, "Club", "", "380673333333");
		Fragment list = drawer(main, 1);
		ListView rows = (ListView) list.getView().findViewById(R.id.listView1);
		// The long press starts selection on row 0 and the tap on row 2 adds it; trash then
		// removes "Friends" and "Club".
		press(rows, 0);
		tap(rows, 2);
		action(main, R.id.trash);
		dialog(null, AlertDialog.BUTTON_POSITIVE);
		// books() prints title, description and numbers; the empty description leaves two spaces,
		// as in "Work:  [380672222222]".
		assertEquals("[Work:  [380672222222]]", api.books(ANN).toString());
		assertEquals("[Work]", rows(page(main)));
	}

	@Test
	public void aDeletionTheServerRefusesIsNotReportedAsSaved() throws Exception {
		Main main = newUser(ANN, "380671234567", 50);
		String id = api.addBook(ANN, "Friends", "", "380671111111");
		ListView rows = (ListView) drawer(main, 1).getView().findViewById(R.id.listView1);
		Request.delAddressbook(id); // deleted meanwhile on another device
		press(rows, 0);
		action(main, R.id.trash);
		dialog(null, AlertDialog.BUTTON_POSITIVE);
		// The refused deletion shows the connection alert, and the latest toast is not the saved
		// one.
		assertEquals(main.getString(R.string.checkinternetconnection), alert());
		assertNotEquals(main.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newBookIsSavedWithItsTitleDescriptionAndPickedNumbers() {
		Main main = newUser(ANN, "380671234567", 50);
		Fragment list = drawer(main, 1);
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.emptylist).getVisibility());

		action(main, R.id.plus_btn);
		AddressBookAdd add = next(AddressBookAdd.class);
		((EditText) add.findViewById(R.id.title)).setText("Friends");
		((EditText) add.findViewById(R.id.description)).setText("old friends");
		add.findViewById(R.id.addrecipiantsrow).performClick();
		AddressBookRecipiants picker = next(AddressBookRecipiants.class);
		// Typed local and formatted numbers are stored in full international form: "0671111111"
		// becomes 380671111111 and "+380 67 222 22 22" becomes 380672222222.
		pickTyped(picker, "0671111111", "+380 67 222 22 22");
		back(add, picker);
		// The form counts the picked numbers once the picker returns.
		assertEquals(add.getString(R.string.chosedrecipiants) + " 2",
				((TextView) add.findViewById(R.id.chosedrecipiantscount)).getText().toString());

		add.findViewById(R.id.button1).performClick();
		settle();
		assertEquals("[Friends: old friends [380671111111, 380672222222]]", api.books(ANN).toString());
		back(main, add);
		assertEquals("[Friends]", rows(list));
	}

	@Test
	public void bookScreenShowsTheBookAndRenamesItAndEditsItsDescription() {
		Main main = newUser(ANN, "380671234567", 50);
		api.addBook(ANN, "Friends", "old friends", "380671111111", "380672222222");
		// An exception on one of the book's numbers makes the exception count 1.
		api.addException(ANN, "380672222222", "", false);
		Fragment list = drawer(main, 1);
		tap(list, 0);
		AddressBook book = next(AddressBook.class);
		assertEquals("old friends", text(book, R.id.bookdescription));
		assertEquals("2", text(book, R.id.recipcount));
		assertEquals("1", text(book, R.id.exceptcount));
		// The creation date shows as today's local date in dd.MM.yyyy.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(book, R.id.createdate));

		action(book, R.id.action_settings);
		popup(R.id.changetitle);
		// The rename goes through the title dialog; both the action bar and the stored book
		// change.
		dialog("Best friends", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Best friends", book.getSupportActionBar().getTitle());
		assertEquals("[Best friends: old friends [380671111111, 380672222222]]", api.books(ANN).toString());

		book.findViewById(R.id.descrrow).performClick();
		// Discarded text leaves the old description.
		AddressbookTexteditor editor = next(AddressbookTexteditor.class);
		((EditText) editor.findViewById(R.id.description)).setText("typo");
		action(editor, R.id.action_settings);
		popup(R.id.discard);
		back(book, editor);
		assertEquals("old friends", text(book, R.id.bookdescription));

		book.findViewById(R.id.descrrow).performClick();
		editor = next(AddressbookTexteditor.class);
		((EditText) editor.findViewById(R.id.description)).setText("school friends ");
		// Closing the action mode, not discarding, is what saves; the trailing space is trimmed,
		// so "school friends " is stored as "school friends".
		editor.findViewById(R.id.action_mode_close_button).performClick();
		back(book, editor);
		assertEquals("school friends", text(book, R.id.bookdescription));
		assertEquals("[Best friends: school friends [380671111111, 380672222222]]", api.books(ANN).toString());
	}

	@Test
	public void aRenameTheServerRefusesKeepsTheOldTitle() throws Exception {
		Main main = newUser(ANN, "380671234567", 50);
		String id = api.addBook(ANN, "Friends", "", "380671111111");
		tap(drawer(main, 1), 0);
		AddressBook book = next(AddressBook.class);
		Request.delAddressbook(id); // deleted meanwhile on another device
		action(book, R.id.action_settings);
		popup(R.id.changetitle);
		dialog("Best friends", AlertDialog.BUTTON_POSITIVE);
		assertEquals(book.getString(R.string.checkinternetconnection), alert());
		// After the refusal the title stays "Friends".
		assertEquals("Friends", book.getSupportActionBar().getTitle());
	}

	@Test
	public void bookScreenAddsRecipientsAndHandsTheBookToACampaign() {
		Main main = newUser(ANN, "380671234567", 50);
		api.addBook(ANN, "Friends", "", "380671111111");
		tap(drawer(main, 1), 0);
		AddressBook book = next(AddressBook.class);
		book.findViewById(R.id.addreciprow).performClick();
		AddressBookRecipiants picker = next(AddressBookRecipiants.class);
		// "0673333333" becomes 380673333333, while "07700900123" is stored as typed.
		pickTyped(picker, "0673333333", "07700900123");
		back(book, picker);
		assertEquals("[Friends:  [380671111111, 380673333333, 07700900123]]", api.books(ANN).toString());
		assertEquals("3", text(book, R.id.recipcount));

		// Sending the book closes its screen and opens a campaign whose recipients are the book
		// title and count: "Friends (3)".
		book.findViewById(R.id.sendbookrow).performClick();
		assertTrue(book.isFinishing());
		Main campaign = next(Main.class);
		assertEquals("Friends (3)", text(campaign, R.id.recipiants));
	}

	@Test
	public void bookScreenDeletesTheBook() {
		Main main = newUser(ANN, "380671234567", 50);
		api.addBook(ANN, "Friends", "", "380671111111");
		Fragment list = drawer(main, 1);
		tap(list, 0);
		AddressBook book = next(AddressBook.class);
		book.findViewById(R.id.delbookrow).performClick();
		dialog(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals("[]", api.books(ANN).toString());
		back(main, book);
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.emptylist).getVisibility());
	}

	@Test
	public void phonesOfABookAreListedAddedAndDeleted() {
		Main main = newUser(ANN, "380671234567", 50);
		api.addBook(ANN, "Friends", "", "380671111111", "380672222222");
		api.addException(ANN, "380672222222", "", false);
		tap(drawer(main, 1), 0);
		AddressBook book = next(AddressBook.class);
		// exceptrow lists only the book's numbers that are exceptions, shown with a plus.
		book.findViewById(R.id.exceptrow).performClick();
		ABPhonesList phones = next(ABPhonesList.class);
		assertEquals("[+380672222222]", rows((ListView) phones.findViewById(R.id.abphoneslistView)));
		phones.onBackPressed();
		back(book, phones);

		book.findViewById(R.id.reciprow).performClick();
		phones = next(ABPhonesList.class);
		ListView list = (ListView) phones.findViewById(R.id.abphoneslistView);
		assertEquals("[+380671111111, +380672222222]", rows(list));
		// Row 1 is the excepted number, so its row shows the exception marker.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.ineception).getVisibility());

		action(phones, R.id.action_settings);
		popup(R.id.addrecipiants);
		AddressBookRecipiants picker = next(AddressBookRecipiants.class);
		pickTyped(picker, "0673333333");
		back(phones, picker);
		assertEquals("[+380671111111, +380672222222, +380673333333]", rows(list));

		// press selects row 0 before the recycling check.
		press(list, 0);
		// the selected row's view, recycled for another position, loses the selection colour
		View recycled = list.getAdapter().getView(2, list.getChildAt(0), list);
		assertEquals(phones.getResources().getColor(R.color.white), ((ColorDrawable) recycled.getBackground()).getColor());
		// Tapping row 1 adds it to the selection; trash deletes both on the server with no
		// confirmation dialog.
		tap(list, 1);
		action(phones, R.id.trash);
		assertEquals("[Friends:  [380673333333]]", api.books(ANN).toString());
		assertEquals("[+380673333333]", rows(list));
		phones.onBackPressed();
		back(book, phones);
		// Back on the book, both counts follow: one recipient is left and no exception, since the
		// excepted number was deleted.
		assertEquals("1", text(book, R.id.recipcount));
		assertEquals("0", text(book, R.id.exceptcount));
	}

	@Test
	public void afterAReloadATapOpensTheBookShownNotTheOldSearchHit() {
		Main main = newUser(ANN, "380671234567", 50);
		api.addBook(ANN, "Friends", "", "380671111111");
		api.addBook(ANN, "Work", "", "380672222222");
		Fragment list = drawer(main, 1);
		action(main, R.id.action_search);
		// After the search hit is opened and closed, the list holds both books again, and row 0
		// must open "Friends", not the earlier hit.
		searchFor(main, "wor");
		tap(list, 0);
		AddressBook book = next(AddressBook.class);
		book.onBackPressed();
		back(main, book);
		assertEquals("[Friends, Work]", rows(list));
		tap(list, 0);
		assertEquals("Friends", next(AddressBook.class).getSupportActionBar().getTitle());
	}

	@Test
	public void withoutNetworkOrServerTheListKeepsTheLastBooksAndSaysSo() {
		Main main = newUser(ANN, "380671234567", 50);
		api.addBook(ANN, "Friends", "", "380671111111");
		AddressBookListFragment list = (AddressBookListFragment) drawer(main, 1);
		// With the api stopped, the refresh fails with the connection alert and the rows already
		// shown stay.
		api.stop();
		list.onRefresh();
		later(1000);
		assertEquals(main.getString(R.string.checkinternetconnection), alert());
		assertEquals("[Friends]", rows(list));

		// Offline, a delete from the book screen shows noaccesstonetwork and deletes nothing; the
		// return to the list shows the same alert again.
		offline(true);
		tap(list, 0);
		AddressBook book = next(AddressBook.class);
		book.findViewById(R.id.delbookrow).performClick();
		dialog(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.noaccesstonetwork), alert());
		book.onBackPressed();
		back(main, book);
		assertEquals(main.getString(R.string.noaccesstonetwork), alert());
		assertEquals("[Friends]", rows(list));
	}

	@Test
	public void aBookWithoutRealRecipientsShowsNoNumbersAndStartsNoCampaign() {
		Main main = newUser(ANN, "380671234567", 50);
		// A book with no numbers at all.
		api.addBook(ANN, "Empty", "");
		tap(drawer(main, 1), 0);
		AddressBook book = next(AddressBook.class);
		book.findViewById(R.id.reciprow).performClick();
		ABPhonesList phones = next(ABPhonesList.class);
		assertEquals(View.VISIBLE, phones.findViewById(R.id.emptylist).getVisibility());
		phones.onBackPressed();
		back(book, phones);

		book.findViewById(R.id.sendbookrow).performClick();
		// Sending it shows norealrecipiants, and the screen stays open.
		assertEquals(book.getString(R.string.norealrecipiants), alert());
		assertFalse(book.isFinishing());
	}

	@Test
	public void aNewBookNeedsATitleAndANetwork() {
		Main main = newUser(ANN, "380671234567", 50);
		drawer(main, 1);
		action(main, R.id.plus_btn);
		AddressBookAdd add = next(AddressBookAdd.class);
		// With no title, saving does nothing and the form stays open.
		add.findViewById(R.id.button1).performClick();
		settle();
		assertFalse(add.isFinishing());

		offline(true);
		((EditText) add.findViewById(R.id.title)).setText("Friends");
		add.findViewById(R.id.button1).performClick();
		assertEquals(main.getString(R.string.noaccesstonetwork), alert());
		assertEquals("[]", api.books(ANN).toString());
	}

	@Test
	public void theBookDateIsTheLocalDateWestOfGreenwich() {
		// The default zone is saved and restored in finally, because it is JVM-wide and other
		// tests would inherit it.
		TimeZone zone = TimeZone.getDefault();
		// New York is behind UTC, so near midnight a date taken in UTC differs from the local one;
		// the screen must show the local date.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			Main main = newUser(ANN, "380671234567", 50);
			api.addBook(ANN, "Friends", "", "380671111111");
			tap(drawer(main, 1), 0);
			assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(next(AddressBook.class), R.id.createdate));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	// --- helpers, shared with ExceptionsTest ---

	/** The first view under v (v included) that matches. */
	static View find(View v, Predicate<View> match) {
		// Depth-first with the parent before its children, so the first match in child order wins;
		// null when nothing matches.
		if (match.test(v)) {
			return v;
		}
		// Only ViewGroups are descended into; a leaf ends at the test above.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts the list shows (each row's first text); [] when the list is hidden. */
	static String rows(Fragment f) {
		// listView1 is the list on the book list page.
		return rows((ListView) f.getView().findViewById(R.id.listView1));
	}

	static String rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		// A fresh row is built for every adapter position, not only the on-screen children, so
		// off-screen rows count too; a list that is not visible gives "[]".
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			texts.add(find(list.getAdapter().getView(i, null, list), TextView.class).getText().toString());
		}
		return texts.toString();
	}

	static void tap(Fragment f, int position) {
		tap((ListView) f.getView().findViewById(R.id.listView1), position);
	}

	static void tap(ListView list, int position) {
		// settle first lets the list lay out its children; getChildAt is shifted by the first
		// visible position, and the position doubles as the row id.
		settle();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		settle();
	}

	/** A long press on the row, then its release (which the list also takes as a tap). */
	static void press(ListView list, int position) {
		settle();
		// The long-click listener is called directly with the row's view, and the tap that follows
		// stands for the release.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		tap(list, position);
	}

	/** Taps the action-bar or action-mode item. */
	static void action(Activity a, int id) {
		settle();
		// Only shown menu item views match, so the item must be on screen; the assert names the
		// missing id.
		View item = find(a.getWindow().getDecorView(), v -> v instanceof MenuView.ItemView && v.isShown()
				&& ((MenuView.ItemView) v).getItemData().getItemId() == id);
		assertNotNull("no action item " + id, item);
		item.performClick();
		settle();
	}

	/** Types into the search field that the search action opened. */
	static void searchFor(Activity a, String text) {
		((SearchView) find(a.getWindow().getDecorView(), v -> v instanceof SearchView && v.isShown())).setQuery(text, false);
		settle();
	}

	/** Types into the dialog on screen (when text is given) and presses its button (AlertDialog.BUTTON_...). */
	static void dialog(String text, int button) {
		// A null text only presses the button, as the delete confirmations do.
		if (text != null) {
			find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(text);
		}
		answer(button);
	}

	/** Adds typed numbers on the recipients picker and closes it. */
	static void pickTyped(AddressBookRecipiants picker, String... phones) {
		((TabHost) picker.findViewById(android.R.id.tabhost)).setCurrentTab(1); // Robolectric's TabHost has no tab views to tap
		// Each number is entered in turn through the addedrow dialog.
		for (String phone : phones) {
			picker.findViewById(R.id.addedrow).performClick();
			dialog(phone, AlertDialog.BUTTON_POSITIVE);
		}
		// Closing the action mode hands the picked numbers back to the screen that opened the
		// picker.
		picker.findViewById(R.id.action_mode_close_button).performClick();
		settle();
	}
}
