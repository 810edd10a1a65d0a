/*
 * Help page shown inside the menu layout, with buttons that open the direction, customer service
 * and about screens, plus an app detection check. The check shows a progress dialog and runs
 * HelpLoadAppsRunnable on a new thread. showDetectionResults then posts AppDetectionDialogRunnable
 * with the list to the UI thread.
 */
package com.melridor.run.second.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.melridor.run.second.R;
import com.melridor.run.second.ui.data.ProgressDialogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HelpActivity extends MenuActivity {
	
	ProgressDialogHelper detectionHelper = new ProgressDialogHelper(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMenuContent(R.layout.activity_help, new LinearLayout(this), MenuPage.Help);
	}
	
	public void onDirectionClicked(View v){
		startActivity(new Intent(this, DirectionActivity.class));
	}
	
	public void onCustomServiceClicked(View v){
		startActivity(new Intent(this, CustomServiceActivity.class));
	}

	public void onAppDetectionClicked(View v){
		detectionHelper.showDialog(false);
		new Thread(new HelpLoadAppsRunnable(this)).start();
	}
	
	/**
	 * Can be called from the detection thread; runOnUiThread moves the dialog work onto the main
	 * thread, where views may be touched.
	 */
	final void showDetectionResults(ArrayList<HashMap<String, Object>> list){
		runOnUiThread(new AppDetectionDialogRunnable(this, list));
	}
	
	public void onAboutClicked(View v){
		startActivity(new Intent(this, AboutActivity.class));
	}
}
