/*
 * Exercises the lock screen end to end under Robolectric, starting from broadcasts such as
 * BOOT_COMPLETED, with a fake authentication service that knows ADMIN. The helpers write settings
 * with configure and send a broadcast and run what it started through Start.runStarted. They also
 * find the lock screen among the window manager's views and type into it as a user would. Tests
 * then check the view, the application's lock and NFC flags, the NFC activity and the broadcasts
 * sent. After each test the singleton lock screen is unlocked, so no view leaks into the next.
 */
package jp.dradania.vx.util.activelocalsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import jp.dradania.ht.activeauthenticate.AuthenticateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LocalSecurityServiceTest {
    private final ActiveLocalSecurity app = (ActiveLocalSecurity) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Every test starts with ADMIN known to the fake service.
        Start.authenticateService(ActiveLocalSecurityActivityTest.ADMIN);
    }

    @After
    public void leaveItUnlocked() {
        LocalSecurityLockScreen.getInstance().unlock();
    }

    /**
     * Writes only these four values; the other settings keep whatever ConfigData gives them.
     */
    private void configure(int mode, int failures, boolean afterBoot, boolean afterResume) {
        ConfigData configdata = new ConfigData(app);
        configdata.SetAuthenticateMode(mode);
        configdata.SetNumLoginFailure(failures);
        configdata.setUnlockAfterBoot(afterBoot);
        configdata.setUnlockAfterResume(afterResume);
        configdata.SaveConfig();
    }

    /**
     * The list holds what the broadcast started; tests search it for NFCReceiveActivity objects or
     * read Intents from it.
     */
    private List<Object> send(Intent intent) {
        app.sendBroadcast(intent);
        return Start.runStarted();
    }

    /**
     * If several were started, the last one is returned; null means none was.
     */
    private static NFCReceiveActivity nfcActivity(List<Object> started) {
        NFCReceiveActivity found = null;
        for (Object component : started) {
            if (component instanceof NFCReceiveActivity) found = (NFCReceiveActivity) component;
        }
        return found;
    }

    /**
     * The lock screen is found by its root id LinearLayout1 among the added windows; null means it
     * is not shown.
     */
    private View lockView() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.getId() == R.id.LinearLayout1) return view;
        }
        return null;
    }

    private String remain() {
        return ((TextView) lockView().findViewById(R.id.textRemainView)).getText().toString();
    }

    /**
     * Clicking passok sends the PASSWORD verify message, and running the started components then
     * carries out its effects.
     */
    private List<Object> type(String password) {
        ((EditText) lockView().findViewById(R.id.editPassword)).setText(password);
        lockView().findViewById(R.id.passok).performClick();
        return Start.runStarted();
    }

    /**
     * Counts PASSWORD messages addressed to the app's own package, that is, login attempts handed
     * to the service.
     */
    private int verifyBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("PASSWORD".equals(intent.getStringExtra("message")) && app.getPackageName().equals(intent.getPackage())) count++;
        }
        return count;
    }

    @Test
    public void bootCompletedLocksInCardMode() throws Exception {
        // Mode 0 with no failure limit: the boot lock shows no password field and leaves NFC
        // reading running.
        configure(0, 0, true, true);
        NFCReceiveActivity nfc = nfcActivity(send(new Intent(Intent.ACTION_BOOT_COMPLETED)));

        assertEquals(View.GONE, lockView().findViewById(R.id.editPassword).getVisibility());
        assertEquals("start", app.getNfcActivityStatus());
        assertTrue(app.isLockScreenVisible());
        assertTrue(app.isNFCReceiveActivityActive());
        assertFalse(nfc.isFinishing());
        // Opening and closing the settings screen does not stop NFC reading.
        Robolectric.buildActivity(ActiveLocalSecurityActivity.class).setup().pause().stop().destroy();
        assertTrue(app.isNFCReceiveActivityActive());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // A CLOSE_RECEIVER sent from another package must not end the NFC activity.
        app.createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent("CAS_ALS_NFCMODESET").putExtra("message", "CLOSE_RECEIVER"));
        Start.runStarted();
        assertFalse(nfc.isFinishing());
    }

    @Test
    public void bootCompletedLocksNothingInModeNoneOrWithoutUnlockAfterBoot() {
        // Mode 3 locks nothing, and neither does mode 1 with unlock-after-boot off.
        configure(3, 0, true, true);
        assertNull(nfcActivity(send(new Intent(Intent.ACTION_BOOT_COMPLETED))));
        configure(1, 0, false, true);
        assertNull(nfcActivity(send(new Intent(Intent.ACTION_BOOT_COMPLETED))));
        assertNull(lockView());
    }

    @Test
    public void aPasswordUnlocksAndAWrongOneShowsTheTriesLeft() {
        // Mode 2 with a limit of 3; the sound setting is added by load, change and save so that
        // the other values stay.
        configure(2, 3, true, true);
        ConfigData configdata = new ConfigData(app);
        configdata.LoadConfig();
        configdata.SetLoginSoundEnable(true);
        configdata.SaveConfig();
        NFCReceiveActivity nfc = nfcActivity(send(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        assertEquals(View.VISIBLE, lockView().findViewById(R.id.editPassword).getVisibility());

        // An empty password sends no verify message at all.
        type("");
        assertEquals(0, verifyBroadcasts());
        type("9999");
        // One wrong try against a limit of 3 leaves 3 - 1 = 2.
        assertEquals("Remaining: 2 tries", remain());
        // The right password removes the view, clears the flags, finishes the NFC activity and
        // plays exactly one tone.
        type("1234");
        assertNull(lockView());
        assertFalse(app.isLockScreenVisible());
        assertTrue(nfc.isFinishing());
        assertFalse(app.isFirstLoginAfterBoot());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void aCardUnlocksAndTheSameCardIsReadOnceUntilReset() {
        configure(4, 0, true, true);
        NFCReceiveActivity nfc = nfcActivity(send(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        // A card unknown to ADMIN is read twice: the second read of the same id sends nothing, so
        // only one verify is counted.
        Intent other = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[] { 0x0f, (byte) 0xee });
        nfc.onNewIntent(other);
        nfc.onNewIntent(other);
        Start.runStarted();
        assertEquals(1, verifyBroadcasts());
        // After the reset broadcast the same card is read and sent once more, yet the screen stays
        // locked.
        send(new Intent(Const.INTENT_ACTION_CASIO_RESET_NFC_DATA));
        nfc.onNewIntent(other);
        assertEquals(2, verifyBroadcasts());
        assertTrue(app.isLockScreenVisible());

        // These bytes match ADMIN's card id "04a1b2c3", so the lock comes down.
        nfc.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] { 0x04, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3 }));
        Start.runStarted();
        assertFalse(app.isLockScreenVisible());
        assertNull(lockView());
        assertTrue(nfc.isFinishing());
    }

    @Test
    public void theSwitchButtonTogglesInModesZeroAndOneOnly() {
        for (int mode : new int[] { 0, 1, 2, 4 }) {
            configure(mode, 0, true, true);
            // Locks the singleton directly with no failures and no limit, so only the mode differs
            // between rounds.
            LocalSecurityLockScreen.getInstance().lock(app, 0, 0);
            View password = lockView().findViewById(R.id.editPassword);
            int before = password.getVisibility();
            lockView().findViewById(R.id.gotoAnotherWay).performClick();
            // Modes 0 and 1 keep the switch button and flip the password field; modes 2 and 4 hide
            // the button and change nothing.
            boolean toggles = mode < 2;
            assertEquals(toggles ? View.VISIBLE : View.GONE, lockView().findViewById(R.id.gotoAnotherWay).getVisibility());
            assertEquals(toggles, before != password.getVisibility());
            LocalSecurityLockScreen.getInstance().unlock();
        }
    }

    @Test
    public void screenOffLocksWhenUnlockAfterResumeIsOn() {
        configure(1, 0, false, false);
        // With both flags off, the boot locks nothing, and a screen-off does not lock either.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nfcActivity(send(new Intent(Intent.ACTION_SCREEN_OFF))));
        // Changing the saved flag is enough: the next screen-off locks without the service being
        // restarted.
        configure(1, 0, false, true);
        assertFalse(nfcActivity(send(new Intent(Intent.ACTION_SCREEN_OFF))).isFinishing());
        assertEquals(View.VISIBLE, lockView().findViewById(R.id.editPassword).getVisibility());
    }

    @Test
    public void aRotationChangesTheBackgroundAndAnImageOnExternalStorageTakesItsPlace() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), Const.ACTIVESECURITY_DIRECTORY);
        folder.mkdirs();
        // A 20 by 40 PNG is stored under the name for the NFC screen at 90 degrees before the boot
        // lock.
        try (FileOutputStream out = new FileOutputStream(new File(folder, Const.FILE_LOCKSCREEN_NFC_90))) {
            Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        configure(0, 0, true, true);
        NFCReceiveActivity nfc = nfcActivity(send(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        View background = lockView().findViewById(R.id.LinearLayout1);
        // At rotation 0 the background comes from the packaged resource.
        assertEquals(R.drawable.act_rfid_scanning_0, shadowOf(background.getBackground()).getCreatedFromResId());

        // After the display is set to 90 degrees, the listener is called with a null event; the
        // background then becomes the very drawable the application holds for the NFC screen at
        // index 1.
        shadowOf(((WindowManager) nfc.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        nfc.mSensorEventListener.onSensorChanged(null);
        Start.runStarted();
        assertSame(app.getLockScreenDrawable(Const.TYPE_LOCKSCREEN_NFC, 1), background.getBackground());
    }

    @Test
    public void reachingTheFailureCountStartsTheDataDeletionApp() {
        ComponentName deleteData = new ComponentName(Const.ACTIVEDELETEDATA_PACKAGE, Const.ACTIVEDELETEDATA_PACKAGE + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity lets getLaunchIntentForPackage find the deletion app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(deleteData);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(deleteData, launcher);
        configure(2, 2, true, true);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Limit 2: the first wrong try starts nothing, and the second reaches the limit and starts
        // the deletion app's launcher activity.
        assertTrue(type("0000").isEmpty());
        assertEquals(deleteData, ((Intent) type("0001").get(0)).getComponent());
    }

    @Test
    public void replacingTheAuthenticationAppMakesTheServiceBindAgain() {
        configure(2, 0, true, true);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The replacement fake knows a new user with password "5678".
        Start.authenticateService(new AuthenticateService.User("new", "5678", "", true, 0));
        // Robolectric registers manifest receivers without their filters' data scheme, so the
        // system's delivery to the receiver that the package manager resolves is done by naming it.
        send(new Intent("android.intent.action.PACKAGE_REPLACED", Uri.parse("package:jp.dradania.ht.activeauthenticate"))
                .setClass(app, BootReceiver.class));
        // Unlocking with the new password shows that the service bound to the replacement.
        type("5678");
        assertNull(lockView());
    }
}
