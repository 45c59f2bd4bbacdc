/*
 * Shows the app's about screen. onCreate builds the layout and action bar, then setversion fills
 * the version label from the package manager, and setLinks makes the terms and privacy rows open
 * web pages through a view intent. The Up button closes the activity.
 */
package com.ralrarex.ralrarex_sms;

import Classes.GAutils;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class About extends ActionBarActivity {
	public GAutils GAutils;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.helptitle));
		// Both helpers look up views with findViewById, so they must run after setContentView.
		setversion();
		setLinks();
		GAutils = new GAutils(About.this);
		GAutils.setscreen("Экран О приложении");
		getSupportActionBar().setIcon(R.drawable.mainico);
		// The portrait_only resource decides whether orientation is locked; when it is false the
		// activity turns with the device.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public void setversion() {
		TextView version = (TextView) findViewById(R.id.version);
		String versionname = "";

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// If the lookup fails, versionname stays empty and the label shows only the fixed
			// prefix.
			versionname = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version.setText("Quillbay SMS " + versionname);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returning true marks the Up press as handled, so the superclass never receives it.
			ret = true;
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	public void setLinks() {
		final Intent i = new Intent(Intent.ACTION_VIEW);
		// The language is read once here and captured by both listeners below.
		final String lang = Locale.getDefault().getLanguage();

		LinearLayout term = (LinearLayout) findViewById(R.id.termsrow);
		LinearLayout policy = (LinearLayout) findViewById(R.id.policyrow);

		term.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String ln = "en";
				// Russian and Ukrainian locales get the ru page and every other language gets en;
				// for example lang "uk" produces l=ru.
				if (lang.trim().equals("ru") || lang.trim().equals("uk")) {
					ln = "ru";
				}
				String url = "https://quillbay.example/members/sms/terms?utm_source=androidapp&utm_medium=mobileapp&utm_campaign=terms&l="
						+ ln;
				Uri u = Uri.parse(url);
				// Both listeners share this one Intent and only replace its data before each
				// launch.
				i.setData(u);
				startActivity(i);
			}
		});
		policy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String ln = "en";
				if (lang.trim().equals("ru") || lang.trim().equals("uk")) {
					ln = "ru";
				}
				String url = "https://quillbay.example/members/privacy?utm_source=androidapp&utm_medium=mobileapp&utm_campaign=privacy&l="
						+ ln;
				Uri u = Uri.parse(url);
				i.setData(u);
				startActivity(i);
			}
		});
	}
}
