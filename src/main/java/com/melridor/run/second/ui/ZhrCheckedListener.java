/*
 * Copies the checkbox state into the agreed flag of LoginActivityForZhrCN, so agreed always
 * matches the latest checked value.
 */
package com.melridor.run.second.ui;

import android.widget.CompoundButton;

class ZhrCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final LoginActivityForZhrCN activity;

    ZhrCheckedListener(LoginActivityForZhrCN activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.agreed = true;
        } else {
            activity.agreed = false;
        }
    }
}
