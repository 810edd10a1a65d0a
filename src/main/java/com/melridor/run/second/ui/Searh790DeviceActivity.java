/*
 * Searches for a watch over Bluetooth LE and, once the watch has reported its serial number and
 * firmware version, stores it as a device and passes it on for connection. startSearch removes old
 * bonds by name, starts a scan whose callback keeps devices whose advertised model string matches,
 * and posts a 3000 ms timeout; at the timeout a found device is bonded by reflection and a connect
 * broadcast is sent. resultReceiver, registered from onResume to onPause, then either switches to
 * the error phase on a disconnect or failed service discovery, or collects the serial and firmware
 * strings and, when both are present, triggers pairWatch through pairHandler. pairWatch saves a
 * DeviceInfo and starts a cloud sync whose bondListener sends the final connect broadcast.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Searh790DeviceActivity extends Activity {
    /**
     * Only two phases: the screen starts and resumes in sreach, and moves to error on a scan with
     * no match, a disconnect or failed service discovery.
     */
    enum SearchPhase {
    	sreach,
    	error
    }
    private FrameLayout picFrame0, picFrame1, picFrame2;
    private TextView titleText, descText, helpText;
    private ImageView helpImage;
    private Button nextButton;
    private LinearLayout normalButtons, errorButtons;
    private ProgressDialogHelper viewController = new ProgressDialogHelper(this);
	
	SearchPhase	phase = SearchPhase.sreach;
	
    private String deviceName;

	static BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Address of the last device that passed the scan filter; being static and overwritten only by
	 * new matches, it can outlive a search, which is why scanTimeoutTask also checks foundDevices.
	 */
	static String deviceAddress="";
	Handler uiHandler;
	/**
	 * Cleared at each search start; used to skip repeated advertisements and, at the timeout, to
	 * decide whether anything was found.
	 */
	static ArrayList<RunUtils.DeviceScanResult> foundDevices;
	private final int scanTimeout=3000;
	DeviceInfo pendingWatch = null;
	/**
	 * Filled from ACTION_DATA_AVAILABLE_790 broadcasts and written into the stored device details
	 * by pairWatch.
	 */
	String firmwareVersion = "";
	String serialNumber = "";
	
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
		((ImageView)findViewById(R.id.img_search_center_pic_1)).setImageResource(R.drawable.bg_connection1_790);
		((ImageView)findViewById(R.id.img_search_center_pic_2)).setImageResource(R.drawable.bg_connection2_790);
        
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        uiHandler=new Handler();
        foundDevices=new ArrayList<RunUtils.DeviceScanResult>();
        
        final ImageView usbImage=(ImageView)findViewById(R.id.img_search820idevice_usb_x_pro);

        usbImage.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // slide the image in from the right once its width is known, on the first pass only
                usbImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float targetX=usbImage.getX();
                int toBottom=usbImage.getMeasuredWidth();
                usbImage.setX(toBottom+targetX);
                usbImage.animate().x(targetX).setDuration(1000);
            }
        });
    }

	/**
	 * Builds the filter for the three result actions sent during connection; a new filter is made
	 * at each registration.
	 */
	private static IntentFilter createResultFilter(){
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("ACTION_DISCONNECT_790");
	    intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_790");
	    intentFilter.addAction("ACTION_DATA_AVAILABLE_790");
	    return intentFilter;
	}
	
    @Override
    protected void onResume() {
		// From Android 13 on, the receiver is registered as not exported, so broadcasts from other
		// apps cannot reach it; older versions use the two-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(resultReceiver, createResultFilter(), Context.RECEIVER_NOT_EXPORTED);
		}
		else{
			registerReceiver(resultReceiver, createResultFilter());
		}
    	// Every resume returns to the search screen, including after the error screen or a help
    	// screen.
    	phase=SearchPhase.sreach;
    	updateViewForPhase();
        super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
		// Undoes the registration from onResume; the exception for a receiver that is not
		// registered is caught.
		try{this.unregisterReceiver(resultReceiver);}
		catch(java.lang.IllegalArgumentException e){}
	}
    
	private BroadcastReceiver resultReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context,Intent intent){
			String action=intent.getAction();

			// A disconnect stops the scan, cancels its timeout and shows the error phase.
			if("ACTION_DISCONNECT_790".equals(action)){
				 bluetoothAdapter.stopLeScan(leScanCallback);
				 uiHandler.removeCallbacks(scanTimeoutTask);
				 phase=SearchPhase.error;
				 updateViewForPhase();
			}
			
			else if("ACTION_DISCOVER_SERVICE_FAILED_790".equals(action)){
				 bluetoothAdapter.stopLeScan(leScanCallback);
				 uiHandler.removeCallbacks(scanTimeoutTask);
				 phase=SearchPhase.error;
				 updateViewForPhase();
			}
			else if("ACTION_DATA_AVAILABLE_790".equals(action)){
				// The payload's first byte tags the rest: 0x01 for the serial number and 0x00 for
				// the firmware version; a buffer with any other tag only triggers the completion
				// check below.
				byte[]	readBuffer=intent.getByteArrayExtra("RECEIVE_RAWDATA");

				if(readBuffer==null || readBuffer.length==0){
					return;
				}

				if(readBuffer[0]==0x01){
					// Worked example: a buffer 01 41 42 43 gives the serial ABC, decoded with the
					// platform charset, and a buffer holding only 01 gives an empty string.
					byte[]	serialBytes=new byte[readBuffer.length-1];
					System.arraycopy(readBuffer, 1, serialBytes, 0, serialBytes.length);
					serialNumber=new String(serialBytes);
				}
				else if(readBuffer[0]==0x00){
					byte[]	firmwareBytes=new byte[readBuffer.length-1];
					System.arraycopy(readBuffer, 1, firmwareBytes, 0, firmwareBytes.length);
					firmwareVersion=new String(firmwareBytes);
				}
				
				// Both strings must be longer than one character. Because message 0 is removed
				// before it is posted again, several data broadcasts within 700 ms lead to a
				// single pairWatch call, 700 ms after the last.
				if(serialNumber.length()>1 && firmwareVersion.length()>1){
					pairHandler.removeMessages(0);
					pairHandler.sendEmptyMessageDelayed(0, 700);
				}
			}
		}
	};
	
	/**
	 * removeBond is invoked by reflection; if it fails, the stack trace is printed and the search
	 * continues.
	 */
	private void removeBond(BluetoothDevice device) {
		 try {
			 Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			 m.invoke(device, (Object[]) null);
		 } catch (Exception e) { 
			 e.printStackTrace(); 
		 }
	}

	/**
	 * Replaces any stored GoWatch790 entries with one for deviceAddress that carries the serial
	 * and firmware read from the watch, then starts a cloud sync that bondListener completes.
	 */
	final void	pairWatch(){
        
		viewController.dismiss();

		for(DeviceInfo	_dif:RunUtils.deviceManager.getDeviceInfos()){
			if(_dif.getProductLine().equals("GoWatch790")){
				RunUtils.deviceManager.deleteDeviceInfo(_dif.getMacAddress());
			}
		}

		pendingWatch=new DeviceInfo();

		JSONObject	deviceData=new JSONObject();
		try {
			deviceData.put("pairCode", "");
			deviceData.put("pairTime", "");
			deviceData.put("serialNumber", serialNumber);
			deviceData.put("firmwareVersion", firmwareVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		pendingWatch.setDetails(deviceData.toString());
		pendingWatch.setGid(Integer.valueOf(RunUtils.getAccountGid(this)));
		pendingWatch.setDelete(false);
		pendingWatch.setCommit(false);
		pendingWatch.setModify(true);
		pendingWatch.setLastSyncTime(new Date());
		pendingWatch.setMacAddress(deviceAddress);
		pendingWatch.setProductLine("GoWatch790");
		pendingWatch.setUuid("");

		RunUtils.deviceManager.saveDeviceInfo(pendingWatch, deviceAddress);

		RunUtils.startCloudSync(this, bondListener);
	}
	
	
	/**
	 * Sets the screen for the phase: search shows an empty description and the Next label, and
	 * error shows the not-found texts and the error button row.
	 */
	final void updateViewForPhase(){

		viewController.dismiss();

        switch (phase){
        	case sreach:{
	        	this.picFrame0.setVisibility(View.INVISIBLE);
	        	this.picFrame1.setVisibility(View.INVISIBLE);
	        	this.picFrame2.setVisibility(View.VISIBLE);

	    		this.titleText.setText(R.string.STRING_M3_2_PAIR_TITLE);
	    		
	    		this.descText.setTextAppearance(this.getApplicationContext(), R.style.device_search_desc_normal);
	    		this.descText.setText("");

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
	 * Next and Retry both start a new scan round; this screen keeps no retry counter.
	 */
	public void onSearchDeviceBottonNextClicked(View target){
    		this.startSearch();	
	}

	
	/**
	 * Returns to the search screen without stopping a scan or timeout already running.
	 */
	public void onSearchDeviceBottonRestartClicked(View target){
		this.phase=SearchPhase.sreach;
		this.updateViewForPhase();	
	}
	
	public void onSearchDeviceBottonRetryClicked(View target){
		this.startSearch();	
	}
	
	/**
	 * Shows the progress dialog, removes bonds named MelriDor_790 ignoring case, clears results,
	 * starts the LE scan on a background thread and posts the 3000 ms timeout; the dialog stays up
	 * until a phase change or pairWatch dismisses it.
	 */
	private void startSearch(){
		
		viewController.showDialog(false);
		
		// remove existing bonds with the watch before scanning
		final BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		Set<BluetoothDevice> bondDevices=bluetoothAdapter.getBondedDevices();

		if(bondDevices!=null){
			for(BluetoothDevice	_bd:bondDevices){
				if(_bd.getName()!=null){
					if(_bd.getName().equalsIgnoreCase("MelriDor_790")){
						this.removeBond(_bd);
					}
				}
			}			
		}
		
		foundDevices.clear();
	    // Removing an earlier timeout keeps at most one pending, so a new round is not cut short
	    // by the previous one's timer.
	    uiHandler.removeCallbacks(scanTimeoutTask);
	   
	   new Thread( new Runnable(){
		   public void	run(){
			   bluetoothAdapter.startLeScan(leScanCallback);
		   }
	   }).start();

	   uiHandler.postDelayed(scanTimeoutTask,this.scanTimeout);		
	   
	}

	public void	onNeedHelpClicked(View	target){
		this.startActivity(new Intent(this, DirectionActivity.class));
	}

	public void	onBackClicked(View	target){
		closeScreen();
	}

	private void closeScreen(){
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			onBackClicked(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//Search Result
	BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        // This callback has no scanning flag: every advertisement during the scan is considered,
        // and only devices whose string form matches one already found are skipped.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                byte[] scanRecord) {
            
            for(RunUtils.DeviceScanResult r:foundDevices){
            	if(r.device.toString().compareTo(device.toString())==0){
            		return;	
            	}
            }
            
            boolean	passFilter=false;
            String model = "";
            // Finds a 0xd0 byte with fixed values at offsets 6 to 11 and takes the four bytes
            // after it as model.
            for(int i=0;i<scanRecord.length;i++){
                if(i+11<scanRecord.length &&
                        scanRecord[i]==(byte)0xd0 &&
                        scanRecord[i+6]==(byte) 0x37 &&
                        scanRecord[i+7]==(byte) 0x39 &&
                        scanRecord[i+8]==(byte) 0x30 &&
                        scanRecord[i+9]==(byte) 0x2d &&
                        scanRecord[i+10]==(byte) 0x31 &&
                        scanRecord[i+11]==(byte) 0x31){
                	
                	byte[]	modelBytes=new byte[4];
            		System.arraycopy(scanRecord, i+1, modelBytes, 0, 4);
            		model=new String(modelBytes);

                	break;
                }
            }
            // Appends at most one digit: the loop stops at the first 0x49 byte whose offset 12 is
            // in range, whether or not that byte is a digit character.
            for(int i=0;i<scanRecord.length;i++){
                if(i+12<scanRecord.length &&
                        scanRecord[i]==(byte) 0x49){ //I  char:49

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

                	break;
                }
            }
            
			int majorNumber=device.getType() ;

			// The model must equal 790-1001 or D180 exactly, case included.
			if(model.equals("790-1001") || model.equals("D180")){
            	passFilter=true;
			}

			if(passFilter){
            	RunUtils.DeviceScanResult	newDevice=new RunUtils.DeviceScanResult();

            	newDevice.device=device;
            	newDevice.rssi=rssi;
            	newDevice.scanRecord=scanRecord;
            	newDevice.majorNumber=majorNumber;
 			   foundDevices.add(newDevice);

 			   // Each match overwrites deviceAddress, so the last device found is the one bonded
 			   // at the timeout.
 			   deviceAddress=device.getAddress();
            }
        }
    };
	  
    /**
     * At the timeout, a found device with a valid address is bonded by reflection and a connect
     * broadcast is sent, after which results arrive through resultReceiver; with no match the
     * error phase is shown.
     */
    final Runnable	scanTimeoutTask=new Runnable(){
		public void	run(){
			bluetoothAdapter.stopLeScan(leScanCallback);

			if(foundDevices.size()>0 && BluetoothAdapter.checkBluetoothAddress(deviceAddress)){
				final BluetoothDevice	dvc=bluetoothAdapter.getRemoteDevice(deviceAddress);

				try{
					Method m = dvc.getClass().getMethod("createBond", (Class[]) null); 
					m.invoke(dvc, (Object[]) null);
				} catch (Exception e) { e.printStackTrace(); } 

				String	strToAuth=deviceAddress;
				byte[] authBytes=new byte[6];

				// Six characters from index 0 of the address text; for AA:BB:CC:DD:EE:FF that
				// gives AA:BB:, whereas bondListener takes them from index 1.
				System.arraycopy(strToAuth.getBytes(), 0, authBytes, 0, 6);
						
		    	Intent connectIntent = new Intent(NotificationListenerForRUN.ACTION_CONNECT_790_DEVICE);
		    	connectIntent.putExtra("connectinfo", dvc);
		    	connectIntent.putExtra("bytesToAuth", authBytes);
		        
		    	sendBroadcast(connectIntent);
			}
			else{
				phase=SearchPhase.error;
	    		updateViewForPhase();	
			}
		}
	};
	
	/**
	 * Receives the result of the cloud sync started by pairWatch; onFailure is routed to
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
				
				// Six characters of the address text from index 1; for AA:BB:CC:DD:EE:FF that
				// gives A:BB:C.
				System.arraycopy(strToAuth.getBytes(), 1,authBytes,0,6);
				
				BluetoothAdapter	adapter=((BluetoothManager) getSystemService(
						Context.BLUETOOTH_SERVICE)).getAdapter();
				BluetoothDevice	connectDevice=	adapter.getRemoteDevice(strToAuth);
	        	
				// After 1500 ms the watch's connection state is recorded as disconnected and the
				// GoWatch790 cloud sync data is cleared.
				RunUtils.delayFunction(new Runnable(){
		        	public void run() {
		    			RunUtils.updateBTConnectState(watchInfo,Searh790DeviceActivity.this, BluetoothGatt.STATE_DISCONNECTED);
		    			
		    			RunUtils.clearCloudSyncData(Searh790DeviceActivity.this, "GoWatch790");
		        	}
		    	},1500);										
      
		    	// Uses ACTION_CONNECT_DEVICE, unlike the ACTION_CONNECT_790_DEVICE broadcast sent
		    	// at the scan timeout.
		    	Intent connectIntent = new Intent(NotificationListenerForRUN.ACTION_CONNECT_DEVICE);
		    	connectIntent.putExtra("connectinfo", connectDevice);
		    	connectIntent.putExtra("bytesToAuth", authBytes);
		        

				Searh790DeviceActivity.this.sendBroadcast(connectIntent);
			}
			else{
				// if login error , restart
				RunUtils.startCloudSync(Searh790DeviceActivity.this, this);
			}
		}
	};

	/**
	 * resultReceiver sends message 0 700 ms after both strings are known, replacing any earlier
	 * pending one.
	 */
	Handler pairHandler = new Handler(){
		  @Override
		  public void handleMessage(Message msg){
			  super.handleMessage(msg);

			  // serial number and firmware version have been read
			  if(msg.what==0){
				  pairWatch();
			  }
		  }
	  };
}
