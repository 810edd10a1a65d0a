/*
 * Support screen whose buttons either open a regional support page or start a support email to a
 * regional address. sendServiceEmail gathers diagnostic text from the helper methods: the first
 * Google account name, phone number, app account name and id, app version, device model, OS
 * release and the firmware of known watches. It then opens a mailto link, falling back to a
 * plain-text share of the body if starting that fails.
 */
package com.melridor.run.second.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import com.melridor.run.second.R;
import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.util.RunUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomServiceActivity extends Activity {

	/**
	 * Holds the device list fetched by the latest sendServiceEmail call; nothing else in this
	 * class reads it.
	 */
	private List<DeviceInfo> devices;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customservice);		
	}
	
	/**
	 * Picks the first account of type com.google, or null when the device has none.
	 */
	private Account findGoogleAccount(AccountManager accountManager){
		Account account;
		Account[] accounts = accountManager.getAccountsByType("com.google");
		if(accounts.length > 0)
			account = accounts[0];
		else
			account = null;
		
		return account;
	}
	
	/**
	 * Empty string when no Google account exists, so that email line stays blank.
	 */
	private String getGoogleAccountName(Context context){
		String result = "";
		Account account = findGoogleAccount(android.accounts.AccountManager.get(context));
		if(account != null)
			result = account.name;
		
		return result;
	}
	
	private String getPhoneNumber(){
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number may return null, which is mapped to an empty string.
		String result = telephonyManager.getLine1Number();
		 
		 if(result == null)
			 result = "";

		return result;
	}
	
	private String getMelridorAccountInfo(){
		String result;
		
		// With settings loaded the id is formatted as a number; otherwise the name and id come
		// from storage, with an empty id if CurrentAccount holds no gid.
		if(RunUtils.userSettings != null){
			result = RunUtils.userSettings.getUsername() 
					+ String.format(" (%d)", RunUtils.userSettings.getGid());
		}else{
			SharedPreferences settings = 
	        		getSharedPreferences("CurrentAccount", 0);
			result = new AccountManager2().getUsername(this)
					+ String.format(" (%s)", settings.getString("gid", ""));
		}
		
		return result;
	}
	
	/**
	 * Returns the package's versionName; if the package lookup fails, the empty string is returned
	 * instead.
	 */
	private String getAppVersion(){
		String result = "";
		try {
			return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private String getDeviceModel(){
		return Build.BRAND
				+ " " 
				+ Build.MODEL;
	}
	
	private void sendServiceEmail(String emailAddress){
		String productInfo = "";
		devices = RunUtils.deviceManager.getDeviceInfos();
		// Each device whose product line matches one of five known names adds its display name and
		// firmware version; other product lines add nothing, so one 820i gives "
		// GoWatch820i(version)".
		for(DeviceInfo device : devices){			
			if(device.getProductLine().equals("GoWatch820i")){
				JSONObject json = new JSONObject();
				try {
					// If the details are not valid JSON the empty object from the line before is
					// kept, so optString yields an empty version instead of failing.
					json = new JSONObject(device.getDetails());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				productInfo += " GoWatch820i(" + json.optString("firmwareVersion") + ")";
			}
			if(device.getProductLine().equals("GoWatchXPRO")){
				JSONObject json = new JSONObject();
				try {
					json = new JSONObject(device.getDetails());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				productInfo += " GoWatch X-PRO(" + json.optString("firmwareVersion") + ")";
			}
			if(device.getProductLine().equals("GoWatch110i")){
				JSONObject json = new JSONObject();
				try {
					json = new JSONObject(device.getDetails());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				productInfo += " GoWatch 110i(" + json.optString("firmwareVersion") + ")";
			}
			if(device.getProductLine().equals("GoWatch110iPlus")){
				JSONObject json = new JSONObject();
				try {
					json = new JSONObject(device.getDetails());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				productInfo += " GoWatch 110i Plus(" + json.optString("firmwareVersion") + ")";
			}
			if(device.getProductLine().equals("CareWatch")){
				JSONObject json = new JSONObject();
				try {
					json = new JSONObject(device.getDetails());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				productInfo += " Care Watch(" + json.optString("firmwareVersion") + ")";
			}
		}
		
		String subject = getString(R.string.STRING_M6_SERVICE_EMAIL_SUBJECT);
		
		// Each labelled line ends with a space and newline; labels such as computer OS and browser
		// get no value from the app.
		String body = getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_NAME)
				+ " \n"
				+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_EMAIL)
				+ " "
				+ getGoogleAccountName(this)
				+ " \n"
				+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_PHONE_NUMBER)
				+ " "
				+ getPhoneNumber()
				+ " \n"
				+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_MELRIDOR_ACCOUNT)
				+ " "
				+ getMelridorAccountInfo()
				+ " \n"
				+ String.format(getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_PRODUCT), productInfo)
				+ " \n"
				+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_SYNC_TOOL)
				+ " \n"
				+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_APP_VERSION)
				+ " "
				+ getAppVersion()
				+ " \n"
				+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_DEVICE_MODEL)
				+ " "
				+ getDeviceModel()
				+ " \n"
				+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_DEVICE_OS)
				+ " "
				+ android.os.Build.VERSION.RELEASE
				+ " \n"
				+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_COMPUTER_OS)
				+ " \n"
				+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_BROWSER)
				+ " \n"
				+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_FEEDBACK_TYPE)
				+ " \n"
				+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_FEEDBACK_TYPE)
				+ " ";
				
		try{
			//Send Email
			Intent email = new Intent(Intent.ACTION_VIEW);
			// Opens a mail app with recipient, subject and body in the mailto URI; the catch path
			// runs if startActivity throws, for instance when no app handles the intent.
			Uri data = Uri.parse("mailto:?subject=" + subject + "&to=" + emailAddress + "&body=" + body);
			email.setData(data);
			startActivity(email);
		}catch(Exception e){
			//Share Content
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.setType("text/plain");
			startActivity(intent);		
		}
	}
	
	public void onBackClicked(View v){
		// Behaves like the system back key.
		onBackPressed();
	}
	
	public void onEMailTWClicked(View v){
		 // The email buttons differ only in the recipient address taken from string resources.
		 sendServiceEmail(getString(R.string.STRING_M6_ALL_SERVICE_TW_EMAIL));
	}
	
	public void onFacebookTWClicked(View v){		
		// The social buttons open the page address stored in string resources with an ACTION_VIEW
		// intent.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.STRING_M6_ALL_SERVICE_TW_FB))));
	}
	
	public void onEMailHKClicked(View v){
		sendServiceEmail(getString(R.string.STRING_M6_ALL_SERVICE_HK_EMAIL));
	}
	
	public void onFacebookHKClicked(View v){
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.STRING_M6_ALL_SERVICE_HK_FB))));
	}
	
	public void onEMailUSTECHNICALClicked(View v){
		sendServiceEmail(getString(R.string.STRING_M6_ALL_SERVICE_US_EMAIL_TECHNICAL));
	}
	public void onEMailUSDESCClicked(View v){
		sendServiceEmail(getString(R.string.STRING_M6_ALL_SERVICE_US_EMAIL_CUSTOMER));
	}
	
	public void onFacebookUSClicked(View v){
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.STRING_M6_ALL_SERVICE_US_FB))));
	}
	
	public void onEMailJPClicked(View v){
		sendServiceEmail(getString(R.string.STRING_M6_ALL_SERVICE_JP_EMAIL));
	}
	public void onFacebookJPClicked(View v){
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.STRING_M6_ALL_SERVICE_JP_FB))));
	}
	
	public void onEMailCNClicked(View v){
		sendServiceEmail(getString(R.string.STRING_M6_ALL_SERVICE_CN_EMAIL));
	}
	
	public void onWeiboCNClicked(View v){
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.STRING_M6_ALL_SERVICE_CN_WEIBO))));
	}


}
