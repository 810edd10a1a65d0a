/*
 * Starts a new thread running the activity's drawRouteTask on each global layout pass, so the task
 * runs once per pass for as long as the listener stays registered.
 */
package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;

class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	final ActivityDetailActivity activity;
	
	GlobalLayoutListener(ActivityDetailActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout()
	{
		Thread drawRouteThread = new Thread(activity.drawRouteTask);
		drawRouteThread.start();
	}
}
