/*
 * Runs a full-screen activity that reads NFC tag IDs through foreground dispatch and broadcasts
 * each new ID as a PASSWORD message on the CAS_ALS_VERIFY action. onResume registers the mode
 * receiver and calls StartNFC when the application's NFC status is "start". onPause unregisters
 * that receiver and calls StopNFC, so dispatch is only active while the activity is in the
 * foreground. StartNFC, StopNFC and the NFCHandler retry and alive-check messages share mAdapter,
 * m_bForegroundDispatch and iBinderNFC: a failed start schedules a retry, and a dead NFC service
 * binder triggers a stop and then a retry. Tag IDs accumulate in readNFCData, so a repeated tag is
 * ignored until the list is cleared.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.common.primitives.UnsignedBytes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NFCReceiveActivity extends Activity {
    private final static String TAG = "ActiveNFCActivity";
	//***********************************************************************************************//
	//For NFC
	public final static int MSG_RETRY_NFC = 0;
	/**
	 * MSG_RETRY_NFC re-runs StartNFC if the master status still allows it; MSG_NFC_ALIVE_CHECK
	 * probes the NFC service binder. Both intervals are in milliseconds (3000 = 3 s) and are
	 * passed to sendMessageDelayed.
	 */
	public final static int MSG_NFC_ALIVE_CHECK = 1;
	public final static int INTERVAL_RETRY_NFC = 3000;
	public final static int INTERVAL_NFC_ALIVE_CHECK = 3000;
	private SensorManager m_SensorManager = null;
	//***********************************************************************************************//
	

	//***********************************************************************************************//
	//For NFC
	public IBinder iBinderNFC = null;
	/**
	 * Static, so every instance shares the PendingIntent built in StartNFC; it reopens this
	 * activity with SINGLE_TOP, so tag intents arrive in onNewIntent.
	 */
	private static PendingIntent mPendingIntent;
	/**
	 * True only after enableForegroundDispatch returned and the adapter's service object was
	 * unchanged. StartNFC skips re-enabling while it is set; StopNFC and failed starts reset it.
	 */
	public boolean m_bForegroundDispatch = false;
	//***********************************************************************************************//

	private Context m_context = null;

	private NfcAdapter mAdapter = null;
	/**
	 * Whether NFC reading is wanted; set by getNfcMasterStatus and by the START_NFC, STOP_NFC and
	 * CLOSE_RECEIVER broadcasts.
	 */
	private boolean m_bRequestEnableNFC = false;
	/**
	 * Static, so it outlives instances; onCreate sets it false, and the instance-state bundle
	 * saves and restores it.
	 */
	private static boolean m_bFirstBoot = true;
	/**
	 * Last display rotation reported; static and starting at 0, so the first sensor event with a
	 * different rotation triggers a broadcast.
	 */
	private static int m_nNowRotation;
	public NFCHandler nfcHandler = null;	
	/**
	 * Hex IDs already broadcast during this activity's life; cleared by CLOSE_RECEIVER, a "close"
	 * status or the reset-data action.
	 */
	private ArrayList<String> readNFCData;
	/**
	 * Lazily creates the handler. StopNFC nulls the field through closeNFCHandler, so the next
	 * call creates a fresh handler bound to the calling thread's looper.
	 */
	public NFCHandler getNfcHandler(){
		if(nfcHandler == null){
			Log.d(TAG, "create new NFCHandler");
			nfcHandler = new NFCHandler();
		}
		return nfcHandler;
	}
	
	/**
	 * Drops pending retry and alive-check messages before releasing the handler, so a queued
	 * message cannot restart a stopped session.
	 */
	public void closeNFCHandler(){
		Log.d(TAG, "close NFCHandler");
		if(nfcHandler != null) {
			nfcHandler.removeMessages(MSG_RETRY_NFC);
			nfcHandler.removeMessages(MSG_NFC_ALIVE_CHECK);
		}
		nfcHandler = null;
	}
		
	/**
	 * A status of "start" returns true and enables requests; any other value returns false. A
	 * "close" status also clears the read IDs, stops NFC and finishes the activity, and still
	 * returns false.
	 */
	private boolean getNfcMasterStatus(){
		boolean bStart = false;
		ActiveLocalSecurity localData =(ActiveLocalSecurity)getApplicationContext();
		if(localData.getNfcActivityStatus().equals("start")){
			bStart = true;
		}else{
			bStart = false;
		}
		Log.d(TAG, "NFC master status = " + bStart);
		m_bRequestEnableNFC = bStart;

		if(localData.getNfcActivityStatus().equals("close")){
			readNFCData.clear();
			m_bRequestEnableNFC = false;
			StopNFC();
			finish();
		}
		return bStart;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        m_context = getApplicationContext();
        
        m_bRequestEnableNFC = false;

        m_bForegroundDispatch = false;
        
        nfcHandler = getNfcHandler();
        
        readNFCData = new ArrayList<String>();
        
        setContentView(R.layout.basescreen);

        IntentFilter filter = null;
        
		// IMMERSIVE_STICKY keeps the status and navigation bars hidden again after a transient
		// swipe reveals them.
		View v = getWindow().getDecorView();
		v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		
		
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SHUTDOWN);
		filter.addAction(Const.INTENT_ACTION_HOTSWAP);
		// Registered here and unregistered in onDestroy, so screen-off, shutdown and hot-swap
		// actions are received for the whole activity life, unlike mReceiver, which is tied to
		// resume and pause.
		this.registerReceiver(mScreenOffListener, filter);        

		if(m_SensorManager == null){
			Log.d(TAG, "Create a sensor manager");
			m_SensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		}
		// Only the first accelerometer is used, and only to get periodic callbacks in which the
		// display rotation is polled; with no accelerometer, rotation changes are never broadcast.
		List<Sensor> sensors = 	m_SensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER );
		if (sensors.size()!=0){
			m_SensorManager.registerListener(mSensorEventListener, 
					sensors.get(0),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		//screen already lock.
        Log.d(TAG, "request lock screen");
        // Announces readiness with NFCREADY; no package is set, unlike the PASSWORD broadcast in
        // onNewIntent.
        Intent _verify = new Intent();
        _verify.putExtra("message", "NFCREADY");
        _verify.setAction("CAS_ALS_VERIFY");
        sendBroadcast(_verify);
        m_bFirstBoot = false;
        Log.d(TAG, "onCreate-");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // Removes queued handler messages so no retry or alive check runs after destruction.
        closeNFCHandler();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught and only logged.
        try {
            unregisterReceiver(mScreenOffListener);
        } catch (Exception e) {
        	Log.d(TAG, "screen listener has already unregistered");
        }
        if(m_SensorManager != null){
        	try {
        		m_SensorManager.unregisterListener(mSensorEventListener);
        	}catch(Exception e){
        		Log.d(TAG, "sensor listener has already unregistered");
        	}
        }
        Log.d(TAG, "onDestroy-");
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        Log.d(TAG, "onStart-");
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        
        // Unregisters first, so each resume starts from no registration; the exception for a
        // missing registration is only logged.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        	Log.d(TAG, "NFC mode receiver has already unregistered");
		}
        IntentFilter filter = null;
		filter = new IntentFilter();
		filter.addAction("CAS_ALS_NFCMODESET");
		// Only this app may start, stop or close NFC reading; the reset comes from other apps.
		this.registerReceiver(mReceiver, filter, Const.PERMISSION_LOCAL_SECURITY, null);
		filter = new IntentFilter();
		filter.addAction(Const.INTENT_ACTION_CASIO_RESET_NFC_DATA);
		this.registerReceiver(mReceiver, filter);
		
		// ここでNFCの処理を開始
		if(getNfcMasterStatus()){
			// getNfcMasterStatus may already have finished the activity on a "close" status; it
			// then returns false and StartNFC is skipped.
			Log.d(TAG, "resume StartNFC");
			StartNFC();
		}
		Log.d(TAG, "onResume-");

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // A failure to unregister is ignored silently here.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
		// ここでNFCの処理を停止
		StopNFC();

        // When the pause is not a finish and the screen is on and unlocked, the activity was
        // covered while in use, so NFC_ONSTOP is broadcast. A pause caused by screen-off, locking
        // or finishing sends nothing.
        PowerManager pwrMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        KeyguardManager kgMgr = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

        String status = "status "
                + "F=" + isFinishing()
                + " S=" + pwrMgr.isScreenOn()
                + " K=" + kgMgr.isKeyguardLocked();
        Log.i(TAG, status);
        Log.i(TAG, "(status"
                + " P=" + pwrMgr.isInteractive()
                + ")");
        
        //Paused while not finishing, screen on and unlocked
        if(!isFinishing() && pwrMgr.isScreenOn() 					//Also screen on
           && !kgMgr.isKeyguardLocked()){							//Also screen unlock
        	//push "NFC_ONSTOP" message to the service.
        	Log.d(TAG, "Request ALSS to restart activity");
        	Intent i = new Intent();
        	i.putExtra("message", "NFC_ONSTOP");
        	i.putExtra("value", 0);
        	i.setAction("CAS_ALS_VERIFY");
        	m_context.sendBroadcast(i);  		
        }
        Log.d(TAG, "onPause-");
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        Log.d(TAG, "onStop-");
    }
    
    /**
     * The "message" extra selects START_NFC, STOP_NFC or CLOSE_RECEIVER. The reset-data action is
     * checked independently, so one intent could both carry a message and clear the list.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String msg ="";
            Bundle bundle = intent.getExtras();
            String action = intent.getAction();
            Log.d(TAG, "onReceive");
            if (bundle != null){
                msg = bundle.getString("message");
                Log.d(TAG, "onReceive : " + msg);
                if(msg.equals("START_NFC")) {
                    Log.d(TAG, "receive start request");

                    // ここでNFCの処理を開始
                    m_bRequestEnableNFC = true;
                	
                    StartNFC();

                } else if(msg.equals("STOP_NFC")) {
                    Log.d(TAG, "receive stop request");

                    // ここでNFCの処理を停止
                    m_bRequestEnableNFC = false;
                	
                    StopNFC();

                } else if(msg.equals("CLOSE_RECEIVER")) {
                	
                    // Matches the "close" handling in getNfcMasterStatus: forget read IDs, stop
                    // dispatch, then finish.
                    readNFCData.clear();

                	m_bRequestEnableNFC = false;
                	
                    StopNFC();
                    finish();
                }
            }
            if (action != null) {
	            if (action.equalsIgnoreCase(Const.INTENT_ACTION_CASIO_RESET_NFC_DATA)) {
	            	Log.d(TAG, "NFC misread data reset.");
	                readNFCData.clear();
	            }
            }
        }
    };

	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		super.onNewIntent(intent);
		
		// Reached because the dispatch PendingIntent reopens this SINGLE_TOP activity. Only tech
		// and NDEF discoveries are processed; other intents just fall through.
		if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())){

			// EXTRA_ID holds the tag identifier bytes, hex-encoded below; for example {0x04, 0xA1}
			// becomes "04a1".
			byte[] bByte = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

			String szRead = data2hex(bByte);
			boolean bFound = false;
			// 前回の読み取りデータと比較する
			if(readNFCData.size() > 0) {
				// Linear search of earlier IDs; a repeated tag is dropped, so one card triggers a
				// single PASSWORD broadcast until the list is cleared.
				for(int index=0;index<readNFCData.size();index++){
					if(readNFCData.get(index).equals(szRead)){
						bFound = true;
						break;
					}
				}
				if(bFound) {
					Log.d("ActicveLocal NFC", "ignore card");
				    return;
				}
			}
			// The ID is recorded before sending, so a second tap of the same card is ignored even
			// before verification answers.
			readNFCData.add(szRead);
			Intent verifyIntent = new Intent();
			
			verifyIntent.putExtra("message", "PASSWORD");
			verifyIntent.putExtra("value", szRead);
			verifyIntent.setAction("CAS_ALS_VERIFY");
			// setPackage limits delivery of the tag ID to receivers in this app.
			verifyIntent.setPackage(getPackageName());
			m_context.sendBroadcast(verifyIntent);		
		}
		Log.d(TAG, "onNewIntent-");
		
	}
	/**
	 * Each byte is taken as unsigned (0..255), so negative bytes do not sign-extend, then padded
	 * to two lowercase hex digits: 0x0F gives "0f" and (byte)0xFF gives "ff". data must be
	 * non-null; an empty array gives "".
	 */
	private String data2hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        String s;
        for (int i = 0; i < data.length; i++) {
            s = Integer.toHexString(UnsignedBytes.toInt(data[i]));
            if (s.length() == 1) sb.append("0"); //１桁の場合先頭に０を追加
            sb.append(s);
       }
        return sb.toString();
    }

	public boolean hasNFC() {
		boolean bNFC = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);

		if(!bNFC) {
			Log.d(TAG, "This device does not have NFC.");
		}
		return bNFC;
	}

	// NFC処理開始
	private boolean StartNFC(){
		// Returns true on success, and also when the device lacks NFC. After a stop it obtains the
		// adapter, caches the service binder and starts the alive check. If dispatch is not yet
		// on, it builds filters from the saved config and enables foreground dispatch. Any failure
		// nulls the adapter, clears the dispatch flag and queues MSG_RETRY_NFC after 3000 ms.
		boolean bRet = true;
		Log.d(TAG, "StartNFC");

        if(!hasNFC()) return true;

        if (mAdapter == null) {
    		mAdapter = NfcAdapter.getDefaultAdapter(this);

    		mAdapter.isEnabled();
			bRet = true;
    		m_bForegroundDispatch = false;
    		
			try{
				// Kept so MSG_NFC_ALIVE_CHECK can notice the NFC service dying; a null binder
				// makes the first check stop and retry.
				iBinderNFC = getNfcBinder();
				if( iBinderNFC == null){
					Log.d(TAG, "NFC service IBinder failed");
				}else{
					Log.d(TAG, "ping to NFC Service = "+iBinderNFC.pingBinder());
				}
			}catch( Exception e ){
				e.printStackTrace();
			}

			// NFC監視処理開始
			getNfcHandler().removeMessages(MSG_NFC_ALIVE_CHECK);
			// The first check runs immediately; each healthy check schedules the next.
			Message msg = new Message();
			msg.what = MSG_NFC_ALIVE_CHECK;
			getNfcHandler().sendMessage(msg);
        } else {
            Log.d(TAG, "NFC adapter already initialized.");
        }

        if(mAdapter != null && !m_bForegroundDispatch) {
        	Log.d(TAG, "request enableForegroundDispatch");
			Intent i = new Intent(this, getClass());
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mPendingIntent = PendingIntent.getActivity(this, 0, i, 0);

			// Matches any NDEF MIME type; tag technologies are filtered separately through
			// techListsArray.
			IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			try {
				tech.addDataType("*/*");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new RuntimeException("fail", e);
			}
			IntentFilter[] intentFilter = {tech};

			// Each entry is a one-element array, so a tag matches if it supports any single
			// enabled technology.
			List<String[]> list = new ArrayList<String[]>();

			// The config is reloaded on every enable, so changed settings apply at the next
			// StartNFC.
			ConfigData cnf = new ConfigData(this);
			cnf.LoadConfig();

	        if(cnf.IsNfcAEnable()){
	            list.add(new String[] {NfcA.class.getName()});
	        }

	        if(cnf.IsNfcBEnable()){
	            list.add(new String[] {NfcB.class.getName()});
	        }

	        if(cnf.IsFelicaEnable()){
	            list.add(new String[] {NfcF.class.getName()});
	        }

	        if(cnf.IsNfcVEnable()){
	            list.add(new String[] {NfcV.class.getName()});
	        }

	        if (cnf.IsIsoDepEnable()) {
	            list.add(new String[] { IsoDep.class.getName() });
	        }

	        if(cnf.IsNdefEnable()){
	            list.add(new String[] {Ndef.class.getName()});
	        }

	        if(cnf.IsNdefFormatableEnable()){
	            list.add(new String[] {NdefFormatable.class.getName()});
	        }
			
	        if(cnf.IsMifareStandardEnable()){
	            list.add(new String[] {MifareClassic.class.getName()});
	        }

	        if(cnf.IsMifareUltralightEnable()){
	            list.add(new String[] {MifareUltralight.class.getName()});
	        }

	        String[][] techListsArray =
	          new String[list.size()][1];
	        techListsArray = list.toArray(techListsArray);

			/**
			 * First, remember the original instance of INfcAdapter.
			 * Then, do the transaction "enableForegroundDispatch".
			 * Finally, get the instance of INfcAdapter again and compare it with the original one.
			 * If they differ, the request is treated as failed.
			 * */
			Object nfcAdapterOriginalsSvc = getsService(mAdapter);
			
			try{
				// An exception only marks failure; the service comparison below still runs.
				mAdapter.enableForegroundDispatch(this, mPendingIntent, intentFilter, techListsArray);
			}catch( Exception e ){
				bRet = false;
				Log.e(TAG, "enableForegroundDispatch error");
			}
			finally
		     {
				Log.d(TAG, "enableForegroundDispatch post processing");
		     }
			
			Object nfcAdapterAfterSvc = getsService(mAdapter);
			// A missing NFC service counts as failure even if the enable call returned normally.
			if(getNfcBinder() == null){
	         	Log.e(TAG, "could not retrieve NFC service during service recovery");
	         	bRet = false;
			}else{
				Log.d(TAG , "NFC service IBinder success");	
				// Compares references: a different service object means the adapter replaced its
				// service during the call, so dispatch is treated as not enabled.
				if(nfcAdapterOriginalsSvc == nfcAdapterAfterSvc){
					Log.d(TAG, "enableForegroundDispatch success");
					// Success cancels any pending retry.
					getNfcHandler().removeMessages(MSG_RETRY_NFC);
					m_bForegroundDispatch = true;	
				}else{
					Log.e(TAG, "enableForegroundDispatch failed");
					bRet = false;
				}
			}
        } else {
        	if(m_bForegroundDispatch) {
        		Log.d(TAG, "already enableForegroundDispatch.");
        	}
		}
		// Also reached when no adapter was obtained; the retry is posted with a 3000 ms delay.
		if(mAdapter == null || bRet == false) {
			bRet = false;
			Log.d(TAG, "retry request because NFC Adapter failed");
			mAdapter = null;
    		m_bForegroundDispatch = false;
			// 失敗したのでワーカを起動する
			Message _msg = new Message();
			_msg.what = MSG_RETRY_NFC;
			getNfcHandler().sendMessageDelayed(_msg, INTERVAL_RETRY_NFC);
		}
		if(bRet == false) {
			Log.d(TAG, "StartNFC failed -> retry");
		}
		Log.d(TAG, "StartNFC-");
		return bRet;
	}
	
	/**
	 * Created from onCreate or StartNFC on the main thread, so its messages run StartNFC and
	 * StopNFC on the main looper.
	 */
	public class NFCHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_RETRY_NFC:
					// 再開可能かマスター状態を確認する
					if(getNfcMasterStatus() == true){
						// Retries only while the status is "start"; otherwise the retry chain
						// ends, and a "close" status finishes the activity.
						Log.d(TAG, "retry StartNFC");
						StartNFC();
					}
					break;
				case MSG_NFC_ALIVE_CHECK:
					// Each binder probe counts as false if it throws.
					if(iBinderNFC != null){
						boolean isBinderAlive;
						boolean pingBinder;
						try {
							isBinderAlive = iBinderNFC.isBinderAlive();
						}catch(Exception e){
							isBinderAlive=false;
							e.printStackTrace();
						}
						try {	
							pingBinder = iBinderNFC.pingBinder();
						}catch(Exception e){
							pingBinder=false;
							e.printStackTrace();
						}
						
						// With no adapter, NFC was stopped, so the check ends without
						// rescheduling.
						if(mAdapter != null){
							//adapter is exist(Start NFC has been request)
							if(pingBinder && isBinderAlive ){
								Message _msg = new Message();
								_msg.what = MSG_NFC_ALIVE_CHECK;
								sendMessageDelayed(_msg, INTERVAL_NFC_ALIVE_CHECK);
							}else{
								Log.i(TAG, "NFC service dead(" + isBinderAlive + "," + pingBinder + ") -> retry StartNFC");
								// StopNFC removes queued messages and nulls nfcHandler, so the
								// retry is posted after it through a fresh handler from
								// getNfcHandler.
								StopNFC();
								// アダプタにエラーが発生したので再開処理を行う
								Message _msg = new Message();
								_msg.what = MSG_RETRY_NFC;
								getNfcHandler().sendMessageDelayed(_msg, INTERVAL_RETRY_NFC);
							}
						}
					}else{
						Log.d(TAG, "NFC service IBinder = "+null);
						if(mAdapter != null){
							Log.d(TAG, "NFC service dead -> retry StartNFC");
							StopNFC();
							// アダプタにエラーが発生したので再開処理を行う
							Message _msg = new Message();
							_msg.what = MSG_RETRY_NFC;
							getNfcHandler().sendMessageDelayed(_msg, INTERVAL_RETRY_NFC);
						}
					}
					
					
					break;
				}		
		}
	}
	/**
	 * Looks up the NFC system service through android.os.ServiceManager by reflection; any failure
	 * is logged and yields null.
	 */
	public IBinder getNfcBinder() {
		IBinder binder = null;
		// NFC_SERVICEのIBinderを取得する
		try {
		    Class<?> ServiceManager = Class.forName("android.os.ServiceManager");
		    Method getService = ServiceManager.getMethod("getService", String.class);
		    binder = (IBinder) getService.invoke(null, Context.NFC_SERVICE);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "couldn't get NFC service IBinder");
		}
		return binder;
	}
	/**
	 * Reads the static sService field declared on the adapter's class (hence get(null)); returns
	 * null if it is missing or inaccessible. StartNFC and StopNFC compare its value before and
	 * after a dispatch call.
	 */
	public Object getsService(NfcAdapter adapter)
    {
		Object adapterSvc = null;
        Field field;
        try
        {
            field = adapter.getClass().getDeclaredField("sService");
            field.setAccessible(true);
            adapterSvc = field.get(null);
        }
	    catch ( Exception e ){
			e.printStackTrace();
			Log.e(TAG, "couldn't get INfcAdapter");
		}
		return adapterSvc;
    }
	/**
	 * Cancels handler messages and drops the binder first, so no alive check or retry acts on a
	 * stopped session. The adapter and dispatch flag are reset even if disabling throws.
	 */
	private void StopNFC(){
		Log.d(TAG, "StopNFC");
		closeNFCHandler();
		iBinderNFC = null;
		
		if(mAdapter != null){
			try {
				Object nfcAdapterOriginalsSvc = getsService(mAdapter);
				mAdapter.disableForegroundDispatch(this);
				Object nfcAdapterAfterSvc = getsService(mAdapter);
				if(getNfcBinder() == null){
		         	Log.e(TAG, "could not retrieve NFC service during service recovery");
				}else{
					Log.d(TAG , "NFC service IBinder success");	
						// The comparison is only logged here; the stop proceeds either way.
						if(nfcAdapterOriginalsSvc == nfcAdapterAfterSvc){
							Log.d(TAG, "disableForegroundDispatch success");
						}else{
							Log.e(TAG, "disableForegroundDispatch failed");
						}
					}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.d(TAG, "disableForegroundDispatch error");
			}
			mAdapter = null;	
    		m_bForegroundDispatch = false;
		}else{
			Log.d(TAG, "already stop NFC");
		}
		Log.d(TAG, "StopNFC-");
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate, so the saved value overwrites the false that onCreate set.
        m_bFirstBoot = savedInstanceState.getBoolean("firstboot");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("firstboot", m_bFirstBoot);

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }    


	/**
	 * The display rotation is read on each sensor event; only a change is broadcast as ROTATION,
	 * carrying the rotation constant (0 to 3).
	 */
	SensorEventListener mSensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {			
		}
		public void onSensorChanged(SensorEvent event) {
			int nowRotation = ((WindowManager)getSystemService( WINDOW_SERVICE )).getDefaultDisplay().getRotation();
			if(m_nNowRotation != nowRotation){
				m_nNowRotation = nowRotation;
				Log.d(TAG, "Notify service of rotational change = "+Integer.toString(m_nNowRotation));

				Intent i = new Intent();
				i.putExtra("message", "ROTATION");
				i.putExtra("value", m_nNowRotation);	
				i.setAction("CAS_ALS_VERIFY");
				m_context.sendBroadcast(i);  		
			}
		}
	};

	
	/**
	 * Only shutdown finishes the activity; screen-off and hot-swap are just logged.
	 */
	private BroadcastReceiver mScreenOffListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action == null){
				//do nothing
			}else{
				Log.d(TAG, "receive " + action);
				if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					// Returns early only when the flags equal 1<<4 exactly; that bit combined with
					// others falls through.
					if (intent.getFlags() == (1<<4)) {
						Log.d(TAG, "receive PM intent(ACTION_SCREEN_OFF)");
						return;
					}
					Log.d(TAG, "start screen off");
				}
				if (action.equals(Intent.ACTION_SHUTDOWN)) {
					Log.d(TAG, "start shutdown");
					
					NFCReceiveActivity.this.finish();
				}
				if (action.equals(Const.INTENT_ACTION_HOTSWAP)) {
					Log.d(TAG, "start hot swap");
				}
			}
		}		
	};
}
