/*
 * Keeps one page-indicator button highlighted. On each page selection it resets the previously
 * selected button, highlights the child of pageIndicatorLayout at the new page index, and
 * remembers that child in selectedIndicator.
 */
package com.melridor.run.second.ui;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.melridor.run.second.R;

class PageChangeListener implements ViewPager.OnPageChangeListener
{
	final ActivityDetailActivity activity;
	
	PageChangeListener(ActivityDetailActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) 
	{
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) 
	{
		
	}

	@Override
	public void onPageSelected(int arg0) 
	{
		if (activity.selectedIndicator != null)
			activity.selectedIndicator.setBackgroundResource(R.drawable.ic_more_n);
		// Requires one Button child per page, in page order, since the page index is used directly
		// as the child index.
		Button current = (Button)activity.pageIndicatorLayout.getChildAt(arg0);
		current.setBackgroundResource(R.drawable.ic_more_y);
		activity.selectedIndicator = current;
	}
}
