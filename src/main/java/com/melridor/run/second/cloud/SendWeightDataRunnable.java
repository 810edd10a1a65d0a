/*
 * Posts weight data for one account to the server, taking the gid and the "weightData" value from
 * the head of the parent's queue, and reports the outcome to the parent's first handler under what
 * 20025. On 200 the reply body is parsed into a JSONObject for obj with arg1 10001. On any other
 * status arg1 is 10002, arg2 holds the status and obj holds the raw body String. Exceptions give
 * 10003, and the finally block reports, sends and then calls onConnectionEnd.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import org.json.JSONObject;

class SendWeightDataRunnable implements Runnable{

	  final CloudConnection parent;
	  SendWeightDataRunnable(CloudConnection mParent){
		    parent = mParent;
	  }
	  
      @Override
	      public void run() {
	    	      int resultCode = -1;
	    	      Message msg = new Message();
	    	      msg.what = 20025;
	    	      String errorMessage = "";

	    	      try
	    	      {
	    		 	  CloudConnection.logMessage("Send_Weight_Data_of_One_MelriDor_Account_to_Server_Side" + "Start", false);
	    		    
	    		      // Sending the POST HTTP Request.
	    	    	  String url = "v20140704/" + String.format("fit/%s/weightData", 
		    	    		parent.queue.get(0).getString("gid"));
		    	      // The body is the stored value taken with get, so any JSON value under
		    	      // "weightData" is posted as it is.
		    	      parent.plainClient.postJSON(url, parent.queue.get(0).get("weightData"));
		    	      resultCode = parent.plainClient.getHttpStatusCode();
	    		   
		    	      CloudConnection.logMessage("Send_Weight_Data_of_One_MelriDor_Account_to_Server_Side" + "Server Return Code : " + String.valueOf(resultCode) , true);
		    	      parent.logDebug(String.format("Runnable_Send_Weight_Data_of_One_MelriDor_Account_to_Server_Side, %d", resultCode));
	    		      if(resultCode == 200)
	    		      {	   
	    			        JSONObject returnOperationResultJSON = new JSONObject(parent.plainClient.getBody());
	    			        msg.arg1 = 10001;
	    			        msg.obj = returnOperationResultJSON;
	    		      } 
	    		      else {
	    		    	    // Here obj becomes a String while on 200 it is a JSONObject, so a
	    		    	    // handler must check arg1 before casting obj.
	    		    	    String responseBody = parent.plainClient.getBody();
	    		    	    msg.arg1 = 10002;
	    					msg.arg2 = parent.plainClient.getHttpStatusCode();
	    					msg.obj = responseBody;
	    					// Try to read HTTPResponse error message
	    					errorMessage = CloudConnection.readResponse(parent.plainClient);
	    		      }
	    	      } 
	    	      catch (Exception e) 
	    	      {
	    	    		CloudConnection.logMessage("Send_Weight_Data_of_One_MelriDor_Account_to_Server_Side" + "Exception : " + e.toString() , true);
						msg.arg1 = 10003;
						// A failed request is reported without a status code.
						resultCode = -1;
	    	    		errorMessage = e.toString();
	    	      } 
	    	      finally 
	    	      {
	    			    parent.reportEvent("Send_Weight_Data_of_One_MelriDor_Account_to_Server_Side", resultCode, errorMessage);
	    			    if(parent.handlers.size()!=0 && parent.handlers.get(0)!=null)
    				    {
    					        parent.handlers.get(0).sendMessage(msg);
    				    }	    
	    			    
	    			    parent.onConnectionEnd();
	    	      }	    	     
	      }
  }
