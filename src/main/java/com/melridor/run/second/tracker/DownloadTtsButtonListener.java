/*
 * Runs on a dialog click, closes the dialog, shows a spinner that cannot be cancelled, then runs
 * itself on a new thread. That thread copies the asset named by helper.ttsApkName into a directory
 * that GetFreeSpace picks for its size. Back on the UI thread it closes the spinner and, if the
 * copy worked and the activity is still live, opens the copy as a package archive through the
 * app's FileProvider with read permission granted. The helper is reached through owner.owner, and
 * the activity and service through helper.owner.
 */
package com.melridor.run.second.tracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.melridor.run.second.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import tw.com.velrenia.io.GetFreeSpace;

/**
 * Copies the bundled TTS engine APK out of the assets and hands it to the package installer.
 */
class DownloadTtsButtonListener implements DialogInterface.OnClickListener, Runnable
{
    final DownloadClickListener owner;
    /**
     * Written on the worker thread and read in the UI runnable; null means there is nothing to
     * install.
     */
    private String apkPath;

    DownloadTtsButtonListener(DownloadClickListener owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        TtsCheckHelper helper = owner.owner;
        helper.progressDialog = ProgressDialog.show(helper.owner.activity, null,
                helper.owner.service.getString(R.string.STRING_M10_DAILOG_DOWNLOAD_TTS_MSG), true, false);
        new Thread(this).start();
    }

    @Override
    public void run()
    {
        final TtsCheckHelper helper = owner.owner;
        final Activity activity = helper.owner.activity;
        apkPath = null;
        try
        {
            InputStream input = activity.getAssets().open(helper.ttsApkName);
            // The byte count that available() reports is the space asked for; a null destination
            // skips the copy and leaves apkPath null.
            String destination = GetFreeSpace.getPath_with_EnoughSpace(input.available(), activity);
            if (destination != null)
            {
                File file = new File(destination + File.separator + helper.ttsApkName);
                OutputStream output = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int numRead;
                while ((numRead = input.read(buffer)) != -1)
                {
                    output.write(buffer, 0, numRead);
                }
                output.close();
                apkPath = file.getPath();
            }
            input.close();
        }
        catch (Exception e)
        {
            // Any failure, including one from write or close, clears the path so that no partial
            // file is offered.
            apkPath = null;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (helper.progressDialog != null)
                {
                    helper.progressDialog.dismiss();
                    helper.progressDialog = null;
                }
                if (apkPath != null && !activity.isFinishing())
                {
                    // getUriForFile needs a provider declared with the authority package name plus
                    // ".fileprovider" whose paths cover the chosen directory.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(
                            FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(apkPath)),
                            "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                }
            }
        });
    }
}
