/*
 * Fetches with a GET the list of deleted activity ids for the "gid" of the manager's first queued
 * request, and passes the parsed JSONArray to the first handler inside a Message. Any status other
 * than 200 gives arg1 10002 with the status in arg2, and the text from readResponse goes to
 * reportEvent. The finally block reports, sends and then calls onConnectionEnd, so the connection
 * is released on every path.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import org.json.JSONArray;

class GetDeletedActivityIdsTask   implements Runnable {
	
	final CloudConnection manager ;
	
	GetDeletedActivityIdsTask(CloudConnection mgr) {
		manager = mgr ;
	}

	@Override
	public void run() {
		
		Message msg = new Message() ;
		
		int responseCode = -1 ;
			
		msg.what = 20009 ;
		
		String ErrorString = "" ;
		
		try {
			CloudConnection.logMessage("Get_Deleted_Activity_ID" + "Start", false) ;
						
	    	// For gid "42" the path ends in "runApp/activity/deletedList/42".
	    	String url = "v20141216/" + String.format("runApp/activity/deletedList/%s", manager.queue.get(0).getString("gid")) ;

	    	manager.plainClient.get(url) ;
	    	
			responseCode = manager.plainClient.getHttpStatusCode() ;

			CloudConnection.logMessage("Get_Deleted_Activity_ID" + "Server Return Code : " + String.valueOf(responseCode), true) ;  
			
			manager.logDebug(String.format("Runnable_Get_Deleted_Activity_ID, %d", responseCode)) ;
			
			if (responseCode == 200) {
				
				JSONArray jarray = new JSONArray(manager.plainClient.getBody()) ;
				
				msg.arg1 = 10001 ;
				msg.obj = jarray ;
				
			} else {
				
			    msg.arg1 = 10002 ;
			    msg.arg2 = manager.plainClient.getHttpStatusCode() ;
				ErrorString = manager.readResponse(manager.plainClient) ;
			}
	
		    	
		} catch (Exception e) {
		
			CloudConnection.logMessage("Get_Deleted_Activity_ID" + "Exception : " + e.toString(), true) ;  
			
			msg.arg1 = 10003 ;
			// Reset to -1 because the status may already be 200 when the body fails to parse as a
			// JSONArray, and the report should show the failure rather than the earlier success.
			responseCode = -1 ;
			ErrorString = e.toString() ;
			
		} finally {
			manager.reportEvent("Get_Deleted_Activity_ID", responseCode, ErrorString) ;
			
			// If no handler is registered, or the first one is null, the message is dropped, but
			// onConnectionEnd below still runs.
			if (manager.handlers.size() != 0 && manager.handlers.get(0)  != null )
			    manager.handlers.get(0).sendMessage(msg) ;
			
			manager.onConnectionEnd() ;
        
		}
		
		
	}
}
