package com.ralrarex.ralrarex_sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.TextView;

import Classes.Request;

import java.util.concurrent.atomic.AtomicInteger;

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
}
