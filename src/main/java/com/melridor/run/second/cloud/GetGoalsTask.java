/*
 * Retrieves the goal list of the profile named by the "gid" of the manager's first queued request,
 * and hands it to the manager's first handler parsed as a JSONArray. Control runs through the
 * request and the status check, then a finally block that reports the event, sends the message and
 * ends the connection. The manager's queue, plainClient and handler list are shared with the other
 * tasks.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import org.json.JSONArray;

class GetGoalsTask   implements Runnable {
	
	final CloudConnection manager ;
	
	GetGoalsTask(CloudConnection mgr) {
		manager = mgr ;
	}

	@Override
	public void run() {
		
		Message msg = new Message() ;
		
		int responseCode = -1 ;
			
		msg.what = 20008 ;
		
		String ErrorString = "" ;
		
		try {
			CloudConnection.logMessage("Get_Goals" + "Start", false) ;
						
	    	// For gid "7" the path ends in "runApp/profile/7/goal".
	    	String url = "v20141216/" + String.format("runApp/profile/%s/goal", manager.queue.get(0).getString("gid")) ;

	    	manager.plainClient.get(url) ;
	    	
			responseCode = manager.plainClient.getHttpStatusCode() ;

			CloudConnection.logMessage("Get_Goals" + "Server Return Code : " + String.valueOf(responseCode), true) ;  
			
			manager.logDebug(String.format("Runnable_Get_Goals, %d", responseCode)) ;
			
			if (responseCode == 200) {
				
				JSONArray jarray = new JSONArray(manager.plainClient.getBody()) ;
				
				msg.arg1 = 10001 ;
				msg.obj = jarray ;
				
			} else {
				
			    msg.arg1 = 10002 ;
			    // Reads the status from plainClient again; it equals responseCode because this
			    // method makes no other request in between.
			    msg.arg2 = manager.plainClient.getHttpStatusCode() ;
				ErrorString = manager.readResponse(manager.plainClient) ;
			}
			
			
		    	
		} catch (Exception e) {
		
			CloudConnection.logMessage("Get_Goals" + "Exception : " + e.toString(), true) ;  
			
			msg.arg1 = 10003 ;
			responseCode = -1 ;
			ErrorString = e.toString() ;
			
		} finally {
			manager.reportEvent("Get_Goals", responseCode, ErrorString) ;
			
			// Only the first handler in the list is notified; any later handlers never see this
			// reply.
			if (manager.handlers.size() != 0 && manager.handlers.get(0)  != null )
			    manager.handlers.get(0).sendMessage(msg) ;
			
			manager.onConnectionEnd() ;
        
		}
		
		
	}
}
