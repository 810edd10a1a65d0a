/*
 * Dialog button handler on the sync-failure alert that opens DirectionActivity and leaves the
 * detail activity on the back stack.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class OpenHelpListener implements DialogInterface.OnClickListener {

  final SyncProgressListener2 owner;
  OpenHelpListener(SyncProgressListener2 owner) {
    this.owner = owner;
  }

  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    owner.activity.startActivity(new Intent(owner.activity, DirectionActivity.class));
    return;
  }
}
