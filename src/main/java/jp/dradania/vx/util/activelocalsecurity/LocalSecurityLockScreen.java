/*
 * Runs a single full-screen overlay window that sits over other apps and has three modes. Mode 0
 * shows only a background, mode 1 waits for an NFC/RFID read, and mode 2 asks for a password.
 * lock() stores the caller's context, builds and adds the overlay once, and loads ConfigData. The
 * config picks the starting mode and whether the switch button shows, and lock() then draws the
 * remaining-attempt counter. Entering or leaving NFC mode updates the application object's NFC
 * status and broadcasts a start or stop request. A typed password goes out as a verify broadcast
 * limited to this package, and unlock() removes the window.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LocalSecurityLockScreen implements View.OnClickListener, View.OnKeyListener, View.OnFocusChangeListener {
	public final static String TAG = "ActiveLSLockScreen";
	/**
	 * Built eagerly and the constructor is private, so every caller shares this one instance and
	 * all of its state.
	 */
	static private LocalSecurityLockScreen instance = new LocalSecurityLockScreen(); 
	
	private WindowManager mWindowManager = null;
	private ActivityManager mActivityManager = null;
	private View mLockView = null;
	/**
	 * The mode only changes inside ChangeAuthenticateMode once a view exists, so before the first
	 * lock() it stays 1.
	 */
	private int mMode = 1;
	public boolean isLocked = false;
	/**
	 * Picks the background image: ROTATION_0 and ROTATION_180 use the horizontal images, and
	 * ROTATION_90 and ROTATION_270 use the vertical ones.
	 */
	private int mRotationMode = Surface.ROTATION_0;
	private ConfigData m_configdata = null;
	private Context m_masterContext = null;
	
	
	private LocalSecurityLockScreen(){
	}

	/**
	 * The lock counts as released exactly when no overlay view exists; unlock() nulls the view to
	 * reach this state.
	 */
	private Boolean is_unlocked(){
		if(mLockView == null){
			return true;
		} else {
			return false;
		}
	}
	
	static public LocalSecurityLockScreen getInstance(){
		return instance;
	}
	
	private void StartNFC() {
		Log.d(TAG, "request start NFC");
		((ActiveLocalSecurity) m_masterContext.getApplicationContext()).setNfcActivityStatus("start");
		Intent intent = new Intent();
		intent.putExtra("message", "START_NFC");
		intent.setAction("CAS_ALS_NFCMODESET");
		m_masterContext.sendBroadcast(intent);
	}

	private void StopNFC() {
		Log.d(TAG, "request stop NFC");
		((ActiveLocalSecurity) m_masterContext.getApplicationContext()).setNfcActivityStatus("stop");
		Intent intent = new Intent();
		intent.putExtra("message", "STOP_NFC");
		intent.setAction("CAS_ALS_NFCMODESET");
		m_masterContext.sendBroadcast(intent);
	}
	
	@Override
	public void onClick(View v) {
		// Only the three lock-screen buttons are handled here; clicks from any other view id are
		// ignored.
		switch(v.getId()){
		case R.id.passok:
			function_ok();
			break;
		case R.id.passclear:
			function_clear();
			break;
		case R.id.gotoAnotherWay:
			function_another_way();
			break;
		}
	}
	
	@Override
	public boolean onKey(View v, int key, KeyEvent event) {
		// Only key-down acts, so one press runs its action once instead of again on key-up.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		// Every branch returns false, so the key is never consumed: BACK, for example, clears the
		// field and still reaches other handlers.
		switch (key) {
		case KeyEvent.KEYCODE_ENTER:
			// ENTER and F4 both submit the password; F1 and BACK both clear it, and F2 switches
			// method.
			function_ok();
			return false;
		case KeyEvent.KEYCODE_F1:
			function_clear();
			return false;
		case KeyEvent.KEYCODE_F2:
			function_another_way();
			return false;
		case KeyEvent.KEYCODE_F4:
			function_ok();
			return false;
		case KeyEvent.KEYCODE_BACK:
			function_clear();
			return false;
		default:
			break;
		}
		
		return false;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
	
    /**
     * The new rotation is stored first and the current mode is then applied again to redraw the
     * background; in mode 1 this also sends START_NFC once more.
     */
    public void RotationChange(int mode_rotationmode) {
    	mRotationMode = mode_rotationmode;
    	ChangeAuthenticateMode(mMode);
    }
	
	private void ChangeAuthenticateMode(int mode) {
		// Before lock() has built the view, or after unlock(), this returns without updating
		// mMode.
		if (mLockView == null) return;
		mMode = mode;
		Resources res = mLockView.getResources();
		Configuration conf = res.getConfiguration();
		ActiveLocalSecurity appContext = (ActiveLocalSecurity)m_masterContext.getApplicationContext();
		
		switch (mMode) {
		// Mode 0 hides every control and shows a static background, and it sends no NFC broadcast.
		case 0:  // Lock
			mLockView.findViewById(R.id.editPassword).setVisibility(View.GONE);
			mLockView.findViewById(R.id.passclear).setVisibility(View.GONE);
			mLockView.findViewById(R.id.passok).setVisibility(View.GONE);
			mLockView.findViewById(R.id.gotoAnotherWay).setVisibility(View.GONE);
			LinearLayout ll0 = mLockView.findViewById(R.id.LinearLayout1);
			switch(mRotationMode){
				case Surface.ROTATION_0:
					ll0.setBackgroundResource(R.drawable.off_h);
					break;
				case Surface.ROTATION_90:
					ll0.setBackgroundResource(R.drawable.off_v);
					break;
				case Surface.ROTATION_180:
					ll0.setBackgroundResource(R.drawable.off_h);
					break;
				case Surface.ROTATION_270:
					ll0.setBackgroundResource(R.drawable.off_v);
					break;
			}
			break;
		case 1:  // RFID
			Log.i(TAG , "Start authenticate by RFID." + mRotationMode);
			LinearLayout ll1 = mLockView.findViewById(R.id.LinearLayout1);
			// The old background is cleared first, so a rotation value outside the four cases
			// leaves the layout with no background.
			ll1.setBackgroundResource(0);
            switch(mRotationMode){
                case Surface.ROTATION_0:
					// A lock-screen drawable from the application object is preferred; only when
					// it is null does a bundled image load, with a separate image set when
					// Build.MODEL contains "g650".
					Drawable myImage1 = appContext.getLockScreenDrawable(Const.TYPE_LOCKSCREEN_NFC, Surface.ROTATION_0);
					if(myImage1 != null){
						ll1.setBackground(myImage1);
					} else {
						if (Build.MODEL.toLowerCase().contains("g650")) {
							ll1.setBackgroundResource(R.drawable.itg650_act_rfid_scanning_0); //0 ROTATE
						} else {
							ll1.setBackgroundResource(R.drawable.act_rfid_scanning_0);	//0
						}
					}
					Log.d(TAG , "Rotation Changed to ROTATION_0");
                    break;
                case Surface.ROTATION_90:
					Drawable myImage2 = appContext.getLockScreenDrawable(Const.TYPE_LOCKSCREEN_NFC, Surface.ROTATION_90);
					if(myImage2 != null){
						ll1.setBackground(myImage2);
					} else {
						if (Build.MODEL.toLowerCase().contains("g650")) {
							ll1.setBackgroundResource(R.drawable.itg650_act_rfid_scanning_90); //90 ROTATE
						} else {
							ll1.setBackgroundResource(R.drawable.act_rfid_scanning_90);	//90
						}
					}
					Log.d(TAG , "Rotation Changed to ROTATION_90");
                    break;
                // ROTATION_180 reuses the ROTATION_0 images, and ROTATION_270 reuses the
                // ROTATION_90 ones.
                case Surface.ROTATION_180:
					Drawable myImage3 = appContext.getLockScreenDrawable(Const.TYPE_LOCKSCREEN_NFC, Surface.ROTATION_180);
					if(myImage3 != null){
						ll1.setBackground(myImage3);
					} else {
						if (Build.MODEL.toLowerCase().contains("g650")) {
							ll1.setBackgroundResource(R.drawable.itg650_act_rfid_scanning_0); //180 ROTATE
						} else {
							ll1.setBackgroundResource(R.drawable.act_rfid_scanning_0);
						}
					}
					Log.d(TAG , "Rotation Changed to ROTATION_180");
                    break;
                case Surface.ROTATION_270:
					Drawable myImage4 = appContext.getLockScreenDrawable(Const.TYPE_LOCKSCREEN_NFC, Surface.ROTATION_270);
					if(myImage4 != null){
						ll1.setBackground(myImage4);
					} else {
						if (Build.MODEL.toLowerCase().contains("g650")) {
							ll1.setBackgroundResource(R.drawable.itg650_act_rfid_scanning_90); //270 ROTATE
						} else {
							ll1.setBackgroundResource(R.drawable.act_rfid_scanning_90);
						}
					}
					Log.d(TAG , "Rotation Changed to ROTATION_270");
                    break;
    	    }
            
            mLockView.findViewById(R.id.editPassword).setVisibility(View.GONE);
            // Clear and OK are made INVISIBLE, not VISIBLE, so function_clear and function_ok do
            // nothing in RFID mode even when their keys are pressed.
            mLockView.findViewById(R.id.passclear).setVisibility(View.INVISIBLE);
            mLockView.findViewById(R.id.passok).setVisibility(View.INVISIBLE);
			((Button)mLockView.findViewById(R.id.gotoAnotherWay)).setText(R.string.goto_password);
			// The root view takes focus so its key listener gets F2 and the other keys while no
			// text field is shown.
			mLockView.setFocusableInTouchMode(true);
			mLockView.setFocusable(true);
			mLockView.requestFocus();
            mLockView.setOnKeyListener(this);
            
            // START_NFC is sent on every entry into mode 1, including entries that come from a
            // rotation change.
            StartNFC();
        
			break;
		case 2:  // PASS
			// STOP_NFC is sent before the password screen appears, even if NFC was never started.
			StopNFC();
			Log.i(TAG , "Start authenticate by password.");
			LinearLayout ll2 = mLockView.findViewById(R.id.LinearLayout1);
			ll2.setBackgroundResource(0);
			switch(mRotationMode){
				case Surface.ROTATION_0:
					Drawable myImage5 = appContext.getLockScreenDrawable(Const.TYPE_LOCKSCREEN_PASS, Surface.ROTATION_0);
					if(myImage5 != null){
						ll2.setBackground(myImage5);
					} else {
						ll2.setBackgroundResource(R.drawable.act_rfid_password_horizontal);
					}
					break;
				case Surface.ROTATION_90:
					Drawable myImage6 = appContext.getLockScreenDrawable(Const.TYPE_LOCKSCREEN_PASS, Surface.ROTATION_90);
					if(myImage6 != null){
						ll2.setBackground(myImage6);
					} else {
						ll2.setBackgroundResource(R.drawable.act_rfid_password_vertical);
					}
					break;
				case Surface.ROTATION_180:
					Drawable myImage7 = appContext.getLockScreenDrawable(Const.TYPE_LOCKSCREEN_PASS, Surface.ROTATION_180);
					if(myImage7 != null){
						ll2.setBackground(myImage7);
					} else {
						ll2.setBackgroundResource(R.drawable.act_rfid_password_horizontal);
					}
					break;
				case Surface.ROTATION_270:
					Drawable myImage8 = appContext.getLockScreenDrawable(Const.TYPE_LOCKSCREEN_PASS, Surface.ROTATION_270);
					if(myImage8 != null){
						ll2.setBackground(myImage8);
					} else {
						ll2.setBackgroundResource(R.drawable.act_rfid_password_vertical);
					}
					break;
			}
			
			mLockView.findViewById(R.id.editPassword).setVisibility(View.VISIBLE);
			mLockView.findViewById(R.id.passclear).setVisibility(View.VISIBLE);
			mLockView.findViewById(R.id.passok).setVisibility(View.VISIBLE);
			mLockView.findViewById(R.id.editPassword).refreshDrawableState();
			((Button)mLockView.findViewById(R.id.gotoAnotherWay)).setText(R.string.goto_rfid);
			// Focus moves to the field and its text is emptied, so no text left from a previous
			// password entry stays in it.
			mLockView.findViewById(R.id.editPassword).requestFocus();
			((EditText)mLockView.findViewById(R.id.editPassword)).setText("");
		}
		
		// Immersive flags are applied again after each mode change.
		setFullScreen();
	}
	
	/**
	 * n = nMaxCount - nCurrentCount, clamped at 0. Below 10 the text turns red, growing more so as
	 * n falls: n=3 gives rgb(255,75,75), n=0 pure red, and 10 or more gives white. An n of 0 or 1
	 * uses the singular word.
	 */
	public void SetCount(int nCurrentCount, int nMaxCount) {
		String str = "";
		int n = nMaxCount - nCurrentCount;
		// mLockView is used without a null check, so lock() must have built the view first.
		Resources res = mLockView.getResources();

		if(n < 0) {
			n = 0;
		}

		// When nMaxCount is 0 or less the string stays empty and the text view keeps whatever it
		// showed before.
		if (nMaxCount > 0) {
			if (n < 10) {
				((TextView) mLockView.findViewById(R.id.textRemainView)).setTextColor(Color.rgb(255, 25*n, 25*n));
			} else {
				((TextView) mLockView.findViewById(R.id.textRemainView)).setTextColor(Color.rgb(255, 255, 255));
			}

			if (n <= 1) {
				str = res.getString(R.string.Remain) + " " + String.valueOf(n) + " " + res.getString(R.string.Time);
			} else if (n > 1) {
				str = res.getString(R.string.Remain) + " " + String.valueOf(n) + " " + res.getString(R.string.Times);
			}
		}

		if (str.length() > 0) {
			((TextView) mLockView.findViewById(R.id.textRemainView)).setText(str);
		}
	}
	
	public void lock(Context context, int nCurrentCount, int nMaxCount) {
		Log.d(TAG, "lock nCurrentCount=" + nCurrentCount + " nMaxCount=" + nMaxCount);
		// The context is stored before ChangeAuthenticateMode, which reads it. On the first call
		// that mode change returns at once because no view exists yet.
		m_masterContext = context;
		
		ChangeAuthenticateMode(0);
        // lock window
        if(mLockView == null) {
    		Log.d(TAG, "create lock view");
            // The view is inflated with no parent because the window manager attaches it below
            // with its own layout params.
            mLockView = LayoutInflater.from(context).inflate(R.layout.lockscreen,null);
            
            mLockView.findViewById(R.id.passok).setOnClickListener(this);
            mLockView.findViewById(R.id.passclear).setOnClickListener(this);
            mLockView.findViewById(R.id.gotoAnotherWay).setOnClickListener(this);
            
            WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
            wl.width = WindowManager.LayoutParams.MATCH_PARENT;
            wl.height = WindowManager.LayoutParams.MATCH_PARENT;
            
            // On O and later TYPE_APPLICATION_OVERLAY takes the place of TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				wl.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            wl.format = PixelFormat.TRANSLUCENT;

            // FLAG_NOT_FOCUSABLE is not set, so the overlay can take key focus, and onKey depends
            // on that.
            wl.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN  |
                       WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|
                       WindowManager.LayoutParams.FLAG_BLUR_BEHIND;

            // The soft keyboard neither resizes nor pans the overlay.
            wl.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;

            // Both managers are fetched once from the first context and reused on later locks.
            if(mWindowManager == null) {
                mWindowManager = (WindowManager) m_masterContext.getSystemService(Context.WINDOW_SERVICE);
            }
            if(mActivityManager == null){
            	mActivityManager = (ActivityManager) m_masterContext.getSystemService(Context.ACTIVITY_SERVICE);
            }
            mLockView.setOnKeyListener(this);
        	mLockView.findViewById(R.id.editPassword).setOnKeyListener(this);
        	mLockView.findViewById(R.id.gotoAnotherWay).setOnKeyListener(this);
        	mLockView.findViewById(R.id.LinearLayout1).setOnFocusChangeListener(this);
        	
            // The window is added only while no view exists, so calling lock() again does not
            // stack a second overlay.
            mWindowManager.addView(mLockView, wl);
        } else {
    		Log.d(TAG, "lock view already created");
        }

        if ( mLockView != null ){
			// The config is reloaded from storage on every lock() call, so changes to it apply at
			// the next lock.
			m_configdata = new ConfigData(m_masterContext);
			m_configdata.LoadConfig();
			Log.d(TAG, "config data GetAuthenticateMode = " + Integer.toString(m_configdata.GetAuthenticateMode()));
		}
        
        // 0 gives RFID with a switch button, 1 gives password with the switch, 2 gives password
        // only, and 4 gives RFID only. Any other value changes no mode and leaves the view as it
        // stood.
        switch(m_configdata.m_nDefAuthMode){
            case 0:
            	mLockView.findViewById(R.id.gotoAnotherWay).setVisibility(View.VISIBLE);
        		ChangeAuthenticateMode(1);
            	break;
            case 1:
            	mLockView.findViewById(R.id.gotoAnotherWay).setVisibility(View.VISIBLE);
        		ChangeAuthenticateMode(2);
            	break;
            case 2:
            	mLockView.findViewById(R.id.gotoAnotherWay).setVisibility(View.GONE);
        		ChangeAuthenticateMode(2);
            	break;
            case 4:
            	mLockView.findViewById(R.id.gotoAnotherWay).setVisibility(View.GONE);
        		ChangeAuthenticateMode(1);
            	break;
        }
        
        
        
        setFullScreen();
        SetCount(nCurrentCount,nMaxCount);
     
	}
	
	/**
	 * The background is cleared before the window is removed. Nulling the view makes is_unlocked
	 * true and makes the next lock() build a fresh overlay. The NFC status is not changed here.
	 */
	public void unlock() {
		if(mLockView != null) {
			LinearLayout ll = mLockView.findViewById(R.id.LinearLayout1);
			ll.setBackgroundResource(0);
			mWindowManager.removeView(mLockView);
			mLockView = null;
		}
	}
	
	/**
	 * The password is sent only when the view exists, OK is visible (mode 2) and the field is not
	 * empty. It goes out as a CAS_ALS_VERIFY broadcast limited to this package, and the field is
	 * cleared without waiting for any reply.
	 */
	private void function_ok(){
Log.i(TAG,"function_ok mLockView=" + ((mLockView==null)? "null" : "non null"));
		if(is_unlocked()){
			return;
		}
		if(mLockView.findViewById(R.id.passok).getVisibility() != View.VISIBLE){
			return;
		}
		EditText obEdit = mLockView.findViewById(R.id.editPassword);
		
		String msg = obEdit.getText().toString();
		if(msg.equals("")){
			return;
		}
		
		Intent intent = new Intent();
		intent.putExtra("message", "PASSWORD");
		intent.putExtra("value", obEdit.getText().toString());
		intent.setAction("CAS_ALS_VERIFY");
		intent.setPackage(m_masterContext.getPackageName());
		m_masterContext.sendBroadcast(intent);
		
		// clear editText
		obEdit.setText("");
	}
	
	private void function_another_way(){
		if(is_unlocked()){
			return;
		}
		// The switch button is hidden for config modes 2 and 4, so F2 does nothing there.
		if(mLockView.findViewById(R.id.gotoAnotherWay).getVisibility() != View.VISIBLE){
			return;
		}
		
		// Only modes 1 and 2 switch into each other; from mode 0 nothing happens.
		switch(mMode){
			case 1:  // RFID -> PASS
				ChangeAuthenticateMode(2);
				break;
			case 2:  // PASS -> RFID
				ChangeAuthenticateMode(1);
				break;
		}
		
		
	}
	
	private void function_clear(){
		if(is_unlocked()){
			return;
		}
		if(mLockView.findViewById(R.id.passclear).getVisibility() != View.VISIBLE){
			return;
		}
		EditText obEdit = mLockView.findViewById(R.id.editPassword);
		obEdit.setText("");
	}
	
	/**
	 * Hides the status and navigation bars; with IMMERSIVE_STICKY, bars swiped into view hide
	 * again by themselves. mLockView must not be null.
	 */
	public void setFullScreen() {
		mLockView.setSystemUiVisibility(
				  	View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
	}

	public boolean isVisible() {
		Log.d(TAG, "Check LockView's visibility");
		// The window token is set only while the view is attached to a window, so a view that
		// exists but is not attached reports false.
		if (mLockView != null && mLockView.getWindowToken() != null) {
			Log.d(TAG, "LockView has displayed");
			return true;
		}
		Log.d(TAG, "LockView has not displayed");
		return false;
	}

}
