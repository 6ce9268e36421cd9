/*
 * Backs up and restores two SharedPreferences files through Android's backup service, and clears
 * the registration id held in SharedPrefs after a restore.
 */
package com.zaltaria.utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class BackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper prefsHelper = new SharedPreferencesBackupHelper(this, "sharedprefs");
        addHelper("prefs", prefsHelper);

        SharedPreferencesBackupHelper persistPrefsHelper = new SharedPreferencesBackupHelper(this, "sharedprefs-persist");
        addHelper("prefsPersist", persistPrefsHelper);
    }

    public static void requestBackup(Context context) {
        BackupManager manager = new BackupManager(context);
        // Only flags the data as changed, and the system schedules the backup later.
        manager.dataChanged();
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
        // Runs after super, so the restored values cannot overwrite the cleared id.
        SharedPrefs.getInstance().clearRegistrationId();
    }
}
