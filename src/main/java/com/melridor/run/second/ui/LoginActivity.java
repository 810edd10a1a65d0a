/*
 * Drives the international login screen by gating every login path on the agreement checkbox,
 * validating typed credentials and passing them, or a Facebook or Weibo sign-in, to a social login
 * manager with a callback. Before the layout appears it clears run preferences and pins the cloud
 * environment to the international setting. connectCloud proceeds only when credentials are
 * stored: it reuses or creates the shared session in GlobalState, applies the saved token as its
 * cookie and starts a cloud request whose replies go to loginHandler. When credentials are
 * missing, showConnectionError reports the problem instead.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.R;
import com.melridor.run.second.auth.account.SocialLoginManager;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends LoginControllerActivity {
    ProgressDialogHelper progressHelper = new ProgressDialogHelper(this);
    /**
     * Checked first by every login handler; this class never assigns it after construction, and
     * the checkbox listener set up in onCreate is given this activity.
     */
    boolean agreed = false;
    /**
     * Receives the replies of the CloudApi that connectCloud creates.
     */
    private Handler loginHandler = new LoginHandler(this);

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation of this screen, including recreation after a configuration
        // change.
        RunUtils.clearRunPreferences(this);
        setContentView(R.layout.activity_login);
        CheckBox cb_login_declare = (CheckBox)findViewById(R.id.cb_login_declare);
        cb_login_declare.setOnCheckedChangeListener(new RememberMeCheckListener(this));
        
        // Resetting and then persisting the international choice makes this screen start on that
        // environment whatever an earlier screen stored.
        EnvironmentConfig.resetEnvironment();
        getSharedPreferences("CLOUD_ENVIRONMENT_SP", MODE_PRIVATE).edit().putString("CLOUD_ENVIRONMENT_WHICH", "CLOUD_ENVIRONMENT_INT").apply();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back ends the whole process instead of returning to a previous activity, and rc
            // stays true so the key counts as handled.
            System.exit(0);
            break;
        default:
            rc = super.onKeyDown(keyCode, event);
        }
        return rc;
    }
    
    
    public void onMelriDorLoginClicked(View v) {
        // Without agreement a notice is shown and no login starts; isFinishing guards the dialog
        // because showing one on a finishing activity can fail.
        if (!agreed) {
            if (!isFinishing())
                new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_2_DECLARE_P5).show();

            return;
        }
        EditText et_login_account = (EditText)findViewById(R.id.login_account);
        EditText et_login_password = (EditText)findViewById(R.id.login_password);
        // Clears any highlight left by an earlier failed attempt before checking again.
        et_login_account.setBackgroundColor(Color.TRANSPARENT);
        et_login_password.setBackgroundColor(Color.TRANSPARENT);
        
        // Trim removes outer whitespace, then inner newlines are dropped, so two spaces, "ab", a
        // newline, "cd" and a space become "abcd".
        String tempUID = et_login_account.getText().toString().trim().replace("\n", "");
        String tempPW = et_login_password.getText().toString().trim().replace("\n", "");

        // Only the first failing field is highlighted and reported: the account needs at least 8
        // characters after cleaning (7 fails), and the password needs at least 1.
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
            // The email path builds its own manager, while the social buttons use the inherited
            // loginManager so its provider handlers receive onActivityResult.
            SocialLoginManager man = new SocialLoginManager();
            man.loginEmail(this, tempUID, tempPW, new LoginWithCredentialsCallback(this, tempUID, tempPW));
        }
    }

    public void onFacebookLoginClicked(View v) {
        if (!agreed) {
            if (!isFinishing())
                new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_2_DECLARE_P5).show();
            return;
        }
        progressHelper.showDialog(false);
        loginManager.loginWithProvider(SocialLoginManager.SocialProvider.Facebook, this, new LoginResultCallback(this));
    }

    public void onWeiboLoginClicked(View v) {

        if (!agreed) {
            if (!isFinishing())
                new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_2_DECLARE_P5).show();
            return;
        }
        progressHelper.showDialog(false);
        loginManager.loginWithProvider(SocialLoginManager.SocialProvider.Weibo, this, new SignInResultCallback(this));
    }

    /**
     * An existing shared session is reused, and its cookie is set from the saved AuthToken, which
     * is the empty string if none is stored. A new CloudApi bound to loginHandler then replaces
     * GlobalState.userInfo before the leaveGroup request for the account's group id.
     */
    final void connectCloud() {
        if (RunUtils.hasLoginCredentials(this)) {
        	
            if (GlobalState.sessionInfo == null) {
                GlobalState.sessionInfo = new CloudConnection(this);
            }
            GlobalState.sessionInfo.setCookie(getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE).getString("AuthToken", ""));
            GlobalState.userInfo = new CloudApi(loginHandler);
            GlobalState.userInfo.leaveGroup(RunUtils.getAccountGid(this));
        } else
            showConnectionError();
    }
    
    final void showConnectionError() {
        String msg;
        // Progress is dismissed first, the message depends on whether a network is available, and
        // it is posted with runOnUiThread so a caller off the main thread can use this method.
        progressHelper.dismiss();
        if (RunUtils.isNetworkAvailable(this)) {
            msg = getString(R.string.STRING_M0_3_1_MSG01);
        } else {
            msg = getString(R.string.STRING_M1_1_NO_INTERNET);
        }
        runOnUiThread(new ShowMessageRunnable(this, msg));
    }
        
    public void onForgetPasswordClicked(View v) {
        // The forget page is appended to the accounts base of the configured environment.
        String find_pw_url = EnvironmentConfig.getAccountsUrl(LoginActivity.this) + "/forget";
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
}
