/*
 * Holds process-wide state for the app's components as plain fields of the Application object, so
 * every value starts again at its initializer when the process restarts. onCreate registers a
 * MyActivityLifeCycle, whose NFC receive count backs isNFCReceiveActivityActive. BootReceiver, for
 * example, sets the first-login and boot-completed flags here. Lock screen images are loaded by
 * initLockScreenDrawable from a folder on external storage and then served by type and screen
 * rotation through getLockScreenDrawable.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.File;

public class ActiveLocalSecurity extends Application {

    private static final String TAG = "ActiveLSApp";

    /**
     * Starts as "close"; the setter stores any string without checking it.
     */
    private String nfcActivityStatus = "close";
    private boolean lockScreenStatus = false;
    private boolean firstLoginAfterBoot = false;
    private boolean receiveBootCompleted = false;
    private boolean dropLogout = false;

    /**
     * Assigned in onCreate, which the platform runs before the app's other components, so
     * isNFCReceiveActivityActive finds it set.
     */
    private MyActivityLifeCycle myActivityLifeCycle;

    /**
     * One image per lock screen type and rotation; each stays null until initLockScreenDrawable
     * finds its file.
     */
    private Drawable drawable_lockscreen_pass_0 = null;
    private Drawable drawable_lockscreen_pass_90 = null;
    private Drawable drawable_lockscreen_pass_180 = null;
    private Drawable drawable_lockscreen_pass_270 = null;

    private Drawable drawable_lockscreen_nfc_0 = null;
    private Drawable drawable_lockscreen_nfc_90 = null;
    private Drawable drawable_lockscreen_nfc_180 = null;
    private Drawable drawable_lockscreen_nfc_270 = null;

    @Override
    public void onCreate() {
        super.onCreate();
        myActivityLifeCycle = new MyActivityLifeCycle();
        registerActivityLifecycleCallbacks(myActivityLifeCycle);
    }

    public void setNfcActivityStatus(String status) {
        Log.d(TAG, "Set NFC master status = " + status);
        nfcActivityStatus = status;
    }

    public String getNfcActivityStatus() {
        Log.d(TAG, "Get NFC master status = " + nfcActivityStatus);
        return nfcActivityStatus;
    }

    public boolean isNFCReceiveActivityActive() {
        // Any count above zero means active; zero or a negative value means not active.
        return (myActivityLifeCycle.getNFCReceiveActivityStatus() > 0);
    }

    public void setLockScreenStatus(boolean isShown) {
        lockScreenStatus = isShown;
    }

    public boolean isLockScreenVisible() {
        return lockScreenStatus;
    }

    public void setFirstLoginAfterBoot(boolean isFirst) {
        Log.d(TAG, "set first login request after boot status = " + isFirst);
        firstLoginAfterBoot = isFirst;
    }

    public boolean isFirstLoginAfterBoot() {
        return firstLoginAfterBoot;
    }

    /**
     * Loads each of the eight images that exists in the ActiveSecurity folder of external storage,
     * one by one, so a missing file leaves only its own field unchanged. Nothing is cleared: a
     * field loaded earlier keeps its image if the file is later removed. A file that cannot be
     * decoded gives null from Drawable.createFromPath.
     */
    public void initLockScreenDrawable() {

        File drawable = null;
        String exFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + Const.ACTIVESECURITY_DIRECTORY;

        File exFile = new File(exFilePath);
        // With no folder, nothing is loaded and every image keeps its current value.
        if (!exFile.exists()) {
            return;
        }

        drawable = new File(exFilePath, Const.FILE_LOCKSCREEN_PASS_0);
        if (drawable.exists()) {
            drawable_lockscreen_pass_0 = Drawable.createFromPath(drawable.getAbsolutePath());
        }
        drawable = new File(exFilePath, Const.FILE_LOCKSCREEN_PASS_90);
        if (drawable.exists()) {
            drawable_lockscreen_pass_90 = Drawable.createFromPath(drawable.getAbsolutePath());
        }
        drawable = new File(exFilePath, Const.FILE_LOCKSCREEN_PASS_180);
        if (drawable.exists()) {
            drawable_lockscreen_pass_180 = Drawable.createFromPath(drawable.getAbsolutePath());
        }
        drawable = new File(exFilePath, Const.FILE_LOCKSCREEN_PASS_270);
        if (drawable.exists()) {
            drawable_lockscreen_pass_270 = Drawable.createFromPath(drawable.getAbsolutePath());
        }

        drawable = new File(exFilePath, Const.FILE_LOCKSCREEN_NFC_0);
        if (drawable.exists()) {
            drawable_lockscreen_nfc_0 = Drawable.createFromPath(drawable.getAbsolutePath());
        }
        drawable = new File(exFilePath, Const.FILE_LOCKSCREEN_NFC_90);
        if (drawable.exists()) {
            drawable_lockscreen_nfc_90 = Drawable.createFromPath(drawable.getAbsolutePath());
        }
        drawable = new File(exFilePath, Const.FILE_LOCKSCREEN_NFC_180);
        if (drawable.exists()) {
            drawable_lockscreen_nfc_180 = Drawable.createFromPath(drawable.getAbsolutePath());
        }
        drawable = new File(exFilePath, Const.FILE_LOCKSCREEN_NFC_270);
        if (drawable.exists()) {
            drawable_lockscreen_nfc_270 = Drawable.createFromPath(drawable.getAbsolutePath());
        }
    }

    /**
     * type is Const.TYPE_LOCKSCREEN_PASS or TYPE_LOCKSCREEN_NFC, and orientation is a
     * Surface.ROTATION_ value. For example, (TYPE_LOCKSCREEN_NFC, ROTATION_90) returns the image
     * from lockscreen_nfc_90.png. Any other type or rotation, or an image that was never loaded,
     * gives null, which callers must handle.
     */
    public Drawable getLockScreenDrawable(int type, int orientation) {
        Drawable drawable = null;

        if (type == Const.TYPE_LOCKSCREEN_PASS) {
            if (orientation == Surface.ROTATION_0) {
                drawable = drawable_lockscreen_pass_0;
            } else if (orientation == Surface.ROTATION_90) {
                drawable = drawable_lockscreen_pass_90;
            } else if (orientation == Surface.ROTATION_180) {
                drawable = drawable_lockscreen_pass_180;
            } else if (orientation == Surface.ROTATION_270) {
                drawable = drawable_lockscreen_pass_270;
            }
        } else if (type == Const.TYPE_LOCKSCREEN_NFC) {
            if (orientation == Surface.ROTATION_0) {
                drawable = drawable_lockscreen_nfc_0;
            } else if (orientation == Surface.ROTATION_90) {
                drawable = drawable_lockscreen_nfc_90;
            } else if (orientation == Surface.ROTATION_180) {
                drawable = drawable_lockscreen_nfc_180;
            } else if (orientation == Surface.ROTATION_270) {
                drawable = drawable_lockscreen_nfc_270;
            }
        }

        return drawable;
    }

    public void setReceiveBootCompleted(boolean isCompleted) {
        receiveBootCompleted = isCompleted;
    }

    public boolean isReceiveBootCompleted() {
        return receiveBootCompleted;
    }

    public void setDropLogout(boolean isDropped) {
        dropLogout = isDropped;
    }

    public boolean isDropLogout() {
        return dropLogout;
    }

}
