/*
 * Shows two text pages in a ViewPager, with one dot button per page that
 * RecommendPageChangeListener updates. It calls that listener by hand for page 0 to set the first
 * state. Buy shows progress and starts a cloud sync with RecommendDeviceSyncCallback.
 * CheckoutUrlHandler receives the shop address reply, and showError closes the progress and tells
 * the user of a server error.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;

/**
 * Recommends the watches in two pages (the X-PRO first) and opens the shop page whose address
 * the server gives (request 20017).
 */
public class NewDeviceRecommendActivity extends Activity {

	Handler handler = new CheckoutUrlHandler(this);
	ProgressDialogHelper progressHelper = new ProgressDialogHelper(this);
	View backgroundView;
	LinearLayout dotLayout;
	Button currentDot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newdevicerecommend);
		backgroundView = findViewById(R.id.ll_recommend_background);
		dotLayout = (LinearLayout) findViewById(R.id.ll_recommend_dots);

		final View[] pages = { createPage(R.string.STRING_M3_1_XPRO_WATCH), createPage(R.string.STRING_M3_1_WATCH) };
		// 10 dp converted to pixels; at density 2.0 this is 20 px.
		int dotSize = (int) (10 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < pages.length; i++) {
			Button dot = new Button(this);
			dot.setLayoutParams(new LinearLayout.LayoutParams(dotSize, dotSize));
			dot.setBackgroundResource(R.drawable.ic_more_y);
			dotLayout.addView(dot);
		}
		ViewPager pager = (ViewPager) findViewById(R.id.pager_recommend);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page view is built once and re-added whenever the pager brings it back.
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		RecommendPageChangeListener pageListener = new RecommendPageChangeListener(this);
		pager.setOnPageChangeListener(pageListener);
		// Setting a listener does not report the page already shown, so page 0 is passed by hand.
		pageListener.onPageSelected(0);
	}

	private View createPage(int textId) {
		TextView page = new TextView(this);
		page.setGravity(Gravity.CENTER);
		page.setTextSize(20);
		page.setText(textId);
		return page;
	}

	public void onBuyClicked(View v) {
		progressHelper.showDialog(false);
		RunUtils.startCloudSync(this, new RecommendDeviceSyncCallback(this));
	}

	final void showError() {
		progressHelper.dismiss();
		// No dialog once the activity is finishing.
		if (!isFinishing())
			new AlertDialog.Builder(this).setMessage(R.string.STRING_M1_1_CONNECTION_TO_SERVER_ERROR).show();
	}

	public void onBackClicked(View v) {
		onBackPressed();
	}
}
