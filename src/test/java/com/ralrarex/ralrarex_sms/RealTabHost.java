package com.ralrarex.ralrarex_sms;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code (robolectric.properties): Robolectric's shadow keeps fake tabs and looks for
 * the tab widget in the activity only, so a TabHost inside a fragment (tariffs, templates) has none.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
