/*
 * Requests the step goals of one account between two times taken from the head of the parent's
 * queue, and sends the parsed reply to the parent's first handler under what 20024. The URL is the
 * stepGoals path plus the URL-encoded startTime and endTime, so both keys must exist in the queue
 * entry. Success, HTTP error and exception map to arg1 values 10001, 10002 and 10003. Every path
 * ends by reporting the event, sending the message if a handler is registered, and calling
 * onConnectionEnd.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import java.net.URLEncoder;

import org.json.JSONObject;

class GetStepGoalsRunnable implements Runnable {

	  final CloudConnection parent;
	  GetStepGoalsRunnable(CloudConnection mParent){
		    parent = mParent;
	  }
	  
      @Override
	      public void run() {
	    	      int resultCode = -1;
	    	      Message msg = new Message();
	    	      msg.what = 20024;
	    	      String errorMessage = "";

	    	      try
	    	      {
	    		 	  CloudConnection.logMessage("Get_Step_Goals_of_Activity_for_One_MelriDor_Account" + "Start", false);
	    		    
	    		      // Sending the GET HTTP Request.
		    	      String url = String.format("v20140704/fit/%s/care/activity/stepGoals/%s/%s", 
		    	    		parent.queue.get(0).getString("gid"), 
		    	    		URLEncoder.encode(parent.queue.get(0).getString("startTime"), "UTF-8"),
		    	    		URLEncoder.encode(parent.queue.get(0).getString("endTime"), "UTF-8"));
		    	      parent.plainClient.get(url);
		    	      resultCode = parent.plainClient.getHttpStatusCode();
	    		   
		    	      CloudConnection.logMessage("Get_Step_Goals_of_Activity_for_One_MelriDor_Account" + "Server Return Code : " + String.valueOf(resultCode) , true);
		    	      parent.logDebug(String.format("Runnable_Get_Step_Goals_of_Activity_for_One_MelriDor_Account, %d", resultCode));
	    		      if(parent.plainClient.getHttpStatusCode() == 200)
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
	    	    		CloudConnection.logMessage("Get_Step_Goals_of_Activity_for_One_MelriDor_Account" + "Exception : " + e.toString() , true);
						// This branch also covers an empty queue (IndexOutOfBoundsException from
						// get(0)), a missing key (JSONException) and a 200 body that fails to
						// parse; msg.arg2 stays 0 here.
						msg.arg1 = 10003;
						// A failed request is reported without a status code.
						resultCode = -1;
	    	    		errorMessage = e.toString();
	    	      } 
	    	      finally 
	    	      {
	    			    parent.reportEvent("Get_Step_Goals_of_Activity_for_One_MelriDor_Account", resultCode, errorMessage);
	    			    if(parent.handlers.size()!=0 && parent.handlers.get(0)!=null)
    				    {
    					        parent.handlers.get(0).sendMessage(msg);
    				    }	    
	    			    
	    			    // Last in finally, after the message is sent, so it runs whether the
	    			    // request succeeded, failed or threw.
	    			    parent.onConnectionEnd();
	    	      }	    	    
	      }
  }
