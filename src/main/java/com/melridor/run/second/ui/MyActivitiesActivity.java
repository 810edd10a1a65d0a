/*
 * Shows the member's monthly sport summaries, today's step progress and the cloud or upload
 * banners, and opens the device, daily, list, tracker and upload screens. onCreate points the four
 * watch configs at this activity, opens the shared data access object if needed, loads the first
 * member profile and finds the views. onResume hides both banners and rebuilds the pages from the
 * local database through refreshActivities. It then either refreshes again in offline mode when no
 * account id exists, or starts a cloud sync with cloudSyncCallback. A chain of per-model firmware
 * checks ends in an online refresh, and onDestroy disconnects app-mode watches before clearing
 * their contexts.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.ble.gatt.Watch110iConfig;
import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;
import com.melridor.run.second.ble.gatt.XProConfig;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.Check_Update_Service;
import com.melridor.run.second.customized.SemiCircleProgressBarView;
import com.melridor.run.second.customized.SummaryPagerAdapter;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.data.OwnerRecord;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.ui.data.SportSummaries;
import com.melridor.run.second.ui.data.TotalStats;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.io.GetFolder;
import tw.com.velrenia.io.GetFreeSpace;
import tw.com.velrenia.net.ApkDownloader;

/**
 * Implements ApkDownloader.taskCallback so a running download reports progress through
 * doInBackground and its final status through doPostStatus on this screen.
 */
public class MyActivitiesActivity extends MenuActivity implements
        tw.com.velrenia.net.ApkDownloader.taskCallback {

    /**
     * Request code matched in onActivityResult; a matching result runs onSyncComplete, and every
     * result, matching or not, is still passed on to the superclass afterwards.
     */
    private static final int REQUEST_SYNC = 87921567;

    /**
     * Semicircle gauge whose clipping is set to today's steps as a whole percentage of the step
     * goal; onCreate gives it a software layer before first use.
     */
    private SemiCircleProgressBarView dailyProgress;
    /**
     * stepsNow and stepsTitle change together: with no steps today they show the goal and the goal
     * title, otherwise the step count and the walk title.
     */
    private TextView stepsNow;
    private TextView stepsTitle;
    private TextView totalActivities;

    /**
     * Holds one page for each sport category with activities this month. Each refreshActivities
     * call clears and refills it, then hands it to a newly built SummaryPagerAdapter.
     */
    private ArrayList<View> pageViews;
    private LayoutInflater layoutInflater;
    private SummaryPagerAdapter pagerAdapter;
    private ViewPager summaryPager;
    /**
     * Holds the page indicator buttons, one per entry in pageViews; each refresh removes all of
     * them and adds them again.
     */
    private LinearLayout summaryNumLayout;
    /**
     * Cached device list. refreshActivities loads it only while it is still null, onResume reloads
     * it after its own refresh, and the firmware checks read whatever it holds at that moment.
     */
    private List<DeviceInfo> devices;
    private ImageView deviceImage;
    /**
     * Loader dialog shown by syncCloudData and dismissed near the end of refreshActivities, so a
     * refresh that throws before that point leaves it on screen.
     */
    private ProgressDialogHelper activityLoader = new ProgressDialogHelper(this);

    /**
     * Decoded once in onCreate; it is used only to size each indicator button to the dot
     * drawable's width and height.
     */
    private Bitmap dotBitmap;

    /**
     * Indicator button of the selected page; every refresh resets it to the first button.
     */
    Button currentDot;

    String lastMessage = "";
    /**
     * Both download callbacks check it for null, and doPostStatus sets it back to null after
     * dismissing it, so a later finish status cannot dismiss it a second time.
     */
    ProgressDialog progressDialog = null;
    /**
     * Cleared by the first refresh that reaches the end of its try block, so
     * checkNotificationAccess runs at most once for each instance of this activity.
     */
    private boolean firstResume = true;
    /**
     * Indicator buttons in page order. Each refresh replaces the list, so index i always belongs
     * to pager page i.
     */
    ArrayList<Button> dotButtons = new ArrayList<Button>();
    /**
     * Registered in onCreate for Check_Update_Service.ACTION_UPDATE_NEED_UPDATE and unregistered
     * in onDestroy; the two calls have to stay paired.
     */
    private BroadcastReceiver updateReceiver = new MyActivitiesBroadcastReceiver(this);
    /**
     * Handed to RunUtils.startCloudSync by syncCloudData whenever an account id is present.
     */
    private AuthCallbacks.LoginCallback cloudSyncCallback = new MyActivitiesSyncCallback(this);

    /**
     * Sport categories in the order their pages appear. createActivityPage maps each constant to
     * an icon and the matching totals in SportSummaries.
     */
    private enum ActivityType {
        running, cycling, swimming, triathlon, hiking, climbing, others, traffic
    }

    public void onUploadGPXFileClicked(View v) {
        Intent uploadActivity = new Intent(this, ActivityTrackerUploadGPX.class);
        startActivity(uploadActivity);

    }

    /**
     * Hides the waiting-upload banner only until the next refresh with checkDaily set, which
     * decides its visibility again from the file count.
     */
    public void onHideUploadFileReminderClicked(View v) {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_file_waiting_upload_warring);
        rl.setVisibility(View.GONE);
    }

    /**
     * Maps a zero-based Calendar.MONTH value to its localized name: 0 gives the first month string
     * and 11 the twelfth. Any value outside 0..11 falls back to the first month.
     */
    private String getMonthName(int month) {
        int id;
        switch (month) {
            case 0:
                id = R.string.STRING_M1_1_MONTH_1;
                break;
            case 1:
                id = R.string.STRING_M1_1_MONTH_2;
                break;
            case 2:
                id = R.string.STRING_M1_1_MONTH_3;
                break;
            case 3:
                id = R.string.STRING_M1_1_MONTH_4;
                break;
            case 4:
                id = R.string.STRING_M1_1_MONTH_5;
                break;
            case 5:
                id = R.string.STRING_M1_1_MONTH_6;
                break;
            case 6:
                id = R.string.STRING_M1_1_MONTH_7;
                break;
            case 7:
                id = R.string.STRING_M1_1_MONTH_8;
                break;
            case 8:
                id = R.string.STRING_M1_1_MONTH_9;
                break;
            case 9:
                id = R.string.STRING_M1_1_MONTH_10;
                break;
            case 10:
                id = R.string.STRING_M1_1_MONTH_11;
                break;
            case 11:
                id = R.string.STRING_M1_1_MONTH_12;
                break;
            default:
                id = R.string.STRING_M1_1_MONTH_1;
                break;
        }
        return getString(id);
    }

    /**
     * Simply refresh the activities from the database. This does not do a
     * proper refresh from web.
     */
    void refreshActivities(boolean checkDaily, boolean isOnline) {
        // Rebuilds, in order, the pages, the indicators, the daily panel, the activity total and,
        // when checkDaily is set, the banners, all inside one try block. If any step throws, every
        // later step is skipped, including dismissing the loader and the first notification check.
        try {
            if (pageViews == null) {
                pageViews = new ArrayList<View>();
            }
            // The list is cleared before reuse so a refresh never appends to the pages left by an
            // earlier call.
            pageViews.clear();
            boolean nullCategory = true;
            View tmpView;
            // A category gets a page only when this month's activity total for it is non-zero. For
            // example, a month with running and swimming activities yields two pages, in running
            // then swimming order.
            OwnerRecord ownerRecord = RunUtils.deviceManager.getPersonalActivityStatistics();

            if (ownerRecord.getThisMonth().getRunning().getTotalActivities() != 0) {
                nullCategory = false;
                tmpView = this.createActivityPage(ownerRecord.getThisMonth(), ActivityType.running);
                pageViews.add(tmpView);
            }

            if (ownerRecord.getThisMonth().getCycling().getTotalActivities() != 0) {
                nullCategory = false;
                tmpView = this.createActivityPage(ownerRecord.getThisMonth(), ActivityType.cycling);
                pageViews.add(tmpView);
            }

            if (ownerRecord.getThisMonth().getSwimming().getTotalActivities() != 0) {
                nullCategory = false;
                tmpView = this.createActivityPage(ownerRecord.getThisMonth(), ActivityType.swimming);
                pageViews.add(tmpView);
            }

            if (ownerRecord.getThisMonth().getTriathlon().getTotalActivities() != 0) {
                nullCategory = false;
                tmpView = this.createActivityPage(ownerRecord.getThisMonth(), ActivityType.triathlon);
                pageViews.add(tmpView);
            }

            if (ownerRecord.getThisMonth().getHiking().getTotalActivities() != 0) {
                nullCategory = false;
                tmpView = this.createActivityPage(ownerRecord.getThisMonth(), ActivityType.hiking);
                pageViews.add(tmpView);
            }

            if (ownerRecord.getThisMonth().getClimbing().getTotalActivities() != 0) {
                nullCategory = false;
                tmpView = this.createActivityPage(ownerRecord.getThisMonth(), ActivityType.climbing);
                pageViews.add(tmpView);
            }

            if (ownerRecord.getThisMonth().getOthers().getTotalActivities() != 0) {
                nullCategory = false;
                tmpView = this.createActivityPage(ownerRecord.getThisMonth(), ActivityType.others);
                pageViews.add(tmpView);
            }

            if (ownerRecord.getThisMonth().getTraffic().getTotalActivities() != 0) {
                nullCategory = false;
                tmpView = this.createActivityPage(ownerRecord.getThisMonth(), ActivityType.traffic);
                pageViews.add(tmpView);
            }

            // The summary is shown even when no data has been recorded yet,
            // reusing the running page.
            if (nullCategory) {
                tmpView = this.createActivityPage(ownerRecord.getThisMonth(), ActivityType.running);
                pageViews.add(tmpView);
            }

            // The adapter receives a tenth of the screen width in pixels; on a display 1080 pixels
            // wide that is 108.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // 設定pagerAdapter, summaryNumLayout
            pagerAdapter = new SummaryPagerAdapter(this, (int) (dm.widthPixels / 10f), pageViews);
            summaryPager.setAdapter(pagerAdapter);

            Button tmpButton;
            // A new list replaces the old one before the buttons are recreated, so the list and
            // the layout's children stay in step.
            dotButtons = new ArrayList<Button>();
            // 先清除所有的數字
            summaryNumLayout.removeAllViews();
            for (int i = 0; i < pageViews.size(); i++) { // 重新加上自定義數字
                tmpButton = new Button(this);
                tmpButton.setLayoutParams(new ViewGroup.LayoutParams(dotBitmap.getWidth(),
                        dotBitmap.getHeight()));
                tmpButton.setBackgroundResource(R.drawable.ic_more_n);
                summaryNumLayout.addView(tmpButton);
                dotButtons.add(tmpButton);
            }
            // 設定換頁listener
            summaryPager.setOnPageChangeListener(new MyActivitiesPageChangeListener(this));
            // 換到第一頁，顯示被選取狀態的數字
            summaryPager.setCurrentItem(0);
            // The running fallback above guarantees at least one page, so index 0 always exists
            // here. The first dot is marked selected to match setCurrentItem(0).
            dotButtons.get(0).setBackgroundResource(R.drawable.ic_more_y);
            currentDot = dotButtons.get(0);

            // Loaded here only while no earlier call has filled it; onResume reloads the list
            // right after this refresh.
            if (devices == null)
                devices = RunUtils.deviceManager.getDeviceInfos();
            boolean hasDeviceInfo = false;
            if (devices != null)
                for (DeviceInfo device : devices) {
                    // Only these four product lines turn on the daily panel. A device list holding
                    // just other models, such as GoWatch820i, leaves the panel hidden.
                    if (device.getProductLine().equals("GoWatchXPRO") ||
                            device.getProductLine().equals("GoWatch110i") ||
                            device.getProductLine().equals("GoWatch110iPlus") ||
                            device.getProductLine().equals("CareWatch")) {
                        hasDeviceInfo = true;
                        break;
                    }
                }

            // Today's steps are the sum of all step records from the start of the current day up
            // to now.
            Date start = RunUtils.startOfDay(new Date());
            Date end = new Date();
            int steps = 0;
            for (ActivityRecord2 ar : RunUtils.deviceManager.getStepRecordsBetween(start.getTime(),
                    end.getTime())) {
                steps += ar.getSteps();
            }
            // With no stored goal, the panel and gauge use 10000 steps.
            StepGoalRecord sgr = RunUtils.deviceManager.getLatestStepGoal();
            int stepGoal;
            if (sgr != null) {
                stepGoal = sgr.getStepGoal();
            } else {
                stepGoal = 10000;
            }

            if (hasDeviceInfo) {
                LinearLayout dailyLayout = (LinearLayout) findViewById(R.id.ll_layout_mydaily);
                dailyLayout.setVisibility(View.VISIBLE);

                // Before any step is recorded, the panel shows the goal instead of a zero count.
                if (steps == 0) {
                    stepsTitle.setText(R.string.STRING_M1_1_MY_GOAL);
                    stepsNow.setText("" + stepGoal);
                } else {
                    stepsTitle.setText(R.string.STRING_M1_1_WALK);
                    stepsNow.setText("" + steps);
                }

                // Integer percentage of the goal reached: 2500 of 10000 steps gives 25, and 15000
                // gives 150, since nothing here caps the value at 100.
                dailyProgress.setClipping(steps * 100 / stepGoal);
            } else {
                LinearLayout dailyLayout = (LinearLayout) findViewById(R.id.ll_layout_mydaily);
                dailyLayout.setVisibility(View.GONE);
            }

            // The total is written with a leading space, so a count of 12 shows as " 12".
            totalActivities.setText(String.format(" %d",
                    RunUtils.deviceManager.countActivities()));
            // Banners change only when checkDaily is set. onResume passes false after it has
            // already hidden both.
            if (checkDaily) {
                // The offline path shows the cloud error banner. Its text is the server-error
                // message while a network is available and the no-internet message otherwise, and
                // the upload reminder stays hidden meanwhile.
                if (!isOnline) {
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_cloud_error_warring);
                    rl.setVisibility(View.VISIBLE);

                    TextView mytext = (TextView) findViewById(R.id.tv_cloud_error_warring);
                    mytext.setText(getString((RunUtils.isNetworkAvailable(this) ?
                            R.string.STRING_M1_1_CONNECTION_TO_SERVER_ERROR :
                            R.string.STRING_M1_1_NO_INTERNET)));

                    rl = (RelativeLayout) findViewById(R.id.rl_file_waiting_upload_warring);
                    rl.setVisibility(View.GONE);
                } else {
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_cloud_error_warring);
                    rl.setVisibility(View.GONE);

                    // Count the tracked activity files still waiting to be uploaded.
                    int fileCount = 0;
                    // Pending uploads are counted by file name in the ActivityTracker folder. A
                    // null or empty path, or a listing that returns null, leaves the count at zero
                    // and hides the banner.
                    String path = GetFolder.getFullPath("ActivityTracker", null, this);
                    if (path != null && path.length() != 0) {
                        File fileDir = new File(path);
                        final File[] files = fileDir.listFiles();

                        if (files != null) {
                            for (int i = files.length - 1; i >= 0; i--) {
                                File file = files[i];
                                if (file.getName().contains("ActivityTracker_")) {
                                    fileCount++;
                                }
                            }
                        }
                    }
                    // Three matching files, for example, show the banner with the count text " 3
                    // ".
                    if (fileCount != 0) {
                        rl = (RelativeLayout) findViewById(R.id.rl_file_waiting_upload_warring);
                        rl.setVisibility(View.VISIBLE);
                        TextView mytext = (TextView) findViewById(R.id.tv_myactivity_upload_count);
                        mytext.setText(String.format(" %d ", fileCount));
                    } else {
                        rl = (RelativeLayout) findViewById(R.id.rl_file_waiting_upload_warring);
                        rl.setVisibility(View.GONE);
                    }
                }

            }
            // Reached only when everything above succeeded, so the loader opened by syncCloudData
            // closes here.
            activityLoader.dismiss();

            // Only the first refresh that gets this far starts the once-a-day notification access
            // check; later refreshes skip it.
            if (firstResume) {
                firstResume = false;
                checkNotificationAccess();
            }

        } catch (Exception e) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The four watch configs hold this activity as their context from here until onDestroy
        // sets them back to null.
        XProConfig.profile.setAppContext(this);
        Watch110iConfig.DEVICE_CONFIG.setAppContext(this);
        Watch110iPlusConfig.DEVICE_CONFIG.setAppContext(this);
        CareWatchConfig.profile.setAppContext(this);
        prepareBleConnections();

        // The menu layout must be set before the receiver registration and any findViewById call
        // below.
        setMenuContent(R.layout.activity_myactivities, new LinearLayout(this), MenuPage.Activities);
        registerReceiver(updateReceiver, new IntentFilter(Check_Update_Service.ACTION_UPDATE_NEED_UPDATE));

        deviceImage = (ImageView) findViewById(R.id.im_myactivities_device);

        // Created and opened only while the shared static field is empty; later calls reuse the
        // same RunUtils.deviceManager.
        if (RunUtils.deviceManager == null) {
            RunUtils.deviceManager = new HealthDataDao(this);
            RunUtils.deviceManager.open();
        }

        ArrayList<MemberProfile> profiles = (RunUtils.deviceManager == null ? new ArrayList<MemberProfile>()
                : RunUtils.deviceManager.getMemberProfiles());
        // With no member profile the process exits at once and the view fields below are never
        // set. Otherwise the first profile becomes RunUtils.userSettings, which setDescription and
        // createActivityPage read.
        if (profiles.size() == 0) {
            System.exit(0);
        } else {
            RunUtils.userSettings = profiles.get(0);

            summaryPager = (ViewPager) findViewById(R.id.pager_my_activities_summary);
            summaryNumLayout = (LinearLayout) findViewById(R.id.ll_my_activities_summary_num);
            dotBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_more_n);
            dailyProgress = (SemiCircleProgressBarView) findViewById(R.id.daily_progress);
            dailyProgress.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            stepsNow = (TextView) findViewById(R.id.tv_steps_now);
            stepsTitle = (TextView) findViewById(R.id.tv_steps_title);
            totalActivities = (TextView) findViewById(R.id.tv_myactivities_totalactivities);

            layoutInflater = getLayoutInflater();
            pageViews = new ArrayList<View>();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        com.umeng.analytics.MobclickAgent.onResume(this);

        // Both banners start hidden on every resume; only a later refresh with checkDaily set can
        // show them again.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_cloud_error_warring);
        rl.setVisibility(View.GONE);

        rl = (RelativeLayout) findViewById(R.id.rl_file_waiting_upload_warring);
        rl.setVisibility(View.GONE);

        // The local refresh runs first, so pages come from the database before syncCloudData shows
        // the loader or starts the network sync.
        refreshActivities(false, false);
        setDescription();
        syncCloudData(false);

        // Reloaded after the refresh. With at least one registered device the icon switches to the
        // synchronous variant, otherwise it shows the plain device button.
        devices = RunUtils.deviceManager.getDeviceInfos();
        if (devices.size() >= 1) {
            deviceImage.setImageResource(R.drawable.btn_device_synchronous);
        } else {
            deviceImage.setImageResource(R.drawable.btn_device);
        }
        RunUtils.updateDeviceConnections(this, false);

        // Resume an unfinished activity tracking session.
        SharedPreferences sp = getSharedPreferences("ActivityTracker_Status", 4);
        // A missing flag counts as finished, so the tracker screen reopens only when a session has
        // explicitly stored isFinish as false.
        Boolean isFinish = sp.getBoolean("isFinish", true);
        if (isFinish == false) {
            startActivity(new Intent(this, ActivityTracker.class));

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYNC) {
            onSyncComplete();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs at most once per 24 hours, based on a stored timestamp. The new time is saved before
     * the settings lookup, so declining the prompt still means a full day's wait. A call 25 hours
     * after the stored time checks again, while one after 23 hours goes straight to
     * onSyncComplete.
     */
    private void checkNotificationAccess() {
        SharedPreferences sp = getSharedPreferences("CheckNotificationService", 4);

        final Long checkTime = 24 * 60 * 60 * 1000l;
        Long sCurrentTime = sp.getLong("CheckNotificationServiceTime", 0l);
        Long currentTime = new Date().getTime();
        if (currentTime - sCurrentTime > checkTime) {
            sp.edit().putLong("CheckNotificationServiceTime", currentTime).commit();

            // The secure setting lists the enabled listener components. The prompt appears when
            // the setting is absent or does not contain this app's listener class name.
            String ids = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            if (ids == null || !ids.contains(NotificationListenerForRUN.class.getName())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setMessage(R.string.STRING_ENABLE_NOTIFICATION)
                        .setPositiveButton(R.string.STRING_BUTTON_OK, new NotificationListenerSettingsClickListener(this))
                        .setNegativeButton(R.string.STRING_BUTTON_NO, new MyActivitiesRefreshClickListener(this));
                AlertDialog dialog = builder.create();
                // The dialog is skipped while the activity is finishing, because showing a window
                // for a finishing activity can fail.
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        } else {
            onSyncComplete();
        }
    }

    Handler uiHandler = new CloudMessageHandler2(this);

    /**
     * Set the description for this user ("Hi!, [NICKNAME]").
     */
    final void setDescription() {
        ((TextView) findViewById(R.id.tv_myactivities_desc)).setText(String
                .format(getString(R.string.myactivities_desc_hi),
                        RunUtils.userSettings.getFullname().length() > 20 ? RunUtils.userSettings.getFullname()
                                .substring(0, 19) : RunUtils.userSettings.getFullname()));
    }

    @Override
    protected void onDestroy() {
        // The BLE release and receiver unregistering come first. Then each watch model connected
        // in app mode is disconnected and its stored last connect time is reset to 0.
        releaseBleConnections();
        unregisterReceiver(updateReceiver);
        if (XProConfig.profile.getConnectionMode() == RunUtils.SyncMode.App) {
            XProConfig.profile.disconnect2();
            getSharedPreferences("Seletc_XPRO_Setting", 4)
                    .edit().putLong("lastConnectTime", 0).commit();
        }
        if (Watch110iConfig.DEVICE_CONFIG.getConnectionMode() == RunUtils.SyncMode.App) {
            Watch110iConfig.DEVICE_CONFIG.disconnect2();
            getSharedPreferences("Seletc_110i_Setting", 4)
                    .edit().putLong("lastConnectTime", 0).commit();
        }
        if (Watch110iPlusConfig.DEVICE_CONFIG.getConnectionMode() == RunUtils.SyncMode.App) {
            Watch110iPlusConfig.DEVICE_CONFIG.disconnect2();
            getSharedPreferences("Seletc_110i_Plus_Setting", 4)
                    .edit().putLong("lastConnectTime", 0).commit();
        }
        if (CareWatchConfig.profile.getConnectionMode() == RunUtils.SyncMode.App) {
            CareWatchConfig.profile.disconnect2();
            getSharedPreferences("Seletc_CareWatch_Setting", 4)
                    .edit().putLong("lastConnectTime", 0).commit();
        }
        // Contexts are cleared only after every disconnect2 call above, reversing the setup done
        // at the start of onCreate.
        XProConfig.profile.setAppContext((Context) null);
        Watch110iConfig.DEVICE_CONFIG.setAppContext((Context) null);
        Watch110iPlusConfig.DEVICE_CONFIG.setAppContext((Context) null);
        CareWatchConfig.profile.setAppContext((Context) null);
        super.onDestroy();
    }

    final void onSyncComplete() {
    }

    /**
     * Exactly one registered device opens the detail screen for its product line, and unknown
     * lines go to the general device screen. Zero devices or several devices open the general
     * device screen.
     */
    public void onDeviceClicked(View v) {
        List<DeviceInfo> devices = RunUtils.deviceManager.getDeviceInfos();
        if (devices.size() == 1) {
            Intent intent = null;
            switch (devices.get(0).getProductLine()) {
                case "GoWatchXPRO":
                    intent = new Intent(this, DeviceXPRODetailActivity.class);
                    break;
                case "GoWatch110i":
                    intent = new Intent(this, Device110iDetailActivity.class);
                    break;
                case "GoWatch110iPlus":
                    intent = new Intent(this, Device110iPlusDetailActivity.class);
                    break;
                case "CareWatch":
                    intent = new Intent(this, DeviceCareWatchDetailActivity.class);
                    break;
                case "GoWatch820i":
                    intent = new Intent(this, Device820iDetailActivity.class);
                    break;
                default:
                    intent = new Intent(this, DeviceActivity.class);
                    break;
            }
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, DeviceActivity.class);
            startActivity(intent);
        }
    }

    private void prepareBleConnections() {
    }

    private void releaseBleConnections() {

    }

    /**
     * The downloader receives the URL, a folder chosen by GetFreeSpace with the same size
     * requirement installApk passes, and the file name. installApk looks for a fixed name in that
     * folder, so fileName must equal it for the install to find the download.
     */
    void downloadApk(String url, String fileName) {
        new ApkDownloader(this).execute(new String[]{url,
                GetFreeSpace.getPath_with_EnoughSpace(12582912L, this), fileName});
    }

    @Override
    public void doInBackground(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    public void doPostExecute(String result) {
    }

    @Override
    public void doPostStatus(EnvironmentConfig.ResultStatus status) {
        // Only the finish status dismisses the progress dialog and launches installation; every
        // other status leaves the screen unchanged.
        if (status == EnvironmentConfig.ResultStatus.finish) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            installApk();
        }
    }

    /**
     * The APK is shared through FileProvider under this package name plus ".fileprovider", which
     * must match the provider declared in the manifest. The read grant lets the installer open the
     * content URI.
     */
    public void installApk() {
        startActivity(new Intent("android.intent.action.VIEW")
                .setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(GetFreeSpace.getPath_with_EnoughSpace(12582912L, this)
                        + File.separator + "MelriDor_Run.apk")), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * True only for the six consecutive codes 20027 through 20032; every other value, including
     * zero and negatives, returns false.
     */
    final boolean isDeviceErrorCode(int code) {
        boolean isError;
        switch (code) {
            case 20027:
            case 20028:
            case 20029:
            case 20030:
            case 20031:
            case 20032:
                isError = true;
                break;
            default:
                isError = false;
                break;
        }
        return isError;
    }

    // The firmware checks run as a chain: XPRO, 820i, 110i, 110iPlus,
    // CareWatch, 790, then a full refresh. Each step either asks the server
    // or moves on to the next one.
    private void checkFirmware820i() {
        // Continues only when more than 86400000 ms, the same span as 24*60*60*1000, have passed
        // since the stored check time and at least one device is known. With a stored time of 0,
        // the first call with devices present always qualifies.
        try {
            Long lastCheck = getSharedPreferences("check820ifirmware", 4).getLong("checkTime", 0L);
            if (Long.valueOf(new Date().getTime()) - lastCheck > 86400000L && devices != null && devices.size() != 0) {
                String firmwareVersion = "";
                for (DeviceInfo device : devices) {
                    // The first 820i in the list supplies the firmwareVersion from its JSON
                    // details. A missing key gives an empty string, which skips the server call.
                    if (device.getProductLine().equals("GoWatch820i")) {
                        firmwareVersion = new JSONObject(device.getDetails()).optString("firmwareVersion");
                        break;
                    }
                }
                // The locale comes from comparing the localized e-mail label with fixed strings; a
                // label that matches none of them keeps en_US.
                if (firmwareVersion.length() != 0) {
                    // The UI language is derived from the localized e-mail label.
                    String emailLabel = getString(R.string.STRING_M0_1_EMAIL);
                    String locale = "en_US";
                    if (emailLabel.equals("E-Mail")) {
                        locale = "en_US";
                    } else if (emailLabel.equals("\u96fb\u5b50\u4fe1\u7bb1")) {
                        locale = "zh_TW";
                    } else if (emailLabel.equals("\u7535\u5b50\u90ae\u7bb1")) {
                        locale = "zh_CN";
                    } else if (emailLabel.equals("\u30e1\u30fc\u30eb\u30dc\u30c3\u30af\u30b9")) {
                        locale = "ja_JP";
                    }
                    // Once the server call is made this method returns without moving the chain
                    // on; nothing in this method continues it on that path.
                    GlobalState.userInfo.checkVersion(firmwareVersion, locale);
                    return;
                }
                afterFirmware820iChecked();
                return;
            }
            // A check made too soon, an empty or null device list, or malformed details JSON each
            // move straight to the next step.
            afterFirmware820iChecked();
        } catch (JSONException e) {
            afterFirmware820iChecked();
        }
    }

    final void afterFirmware820iChecked() {
        checkFirmware110i();
    }

    /**
     * Same gate and locale rule as the 820i step, but for GoWatchXPRO with its own
     * checkX_PROfirmware time; a found version goes to fetchVersionInfo.
     */
    final void checkFirmwareXPro() {
        try {
            Long lastCheck = getSharedPreferences("checkX_PROfirmware", 4).getLong("checkTime", 0L);
            if (Long.valueOf(new Date().getTime()) - lastCheck > 86400000L && devices != null && devices.size() != 0) {
                String firmwareVersion = "";
                for (DeviceInfo device : devices) {
                    if (device.getProductLine().equals("GoWatchXPRO")) {
                        firmwareVersion = new JSONObject(device.getDetails()).optString("firmwareVersion");
                        break;
                    }
                }
                if (firmwareVersion.length() != 0) {
                    String emailLabel = getString(R.string.STRING_M0_1_EMAIL);
                    String locale = "en_US";
                    if (emailLabel.equals("E-Mail")) {
                        locale = "en_US";
                    } else if (emailLabel.equals("\u96fb\u5b50\u4fe1\u7bb1")) {
                        locale = "zh_TW";
                    } else if (emailLabel.equals("\u7535\u5b50\u90ae\u7bb1")) {
                        locale = "zh_CN";
                    } else if (emailLabel.equals("\u30e1\u30fc\u30eb\u30dc\u30c3\u30af\u30b9")) {
                        locale = "ja_JP";
                    }
                    GlobalState.userInfo.fetchVersionInfo(firmwareVersion, locale);
                    return;
                }
                afterFirmwareXProChecked();
                return;
            }
            afterFirmwareXProChecked();
        } catch (JSONException e) {
            afterFirmwareXProChecked();
        }
    }

    final void afterFirmwareXProChecked() {
        checkFirmware820i();
    }

    /**
     * GoWatch110i step with the check110ifirmware time; a found version goes to fetchConfig and
     * ends this pass of the chain.
     */
    private void checkFirmware110i() {
        try {
            Long lastCheck = getSharedPreferences("check110ifirmware", 4).getLong("checkTime", 0L);
            if (Long.valueOf(new Date().getTime()) - lastCheck > 86400000L && devices != null && devices.size() != 0) {
                String firmwareVersion = "";
                for (DeviceInfo device : devices) {
                    if (device.getProductLine().equals("GoWatch110i")) {
                        firmwareVersion = new JSONObject(device.getDetails()).optString("firmwareVersion");
                        break;
                    }
                }
                if (firmwareVersion.length() != 0) {
                    String emailLabel = getString(R.string.STRING_M0_1_EMAIL);
                    String locale = "en_US";
                    if (emailLabel.equals("E-Mail")) {
                        locale = "en_US";
                    } else if (emailLabel.equals("\u96fb\u5b50\u4fe1\u7bb1")) {
                        locale = "zh_TW";
                    } else if (emailLabel.equals("\u7535\u5b50\u90ae\u7bb1")) {
                        locale = "zh_CN";
                    } else if (emailLabel.equals("\u30e1\u30fc\u30eb\u30dc\u30c3\u30af\u30b9")) {
                        locale = "ja_JP";
                    }
                    GlobalState.userInfo.fetchConfig(firmwareVersion, locale);
                    return;
                }
                afterFirmware110iChecked();
                return;
            }
            afterFirmware110iChecked();
        } catch (JSONException e) {
            afterFirmware110iChecked();
        }
    }

    final void afterFirmware110iChecked() {
        checkFirmware110iPlus();
    }

    /**
     * GoWatch110iPlus step. It reads the same check110ifirmware time as the 110i step and passes a
     * found version to fetchResources.
     */
    private void checkFirmware110iPlus() {
        try {
            Long lastCheck = getSharedPreferences("check110ifirmware", 4).getLong("checkTime", 0L);
            if (Long.valueOf(new Date().getTime()) - lastCheck > 86400000L && devices != null && devices.size() != 0) {
                String firmwareVersion = "";
                for (DeviceInfo device : devices) {
                    if (device.getProductLine().equals("GoWatch110iPlus")) {
                        firmwareVersion = new JSONObject(device.getDetails()).optString("firmwareVersion");
                        break;
                    }
                }
                if (firmwareVersion.length() != 0) {
                    String emailLabel = getString(R.string.STRING_M0_1_EMAIL);
                    String locale = "en_US";
                    if (emailLabel.equals("E-Mail")) {
                        locale = "en_US";
                    } else if (emailLabel.equals("\u96fb\u5b50\u4fe1\u7bb1")) {
                        locale = "zh_TW";
                    } else if (emailLabel.equals("\u7535\u5b50\u90ae\u7bb1")) {
                        locale = "zh_CN";
                    } else if (emailLabel.equals("\u30e1\u30fc\u30eb\u30dc\u30c3\u30af\u30b9")) {
                        locale = "ja_JP";
                    }
                    GlobalState.userInfo.fetchResources(firmwareVersion, locale);
                    return;
                }
                afterFirmware110iPlusChecked();
                return;
            }
            afterFirmware110iPlusChecked();
        } catch (JSONException e) {
            afterFirmware110iPlusChecked();
        }
    }

    final void afterFirmware110iPlusChecked() {
        checkFirmwareCareWatch();
    }

    /**
     * CareWatch step, also gated on the check110ifirmware time; a found version goes to
     * fetchTranslations.
     */
    private void checkFirmwareCareWatch() {
        try {
            Long lastCheck = getSharedPreferences("check110ifirmware", 4).getLong("checkTime", 0L);
            if (Long.valueOf(new Date().getTime()) - lastCheck > 86400000L && devices != null && devices.size() != 0) {
                String firmwareVersion = "";
                for (DeviceInfo device : devices) {
                    if (device.getProductLine().equals("CareWatch")) {
                        firmwareVersion = new JSONObject(device.getDetails()).optString("firmwareVersion");
                        break;
                    }
                }
                if (firmwareVersion.length() != 0) {
                    String emailLabel = getString(R.string.STRING_M0_1_EMAIL);
                    String locale = "en_US";
                    if (emailLabel.equals("E-Mail")) {
                        locale = "en_US";
                    } else if (emailLabel.equals("\u96fb\u5b50\u4fe1\u7bb1")) {
                        locale = "zh_TW";
                    } else if (emailLabel.equals("\u7535\u5b50\u90ae\u7bb1")) {
                        locale = "zh_CN";
                    } else if (emailLabel.equals("\u30e1\u30fc\u30eb\u30dc\u30c3\u30af\u30b9")) {
                        locale = "ja_JP";
                    }
                    GlobalState.userInfo.fetchTranslations(firmwareVersion, locale);
                    return;
                }
                afterFirmwareCareWatchChecked();
                return;
            }
            afterFirmwareCareWatchChecked();
        } catch (JSONException e) {
            afterFirmwareCareWatchChecked();
        }
    }

    final void afterFirmwareCareWatchChecked() {
        checkFirmware790();
    }

    /**
     * GoWatch790 step with its own check790firmware time. A found version goes to fetchStrings;
     * otherwise the chain ends in the online refresh.
     */
    private void checkFirmware790() {
        try {
            Long lastCheck = getSharedPreferences("check790firmware", 4).getLong("checkTime", 0L);
            if (Long.valueOf(new Date().getTime()) - lastCheck > 86400000L && devices != null && devices.size() != 0) {
                String firmwareVersion = "";
                for (DeviceInfo device : devices) {
                    if (device.getProductLine().equals("GoWatch790")) {
                        firmwareVersion = new JSONObject(device.getDetails()).optString("firmwareVersion");
                        break;
                    }
                }
                if (firmwareVersion.length() != 0) {
                    String emailLabel = getString(R.string.STRING_M0_1_EMAIL);
                    String locale = "en_US";
                    if (emailLabel.equals("E-Mail")) {
                        locale = "en_US";
                    } else if (emailLabel.equals("\u96fb\u5b50\u4fe1\u7bb1")) {
                        locale = "zh_TW";
                    } else if (emailLabel.equals("\u7535\u5b50\u90ae\u7bb1")) {
                        locale = "zh_CN";
                    } else if (emailLabel.equals("\u30e1\u30fc\u30eb\u30dc\u30c3\u30af\u30b9")) {
                        locale = "ja_JP";
                    }
                    GlobalState.userInfo.fetchStrings(firmwareVersion, locale);
                    return;
                }
                afterFirmware790Checked();
                return;
            }
            afterFirmware790Checked();
        } catch (JSONException e) {
            afterFirmware790Checked();
        }
    }

    final void afterFirmware790Checked() {
        refreshAfterFirmwareChecks();
    }

    /**
     * The online refresh counts pending upload files and shows the reminder when any exist,
     * instead of the cloud error banner.
     */
    final void refreshAfterFirmwareChecks() {
        refreshActivities(true, true);
    }

    /**
     * showLoader forces the loader. Without it, the loader appears only when the stored
     * lastUpdateTime under Cloud_API is empty or missing.
     */
    private void syncCloudData(boolean showLoader) {
        if (showLoader) {
            activityLoader.showDialog(true);
        } else if (getSharedPreferences("Cloud_API", 4).getString("lastUpdateTime", "").length() == 0) {
            // Nothing has been downloaded yet.
            activityLoader.showDialog(false);
        }
        // Without an account id the refresh runs at once in offline mode, which shows the cloud
        // error banner and dismisses the loader. With one, the sync starts with cloudSyncCallback.
        if (RunUtils.getAccountGid(this) == null) {
            refreshActivities(true, false);
        } else {
            RunUtils.startCloudSync(this, cloudSyncCallback);
        }
    }

    /**
     * Inflates one summary page for a category: its total distance, the current month name
     * followed by the km or mi unit, the category icon and the activity count.
     */
    private View createActivityPage(SportSummaries summary, ActivityType type) {
        // The ViewPager is only the parent that supplies layout params during inflation;
        // attachToRoot is false, so the page is never added to it.
        ViewPager page = new ViewPager(this);
        View rtnView = layoutInflater.inflate(R.layout.pager_myactiviteis, page,
                false);

        TextView tmpTextView;
        TextView textCenterUnit;
        ImageView tmpImageView;
        TotalStats stats;

        int resource = 0;

        // Each of the eight constants has its own case, selecting both the icon and the matching
        // TotalStats.
        switch (type) {
            case running:
                resource = R.drawable.ic_run_r;
                stats = summary.getRunning();
                break;
            case cycling:
                resource = R.drawable.ic_cycling_r;
                stats = summary.getCycling();
                break;
            case swimming:
                resource = R.drawable.ic_swimming_r;
                stats = summary.getSwimming();
                break;
            case triathlon:
                resource = R.drawable.ic_triathlon_r;
                stats = summary.getTriathlon();
                break;
            case hiking:
                resource = R.drawable.ic_walking_r;
                stats = summary.getHiking();
                break;
            case climbing:
                resource = R.drawable.ic_hiking_r;
                stats = summary.getClimbing();
                break;
            case others:
                resource = R.drawable.ic_other_r;
                stats = summary.getOthers();
                break;
            case traffic:
                resource = R.drawable.ic_drive_r;
                stats = summary.getTraffic();
                break;
            default:
                resource = 0;
                stats = null;
                break;
        }

        // distance
        tmpTextView = (TextView) rtnView.findViewById(R.id.tv_my_activities_distance);
        tmpTextView.setText(RunUtils.formatDistance((float) stats.getTotalDistance()));

        // month and distance unit (km, mi)
        String unit = "";
        // The month always comes from the current calendar, not from the summary; a Calendar.MONTH
        // of 2 yields the third month string.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        unit = getMonthName(month);

        // A unit setting of 0 appends the kilometre string, and any other value appends the mile
        // string.
        unit += getString(RunUtils.userSettings.getUnitSetting() == 0 ? R.string.STRING_M1_1_KM_UNIT
                : R.string.STRING_M1_1_MI_UNIT);
        textCenterUnit = (TextView) rtnView
                .findViewById(R.id.tv_my_activities_text_center_distance_unit);
        textCenterUnit.setText(unit);

        // type in image
        tmpImageView = (ImageView) rtnView.findViewById(R.id.img_my_activities_type);
        tmpImageView.setImageResource(resource);

        // type counts text
        tmpTextView = (TextView) rtnView.findViewById(R.id.tv_my_activities_type_counts);
        // The count is joined directly to the localized suffix: four activities give "4" followed
        // by that text.
        tmpTextView.setText("" + stats.getTotalActivities()
                + getString(R.string.STRING_M1_1_SUM_ACTIVITIES));

        return rtnView;
    }

    public void onMyDailyClicked(View v) {
        Intent intent = new Intent(this, MyDailyActivity.class);
        startActivity(intent);
    }

    public void onMiddleClicked(View v) {
        Intent intent = new Intent(this, ListActivitiesActivity.class);
        startActivity(intent);
    }
}
