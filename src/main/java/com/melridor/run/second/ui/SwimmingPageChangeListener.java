/*
 * Keeps the page indicator in step with the view pager. On each page selection, the button that
 * was highlighted before gets the unselected drawable. The button at the new position gets the
 * selected drawable and is remembered for the next change.
 */
package com.melridor.run.second.ui;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.melridor.run.second.R;

class SwimmingPageChangeListener
  implements ViewPager.OnPageChangeListener
{
  final ActivityDetailForSwimmingActivity activity;
  
  SwimmingPageChangeListener(ActivityDetailForSwimmingActivity parent)
  {
    this.activity = parent;
  }
  
  @Override
  public void onPageScrollStateChanged(int state) {}
  
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
  
  @Override
  public void onPageSelected(int position)
  {
    // The null check covers the case where no button has been recorded yet.
    if (activity.selectedIndicator != null) {
      activity.selectedIndicator.setBackgroundResource(R.drawable.ic_more_n);
    }
    // Assumes pageIndicator has one Button child per page, in the pager's order.
    Button button = (Button)activity.pageIndicator.getChildAt(position);
    button.setBackgroundResource(R.drawable.ic_more_y);
    activity.selectedIndicator = button;
  }
}
