/*
 * Shows a two-step introduction before a device sync and reports back to the caller through its
 * result. onCreate reads the device name and a mode flag from the intent, picks the matching
 * picture pair, finds the views, and then refreshViews draws the current IntroState. The next
 * button first moves from initial to confirm and redraws. A press in confirm sets RESULT_OK and
 * finishes, which DeviceXPRODetailActivity takes as the go-ahead to start syncing, while leaving
 * by back keeps the default cancelled result.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.run.second.R;

public class DeviceSyncIntroductionActivity extends Activity {
    private TextView titleView;
    private TextView descView;
    private Button nextButton;
    private FrameLayout centerPicFrame1;
    private FrameLayout centerPicFrame2;

    /**
     * Current step, read by refreshViews; onCreate overwrites it from the intent unless the
     * activity is already finishing.
     */
    private IntroState state = IntroState.initial;
    /**
     * Name of the device being synced; it is the header title, picks the pictures and fills the
     * initial step's title.
     */
    private String deviceName = "";

    /**
     * Cleared in onCreate and each time the confirm step is drawn.
     */
    boolean syncModeShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_devicesyncintroduction);

        // The launching intent must carry extras with a deviceName string, because getExtras() and
        // the name are used without checks and the name is compared below.
        deviceName = getIntent().getExtras().getString("deviceName");
        // header title
        ((TextView) findViewById(R.id.tv_syncintro_title)).setText(deviceName);

        // Names are matched case-insensitively against the device string resources, and each match
        // swaps both step pictures. CareWatch reuses the 110iPlus pair, and a name matching none
        // keeps the layout's own images.
        if (deviceName.equalsIgnoreCase(getString(R.string.STRING_M3_1_XPRO)))
        {
            ((ImageView) findViewById(R.id.img_devicesyncintroduction_1)).setImageResource(R.drawable.bg_connection1_xpro);
            ((ImageView) findViewById(R.id.img_devicesyncintroduction_2)).setImageResource(R.drawable.bg_connection2_xpro);
        }
        else if (deviceName.equalsIgnoreCase(getString(R.string.STRING_M3_1_110i)))
        {
            ((ImageView) findViewById(R.id.img_devicesyncintroduction_1)).setImageResource(R.drawable.bg_connection1_110);
            ((ImageView) findViewById(R.id.img_devicesyncintroduction_2)).setImageResource(R.drawable.bg_connection2_110);
        }
        else if (deviceName.equalsIgnoreCase(getString(R.string.STRING_M3_1_110iPlus)))
        {
            ((ImageView) findViewById(R.id.img_devicesyncintroduction_1)).setImageResource(R.drawable.bg_connection1_110p);
            ((ImageView) findViewById(R.id.img_devicesyncintroduction_2)).setImageResource(R.drawable.bg_connection2_110p);
        }
        else if (deviceName.equalsIgnoreCase(getString(R.string.STRING_M3_1_CareWatch)))
        {
            ((ImageView) findViewById(R.id.img_devicesyncintroduction_1)).setImageResource(R.drawable.bg_connection1_110p);
            ((ImageView) findViewById(R.id.img_devicesyncintroduction_2)).setImageResource(R.drawable.bg_connection2_110p);
        }
        else if (deviceName.equalsIgnoreCase(getString(R.string.STRING_M3_1_790)))
        {
            ((ImageView) findViewById(R.id.img_devicesyncintroduction_1)).setImageResource(R.drawable.bg_connection1_790);
            ((ImageView) findViewById(R.id.img_devicesyncintroduction_2)).setImageResource(R.drawable.bg_connection2_790);
        }

        // images
        centerPicFrame1 = (FrameLayout)findViewById(R.id.fl_syncintro_center_pic_1);
        centerPicFrame2 = (FrameLayout)findViewById(R.id.fl_syncintro_center_pic_2);

        // instruction view
        titleView = (TextView)findViewById(R.id.tv_device820isyncintroductiontitle);
        descView = (TextView)findViewById(R.id.tv_device820isyncintroductiondesc);
        nextButton = (Button)findViewById(R.id.btn_device820isyncintroductionbottom_btn_next);

        // The phone image gets a global layout listener because view sizes are only known after
        // layout; the listener receives this activity and the image.
        ImageView img = (ImageView)findViewById(R.id.img_820isyncintroduction_phone);
        ViewTreeObserver observer = img.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new IntroLayoutListener(this, img));

        syncModeShown = false;

        if (!isFinishing())
        {
            // "switchToSyncMode" starts with the initial step, otherwise go straight to confirmation
            boolean switchFromMode = getIntent().getExtras().getBoolean("switchToSyncMode");
            // A true flag opens at the initial instructions step, while false or a missing extra
            // (getBoolean defaults to false) skips to the confirm step. DeviceXPRODetailActivity
            // passes its needsFirmwareUpdate result here.
            state = (switchFromMode ? IntroState.initial : IntroState.confirm);
        }

        // Must come after the view lookups above, because refreshViews writes to both frames, the
        // title, the description and the button.
        refreshViews();
    }

    private void refreshViews()
    {
        switch (state)
        {
            // Initial step: first picture frame, a title formatted with the device name, and
            // HTML-styled instructions from a string resource.
            case initial:
                centerPicFrame1.setVisibility(View.VISIBLE);
                centerPicFrame2.setVisibility(View.INVISIBLE);
                
                titleView.setText(String.format(getString(R.string.STRING_M3_2_MSG02_TITLE), deviceName));
                descView.setText(Html.fromHtml(getString(R.string.STRING_M3_2_MSG02_ANDROID)));
                nextButton.setText(R.string.STRING_M3_2_BTN_01);
                break;

            // Confirm step: second picture frame, a fixed title, an empty description and a
            // different button label.
            case confirm:
                syncModeShown = false;
                
                centerPicFrame1.setVisibility(View.INVISIBLE);
                centerPicFrame2.setVisibility(View.VISIBLE);
                
                titleView.setText(R.string.STRING_M3_2_MSG01_TITLE);
                descView.setText("");
                nextButton.setText(R.string.STRING_M3_2_BTN_02);
                break;
        }        
    }

    public void onBackClicked(View v)
    {
        // Back keeps Activity's default RESULT_CANCELED, so the caller's onActivityResult does not
        // start a sync.
        onBackPressed();
    }

    /**
     * Starting from the initial step, two presses are needed to finish: the first only advances to
     * confirm and redraws.
     */
    public void onDevice820iSyncIntroductionBottonNextClicked(View v)
    {
        if (state == IntroState.initial)
        {
            state = IntroState.confirm;
            refreshViews();
            return;
        }

        // RESULT_OK for request code REQUEST_SYNC_INTRO makes DeviceXPRODetailActivity call
        // startSync.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The shown code only moves from initial to confirm, never back.
     */
    private enum IntroState
    {
        initial,
        confirm,
    }
}
