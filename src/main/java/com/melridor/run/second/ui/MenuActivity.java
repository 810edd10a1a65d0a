package com.melridor.run.second.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.melridor.run.second.R;

/**
 * Base of the top-level screens: their layout goes into a frame that also holds the side menu,
 * which leads to the activities home, the profile, the device list, the GPS tracker and Help.
 */
public class MenuActivity extends Activity {

	enum MenuPage { Activities, Profile, Devices, Tracker, Help }

	private MenuPage menuPage;
	private View menuPanel;

	final void setMenuContent(int layoutId, LinearLayout content, MenuPage page) {
		// The frame layout is set first; the screen's layout is then inflated into the given
		// LinearLayout and added to the frame.
		setContentView(R.layout.activity_menu);
		menuPage = page;
		content.setOrientation(LinearLayout.VERTICAL);
		getLayoutInflater().inflate(layoutId, content, true);
		((FrameLayout) findViewById(R.id.fl_menu_content)).addView(content,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Stays null until setMenuContent runs, which is why openPage checks it.
		menuPanel = findViewById(R.id.ll_menu);
	}

	public void onMenuClicked(View v) {
		menuPanel.setVisibility(menuPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * Opens the screen of the chosen item. The activities home stays underneath the others, so
	 * every other menu screen closes itself when it moves on.
	 */
	private void openPage(MenuPage page, Class<?> target) {
		if (menuPanel != null)
			menuPanel.setVisibility(View.GONE);
		// Choosing the current screen only hides the menu.
		if (page == menuPage)
			return;
		// CLEAR_TOP with SINGLE_TOP returns to the home already on the stack and closes the
		// screens above it.
		startActivity(new Intent(this, target).addFlags(page == MenuPage.Activities
				? Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP : 0));
		// The home is never finished, so it stays underneath.
		if (menuPage != MenuPage.Activities)
			finish();
	}

	public void onMenuItemActivitiesClicked(View v) {
		openPage(MenuPage.Activities, MyActivitiesActivity.class);
	}

	public void onMenuItemProfileClicked(View v) {
		openPage(MenuPage.Profile, ProfileActivity.class);
	}

	public void onMenuItemDevicesClicked(View v) {
		openPage(MenuPage.Devices, DeviceActivity.class);
	}

	public void onMenuItemTrackerClicked(View v) {
		openPage(MenuPage.Tracker, ActivityTracker.class);
	}

	public void onMenuItemHelpClicked(View v) {
		openPage(MenuPage.Help, HelpActivity.class);
	}
}
