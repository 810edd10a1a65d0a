/*
 * Brackets an animation on LoginActivityForZhrCN. The environment views are refreshed when it
 * starts, and switchEnabled is set true when it ends. Because Animator reports an end after a
 * cancel too, a cancel also sets switchEnabled.
 */
package com.melridor.run.second.ui;

import android.animation.Animator;

class ZhrAnimationStartListener implements Animator.AnimatorListener {
    final LoginActivityForZhrCN activity;

    ZhrAnimationStartListener(LoginActivityForZhrCN activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator arg0) {
        activity.refreshEnvironmentViews();

    }

    @Override
    public void onAnimationEnd(Animator arg0) {
        activity.switchEnabled = true;
    }

    @Override
    public void onAnimationCancel(Animator arg0) {
    }

    @Override
    public void onAnimationRepeat(Animator arg0) {
    }
}
