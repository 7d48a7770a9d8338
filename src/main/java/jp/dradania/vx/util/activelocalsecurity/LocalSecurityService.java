/*
 * Keeps a device lock screen in step with an external authentication service. onCreate binds that
 * service through serviceConn, registers one receiver for screen-off, rebind and CAS_ALS_VERIFY
 * broadcasts, and locks at once on the first start after boot when the settings ask for it. lock
 * shows LocalSecurityLockScreen and starts NFCReceiveActivity, which send CAS_ALS_VERIFY messages
 * back. verify routes those messages to login, the lock screen or the NFC activity. login asks the
 * bound AuthenticateLibrary and, on success, takes the lock down and updates the application's
 * lock, NFC and first-boot flags; settings are read afresh from ConfigData on each event, so
 * changes apply without restarting the service.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;
import android.util.Log;

import jp.dradania.ht.activeauthenticate.IAuthenticateService;
import jp.dradania.ht.authenticatelibrary.AuthenticateLibrary;

/**
 * Puts the lock screen up after boot and when the screen turns off, and takes it down when the
 * authentication service accepts a password or a card.
 */
public class LocalSecurityService extends Service {
	public static final String TAG = "ActiveLSService";

	/**
	 * Null until onServiceConnected runs, and again after a disconnect or a rebind; login returns
	 * early while it is null, so a password or card sent in that window is dropped.
	 */
	private AuthenticateLibrary m_vxauth = null;
	/**
	 * Failed logins since the last success; it outlives single lock screens because showLockScreen
	 * passes it in each time, and only a successful login resets it.
	 */
	private int m_nLoginFailure = 0;

	private ServiceConnection serviceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onServiceConnected.");
			// A new library is built for every connection, so after a rebind it wraps the new
			// binder rather than the old one.
			m_vxauth = new AuthenticateLibrary();
			m_vxauth.setServiceInterface(IAuthenticateService.Stub.asInterface(service));
		}

		public void onServiceDisconnected(ComponentName className) {
			m_vxauth = null;
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "receive " + action);
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				ConfigData configdata = loadConfig();
				// The resume setting is read on every screen-off, so turning it on in the settings
				// takes effect at the next screen-off.
				if (configdata.isUnlockAfterResume()) lock(configdata);
			} else if (action.equals(Const.INTENT_ACTION_CASIO_REBIND_REQUEST_AAS)) {
				// The old connection is dropped first; until the new onServiceConnected arrives,
				// m_vxauth stays null and logins are ignored.
				unbindService(serviceConn);
				m_vxauth = null;
				bindAuthenticateService();
			} else if (((ActiveLocalSecurity) getApplication()).isLockScreenVisible()) {
				verify(intent);
			}
		}
	};

	/**
	 * CAS_ALS_VERIFY from the lock screen and NFCReceiveActivity, taken while locked.
	 */
	private void verify(Intent intent) {
		String message = intent.getStringExtra("message");
		Log.d(TAG, "verify " + message);
		if ("NFCREADY".equals(message)) {
			// The activity listens now: the lock screen tells it the NFC mode again.
			showLockScreen(loadConfig());
		} else if ("PASSWORD".equals(message) && intent.hasExtra("value")) {
			login(intent.getStringExtra("value"));
		} else if ("ROTATION".equals(message) && intent.hasExtra("value")) {
			LocalSecurityLockScreen.getInstance().RotationChange(intent.getIntExtra("value", 0));
		} else if ("NFC_ONSTOP".equals(message)) {
			startNFCReceiveActivity();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		bindAuthenticateService();
		IntentFilter filter = new IntentFilter("CAS_ALS_VERIFY");
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Const.INTENT_ACTION_CASIO_REBIND_REQUEST_AAS);
		// Only senders holding Const.PERMISSION_LOCAL_SECURITY get their broadcasts delivered to
		// this receiver.
		registerReceiver(mReceiver, filter, Const.PERMISSION_LOCAL_SECURITY, null);

		ActiveLocalSecurity application = (ActiveLocalSecurity) getApplication();
		application.initLockScreenDrawable();
		// The first-login flag is cleared only by a successful login, so a service re-created
		// before the first unlock after boot locks again.
		if (application.isFirstLoginAfterBoot()) {
			ConfigData configdata = loadConfig();
			if (configdata.isUnlockAfterBoot()) lock(configdata);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it works only as a started service.
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		unbindService(serviceConn);
		super.onDestroy();
	}

	private void bindAuthenticateService() {
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(new ComponentName(
				"jp.dradania.ht.activeauthenticate",
				"jp.dradania.ht.activeauthenticate.AuthenticateService"));
		// BIND_AUTO_CREATE starts the authentication service if needed; the connection arrives
		// later through serviceConn, so a lock may be shown before m_vxauth exists.
		bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
	}

	private ConfigData loadConfig() {
		ConfigData configdata = new ConfigData(this);
		configdata.LoadConfig();
		return configdata;
	}

	/**
	 * Mode 3 (none) puts nothing up.
	 */
	private void lock(ConfigData configdata) {
		if (configdata.GetAuthenticateMode() == 3) return;
		showLockScreen(configdata);
		startNFCReceiveActivity();
	}

	private void showLockScreen(ConfigData configdata) {
		// Handing over the running failure count keeps the tries left correct when the screen is
		// shown again after a screen-off or an NFCREADY message.
		LocalSecurityLockScreen.getInstance().lock(this, m_nLoginFailure, configdata.GetNumLoginFailure());
		((ActiveLocalSecurity) getApplication()).setLockScreenStatus(true);
	}

	private void startNFCReceiveActivity() {
		Intent intent = new Intent(this, NFCReceiveActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * While NFC reading runs the value is a card id, else a typed password.
	 */
	private void login(String value) {
		if (m_vxauth == null) return;
		ActiveLocalSecurity application = (ActiveLocalSecurity) getApplication();
		boolean success = application.getNfcActivityStatus().equals("start")
				? m_vxauth.loginWithNFC(value) : m_vxauth.loginWithPassword(value);
		ConfigData configdata = loadConfig();
		if (success) {
			Log.i(TAG, "unlock");
			LocalSecurityLockScreen.getInstance().unlock();
			application.setLockScreenStatus(false);
			// The "close" status together with the CLOSE_RECEIVER broadcast ends the NFC reading
			// activity that lock started.
			application.setNfcActivityStatus("close");
			Intent intent = new Intent("CAS_ALS_NFCMODESET");
			intent.putExtra("message", "CLOSE_RECEIVER");
			sendBroadcast(intent);
			m_nLoginFailure = 0;
			application.setFirstLoginAfterBoot(false);
			if (configdata.IsLoginSoundEnable()) {
				// A 200 ms acknowledgement tone at full volume on the system stream.
				new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_ACK, 200);
			}
			return;
		}
		m_nLoginFailure++;
		Log.i(TAG, "login failure " + m_nLoginFailure);
		LocalSecurityLockScreen.getInstance().SetCount(m_nLoginFailure, configdata.GetNumLoginFailure());
		// A limit of 0 turns this off. With a limit of 2 the second wrong try gives 2 >= 2 and
		// starts the deletion app, and so does every later failure, since the count keeps growing
		// until a success.
		if (configdata.GetNumLoginFailure() > 0 && m_nLoginFailure >= configdata.GetNumLoginFailure()) {
			// Null when the data-deletion app is not installed.
			Intent deleteData = getPackageManager().getLaunchIntentForPackage(Const.ACTIVEDELETEDATA_PACKAGE);
			if (deleteData != null) {
				deleteData.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(deleteData);
			}
		}
	}
}
