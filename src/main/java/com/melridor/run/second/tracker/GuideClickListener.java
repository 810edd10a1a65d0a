/*
 * Sends the user to the system text-to-speech settings screen when the guide option is tapped, and
 * closes the current activity once that screen has started.
 */
package com.melridor.run.second.tracker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

class GuideClickListener implements View.OnClickListener
{
    final TtsCheckHelper owner;
    
    GuideClickListener(TtsCheckHelper owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try 
        {
            owner.owner.activity.startActivity(intent);
            owner.owner.activity.finish();
        } 
        catch (ActivityNotFoundException ex) 
        {
            // Reached when no installed activity handles the settings action; the current activity
            // then stays open and only a short toast appears.
            Toast.makeText(owner.owner.service.getApplicationContext(),
                    "Unsupport TTS",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
