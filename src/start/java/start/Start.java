/*
 * Runs the app's startup in Robolectric. Both servers start first. The static request URLs are
 * pointed at them, and the launcher intent is resolved. Each activity is built from its intent,
 * the looper is settled, and the next started intent is followed until a screen starts none. The
 * last screen's visible text, plus any dialog still showing, is printed and the screen is saved as
 * a PNG.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import Classes.Request;

import com.ralrarex.ralrarex_sms.GoogleContacts;
import com.ralrarex.ralrarex_sms.ImportGmailContactsActivity;

import gcontacts.GContactsServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import smsapi.SmsApiServer;

/**
 * The app's start under Robolectric, as a phone would start it: the replacement servers come up on this
 * machine, the app's server settings point at them, Lancher is launched from the launcher intent, each
 * activity it starts is followed, and the screen it rests on is printed and saved as target/start/NAME.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		SmsApiServer api = SmsApiServer.start();
		GContactsServer contacts = new GContactsServer("", "");
		contacts.start();
		// The servers start before the try, and the finally stops them however the screens end.
		try {
			// These fields are set before any activity is built, so the requests built from them
			// go to the servers on this machine.
			Request.requesturlapiv3 = api.baseUrl() + "/sms/3.0/";
			Request.requesturllogin = api.baseUrl() + "/members/sms/xml.php?";
			Request.requesturlregistration = api.baseUrl() + "/members/registration/";
			ImportGmailContactsActivity.requesturlgroups = contacts.baseUrl() + "groups/";
			GoogleContacts.requesturlcontacts = contacts.baseUrl() + "contacts/default/full";

			Application app = RuntimeEnvironment.getApplication();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity activity = null;
			// The loop ends when a screen starts no further activity, leaving activity on the last
			// screen built.
			while (intent != null) {
				System.out.println("started " + intent.getComponent().getShortClassName());
				// The class comes from the intent's component, so any activity a screen starts is
				// built without being listed here.
				Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(screen, intent).setup().get();
				settle();
				intent = shadowOf(app).getNextStartedActivity();
			}
			System.out.println("resting on " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
			print(activity.getWindow().getDecorView());
			// Only the newest dialog is checked, and it is printed only if it is still showing.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog:");
				print(dialog.getWindow().getDecorView());
			}
			save(activity.getWindow().getDecorView(), new File("target/start/" + activity.getClass().getSimpleName() + ".png"));
		} finally {
			contacts.stop();
			api.stop();
		}
	}

	/** Lets the background work finish and its results reach the screen. */
	private static void settle() throws InterruptedException {
		// Twenty rounds of draining the main looper, with 50 ms sleeps, give background threads
		// about one second to post their results.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void print(View view) {
		// A view that is hidden, or lies fully outside the visible area, is skipped together with
		// all its children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				System.out.println("  " + text.getText());
			} else if (view instanceof EditText && text.getHint() != null) {
				System.out.println("  [" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}

	private static void save(View view, File file) throws Exception {
		// The bitmap takes the view's laid-out size, so the view must already be measured; a zero
		// width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
