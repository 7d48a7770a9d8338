/*
 * Static helpers that choose a storage path from the device model string and query installed
 * packages through PackageManager; they share no state.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

public class Util {
	private static final String TAG = "ActiveUtil";
	
		/*****************************************************************************************
	 	*Function:		getSecurityFolderPath
	 	*Description: 	Get security folder path base on android model
	 	*Input: 		Context
	 	*Output: 		
	 	*Return:		String, return security folder path.	 	
	 	******************************************************************************************/
	public static String getSecurityFolderPath(Context context){
    	//Default save path
    	String filePath = context.getFilesDir().getAbsolutePath();
    	
		//Fixed path for G400 models
		if (Build.MODEL.toLowerCase().contains("g400")) {
			filePath = "/data/system";
    	}
		//Fixed path for X400 models
		if (Build.MODEL.toLowerCase().contains("x400")) { 
			filePath = "/data/oem";
		}
		//G600 models use the files folder
		if (Build.MODEL.toLowerCase().contains("g600")) {
    		filePath = context.getFilesDir().getAbsolutePath();
    	}
    	//G650 models use the files folder
		if (Build.MODEL.toLowerCase().contains("g650")){
		    filePath = context.getFilesDir().getAbsolutePath();
    	}

		// The checks run in order and a later match overrides an earlier one, so a model string
		// matching two patterns gets the last match; a model matching none keeps the app's files
		// directory.
		return filePath;
	}
	/**
	 * Returns the package's versionName, or the platform release string when the lookup throws.
	 */
	public static String getVersionName(Context context, String packageName){
		String version = Build.VERSION.RELEASE;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);			
			version = packageInfo.versionName;
		} catch (Exception e) {
			version = Build.VERSION.RELEASE;	
		}		

		return version;
	}
	
	 /**
	  * Returns null instead of throwing when the package is not installed.
	  */
	 public static Drawable getIconByPackageName(Context context, String packageName) {
	        PackageManager pm = context.getPackageManager();

	        try {
	            return pm.getApplicationIcon(packageName);
	        } catch (PackageManager.NameNotFoundException e) {
	            Log.i(TAG, "no icon");
	            return null;
	        }
	 }

     /**
      * Presence is decided by whether getPackageInfo throws NameNotFoundException; the flag only
      * limits what is fetched.
      */
     public static boolean  isApkInstalled(Context context, String packagename) {
    	 boolean isInstalledAPK = false; 
    	 
    	 PackageManager packageManager = context.getPackageManager();
    	 
    	 try {
    		 packageManager.getPackageInfo(packagename, PackageManager.GET_CONFIGURATIONS);
    		 isInstalledAPK = true;
    	 } catch (PackageManager.NameNotFoundException e) {
    		 isInstalledAPK = false;
    		 e.printStackTrace();
    	 }
		 return isInstalledAPK;
     }		
}
