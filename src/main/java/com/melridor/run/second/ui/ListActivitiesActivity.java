/*
 * Lists the user's activity records held by RunUtils.deviceManager and refreshes them after a
 * cloud sync. onResume shows the local list at once, then loadActivities either starts a cloud
 * sync with syncListener or, without an account gid, shows the error banner right away.
 * refreshList reloads the shared activities list, shows or hides the banner and dismisses the
 * progress dialog. Touch, scroll and refresh fields are package-private and can be read by the
 * list listeners and handler.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.customized.ActivityListAdapter;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;

public class ListActivitiesActivity extends Activity{
	
	////////////////////////////////////////////////////////////////
	//	Class Members
	////////////////////////////////////////////////////////////////
    private ActivityListAdapter listAdapter;
	private ProgressDialogHelper progressHelper = new ProgressDialogHelper(this);
	int selectedPosition = -1;
	boolean hasCloudError = false;
	boolean isRefreshing = false;
	boolean isScrolling = false;
	float touchY = 0;
	int scrollCount = 0;

    ArrayList<ActivityRecord> activities;
    ListView listView;
	private AuthCallbacks.LoginCallback syncListener = new ActivityListCallback(this);
	Handler handler = new ActivityListHandler(this);
	
	////////////////////////////////////////////////////////////////
	//	Activity Methods
	////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listactivities);
		
		listView = (ListView) findViewById(R.id.lv_list_activities);
		listView.setOnItemClickListener(new ActivityItemClickListener(this));
		listView.setOnTouchListener(new ActivityListTouchListener(this));
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// With showMessage false, the banner is left unchanged and the adapter is attached again
		// to the reloaded list.
		refreshList(false, false);
		scrollCount = 0;
		loadActivities(false);
	}

	public void onBackClicked(View v){
		onBackPressed();
	}

	/**
	 * When showMessage is true and the sync was not connected, the banner text depends on the
	 * network: a server error if the network is up, no internet otherwise.
	 */
	final void refreshList(boolean showMessage, boolean isConnected){
		if(showMessage){
			if(!isConnected){
				((RelativeLayout)findViewById(R.id.rl_cloud_error_warring)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tv_cloud_error_warring)).setText(getString(RunUtils.isNetworkAvailable(this)?R.string.STRING_M1_1_CONNECTION_TO_SERVER_ERROR:R.string.STRING_M1_1_NO_INTERNET));
			}else
				((RelativeLayout)findViewById(R.id.rl_cloud_error_warring)).setVisibility(View.GONE);
		}
		if(activities==null)
			activities = new ArrayList<ActivityRecord>();
		// The list is cleared and refilled in place rather than replaced, because the adapter
		// holds this same list object.
		activities.clear();
		activities.addAll(RunUtils.deviceManager.getActivities());
		
		// Created once; later calls reuse it and only reattach it or notify it of changes.
		if(listAdapter == null){
			listAdapter = new ActivityListAdapter(ListActivitiesActivity.this, activities);
		}
		if(!showMessage)
			listView.setAdapter(listAdapter);
		else
			listAdapter.notifyDataSetChanged();
		// Dismissed on every path, so the progress dialog opened by loadActivities always closes
		// here.
		progressHelper.dismiss();
	}
	
	final void loadActivities(boolean isSync){
		///Set progress dialog for loading activities.
		if(isSync){
			progressHelper.showDialog(true);
		}else{
		    SharedPreferences pref = getSharedPreferences("Cloud_API", Context.MODE_MULTI_PROCESS);
			String lastUpdateTime = pref.getString("lastUpdateTime", "");
			if(lastUpdateTime.length() == 0){	//No update time stored yet
				progressHelper.showDialog(false);
			}
		}
		// Without an account gid there is nothing to sync, so the list refreshes at once with the
		// disconnected banner.
		if(RunUtils.getAccountGid(this)==null){
			refreshList(true, false);
		}else{
			RunUtils.startCloudSync(this, syncListener);
		}
	}

	public void onMiddleClicked(View v){
		onBackPressed();
	}
}
