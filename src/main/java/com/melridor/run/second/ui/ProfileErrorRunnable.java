/*
 * Ends the save flow on the UI thread, through onSaveFinished, after a login failure.
 */
package com.melridor.run.second.ui;

/* 登入雲端時發生錯誤時於UI執行緒啟動錯誤告示資訊 */
class ProfileErrorRunnable implements Runnable {

	private final ProfileCallback callback;

	ProfileErrorRunnable(ProfileCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		this.callback.activity.onSaveFinished();
	}

}
