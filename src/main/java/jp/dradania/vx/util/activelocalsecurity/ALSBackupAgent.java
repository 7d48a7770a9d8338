/*
 * Moves ALS_Settings.xml between the folder given by Util.getSecurityFolderPath and getFilesDir()
 * around backup and restore. Before a full backup it copies the file into the files folder, so the
 * file is there when the super call runs. After each restored file it moves the file back and
 * deletes the files-folder copy. Each of the four framework hooks calls its super method while
 * holding LOCK.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ALSBackupAgent extends BackupAgentHelper {
    public static final String TAG = "BackupAgent";

    /**
     * Static and package-private, so every agent instance and any class in the package that
     * synchronizes on it share one monitor.
     */
    static final Object LOCK = new Object();

    /**
     * Returns false when the source is missing, a canonical path fails or an IOException occurs.
     * Returns true when both paths are one file or the copy finished. With isDelete the source is
     * deleted only after a finished copy, because each failure returns first.
     */
    private boolean copyFile(String srcPath, String targetPath, boolean isDelete) {
        FileInputStream input = null;
        FileOutputStream output = null;
        FileChannel source = null;
        FileChannel destination = null;
        File srcFile = new File(srcPath);
        File targetFile = new File(targetPath);

        if (!srcFile.exists())
            return false;

        // Where the security folder is the files folder, source and target are one file: it is
        // already in place, and deleting the target would delete it.
        try {
            if (srcFile.getCanonicalPath().equals(targetFile.getCanonicalPath()))
                return true;
        } catch (IOException e) {
            return false;
        }

        if (targetFile.exists())
            targetFile.delete();

        try {
            input = new FileInputStream(srcFile);
            output = new FileOutputStream(targetFile);
            source = input.getChannel();
            destination = output.getChannel();
            destination.transferFrom(source, 0, source.size());

            // Leaves read and write permission to the file's owner only.
            targetFile.setReadable(true, true);
            targetFile.setWritable(true, true);

            destination.close();
            source.close();

            output.flush();
            output.close();
            input.close();

        } catch (IOException e) {
            return false;
        } finally {
            // These closes matter on the exception path. After a normal run the streams are
            // already closed, and closing them again has no effect.
            try {
                if (output != null) output.close();
            } catch (IOException e) {
            }
            try {
                if (input != null) input.close();
            } catch (IOException e) {
            }
        }

        if (isDelete)
            srcFile.delete();

        return true;

    }

    /**
     * Mirrors the tree under srcPath into targetPath. It returns false only for a missing or
     * non-folder source, a failed mkdirs or a canonical path error; the results of nested copies
     * are not checked. With ifDel, copyFile deletes each copied file, and src.delete() is tried on
     * each folder after its contents.
     */
    private boolean copyDirectory(String srcPath, String targetPath, boolean ifDel) {
        File src = new File(srcPath);
        File target = new File(targetPath);

        if (!src.exists() || !src.isDirectory()) {
            return false;
        }

        if (!target.exists()) {
            if (!target.mkdirs()) {
                return false;
            }
        }

        String subFiles[] = src.list();
        for (int idx = 0; idx < subFiles.length; idx++) {
            Log.d(TAG, "file[" + idx + "]=" + subFiles[idx]);

            File srcSubFile = new File(srcPath, subFiles[idx]);
            File targetSubFile = new File(targetPath, subFiles[idx]);

            if (srcSubFile.isDirectory()) {
                Log.d(TAG, "copy dir");
                try {
                    copyDirectory(srcSubFile.getCanonicalPath(), targetSubFile.getCanonicalPath(), ifDel);
                } catch (IOException e) {
                    return false;
                }

            } else if (srcSubFile.isFile()) {
                Log.d(TAG, "copy file");
                try {
                    copyFile(srcSubFile.getCanonicalPath(), targetSubFile.getCanonicalPath(), ifDel);
                } catch (IOException e) {
                    return false;
                }
            }
        }

        if (ifDel) {
            src.delete();
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {
        // 同期処理（ロック オブジェクトが必要）
        Log.i(TAG, "onFullBackup...");
        String backupPath = new File(getFilesDir(), "ALS_Settings.xml").getCanonicalPath();
        // With isDelete false the security folder keeps its copy. If that file is missing,
        // copyFile returns false and the backup goes on without it.
        copyFile(Util.getSecurityFolderPath(this) + "/ALS_Settings.xml", backupPath, false);
        synchronized (LOCK) {
            super.onFullBackup(data);
        }
    }

    @Override
    public void onRestoreFile(ParcelFileDescriptor data, long size, File destination, int type, long mode, long mtime)
            throws IOException {
        Log.i(TAG, "onRestoreFile...");
        // 同期処理（ロック オブジェクトが必要）
        synchronized (LOCK) {
            super.onRestoreFile(data, size, destination, type, mode, mtime);
        }
        // Runs outside the lock after every restored file, not only the settings file. When
        // files/ALS_Settings.xml is absent, copyFile returns false and nothing changes.
        copyFile(new File(getFilesDir(), "ALS_Settings.xml").getCanonicalPath(),
                Util.getSecurityFolderPath(this) + "/ALS_Settings.xml", true);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {

        Log.i(TAG, "Backup...");
        // 同期処理（ロック オブジェクトが必要）
        synchronized (LOCK) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        Log.i(TAG, "Restore...");
        // 同期処理（ロック オブジェクトが必要）
        synchronized (LOCK) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
