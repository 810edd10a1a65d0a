/*
 * Runs one second after a debounced adapter-on broadcast. It calls the service's four static
 * connect methods in turn, each with startScan false, so each profile is re-initialised and, when
 * it has a context, connects to its stored address.
 */
package com.melridor.run.second.notification;

class DelayedStartAll implements Runnable {
    final BluetoothStateReceiver receiver;

    DelayedStartAll(BluetoothStateReceiver bluetoothStateReceiver) {
        this.receiver = bluetoothStateReceiver;
    }

    @Override
    public void run() {
        NotificationListenerForRUN.connectXpro(false);
        NotificationListenerForRUN.connect110i(false);
        NotificationListenerForRUN.connectPlus110i(false);
        NotificationListenerForRUN.connectCareWatch(false);
    }
}
