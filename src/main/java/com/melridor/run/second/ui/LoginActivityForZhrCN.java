/*
 * Runs a login screen that can switch between the China and the international cloud environment,
 * with chinaEnv holding the choice. applyEnvironment drops the shared session, then resets and
 * persists the environment. It either refreshes the labels, titles and social button groups at
 * once or, for a user toggle, starts a two-stage flip animation driven through the listener
 * fields. onResume and the introduction screen's result both reapply the choice without animation.
 * Login goes through the agreement gate, the credential checks or social sign-in through the
 * inherited manager, then connectCloud, whose replies go to cloudHandler.
 */
package com.melridor.run.second.ui;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.R;
import com.melridor.run.second.auth.account.SocialLoginManager;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;
import com.umeng.analytics.MobclickAgent;

public class LoginActivityForZhrCN extends LoginControllerActivity {
    ProgressDialogHelper progressHelper = new ProgressDialogHelper(this);
    /**
     * Checked first by every login handler; this class never assigns it after construction, and
     * the checkbox listener registered in onCreate is given this activity.
     */
    boolean agreed = false;
    /**
     * True selects the China environment; it starts true to match what onCreate stores.
     */
    private boolean chinaEnv = true;
    private LinearLayout loginLayout = null;
    
    /**
     * Degrees held back from a quarter turn, so each half of the flip rotates 85 rather than 90
     * degrees.
     */
    private final int flipStep = 5;
    
    /**
     * onSwitchEnvironmentClicked ignores taps while this is false; animateFlipOut clears it as
     * each flip starts.
     */
    boolean switchEnabled = true;
    
    /**
     * Receives the replies of the CloudApi built in connectCloud.
     */
    private Handler cloudHandler = new ZhrLoginHandler(this);
    
    /**
     * Request code for the introduction screen, matched in onActivityResult.
     */
    final int envRequestCode = 9487;
    
    /**
     * Attached to the first and second halves of the flip respectively.
     */
    private Animator.AnimatorListener flipOutListener = new ZhrAnimationEndListener(this);
    private Animator.AnimatorListener flipInListener = new ZhrAnimationStartListener(this);	
	
    /**
     * Holds the latest dialog from either builder; each new dialog replaces the reference.
     */
    AlertDialog dialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RunUtils.clearRunPreferences(this);
        setContentView(R.layout.activity_login_for_zhrcn);
        CheckBox cb_login_declare = (CheckBox)findViewById(R.id.cb_login_declare);
        cb_login_declare.setOnCheckedChangeListener(new ZhrCheckedListener(this));
        
        EnvironmentConfig.resetEnvironment();
        // China is stored at creation, but onResume rewrites the value from chinaEnv straight
        // away.
        getSharedPreferences("CLOUD_ENVIRONMENT_SP", MODE_PRIVATE).edit().putString("CLOUD_ENVIRONMENT_WHICH", "CLOUD_ENVIRONMENT_CHINA").apply();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Runs on every resume so the stored environment and the visible views agree; on return
        // from the introduction screen it follows onActivityResult, which has already applied the
        // result.
        applyEnvironment(false);
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back ends the whole process rather than returning to a previous activity, and rc
            // stays true so the key counts as handled.
            System.exit(0);
            break;
        default:
            rc = super.onKeyDown(keyCode, event);
        }
        return rc;
    }
    
    
    public void onMelriDorLoginClicked(View v) {
        // Without agreement only the notice is shown; isFinishing guards it because a dialog on a
        // finishing activity can fail.
        if (!agreed) {
            if (!isFinishing())
                new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_2_DECLARE_P5).show();
            return;
        }
        EditText et_login_account = (EditText)findViewById(R.id.login_account);
        EditText et_login_password = (EditText)findViewById(R.id.login_password);
        et_login_account.setBackgroundColor(Color.TRANSPARENT);
        et_login_password.setBackgroundColor(Color.TRANSPARENT);
        
        // Trim, then inner newlines are dropped: two spaces, "ab", a newline, "cd" and a space
        // become "abcd".
        String tempUID = et_login_account.getText().toString().trim().replace("\n", "");
        String tempPW = et_login_password.getText().toString().trim().replace("\n", "");
        // Only the first failing field is flagged: the account needs at least 8 characters after
        // cleaning, and the password needs at least 1.
        if (8 > tempUID.length()) {
            et_login_account.setBackgroundColor(Color.MAGENTA);
            if (!isFinishing())
                new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_3_1_MSG02).show();
        } else if (1 > tempPW.length()) {
            et_login_password.setBackgroundColor(Color.MAGENTA);
            if (!isFinishing())
                new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_3_1_MSG03).show();
        } else {
			progressHelper.showDialog(false);
            SocialLoginManager man = new SocialLoginManager();
            man.loginEmail(this, tempUID, tempPW, new ZhrCredentialsCallback(this, tempUID, tempPW));
        }
    }
    
    public void onFacebookLoginClicked(View v) {
        // This gate uses else instead of an early return, with the same effect.
        if (!agreed) {
            if (!isFinishing())
                new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_2_DECLARE_P5).show();
        } else{
			progressHelper.showDialog(false);
        	loginManager.loginWithProvider(SocialLoginManager.SocialProvider.Facebook, this, new ZhrLoginResultCallback(this));
        }
    }
    
    public void onWeiboLoginClicked(View v) {
        
        if (!agreed) {
            if (!isFinishing())
                new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_2_DECLARE_P5).show();
        } else{
			progressHelper.showDialog(false);
            // Weibo is given the same callback class as Facebook here.
            loginManager.loginWithProvider(SocialLoginManager.SocialProvider.Weibo, this, new ZhrLoginResultCallback(this));
        }
    }
    
    /**
     * Because applyEnvironment sets sessionInfo to null, the first call after any environment
     * change builds a fresh CloudConnection. The call uses the saved AuthToken as the cookie, or
     * the empty string if none is stored.
     */
    final void connectCloud() {
        if (RunUtils.hasLoginCredentials(this)) {
        	
            if (GlobalState.sessionInfo == null) {
                GlobalState.sessionInfo = new CloudConnection(this);
            }
            GlobalState.sessionInfo.setCookie(getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE).getString("AuthToken", ""));
            GlobalState.userInfo = new CloudApi(cloudHandler);
            GlobalState.userInfo.leaveGroup(RunUtils.getAccountGid(this));
        } else
            showNoNetworkMessage();
    }
    


    
    
    /**
     * Progress is dismissed first, and setCancelable(false) stops back or outside taps from
     * closing the dialog, leaving that to the two button listeners, each built with this activity.
     */
    final void showRegisterSuccessDialog() {
    	progressHelper.dismiss();
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);  
    	builder.setCancelable(false);
    	LayoutInflater factory = getLayoutInflater();
        // Inflated with no parent because the builder attaches the view to the dialog.
        View dialogView = factory.inflate(R.layout.dailog_login_message, null);
        ((TextView)dialogView.findViewById(R.id.tv_login_dialog_msg)).setText(R.string.STRING_M0_22_MSG05);
        ((TextView)dialogView.findViewById(R.id.tv_login_dialog_btn1)).setText(R.string.STRING_BUTTON_OK);
        ((TextView)dialogView.findViewById(R.id.tv_login_dialog_btn1)).setOnClickListener(new DismissDialogClickListener(this));
        ((TextView)dialogView.findViewById(R.id.tv_login_dialog_btn2)).setText(R.string.STRING_LOGIN_DIALOG_REGISTER_SUCCESS_BTN2);
        ((TextView)dialogView.findViewById(R.id.tv_login_dialog_btn2)).setOnClickListener(new DialogDismissAndRetryListener(this));
        builder.setView(dialogView);
        dialog = builder.create();
    	// Skipped on a finishing activity, where showing a dialog can fail.
    	if(!this.isFinishing()){
    		dialog.show();
    	}
    }
    
    /**
     * The message and the second button's text follow chinaEnv, so the wording matches the current
     * selection.
     */
    final void showEnvConfirmDialog() {
    	progressHelper.dismiss();
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);  
    	builder.setCancelable(false);
    	LayoutInflater factory = getLayoutInflater();
        View dialogView = factory.inflate(R.layout.dailog_login_message, null);
        ((TextView)dialogView.findViewById(R.id.tv_login_dialog_msg)).setText(chinaEnv? R.string.STRING_LOGIN_DIALOG_CONFIRM_MSG_ENV_CHINA:R.string.STRING_LOGIN_DIALOG_CONFIRM_MSG_ENV_INT);
        ((TextView)dialogView.findViewById(R.id.tv_login_dialog_btn1)).setText(R.string.STRING_LOGIN_DIALOG_CONFIRM_BTN2);
        ((TextView)dialogView.findViewById(R.id.tv_login_dialog_btn1)).setOnClickListener(new DismissDialogClickListener(this));
        ((TextView)dialogView.findViewById(R.id.tv_login_dialog_btn2)).setText(chinaEnv? R.string.STRING_LOGIN_DIALOG_CONFIRM_BTN1_ENV_CHINA:R.string.STRING_LOGIN_DIALOG_CONFIRM_BTN1_ENV_INT);
        ((TextView)dialogView.findViewById(R.id.tv_login_dialog_btn2)).setOnClickListener(new IntroClickListener(this));
     
        builder.setView(dialogView);
        dialog = builder.create();
        if(!this.isFinishing()){
    		dialog.show();
    	}
    }
    
    /**
     * Dismisses progress, then hands the message to a runnable on the UI thread so callers off the
     * main thread can use this method.
     */
    final void showNoNetworkMessage() {
    	progressHelper.dismiss();
        runOnUiThread(new ConnectionCheckRunnable(this));
    }
    
    public void onForgetPasswordClicked(View v) {
        // The forget page is appended to the accounts base of whichever environment
        // applyEnvironment last set.
        String find_pw_url = EnvironmentConfig.getAccountsUrl(LoginActivityForZhrCN.this) + "/forget";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(find_pw_url));
        this.startActivity(intent);
    }
    
    public void onTermsofUseClicked(View v) {
        String term_url = "http://www.runapp.example/terms/";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(term_url));
        this.startActivity(intent);
    }
    
    public void onPrivacyPolicyClicked(View v) {
        String term_url = "http://www.runapp.example/privacy/";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(term_url));
        this.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Result codes other than 94 and 87 on this request, such as a cancel, keep chinaEnv
    	// unchanged but still reapply it.
    	if(requestCode == envRequestCode){
       		// 94 selects the China environment, 87 the international one
       		if(resultCode == 94){
       			chinaEnv = true;	
       		}
       		else if(resultCode == 87){
       			chinaEnv = false;	
       		}
       		applyEnvironment(false);
       	}
        // Always passed on so the parent can route social login results.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    public void onIntroductionClicked(View v) {
    	
    	// The chosen environment comes back through onActivityResult under envRequestCode.
    	this.startActivityForResult(new Intent(this, EnvironmentIntroductionActivity.class), envRequestCode);
    }
    
    public void onSwitchEnvironmentClicked(View v) {
    	if(switchEnabled){
    		chinaEnv = !chinaEnv;
    	}
    	else{
    		return;
    	}
    	// True requests the animated path in applyEnvironment.
    	applyEnvironment(true);
    }
    
    
    private void applyEnvironment(boolean changed){
    	// Clearing the shared session makes connectCloud build a new connection for the newly
    	// selected environment.
    	GlobalState.sessionInfo = null;
    	
    	EnvironmentConfig.resetEnvironment();
        getSharedPreferences("CLOUD_ENVIRONMENT_SP", MODE_PRIVATE).edit().putString("CLOUD_ENVIRONMENT_WHICH", chinaEnv? "CLOUD_ENVIRONMENT_CHINA": "CLOUD_ENVIRONMENT_INT").apply();
    	
    	// The lookup is cached after the first success; it stays null if the layout has no such
    	// view.
    	if(loginLayout==null){
    		loginLayout = (LinearLayout)findViewById(R.id.ll_login_layout);
    	}
    	// Without a user change, or with no layout to animate, the views update immediately;
    	// otherwise only the flip starts here and refreshEnvironmentViews is not called.
    	if(!changed||loginLayout == null){
    		refreshEnvironmentViews();
    		return;
    	}
    	animateFlipOut();
    }
    
    
    /**
     * With China selected, the China title and social group show and the international ones are
     * hidden; the international setting reverses every visibility.
     */
    final void refreshEnvironmentViews(){
    	TextView envDescView = (TextView)findViewById(R.id.tv_login_env);
		envDescView.setText(chinaEnv? R.string.STRING_LOGIN_DESC_ENV_CHINA:R.string.STRING_LOGIN_DESC_ENV_INT);
		TextView switchView = (TextView)findViewById(R.id.tv_login_switch_env);
		// The switch label names the environment the user would move to, not the current one.
		switchView.setText(chinaEnv? R.string.STRING_LOGIN_SWITCH_ENV_INT:R.string.STRING_LOGIN_SWITCH_ENV_CHINA);
    	
		LinearLayout titleLayout_CN = (LinearLayout)findViewById(R.id.ll_login_title_cn);
		titleLayout_CN.setVisibility(chinaEnv ? View.VISIBLE : View.GONE);

		RelativeLayout titleLayout_INT = (RelativeLayout)findViewById(R.id.ll_login_title_int);
		titleLayout_INT.setVisibility(chinaEnv ? View.GONE : View.VISIBLE);

		LinearLayout badgeLayout = (LinearLayout)findViewById(R.id.ll_login_social_cn);
		badgeLayout.setVisibility(chinaEnv ? View.VISIBLE : View.GONE);
		
		LinearLayout badgeLayout_int = (LinearLayout)findViewById(R.id.ll_login_social_int);
		badgeLayout_int.setVisibility(chinaEnv ? View.GONE : View.VISIBLE);
    }
    
	// first half of the flip: shrink and turn the layout edge-on
	private void animateFlipOut() {
		switchEnabled = false;
		// animate() returns the same ViewPropertyAnimator for the view each time, so these calls
		// build one animation that starts on the next frame.
		loginLayout.animate().scaleX(0.5f);
		loginLayout.animate().scaleY(0.5f);
		// From rotation 0 this turns to 0 + 90 - 5 = 85 degrees while shrinking to half size.
		loginLayout.animate().rotationY(loginLayout.getRotationY() + 90 - flipStep).setListener(flipOutListener);
	}

    // second half of the flip: turn the layout back to face the user at full size
    final void animateFlipIn() {
		// Jumps to the mirror angle without animating: from 85 the rotation becomes 85 - 180 + 10
		// = -85, so the view reappears at the same near edge-on angle.
		loginLayout.setRotationY(loginLayout.getRotationY() - 180 + 2 * flipStep);
		loginLayout.animate().scaleX(1.0f);
		loginLayout.animate().scaleY(1.0f);
		// Then -85 + 90 - 5 = 0, so the view ends at its starting angle and full size; setListener
		// replaces the flip-out listener on the shared animator.
		loginLayout.animate().rotationY(loginLayout.getRotationY() + 90 - flipStep)
				.setListener(flipInListener);
	}
}
