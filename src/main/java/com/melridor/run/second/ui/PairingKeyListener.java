package com.melridor.run.second.ui;

import android.view.KeyEvent;
import android.view.View;

class PairingKeyListener implements View.OnKeyListener {

	private final Pairing820iDeviceActivity activity;

	PairingKeyListener(Pairing820iDeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Every key event that is not Enter or Back stays unconsumed, so the view still gets
		// normal typing.
		boolean handled = true;
		switch (keyCode) {

			case KeyEvent.KEYCODE_ENTER:
				// 監控並抓取軟鍵盤`Enter`鈕並執行時序起始方法
				if (event.getAction() == KeyEvent.ACTION_UP) {
					this.activity.checkPairCode();
				}
				break;

			case KeyEvent.KEYCODE_BACK:
				// Back calls onResume on the activity directly, once per press, and consumes the
				// key, so the default back handling never runs.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					this.activity.onResume();
				}
				break;

			default:
				handled = false;
				break;
		}
		return handled;
	}
  
}
