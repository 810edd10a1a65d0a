/*
 * Login callback for the upload screen. On failure it shows the upload-failed dialog on the UI
 * thread. On a result it shows the same dialog if no credentials are stored; otherwise it sets up
 * the cloud session and starts uploading from the first file.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class UploadCallback
  implements AuthCallbacks.LoginCallback
{
  final ActivityTrackerUploadGPX gpx;
  
  UploadCallback(ActivityTrackerUploadGPX parent)
  {
    this.gpx = parent;
  }
  
  @Override
  public void onFailure(int i, String s)
  {
    gpx.runOnUiThread(new UploadErrorRunnable(this));
  }
  
  @Override
  public void onResult(boolean flag)
  {
    if (RunUtils.hasLoginCredentials(gpx))
    {
      // Reuses the shared connection and creates one only when none exists yet.
      if (GlobalState.sessionInfo == null) {
        GlobalState.sessionInfo = new CloudConnection(gpx);
      }
      // The stored AuthToken, or an empty string if it is absent, becomes the session cookie.
      GlobalState.sessionInfo.setCookie(gpx.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
      GlobalState.userInfo = new CloudApi(gpx.refreshHandler);
      // Resetting the index makes uploadNextFile begin at the first file.
      gpx.uploadIndex = 0;
      gpx.uploadNextFile();
    }
    else
    {
      gpx.showUploadFailedDialog();
    }
  }
}
