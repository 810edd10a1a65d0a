/*
 * Checks that the help menu's buttons open the guide, customer service and about screens. It also
 * checks that the app-detection button shows a progress dialog first, then a list of the matching
 * installed apps. Buttons are found by position inside the layout's nesting, so they depend on
 * that layout.
 */
package com.melridor.run.second.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melridor.run.second.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void buttonsOpenDirectionsServiceAppDetectionAndAbout() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Installs one package in the shadow package manager; the detection list is then expected
		// to show exactly one row.
		PackageInfo killer = new PackageInfo();
		killer.packageName = "com.cleanmaster.mguard";
		shadowOf(help.getPackageManager()).installPackage(killer);
		// The buttons sit two levels below the first child of fl_menu_content; children 1 to 4 are
		// the guide, service, detection and about buttons.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) help.findViewById(R.id.fl_menu_content)).getChildAt(0);
		buttons = (ViewGroup) ((ViewGroup) buttons.getChildAt(0)).getChildAt(0);

		buttons.getChildAt(1).performClick();
		assertEquals(DirectionActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		buttons.getChildAt(2).performClick();
		assertEquals(CustomServiceActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		buttons.getChildAt(4).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

		buttons.getChildAt(3).performClick();
		// Detection first shows a ProgressDialog, so the main looper is idled until the latest
		// dialog is something else, or until 5 seconds have passed.
		long end = System.currentTimeMillis() + 5000;
		while (ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idle();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Fails if the progress dialog was still showing when the time ran out.
		assertFalse(list instanceof ProgressDialog);
		assertEquals(1, ((ListView) list.findViewById(R.id.lv_app_item)).getAdapter().getCount());
	}
}
