/*
 * A clickable, underlined span on the environment introduction screen. A tap finishes the screen
 * with result code 87, which the caller can tell apart from the exit link's 94.
 */
package com.melridor.run.second.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class EnvironmentCancelLinkSpan extends ClickableSpan {
    final EnvironmentIntroductionActivity activity;

    EnvironmentCancelLinkSpan(EnvironmentIntroductionActivity environmentintroductionactivity)
    {
        super();
        activity = environmentintroductionactivity;
    }

    @Override
    public void onClick(View view)
    {
        activity.setResult(87);
        activity.finish();
    }

    @Override
    public void updateDrawState(TextPaint textpaint)
    {
        // The superclass sets the default link drawing first, and the underline is then forced on.
        super.updateDrawState(textpaint);
        textpaint.setUnderlineText(true);
    }
}
