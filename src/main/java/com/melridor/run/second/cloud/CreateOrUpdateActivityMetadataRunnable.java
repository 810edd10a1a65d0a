/*
 * Sends one PUT of step-goal input for the account at the head of the parent's queue and reports
 * the outcome to the parent's first handler as a Message with what 20022. Arguments come from
 * parent.queue.get(0), the request goes through parent.plainClient, and the result is also
 * recorded with parent.reportEvent. arg1 is 10001 with the parsed body in obj on HTTP 200, 10002
 * with the status in arg2 on any other status, and 10003 when any step throws.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import org.json.JSONObject;

class CreateOrUpdateActivityMetadataRunnable implements Runnable {	
	  
	  /**
	   * The connection whose queue, HTTP client and handler list run reads; the runnable keeps no
	   * state of its own.
	   */
	  final CloudConnection parent;
	  CreateOrUpdateActivityMetadataRunnable(CloudConnection mParent){
		    parent = mParent;
	  }
	  
      @Override
	      public void run() {
	    	      int resultCode = -1;
	    	      Message msg = new Message();
	    	      msg.what = 20022;
	    	      String errorMessage = "";

	    	      try
	    	      {
	    		 	  CloudConnection.logMessage("Create_or_Update_Activity_Metadata_of_One_MelriDor_Account" + "Start", false);
	    		    
	    		      // Sending the PUT HTTP Request.
	    	    	  String url = "v20140704/" + String.format("fit/%s/care/activity/stepGoals", 
		    	    		parent.queue.get(0).getString("gid"));
		    	      // get rather than getString hands putJSON whatever JSON value is stored; a
		    	      // missing "gid" or "inputData" key makes org.json throw JSONException, which
		    	      // ends in the catch block.
		    	      parent.plainClient.putJSON(url, parent.queue.get(0).get("inputData"));
		    	      resultCode = parent.plainClient.getHttpStatusCode();
	    		   
		    	      CloudConnection.logMessage("Create_or_Update_Activity_Metadata_of_One_MelriDor_Account" + "Server Return Code : " + String.valueOf(resultCode) , true);
		    	      parent.logDebug(String.format("Runnable_Create_or_Update_Activity_Metadata_of_One_MelriDor_Account, %d", resultCode));
	    		      if(resultCode == 200)
	    		      {	   
	    			        // A 200 whose body is not a JSON object throws here and is reported as
	    			        // 10003, with resultCode reset to -1 although the server answered.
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
	    	    		CloudConnection.logMessage("Create_or_Update_Activity_Metadata_of_One_MelriDor_Account" + "Exception : " + e.toString() , true);
						msg.arg1 = 10003;
						// A failed request is reported without a status code.
						resultCode = -1;
	    	    		errorMessage = e.toString();
	    	      } 
	    	      finally 
	    	      {
	    			    parent.reportEvent("Create_or_Update_Activity_Metadata_of_One_MelriDor_Account", resultCode, errorMessage);
	    			    if(parent.handlers.size()!=0 && parent.handlers.get(0)!=null)
    				    {
    					        parent.handlers.get(0).sendMessage(msg);
    				    }	    
	    			    
	    			    parent.onConnectionEnd();
	    	      }	    	    	    	     
	      }
  }
