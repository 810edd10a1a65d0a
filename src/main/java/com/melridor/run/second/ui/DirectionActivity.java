/*
 * Shows a swipeable series of seven troubleshooting pages with a row of dot buttons beneath them,
 * one dot per page. onCreate inflates every page up front into pageViews, and the inner adapter
 * then hands those views to the ViewPager by position. Three of the pages have images that get
 * global layout listeners. The same three images also go to DirectionPageChangeListener along with
 * this activity, and its package-private fields such as selectedPage, currentDot and pagerReady
 * are reachable from those listener classes.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melridor.run.second.R;

import java.util.ArrayList;

public class DirectionActivity extends Activity {
    private LayoutInflater inflater;
    /**
     * Holds every page view for the activity's lifetime; the adapter adds and removes these same
     * instances and never creates new ones.
     */
    private ArrayList<View> pageViews = new ArrayList<View>();

    int lastSelectedPage;
    int scrollState;
    int selectedPage;
    LinearLayout pagerIndicator;
    /**
     * The dot whose background is ic_more_y; it starts as the first one.
     */
    Button currentDot;

    private DirectionPagerAdapter pagerAdapter;

    boolean pagerReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direction);

        pagerReady = false;

        inflater = getLayoutInflater();
        // A throwaway ViewPager is passed as the parent only so the layout params are built for
        // it; attachToRoot false leaves the page unattached.
        View socketView = inflater.inflate(R.layout.pager_direction_sync_use_usb, new ViewPager(
                DirectionActivity.this), false);
        View batteryView = inflater.inflate(R.layout.pager_direction_check_battery, new ViewPager(
                DirectionActivity.this), false);
        View phoneView = inflater.inflate(R.layout.pager_direction_check_phone, new ViewPager(
                DirectionActivity.this), false);

        ImageView img = (ImageView)socketView.findViewById(R.id.img_direction_usb_for_update);
        ImageView img2 = (ImageView)batteryView.findViewById(R.id.img_direction_dongle);
        ImageView img4 = (ImageView)phoneView.findViewById(R.id.img_direction_phone);

        // view sizes are only known after layout
        ViewTreeObserver vto = socketView.getViewTreeObserver();
        // Each listener receives this activity and one image from its page.
        vto.addOnGlobalLayoutListener(new DirectionFirstImageLayoutListener(this, img));
        ViewTreeObserver vto2 = batteryView.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new DirectionSecondImageLayoutListener(this, img2));
        ViewTreeObserver vto3 = phoneView.getViewTreeObserver();
        vto3.addOnGlobalLayoutListener(new DirectionThirdImageLayoutListener(this, img4));

        // Page order is USB sync, battery, Bluetooth, phone, device reset, phone reset, then mail
        // us, and the dots follow this order.
        pageViews.add(socketView);
        pageViews.add(batteryView);
        pageViews.add(inflater.inflate(R.layout.pager_direction_check_bluetooth, new ViewPager(
                DirectionActivity.this), false));
        pageViews.add(phoneView);
        pageViews.add(inflater.inflate(R.layout.pager_direction_reset_device, new ViewPager(
                DirectionActivity.this), false));
        pageViews.add(inflater.inflate(R.layout.pager_direction_reset_phone, new ViewPager(
                DirectionActivity.this), false));
        pageViews.add(inflater.inflate(R.layout.pager_direction_mail_us, new ViewPager(
                DirectionActivity.this), false));

        ViewPager pager = (ViewPager)findViewById(R.id.pager_direction);
        pagerAdapter = new DirectionPagerAdapter();
        pager.setAdapter(pagerAdapter);

        pagerIndicator = (LinearLayout)findViewById(R.id.ll_direction_pager_num);

        // The unselected dot bitmap is decoded only to size each dot button to its pixel width and
        // height.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more_n);

        // One dot is added per page, so the dot count follows pageViews.size().
        for (int i = 0; i < pageViews.size(); i++)
        {
            Button button = new Button(this);
            button.setLayoutParams(new ViewGroup.LayoutParams(bm.getWidth(), bm.getHeight()));
            button.setBackgroundResource(R.drawable.ic_more_n);
            pagerIndicator.addView(button);
        }

        // Requires at least one page, which the seven added above ensure.
        currentDot = (Button)pagerIndicator.getChildAt(0);
        currentDot.setBackgroundResource(R.drawable.ic_more_y);

        // The listener gets the same three images that received layout listeners.
        pager.setOnPageChangeListener(new DirectionPageChangeListener(this, img, img2, img4));
    }

    public void onGoToSystemBluetoothCicked(View v)
    {
        Intent goToBluetooth = new Intent();
        // Opens the system Bluetooth settings screen.
        goToBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(goToBluetooth);
    }

    public void onMailUsCicked(View v)
    {
        // The mail us action leads to CustomServiceActivity.
        startActivity(new Intent(this, CustomServiceActivity.class));
    }

    public void onBackClicked(View v)
    {
        onBackPressed();
    }

    private class DirectionPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return arg0 == arg1;
        }

        /**
         * Removes the stored view for that position from the pager; the instance stays in
         * pageViews to be added again later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(pageViews.get(position), 0);
            // The view added to the container is also returned as the page key; the pages use the
            // older overloads that take a View container.
            return pageViews.get(position);
        }
    }
}
