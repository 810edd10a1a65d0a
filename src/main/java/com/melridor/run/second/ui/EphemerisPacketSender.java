/*
 * Sends one 73-byte record to the watch over BLE as a series of packets, one packet per run. It
 * reposts itself every 10 ms until the record is complete, then arms a 1 s retry task. It reads
 * and advances sendIndex and retryCount on the activity, and a record starts when sendIndex is 0.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.ble.gatt.BleManager;
import com.melridor.run.second.util.RunUtils;

class EphemerisPacketSender implements Runnable {
	final Ephemerisfor820IActivitry activity;

	EphemerisPacketSender(Ephemerisfor820IActivitry ephemerisfor820iactivitry) {
		this.activity = ephemerisfor820iactivitry;
	}

	private final int fixedOne		= 1;
	private final int maxPayload	= 19;
	private final int maxSequence	= 10;
	
	@Override
	public void run() {
		byte[] message = null;
		
		int remaining = 73 - this.activity.sendIndex;
					
		// Example: at sendIndex 0 the packet size is 19, but the command and status bytes leave
		// room for only 17 record bytes. Later packets carry 19 bytes until the tail, so a record
		// goes out as 17, 19, 19 and 18 bytes in four packets.
		int packetSize = (remaining <= maxPayload ? remaining : maxPayload);
		
		message = new byte[fixedOne + packetSize];
		
		if (this.activity.sendIndex == 0) {
			/*
			 *  1st byte:
			 *  2 bits packet kind, 1 fixed 0 bit,
			 *  5 bits sequence pattern
			 */			
			message[0] = buildHeader("01");
			
			//0x4D --Start of EPO update Command(ASCII 'M')
			message[1] = 0x4D;
			
			//BLE Link Status
			message[2] = BleManager.statusByte;    
			
		} else {
			
			String bitString;
			
			if((packetSize + this.activity.sendIndex)==73)
				bitString = "10";
			else
				bitString = "11";
			
			message[0] = buildHeader(bitString);
		}

		int messageIndex = this.fixedOne;
		 
		//Eph Data  
		if (this.activity.sendIndex == 0)
			messageIndex += 2;

		for(int i=messageIndex;i<message.length;i++) {
			message[i] = this.activity.records[this.activity.recordIndex][this.activity.sendIndex];
			++this.activity.sendIndex;
		}
		
		// retryCount is advanced after the header is built and wraps to 0 past
		// BIT_PATTERN_MAX_INDEX, so each header uses the value left by the previous packet.
		this.activity.retryCount = (this.activity.retryCount >= RunUtils.BIT_PATTERN_MAX_INDEX ? 0 : this.activity.retryCount + 1);
	
		BleManager.writeData(message);
	    
		//next start send eph ( if total is not 73 ) 
		if (this.activity.sendIndex != 73)
           this.activity.sendHandler.postDelayed(this.activity.sendTask, 10L);
        else {
           this.activity.retryHandler.postDelayed(this.activity.retryTask, 1000L);
        }
	}

	/**
	 * Joins two kind bits, a 0 bit and the bit pattern indexed by retryCount into one eight-bit
	 * string, then converts it to a byte.
	 */
	private byte buildHeader(String header) {
		//make 8 bits with the byte;
		return RunUtils.binaryToByte(new StringBuilder(String
				.valueOf(header))
				.append("0")
				.append(RunUtils.BIT_PATTERNS[this.activity.retryCount])
				.toString());
	}
}
