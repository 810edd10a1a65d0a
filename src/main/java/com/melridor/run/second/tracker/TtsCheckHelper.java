/*
 * Runs once the TextToSpeech engine reports initialization: it picks a locale, and if the engine
 * supports it, enables speech on the binder, sets the language and a slower rate, and registers an
 * UtteranceListener. Otherwise it shows a dialog whose three options are handled by the not-now,
 * guide and download listeners, which reach back into this helper and its binder. The ttsDialog
 * field is the state those listeners share and clear.
 */
package com.melridor.run.second.tracker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.melridor.run.second.R;

import java.util.Locale;

/**
 * Ask user to install lacking TTS.
 */
class TtsCheckHelper implements TextToSpeech.OnInitListener
{
    final ActivityTrackerService.ActivityTrackerBinder owner;
    ProgressDialog progressDialog;
    AlertDialog ttsDialog;
    final String ttsApkName;
    
    TtsCheckHelper(ActivityTrackerService.ActivityTrackerBinder owner) 
    {
        this.owner = owner;
        progressDialog = null;
        ttsDialog = null;
        ttsApkName = "GoogleTTS.apk";
    }

    @Override
    public void onInit(int status)
    {
    	// The locale is chosen from the localized email label in the app resources; a label
    	// matching none of the listed values keeps Locale.US.
    	String strEmail = owner.service.getString(R.string.STRING_M0_1_EMAIL);
    	Locale locale = Locale.US;
    	if(strEmail.equals( "E-Mail"))
    			locale = Locale.US;
    	else if(strEmail.equals("電子信箱"))
    		locale = Locale.CHINESE;
    	else if(strEmail.equals("电子邮箱"))
    		locale = Locale.CHINESE;
    	else if(strEmail.equals("メールボックス"))
    		locale = Locale.US;
    	
        // Non-negative results from isLanguageAvailable mean the language, possibly with country
        // or variant, is supported; negative results mean missing data or no support.
        if (owner.tts.isLanguageAvailable(locale) >= 0)
        {
            owner.speechEnabled = true;
            owner.audioManager = (AudioManager) owner.service.getSystemService(Context.AUDIO_SERVICE);
            owner.tts.setLanguage(locale);
            // 0.75 is three quarters of the normal rate of 1.0.
            owner.tts.setSpeechRate(0.75F);
            owner.tts.setOnUtteranceCompletedListener(new UtteranceListener(this));
        } 
        else 
        {
            showCheckTtsDialog();
        }
    }

    private void showCheckTtsDialog() 
	{
		if (owner.activity != null) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
			builder.setCancelable(false);
			View view = owner.activity.getLayoutInflater().inflate(R.layout.dailog_checkgoogletts, null);
			builder.setView(view);
			ttsDialog = builder.create();
			if (!owner.activity.isFinishing()) 
				ttsDialog.show();

			TextView tvnotNow = (TextView) view.findViewById(R.id.tv_checktts_notnow);
			tvnotNow.setOnClickListener(new NotNowClickListener(this));
			
			TextView tvGuide = (TextView) view.findViewById(R.id.tv_checktts_guide);
			tvGuide.setOnClickListener(new GuideClickListener(this));
			
			TextView tvDownload = (TextView) view.findViewById(R.id.tv_checktts_download);
			tvDownload.setOnClickListener(new DownloadClickListener(this));
		}
	}
}
