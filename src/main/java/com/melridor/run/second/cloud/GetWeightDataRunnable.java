/*
 * Fetches weight data for one account between two times read from the head of the parent's queue
 * and passes the parsed JSONObject to the parent's first handler under what 20023. The request is
 * a GET through parent.plainClient; status 200 yields arg1 10001, any other status 10002 with the
 * status in arg2 and the response error text logged via reportEvent, and an exception 10003. The
 * finally block reports the event, sends the message and then calls onConnectionEnd on every path.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import java.net.URLEncoder;

import org.json.JSONObject;

class GetWeightDataRunnable implements Runnable{

	  final CloudConnection parent;
	  GetWeightDataRunnable(CloudConnection mParent){
		    parent = mParent;
	  }
	  
      @Override
	      public void run() {
	    	      int resultCode = -1;
	    	      Message msg = new Message();
	    	      msg.what = 20023;
	    	      String errorMessage = "";

	    	      try
	    	      {
	    		 	  CloudConnection.logMessage("Get_Weight_Data_for_One_MelriDor_Account" + "Start", false);
	    		     
		    	      // Weight data sits directly under the account path, without the
		    	      // care/activity segments the activity runnables use; startTime and endTime
		    	      // are URL-encoded as path segments.
		    	      String url = String.format("v20140704/fit/%s/weightData/%s/%s", 
		    	    		parent.queue.get(0).getString("gid"), 
		    	    		URLEncoder.encode(parent.queue.get(0).getString("startTime"), "UTF-8"),
		    	    		URLEncoder.encode(parent.queue.get(0).getString("endTime"), "UTF-8"));
		    	      parent.plainClient.get(url);
		    	      resultCode = parent.plainClient.getHttpStatusCode();
	    		   
		    	      CloudConnection.logMessage("Get_Weight_Data_for_One_MelriDor_Account" + "Server Return Code : " + String.valueOf(resultCode) , true);
		    	      parent.logDebug(String.format("Runnable_Get_Weight_Data_for_One_MelriDor_Account, %d", resultCode));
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
	    	    		CloudConnection.logMessage("Get_Weight_Data_for_One_MelriDor_Account" + "Exception : " + e.toString() , true);
						msg.arg1 = 10003;
						// A failed request is reported without a status code.
						resultCode = -1;
	    	    		errorMessage = e.toString();
	    	      } 
	    	      finally 
	    	      {
	    			    parent.reportEvent("Get_Weight_Data_for_One_MelriDor_Account", resultCode, errorMessage);
	    			    // Only the first handler receives the message; with an empty list or a
	    			    // null first slot the outcome is visible only through reportEvent and the
	    			    // log.
	    			    if(parent.handlers.size()!=0 && parent.handlers.get(0)!=null)
    				    {
    					        parent.handlers.get(0).sendMessage(msg);
    				    }	    

						parent.onConnectionEnd();
	    	      }	    	    
	      }	   
  }
