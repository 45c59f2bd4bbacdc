/*
 * Robolectric tests of the history page and the delivery report. Each test creates a user through
 * AppHarness and sends messages through Request, so the api holds campaigns, then opens the
 * history page from the drawer and checks the rows the list adapter draws. Rows are read through
 * row(), which asks the adapter for a new view at a position. In these tests position 0 is the
 * month header, so the first campaign sits at position 1. Paging, refresh, search and offline
 * tests rely on settle(), later() and backgroundDone() to let the main looper and AsyncTask's
 * serial executor run, so the order of those waits decides what the list holds when an assertion
 * runs.
 */
package com.ralrarex.ralrarex_sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import Classes.Request;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppHarness {

	@Test
	public void historyShowsSentCampaignsByMonthNewestFirstAndOpensTheReport() throws Exception {
		Main main = newUser("ann@example.com", "380671234567", 50);
		// sms() sends "Hello" from Shop to one number. group() sends the campaign Promo with text
		// Sale to two numbers; per the report test below, the one ending in 0 fails delivery.
		sms("380671234562");
		group("Promo", "380671234563", "380671234560");

		ListView list = history(main);
		SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy", Locale.US);
		SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
		// The expected month and day are computed in UTC, the zone the rows are expected to show
		// them in.
		month.setTimeZone(TimeZone.getTimeZone("UTC"));
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date now = new Date();
		assertEquals(month.format(now), shown(row(list, 0)));
		// Newest first, so Promo, sent second, comes before the single SMS. One of its two numbers
		// is delivered and the one ending in 0 fails. Its 2.050 is 2 × 1.025, the one-number price
		// on the next row.
		assertEquals("Promo " + day.format(now) + " Sale Group of recipients Sent Delivered 1 Sent 2 Delivery errors: 1 2.050 грн.",
				shown(row(list, 1)));
		assertEquals("Single SMS " + day.format(now) + " Hello +380671234562 Sent Delivered 1 Sent 1 1.025 грн.", shown(row(list, 2)));

		// A click on the campaign row opens ReportActivity titled with that campaign's name.
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("Promo", next(ReportActivity.class).getSupportActionBar().getTitle());
	}

	@Test
	public void scrollingToTheEndLoadsEachNextPageOnce() throws Exception {
		Main main = newUser("ann@example.com", "380671234567", 50);
		// 45 campaigns to distinct numbers, 380671234510 for i = 0 up to 380671234554 for i = 44.
		for (int i = 0; i < 45; i++) {
			group("Campaign " + i, "3806712345" + (10 + i));
		}
		ListView list = history(main);
		// 21 is the month header plus a first page of 20 campaigns; the rest arrive as the list
		// scrolls.
		assertEquals(21, list.getCount());

		// to the end, back up a little and down again while the next page is on its way
		scrollToEnd(list);
		// Moving back half a screen and down again reaches the end a second time while page two is
		// still loading. A second request for the same page would push the count past 46.
		list.scrollListBy(-list.getHeight() / 2);
		scrollToEnd(list);
		settle();
		scrollToEnd(list);
		settle();
		// Pages two and three arrive over the two settle rounds, giving 1 header + 45 campaigns =
		// 46. Because rows are newest first, the last row is the oldest campaign, Campaign 0.
		assertEquals(46, list.getCount());
		assertTrue(shown(row(list, 45)).startsWith("Campaign 0 "));
	}

	@Test
	public void pullToRefreshReloadsAndSearchFiltersTheList() throws Exception {
		Main main = newUser("ann@example.com", "380671234567", 50);
		group("Promo", "380671234563");
		ListView list = history(main);
		// News is sent after the list has loaded, so only a reload can show it.
		group("News", "380671234564");
		// a pull-down: the layout calls its refresh listener once the spinner has settled
		((HistoryFragment) page(main)).onRefresh();
		// Right after onRefresh the list still has 2 rows, header and Promo. The reload lands only
		// after later(1000) advances the clock, and then it holds header, News and Promo.
		assertEquals(2, list.getCount());
		later(1000);
		assertEquals(3, list.getCount());
		assertTrue(shown(row(list, 1)).startsWith("News "));

		SearchView search = search(main);
		// Submitting lower-case "promo" still matches Promo, leaving the header and that one
		// campaign.
		search.setQuery("promo", true);
		settle();
		assertEquals(2, list.getCount());
		assertTrue(shown(row(list, 1)).startsWith("Promo "));

		search.setQuery("nothing like it", true);
		settle();
		// A query that matches nothing swaps the list for the emptylist view.
		assertTrue(main.findViewById(R.id.emptylist).isShown());

		((android.support.v7.widget.Toolbar) main.findViewById(R.id.action_bar)).collapseActionView();
		settle();
		assertTrue(list.isShown());
		assertEquals(3, list.getCount());
	}

	@Test
	public void aLoadedPageReachesTheListOnlyWithItsNotice() throws Exception {
		Main main = newUser("ann@example.com", "380671234567", 50);
		group("Promo", "380671234563");
		ListView list = history(main);
		group("News", "380671234564");
		((HistoryFragment) page(main)).onRefresh();
		// Advancing the clock by 1000 ms starts the delayed reload, and backgroundDone then waits
		// for its loading task.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		backgroundDone();
		// the page has arrived and its rendering task has run, but its result is not yet back on the UI thread
		CountDownLatch gate = new CountDownLatch(1);
		// The gate task holds the serial executor while the main looper idles, so anything queued
		// onto that executor during the idle waits behind it until countDown.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		gate.countDown();
		backgroundDone();
		// ListView keeps its own item count, updated only when the adapter notifies it. Equal
		// counts show the adapter's data did not change without that notice.
		assertEquals("the adapter changed without telling the list", list.getCount(), list.getAdapter().getCount());
		settle();
		// Once settled, the reloaded page shows header, News and Promo.
		assertEquals(3, list.getCount());
	}

	@Test
	public void offlineTheLastLoadedListIsShownAndRetryLoadsItAfresh() throws Exception {
		Main main = newUser("ann@example.com", "380671234567", 50);
		group("Promo", "380671234563");
		history(main);
		group("News", "380671234564");

		offline(true);
		// Offline, a newly built Main shows the list from the last successful load (header and
		// Promo, but not News) and raises the no-network alert.
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		settle();
		ListView list = (ListView) again.findViewById(R.id.listView1);
		assertEquals(2, list.getCount());
		assertEquals(app.getString(R.string.noaccesstonetwork), alert());

		offline(false);
		// The positive answer retries online and loads all three rows.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, list.getCount());
	}

	@Test
	public void theRatePromptFollowsASentCampaignUntilAnswered() throws Exception {
		Main main = newUser("ann@example.com", "380671234567", 50);
		sms("380671234562");
		history(main);
		// Five seconds of idle after opening history with a sent message are enough for the rate
		// prompt to appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(app.getString(R.string.ratetext), alert());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.ralrarex.ralrarex_sms", shadowOf(app).getNextStartedActivity().getDataString());

		// Once the prompt has been answered, opening history in a new Main shows no prompt.
		history(Robolectric.buildActivity(Main.class).setup().get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(alert());
	}

	@Test
	public void emptyHistoryOfflineSearchAndAFailedLoadShowingTheLastList() throws Exception {
		Main main = newUser("ann@example.com", "380671234567", 50);
		history(main);
		// With no campaigns, the emptylist view is shown in place of the list.
		assertTrue(main.findViewById(R.id.emptylist).isShown());
		assertTrue(!main.findViewById(R.id.listView1).isShown());

		offline(true);
		search(main).setQuery("promo", true);
		// Searching while offline shows the no-network alert instead of filtering.
		assertEquals(app.getString(R.string.noaccesstonetwork), alert());

		offline(false);
		group("Promo", "380671234563");
		history(Robolectric.buildActivity(Main.class).setup().get());
		// With the api stopped, the next load fails. Exactly one more dialog appears, the
		// check-connection alert, and the list keeps its two rows (header and Promo) from the
		// previous Main's load.
		api.stop();
		int dialogs = ShadowDialog.getShownDialogs().size();
		ListView list = history(Robolectric.buildActivity(Main.class).setup().get());
		assertEquals(app.getString(R.string.checkinternetconnection), alert());
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(2, list.getCount());
	}

	@Test
	public void reportShowsTheCountsAndOpensTheNumbersOfEachStatus() throws Exception {
		Main main = newUser("ann@example.com", "380671234567", 50);
		// numbers ending in 0 fail, in 1 stay waiting, others are delivered
		group("Promo", "380671234562", "380671234563", "380671234560", "380671234561");
		ListView list = history(main);
		list.performItemClick(row(list, 1), 1, 1);
		ReportActivity report = next(ReportActivity.class);

		assertEquals("Sent", shown(report, R.id.statuslabl));
		assertEquals("Shop", shown(report, R.id.sendernamelabl));
		assertEquals("Sale", shown(report, R.id.smstext));
		assertEquals("4 2 1 1", shown(report, R.id.sentcnt) + " " + shown(report, R.id.deliveredcnt) + " "
				+ shown(report, R.id.waitingcnt) + " " + shown(report, R.id.errorscnt));
		assertEquals("4.100 грн.", shown(report, R.id.costlabl));
		// delayrow stays hidden for a group campaign; the next test reads the delay of a single
		// message.
		assertTrue(!report.findViewById(R.id.delayrow).isShown());

		// rows and titles pair by index, so each status row must open ReportPhones titled with its
		// own status.
		int[] rows = { R.id.setnrow, R.id.deliveredrow, R.id.errorsrow, R.id.waitingsrow };
		String[] titles = { "Sent", "Delivered", "Delivery errors", "In queue" };
		for (int i = 0; i < rows.length; i++) {
			report.findViewById(rows[i]).performClick();
			assertEquals(titles[i], next(ReportPhones.class).getSupportActionBar().getTitle());
		}
	}

	@Test
	public void theDelayOfASingleMessageIsFetchedOnceAndKept() throws Exception {
		Main main = newUser("ann@example.com", "380671234567", 50);
		// A report time of 95000 is shown as 95 sec. in the report.
		api.setReportTime(95000);
		sms("380671234562");
		ListView list = history(main);
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("95 sec.", shown(next(ReportActivity.class), R.id.ddelay));

		// Offline, the second open still shows 95 sec. and raises no alert, so the delay fetched
		// the first time is kept rather than requested again.
		offline(true);
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("95 sec.", shown(next(ReportActivity.class), R.id.ddelay));
		assertNull(alert());
	}

	@Test
	public void reportNumbersListByStatusAndCopyOnLongPress() throws Exception {
		Main main = newUser("ann@example.com", "380671234567", 50);
		group("Promo", "380671234562", "380671234563", "380671234560");
		ListView list = history(main);
		list.performItemClick(row(list, 1), 1, 1);
		ReportActivity report = next(ReportActivity.class);

		report.findViewById(R.id.deliveredrow).performClick();
		ListView numbers = (ListView) next(ReportPhones.class).findViewById(R.id.phoneslistView);
		// The delivered list holds …62 and …63, each shown with a + prefix; …60 failed.
		assertEquals(Arrays.asList("+380671234562", "+380671234563"), Arrays.asList(shown(numbers.getChildAt(0)), shown(numbers.getChildAt(1))));
		// A long press on the second number puts it on the clipboard and confirms with a toast.
		numbers.getOnItemLongClickListener().onItemLongClick(numbers, numbers.getChildAt(1), 1, 1);
		assertEquals("+380671234563", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals(app.getString(R.string.copiedtoclipboard), ShadowToast.getTextOfLatestToast());

		report.findViewById(R.id.errorsrow).performClick();
		numbers = (ListView) next(ReportPhones.class).findViewById(R.id.phoneslistView);
		assertEquals(1, numbers.getCount());
		assertEquals("+380671234560", shown(numbers.getChildAt(0)));

		// Unlike the delay, a number list is fetched on each open, so offline the Sent row raises
		// the no-network alert.
		offline(true);
		report.findViewById(R.id.setnrow).performClick();
		next(ReportPhones.class);
		assertEquals(app.getString(R.string.noaccesstonetwork), alert());
	}

	@Test
	public void rowsKeepTheirOwnCurrencyWhenScrolled() throws Exception {
		Main main = newUser("ann@example.com", "380671234567", 50);
		for (int i = 0; i < 6; i++) {
			group("Hryvnia " + i, "380671234562");
		}
		// editaccount switches the account to USD between the two batches, so the six Dollar
		// campaigns are priced in dollars.
		Request.editaccount("UA", "USD", "");
		for (int i = 0; i < 6; i++) {
			group("Dollar " + i, "380671234562");
		}
		ListView list = history(main);
		// Each position is scrolled into view and its drawn child is checked, so a recycled row
		// must redraw its own currency. Dollar rows end in "$ 0.025", Hryvnia rows in "1.025
		// грн.", and position 0, the header, is skipped.
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			String seen = shown(list.getChildAt(i - list.getFirstVisiblePosition()));
			assertTrue(seen, i == 0 || seen.matches(seen.startsWith("Dollar") ? ".* \\$ 0.025" : ".* 1.025 грн."));
		}
	}

	private static void sms(String phone) throws Exception {
		// The sender is Shop and the text Hello. A reply with a result key counts as accepted.
		assertTrue(Request.sendSMS("Shop", "Hello", phone, "", "", "", "").has("result"));
	}

	private static void group(String name, String... phones) throws Exception {
		// Each recipient is a one-column row holding only the phone, the row shape passed to
		// sendsmsgroup.
		ArrayList<ArrayList> rows = new ArrayList<ArrayList>();
		for (String phone : phones) {
			rows.add(new ArrayList<String>(Arrays.asList(phone)));
		}
		assertTrue(Request.sendsmsgroup(name, "Shop", "Sale", rows, "", "", "", "").has("result"));
	}

	/** Waits until the background tasks started so far (the harness runs them one after another) are done. */
	private static void backgroundDone() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The countDown is queued behind every task already on the serial executor, so it runs
		// only after they finish. The 20-second bound fails the test instead of hanging it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	/** Opens the history from the drawer. */
	static ListView history(Main main) {
		// Drawer item 2 is the history page; the list is then looked up in Main's layout.
		drawer(main, 2);
		return (ListView) main.findViewById(R.id.listView1);
	}

	private static void scrollToEnd(ListView list) {
		// Scrolls half a screen at a time until the last item is visible, then one full screen
		// more so the list registers reaching its end.
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			list.scrollListBy(list.getHeight() / 2);
		}
		list.scrollListBy(list.getHeight());
	}

	/** The row at a position, as the list draws it. */
	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new view, so a position's text can be read
		// whether or not the list has laid it out.
		return list.getAdapter().getView(position, null, list);
	}
}
