package com.melridor.run.second.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.melridor.run.second.util.RunUtils;

/**
 * Turns a pull past the top or bottom of the list into a reload. selectedPosition holds the pull
 * threshold, touchY the Y where the pull began, and hasCloudError whether a pull is being tracked.
 */
class ActivityListTouchListener implements View.OnTouchListener {
    final ListActivitiesActivity activity;

    ActivityListTouchListener(ListActivitiesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motion) {
        boolean doRefresh = false;

        switch (motion.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The pull distance threshold is a fifth of the list height
                if (activity.selectedPosition == ListView.INVALID_POSITION) {
                    activity.selectedPosition = activity.listView.getHeight() / 5;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Reload when the list was pulled far enough at its top or bottom
                if (activity.isRefreshing) {
                    // A downward pull at the top resets scrollCount to 0 to reload from the start.
                    // An upward pull at the bottom sets it to the local activity count to load
                    // more.
                    if (motion.getY() - activity.touchY > activity.selectedPosition) {
                        activity.scrollCount = 0;
                        doRefresh = true;
                    }
                } else if (activity.isScrolling) {
                    if (activity.touchY - motion.getY() > activity.selectedPosition) {
                        activity.scrollCount = RunUtils.deviceManager.countActivities();
                        doRefresh = true;
                    }
                }

                // Reset flags and parameters
                activity.hasCloudError = false;
                activity.isRefreshing = false;
                activity.isScrolling = false;
                activity.touchY = 0;

                if (doRefresh) {
                    activity.loadActivities(true);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (activity.hasCloudError) {
                    if (activity.isRefreshing && activity.isScrolling) {
                        // if both flags are true, do nothing
                    } else if (isListAtTop()) {
                        // The threshold is checked on every move, so the flag stays set once
                        // passed, even if the finger comes back before release. ACTION_UP then
                        // checks the distance again.
                        if (motion.getY() - activity.touchY >= activity.selectedPosition) {
                            activity.isRefreshing = true;
                        }
                    } else if (isListAtBottom()) {
                        if (activity.touchY - motion.getY() >= activity.selectedPosition) {
                            activity.isScrolling = true;
                        }
                    }
                } else if (isListAtTop()) {
                    activity.hasCloudError = true;
                    activity.touchY = motion.getY();
                } else if (isListAtBottom()) {
                    activity.hasCloudError = true;
                    activity.touchY = motion.getY();
                }
                break;
        }

        // Returns false so the ListView still handles the touch and keeps scrolling normally.
        return false;
    }

    /**
     * Check if the list is scrolled to its top
     *
     * @return boolean: true if the list is empty or the first item is at the top
     */
    private boolean isListAtTop() {
        return (activity.listView.getChildCount() == 0)
                || activity.listView.getChildAt(0).getTop() == 0;
    }

    /**
     * Check if the list is scrolled to its bottom
     *
     * @return boolean: true if the last item ends at the bottom of the list
     */
    private boolean isListAtBottom() {
        // An empty list counts as at the top but never as at the bottom, so an empty list cannot
        // trigger load-more.
        return (activity.listView.getChildCount() != 0)
                && activity.listView.getChildAt(activity.listView.getChildCount() - 1)
                .getBottom() == activity.listView.getHeight();
    }
}
