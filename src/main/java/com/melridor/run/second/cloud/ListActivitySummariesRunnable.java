/*
 * Lists the activity summaries of one account changed since a given lastUpdateTime, read with the
 * gid from the head of the parent's queue, and sends the parsed reply to the parent's first
 * handler under what 20026. The request goes to the runApp profile path with its own version
 * prefix, unlike the fit paths of the other runnables. A 200 reply becomes a JSONObject in obj
 * with arg1 10001; other statuses give 10002 and an exception 10003. The finally block always
 * reports, sends and then calls onConnectionEnd.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import java.net.URLEncoder;

import org.json.JSONObject;

class ListActivitySummariesRunnable implements Runnable {
	  
	  final CloudConnection parent;
	  ListActivitySummariesRunnable(CloudConnection mParent){
		    parent = mParent;
	  }
		  
      @Override
	      public void run() {
	    	      int resultCode = -1;
	    	      Message msg = new Message();
	    	      msg.what = 20026;
	    	      String errorMessage = "";

	    	      try
	    	      {
	    	    	  // Version 20161123  依照上一次同步時間拿取GOLiFE Fit Server Data產生活動摘要資訊
	    		 	  CloudConnection.logMessage("List_Activity_Summaries_By_Last_Update_Time" + "Start", false); 
	    		      // Sending the GET HTTP Request.
	    	    	  String url = "v20161123/" + String.format("runApp/profile/%s/activity/summary/lastUpdateTime/%s",
	    	    			parent.queue.get(0).getString("gid"), 
	    	    			URLEncoder.encode(parent.queue.get(0).getString("lastUpdateTime"), "UTF-8"));
	    	    	  
		    	      // lastUpdateTime is URL-encoded because it is a path segment; a missing key
		    	      // throws JSONException before any request is sent.
		    	      parent.plainClient.get(url);	
		    	      resultCode = parent.plainClient.getHttpStatusCode();
	    		   
		    	      CloudConnection.logMessage("List_Activity_Summaries_By_Last_Update_Time" + "Server Return Code : " + String.valueOf(resultCode) , true);
		    	      parent.logDebug(String.format("Runnable_List_Activity_Summaries_By_Last_Update_Time, %d", resultCode));
	    		      if(resultCode == 200)
	    		      {	    	    		        
	    			        JSONObject returnOperationResultJSON = new JSONObject(parent.plainClient.getBody());
	    			        msg.arg1 = 10001;
	    			        msg.obj = returnOperationResultJSON;	 
	    		      } 
	    		      else {
	    		    	    msg.arg1 = 10002;
	    					msg.arg2 = parent.plainClient.getHttpStatusCode();
	    					// Try to read HTTPResponse error message
	    					errorMessage = CloudConnection.readResponse(parent.plainClient);
	    		      }
	    	      } 
	    	      catch (Exception e) 
	    	      {
	    	    		CloudConnection.logMessage("List_Activity_Summaries_By_Last_Update_Time" + "Exception : " + e.toString() , true);
						msg.arg1 = 10003;
						// A failed request is reported without a status code.
						resultCode = -1;
						errorMessage = e.toString();
						
	    	      } 
	    	      finally 
	    	      {
	    			    // reportEvent runs before the send, so the event is recorded even when no
	    			    // handler is registered.
	    			    parent.reportEvent("List_Activity_Summaries_By_Last_Update_Time", resultCode, errorMessage);
	    			    if(parent.handlers.size()!=0 && parent.handlers.get(0)!=null)
    				    {
    					        parent.handlers.get(0).sendMessage(msg);
    				    }	    
	    			    
	    			    parent.onConnectionEnd();
	    	      }	    

	      }
	
  }
