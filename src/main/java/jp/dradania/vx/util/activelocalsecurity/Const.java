/*
 * Holds shared constants of the package: a folder name, command and file names, intent action and
 * permission strings, menu keys and lock screen type codes. Every value is a compile-time
 * constant.
 */
package jp.dradania.vx.util.activelocalsecurity;

public class Const {

    /**
     * Folder under the external storage root from which ActiveLocalSecurity.initLockScreenDrawable
     * loads the lock screen images.
     */
    public static final String ACTIVESECURITY_DIRECTORY = "ActiveSecurity";

    public static final String COMMAND_EXEC = "exec";
    public static final String COMMAND_BLANK = "blank";
    public static final String COMMAND_DISABLE = "disable";
    public static final String COMMAND_ACTIVITY = "activity";

    public static final String FILE_NOT_LOGOUT_LIST = "logout.xml";
    public static final String ACTIVEDELETEDATA_PACKAGE = "jp.dradania.vx.util.activemenu.activedeletedata";

    /**
     * Image names looked up in that folder. The number is the rotation in degrees, matching the
     * Surface.ROTATION_ value that getLockScreenDrawable pairs it with.
     */
    public static final String FILE_LOCKSCREEN_PASS_0 = "lockscreen_pass_0.png";
    public static final String FILE_LOCKSCREEN_PASS_90 = "lockscreen_pass_90.png";
    public static final String FILE_LOCKSCREEN_PASS_180 = "lockscreen_pass_180.png";
    public static final String FILE_LOCKSCREEN_PASS_270 = "lockscreen_pass_270.png";
    public static final String FILE_LOCKSCREEN_NFC_0 = "lockscreen_nfc_0.png";
    public static final String FILE_LOCKSCREEN_NFC_90 = "lockscreen_nfc_90.png";
    public static final String FILE_LOCKSCREEN_NFC_180 = "lockscreen_nfc_180.png";
    public static final String FILE_LOCKSCREEN_NFC_270 = "lockscreen_nfc_270.png";

    public static final String INTENT_ACTION_HOTSWAP = "android.intent.action.HOT_SWAP";
    /**
     * Broadcast by BootReceiver when the watched package is replaced.
     */
    public static final String INTENT_ACTION_CASIO_REBIND_REQUEST_AAS = "intent.action.casio.rebind_request_aas";
    public static final String INTENT_ACTION_CASIO_RESET_NFC_DATA = "intent.action.casio.reset_nfc_data";
    public static final String PERMISSION_LOCAL_SECURITY = "jp.dradania.vx.util.activelocalsecurity.permission.LOCAL_SECURITY";

    public static final String KEY_MENU_COMMAND = "Command";
    public static final String KEY_MENU_ARGUMENT = "Arguments";
    public static final String KEY_MENU_BTNTITLE = "BtnTitle";
    public static final String KEY_MENU_READING = "Reading";
    public static final String KEY_MENU_ADDRESS = "Address";
    public static final String KEY_MENU_PACKAGENAME = "PackageName";
    public static final String KEY_MENU_AUTHORITY = "Authority";
    public static final String KEY_MENU_MIMETYPE = "MimeType";
    public static final String KEY_MENU_CODE = "Code";
    public static final String KEY_MENU_INTENT = "Intent";
    public static final String KEY_MENU_ARGUMENTSKEY = "ArgumentsKey";

    /**
     * Values of the type argument of getLockScreenDrawable; any other value makes it return null.
     */
    public static final int TYPE_LOCKSCREEN_PASS = 0;
    public static final int TYPE_LOCKSCREEN_NFC = 1;


}
