// Stand-in for a watch of the six models the app pairs (110i, 110iPlus, CareWatch, X-PRO, 820i, 790):
// its name and scan record, its PIN, the GATT table of its model and its answers to the app's commands.
package com.melridor.standin.watch;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Watches within reach sit in {@link #AIR}. Replies go out in the watch's framing: byte 0 holds the
 * frame type in bits 7-6 (00 single, 01 first, 11 middle, 10 last) and a sequence number in bits 4-0
 * that goes up by one a frame and wraps from 31 to 0; a payload longer than 19 bytes is split.
 */
public class Watch {

	public enum Model {
		W110I("MelriDor_110i", "1978", "1981", "1982"),
		W110I_PLUS("MelriDor_110i_Plus", "1b78", "1b81", "1b82"),
		CARE_WATCH("MelriDor_CARE_WATCH", "1c78", "1c81", "1c82"),
		XPRO("MelriDor_X-PRO", "1878", "1881", "1882"),
		W820I("MelriDor_IRONMAN", "1778", "1781", "1782"),
		W790("MelriDor_790", "6e400001", "6e400002", "6e400003", "6e400004");

		public final String name;
		final String[] uuids;

		Model(String name, String... ids) {
			this.name = name;
			uuids = new String[ids.length];
			for (int i = 0; i < ids.length; i++)
				uuids[i] = ids[i].length() == 4 ? "0000" + ids[i] + "-2d2e-4546-494c-52554f594f47"
						: ids[i] + "-b5a3-f393-e0a9-e50e24dcca9e";
		}
	}

	public static final List<Watch> AIR = new ArrayList<Watch>();
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final Model model;
	public final String address;
	public int rssi = -60;
	/** A watch waiting for the phone to pair stops advertising. */
	public boolean advertises = true;
	/** Asked for when bonding; null bonds without one. */
	public String pin = "1234";
	public byte[] scanRecord = new byte[0];
	public String firmware = "1.02.05";
	public byte battery = 80;
	/** 820i: the code it shows and the id of the pairing it offers. */
	public byte[] pairCode = { 1, 2, 3, 4 };
	public byte pairId = 7;
	/** Sequence number of the next frame it sends. */
	public int sequence = 0;
	/** When false the notification frames go unanswered. */
	public boolean acks = true;
	public boolean bonded, paired;
	public int stepGoal;
	/** What it holds for a sync, and its answers to the sync commands. */
	public final WatchRecords records = new WatchRecords();
	/** Everything the phone wrote, frame by frame, and the notifications it showed ("status:text"). */
	public final List<byte[]> received = new ArrayList<byte[]>();
	public final List<String> messages = new ArrayList<String>();
	private ByteArrayOutputStream message;
	private int messageStatus, messageLength;

	public Watch(Model model, String address) {
		this.model = model;
		this.address = address;
		// the 110iPlus and 790 screens pick their watch by what follows these markers in the record
		if (model == Model.W110I_PLUS)
			scanRecord = new byte[] { 0x11, 0x09, 0, (byte) 0xB3, 0, 0, (byte) 0xB4, 0, 0, 0, (byte) 0xB4, 0, 0, 0,
					(byte) 0xB5, 0, 0, 0 };
		if (model == Model.W790)
			scanRecord = new byte[] { 0x0e, (byte) 0xff, (byte) 0xd0, 'D', '1', '8', '0', 0, '7', '9', '0', '-', '1', '1', 0 };
	}

	public static Watch at(String address) {
		for (Watch watch : AIR)
			if (watch.address.equalsIgnoreCase(address))
				return watch;
		return null;
	}

	/** The service of its model: the control characteristic (write, notify) first, then the others. */
	public BluetoothGattService service() {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(model.uuids[0]),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (int i = 1; i < model.uuids.length; i++) {
			int properties = i == 1 ? BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
					| BluetoothGattCharacteristic.PROPERTY_INDICATE
					: BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
					UUID.fromString(model.uuids[i]), properties, BluetoothGattCharacteristic.PERMISSION_WRITE
							| BluetoothGattCharacteristic.PERMISSION_READ);
			characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(characteristic);
		}
		return service;
	}

	public boolean acceptsPin(byte[] typed) {
		return pin == null || typed != null && pin.equals(new String(typed, StandardCharsets.UTF_8));
	}

	/** A read of a status characteristic gives the battery level. */
	public byte[] read() {
		return new byte[] { battery };
	}

	/** Takes one frame written to the control characteristic; returns the frames it sends back. */
	public List<byte[]> write(byte[] frame) {
		received.add(frame.clone());
		List<byte[]> out = new ArrayList<byte[]>();
		// the app writes no bytes of its own to the 790
		if (model == Model.W790 || frame.length < 2)
			return out;
		if (records.answer(this, frame, out))
			return out;
		int type = (frame[0] & 0xC0) >> 6;
		if (type >= 2) {
			take(frame, 1);
			ack(out);
			return out;
		}
		switch (frame[1]) {
		case 0x01:
			if (model == Model.W820I) {
				int now = (int) (System.currentTimeMillis() / 1000);
				byte[] fw = firmware.getBytes(StandardCharsets.US_ASCII);
				byte[] reply = new byte[10 + fw.length];
				reply[0] = 0x03;
				le(reply, 1, now, 4);
				System.arraycopy(pairCode, 0, reply, 5, 4);
				reply[9] = pairId;
				System.arraycopy(fw, 0, reply, 10, fw.length);
				send(out, reply);
			}
			break;
		case 0x04:
			if (model == Model.W820I && frame.length > 2 && frame[2] == pairId) {
				paired = true;
				send(out, new byte[] { 0x13 });
			}
			break;
		case 0x0D:
			byte[] fw = firmware.getBytes(StandardCharsets.US_ASCII);
			byte[] reply = new byte[4 + fw.length];
			reply[0] = 0x0E;
			reply[1] = frame[2];
			reply[2] = 1;
			reply[3] = (byte) fw.length;
			System.arraycopy(fw, 0, reply, 4, fw.length);
			send(out, reply);
			break;
		case 0x11:
			stepGoal = (frame[4] & 0xff) | (frame[5] & 0xff) << 8 | (frame[6] & 0xff) << 16 | (frame[7] & 0xff) << 24;
			send(out, new byte[] { 0x12, frame[2], 1 });
			break;
		case 0x50:
			message = new ByteArrayOutputStream();
			messageStatus = frame[3];
			messageLength = (frame[4] & 0xff) | (frame[5] & 0xff) << 8;
			take(frame, 6);
			ack(out);
			break;
		}
		return out;
	}

	private void take(byte[] frame, int from) {
		if (message == null)
			return;
		message.write(frame, from, Math.min(frame.length - from, messageLength - message.size()));
		if (message.size() >= messageLength) {
			messages.add(messageStatus + ":" + new String(message.toByteArray(), StandardCharsets.UTF_8));
			message = null;
		}
	}

	private void ack(List<byte[]> out) {
		if (acks)
			send(out, new byte[] { 0x51, 0, 1 });
	}

	/** Frames a reply: up to 19 payload bytes a frame behind the header byte. */
	public void send(List<byte[]> out, byte[] payload) {
		for (int from = 0; from < payload.length; from += 19) {
			int length = Math.min(19, payload.length - from);
			int type = payload.length <= 19 ? 0 : from == 0 ? 1 : from + length >= payload.length ? 2 : 3;
			byte[] frame = new byte[length + 1];
			frame[0] = (byte) (type << 6 | sequence);
			sequence = (sequence + 1) % 32;
			System.arraycopy(payload, from, frame, 1, length);
			out.add(frame);
		}
	}

	private static void le(byte[] to, int at, int value, int size) {
		for (int i = 0; i < size; i++)
			to[at + i] = (byte) (value >> (8 * i));
	}
}
