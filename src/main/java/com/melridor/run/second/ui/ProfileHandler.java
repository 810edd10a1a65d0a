/*
 * Receives cloud replies for ProfileActivity on the thread whose Looper was current when the
 * handler was created. Replies are keyed by msg.arg1 (10002, 10003 or any other value) and by
 * msg.what as the reply code. The replies form a chain: 20015 stores eligible devices and then
 * calls leaveGroup, and 20025 builds the profile JSON and calls saveGroupData. 20013 uploads a
 * scaled copy of the picked photo, and 20012 saves locally and moves on to the activities menu.
 * The handler reads and writes shared state in RunUtils.userSettings, RunUtils.deviceManager,
 * GlobalState.userInfo and the activity's fields.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.melridor.run.second.R;
import com.melridor.run.second.customized.ImageUtility;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.velrenia.io.GetFolder;
import tw.com.velrenia.io.GetFreeSpace;

/* 設定檔事件回呼與處理類別，負責處理雲端回呼訊息 */
class ProfileHandler extends Handler {

	private final ProfileActivity activity;

	ProfileHandler(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {

		// Under arg1 10002, codes 20015 and 20011 show an alert, 20025 resends the profile, and
		// every other code ends the save.
		if (msg.arg1 == 10002) {

			// Outside the menu flow, cancelling the alert exits the whole process through
			// ExitOnCancelListener.
			if (msg.what == 20015
					|| msg.what == 20011) {

				// Loading is dismissed before the finishing check, so the indicator closes even
				// when no alert follows.
				this.activity.loadingHelper.dismiss();

				// Activity正在結束，不繼續處理回呼資訊
				if (this.activity.isFinishing()) {
					return;
				}

				// 在離開群組時出現錯誤
				if (this.activity.isFromMenu) {
					// Activity正在結束，不繼續處理回呼資訊
					if (this.activity.isFinishing()) {
						return;
					}

					// 顯示告示資訊
					new AlertDialog.Builder(this.activity)
							.setMessage(R.string.STRING_M0_4_MSG09)
							.show();

					// 一般登入之錯誤處理
				} else {
					// Activity正在結束，不繼續處理回呼資訊
					if (this.activity.isFinishing()) {
						return;
					}

					// 如果USER登入或接收資訊有問題
					new AlertDialog.Builder(this.activity)
							.setMessage(R.string.STRING_M0_2_MSG12)
							.setOnCancelListener(new ExitOnCancelListener(this))
							.show();
				}

			} else if (msg.what == 20025) {
				// This builds the same profile JSON as the 20025 case in the last branch, but
				// without first saving the weight record locally.
				try {
					// 建構要上傳的設定檔資料
					JSONObject mainData = new JSONObject();
					// gid is written both at the top level and inside runProfileSettings.
					mainData.put("gid",
							RunUtils.getAccountGid(this.activity));
					// The birthday is written as a four-digit year, month and day joined by
					// dashes.
					mainData.put("birthday", new SimpleDateFormat(
							"yyyy-MM-dd", Locale.getDefault())
							.format(RunUtils.userSettings
									.getBirthday()));
					mainData.put("gender",
							RunUtils.userSettings.getGender());
					// The text of the username field is used both as goose.fullname and as
					// runMemberProfile.name.
					JSONObject goose = new JSONObject();
					goose.put("fullname",
							((EditText) this.activity
									.findViewById(R.id.tv_profile_username))
									.getText().toString());
					mainData.put("goose", goose);
					JSONObject runSetting = new JSONObject();
					runSetting.put("gid",
							RunUtils.getAccountGid(this.activity));
					// A unit setting of 0 maps to METRIC; any other value maps to IMPERIAL.
					runSetting.put(
							"unit",
							(RunUtils.userSettings.getUnitSetting() == 0) ? "METRIC"
									: "IMPERIAL");
					mainData.put("runProfileSettings", runSetting);
					JSONObject runProfile = new JSONObject();
					runProfile.put(
							"name",
							((EditText) this.activity
									.findViewById(R.id.tv_profile_username))
									.getText().toString());
					runProfile
							.put("birthday", new SimpleDateFormat(
									"yyyy-MM-dd", Locale.getDefault())
									.format(RunUtils.userSettings
											.getBirthday()));
					// The "%.2f" format uses Locale.US, so the decimal separator is always a
					// dot.
					runProfile.put("weight", String.format(Locale.US, "%.2f",
							RunUtils.userSettings.getWeight()));
					// Height uses the same two-decimal US format. Example: 172.456 becomes
					// "172.46".
					runProfile.put("height", String.format(Locale.US, "%.2f",
							RunUtils.userSettings.getHeight()));
					runProfile.put("gender",
							RunUtils.userSettings.getGender());
					mainData.put("runMemberProfile", runProfile);

					GlobalState.userInfo.saveGroupData(
							RunUtils.getAccountGid(this.activity),
							mainData);
				} catch (Exception e) {
					// Any exception while building or sending, such as a JSONException, ends the
					// save instead of propagating out of the handler.
					this.activity.onSaveFinished();
				}

			} else {
				this.activity.onSaveFinished();
			}

		} else if (msg.arg1 == 10003) {
			// Under arg1 10003, only 20011 is handled, by loading the profile with the current
			// settings object; every other code ends the save.
			if (msg.what == 20011) {
				this.activity.loadingHelper.dismiss();

				// 取得雲端回呼資料
				JSONObject devData = (JSONObject) msg.obj;
				this.activity.loadProfile(RunUtils.userSettings, devData);
			} else {
				this.activity.onSaveFinished();
			}

			// 接收資料(應用程式內雲端相關動作回呼資訊)
		} else {
			// Codes not listed in this switch are ignored and do not end the save.
			switch (msg.what) {
				case 20011:
					this.activity.loadingHelper.dismiss();

					// 取得雲端回呼資料
					JSONObject devData = (JSONObject) msg.obj;
					// Unlike the 10003 path, this passes null instead of the settings object.
					this.activity.loadProfile(null, devData);
					break;

				case 20012:
					// selectedImagePath must be non-null here; only an empty path skips the step.
					// The scaled copy overwrites userProfileIcon.png, the same file that
					// IconDisplayRunnable shows.
					if (this.activity.selectedImagePath.length() != 0) {
						// Compression destination file path
						String compressedDstPath = GetFreeSpace
								.getPath_with_EnoughSpace(0, this.activity)
								+ File.separator
								+ "icon";

						// Create folder if none
						File compressedDstFolder = new File(compressedDstPath);
						if (!compressedDstFolder.exists()) {
							compressedDstFolder.mkdirs();
						}

						// Compress image
						ImageUtility.compressScaledFile(
								this.activity,
								this.activity.selectedImagePath,
								compressedDstPath
										+ File.separator
										+ "userProfileIcon.png",
								210,
								210);
					}

					// Setup user setting
					RunUtils.userSettings
							.setFullname(((EditText) this.activity
									.findViewById(R.id.tv_profile_username))
									.getText().toString());

					// The name is copied into the settings before saveMemberProfile, so the saved
					// profile carries the edited name.
					RunUtils.deviceManager
							.saveMemberProfile(RunUtils.userSettings);

					this.activity.loadingHelper.dismiss();

					// profileUpdated is set before the menu handler is called with a null view.
					this.activity.profileUpdated = true;
					this.activity.onMenuItemActivitiesClicked(null);
					break;

				// With no picked photo, this does the same local save and navigation as 20012 and
				// stops. Otherwise it only uploads the photo.
				case 20013:
					// 如果目前沒有選定相片路徑
					if (this.activity.selectedImagePath == null
							|| this.activity.selectedImagePath.length() == 0) {
						// Setup user setting
						RunUtils.userSettings
								.setFullname(((EditText) this.activity
										.findViewById(R.id.tv_profile_username))
										.getText().toString());

						RunUtils.deviceManager
								.saveMemberProfile(RunUtils.userSettings);

						this.activity.loadingHelper.dismiss();

						this.activity.profileUpdated = true;

						this.activity.onMenuItemActivitiesClicked(null);
						break;
					}

					// 把選定相片路徑下的圖片縮圖為210X210坐標並儲存
					// 找到對應的資料夾，如果沒有使用getPath_with_EnoughSpace方法中所訂定的紀錄空間預設值(bytes)來找尋人能用的空間
					String savedImgPath = GetFreeSpace
							.getPath_with_EnoughSpace(0, this.activity)
							+ File.separator
							+ "icon";

					// 建立資料夾
					File savedImgFolder = new File(savedImgPath);
					if (!savedImgFolder.exists()) {
						savedImgFolder.mkdirs();
					}

					// The upload copy is written to its own file, so the displayed icon file is
					// not replaced in this case.
					ImageUtility.compressScaledFile(
							this.activity,
							this.activity.selectedImagePath,
							savedImgPath
									+ File.separator
									+ "userProfileIconForUpload.png",
							210,
							210);

					// 呼叫GetFolder找尋儲存的圖檔，找不到時使用原始檔案
					savedImgPath = GetFolder.getFullPath("icon",
							"userProfileIconForUpload.png", this.activity);
					if (savedImgPath == null) {
						GlobalState.userInfo.uploadFile(
								RunUtils.getAccountGid(this.activity),
								this.activity.selectedImagePath);
					} else {
						// The lookup result is treated as the folder, so the file name is appended
						// to form the file path.
						savedImgPath = savedImgPath
								+ File.separator
								+ "userProfileIconForUpload.png";
						GlobalState.userInfo.uploadFile(
								RunUtils.getAccountGid(this.activity),
								savedImgPath);
					}
					break;

				// 如果USER更新資料至雲端
				case 20025:
					// Unlike the 10002 path, the weight record is saved locally first. If that
					// throws, the JSON is never built and the save ends.
					try {
						// 儲存設定檔資料
						RunUtils.deviceManager
								.saveWeightRecord(this.activity.profileRecord);

						// 建構要上傳的設定檔資料
						JSONObject mainData = new JSONObject();
						mainData.put("gid",
								RunUtils.getAccountGid(this.activity));
						mainData.put("birthday", new SimpleDateFormat(
								"yyyy-MM-dd", Locale.getDefault())
								.format(RunUtils.userSettings
										.getBirthday()));
						mainData.put("gender",
								RunUtils.userSettings.getGender());
						JSONObject goose = new JSONObject();
						goose.put("fullname",
								((EditText) this.activity
										.findViewById(R.id.tv_profile_username))
										.getText().toString());
						mainData.put("goose", goose);
						JSONObject runSetting = new JSONObject();
						runSetting.put("gid",
								RunUtils.getAccountGid(this.activity));
						runSetting.put(
								"unit",
								(RunUtils.userSettings.getUnitSetting() == 0) ? "METRIC"
										: "IMPERIAL");
						mainData.put("runProfileSettings", runSetting);
						JSONObject runProfile = new JSONObject();
						runProfile.put(
								"name",
								((EditText) this.activity
										.findViewById(R.id.tv_profile_username))
										.getText().toString());
						runProfile
								.put("birthday", new SimpleDateFormat(
										"yyyy-MM-dd", Locale.getDefault())
										.format(RunUtils.userSettings
												.getBirthday()));
						runProfile.put("weight", String.format(Locale.US, "%.2f",
								RunUtils.userSettings.getWeight()));
						runProfile.put("height", String.format(Locale.US, "%.2f",
								RunUtils.userSettings.getHeight()));
						runProfile.put("gender",
								RunUtils.userSettings.getGender());
						mainData.put("runMemberProfile", runProfile);

						GlobalState.userInfo.saveGroupData(
								RunUtils.getAccountGid(this.activity),
								mainData);
					} catch (Exception e) {
						this.activity.onSaveFinished();
					}

					break;

				case 20015:
					// optJSONArray returns null when "returnData" is missing, which is checked
					// before length() is called.
					JSONArray devDatas = ((JSONObject) msg.obj)
							.optJSONArray("returnData");

					// 如果發現雲端至少存在一台以上裝置，則逐一對應並存入裝置資料表
					if (devDatas != null && devDatas.length() != 0) {
						// Each entry is checked on its own, and product lines are compared
						// ignoring case.
						for (int index = 0; index < devDatas.length(); index++) {
							if (devDatas.optJSONObject(index)
									.optString("productLine")
									.equalsIgnoreCase("GoWatch820i")) {
								// Entries whose macAddress is not an uppercase, colon-separated
								// Bluetooth address are skipped. Example: 00:11:22:aa:bb:cc fails
								// this check.
								if (BluetoothAdapter.checkBluetoothAddress(devDatas
										.optJSONObject(index).optString(
												"macAddress"))) {
									DeviceInfo Masterdevice = new DeviceInfo();
									Masterdevice.setDetails(devDatas
											.optJSONObject(index).optJSONObject(
													"details").toString());
									// gid arrives as a string and is parsed to an int; for
									// example, "42" gives 42.
									Masterdevice.setGid(Integer
											.valueOf(
													devDatas.optJSONObject(
															index).optString(
															"gid")).intValue());
									// Rows built from cloud data are marked as committed, not
									// deleted and not modified.
									Masterdevice.setCommit(true);
									Masterdevice.setDelete(false);
									Masterdevice.setModify(false);
									Masterdevice.setLastSyncTime(RunUtils
											.parseDateTime(devDatas
													.optJSONObject(index)
													.optString("lastSyncTime")));
									Masterdevice.setMacAddress(devDatas
											.optJSONObject(index).optString(
													"macAddress"));
									Masterdevice.setProductLine(devDatas
											.optJSONObject(index).optString(
													"productLine"));
									Masterdevice.setUuid(devDatas
											.optJSONObject(index).optString(
													"uuid"));
									RunUtils.deviceManager.saveDeviceInfo(Masterdevice, devDatas.optJSONObject(
											index).optString(
											"macAddress"));
								}
							} else if (devDatas.optJSONObject(index)
									.optString("productLine")
									.equalsIgnoreCase("GoWatchXPRO")
									|| devDatas.optJSONObject(index)
											.optString("productLine")
											.equalsIgnoreCase("GoWatch110i")
									|| devDatas.optJSONObject(index)
											.optString("productLine")
											.equalsIgnoreCase("GoWatch110iPlus")
									|| devDatas.optJSONObject(index)
											.optString("productLine")
											.equalsIgnoreCase("CareWatch")
									|| devDatas.optJSONObject(index)
											.optString("productLine")
											.equalsIgnoreCase("GoWatch790")) {
								// Five other product lines are stored with exactly the same
								// fields. Entries of any product line not listed are ignored.
								if (BluetoothAdapter.checkBluetoothAddress(devDatas
										.optJSONObject(index).optString(
												"macAddress"))) {
									DeviceInfo Slavedevice = new DeviceInfo();
									Slavedevice.setDetails(devDatas
											.optJSONObject(index).optJSONObject(
													"details").toString());
									Slavedevice.setGid(Integer
											.valueOf(
													devDatas.optJSONObject(
															index).optString(
															"gid")).intValue());
									Slavedevice.setCommit(true);
									Slavedevice.setDelete(false);
									Slavedevice.setModify(false);
									Slavedevice.setLastSyncTime(RunUtils
											.parseDateTime(devDatas
													.optJSONObject(index)
													.optString("lastSyncTime")));
									Slavedevice.setMacAddress(devDatas
											.optJSONObject(index).optString(
													"macAddress"));
									Slavedevice.setProductLine(devDatas
											.optJSONObject(index).optString(
													"productLine"));
									Slavedevice.setUuid(devDatas
											.optJSONObject(index).optString(
													"uuid"));
									RunUtils.deviceManager.saveDeviceInfo(Slavedevice, devDatas.optJSONObject(
											index).optString(
											"macAddress"));
								}
							}
						}

					}
					// leaveGroup runs whether or not any device was stored, including when
					// returnData is missing or empty.
					GlobalState.userInfo.leaveGroup(RunUtils.getAccountGid(this.activity));
					break;
			}
		}
	}

}
