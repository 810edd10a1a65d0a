/*
 * Fetches activity data for one account over a time range read from the head of the parent's
 * queue, and hands the parsed reply to the parent's first handler under what 20021. The gid goes
 * into the path unchanged, while startTime and endTime are URL-encoded first. The outcome codes
 * match the other cloud runnables: 10001 with a JSONObject in obj, 10002 with the status in arg2,
 * 10003 on any exception. reportEvent, the handler send and onConnectionEnd run in finally, in
 * that order.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import java.net.URLEncoder;

import org.json.JSONObject;

class GetActivityDataRunnable implements Runnable {

	  final CloudConnection parent;
	  GetActivityDataRunnable(CloudConnection mParent){
		    parent = mParent;
	  }
	  
      @Override
	      public void run() {
	    	      int resultCode = -1;
	    	      Message msg = new Message();
	    	      msg.what = 20021;
	    	      String errorMessage = "";

	    	      try
	    	      {
	    		 	  CloudConnection.logMessage("Get_Activity_Data_for_One_MelriDor_Account" + "Start", false);
	    		    
	    		      // Sending the GET HTTP Request.
		    	      String url = String.format("v20140613/fit/%s/care/activity/%s/%s", 
		    	    		parent.queue.get(0).getString("gid"), 
		    	    		URLEncoder.encode(parent.queue.get(0).getString("startTime"), "UTF-8"),
		    	    		URLEncoder.encode(parent.queue.get(0).getString("endTime"), "UTF-8"));
		    	      // The times are encoded as path segments with form encoding, so a space
		    	      // becomes "+" and ":" becomes "%3A".
		    	      parent.plainClient.get(url);
		    	      resultCode = parent.plainClient.getHttpStatusCode();
	    		   
		    	      CloudConnection.logMessage("Get_Activity_Data_for_One_MelriDor_Account" + "Server Return Code : " + String.valueOf(resultCode) , true);
		    	      parent.logDebug(String.format("Runnable_Get_Activity_Data_for_One_MelriDor_Account, %d", resultCode));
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
	    	    		CloudConnection.logMessage("Get_Activity_Data_for_One_MelriDor_Account" + "Exception : " + e.toString() , true);
						msg.arg1 = 10003;
						// A failed request is reported without a status code.
						resultCode = -1;
	    	    		errorMessage = e.toString();
	    	      } 
	    	      finally 
	    	      {
	    			    parent.reportEvent("Get_Activity_Data_for_One_MelriDor_Account", resultCode, errorMessage);
	    			    // Checking size first keeps get(0) from throwing inside finally, which
	    			    // would skip onConnectionEnd.
	    			    if(parent.handlers.size()!=0 && parent.handlers.get(0)!=null)
    				    {
    					        parent.handlers.get(0).sendMessage(msg);
    				    }	  
	    			    
	    			    parent.onConnectionEnd();
	    	      }	    	      
	      }
  }
