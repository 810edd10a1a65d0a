/*
 * Lists ActivityTracker GPX recordings found in the app's ActivityTracker folder and lets the user
 * upload them to the cloud account. loadActivities parses the files, then posts its list to the UI
 * thread with runOnUiThread, and showActivities copies rows into the field the adapter reads. Each
 * row is a map with keys Type, Duration, Distance, Calories and FilePath, which getView turns into
 * an icon, a name and formatted numbers. uploadNextFile uploads one file per call, tracked by
 * uploadIndex, and once past the end requests merged records for the current month; the success
 * dialog then deletes every listed file.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import tw.com.velrenia.io.GetFolder;

public class ActivityTrackerUploadGPX extends Activity{
	
	/**
	 * Rows shown by the adapter; created in onCreate, refilled in showActivities, and read by
	 * uploadNextFile and the success dialog.
	 */
	private ArrayList<HashMap<String, Object>> activities;
	private ProgressDialogHelper loadingIndicator = new ProgressDialogHelper(this);
	private LoginCallback uploadCallback = new UploadCallback(this);
	private ActivityAdapter adapter;
	/**
	 * Position of the next file for uploadNextFile; starts at 0 and only grows, so each listed
	 * file is uploaded at most once per screen instance.
	 */
	int uploadIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activitytrackeruploadgpx);
		
		ListView lstActivities = (ListView)findViewById(R.id.lv_activitytrackeuploadgpx);
		activities = new ArrayList<HashMap<String,Object>>();
		adapter = new ActivityAdapter(this);
		lstActivities.setAdapter(adapter);
		// The loading dialog stays up until showActivities dismisses it once the list arrives.
		loadingIndicator.showDialog(true);
		new Thread(new UploadRunnable(this)).start();
	}
	
	final void loadActivities() {
		// Local list shadowing the field, so the adapter's data is not touched here; the field is
		// only refilled when showActivities runs.
		ArrayList<HashMap<String, Object>> activities = new ArrayList<HashMap<String,Object>>();
		activities.clear();
		String sdPath = GetFolder.getFullPath("ActivityTracker", null, this);
		if (sdPath != null && sdPath.length() != 0) {
			File folder = new File(sdPath);
			File[] sharedFiles = folder.listFiles();
			if (sharedFiles != null) {
				// Walks the listing from last to first, so rows appear in the reverse of listFiles
				// order; only names containing ActivityTracker_ are parsed.
				for (int i = sharedFiles.length - 1; i >= 0; i--) {
					if (sharedFiles[i].getName().contains("ActivityTracker_")) {
						Document gpx = parseGpx(sharedFiles[i].getPath());
						if (gpx != null) {
							Element root = gpx.getRootElement();
							Element trkNode = root.getChild("trk");
							// Each level may be absent; files without trk/extensions/stats, or
							// that failed to parse, are skipped rather than listed.
							Element extNode = trkNode != null ? trkNode.getChild("extensions") : null;
							Element statsNode = extNode != null ? extNode.getChild("stats") : null;
							if (statsNode != null) {
								HashMap<String, Object> activity = new HashMap<String, Object>();
								
								// Only Type is converted, to Integer, from extensions/typeID; the
								// stats values stay as text and are parsed later in getView.
								activity.put("Type", Integer.valueOf(root.getChild("trk").getChild("extensions").getChildText("typeID")));
								activity.put("Duration", statsNode.getChildText("duration"));
								activity.put("Distance", statsNode.getChildText("distance"));
								activity.put("Calories", statsNode.getChildText("calories"));
								activity.put("FilePath", sharedFiles[i].getPath());
								
								activities.add(activity);
							}
						}
					}
				}
			}
		}
		// Hands the finished list to the UI thread, since views and the adapter may only be
		// touched there.
		runOnUiThread(new UploadListRunnable(this, activities));
	}
	
	/**
	 * Copies into the existing list rather than replacing it, because the adapter reads this same
	 * field; notifyDataSetChanged then redraws the rows and the loading dialog is dismissed.
	 */
	void showActivities(ArrayList<HashMap<String, Object>> activities){
		this.activities.clear();
		for(HashMap<String, Object> activity : activities){
			this.activities.add(activity);
		}
		ActivityTrackerUploadGPX.this.adapter.notifyDataSetChanged();
		loadingIndicator.dismiss();
	}
		
	public void onUploadClicked(View v){
		loadingIndicator.showDialog(false);		
		RunUtils.startCloudSync(this, uploadCallback);
	}
	
	final void showUploadFailedDialog() {
		loadingIndicator.dismiss();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage(getString(R.string.STRING_M10_MSG_UPLOAD_FAILED));
		
		alertDialogBuilder.setPositiveButton(getString(R.string.STRING_BUTTON_OK), new DismissDialogListener(this));		
		if (!isFinishing())
			alertDialogBuilder.show();
	}
	
	/**
	 * Deletes every listed GPX file after a successful upload, so a later scan of the folder no
	 * longer finds them; the in-memory list is kept so its size can go into the message.
	 */
	void showUploadSuccessDialog(boolean showLinkFb) {
		loadingIndicator.dismiss();
		for(int i = 0; i < activities.size(); i++){
			File file = new File(activities.get(i).get("FilePath").toString());
			if(file.exists()){
				file.delete();
			}
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);
		alertDialogBuilder.setCancelable(false);

		// The count inserted is activities.size(), which still holds the rows whose files were
		// just deleted.
		alertDialogBuilder.setMessage(String.format(getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), activities.size()));
		
		alertDialogBuilder.setPositiveButton(getString(R.string.STRING_BUTTON_OK), new BackPressDialogListener(this));
		// The share button is added only when the caller asks for it.
		if(showLinkFb)
			alertDialogBuilder.setNegativeButton(getString(R.string.STRING_M1_2_SHARE_FACEBOOK), new ShareDialogListener(this));
		if (!isFinishing())
			alertDialogBuilder.show();		
	}
	
	/**
	 * Each call uploads at most one file and does not loop itself; with 2 rows, the first two
	 * calls upload rows 0 and 1, and the third call syncs records instead.
	 */
	final void uploadNextFile() {
		if (uploadIndex < activities.size()) {
			GlobalState.userInfo.uploadImage(RunUtils.getAccountGid(this), activities.get(uploadIndex).get("FilePath").toString());
			uploadIndex++;
		} else {
			syncActivityRange();
		}
	}
	
	private void syncActivityRange() {
		Date to = new Date();
		
		Date from = new Date();
		// setDate(1) moves to day 1 of the current month while keeping the time of day, so the
		// range covers this month up to now.
		from.setDate(1);

		GlobalState.userInfo.fetchMergedRecords(RunUtils.getAccountGid(this), from, to, true);
	}	
	
    /**
     * Returns null when the file is missing or cannot be read or parsed; loadActivities treats
     * null as a file to skip.
     */
    private Document parseGpx(String filePath)
    {
    	Document gpx = null;
    	try
    	{
    		
    		File file = new File(filePath);
    		
    		if (file.exists())
    		{
    			SAXBuilder p = new SAXBuilder();
    			gpx = p.build(file);
    		}
    		
    	}
        catch(JDOMException e){}
        catch(IOException e){} 
        return gpx;
    }
	
	public void onBackClicked(View v){
		Intent it = new Intent(this, MyActivitiesActivity.class);
		startActivity(it);
		finish();
	}
	
	public void onLaterClicked(View v){
		onBackClicked(null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 4 is the Android back key code; the screen returns to MyActivitiesActivity and finishes,
		// and the event still goes to the superclass.
		if(keyCode == 4)
		{
			onBackClicked(null);
		}

		return super.onKeyDown(keyCode, event);
	}

	private class ActivityAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private Context context;
		
		public ActivityAdapter(Context context){
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount()
		{
			return activities.size();
		}

		@Override
		public Object getItem(int position)
		{
			return activities.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			ViewHolder holder;
			// Reuses a recycled row only if it carries a ViewHolder tag; otherwise a fresh row is
			// inflated and tagged.
			if(convertView == null)
			{
				// Inflating against a ListView parent without attaching gives the row ListView
				// layout params.
				view = inflater.inflate(R.layout.listview_activitytracker, new ListView(context), false);
				holder = createViewHolder(view);
			}
			else
			{
				view = convertView;
				holder = (ViewHolder)view.getTag();
				if(holder == null)
				{
					view = inflater.inflate(R.layout.listview_activitytracker, new ListView(context), false);
					holder = createViewHolder(view);
				}
			}
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> activity = (HashMap<String, Object>)getItem(position);
			
			holder.iconView.setImageResource(getActivityIcon((Integer)activity.get("Type")));
			holder.typeView.setText(getActivityName((Integer)activity.get("Type")));
			// Duration is stored as seconds in text and shown without padding on the leading unit,
			// so 75 becomes 1:15.
			holder.durationView.setText(formatDuration(Integer.valueOf(activity.get("Duration").toString()), false));
			// Distance text is converted with the user's unit setting and shown with two decimals;
			// setting 0 picks the km label, any other value the miles label.
			holder.distanceView.setText(String.format("%.2f", RunUtils.toKmOrMiles(Float.valueOf(activity.get("Distance").toString()), RunUtils.userSettings.getUnitSetting())));
			holder.distanceUnitView.setText(RunUtils.userSettings.getUnitSetting() == 0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi);
			holder.caloriesView.setText(activity.get("Calories").toString());
			return view;
		}
		
		

		/**
		 * Recursively builds h:mm:ss, m:ss or s, padding the lower units to two digits. Example:
		 * 3725 gives 1: and then 125 seconds, which becomes 02: plus 05, so 1:02:05.
		 */
		private String formatDuration(int seconds, boolean zeroPad){
			String time;
			 
			if(seconds < 60){
				time = String.valueOf(seconds);
				if(zeroPad && time.length() == 1)
					time = "0" + time;
			}				
			else if(seconds < 3600){							
				String minutes = String.valueOf(seconds / 60);
				if(zeroPad && minutes.length() == 1)
					minutes = "0" + minutes;
	
				time = minutes + ":" + formatDuration(seconds % 60, true);
			}
			else{
				String hourOfTime = String.valueOf(seconds / 3600) + ":";
				
				// When under a minute remains past the hour the minutes field would be dropped, so
				// 00: is added; 3605 gives 1:00:05.
				if((seconds % 3600) < 60)
					hourOfTime += "00:";
				time = hourOfTime + formatDuration(seconds % 3600, true);
			}
			
			return time;			
		}
		
		/**
		 * Types without a case, such as 3 or 4, keep the running icon.
		 */
		private int getActivityIcon(int activityType){
			int iconId = R.drawable.btn_run;
			
			switch(activityType){
			case 1:
				iconId = R.drawable.btn_run;
			break;
			case 2:
				iconId = R.drawable.btn_bike;
				break;
			case 5:
				iconId = R.drawable.btn_42;
				break;
			case 6:
				iconId = R.drawable.btn_21;
				break;
			case 7:
				iconId = R.drawable.btn_mountaineer;
				break;
			case 8:
				iconId = R.drawable.btn_walk;
				break;
			case 9:
				iconId = R.drawable.btn_indoor_run;
				break;
			case 11:
				iconId = R.drawable.btn_indoor_bike;
				break;
			default :		
				break;
			}
			
			return iconId;
		}

		
	}
	
	/**
	 * Types without a case keep the fixed name New Activity, which is not taken from string
	 * resources.
	 */
	private String getActivityName(int type){
		String name = "New Activity";
		
		switch(type){
		case 1:
			name = getString(R.string.STRING_M10_MSG_TYPE_RUNNING);
			break;
		case 2:
			name = getString(R.string.STRING_M10_MSG_TYPE_CYCLING);
			break;
		case 5:
			name = getString(R.string.STRING_M10_MSG_TYPE_MARATHLON);
			break;
		case 6:
			name = getString(R.string.STRING_M10_MSG_TYPE_HALF_MARATHLON);
			break;
		case 7:
			name = getString(R.string.STRING_M10_MSG_TYPE_HIKING);		
			break;
		case 8:
			name = getString(R.string.STRING_M10_MSG_TYPE_WALKING);		
			break;
		case 9:
			name = getString(R.string.STRING_M10_MSG_TYPE_INDOOR_RUNNING);
			break;
		case 11:
			name = getString(R.string.STRING_M10_MSG_TYPE_INDOOR_CYCLING);
			break;
		}
		
		return name;
	}

	/**
	 * Stores the holder as the view's tag, which is what getView checks before reusing a row.
	 */
	private ViewHolder createViewHolder(View view){
		ViewHolder vh = new ViewHolder();
		vh.iconView = (ImageView)view.findViewById(R.id.img_activitytrackerupload_activitytype);
		vh.typeView = (TextView)view.findViewById(R.id.tv_activitytrackerupload_activitytype);
		vh.durationView = (TextView)view.findViewById(R.id.tv_activitytrackerupload_totaltime);
		vh.distanceView = (TextView)view.findViewById(R.id.tv_activitytrackerupload_disatnce);
		vh.distanceUnitView = (TextView)view.findViewById(R.id.tv_activitytrackerupload_disatnce_unit);
		vh.caloriesView = (TextView)view.findViewById(R.id.tv_activitytrackerupload_calories);
		
		view.setTag(vh);
		return vh;
	}
	
	private class ViewHolder{
		ImageView iconView;
		TextView typeView;
		TextView durationView;
		TextView distanceView;
		TextView distanceUnitView;
		TextView caloriesView;		
	}
	
	/**
	* Handler
	* 
	*/
	Handler refreshHandler = new UploadHandler(this);

}
