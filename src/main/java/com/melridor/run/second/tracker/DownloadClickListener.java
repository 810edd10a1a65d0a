/*
 * Handles a tap on the download option of the TTS check dialog: it shows a second, non-cancelable
 * dialog whose single neutral button is handled by DownloadTtsButtonListener, then closes the
 * check dialog kept in the shared TtsCheckHelper.
 */
package com.melridor.run.second.tracker;

import android.app.AlertDialog;
import android.view.View;

import com.melridor.run.second.R;

class DownloadClickListener implements View.OnClickListener
{
    final TtsCheckHelper owner;
    
    DownloadClickListener(TtsCheckHelper owner) 
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        showDownloadDialog();
        // Nulling the helper's reference after dismissing lets the other listeners sharing the
        // helper see that the dialog is gone.
        if (owner.ttsDialog != null)
        {
            owner.ttsDialog.dismiss();
            owner.ttsDialog = null;
        }
    }

    private void showDownloadDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.owner.activity);
        builder.setCancelable(false);
        builder.setMessage(owner.owner.service.getString(R.string.STRING_M10_DAILOG_DOWNLOAD_TTS_MSG));
        builder.setNeutralButton(owner.owner.service.getString(R.string.STRING_M10_DAILOG_DOWNLOAD_TTS_BTN_POS),
                new DownloadTtsButtonListener(this));
        // Skips showing while the owning activity is finishing, so no dialog is opened on an
        // activity that is going away.
        if (!owner.owner.activity.isFinishing())
        {
            builder.show();
        }
    }
}
