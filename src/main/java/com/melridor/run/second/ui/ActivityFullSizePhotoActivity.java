/*
 * Shows the photos of one recorded activity as full-screen pages the user swipes through, opening
 * at the page given by the "position" extra. onCreate looks up the record by the "ActivityID"
 * extra, builds one page view per media item up front and starts an image load into each page. It
 * then hands the prebuilt list to the inner pager adapter, which only adds and removes those same
 * views.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.melridor.run.second.R;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.ui.data.ImageLoader;
import com.melridor.run.second.ui.data.MediaInfo;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;

public class ActivityFullSizePhotoActivity extends Activity {
	private ArrayList<MediaInfo> photos;
	private ArrayList<View> pageViews;
	private ViewPager pager;
	private ImageLoader imageLoader;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActivityRecord record = RunUtils.deviceManager.getActivityById(getIntent().getIntExtra("ActivityID", 0));
		photos = record.getMediaList();
		int position = getIntent().getIntExtra("position", 0);
		imageLoader = new ImageLoader(this);
		
		setContentView(R.layout.activity_fullsizephoto);
		
		pager = (ViewPager) findViewById(R.id.pager_images);
		FullSizePhotoPagerAdapter adapter = new FullSizePhotoPagerAdapter();
		
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		
		for (MediaInfo item : photos) {
			// Inflating against a throwaway ViewPager with attachToRoot false gives the page
			// layout parameters without attaching it; the pager adds it later in instantiateItem.
			View pageView = inflater.inflate(R.layout.pager_fullphoto, new ViewPager(this), false);
			ImageView photoView = (ImageView) pageView.findViewById(R.id.img_fullphoto);
			imageLoader.displayImage(item.getMediaUrl(), photoView, false);
			pageViews.add(pageView);
		}
		
		pager.setAdapter(adapter);
		// Must follow setAdapter, because the pager has no pages before it; a position of 3 opens
		// the fourth photo.
		pager.setCurrentItem(position);
	}
	
	public void onBackClicked(View view) {
		onBackPressed();
	}
	
	private class FullSizePhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			try {
				((ViewPager) container).removeView(pageViews.get(position));
			} catch (IndexOutOfBoundsException e) {
				
			}
		}
		
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the page view itself, so an identity comparison matches a
			// page to its key.
			return view == obj;
		}
	}
}
