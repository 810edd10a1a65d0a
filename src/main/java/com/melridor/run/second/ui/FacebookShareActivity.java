/*
 * Shares one activity record to Facebook after a cloud sync. onCreate picks the record from the
 * "ActivityID" extra and falls back to the latest activity. onShareClicked shows a progress dialog
 * and starts a cloud sync with shareListener; onShareSuccess and onShareFailure close the progress
 * and report the outcome. onActivityResult handles returns from the Facebook share screen.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.social.facebook.FacebookManager;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;

public class FacebookShareActivity extends Activity{
	
	////////////////////////////////////////////////////////////////
	//	Class Members
	////////////////////////////////////////////////////////////////
	ActivityRecord sharedItem;
	private ProgressDialogHelper shareProgress = new ProgressDialogHelper(this);
	EditText shareText;
	private AuthCallbacks.LoginCallback shareListener = new FacebookShareCallback(this);
	Handler handler = new FacebookShareHandler(this);
	
	////////////////////////////////////////////////////////////////
	//	Activity Methods
	////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebookshare);
		Intent i = getIntent();
		// 0 is both the default and the no-id marker; when the id is 0 or the lookup finds
		// nothing, the latest activity is used.
		int id = i.getIntExtra("ActivityID", 0);
		if(id!=0){
			sharedItem = RunUtils.deviceManager.getActivityById(id);
		}
		if(id==0 || sharedItem==null){
			sharedItem = RunUtils.deviceManager.getLatestActivity();
		}
		((TextView)findViewById(R.id.tv_facebookshare_title)).setText(sharedItem.getTitle());
		shareText = (EditText)findViewById(R.id.et_facebookshare);
	}
	
	public void onBackClicked(View v){
		onBackPressed();
	}
	
	public void onShareClicked(View v){
		shareProgress.showDialog(false);
		RunUtils.startCloudSync(this, shareListener);
	}
	
	final void onShareSuccess(){
		shareProgress.dismiss();
		if(!isFinishing())
			(new AlertDialog.Builder(this)).setMessage(R.string.STRING_M1_2_SHARE_SUCCESS).show().setOnCancelListener(new FacebookShareCancelListener(this));
	}
	
	final void onShareFailure(){
		shareProgress.dismiss();
		if(!isFinishing())
			(new AlertDialog.Builder(this)).setMessage(R.string.STRING_M1_2_SHARE_FAIL).show();
	}
	
	private void startShare(){
		shareProgress.showDialog(true);
		if(sharedItem!=null)
			FacebookManager.share(this, sharedItem);
		else
			dismissProgress(false);
	}
	
	/**
	 * RESULT_OK with no share in progress passes the result to FacebookManager; RESULT_OK while
	 * sharing closes the progress and goes back; any other result only closes the progress.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (resultCode == Activity.RESULT_OK){
			if(!FacebookManager.isSharing()){
				FacebookManager.onShareActivityResult(requestCode, resultCode, data);
			}else{
				dismissProgress(true);
			}
		}else{
			dismissProgress(false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Always dismisses the progress dialog; it also leaves the screen only when isGoback is true.
	 */
	private void dismissProgress(boolean isGoback){
		shareProgress.dismiss();
		if(isGoback)
			onBackPressed();
	}
}
