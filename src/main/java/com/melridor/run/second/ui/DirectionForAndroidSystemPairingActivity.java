/*
 * Shows a three-page swipeable guide for pairing a watch through the Android Bluetooth settings,
 * with a row of dot buttons under the pager that marks the current page. onCreate sets the title
 * from the "intentFrom" extra, inflates the three pages into pageViews, and hands them to the
 * inner adapter, which serves them by position. It then builds one indicator per page and keeps
 * selectedIndicator pointing at the highlighted dot as pages change. Button handlers open the
 * system Bluetooth settings or the customer service screen, or go back.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.second.R;

import java.util.ArrayList;

public class DirectionForAndroidSystemPairingActivity extends Activity {

	/**
	 * Built once in onCreate; its size sets both the page count reported by the adapter and the
	 * number of indicator dots.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();
	private LayoutInflater inflater;
	Button selectedIndicator;
	LinearLayout pageNumLayout;
	private SystemPairingPagerAdapter pagerAdapter;

	private class SystemPairingPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		/**
		 * Adds the prebuilt page at child index 0 of the pager and returns the view itself as the
		 * page key, which isViewFromObject then matches by identity.
		 */
		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager) view).addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}

		/**
		 * Only detaches the view from the pager; it stays in pageViews, so instantiateItem can
		 * attach the same view again later.
		 */
		@Override
		public void destroyItem(View view, int position, Object obj) {
			((ViewPager) view).removeView(pageViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directionforandroidsystempairing);

		// The title changes only for the two known "intentFrom" values; for any other value the
		// layout's own title text stays.
		if (getIntent().getStringExtra("intentFrom").equals(
				"GoWatch110i"))
			((TextView) findViewById(R.id.tv_direction_systempair_title))
					.setText(R.string.STRING_M3_1_110i);
		else if (getIntent().getStringExtra("intentFrom").equals(
				"GoWatchXPRO"))
			((TextView) findViewById(R.id.tv_direction_systempair_title))
					.setText(R.string.STRING_M3_1_XPRO);

		// add page views to the list
		inflater = getLayoutInflater();
		// A throwaway ViewPager is passed as parent only so the page's layout params are resolved
		// for a ViewPager; with attachToRoot false, attaching is left to the adapter.
		pageViews.add(inflater.inflate(R.layout.pager_androidsystempairflow1,
				new ViewPager(this), false));
		pageViews.add(inflater.inflate(R.layout.pager_androidsystempairflow2,
				new ViewPager(this), false));
		pageViews.add(inflater.inflate(R.layout.pager_androidsystempairflow3,
				new ViewPager(this), false));

		// set page view adapter
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager_directionforandroidsystempairing);
		pagerAdapter = new SystemPairingPagerAdapter();
		viewPager.setAdapter(pagerAdapter);

		// set page num indicator
		pageNumLayout = (LinearLayout) findViewById(R.id.ll_directionforandroidsystempairing_pager_num);

		// The bitmap is decoded only to size each indicator button to the pixel width and height
		// of the unselected dot drawable.
		Bitmap b = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_more_n);
		for (int j = 0; j < pageViews.size(); j++) {
			Button page_num = new Button(this);
			page_num.setLayoutParams(new ViewGroup.LayoutParams(b.getWidth(), b
					.getHeight()));
			page_num.setBackgroundResource(R.drawable.ic_more_n);
			pageNumLayout.addView(page_num);
		}

		// Page 0 is shown first, so its dot starts highlighted and becomes the first
		// selectedIndicator.
		selectedIndicator = (Button) pageNumLayout.getChildAt(0);
		selectedIndicator.setBackgroundResource(R.drawable.ic_more_y);

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			// Turns the previous dot off before selecting the new one, relying on child index
			// matching page index; swiping from page 0 to page 2 turns dot 0 off and dot 2 on.
			@Override
			public void onPageSelected(int page) {
				selectedIndicator.setBackgroundResource(R.drawable.ic_more_n);
				selectedIndicator = (Button) pageNumLayout.getChildAt(page);
				selectedIndicator.setBackgroundResource(R.drawable.ic_more_y);
			}

		});
	}

	public void onGoToSystemBluetoothCicked(View v) {
		Intent callBTSettingIntent = new Intent();
		// The action string opens the system Bluetooth settings screen rather than a specific
		// component.
		callBTSettingIntent.setAction("android.settings.BLUETOOTH_SETTINGS");
		startActivity(callBTSettingIntent);
	}

	public void onMailUsCicked(View v) {
		startActivity(new Intent(this, CustomServiceActivity.class));
	}

	public void onBackClicked(View v) {
		onBackPressed();
	}
}
