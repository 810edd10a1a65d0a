/*
 * Chains animations on LoginActivityForZhrCN: when the watched animation ends, the flip-in
 * animation starts. A cancelled Animator also reports its end, so flip-in still runs after a
 * cancel.
 */
package com.melridor.run.second.ui;

import android.animation.Animator;

class ZhrAnimationEndListener implements Animator.AnimatorListener {
    final LoginActivityForZhrCN activity;

    ZhrAnimationEndListener(LoginActivityForZhrCN activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator arg0) {
    }

    @Override
    public void onAnimationEnd(Animator arg0) {
        activity.animateFlipIn();

    }

    @Override
    public void onAnimationCancel(Animator arg0) {
    }

    @Override
    public void onAnimationRepeat(Animator arg0) {
    }
}
