package com.melridor.run.second.tracker;

import android.text.format.DateUtils;

/**
 * A Runnable task that updates the tracker's statistics, then posts the owner's tick runnable
 * again one second later on the owner's {@code handler}.
 */
class ActivityUpdateTask implements Runnable
{
    final ActivityTrackerService.ActivityTrackerBinder owner;
    
    /**
     * Construct a new {@code ActivityUpdateTask}.
     * 
     * @param owner
     *            the tracker binder whose statistics are updated.
     */
    ActivityUpdateTask(ActivityTrackerService.ActivityTrackerBinder owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void run()
    {
        // Removing first keeps only one pending tick, so a run that overlaps an earlier post never
        // doubles the rate.
        owner.handler.removeCallbacks(owner.tickRunnable);
        owner.updateStats();
        // Rescheduling after the update makes the interval one second plus the time the update
        // takes.
        owner.handler.postDelayed(owner.tickRunnable, DateUtils.SECOND_IN_MILLIS);
    }
}
