/*
 * Dismisses the TTS check dialog when the user declines, and nulls the helper's reference so the
 * other listeners find it gone.
 */
package com.melridor.run.second.tracker;

import android.view.View;

class NotNowClickListener implements View.OnClickListener
{
    final TtsCheckHelper owner;
    
    NotNowClickListener(TtsCheckHelper owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        if (owner.ttsDialog != null) 
        {
            owner.ttsDialog.dismiss();
            owner.ttsDialog = null;
        }
    }
}
