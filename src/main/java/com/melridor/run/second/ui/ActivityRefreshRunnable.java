/*
 * Runnable that asks the activity held by its parent callback to refresh its view with (true,
 * false).
 */
package com.melridor.run.second.ui;

class ActivityRefreshRunnable implements Runnable {
    final CommentPostCallback parent;

    ActivityRefreshRunnable(CommentPostCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.activity.refreshView(true, false);
    }
}
