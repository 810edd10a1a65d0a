/*
 * Edits the mood and note of one day's weight record. onCreate loads that record, or builds one
 * for the day, fills the note box and dims every mood image except the stored one. A mood click
 * moves the highlight and records the mood name. Save copies the note in, shows a non-cancelable
 * busy dialog and starts a cloud sync; showSaveError and onBackClicked both close that dialog.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.melridor.run.second.R;
import com.melridor.run.second.data.WeightEntry;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;

import java.util.Date;

/**
 * Mood and note for the day given by the "SelectDate" extra (milliseconds). The day's weight
 * record carries them; saving uploads it (MoodCloudCallback) and MoodHandler stores it locally.
 */
public class SetMoodActivity extends Activity {

	/** Index i pairs with string_mood[i], as on the daily screen. */
	private static final int[] moodViewIds = { R.id.img_setmood_1, R.id.img_setmood_2,
			R.id.img_setmood_3, R.id.img_setmood_4, R.id.img_setmood_5 };

	Handler handler = new MoodHandler(this);
	/**
	 * The record being edited; onCreate always sets it, and the mood and note are written into it.
	 */
	WeightEntry moodRecord;
	EditText noteInput;
	private String[] moodNames;
	/**
	 * Holds the single busy dialog that save opens and the error and back paths close.
	 */
	private ProgressDialogHelper saveHelper = new ProgressDialogHelper(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setmood);
		moodNames = getResources().getStringArray(R.array.string_mood);

		// Without the extra, the current time is used, so the screen edits today.
		Date date = new Date(getIntent().getLongExtra("SelectDate", new Date().getTime()));
		moodRecord = RunUtils.deviceManager.getWeightRecordOnDate(date);
		// When no record is stored for the day, a new one gets the date, member 1 and the weight
		// from the user's settings.
		if (moodRecord == null) {
			moodRecord = new WeightEntry();
			moodRecord.setRecordTime(date);
			moodRecord.setMemberId(1);
			moodRecord.setWeight(RunUtils.userSettings.getWeight());
		}
		noteInput = (EditText) findViewById(R.id.et_setmood_note);
		noteInput.setText(moodRecord.getComment());
		noteInput.setOnEditorActionListener(new HideKeyboardOnEnterListener(this));
		// The loop is bounded by both arrays so neither overruns. The image whose name matches the
		// stored mood, ignoring case, is opaque and the rest are at 0.4.
		for (int i = 0; i < moodNames.length && i < moodViewIds.length; i++)
			findViewById(moodViewIds[i]).setAlpha(moodRecord.getMood().equalsIgnoreCase(moodNames[i]) ? 1f : 0.4f);
	}

	/**
	 * A view that is not in moodViewIds dims all five images and leaves the mood as it was.
	 */
	public void onMoodItemClicked(View v) {
		for (int i = 0; i < moodViewIds.length; i++) {
			findViewById(moodViewIds[i]).setAlpha(v.getId() == moodViewIds[i] ? 1f : 0.4f);
			if (v.getId() == moodViewIds[i])
				moodRecord.setMood(moodNames[i]);
		}
	}

	/**
	 * The note is copied into the record before the sync starts, so the upload carries it.
	 */
	public void onSaveClicked(View v) {
		moodRecord.setComment(noteInput.getText().toString());
		saveHelper.showDialog(false);
		RunUtils.startCloudSync(this, new MoodCloudCallback(this));
	}

	/**
	 * The alert is skipped when the screen is finishing, so no dialog is opened on a closing
	 * screen.
	 */
	final void showSaveError() {
		saveHelper.dismiss();
		if (!isFinishing())
			new AlertDialog.Builder(this).setMessage(R.string.STRING_M1_1_CONNECTION_TO_SERVER_ERROR).show();
	}

	public void onBackClicked(View v) {
		saveHelper.dismiss();
		finish();
	}
}
