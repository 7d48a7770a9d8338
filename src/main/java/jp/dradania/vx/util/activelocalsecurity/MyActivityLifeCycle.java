/*
 * Logs each activity lifecycle callback and counts how many activities with the local class name
 * NFCReceiveActivity are currently resumed. Resume adds one and pause takes one away, so the count
 * is 0 when none is in the foreground. getNFCReceiveActivityStatus returns this count.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class MyActivityLifeCycle implements Application.ActivityLifecycleCallbacks {

	private static final String TAG = "ActiveLSLifeCycle";
	/**
	 * A value above 0 means at least one matching activity is between resume and pause.
	 */
	private int nfcReceiveActivityResumeCount = 0;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState){
		Log.d(TAG, "create " + activity.getLocalClassName());
	}

	@Override
	public void onActivityStarted(Activity activity){
		Log.d(TAG, "start " + activity.getLocalClassName());
	}

	@Override
	public void onActivityResumed(Activity activity){
		Log.d(TAG, "resume " + activity.getLocalClassName());
		// getLocalClassName drops the app's package prefix, so only an activity placed directly in
		// that package matches; one in a subpackage gives a dotted name and is not counted.
		if(activity.getLocalClassName().equals("NFCReceiveActivity")){
			nfcReceiveActivityResumeCount++;
		}
	}

	@Override
	public void onActivityPaused(Activity activity){
		Log.d(TAG, "pause " + activity.getLocalClassName());
		// The platform always pauses a resumed activity before it is stopped, so each decrement
		// here pairs with an earlier increment.
		if(activity.getLocalClassName().equals("NFCReceiveActivity")){
			nfcReceiveActivityResumeCount--;
		}
	}

	@Override
	public void onActivityStopped(Activity activity){
		Log.d(TAG, "stop " + activity.getLocalClassName());
	}

	@Override
	public void onActivityDestroyed(Activity activity){
		Log.d(TAG, "destroy " + activity.getLocalClassName());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState){
		Log.d(TAG, "saveinstance " + activity.getLocalClassName());
	}

	/**
	 * Returns the raw count, not a boolean, so callers should test it against 0.
	 */
	public int getNFCReceiveActivityStatus(){
		return nfcReceiveActivityResumeCount;
	}
}
