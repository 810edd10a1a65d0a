/*
 * Marks fixed character ranges of three introduction strings as clickable spans and shows them in
 * three text views. linkSpanFirst and linkSpanThird each appear in two strings. A range is linked
 * only when its string is long enough, so a shorter string is shown as plain text.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.melridor.run.second.R;

public class EnvironmentIntroductionActivity extends Activity {
	
	ClickableSpan linkSpanFirst = new EnvironmentExitLinkSpan(this);
	
	ClickableSpan linkSpanSecond = new EnvironmentExitLinkSpan(this);
	
	ClickableSpan linkSpanThird = new EnvironmentCancelLinkSpan(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_environment_introduction);

		SpannableString span1 = new SpannableString(
				getString(R.string.STRING_INTRO_A1));
		// Links characters 160 to 163 (the end index 164 is exclusive); any string shorter than
		// 165 characters gets no link.
		if (span1.length() >= 165 ){
			span1.setSpan(linkSpanFirst, 160, 164, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		SpannableString span2 = new SpannableString(
				getString(R.string.STRING_INTRO_A2));
		// Needs at least 86 characters: characters 57 to 61 get the cancel span and 82 to 85 the
		// exit span.
		if (span2.length() >= 86) {
			span2.setSpan(linkSpanThird, 57, 62,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span2.setSpan(linkSpanFirst, 82,
					86, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		SpannableString span3 = new SpannableString(
				getString(R.string.STRING_INTRO_SELECT));
		// The sums mark two five-character links with a four-character gap: 14 to 18 and 23 to 27,
		// so the string must be at least 28 characters long.
		if (span3.length() >= 14 + 5 + 4 + 5) {
			span3.setSpan(linkSpanSecond, 14,
					14 + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span3.setSpan(linkSpanThird, 14 + 5 + 4, 14 + 5 + 4 + 5,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		
		TextView textView1 = (TextView) findViewById(R.id.tv_env_intro_a1);
		textView1.setText(span1);
		// LinkMovementMethod is required for taps on the spans to reach their click handlers; the
		// transparent highlight hides the tap colour.
		textView1.setMovementMethod(LinkMovementMethod.getInstance());
		textView1.setHighlightColor(Color.TRANSPARENT);
		
		TextView textView2 = (TextView) findViewById(R.id.tv_env_intro_a2);
		textView2.setText(span2);
		textView2.setMovementMethod(LinkMovementMethod.getInstance());
		textView2.setHighlightColor(Color.TRANSPARENT);
		
		TextView textView3 = (TextView) findViewById(R.id.tv_env_intro_select);
		textView3.setText(span3);
		textView3.setMovementMethod(LinkMovementMethod.getInstance());
		textView3.setHighlightColor(Color.TRANSPARENT);
	}

}
