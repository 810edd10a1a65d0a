/*
 * Lists the laps of one recorded activity as a table of split number, pace, distance and time.
 * onCreate fills the splits field with an empty header entry at index 0, followed by each lap that
 * has a non-empty distance. The inner adapter draws index 0 as column headings and every later
 * index as one split. When no lap qualifies, a no-split message is shown.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.ui.data.ActivitySummary;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;

public class ActivitySplitActivity extends Activity {
	/**
	 * Index 0 always holds the header placeholder, so data rows start at 1 and a row's position
	 * doubles as its split number.
	 */
	private ArrayList<ActivitySummary> splits;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_activitysplit);
		
		ActivityRecord record = RunUtils.deviceManager.getActivityById(getIntent().getIntExtra("ActivityID", 0));
		ArrayList<ActivitySummary> split = record.getLaps();
		splits = new ArrayList<ActivitySummary>();
		// An empty summary used only to reserve the header position; getView never reads its
		// fields.
		ActivitySummary title = new ActivitySummary();
		
		splits.add(title);
		
		for (ActivitySummary as : split) {
			if (as.getDistance().length() != 0) { // Skip splits with an empty distance
				splits.add(as);
			}
		}
		
		TextView titleView = (TextView) findViewById(R.id.tv_activitysplit_title);
		titleView.setText(record.getTitle());
		
		ListView splitListView = (ListView) findViewById(R.id.lv_activitysplit);
		splitListView.setAdapter(new SplitListAdapter(this));
		
		// Only the header row is present
		if (splits.size() == 1)
			((TextView) findViewById(R.id.tv_activitysplit_description)).setText(R.string.STRING_M1_6_NO_SPLIT);
	}
	
	public void onBackClicked(View view) {
		onBackPressed();
	}
	
	private class SplitListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public SplitListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return splits.size();
		}

		@Override
		public Object getItem(int position) {
			return splits.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SplitViewHolder svh = null;
			
			// Row views are inflated only when none is recycled, and the holder in the tag keeps
			// their four text views for reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_activitysplit, new ListView(context), false);
				
				svh = new SplitViewHolder();
				
				svh.idView = (TextView) convertView.findViewById(R.id.tv_activitysplit_id);
				svh.paceView = (TextView) convertView.findViewById(R.id.tv_activitysplit_pace);
				svh.distanceView = (TextView) convertView.findViewById(R.id.tv_activitysplit_distance);
				svh.timeView = (TextView) convertView.findViewById(R.id.tv_activitypace_time);
				
				convertView.setTag(svh);
			} else {
				svh = (SplitViewHolder) convertView.getTag();
			}
			
			// Position 0 gets the column headings and a blank split number, and every branch sets
			// all four views, so a recycled row moving between header and data is fully rewritten.
			if (position == 0) {
				svh.idView.setText("");
				svh.paceView.setText(R.string.STRING_SPLIT_PACE);
				svh.distanceView.setText(R.string.STRING_SPLIT_DISTANCE);
				svh.timeView.setText(R.string.STRING_SPLIT_TIME);
			} else {
				// Distance and duration are stored as strings and parsed here. The distance is
				// then converted for display with the user's unit setting, while the pace below is
				// given the raw parsed distance together with the unit setting.
				float distance = Float.valueOf(splits.get(position).getDistance());
				distance = RunUtils.toKmOrMiles(distance, RunUtils.userSettings.getUnitSetting());
				int duration = Integer.valueOf(splits.get(position).getDuration());
				
				svh.idView.setText(String.valueOf(position));
				svh.paceView.setText(RunUtils.formatPace((float) Float.valueOf(splits.get(position).getDistance()), 
						Integer.valueOf(splits.get(position).getDuration()), 
						RunUtils.userSettings.getUnitSetting(), 
						false)
						+ " /" + getString(RunUtils.userSettings.getUnitSetting() == 0
							? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi));
				// Two decimals: a converted distance of 3.107 shows as "3.11", followed by the km
				// label for setting 0 or the mi label for any other value.
				svh.distanceView.setText(String.format("%.2f", distance) + " " + getString(RunUtils.userSettings.getUnitSetting() == 0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi));

				svh.timeView.setText(RunUtils.formatSeconds(duration));
			}
			
			return convertView;
		}
		
		private class SplitViewHolder {
			TextView idView;
			TextView paceView;
			TextView distanceView;
			TextView timeView;			
		}
	}
}
