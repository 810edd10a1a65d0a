/*
 * Requests the activity report for one profile, keyed by the "gid" of the manager's first queued
 * request, and delivers the parsed JSONObject to the first handler as msg.obj with arg1 set to
 * 10001. Other statuses give 10002 with the status in arg2. Exceptions, including a body that
 * fails to parse, give 10003. On every path the finally block runs reportEvent, the handler send
 * and onConnectionEnd in that order.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import org.json.JSONObject;

class GetPersonalActivityStatisticsTask   implements Runnable {
	
	final CloudConnection manager  ;
	
	GetPersonalActivityStatisticsTask(CloudConnection mgr) {
		manager = mgr ;
	}

	@Override
	public void run() {
		
		Message msg = new Message() ;
		
		int responseCode = -1 ;
			
		// Marks the message so the handler can tell this reply apart from the replies of the other
		// tasks, which use other values.
		msg.what = 20007 ;
		
		String ErrorString = "" ;
		
		try {
			CloudConnection.logMessage("Get_Personal_Activity_Statistics" + "Start", false) ;
						
	    	// For gid "abc" the path ends in "runApp/profile/abc/activity/report".
	    	String url = "v20141216/" + String.format("runApp/profile/%s/activity/report", manager.queue.get(0).getString("gid")) ;

	    	manager.plainClient.get(url) ;
	    	
			responseCode = manager.plainClient.getHttpStatusCode() ;

			CloudConnection.logMessage("Get_Personal_Activity_Statistics" + "Server Return Code : " + String.valueOf(responseCode), true) ;  
			
			manager.logDebug(String.format("Runnable_Get_Personal_Activity_Statistics, %d", responseCode)) ;
			
			if (responseCode == 200) {
				
				JSONObject jobj = new JSONObject(manager.plainClient.getBody()) ;
				
				msg.arg1 = 10001 ;
				msg.obj = jobj ;
				
			} else {
				
			    msg.arg1 = 10002 ;
			    msg.arg2 = manager.plainClient.getHttpStatusCode() ;
				// The error text comes from readResponse, not getBody, and goes only to
				// reportEvent; msg.obj stays null on this branch.
				ErrorString = manager.readResponse(manager.plainClient) ;
			}
			

		    	
		} catch (Exception e) {
		
			CloudConnection.logMessage("Get_Personal_Activity_Statistics" + "Exception : " + e.toString(), true) ;  
			
			msg.arg1 = 10003 ;
			responseCode = -1 ;
			ErrorString = e.toString() ;
			
		} finally {
			manager.reportEvent("Get_Personal_Activity_Statistics", responseCode, ErrorString) ;
			
			if (manager.handlers.size() != 0 && manager.handlers.get(0)  != null )
			    manager.handlers.get(0).sendMessage(msg) ;
			
			manager.onConnectionEnd() ;
        
		}
		
		
	}
}
