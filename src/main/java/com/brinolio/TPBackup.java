/*
 * Backup agent that registers a SharedPreferencesBackupHelper under the key "PREFS" for
 * "com.brinolio.prefs", the same file that TPApp.getPrefs opens.
 */
package com.brinolio;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Takes care of the backup and restore process
 */

public final class TPBackup extends BackupAgentHelper
{
    public TPBackup()
    {
        super();
    }

    @Override
    public void onCreate()
    {
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, "com.brinolio.prefs");
        addHelper("PREFS", prefs);
    }
}
