/*
 * Specialises BleConnectionManager for a device whose service holds three characteristics,
 * control, data and status, found by UUID substrings. After service discovery the subscriptions
 * are enabled one at a time: indication on control, then notifications on data and status. Each
 * write is started from the onDescriptorWrite callback of the one before and counted in
 * discoveryStep. After the third successful write the link is marked connected and a start command
 * is sent. onResponse can send a stop command or store a reported firmware version, and it always
 * broadcasts the raw bytes.
 */
package com.melridor.run.second.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import com.melridor.run.second.ble.command.BleCommands;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.HealthDataDao;

public class GattServiceConnection extends BleConnectionManager {
	/**
	 * Static, so every instance shares one counter of successful descriptor writes since the last
	 * service discovery.
	 */
	private static int discoveryStep = 0;
	private BluetoothGattCharacteristic controlCharacteristic = null;
	private BluetoothGattCharacteristic dataCharacteristic = null;
	private BluetoothGattCharacteristic statusCharacteristic = null;
	private UUID indicateUuid;
	private UUID notifyUuid2;
	private UUID notifyAltUuid;
	private String controlUuidFilter;
	private String dataUuidFilter;
	private String statusUuidFilter;
	private String serviceUuidFilter;

	public GattServiceConnection(String prefsName, String indicateUuidStr, String notifyUuid2Str, String notifyAltUuidStr, String serviceUuidStr, String controlUuidStr, String dataUuidStr, String statusUuidStr, String disconnectAction, String discoverFailedAction, String dataAvailableAction, String characteristicReadAction, String rssiAction, int maxRetries, String deviceId) {
		super(prefsName, indicateUuidStr, serviceUuidStr, controlUuidStr, dataUuidStr, disconnectAction, discoverFailedAction, dataAvailableAction, characteristicReadAction, rssiAction, maxRetries, deviceId);
		this.indicateUuid = UUID.fromString(indicateUuidStr);
		this.notifyUuid2 = UUID.fromString(notifyUuid2Str);
		this.notifyAltUuid = UUID.fromString(notifyAltUuidStr);
		this.controlUuidFilter = controlUuidStr;
		this.dataUuidFilter = dataUuidStr;
		this.statusUuidFilter = statusUuidStr;
		this.serviceUuidFilter = serviceUuidStr;
	}

	@Override
	public void disconnect2() {
		super.disconnect2();
		this.controlCharacteristic = null;
		this.dataCharacteristic = null;
		this.statusCharacteristic = null;
	}
	
	/**
	 * When not connected nothing is written, and a null response is broadcast under pairingKey.
	 */
	@Override
	public void writeData(byte[] data) {
		if (isConnected()) {
			writeCharacteristic(data); return;
		}
		else {
			onResponse(pairingKey, null);
		}
	}
	
	@Override
	protected void updateNotification() {

	}

	@Override
	protected void writeCharacteristic(byte[] data) {
		buildHeader(data);
	}
	
	/**
	 * Writes only if the value was set and gatt exists, then logs the outcome with each byte in
	 * unsigned decimal, e.g. 0xFF as 255.
	 */
	private void buildHeader(byte[] data) {
	{
	      if (controlCharacteristic!= null) {
	    	  boolean success= controlCharacteristic.setValue(data);
	    	  if (success) {
	    		  if (gatt == null) { success= false;}
	    		  if (success) {
	    			  success = gatt.writeCharacteristic(controlCharacteristic);
	    		  }
	    	  }
	    	  
	    	  String s="";
	    	  for (int i = 0; i < data.length; i++) {
	    		  int temp=  (byte) data[i] & 0xff;
	    		  s += temp + " ";
	    	  }
	    	  log("Control_Write_without_Response(), writeCharacteristic success? "+ success+ ", data = "+ s);
	    	  
	      }
	    }
	}
	
	@Override
	protected void onServicesDiscovered2(BluetoothGatt gatt, int status) {
		// Resets the characteristics and step counter so that a repeated discovery restarts the
		// subscription chain from the beginning.
		boolean success = false;
		this.controlCharacteristic = null;
		this.dataCharacteristic = null;
		this.statusCharacteristic = null;
		this.discoveryStep = 0;
		if (findCharacteristics(this.gatt.getServices())) {
			log("getServices() success, status connected");
			if ((this.controlCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
				// This is the first descriptor write; its callback continues the chain in
				// onDescriptorWrite.
				success = enableNotification(this.controlCharacteristic, true);
			}
		}

		if (!success) {
			onServicesFailed();
		}
	}
	
	@Override
	protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		boolean success = false;
		// A failed write leaves the counter unchanged, so the same step runs again: if the data
		// descriptor write fails, the step stays 1 and data notification is requested again. If
		// the first write fails, the step stays 0 and the default case ends the chain.
		if (status == 0) {
			discoveryStep++;
		}
		switch(discoveryStep) {
		case 1: {
			if (findCharacteristics(this.gatt.getServices())) {
				log("getServices() success, status connected");
				if ((dataCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					success = enableNotification(dataCharacteristic, true);
				}
			}

			if (!success) {
				onServicesFailed();
			}
			break;
		}
		case 2: {
			if (findCharacteristics(this.gatt.getServices())) {
				log("getServices() success, status connected");
				if ((statusCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					success = enableNotification(statusCharacteristic, true);
				}
			}

			if (!success) {
				onServicesFailed();
			}
			break;
		}
		case 3: {
			// All three writes succeeded; lastNotifyTime starts the 5-second window that
			// GattEventForwarder checks on reads.
			lastNotifyTime = System.currentTimeMillis();
			onConnected();
			break;
		}
		default: {
			break;
		}
		}
	}

	@Override
	protected boolean findCharacteristics(List<BluetoothGattService> serviceList) {
		for (BluetoothGattService service : serviceList) {
			if (service.getUuid().toString().contains(this.serviceUuidFilter)) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					boolean isCharacteristic = false;
					if (characteristic.getUuid().toString().contains(this.controlUuidFilter)) {
						controlCharacteristic = characteristic;
						isCharacteristic = true;
					}
					else if (characteristic.getUuid().toString().contains(this.dataUuidFilter)) {
						dataCharacteristic = characteristic;
						isCharacteristic = true;
					}
					else if (characteristic.getUuid().toString().contains(this.statusUuidFilter)) {
						statusCharacteristic = characteristic;
						isCharacteristic = true;
					}

					if (isCharacteristic && shouldRetry()) {
						return true;
					}
				}
			}
		}

		return false;
	}
	
	@Override
	protected boolean shouldRetry() {
		return (controlCharacteristic != null && dataCharacteristic != null && statusCharacteristic != null);
	}

	@Override
	protected boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		gatt.setCharacteristicNotification(characteristic, enabled);
		boolean result = false;
		if (this.indicateUuid.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			result = gatt.writeDescriptor(descriptor);
		}
		else if (this.notifyUuid2.equals(characteristic.getUuid()) || this.notifyAltUuid.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			descriptor.setValue(enabled? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			result = gatt.writeDescriptor(descriptor);
		}
		return result;
	}

	@Override
	protected void onConnected() {
		// Setting waitingFirmwareResponse turns on the firmware handling in onResponse and the
		// repeat request in GattEventForwarder.onCharacteristicRead.
		this.connected = true;
		this.connectionState = ConnectionState.Connected;
		this.waitingFirmwareResponse = true;
		BleCommands.sendStart(this.prefsName);
	}
	
	@Override
	protected void onResponse(String key, BluetoothGattCharacteristic characteristic) {
		byte[] response = null;
		// A null characteristic or an empty value skips decoding, and null is broadcast.
		if ((characteristic != null) && (characteristic.getValue().length != 0)) {
			response = characteristic.getValue();
			switch (response[0]) {
			case 0x13:
				if (this.waitingFirmwareResponse) {
					BleCommands.sendStop(this.prefsName);
				}
				break;
			case 0x0E:
				if (this.waitingFirmwareResponse) {
					// 0x0E packets need at least four bytes; shorter ones end the wait.
					if (response.length > 3) {
						switch (response[1]) {
						case 1: {
							// Byte 2 is the version length and the text starts at byte 3, so 0E 01
							// 03 31 2E 32 yields "1.2". A length running past the array ends the
							// wait without reading.
							int versionLength = response[2] & 0xff;
							if (versionLength > response.length - 3) {
								this.waitingFirmwareResponse = false;
								break;
							}
							byte[] firmwareVersionBytes = new byte[versionLength];
							for (int i = 0; i < firmwareVersionBytes.length; i++) {
								firmwareVersionBytes[i] = response[i + 2 + 1];
							}

							try {
								String firmwareVersion = new String(firmwareVersionBytes, "UTF-8");
								HealthDataDao dao = new HealthDataDao(getContext());
								dao.open();
								DeviceInfo target = null;
								List<DeviceInfo> deviceList = dao.getDeviceInfos();
								// keep the first entry of this product line, delete the duplicates
								for (DeviceInfo deviceInfo : deviceList) {
									if (deviceInfo.getProductLine().equals(this.prefsName)) {
										if (target == null) {
											target = deviceInfo;
										} 
										else {
											dao.deleteDeviceInfo(deviceInfo.getMacAddress());
										}
									}
								}

								// Only the first entry of this product line is updated, by merging
								// firmwareVersion into its JSON details.
								if (target != null) {
									JSONObject details = new JSONObject(target.getDetails());
									details.put("firmwareVersion", firmwareVersion);
									target.setDetails(details.toString());
									dao.saveDeviceInfo(target, target.getMacAddress());
								}

								dao.close2();
							}

							catch (Exception e) {
								// the firmware version is not stored when it cannot be saved
							}

							finally {
								this.waitingFirmwareResponse = false;
							}
							break;
						}

						default: {
							break;
						}

						}

					}

					else {
						this.waitingFirmwareResponse = false;
					}

				}
				break;

			default: {
				break;
			}

			}
		}

		// Runs for every response, including those handled above.
		BleBroadcasts.broadcastRawData(getContext(), key, response);
	}
}
