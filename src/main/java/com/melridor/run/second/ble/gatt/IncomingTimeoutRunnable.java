/*
 * Acknowledgement timeout for outgoing request frames, posted on incomingHandler each time a frame
 * is sent.
 */
package com.melridor.run.second.ble.gatt;

class IncomingTimeoutRunnable implements Runnable {

    private final BleConnectionManager manager;

    IncomingTimeoutRunnable(BleConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.log("Miss!! mIncomingEventTimeoutRunnable : " + String.valueOf(manager.timeoutCount));

        if (manager.isConnected()) {
            // Up to five resends of the frame in flight: frameOffset 0 restarts the request,
            // otherwise the current continuation is sent again.
            if(manager.timeoutCount < 5) {
                manager.timeoutCount += 1;
                if(manager.frameOffset == 0) {
                    manager.startIncomingIndication();
                }
                else {
                    manager.incomingIndicationAck();
                }
            }
            else {
                // After five misses the head request is dropped and the next one, if any, starts
                // from its first frame.
                manager.pendingRequests.remove(0);
                manager.timeoutCount = 0;
                if (manager.pendingRequests.size() != 0) {
                    manager.startIncomingIndication();
                }
            }
        }
        else {
            // A lost link empties the whole queue.
            manager.clearPending();
        }
    }
}
