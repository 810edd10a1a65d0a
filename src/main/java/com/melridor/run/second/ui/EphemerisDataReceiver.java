/*
 * Receives raw bytes from the watch through a broadcast and reassembles them into one message. The
 * first byte of each packet is a header: its top two bits give the packet kind and its low five
 * bits a sequence number. The remaining bytes are payload, appended as hex text to msb. Once a
 * whole message is assembled, it is turned back into bytes, and its first byte drives the
 * ephemeris transfer steps kept on the activity.
 */
package com.melridor.run.second.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melridor.run.second.util.RunUtils;

import java.math.BigInteger;

class EphemerisDataReceiver extends BroadcastReceiver {
        /**
         * Holds the hex payload of the message being assembled; it is replaced whenever a single
         * packet or a first packet arrives.
         */
        private StringBuilder msb = null;
        
        /**
         * True between a first packet and its last packet. Continuation and last packets are taken
         * only while it is set.
         */
        private boolean missFlag = false;
        /**
         * Sequence number of the last accepted packet, or -1 before any first packet has arrived.
         */
        private int sourceSequenceNum = -1;

        final Ephemerisfor820IActivitry activity;

        EphemerisDataReceiver(Ephemerisfor820IActivitry ephemerisfor820iactivitry1)
        {
        	super();
            activity = ephemerisfor820iactivitry1;
        }

        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            if (paramIntent.getAction().equals("ACTION_DATA_AVAILABLE_820i"))
            {                
                byte[] data = paramIntent.getByteArrayExtra("RECEIVE_RAWDATA");

                StringBuilder sb = new StringBuilder(data.length);

                for(byte b : data)
                sb.append(String.format("%02X ", b));
                
                String decodeString = RunUtils.formatBinary8(String.format("%02X", new Object[] { Byte.valueOf(data[0]) }));              
                // Example: the bit string 01000011 gives kind 01 (a first packet) and sequence
                // 00011, which is 3. Bit index 2 is skipped.
                String msgKindBit = decodeString.substring(0, 2);
                String indexBit = decodeString.substring(3, 8);
                
                boolean processFlag = false;
                
                if (msgKindBit.equals("00")) {
                    //only 1 package                   
                    msb = new StringBuilder();     
                    for(int i = 1; i < data.length; i++)         
                    	msb.append(String.format("%02X ", data[i]));
                    
                    processFlag = true;
                    
                }else if (msgKindBit.equals("01")) {
                    //first of multiple packages
                	 missFlag = true;
                	 sourceSequenceNum = Integer.parseInt(indexBit, 2);

                     msb = new StringBuilder();     
                     for(int i = 1; i < data.length; i++)         
                     	msb.append(String.format("%02X ", data[i]));
                     
                }else if (msgKindBit.equals("11")) {
                    //not last one of multiple packages                   
                    if(missFlag) {
                        int currentSequenceNum = Integer.parseInt(indexBit, 2);
                        // A continuation is accepted only if its number is one more than the last,
                        // or wraps from 31 to 0. A gap or a repeat is dropped without resetting
                        // the assembly.
                        if (currentSequenceNum - sourceSequenceNum == 1 || (sourceSequenceNum == 31 && currentSequenceNum == 0)) {
                            sourceSequenceNum = currentSequenceNum;

                            for(int i = 1; i < data.length; i++)         
                            	msb.append(String.format("%02X ", data[i]));
                        }
                    }
                }else if (msgKindBit.equals("10")) {
                    //the last one of multiple packages 
                	
                    if(missFlag) {
                        int currentSequenceNum = Integer.parseInt(indexBit, 2);
                        if (currentSequenceNum - sourceSequenceNum == 1 || (sourceSequenceNum == 31 && currentSequenceNum == 0)) {
                            sourceSequenceNum = currentSequenceNum;

                            for(int i = 1; i < data.length; i++)         
                            	msb.append(String.format("%02X ", data[i]));
                            
                            // Clearing the flag closes the message, so stray continuations are
                            // ignored until the next first packet.
                            missFlag = false;
                            processFlag = true;
                        }
                    }
                }

                if (processFlag)
                {
                    String source = msb.toString().replace(" ", "");
                    
                	// Spaces are removed so the hex text parses as one number. The first byte of
                	// the resulting array is masked with 0xff, so values above 0x7F compare as
                	// positive ints.
                	byte[] array = new BigInteger(source, 16).toByteArray();
                	
                	int function_CommandValue = array[0] & 0xff;  

                	switch (function_CommandValue) {
                	
//                		0x13 --Ephemeris code start statu (ACK) 
    					case 0x13:  
    						// The start ACK cancels the pending timeout and begins fetching EPO
    						// data from the cloud.
    						activity.handler.removeCallbacks(activity.timeoutTask);
    						activity.fetchEpoFromCloud();
    						break;
                		
//                		0x61 --Ephemeris code finish statu(ACK)
    					case 0x61:
    						// The finish ACK completes the sync only in the stopSendingEPOData
    						// state; in any other state it is ignored.
    						if (activity.state == Ephemerisfor820IActivitry.SyncState.stopSendingEPOData) {
    							//stop timeout check
    							
    							activity.retryHandler.removeCallbacks(activity.retryTask);
    							activity.onSyncComplete();
    						}
    						break;

//                		0x4C --Ephemeris resend command	
    					case 0x4C:
    						// The length check guards the read of array[2]. A value of 1 restarts
    						// the whole transfer. Any other value resends the current record while
    						// transferIndex is below 5; after that the failure dialog is shown.
    						if (activity.state == Ephemerisfor820IActivitry.SyncState.startSendingEPOData && array.length > 2) {
    							//stop timeout 

    							activity.retryHandler.removeCallbacks(activity.retryTask);

								if (array[2] == 0x01) {
    								activity.resetTransfer();
    							} else {
    								if(activity.transferIndex<5) {
    									//retry = 0 ~ 4 only 
    									++activity.transferIndex;
    									activity.startSendingEpo();
    								} else { 
    									activity.showFailureDialog();
    								} 
    							} 
    						}
    						break;

    					default:
    						// Any command without its own case shows the failure dialog. Placing
    						// default before later cases does not change which case matches.
    						activity.showFailureDialog();
    						break;

//    					0x4E --Ephemeris response from 820iE	
    					case 0x4E:  
    						//stop timeout check
    						activity.retryHandler.removeCallbacks(activity.retryTask);
    							
    						//next number    						
    						if (activity.recordIndex == activity.recordCount - 1) {
    							//sync finish
    							activity.onSendFinished();
    						} else { 
 
    							// If this was the last record the send is finished; otherwise the
    							// code moves to the next record and updates progress. Example:
    							// recordIndex 9 of recordCount 40 becomes 10, shown as 25% and
    							// 10/40. The retry counter is then reset so each record gets its
    							// own retries.
    							++activity.recordIndex;
    							
    							if (activity.progressBar != null)
   	    							activity.progressBar.setProgress(activity.recordIndex);
  
    							if ((activity.progressText != null) && (activity.recordCount != 0))
    							{
    								// The recordCount check keeps the percentage from dividing by
    								// zero.
    								String formatTime = String.format("%.0f", new Object[] {Float.valueOf(activity.recordIndex * 100.0F / activity.recordCount) });
   	    							activity.progressText.setText(formatTime + "%");
    							}
    							
    							if (activity.countText != null)
									activity.countText.setText(String.format("%d/%d", new Object[] { Integer.valueOf(activity.recordIndex), Integer.valueOf(activity.recordCount) }));
    							

    							//resetting resend number
    							activity.transferIndex = 0;

    							//send next pack to 820i
    							activity.sendEpoData();
    						}  
    						break;

    					// Command 2 is accepted without any action, so it does not lead to the
    					// failure dialog.
    					case 2:                          
    						break;
    					                    		
                	}
                }
            }else {
            	// An intent with any other action is treated as a failure.
            	activity.showFailureDialog();
            }
        }
    }
