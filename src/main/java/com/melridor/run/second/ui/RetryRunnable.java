/*
 * Refreshes the swimming detail page with refreshPage(true, false), the same call AuthCallback
 * makes when no credentials are stored.
 */
package com.melridor.run.second.ui;

class RetryRunnable implements Runnable
{
	final AuthCallback callback;
	
	RetryRunnable(AuthCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void run() 
	{
		callback.activity.refreshPage(true, false);
	}
}
