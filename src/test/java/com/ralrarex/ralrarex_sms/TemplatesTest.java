/*
 * Runs the template screens against the api object: the user's own list on Main with search,
 * pull-to-refresh, offline cache and multi-delete, the congratulation categories, and the page,
 * editor and add screens that change or use a template. Each test starts from the account ann
 * adds, logs in and opens the list through the drawer. Server state is read back with
 * api.templates, screen state with rows and texts, which flatten view trees into strings. ann and
 * noCrash share the crashes list, so an uncaught exception on another thread fails the test during
 * which it was thrown.
 */
package com.ralrarex.ralrarex_sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest extends AppHarness {

	/**
	 * The account every test uses; its password secret1 is set in ann.
	 */
	private static final String ANN = "ann@example.com";

	/**
	 * Filled by the default uncaught-exception handler during a test and checked after it; each
	 * test instance has its own list.
	 */
	private final List<Throwable> crashes = new ArrayList<Throwable>();

	@Before
	public void ann() {
		api.addAccount(ANN, "secret1", "380671234567");
		// Records the cause when there is one, so a wrapping exception reports the error beneath
		// it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e.getCause() == null ? e : e.getCause()));
	}

	/** A background task that throws would end the app on a phone. */
	@After
	public void noCrash() {
		// The handler is removed before the assert, so a failing check does not leave it in place
		// for later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertTrue(String.valueOf(crashes), crashes.isEmpty());
	}

	@Test
	public void myTemplatesLoadSearchAndOpen() throws Exception {
		api.addTemplate(ANN, "Promo", "Sale today");
		api.addTemplate(ANN, "Hi", "Hello\nfriend");
		Main main = logIn(ANN, "secret1");
		ListView list = myTemplates(main);
		// Each row reads title, count and text; 10 is the length of Sale today.
		assertEquals(Arrays.asList("Promo | 10 | Sale today", "Hi | 13 | Hello\nfriend"), rows(list));

		main.findViewById(R.id.action_search).performClick();
		((TextView) main.findViewById(R.id.search_src_text)).setText("FRIEND");
		assertEquals(Arrays.asList("Hi | 13 | Hello\nfriend"), rows(list));
		((TextView) main.findViewById(R.id.search_src_text)).setText("nothing like it");
		// A query that matches nothing shows a toast.
		assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
		((TextView) main.findViewById(R.id.search_src_text)).setText("sale");
		// Position 0 counts in the list as filtered by sale.
		TemplatePage page = openPage(list, 0);
		assertEquals("Promo", page.getSupportActionBar().getTitle());
		assertTrue(texts(page), texts(page).contains("Sale today | 10 chars (1 SMS)"));
	}

	@Test
	public void myTemplatesPullToRefreshAndOfflineCache() throws Exception {
		api.addTemplate(ANN, "Promo", "Sale today");
		Main main = logIn(ANN, "secret1");
		ListView list = myTemplates(main);
		// A template added on the server appears only after a pull.
		api.addTemplate(ANN, "Hi", "Hello");
		pull(main);
		assertEquals(2, rows(list).size());

		offline(true);
		// Offline, a new Main shows the last loaded list and raises the no-network alert.
		list = (ListView) reopen().findViewById(R.id.mytemplateslistview);
		assertEquals(Arrays.asList("Promo | 10 | Sale today", "Hi | 5 | Hello"), rows(list));
		assertEquals(app.getString(R.string.noaccesstonetwork), alert());
	}

	@Test
	public void myTemplatesEmptyAndServerDown() throws Exception {
		Main main = logIn(ANN, "secret1");
		ListView list = myTemplates(main);
		// An empty list hides itself and shows the empty view.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.emptytemplatelist).getVisibility());

		// With the server stopped rather than the network off, the alert asks to check the
		// connection, a different string.
		api.stop();
		reopen();
		assertEquals(app.getString(R.string.checkinternetconnection), alert());
	}

	@Test
	public void myTemplatesDeleteSelected() throws Exception {
		api.addTemplate(ANN, "A", "first");
		api.addTemplate(ANN, "B", "second");
		api.addTemplate(ANN, "C", "third");
		Main main = logIn(ANN, "secret1");
		ListView list = myTemplates(main);
		// The long press selects A, clicking row 2 adds C, and clicking row 1 twice adds then
		// removes B; so A and C are deleted and only B stays on the server and in the list.
		longPress(list, 0);
		shadowOf(list).performItemClick(2);
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(1);
		main.findViewById(R.id.trash).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("B: second"), api.templates(ANN));
		list = (ListView) main.findViewById(R.id.mytemplateslistview);
		assertEquals(Arrays.asList("B | 6 | second"), rows(list));

		longPress(list, 0);
		main.findViewById(R.id.trash).performClick();
		// The network drops between the trash tap and the confirmation: the alert shows and the
		// server keeps its one template.
		offline(true);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.noaccesstonetwork), alert());
		assertEquals(1, api.templates(ANN).size());
	}

	@Test
	@Config(qualifiers = "ru")
	public void congratulationCategoriesSearchAndOpen() throws Exception {
		Main main = logIn(ANN, "secret1");
		myTemplates(main);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		settle();
		ListView categories = (ListView) main.findViewById(R.id.clistview);
		// Row 0 is a heading, so positions below are shifted by one and 4 opens Новый год.
		assertEquals(Arrays.asList("Categories", "23 Февраля", "8 Марта", "День рождения", "Новый год"), rows(categories));

		shadowOf(categories).performItemClick(4);
		TemplateCategory category = next(TemplateCategory.class);
		assertEquals("Новый год", category.getSupportActionBar().getTitle());
		ListView list = (ListView) category.findViewById(R.id.listView1);
		assertEquals(3, rows(list).size());
		// Search ignores case here too: ЛЮБВИ finds любви.
		category.findViewById(R.id.action_search).performClick();
		((TextView) category.findViewById(R.id.search_src_text)).setText("ЛЮБВИ");
		assertEquals(Arrays.asList("для Неё | С Новым годом! Пусть этот год будет полон любви и улыбок!"), rows(list));
		TemplatePage page = openPage(list, 0);
		// The title joins the row's name with the category; congratulation pages have no settings
		// menu.
		assertEquals("Неё на Новый год", page.getSupportActionBar().getTitle());
		assertEquals("С Новым годом! Пусть этот год будет полон любви и улыбок!", text(page, R.id.template_text));
		assertNull(page.findViewById(R.id.action_settings));
	}

	@Test
	public void categoryScreenWithoutACategoryCloses() {
		Intent intent = new Intent(app, TemplateCategory.class).putExtra("title", "Новый год");
		// A title but no category: the screen finishes during create.
		assertTrue(Robolectric.buildActivity(TemplateCategory.class, intent).create().get().isFinishing());
	}

	@Test
	public void templatePageEditRenameAndUse() throws Exception {
		api.addTemplate(ANN, "Promo", "Sale today");
		Main main = logIn(ANN, "secret1");
		TemplatePage page = openPage(myTemplates(main), 0);
		page.findViewById(R.id.imageView1).performClick();
		TemplateTextEditor editor = next(TemplateTextEditor.class);
		assertEquals("Sale today", text(editor, R.id.texteditor));
		((EditText) editor.findViewById(R.id.texteditor)).setText("Sale today only");
		// The link is pressed twice but added once: 56 is the length of the text below, 15 for
		// Sale today only plus 41 for the unsubscribe line.
		editor.findViewById(R.id.unlinkbtn).performClick();
		editor.findViewById(R.id.unlinkbtn).performClick();
		assertEquals("56 chars (1 SMS)", text(editor, R.id.stattext));
		// Home saves, so the page, the server and a Saved toast all carry the new text.
		back(page, editor, true);
		String text = "Sale today only Unsubscribe - http://unsub.example/XXXXX";
		assertEquals(text, text(page, R.id.template_text));
		assertEquals(Arrays.asList("Promo: " + text), api.templates(ANN));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		page.findViewById(R.id.action_settings).performClick();
		popup("Rename");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText title = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		assertEquals("Promo", title.getText().toString());
		// Spaces around the new title are trimmed before it is shown and stored.
		title.setText(" Big sale ");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Big sale", page.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Big sale: " + text), api.templates(ANN));

		// Using a template finishes the page and puts its text in Main's message field.
		click(page, "Use for a campaign");
		assertTrue(page.isFinishing());
		assertEquals(text, text(next(Main.class), R.id.textsms));
	}

	@Test
	@Config(qualifiers = "ru")
	public void templatePageDeleteReloadsTheList() throws Exception {
		api.addTemplate(ANN, "A", "first");
		api.addTemplate(ANN, "B", "second");
		Main main = logIn(ANN, "secret1");
		ListView list = myTemplates(main);
		// The side menu rebuilds the action bar as it opens and closes, and the new search sends an empty query.
		main.supportInvalidateOptionsMenu();
		settle();
		TemplatePage page = openPage(list, 0);
		page.findViewById(R.id.action_settings).performClick();
		popup("Delete template");
		answer(AlertDialog.BUTTON_POSITIVE);
		// The delete may already have finished the page; back then sends no Back press and only
		// settles.
		back(main, page, false);
		assertEquals(Arrays.asList("B: second"), api.templates(ANN));
		// The list reloads from the server, and its first row now opens B.
		assertEquals(Arrays.asList("B | 6 | second"), rows(list));
		assertEquals("B", openPage(list, 0).getSupportActionBar().getTitle());
		api.addTemplate(ANN, "C", "third");
		pull(main);
		assertEquals(2, rows(list).size());
	}

	@Test
	public void newTemplateIsSavedAndListed() throws Exception {
		Main main = logIn(ANN, "secret1");
		ListView list = myTemplates(main);
		main.findViewById(R.id.plus_btn).performClick();
		TemplateAdd add = next(TemplateAdd.class);
		((EditText) add.findViewById(R.id.templatetitle)).setText("Promo");
		add.findViewById(R.id.template_text).performClick();
		TemplateTextEditor editor = next(TemplateTextEditor.class);
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "Sale today"));
		((EditText) editor.findViewById(R.id.texteditor)).onTextContextMenuItem(android.R.id.paste);
		settle();
		editor.findViewById(R.id.action_mode_close_button).performClick();
		back(add, editor, false);
		// The editor's text comes back to the add screen with its count.
		assertEquals("10 chars (1 SMS)", text(add, R.id.statistic));
		click(add, "Save");
		back(main, add, false);
		assertEquals(Arrays.asList("Promo: Sale today"), api.templates(ANN));
		assertEquals(Arrays.asList("Promo | 10 | Sale today"), rows(list));
	}

	@Test
	public void newTemplateNeedsTitleTextAndNetwork() throws Exception {
		Main main = logIn(ANN, "secret1");
		myTemplates(main);
		main.findViewById(R.id.plus_btn).performClick();
		TemplateAdd add = next(TemplateAdd.class);
		TemplateTextEditor editor = edit(add, R.id.template_text, "Sale today");
		back(add, editor, true);
		// Without a title, Save leaves the add screen open.
		click(add, "Save");
		assertFalse(add.isFinishing());
		((EditText) add.findViewById(R.id.templatetitle)).setText("Promo");
		// Offline, Save alerts and stores nothing.
		offline(true);
		click(add, "Save");
		assertEquals(app.getString(R.string.noaccesstonetwork), alert());
		assertTrue(api.templates(ANN).isEmpty());
	}

	@Test
	@Config(qualifiers = "ru")
	public void congratulationTextEditedForACampaignOnly() throws Exception {
		Main main = logIn(ANN, "secret1");
		myTemplates(main);
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		settle();
		shadowOf((ListView) main.findViewById(R.id.clistview)).performItemClick(1);
		TemplateCategory category = next(TemplateCategory.class);
		assertEquals("23 Февраля", category.getSupportActionBar().getTitle());
		TemplatePage page = openPage((ListView) category.findViewById(R.id.listView1), 0);
		TemplateTextEditor editor = edit(page, R.id.template_text, "С праздником, Иван!");
		// Transliteration turns С праздником, Иван! into S prazdnikom, Ivan!; the edited
		// congratulation is not stored among the user's templates but can still start a campaign.
		editor.findViewById(R.id.translitbtn).performClick();
		back(page, editor, true);
		assertEquals("S prazdnikom, Ivan!", text(page, R.id.template_text));
		assertTrue(api.templates(ANN).isEmpty());
		click(page, "Use for a campaign");
		assertEquals("S prazdnikom, Ivan!", text(next(Main.class), R.id.textsms));
	}

	@Test
	public void editorLeftWithoutSavingKeepsTheText() throws Exception {
		api.addTemplate(ANN, "A", "first");
		api.addTemplate(ANN, "B", "second");
		Main main = logIn(ANN, "secret1");
		ListView list = myTemplates(main);
		TemplatePage page = openPage(list, 0);
		TemplateTextEditor editor = edit(page, R.id.template_text, "first, changed");
		// Home keeps the first edit on the server; Back from the editor on the second drops it, so
		// B keeps second.
		back(page, editor, true);
		back(main, page, false);

		page = openPage(list, 1);
		editor = edit(page, R.id.template_text, "second, not kept");
		back(page, editor, false);
		assertEquals("second", text(page, R.id.template_text));
		assertEquals(Arrays.asList("A: first, changed", "B: second"), api.templates(ANN));
	}

	@Test
	public void templatePageServerDown() throws Exception {
		api.addTemplate(ANN, "A", "first");
		Main main = logIn(ANN, "secret1");
		TemplatePage page = openPage(myTemplates(main), 0);
		api.stop();
		// With the server stopped, saving an edit and deleting both alert, and the page stays
		// open.
		TemplateTextEditor editor = edit(page, R.id.imageView1, "changed");
		back(page, editor, true);
		assertEquals(app.getString(R.string.checkinternetconnection), alert());
		ShadowDialog.getLatestDialog().dismiss();
		page.findViewById(R.id.action_settings).performClick();
		popup("Delete template");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.checkinternetconnection), alert());
		assertFalse(page.isFinishing());
	}

	// ---- helpers ----

	/** Opens "my templates" from the drawer; returns its list. */
	private static ListView myTemplates(Main main) {
		// Drawer entry 3 holds the user's templates.
		drawer(main, 3);
		return (ListView) main.findViewById(R.id.mytemplateslistview);
	}

	/** Taps the template's row; returns its page. */
	private TemplatePage openPage(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		return next(TemplatePage.class);
	}

	/** Opens the text editor from the screen's row or button and types the text; returns the editor. */
	private TemplateTextEditor edit(Activity screen, int opener, String text) {
		screen.findViewById(opener).performClick();
		TemplateTextEditor editor = next(TemplateTextEditor.class);
		((EditText) editor.findViewById(R.id.texteditor)).setText(text);
		return editor;
	}

	/** Finishes the screen the user is on (home when saving, else Back) and hands its result to the caller. */
	private static void back(Activity caller, Activity screen, boolean home) {
		if (home) {
			// Home is sent as a menu-item click on android.R.id.home.
			shadowOf(screen).clickMenuItem(android.R.id.home);
		} else if (!screen.isFinishing()) {
			screen.onBackPressed();
		}
		// settle first, so the finished screen's result is ready before it is handed to the
		// caller.
		settle();
		back(caller, screen);
	}

	private static void longPress(ListView list, int position) {
		View row = list.getChildAt(position);
		// Calls the long-click listener directly; if it does not consume the press, a plain item
		// click is made instead. getChildAt takes the position as a child index, so the row must
		// be on screen at that index.
		if (!list.getOnItemLongClickListener().onItemLongClick(list, row, position, position)) {
			list.performItemClick(row, position, position);
		}
		settle();
	}

	/** A pull on the list: the spinner shows, and at the end of its animation (no frames here) the list's listener runs. */
	private static void pull(Main main) {
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
		// Down at y 10, moves in 20-pixel steps to 800 and up there: a long drag, checked by
		// isRefreshing.
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 800; y += 20) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 100, 800, 0));
		assertTrue(swipe.isRefreshing());
		((SwipeRefreshLayout.OnRefreshListener) page(main)).onRefresh();
		later(1000);
	}

	/** The app opened again: Main shows the page it showed last. */
	private static Main reopen() {
		// A new Main instance built through setup, not the one the test already holds.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		settle();
		return main;
	}

	private static void click(Activity screen, String label) {
		// The first Button in depth-first order whose text equals the label exactly is clicked;
		// none is an AssertionError.
		for (Button b : all(screen.getWindow().getDecorView(), Button.class)) {
			if (b.getText().toString().equals(label)) {
				b.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private static <T extends View> List<T> all(View v, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth-first, parent before children, the root included when it matches.
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found.addAll(all(((ViewGroup) v).getChildAt(i), type));
		}
		return found;
	}

	/** What each row of a list shows. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Each row is built fresh by the adapter with no view to reuse, so every item counts, on
		// screen or not; a list that is not visible yields no rows.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	private static String texts(Activity screen) {
		return texts(screen.getWindow().getDecorView());
	}

	/** The texts a view tree shows, joined by " | ". */
	private static String texts(View v) {
		// A view that is not visible gives an empty string, so hidden parts are left out of the
		// join.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			// A TextView, buttons included, gives its text, and its children are not read.
			return ((TextView) v).getText().toString();
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = texts(((ViewGroup) v).getChildAt(i));
			// Empty parts are skipped, so no separator doubles.
			if (!t.isEmpty()) {
				s.append(s.length() > 0 ? " | " : "").append(t);
			}
		}
		return s.toString();
	}
}
