/*
 * Keeps the page indicator row in step with the ViewPager. On each page selection it resets the
 * previously highlighted button, then highlights and remembers the button at the new position.
 */
package com.melridor.run.second.ui;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.melridor.run.second.R;

class TrafficPageChangeListener
implements ViewPager.OnPageChangeListener
{
  final TrafficDetailActivity activity;
  
  TrafficPageChangeListener(TrafficDetailActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onPageScrollStateChanged(int state) {}
  
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
  
  @Override
  public void onPageSelected(int position)
  {
    if (activity.currentIndicator != null) {
      activity.currentIndicator.setBackgroundResource(R.drawable.ic_more_n);
    }
    // Assumes pageIndicator holds one Button per page, in page order.
    Button indicator = (Button)activity.pageIndicator.getChildAt(position);
    indicator.setBackgroundResource(R.drawable.ic_more_y);
    activity.currentIndicator = indicator;
  }
}
