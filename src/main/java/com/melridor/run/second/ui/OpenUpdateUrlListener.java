/*
 * Dialog button handler that opens the change-log link from a firmware reply by starting
 * ActivityFullMapActivity with the link passed in the "url" extra.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class OpenUpdateUrlListener implements DialogInterface.OnClickListener {

  final FirmwareHandler owner;
  private final String url;

  OpenUpdateUrlListener(FirmwareHandler owner, String url) {
    this.owner = owner;
    this.url = url;
  }

  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    owner.activity.startActivity(new Intent(owner.activity, ActivityFullMapActivity.class).putExtra(
        "url", url));
  }
}
