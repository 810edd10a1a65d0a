/*
 * Closes the soft keyboard when an Enter key event reaches the editor-action callback of a text
 * field on the mood screen.
 */
package com.melridor.run.second.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class HideKeyboardOnEnterListener
        implements TextView.OnEditorActionListener {
    final SetMoodActivity activity;

    HideKeyboardOnEnterListener(SetMoodActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true, consuming the event, only for an Enter key event. IME actions that arrive
        // with a null event fall through as unhandled.
        boolean handled = false;
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token comes from the activity's noteInput, whichever view v is.
            // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(activity.noteInput.getApplicationWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
            handled = true;
        }
        return handled;
    }
}
