// Stands in for a watch on the air: Robolectric's Bluetooth shadows, extended so that the watches in
// Watch.AIR advertise to the phone's scans, bond with their PIN and answer over GATT.
package com.melridor.standin.watch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Register all three with {@code @Config(shadows = {...})}. Everything a watch does arrives later on the main looper. */
public final class WatchShadows {

	/** How long a watch takes to check a PIN and finish a bond. */
	public static final int BOND_MS = 1500;

	/**
	 * A delay of 0 still waits until the test idles the main looper, so every caller returns its
	 * result before any callback it causes reaches the app.
	 */
	static void later(int delayMs, Runnable task) {
		new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
	}

	/** The watch asks the phone to pair with it (its pair button). */
	public static void askToPair(Watch watch) {
		// send adds this device as EXTRA_DEVICE, so the app's receiver sees which watch asked.
		final Device device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(watch.address));
		later(0, new Runnable() {
			public void run() {
				// No bond is started here, so a setPin that answers this request only stores the
				// PIN until the app calls createBond.
				device.send(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,
						BluetoothDevice.PAIRING_VARIANT_PIN));
			}
		});
	}

	/**
	 * Scans and the bonded list come from Watch.AIR, not from Robolectric's own lists.
	 */
	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		@RealObject BluetoothAdapter adapter;

		/** Each watch within reach advertises once to a scan that starts. */
		@Implementation
		protected boolean startLeScan(final BluetoothAdapter.LeScanCallback callback) {
			// The super call registers the callback, which the posted tasks test for before
			// reporting.
			boolean started = super.startLeScan(callback);
			// One task per watch in reach when the scan starts; a watch added to AIR afterwards is
			// not reported to this scan.
			for (final Watch watch : Watch.AIR)
				later(0, new Runnable() {
					public void run() {
						// Checked when the task runs: a scan stopped before the looper idles gets
						// nothing, as does a watch whose advertises flag was cleared meanwhile.
						if (watch.advertises && getLeScanCallbacks().contains(callback))
							callback.onLeScan(adapter.getRemoteDevice(watch.address), watch.rssi, watch.scanRecord);
					}
				});
			return started;
		}

		@Implementation
		protected Set<BluetoothDevice> getBondedDevices() {
			// Built anew on each call from the watches' bonded flags, so checkPin and removeBond
			// show at once, and a watch taken out of AIR drops out.
			Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
			for (Watch watch : Watch.AIR)
				if (watch.bonded)
					bonded.add(adapter.getRemoteDevice(watch.address));
			return bonded;
		}
	}

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject BluetoothDevice device;
		/**
		 * Holds the PIN from setPin until checkPin's task uses it and clears it.
		 */
		byte[] typedPin;
		/**
		 * True from createBond until the PIN check ends; while set, a second createBond returns
		 * false.
		 */
		boolean bonding;

		Watch watch() {
			// Looked up on each call, so it is null when no watch in AIR has this address.
			return Watch.at(device.getAddress());
		}

		@Implementation
		protected String getName() {
			return watch() != null ? watch().model.name : super.getName();
		}

		/** The watch asks for a PIN unless one was set first; it checks the PIN in BOND_MS. */
		@Implementation
		protected boolean createBond() {
			// An address with no watch, or a bond already under way, gets false and no broadcasts.
			if (watch() == null || bonding)
				return false;
			bonding = true;
			later(0, new Runnable() {
				public void run() {
					bondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
					// With no PIN on the watch, or a PIN set before createBond, the check starts
					// at once; otherwise the app is asked for a PIN and setPin starts it.
					if (typedPin != null || watch().pin == null)
						checkPin();
					else
						send(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,
								BluetoothDevice.PAIRING_VARIANT_PIN));
				}
			});
			return true;
		}

		@Implementation
		protected boolean setPin(byte[] pin) {
			typedPin = pin;
			// Outside a bond the PIN is only kept for the next createBond.
			if (bonding)
				checkPin();
			return true;
		}

		void checkPin() {
			later(BOND_MS, new Runnable() {
				public void run() {
					bonding = false;
					// A PIN the watch rejects leaves it unbonded and ends with BOND_NONE after
					// BOND_BONDING; the PIN is cleared either way, so each bond needs one typed
					// anew.
					watch().bonded = watch().acceptsPin(typedPin);
					typedPin = null;
					bondState(watch().bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE,
							BluetoothDevice.BOND_BONDING);
				}
			});
		}

		@Implementation
		protected boolean removeBond() {
			if (watch() == null || !watch().bonded)
				return false;
			// Cleared before the broadcast is posted, so getBondedDevices already leaves the watch
			// out when the app hears of it.
			watch().bonded = false;
			later(0, new Runnable() {
				public void run() {
					bondState(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
				}
			});
			return true;
		}

		void bondState(int state, int previous) {
			send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
					.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
		}

		void send(Intent intent) {
			// Each broadcast carries the device, as the system's bond and pairing broadcasts do.
			RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}

		/** A watch within reach takes the connection and offers its service. */
		@Implementation
		protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
			final BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
			final Gatt shadow = Shadow.extract(gatt);
			if (watch() != null) {
				// Added before the connection is reported, so the later discoverServices finds the
				// watch's service.
				shadow.addDiscoverableService(watch().service());
				later(0, new Runnable() {
					public void run() {
						// A gatt closed before the looper idles never reports a connection; an
						// address with no watch in AIR never connects.
						if (!shadow.isClosed())
							shadow.notifyConnection(device.getAddress());
					}
				});
			}
			return gatt;
		}
	}

	@Implements(BluetoothGatt.class)
	public static class Gatt extends ShadowBluetoothGatt {
		@RealObject BluetoothGatt gatt;

		Watch watch() {
			return Watch.at(gatt.getDevice().getAddress());
		}

		/** Runs a callback later, as the Bluetooth stack does, unless the connection was closed. */
		void answer(Runnable task) {
			later(0, new Runnable() {
				public void run() {
					// Both are tested when the task runs, so a close after the request still drops
					// its answer.
					if (!isClosed() && getGattCallback() != null)
						task.run();
				}
			});
		}

		@Implementation
		protected boolean discoverServices() {
			answer(new Runnable() {
				public void run() {
					Gatt.super.discoverServices();
				}
			});
			return true;
		}

		@Implementation
		protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
			answer(new Runnable() {
				public void run() {
					getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
				}
			});
			return true;
		}

		@Implementation
		protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
			final byte[] frame = characteristic.getValue();
			// No watch or no value: false, and no callback follows.
			if (watch() == null || frame == null)
				return false;
			answer(new Runnable() {
				public void run() {
					// Each reply goes out in its own later callback, in the order write returned
					// them; the characteristic gets each reply's value just before its callback.
					for (final byte[] reply : watch().write(frame))
						answer(new Runnable() {
							public void run() {
								characteristic.setValue(reply);
								getGattCallback().onCharacteristicChanged(gatt, characteristic);
							}
						});
				}
			});
			return true;
		}

		@Implementation
		protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
			answer(new Runnable() {
				public void run() {
					characteristic.setValue(watch().read());
					getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
				}
			});
			return true;
		}

		@Implementation
		protected boolean readRemoteRssi() {
			answer(new Runnable() {
				public void run() {
					getGattCallback().onReadRemoteRssi(gatt, watch().rssi, BluetoothGatt.GATT_SUCCESS);
				}
			});
			return true;
		}

		@Implementation
		protected void disconnect() {
			// A gatt that is not connected reports nothing.
			if (isConnected())
				answer(new Runnable() {
					public void run() {
						notifyDisconnection(gatt.getDevice().getAddress());
					}
				});
		}
	}
}
