package jp.dradania.vx.util.activelocalsecurity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import jp.dradania.ht.activeauthenticate.AuthenticateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: runs the app in its host, Robolectric, doing the device's part and no more. Run by
 * the README's start command, not by its test command. System properties: als.password and
 * als.card for the one administrator of the authentication stand-in, als.settings for an
 * ALS_Settings.xml put on external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static final ComponentName AUTHENTICATE_SERVICE = new ComponentName(
			"jp.dradania.ht.activeauthenticate", "jp.dradania.ht.activeauthenticate.AuthenticateService");

	@Test
	public void start() throws Exception {
		authenticateService(new AuthenticateService.User("admin",
				System.getProperty("als.password", "1234"), System.getProperty("als.card", "04a1b2c3"), true, 0));
		String settings = System.getProperty("als.settings");
		if (settings != null) {
			File external = Environment.getExternalStorageDirectory();
			external.mkdirs();
			Files.copy(new File(settings).toPath(), new File(external, "ALS_Settings.xml").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runStarted();
		Robolectric.buildActivity(ActiveLocalSecurityActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Registers the authentication stand-in, holding these users, for the app's bind.
	 */
	static AuthenticateService.Users authenticateService(AuthenticateService.User... users) {
		AuthenticateService.Users binder = (AuthenticateService.Users)
				Robolectric.buildService(AuthenticateService.class).create().get().onBind(null);
		for (AuthenticateService.User user : users) {
			binder.addUser(user);
		}
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(AUTHENTICATE_SERVICE, binder);
		return binder;
	}

	/**
	 * Creates the services and activities that the app started, which Robolectric only records,
	 * until the main looper is idle and nothing more is started. Returns them in order, with the
	 * intents for other apps' activities.
	 */
	static List<Object> runStarted() {
		List<Object> started = new ArrayList<>();
		ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent = next(device); intent != null; intent = next(device)) {
			try {
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				started.add(Service.class.isAssignableFrom(type)
						? Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get()
						: Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get());
			} catch (ClassNotFoundException e) {
				started.add(intent);
			}
		}
		return started;
	}

	private static Intent next(ShadowApplication device) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = device.getNextStartedService();
		return intent != null ? intent : device.getNextStartedActivity();
	}
}
