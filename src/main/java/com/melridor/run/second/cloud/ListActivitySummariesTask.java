/*
 * Pages through the activity summaries of a profile. The first queued request supplies "gid",
 * "offset" and "size", which become path segments of a GET, and a 200 body is parsed into a
 * JSONObject and sent to the first handler. Non-200 statuses give 10002 with the status in arg2,
 * plus readResponse text for reportEvent; exceptions give 10003. The finally block reports,
 * notifies and calls onConnectionEnd.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import org.json.JSONObject;

class ListActivitySummariesTask   implements Runnable {
	
	final CloudConnection manager ;
	
	ListActivitySummariesTask(CloudConnection mgr) {
		manager = mgr ;
	}

	@Override
	public void run() {
		
		Message msg = new Message() ;
		
		int responseCode = -1 ;
			
		msg.what = 20006 ;
		
		String ErrorString = "" ;
		
		try {
			CloudConnection.logMessage("List_Activity_Summaries" + "Start", false) ;
			
	    	// For gid "abc", offset 40 and size 20 the path ends in "summary/40/20". Offset and
	    	// size are read with getInt and formatted with %d, so they appear as plain decimal
	    	// numbers.
	    	String url = "v20161123/" + String.format("runApp/profile/%s/activity/summary/%d/%d", 
	    			                                           manager.queue.get(0).getString("gid"), 
	    			                                           manager.queue.get(0).getInt("offset"), 
	    			                                           manager.queue.get(0).getInt("size")) ;
	    			    		    	

	    	manager.plainClient.get(url) ;
	    	
			responseCode = manager.plainClient.getHttpStatusCode() ;

			CloudConnection.logMessage("List_Activity_Summaries" + "Server Return Code : " + String.valueOf(responseCode), true) ;  
			
			manager.logDebug(String.format("Runnable_List_Activity_Summaries, %d", responseCode)) ;
			
			if (responseCode == 200) {
				
				JSONObject jobj = new JSONObject(manager.plainClient.getBody()) ;
				
				msg.arg1 = 10001 ;
				msg.obj = jobj ;
				
			} else {
				
			    msg.arg1 = 10002 ;
			    msg.arg2 = manager.plainClient.getHttpStatusCode() ;
				ErrorString = manager.readResponse(manager.plainClient) ;
			}
			
			
		    	
		} catch (Exception e) {
		
			CloudConnection.logMessage("List_Activity_Summaries" + "Exception : " + e.toString(), true) ;  
			
			// One code covers a failure in reading the queued fields, in the request itself or in
			// parsing the body.
			msg.arg1 = 10003 ;
			responseCode = -1 ;
			ErrorString = e.toString() ;
			
		} finally {
			manager.reportEvent("List_Activity_Summaries", responseCode, ErrorString) ;
			
			if (manager.handlers.size() != 0 && manager.handlers.get(0)  != null )
			    manager.handlers.get(0).sendMessage(msg) ;
			
			// Runs after the handler send, so the handler already holds the message when the
			// manager is told the connection has ended.
			manager.onConnectionEnd() ;
        
		}
		
		
	}
}
