/*
 * A clickable, underlined span on the environment introduction screen. A tap finishes the screen
 * with result code 94, which differs from the cancel link's 87.
 */
package com.melridor.run.second.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class EnvironmentExitLinkSpan extends ClickableSpan {
    final EnvironmentIntroductionActivity activity;

    EnvironmentExitLinkSpan(EnvironmentIntroductionActivity environmentintroductionactivity)
    {
        super();
        activity = environmentintroductionactivity;
    }

    @Override
    public void onClick(View view)
    {
        activity.setResult(94);
        activity.finish();
    }

    @Override
    public void updateDrawState(TextPaint textpaint)
    {
        // The superclass applies the default link drawing, and the underline is then forced on.
        super.updateDrawState(textpaint);
        textpaint.setUnderlineText(true);
    }
}
