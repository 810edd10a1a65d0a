/*
 * Opens a web page of analytics for one activity inside a WebView, with zoom and JavaScript
 * enabled. onCreate builds the page address from the configured run server URL and the
 * "ActivityID" extra. It then stores the account token as a cookie for that address and syncs
 * cookies before loading, so the request carries the token.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.R;
import com.melridor.run.second.util.GlobalState;

public class ActivityProfessionalAnalysisActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activityfullmap);
		
		WebView webview = (WebView) findViewById(R.id.wb_activityfullmap);
		
		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		webview.setWebViewClient(new WebViewClient());
		webview.setPadding(0, 0, 0, 0);
		webview.setInitialScale(computeInitialScale());
		
		String url = EnvironmentConfig.getRunHttpUrl(this) + "/activity/view/analytics/" 
				+ String.valueOf(getIntent().getExtras().getInt("ActivityID"));
		
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, GlobalState.accountToken);
		CookieSyncManager.getInstance().sync();
		
		webview.loadUrl(url);
	}
	
	private int computeInitialScale() {
		// Get screen dimension
		WindowManager windows = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windows.getDefaultDisplay();
		int screenWidth = display.getWidth();
		
		// Scale the page, drawn 900 pixels wide, to the screen width
		double scaleCount = new Double(screenWidth).doubleValue() / 
				new Double(900.0).doubleValue();
		
		// Returned as a percentage for setInitialScale: a 720-pixel-wide screen gives 720 / 900 =
		// 0.8, so 80, and a 1080-pixel screen gives 120.
		return new Double(Double.valueOf(scaleCount) * Double.valueOf(100.0)).intValue();
	}
}
