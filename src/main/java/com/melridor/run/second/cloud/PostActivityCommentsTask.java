/*
 * Posts a comment, the "jobj" of the manager's first queued request, to the comment path of the
 * activity whose id is in "activityID", and sends the outcome to the first handler as a Message.
 * On 200, msg.obj holds the parsed reply JSONObject; on any other status it holds the raw body
 * String, so a receiver must check arg1 before casting obj. The finally block reports the event,
 * notifies and calls onConnectionEnd.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import org.json.JSONObject;

class PostActivityCommentsTask   implements Runnable {
	
	final CloudConnection manager ;
	
	PostActivityCommentsTask(CloudConnection mgr) {
		manager = mgr ;
	}

	@Override
	public void run() {
		
		Message msg = new Message() ;
		
		int responseCode = -1 ;
			
		msg.what = 20004 ;
		
		String ErrorString = "" ;
		
		try {
			CloudConnection.logMessage("Post_Activity_Comments" + "Start", false) ;
						
	    	// For activityID 315 the path ends in "runApp/activity/315/comment"; %d needs the int
	    	// that getInt returns.
	    	String url = "v20141216/" + String.format("runApp/activity/%d/comment", manager.queue.get(0).getInt("activityID")) ;

	    	manager.plainClient.postJSON(url, manager.queue.get(0).get("jobj") );
	    	
			responseCode = manager.plainClient.getHttpStatusCode() ;

			CloudConnection.logMessage("Post_Activity_Comments" + "Server Return Code : " + String.valueOf(responseCode), true) ;  
			
			manager.logDebug(String.format("Runnable_Post_Activity_Comments, %d", responseCode)) ;
			
			if (responseCode == 200) {
				
				JSONObject jobj = new JSONObject(manager.plainClient.getBody()) ;
				
				msg.arg1 = 10001 ;
				msg.obj = jobj ;
				
			} else {
				
			    String body = manager.plainClient.getBody() ;
			    msg.arg1 = 10002 ;
			    msg.arg2 = manager.plainClient.getHttpStatusCode() ;
			    // A String here, not a JSONObject, so the type of obj depends on arg1.
			    msg.obj = body ;
				ErrorString = manager.readResponse(manager.plainClient) ;
			}
			
			
		    	
		} catch (Exception e) {
		
			CloudConnection.logMessage("Post_Activity_Comments" + "Exception : " + e.toString(), true) ;  
			
			// msg.obj stays null after an exception; the body String is set only on the non-200
			// branch.
			msg.arg1 = 10003 ;
			responseCode = -1 ;
			ErrorString = e.toString() ;
			
		} finally {
			manager.reportEvent("Post_Activity_Comments", responseCode, ErrorString) ;
			
			if (manager.handlers.size() != 0 && manager.handlers.get(0)  != null )
			    manager.handlers.get(0).sendMessage(msg) ;
			
			manager.onConnectionEnd() ;
        
		}
		
		
	}
}
