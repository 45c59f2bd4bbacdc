package com.ralrarex.ralrarex_sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

	@Test
	public void newInstallShowsTheIntroAndLoggedInUserSeesTheSummary() {
		Robolectric.buildActivity(Lancher.class).setup();
		next(IntroActivity.class);

		Main main = newUser("ann@example.com", "380671234567", 50);
		TextView name = (TextView) main.findViewById(R.id.UserName);
		assertTrue(name.getText().toString(), name.getText().toString().contains("ann"));
		Robolectric.buildActivity(Lancher.class).setup();
		next(Main.class);
	}
}
