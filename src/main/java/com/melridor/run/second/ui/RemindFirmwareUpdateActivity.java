package com.melridor.run.second.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.run.second.R;

/**
 * Tells the user that a new firmware is out for the watch named by the "deviceName" extra and
 * how to install it; the watch picture slides in from the left.
 */
public class RemindFirmwareUpdateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remindfirmwareupdate);
		String deviceName = getIntent().getStringExtra("deviceName");
		((TextView) findViewById(R.id.tv_remind_firmware_title)).setText(deviceName);
		((TextView) findViewById(R.id.tv_remind_firmware_desc)).setText(
				String.format(getString(R.string.STRING_REMIND_FIRMWARE_UPDATE), deviceName));

		ImageView image = (ImageView) findViewById(R.id.img_remind_firmware_device);
		// The picture is chosen by comparing the extra with the localized model names. Any other
		// name, including a missing extra, shows the 110i picture.
		if (getString(R.string.STRING_M3_1_XPRO).equals(deviceName))
			image.setImageResource(R.drawable.bg_device_xpro);
		else if (getString(R.string.STRING_M3_1_820i).equals(deviceName))
			image.setImageResource(R.drawable.bg_device_820i);
		else if (getString(R.string.STRING_M3_1_790).equals(deviceName))
			image.setImageResource(R.drawable.bg_device_790);
		else
			image.setImageResource(R.drawable.bg_device_gw110i);
		// The slide waits for layout, since the image has no measured position or width before it.
		image.getViewTreeObserver().addOnGlobalLayoutListener(new RemindImageSlideInListener(this, image));
	}

	public void onBackClicked(View v) {
		onBackPressed();
	}
}
