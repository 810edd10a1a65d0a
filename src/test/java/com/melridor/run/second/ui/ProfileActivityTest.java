package com.melridor.run.second.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** The state a login leaves: the account in prefs and the local store open. */
	@Before
	public void loggedIn() {
		GlobalState.accountName = null;
		GlobalState.sessionInfo = null;
		GlobalState.userInfo = null;
		RunUtils.userSettings = null;
		app.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE).edit()
				.putBoolean("isMelriDorAccount", true).putString("gid", "1001")
				.putString("username", "runner@example.com").putString("password", "secret123")
				.putString("fullname", "Amy Runner").putString("AuthToken", "session=abc").commit();
		RunUtils.deviceManager = new HealthDataDao(app);
		RunUtils.deviceManager.open();
	}

	@After
	public void closeStore() {
		RunUtils.deviceManager.close2();
	}

	/** Opens the profile the way the splash does once the cloud profile (20011) has arrived. */
	private ProfileActivity openFromSplash(String unit) throws Exception {
		JSONObject cloud = new JSONObject("{\"gid\":\"1001\",\"goose\":{\"fullname\":\"Amy Runner\"},"
				+ "\"runProfileSettings\":{\"gid\":\"1001\",\"unit\":\"" + unit + "\"},"
				+ "\"runMemberProfile\":{\"name\":\"Amy Runner\",\"birthday\":\"1990-03-07\","
				+ "\"weight\":\"60.00\",\"height\":\"165.10\",\"gender\":\"female\"}}");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
		splash.uiHandler.handleMessage(Message.obtain(null, 20011, 10001, 0, cloud));
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	private static String text(ProfileActivity profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	/** Sets the pickers of the dialog that the clicked field opened and presses OK. */
	private static void pick(ProfileActivity profile, int field, int[] pickers, int... values) {
		profile.findViewById(field).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < pickers.length; i++)
			((NumberPicker) dialog.findViewById(pickers[i])).setValue(values[i]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int pickerValue(ProfileActivity profile, int field, int picker) {
		profile.findViewById(field).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int value = ((NumberPicker) dialog.findViewById(picker)).getValue();
		dialog.dismiss();
		return value;
	}

	@Test
	public void splashOpensTheProfileFromTheCloud() throws Exception {
		ProfileActivity profile = openFromSplash("IMPERIAL");

		assertFalse(profile.isFromMenu);
		assertNull(profile.findViewById(R.id.ll_menu));
		assertEquals("Amy Runner", ((EditText) profile.findViewById(R.id.tv_profile_username)).getText().toString());
		assertEquals("1990/03/07", text(profile, R.id.tv_profile_birthday));
		assertTrue(((RadioButton) profile.findViewById(R.id.rb_profile_sex_female)).isChecked());
		assertTrue(((RadioButton) profile.findViewById(R.id.rb_profile_unit_imperial)).isChecked());
		assertEquals("5 ft 5 in", text(profile, R.id.tv_profile_height));
		assertEquals("132.0 lb", text(profile, R.id.tv_profile_weight));
		assertEquals(1001, RunUtils.userSettings.getGid());
		assertEquals("runner@example.com", RunUtils.userSettings.getUsername());
	}

	@Test
	public void badBirthdayIsRefused() throws Exception {
		ProfileActivity profile = openFromSplash("METRIC");
		int[] pickers = { R.id.np_birthday_year, R.id.np_birthday_month, R.id.np_birthday_day };

		pick(profile, R.id.tv_profile_birthday, pickers, 2001, 2, 31);
		assertEquals(profile.getString(R.string.STRING_M0_4_MSG08), ShadowToast.getTextOfLatestToast());
		assertEquals("1990/03/07", text(profile, R.id.tv_profile_birthday));

		pick(profile, R.id.tv_profile_birthday, pickers, 2001, 2, 28);
		assertEquals("2001/02/28", text(profile, R.id.tv_profile_birthday));
	}

	@Test
	public void imperialHeightAndWeightAreStoredMetricAndShownBack() throws Exception {
		ProfileActivity profile = openFromSplash("METRIC");
		assertEquals("165.1 cm", text(profile, R.id.tv_profile_height));
		profile.findViewById(R.id.rb_profile_unit_imperial).performClick();
		assertEquals("5 ft 5 in", text(profile, R.id.tv_profile_height));

		pick(profile, R.id.tv_profile_height, new int[] { R.id.np_height_ft_imperial, R.id.np_height_inch_imperial }, 5, 10);
		pick(profile, R.id.tv_profile_weight, new int[] { R.id.np_weight_integer_imperial }, 154);
		assertEquals(177.8f, RunUtils.userSettings.getHeight(), 0.01f);
		assertEquals(69.85f, RunUtils.userSettings.getWeight(), 0.01f);
		assertEquals("5 ft 10 in", text(profile, R.id.tv_profile_height));
		assertEquals("154.0 lb", text(profile, R.id.tv_profile_weight));

		profile.findViewById(R.id.rb_profile_unit_metric).performClick();
		assertEquals(0, RunUtils.userSettings.getUnitSetting());
		assertEquals("177.8 cm", text(profile, R.id.tv_profile_height));
		assertEquals("69.9 kg", text(profile, R.id.tv_profile_weight));
		profile.findViewById(R.id.rb_profile_unit_imperial).performClick();
		assertEquals(10, pickerValue(profile, R.id.tv_profile_height, R.id.np_height_inch_imperial));
		assertEquals(154, pickerValue(profile, R.id.tv_profile_weight, R.id.np_weight_integer_imperial));
	}
}
