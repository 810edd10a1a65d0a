/*
 * Runs the startup gate shown before login: onCreate reads engineer-mode and crash preferences,
 * and each onResume offers a stored crash report first, or a guide dialog when there is none. Each
 * dialog button is a small inner listener that calls recheck, checkAndProceed or
 * scheduleSplashTimer, so the flow moves forward one dialog at a time. checkAndProceed tests
 * device support and then whether the package com.melridor.run is present, in which case it offers
 * a bundled installer APK. Otherwise it moves on to app detection, which either starts a
 * background list load or schedules the splash timer. scheduleSplashTimer opens the shared
 * RunUtils.deviceManager and sets hasLocalData before the 2000 ms timer task fires, and onDestroy
 * cancels that timer.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.util.RunUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import tw.com.velrenia.io.GetFreeSpace;

public class SplashActivity extends Activity {
	/**
	 * Delay in milliseconds before SplashTimerTask runs once scheduleSplashTimer has been called.
	 */
	private static final long SPLASH_DURATION = 2000;
	AlertDialog alertDialog;
	private Timer timer;
	private final int STATE_INIT = 1;
	/**
	 * Set only after a task is scheduled; onDestroy cancels the timer only when this is true.
	 */
	private boolean timerScheduled = false;
	/**
	 * True when the stored account has a non-empty username (own account) or a non-empty
	 * third-party request body; computed in scheduleSplashTimer.
	 */
	boolean hasLocalData = false;

	private boolean isDeviceSupported() {
		return true;
	}

	SharedPreferences exceptionPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stores the engineer-mode flag in a static on RunUtils; when the key is missing, the
		// default true is used.
		RunUtils.syncLogDisabled = getSharedPreferences("EngineerMode", 0)
												.getBoolean("enableSkipMarkActivity", true );
		
		// Holds the crash text under CrashIssue; onResume reads it, and both crash dialog
		// listeners clear the whole file.
		exceptionPrefs = getSharedPreferences(
				"MelriDorExceptionHandler", 0);

		setContentView(R.layout.activity_splash);
	}
	
	/**
	 * Discards the saved crash text with a synchronous commit, then continues the startup checks.
	 */
	final class ClearPrefsListener implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
			exceptionPrefs.edit()
			.clear()
			.commit();
			recheck();
		}
	}
		
	
	/**
	 * Clears the crash preferences before sending, so the crash dialog is not shown again on the
	 * next resume. It then offers the stored text through a chooser of apps that accept a
	 * plain-text ACTION_SEND. recheck runs right after startActivity, so the startup checks
	 * continue behind the chooser.
	 */
	final class CrashReportShareListener implements DialogInterface.OnClickListener {
		private final String body;
		
		public CrashReportShareListener(final String body){
			this.body = body;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			exceptionPrefs.edit()
			.clear()
			.commit();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "crashlog@mail.example" }); 
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Crash log"); 
			intent.putExtra(android.content.Intent.EXTRA_TEXT, body); 
			startActivity(Intent.createChooser(intent, "Email"));
			recheck();
		}

	}
	
	/**
	 * Goes straight to scheduleSplashTimer, so this path skips the version and app-detection
	 * checks that checkAndProceed runs.
	 */
	final class GuideGotItListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			scheduleSplashTimer();
		}
	}
	
	final class SplashRetryListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			recheck();
		}
				
	}
	
	final class SplashCancelListener implements OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}
	}
	
	/**
	 * Needs RunUtils.deviceManager, which is assigned only in scheduleSplashTimer; wipes all
	 * tables, then leaves for the login screen.
	 */
	final class ClearLocalDataListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			RunUtils.deviceManager.resetAllTables(true);
			goToLogin();
		}
	}
	
	final void recheck() {
		checkAndProceed();
	}

	/**
	 * Runs on every resume, so one of the two dialogs is built each time the activity returns to
	 * the foreground. A non-empty CrashIssue value takes precedence over the guide dialog. Both
	 * dialogs are non-cancelable, so only their buttons move the flow on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		String crashIssue = exceptionPrefs.getString("CrashIssue", "");
		if (crashIssue.length() != 0) {
			if (!isFinishing()) {
				new AlertDialog.Builder(this)
					.setTitle("OOPS")
					.setMessage("Crash log exist, do some action?")
					.setCancelable(false)
					.setNegativeButton("No", new ClearPrefsListener())
					.setPositiveButton("Yes", new CrashReportShareListener(crashIssue))
					.show();
			}
		}else{
			if (!isFinishing()) {
				new AlertDialog.Builder(this)
					.setMessage(R.string.DAILOG_GUIDE_TO_GOFIT_MESSAGE)
					.setCancelable(false)
					.setPositiveButton(
							R.string.DAILOG_GUIDE_TO_GOFIT_BTN_POS,
							new GuideGotItListener())
							.setNeutralButton(R.string.DAILOG_GUIDE_TO_GOFIT_BTN_NEG, new SplashRetryListener())
					.show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling the superclass skips the default back handling, so the
		// back key does not close the splash screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * The gates run in this order: device support, then presence of the com.melridor.run package,
	 * then app detection. No dialog is built once the activity is finishing.
	 */
	private void checkAndProceed() {
		if (!isDeviceSupported()) {
			if (!isFinishing()) {
				new AlertDialog.Builder(this)
					.setMessage(R.string.STRING_M0_1_MSG10)
					.setCancelable(false)
					.setPositiveButton(R.string.STRING_M0_4_NEXT,
							new NetworkNextListener())
					.show();
			}
		} else {
			if (isOldVersionInstalled()) {
				if (!isFinishing()) {
					new AlertDialog.Builder(this)
						.setMessage(R.string.STRING_M0_DAILOG_OLD_VERSION_MESSAGE)
						.setCancelable(false)
						.setPositiveButton(
								R.string.STRING_M0_DAILOG_OLD_VERSION_MESSAGE_POSTIVE,
								new OldVersionUpdateListener())
						.setNegativeButton(R.string.STRING_M3_1_CANCEL,
								new SplashDismissListener()).show();
				}
			} else {
				checkAppDetection();
			}
		}
	}

	final class NetworkNextListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			checkAndProceed();
		}
	}

	final class SplashDismissListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			SplashActivity.this.finish();
		}
	}

	final class OldVersionUpdateListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			downloadServicePack();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both package lookups throw when com.melridor.run is not installed; any exception is caught
	 * and reported as not installed.
	 */
	private boolean isOldVersionInstalled() {
		boolean isInstalled = false;
		try {
			PackageManager pm = getApplicationContext().getPackageManager();
			pm.getPackageInfo("com.melridor.run", PackageManager.GET_ACTIVITIES);
			ApplicationInfo ai = pm.getApplicationInfo("com.melridor.run", 0);
			if (ai != null) {
				isInstalled = true;
			}
		} catch (Exception e) {
			isInstalled = false;
		}
		return isInstalled;
	}

	/**
	 * Copies the bundled APK from assets to a location with enough free space, then hands it to
	 * the package installer through a content URI of the app's FileProvider.
	 */
	private void downloadServicePack() {
		try {

			String fileName = "MelriDor_ServicePack.apk";

			InputStream input = getAssets().open(fileName);
			// 1024 * 1024 * 12 = 12,582,912 bytes of free space requested for the copy; the l
			// suffix makes the product a long.
			long APP_SIZE_BYTES = 1024 * 1024 * 12l;
			// A null path means no location reported enough space, which ends in onBackPressed
			// like any failure during the copy.
			String destination = GetFreeSpace.getPath_with_EnoughSpace(APP_SIZE_BYTES, this);
			if (destination != null) {
				String filePath = destination + File.separator + fileName;

				File file = new File(filePath);
				// Removes any existing file at the target path, so the stream writes a fresh file.
				if (file.exists()) {
					file.delete();
				}

				OutputStream output = new FileOutputStream(file);

				byte[] buffer = new byte[8192];

				int numRead = 0;
				// Copies in 8192-byte chunks until read returns -1 at the end of the asset.
				while ((numRead = input.read(buffer, 0, buffer.length)) != -1) {
					output.write(buffer, 0, numRead);
				}

				output.close();
				input.close();

				// 執行安裝程式
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
								"application/vnd.android.package-archive")
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// The FileProvider authority is getPackageName() plus .fileprovider, so a provider
				// with that authority must be declared for this app.
				// FLAG_GRANT_READ_URI_PERMISSION lets the installer read the file. Request code 1
				// comes back to onActivityResult, which only forwards to the superclass.
				startActivityForResult(intent, 1);
			} else {
				onBackPressed();
			}

		} catch (Exception e) {
			onBackPressed();
		}
	}
	
	final void checkAppDetection() {
		// showAgain defaults to true, so detection runs until that preference is set to false. The
		// list load runs on a new thread; showDetectionList is the method that posts a detection
		// list back to the UI thread.
		if (getSharedPreferences("AppDetection", 0).getBoolean("showAgain", true)) {
			new Thread(new LoadAppListRunnable2(this)).start();
		}else {
			scheduleSplashTimer();
		}
	}
	
	
	
	/**
	 * Can be called from any thread, because runOnUiThread runs the dialog runnable on the main
	 * thread.
	 */
	final void showDetectionList(ArrayList<HashMap<String, Object>> detectList) {
		runOnUiThread(new AppDetectionDialogRunnable2(this, detectList));
	}
	
	final void scheduleSplashTimer() {
		// Replaces the static RunUtils.deviceManager with a freshly opened dao;
		// ClearLocalDataListener and TrafficDetailActivity read this shared instance.
		RunUtils.deviceManager = new HealthDataDao(this);
		RunUtils.deviceManager.open();

		AccountManager2 accountManager = new AccountManager2();
		
		if(accountManager.isMelridorAccount(this)) {
			
			hasLocalData = (accountManager.getUsername(this).length() > 0);
			
		}else {
			hasLocalData = (accountManager.getThirdPartyRequestBody(this).length() > 0);
		}
		
		timer = new Timer();
		// The task runs once after SPLASH_DURATION on the Timer's own background thread, not on
		// the UI thread.
		timer.schedule(new SplashTimerTask(this), SPLASH_DURATION);
		timerScheduled  = true;
	}

	/**
	 * Cancelling this dialog finishes the activity, since AlertDialog is cancelable by default.
	 * The positive button uses the top-level ClearLocalDataListener class, which is given this
	 * activity.
	 */
	final void showSignOutDialog() {
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.STRING_M0_2_MSG12)
				.setOnCancelListener(new SplashCancelListener())
				.setPositiveButton(R.string.STRING_M9_SIGN_OUT, new com.melridor.run.second.ui.ClearLocalDataListener(this))
				.show();
		}
	}
		
	/**
	 * Picks the login screen by comparing the localized STRING_M0_1_EMAIL text with a fixed
	 * literal: a match opens LoginActivityForZhrCN, and anything else opens LoginActivity. finish
	 * removes the splash screen from the back stack.
	 */
	final void goToLogin() {
		RunUtils.hasLoginCredentials(SplashActivity.this);
		
		if (!getString(R.string.STRING_M0_1_EMAIL).equals("电子邮箱")) {
			Intent gotoWelcomeActivity = new Intent(SplashActivity.this,
					LoginActivity.class);
			startActivity(gotoWelcomeActivity);
		} else {
			Intent gotoWelcomeActivity = new Intent(SplashActivity.this,
					LoginActivityForZhrCN.class);
			startActivity(gotoWelcomeActivity);
		}

		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel runs only when a task was scheduled; purge then drops cancelled tasks from the
		// queue.
		if (timer != null) {
			if( timerScheduled )
				timer.cancel();
			timer.purge();
		}
	}

	/**
	 * Both are created during instance initialization, before onCreate runs, with this activity
	 * passed in.
	 */
	final LoginCallback listener = new SplashLoginListener(this);
	final Handler uiHandler = new ProfileLoadHandler(this);
}
