package com.melridor.run.second.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.BleConnectionManager;
import com.melridor.run.second.ble.gatt.Watch110iConfig;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.util.ScanFlags.NotificationSource;
import com.melridor.standin.watch.Watch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the watch link rests on: the frames of a reply and the acknowledged frames of a notification. */
public class WatchProtocolTest extends WatchTestBase {

	/** A reply longer than one frame comes in a first, middle and last frame whose sequence numbers go on from 31 to 0. */
	@Test
	public void aReplyIsJoinedAcrossTheSequenceWrapAndDroppedWhenAFrameIsLost() throws Exception {
		Watch watch = watch(Watch.Model.W820I, "00:07:80:18:00:01");
		// The long firmware text makes the pairing reply span several frames.
		watch.firmware = "1.02.05-IRONMAN-820i-build-20161123";
		// The reply's frames start at sequence 31, so they wrap within one reply.
		watch.sequence = 31;
		Searh820iDeviceActivity screen = open(Searh820iDeviceActivity.class,
				new Intent(app, Searh820iDeviceActivity.class).putExtra("deviceName", app.getString(R.string.STRING_M3_1_820i)));
		// The handler is called directly. The first call shows the preparation and the second
		// searches.
		screen.onSearchDeviceBottonNextClicked(null);
		screen.onSearchDeviceBottonNextClicked(null);
		idle(3000);

		assertEquals(Pairing820iDeviceActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The joined reply sets these static fields, and the broken reply below must leave them
		// alone.
		assertEquals("1234", PairingActivity.pairCode);
		assertEquals(watch.firmware, PairingActivity.firmwareVersion);

		// the same reply again, its middle frame lost on the way
		List<byte[]> frames = new ArrayList<byte[]>();
		// send fills frames with the reply split the way the watch sends it. get(2) below needs at
		// least three frames.
		watch.send(frames, new byte[] { 0x03, 0, 0, 0, 0, 5, 6, 7, 8, 1, 'l', 'o', 's', 't', '-', 'f', 'r', 'a', 'm', 'e', '-', 'o',
				'f', '-', 'a', '-', 'l', 'o', 'n', 'g', '-', 'r', 'e', 'p', 'l', 'y', '-', 't', 'h', 'a', 't', '!' });
		// Skipping the middle frame means the first and last frames no longer follow in sequence.
		for (byte[] frame : asList(frames.get(0), frames.get(2)))
			app.sendBroadcast(new Intent("ACTION_DATA_AVAILABLE_820i").putExtra("RECEIVE_RAWDATA", frame));
		idle(0);
		// Nothing new opens and pairCode keeps its value, so the broken reply was dropped instead
		// of joined.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("1234", PairingActivity.pairCode);
	}

	/** Each frame of a notification waits 1 s for the watch's 0x51; it is sent again up to five times, then given up. */
	@Test
	public void anUnacknowledgedNotificationIsRetriedFiveTimesThenGivenUp() throws Exception {
		Watch watch = watch(Watch.Model.W110I, "00:07:80:11:00:01");
		paired(watch, "GoWatch110i", "Seletc_110i_Setting");
		listenerStarts();

		NotificationListenerForRUN.notifyUser(NotificationSource.SMS, "Dinner at eight tonight?", "Notification_SMS");
		idle(0);
		assertEquals(asList("1:Dinner at eight tonight?"), watch.messages);

		watch.acks = false;
		NotificationListenerForRUN.notifyUser(NotificationSource.SMS, "Running late, sorry!", "Notification_SMS");
		NotificationListenerForRUN.notifyUser(NotificationSource.phoneON, "Mum calling from home", "Notification_Phone");
		// The SMS and then the call are queued, and the call waits behind the unanswered SMS.
		idle(0);
		for (int second = 0; second < 6; second++)
			waitOneSecond(Watch110iConfig.DEVICE_CONFIG);
		// The SMS went once and was retried five times. The call went out once, only after the SMS
		// was given up.
		assertEquals(6, notificationStarts(watch, "Running late".getBytes()[0]));
		assertEquals(1, notificationStarts(watch, 'M'));

		// the next one keeps its own retries
		watch.acks = true;
		waitOneSecond(Watch110iConfig.DEVICE_CONFIG);
		waitOneSecond(Watch110iConfig.DEVICE_CONFIG);
		// The call's frame goes once more and is acknowledged. The SMS that was given up never
		// reaches the messages.
		assertEquals(2, notificationStarts(watch, 'M'));
		assertEquals(asList("1:Dinner at eight tonight?", "2:Mum calling from home"), watch.messages);
	}

	/** A second passes; the connection's timeouts run on its own thread. */
	static void waitOneSecond(BleConnectionManager connection) throws Exception {
		idle(1000);
		// This reads the private field incomingHandler by reflection, so renaming that field
		// breaks the helper.
		Field incoming = BleConnectionManager.class.getDeclaredField("incomingHandler");
		incoming.setAccessible(true);
		// This runs the timeouts now due on the connection's looper, which idling the main looper
		// does not reach.
		shadowOf(((Handler) incoming.get(connection)).getLooper()).idle();
		// This drains whatever those timeouts posted back to the main looper.
		idle(0);
	}

	/** How many first frames of a notification whose text begins with the given byte the watch got. */
	static int notificationStarts(Watch watch, int firstByte) {
		// Byte 1 is the op, 0x50 in a notification's frame here, and the text starts at byte 6.
		// Frames of 6 bytes or fewer are skipped.
		int count = 0;
		for (byte[] frame : watch.received)
			if (frame.length > 6 && frame[1] == 0x50 && frame[6] == firstByte)
				count++;
		return count;
	}
}
