/*
 * Loads the URL from the "url" extra in a WebView with zoom and JavaScript enabled. Before
 * loading, it stores GlobalState.accountToken as a cookie for that URL and syncs the cookie store,
 * so the page request can carry it.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melridor.run.second.R;
import com.melridor.run.second.util.GlobalState;

public class ActivityFullMapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activityfullmap);
		
		WebView wb = (WebView)findViewById(R.id.wb_activityfullmap);
		WebSettings wbs = wb.getSettings();
		wbs.setSupportZoom(true);
		wbs.setBuiltInZoomControls(true);
		wbs.setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		wb.setWebViewClient(new WebViewClient());
		
		String url = getIntent().getExtras().getString("url");
	    
		CookieSyncManager.createInstance(this);
	    CookieManager cook = CookieManager.getInstance();
	    cook.setAcceptCookie(true);
	    cook.setCookie(url, GlobalState.accountToken);
	    
	    CookieSyncManager.getInstance().sync();
	    
	    wb.loadUrl(url);
	}
}
