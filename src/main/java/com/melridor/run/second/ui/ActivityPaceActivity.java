/*
 * Lists the pace entries of one recorded activity, one row per entry, in kilometres or miles
 * according to the user's unit setting. onCreate takes the pace list from the record, or from one
 * of its first five laps when the "Lap" extra names one. It stores that list and the unit label in
 * fields that the inner list adapter reads while building rows. The adapter recycles row views
 * through a holder kept in each view's tag.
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
import com.melridor.run.second.ui.data.PaceStatsData;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;

public class ActivityPaceActivity extends Activity {
	private String lap;
	private String subType;
	private ArrayList<PaceStatsData> paces;
	/**
	 * String resource for the unit label appended to each row; set in onCreate before the adapter
	 * is attached.
	 */
	private int unitNameRes = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activitypace);
		
		lap = getIntent().getStringExtra("Lap");
		subType = getIntent().getStringExtra("SubType");
		
		ActivityRecord record = RunUtils.deviceManager.getActivityById(getIntent().getIntExtra("ActivityID", 0));
		
		// Per-lap paces are used only when the sport type is 4 and the "SubType" extra is not "4";
		// otherwise the whole-activity pace statistics are shown. A "Lap" value outside "Lap0" to
		// "Lap4" leaves paces null here.
		if (record.getSportType() == 4 && !subType.equalsIgnoreCase(String.valueOf(4))) {
			if (lap.equalsIgnoreCase("Lap0")) {
				// Unit setting 0 selects kilometre paces and any other value selects mile paces,
				// matching the label chosen below.
				paces = RunUtils.userSettings.getUnitSetting() == 0
					? record.getLaps().get(0).getPaceStats().getKmPaces()
					: record.getLaps().get(0).getPaceStats().getMilePaces();
			} else if (lap.equalsIgnoreCase("Lap1")) {
				paces = RunUtils.userSettings.getUnitSetting() == 0
					? record.getLaps().get(1).getPaceStats().getKmPaces()
					: record.getLaps().get(1).getPaceStats().getMilePaces();
			} else if (lap.equalsIgnoreCase("Lap2")) {
				paces = RunUtils.userSettings.getUnitSetting() == 0
					? record.getLaps().get(2).getPaceStats().getKmPaces()
					: record.getLaps().get(2).getPaceStats().getMilePaces();
			} else if (lap.equalsIgnoreCase("Lap3")) {
				paces = RunUtils.userSettings.getUnitSetting() == 0
					? record.getLaps().get(3).getPaceStats().getKmPaces()
					: record.getLaps().get(3).getPaceStats().getMilePaces();
			} else if (lap.equalsIgnoreCase("Lap4")) {
				paces = RunUtils.userSettings.getUnitSetting() == 0
					? record.getLaps().get(4).getPaceStats().getKmPaces()
					: record.getLaps().get(4).getPaceStats().getMilePaces();
			}
		} else {
			paces = RunUtils.userSettings.getUnitSetting() == 0
					? record.getPaceStats().getKmPaces()
					: record.getPaceStats().getMilePaces();
		}
		
		unitNameRes = RunUtils.userSettings.getUnitSetting() == 0
					? R.string.ui_layout_unit_km
					: R.string.ui_layout_unit_mi;
		
		// Covers an unmatched lap name or a record without pace data, so the adapter shows an
		// empty list instead of reading a null list.
		if (paces == null) {
			paces = new ArrayList<PaceStatsData>();
		}
		
		TextView titleView = (TextView) findViewById(R.id.tv_activitypace_title);
		titleView.setText(record.getTitle());
		
		ListView paceListView = (ListView) findViewById(R.id.lv_activitypace);
		paceListView.setAdapter(new PaceListAdapter(this));
	}
	
	public void onBackClicked(View view) {
		onBackPressed();
	}
	
	private class PaceListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public PaceListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return paces.size();
		}

		@Override
		public Object getItem(int position) {
			return paces.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PaceViewHolder pvh = null;
			
			if (convertView == null) {
				// A new row is inflated only when the list has none to recycle; the holder stored
				// in its tag saves the view lookups when the row is reused.
				convertView = inflater.inflate(R.layout.listview_activitypace, new ListView(context), false);
				
				pvh = new PaceViewHolder();
				pvh.distanceView = (TextView) convertView.findViewById(R.id.tv_activitypace_distance);
				pvh.durationView = (TextView) convertView.findViewById(R.id.tv_activitypace_duration);
				
				convertView.setTag(pvh);
			} else {
				pvh = (PaceViewHolder) convertView.getTag();
			}
			
			// Value 0 of each entry is shown followed by the unit, and value 1 followed by " /"
			// and the unit, so with unit setting 0 a row reads "<value0> km" and "<value1> /km".
			pvh.distanceView.setText(String.valueOf(paces.get(position).getValues().get(0)) + " " + getString(unitNameRes));
			pvh.durationView.setText(String.valueOf(paces.get(position).getValues().get(1)) + " /" + getString(unitNameRes));
				
			return convertView;
		}

		private class PaceViewHolder {
			TextView distanceView;
			TextView durationView;
		}
	}
}
