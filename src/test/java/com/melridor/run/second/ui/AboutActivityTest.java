/*
 * Opens AboutActivity with a member profile in RunUtils.userSettings. It checks that the about
 * text shows the version and the account as the username followed by the gid in parentheses. It
 * also checks that tapping the logo stores a setting only on the 22nd tap.
 */
package com.melridor.run.second.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.util.RunUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsVersionAndAccountAndManyTapsStoreTheSwitch() {
		RunUtils.syncLogDisabled = true;
		RunUtils.userSettings = new MemberProfile();
		RunUtils.userSettings.setUsername("runner@example.com");
		RunUtils.userSettings.setGid(1001);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

		String text = ((TextView) about.findViewById(R.id.tv_about)).getText().toString();
		assertTrue(text, text.contains("Version name: 1.0") && text.contains("runner@example.com (1001)"));

		View logo = about.findViewById(R.id.img_about);
		// After 21 taps the EngineerMode preferences still lack the key.
		for (int i = 0; i < 21; i++)
			logo.performClick();
		assertFalse(about.getSharedPreferences("EngineerMode", Context.MODE_PRIVATE).contains("enableSkipMarkActivity"));
		logo.performClick();
		// The getBoolean default is true, so reading false shows that the 22nd tap wrote false.
		// The same tap makes the disable-mark image visible.
		assertFalse(about.getSharedPreferences("EngineerMode", Context.MODE_PRIVATE).getBoolean("enableSkipMarkActivity", true));
		assertEquals(View.VISIBLE, about.findViewById(R.id.img_disable_mark).getVisibility());
	}
}
