/*
 * Guides the user through finding and bonding a watch over Bluetooth LE on a screen with three
 * phases (instructions, searching, not found), then stores the watch and broadcasts a connect
 * request using an action defined on NotificationListenerForRUN. Next runs startSearch, which
 * drops old bonds by name, starts an LE scan whose callback keeps devices whose advertisement
 * passes a byte-pattern filter, and posts a 3000 ms timeout. When the timeout finds matches it
 * shows a numeric PIN dialog; the PIN is set and a bond created by reflection, and bondReceiver
 * reacts to the bonded state by running retryTask 3000 ms later, which calls
 * handleSearchResult(true). That method saves a DeviceInfo and starts a cloud sync whose
 * bondListener sends the connect broadcast, while a timeout with no matches rescans up to three
 * times before the error phase. deviceAddress and foundDevices are static and shared by the scan
 * callback, the PIN dialog and the result handler.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.util.ScanFlags;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Searh110iPlusDeviceActivity extends Activity {
    /**
     * The screen moves from initial to sreach when Next is pressed on the instructions, and to
     * error when a scan still fails after retryCount passes 2; Restart returns it to initial, and
     * onResume keeps sreach but resets any other phase to initial.
     */
    enum SearchPhase {
        initial,
    	sreach,
    	error
    }
    private FrameLayout picFrame0, picFrame1, picFrame2;
    private TextView titleText, descText, helpText;
    private ImageView helpImage;
    private Button nextButton;
    private LinearLayout normalButtons, errorButtons;
    /**
     * Progress dialog used across the flow: startSearch shows it with false, a successful search
     * shows it with true, and every updateViewForPhase and handleSearchResult call dismisses it
     * first.
     */
    private ProgressDialogHelper viewController = new ProgressDialogHelper(this);
	
	SearchPhase	phase = SearchPhase.initial;
	
    private String deviceName;
    /**
     * Counts automatic rescans after a failed scan; the Next and Retry buttons reset it to 0
     * before searching.
     */
    private int retryCount;

	/**
	 * Request code for the notification-listener settings screen; onActivityResult closes this
	 * activity when that screen returns, whatever the result code.
	 */
	private static final int NOTIFICATION_REQUEST_CODE = 87921567;

	/**
	 * Set in onCreate and used by scanTimeoutTask and onDestroy to stop the scan; startSearch
	 * starts the scan through its own local adapter.
	 */
	static BluetoothAdapter bluetoothAdapter = null;
	/**
	 * This is static and is only ever overwritten, never cleared. It holds the address of the last
	 * device that passed the scan filter, and the PIN dialog treats any valid address in it as a
	 * found watch.
	 */
	static String deviceAddress="";
	Handler uiHandler;
	/**
	 * Devices that passed the scan filter in the current search; startSearch clears it, the scan
	 * callback uses it to skip repeats, and scanTimeoutTask chooses between a retry and the PIN
	 * dialog by its size.
	 */
	static ArrayList<RunUtils.DeviceScanResult> foundDevices;
	/**
	 * Gates the scan callback, which ignores results while this is false; startSearch sets it, and
	 * the timeout, handleSearchResult, onBackClicked and onDestroy clear it.
	 */
	private boolean scanning = false;
	/**
	 * Length of each LE scan in milliseconds before scanTimeoutTask runs.
	 */
	private final int scanTimeout=3000;
	/**
	 * Stays null until a search succeeds; once set, going back first asks to enable the
	 * notification listener.
	 */
	DeviceInfo pendingWatch = null;

	/**
	 * PIN entry dialog, built anew by each startSearch but shown only by scanTimeoutTask when the
	 * scan found at least one device; handleSearchResult and onPause dismiss it.
	 */
	AlertDialog pairDialog = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window=this.getWindow();
        
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_searhx_prodevice);

        // The launching intent must carry extras with a deviceName string; with no extras at all
        // getExtras() returns null and this line throws.
        deviceName=getIntent().getExtras().getString("deviceName");
        ((TextView)findViewById(R.id.tv_searchx_pro_title)).setText(deviceName);

		titleText=(TextView)findViewById(R.id.tv_searchdevice_title_x_pro);
		descText=(TextView)findViewById(R.id.tv_searchdevice_desc_x_pro);
		nextButton=(Button)findViewById(R.id.btn_searchdevice_bottom_btn_next_x_pro);
		helpText=(TextView)findViewById(R.id.tv_searchdevice_help_x_pro);
		helpImage=(ImageView)findViewById(R.id.img_baseling_searchdevice_help_x_pro);
		normalButtons=(LinearLayout)findViewById(R.id.ll_searchdevice_bottom_btn_normal_x_pro);
		errorButtons=(LinearLayout)findViewById(R.id.ll_searchdevice_bottom_btn_error_x_pro);
		picFrame0=(FrameLayout)findViewById(R.id.fl_center_pic_0_x_pro);
		picFrame1=(FrameLayout)findViewById(R.id.fl_center_pic_1_x_pro);
		picFrame2=(FrameLayout)findViewById(R.id.fl_center_pic_2_x_pro);
		((ImageView)findViewById(R.id.img_search_center_pic_1)).setImageResource(R.drawable.bg_connection1_110p);
		((ImageView)findViewById(R.id.img_search_center_pic_2)).setImageResource(R.drawable.bg_connection2_110p);
        
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Kept in the static field so the timeout task and onDestroy can stop the scan started
        // later.
        bluetoothAdapter = bluetoothManager.getAdapter();
        uiHandler=new Handler();
        // A fresh list per activity instance replaces any list left in the static field by an
        // earlier instance.
        foundDevices=new ArrayList<RunUtils.DeviceScanResult>();
        
        final ImageView usbImage=(ImageView)findViewById(R.id.img_search820idevice_usb_x_pro);

        usbImage.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // slide the image in from the right once its width is known, on the first pass only
                usbImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float targetX=usbImage.getX();
                // Worked example: an image 200 px wide laid out at x 40 is moved to x 240 and then
                // animated back to 40 over one second.
                int toBottom=usbImage.getMeasuredWidth();
                usbImage.setX(toBottom+targetX);
                usbImage.animate().x(targetX).setDuration(1000);
            }
        });
    }

	@Override
	protected void onDestroy(){
		try{
			// Flag raised by startSearch; lowered here together with the local scanning flag when
			// the screen is destroyed.
			ScanFlags.scanInProgress=false;
			scanning=false;
			// Both delayed tasks are removed so neither the scan timeout nor the post-bond result
			// runs against a destroyed activity.
			uiHandler.removeCallbacks(scanTimeoutTask);
			timeoutHandler.removeCallbacks(retryTask);
			if(bluetoothAdapter!=null){
				bluetoothAdapter.stopLeScan(leScanCallback);
			}

			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, as after a successful search or when no search was started; the catch
			// absorbs it, and since this is the last step nothing else is skipped.
			this.unregisterReceiver(bondReceiver);
		}
		catch(java.lang.IllegalArgumentException e){}

		super.onDestroy();
	}
    @Override
    protected void onResume() {
    	// A search in progress survives a trip to a help screen; any other phase, including error,
    	// is reset to the instructions when the screen comes back.
    	if(phase!= SearchPhase.sreach){
    		phase=SearchPhase.initial;
        	updateViewForPhase();
    	}

        super.onResume();
    }
    
	private void removeBond(BluetoothDevice device) {
		 try {
			 // removeBond is looked up by reflection on the device object; if the lookup or the
			 // call fails, the stack trace is printed and the search goes on with the bond still
			 // in place.
			 Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			 m.invoke(device, (Object[]) null);
		 } catch (Exception e) { 
			 e.printStackTrace(); 
		 }
	}

	/**
	 * This is reached with result true from retryTask, after a bond, and with false from a scan
	 * timeout that found nothing. Success needs result to be true and deviceAddress to hold a
	 * valid address.
	 */
	void handleSearchResult(boolean	result){
		// Removes any queued retryTask so that, when this is reached another way such as through
		// pairHandler, that task cannot call this method a second time.
		timeoutHandler.removeCallbacks(retryTask);
		
		try {
			// Blocks the calling thread for 500 ms before the dialogs are dismissed; the callers
			// here run through Handlers created by this activity on the main thread.
			Thread.sleep(500);
		} catch (Exception ex) {}
		
		if(pairDialog!=null){
			pairDialog.dismiss();
		}

		viewController.dismiss();

		scanning=false;
		
		boolean success=false;
		
		// deviceAddress is static and never reset, so a failed scan is never counted as success
		// even if an earlier address is still held.
		if(result && BluetoothAdapter.checkBluetoothAddress(deviceAddress)){
			success=true;
			try{
				// Dropping the receiver on success stops later bond changes from queuing another
				// retryTask; when retryTask already unregistered it, the exception is caught.
				this.unregisterReceiver(bondReceiver);
			}
			catch(java.lang.IllegalArgumentException e){}

			// Shows the progress dialog again, now with true, while the device is stored and the
			// cloud sync starts.
			viewController.showDialog(true);

			// Every stored entry of the GoWatch110iPlus product line is deleted by MAC address, so
			// the watch saved below takes their place.
			for(DeviceInfo	_dif:RunUtils.deviceManager.getDeviceInfos()){
				if(_dif.getProductLine().equals("GoWatch110iPlus")){
					RunUtils.deviceManager.deleteDeviceInfo(_dif.getMacAddress());
				}
			}
			pendingWatch=new DeviceInfo();
			JSONObject	deviceData=new JSONObject();
			try {
				deviceData.put("pairCode", "");
				deviceData.put("pairTime", "");
				deviceData.put("serialNumber", "");
				deviceData.put("firmwareVersion", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pendingWatch.setDetails(deviceData.toString());
			pendingWatch.setGid(Integer.valueOf(RunUtils.getAccountGid(this)));
			pendingWatch.setDelete(false);
			pendingWatch.setCommit(false);
			pendingWatch.setModify(true);
			pendingWatch.setLastSyncTime(new Date());
			// The static deviceAddress, the last device to pass the scan filter, becomes the
			// stored MAC address and the key passed to saveDeviceInfo.
			pendingWatch.setMacAddress(deviceAddress);
			pendingWatch.setProductLine("GoWatch110iPlus");
			pendingWatch.setUuid("");

			RunUtils.deviceManager.saveDeviceInfo(pendingWatch, deviceAddress);

			// The remaining steps run in bondListener once the sync reports back.
			RunUtils.startCloudSync(this, bondListener);
		}
        
		if(!success){
			// Worked example: after Next sets retryCount to 0, failed scans raise it to 1, 2 and
			// 3, each time searching again; the fourth failure finds 3 > 2 and shows the error
			// phase, so one press yields at most four scans.
			if(this.retryCount>2) {
				this.phase =SearchPhase.error;
	    		this.updateViewForPhase();
			}
			else{
				this.retryCount++;
				this.startSearch();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
	        case NOTIFICATION_REQUEST_CODE:	
	        	this.closeScreen();
	        	break;
			default:
				break;
        	}
	}

	
    @Override
    protected void onPause() {
    	if(pairDialog!=null){
			pairDialog.dismiss();
		}
    	
    	// Stores 0 as lastConnectTime in the Seletc_110i_Plus_Setting preferences on every pause;
    	// commit writes synchronously before the pause continues.
    	getSharedPreferences("Seletc_110i_Plus_Setting", MODE_MULTI_PROCESS).edit().putLong("lastConnectTime", 0).commit();
		
		super.onPause();
	}
	
	/**
	 * Rebuilds the screen for the current phase: centre frame, title, description style and text,
	 * which button row shows, the Next label and the help items. The error case leaves the Next
	 * label as it was.
	 */
	final void updateViewForPhase(){

		viewController.dismiss();

        switch (phase){
        	case initial:{
	        	this.picFrame0.setVisibility(View.INVISIBLE);
	        	this.picFrame1.setVisibility(View.VISIBLE);
	        	this.picFrame2.setVisibility(View.INVISIBLE);

	    		this.titleText.setText(String.format(getString(R.string.STRING_M3_2_MSG05_TITLE),this.deviceName));
	    		
	    		this.descText.setTextAppearance(this.getApplicationContext(), R.style.device_search_desc_normal);
	    		this.descText.setText(Html.fromHtml(getString(R.string.STRING_M3_2_MSG05_ANDROID)));

	    		this.normalButtons.setVisibility(View.VISIBLE);
	    		this.errorButtons.setVisibility(View.INVISIBLE);

	    		this.nextButton.setText(R.string.STRING_M3_2_BTN_05);

	    		this.helpText.setVisibility(View.INVISIBLE);
	    		this.helpImage.setVisibility(View.INVISIBLE);
        		break;
        	}
        	case sreach:{
        		// slide the phone image in from the right
        		ImageView phoneImage=(ImageView)findViewById(R.id.img_search820idevice_phone_x_pro);
        		// Worked example: before the view has been measured its width is 0, so it is
        		// placed at its own x and no slide is visible; with width 180 at x 60 it starts at
        		// 240.
        		int toRight=phoneImage.getMeasuredWidth();
        		float targetX=phoneImage.getX();
        		phoneImage.setX(toRight+targetX);
        		phoneImage.animate().x(targetX).setDuration(1000);

	        	this.picFrame0.setVisibility(View.INVISIBLE);
	        	this.picFrame1.setVisibility(View.INVISIBLE);
	        	this.picFrame2.setVisibility(View.VISIBLE);

	    		this.titleText.setText(R.string.STRING_M3_2_PAIR_TITLE);
	    		
	    		this.descText.setTextAppearance(this.getApplicationContext(), R.style.device_search_desc_normal);
	    		this.descText.setText(String.format(getString(R.string.STRING_M3_2_PAIR_MSG01), deviceName));

	    		this.normalButtons.setVisibility(View.VISIBLE);
	    		this.errorButtons.setVisibility(View.INVISIBLE);
	    		
	    		this.nextButton.setText(R.string.STRING_M3_2_BTN_06);

	    		this.helpText.setVisibility(View.VISIBLE);
	    		this.helpImage.setVisibility(View.VISIBLE);
        		break;
        	}
        	case error:{
	        	this.picFrame0.setVisibility(View.INVISIBLE);
	        	this.picFrame1.setVisibility(View.INVISIBLE);
	        	this.picFrame2.setVisibility(View.VISIBLE);
	
	        	this.titleText.setText(R.string.STRING_M3_2_NOT_FOUND);
	
	        	this.descText.setTextAppearance(this.getApplicationContext(), R.style.device_search_desc_error);
	        	this.descText.setText(String.format(getString(R.string.STRING_M3_2_PAIR_MSG03), this.deviceName));
	        	
	    		this.normalButtons.setVisibility(View.INVISIBLE);
	    		this.errorButtons.setVisibility(View.VISIBLE);

	    		this.helpText.setVisibility(View.VISIBLE);
	    		this.helpImage.setVisibility(View.VISIBLE);
        		break;
        	}
        }
	}
	
	/**
	 * On the instructions, Next only switches to the search screen; on the search or error screen
	 * it starts a fresh search with the retry count reset.
	 */
	public void onSearchDeviceBottonNextClicked(View target){
		if(this.phase==SearchPhase.initial){
			this.phase=SearchPhase.sreach;
    		this.updateViewForPhase();	
		}
		else{
			this.retryCount=0;
    		this.startSearch();	
		}
	}

	
	/**
	 * Returns to the instructions without stopping any scan or timeout already running.
	 */
	public void onSearchDeviceBottonRestartClicked(View target){
		this.phase=SearchPhase.initial;
		this.updateViewForPhase();	
	}
	
	public void onSearchDeviceBottonRetryClicked(View target){
		this.retryCount=0;
		this.startSearch();	
	}
	
	/**
	 * Starts one search round: raises the shared scan flag, shows the progress dialog, disconnects
	 * the 110i Plus link, drops bonds, clears results, registers bondReceiver, starts the LE scan,
	 * schedules the timeout and prepares the PIN dialog. It is called from the buttons and from
	 * handleSearchResult for automatic retries.
	 */
	private void startSearch(){

		ScanFlags.scanInProgress=true;

		viewController.showDialog(false);

		NotificationListenerForRUN.disconnectPlus110i();
		
		// remove existing bonds with the watch before scanning
		final BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		Set<BluetoothDevice> bondDevices=bluetoothAdapter.getBondedDevices();

		if(bondDevices!=null){
			for(BluetoothDevice	_bd:bondDevices){
				if(_bd.getName()!=null){
					// Bonds are matched by name ignoring case; devices whose name is null are
					// skipped.
					if(_bd.getName().equalsIgnoreCase("MelriDor_110i_Plus")){
						this.removeBond(_bd);
					}
				}
			}			
		}
		
		// Set before the scan starts so the callback accepts results from the first one.
		this.scanning=true;

		foundDevices.clear();
	    // Removing an earlier timeout keeps at most one pending, so a retry started before the old
	    // timeout ran does not end early.
	    uiHandler.removeCallbacks(scanTimeoutTask);
	    
	    IntentFilter filter = new IntentFilter();  
	    	    
	    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);		
	    filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);  
	    
	    // Listens for bond state changes and pairing requests, though bondReceiver acts only on a
	    // change to the bonded state.
	    this.registerReceiver(bondReceiver, filter); 

	   // startLeScan runs on a new thread; results arrive in leScanCallback.
	   new Thread( new Runnable(){
		   public void	run(){
			   bluetoothAdapter.startLeScan(leScanCallback);
		   }
	   }).start();
	   
	   // After scanTimeout ms, scanTimeoutTask stops the scan and either retries through
	   // handleSearchResult(false) or shows the PIN dialog.
	   uiHandler.postDelayed(scanTimeoutTask,this.scanTimeout);	

	 	// Numeric input for the PIN on the dialog below; its text is read when OK is pressed.
	 	final EditText editText = new EditText(this);
       	
	 	editText.setInputType(InputType.TYPE_CLASS_NUMBER);

	 	// Dialog creation is skipped while the activity is finishing, leaving pairDialog
	 	// unchanged; scanTimeoutTask shows it only if it is non-null.
	 	if(!this.isFinishing()){
	 		this.pairDialog=new AlertDialog.Builder(this)
	 		.setMessage(R.string.STRING_M3_2_PAIR_INPUT)      
	 		.setView(editText)
	 		.setCancelable(false)
	 		.setPositiveButton(R.string.STRING_BUTTON_OK,
	 				new DialogInterface.OnClickListener () {
	 		 			@Override
	 		 			public void onClick(DialogInterface dialog, int which) {
	 		 				dialog.dismiss();

	 		 				// Without a valid address from a scan match, the OK press only closes
	 		 				// the dialog.
	 		 				if(!BluetoothAdapter.checkBluetoothAddress(Searh110iPlusDeviceActivity.deviceAddress)){
	 		 					return;
	 		 				}
									
	 		 				BluetoothAdapter	adapter=((BluetoothManager) getSystemService(
	 		 						Context.BLUETOOTH_SERVICE)).getAdapter();
							
	 		 				final BluetoothDevice	dvc=adapter.getRemoteDevice(
	 		 						Searh110iPlusDeviceActivity.deviceAddress);	
							
	 		 				final String userInput=editText.getText().toString();
							
	 		 				if(dvc!=null && userInput!=null){
	 		 					new Thread( new Runnable(){
	 		 						public void	run(){
										try{
											// setPin and createBond are invoked by reflection on a
											// background thread, with the typed digits as UTF-8
											// bytes; a failing setPin is printed and createBond is
											// still attempted, and bondReceiver reports when the
											// bond completes.
											dvc.getClass().getMethod("setPin",new Class[] { byte[].class }) 
												.invoke(dvc, new Object[] { userInput.getBytes("UTF-8") });
										}catch(Exception ex){ 
											ex.printStackTrace(); 
										}
				
										try{
											Method m = dvc.getClass().getMethod("createBond", (Class[]) null); 
											m.invoke(dvc, (Object[]) null);
										} catch (Exception e) { e.printStackTrace(); } 
									} 
	 		 					}).start();
	 		 				}
	 		 			}	
	 		 		}).create();
	 	}
	}


	/**
	 * During the search phase help opens the system pairing directions with intentFrom set to
	 * GoWatch110iPlus; in other phases it opens the general directions.
	 */
	public void	onNeedHelpClicked(View	target){
		
		if(this.phase==SearchPhase.sreach){
			this.startActivity(new Intent(this, DirectionForAndroidSystemPairingActivity.class).putExtra("intentFrom", "GoWatch110iPlus"));
		}
		else{
			this.startActivity(new Intent(this, DirectionActivity.class));
		}

	}

	/**
	 * Stops accepting scan results, then closes the screen; after a successful search it first
	 * checks that this app's notification listener is enabled.
	 */
	public void	onBackClicked(View	target){
		scanning=false;

		if(pendingWatch!=null){
			// The secure setting lists enabled listeners as text, so a search for this listener's
			// class name decides whether to prompt; a null value counts as not enabled.
			String enabledNotificationListeners = 
		            Settings.Secure.getString(getContentResolver(),
		            		"enabled_notification_listeners");

		        // check whether our notification listener is enabled
		        if (enabledNotificationListeners == null || !enabledNotificationListeners.contains(NotificationListenerForRUN.class.getName())){
		        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        	builder.setMessage(R.string.STRING_ENABLE_NOTIFICATION);
		        		        	
		        	//make the button listners
		        	DialogInterface.OnClickListener callConfrimeYes=new DialogInterface.OnClickListener() {
		        		 
		        		public void onClick(DialogInterface arg0, int arg1) {		       				

					 			// Opens the system notification listener settings;
					 			// onActivityResult closes this screen on return.
					 			startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), NOTIFICATION_REQUEST_CODE);
		        		}
		        	};
		        	DialogInterface.OnClickListener callConfrimeNo=new DialogInterface.OnClickListener() {
		        		 
		        		public void onClick(DialogInterface arg0, int arg1) {
							closeScreen();
		        		}
		        	};		
		        	
		        	builder.setPositiveButton(R.string.STRING_BUTTON_OK, callConfrimeYes);
		        	builder.setNegativeButton(R.string.STRING_BUTTON_NO, callConfrimeNo);		        	
		        	
		        	final AlertDialog all = builder.create();
		        	if(!this.isFinishing()){
		        		all.show();	
		        	}
		        	
		        	// The screen stays open until a dialog button is chosen.
		        	return;
		        }else{
		        	closeScreen();
		        }
		}
		else{
			closeScreen();
		}
	}

	 final void closeScreen(){
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key runs the same path as the on-screen back button and is consumed.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			onBackClicked(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Acts only on ACTION_BOND_STATE_CHANGED with state BOND_BONDED; other states and pairing
	 * requests are ignored. It stores the bonded device and schedules retryTask scanDuration ms
	 * later, without comparing the device with deviceAddress.
	 */
	private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {  
	@Override  
      public void onReceive(Context context, Intent intent) {  
			String	action=intent.getAction();
	      
	      if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){  
	    	 	BluetoothDevice	dvc=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

	        	// -1 is used when the extra is absent and matches no case below.
	        	int status =intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,-1);

	        	switch (status) {  
	            	case BluetoothDevice.BOND_BONDED:  
	            		bondDevice=dvc;
	            		timeoutHandler.postDelayed(retryTask, scanDuration);
						break;  
	        	}
	      }  
      }  
	};  

	/**
	 * Called for each advertisement while scanning; a device is kept only if it passes the
	 * address, repeat and byte-pattern checks, and is then added to foundDevices with its address
	 * stored in deviceAddress.
	 */
	BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                byte[] scanRecord) {

            if(!scanning){
            	return;
            }

			// Only addresses beginning with 00:07 go on to the advertisement checks.
			if(device.getAddress().startsWith("00:07")==false){
				return;
			}
            
            // A device whose string form equals one already in foundDevices is skipped, so
            // repeated advertisements add nothing.
            for(RunUtils.DeviceScanResult r:foundDevices){
            	if(r.device.toString().compareTo(device.toString())==0){
            		return;	
            	}
            }
            
            boolean isIolifeVal = false;
			boolean isForceVersion = false;
            String model = "";

            // The first pass looks for two byte patterns anchored at a 0x09 byte, and each match
            // copies the six bytes after the anchor into model; the first pattern sets
            // isForceVersion and the pass goes on, the second sets isIolifeVal and ends the pass.
            for(int i=0;i<scanRecord.length;i++){

				// The i + 15 bound keeps the offsets up to i + 13 and the six-byte copy inside the
				// record.
				if(i +15 < scanRecord.length &&
						(scanRecord[i]==0x09
								&& scanRecord[i+2] == (byte)0xB3
								&& scanRecord[i+5] == (byte)0xB4
								&& scanRecord[i+9] == (byte)0xB4
								&& scanRecord[i+13] == (byte)0xB5)){

					byte[]	modelBytes=new byte[6];
					System.arraycopy(scanRecord, i + 1, modelBytes, 0, 6);
					model=new String(modelBytes);
					isForceVersion = true;
				}

                if(i+12<scanRecord.length &&
                        scanRecord[i]==(byte) 0x09 &&
						scanRecord[i+6]==(byte) 0x09 &&
						scanRecord[i+7]==(byte) 0xff &&
                        scanRecord[i+8]==(byte) 0x49 && //I
                        scanRecord[i+9]==(byte) 0x4C && //L
                        scanRecord[i+10]==(byte) 0x69 && //i
                        scanRecord[i+11]==(byte) 0x46 && //F
                        scanRecord[i+12]==(byte) 0x45){ //E
                	
                	byte[]	modelBytes=new byte[6];
            		System.arraycopy(scanRecord, i+1, modelBytes, 0, 6);
            		model=new String(modelBytes);
					isIolifeVal = true;

                    break;
                }
            }
            // The second pass finds a 0xd0 byte with fixed values at offsets 6 to 11 and puts the
            // four bytes after it and a dash in front of model, so a model XXXXXX becomes
            // ABCD-XXXXXX.
            for(int i=0;i<scanRecord.length;i++){
                if(i+11<scanRecord.length &&
                        scanRecord[i]==(byte) 0xd0 &&
						scanRecord[i+6]==(byte) 0x37 &&
						scanRecord[i+7]==(byte) 0x39 &&
						scanRecord[i+8]==(byte) 0x30 &&
                        scanRecord[i+9]==(byte) 0x2d &&
                        scanRecord[i+10]==(byte) 0x31 &&
                        scanRecord[i+11]==(byte) 0x31){

                	byte[]	modelBytes=new byte[4];
            		System.arraycopy(scanRecord, i + 1, modelBytes, 0, 4);
            		model=new String(modelBytes)+"-"+model;

                    break;
                }
            }
            // The third pass appends one digit for every 0x49 byte that has a digit character at
            // offset 12, without stopping at the first match, so model can grow by several
            // characters.
            for(int i=0;i<scanRecord.length;i++){
                if(i+12<scanRecord.length &&
                        scanRecord[i]==(byte) 0x49){

                	if(scanRecord[i+12]==(byte) 0x30){
                		model=model+"0";
                	}
                	if(scanRecord[i+12]==(byte) 0x31){
                		model=model+"1";
                	}
                	if(scanRecord[i+12]==(byte) 0x32){
                		model=model+"2";
                	}
					if(scanRecord[i+12]==(byte) 0x33){
						model=model+"3";
					}
					if(scanRecord[i+12]==(byte) 0x34){
						model=model+"4";
					}
					if(scanRecord[i+12]==(byte) 0x35){
						model=model+"5";
					}
					if(scanRecord[i+12]==(byte) 0x36){
						model=model+"6";
					}
					if(scanRecord[i+12]==(byte) 0x37){
						model=model+"7";
					}
					if(scanRecord[i+12]==(byte) 0x38){
						model=model+"8";
					}
					if(scanRecord[i+12]==(byte) 0x39){
						model=model+"9";
					}

                }
            }
            
			// getType gives whether the device is classic, LE or dual mode; the value is stored
			// with the result.
			int majorNumber=device.getType() ;

			// && binds tighter than ||, so isForceVersion alone passes, while an isIolifeVal match
			// also needs the upper-cased model to equal D080-D080-D180 or D180.
			boolean	passFilter= isForceVersion ||isIolifeVal && (
						model.toUpperCase().equals("D080"+"-"+"D080"+"-"+"D180") ||
						model.toUpperCase().equals("D180"));

            if(passFilter){
            	RunUtils.DeviceScanResult	newDevice=new RunUtils.DeviceScanResult();

            	newDevice.device=device;
            	newDevice.rssi=rssi;
            	newDevice.scanRecord=scanRecord;
            	newDevice.majorNumber=majorNumber;
            	
            	foundDevices.add(newDevice);

            	// Each new match overwrites deviceAddress, so with several matches the last one
            	// found is the one the PIN dialog and handleSearchResult use.
            	deviceAddress=device.getAddress();
            }
        }
    };
    
    /**
     * Ends a scan round: nothing found leads to a retry or the error phase through
     * handleSearchResult(false); otherwise the PIN dialog is shown unless the activity is
     * finishing.
     */
    final Runnable	scanTimeoutTask=new Runnable(){
		public void	run(){
			scanning=false;
		    bluetoothAdapter.stopLeScan(leScanCallback);

			if(foundDevices.size()==0){
				handleSearchResult(false);
			}
			else if(pairDialog!=null && !isFinishing()){
				pairDialog.show();
			}
		}
	};

    
    Long lastConnectTime = 0L;

	/**
	 * Delay in milliseconds between a completed bond and retryTask.
	 */
	int	scanDuration=3000;
	Handler	timeoutHandler = new Handler();

	/**
	 * Runs after a bond completes: drops bondReceiver, tolerating that it is already unregistered,
	 * and reports success.
	 */
	Runnable	retryTask = new Runnable(){
		public void	run(){
			try{
				Searh110iPlusDeviceActivity.this.unregisterReceiver(bondReceiver);
			}
			catch(java.lang.IllegalArgumentException e){}
			
			handleSearchResult(true);
		}
	};
	
	/**
	 * Receives the result of the cloud sync started in handleSearchResult; onFailure is routed to
	 * onResult(false), which starts the sync again with this same listener.
	 */
	private AuthCallbacks.LoginCallback bondListener=new AuthCallbacks.LoginCallback() {
		
		@Override
		public void onFailure(int code, String message) {
			onResult(false);
		}

		@Override
		public void onResult(boolean succeeded) {
			
			if(succeeded){
				final DeviceInfo watchInfo=pendingWatch;
				
				String	strToAuth=pendingWatch.getMacAddress();
				byte[] authBytes=new byte[6];
				
				// The auth bytes are six characters of the address text starting at index 1; for
				// AA:BB:CC:DD:EE:FF that gives A:BB:C.
				System.arraycopy(strToAuth.getBytes(), 1,authBytes,0,6);
				
				BluetoothAdapter	adapter=((BluetoothManager) getSystemService(
						Context.BLUETOOTH_SERVICE)).getAdapter();
				BluetoothDevice	connectDevice=	adapter.getRemoteDevice(strToAuth);
	        	
				// After 1500 ms the watch's connection state is recorded as disconnected and this
				// product line's cloud sync data is cleared.
				RunUtils.delayFunction(new Runnable(){
		        	public void run() {
		    			RunUtils.updateBTConnectState(watchInfo,
								Searh110iPlusDeviceActivity.this, 
								BluetoothGatt.STATE_DISCONNECTED);
		    			
		    			RunUtils.clearCloudSyncData(Searh110iPlusDeviceActivity.this, "GoWatch110iPlus");
		        	}
		    	},1500);										
      
		    	// The connect broadcast carries the remote device and the auth bytes.
		    	Intent connectIntent = new Intent(NotificationListenerForRUN.ACTION_CONNECT_110IPLUS_DEVICE);
		    	connectIntent.putExtra("connectinfo", connectDevice);
		    	connectIntent.putExtra("bytesToAuth", authBytes);
		        

				Searh110iPlusDeviceActivity.this.sendBroadcast(connectIntent);
				// A second cloud sync follows, with a Searh110iPlusSyncListener bound to this
				// activity.
				RunUtils.startCloudSync(Searh110iPlusDeviceActivity.this, new Searh110iPlusSyncListener(Searh110iPlusDeviceActivity.this));
			}
			else{
				// if login error , restart
				RunUtils.startCloudSync(Searh110iPlusDeviceActivity.this, this);
			}
		}
	};
	/**
	 * Last device reported as bonded by bondReceiver; pairHandler reads its bond state.
	 */
	BluetoothDevice	bondDevice=null;

	/**
	 * On message 0 it reports success only if bondDevice exists and is still bonded; other
	 * messages and states are ignored.
	 */
	Handler pairHandler = new Handler(){
		  @Override
		  public void handleMessage(Message msg){
			  super.handleMessage(msg);
			  
			  if(	msg.what==0 && bondDevice!=null){
					switch ( bondDevice.getBondState() ) {
					    case BluetoothDevice.BOND_BONDED:
					    	handleSearchResult(true);
					    	break;
				    }
			  }
		  }
	  };
}
