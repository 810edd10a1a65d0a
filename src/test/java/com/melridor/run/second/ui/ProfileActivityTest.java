/*
 * Robolectric tests for ProfileActivity when it is opened from SplashActivity after a cloud
 * profile message, from login, and from the menu, all against a local CloudServer with a
 * registered account. loggedIn clears GlobalState and RunUtils.userSettings, writes the
 * CurrentAccount prefs that a login leaves, and opens a fresh HealthDataDao. A second session from
 * otherPhone writes and reads the cloud profile over HTTP, so tests can seed what the screen
 * downloads and check what it uploads. Pickers in the screen's dialogs are set with pick and read
 * with pickerValue.
 */
package com.melridor.run.second.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;
import com.melridor.standin.cloud.CloudServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	/**
	 * Base of the run-app cloud paths that the tests build.
	 */
	private static final String RUN = "http://run.appvendor.example/";
	private final Context app = RuntimeEnvironment.getApplication();
	private final CloudServer server = new CloudServer();

	/** The account on the stand-in cloud, and the state a login leaves: the account in prefs, the local store open. */
	@Before
	public void loggedIn() throws Exception {
		server.start();
		Screens.registerOnCloud("runner@example.com", "secret123");
		// Cleared so that no session or profile from an earlier test remains in the statics.
		GlobalState.accountName = null;
		GlobalState.sessionInfo = null;
		GlobalState.userInfo = null;
		RunUtils.userSettings = null;
		app.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE).edit()
				.putBoolean("isMelriDorAccount", true).putString("gid", "1001")
				.putString("username", "runner@example.com").putString("password", "secret123")
				.putString("AuthToken", "session=abc").commit();
		RunUtils.deviceManager = new HealthDataDao(app);
		RunUtils.deviceManager.open();
	}

	@After
	public void closeStore() throws InterruptedException {
		Screens.appThreadsDone();
		// App threads finish before the store closes and the server stops, so none of them uses
		// either after that.
		RunUtils.deviceManager.close2();
		server.stop();
	}

	/** A request to the stand-in cloud from another phone of the account; returns the reply's body. */
	private static String cloud(String method, String url, String cookie, String body) throws Exception {
		// A reply with Set-Cookie returns only its first name=value pair, so "session=x; Path=/"
		// becomes "session=x". Any other reply returns its body.
		HttpURLConnection c = CloudSeed.call(method, url, cookie, body);
		String setCookie = c.getHeaderField("Set-Cookie");
		return setCookie != null ? setCookie.replaceAll(";.*", "") : CloudSeed.read(c);
	}

	/** Signs in to the stand-in cloud as the account's other phone; returns its session cookie. */
	private static String otherPhone() throws Exception {
		return cloud("POST", "https://accounts.appvendor.example/v20160311/aaa/login", null,
				"{\"username\":\"runner@example.com\",\"password\":\"secret123\"}");
	}

	private static JSONObject cloudProfile() throws Exception {
		// Logs in afresh for each read, so the profile is read as the cloud holds it.
		return new JSONObject(cloud("GET", RUN + "v20141216/runApp/profile/1001", otherPhone(), null));
	}

	/**
	 * Opens the profile the way the splash does once the cloud profile (20011) has arrived, and waits while the
	 * screen fetches the account's watches and its profile again.
	 */
	private ProfileActivity openFromSplash(String unit) throws Exception {
		// Seeds the profile with the chosen unit, 60 kg, 165.1 cm and a female gender.
		cloud("PUT", RUN + "v20141216/runApp/profile/1001", otherPhone(), "{\"goose\":{\"fullname\":\"Amy Runner\"},"
				+ "\"runProfileSettings\":{\"gid\":\"1001\",\"unit\":\"" + unit + "\"},"
				+ "\"runMemberProfile\":{\"name\":\"Amy Runner\",\"birthday\":\"1990-03-07\","
				+ "\"weight\":\"60.00\",\"height\":\"165.10\",\"gender\":\"female\"}}");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
		// Hands the splash's handler message 20011 directly, with arg1 10001 and the profile JSON
		// as obj.
		splash.uiHandler.handleMessage(Message.obtain(null, 20011, 10001, 0, cloudProfile()));
		Intent intent = shadowOf(splash).getNextStartedActivity();
		// The splash has started the profile screen and is finishing.
		assertTrue(splash.isFinishing());
		return Screens.openProfile(intent);
	}

	private static String text(ProfileActivity profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	/** Sets the pickers of the dialog that the clicked field opened and presses OK. */
	private static void pick(ProfileActivity profile, int field, int[] pickers, int... values) {
		profile.findViewById(field).performClick();
		// The most recent alert dialog is the one that the click just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < pickers.length; i++)
			((NumberPicker) dialog.findViewById(pickers[i])).setValue(values[i]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the OK button posted before the caller checks the screen.
		ShadowLooper.idleMainLooper();
	}

	private static int pickerValue(ProfileActivity profile, int field, int picker) {
		profile.findViewById(field).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int value = ((NumberPicker) dialog.findViewById(picker)).getValue();
		// Dismissed without pressing OK, so reading a value changes nothing.
		dialog.dismiss();
		return value;
	}

	/** Idles the main looper while the app's cloud threads work, until the condition holds. */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		CloudSeed.idleUntil(condition);
		// Asserts again, so a wait that ends without the condition fails here.
		assertTrue(condition.getAsBoolean());
	}

	/** Picks a photo in the gallery that onPhotoClicked opens. */
	private void pickPhoto(ProfileActivity profile) throws Exception {
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "portrait.png");
		// MediaStore gives a URI, and its DATA column gives the file path where the PNG is
		// written.
		Uri uri = profile.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		Cursor row = profile.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		File photo = new File(row.getString(0));
		row.close();
		// The parent folder may not exist yet.
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 420 × 630 image; the uploaded thumbnail is later expected to be 140 × 210, a third
			// of each side.
			Bitmap.createBitmap(420, 630, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		profile.onPhotoClicked(null);
		// Returns the photo's URI as the gallery's result.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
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
		// 165.1 cm = 65.0 in, which is 5 ft 5 in; 60 kg shows as 132.0 lb.
		assertEquals("5 ft 5 in", text(profile, R.id.tv_profile_height));
		assertEquals("132.0 lb", text(profile, R.id.tv_profile_weight));
		assertEquals(1001, RunUtils.userSettings.getGid());
		assertEquals("runner@example.com", RunUtils.userSettings.getUsername());
	}

	@Test
	public void badBirthdayIsRefused() throws Exception {
		ProfileActivity profile = openFromSplash("METRIC");
		int[] pickers = { R.id.np_birthday_year, R.id.np_birthday_month, R.id.np_birthday_day };

		// February 31 does not exist, so a toast shows and the birthday keeps its old value.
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
		// 5 ft 10 in = 70 in × 2.54 = 177.8 cm, and 154 lb ≈ 69.85 kg; the store holds metric
		// values whichever unit is shown.
		assertEquals(177.8f, RunUtils.userSettings.getHeight(), 0.01f);
		assertEquals(69.85f, RunUtils.userSettings.getWeight(), 0.01f);
		assertEquals("5 ft 10 in", text(profile, R.id.tv_profile_height));
		assertEquals("154.0 lb", text(profile, R.id.tv_profile_weight));

		profile.findViewById(R.id.rb_profile_unit_metric).performClick();
		// 0 means metric here; 1, checked later, means imperial.
		assertEquals(0, RunUtils.userSettings.getUnitSetting());
		assertEquals("177.8 cm", text(profile, R.id.tv_profile_height));
		assertEquals("69.9 kg", text(profile, R.id.tv_profile_weight));
		profile.findViewById(R.id.rb_profile_unit_imperial).performClick();
		// The imperial pickers reopen at the values stored through metric.
		assertEquals(10, pickerValue(profile, R.id.tv_profile_height, R.id.np_height_inch_imperial));
		assertEquals(154, pickerValue(profile, R.id.tv_profile_weight, R.id.np_weight_integer_imperial));
	}

	@Test
	public void afterLoginImportsDevicesAndSaveSendsProfileAndPhoto() throws Exception {
		String phone = otherPhone();
		cloud("PUT", RUN + "v20141216/runApp/profile/1001", phone, "{\"goose\":{\"fullname\":\"Amy Runner\"},"
				+ "\"runMemberProfile\":{\"name\":\"Amy Runner\",\"birthday\":\"1990-03-07\",\"weight\":\"60.00\","
				+ "\"height\":\"165.10\",\"gender\":\"female\"}}");
		// Puts one watch on the cloud for the account; opening from login is expected to import it
		// into the store.
		cloud("POST", RUN + "v20140704/fit/1001/members/devices", phone, "{\"inputData\":[{\"gid\":\"1001\",\"memberID\":\"1\","
				+ "\"productLine\":\"GoWatchXPRO\",\"uuid\":\"xpro-1\",\"macAddress\":\"00:11:22:33:44:55\","
				+ "\"details\":{\"firmwareVersion\":\"2.07\"},\"lastSyncTime\":\"2026-01-02 08:00:00\"}]}");
		// Gives the external files folder 100 blocks in total, 100 free and 100 available.
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100, 100, 100);
		Intent fromLogin = new Intent(app, ProfileActivity.class)
				.putExtra(app.getString(R.string.intent_key_from), app.getString(R.string.intent_key_login));
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, fromLogin).setup().get();
		EditText name = (EditText) profile.findViewById(R.id.tv_profile_username);
		// Waits until the downloaded profile has filled the name.
		waitUntil(() -> name.getText().toString().equals("Amy Runner"));
		List<DeviceInfo> watches = RunUtils.deviceManager.getDeviceInfos();
		assertEquals(1, watches.size());
		assertEquals("GoWatchXPRO", watches.get(0).getProductLine());
		assertEquals("00:11:22:33:44:55", watches.get(0).getMacAddress());

		name.setText("Amy R.");
		profile.findViewById(R.id.rb_profile_sex_male).performClick();
		profile.findViewById(R.id.rb_profile_unit_imperial).performClick();
		pick(profile, R.id.tv_profile_height, new int[] { R.id.np_height_ft_imperial, R.id.np_height_inch_imperial }, 5, 10);
		pickPhoto(profile);
		Screens.tap(profile, R.string.STRING_M0_4_NEXT);
		Intent home = Screens.waitForStart(profile);

		assertEquals(MyActivitiesActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(profile.isFinishing());
		JSONObject sent = cloudProfile();
		assertEquals("Amy R.", sent.getJSONObject("goose").getString("fullname"));
		assertEquals("IMPERIAL", sent.getJSONObject("runProfileSettings").getString("unit"));
		JSONObject member = sent.getJSONObject("runMemberProfile");
		assertEquals("male", member.getString("gender"));
		assertEquals("177.80", member.getString("height"));
		// Reads the uploaded avatar's thumbnail back from the resource host; it should be 140 ×
		// 210.
		BufferedImage avatar = ImageIO.read(new URL("http://res.appvendor.example/app/get/res/profiles%252F1001%252Fphoto.thumb.jpg"));
		assertEquals(140, avatar.getWidth());
		assertEquals(210, avatar.getHeight());
		// The saved profile is also in the local store, with the unit at 1 and the new height.
		MemberProfile stored = RunUtils.deviceManager.getMemberProfiles().get(0);
		assertEquals("Amy R.", stored.getFullname());
		assertEquals(1, stored.getUnitSetting());
		assertEquals(177.8f, stored.getHeight(), 0.01f);
	}

	@Test
	public void menuOpensTheProfileAndPhotoFromTheCloudWithTheMenu() throws Exception {
		String phone = otherPhone();
		cloud("PUT", RUN + "v20141216/runApp/profile/1001", phone, "{\"goose\":{\"fullname\":\"Amy Runner\"},"
				+ "\"runProfileSettings\":{\"unit\":\"IMPERIAL\"},\"runMemberProfile\":{\"height\":\"165.10\",\"weight\":\"60.00\"}}");
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// The avatar is a 50 × 40 PNG sent as multipart. ISO-8859-1 maps each byte to one char and
		// back, so the binary data survives the string concatenation.
		ImageIO.write(new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
		HttpURLConnection upload = (HttpURLConnection) new URL("https://accounts.appvendor.example/v20141216/profile/uploadAvatar").openConnection();
		upload.setDoOutput(true);
		upload.setRequestProperty("Cookie", phone);
		upload.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
		upload.getOutputStream().write(("--*****\r\nContent-Disposition: form-data; name=\"file\";filename=\"a.png\"\r\n\r\n"
				+ photo.toString("ISO-8859-1") + "\r\n--*****--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(200, upload.getResponseCode());
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100, 100, 100);
		// No extras, which is how the menu opens the screen.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		EditText name = (EditText) profile.findViewById(R.id.tv_profile_username);
		ImageView shown = (ImageView) profile.findViewById(R.id.profile_photo_preset);
		Drawable preset = shown.getDrawable();
		// Waits for both the name and a photo that replaces the preset drawable.
		waitUntil(() -> name.getText().toString().equals("Amy Runner") && shown.getDrawable() != preset);

		assertTrue(profile.isFromMenu);
		assertNotNull(profile.findViewById(R.id.ll_menu));
		assertEquals("5 ft 5 in", text(profile, R.id.tv_profile_height));
		assertEquals("132.0 lb", text(profile, R.id.tv_profile_weight));
		// The downloaded avatar is saved under icon/userProfileIcon.png at its width of 50.
		assertEquals(50, ImageIO.read(new File(app.getExternalFilesDir(null), "icon/userProfileIcon.png")).getWidth());
	}

	@Test
	public void failedSaveKeepsTheScreenAndSaysSo() throws Exception {
		ProfileActivity profile = openFromSplash("METRIC");
		// From here the server answers with an HTML maintenance page, so saving cannot succeed.
		server.setMaintenancePage("<html><body>Back soon</body></html>");
		((EditText) profile.findViewById(R.id.tv_profile_username)).setText("Amy R.");
		Screens.tap(profile, R.string.STRING_M0_4_NEXT);

		AlertDialog said = (AlertDialog) Screens.waitForDialog(null);
		assertEquals(profile.getString(R.string.STRING_M0_4_MSG09), shadowOf(said).getMessage().toString());
		assertFalse(profile.isFinishing());
		assertNull(shadowOf(profile).getNextStartedActivity());
		assertEquals("Amy R.", ((EditText) profile.findViewById(R.id.tv_profile_username)).getText().toString());
		// The failed save leaves no member profile in the local store.
		assertEquals(0, RunUtils.deviceManager.getMemberProfiles().size());
	}
}
