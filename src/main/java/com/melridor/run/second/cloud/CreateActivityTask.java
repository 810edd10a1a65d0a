/*
 * Sends the JSON stored under "jobj" in the manager's first queued request as a POST to the
 * activity endpoint, then turns the HTTP outcome into an android Message for the manager's first
 * handler. The request is read from queue.get(0) and the reply from the shared plainClient, so the
 * request must be queued before this runs. On every path the finally block reports the event,
 * delivers the message and calls onConnectionEnd, in that order.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import org.json.JSONObject;

class CreateActivityTask   implements Runnable {
	
	final CloudConnection manager ;
	
	CreateActivityTask(CloudConnection mgr) {
		manager = mgr ;
	}

	@Override
	public void run() {
		
		Message msg = new Message() ;
		
		// Stays -1 when an exception is thrown before a status is read, so reportEvent receives -1
		// for transport failures.
		int responseCode = -1 ;
			
		msg.what = 20005 ;
		
		String ErrorString = "" ;
		
		try {
			CloudConnection.logMessage("Create_Activity" + "Start", false) ;
						
	    	String url = "v20161123/" + "runApp/activity" ;
	    			    	
	    	manager.plainClient.postJSON(url, manager.queue.get(0).get("jobj") );
	    	
			responseCode = manager.plainClient.getHttpStatusCode() ;

			CloudConnection.logMessage("Create_Activity" + "Server Return Code : " + String.valueOf(responseCode), true) ;  
			
			manager.logDebug(String.format("Runnable_Create_Activity, %d", responseCode)) ;
			
			if (responseCode == 200) {
				
				// A 200 reply whose body is not valid JSON throws here and ends in the catch
				// block, so the handler gets 10003 rather than 10001.
				JSONObject jobj = new JSONObject(manager.plainClient.getBody()) ;
				
				msg.arg1 = 10001 ;
				msg.obj = jobj ;
				
			} else if (responseCode == 409) {

				msg.arg1 = 10004 ;
				ErrorString = "CONFLICT" ;				
				
			} else {
				
			    // Unlike the 409 branch, no error text is set here, so reportEvent gets an empty
			    // string and only arg2 carries the status.
			    msg.arg1 = 10002 ;
			    msg.arg2 = manager.plainClient.getHttpStatusCode() ;
			}
			
			
		    	
		} catch (Exception e) {
		
			CloudConnection.logMessage("Create_Activity" + "Exception : " + e.toString(), true) ;  
			
			msg.arg1 = 10003 ;
			responseCode = -1 ;
			ErrorString = e.toString() ;
			
		} finally {
			manager.reportEvent("Create_Activity", responseCode, ErrorString) ;
			
			if (manager.handlers.size() != 0 && manager.handlers.get(0)  != null )
			    manager.handlers.get(0).sendMessage(msg) ;
			
			manager.onConnectionEnd() ;
        
		}
		
		
	}
}
