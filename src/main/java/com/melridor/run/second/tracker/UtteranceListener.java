package com.melridor.run.second.tracker;

import android.speech.tts.TextToSpeech;

/**
 * After each utterance, decides whether to announce the stats again or to release the audio
 * focus.
 */
class UtteranceListener implements TextToSpeech.OnUtteranceCompletedListener
{
    final TtsCheckHelper owner;
    
    /**
     * @param owner
     *            the helper that registered this listener.
     */
    UtteranceListener(TtsCheckHelper owner)
    {
        this.owner = owner;
    }
    
    public void onUtteranceCompleted(String utteranceId)
    {
        // While the last speech interrupts, the stats are repeated up to three more times if the
        // previous one ended within four seconds; the counter resets otherwise.
        if (owner.owner.lastSpeakInterrupts)
        {
            if (System.currentTimeMillis() - owner.owner.lastSpeechTime < 4000L)
            {
                if (owner.owner.unusedCounter < 3)
                {
                    owner.owner.unusedCounter++;
                    owner.owner.announceStats();
                    return;
                }
                
                owner.owner.unusedCounter = 0;
            }
            else
            {
                owner.owner.unusedCounter = 0;
            }
        }
        // Focus is released only once no repeat was started.
        if (owner.owner.audioManager != null)
        	owner.owner.audioManager.abandonAudioFocus(null);
    }
}
