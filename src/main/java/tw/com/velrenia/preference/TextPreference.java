/*
 * Preference subclass that adds no behaviour of its own: each of its three constructors passes its
 * context, attributes and style straight to Preference.
 */
package tw.com.velrenia.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference that simply shows text.
 */
public class TextPreference extends Preference {
	public TextPreference(Context context, AttributeSet atts, int style) {
		super(context, atts, style);
	}

	public TextPreference(Context context, AttributeSet atts) {
		super(context, atts);
	}

	public TextPreference(Context context) {
		super(context);
	}
}
