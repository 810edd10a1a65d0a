/*
 * Receives the download task's callbacks for the ephemeris screen and acts only on the final
 * status. A finish status loads the EPO records, and any other status shows the failure dialog.
 */
package com.melridor.run.second.ui;

import com.talribex.config.EnvironmentConfig;

import tw.com.velrenia.net.ApkDownloader;

class ApkDownloadCallback implements ApkDownloader.taskCallback {
    final Ephemerisfor820IActivitry activity;

    ApkDownloadCallback(Ephemerisfor820IActivitry ephemerisfor820iactivitry)
    {
        super();
        activity = ephemerisfor820iactivitry;
    }

    /**
     * Progress updates and the post-execute string are ignored; only doPostStatus has an effect.
     */
    @Override
    public void doInBackground(int i)
    {
    }

    @Override
    public void doPostExecute(String s)
    {
    }

    @Override
    public void doPostStatus(EnvironmentConfig.ResultStatus resultstatus)
    {
        if (resultstatus == EnvironmentConfig.ResultStatus.finish)
            activity.loadEpoRecords();
        else
            activity.showFailureDialog();
    }
}
