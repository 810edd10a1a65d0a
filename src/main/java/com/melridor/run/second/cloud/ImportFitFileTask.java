/*
 * Uploads a file through postFile to a fixed import endpoint and reports the outcome as a Message
 * to the first handler; the file path comes from "filePath" in the manager's first queued request.
 * A 200 reply adds no body to the message, so msg.obj stays null even on success. A 409 reply is
 * reported apart from other failures. Reporting, handler notification and onConnectionEnd all
 * happen in the finally block.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

class ImportFitFileTask   implements Runnable {
	
	final CloudConnection manager ;
	
	ImportFitFileTask(CloudConnection mgr) {
		manager = mgr ;
	}

	@Override
	public void run() {
		
		Message msg = new Message() ;
		
		int responseCode = -1 ;
			
		msg.what = 20035 ;
		
		String ErrorString = "" ;
		
		try {
			CloudConnection.logMessage("Import_FIT_File" + "Start", false) ;
					
	    	// String.format has no arguments here, so the path is the literal unchanged.
	    	String url = "v20160825/" + String.format("runApp/activity/import/track/GoWatch790") ;
	    	
	    	manager.plainClient.postFile(url, manager.queue.get(0).getString("filePath") );
	
	    	responseCode = manager.plainClient.getHttpStatusCode() ;

			CloudConnection.logMessage("Import_FIT_File" + "Server Return Code : " + String.valueOf(responseCode), true) ;  
			
			manager.logDebug(String.format("Runnable_Import_FIT_File, %d", responseCode)) ;
			
			if (responseCode == 200) {
				
				msg.arg1 = 10001 ;

			} else if (responseCode == 409) {
				
				// A 409 gets its own code, 10004, and the fixed text "CONFLICT" in place of the
				// server's response text.
				msg.arg1 = 10004 ;
				ErrorString = "CONFLICT" ;
				
			} else {
				
			    msg.arg1 = 10002 ;
			    msg.arg2 = manager.plainClient.getHttpStatusCode() ;
				ErrorString = manager.readResponse(manager.plainClient) ;
			}
			
				    
		} catch (Exception e) {
		
			CloudConnection.logMessage("Import_FIT_File" + "Exception : " + e.toString(), true) ;  
			
			// Any exception gives 10003, including a failure in reading "filePath" from the queued
			// request or in reading the file during the upload.
			msg.arg1 = 10003 ;
			responseCode = -1 ;
			ErrorString = e.toString() ;
			
		} finally {
			manager.reportEvent("Import_FIT_File", responseCode, ErrorString) ;
			
			if (manager.handlers.size() != 0 && manager.handlers.get(0)  != null )
			    manager.handlers.get(0).sendMessage(msg) ;
			
			manager.onConnectionEnd() ;
        
		}
		
		
	}
}
