/*
 * Posted to the UI thread by UploadCallback when login fails; it shows the upload-failed dialog.
 */
package com.melridor.run.second.ui;

class UploadErrorRunnable
  implements Runnable
{
  final UploadCallback parent;
  
  UploadErrorRunnable(UploadCallback parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void run()
  {
    parent.gpx.showUploadFailedDialog();
  }
}
