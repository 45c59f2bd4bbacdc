package com.ralrarex.ralrarex_sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import Classes.Request;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import smsapi.SmsApiServer;

/** Starts the replacement SMS API for each test, points the app at it, and drives screens as a user does. */
public abstract class AppHarness {

	/** Background tasks started and not yet done: a task just handed to a new pool thread is not yet "active" there. */
	private static AtomicInteger tasks;

	protected SmsApiServer api;
	protected Application app;
	private NetworkInfo network;

	@Before
	public void startServer() throws Exception {
		api = SmsApiServer.start();
		Request.requesturlapiv3 = api.baseUrl() + "/sms/3.0/";
		Request.requesturllogin = api.baseUrl() + "/members/sms/xml.php?";
		Request.requesturlregistration = api.baseUrl() + "/members/registration/";
		app = RuntimeEnvironment.getApplication();
		AtomicInteger count = new AtomicInteger();
		tasks = count;
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			count.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					count.decrementAndGet();
				}
			});
		});
	}

	@After
	public void stopServer() {
		api.stop();
	}

	/** Runs the main looper until the background tasks are done and their results are on screen. */
	protected static void settle() {
		int quiet = 0;
		for (long end = System.currentTimeMillis() + 20000; quiet < 3 && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets this much time pass on the main looper, then settles. */
	protected static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** Starts the screen the app asked for last, and checks that it is the expected one. */
	protected <T extends Activity> T next(Class<T> screen) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, delivered(intent)).setup().get();
		settle();
		return activity;
	}

	/** The intent as a device hands it over: a parcelled copy, so screens share no extras. */
	static Intent delivered(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/** Logs in through the log-in screen with an account the server knows; returns the main screen. */
	protected Main logIn(String email, String password) {
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		((EditText) auth.findViewById(R.id.logininput)).setText(email);
		((EditText) auth.findViewById(R.id.passwordinput)).setText(password);
		auth.findViewById(R.id.loginbtn).performClick();
		settle();
		return next(Main.class);
	}

	/** A confirmed account with money on the server, logged in; returns the main screen. */
	protected Main newUser(String email, String phone, double balance) {
		api.addAccount(email, "secret1", phone);
		api.setFunds(email, balance, 0);
		return logIn(email, "secret1");
	}

	/** The message of the dialog shown last, or null when none is showing. */
	protected static String alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		if (dialog instanceof AlertDialog) {
			return shadowOf((AlertDialog) dialog).getMessage().toString();
		}
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Takes the device off the network (true) or puts it back on the network it had (false). */
	protected void offline(boolean off) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (off) {
			network = connectivity.getActiveNetworkInfo();
		}
		shadowOf(connectivity).setActiveNetworkInfo(off ? null : network);
	}

	/** The text of the text view with this id. */
	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The texts the view with this id shows, as shown(View) gives them. */
	protected static String shown(Activity screen, int id) {
		return shown(screen.findViewById(id));
	}

	/** The visible texts of a view, space-separated. */
	protected static String shown(View v) {
		StringBuilder s = new StringBuilder();
		collect(v, s);
		return s.toString().trim().replaceAll("\\s+", " ");
	}

	private static void collect(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			s.append(((TextView) v).getText()).append(' ');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), s);
		}
	}

	/** The first view under v (v included) of this type, or null. */
	protected static <V extends View> V find(View v, Class<V> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The page Main shows. */
	protected static Fragment page(Main main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Taps the side-menu entry; returns the page it shows. */
	protected static Fragment drawer(Main main, int position) {
		shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(position);
		settle();
		return page(main);
	}

	/** The child screen has closed: its result goes back to the screen that started it. */
	protected static void back(Activity parent, Activity child) {
		assertTrue(child.getClass().getSimpleName() + " is still open", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle();
	}

	/** Presses a button (AlertDialog.BUTTON_...) of the dialog showing last. */
	protected static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		settle();
	}

	/** Taps the item with this id in the popup menu showing last. */
	protected static void popup(int itemId) {
		popup(item -> item.getItemId() == itemId, "no popup item " + itemId);
	}

	/** Taps the item with this title in the popup menu showing last. */
	protected static void popup(String title) {
		popup(item -> title.equals(item.getTitle().toString()), "no popup item " + title);
	}

	/** A popup menu is a window of its own, so it is found among the window roots, the newest first. */
	private static void popup(Predicate<MenuItem> match, String missing) {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int w = windows.size() - 1; w >= 0; w--) {
			ListView list = find(windows.get(w), ListView.class);
			ListAdapter items = list == null ? null : list.getAdapter();
			for (int i = 0; items != null && i < items.getCount(); i++) {
				if (items.getItem(i) instanceof MenuItem && match.test((MenuItem) items.getItem(i))) {
					list.performItemClick(null, i, items.getItemId(i));
					settle();
					return;
				}
			}
		}
		throw new AssertionError(missing);
	}

	/** Opens the search of the action bar; returns its field. */
	protected static SearchView search(Activity screen) {
		screen.findViewById(R.id.action_search).performClick();
		settle();
		return find(screen.getWindow().getDecorView(), SearchView.class);
	}
}
