/*
 * Runs the backup agent under Robolectric to check that a full backup leaves the saved settings as
 * they were and that restoring a file replaces them.
 */
package jp.dradania.vx.util.activelocalsecurity;

import static org.junit.Assert.assertEquals;

import android.app.backup.BackupAgent;
import android.app.backup.FullBackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ALSBackupAgentTest {

    private static int storedMode(ALSBackupAgent agent) {
        ConfigData configdata = new ConfigData(agent);
        configdata.LoadConfig();
        return configdata.GetAuthenticateMode();
    }

    @Test
    public void fullBackupAndRestoreKeepTheSettings() throws Exception {
        ALSBackupAgent agent = Robolectric.setupBackupAgent(ALSBackupAgent.class);
        ConfigData configdata = new ConfigData(agent);
        configdata.SetAuthenticateMode(2);
        configdata.SaveConfig();

        // A quota of Long.MAX_VALUE keeps a size limit from stopping the backup.
        agent.onFullBackup(new FullBackupDataOutput(Long.MAX_VALUE));
        assertEquals(2, storedMode(agent));

        File backedUp = new File(agent.getCacheDir(), "backed_up.xml");
        // The restored file carries mode 4, unlike the 2 saved above, so the last assertion shows
        // that the restore replaced the settings rather than leaving them.
        Files.writeString(backedUp.toPath(), "<map><int name=\"Authenticate_Mode\" value=\"4\" /></map>");
        agent.onRestoreFile(ParcelFileDescriptor.open(backedUp, ParcelFileDescriptor.MODE_READ_ONLY), backedUp.length(),
                new File(agent.getFilesDir(), "ALS_Settings.xml"), BackupAgent.TYPE_FILE, -1, 0);
        assertEquals(4, storedMode(agent));
    }
}
