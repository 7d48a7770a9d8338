/*
 * Provides a settings screen for the local login lock. It reads stored settings through ConfigData
 * into several controls: a radio group of authentication modes, NFC technology switches, a
 * login-failure count and two unlock checkboxes. It also binds to an external authenticate
 * service. When the service connects, onServiceConnected reloads the config and asks the service
 * which administrators exist. From that it decides which modes can be chosen and whether OK is
 * shown, and DispItemStatus then enables the controls that suit the chosen mode. OK writes the
 * screen to ConfigData and to the service, Cancel asks before discarding edits, turning the screen
 * off closes the activity, and a grid lists installed apps named in logout.xml.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.dradania.ht.activeauthenticate.IAuthenticateService;
import jp.dradania.ht.authenticatelibrary.AuthenticateLibrary;

/**
 * Acts as the click listener for Cancel and OK, and as the checked-change listener that keeps at
 * least one NFC technology switch on.
 */
public class ActiveLocalSecurityActivity extends AppCompatActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	public static final String TAG = "ActiveLSActivity";
	
	/**
	 * Unlock option checkboxes, compared in isModified and saved in SaveConfig; DispItemStatus
	 * disables them only when the none mode is checked.
	 */
	public CheckBox	checkBox_bootunlock;
	public CheckBox	checkBox_resumeunlock;
	
	/**
	 * NFC technology switches. The same views are also looked up by id elsewhere, and
	 * hasNFCTechnology reads them through these fields to stop all of them being turned off.
	 */
	public Switch switch_mifare_st_enable;
	public Switch switch_mifare_ul_enable;
	public Switch switch_felica_enable;
	public Switch switch_nfca_enable;
	public Switch switch_nfcb_enable;
	public Switch switch_nfcv_enable;
	public Switch switch_isodep_enable;
	public Switch switch_ndef_enable;
	public Switch switch_ndefformatable_enable;
	
	/**
	 * Note shown in place of a usable failure-count field when the package named by
	 * Const.ACTIVEDELETEDATA_PACKAGE is not installed.
	 */
	public TextView	textView_non_deletedata;
	
	/**
	 * Stored settings. onServiceConnected replaces this with a freshly loaded instance, and
	 * isModified and SaveConfig work on whichever instance is current.
	 */
	ConfigData configdata = null;
	/**
	 * Binder of the bound service, kept so the death recipient can be unlinked on death or in
	 * onDestroy.
	 */
	private IBinder vxauthBinder = null;
	/**
	 * Wrapper around the service interface. It is null until onServiceConnected and again after
	 * the binder dies, and function_ok does nothing while it is null.
	 */
	private AuthenticateLibrary m_vxauth = null;
	private IAuthenticateService serviceIf = null;

	/**
	 * Application context captured in onCreate so that onServiceConnected can build a ConfigData.
	 */
	Context m_context = null;

	public Button buttonCancel;
	public Button buttonOK;
	
	public GridViewAdapter adapter;
	public GridViewEx gridView;
	TextView textView04;
	/**
	 * Rows for the app grid, one map per app keyed by the Const.KEY_MENU_ constants; initItem
	 * builds them and checkItem prunes them.
	 */
	public List< HashMap< String , String > > list;
	
	/**
	 * Set in onServiceConnected from the service; they decide whether the password-only and
	 * RFID-only radio buttons get enabled.
	 */
	public boolean existNFCAdmin = false;
	public boolean existPasswordAdmin = false;
	
	/**
	 * Styling passed to GridViewAdapter. Nothing in this class assigns these private fields again,
	 * so the adapter receives these initial values.
	 */
	private Typeface menuItemFont = null;
	private float menuItemTextSize = 0.0F;
	private int menuItemTextColor = 0;
	private int menuItemTextStyle = 0;
	private boolean menuItemTextUnderLine = false;
	private boolean menuItemTextStrike = false;
	
	/**
	 * Runs when the service's process dies. It unlinks itself and drops the binder and wrapper,
	 * after which function_ok returns without saving. The null check makes a repeated call do
	 * nothing.
	 */
	IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            if (vxauthBinder == null)
                return;
            Log.e(TAG, "VXAuthenticateService is dead.");

            vxauthBinder.unlinkToDeath(this, 0);
            vxauthBinder = null;
            m_vxauth = null;
        }
    };

    private ServiceConnection serviceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            vxauthBinder = service;
            try {
                // If linking fails, setup still continues, only without death notification.
                vxauthBinder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.d(TAG, "linkToDeath failed.");
            }

            serviceIf = IAuthenticateService.Stub.asInterface(service);
            m_vxauth = new AuthenticateLibrary();
            m_vxauth.setServiceInterface(serviceIf);

            // The config is reloaded here, replacing the one made in onCreate, so the mode check
            // below sees the stored value.
            configdata = new ConfigData(m_context);
            configdata.LoadConfig(); //設定値の取得
            existNFCAdmin =  m_vxauth.existAdministratorUserWithNFC();
            existPasswordAdmin = m_vxauth.existAdministratorUserWithPassword();
            
            Log.d(TAG, "onServiceConnected.");
            
            final RadioGroup radio_group = findViewById(R.id.radioGroup1);
            
			// With no administrator of either kind, OK is hidden and the method returns before any
			// radio button is enabled or DispItemStatus runs.
			if (!m_vxauth.existAdministratorUserWithPassword() && !m_vxauth.existAdministratorUserWithNFC()){
				(findViewById(R.id.btnOK)).setVisibility(View.GONE);
				return;
			}else if (m_vxauth.getCurrentUserEnableSettingFlag() != 0 && configdata.GetAuthenticateMode() != 3){
				if (!m_vxauth.getCurrentUserName().isEmpty()){
					(findViewById(R.id.btnOK)).setVisibility(View.GONE);
					return;
				}
			}
			
            radio_group.setEnabled(true);
            
			// Once past the checks, these three modes are always enabled; the two single-factor
			// modes need an administrator of the matching kind.
			findViewById(R.id.radio_none).setEnabled(true);
			findViewById(R.id.radio_rfid_password).setEnabled(true);
			findViewById(R.id.radio_password_rfid).setEnabled(true);
			if (existPasswordAdmin)
				findViewById(R.id.radio_password_only).setEnabled(true);
			if (existNFCAdmin)
				findViewById(R.id.radio_rfid_only).setEnabled(true);

            // Runs after the enabling above. On a device without NFC, the three modes that use a
            // card therefore end up disabled even when an NFC administrator exists.
            if (!hasNFC()) {
                findViewById(R.id.radio_rfid_password).setEnabled(false);
                findViewById(R.id.radio_password_rfid).setEnabled(false);
                findViewById(R.id.radio_rfid_only).setEnabled(false);
            }
            
            (findViewById(R.id.btnOK)).setVisibility(View.VISIBLE);
            // Sets the control enable states for whichever mode is checked now.
            DispItemStatus();
        }

        // Only the interface reference is cleared here; m_vxauth and the binder are left as they
        // are until binderDied or onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceIf = null;
        }
    };
	
	private boolean hasNFC() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

	/**
	 * Closes the screen whenever the display turns off, so unsaved edits are dropped without the
	 * Cancel prompt.
	 */
	private BroadcastReceiver mScreenOffListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	 	setContentView(R.layout.settingscreen);
	 	
	 	// Builds the title from the app name, two spaces, "ver." and the version name; for a
	 	// version name 1.2 the title ends in "  ver.1.2".
	 	setTitle(String.format("%s  ver.%s", getString(R.string.app_name), Util.getVersionName(this, getPackageName())));

		checkBox_bootunlock = findViewById(R.id.checkBox_bootunlock);
		checkBox_resumeunlock = findViewById(R.id.checkBox_resumeunlock);
		
		switch_mifare_st_enable = findViewById(R.id.switch_mifare_st_enable);
		switch_mifare_ul_enable = findViewById(R.id.switch_mifare_ul_enable);
		switch_felica_enable = findViewById(R.id.switch_felica_enable);
		switch_nfca_enable = findViewById(R.id.switch_nfca_enable);
		switch_nfcb_enable = findViewById(R.id.switch_nfcb_enable);
		switch_nfcv_enable = findViewById(R.id.switch_nfcv_enable);
		switch_isodep_enable = findViewById(R.id.switch_isodep_enable);
		switch_ndef_enable = findViewById(R.id.switch_ndef_enable);
		switch_ndefformatable_enable = findViewById(R.id.switch_ndefformatable_enable);

		m_context = getApplicationContext();
		// Loaded here so the controls can be filled before the service connects;
		// onServiceConnected loads it again.
		configdata = new ConfigData(getApplicationContext());
		configdata.LoadConfig(); //設定値の取得
	    	
		// Binding is asynchronous. onServiceConnected runs later on the main thread, so until then
		// m_vxauth is null and OK does nothing.
		if (m_vxauth == null ) {
			ComponentName serviceName = new ComponentName(
					"jp.dradania.ht.activeauthenticate",
					"jp.dradania.ht.activeauthenticate.AuthenticateService");
			Intent serviceIntent = new Intent();
			serviceIntent.setComponent(serviceName);
			bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
		}
	
		IntentFilter screenOffFilter = new IntentFilter();
		screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// Unregistered in onDestroy.
		registerReceiver(mScreenOffListener, screenOffFilter);

		final RadioGroup radio_group = findViewById(R.id.radioGroup1);
		// Maps stored modes 0 to 4 onto their radio buttons. Any other value leaves no button
		// checked, which the mode checks in isModified, SaveConfig and saveToAuthenticateService
		// each treat as matching no button.
		switch(configdata.m_nDefAuthMode) {
		case 0:
			radio_group.check(R.id.radio_rfid_password);
			break;
		case 1:
			radio_group.check(R.id.radio_password_rfid);
			break;
		case 2:
			radio_group.check(R.id.radio_password_only);
			break;
		case 3:
			radio_group.check(R.id.radio_none);
			break;
		case 4:
			radio_group.check(R.id.radio_rfid_only);
			break;
		
		}
		
		
		buttonCancel = findViewById(R.id.btnCancel);
		buttonOK = findViewById(R.id.btnOK);
		textView_non_deletedata = findViewById(R.id.textView_non_deletedata);
		//測定値を現在の設定にあわせる
		((Switch) findViewById(R.id.switch_mifare_st_enable)).setChecked(configdata.IsMifareStandardEnable());
		((Switch) findViewById(R.id.switch_mifare_ul_enable)).setChecked(configdata.IsMifareUltralightEnable());
		((Switch) findViewById(R.id.switch_felica_enable)).setChecked(configdata.IsFelicaEnable());
		((Switch) findViewById(R.id.switch_nfca_enable)).setChecked(configdata.IsNfcAEnable());
		((Switch) findViewById(R.id.switch_nfcb_enable)).setChecked(configdata.IsNfcBEnable());
		((Switch) findViewById(R.id.switch_nfcv_enable)).setChecked(configdata.IsNfcVEnable());
		((Switch) findViewById(R.id.switch_isodep_enable)).setChecked(configdata.IsIsoDepEnable());
		((Switch) findViewById(R.id.switch_ndef_enable)).setChecked(configdata.IsNdefEnable());
		((Switch) findViewById(R.id.switch_ndefformatable_enable)).setChecked(configdata.IsNdefFormatableEnable());
		((Switch) findViewById(R.id.switch_login_sound_enable)).setChecked(configdata.IsLoginSoundEnable());
		((EditText) findViewById(R.id.editText1)).setText(String.valueOf(configdata.GetNumLoginFailure()));
		checkBox_bootunlock.setChecked(configdata.isUnlockAfterBoot());
		checkBox_resumeunlock.setChecked(configdata.isUnlockAfterResume());
		
		//ボタン反応イベント登録
        buttonCancel.setOnClickListener(this);
        buttonOK.setOnClickListener(this);
        
        ((Switch) findViewById(R.id.switch_login_sound_enable)).setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.switch_mifare_st_enable)).setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.switch_mifare_ul_enable)).setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.switch_felica_enable)).setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.switch_nfca_enable)).setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.switch_nfcb_enable)).setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.switch_nfcv_enable)).setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.switch_isodep_enable)).setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.switch_ndef_enable)).setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.switch_ndefformatable_enable)).setOnCheckedChangeListener(this);
        
        // Listeners are attached only after the controls are filled. Loading the stored values
        // therefore fires neither onCheckedChanged nor DispItemStatus, and enable states stay as
        // laid out until the service connects or the mode changes.
        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				DispItemStatus();
			}
        });
        
		// initItem must run first because it creates list, which checkItem and initGridView both
		// use.
		initItem();
		checkItem();
		
		initGridView();
	}
	
	//画面の内容が現在の設定から変更されているか
	private boolean isModified()
	{
		// Starts true so each mode case can return it as soon as the checked button disagrees with
		// the stored mode. If no button is checked, none of the cases match and the comparison
		// moves on to the switches.
		boolean ret = true;
		switch(((RadioGroup)findViewById(R.id.radioGroup1)).getCheckedRadioButtonId()) {
		case R.id.radio_rfid_password:
			if(configdata.GetAuthenticateMode() != 0) return ret;
			break;
		case R.id.radio_password_rfid:
			if(configdata.GetAuthenticateMode() != 1) return ret;
			break;
		case R.id.radio_password_only:
			if(configdata.GetAuthenticateMode() != 2) return ret;
			break;
		case R.id.radio_none:
			if(configdata.GetAuthenticateMode() != 3) return ret;
			break;
		case R.id.radio_rfid_only:
			if(configdata.GetAuthenticateMode() != 4) return ret;
			break;
		}
		
		// Each remaining control is compared in turn and the first difference returns true; false
		// comes back only when every control matches. Example: stored count 5, field "5" and
		// everything else equal gives false.
		ret = ((Switch)findViewById(R.id.switch_mifare_st_enable)).isChecked() !=
				configdata.IsMifareStandardEnable();
		if (ret) return ret;
		ret = ((Switch)findViewById(R.id.switch_mifare_ul_enable)).isChecked() !=
				configdata.IsMifareUltralightEnable();
		if (ret) return ret;
		ret = ((Switch)findViewById(R.id.switch_felica_enable)).isChecked() !=
				configdata.IsFelicaEnable();
		if (ret) return ret;
		ret = ((Switch)findViewById(R.id.switch_nfca_enable)).isChecked() !=
				configdata.IsNfcAEnable();
		if (ret) return ret;
		ret = ((Switch)findViewById(R.id.switch_nfcb_enable)).isChecked() !=
				configdata.IsNfcBEnable();
		if (ret) return ret;
		ret = ((Switch)findViewById(R.id.switch_nfcv_enable)).isChecked() !=
				configdata.IsNfcVEnable();
		if (ret) return ret;
		ret = ((Switch)findViewById(R.id.switch_isodep_enable)).isChecked() !=
				configdata.IsIsoDepEnable();
		if (ret) return ret;
		ret = ((Switch)findViewById(R.id.switch_ndef_enable)).isChecked() !=
				configdata.IsNdefEnable();
		if (ret) return ret;
		ret = ((Switch)findViewById(R.id.switch_ndefformatable_enable)).isChecked() !=
				configdata.IsNdefFormatableEnable();
		if (ret) return ret;
		ret = ((Switch)findViewById(R.id.switch_login_sound_enable)).isChecked() !=
				configdata.IsLoginSoundEnable();
		if (ret) return ret;
		String WkStr = (((EditText)findViewById(R.id.editText1)).getText()).toString();
		int WkTimes = 0;
		// An empty field counts as 0, the same rule as SaveConfig and saveToAuthenticateService,
		// so a cleared field matches a stored 0.
		if(WkStr.length() > 0) WkTimes = Integer.parseInt(WkStr);
		ret = WkTimes != configdata.GetNumLoginFailure();		
		if (ret) return ret;
		ret = checkBox_bootunlock.isChecked() != configdata.isUnlockAfterBoot();
		if (ret) return ret;
		ret = checkBox_resumeunlock.isChecked() != configdata.isUnlockAfterResume();
		return ret;
	}

	
	/**
	 * Enables or disables controls to suit the checked mode. None disables everything, and
	 * password-only keeps the NFC switches off. Every other case, including no checked button,
	 * enables all of them.
	 */
	private void DispItemStatus()
	{
		RadioGroup radio_group;
		radio_group = findViewById(R.id.radioGroup1);
		
		// In none mode the note is hidden together with the disabled failure-count field.
		if (radio_group.getCheckedRadioButtonId() == R.id.radio_none){
			findViewById(R.id.switch_mifare_st_enable).setEnabled(false);
			findViewById(R.id.switch_mifare_ul_enable).setEnabled(false);
			findViewById(R.id.switch_felica_enable).setEnabled(false);
			findViewById(R.id.switch_nfca_enable).setEnabled(false);
			findViewById(R.id.switch_nfcb_enable).setEnabled(false);
			findViewById(R.id.switch_nfcv_enable).setEnabled(false);
			findViewById(R.id.switch_isodep_enable).setEnabled(false);
			findViewById(R.id.switch_ndef_enable).setEnabled(false);
			findViewById(R.id.switch_ndefformatable_enable).setEnabled(false);
			findViewById(R.id.switch_login_sound_enable).setEnabled(false);
			textView_non_deletedata.setVisibility(View.GONE);
			findViewById(R.id.editText1).setEnabled(false);
			findViewById(R.id.textView2).setEnabled(false);
			checkBox_bootunlock.setEnabled(false);
			checkBox_resumeunlock.setEnabled(false);
		}else if(radio_group.getCheckedRadioButtonId() == R.id.radio_password_only){
			findViewById(R.id.switch_mifare_st_enable).setEnabled(false);
			findViewById(R.id.switch_mifare_ul_enable).setEnabled(false);
			findViewById(R.id.switch_felica_enable).setEnabled(false);
			findViewById(R.id.switch_nfca_enable).setEnabled(false);
			findViewById(R.id.switch_nfcb_enable).setEnabled(false);
			findViewById(R.id.switch_nfcv_enable).setEnabled(false);
			findViewById(R.id.switch_isodep_enable).setEnabled(false);
			findViewById(R.id.switch_ndef_enable).setEnabled(false);
			findViewById(R.id.switch_ndefformatable_enable).setEnabled(false);
			findViewById(R.id.switch_login_sound_enable).setEnabled(true);
			// This branch and the next make OK visible whatever onServiceConnected decided
			// earlier.
			findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
			
			// The failure-count field and its label are usable only when that package is
			// installed; otherwise the note is shown and both are disabled.
			if (Util.isApkInstalled(this, Const.ACTIVEDELETEDATA_PACKAGE) == true){
				textView_non_deletedata.setVisibility(View.GONE);
				findViewById(R.id.editText1).setEnabled(true);
				findViewById(R.id.textView2).setEnabled(true);				
			}else{
				textView_non_deletedata.setVisibility(View.VISIBLE);
				findViewById(R.id.editText1).setEnabled(false);
				findViewById(R.id.textView2).setEnabled(false);		
			}
			checkBox_bootunlock.setEnabled(true);
			checkBox_resumeunlock.setEnabled(true);
		}else{ // NFC あり
			findViewById(R.id.switch_mifare_st_enable).setEnabled(true);
			findViewById(R.id.switch_mifare_ul_enable).setEnabled(true);
			findViewById(R.id.switch_felica_enable).setEnabled(true);
			findViewById(R.id.switch_nfca_enable).setEnabled(true);
			findViewById(R.id.switch_nfcb_enable).setEnabled(true);
			findViewById(R.id.switch_nfcv_enable).setEnabled(true);
			findViewById(R.id.switch_isodep_enable).setEnabled(true);
			findViewById(R.id.switch_ndef_enable).setEnabled(true);
			findViewById(R.id.switch_ndefformatable_enable).setEnabled(true);
			findViewById(R.id.switch_login_sound_enable).setEnabled(true);
			findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
			
			if (Util.isApkInstalled(this, Const.ACTIVEDELETEDATA_PACKAGE) == true){
				textView_non_deletedata.setVisibility(View.GONE);
				findViewById(R.id.editText1).setEnabled(true);
				findViewById(R.id.textView2).setEnabled(true);				
			}else{
				textView_non_deletedata.setVisibility(View.VISIBLE);
				findViewById(R.id.editText1).setEnabled(false);
				findViewById(R.id.textView2).setEnabled(false);		
			}
			checkBox_bootunlock.setEnabled(true);
			checkBox_resumeunlock.setEnabled(true);
		}
	}
	
	/**
	 * Copies every control into configdata and then persists everything with a single SaveConfig
	 * call.
	 */
	private void SaveConfig(){
		//設定画面の内容をコンフィグデータに反映させ、保存する

		RadioGroup radio_group;
		radio_group = findViewById(R.id.radioGroup1);

		
	    // Independent checks on the checked id. With no button checked none of them fires, and the
	    // stored mode is kept.
	    if( radio_group.getCheckedRadioButtonId() == R.id.radio_rfid_password){
	    	configdata.SetAuthenticateMode(0);
	    }
	    
	    if (radio_group.getCheckedRadioButtonId() == R.id.radio_password_rfid){
	    		configdata.SetAuthenticateMode(1);
	    }
	    
	    if (radio_group.getCheckedRadioButtonId() == R.id.radio_password_only){
	    	configdata.SetAuthenticateMode(2);
	    }
	    
	    if (radio_group.getCheckedRadioButtonId() == R.id.radio_none){
	    	configdata.SetAuthenticateMode(3);
	    }
	    
	    if (radio_group.getCheckedRadioButtonId() == R.id.radio_rfid_only){
	    	configdata.SetAuthenticateMode(4);
	    }
	    
	    configdata.SetMifareStandardEnable(((Switch)findViewById(R.id.switch_mifare_st_enable)).isChecked());
	    configdata.SetMifareUltralightEnable(((Switch)findViewById(R.id.switch_mifare_ul_enable)).isChecked());
	    configdata.SetFelicaEnable(((Switch)findViewById(R.id.switch_felica_enable)).isChecked());
	    configdata.SetNfcAEnable(((Switch)findViewById(R.id.switch_nfca_enable)).isChecked());
	    configdata.SetNfcBEnable(((Switch)findViewById(R.id.switch_nfcb_enable)).isChecked());
	    configdata.SetNfcVEnable(((Switch)findViewById(R.id.switch_nfcv_enable)).isChecked());
	    configdata.SetIsoDepEnable(((Switch)findViewById(R.id.switch_isodep_enable)).isChecked());
	    configdata.SetNdefEnable(((Switch)findViewById(R.id.switch_ndef_enable)).isChecked());
	    configdata.SetNdefFormatableEnable(((Switch)findViewById(R.id.switch_ndefformatable_enable)).isChecked());
	    
		String WkStr = (((EditText)findViewById(R.id.editText1)).getText()).toString();
		int WkTimes = 0;
		// An empty field is stored as 0.
		if(WkStr.length() > 0) WkTimes = Integer.parseInt(WkStr);
		configdata.SetNumLoginFailure(WkTimes);
	    configdata.SetLoginSoundEnable(((Switch)findViewById(R.id.switch_login_sound_enable)).isChecked());
	    configdata.setUnlockAfterBoot(checkBox_bootunlock.isChecked());
	    configdata.setUnlockAfterResume(checkBox_resumeunlock.isChecked());

	    configdata.SaveConfig();
	}
	
	/**
	 * Sends the mode, an NFC technology bit mask and the failure count to the service for the
	 * setting user. Unlike SaveConfig, it always sends a mode.
	 */
	private void saveToAuthenticateService(){
		RadioGroup radio_group;
		int WkAuthMode = 0;
		
		radio_group = findViewById(R.id.radioGroup1);
		
		// The if/else gives 0 or 3, and the later checks override it, so with no button checked
		// the mode sent is 3. Example: password-only first gets 3 here, then 2 at the third check.
		if( radio_group.getCheckedRadioButtonId() == R.id.radio_rfid_password)
			WkAuthMode = 0;
		else
			WkAuthMode = 3;
				
	    if (radio_group.getCheckedRadioButtonId() == R.id.radio_password_rfid)
	    		WkAuthMode = 1;
	    
	    if (radio_group.getCheckedRadioButtonId() == R.id.radio_password_only)
	    	WkAuthMode = 2;
	    
	    if (radio_group.getCheckedRadioButtonId() == R.id.radio_none)
	    	WkAuthMode = 3;
	    if (radio_group.getCheckedRadioButtonId() == R.id.radio_rfid_only)
	    	WkAuthMode = 4;
	    
	    m_vxauth.setAuthenticateModeForSettingUser(WkAuthMode);

		// Several switches share a bit. Mifare standard, Ultralight and NfcA set 0x01, NfcB sets
		// 0x02 and FeliCa sets 0x04. NfcV, IsoDep, Ndef and NdefFormatable set 0x08. Example: only
		// FeliCa and NfcB on gives 0x06, while NfcA alone and Mifare standard alone both give
		// 0x01.
		int Tech_enable = 0;
	    if(((Switch)findViewById(R.id.switch_mifare_st_enable)).isChecked()) Tech_enable |= 0x01;
	    if(((Switch)findViewById(R.id.switch_mifare_ul_enable)).isChecked()) Tech_enable |= 0x01;
	    if(((Switch)findViewById(R.id.switch_felica_enable)).isChecked()) Tech_enable |= 0x04;
	    if(((Switch)findViewById(R.id.switch_nfca_enable)).isChecked()) Tech_enable |= 0x01;
	    if(((Switch)findViewById(R.id.switch_nfcb_enable)).isChecked()) Tech_enable |= 0x02;
	    if(((Switch)findViewById(R.id.switch_nfcv_enable)).isChecked()) Tech_enable |= 0x08;
	    if(((Switch)findViewById(R.id.switch_isodep_enable)).isChecked()) Tech_enable |= 0x08;
	    if(((Switch)findViewById(R.id.switch_ndef_enable)).isChecked()) Tech_enable |= 0x08;
	    if(((Switch)findViewById(R.id.switch_ndefformatable_enable)).isChecked()) Tech_enable |= 0x08;
	    
	    m_vxauth.setLoginNFCTechnologies(Tech_enable);
	    
		// Same empty-as-zero rule as SaveConfig, so the stored count and the service count agree.
		String WkStr = (((EditText)findViewById(R.id.editText1)).getText()).toString();
		int WkTimes = 0;
		if(WkStr.length() > 0) WkTimes = Integer.parseInt(WkStr);
	    m_vxauth.setMaxCountOfUserPasswordForSettingUser(WkTimes);

	}

	
	@Override
	public void onClick(View v) {
		// Buttons are told apart by identity with the fields set in onCreate.
		if(v == buttonCancel) {
			function_cancel();
		}else if(v == buttonOK) {
			function_ok();
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_F1:
			function_cancel();
			return true;
            		
		case KeyEvent.KEYCODE_F4:
			// F4 saves only while OK is visible, so it cannot bypass the hiding done in
			// onServiceConnected.
			if (buttonOK.getVisibility() == View.VISIBLE)
				function_ok();
			return true;
		}
		// Every key is consumed, so no key falls through to the default handling. Back and F1 act
		// as Cancel, and F4 acts as OK while OK is shown.
		return true;

	}
	
	
	/**
	 * チェックが変更されたときに実行される
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The listener runs after the switch has changed. When the last checked switch is turned
		// off, hasNFCTechnology already sees none on and the switch is turned back on. That
		// setChecked(true) calls this method again with isChecked true, which does nothing.
		switch (buttonView.getId()) {
		case R.id.switch_mifare_ul_enable:
		case R.id.switch_ndef_enable:
		case R.id.switch_nfca_enable:
		case R.id.switch_mifare_st_enable:
		case R.id.switch_ndefformatable_enable:
		case R.id.switch_felica_enable:
		case R.id.switch_isodep_enable:
		case R.id.switch_nfcb_enable:
		case R.id.switch_nfcv_enable:
        	// 全てのNFC技術がオフにならないようにする
        	if( isChecked == false && hasNFCTechnology() == false){
        		buttonView.setChecked(true);
        	}
        	break;
        }
	}
	
	/**
	 * Returns true at the first checked switch among the nine NFC technology switches, and false
	 * only when all nine are off.
	 */
	public boolean hasNFCTechnology(){
		boolean ret = false;
		ret = switch_mifare_st_enable.isChecked();
		if (ret) return true;
		ret = switch_mifare_ul_enable.isChecked();
		if (ret) return true;
		
		ret = switch_felica_enable.isChecked();
		if (ret) return true;
		ret = switch_nfca_enable.isChecked();
		if (ret) return true;
		ret = switch_nfcb_enable.isChecked();
		if (ret) return true;
		ret = switch_nfcv_enable.isChecked();
		if (ret) return true;
		ret = switch_isodep_enable.isChecked();
		if (ret) return true;
		
		ret = switch_ndef_enable.isChecked();
		if (ret) return true;
		ret = switch_ndefformatable_enable.isChecked();
		if (ret) return true;
		return false;
	}

	 @Override
	  protected void onStart() {
	    Log.d(TAG, "onStart");
	    super.onStart();
	  }

	  @Override
	  protected void onDestroy() {
	    Log.d(TAG, "onDestroy");
	    // Any exception from unregistering is swallowed so that the service binding below is still
	    // released.
	    try {
	      unregisterReceiver(mScreenOffListener);
	    } catch (Exception e) {
	    }

	    // The binder is null when the service died or never connected, so unlinking is skipped
	    // then.
	    if (vxauthBinder != null)
	      vxauthBinder.unlinkToDeath(deathRecipient, 0);

	    unbindService(serviceConn);

	    m_vxauth = null;
	    vxauthBinder = null;
	    super.onDestroy();
	  }
	
	/**
	 * Builds the adapter over list, so initItem must already have run. With no entries, both the
	 * grid and TextView04 are hidden; otherwise only the grid is made visible.
	 */
	public void initGridView(){
		textView04 = findViewById(R.id.TextView04);
	    gridView = findViewById(R.id.grid1);
	    adapter = new GridViewAdapter(this, list, this.menuItemFont, this.menuItemTextSize, this.menuItemTextStyle, this.menuItemTextColor, this.menuItemTextUnderLine, this.menuItemTextStrike);
	    gridView.setAdapter(adapter);
	    if (list.isEmpty() == true){
	    	gridView.setVisibility(View.GONE);
	    	textView04.setVisibility(View.GONE);
	    }else
	    	gridView.setVisibility(View.VISIBLE);
	}
	
	public void initItem(){
		list = new ArrayList< HashMap< String , String > >();

        // Fills list from logout.xml at the root of external storage. Entries 1, 2, 3 and onward
        // are read until a read returns null or empty, so a gap in the numbering ends the list.
        String xmlPath_login = Environment.getExternalStorageDirectory().getAbsolutePath() + "/logout.xml";
    	XmlRWCmn xmlRW_login = new XmlRWCmn(xmlPath_login);
    	int index = 1;
		String packageName =xmlRW_login.read("app", "string", Integer.toString(index));
		
		while(packageName != null && packageName.isEmpty() == false){
			PackageManager pm = getPackageManager();
			// A package that is not installed is skipped but the index still advances, so one
			// missing app does not stop the loop.
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
				ItemInfo item = new ItemInfo();
	    		item.setBtnTitle(appInfo.loadLabel(pm).toString() );
	    		item.setPackageName(packageName);
	        	updateList(list, item);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			index++;
			packageName =xmlRW_login.read("app", "string", Integer.toString(index));
		}
	}
	
	/**
	 * Walks list from the end so that removing index i does not shift entries not yet visited. It
	 * drops rows with no package name and rows whose package is not installed.
	 */
	public void checkItem(){
		//存在確認
		for(int i = list.size() - 1; i >= 0; i--){
			HashMap< String, String > item = list.get(i);
			String packageName = item.get(Const.KEY_MENU_PACKAGENAME);
			if(packageName == null || packageName.length() == 0){
				list.remove(i);
				continue;
			}

        	PackageManager pm = getPackageManager();
        	try {
				pm.getApplicationInfo(packageName,0);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
				list.remove(i);
			}
		}
	}

	/**
	 * Turns an ItemInfo into a grid row map. Every Const.KEY_MENU_ key is put, even though
	 * initItem sets only the title and package name on the item.
	 */
	private void updateList(List< HashMap< String, String > > list, ItemInfo item) {
    	HashMap< String , String > map = new HashMap< String , String >();

    	map.put( Const.KEY_MENU_BTNTITLE, item.getBtnTitle() );
    	map.put( Const.KEY_MENU_PACKAGENAME, item.getPackageName() );
    	map.put( Const.KEY_MENU_COMMAND, item.getCommand() );
    	map.put( Const.KEY_MENU_INTENT, item.getIntent() );
    	map.put( Const.KEY_MENU_AUTHORITY, item.getAuthority() );
    	map.put( Const.KEY_MENU_ARGUMENTSKEY, item.getArgumentKey() );
    	map.put( Const.KEY_MENU_ARGUMENT, item.getArgument() );
    	map.put( Const.KEY_MENU_MIMETYPE, item.getMimeType() );

    	list.add(map);
     }
	
    /**
     * Finishes straight away when nothing differs from the stored settings. Otherwise a dialog
     * asks first: Yes finishes, while No or dismissing the dialog keeps the screen open.
     */
    private void function_cancel(){
		if (isModified() == true){
			Resources resources = getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(resources.getString(R.string.warning));
            builder.setMessage(resources.getString(R.string.ExitWithoutSave));

            builder.setPositiveButton(resources.getString(R.string.return_yes) , 
            		            new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	finish();
                    }
                });
            
            builder.setNegativeButton(resources.getString(R.string.return_no) , 
		            new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    	        }
    		});
            builder.setCancelable(true);
            builder.create().show();
            return;
		}
		finish();
		return;
    }
    
    /**
     * Returns at once while the service is not bound or after it died, so nothing is saved then.
     */
    private void function_ok(){
    	if (m_vxauth == null)
    		return;
    	if (isModified() == true){
            // Local config is saved first, then the service settings, then reloadUserData. The
            // closing dialog cannot be dismissed, so the screen closes only through its single
            // button.
            this.SaveConfig();
            saveToAuthenticateService();
            m_vxauth.reloadUserData();
            Resources resources = getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(resources.getString(R.string.warning));
            builder.setMessage(resources.getString(R.string.msg_reboot_request));
                                 
            builder.setPositiveButton(resources.getString(R.string.return_yes) , 
                                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
    	}else{
            // Unchanged settings still trigger reloadUserData before the screen closes.
            m_vxauth.reloadUserData();
    		finish();
    	}
    }
}
