/*
 * Drives the settings screen under Robolectric. Each test first installs a fake authentication
 * service through Start.authenticateService, opens the activity with open, and works its widgets
 * or keys. It then checks both the settings read back with stored and the values the fake service
 * recorded.
 */
package jp.dradania.vx.util.activelocalsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

import jp.dradania.ht.activeauthenticate.AuthenticateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActiveLocalSecurityActivityTest {
    /**
     * ADMIN's password "1234" and card id "04a1b2c3" are also what the lock screen tests use to
     * unlock.
     */
    static final AuthenticateService.User ADMIN = new AuthenticateService.User("admin", "1234", "04a1b2c3", true, 1);

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * NFC is declared before the activity is built so that it sees the feature; idling the main
     * looper runs posted work, such as the service binding callback, before the test acts.
     */
    private ActiveLocalSecurityActivity open() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActiveLocalSecurityActivity activity = Robolectric.buildActivity(ActiveLocalSecurityActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A fresh ConfigData reads what was saved, not what the widgets show.
     */
    private ConfigData stored() {
        ConfigData configdata = new ConfigData(app);
        configdata.LoadConfig();
        return configdata;
    }

    @Test
    public void okSavesTheSettingsAndHandsThemToTheAuthenticationService() {
        AuthenticateService.Users service = Start.authenticateService(ADMIN);
        ActiveLocalSecurityActivity activity = open();
        ((RadioGroup) activity.findViewById(R.id.radioGroup1)).check(R.id.radio_password_rfid);
        // Felica goes off while NfcB stays on; both the saved settings and the technology mask the
        // fake received reflect this.
        activity.switch_felica_enable.setChecked(false);
        ((EditText) activity.findViewById(R.id.editText1)).setText("5");
        activity.buttonOK.performClick();

        ConfigData configdata = stored();
        // radio_password_rfid is saved as mode 1, and the same mode reaches the fake service.
        assertEquals(1, configdata.GetAuthenticateMode());
        assertFalse(configdata.IsFelicaEnable());
        assertTrue(configdata.IsNfcBEnable());
        assertEquals(5, configdata.GetNumLoginFailure());
        assertEquals(1, service.authenticateMode);
        assertEquals(0x01 | 0x02 | 0x08, service.nfcTechnologies);
        assertEquals(5, service.maxCountOfUserPassword);
        // The fake counts one reload, and a dialog is left open after the save.
        assertEquals(1, service.reloads);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void anEmptyCountSavesZeroWithF4() {
        // Stored values of mode 2 and limit 3 let the test show that an empty count field is saved
        // as 0 while the mode is kept.
        ConfigData configdata = new ConfigData(app);
        configdata.SetAuthenticateMode(2);
        configdata.SetNumLoginFailure(3);
        configdata.SaveConfig();
        AuthenticateService.Users service = Start.authenticateService(ADMIN);
        ActiveLocalSecurityActivity activity = open();
        ((EditText) activity.findViewById(R.id.editText1)).setText("");
        // F4 saves just as OK does.
        activity.onKeyDown(KeyEvent.KEYCODE_F4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4));

        assertEquals(0, stored().GetNumLoginFailure());
        assertEquals(2, stored().GetAuthenticateMode());
        assertEquals(0, service.maxCountOfUserPassword);
    }

    @Test
    public void cancelAsksBeforeDroppingChanges() {
        Start.authenticateService(ADMIN);
        ActiveLocalSecurityActivity activity = open();
        // One change to the resume checkbox is enough for Cancel to ask first.
        activity.checkBox_resumeunlock.setChecked(false);
        activity.buttonCancel.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative answer keeps the screen open and saves nothing, so the stored resume flag
        // is still on.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        assertTrue(stored().isUnlockAfterResume());

        // With the checkbox back at its stored value there is nothing to drop, and Back finishes
        // at once.
        activity.checkBox_resumeunlock.setChecked(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLastNfcTechnologyStaysOn() {
        Start.authenticateService(ADMIN);
        ActiveLocalSecurityActivity activity = open();
        Switch[] switches = { activity.switch_mifare_st_enable, activity.switch_mifare_ul_enable,
                activity.switch_felica_enable, activity.switch_nfca_enable, activity.switch_nfcb_enable,
                activity.switch_nfcv_enable, activity.switch_isodep_enable, activity.switch_ndef_enable,
                activity.switch_ndefformatable_enable };
        // Each switch is turned off in order; the last one stays on, so one technology always
        // remains, while the one before it did turn off.
        for (Switch technology : switches) {
            technology.setChecked(false);
        }
        assertTrue(activity.switch_ndefformatable_enable.isChecked());
        assertFalse(activity.switch_ndef_enable.isChecked());
    }

    @Test
    public void okIsHiddenWithoutAnAdministratorOrForAUserWithoutSettingRights() {
        // With only this user set up and no ADMIN, OK is hidden.
        Start.authenticateService(new AuthenticateService.User("user", "1111", "", false, 0));
        assertEquals(View.GONE, open().buttonOK.getVisibility());

        ConfigData configdata = new ConfigData(app);
        configdata.SetAuthenticateMode(2);
        configdata.SaveConfig();
        AuthenticateService.Users service = Start.authenticateService(ADMIN);
        ActiveLocalSecurityActivity activity = open();
        // With ADMIN set up, OK shows and the card-only choice is enabled.
        assertEquals(View.VISIBLE, activity.buttonOK.getVisibility());
        assertTrue(activity.findViewById(R.id.radio_rfid_only).isEnabled());
        // After the fake records a password login, a newly opened screen hides OK again.
        service.loginWithPassword("1234");
        activity = open();
        assertEquals(View.GONE, activity.buttonOK.getVisibility());
        activity.checkBox_resumeunlock.setChecked(false);
        // F4 then saves nothing: the resume flag stays on and the fake's mode is still -1.
        activity.onKeyDown(KeyEvent.KEYCODE_F4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4));
        assertTrue(stored().isUnlockAfterResume());
        assertEquals(-1, service.authenticateMode);
    }

    @Test
    public void theScreenClosesAfterTheAuthenticationServiceDied() {
        // Unlinks as a remote binder does: a recipient that is not linked throws.
        Set<IBinder.DeathRecipient> links = new HashSet<>();
        // The fake tracks death links; unlinking one that is not linked throws, as a remote binder
        // does, so a double unlink fails the test.
        AuthenticateService.Users service = new AuthenticateService.Users() {
            @Override
            public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
                links.add(recipient);
            }

            @Override
            public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
                if (!links.remove(recipient)) throw new NoSuchElementException("death link does not exist");
                return true;
            }
        };
        service.addUser(ADMIN);
        // Binding to Start.AUTHENTICATE_SERVICE now reaches this fake.
        shadowOf(app).setComponentNameAndServiceForBindService(Start.AUTHENTICATE_SERVICE, service);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<ActiveLocalSecurityActivity> screen = Robolectric.buildActivity(ActiveLocalSecurityActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Reports the service's death and then runs the whole teardown; afterwards no link may
        // remain, and no unlink may have thrown.
        screen.get().deathRecipient.binderDied();
        screen.pause().stop().destroy();
        assertTrue(links.isEmpty());
    }

    /**
     * Each installed package gets the label "App " plus its name, so a tile's title can be
     * checked.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = "App " + packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void theGridListsTheInstalledAppsOfLogoutXmlUpToTheFirstGap() throws Exception {
        install("com.example.a");
        install("com.example.c");
        install("com.example.e");
        File external = Environment.getExternalStorageDirectory();
        external.mkdirs();
        // The entries are keyed 1, 2, 3 and 5, and com.example.b is not installed.
        Files.writeString(new File(external, "logout.xml").toPath(), "<app><string name=\"1\">com.example.a</string>"
                + "<string name=\"2\">com.example.b</string><string name=\"3\">com.example.c</string>"
                + "<string name=\"5\">com.example.e</string></app>");
        Start.authenticateService(ADMIN);
        GridView grid = open().findViewById(R.id.grid1);

        // Two tiles, a and c: b is skipped as not installed, and e is never reached because the
        // scan stops at the missing key 4.
        assertEquals(2, grid.getAdapter().getCount());
        View tile = grid.getAdapter().getView(1, null, grid);
        // Child 1 of the tile's item_view is its title TextView.
        assertEquals("App com.example.c", ((TextView) ((ViewGroup) tile.findViewById(R.id.item_view)).getChildAt(1)).getText().toString());
    }

    @Test
    public void settingsOnExternalStorageAreTakenInAndRemoved() throws Exception {
        // With nothing saved yet, the mode reads as 3.
        assertEquals(3, stored().GetAuthenticateMode());
        File external = Environment.getExternalStorageDirectory();
        external.mkdirs();
        File update = new File(external, "ALS_Settings.xml");
        Files.writeString(update.toPath(), "<map><int name=\"Authenticate_Mode\" value=\"4\" />"
                + "<boolean name=\"unlock_after_boot\" value=\"false\" /></map>");

        // Loading takes in the external file: its two values apply, Felica keeps its own value
        // because the file leaves it out, and the file is deleted.
        ConfigData configdata = stored();
        assertEquals(4, configdata.GetAuthenticateMode());
        assertFalse(configdata.isUnlockAfterBoot());
        assertTrue(configdata.IsFelicaEnable());
        assertFalse(update.exists());
        // A second load, with the file gone, still gives 4, so the values taken in were kept.
        assertEquals(4, stored().GetAuthenticateMode());
    }
}
