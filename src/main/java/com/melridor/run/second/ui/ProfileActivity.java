/*
 * Shows the signed-in user's profile for editing and saves it back through the cloud. onCreate
 * picks the menu or plain layout, wires the gender and unit groups, fills the screen from a cloud
 * JSON extra when one is passed, and starts a sync behind a loading dialog. loadProfile merges
 * account values and a cloud reply into a MemberProfile and stores it in RunUtils.userSettings,
 * which the height, weight and birthday pickers read their starting values from. onSaveClicked
 * copies the typed name in, builds profileRecord, sets profileSaved and syncs again.
 * onSaveFinished uses profileSaved to choose between redrawing the local values and showing the
 * failure message.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.data.WeightEntry;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen: name, photo, birthday, gender, height, weight and unit. The profile is read from
 * the cloud (or handed over by the splash screen), edited through the picker dialogs, and saved
 * to the cloud by ProfileCallback and ProfileHandler, which end on the activities home.
 */
public class ProfileActivity extends MenuActivity {

	/**
	 * Request code for the gallery pick; onActivityResult ignores results carrying any other code.
	 */
	private static final int REQUEST_PICK_PHOTO = 7001;

	/**
	 * Shown before each cloud sync and dismissed in onSaveFinished.
	 */
	ProgressDialogHelper loadingHelper = new ProgressDialogHelper(this);
	Handler uiHandler = new ProfileHandler(this);
	/**
	 * True when the launching intent does not carry the login marker; it selects the layout that
	 * sits inside the side menu.
	 */
	boolean isFromMenu;
	/**
	 * Set by onSaveClicked before its sync; onSaveFinished reads it to tell a failed save apart
	 * from an unfinished first load.
	 */
	boolean profileSaved = false;
	boolean profileUpdated = false;
	/**
	 * File path of the picture chosen in the gallery; stays empty until a pick returns a path.
	 */
	String selectedImagePath = "";
	/**
	 * Built on each save from the current weight, with member id 1.
	 */
	WeightEntry profileRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Login and splash pass intent_key_login; the side menu passes nothing.
		isFromMenu = !getString(R.string.intent_key_login).equals(
				getIntent().getStringExtra(getString(R.string.intent_key_from)));
		// The menu variant places the layout inside the side menu frame, using an empty
		// LinearLayout as the extra view.
		if (isFromMenu)
			setMenuContent(R.layout.activity_profile, new LinearLayout(this), MenuPage.Profile);
		else
			setContentView(R.layout.activity_profile);

		((RadioGroup) findViewById(R.id.rg_profile_sex)).setOnCheckedChangeListener(new GenderCheckListener(this));
		((RadioGroup) findViewById(R.id.rg_profile_unit)).setOnCheckedChangeListener(new ProfileUnitChangeListener(this));

		// JSON text of the profile reply; when it is absent nothing is drawn until the sync
		// responds.
		String cloudProfile = getIntent().getStringExtra("profile_from_cloud");
		if (cloudProfile != null) {
			try {
				// Unparsable JSON falls back to loadProfile(null, null), so the screen still shows
				// the stored key plus account values.
				loadProfile(null, new JSONObject(cloudProfile));
			} catch (JSONException e) {
				loadProfile(null, null);
			}
		}
		// Also with the splash's profile: the splash's login cleared the stored watches, which
		// ProfileCallback fetches again (family devices, then the profile) when not from the menu.
		loadingHelper.showDialog(false);
		RunUtils.startCloudSync(this, new ProfileCallback(this));
	}

	/**
	 * Fills profile (a new one when null) from the cloud profile reply, makes it the current
	 * user settings and shows it.
	 */
	final void loadProfile(MemberProfile profile, JSONObject cloud) {
		if (profile == null) {
			profile = new MemberProfile();
			// One profile row is kept: a stored one is overwritten.
			ArrayList<MemberProfile> stored = RunUtils.deviceManager.getMemberProfiles();
			// Only the first stored row's key is reused; with no stored rows the new profile keeps
			// its default key.
			if (!stored.isEmpty())
				profile.setPrimaryKey(stored.get(0).getPrimaryKey());
		}
		AccountManager2 account = new AccountManager2();
		// The gid is kept as text; an empty or null value leaves the profile's gid unchanged, and
		// a non-empty value must be decimal digits for Integer.valueOf.
		String gid = RunUtils.getAccountGid(this);
		if (gid != null && gid.length() != 0)
			profile.setGid(Integer.valueOf(gid));
		// Username and photo URL always come from the account, while the account's full name only
		// fills an empty name.
		profile.setUsername(account.getUsername(this));
		profile.setShowPhotoUri(account.getPhotoUrl(this));
		if (profile.getFullname().length() == 0)
			profile.setFullname(account.getFullname(this));
		// Cloud values override local ones field by field; a missing object or key leaves that
		// field as it was.
		if (cloud != null) {
			JSONObject goose = cloud.optJSONObject("goose");
			if (goose != null && goose.optString("fullname").length() != 0)
				profile.setFullname(goose.optString("fullname"));
			JSONObject member = cloud.optJSONObject("runMemberProfile");
			if (member != null) {
				if (member.optString("gender").length() != 0)
					profile.setGender(member.optString("gender"));
				// optDouble returns the fallback when the key is missing or not a number, so a
				// reply without "height" keeps the current height, e.g. 170.0 stays 170.0.
				profile.setHeight((float) member.optDouble("height", profile.getHeight()));
				profile.setWeight((float) member.optDouble("weight", profile.getWeight()));
				// The cloud birthday is "yyyy-MM-dd"; a missing key gives an empty string, whose
				// ParseException is swallowed so the old birthday stays.
				try {
					profile.setBirthday(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
							.parse(member.optString("birthday")));
				} catch (ParseException e) {
				}
			}
			JSONObject settings = cloud.optJSONObject("runProfileSettings");
			if (settings != null)
				profile.setUnitSetting("IMPERIAL".equalsIgnoreCase(settings.optString("unit")) ? 1 : 0);
		}
		// From here the pickers and the save flow work on this object.
		RunUtils.userSettings = profile;

		((EditText) findViewById(R.id.tv_profile_username)).setText(profile.getFullname());
		((TextView) findViewById(R.id.tv_profile_birthday)).setText(
				new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(profile.getBirthday()));
		// Gender is matched without case; any other value leaves the radio group's current choice.
		if (profile.getGender().equalsIgnoreCase("female"))
			((RadioGroup) findViewById(R.id.rg_profile_sex)).check(R.id.rb_profile_sex_female);
		else if (profile.getGender().equalsIgnoreCase("male"))
			((RadioGroup) findViewById(R.id.rg_profile_sex)).check(R.id.rb_profile_sex_male);
		// The unit listener also writes the height and weight labels in that unit.
		RadioGroup unitGroup = (RadioGroup) findViewById(R.id.rg_profile_unit);
		int unitId = profile.getUnitSetting() == 0 ? R.id.rb_profile_unit_metric : R.id.rb_profile_unit_imperial;
		unitGroup.check(unitId);
		// RadioGroup.check does not fire the listener when that id is already checked, so it is
		// called directly to refresh the labels after a reload.
		new ProfileUnitChangeListener(this).onCheckedChanged(unitGroup, unitId);

		// The photo is fetched on a separate thread, and only when the account has a photo URL.
		if (profile.getShowPhotoUri().length() != 0)
			new Thread(new IconDownloadTask(this)).start();
	}

	/**
	 * Ends a save or load that the cloud did not complete: the screen stays with the local values
	 * for editing, and a failed save says so.
	 */
	final void onSaveFinished() {
		loadingHelper.dismiss();
		// profileSaved false means the first load did not finish, so the screen is redrawn from
		// the local settings with no cloud data.
		if (!profileSaved)
			loadProfile(RunUtils.userSettings, null);
		else if (!isFinishing())
			new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_4_MSG09).show();
	}

	/**
	 * Strict yyyy/MM/dd: non-lenient parsing rejects a February 30 instead of rolling into March,
	 * and any day after now returns false.
	 */
	static boolean isValidBirthday(Context context, String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		format.setLenient(false);
		try {
			return !format.parse(date).after(new Date());
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * The start value is clamped into range, e.g. a height of 260 in a 50..250 picker shows 250.
	 */
	private static void setPicker(View layout, int id, int min, int max, int value) {
		NumberPicker picker = (NumberPicker) layout.findViewById(id);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(Math.max(min, Math.min(max, value)));
	}

	/**
	 * Skipped while finishing, since a dialog cannot attach to a closing window; Cancel just
	 * closes it.
	 */
	private void showPicker(LinearLayout layout, DialogInterface.OnClickListener listener) {
		if (!isFinishing())
			new AlertDialog.Builder(this).setView(layout)
					.setPositiveButton(R.string.STRING_BUTTON_OK, listener)
					.setNegativeButton(android.R.string.cancel, null).show();
	}

	public void onBirthdayClicked(View v) {
		Calendar birthday = Calendar.getInstance();
		birthday.setTime(RunUtils.userSettings.getBirthday());
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_profile_birthday, null);
		// Years run from 1900 to the current year; the month is shown 1-based because
		// Calendar.MONTH counts from 0, and the day range is 1..31 whatever the month.
		setPicker(layout, R.id.np_birthday_year, 1900, Calendar.getInstance().get(Calendar.YEAR),
				birthday.get(Calendar.YEAR));
		setPicker(layout, R.id.np_birthday_month, 1, 12, birthday.get(Calendar.MONTH) + 1);
		setPicker(layout, R.id.np_birthday_day, 1, 31, birthday.get(Calendar.DAY_OF_MONTH));
		showPicker(layout, new ProfileBirthdayDialogListener(this, layout));
	}

	public void onHeightClicked(View v) {
		float height = RunUtils.userSettings.getHeight();
		LinearLayout layout;
		if (RunUtils.userSettings.getUnitSetting() == 0) {
			layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_profile_height_metric, null);
			setPicker(layout, R.id.np_height_integer_metric, 50, 250, (int) height);
			// The tenths digit comes from rounding tenths, e.g. 172.46 gives round(1724.6) = 1725,
			// 1725 % 10 = 5, so the pickers show 172 and 5.
			setPicker(layout, R.id.np_height_decimal_place_metric, 0, 9, Math.round(height * 10) % 10);
			showPicker(layout, new ProfileHeightMetricDialogListener(this, layout));
		} else {
			// The converted height is used as whole inches and split into feet and inches, e.g. 70
			// gives 70 / 12 = 5 ft and 70 % 12 = 10 in.
			int inches = Math.round(RunUtils.toImperial(height, RunUtils.MeasureType.height));
			layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_profile_height_imperial, null);
			setPicker(layout, R.id.np_height_ft_imperial, 1, 8, inches / 12);
			setPicker(layout, R.id.np_height_inch_imperial, 0, 11, inches % 12);
			showPicker(layout, new ProfileHeightImperialDialogListener(this, layout));
		}
	}

	public void onWeightClicked(View v) {
		float weight = RunUtils.userSettings.getWeight();
		LinearLayout layout;
		if (RunUtils.userSettings.getUnitSetting() == 0) {
			layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_profile_weight_metric, null);
			setPicker(layout, R.id.np_weight_integer_metric, 20, 250, (int) weight);
			setPicker(layout, R.id.np_weight_decimal_place_metric, 0, 9, Math.round(weight * 10) % 10);
			showPicker(layout, new ProfileWeightMetricDialogListener(this, layout));
		} else {
			// Imperial weight is whole pounds from 40 to 550, with no tenths picker.
			layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_profile_weight_imperial, null);
			setPicker(layout, R.id.np_weight_integer_imperial, 40, 550,
					Math.round(RunUtils.toImperial(weight, RunUtils.MeasureType.weight)));
			showPicker(layout, new WeightPickerListener(this, layout));
		}
	}

	public void onPhotoClicked(View v) {
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
				REQUEST_PICK_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other requests, cancelled picks and results without a content URI.
		if (requestCode != REQUEST_PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		// Resolves the content URI to a file path through the DATA column; a missing row or null
		// path leaves the current photo.
		Cursor cursor = getContentResolver().query(data.getData(), new String[] { MediaStore.Images.Media.DATA },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				selectedImagePath = cursor.getString(0);
				((ImageView) findViewById(R.id.profile_photo_preset)).setImageURI(Uri.parse(selectedImagePath));
			}
			// Closed whether or not a path was read.
			cursor.close();
		}
	}

	/**
	 * Saves through the cloud: ProfileCallback logs in and uploads today's weight (profileRecord),
	 * then ProfileHandler uploads the profile and the photo and stores them locally.
	 */
	public void onSaveClicked(View v) {
		// The name field is read only here, so a typed name is kept only when Save is pressed.
		RunUtils.userSettings.setFullname(((EditText) findViewById(R.id.tv_profile_username)).getText().toString());
		profileRecord = new WeightEntry();
		profileRecord.setMemberId(1);
		profileRecord.setWeight(RunUtils.userSettings.getWeight());
		// Marks this as a save, so onSaveFinished shows the failure message instead of redrawing.
		profileSaved = true;
		loadingHelper.showDialog(false);
		RunUtils.startCloudSync(this, new ProfileCallback(this));
	}
}
