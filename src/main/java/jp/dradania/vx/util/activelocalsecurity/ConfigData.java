/*
 * Keeps the authentication settings in memory and moves them to and from ALS_Settings.xml in the
 * security folder through XmlRWCmn. LoadConfig first takes in an update file of the same name from
 * the root of external storage, copying it over the stored file and then deleting it. It then
 * reads every key with a fallback value. Setters change only the fields, and SaveConfig must be
 * called to write them back. Until LoadConfig runs the fields hold their initializers, which are
 * false for the card types, while LoadConfig falls back to true for them.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ConfigData {
    private Context m_Context = null;

    /**
     * Public as well as reachable through the getter; 3 is both the initial value and the fallback
     * LoadConfig passes.
     */
    public int m_nDefAuthMode = 3;
    private boolean m_bMifare_st_enable = false;
    private boolean m_bMifare_ul_enable = false;

    private boolean m_bFelica_enable = false;
    private boolean m_bNfcA_enable = false;
    private boolean m_bNfcB_enable = false;
    private boolean m_bNfcV_enable = false;
    private boolean m_bIsoDep_enable = false;
    private boolean m_bNdef_enable = false;
    private boolean m_bNdefFormatable_enable = false;
    private boolean m_bLoginSound_enable = false;

    private int m_NumLoginFailure = 0;
    private boolean m_bUnlock_after_boot = true;
    private boolean m_bUnlock_after_resume = true;

    /**
     * The context is used only to find the security folder through Util.getSecurityFolderPath.
     */
    public ConfigData(Context context) {
        m_Context = context;
    }

    private boolean isFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    private boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    /**
     * Copies the whole source over targetPath, creating or overwriting it, and returns false with
     * a stack trace on any IOException. The finally block closes whichever channels were opened,
     * whatever the outcome.
     */
    private boolean copy(String srcPath, String targetPath) {
        FileInputStream input = null;
        FileChannel source = null;
        FileOutputStream output = null;
        FileChannel destination = null;

        try {
            input = new FileInputStream(srcPath);
            source = input.getChannel();
            output = new FileOutputStream(targetPath);
            destination = output.getChannel();
            source.transferTo(0, source.size(), destination);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {

                if (source != null) {
                    source.close();
                }
            } catch (IOException e) {
            }
            try {
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException e) {
            }
        }
        return true;
    }

    public void LoadConfig() {
        String filePath = Util.getSecurityFolderPath(m_Context) + "/ALS_Settings.xml";
        final String filePathName = "ALS_Settings.xml";
        // The update file has the same name as the stored one, so a copy placed at the storage
        // root replaces the settings on the next load.
        File updateFile = new File(Environment.getExternalStorageDirectory() + "/" + filePathName);
        if (isFileExist(updateFile.getPath())) {
            Log.i("ActiveLocalSecurity", "Update authenticate settings.");
            // The three conditions run in order: the update file is deleted only after a
            // successful copy, and the error is logged only when that delete fails. If the copy
            // fails, the update file stays and is tried again on the next load.
            if (copy(updateFile.getPath(), filePath) && isFileExist(updateFile.getPath()) && !deleteFile(updateFile.getPath())) {
                Log.e("ActiveLocalSecurity", "Cannot delete authenticate update file.");
            }
        }

        // Always reads the security folder file, whether or not an update was copied into it.
        XmlRWCmn cXmlRW = new XmlRWCmn(filePath);
        // The fallbacks passed for each key are: mode 3, every card type enabled, zero login
        // failures, sound off, and unlock after boot and after resume on.
        m_nDefAuthMode = cXmlRW.getInt("Authenticate_Mode", 3);

        m_bMifare_st_enable = cXmlRW.getBoolean("mifare_st_enable", true);
        m_bMifare_ul_enable = cXmlRW.getBoolean("mifare_ul_enable", true);
        m_bFelica_enable = cXmlRW.getBoolean("felica_enable", true);
        m_bNfcA_enable = cXmlRW.getBoolean("nfca_enable", true);
        m_bNfcB_enable = cXmlRW.getBoolean("nfcb_enable", true);

        m_bNfcV_enable = cXmlRW.getBoolean("nfcv_enable", true);
        m_bIsoDep_enable = cXmlRW.getBoolean("isodep_enable", true);
        m_bNdef_enable = cXmlRW.getBoolean("ndef_enable", true);
        m_bNdefFormatable_enable = cXmlRW.getBoolean("ndefformatable_enable", true);

        m_NumLoginFailure = cXmlRW.getInt("num_login_failure", 0);
        m_bLoginSound_enable = cXmlRW.getBoolean("login_sound_enable", false);
        m_bUnlock_after_boot = cXmlRW.getBoolean("unlock_after_boot", true);
        m_bUnlock_after_resume = cXmlRW.getBoolean("unlock_after_resume", true);
    }

    /**
     * Puts every field under the same keys LoadConfig reads, then calls flush once after all the
     * puts.
     */
    public void SaveConfig() {
        Log.i("ActiveLocalSecurity", "Save authenticate settings.");
        String filePath = Util.getSecurityFolderPath(m_Context) + "/ALS_Settings.xml";
        XmlRWCmn cXmlRW = new XmlRWCmn(filePath);

        cXmlRW.putInt("Authenticate_Mode", m_nDefAuthMode);
        cXmlRW.putBoolean("mifare_st_enable", m_bMifare_st_enable);
        cXmlRW.putBoolean("mifare_ul_enable", m_bMifare_ul_enable);

        cXmlRW.putBoolean("felica_enable", m_bFelica_enable);
        cXmlRW.putBoolean("nfca_enable", m_bNfcA_enable);
        cXmlRW.putBoolean("nfcb_enable", m_bNfcB_enable);
        cXmlRW.putBoolean("nfcv_enable", m_bNfcV_enable);
        cXmlRW.putBoolean("isodep_enable", m_bIsoDep_enable);
        cXmlRW.putBoolean("ndef_enable", m_bNdef_enable);
        cXmlRW.putBoolean("ndefformatable_enable", m_bNdefFormatable_enable);

        cXmlRW.putBoolean("login_sound_enable", m_bLoginSound_enable);
        cXmlRW.putInt("num_login_failure", m_NumLoginFailure);
        cXmlRW.putBoolean("unlock_after_boot", m_bUnlock_after_boot);
        cXmlRW.putBoolean("unlock_after_resume", m_bUnlock_after_resume);

        cXmlRW.flush();
    }

    /**
     * The getters and setters below touch only the fields; nothing reaches the file until
     * SaveConfig is called.
     */
    public int GetAuthenticateMode() {
        return m_nDefAuthMode;
    }

    public void SetAuthenticateMode(int mode) {
        m_nDefAuthMode = mode;
    }

    public boolean IsMifareStandardEnable() {
        return m_bMifare_st_enable;
    }

    public void SetMifareStandardEnable(boolean enable) {
        m_bMifare_st_enable = enable;
    }

    public boolean IsMifareUltralightEnable() {
        return m_bMifare_ul_enable;
    }

    public void SetMifareUltralightEnable(boolean enable) {
        m_bMifare_ul_enable = enable;
    }

    public boolean IsFelicaEnable() {
        return m_bFelica_enable;
    }

    public void SetFelicaEnable(boolean enable) {
        m_bFelica_enable = enable;
    }

    public boolean IsNfcAEnable() {
        return m_bNfcA_enable;
    }

    public void SetNfcAEnable(boolean enable) {
        m_bNfcA_enable = enable;
    }

    public boolean IsNfcBEnable() {
        return m_bNfcB_enable;
    }

    public void SetNfcBEnable(boolean enable) {
        m_bNfcB_enable = enable;
    }

    public boolean IsNfcVEnable() {
        return m_bNfcV_enable;
    }

    public void SetNfcVEnable(boolean enable) {
        m_bNfcV_enable = enable;
    }

    public boolean IsIsoDepEnable() {
        return m_bIsoDep_enable;
    }

    public void SetIsoDepEnable(boolean enable) {
        m_bIsoDep_enable = enable;
    }

    public boolean IsNdefEnable() {
        return m_bNdef_enable;
    }

    public void SetNdefEnable(boolean enable) {
        m_bNdef_enable = enable;
    }

    public boolean IsNdefFormatableEnable() {
        return m_bNdefFormatable_enable;
    }

    public void SetNdefFormatableEnable(boolean enable) {
        m_bNdefFormatable_enable = enable;
    }

    public boolean IsLoginSoundEnable() {
        return m_bLoginSound_enable;
    }

    public void SetLoginSoundEnable(boolean enable) {
        m_bLoginSound_enable = enable;
    }

    public int GetNumLoginFailure() {
        return m_NumLoginFailure;
    }

    public void SetNumLoginFailure(int num) {
        m_NumLoginFailure = num;
    }

    public boolean isUnlockAfterBoot() {
        return m_bUnlock_after_boot;
    }

    public void setUnlockAfterBoot(boolean enable) {
        m_bUnlock_after_boot = enable;
    }

    public boolean isUnlockAfterResume() {
        return m_bUnlock_after_resume;
    }

    public void setUnlockAfterResume(boolean enable) {
        m_bUnlock_after_resume = enable;
    }
}
