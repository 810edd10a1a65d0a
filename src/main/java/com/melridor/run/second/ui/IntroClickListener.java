/*
 * Click handler that closes and clears any open dialog on the login screen, then opens the
 * introduction by calling onIntroductionClicked with no view.
 */
package com.melridor.run.second.ui;

import android.view.View;

class IntroClickListener implements View.OnClickListener {
    final LoginActivityForZhrCN activity;

    IntroClickListener(LoginActivityForZhrCN activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.dialog != null) {
            activity.dialog.dismiss();
            activity.dialog = null;
        }
        activity.onIntroductionClicked(null);
    }
}
