/*
 * Shows the title, start date and a grid of photo thumbnails for one recorded activity found by
 * the "ActivityID" extra. The record is kept in a field that the inner grid adapter reads on every
 * call, so the count and each cell follow the record's current media list. Item clicks go to a
 * PhotoItemClickListener created with this activity.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.ui.data.ImageLoader;
import com.melridor.run.second.util.RunUtils;

public class ActivityPhotoActivity extends Activity {
	/**
	 * Set once in onCreate before the adapter is attached; every adapter method depends on it.
	 */
	ActivityRecord activityRecord;
	private ImageLoader imageLoader;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activityphoto);
		
		activityRecord = RunUtils.deviceManager.getActivityById(getIntent().getIntExtra("ActivityID", 0));
		
		TextView title = (TextView) findViewById(R.id.tv_activityphoto_title);
		title.setText(activityRecord.getTitle());
		
		TextView descView = (TextView) findViewById(R.id.tv_activityphoto_desc);
		descView.setText(RunUtils.formatDateShort(activityRecord.getStartTime()));
		
		// Created before the adapter so that the first getView calls find it ready.
		imageLoader = new ImageLoader(this);
		
		PhotoGridAdapter adapter = new PhotoGridAdapter(this);
		GridView photoGridView = (GridView) findViewById(R.id.gv_activityphoto);
		photoGridView.setAdapter(adapter);
		photoGridView.setOnItemClickListener(new PhotoItemClickListener(this));
	}
	
	public void onBackClicked(View view) {
		onBackPressed();
	}
	
	private class PhotoGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		
		public PhotoGridAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return activityRecord.getMediaList().size();
		}

		@Override
		public Object getItem(int position) {
			return activityRecord.getMediaList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhotoViewHolder pvh = null;
			
			// Cells are inflated only when no recycled view is offered; the tag holds the
			// ImageView for reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_activityphoto, new ListView(context), false);
				
				pvh = new PhotoViewHolder();
				pvh.photoView = (ImageView) convertView.findViewById(R.id.img_activityphoto);
				
				convertView.setTag(pvh);
			} else {
				pvh = (PhotoViewHolder) convertView.getTag();
			}
			
			// Each call loads the thumbnail source of the media item at this position into the
			// cell, so a recycled cell is pointed at its new image.
			imageLoader.displayImage(activityRecord.getMediaList().get(position).getMediaThumbnails().getThumbnail().getSource(), pvh.photoView, true);
			
			return convertView;
		}
		
		private class PhotoViewHolder {
			ImageView photoView;
		}
	}
}
