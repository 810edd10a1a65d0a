/*
 * Base for the login screens: it holds the social login manager and forwards provider results to
 * it. A WeChat response arrives through static RunUtils fields; onCreate clears the flag and
 * onResume delivers the stored response when the flag is set.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melridor.run.second.auth.account.SocialLoginManager;
import com.melridor.run.second.util.RunUtils;

public class LoginControllerActivity extends Activity {

	protected SocialLoginManager loginManager = new SocialLoginManager();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Discards any flag raised before this screen was created.
        RunUtils.securityScanDone = false;
    }
    
    @Override
    protected void onResume() {
      super.onResume();
      
      if (!RunUtils.securityScanDone) return;
      
      // Cleared before forwarding, so each raised flag delivers the response at most once.
      RunUtils.securityScanDone = false;
      if ((loginManager == null) || (loginManager.getWechatLogin() == null)) return;
      
      loginManager.getWechatLogin().onWeChatResponse(RunUtils.weChatResp);
    }
	
	// forwards the results of the social login screens to their handlers
	@Override
	protected void onActivityResult(int ai, int bi, Intent intent) {
	  super.onActivityResult(ai, bi, intent);
	  // Each request code goes to one provider's handler, if present; other codes end after super.
	  switch (ai) {
	  case 11101:
	    if ((loginManager != null) && (loginManager.getQqLogin() != null))
	      loginManager.getQqLogin().handleActivityResult(ai, bi, intent);
	    break;
	  case 64206:
	    if ((loginManager != null) && (loginManager.getFacebookLogin() != null)) 
	      loginManager.getFacebookLogin().handleActivityResult(ai, bi, intent);	         
	    break;
	  case 32973:
	    if ((loginManager != null) && (loginManager.getWeiboLogin() != null))
	      loginManager.getWeiboLogin().handleActivityResult(ai, bi, intent);
	    break;
	  }
	}
}
