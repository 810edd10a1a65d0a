/*
 * Binds a list of ActivityRecord objects to ListView rows, one row layout per record. getView
 * reuses recycled rows through a holder stored as the row's tag, so createViewHolder's
 * findViewById lookups run only for new rows. Each row shows the start date, title, duration and
 * distance formatted by RunUtils, an icon chosen by sport type, and a badge that stays visible
 * until the record is marked viewed.
 */
package com.melridor.run.second.customized;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;

public class ActivityListAdapter extends BaseAdapter {
	Context context = null;
	/**
	 * The caller's list itself, not a copy; getCount, getItem and getView index into it directly.
	 */
	ArrayList<ActivityRecord> items;
	LayoutInflater inflater;
	
	public ActivityListAdapter(Context context, ArrayList<ActivityRecord> items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActivityViewHolder holder;
		
		if (convertView == null) {
			// Inflated with no parent, so the row's root gets no layout parameters from the list;
			// createViewHolder then tags it for reuse.
			convertView = inflater.inflate(R.layout.listview_listactiviteis, null);
			holder = createViewHolder(convertView);
		}
		
		else {
			// A recycled row came from this method, so its tag is the holder set by
			// createViewHolder.
			holder = (ActivityViewHolder)convertView.getTag();
		}
		
		ActivityRecord data = items.get(position);
		// Stays 0 for any sport type code not listed below.
		int iconResId = 0;

		// activity type codes select the icon; viewed records use the "_b" variant
		switch(data.getSportType()) {
			case 3:
				iconResId = data.isViewed()?R.drawable.ic_swimming_b:R.drawable.ic_swimming_r;
				break;
			case 9:
				iconResId = data.isViewed()?R.drawable.ic_indoor_run_b:R.drawable.ic_indoor_run_r;
				break;
			case 1:
				iconResId = data.isViewed()?R.drawable.ic_run_b:R.drawable.ic_run_r;
				break;
			case 2:
				iconResId = data.isViewed()?R.drawable.ic_cycling_b:R.drawable.ic_cycling_r;
				break;
			case 11:
				iconResId = data.isViewed()?R.drawable.ic_indoor_cycling_b:R.drawable.ic_indoor_cycling_r;
				break;
			case 5:
				iconResId = data.isViewed()?R.drawable.ic_marathon_b:R.drawable.ic_marathon_r;
				break;
			case 6:
				iconResId = data.isViewed()?R.drawable.ic_half_marathon_b:R.drawable.ic_half_marathon_r;
				break;
			case 7:
				iconResId = data.isViewed()?R.drawable.ic_hiking_b:R.drawable.ic_hiking_r;
				break;
			case 4:
				iconResId = data.isViewed()?R.drawable.ic_triathlon_b:R.drawable.ic_triathlon_r;
				break;
			case 32:
				iconResId = data.isViewed()?R.drawable.ic_drive_b:R.drawable.ic_drive_r;
				break;
			case 8:
				iconResId = data.isViewed()?R.drawable.ic_walking_b:R.drawable.ic_walking_r;
				break;
			case 10:
				iconResId = data.isViewed()?R.drawable.ic_other_b:R.drawable.ic_other_r;
				break;
		}
		
		holder.dateView.setText(RunUtils.formatDateShort(data.getStartTime()));
		holder.typeIcon.setImageResource(iconResId);
		holder.nameView.setText(data.getTitle());
		holder.durationView.setText(RunUtils.formatSeconds(data.getSummary().getDuration()));
		// INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
		// once a record is viewed.
		holder.newIcon.setVisibility(data.isViewed()?View.INVISIBLE:View.VISIBLE);
		// Distance text and unit label are both chosen from the sport type, so the two stay
		// matched for each record.
		holder.distanceView.setText(RunUtils.formatDistanceForUnit(data.getSummary().getDistance(), data.getSportType()));
		holder.distanceUnitView.setText(RunUtils.distanceUnitResId(data.getSportType()));
		
		return convertView;

	}
	
	private ActivityViewHolder createViewHolder(View v) {
		ActivityViewHolder holder = new ActivityViewHolder();
		holder.dateView = (TextView)v.findViewById(R.id.tv_my_activities_listitem_date);
		holder.typeIcon = (ImageView)v.findViewById(R.id.img_my_activities_listitem_type);
		holder.nameView = (TextView)v.findViewById(R.id.tv_my_activities_listitem_name);
		holder.durationView = (TextView)v.findViewById(R.id.tv_my_activities_listitem_duration);
		holder.newIcon = (ImageView)v.findViewById(R.id.img_my_activities_listitem_isnew);
		holder.distanceView = (TextView)v.findViewById(R.id.tv_my_activities_listitem_distance);
		holder.distanceUnitView = (TextView)v.findViewById(R.id.tv_my_activities_listitem_distance_unit);
		
		// Storing the holder as the tag lets getView skip the lookups when this row is recycled.
		v.setTag(holder);
		
		return holder;
	}

	private class ActivityViewHolder {
		TextView dateView;
		ImageView typeIcon;
		TextView nameView;
		TextView durationView;
		ImageView newIcon;
		TextView distanceView;
		TextView distanceUnitView;
	}
}
