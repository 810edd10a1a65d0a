/*
 * Checks the two direction guides: the main guide has seven pages and the system-pairing guide
 * three, each with a row of dots. Exactly one dot is highlighted, and it follows the current page.
 * Both guides' mail and Bluetooth-settings handlers must start the service screen and the system
 * Bluetooth settings.
 */
package com.melridor.run.second.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.second.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectionActivityTest {

	/**
	 * Returns the index of the only dot whose background was made from R.drawable.ic_more_y. It
	 * returns -1 if no dot is, and -2 if more than one is; e.g. dots 0 and 3 highlighted gives 0
	 * at i = 0, then -2 at i = 3. Both negative results fail an assertEquals against a page index.
	 */
	private static int selectedDot(LinearLayout dots) {
		int selected = -1;
		for (int i = 0; i < dots.getChildCount(); i++)
			if (shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.ic_more_y)
				selected = selected == -1 ? i : -2;
		return selected;
	}

	@Test
	public void pagerPagesWithDotsAndEndButtonsGoOn() {
		DirectionActivity direction = Robolectric.buildActivity(DirectionActivity.class).setup().get();
		ViewPager pager = (ViewPager) direction.findViewById(R.id.pager_direction);
		LinearLayout dots = (LinearLayout) direction.findViewById(R.id.ll_direction_pager_num);
		// The page count and the dot count must match, seven each.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(7, dots.getChildCount());
		assertEquals(0, selectedDot(dots));
		// Page 0 was checked right after setup, so the loop starts at page 1.
		for (int page = 1; page < 7; page++) {
			pager.setCurrentItem(page);
			assertEquals(page, selectedDot(dots));
		}

		direction.onMailUsCicked(null);
		assertEquals(CustomServiceActivity.class.getName(), shadowOf(direction).getNextStartedActivity().getComponent().getClassName());
		direction.onGoToSystemBluetoothCicked(null);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(direction).getNextStartedActivity().getAction());
	}

	@Test
	public void systemPairingGuideTitlesItsWatchAndPages() {
		// The intentFrom extra selects which watch the guide is titled for.
		Intent fromXpro = new Intent(RuntimeEnvironment.getApplication(), DirectionForAndroidSystemPairingActivity.class)
				.putExtra("intentFrom", "GoWatchXPRO");
		DirectionForAndroidSystemPairingActivity guide = Robolectric.buildActivity(
				DirectionForAndroidSystemPairingActivity.class, fromXpro).setup().get();
		assertEquals(guide.getString(R.string.STRING_M3_1_XPRO),
				((TextView) guide.findViewById(R.id.tv_direction_systempair_title)).getText().toString());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.pager_directionforandroidsystempairing);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.ll_directionforandroidsystempairing_pager_num);
		assertEquals(3, dots.getChildCount());
		// Jumps straight to the last of the three pages.
		pager.setCurrentItem(2);
		assertEquals(2, selectedDot(dots));

		guide.onMailUsCicked(null);
		assertEquals(CustomServiceActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		guide.onGoToSystemBluetoothCicked(null);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
	}
}
