/*
 * A ViewPager whose height is that of its tallest child, measured once and then kept.
 */
package com.melridor.run.second.customized;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WrapContentHeightViewPagerForListViewFixHeight extends ViewPager {

    /**
     * Static, so one height is shared by every instance and kept after the first nonzero value is
     * found.
     */
    private static int maxChildHeight = 0;

    public WrapContentHeightViewPagerForListViewFixHeight(Context context) {
        super(context);
    }

    public WrapContentHeightViewPagerForListViewFixHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxChildHeight == 0) { // children are measured only until a height is known

            // Named wMode but used for the height spec: children are measured at the given width
            // with unbounded height.
            int wMode = MeasureSpec.UNSPECIFIED;
            int childWidthSize = widthMeasureSpec;
            int childHeightSize = MeasureSpec.makeMeasureSpec(0, wMode);

            for (int i = 0; i < this.getChildCount(); i++) {
                View child = this.getChildAt(i);
                child.measure(childWidthSize, childHeightSize);
                int childHeight = child.getMeasuredHeight();

                if (childHeight > maxChildHeight) {
                    maxChildHeight = childHeight;
                }
            }
        }

        // The pager is forced to exactly this height; with no children, or all of height 0, it is
        // 0 and the children are measured again on the next pass.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
