/*
 * Notification listener service that forwards phone notifications to up to four Bluetooth watch
 * profiles. onCreate publishes the service as ScanFlags.appContext, starts the call-state listener
 * and connects every profile, then registers the Bluetooth state receiver after 30 seconds;
 * onDestroy undoes these steps. Posted notifications are mapped to a NotificationSource by
 * package, reduced to one text line, and passed to notifyUser, which IncomingSms and
 * PhoneCallListener also call. notifyUser and reconnectIdleDevices read the static preference
 * fields that the connect methods fill, so each profile's connect method must have run before
 * those fields are used.
 */
package com.melridor.run.second.notification;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.widget.RemoteViews;

import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.ble.gatt.Watch110iConfig;
import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;
import com.melridor.run.second.ble.gatt.XProConfig;
import com.melridor.run.second.ui.data.ByteContent;
import com.melridor.run.second.util.ScanFlags;
import com.melridor.run.second.util.ScanFlags.NotificationSource;

import java.lang.reflect.Field;
import java.util.ArrayList;

//
// The notification app service (in RUN App)
//
public class NotificationListenerForRUN extends NotificationListenerService {
    public static final String ACTION_CONNECT_DEVICE = "ACTION_CONNECT_DEVICE";
    public static final String ACTION_CONNECT_110IPLUS_DEVICE = "ACTION_CONNECT_110IPLUS_DEVICE";
    public static final String ACTION_CONNECT_790_DEVICE = "ACTION_CONNECT_790_DEVICE";

    /**
     * Overwritten for each posted notification; being static, it is shared across instances.
     */
    private static NotificationSource currentSource = NotificationSource.Default;
    public enum DisplayMode { Defaut, Name, Message, All };

    /**
     * Each field is set by its connect method once the profile has a context, and stays null
     * before that. The keys read from them are "macAddress", "lastConnectTime", and the
     * notification type keys that notifyUser checks.
     */
    public static SharedPreferences xproPrefs;
    public static SharedPreferences pro110iPrefs;
    public static SharedPreferences plus110iPrefs;
    public static SharedPreferences careWatchPrefs;

    /**
     * Written by BluetoothReceiverRegistrar; it lets onDestroy skip unregistering when the service
     * is destroyed before the 30-second delay has elapsed.
     */
    boolean receiverRegistered = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the connect calls, which pass it to each profile's setServiceContext;
        // IncomingSms and PhoneCallListener also test it for null.
        ScanFlags.appContext = this;
        ScanFlags.phoneListener = new PhoneCallListener(); // 監聽撥打電話
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(ScanFlags.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        // startScan is false for all four initial connects.
        connectXpro(false);       // 嘗試連線 xpro BT 裝置
        connect110i(false);       // 嘗試連線 110i BT 裝置
        connectPlus110i(false);   // 嘗試連線 110i Plus BT 裝置
        connectCareWatch(false);  // 嘗試連線 CareWatch BT 裝置
        // 延遲後監聽藍芽開關事件
        handler.postDelayed(registerTask,30*1000);
    }

    @Override
    public void onDestroy() {
        if(receiverRegistered){
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the catch absorbs that case.
                unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException e) {}
        }
        disconnectXpro();        // 中斷 xpro 連線
        disconnect110i();        // 中斷 110i 連線
        disconnectPlus110i();    // 中斷 110i Plus 連線
        disconnectCareWatch();   // 中斷 CareWatch 連線
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops call-state callbacks before the listener reference is dropped.
        telephonyManager.listen(ScanFlags.phoneListener, PhoneStateListener.LISTEN_NONE);
        ScanFlags.phoneListener = null;
        // Cleared after the disconnects, so IncomingSms and PhoneCallListener ignore events from
        // here on.
        ScanFlags.appContext = null;
        super.onDestroy();
    }

    /**
     * Field initialisers run while the service object is built, before onCreate, so handler and
     * registerTask are ready when onCreate posts the task. The Handler binds to the looper of the
     * thread that builds the service.
     */
    private Handler handler = new Handler();
    private Runnable registerTask = new BluetoothReceiverRegistrar(this);

    /**
     * Written by BluetoothStateReceiver to ignore adapter-on broadcasts that arrive within 2 s of
     * the last handled one.
     */
    long lastBtStateTime = 0;
    final BroadcastReceiver bluetoothReceiver=new BluetoothStateReceiver(this);

    /**
     * On every call this sets the service context and runs uninit before init, including the first
     * time. Only when the profile then reports a context does it load the preference file and
     * connect to the stored address; a missing address is passed on as "".
     */
    public static void connectXpro(boolean startScan){
        XProConfig.profile.setServiceContext(ScanFlags.appContext);
        XProConfig.profile.uninit();
        XProConfig.profile.init();
        if(XProConfig.profile.getContext()!=null){
            // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process
            // has changed it.
            xproPrefs = XProConfig.profile.getContext().getSharedPreferences("Seletc_XPRO_Setting", Context.MODE_MULTI_PROCESS);
            String address=xproPrefs.getString("macAddress", "");
            XProConfig.profile.setDeviceAddress(address);
            XProConfig.profile.connect(false,startScan);
        }
    }
    /**
     * Undoes connectXpro: uninit runs first, then the context is cleared.
     */
    public static void disconnectXpro(){
        XProConfig.profile.uninit();
        XProConfig.profile.setServiceContext(null);
    }

    /**
     * Same sequence as connectXpro, for the 110i profile and its "Seletc_110i_Setting" file.
     */
    public static void connect110i(boolean startScan){
        Watch110iConfig.DEVICE_CONFIG.setServiceContext(ScanFlags.appContext);
        Watch110iConfig.DEVICE_CONFIG.uninit();
        Watch110iConfig.DEVICE_CONFIG.init();
        if(Watch110iConfig.DEVICE_CONFIG.getContext()!=null){
            pro110iPrefs = Watch110iConfig.DEVICE_CONFIG.getContext().getSharedPreferences("Seletc_110i_Setting", Context.MODE_MULTI_PROCESS);
            String address=pro110iPrefs.getString("macAddress", "");
            Watch110iConfig.DEVICE_CONFIG.setDeviceAddress(address);
            Watch110iConfig.DEVICE_CONFIG.connect(false,startScan);
        }
    }
    public static void disconnect110i(){
        Watch110iConfig.DEVICE_CONFIG.uninit();
        Watch110iConfig.DEVICE_CONFIG.setServiceContext(null);
    }


    /**
     * Same sequence as connectXpro, for the 110i Plus profile and its own preference file.
     */
    public static void connectPlus110i(boolean startScan){
        Watch110iPlusConfig.DEVICE_CONFIG.setServiceContext(ScanFlags.appContext);
        Watch110iPlusConfig.DEVICE_CONFIG.uninit();
        Watch110iPlusConfig.DEVICE_CONFIG.init();
        if(Watch110iPlusConfig.DEVICE_CONFIG.getContext()!=null){
            plus110iPrefs = Watch110iPlusConfig.DEVICE_CONFIG.getContext().getSharedPreferences("Seletc_110i_Plus_Setting", Context.MODE_MULTI_PROCESS);
            String address= plus110iPrefs.getString("macAddress", "");
            Watch110iPlusConfig.DEVICE_CONFIG.setDeviceAddress(address);
            Watch110iPlusConfig.DEVICE_CONFIG.connect(false,startScan);
        }
    }
    public static void disconnectPlus110i(){
        Watch110iPlusConfig.DEVICE_CONFIG.uninit();
        Watch110iPlusConfig.DEVICE_CONFIG.setServiceContext(null);
    }

    /**
     * Same sequence as connectXpro, for the CareWatch profile and its own preference file.
     */
    public static void connectCareWatch(boolean startScan){
        CareWatchConfig.profile.setServiceContext(ScanFlags.appContext);
        CareWatchConfig.profile.uninit();
        CareWatchConfig.profile.init();
        if(CareWatchConfig.profile.getContext()!=null){
            careWatchPrefs = CareWatchConfig.profile.getContext().getSharedPreferences("Seletc_CareWatch_Setting", Context.MODE_MULTI_PROCESS);
            String address= careWatchPrefs.getString("macAddress", "");
            CareWatchConfig.profile.setDeviceAddress(address);
            CareWatchConfig.profile.connect(false,startScan);
        }
    }
    public static void disconnectCareWatch(){
        CareWatchConfig.profile.uninit();
        CareWatchConfig.profile.setServiceContext(null);
    }

    // 接收 status bar 通知
    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        // The text is tried in order: extras (API 19 and later), then tickerText, then a
        // reflective read of tickerView, then a default string.
        String messageType="";
        String packageName = notification.getPackageName();

        // 映射通知來源
        currentSource=NotificationSource.Default;
        // Index i of packageNames is taken as the ordinal of NotificationSource, so both must be
        // kept in the same order. The first case-insensitive match wins, and no match leaves
        // Default. Example: a match at packageNames[3] gives NotificationSource.values()[3].
        for(int i=0;i<ScanFlags.packageNames.length;i++)
        {
            if (ScanFlags.packageNames[i].equalsIgnoreCase(packageName)) {
                currentSource = NotificationSource.values()[i];
                break;
            }
        }
        // 取得通知資訊
        String strNotifyText="";
        Notification notify = notification.getNotification();
        // Notification.extras exist from KITKAT onward; on older systems strNotifyText stays empty
        // here and the ticker paths are tried.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            strNotifyText = extractNotificationText(notify.extras);
        }
        if(strNotifyText.length()==0) {
            CharSequence tickerText = notify.tickerText;
            if (tickerText != null) {
                // An empty ticker makes the code read the private mActions list of tickerView by
                // reflection. It appends every String or SpannableString found in a field named
                // value, joined with ":". Any exception ends the walk and keeps the text gathered
                // so far. A null ticker leaves the text empty.
                if (tickerText.length() == 0) {
                    // Some apps use a RemoteView instead of text
                    try {
                        RemoteViews rv = notify.tickerView;
                        if (rv != null) {

                            Field[] fields = rv.getClass().getDeclaredFields();
                            for (Field field : fields) {
                                field.setAccessible(true);
                                if (field.getName().equals("mActions")) {
                                    ArrayList<Object> actions = (ArrayList<Object>) field.get(rv);
                                    for (Object action : actions) {
                                        Field[] actionFields = action.getClass().getDeclaredFields();
                                        for (Field actionField : actionFields) {
                                            actionField.setAccessible(true);
                                            if (actionField.getName().equals("value")) {
                                                Object tickerObj = actionField.get(action);
                                                if (tickerObj instanceof String || tickerObj instanceof SpannableString) {
                                                    if (strNotifyText.length() > 0)
                                                        strNotifyText += ":";
                                                    try {
                                                        strNotifyText += actionField.get(action).toString();
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e1) {
                    }
                } else {
                    strNotifyText = tickerText.toString();
                }
            }
        }

        // Full-width colons become ASCII colons, matching the ":" separators used elsewhere.
        strNotifyText=strNotifyText.replace("：",":");
        messageType=strNotifyText;
        // 通知訊息為空時，改用預設文字
        if(messageType.length()==0){
            if(currentSource==NotificationSource.Default) {
                messageType=getAppLabel(packageName);
            }else{
                messageType="New Message!";
            }
        }
        // 傳送通知到手錶
        notifyUser(currentSource, messageType, packageName);
        // 重新連線閒置的裝置
        if(!packageName.equalsIgnoreCase("com.melridor.run.second")){
            reconnectIdleDevices();
        }
    }

    /**
     * Restarts a profile when it has a context, a valid stored address and no connection, and its
     * lastConnectTime is more than an hour away from now. Example: a missing stored time reads as
     * 0, so the gap is far above 3600000 ms and the profile is reconnected. An empty address fails
     * checkBluetoothAddress, so that profile is skipped.
     */
    private void reconnectIdleDevices(){
        if(XProConfig.profile.getContext()!=null) {
            String adx=XProConfig.profile.getDeviceAddress();
            if(BluetoothAdapter.checkBluetoothAddress(adx)&&!XProConfig.profile.isConnected()) {
                // Math.abs also counts a stored time that is ahead of the current clock as a gap.
                long diffTime=Math.abs(System.currentTimeMillis() - xproPrefs.getLong("lastConnectTime",0));
                if (diffTime > 3600000L) {  // 一小時未連線時，重嘗試連線一次
                    disconnectXpro();
                    connectXpro(false);
                }
            }
        }
        if(Watch110iConfig.DEVICE_CONFIG.getContext()!=null) {
            String adx=Watch110iConfig.DEVICE_CONFIG.getDeviceAddress();
            if(BluetoothAdapter.checkBluetoothAddress(adx)&&!Watch110iConfig.DEVICE_CONFIG.isConnected()) {
                long diffTime=Math.abs(System.currentTimeMillis() - pro110iPrefs.getLong("lastConnectTime",0));
                if (diffTime > 3600000L) {  // 一小時未連線時，重嘗試連線一次
                    disconnect110i();
                    connect110i(false);
                }
            }
        }
        if(Watch110iPlusConfig.DEVICE_CONFIG.getContext()!=null) {
            String adx=Watch110iPlusConfig.DEVICE_CONFIG.getDeviceAddress();
            if(BluetoothAdapter.checkBluetoothAddress(adx)&&!Watch110iPlusConfig.DEVICE_CONFIG.isConnected()) {
                long diffTime=Math.abs(System.currentTimeMillis() - plus110iPrefs.getLong("lastConnectTime",0));
                if (diffTime > 3600000L) {  // 一小時未連線時，重嘗試連線一次
                    disconnectPlus110i();
                    connectPlus110i(false);
                }
            }
        }
        if(CareWatchConfig.profile.getContext()!=null) {
            String adx=CareWatchConfig.profile.getDeviceAddress();
            if(BluetoothAdapter.checkBluetoothAddress(adx)&&!CareWatchConfig.profile.isConnected()) {
                long diffTime=Math.abs(System.currentTimeMillis() - careWatchPrefs.getLong("lastConnectTime",0));
                if (diffTime > 3600000L) {  // 一小時未連線時，重嘗試連線一次
                    disconnectCareWatch();
                    connectCareWatch(false);
                }
            }
        }
    }
    /**
     * Joins title, text and sub-text, adding a separator only after non-empty text. Example: title
     * "T", text "B" and sub-text "S" give "T:B-S", while text alone gives "B". Any exception
     * returns "", discarding parts already read.
     */
    private String extractNotificationText(Bundle extras){
        String _strMsg="";
        try {
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null)
                _strMsg = title.toString();

            CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null)
                _strMsg += (_strMsg.length() != 0 ? ":" : "") + text.toString();

            CharSequence subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            if (subText != null)
                _strMsg += (_strMsg.length() != 0 ? "-" : "") + subText.toString();
            return _strMsg;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns "<label> has New Message!" for an installed package and "New Message!" when the
     * package is not found.
     */
    private String getAppLabel(String packageName){
        PackageManager pkgMgr = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = pkgMgr.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return applicationInfo != null ? pkgMgr.getApplicationLabel(applicationInfo) +" has New Message!" :"New Message!";
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
    }

    /**
     * Static dedupe state shared by every caller: the service, IncomingSms and PhoneCallListener.
     */
    private static long lastNotifyTime=0;
    private static String lastText="";
    private static NotificationSource lastSource=NotificationSource.Default;
    /**
     * Drops a notification whose source and text (compared case-insensitively) match the previous
     * call within 2000 ms of the last accepted one. Otherwise it sends the notification to each
     * watch whose preference for performType is on. Example: the same text at 0, 1500 and 2100 ms
     * drops the 1500 call and sends the 2100 call, because a drop does not move lastNotifyTime.
     */
    public static void notifyUser(NotificationSource nSource, String notificationText, String performType) {
        boolean newNotification=true;
        if(lastSource==nSource&&lastText.equalsIgnoreCase(notificationText)){
            long diffNotifyTIme = System.currentTimeMillis() - lastNotifyTime;
            // 如果在 2 秒內連續送到通知 => 視而不見
            if (diffNotifyTIme < 2000) {  // 2 sec
                newNotification=false;
            }else {
                lastNotifyTime = System.currentTimeMillis();
            }
        }else
            lastNotifyTime = System.currentTimeMillis();

        // Updated on every call, dropped or not, so a different message in between ends the match.
        lastSource=nSource;
        lastText=notificationText;
        // 如果是新通知，就檢查通知種類
        if(newNotification){

            // Preference default: "Notification_SMS" and "Notification_Phone" are on unless stored
            // otherwise, and any other key, such as a package name, is off.
            boolean isCallOrSms=false;
            if(performType.equals("Notification_SMS")||performType.equals("Notification_Phone"))
                isCallOrSms=true;

            // A disconnected watch only gets reconnect, and this message is not queued for it. A
            // connected watch gets a ByteContent with the source ordinal as status and the text.
            if(xproPrefs.getBoolean(performType,isCallOrSms)){
                if(!XProConfig.profile.isConnected()){
                    XProConfig.profile.reconnect();       //reconnet watch immediatelytely
                }else {
                    ByteContent contentBuffer = new ByteContent();
                    contentBuffer.setStatus(nSource.ordinal());
                    contentBuffer.setText(notificationText);
                    XProConfig.profile.enqueueRequest(contentBuffer);
                }
            }
            // The same per-watch step repeats for the 110i, 110i Plus and CareWatch profiles; each
            // needs its preference field set by its connect method.
            if (pro110iPrefs.getBoolean(performType, isCallOrSms)) {
                if (!Watch110iConfig.DEVICE_CONFIG.isConnected()) {
                    Watch110iConfig.DEVICE_CONFIG.reconnect();
                } else {
                    ByteContent contentBuffer = new ByteContent();
                    contentBuffer.setStatus(nSource.ordinal());
                    contentBuffer.setText(notificationText);
                    Watch110iConfig.DEVICE_CONFIG.enqueueRequest(contentBuffer);
                }
            }
            if (plus110iPrefs.getBoolean(performType, isCallOrSms)) {
                if (!Watch110iPlusConfig.DEVICE_CONFIG.isConnected()) {
                    Watch110iPlusConfig.DEVICE_CONFIG.reconnect();
                } else {
                    ByteContent contentBuffer = new ByteContent();
                    contentBuffer.setStatus(nSource.ordinal());
                    contentBuffer.setText(notificationText);
                    Watch110iPlusConfig.DEVICE_CONFIG.enqueueRequest(contentBuffer);
                }
            }
            if (careWatchPrefs.getBoolean(performType, isCallOrSms)) {
                if (!CareWatchConfig.profile.isConnected()) {
                    CareWatchConfig.profile.reconnect();
                } else {
                    ByteContent contentBuffer = new ByteContent();
                    contentBuffer.setStatus(nSource.ordinal());
                    contentBuffer.setText(notificationText);
                    CareWatchConfig.profile.enqueueRequest(contentBuffer);
                }
            }
        }
    }
}
