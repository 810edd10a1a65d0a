/*
 * Feeds a fixed list of prebuilt views to a ViewPager and treats a tap on any page as a request to
 * open ListActivitiesActivity. instantiateItem first detaches a view from any former parent,
 * because the same views are re-added whenever a new instance of this adapter is created for them.
 * It then registers this adapter as the page's touch listener. onTouch records x on press and, on
 * release, starts the activity unless the finger moved left by more than the threshold.
 */
package com.melridor.run.second.customized;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melridor.run.second.ui.ListActivitiesActivity;

import java.util.ArrayList;

public class SummaryPagerAdapter extends PagerAdapter implements View.OnTouchListener {

	/**
	 * Static, so the threshold of the most recently constructed instance, and the last press
	 * position, are shared by all instances.
	 */
	private static int clickThreshold = 0;
	private static float touchDownX = 0.0f;
	private Context context;
	private ArrayList<View> views = new ArrayList<View>();

	public SummaryPagerAdapter(Context context, int clickThreshold, ArrayList<View> views) {
		this.context = context;
		this.views = views;
		SummaryPagerAdapter.clickThreshold = clickThreshold;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}

	@Override
	public Object instantiateItem(View container, int pos) {


		if (((ViewGroup) views.get(pos).getParent()) != null)
			((ViewGroup) views.get(pos).getParent()).removeView(views.get(pos));
		((ViewPager) container).addView(views.get(pos), 0);
		views.get(pos).setOnTouchListener(this);
		return (views.get(pos));

	}

	@Override
	public void destroyItem(View container, int pos, Object obj) {
		((ViewPager) container).removeView((View) obj);
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {

			// when user first touches the screen we record the x coordinate
			case MotionEvent.ACTION_DOWN: {
				touchDownX = event.getX();
				break;
			}

			case MotionEvent.ACTION_UP: {
				// With threshold 100, press at 400 and release at 250 gives 150 > 100, a leftward
				// swipe, so nothing opens. Release at 350 gives 50, so the list opens.
				if ((touchDownX - event.getX()) > clickThreshold)
					break; // swipe ignore.
				context.startActivity(new Intent(context, ListActivitiesActivity.class));
				break;
			}
		}
		// Every touch is consumed, whether or not it opened the list.
		return true;
	}
}
