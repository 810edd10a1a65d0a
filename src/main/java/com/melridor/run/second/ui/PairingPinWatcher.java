/*
 * Watches the activity's code field. Whenever it holds exactly four characters, it runs the
 * pairing code check and then hides the soft keyboard.
 */
package com.melridor.run.second.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

class PairingPinWatcher implements TextWatcher {

	private final Pairing820iDeviceActivity activity;

	PairingPinWatcher(Pairing820iDeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// This runs after every change that leaves four characters, such as replacing one digit in
		// a full field, so checkPairCode can run more than once.
		if (this.activity.codeInput.getText().toString().length() == 4) {
			// 監控並抓取EditText變更事件抓取輸入事件
			this.activity.checkPairCode();
			// 以最後一個輸入事件結束時（亦即第4位數）啟動時序起始方法
			// 以下方法用來關閉軟鍵盤
			InputMethodManager imm = (InputMethodManager) this.activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.activity.codeInput.getWindowToken(),
					0);
		}
	}
  
}
