/*
 * Dialog button handler that starts ActivityFullMapActivity from the activity held by
 * CloudMessageHandler2. It passes the URL given at construction as the "url" extra.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class OpenFullMapClickListener implements DialogInterface.OnClickListener {

	final CloudMessageHandler2 parent;
	private final String url;

	OpenFullMapClickListener(CloudMessageHandler2 handler, String url) {
		parent = handler;
		this.url = url;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int id) {
		parent.activity.startActivity(new Intent(parent.activity, ActivityFullMapActivity.class)
			.putExtra("url", url)
		);
    }

}
