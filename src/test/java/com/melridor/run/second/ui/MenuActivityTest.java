/*
 * Opens HelpActivity under Robolectric and walks its shared menu. choose shows the menu, taps one
 * child of ll_menu, checks that the menu hid, and returns the intent started. Items 0 to 3 each
 * start a screen. Item 4 starts nothing and finishes the help screen itself.
 */
package com.melridor.run.second.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.melridor.run.second.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	private static Intent choose(HelpActivity help, int item) {
		// The menu must be visible after this call, and gone once an item is clicked.
		help.onMenuClicked(null);
		ViewGroup menu = (ViewGroup) help.findViewById(R.id.ll_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		menu.getChildAt(item).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		return shadowOf(help).getNextStartedActivity();
	}

	@Test
	public void menuReachesActivitiesProfileDevicesTrackerAndHelp() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

		Intent home = choose(help, 0);
		assertEquals(MyActivitiesActivity.class.getName(), home.getComponent().getClassName());
		// The home item sets CLEAR_TOP.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Intent profile = choose(help, 1);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// A profile opened from the menu carries no from extra, unlike one opened by the login
		// screen.
		assertNull(profile.getStringExtra(help.getString(R.string.intent_key_from)));
		assertEquals(DeviceActivity.class.getName(), choose(help, 2).getComponent().getClassName());
		assertEquals(ActivityTracker.class.getName(), choose(help, 3).getComponent().getClassName());
		// Item 4 starts no screen and finishes the help screen.
		assertNull(choose(help, 4));
		assertTrue(help.isFinishing());
	}
}
