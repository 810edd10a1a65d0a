/*
 * Lists the laps of one recorded swim as a table of lap number, total strokes, average swolf,
 * distance and time. onCreate fills the splits field with an empty header entry at index 0 and
 * then every lap whose distance string is non-empty. The inner adapter renders index 0 as column
 * headings and each later index from that lap's swim statistics. If only the header remains, a
 * no-split message replaces the description.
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

public class ActivitySplitSwimmingActivity extends Activity {
	/**
	 * Shared with the adapter; position 0 is the header placeholder, so a data row's position is
	 * also its displayed lap number.
	 */
	private ArrayList<ActivitySummary> splits;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swimmingactivitysplit);
		
		ActivityRecord record = RunUtils.deviceManager.getActivityById(getIntent().getIntExtra("ActivityID", 0));
		ArrayList<ActivitySummary> split = record.getLaps();
		splits = new ArrayList<ActivitySummary>();
		// Only marks the header slot; the adapter never reads its fields.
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
		splitListView.setAdapter(new SwimmingSplitListAdapter(this));
		
		// Only the header row is present
		if (splits.size() == 1)
			((TextView) findViewById(R.id.tv_activitysplit_description)).setText(R.string.STRING_M1_6_NO_SPLIT);
	}
	
	public void onBackClicked(View view) {
		onBackPressed();
	}
	
	private class SwimmingSplitListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public SwimmingSplitListAdapter(Context context) {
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
			SwimmingSplitViewHolder ssvh = null;
			
			if (convertView == null) {
				// Inflated only when nothing is recycled; the holder in the tag keeps the five
				// text views for reuse.
				convertView = inflater.inflate(R.layout.listview_swimmingactivitysplit, new ListView(context), false);
				
				ssvh = new SwimmingSplitViewHolder();
				
				ssvh.idView = (TextView) convertView.findViewById(R.id.tv_swimmingactivitysplit_id);
				ssvh.strokesView = (TextView) convertView.findViewById(R.id.tv_swimmingactivitysplit_total_strokes);
				ssvh.swolfView = (TextView) convertView.findViewById(R.id.tv_swimmingactivitysplit_avg_swolf);
				ssvh.distanceView = (TextView) convertView.findViewById(R.id.tv_swimmingactivitysplit_distance);
				ssvh.timeView = (TextView) convertView.findViewById(R.id.tv_activitypace_time);
				
				convertView.setTag(ssvh);
			} else {
				ssvh = (SwimmingSplitViewHolder) convertView.getTag();
			}
			
			// Every branch sets all five views, so a recycled row switching between header and
			// data shows no leftover text.
			if (position == 0) {
				ssvh.idView.setText("");
				ssvh.strokesView.setText(R.string.STRING_SPLIT_STROKE);
				ssvh.swolfView.setText(R.string.STRING_SPLIT_SWOLF);
				ssvh.distanceView.setText(R.string.STRING_SPLIT_DISTANCE);
				ssvh.timeView.setText(R.string.STRING_SPLIT_TIME);
			} else {
				ssvh.idView.setText(String.valueOf(position));
				ssvh.strokesView.setText(String.valueOf(splits.get(position).getSwimStats().getStrokeCount()));
				ssvh.swolfView.setText(String.valueOf(splits.get(position).getSwimStats().getAvgSwolf()));
				// The distance string is shown as stored with the metre label, with no unit
				// conversion and no dependence on the user's unit setting, unlike the running
				// split list.
				ssvh.distanceView.setText(String.valueOf(splits.get(position).getDistance()) + " " + getString(R.string.ui_layout_unit_m));
				// The duration string is parsed to an int before formatSeconds, as in the running
				// split screen.
				ssvh.timeView.setText(RunUtils.formatSeconds(Integer.valueOf(splits.get(position).getDuration())));
			}
			
			return convertView;
		}
		
		private class SwimmingSplitViewHolder {
			TextView idView;
			TextView strokesView;
			TextView swolfView;
			TextView distanceView;
			TextView timeView;			
		}
	}
}
